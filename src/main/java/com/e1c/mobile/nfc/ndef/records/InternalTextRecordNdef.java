/*
 * Decoded text record with its language code, type code 3. The constructor takes text before
 * languageCode, the reverse of the field order.
 */
package com.e1c.mobile.nfc.ndef.records;

public class InternalTextRecordNdef extends InternalRecordNdef {
	
	public final String languageCode;
	public final String text;

	@Override
	public int getTypeCode() {
		return 3;
	}
	
	public String getLanguageCode() {
		return languageCode;
	}
	
	public String getText() {
		return text;
	}

	public InternalTextRecordNdef(String recordId, String text, String languageCode) {
		super(recordId);
		this.text = text;
		this.languageCode = languageCode;
	}

}
