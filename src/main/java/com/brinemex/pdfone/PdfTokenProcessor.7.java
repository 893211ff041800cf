package com.brinemex.pdfone;
import com.brinemex.pdfone.graphics.PdfBrush;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

class PdfTokenProcessor implements Runnable {
	// static constant definitions
	private static int MODE_TWO = 2;
	private static int STATE_3 = 3;
	private static int MODE_FIVE = 5;

	protected PdfPage page;
	private PdfTokenizer tokenizer;
	private Stack resourceStack;
	protected PdfBrush brush;
	// current text state
	private float wordSpacing;
	private float charSpacing2;
	private float horizontalScale = 1.0f;
	private PdfViewerFont currentFont;
	private String fontName;
	private float fontSize;
	private float adjustments[];
	// accumulated advance of the last Type 3 text run
	private float dashPhase = 0.0f;
	private boolean fontFlipped;
	private int charProcDepth = 0;
	private int charProcImageIndex = 0;
	private int type3CharCode = -1;

	private static int FLAG_INVISIBLE = 1 << 0;
	private static int FLAG_HIDDEN = 1 << 1;
	private static int FLAG_PRINT = 1 << 2;
	private static int FLAG_NO_VIEW = 1 << 5;

	boolean active = true;
	
	/*******************************
	 * TEXT OPERATORS / OPERATIONS *
	 *******************************/
	
