/*
 * Fallback record that keeps the raw payload of any record the parser cannot map; type code 4.
 */
package com.e1c.mobile.nfc.ndef.records;

public class InternalUnknownRecordNdef extends InternalRecordNdef {
	
	public final byte[] data;

	@Override
	public int getTypeCode() {
		return 4;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public InternalUnknownRecordNdef(byte[] rawData, String recordId) {
		super(recordId);
		data = rawData;
	}

}
