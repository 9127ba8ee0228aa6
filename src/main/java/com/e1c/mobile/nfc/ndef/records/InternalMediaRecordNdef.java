/*
 * MIME media record with the lowercased type minus parameters, as the parser builds it, and the
 * raw payload; type code 2.
 */
package com.e1c.mobile.nfc.ndef.records;

public class InternalMediaRecordNdef extends InternalRecordNdef {
	public final String mimeType;
	
	public final byte[] data;

	@Override
	public int getTypeCode() {
		return 2;
	}

	public byte[] getData() {
		return data;
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public InternalMediaRecordNdef(String recordId, String mimeType, byte[] data) {
		super(recordId);
		this.mimeType = mimeType;
		this.data = data;
	}

}