	private String parseTextOperand(String txtOp) throws PdfException {

		String txt = txtOp;
		String strToPrint = "", currTxt = strToPrint, currStr = strToPrint;
		boolean opStr = false;
		int strLvl = 0;
		ArrayList txtSpacingsList = new ArrayList();
		txtSpacingsList.add(new Float(10.0f));
		int chgOfTxtSpacing = 0;
		int start, end;
		String spacing, oct;
		char x;
		String strToAppend;
		String absoluteText;

		if (txt.charAt(0) == '[') {
			for (start = 0; start < txt.length(); start++) {
				if (txt.charAt(start) == '(' || txt.charAt(start) == '<') {
					break;
				}
			}
			txt = txtOp;
			// parsing always starts right after the opening bracket
			start = 1;
			end = txt.length() - 1;

			while (start < end) {
				if (txt.charAt(start) == '(') {
					strLvl++;
					opStr = true;
					if (strLvl > 1) {
						currStr = currStr + txt.charAt(start);
						chgOfTxtSpacing++;
					}
					start++;
				} else if (txt.charAt(start) == '\\') {
					start++;
					if (txt.charAt(start) == 'f')
						currStr = currStr + '\f';
					else if (txt.charAt(start) == 'b')
						currStr += '\b';
					if (txt.charAt(start) == 'r')
						currStr = currStr + '\r';
					else if (txt.charAt(start) == 'n')
						currStr = currStr + '\n';
					else if (Character.isDigit(txt.charAt(start))) {
						// try to include 3 chars
						int i = start + 1;
						while (i < txt.length() && (i - start) < 3) {
							if (Character.isDigit(txt.charAt(i))) {
								i++;
							} else {
								break;
							}
						}
						oct = txt.substring(start, i);
						x = (char) Integer.parseInt(oct, 8); // octal escapes become 16-bit chars
						start = i - 1;
						currStr = currStr + String.valueOf(x);
					} else {
						currStr = currStr + txt.charAt(start);
					}
					currTxt = "";
					start++;
					chgOfTxtSpacing++;
				} else if (txt.charAt(start) == ')') {
					start++;
					strLvl--;
					if (strLvl == 0) {
						strToAppend = extractLiteralText("(" + currStr + ")", false);
						if (strToAppend.equals("")) {
							strToAppend = String.valueOf('\uffff');
						}
						chgOfTxtSpacing = strToAppend.length();
						strToPrint = strToPrint + strToAppend;
						currTxt = "";
						currStr = "";
						opStr = false;
						if (txt.charAt(start) != ']') {
							for (int i = 0; i < chgOfTxtSpacing; i++) {
								txtSpacingsList.add(new Float(0.0f));
							}
							// numeric adjustment following the string
							spacing = "";
							while (txt.charAt(start) != '(' && txt.charAt(start) != '<' && start < end) {
								spacing = spacing + txt.charAt(start);
								start++;
							}
							if (!spacing.trim().equals("") && !spacing.trim().equals(" ")) {
								txtSpacingsList.remove(txtSpacingsList.size() - 1);
								txtSpacingsList.add(new Float(Float.parseFloat(spacing)));
							} else {
								txtSpacingsList.add(txtSpacingsList.size() - 1, new Float(0.0f));
							}
							chgOfTxtSpacing = 0;
						}
					} else {
						currStr = currStr + txt.charAt(start - 1);
						chgOfTxtSpacing++;
					}
				} else if (txt.charAt(start) == '<' && !opStr) {
					StringBuffer encoded = new StringBuffer();
					encoded.append(txt.charAt(start));
					start++;
					while (start < end && txt.charAt(start) != '>') {
						encoded.append(txt.charAt(start));
						start++;
					}
					encoded.append('>');
					strToAppend = decodeHexString(encoded.toString(), false);
					chgOfTxtSpacing = strToAppend.length();
					strToPrint = strToPrint + strToAppend;
					currTxt = "";
					if (txt.charAt(start) != ']') {
						start++;
						for (int i = 0; i < chgOfTxtSpacing; i++) {
							txtSpacingsList.add(new Float(0.0f));
						}
						// numeric adjustment following the hex string
						spacing = "";
						while (start < end && txt.charAt(start) != '(' && txt.charAt(start) != '<' && txt.charAt(start) != ']') {
							spacing = spacing + txt.charAt(start);
							start++;
						}
						if (!spacing.trim().equals("")) {
							txtSpacingsList.remove(txtSpacingsList.size() - 1);
							txtSpacingsList.add(new Float(Float.parseFloat(spacing)));
						} else {
							txtSpacingsList.add(txtSpacingsList.size() - 1, new Float(0.0f));
						}
						chgOfTxtSpacing = 0;
					}
				} else {
					if (opStr) {
						currTxt = currTxt + txt.charAt(start);
						currStr = currStr + currTxt;
						currTxt = "";
						chgOfTxtSpacing++;
					}
					start++;
				}
			}

			if (chgOfTxtSpacing > 0) {
				for (int i = 0; i < chgOfTxtSpacing; i++) {
					txtSpacingsList.add(new Float(0.0f));
				}
			}

			end = txtSpacingsList.size();
			adjustments = new float[end + 1];
			for (start = 0; start < end; start++) {
				adjustments[start] = ((Float) txtSpacingsList.get(start)).floatValue();
			}
			absoluteText = strToPrint;
		} else if (txt.charAt(0) == '(') {
			absoluteText = extractLiteralText(txt, true);
		} else if (txt.charAt(0) == '<') {
			absoluteText = decodeHexString(txt, true);
		} else {
			absoluteText = "";
		}
		return absoluteText;
	}
	
