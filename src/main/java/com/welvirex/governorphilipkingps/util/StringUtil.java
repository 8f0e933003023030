package com.welvirex.governorphilipkingps.util;

public class StringUtil {

	/** Escapes backslashes, single quotes and line breaks, so the text can stand in a JavaScript string literal. */
	public static String addSlashes(String text) {
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

}
