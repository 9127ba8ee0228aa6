/*
 * URI record holding the full string after prefix expansion or scheme normalization; type code 5.
 */
package com.e1c.mobile.nfc.ndef.records;

public class InternalUriRecordNdef extends InternalRecordNdef {
	
	public final String uri;

	@Override
	public int getTypeCode() {
		return 5;
	}
	
	public String getUri() {
		return uri;
	}

	public InternalUriRecordNdef(String recordId, String uri) {
		super(recordId);
		this.uri = uri;
	}

}