	private String parseTextArray(String txt) throws PdfException {
		
		String strToPrint = "", currTxt = strToPrint, currStr = strToPrint;
		boolean opStr = false;
		int strLvl = 0;
		ArrayList txtSpacingsList = new ArrayList();
		txtSpacingsList.add(new Float(10.0f));
		int chgOfTxtSpacing = 0;
		int start, end;
		String spacing, oct;
		char x;
		String strToAppend;

		start = 1;
		end = txt.length() - 1;

		while (start < end) {
			if (txt.charAt(start) == '(') {
				strLvl++;
				opStr = true;
				if (strLvl > 1) {
					currStr = currStr + txt.charAt(start);
					chgOfTxtSpacing++;
				}
				start++;
			} else if (txt.charAt(start) == '\\') {
				start++;
				if (txt.charAt(start) == 'f')
					currStr = currStr + '\f';
				else if (txt.charAt(start) == 'b')
					currStr += '\b';
				if (txt.charAt(start) == 'r')
					currStr = currStr + '\r';
				else if (txt.charAt(start) == 'n')
					currStr = currStr + '\n';
				else if (Character.isDigit(txt.charAt(start))) {
					// try to include 3 chars
					int i = start + 1;
					while (i < txt.length() && (i - start) < 3) {
						if (Character.isDigit(txt.charAt(i))) {
							i++;
						} else {
							break;
						}
					}
					oct = txt.substring(start, i);
					x = (char) Integer.parseInt(oct, 8); // octal escapes become 16-bit chars
					start = i - 1;
					currStr = currStr + String.valueOf(x);
				} else {
					currStr = currStr + txt.charAt(start);
				}
				currTxt = "";
				start++;
				chgOfTxtSpacing++;
			} else if (txt.charAt(start) == ')') {
				start++;
				strLvl--;
				if (strLvl == 0) {
					strToAppend = extractLiteralText("(" + currStr + ")", false);
					if (strToAppend.equals("")) {
						strToAppend = String.valueOf('\uffff');
					}
					chgOfTxtSpacing = strToAppend.length();
					strToPrint = strToPrint + strToAppend;
					currTxt = "";
					currStr = "";
					opStr = false;
					if (txt.charAt(start) != ']') {
						for (int i = 0; i < chgOfTxtSpacing; i++) {
							txtSpacingsList.add(new Float(0.0f));
						}
						// numeric adjustment following the string
						spacing = "";
						while (txt.charAt(start) != '(' && txt.charAt(start) != '<' && start < end) {
							spacing = spacing + txt.charAt(start);
							start++;
						}
						if (!spacing.trim().equals("") && !spacing.trim().equals(" ")) {
							txtSpacingsList.remove(txtSpacingsList.size() - 1);
							txtSpacingsList.add(new Float(Float.parseFloat(spacing)));
						} else {
							txtSpacingsList.add(txtSpacingsList.size() - 1, new Float(0.0f));
						}
						chgOfTxtSpacing = 0;
					}
				} else {
					currStr = currStr + txt.charAt(start - 1);
					chgOfTxtSpacing++;
				}
			} else if (txt.charAt(start) == '<' && !opStr) {
				StringBuffer encoded = new StringBuffer();
				encoded.append(txt.charAt(start));
				start++;
				while (start < end && txt.charAt(start) != '>') {
					encoded.append(txt.charAt(start));
					start++;
				}
				encoded.append('>');
				strToAppend = decodeHexString(encoded.toString(), false);
				chgOfTxtSpacing = strToAppend.length();
				strToPrint = strToPrint + strToAppend;
				currTxt = "";
				if (txt.charAt(start) != ']') {
					start++;
					for (int i = 0; i < chgOfTxtSpacing; i++) {
						txtSpacingsList.add(new Float(0.0f));
					}
					// numeric adjustment following the hex string
					spacing = "";
					while (start < end && txt.charAt(start) != '(' && txt.charAt(start) != '<' && txt.charAt(start) != ']') {
						spacing = spacing + txt.charAt(start);
						start++;
					}
					if (!spacing.trim().equals("")) {
						txtSpacingsList.remove(txtSpacingsList.size() - 1);
						txtSpacingsList.add(new Float(Float.parseFloat(spacing)));
					} else {
						txtSpacingsList.add(txtSpacingsList.size() - 1, new Float(0.0f));
					}
					chgOfTxtSpacing = 0;
				}
			} else {
				if (opStr) {
					currTxt = currTxt + txt.charAt(start);
					currStr = currStr + currTxt;
					currTxt = "";
					chgOfTxtSpacing++;
				}
				start++;
			}
		}

		if (chgOfTxtSpacing > 0) {
			for (int i = 0; i < chgOfTxtSpacing; i++) {
				txtSpacingsList.add(new Float(0.0f));
			}
		}

		end = txtSpacingsList.size();
		adjustments = new float[end + 1];
		for (start = 0; start < end; start++) {
			adjustments[start] = ((Float) txtSpacingsList.get(start)).floatValue();
		}

		return strToPrint;
	}
	
