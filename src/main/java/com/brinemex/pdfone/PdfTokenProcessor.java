package com.brinemex.pdfone;
import com.brinemex.pdfone.filters.PdfFilter;
import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

class PdfTokenProcessor implements Runnable {

	private static int MODE_NONE = 0;
	private static int MODE_ONE = 1;
	private static int MODE_TWO = 2;
	private static int STATE_3 = 3;

	private static int STATE_4 = 4;

	private static int MODE_FIVE = 5;
	private static int MODE_SIX = 6;
	private static int MODE_SEVEN = 7;
	private static int STATE_8 = 8;
	private static int MODE_NINE = 9;
	
	private PdfDocument document;
	protected PdfPage page;
	private PdfViewerObjectBuffer objectBuffer;
	private PdfTokenizer tokenizer;
	private HashMap resourceMap;
	private Stack resourceStack;
	private Hashtable resourceTable;
	private int fieldCount;
	private static String fieldIndexPrefix = "FIELD_INDEX_";
	
	
	private int depth;
	
	
	private PdfDict fontDict;
	private Stack operandStack;
	private Stack clipStack;
	private Font awtFont;
	private PdfViewerFontProcessorFont fontProcessorFont;
	private PdfPen pen;
	protected PdfBrush brush;
	private double currentX, currentY;
	
	private boolean clipNonZero, clipEvenOdd, clipPending;
	
	private boolean inTextObject, moveBeforeText;
	private String colorSpaceName, colorSpaceValue;
	private GeneralPath currentPath;
	private AffineTransform currentTransform;
	
	
	private int renderMode;
	private float charSpacing, wordSpacing, fillAlpha, charSpacing2, leading, textRise;
	private float horizontalScale = 1;
	
	private String[] fontFamilyNames;
	private PdfViewerFont currentFont;
	private String fontName, fontResourceName;
	private float fontSize;
	private int fontStyle;
	private float[] adjustments;
	
	private float dashPhase = (float) 0.0;
	
	private boolean fontFlipped;
	private int charProcDepth = 0, charProcImageIndex = 0;
	private int type3CharCode = -1;
	
	private Map colorspaceCache;
	private PdfViewerColorspace fillColorSpace, strokeColorSpace;
	private Stack graphicsStateStack;
	private double currentY2;
	private AffineTransform baseTransform;
	private boolean patternFlagA;
	
	private boolean isPrinter = false;
	
	private PdfViewerColorSpaceTilingPatternCell patternCell;
	private boolean knockout;
	
	private boolean fillPatternActive, strokePatternActive;
	/**
	 * PDF annotation flag bits: Invisible is bit 1, Hidden bit 2, Print bit 3 and NoView bit 6.
	 */
	private static int FLAG_INVISIBLE = 1;
	private static int FLAG_HIDDEN = 2;
	private static int FLAG_PRINT = 4;
	private static int FLAG_NO_VIEW = 32;
	
	/**
	 * PDF field flag bits: PushButton is bit 17, Radio bit 16, NoToggleToOff bit 15 and
	 * RadiosInUnison bit 26.
	 */
	private static int FIELD_PUSH_BUTTON = 65536;
	private static int FIELD_RADIO = 32768;
	private static int FIELD_NO_TOGGLE_TO_OFF = 16384;
	private static int FIELD_RADIOS_IN_UNISON = 33554432;
	boolean active = true;
	
	private PdfRenderErrorHandler errorHandler;
	private Object errorContext = null;
	private Object target;
	
	protected PdfTokenProcessor(){
		errorHandler = null;
	}
	
