package com.brinemex.pdfone;

import java.util.HashMap;

/**
 * Numeric codes of the content-stream operators, as PdfTokenProcessor.run() switches on them.
 * Codes 1-73 are the PDF operators, 74-82 the pseudo-operators the processor and the tokenizer
 * write into the content themselves. Any other token is an operand and gets 0, which no case
 * handles, so the processor pushes it onto its operand stack.
 */
class PdfOperators {

	private static HashMap operators = new HashMap();

	static {
		String[] names = {
			"BDC", "BI", "BMC", "BX", "ID", "d0", "d1", "DP", "EI", "EMC",	// 1-10
			"EX", "MP", "BT", "ET", "Td", "TD", "Tm", "TL", "cm", "Tr",		// 11-20
			"Tf", "Tj", "TJ", "'", "\"", "rg", "RG", "g", "G", "w",			// 21-30
			"CS", "cs", "SC", "sc", "q", "Q", "re", "n", "h", "S",			// 31-40
			"s", "f*", "m", "l", "Do", "B", "b", "b*", "B*", "Tc",			// 41-50
			"f", "F", "c", "y", "v", "Tz", "K", "k", "SCN", "scn",			// 51-60
			"T*", "Tw", "j", "J", "W", "W*", "d", "M", "i", "gs",			// 61-70
			"Ts", "ri", "sh",												// 71-73
			"PopMiscResourceStack", "DoBeforeType3Operations", "DoAfterType3Operations",	// 74-76
			"Type3CharCode", "StartOfPattern", "EndOfPattern",				// 77-79
			"PushFieldResources", "PopFieldResources", "StoreTextWidthAfterType3Text"	// 80-82
		};
		for (int i = 0; i < names.length; i++) {
			operators.put(names[i], new Integer(i + 1));
		}
	}

	/**
	 * The code of an operator token, or 0 when the token is not an operator.
	 */
	static int getOperatorVal(String token) {
		Integer code = (Integer) operators.get(token);
		return code == null ? 0 : code.intValue();
	}
}