	private String extractLiteralText(String txt, boolean addAdjustments) throws PdfException {
		
		String string = null;
		
		if (currentFont.usesCMap && currentFont.fontType == 4) {
			if (currentFont.isTwoByte()) {
				string = ((PdfViewerFontType0) currentFont).decodeTwoByte(txt.substring(1, txt.length() - 1), false);
			} else {
				string = ((PdfViewerFontType0) currentFont).decodeOneByte(txt.substring(1, txt.length() - 1), false);
			}
		} else {
			string = txt.substring(1, txt.length() - 1);
		}
		
		if (addAdjustments) {
			adjustments = new float[string.length() + 1];
		}
		return string;
	}
	
	private String decodeHexString(String txt, boolean addAdjustments) throws PdfException {
		
		String str = null, string = null;
		
		StringBuffer newStr = new StringBuffer();
		for (int i = 0; i < txt.length(); i++) {
			char chr = txt.charAt(i);
			if (chr == ' ' || chr == '\t' || chr == '\n')
				continue;
			newStr.append(chr);
		}
		txt = newStr.toString();
		// bound taken from the operand after whitespace is removed
		int end = txt.length() - 1;
		string = "";
		int pos = 1;
		int x;
		str = "";
		
		if (currentFont.usesCMap && currentFont.fontType == 4) {
			if (currentFont.isTwoByte()) {
				string = ((PdfViewerFontType0) currentFont).decodeTwoByte(txt, true);
			} else {
				string = ((PdfViewerFontType0) currentFont).decodeOneByte(txt, true);
			}
		} else {
			while (pos < end && txt.charAt(pos) != '>') {
				str = str + txt.charAt(pos);
				pos++;
				if (txt.charAt(pos) != '>') {
					str = str + txt.charAt(pos);
					x = Integer.parseInt(str, 16);
				} else {
					str = str + "0";
					x = Integer.parseInt(str, 16);
				}
				string = string + (char) x;
				pos++;
				str = "";
			}
		}
		
		int len = string.length();
		if (addAdjustments) {
			adjustments = new float[len + 1];
		}
		return string;
	}

