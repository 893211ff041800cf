package com.brinemex.pdfone;
import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;

import java.awt.Color;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.color.ICC_ProfileGray;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

class PdfTokenProcessor implements Runnable {
	private static int MODE_ONE 				= 1;
	private static int STATE_3 					= 3;
	private static int STATE_4					= 4;
	private static int MODE_FIVE			=	 5;
	private static int MODE_SIX 			=	 6;
	private static int MODE_SEVEN 			=	 7;
	private static int MODE_NINE			=	 9;

	private PdfDocument document;
	protected PdfPage page;
	private Stack operandStack;
	private PdfPen pen;

	protected PdfBrush brush;
	/**
	 * Opacities in 0..1 taken from the CA and ca entries of the last applied ExtGState.
	 */
	private float fillAlpha;
	private float strokeAlpha;
	private float charSpacing2;
	private float leading;
	private float horizontalScale = 1.0f;
	private String[] fontFamilyNames;
	private PdfViewerColorspace fillColorSpace;
	private PdfViewerColorspace strokeColorSpace;
	private PdfViewerColorSpaceTilingPatternCell patternCell;

	/**
	 * True while the current fill or stroke colour comes from a pattern; cleared when a colour is
	 * set in any other colour space.
	 */
	private boolean fillPatternActive;
	private boolean strokePatternActive;

	private static int FLAG_INVISIBLE		=	 1;
	boolean processingEnabled = true;

	/**
	 * Pops a name operand such as "/GS0", drops the leading slash and looks the name up in the
	 * ExtGState resources. Nothing changes if no owner, ExtGState dictionary or entry is found.
	 */
	private void applyExtGState() throws IOException, PdfException {
		PdfDict extGStateFirst = null;
		PdfDict extGStateUs = null;
		PdfDict extGStateSecond = null;
		String nameOperandWithSlash = popOperand();

		if (page.pageResources != null) {
			extGStateFirst = findResourceOwner(new PdfName("ExtGState"), new PdfName(nameOperandWithSlash.substring(1)));
		}
		if (extGStateFirst != null) {
			extGStateSecond = (PdfDict)resolveObject(extGStateFirst.getValue(new PdfName("ExtGState")));
		}
		if (extGStateSecond != null) {
			extGStateUs = (PdfDict)resolveObject(extGStateSecond.getValue(new PdfName(nameOperandWithSlash.substring(1))));
		}
		if (extGStateUs != null) {
			PdfNumber strokeOpacityValue;
			boolean applyAlpha = false;
			boolean applyBetas = false;

			// CA is the stroke opacity and ca the fill opacity. Each is clamped to 0..1 before
			// use.
			if ((strokeOpacityValue = (PdfNumber)extGStateUs.getValue(new PdfName("CA"))) != null) {
				strokeAlpha = (float)strokeOpacityValue.getVal();
				if (strokeAlpha > 1) {
					strokeAlpha = 1;
				}
				if (strokeAlpha < 0) {
					strokeAlpha = 0;
				}
				applyAlpha = true;
			}
			if ((strokeOpacityValue = (PdfNumber)extGStateUs.getValue(new PdfName("ca"))) != null) {
				fillAlpha = (float)strokeOpacityValue.getVal();
				if (fillAlpha > 1) {
					fillAlpha = 1;
				}
				if (fillAlpha < 0) {
					fillAlpha = 0;
				}
				applyBetas = true;
			}
			if (applyAlpha) {
				// The alpha is truncated to 0..255, so 0.5 gives 127. Colours set later through
				// applyColor are opaque again, but the stored alpha fields keep their values.
				pen.strokeColor = new Color(pen.strokeColor.getRed(), pen.strokeColor.getGreen(), pen.strokeColor.getBlue(),
											(int)(strokeAlpha * 255));
			}
			if (applyBetas) {
				brush.fillColor = new Color(brush.fillColor.getRed(), brush.fillColor.getGreen(), brush.fillColor.getBlue(),
											(int)(fillAlpha * 255));
			}
			if (applyAlpha || applyBetas) {
				// Both current alphas are sent even when the dictionary set only one of them.
				sendToViewer(new Object[] {new Integer(35), new Float(strokeAlpha), new Float(fillAlpha)});
			}
		}
	}

