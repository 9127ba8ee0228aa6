/*
 * External-type record holding the domain and type split at the colon, plus the raw payload, with
 * type code 1. The data array reference is stored as passed.
 */
package com.e1c.mobile.nfc.ndef.records;

public class InternalExternalRecordNdef extends InternalRecordNdef {

	public final String domain;
	public final String recordType;

	public final byte[] data;

	@Override
	public int getTypeCode() {
		return 1;
	}

	public byte[] getData() {
		return data;
	}

	public String getDomain() {
		return domain;
	}

	public String getRecordType() {
		return recordType;
	}

	public InternalExternalRecordNdef(String recordId, String domain, String recordType, byte[] data) {
		super(recordId);
		this.domain = domain;
		this.recordType = recordType;
		this.data = data;
	}

}