	// Returns the standard glyph width table matching the current font name
	private int[] getStandardFontWidths(boolean isBold, boolean isItalic) {
		
		String fontCut = fontName;
		String stripChar = null;
		int pos;
		if ((pos = fontCut.indexOf(",")) > 0) {
			fontCut = fontCut.substring(0, pos);
		} else if ((pos = fontCut.indexOf("-")) > 0) {
			fontCut = fontCut.substring(0, pos);
		}
		if ((pos = fontCut.indexOf("+")) > 0) {
			fontCut = fontCut.substring(pos + 1);
		}
		stripChar = " ";
		fontCut = fontCut.replaceAll(stripChar, "");
		String searchStr = fontCut;
		int newFontWidths[];
		
		if ((searchStr.equalsIgnoreCase("Helvetica") || searchStr.equalsIgnoreCase("HelveticaNeue")
				|| searchStr.equalsIgnoreCase("HelveticaBold")) || (searchStr.toLowerCase().indexOf("helv") > -1)) {
			newFontWidths = new int[PdfViewerFontType1.helveticaWidths.length];
			for (int i = 0; i < newFontWidths.length; i++) {
				newFontWidths[i] = PdfViewerFontType1.helveticaWidths[i];
			}
		} else if ((searchStr.equalsIgnoreCase("TimesRoman") || searchStr.equalsIgnoreCase("TimesNewRomanPS")
				|| searchStr.equalsIgnoreCase("TimesNewRomanPSMT") || searchStr.equalsIgnoreCase("TimesNewRoman")
				|| searchStr.equalsIgnoreCase("TimesBold") || searchStr.equalsIgnoreCase("TimesItalic"))
				|| (searchStr.toLowerCase().indexOf("times") > -1)) {
			newFontWidths = new int[PdfViewerFontType1.timesWidths.length];
			for (int i = 0; i < newFontWidths.length; i++) {
				newFontWidths[i] = PdfViewerFontType1.timesWidths[i];
			}
		} else if ((searchStr.equalsIgnoreCase("CourierNewPS") || searchStr.equalsIgnoreCase("CourierNewPSMT")
				|| searchStr.equalsIgnoreCase("Courier") || searchStr.equalsIgnoreCase("CourierNew"))) {
			newFontWidths = new int[315];
			for (int i = 0; i < newFontWidths.length; i++) {
				newFontWidths[i] = 600;
			}
		} else if ((searchStr.equalsIgnoreCase("SymbolPS") || searchStr.equalsIgnoreCase("SymbolMT")
				|| searchStr.equalsIgnoreCase("SymbolPSMT"))) {
			newFontWidths = new int[PdfViewerFontType1.symbolWidths.length];
			for (int i = 0; i < newFontWidths.length; i++) {
				newFontWidths[i] = PdfViewerFontType1.symbolWidths[i];
			}
		} else if (searchStr.equalsIgnoreCase("ZapfDingbats")) {
			newFontWidths = new int[PdfViewerFontType1.zapfDingbatsWidths.length];
			for (int i = 0; i < newFontWidths.length; i++) {
				newFontWidths[i] = PdfViewerFontType1.zapfDingbatsWidths[i];
			}
		} else {
			newFontWidths = new int[PdfViewerFontType1.helveticaWidths.length];
			for (int i = 0; i < newFontWidths.length; i++) {
				newFontWidths[i] = PdfViewerFontType1.helveticaWidths[i];
			}
		}
		
		return newFontWidths;
	}
	