	private void setStrokeColorSpaceFromOperand() throws IOException, PdfException {
		// The operand is a name with its leading slash, so "/DeviceRGB" resolves as "DeviceRGB". A
		// null result makes applyColor guess the model from the operand count.
		String nameOperand = popOperand();
		strokeColorSpace = resolveColorSpace(nameOperand.substring(1));
	}
	
	private void setFillColorSpaceFromOperand() throws IOException, PdfException {
		String nameOperand = popOperand();
		fillColorSpace = resolveColorSpace(nameOperand.substring(1));
	}

	/**
	 * Device, Default and abbreviated names map straight to types 1 (gray), 2 (RGB), 3 (CMYK) and
	 * 27 (Pattern), matching the cases in applyColor. Any other name is looked up in the
	 * ColorSpace resources. The result is null when the resources do not define the name.
	 */
	protected final PdfViewerColorspace resolveColorSpace(String nameString) throws PdfException, IOException {
		int tempType = 0;
		PdfViewerColorspace newColorSpace = null;

		if (nameString.equals("DeviceRGB") || nameString.equals("DefaultRGB") || nameString.equals("RGB")) {
			tempType = 2;
			newColorSpace = new PdfViewerColorspace(tempType);
		} else if (nameString.equals("DeviceGray") || nameString.equals("DefaultGray") || nameString.equals("G")) {
			tempType = 1;
			newColorSpace = new PdfViewerColorspace(tempType);
		} else if (nameString.equals("DeviceCMYK") || nameString.equals("DefaultCMYK") || nameString.equals("CMYK")) {
			tempType = 3;
			newColorSpace = new PdfViewerColorspace(tempType);
		} else if (nameString.equals("Pattern")) {
			tempType = 27;	
			newColorSpace = new PdfViewerColorspace(tempType);
		} else {
			PdfDict pageResourceOwner = findResourceOwner(new PdfName("ColorSpace"), new PdfName(nameString));
			HashMap pageResources = (HashMap)pageResourceOwner.entries;
			PdfObject pageColorSpaceValue = null;

			if (pageResources.containsKey(new PdfName("ColorSpace"))) {
				pageColorSpaceValue = (PdfObject)pageResources.get(new PdfName("ColorSpace"));
				// Indirect references may chain, so resolution repeats until a direct object is
				// reached.
				while (pageColorSpaceValue instanceof PdfIndirectReference) {
					pageColorSpaceValue = page.document.reader.resolve(pageColorSpaceValue);
				}
				if (pageColorSpaceValue instanceof PdfDict) {
					PdfDict pageColorSpaceDict = (PdfDict)pageColorSpaceValue;
					if (pageColorSpaceDict.entries.containsKey(new PdfName(nameString))) {
						pageColorSpaceValue = (PdfObject)pageColorSpaceDict.entries.get(new PdfName(nameString));
						while (pageColorSpaceValue instanceof PdfIndirectReference) {
							pageColorSpaceValue = page.document.reader.resolve(pageColorSpaceValue);
						}
						newColorSpace = getColorspace((Object)pageColorSpaceValue);
					}
				}
			}
		}
		return newColorSpace;
	}
	private void setStrokeColor() throws IOException {
		applyColor(false, true);
	}
	private void setFillColor() {
		applyColor(true, false);
	}
	/**
	 * Sets the fill colour when applyFillColor is true and the stroke colour otherwise. It
	 * consumes the colour operands from operandStack, and the Colors it builds are opaque.
	 */
	private void applyColor(boolean applyFillColor, boolean clearPatternFlags) {
		float cyan = 0;
		float magenta = 0;
		float yellow = 0;
		float black = 0;
		float red = 0;
		float green = 0;
		float blue = 0;

		try {
			PdfViewerColorspace cs;
			if (applyFillColor) {
				cs = fillColorSpace;
			}
			else {
				cs = strokeColorSpace;
			}
			// With no colour space selected, the operand count decides the model: 3 is RGB, 4 is
			// CMYK and 1 is gray. Any other count gives light gray fill or black stroke.
			if (cs == null) {
				//User may have used a sc or scn operator without selecting any color space
				if (operandStack.size() == 3) {
					setRgbColor(applyFillColor);
					return;
				}
				else if (operandStack.size() == 4) {
					// Popped last-first like the CMYK case below; the call reverses them back into
					// push order.
					float c = Float.parseFloat(popOperand());
					float m = Float.parseFloat(popOperand());
					float y = Float.parseFloat(popOperand());
					float k = Float.parseFloat(popOperand());
					if (applyFillColor) {
						brush.fillColor = cmykToRgb(k, y, m, c);
					}
					else {
						pen.strokeColor = cmykToRgb(k, y, m, c);
					}
					return;
				}
				else if(operandStack.size() == 1) {
					setGrayColor(true, Float.parseFloat(popOperand()));
					return;
				}
				else {
					if (applyFillColor) {
						brush.fillColor = Color.LIGHT_GRAY;
					}
					else {
						pen.strokeColor = Color.BLACK;
					}
					return;
				}
			}
			int colorSpaceType = cs.type;
			int colorSpaceSubType = cs.subType;

			// Choosing a colour in any colour space other than Pattern ends pattern painting for
			// that side. The stroke flag is only cleared when clearPatternFlags is set, which only
			// setStrokeColor does.
			if (fillPatternActive && applyFillColor && colorSpaceType != 27) {
				fillPatternActive = false;
			}
			if (strokePatternActive && clearPatternFlags && colorSpaceType != 27) {
				strokePatternActive = false;
			}
			switch (colorSpaceType) {
			case 1: {
				float grayLevel = Float.parseFloat(popOperand());
				if (applyFillColor) {
					brush.fillColor = new Color(grayLevel, grayLevel, grayLevel);
				}
				else {
					pen.strokeColor = new Color(grayLevel, grayLevel, grayLevel);
				}
				return;
			}
			case 2:
				// A single operand in an RGB space is taken as a gray level.
				if (operandStack.size() == 1) {
					float grayLevel = Float.parseFloat(popOperand());
					if (applyFillColor) {
						brush.fillColor = new Color(grayLevel, grayLevel, grayLevel);
					}
					else {
						pen.strokeColor = new Color(grayLevel, grayLevel, grayLevel);
					}
				}
				else if (operandStack.size() == 3) {
					setRgbColor(applyFillColor);
				}
				return;
			case 3:
				if (operandStack.size() == 1) {
					float k = Float.parseFloat(popOperand());
					float y = k;
					float m = k;
					float c = k;
					if (applyFillColor) {
						brush.fillColor = cmykToRgb(c, m, y, k);
					}
					else {
						pen.strokeColor = cmykToRgb(c, m, y, k);
					}
				}
				else if (operandStack.size() == 4) {
					// Operands come off the stack last-first, so c holds the fourth operand and k
					// the first. Passing (k, y, m, c) restores push order: for "0.1 0.2 0.3 0.4"
					// this calls cmykToRgb(0.1, 0.2, 0.3, 0.4).
					float c = Float.parseFloat(popOperand());
					float m = Float.parseFloat(popOperand());
					float y = Float.parseFloat(popOperand());
					float k = Float.parseFloat(popOperand());
					if (applyFillColor) {
						brush.fillColor = cmykToRgb(k, y, m, c);
					}
					else {
						pen.strokeColor = cmykToRgb(k, y, m, c);
					}
				}
				return;
			case 4:
			case 5:
			case 6:
				if (operandStack.size() == 1) {
					float operand1 = Float.parseFloat(popOperand());
					PdfViewerColorspaceIndexed indexed = (PdfViewerColorspaceIndexed)cs;
					ByteBuffer tempBuffer = indexed.dataStream.buffer;
					
					tempBuffer.position(0);
					// Java bytes are signed, so each one is masked to 0..255; a stored byte of -1
					// becomes 255.
					int[] unsignedTemp = new int[tempBuffer.capacity()];
					for(int cnt = 0; cnt < tempBuffer.limit(); cnt++) {
						unsignedTemp[cnt] = tempBuffer.get() & 0x00FF;
					}
					// each lookup table entry holds one byte per component
					int positionInLookupTable = indexed.componentCount * (int)operand1;
					// For index 5 in a table with 3 components this reads entries 15, 16 and 17.
					int[] finalData = new int[indexed.componentCount];
					for (int cnt = 0; cnt < finalData.length; cnt++) {
						finalData[cnt] = unsignedTemp[positionInLookupTable + cnt];
					}
					// One component is gray, three are RGB and four are CMYK. Each is scaled from
					// 0..255 to 0..1 before the Color is built.
					if (finalData.length == 1) {
						float grayLevel = finalData[0] / 255f;
						blue = grayLevel;
						green = grayLevel;
						red = grayLevel;
					}
					else if (finalData.length == 3) {
						red = finalData[0] / 255f;
						green = finalData[1] / 255f;
						blue = finalData[2] / 255f;
					}
					else if (finalData.length == 4) {
						Color finalColor = cmykToRgb(finalData[0] / 255f, finalData[1] / 255f, finalData[2] / 255f, finalData[3] / 255f);
						red = finalColor.getRed() / 255f;
						green = finalColor.getGreen() / 255f;
						blue = finalColor.getBlue() / 255f;
					}
					if (applyFillColor) {
						brush.fillColor = new Color(red, green, blue);
					}
					else {
						pen.strokeColor = new Color(red, green, blue);
					}
				}
				return;
			case 16:
				setGrayColor(applyFillColor, Float.parseFloat(popOperand()));
				return;
			case 17:
				setRgbColor(applyFillColor);
				return;
			case 23:
			case 25:
				switch (colorSpaceSubType) {
					case 7:
					case 12:
					case 13:
					case 18:
					case 20: {
						if (cs.hasColorantNames) {
							ArrayList colorantNames = cs.rgbColorantNames;
							// Colorant names are walked backwards because the operand for the
							// last-named colorant sits on top of the stack.
							for (int cnt = colorantNames.size() - 1; cnt >= 0; cnt--) {
								if (colorantNames.get(cnt).equals("Red")) {
									red = Float.parseFloat(popOperand());
								}
								else if (colorantNames.get(cnt).equals("Green")) {
									green = Float.parseFloat(popOperand());
								}
								else if (colorantNames.get(cnt).equals("Blue")) {
									blue = Float.parseFloat(popOperand());
								}
							}
							if (applyFillColor) {
								brush.fillColor = new Color(red, green, blue);
							}
							else {
								pen.strokeColor = new Color(red, green, blue);
							}
							return;
						}
						float[] alternateValues = null;
						if (operandStack.size() > 0) {
							float[] operands = new float[operandStack.size()];
							// Filling from the highest index down keeps the operands in push order
							// while they are popped last-first.
							for (int cnt = operandStack.size() - 1; cnt >= 0; cnt--) {
								operands[cnt] = Float.parseFloat(popOperand());
							}
							if (cs.alternateFunction != null) {
								if (cs.alternateFunction instanceof PdfFunctionSampled) {
									alternateValues = ((PdfFunctionSampled)cs.alternateFunction).evaluate(operands);
								}
								else if (cs.alternateFunction instanceof PdfFunctionExponential) {
									alternateValues = ((PdfFunctionExponential)cs.alternateFunction).getAlternateColorValues(operands);
								}
								// Only the first output of the alternate function is used, as a
								// gray level. Without a result, fill falls back to white and
								// stroke to black.
								Color finalColor = alternateValues != null ? new Color(alternateValues[0], alternateValues[0], alternateValues[0])
										: applyFillColor ? Color.WHITE : Color.BLACK;
								if (applyFillColor) {
									brush.fillColor = finalColor;
								}
								else {
									pen.strokeColor = finalColor;
								}
							}
						}
						return;
					}
					case 8:
					case 11:
					case 14:
					case 19:
					case 21: {
						if (cs.hasColorantNames) {
							ArrayList colorantNames = cs.rgbColorantNames;
							for (int cnt = colorantNames.size() - 1; cnt >= 0; cnt--) {
								if (colorantNames.get(cnt).equals("Red")) {
									red = Float.parseFloat(popOperand());
								}
								else if (colorantNames.get(cnt).equals("Green")) {
									green = Float.parseFloat(popOperand());
								}
								else if (colorantNames.get(cnt).equals("Blue")) {
									blue = Float.parseFloat(popOperand());
								}
							}
							if (applyFillColor) {
								brush.fillColor = new Color(red, green, blue);
							}
							else {
								pen.strokeColor = new Color(red, green, blue);
							}
							return;
						}
						float[] alternateValues = null;
						if (operandStack.size() > 0) {
							float[] operands = new float[operandStack.size()];
							if (cs.alternateFunction != null) {
								for (int cnt = operandStack.size() - 1; cnt >= 0; cnt--) {
									operands[cnt] = Float.parseFloat(popOperand());
								}
								if (cs.alternateFunction instanceof PdfFunctionSampled) {
									alternateValues = ((PdfFunctionSampled)cs.alternateFunction).evaluate(operands);
								}
								else if (cs.alternateFunction instanceof PdfFunctionExponential) {
									alternateValues = ((PdfFunctionExponential)cs.alternateFunction).getAlternateColorValues(operands);
								}
								if (applyFillColor) {
									brush.fillColor = new Color(alternateValues[0], alternateValues[1], alternateValues[2]);
								}
								else {
									pen.strokeColor = new Color(alternateValues[0], alternateValues[1], alternateValues[2]);
								}
								return;
							}
							// With no alternate function the operands are still popped so none are
							// left for the next operator.
							for (int cnt = operandStack.size() - 1; cnt >= 0; cnt--) {
								operands[cnt] = Float.parseFloat(popOperand());
							}
							if (applyFillColor) {
								brush.fillColor = Color.GRAY;
							}
							else {
								pen.strokeColor = Color.BLACK;
							}
						}
						return;
					}
					case 9:
					case 10:
					case 15:
					case 22: {
						if (cs.hasColorantNames) {
							ArrayList colorantNames = cs.cmykColorantNames;
							for (int cnt = colorantNames.size() - 1; cnt >= 0; cnt--) {
								if (colorantNames.get(cnt).equals("Cyan")) {
									cyan = Float.parseFloat(popOperand());
								}
								else if (colorantNames.get(cnt).equals("Magenta")) {
									magenta = Float.parseFloat(popOperand());
								}
								else if (colorantNames.get(cnt).equals("Yellow")) {
									yellow = Float.parseFloat(popOperand());
								}
								else if (colorantNames.get(cnt).equals("Black")) {
									black = Float.parseFloat(popOperand());
								}
							}
							if (applyFillColor) {
								brush.fillColor = cmykToRgb(cyan, magenta, yellow, black);
							}
							else {
								pen.strokeColor = cmykToRgb(cyan, magenta, yellow, black);
							}
							return;
						}
						float[] alternateValues = null;
						if (operandStack.size() > 0) {
							float[] operands = new float[operandStack.size()];
							for (int cnt = operandStack.size() - 1; cnt >= 0; cnt--) {
								operands[cnt] = Float.parseFloat(popOperand());
							}
							if (cs.alternateFunction instanceof PdfFunctionSampled) {
								alternateValues = ((PdfFunctionSampled)cs.alternateFunction).evaluate(operands);
							}
							else if (cs.alternateFunction instanceof PdfFunctionExponential) {
								alternateValues = ((PdfFunctionExponential)cs.alternateFunction).getAlternateColorValues(operands);
							}
							Color finalColor = alternateValues != null ? cmykToRgb(alternateValues[0], alternateValues[1], alternateValues[2], alternateValues[3])
									: applyFillColor ? Color.WHITE : Color.BLACK;
							if (applyFillColor) {
								brush.fillColor = finalColor;
							}
							else {
								pen.strokeColor = finalColor;
							}
						}
						return;
					}
					default:
						if (applyFillColor) {
							brush.fillColor = Color.LIGHT_GRAY;
						}
						else {
							pen.strokeColor = Color.BLACK;
						}
						return;
				}
			case 24:
				switch (colorSpaceSubType) {
					case 7:
					case 20: {
						float grayLevel = Float.parseFloat(popOperand());
						// the ICC profile is taken from the fill colour space
						if (fillColorSpace.type == 7) {
							ByteBuffer profileBuffer = fillColorSpace.dataStream.buffer;
							byte[] profileData = new byte[profileBuffer.limit()];
							profileBuffer.position(0);
							profileBuffer.get(profileData, 0, profileBuffer.limit());
							// The Java ICC classes convert the gray level through the embedded
							// profile to sRGB components in 0..1.
							ICC_Profile profile = ICC_ProfileGray.getInstance(profileData);
							float[] rgb = new ICC_ColorSpace(profile).toRGB(new float[] {grayLevel});
							if (applyFillColor) {
								brush.fillColor = new Color(rgb[0], rgb[1], rgb[2]);
							}
							else {
								pen.strokeColor = new Color(rgb[0], rgb[1], rgb[2]);
							}
							return;
						}
						// Without an ICC fill colour space the operand is used as a plain gray
						// level.
						setGrayColor(applyFillColor, grayLevel);
						return;
					}
					case 8:
					case 21: {
						float[] rgb = null;
						if (operandStack.size() == 1) {
							float grayLevel = Float.parseFloat(popOperand());
							rgb = new float[] {grayLevel, grayLevel, grayLevel};
						}
						else if (operandStack.size() >= 3) {
							firstComponent = 0;
							// Popped last-first; the array below is built as {third, second,
							// first} to restore red, green, blue order.
							float first = Float.parseFloat(popOperand());
							float second = Float.parseFloat(popOperand());
							float third = Float.parseFloat(popOperand());
							rgb = new float[] {third, second, first};
						}
						if (applyFillColor) {
							brush.fillColor = new Color(rgb[0], rgb[1], rgb[2]);
						}
						else {
							pen.strokeColor = new Color(rgb[0], rgb[1], rgb[2]);
						}
						return;
					}
					case 9:
					case 10:
					case 22:
						if (operandStack.size() == 1) {
							float k = Float.parseFloat(popOperand());
							float y = k;
							float m = k;
							float c = k;
							if (applyFillColor) {
								brush.fillColor = cmykToRgb(c, m, y, k);
							}
							else {
								pen.strokeColor = cmykToRgb(c, m, y, k);
							}
						}
						else if (operandStack.size() == 4) {
							float c = Float.parseFloat(popOperand());
							float m = Float.parseFloat(popOperand());
							float y = Float.parseFloat(popOperand());
							float k = Float.parseFloat(popOperand());
							if (applyFillColor) {
								brush.fillColor = cmykToRgb(k, y, m, c);
							}
							else {
								pen.strokeColor = cmykToRgb(k, y, m, c);
							}
						}
						return;
					default:
						operandStack.clear();
						if (applyFillColor) {
							brush.fillColor = Color.LIGHT_GRAY;
						}
						else {
							pen.strokeColor = Color.BLACK;
						}
						return;
				}
			case 26: {
				float[] labValues = null;
				if (operandStack.size() == 1) {
					float grayLevel = Float.parseFloat(popOperand());
					labValues = new float[] {grayLevel, grayLevel, grayLevel};
				}
				else if (operandStack.size() >= 3) {
					labValues = new float[3];
					// Filled from index 2 down so the values keep their push order.
					labValues[2] = Float.parseFloat(popOperand());
					labValues[1] = Float.parseFloat(popOperand());
					labValues[0] = Float.parseFloat(popOperand());
				}
				if (cs.type == 26) {
					float[] rgb = ((PdfViewerColorspaceLab)cs).toRgb(labValues);
					if (applyFillColor) {
						brush.fillColor = new Color(rgb[0], rgb[1], rgb[2]);
					}
					else {
						pen.strokeColor = new Color(rgb[0], rgb[1], rgb[2]);
					}
				}
				return;
			}
			case 27:
				// The pattern name is the last operand, so it is popped before any colour
				// components an uncoloured pattern carries.
				setPattern(popOperand());
				if (patternCell != null) {
					if (applyFillColor) {
						fillPatternActive = true;
						patternCell.usedForFill = true;
					}
					else {
						strokePatternActive = true;
					}
					// Only paint type 2 takes its colour from the remaining operands; subtype 28
					// expects one component, 29 three and 30 four.
					if (patternCell.paintType == 2) {
						switch (colorSpaceSubType) {
							case 28:
								if (operandStack.size() == 0 || operandStack.size() < 1) {
									if (applyFillColor) {
										patternCell.fillColor = Color.LIGHT_GRAY;
									}
									else {
										patternCell.strokeColor = Color.BLACK;
									}
								}
								else {
									float tempTintComponent = Float.parseFloat(popOperand());
									if (applyFillColor) {
										patternCell.fillColor = new Color(tempTintComponent, tempTintComponent, tempTintComponent);
									}
									else {
										patternCell.strokeColor = new Color(tempTintComponent, tempTintComponent, tempTintComponent);
									}
									return;
								}
								return;
							case 29:
								if (operandStack.size() == 0 || operandStack.size() < 3) {
									if (applyFillColor) {
										patternCell.fillColor = Color.LIGHT_GRAY;
									}
									else {
										patternCell.strokeColor = Color.BLACK;
									}
								}
								else {
									// Components are reversed into push order as in the RGB case.
									float firstFillColorComponent = Float.parseFloat(popOperand());
									float secondFillColorComponent = Float.parseFloat(popOperand());
									float thirdFillColorComponent = Float.parseFloat(popOperand());
									if (applyFillColor) {
										patternCell.fillColor = new Color(thirdFillColorComponent, secondFillColorComponent, firstFillColorComponent);
									}
									else {
										patternCell.strokeColor = new Color(thirdFillColorComponent, secondFillColorComponent, firstFillColorComponent);
									}
									return;
								}
								return;
							case 30:
								if (operandStack.size() == 0 || operandStack.size() < 4) {
									if (applyFillColor) {
										patternCell.fillColor = Color.LIGHT_GRAY;
									}
									else {
										patternCell.strokeColor = Color.BLACK;
									}
								}
								else {
									float firstFillColorComponent = Float.parseFloat(popOperand());
									float secondFillColorComponent = Float.parseFloat(popOperand());
									float thirdFillColorComponent = Float.parseFloat(popOperand());
									float fourthFillColorComponent = Float.parseFloat(popOperand());
									if (applyFillColor) {
										patternCell.fillColor = cmykToRgb(fourthFillColorComponent, thirdFillColorComponent, secondFillColorComponent, firstFillColorComponent);
									}
									else {
										patternCell.strokeColor = cmykToRgb(fourthFillColorComponent, thirdFillColorComponent, secondFillColorComponent, firstFillColorComponent);
									}
									return;
								}
								return;
							default:
								if (applyFillColor) {
									patternCell.fillColor = Color.LIGHT_GRAY;
								}
								else {
									patternCell.strokeColor = Color.BLACK;
								}
						}
					}
					return;
				}
				else {
					if (applyFillColor) {
						brush.fillColor = Color.LIGHT_GRAY;
					}
					else {
						pen.strokeColor = Color.BLACK;
					}
				}
				return;
			default:
				if (applyFillColor) {
					brush.fillColor = Color.LIGHT_GRAY;
				}
				else {
					pen.strokeColor = Color.BLACK;
				}
			}
		}
		catch (NumberFormatException e) {
			operandStack.clear();
			if (applyFillColor) {
				brush.fillColor = Color.LIGHT_GRAY;
			}
			else {
				pen.strokeColor = Color.BLACK;
			}
		}
		catch (Exception e) {
			handleError(e);
		}
	}
}
