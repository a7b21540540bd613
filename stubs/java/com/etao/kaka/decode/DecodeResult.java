/* Stand-in for the barcode decoder SDK's result type: plain replacement with only the members this app calls. */
package com.etao.kaka.decode;

public class DecodeResult {
	/** The decoded text. */
	public String strCode;
}