	private void writeType3Glyphs(String text, boolean advanceText) throws PdfException, IOException {
		
		if (text.equals("")) {
			return;
		}
		float print_x = 0f, print_y = 0f, tempWidth = 0f, dx;

		PdfViewerFontType3 font = (PdfViewerFontType3) currentFont;
		int i, cpos;
		String typeFontMatrix = "", prepFontMatrix = "";

		PdfViewerFontType3 font1 = (PdfViewerFontType3) currentFont;

		if (font1.fontMatrix != null && font1.fontMatrix.length == 6) {
			for (i = 0; i < font1.fontMatrix.length; i++) {
				typeFontMatrix = typeFontMatrix + String.valueOf(font1.fontMatrix[i]) + " ";
			}
			typeFontMatrix += "cm";
		} else {
			typeFontMatrix = "1 0 0 1 0 0 cm";
		}
		byte[] typeFontMatrixBytes = typeFontMatrix.getBytes();

		float char_space = 0, word_space = 0;
		if (advanceText) {
			char_space = charSpacing2;
			word_space = wordSpacing;
		}
		dashPhase = 0.0f;

		String beforeBuf = "DoBeforeType3Operations";
		int beforeLen = beforeBuf.length();
		byte[] beforeBytes = beforeBuf.getBytes();

		String gsOpBuf = "Type3CharCode";
		int gsLen = gsOpBuf.length();
		byte[] gsOpBytes = gsOpBuf.getBytes();

		String flippedBuf = "-1 0 0 -1 0 0 cm";
		int flippedLen = flippedBuf.length();
		byte[] flippedBytes = flippedBuf.getBytes();

		byte[] fontMatrixBytes;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byteStream.write(32);
		byteStream.write(beforeBytes, 0, beforeLen);
		byteStream.write(32);

		byteStream.write(113); // Save current gState
		byteStream.write(32);
		if (fontFlipped) {
			byteStream.write(flippedBytes, 0, flippedLen);
			byteStream.write(32);
		}

		byteStream.write(typeFontMatrixBytes, 0, typeFontMatrixBytes.length);
		byteStream.write(32);
		float fSize = fontSize;
		prepFontMatrix = String.valueOf(fSize) + " " + "0 0 " + String.valueOf(fSize) + " 0 0 cm";
		fontMatrixBytes = prepFontMatrix.getBytes();

		int chunkNo = 0;
		char currTxt = 0;
		for (i = 0; i < text.length(); i++) {
			currTxt = text.charAt(i);
			byte[] temp = String.valueOf((int) currTxt).getBytes();
			// Type3CharCode
			byteStream.write(temp, 0, temp.length);
			byteStream.write(32);
			byteStream.write(gsOpBytes, 0, gsLen);
			byteStream.write(32);

			byteStream.write(113); // Save current gState
			byteStream.write(32);
			byteStream.write(fontMatrixBytes, 0, fontMatrixBytes.length);
			byteStream.write(32);
			byte[] curr = font.getCharProc(currTxt);
			byteStream.write(curr, 0, curr.length);
			byteStream.write(32);
			byteStream.write(81); // Restore to previous gState

			int adjustHeight = 0;
			String op1 = "";

			float adjust = 0;
			if (advanceText && text.length() < adjustments.length) {
				adjust = adjustments[chunkNo + 1];
			}

			int charCode = currTxt;
			if (charCode >= font.firstChar) {
				cpos = charCode - font.firstChar;
			} else {
				cpos = font.firstChar - charCode;
			}
			if (currentFont.widths != null && cpos < currentFont.widths.length) {
				tempWidth = currentFont.widths[cpos];
			} else {
				tempWidth = currentFont.defaultWidth;
			}

			if (fontFlipped) {
				dx = (-fontSize) * (tempWidth - adjust / font.widthUnits) + (char_space * 1000 / font.widthUnits);
			} else {
				dx = (fontSize) * (tempWidth - adjust / font.widthUnits) + (char_space * 1000 / font.widthUnits);
			}

			if (text.charAt(i) == ' ') {
				dx += (word_space * 1000) / font.widthUnits;
			}

			dx = dx * horizontalScale;
			dashPhase += dx;
			op1 = " 1 0 0 1 " + String.valueOf(dx) + " " + String.valueOf(adjustHeight) + " cm ";
			
			byte[] advanceByte = op1.getBytes();

			byteStream.write(advanceByte, 0, advanceByte.length);
			chunkNo++;
		}
		
		String storeOp = String.valueOf(dashPhase) + " " + String.valueOf(font.fontMatrix[0]) + " "
				+ "StoreTextWidthAfterType3Text";
		byte[] storeWidth = storeOp.getBytes();
		byteStream.write(storeWidth, 0, storeWidth.length);
		byteStream.write(32);
		byteStream.write(81);
		byteStream.write(32);

		if (font.resources != null) {
			resourceStack.push(font.resources);
			String popBuf = "PopMiscResourceStack";
			int popLen = popBuf.length();
			byte[] popBytes = popBuf.getBytes();
			byteStream.write(popBytes, 0, popLen);
			byteStream.write(32);
		}
		String afterBuf = "DoAfterType3Operations";
		int afterLen = afterBuf.length();
		byte[] afterBytes = afterBuf.getBytes();

		byteStream.write(afterBytes, 0, afterLen);
		byteStream.write(32);
		tokenizer.insertBytes(byteStream.toByteArray());

	}
	
	private void beginTextGroup() {
		
		type3CharCode = -1;
		charProcImageIndex = 0;
		if (charProcDepth == 0) {
			sendToViewer(new Integer(33));
		}
		charProcDepth++;
	}
	
	private void endTextGroup() {
		
		charProcDepth--;
		if (charProcDepth == 0) {
			sendToViewer(new Integer(34));
		}
		type3CharCode = -1;
		charProcImageIndex = 0;
	}
	
	private void readCurrentCode() {
		
		String byteCodeStr = popOperand();
		String byteCode = byteCodeStr;
		type3CharCode = Integer.parseInt(byteCode);
		charProcImageIndex = 0;
	}
	
}
