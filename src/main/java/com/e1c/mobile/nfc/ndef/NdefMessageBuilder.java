package com.e1c.mobile.nfc.ndef;

public class NdefMessageBuilder {

	/*
	 * URI identifier codes of the NFC Forum URI record type, 0x00 to 0x23; the code is the index
	 */
	public static final String[] URI_PREFIXES = {
			"", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
			"ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
			"dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:",
			"btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:",
			"urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:" };

}
