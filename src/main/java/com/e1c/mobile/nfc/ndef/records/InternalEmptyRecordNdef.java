/*
 * Empty-TNF record with type code 0 and an empty id.
 */
package com.e1c.mobile.nfc.ndef.records;

public class InternalEmptyRecordNdef extends InternalRecordNdef {

	@Override
	public int getTypeCode() {
		return 0;
	}

	public InternalEmptyRecordNdef() {
		super("");
	}

}
