/*
 * Base record holding the id string; subclasses return type codes 0 to 5, and 6 is left for the
 * base class.
 */
package com.e1c.mobile.nfc.ndef.records;

import java.io.Serializable;

public class InternalRecordNdef implements Serializable {
	
	public final String recordId;

	public int getTypeCode() {
		return 6;
	}
	
	public String getID() {
		return recordId;
	}
	
	public InternalRecordNdef(String recordId) {
		this.recordId = recordId;
	}
}