	public PdfTokenProcessor (Object target, PdfViewerObjectBuffer buffer, PdfDocument document, PdfPage page)
	throws IOException, PdfException {
		this.errorHandler = null;
		this.target = target;
		this.objectBuffer = buffer;
		this.isPrinter = target instanceof PdfPrinter;
		depth = 72;
		this.page = page;
		this.document = document;
		tokenizer = new PdfTokenizer( this.page, this );
		if (this.page.pageResources != null) {
			// HashMap.clone is a shallow copy, so adding or removing keys here leaves the page's
			// own map unchanged.
			resourceMap = (HashMap)this.page.pageResources.clone();
		}
		resourceStack = new Stack();
		if (this.document.resources == null) {
			this.document.resources = new PdfResources();
		}
		// Only these three target types supply an error handler; any other target leaves
		// errorHandler null.
		if (target instanceof PdfViewer) {
			this.errorContext = target;
			this.errorHandler = ((PdfViewer)target).getRenderErrorHandler();
		}
		else if (target instanceof PdfPrinter) {
			this.errorContext = target;
			this.errorHandler = ((PdfPrinter)target).getRenderErrorHandler();
		}
		else if (target instanceof PdfDocument) {
			this.errorContext = target;
			this.errorHandler = ((PdfDocument)target).getRenderErrorHandler();
		}
		// Wraps the page content in q/Q so any state it leaves set is restored before the appended
		// field and annotation content runs.
		String s0 = new String( "q ");
		tokenizer.insertContent( s0.getBytes(), 0 );
		String s1 = new String(" Q");
		tokenizer.appendContent( s1.getBytes());
		if (resourceTable == null) {
				resourceTable = new Hashtable();
		}
		// Clearing the table and resetting fieldCount makes the generated resource keys restart at
		// FIELD_INDEX_0 for this page.
		resourceTable.clear();
		fieldCount = 0;
		// Field content is appended before annotation content, so annotations are painted on top
		// of field appearances.
		renderFormFieldsWrapped();
		renderAnnotationsInState();

	}
	
	private void renderAnnotationsInState() throws IOException, PdfException {
		beginGraphicsState();
		renderNonWidgetAnnotations();
		endGraphicsState();
	}

	/**
	 * Renders non-widget annotations
	 */
	private synchronized void renderNonWidgetAnnotations() throws IOException, PdfException {
		PdfObject obj = resolveObject(page.dictionary.getValue(new PdfName("Annots")));
		if (obj != null && obj instanceof PdfArray) {
			List list = ((PdfArray)obj).getList();
			// An empty or non-array Annots entry adds no content.
			if (list.size() == 0) return;
			renderAppearanceList(list);
		}
	}

	/**
	 * Renders appearance objects in the list of annotations.
	 * This does not render appearances of annotations with Subtype 'Widget', they are skipped
	 * @param aList list of annotations
	 */
	private synchronized void renderAppearanceList(List aList) throws IOException, PdfException {
		for (int i = 0; i < aList.size(); i++) {
			PdfObject obj = resolveObject((PdfObject)aList.get(i));
			if (!(obj instanceof PdfDict)) continue;
			PdfDict annotDict = (PdfDict) obj;
			PdfName subtype = (PdfName)resolveObject(annotDict.getValue(new PdfName("Subtype")));
			// A null Subtype fails this test, so annotations without one are skipped along with
			// widgets.
			if (subtype != null && !subtype.getString().equals("Widget")) {
				obj = resolveObject(annotDict.getValue(new PdfName("F")));
				int annotFlags = 0;
				if (obj != null && !(obj instanceof PdfNull)) {
					annotFlags = ((PdfInteger)obj).getInt();
				}
				// A missing F entry counts as 0. Hidden is skipped everywhere and NoView only on
				// screen, while printing needs the Print bit. So an annotation without F is never
				// printed.
				if ( ( ( annotFlags & FLAG_HIDDEN ) == FLAG_HIDDEN ) ) continue;
				if ( ( ( annotFlags & FLAG_NO_VIEW ) == FLAG_NO_VIEW ) && (isPrinter==false) ) continue;
				if ( this.isPrinter==true && ( (annotFlags&FLAG_PRINT) != FLAG_PRINT) ) continue;
				PdfStream aStream = getAppearanceStream(annotDict, new PdfName("N"));
				if (aStream != null ) {
					renderAppearance(annotDict, new PdfName("N"));
				}
			}
		}
	}
	
