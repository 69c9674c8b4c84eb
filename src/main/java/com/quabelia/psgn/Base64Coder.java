package com.quabelia.psgn;

import android.util.Base64;

public class Base64Coder {
	/**
	 * Decodes Base64 text, line breaks allowed
	 * @param text
	 * @return the decoded bytes
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