	/**
	 * Renders form field appearances, either generated or taken from the widget annotations
	 */
	 private void renderFormFieldsWrapped() throws IOException, PdfException {
	  beginGraphicsState();
	  if (document.isOverrideFieldAppearanceStreams()) {
	   renderFormFields();
	  }
	  else {
	   // Field appearances are not overridden, so draw the
	   // appearances stored in the widget annotations
	   renderWidgetAnnotations();
	  }
	  endGraphicsState();
	 }
	 
	 
	  /**
	  * Renders generated field appearances; fields without one are drawn
	  * from their widget annotations
	  */
	  private void renderFormFields() throws PdfException, IOException {
	  List list = page.getAllFormFields();
	  PdfName name = null;
	  List widgetList = new ArrayList();
	  PdfWidgetAppearanceCreator appearanceCreator =
		   new PdfWidgetAppearanceCreator((PdfDocument)page.document);
	  PdfStream aStream;
	  for (int i = 0; i < list.size(); i++) {
	   aStream = null;
	   PdfFormField field = (PdfFormField) list.get(i);
	   // A field whose appearance cannot be generated, and whose type is 3 or 4, is queued so its
	   // widget annotation appearances are drawn instead.
	   if ((aStream = appearanceCreator.createAppearance
		(field, this.page))==null &&(
		   field.getType() == 4 || field.getType() == 3)) {
		// Type 3 contributes its Kids as the widgets. Otherwise the field dictionary itself is
		// queued by indirect reference, acting as its own widget.
		if (field.getType() == 3) {
		 ArrayList kids = (ArrayList) ((PdfArray) field.fieldDict.getValue(new PdfName("Kids"))).getList();
		 if (kids != null && kids.size() > 0) {
		  widgetList.addAll(kids);
		 }
		}
		else {
		 widgetList.add( new PdfIndirectReference(field.fieldDict.objectNumber, field.fieldDict.generation));
		}
	   }
	   else {
	    applyFieldAppearance(field,aStream);
	   }
	  }
	  // Runs after every field is examined, so the fallback widgets are drawn after all generated
	  // appearances.
	  renderWidgetList(widgetList);
	 }

	 
	 /**
	  * Renders the widget annotations of the page.
	  */

	private synchronized void renderWidgetAnnotations() throws IOException, PdfException {
		PdfObject obj = resolveObject(page.dictionary.getValue(new PdfName("Annots")));
		if (obj != null && obj instanceof PdfArray) {
			List list = ((PdfArray)obj).getList();
			// An empty or non-array Annots entry adds no content.
			if (list.size() == 0) return;
			renderWidgetList(list);
		}
	}

	/**
	 * Renders the widget annotation appearances given in a list of widget objects.
	 * @param aList list of widget annotations
	 * @throws IOException
	 * @throws PdfException
	 */
	private synchronized void renderWidgetList(List aList) throws IOException, PdfException {
		for (int i = 0; i < aList.size(); i++) {
			PdfObject obj = resolveObject((PdfObject)aList.get(i));
			if (!(obj instanceof PdfDict)) continue;
			PdfDict annotDict = (PdfDict) obj;
			PdfName subtype = (PdfName)resolveObject(annotDict.getValue(new PdfName("Subtype")));
			if (subtype == null || !subtype.getString().equals("Widget") ) continue;

			obj = resolveObject(annotDict.getValue(new PdfName("F")));
			int annotFlags = 0;
			if (obj != null && !(obj instanceof PdfNull)) {
				annotFlags = ((PdfInteger)obj).getInt();
			}
			// Same flag rules as for non-widget annotations: F defaults to 0, and printing
			// requires the Print bit.
			if ( ( ( annotFlags & FLAG_HIDDEN ) == FLAG_HIDDEN ) ) continue;
			if ( ( ( annotFlags & FLAG_NO_VIEW ) == FLAG_NO_VIEW ) && (isPrinter==false) ) continue;
			if ( this.isPrinter==true && ( (annotFlags&FLAG_PRINT) != FLAG_PRINT) ) continue;
			
			PdfName fieldType = (PdfName)resolveObject(annotDict.getValue(new PdfName("FT")));
			
			// No FT on the widget itself. The code tries the normal appearance, then the AS state,
			// and finally the parent's V, but only when the parent's Ff marks a radio that is not
			// a push button.
			if (fieldType == null) {
				PdfStream aStream = getAppearanceStream(annotDict, new PdfName("N"));
				if (aStream != null ) {
					renderAppearance(annotDict, new PdfName("N"));
				}
				else {
					obj = resolveObject(annotDict.getValue(new PdfName("AS")));
					if (obj != null || obj instanceof PdfName) {
						renderAppearance(annotDict, (PdfName)obj);
					}
					else {
						obj = resolveObject(annotDict.getValue(new PdfName("Parent")));
						if (obj == null || !(obj instanceof PdfDict)) continue;
						PdfDict parentDict = (PdfDict) obj;
						obj = resolveObject(parentDict.getValue(new PdfName("Ff")));
						if (obj == null && !(obj instanceof PdfInteger)) {
							obj = resolveObject(parentDict.getValue(new PdfName("V")));
							if (obj != null && obj instanceof PdfName) {
								renderAppearance(annotDict,(PdfName)obj);
							}
						}
						else {
							boolean isRadio = false;
							int ff = ((PdfInteger)obj).getInt();
							// A radio needs the radio bit set and the push-button bit clear.
							isRadio = ((ff & FIELD_RADIO) == FIELD_RADIO) && ((ff & FIELD_PUSH_BUTTON) == 0);
							if (isRadio) {
								obj = resolveObject(parentDict.getValue(new PdfName("V")));
								if (obj != null && obj instanceof PdfName) {
									renderAppearance(annotDict,(PdfName)obj);
								}
							}
						}
					}
				}
			}
			else {
				// For buttons the Ff read here comes from the widget dictionary itself. Ff that is
				// 0 or absent takes the AS / Parent path below.
				if (fieldType.getString().equals("Btn")) {
					obj = resolveObject(annotDict.getValue(new PdfName("Ff")));
					if (obj != null && obj instanceof PdfInteger && ((PdfInteger)obj).getInt() != 0) {
						boolean isButton = false, isCheckbox = false, isRadio = false;
						int ff = ((PdfInteger)obj).getInt();
						isButton = (ff & FIELD_PUSH_BUTTON) == FIELD_PUSH_BUTTON;
						isCheckbox = ((ff & FIELD_PUSH_BUTTON)==0) && ((ff & FIELD_RADIO) == 0);
						// Push button is tested first. Checkbox means neither the push-button nor
						// the radio bit is set. Radio is reached when the radio bit,
						// RadiosInUnison or NoToggleToOff is set.
						isRadio = ((ff & FIELD_RADIO) == FIELD_RADIO) || ((ff & FIELD_RADIOS_IN_UNISON)== FIELD_RADIOS_IN_UNISON) || ((ff & FIELD_NO_TOGGLE_TO_OFF) == FIELD_NO_TOGGLE_TO_OFF) ;
						
						if (isButton) {  // This is a push button
							renderAppearance(annotDict, new PdfName("N"));
						}
						else if (isCheckbox) {
							obj = resolveObject(annotDict.getValue(new PdfName("AS")));
							if (obj != null || obj instanceof PdfName) {
								renderAppearance(annotDict, (PdfName)obj);
							}
						}
						else if (isRadio) {
							obj = resolveObject(annotDict.getValue(new PdfName("AS")));
							if (obj != null || obj instanceof PdfName) {
								renderAppearance(annotDict, (PdfName)obj);
							}
						}
						else {
							renderAppearance(annotDict, new PdfName("N"));
						}
					}
					else {
						obj = resolveObject(annotDict.getValue(new PdfName("AS")));
						if (obj != null || obj instanceof PdfName) {
							renderAppearance(annotDict, (PdfName)obj);
						}
						else {
							obj = resolveObject(annotDict.getValue(new PdfName("Parent")));
							if (obj == null || !(obj instanceof PdfDict)) continue;
							PdfDict parentDict = (PdfDict) obj;
							obj = resolveObject(parentDict.getValue(new PdfName("Ff")));
							if (obj == null && !(obj instanceof PdfInteger)) {
								obj = resolveObject(parentDict.getValue(new PdfName("V")));
								if (obj != null && obj instanceof PdfName) {
									renderAppearance(annotDict,(PdfName)obj);
								}
							}
							else {
								boolean isRadio = false;
								int ff = ((PdfInteger)obj).getInt();
								isRadio = ((ff & FIELD_RADIO) == FIELD_RADIO) && ((ff & FIELD_PUSH_BUTTON) == 0);
								if (isRadio) {
									obj = resolveObject(parentDict.getValue(new PdfName("V")));
									if (obj != null && obj instanceof PdfName) {
										renderAppearance(annotDict,(PdfName)obj);
									}
								}
							}
						}
					}
				}
				else if (fieldType.getString().equals("Tx")) {
					renderTextWidget(annotDict);
				}
				else if (fieldType.getString().equals("Ch")) {
					renderChoiceWidget(annotDict);
				}
				else if (fieldType.getString().equals("Sig")) {
					renderAppearance(annotDict, new PdfName("N"));
				}
			}
		} // end for loop
	}
	
	

	private void beginGraphicsState() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Resets dash, line width, join, cap, colours and the text state parameters to defaults,
		// so each block starts the same whatever the page content set. The matching Q comes from
		// endGraphicsState.
		os.write( "q [] 0 d 1 w 0 j 0 J 0 0 0 rg 0 0 0 RG BT 0 Tc 0 Tw 100 Tz 0 TL 0 Tr 0 Ts ET ".getBytes( "ISO-8859-1" ) );
		os.flush();
		tokenizer.appendContent( os.toByteArray());
	}
	
	private void endGraphicsState() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String s0 = "Q";
		os.write( s0.getBytes( "ISO-8859-1" ) );
		os.flush();
		tokenizer.appendContent( os.toByteArray());
	}

	/**
	 * Uses the normal appearance if there is one. Otherwise it uses the AS state, and failing that
	 * the parent's V when the parent is a radio.
	 */
	private void renderAnnotationDict(PdfDict annotDict)
	throws IOException, PdfException {
		
		PdfStream aStream = getAppearanceStream(annotDict, new PdfName("N"));
		if (aStream != null) {
			renderAppearance(annotDict, new PdfName("N"));
			return;
		}

		PdfObject obj = resolveObject(annotDict.getValue(new PdfName("AS")));
		if (obj == null && !(obj instanceof PdfName)) {
			obj = resolveObject(annotDict.getValue(new PdfName("Parent")));
			if (obj == null || !(obj instanceof PdfDict)) return;
			PdfDict parentDict = (PdfDict) obj;
			obj = resolveObject(parentDict.getValue(new PdfName("Ff")));
			if (obj == null && !(obj instanceof PdfInteger)) {
				obj = resolveObject(parentDict.getValue(new PdfName("V")));
				if (obj != null && obj instanceof PdfName) {
					renderAppearance(annotDict,(PdfName)obj);
				}
			}
			else {
				boolean isRadio = false;
				int ff = ((PdfInteger)obj).getInt();
				isRadio = ((ff & FIELD_RADIO) == FIELD_RADIO) && ((ff & FIELD_PUSH_BUTTON) == 0);
				if (isRadio) {
					obj = resolveObject(parentDict.getValue(new PdfName("V")));
					if (obj != null && obj instanceof PdfName) {
						renderAppearance(annotDict,(PdfName)obj);
					}
				}
			}
		}
		else {
			renderAppearance(annotDict, (PdfName)obj);
		}
	}
	
	
	/**
	 * Uses the same button classification as the Btn branch of renderWidgetList, driven by the
	 * widget's own Ff.
	 */
	private void renderButtonOrField(PdfDict annotDict)
	throws IOException, PdfException {
		PdfObject obj = resolveObject(annotDict.getValue(new PdfName("Ff")));
		if (obj != null && obj instanceof PdfInteger && ((PdfInteger)obj).getInt() != 0) {
			boolean isButton = false, isCheckbox = false, isRadio = false;
			int ff = ((PdfInteger)obj).getInt();
			isButton = (ff & FIELD_PUSH_BUTTON) == FIELD_PUSH_BUTTON;
			isCheckbox = ((ff & FIELD_PUSH_BUTTON)==0) && ((ff & FIELD_RADIO) == 0);
			isRadio = ((ff & FIELD_RADIO) == FIELD_RADIO) || ((ff & FIELD_RADIOS_IN_UNISON)== FIELD_RADIOS_IN_UNISON) || ((ff & FIELD_NO_TOGGLE_TO_OFF) == FIELD_NO_TOGGLE_TO_OFF) ;
			
			if (isButton) {  // This is a push button
				renderAppearance(annotDict, new PdfName("N"));
			}
			else if (isCheckbox) {
				obj = resolveObject(annotDict.getValue(new PdfName("AS")));
				if (obj != null || obj instanceof PdfName) {
					renderAppearance(annotDict, (PdfName)obj);
				}
			}
			else if (isRadio) {
				obj = resolveObject(annotDict.getValue(new PdfName("AS")));
				if (obj != null || obj instanceof PdfName) {
					renderAppearance(annotDict, (PdfName)obj);
				}
			}
			else {
				renderAppearance(annotDict, new PdfName("N"));
			}
		}
		else {
			obj = resolveObject(annotDict.getValue(new PdfName("AS")));
			if (obj == null && !(obj instanceof PdfName)) {
				obj = resolveObject(annotDict.getValue(new PdfName("Parent")));
				if (obj == null || !(obj instanceof PdfDict)) return;
				PdfDict parentDict = (PdfDict) obj;
				obj = resolveObject(parentDict.getValue(new PdfName("Ff")));
				if (obj == null && !(obj instanceof PdfInteger)) {
					obj = resolveObject(parentDict.getValue(new PdfName("V")));
					if (obj != null && obj instanceof PdfName) {
						renderAppearance(annotDict,(PdfName)obj);
					}
				}
				else {
					boolean isRadio = false;
					int ff = ((PdfInteger)obj).getInt();
					isRadio = ((ff & FIELD_RADIO) == FIELD_RADIO) && ((ff & FIELD_PUSH_BUTTON) == 0);
					if (isRadio) {
						obj = resolveObject(parentDict.getValue(new PdfName("V")));
						if (obj != null && obj instanceof PdfName) {
							renderAppearance(annotDict,(PdfName)obj);
						}
					}
				}
			}
			else {
				renderAppearance(annotDict, (PdfName)obj);
			}
		}
	}

	
	private void renderTextWidget(PdfDict annotDict)
	throws IOException, PdfException {
		renderAppearance(annotDict, new PdfName("N"));
	}
	
	private void renderChoiceWidget(PdfDict annotDict)
	throws IOException, PdfException {
		renderAppearance(annotDict, new PdfName("N"));
	}

	/**
	 * Does nothing when the requested appearance stream, Rect or BBox is missing. The stream is
	 * decompressed before its bytes are read.
	 */
	private synchronized void renderAppearance(PdfDict annotDict, PdfName state)
	throws IOException, PdfException {
		PdfStream apStream = getAppearanceStream(annotDict, state);
		if (apStream == null) return;
		PdfFilter.decompress(apStream);
		
		PdfDict stream;
		
		String fieldIndexKey = null;
		PdfObject resources; // Resource dict on the appearance stream
		stream = apStream.dictionary;
		
		resources = stream.getValue(new PdfName("Resources"));
		// Only an appearance that has its own Resources gets a generated key. fieldCount keeps
		// these keys unique across all appearances rendered by this processor, for example
		// FIELD_INDEX_0, FIELD_INDEX_1.
		if (!PdfNull.isNull(resources)) {
			// The resources are registered under a generated key that the
			// tokenizer pushes and pops around the appearance content
			fieldIndexKey = "FIELD_INDEX_" + fieldCount;
			resourceTable.put( fieldIndexKey, resources );
			fieldCount++;
		
		}
		
		// Copies only up to the buffer's limit.
		ByteBuffer aBuffer = apStream.buffer;
		byte[] byteArray = new byte[aBuffer.limit()];
		aBuffer.get(byteArray, 0, aBuffer.limit());
		String contentStr = new String(byteArray);
		byteArray = contentStr.getBytes();
		
		PdfArray rectArr = getArray(annotDict, new PdfName("Rect"));
		if (rectArr == null) return;
		
		PdfArray bboxArr = getArray(stream, new PdfName("BBox"));
		if (bboxArr == null) return;
		// BBox entries 2 and 3 are read as width and height, so this assumes the box starts at the
		// origin. Fewer than four entries, or a non-numeric entry, throws instead of skipping the
		// annotation.
		double bboxWidth = Double.parseDouble(bboxArr.getList().get(2).toString().trim());
		double bboxHeight = Double.parseDouble(bboxArr.getList().get(3).toString().trim());
		
		// Matrix is optional. When present, it is applied inside its own q/Q after the
		// translation.
		PdfArray matrixArr = getArray(stream, new PdfName("Matrix"));
		
		double annotX1 = Double.parseDouble(rectArr.getList().get(0).toString().trim());
		double annotY1 = Double.parseDouble(rectArr.getList().get(1).toString().trim());
		double annotX2 = Double.parseDouble(rectArr.getList().get(2).toString().trim());
		double annotY2 = Double.parseDouble(rectArr.getList().get(3).toString().trim());

		double aX, aY;
		
		if (bboxWidth < 0) aX = java.lang.Math.max(annotX1, annotX2);
		else aX = java.lang.Math.min(annotX1, annotX2);
		
		if (bboxHeight < 0) aY = java.lang.Math.max(annotY1, annotY2);
		else aY = java.lang.Math.min(annotY1, annotY2);
		
		// Positions the appearance at one corner of Rect. Usually that is the lower-left (min)
		// corner, but a negative BBox extent on an axis switches that axis to the max corner.
		// Example: Rect [100 200 50 260] with BBox [0 0 50 60] gives "1 0 0 1 50.0 200.0 cm".
		String translateStr = "1 0 0 1 " + aX + " " + aY + " cm";
		byte[] matrixBytes = null;
		if (matrixArr != null && matrixArr instanceof PdfArray) {
			String matrixStr = "";
			List tempList = matrixArr.getList();
			if (tempList.size() > 0){
				Iterator m_it = tempList.iterator();
				while(m_it.hasNext()){
					matrixStr = matrixStr + m_it.next();
				}
				matrixStr = matrixStr + " cm";
			}
			matrixBytes = matrixStr.trim().getBytes();
		}
		// Emits "[KEY PushFieldResources] q translate [q matrix] content [Q] Q
		// [PopFieldResources]". Each q pairs with a Q and each push with a pop, so the transforms
		// and resources stay scoped to this one appearance.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if (fieldIndexKey != null) {
			String pushFields = fieldIndexKey + " PushFieldResources ";
			byte[] push = pushFields.getBytes();
			os.write( push, 0, push.length );
		}
		os.write( 'q');
		os.write(' ');
		os.write(translateStr.getBytes());
		os.write( ' ' );
		if ( matrixBytes != null ) {
			os.write('q');
			os.write(' ');
			os.write(matrixBytes);
			os.write(' ');
		}
		os.write(contentStr.trim().getBytes());
		os.write( ' ' );
		if ( matrixBytes != null ) {
			os.write( 'Q' );
			os.write( ' ' );
		}
		os.write( 'Q' );
		if (fieldIndexKey != null) {
			String popFields = " PopFieldResources";
			byte[] pop = popFields.getBytes();
			os.write( pop, 0, pop.length );
		}
		os.flush();
		tokenizer.appendContent( os.toByteArray());
	}

}
