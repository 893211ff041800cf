/*
 * Turns one PDF page's content into a stream of drawing objects and numeric instruction codes for
 * a PdfViewerObjectBuffer. The constructor wraps the page content from the PdfTokenizer in a q/Q
 * pair, then appends the appearance streams of form fields, widgets and other annotations, each
 * inside its own default graphics state. run then reads tokens one at a time. Non-operator tokens
 * are kept as strings on operandStack. Each operator pops its operands, updates the pen, brush,
 * path, text and font state, and sends shapes, text, images or transform codes through
 * sendToViewer. Resource names are looked up through findResourceOwner, which searches
 * resourceStack from the top and then the page's resourceMap. Tiling pattern cells and Type 3
 * glyph programs are handled by building content and inserting it at the front of the tokenizer,
 * so it is read next.
 */
package com.brinemex.pdfone;
import com.brinemex.pdfone.PdfViewerPage.OperatorInstructions;
import com.brinemex.pdfone.filters.PdfAscii85Filter;
import com.brinemex.pdfone.filters.PdfAsciiHexFilter;
import com.brinemex.pdfone.filters.PdfFilter;
import com.brinemex.pdfone.filters.PdfFlateFilter;
import com.brinemex.pdfone.filters.PdfLZWDecoder;
import com.brinemex.pdfone.filters.PdfRunLengthFilter;
import com.brinemex.pdfone.fontprocessor.FT_Encoding;
import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.color.ICC_ProfileGray;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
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

/**
 * run is meant to be called once, after the constructor has queued all extra content. It reads
 * until the tokens run out, stop clears active, or a PdfViewer target reports a pending repaint.
 * Every exit path sends an end-of-stream object, so the buffer's consumer is not left waiting.
 */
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
	
	/**
	 * Owning document. Its resources are created if absent, its fontCache keeps fonts keyed by
	 * their font object, and its isOverrideFieldAppearanceStreams flag picks generated field
	 * appearances over the stored ones.
	 */
	private PdfDocument document;
	protected PdfPage page;
	/**
	 * Receives every drawing object and instruction code in the order they are produced.
	 * sendToViewer drops all output when this is null.
	 */
	private PdfViewerObjectBuffer objectBuffer;
	/**
	 * Token source for run. Appearance content is appended at its end. Pattern cells and Type 3
	 * glyph programs are inserted at its front, so they are read before anything still pending.
	 */
	private PdfTokenizer tokenizer;
	/**
	 * Base resource dictionary entries, cloned from the page, and the last place findResourceOwner
	 * looks. It stays null for a page without resources until setPattern or setResources adopts
	 * the first resource dictionary they meet.
	 */
	private HashMap resourceMap;
	/**
	 * Nested resource dictionaries for form XObjects, field appearances and Type 3 fonts. The most
	 * recently pushed entry is searched first, and each push is matched by a pop from an operator
	 * or from an error path.
	 */
	private Stack resourceStack;
	/**
	 * Maps generated FIELD_INDEX_n keys to the Resources of appearance streams, so that
	 * pushNamedObject can turn a key read from content back into a dictionary.
	 */
	private Hashtable resourceTable;
	/**
	 * Suffix counter for the FIELD_INDEX_ keys. It is reset to 0 in the constructor, so the first
	 * appearance with resources gets FIELD_INDEX_0, the next FIELD_INDEX_1, and so on.
	 */
	private int fieldCount;
	private static String fieldIndexPrefix = "FIELD_INDEX_";
	
	
	/**
	 * Resolution passed as both horizontal and vertical values when a font-processor font is
	 * created. The constructor sets it to PdfViewer.DPI_72.
	 */
	private int resolution;
	
	
	/**
	 * Font dictionary of resourceMap, resolved once on first use. It is reused only while
	 * resourceStack is empty; nested resources always go through findResourceOwner.
	 */
	private PdfDict fontDict;
	/**
	 * Operand strings waiting for the next operator, created in run. Operators pop them in
	 * reverse, so the last written operand comes off first. An empty stack makes popOperand throw
	 * EmptyStackException, which run's per-operator catch reports.
	 */
	private Stack operandStack;
	private Font awtFont;
	private PdfViewerFontProcessorFont fontProcessorFont;
	private PdfPen pen;
	protected PdfBrush brush;
	/**
	 * lineWidth mirrors pen.width. flatness is the tolerance last used to flatten currentPath into
	 * line segments.
	 */
	private double lineWidth, flatness;
	
	/**
	 * The clip flags record a pending clip that takes effect when the path is next ended.
	 * pathEnded is true right after a path was painted or discarded, and it blocks a close on the
	 * now empty path.
	 */
	private boolean clipNonZero, clipEvenOdd, pathEnded;
	
	/**
	 * inTextObject is true between the begin-text and end-text operators. moveBeforeText is set
	 * when a matrix is concatenated inside a text object, so that the next showText first
	 * re-applies the pending textAdvance.
	 */
	private boolean inTextObject, moveBeforeText;
	/**
	 * The dash operands are kept as strings so stroke and text paths can re-apply them through
	 * setDashPattern. restoreGraphicsState rebuilds them from the restored pen.
	 */
	private String dashArrayOperand, dashPhaseOperand;
	private GeneralPath currentPath;
	private AffineTransform currentTransform;
	
	
	/**
	 * Text render mode from the last operand. Mode 3 makes showText and writeType3Glyphs skip the
	 * glyph drawing while still advancing.
	 */
	private int renderMode;
	private float textRise, wordSpacing, fillAlpha, charSpacing, leading;
	/**
	 * Horizontal text scale as a fraction, where 1 means 100 percent. It multiplies every glyph
	 * advance and scales the AWT font or glyph path sent to the viewer.
	 */
	private float horizontalScale = 1;
	private float strokeAlpha;
	
	private String[] fontFamilyNames;
	private PdfViewerFont currentFont;
	private String fontName, fontResourceName;
	private float fontSize;
	private int fontStyle;
	/**
	 * Per-character adjustments from the last text operand. Entry i+1 belongs to character i of
	 * the decoded string, and entry 0 is a placeholder, so a 3-character string needs at least 4
	 * entries before adjustments are read.
	 */
	private float[] adjustments;
	
	// accumulated advance of the last Type 3 text run
	private float textAdvance = (float) 0.0;
	
	/**
	 * True when the font size operand was negative. The size itself is stored positive and this
	 * flag makes advances and glyph transforms mirror.
	 */
	private boolean fontFlipped;
	/**
	 * charProcDepth counts nested Type 3 glyph groups, and only the outermost level sends the
	 * store and restore codes. charProcImageIndex numbers inline images inside the current glyph
	 * and, together with type3CharCode, keys the font's image cache.
	 */
	private int charProcDepth = 0, charProcImageIndex = 0;
	/**
	 * Character code of the Type 3 glyph being drawn, or -1 outside a glyph.
	 */
	private int type3CharCode = -1;
	
	/**
	 * Color spaces built from indirect arrays, keyed by the array's object number. Direct arrays
	 * have object number 0 and are rebuilt on every use.
	 */
	private Map colorspaceCache;
	private PdfViewerColorspace fillColorSpace, strokeColorSpace;
	private Stack graphicsStateStack;
	/**
	 * Running sum of the negated sixth operand of every concatenated matrix. For example, two
	 * matrices with f values 20 and 5 leave it at -25.
	 */
	private double cmOffsetY;
	private AffineTransform baseTransform;
	private boolean patternFlagA;
	
	/**
	 * True when the target is a PdfPrinter. It selects which annotation flags hide an annotation
	 * and is passed to the widget appearance creator.
	 */
	private boolean isPrinter = false;
	
	/**
	 * Tiling pattern cell built by setPattern. It is attached to shapes while a pattern fill or
	 * stroke is active and travels with the START_OF_PATTERN and END_OF_PATTERN codes.
	 */
	private PdfViewerColorSpaceTilingPatternCell patternCell;
	private boolean knockout;
	
	/**
	 * True while the current fill or stroke color is a pattern. Choosing any plain color clears
	 * the matching flag.
	 */
	private boolean fillPatternActive, strokePatternActive;
	/**
	 * Bits of an annotation's F entry. Hidden annotations are always skipped, NoView ones are
	 * skipped only on screen, and when printing only annotations with the Print bit are drawn.
	 */
	private static int FLAG_INVISIBLE = 1;
	private static int FLAG_HIDDEN = 2;
	private static int FLAG_PRINT = 4;
	private static int FLAG_NO_VIEW = 32;
	
	/**
	 * Bits of a button field's Ff entry. They choose between the normal appearance and a state
	 * picked by AS or by the parent's V value.
	 */
	private static int FIELD_PUSH_BUTTON = 65536;
	private static int FIELD_RADIO = 32768;
	private static int FIELD_NO_TOGGLE_TO_OFF = 16384;
	private static int FIELD_RADIOS_IN_UNISON = 33554432;
	/**
	 * Checked before each operator in run; stop sets it to false, so the loop ends at the next
	 * token.
	 */
	boolean active = true;
	/** Set when the loop ended because the viewer's repaint was pending, before the end of the content. */
	volatile boolean interrupted;
	
	/**
	 * Taken from the viewer, printer or document target in the constructor. When it stays null,
	 * handleError prints the stack trace instead.
	 */
	private PdfRenderErrorHandler errorHandler;
	private Object errorContext = null;
	private Object target;
	private static int bufferSize = 32768;
	
	/**
	 * Leaves tokenizer null, so run on such an instance only sends the end-of-stream object.
	 */
	protected PdfTokenProcessor(){
		errorHandler = null;
	}
	
	public PdfTokenProcessor (Object target, PdfViewerObjectBuffer buffer, PdfDocument document, PdfPage page)
	throws IOException, PdfException {
		this.errorHandler = null;
		this.target = target;
		this.objectBuffer = buffer;
		// Decides which annotation flags hide an annotation and which appearances the widget
		// creator produces.
		this.isPrinter = target instanceof PdfPrinter;
		resolution = PdfViewer.DPI_72;
		this.page = page;
		this.document = document;
		// The tokenizer receives this processor as well as the page.
		tokenizer = new PdfTokenizer( this.page, this );
		if (this.page.pageResources != null) {
			// HashMap.clone gives this processor its own map, so entries put into resourceMap do
			// not go into the page's map.
			resourceMap = (HashMap)this.page.pageResources.clone();
		}
		resourceStack = new Stack();
		if (this.document.resources == null) {
			this.document.resources = new PdfResources();
		}
		// The first matching target type supplies both the error context and the handler. Any
		// other target leaves errorHandler null.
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
		// The page content is wrapped as "q <content> Q", so the whole page runs inside one saved
		// state. The spaces keep the tokens apart from the content's first and last bytes.
		String s0 = new String( "q ");
		tokenizer.insertContent( s0.getBytes(), 0 );
		String s1 = new String(" Q");
		// The closing Q is appended before the form and annotation content, so those appearances
		// come after the page content and outside its saved state.
		tokenizer.appendContent( s1.getBytes());
		if (resourceTable == null) {
				resourceTable = new Hashtable();
		}
		// Clearing the table and zeroing the counter makes the generated FIELD_INDEX_ keys start
		// again at 0 for this page.
		resourceTable.clear();
		fieldCount = 0;
		// Fields are queued before the other annotations, so the non-widget annotations are read
		// later than them.
		renderFormFieldsWrapped();
		renderAnnotationsInState();

	}
	
	/**
	 * Brackets all non-widget annotations with one default-state prefix and one closing Q.
	 */
	private void renderAnnotationsInState() throws IOException, PdfException {
		beginGraphicsState();
		renderNonWidgetAnnotations();
		endGraphicsState();
	}

	/**
	 * Renders non-widget annotations
	 */
	private synchronized void renderNonWidgetAnnotations() throws IOException, PdfException {
		// Only an Annots value that resolves to an array is used; a missing entry or any other
		// type renders nothing.
		PdfObject obj = resolveObject(page.dictionary.getValue(new PdfName("Annots")));
		if (obj != null && obj instanceof PdfArray) {
			List list = ((PdfArray)obj).getList();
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
		// Resolves each entry, because Annots arrays usually hold indirect references. Entries
		// that are not dictionaries are skipped.
		for (int i = 0; i < aList.size(); i++) {
			PdfObject obj = resolveObject((PdfObject)aList.get(i));
			if (!(obj instanceof PdfDict)) continue;
			PdfDict annotDict = (PdfDict) obj;
			PdfName subtype = (PdfName)resolveObject(annotDict.getValue(new PdfName("Subtype")));
			// Annotations without a Subtype are skipped here as well as Widgets; Widgets are drawn
			// by the field or widget pass instead.
			if (subtype != null && !subtype.getString().equals("Widget")) {
				obj = resolveObject(annotDict.getValue(new PdfName("F")));
				int annotFlags = 0;
				// F defaults to 0. When present and not null, it must be a PdfInteger.
				if (obj != null && !(obj instanceof PdfNull)) {
					annotFlags = ((PdfInteger)obj).getInt();
				}
				// With F = 4 an annotation is drawn both on screen and when printing. With F = 0
				// it is drawn on screen but skipped when printing. With F = 32 it is skipped on
				// screen and, having no Print bit, also when printing.
				if ( ( ( annotFlags & FLAG_HIDDEN ) == FLAG_HIDDEN ) ) continue;
				if ( ( ( annotFlags & FLAG_NO_VIEW ) == FLAG_NO_VIEW ) && (isPrinter==false) ) continue;
				if ( this.isPrinter==true && ( (annotFlags&FLAG_PRINT) != FLAG_PRINT) ) continue;
				// Only annotations whose AP has a stream directly under N are drawn.
				// renderAppearance looks the same stream up again.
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
	  // Each field first gets a generated appearance. Check boxes and radio groups that get none
	  // are drawn from their stored widget appearances after all generated ones. Fields of other
	  // types that get none draw nothing, because applyFieldAppearance returns on null.
	  List list = page.getAllFormFields();
	  PdfName name = null;
	  List widgetList = new ArrayList();
	  PdfWidgetAppearanceCreator appearanceCreator =
		   new PdfWidgetAppearanceCreator(page.document);
	  PdfStream aStream;
	  for (int i = 0; i < list.size(); i++) {
	   aStream = null;
	   PdfFormField field = (PdfFormField) list.get(i);
	   // The assignment inside the condition keeps the generated stream. It is only used in the
	   // else branch, which also handles a null stream for non-button fields.
	   if ((aStream = appearanceCreator.createAppearance
		(field, this.page, isPrinter))==null &&(
		   field.getType() == PdfFormField.TYPE_CHECK_BOX || field.getType() == PdfFormField.TYPE_RADIO_BUTTON)) {
		if (field.getType() == PdfFormField.TYPE_RADIO_BUTTON) {
		 // A radio group's widgets are its Kids; the array must be stored directly in the field
		 // dictionary. The raw references are collected and resolved later by renderWidgetList.
		 ArrayList kids = ((PdfArray) field.fieldDict.getValue(new PdfName("Kids"))).getList();
		 if (kids != null && kids.size() > 0) {
		  widgetList.addAll(kids);
		 }
		}
		else {
		 // A check box field is treated as its own widget, so a reference to the field dictionary
		 // itself is queued.
		 widgetList.add( new PdfIndirectReference(field.fieldDict.objectNumber, field.fieldDict.generation));
		}
	   }
	   else {
	    applyFieldAppearance(field,aStream);
	   }
	  }
	  // The collected button widgets are drawn only after every generated appearance has been
	  // queued.
	  renderWidgetList(widgetList);
	 }

	 
	 /**
	  * Renders the widget annotations of the page.
	  */

	private synchronized void renderWidgetAnnotations() throws IOException, PdfException {
		// Used when stored appearances are not overridden. The whole Annots array goes to
		// renderWidgetList, which keeps only the Widgets.
		PdfObject obj = resolveObject(page.dictionary.getValue(new PdfName("Annots")));
		if (obj != null && obj instanceof PdfArray) {
			List list = ((PdfArray)obj).getList();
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
		// Entries may be references or dictionaries; both are resolved before the Subtype test.
		for (int i = 0; i < aList.size(); i++) {
			PdfObject obj = resolveObject((PdfObject)aList.get(i));
			if (!(obj instanceof PdfDict)) continue;
			PdfDict annotDict = (PdfDict) obj;
			PdfName subtype = (PdfName)resolveObject(annotDict.getValue(new PdfName("Subtype")));
			if (subtype == null || !subtype.getString().equals("Widget") ) continue;

			// The same F rules as for other annotations: hidden always skipped, NoView skipped on
			// screen only, Print required when printing.
			obj = resolveObject(annotDict.getValue(new PdfName("F")));
			int annotFlags = 0;
			if (obj != null && !(obj instanceof PdfNull)) {
				annotFlags = ((PdfInteger)obj).getInt();
			}
			if ( ( ( annotFlags & FLAG_HIDDEN ) == FLAG_HIDDEN ) ) continue;
			if ( ( ( annotFlags & FLAG_NO_VIEW ) == FLAG_NO_VIEW ) && (isPrinter==false) ) continue;
			if ( this.isPrinter==true && ( (annotFlags&FLAG_PRINT) != FLAG_PRINT) ) continue;
			
			// An FT entry on the widget means field and widget share one dictionary. Without it,
			// the appearance state is chosen from AS or from the parent field.
			PdfName fieldType = (PdfName)resolveObject(annotDict.getValue(new PdfName("FT")));
			
			if (fieldType == null) {
				// When N is a single stream it is drawn directly. When N is a dictionary of
				// states, getAppearanceStream returns null for N and the AS name picks the state
				// instead.
				PdfStream aStream = getAppearanceStream(annotDict, new PdfName("N"));
				if (aStream != null ) {
					renderAppearance(annotDict, new PdfName("N"));
				}
				else {
					obj = resolveObject(annotDict.getValue(new PdfName("AS")));
					if (obj != null && obj instanceof PdfName) {
						renderAppearance(annotDict, (PdfName)obj);
					}
					else {
						// Without AS the parent field decides. A parent without an integer Ff uses
						// its V name. A parent with Ff uses V only for a radio that is not a push
						// button, so Ff = 49152 uses V and Ff = 65536 draws nothing.
						obj = resolveObject(annotDict.getValue(new PdfName("Parent")));
						if (obj == null || !(obj instanceof PdfDict)) continue;
						PdfDict parentDict = (PdfDict) obj;
						obj = resolveObject(parentDict.getValue(new PdfName("Ff")));
						if (obj == null || !(obj instanceof PdfInteger)) {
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
			else {
				// Button widgets are classified from their own Ff. A missing or zero Ff falls back
				// to AS and then to the parent's V.
				if (fieldType.getString().equals("Btn")) {
					obj = resolveObject(annotDict.getValue(new PdfName("Ff")));
					if (obj != null && obj instanceof PdfInteger && ((PdfInteger)obj).getInt() != 0) {
						boolean isButton = false, isCheckbox = false, isRadio = false;
						int ff = ((PdfInteger)obj).getInt();
						isButton = (ff & FIELD_PUSH_BUTTON) == FIELD_PUSH_BUTTON;
						isCheckbox = ((ff & FIELD_PUSH_BUTTON)==0) && ((ff & FIELD_RADIO) == 0);
						// The checks are tried in order: push button, then check box, then radio.
						// Ff = 16384 has neither the push nor the radio bit, so it is treated as a
						// check box. Ff = 32768 is a radio and uses the AS state.
						isRadio = ((ff & FIELD_RADIO) == FIELD_RADIO) || ((ff & FIELD_RADIOS_IN_UNISON)== FIELD_RADIOS_IN_UNISON) || ((ff & FIELD_NO_TOGGLE_TO_OFF) == FIELD_NO_TOGGLE_TO_OFF) ;
						
						if (isButton) {  // This is a push button
							renderAppearance(annotDict, new PdfName("N"));
						}
						else if (isCheckbox) {
							obj = resolveObject(annotDict.getValue(new PdfName("AS")));
							if (obj != null && obj instanceof PdfName) {
								renderAppearance(annotDict, (PdfName)obj);
							}
						}
						else if (isRadio) {
							obj = resolveObject(annotDict.getValue(new PdfName("AS")));
							if (obj != null && obj instanceof PdfName) {
								renderAppearance(annotDict, (PdfName)obj);
							}
						}
						else {
							renderAppearance(annotDict, new PdfName("N"));
						}
					}
					else {
						obj = resolveObject(annotDict.getValue(new PdfName("AS")));
						if (obj != null && obj instanceof PdfName) {
							renderAppearance(annotDict, (PdfName)obj);
						}
						else {
							obj = resolveObject(annotDict.getValue(new PdfName("Parent")));
							if (obj == null || !(obj instanceof PdfDict)) continue;
							PdfDict parentDict = (PdfDict) obj;
							obj = resolveObject(parentDict.getValue(new PdfName("Ff")));
							if (obj == null || !(obj instanceof PdfInteger)) {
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
					// Text, choice and signature widgets are drawn with their normal appearance
					// stream. Widgets with any other FT draw nothing.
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
	
	

	/**
	 * Appends a q followed by default line, color and text settings. The BT ... ET block resets
	 * character spacing, word spacing, 100 percent horizontal scale, leading, render mode and rise
	 * before an appearance is drawn. Appending instead of inserting keeps it after everything
	 * already queued.
	 */
	private void beginGraphicsState() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// ISO-8859-1 maps each of these ASCII characters to exactly one byte.
		os.write( "q [] 0 d 1 w 0 j 0 J 0 0 0 rg 0 0 0 RG BT 0 Tc 0 Tw 100 Tz 0 TL 0 Tr 0 Ts ET ".getBytes( "ISO-8859-1" ) );
		os.flush();
		tokenizer.appendContent( os.toByteArray());
	}
	
	/**
	 * Closes the state opened by beginGraphicsState; each call must be paired with one earlier
	 * beginGraphicsState.
	 */
	private void endGraphicsState() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String s0 = "Q";
		os.write( s0.getBytes( "ISO-8859-1" ) );
		os.flush();
		tokenizer.appendContent( os.toByteArray());
	}

	/**
	 * Resolves an annotation's appearance the way renderWidgetList does for widgets without FT.
	 * The N stream comes first, then the AS state, then the parent's V as decided by its Ff.
	 */
	private void renderAnnotationDict(PdfDict annotDict)
	throws IOException, PdfException {
		
		PdfStream aStream = getAppearanceStream(annotDict, new PdfName("N"));
		if (aStream != null) {
			renderAppearance(annotDict, new PdfName("N"));
			return;
		}

		PdfObject obj = resolveObject(annotDict.getValue(new PdfName("AS")));
		if (obj == null || !(obj instanceof PdfName)) {
			obj = resolveObject(annotDict.getValue(new PdfName("Parent")));
			if (obj == null || !(obj instanceof PdfDict)) return;
			PdfDict parentDict = (PdfDict) obj;
			obj = resolveObject(parentDict.getValue(new PdfName("Ff")));
			if (obj == null || !(obj instanceof PdfInteger)) {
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
	 * Chooses a button appearance the way renderWidgetList does for FT Btn. The widget's own
	 * non-zero Ff picks push, check box or radio handling; otherwise AS or the parent's V is used.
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
				if (obj != null && obj instanceof PdfName) {
					renderAppearance(annotDict, (PdfName)obj);
				}
			}
			else if (isRadio) {
				obj = resolveObject(annotDict.getValue(new PdfName("AS")));
				if (obj != null && obj instanceof PdfName) {
					renderAppearance(annotDict, (PdfName)obj);
				}
			}
			else {
				renderAppearance(annotDict, new PdfName("N"));
			}
		}
		else {
			obj = resolveObject(annotDict.getValue(new PdfName("AS")));
			if (obj == null || !(obj instanceof PdfName)) {
				obj = resolveObject(annotDict.getValue(new PdfName("Parent")));
				if (obj == null || !(obj instanceof PdfDict)) return;
				PdfDict parentDict = (PdfDict) obj;
				obj = resolveObject(parentDict.getValue(new PdfName("Ff")));
				if (obj == null || !(obj instanceof PdfInteger)) {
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

	
	/**
	 * Text widgets are drawn only from their stored normal appearance.
	 */
	private void renderTextWidget(PdfDict annotDict)
	throws IOException, PdfException {
		renderAppearance(annotDict, new PdfName("N"));
	}
	
	private void renderChoiceWidget(PdfDict annotDict)
	throws IOException, PdfException {
		renderAppearance(annotDict, new PdfName("N"));
	}

	/**
	 * Queues one appearance state, placed at the annotation rectangle. The output has the form
	 * "[key PushFieldResources] q 1 0 0 1 x y cm [q matrix cm] content [Q] Q [
	 * PopFieldResources]", appended to the tokenizer.
	 */
	private synchronized void renderAppearance(PdfDict annotDict, PdfName state)
	throws IOException, PdfException {
		PdfStream apStream = getAppearanceStream(annotDict, state);
		if (apStream == null) return;
		// The stream is decompressed in place before its buffer is read, so the bytes copied below
		// are the decoded content.
		PdfFilter.decompress(apStream);
		
		PdfDict streamDict;
		
		String fieldIndexKey = null;
		PdfObject resources; // Resource dict on the appearance stream
		streamDict = apStream.dictionary;
		
		resources = streamDict.getValue(new PdfName("Resources"));
		// Only streams with their own Resources get a key. For example, the third such stream on a
		// page is registered as FIELD_INDEX_2.
		if (!PdfNull.isNull(resources)) {
			// The resources are registered under a generated key that the
			// tokenizer pushes and pops around the appearance content
			fieldIndexKey = fieldIndexPrefix + fieldCount;
			resourceTable.put( fieldIndexKey, resources );
			fieldCount++;
		
		}
		
		// duplicate().rewind() reads from 0 to the limit through an independent position, so the
		// stream's own buffer position is left unchanged. The cast is needed where rewind returns
		// Buffer.
		ByteBuffer aBuffer = (ByteBuffer) apStream.buffer.duplicate().rewind();
		byte[] byteArray = new byte[aBuffer.limit()];
		aBuffer.get(byteArray, 0, aBuffer.limit());
		// Latin-1 maps every byte to one char and back, so the round trip keeps the bytes; the
		// string form is what gets trimmed later.
		String contentStr = new String(byteArray, PdfObjectReader.LATIN1);
		byteArray = contentStr.getBytes(PdfObjectReader.LATIN1);
		
		PdfArray rectArr = getArray(annotDict, new PdfName("Rect"));
		if (rectArr == null) return;
		
		PdfArray bboxArr = getArray(streamDict, new PdfName("BBox"));
		if (bboxArr == null) return;
		// Only the sign of BBox entries 2 and 3 is used below, to pick which corner of Rect
		// becomes the origin; the BBox is not applied as a clip here.
		double bboxWidth = Double.parseDouble(bboxArr.getList().get(2).toString().trim());
		double bboxHeight = Double.parseDouble(bboxArr.getList().get(3).toString().trim());
		
		PdfArray matrixArr = getArray(streamDict, new PdfName("Matrix"));
		
		double annotX1 = Double.parseDouble(rectArr.getList().get(0).toString().trim());
		double annotY1 = Double.parseDouble(rectArr.getList().get(1).toString().trim());
		double annotX2 = Double.parseDouble(rectArr.getList().get(2).toString().trim());
		double annotY2 = Double.parseDouble(rectArr.getList().get(3).toString().trim());

		double aX, aY;
		
		// With BBox [0 0 50 60] and Rect [100 200 50 260], both signs are positive, so the origin
		// is the minimum corner (50, 200) and the prefix becomes "1 0 0 1 50.0 200.0 cm". A
		// negative BBox value picks the maximum coordinate on that axis instead.
		if (bboxWidth < 0) aX = java.lang.Math.max(annotX1, annotX2);
		else aX = java.lang.Math.min(annotX1, annotX2);
		
		if (bboxHeight < 0) aY = java.lang.Math.max(annotY1, annotY2);
		else aY = java.lang.Math.min(annotY1, annotY2);
		
		String translateStr = "1 0 0 1 " + aX + " " + aY + " cm";
		byte[] matrixBytes = null;
		// The Matrix elements are joined in order by their toString forms, with nothing added
		// between them, and " cm" is appended. The extra q/Q pair keeps that matrix from reaching
		// past the content.
		if (matrixArr != null && matrixArr instanceof PdfArray) {
			String matrixStr = "";
			List tempList = matrixArr.getList();
			if (tempList.size() > 0){
				Iterator matrixIterator = tempList.iterator();
				while(matrixIterator.hasNext()){
					matrixStr = matrixStr + matrixIterator.next();
				}
				matrixStr = matrixStr + " cm";
			}
			matrixBytes = matrixStr.trim().getBytes();
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The resource key is written as an operand ahead of PushFieldResources. It sits outside
		// the q/Q pair so that the matching PopFieldResources comes after the closing Q.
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
		os.write(contentStr.trim().getBytes(PdfObjectReader.LATIN1));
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
		// Appending means appearances are drawn in the order they were queued, each after the page
		// content.
		tokenizer.appendContent( os.toByteArray());
	}


	/**
	 * Queues a generated field appearance the same way renderAppearance queues a stored one.
	 * Differences: the rectangle comes from field.rect, the numbers are read as PdfNumber floats,
	 * and the stream is not decompressed here. A null stream queues nothing.
	 */
	private synchronized void applyFieldAppearance(PdfFormField field, PdfStream appearanceStream)throws IOException, PdfException{
		String resourceName = null;
		PdfObject dictObj;
		PdfArray matrixArray;
		PdfArray rectArray;
		PdfArray bboxArray;
		if(appearanceStream == null)
			return;
		PdfDict appearanceDict = appearanceStream.dictionary;
		dictObj = appearanceDict.getValue(new PdfName("Resources"));
		//Name-ResourceKey mapping needs to be maintained only if 'Resources' is not null
		if(!PdfNull.isNull(dictObj)){
			// Registers the stream's Resources under the next FIELD_INDEX_ key, shared with
			// renderAppearance through fieldCount, so keys from both paths never repeat.
			resourceName = fieldIndexPrefix + String.valueOf(fieldCount);
			resourceTable.put(resourceName, dictObj);
			fieldCount++;
		}
		
		ByteBuffer byteBuffer = (ByteBuffer) appearanceStream.buffer.duplicate().rewind();
		byte[] streamContent = new byte[byteBuffer.limit()];
		byteBuffer.get(streamContent,0,byteBuffer.limit());
		String contentString = new String(streamContent, PdfObjectReader.LATIN1);
		contentString.getBytes();
		
		// Without a field rectangle or an appearance BBox nothing is queued, and any key
		// registered above stays unused in resourceTable.
		if((rectArray = field.rect)== null)
			return;
		if((bboxArray = getArray(appearanceDict, new PdfName("BBox"))) == null)
			return;

		// BBox and Rect entries must be PdfNumber objects here; other types throw
		// ClassCastException.
		float bbWidth = ((PdfNumber)bboxArray.getList().get(2)).getFloat();
		float bbHeight = ((PdfNumber)bboxArray.getList().get(3)).getFloat();

		matrixArray = getArray(appearanceDict, new PdfName("Matrix"));
		float curX;
		float curY;
		float r0;
		float r1;
		float r2;
		float r3;
		
		r0 = ((PdfNumber)rectArray.getList().get(0)).getFloat();
		r1 = ((PdfNumber)rectArray.getList().get(1)).getFloat();
		r2 = ((PdfNumber)rectArray.getList().get(2)).getFloat();
		r3 = ((PdfNumber)rectArray.getList().get(3)).getFloat();

		// Same corner rule as renderAppearance. String.valueOf of a float gives text such as
		// "50.0" for the translation.
		if(bbWidth < 0)
			curX = Math.max(r0, r2);
		else
			curX = Math.min(r0, r2);
		if(bbHeight < 0)
			curY = Math.max(r1, r3);
		else
			curY = Math.min(r1, r3);

		String translate = "1 0 0 1 "+String.valueOf(curX)+" "+String.valueOf(curY)+" cm";

		// For scaling the widget annotations, appropriate matrix applied explicitly
		byte[] matrix = null;
		if(matrixArray != null && matrixArray instanceof PdfArray){
			String matrixString = "";
			List matrixList=matrixArray.getList();
			if(matrixList.size()>0){
				Iterator i=matrixList.iterator();
				while(i.hasNext())
				{
					Object o=i.next();
					matrixString+=o;
				}
				matrixString+=" cm" ;
			}
			matrix = matrixString.trim().getBytes();
		}
		//transform 'contentString' into byte array.
		ByteArrayOutputStream byteDataBuffer = new ByteArrayOutputStream();
		if(resourceName != null){
			String resourcePush = resourceName + " PushFieldResources ";
			byte[] resourceByte = resourcePush.getBytes();
			byteDataBuffer.write(resourceByte,0,resourceByte.length);
		}
		byteDataBuffer.write((int)'q');
		byteDataBuffer.write((int)' ');
		byteDataBuffer.write(translate.getBytes());
		byteDataBuffer.write((int)' ');
		if(matrix != null){
			byteDataBuffer.write((int)'q');
			byteDataBuffer.write((int)' ');
			byteDataBuffer.write(matrix);
			byteDataBuffer.write((int)' ');
		}
		byteDataBuffer.write(contentString.trim().getBytes(PdfObjectReader.LATIN1));
		byteDataBuffer.write((int)' ');
		if(matrix != null){
			byteDataBuffer.write((int)'Q');
			byteDataBuffer.write((int)' ');
		}
		byteDataBuffer.write((int)'Q');
		if(resourceName != null){
			String resourcePop = " PopFieldResources";
			byte[] resourcePopBytes = resourcePop.getBytes();
			byteDataBuffer.write(resourcePopBytes,0,resourcePopBytes.length);
		}
		byteDataBuffer.flush();
		tokenizer.appendContent(byteDataBuffer.toByteArray());
	}
	
	/**
	 * Resolves the entry and returns it only when it is an array. Missing entries and other types
	 * give null.
	 */
	private PdfArray getArray(PdfDict dict,PdfName name) throws IOException, PdfException{
		PdfObject temp;
		if((temp = resolveObject(dict.getValue(name))) != null && temp instanceof PdfArray)
			return (PdfArray)temp;
		else
			return null;
	}
	/**
	 * Finds a stream in the AP dictionary's N set only. For state "N" the N value must itself be a
	 * stream. For any other state, for example "On" with AP << /N << /On s1 /Off s2 >> >>, N must
	 * be a dictionary and s1 is returned. Every other shape gives null.
	 */
	private PdfStream getAppearanceStream(PdfDict fieldDict, PdfName stateName) throws IOException, PdfException{
		PdfObject apDictRef,stateDictRef, appearanceRef;

		if((apDictRef = resolveObject(fieldDict.getValue(new PdfName("AP"))))!= null && apDictRef instanceof PdfDict)
		{
			appearanceRef = null;
			if(stateName.getString().equals("N")){
				appearanceRef = resolveObject(((PdfDict)apDictRef).getValue(stateName));
			}
			else
			{
				if((stateDictRef = resolveObject(((PdfDict)apDictRef).getValue(new PdfName("N")))) != null && stateDictRef instanceof PdfDict){
					appearanceRef = resolveObject(((PdfDict)stateDictRef).getValue(stateName));
				}
				else{
					return null;
				}
			}
			if(appearanceRef != null && appearanceRef instanceof PdfStream){
				return (PdfStream)appearanceRef;
			}
		}
		return null;	
	}
	


    public void run() {
        try {
            // A processor without a tokenizer, or with empty content, only sends the end-of-stream
            // object.
            if ((tokenizer == null) || tokenizer.isContentsEmpty()) {
                sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
                return;
            }

            // All drawing state is created fresh here, not in the constructor. saveGraphicsState
            // and the operators must not run before this point.
            graphicsStateStack = new Stack();

            this.currentPath = new GeneralPath();

            // Default pen: width 1, black, cap and join 0. Default brush: black. Both alphas start
            // fully opaque.
            pen = new PdfPen();
            pen.width = 1.0;
            pen.strokeColor = Color.black;
            pen.capStyle = 0;
            pen.joinStyle = 0;

            brush = new PdfBrush();
            brush.fillColor = Color.black;

            this.fillAlpha = 1.0f;
            this.strokeAlpha = 1.0f;

            String op;
            int operatorCode = -1;
            operandStack = new Stack();
            //Initialize the currentTransform to Identity
            currentTransform = new AffineTransform();
            //Set to the graphics here.
            sendToViewer(new Object[]{new Integer(OperatorInstructions.STORE_TRANSFORM_TO_FTRmMatrix),
                    currentTransform.clone()});
            // Pushes a base state. The restoreGraphicsState after the loop pops it when the
            // content's own q and Q balance.
            saveGraphicsState();

            try {
                // A failure on the very first token ends processing. The end-of-stream object is
                // sent before the error is reported.
                op = tokenizer.readToken();
            } catch (Exception ex) {
                sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
                handleError(ex);
                return;
            }
            // The loop stops on the empty token that marks the end of content, when stop has
            // cleared active, or when a PdfViewer target has a repaint pending.
            while (!op.equals("") && active && !(target instanceof PdfViewer && ((PdfViewer) target).isRepaintPending())) {

                // numeric operator codes as returned by PdfOperators.getOperatorVal
                operatorCode = PdfOperators.getOperatorVal(op);
                try {
                    switch (operatorCode) {
                        case 1:
                        case 3:
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 73:
                            // These operators take operands that are not used, so the whole
                            // operand stack is dropped.
                            operandStack.clear();
                            break;
                        case 2:
                            // Inside a Type 3 glyph program, each inline image is cached on the
                            // font under the glyph code and its position within the glyph. For
                            // example, the second image of glyph 65 uses key (65, 1), so later
                            // drawings of that glyph reuse it.
                            if (charProcDepth > 0) {
                                charProcImageIndex++;
                                if (currentFont instanceof PdfViewerFontType3) {
                                    PdfViewerFontType3 type3Font = (PdfViewerFontType3) currentFont;
                                    Object cachedImage = type3Font.getType3CharInlineImage(type3CharCode,
                                            charProcImageIndex - 1);
                                    if (cachedImage != null) {
                                        PdfViewerImage img = (PdfViewerImage) cachedImage;
                                        if (img != null) {
                                            // Image masks are painted in the current fill color,
                                            // so that color is sent just before the image.
                                            if (img.attributes.imageMask) {
                                                Color c = new Color(brush.fillColor.getRed(), brush.fillColor.getGreen(), brush.fillColor.getBlue(), brush.fillColor.getAlpha());
                                                sendToViewer(new Object[]{new Integer(OperatorInstructions.StoreImageMaskColor), c});
                                            }
                                            sendToViewer(img);
                                        }
                                        // A cached image still has its bytes in the content, so
                                        // the tokenizer is told to skip them.
                                        tokenizer.skipInlineImageBytes();
                                    } else {
                                        PdfStream inlineStream;
                                        PdfObject inlineImage;
                                        PdfViewerImage image;
                                        PdfViewerImageAttributues imageAttr;
                                        if ((inlineImage = tokenizer.getInlineImageObject()) != null && inlineImage instanceof PdfStream) {
                                            inlineStream = (PdfStream) inlineImage;
                                            imageAttr = new PdfViewerImageAttributues(inlineStream, this, true);
                                            int[] filterCodes = imageAttr.filterCodes;
                                            // last filter 6 is DCT, 7 is CCITT
                                            image = filterCodes[filterCodes.length - 1] == 6 ? new PdfViewerImageTypeDCT(imageAttr) : filterCodes[filterCodes.length - 1] == 7 ? new PdfViewerImageTypeCCITT(imageAttr) : new PdfViewerImageType1(imageAttr);
                                            type3Font.addType3CharInlineImage(type3CharCode, image);
                                            if (image.attributes.imageMask) {
                                                Color c = new Color(brush.fillColor.getRed(), brush.fillColor.getGreen(), brush.fillColor.getBlue(), brush.fillColor.getAlpha());
                                                sendToViewer(new Object[]{new Integer(OperatorInstructions.StoreImageMaskColor), c});
                                            }
                                            sendToViewer(image);
                                        }
                                    }
                                }
                            } else {
                                PdfObject obj;
                                // Outside glyph programs, inline images are decoded and sent every
                                // time through processImage.
                                if ((obj = tokenizer.getInlineImageObject()) != null &&
                                        obj instanceof PdfStream) {
                                    PdfStream imageStream = (PdfStream) obj;
                                    processImage(imageStream, true);
                                }
                            }
                            break;
                        case 6:
                            // Discards two operands, leaving any others on the stack.
                            skipTwoOperands();
                            break;
                        case 7:
                            skipSixOperands();
                            break;
                        case 13:
                            // Sends the same codes as beginText, then STORE_GSTRM_TO_FTRmMatrix.
                            // The text advance restarts at 0, and moveBeforeText is cleared so no
                            // earlier advance is re-applied.
                            sendToViewer(new Integer(OperatorInstructions.SAVE_TRANSFORM_TO_FGStateBT));
                            sendToViewer(new Integer(OperatorInstructions.StoreGS_to_transformForTm));
                            sendToViewer(new Integer(OperatorInstructions.CLEAR_lastTd_GState));
                            sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
                            textAdvance = 0;
                            inTextObject = true;
                            moveBeforeText = false;
                            break;
                        case 14:
                            // Sends the same codes as endText and resets the same text fields.
                            sendToViewer(new Integer(OperatorInstructions.CLEAR_lastTd_GState));
                            sendToViewer(new Integer(OperatorInstructions.RESTORE_TRANSFORM_FROM_FGStateBT));
                            textAdvance = 0;
                            inTextObject = false;
                            moveBeforeText = false;
                            sendToViewer(new Integer(OperatorInstructions.CLEAR_lastCM_GState_After_BT));
                            break;
                        case 15: {
                            // Operands pop in reverse, so ty comes first. The y value is negated
                            // to match the flipped y axis: "10 20" becomes a translation of (10,
                            // -20), sent between the restore and store codes of the last-Td state.
                            float ty = Float.parseFloat(popOperand());
                            float tx = Float.parseFloat(popOperand());
                            AffineTransform m = AffineTransform.getTranslateInstance(tx, -ty);
                            sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastTd_GState));
                            sendToViewer(m);
                            sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));
                            moveBeforeText = false;
                            sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
                            break;
                        }
                        case 16: {
                            float ty1 = Float.parseFloat(popOperand());
                            float tx1 = Float.parseFloat(popOperand());
                            // leading is stored as the negated ty, so "0 -14" stores 14. The
                            // translation then uses leading directly, giving (0, 14), the same
                            // flip as the single-move case.
                            leading = -ty1;
                            AffineTransform m = AffineTransform.getTranslateInstance(tx1, leading);
                            sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastTd_GState));
                            sendToViewer(m);
                            sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));
                            moveBeforeText = false;
                            sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
                            break;
                        }
                        case 17: {
                            float f = Float.parseFloat(popOperand());
                            float e = Float.parseFloat(popOperand());
                            float d = Float.parseFloat(popOperand());
                            // b and c are negated and f is negated at construction, so the text
                            // matrix "1 0 0 1 72 700" becomes (1, 0, 0, 1, 72, -700). It is sent
                            // after the state is reset to the one saved at text start and the last
                            // in-text matrix.
                            float c = -Float.parseFloat(popOperand());
                            float b = -Float.parseFloat(popOperand());
                            float a = Float.parseFloat(popOperand());
                            sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM));
                            sendToViewer(new AffineTransform());
                            sendToViewer(new Integer(OperatorInstructions.RestoreGS_from_transformForTm));
                            sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastCM_GState_After_BT));
                            moveBeforeText = false;
                            AffineTransform textMatrix = new AffineTransform(a, b, c, d, e, -f);
                            sendToViewer(textMatrix);
                            sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));
                            sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
                            break;
                        }
                        case 18:
                            // Stored as given, unlike the move-and-set-leading case above. A value
                            // of 14 makes the next-line translation (0, 14).
                            leading = Float.parseFloat(popOperand());
                            break;
                        case 19: {
                            float f = Float.parseFloat(popOperand());
                            float e = Float.parseFloat(popOperand());
                            float d = Float.parseFloat(popOperand());
                            float c = -Float.parseFloat(popOperand());
                            float b = -Float.parseFloat(popOperand());
                            float a = Float.parseFloat(popOperand());
                            // cmOffsetY is lowered by the sixth operand of each such matrix.
                            cmOffsetY = cmOffsetY - f;
                            // Any operands left beyond the six are dropped here.
                            operandStack.clear();
                            // The operands pop in reverse, so f is read first and a, the first
                            // operand, last. The result is (op1, -op2, -op3, op4, op5, -op6),
                            // the same y flip as the text-matrix case. For example, 1 0 0 1 50 80
                            // becomes (1, 0, 0, 1, 50, -80).
                            AffineTransform matrix = new AffineTransform(a, b, c, d, e, -f);
                            sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastCM_GState));
                            sendToViewer(new Integer(OperatorInstructions.StoreCurrentGraphicsTransformBeforeCM));
                            sendToViewer(matrix);
                            sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastCM_GState));
                            sendToViewer(new Integer(OperatorInstructions.StoreCurrentGT_To_g2TransformForCurrentCM));
                            // Inside a text object the matrix is also stored for later text matrix
                            // resets. moveBeforeText makes the next string first replay the text
                            // advance accumulated so far.
                            if (inTextObject) {
                                sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastCM_GState_After_BT));
                                moveBeforeText = true;
                            }
                            sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM_TO_FTRmMatrix));
                            sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM_TO_FCurrentcm));
                            break;
                        }
                        case 20:
                            // Parsed as an integer; a value such as "2.0" throws
                            // NumberFormatException, which the catch below reports.
                            renderMode = Integer.parseInt(popOperand());
                            break;
                        case 21: {
                            // Operands pop in reverse, so the size comes off before the font name.
                            // A size of -12 is stored as 12 with fontFlipped set.
                            fontSize = Float.parseFloat(popOperand());
                            if (fontSize < 0) {
                                fontSize = -fontSize;
                                fontFlipped = true;
                            } else {
                                fontFlipped = false;
                            }

                            fontResourceName = popOperand();
                            currentFont = null;
                            // loadFont returns null when the name cannot be resolved in the font
                            // resources.
                            currentFont = loadFont(fontResourceName, fontSize);
                            if (currentFont == null) {
                                fontProcessorFont = null;
                                // Fallback: a plain system font whose size is truncated to an int,
                                // so 11.5 gives 11. fontName is assigned before
                                // getStandardFontWidths because that method reads fontName to
                                // choose its width table.
                                awtFont = new Font("Arial", Font.PLAIN, (int) fontSize);
                                currentFont = new PdfViewerFontType1(awtFont);
                                fontName = "Helvetica";
                                currentFont.baseFontName = "Helvetica";
                                currentFont.firstChar = 32;
                                currentFont.missingWidth = 1;
                                currentFont.widths = getStandardFontWidths(false, false);
                            } else {
                                // Fonts drawn through the font processor, and Type 3 fonts, leave
                                // the switch early, so no AWT font is sent for them.
                                if (currentFont.hasProcessorFont()) {
                                    awtFont = null;
                                    fontProcessorFont = currentFont.processorFont;
                                    fontName = fontProcessorFont.getName();
                                    break;
                                }
                                if (currentFont.fontType == 3) {
                                    fontProcessorFont = null;
                                    awtFont = null;
                                    break;
                                }
                                fontProcessorFont = null;
                                String awtFontName = currentFont.awtFont.getFontName();
                                fontName = awtFontName;
                                // A missing-glyph code already set on the shared font object is
                                // kept; only a value of 0 or less is filled in from the AWT font.
                                if (currentFont.missingGlyphCode <= 0) {
                                    currentFont.missingGlyphCode = currentFont.awtFont.getMissingGlyphCode();
                                }
                                // One font name is forced to italic. Otherwise bold and italic
                                // come from the loaded AWT font.
                                if (awtFontName.equals("Monotype Corsiva")) {
                                    fontStyle = Font.ITALIC;
                                } else if (currentFont.awtFont.isItalic() && currentFont.awtFont.isBold()) {
                                    fontStyle = Font.BOLD | Font.ITALIC;
                                } else if (currentFont.awtFont.isItalic()) {
                                    fontStyle = Font.ITALIC;
                                } else if (currentFont.awtFont.isBold()) {
                                    fontStyle = Font.BOLD;
                                } else {
                                    fontStyle = Font.PLAIN;
                                }
                                // The size-derived font is stored back on the font object. Only
                                // the copy sent to the viewer is stretched by the horizontal
                                // scale, so the next derive starts unscaled.
                                awtFont = currentFont.awtFont.deriveFont(fontStyle, fontSize);
                                currentFont.awtFont = awtFont;
                                if (horizontalScale != 1.0) {
                                    awtFont = awtFont.deriveFont(AffineTransform
                                            .getScaleInstance(horizontalScale, 1.0));
                                }
                            }
                            sendToViewer(awtFont);
                            break;
                        }
                        case 22:
                            // The operator string is passed on so showTextOperator can tell the
                            // next-line variant and the array variant apart.
                            showTextOperator(op);
                            break;
                        case 23:
                            showTextOperator(op);
                            break;
                        case 24:
                            showTextOperator(op);
                            break;
                        case 26: {
                            fillPatternActive = false;
                            // Operands pop in reverse, blue first. Each component is clamped to
                            // 0..1 because the float Color constructor throws
                            // IllegalArgumentException outside that range. For example, 1.2 0.5
                            // -0.1 gives (1, 0.5, 0) with the current fill alpha.
                            float blue = Float.parseFloat(popOperand());
                            float green = Float.parseFloat(popOperand());
                            float red = Float.parseFloat(popOperand());
                            if (red > 1) {
                                red = 1;
                            }
                            if (red < 0) {
                                red = 0;
                            }
                            if (green > 1) {
                                green = 1;
                            }
                            if (green < 0) {
                                green = 0;
                            }
                            if (blue > 1) {
                                blue = 1;
                            }
                            if (blue < 0) {
                                blue = 0;
                            }
                            brush.fillColor = new Color(
                                    red, green, blue, this.fillAlpha);
                            break;
                        }
                        case 27: {
                            // The stroke counterpart of the fill case above. It uses strokeAlpha
                            // and clears only the stroke pattern flag.
                            strokePatternActive = false;
                            float blue = Float.parseFloat(popOperand());
                            float green = Float.parseFloat(popOperand());
                            float red = Float.parseFloat(popOperand());
                            if (red > 1) {
                                red = 1;
                            }
                            if (red < 0) {
                                red = 0;
                            }
                            if (green > 1) {
                                green = 1;
                            }
                            if (green < 0) {
                                green = 0;
                            }
                            if (blue > 1) {
                                blue = 1;
                            }
                            if (blue < 0) {
                                blue = 0;
                            }
                            pen.strokeColor = new Color(
                                    red, green, blue, this.strokeAlpha);
                            break;
                        }
                        case 28: {
                            fillPatternActive = false;
                            // One gray operand, clamped to 0..1, is used for all three channels.
                            float gray = Float.parseFloat(popOperand());
                            if (gray > 1) {
                                gray = 1;
                            }
                            if (gray < 0) {
                                gray = 0;
                            }
                            // The current fill alpha is added as the fourth component, as for rg.
                            brush.fillColor = new Color(gray, gray, gray, this.fillAlpha);
                            break;
                        }
                        case 29: {
                            strokePatternActive = false;
                            float gray = Float.parseFloat(popOperand());
                            if (gray > 1) {
                                gray = 1;
                            }
                            if (gray < 0) {
                                gray = 0;
                            }
                            // The stroke gray case keeps the current stroke alpha.
                            pen.strokeColor = new Color(gray, gray, gray, this.strokeAlpha);
                            break;
                        }
                        case 30:
                            // The width is kept in lineWidth and set on the pen, so later clones
                            // for shapes carry it.
                            lineWidth = Double.parseDouble(popOperand());
                            pen.width = lineWidth;
                            break;
                        case 31: {
                            String name = popOperand();
                            // The leading slash of the name operand is removed, so "/CS0" is
                            // looked up as "CS0". A null result leaves applyColor guessing the
                            // space from the operand count.
                            strokeColorSpace = resolveColorSpace(name.substring(1));
                            break;
                        }
                        case 32: {
                            String name = popOperand();
                            fillColorSpace = resolveColorSpace(name.substring(1));
                            break;
                        }
                        case 33:
                            // Stroke color: applyColor with clearPatternFlags true. The fill
                            // variant below passes applyFillColor true and clears only the fill
                            // pattern flag.
                            applyColor(false, true);
                            break;
                        case 34:
                            applyColor(true, false);
                            break;
                        case 35:
                            saveGraphicsState();
                            break;
                        case 36:
                            restoreGraphicsState();
                            break;
                        case 37: {
                            // Same steps as appendRect. With operands 10 20 30 40 the height is
                            // positive, so y1 = -20 - 40 = -60 and the rectangle spans (10, -60)
                            // to (40, -20). A negative height is made positive and y1 stays at
                            // -20.
                            double height = Double.parseDouble(popOperand());
                            double width = Double.parseDouble(popOperand());
                            double x1;
                            double y1;
                            if (height > 0) {
                                y1 = (-Double.parseDouble(popOperand()) - height);
                            } else {
                                y1 = -Double.parseDouble(popOperand());
                                height = -height;
                            }
                            x1 = Double.parseDouble(popOperand());

                            currentPath.moveTo((float) x1, (float) y1);
                            currentPath.lineTo((float) (x1 + width), (float) y1);
                            currentPath.lineTo((float) (x1 + width), (float) (y1 + height));
                            currentPath.lineTo((float) x1, (float) (y1 + height));
                            currentPath.closePath();
                            break;
                        }
                        case 38:
                            // Ends the path without painting; a pending clip is applied first.
                            endPathWithClip();
                            break;
                        case 39:
                            // Skipped right after a paint or discard. At that point the path is
                            // empty, and GeneralPath.closePath on an empty path throws
                            // IllegalPathStateException.
                            if (!pathEnded) {
                                currentPath.closePath();
                                pathEnded = false;
                            }
                            break;
                        case 40:
                            // Both stroke operators share paintPath, which closes the path first
                            // only for "s".
                            paintPath(op);
                            break;
                        case 41:
                            paintPath(op);
                            break;
                        case 42:
                            fillEvenOdd();
                            break;
                        case 43: {
                            // Operands pop in reverse, so y comes first and is negated for the
                            // flipped axis. A move also clears pathEnded, allowing a later close.
                            float y = -Float.parseFloat(popOperand());
                            float x = Float.parseFloat(popOperand());
                            currentPath.moveTo(x, y);
                            pathEnded = false;
                            break;
                        }
                        case 44: {
                            float y = -Float.parseFloat(popOperand());
                            float x = Float.parseFloat(popOperand());
                            // A line without a current point is ignored, because
                            // GeneralPath.lineTo throws IllegalPathStateException before any
                            // moveTo.
                            if (currentPath.getCurrentPoint() != null) {
                                currentPath.lineTo(x, y);
                            }
                            break;
                        }
                        case 45:
                            // The name operand still carries its slash; drawXObject strips it.
                            drawXObject(popOperand());
                            break;
                        case 46:
                            // Fills and strokes with the nonzero rule without closing the path.
                            // The next case closes it first, under the pathEnded rule.
                            closeFillStrokeNonZero();
                            break;
                        case 47:
                            if (!pathEnded) {
                                currentPath.closePath();
                                pathEnded = false;
                            }
                            closeFillStrokeNonZero();
                            break;
                        case 48:
                            // Closes unconditionally, then fills and strokes with the even-odd
                            // rule.
                            currentPath.closePath();
                            fillStrokeEvenOdd();
                            break;
                        case 49:
                            fillStrokeEvenOdd();
                            break;
                        case 50:
                            charSpacing = Float.parseFloat(popOperand());
                            break;
                        case 51:
                            fillNonZero();
                            break;
                        case 52:
                            fillNonZero();
                            break;
                        case 53: {
                            // Three points pop in reverse, end point first. Every y is negated,
                            // and the curve is skipped without a current point, as for lines.
                            float y3 = -Float.parseFloat(popOperand());
                            float x3 = Float.parseFloat(popOperand());

                            float y2 = -Float.parseFloat(popOperand());
                            float x2 = Float.parseFloat(popOperand());

                            float y1 = -Float.parseFloat(popOperand());
                            float x1 = Float.parseFloat(popOperand());

                            if (currentPath.getCurrentPoint() != null) {
                                currentPath.curveTo(x1, y1, x2, y2, x3, y3);
                            }
                            break;
                        }
                        case 54: {
                            float y3 = -Float.parseFloat(popOperand());
                            float x3 = Float.parseFloat(popOperand());

                            float y1 = -Float.parseFloat(popOperand());
                            float x1 = Float.parseFloat(popOperand());
                            if (currentPath.getCurrentPoint() != null) {
                                // The second control point is set equal to the end point.
                                currentPath.curveTo(x1, y1, x3, y3, x3, y3);
                            }
                            break;
                        }
                        case 55: {
                            float y3 = -Float.parseFloat(popOperand());
                            float x3 = Float.parseFloat(popOperand());

                            float y2 = -Float.parseFloat(popOperand());
                            float x2 = Float.parseFloat(popOperand());
                            if (currentPath.getCurrentPoint() != null) {
                                // The first control point is the current point, read before the
                                // curve is added.
                                float px = (float) currentPath.getCurrentPoint().getX();
                                float py = (float) currentPath.getCurrentPoint().getY();
                                currentPath.curveTo(px, py, x2, y2, x3, y3);
                            }
                            break;
                        }
                        case 56:
                            // The operand is a percentage, so 80 becomes 0.8. The scale is also
                            // sent with SCALE_FONT so the viewer's font can be stretched.
                            horizontalScale = Float.parseFloat(popOperand());
                            horizontalScale /= 100.0f;
                            sendToViewer(new Object[]{new Integer(OperatorInstructions.SCALE_FONT),
                                    AffineTransform.getScaleInstance(horizontalScale, 1.0d)
                            });
                            break;
                        case 57:
                            strokePatternActive = false;
                            Color cmykStroke = readCmykColor();
                            // CMYK is converted through cmykToRgb, then the current alpha is
                            // applied as an int: 0.5 gives (int)(0.5 * 255) = 127.
                            pen.strokeColor = new Color(cmykStroke.getRed(), cmykStroke.getGreen(), cmykStroke.getBlue(), (int) (this.strokeAlpha * 255.0f));
                            break;
                        case 58:
                            fillPatternActive = false;
                            Color cmykFill = readCmykColor();
                            brush.fillColor = new Color(cmykFill.getRed(), cmykFill.getGreen(), cmykFill.getBlue(), (int) (this.fillAlpha * 255.0f));
                            break;
                        case 59:
                            applyColor(false, true);
                            break;
                        case 60:
                            applyColor(true, false);
                            break;
                        case 61: {
                            // Moves to the next line by the stored leading, sent between the
                            // restore and store codes of the last-Td state, the same as the "'"
                            // path in showTextOperator.
                            AffineTransform m = AffineTransform.getTranslateInstance(0.0, leading);
                            sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastTd_GState));
                            sendToViewer(m);
                            sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));
                            sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
                            break;
                        }
                        case 62:
                            wordSpacing = Float.parseFloat(popOperand());
                            break;
                        case 63:
                            // Values other than 0, 1 and 2 fall back to join style 0. Cap style
                            // below follows the same rule.
                            switch (Integer.parseInt(popOperand())) {
                                case 0:
                                    pen.joinStyle = 0;
                                    break;
                                case 1:
                                    pen.joinStyle = 1;
                                    break;
                                case 2:
                                    pen.joinStyle = 2;
                                    break;
                                default:
                                    pen.joinStyle = 0;
                                    break;
                            }
                            break;
                        case 64:
                            switch (Integer.parseInt(popOperand())) {
                                case 0:
                                    pen.capStyle = 0;
                                    break;
                                case 1:
                                    pen.capStyle = 1;
                                    break;
                                case 2:
                                    pen.capStyle = 2;
                                    break;
                                default:
                                    pen.capStyle = 0;
                                    break;
                            }
                            break;
                        case 65:
                            // The clip flags only mark a pending clip. endPathWithClip applies it
                            // when the path next ends.
                            clipNonZero = true;
                            break;
                        case 66:
                            clipEvenOdd = true;
                            break;
                        case 67:
                            // Pops the phase first, then the whole array token as one string such
                            // as "[3 2]". setDashPattern parses both.
                            dashPhaseOperand = popOperand();
                            dashArrayOperand = popOperand();
                            setDashPattern(dashArrayOperand, dashPhaseOperand);
                            break;
                        case 68:
                            pen.miterLimit = Double.parseDouble(popOperand());
                            break;
                        case 69: {
                            flatness = Float.parseFloat(popOperand());
                            // The path is flattened with the popped flatness, and the flattened copy
                            // replaces the path.
                            PathIterator pathIterator = currentPath.getPathIterator(null, flatness);
                            currentPath = new GeneralPath();
                            currentPath.append(pathIterator, true);
                            break;
                        }
                        case 70: {
                            PdfDict resources = null;
                            PdfDict gState = null;
                            String value = popOperand();
                            // The ExtGState is looked up only when the page has resources.
                            // Otherwise the operator changes nothing.
                            if (page.pageResources != null) {
                                resources = findResourceOwner(new PdfName("ExtGState"), new PdfName(value.substring(1)));
                            }

                            boolean fillAlphaSet = false;
                            boolean strokeAlphaSet = false;
                            if (resources != null) {
                                PdfDict gStateList = (PdfDict) resolveObject(resources.getValue(new PdfName("ExtGState")));
                                if (gStateList != null) {
                                    gState = (PdfDict) resolveObject(gStateList.getValue(new PdfName(value.substring(1))));
                                    if (gState != null) {
                                        // CA sets stroke alpha and ca sets fill alpha. Both must
                                        // be stored as direct numbers, since the values are not
                                        // resolved, and both are clamped to 0..1.
                                        PdfNumber caValue = (PdfNumber) gState.getValue(new PdfName("CA"));
                                        if (caValue != null) {
                                            this.strokeAlpha = (float) caValue.getVal();
                                            if (this.strokeAlpha > 1.0f) {
                                                this.strokeAlpha = 1.0f;
                                            }
                                            if (this.strokeAlpha < 0.0f) {
                                                this.strokeAlpha = 0.0f;
                                            }
                                            strokeAlphaSet = true;
                                        }
                                        caValue = (PdfNumber) gState.getValue(new PdfName("ca"));
                                        if (caValue != null) {
                                            this.fillAlpha = (float) caValue.getVal();
                                            if (this.fillAlpha > 1.0f) {
                                                this.fillAlpha = 1.0f;
                                            }
                                            if (this.fillAlpha < 0.0f) {
                                                this.fillAlpha = 0.0f;
                                            }
                                            fillAlphaSet = true;
                                        }
                                    }
                                }
                            }
                            // Alpha is applied to the existing colors as an int. For example, ca
                            // 0.5 makes the brush alpha 127.
                            if (strokeAlphaSet) {
                                //apply this alpha value to existing color
                                pen.strokeColor = new Color(pen.strokeColor.getRed(), pen.strokeColor.getGreen(), pen.strokeColor.getBlue(), (int) (this.strokeAlpha * 255.0f));
                            }
                            if (fillAlphaSet) {
                                //apply this alpha value to existing color
                                brush.fillColor = new Color(brush.fillColor.getRed(), brush.fillColor.getGreen(), brush.fillColor.getBlue(), (int) (this.fillAlpha * 255.0f));
                            }
                            // SET_TRANSPARENCY is sent only when at least one alpha was present in
                            // the dictionary.
                            if (fillAlphaSet || strokeAlphaSet) {
                                sendToViewer(new Object[]{new Integer(OperatorInstructions.SET_TRANSPARENCY),
                                        new Float(fillAlpha), new Float(strokeAlpha)
                                });
                            }
                            break;
                        }
                        case 71:
                            textRise = Float.parseFloat(popOperand());
                            break;
                        case 72:
                            popOperand();
                            break;
                        case 74:
                            // Pops one resource dictionary, ignoring the operator when the stack
                            // is already empty.
                            if (!resourceStack.isEmpty()) {
                                resourceStack.pop();
                            }
                            break;
                        case 75:
                            // Starts a Type 3 glyph group and clears the glyph code and image
                            // index. Only the outermost group sends the code that saves all
                            // transform variables.
                            type3CharCode = -1;
                            charProcImageIndex = 0;
                            if (charProcDepth == 0) {
                                sendToViewer(new Integer(OperatorInstructions.Store_All_Transform_Variables_Before_Type3_Rendering));
                            }
                            charProcDepth++;
                            break;
                        case 76:
                            // Ends a glyph group. Only when the depth returns to 0 is the code
                            // restoring the transform variables sent.
                            charProcDepth--;
                            if (charProcDepth == 0) {
                                sendToViewer(new Integer(OperatorInstructions.Restore_All_Transform_Variables_After_Type3_Rendering));
                            }
                            type3CharCode = -1;
                            charProcImageIndex = 0;
                            break;
                        case 77:
                            type3CharCode = Integer.parseInt(popOperand());//this is the charCode use after tokenizing of this operator
                            charProcImageIndex = 0;
                            break;
                        case 78:
                            // The current pattern cell is sent with the start code here and with
                            // the end code in the next case, so both carry the same cell object.
                            sendToViewer(new Object[]{new Integer(OperatorInstructions.START_OF_PATTERN), patternCell});
                            break;
                        case 79:
                            sendToViewer(new Object[]{new Integer(OperatorInstructions.END_OF_PATTERN), patternCell});
                            break;
                        case 80:
                            // Turns a FIELD_INDEX_ key operand back into its resource dictionary
                            // and pushes it.
                            pushNamedObject();
                            break;
                        case 81:
                            if (resourceStack.size() > 0)
                                resourceStack.pop();
                            break;
                        case 82: {
                            // The operands are popped in reverse, so widthOperand holds the first operand.
                            // The pair is sent to the viewer in its written order.
                            String scaleOperand = popOperand();
                            String widthOperand = popOperand();
                            double textWidth = Double.parseDouble(widthOperand);
                            double textXScale = Double.parseDouble(scaleOperand);
                            sendToViewer(new Object[]{
                                    new Integer(OperatorInstructions.StoreTextWidthAfterType3Text),
                                    new Double(textWidth),
                                    new Double(textXScale)
                            });
                            break;
                        }
                        default:
                            // Everything that is not an operator is kept as a string until an
                            // operator consumes it.
                            operandStack.push(op);
                            break;
                    }
                } catch (Exception ex) {
                    // An error in one operator is reported and the loop goes on. Operands it did
                    // not pop stay on the stack until an operator clears them.
                    handleError(ex);
                }
                try {
                    // A failure while reading the next token ends processing, with the
                    // end-of-stream object sent first.
                    op = tokenizer.readToken();
                } catch (Exception ex) {
                    sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
                    handleError(ex);
                    return;
                }
            }
            // After stop, active is false, so interrupted is false. Reaching the end of content
            // gives an empty token and also false. Only the repaint exit leaves a non-empty token
            // with active still true.
            interrupted = !op.equals("") && active;
            try {
                // Pops the base state pushed before the loop, so its restore codes are sent before
                // the end-of-stream object.
                restoreGraphicsState();
            } catch (Exception e) {
                handleError(e);
            }
            sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
        } catch (OutOfMemoryError e) {
            sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
            handleError(e);
            return;
        } catch (Throwable t) {
            sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
            handleError(t);
            return;
        }
    }


    /**
     * "q" operator
     */
    private void saveGraphicsState(){
        // The save code is sent before the state is pushed, and the store and clear codes after
        // it.
        sendToViewer(new Integer(OperatorInstructions.SAVE_GRAPHICS));

        operandStack.clear();

        PdfGraphicalState state = new PdfGraphicalState();
        // The pen and brush are cloned, so changes made in place later, such as pen.width, do not
        // reach the saved copy. The restore takes these clones back.
        state.pen = (PdfPen)pen.clone();
        state.brush = (PdfBrush)brush.clone();
        // The font is saved by resource name and size only; restoreGraphicsState loads it again
        // from that name.
        if(fontResourceName != null)
            state.fontResourceName = new String(fontResourceName);
        state.fontSize = fontSize;
        state.fillAlpha = fillAlpha;
        state.strokeAlpha = strokeAlpha;
        state.charSpacing = charSpacing;
        state.wordSpacing = wordSpacing;
        state.leading = leading;
        state.textRise = textRise;
        state.renderMode =  renderMode;
        state.horizontalScale = horizontalScale;
        state.fillColorSpace = fillColorSpace;
        state.strokeColorSpace = strokeColorSpace;
        state.patternCell = patternCell;
        state.fillPatternActive = fillPatternActive;
        state.strokePatternActive = strokePatternActive;

        graphicsStateStack.push(state);
        sendToViewer(new Object []{new Integer(OperatorInstructions.STORE_last_PenAndBrushColor), new Float(fillAlpha), new Float(strokeAlpha)});
        sendToViewer(new Integer(OperatorInstructions.StoreGS_to_transformForTm));
        sendToViewer(new Integer(OperatorInstructions.CLEAR_lastCM_GState));
        sendToViewer(new Integer(OperatorInstructions.CLEAR_lastTd_GState));

    }

    /**
     * "Q" operator
     */
    private void restoreGraphicsState() throws IOException, PdfException{

        // A restore with no matching save is ignored, which also protects the base state from
        // extra restores.
        if(graphicsStateStack.isEmpty())
            return;

        PdfGraphicalState state = (PdfGraphicalState)graphicsStateStack.pop();

        sendToViewer(new Integer(OperatorInstructions.RESTORE_GRAPHICS));

        operandStack.clear();

        // The saved pen and brush objects become current again.
        brush = state.brush;
        pen = state.pen;
        fontResourceName = state.fontResourceName;
        fontSize = state.fontSize;
        horizontalScale = state.horizontalScale;
        // The font is reloaded from its resource name through the same fallback and style rules as
        // the font-setting case. fontFlipped is recomputed from the saved size, not saved itself.
        if(fontResourceName != null){
            float size = fontSize;
            // a negative size means the glyphs are drawn mirrored
            if(size < 0.0f){
                fontFlipped = true;
                size = -size;
            }else
                fontFlipped = false;
            fontSize = size;
            currentFont = null;
            currentFont = loadFont(fontResourceName, size);
            if(currentFont == null){
                fontProcessorFont = null;

                awtFont = new Font("Arial", Font.PLAIN, (int)size);

                currentFont = new PdfViewerFontType1(awtFont);

                fontName = "Helvetica";
                currentFont.baseFontName = "Helvetica";
                // The fallback font here is marked with flags 0x20 and substitution mode 1, and
                // its AWT font is sent to the viewer.
                currentFont.flags = 0x0020;
                currentFont.substitutionMode = 1;

                //Set Standard Font Widths
                currentFont.widths = getStandardFontWidths(false, false);

                sendToViewer(awtFont);

            }else if(currentFont.hasProcessorFont()){
                awtFont = null;
                fontProcessorFont = currentFont.processorFont;
                fontName = fontProcessorFont.getName();
            }else if(currentFont.fontType == 3){
                fontProcessorFont = null;
                awtFont = null;
            }else{
                fontProcessorFont = null;
                fontName = currentFont.awtFont.getFontName();
                // On restore, the missing-glyph code is always taken again from the AWT font.
                currentFont.missingGlyphCode = currentFont.awtFont.getMissingGlyphCode();
                if (fontName.equals("Monotype Corsiva"))
                    fontStyle = Font.ITALIC;
                else if (currentFont.awtFont.isItalic() && currentFont.awtFont.isBold())
                    fontStyle = Font.BOLD | Font.ITALIC;
                else if (currentFont.awtFont.isItalic())
                    fontStyle = Font.ITALIC;
                else if (currentFont.awtFont.isBold())
                    fontStyle = Font.BOLD;
                else
                    fontStyle = Font.PLAIN;

                awtFont = currentFont.awtFont.deriveFont(fontStyle, size);
                // currentFont.awtFont keeps the size-derived font without horizontal scaling. Only
                // the copy sent to the viewer is scaled, so the next derive starts from the
                // unscaled font.
                currentFont.awtFont = awtFont;
                if(horizontalScale != 1.0)
                    awtFont = awtFont.deriveFont(AffineTransform.getScaleInstance(horizontalScale, 1.0));

                sendToViewer(awtFont);
            }
        }

        charSpacing = state.charSpacing;
        wordSpacing = state.wordSpacing;
        leading = state.leading;
        textRise = state.textRise;

        fillAlpha =  state.fillAlpha;
        strokeAlpha = state.strokeAlpha;

        renderMode = state.renderMode;
        fillColorSpace = state.fillColorSpace;
        strokeColorSpace = state.strokeColorSpace;

        patternCell = state.patternCell;
        fillPatternActive = state.fillPatternActive;
        strokePatternActive = state.strokePatternActive;

        // The dash operand strings are rebuilt from the restored pen. For example, dash [3 2] with
        // phase 0 gives "[3.0 2.0]" and "0.0".
        if(pen.dashArray != null)
            dashArrayOperand = floatArrayToString(pen.dashArray);
        else
            dashArrayOperand = null;
        dashPhaseOperand = String.valueOf(pen.dashPhase);

        // RESTORE_last_PenAndBrushColor is sent as a one-element array. The other two codes clear
        // the stored last-matrix and last-Td states.
        sendToViewer(new Object []{new Integer(OperatorInstructions.RESTORE_last_PenAndBrushColor)});
        sendToViewer(new Integer(OperatorInstructions.CLEAR_lastCM_GState));
        sendToViewer(new Integer(OperatorInstructions.CLEAR_lastTd_GState));

    }

    /**
     * "cm" operator
     */
    private void concatTransform(){

        // Operands pop in reverse, so f comes off first. b, c and f are negated to match the
        // flipped y axis. For example, "1 0 0 1 10 20 cm" gives a translate of (10, -20), and
        // cmOffsetY drops by 20.
        float f = Float.parseFloat(popOperand());
        float e = Float.parseFloat(popOperand());
        float d = Float.parseFloat(popOperand());
        float c = -Float.parseFloat(popOperand());
        float  b= -Float.parseFloat(popOperand());
        float a = Float.parseFloat(popOperand());

        // Same accumulation and message order as the matrix case in run. Any extra operands are
        // then dropped.
        cmOffsetY = cmOffsetY - f;
        operandStack.clear();

        AffineTransform affineTransform = new AffineTransform(a, b, c, d, e, -f);
        sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastCM_GState));
        sendToViewer(new Integer(OperatorInstructions.StoreCurrentGraphicsTransformBeforeCM));
        sendToViewer(affineTransform);
        sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastCM_GState));
        sendToViewer(new Integer(OperatorInstructions.StoreCurrentGT_To_g2TransformForCurrentCM));
        // Inside text, the matrix is also stored for text matrix resets, and the pending advance
        // is re-applied before the next string.
        if(inTextObject){
            sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastCM_GState_After_BT));
            moveBeforeText = true;
        }
        sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM_TO_FTRmMatrix));
        sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM_TO_FCurrentcm));

    }

    private void moveTo(){

        float y = -Float.parseFloat(popOperand());
        float x = Float.parseFloat(popOperand());

        currentPath.moveTo(x, y);
        // A moveTo clears pathEnded, which allows closePath again for this new subpath.
        pathEnded = false;
    }

    private void lineTo(){

        float y = -Float.parseFloat(popOperand());
        float x = Float.parseFloat(popOperand());

        // Without a moveTo, GeneralPath.lineTo would throw IllegalPathStateException, so the line
        // is dropped instead.
        if(currentPath.getCurrentPoint()!= null)
            currentPath.lineTo(x, y);
    }

    private void curveTo(){
        // The operands pop in reverse, end point first. Every y is negated for the flipped axis.
        float y3 = -Float.parseFloat(popOperand());
        float x3 = Float.parseFloat(popOperand());
        float y2 = -Float.parseFloat(popOperand());
        float x2 = Float.parseFloat(popOperand());
        float y1 = -Float.parseFloat(popOperand());
        float x1 = Float.parseFloat(popOperand());

        if(currentPath.getCurrentPoint() != null){

            currentPath.curveTo(x1, y1, x2, y2, x3, y3);
        }
    }

    /**
     * First control point is the current point.
     */
    private void curveToV(){
        float y3 = -Float.parseFloat(popOperand());
        float x3 = Float.parseFloat(popOperand());
        float y2 = -Float.parseFloat(popOperand());
        float x2 = Float.parseFloat(popOperand());

        if(currentPath.getCurrentPoint() != null){

            // The current point is taken from the path itself, which already holds flipped
            // coordinates, so it is not negated again.
            float x1 = (float)currentPath.getCurrentPoint().getX();
            float y1 = (float)currentPath.getCurrentPoint().getY();
            currentPath.curveTo(x1, y1, x2, y2, x3, y3);
        }

    }

    /**
     * Second control point is the end point.
     */
    private void curveToY(){
        float y3 = -Float.parseFloat(popOperand());
        float x3 = Float.parseFloat(popOperand());
        float y2 = -Float.parseFloat(popOperand());
        float x2 = Float.parseFloat(popOperand());

        // The end point is passed twice, as second control point and end point.
        if(currentPath.getCurrentPoint() != null)
            currentPath.curveTo(x2, y2, x3, y3, x3, y3);
    }

    private void closePath(){
        // After endPathWithClip the path is empty. GeneralPath.closePath on an empty path throws
        // IllegalPathStateException, so the close is skipped.
        if(!pathEnded){
            currentPath.closePath();
            pathEnded = false;
        }
    }

    /**
     * Pops height, width, y and x in reverse. The corner is placed so the rectangle grows upward
     * in flipped space. For example, 0 0 100 50 gives y = -50 and corners (0, -50), (100, -50),
     * (100, 0), (0, 0).
     */
    private void appendRect(){

        double height = Double.parseDouble(popOperand());
        double width = Double.parseDouble(popOperand());
        double  y= 0.0;
        if(height > 0){
            y = -(Double.parseDouble(popOperand())) - height;
        } else {
            y = -(Double.parseDouble(popOperand()));
            height = -(height);
        }
        double x = Double.parseDouble(popOperand());
        currentPath.moveTo((float)x, (float)y);
        currentPath.lineTo((float)(x + width), (float)y);
        currentPath.lineTo((float)(x + width), (float)(y + height));
        currentPath.lineTo((float)(x), (float)(y + height ));

        currentPath.closePath();
    }

    /**
     * Strokes the current path; "s" closes it first.
     */
    private void paintPath(String op){

        if(op.equals("s")) {
            if(!pathEnded) {
                currentPath.closePath();
                pathEnded = false;
            }
        }

        // The dash is re-applied from the stored operand strings, so the pen cloned next carries
        // it.
        if(dashArrayOperand != null)
            setDashPattern(dashArrayOperand, dashPhaseOperand);

        // The pen and brush are cloned so later state changes do not alter the queued shape. The
        // path object is sent as is; endPathWithClip then gives the processor a new path.
        PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), false, true);
        // The pattern cell is attached only for an active stroke pattern, since this shape is
        // stroked only.
        if(strokePatternActive && patternCell != null)
            shape.patternCell = patternCell;
        sendToViewer(shape);

        // Every paint starts a fresh path, after any pending clip is applied.
        endPathWithClip();
    }

    private void fillNonZero(){
        // The winding rule is set on the same path object that is sent.
        currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);
        PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), true, false);
        if(fillPatternActive && patternCell != null)
            shape.patternCell = patternCell;
        sendToViewer(shape);
        endPathWithClip();

    }

    private void fillEvenOdd(){

        currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), true, false);
        if(fillPatternActive && patternCell != null)
            shape.patternCell = patternCell;
        sendToViewer(shape);
        endPathWithClip();

    }

    /**
     * B operator
     */
    private void closeFillStrokeNonZero(){

            // Fills and strokes without closing the path. The pattern cell is attached when either
            // the fill or the stroke pattern is active.
            currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);

            if(dashArrayOperand != null)
                setDashPattern(dashArrayOperand, dashPhaseOperand);

            PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), true, true);
            if((fillPatternActive || strokePatternActive) && patternCell != null)
                shape.patternCell = patternCell;
            sendToViewer(shape);
            endPathWithClip();

    }

    /**
     * b operator
     */
    private void closeAndFillStrokeNonZero(){

        // b closes under the pathEnded rule and then paints like B. B itself never closes.
        if(!pathEnded) {
            currentPath.closePath();
            pathEnded = false;
        }
        closeFillStrokeNonZero();
    }

    /**
     * B* operator
     */
    private void fillStrokeEvenOdd(){
            // The even-odd counterpart of closeFillStrokeNonZero, also without a close.
            currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);

            if(dashArrayOperand != null)
                setDashPattern(dashArrayOperand, dashPhaseOperand);

            PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), true, true);
            if((fillPatternActive|| strokePatternActive) && patternCell != null)
                shape.patternCell = patternCell;
            sendToViewer(shape);
            endPathWithClip();

    }

    /**
     * b* operator
     */
    private void closeFillStrokeEvenOdd(){
            // Closes without the pathEnded check used by the other close paths.
            currentPath.closePath();
            fillStrokeEvenOdd();

    }

    private void markClipNonZero(){

        // Only marks the clip; the clip is applied when the path ends.
        clipNonZero = true;
    }

    private void markClipEvenOdd(){

        clipEvenOdd = true;
    }

    /**
     * Applies any pending clip and discards the current path: n, and every painting operator
     * after its shape is sent, so the clip holds for what follows the path, not for its paint.
     */
    private void endPathWithClip(){

        // A shape already sent keeps the current path, so the clip sets its winding rule on a copy.
        if(clipNonZero || clipEvenOdd)
            currentPath = new GeneralPath(currentPath);
        // When both flags are set, the same path object is sent twice, each time after its winding
        // rule was changed.
        if(clipNonZero){
            currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);
            sendToViewer(new Object[]{new Integer(OperatorInstructions.CLIP), currentPath});
            clipNonZero = false;
        }
        if(clipEvenOdd){
            currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
            sendToViewer(new Object[]{new Integer(OperatorInstructions.CLIP), currentPath});
            clipEvenOdd = false;
        }

        // A fresh empty path follows every end. pathEnded blocks closes until the next moveTo.
        currentPath = new GeneralPath();
        pathEnded = true;

    }

    private void setDash(){
        // Pops the phase before the array, because operands come off in reverse.
        dashPhaseOperand = popOperand();
        dashArrayOperand = popOperand();
        setDashPattern(dashArrayOperand, dashPhaseOperand);
    }


    private void setLineWidth(){

        lineWidth = Double.parseDouble(popOperand());

        pen.width = lineWidth;
    }

    private void setLineCap(){

        // Cap values outside 0..2 fall back to 0.
        int lineCap = Integer.parseInt(popOperand());
        switch (lineCap){
            case 0 :{
                pen.capStyle = 0;
                break;
            }

            case 1 :{
                pen.capStyle = 1;
                break;
            }

            case 2 :{
                pen.capStyle = 2;
                break;
            }

            default :{
                pen.capStyle = 0;
                break;
            }
        }
    }

    private void setLineJoin(){
        // Join values outside 0..2 fall back to 0.
        int lineJoin = Integer.parseInt(popOperand());

        switch (lineJoin){
            case 0 :{
                pen.joinStyle = 0;
                break;
            }

            case 1 :{
                pen.joinStyle = 1;
                break;
            }

            case 2 :{
                pen.joinStyle = 2;
                break;
            }

            default :{
                pen.joinStyle = 0;
                break;
            }
        }

    }

    private void setMiterLimit(){
        pen.miterLimit = Double.parseDouble(popOperand());
    }

    private void setFlatness(){
        // Same flattening as the flatness case in run.
        flatness = Float.parseFloat(popOperand());
        PathIterator pathIterator = currentPath.getPathIterator(null, flatness);
        currentPath = new GeneralPath();
        currentPath.append(pathIterator, true);

    }

    /**
     * "rg" operator
     */
    private void setRgbFill(){
        // Clears the fill pattern flag and clamps each component before building the color, since
        // the float Color constructor rejects values outside 0..1. fillAlpha becomes the fourth
        // component.
        fillPatternActive = false;
        float blue = Float.parseFloat(popOperand());
        float green = Float.parseFloat(popOperand());
        float red = Float.parseFloat(popOperand());
        if(red > 1.0f)
            red = 1.0f;
        if(red < 0.0f)
            red = 0.0f;
        if(green > 1.0f)
            green = 1.0f;
        if(green < 0.0f)
            green = 0.0f;
        if(blue > 1.0f)
            blue = 1.0f;
        if(blue < 0.0f)
            blue = 0.0f;
        brush.fillColor = new Color(red, green, blue, fillAlpha);
    }

    /**
     * "RG" operator
     */
    private void setRgbStroke(){
        strokePatternActive = false;
        float blue = Float.parseFloat(popOperand());
        float green = Float.parseFloat(popOperand());
        float red = Float.parseFloat(popOperand());
        if(red > 1.0f)
            red = 1.0f;
        if(red < 0.0f)
            red = 0.0f;
        if(green > 1.0f)
            green = 1.0f;
        if(green < 0.0f)
            green = 0.0f;
        if(blue > 1.0f)
            blue = 1.0f;
        if(blue < 0.0f)
            blue = 0.0f;
        pen.strokeColor = new Color(red, green, blue, strokeAlpha);
    }

    /**
     * "g" operator
     */
    private void setGrayFill(){
        // Builds an opaque gray from one clamped operand.
        fillPatternActive = false;
        float red = Float.parseFloat(popOperand());
        if(red > 1.0f)
            red = 1.0f;
        if (red < 0.0f)
           red = 0.0f;
        brush.fillColor = new Color(red, red, red);
    }

    /**
     * "G" operator
     */
    private void setGrayStroke(){
        // Builds an opaque stroke gray from one clamped operand.
        strokePatternActive = false;
        float red = Float.parseFloat(popOperand());
        if(red > 1.0f)
            red = 1.0f;
        if (red < 0.0f)
           red = 0.0f;
        pen.strokeColor = new Color(red, red, red);
    }

    /**
     * "K" operator
     */
    private void setCmykStroke(){
        strokePatternActive = false;
        // Sets the converted CMYK color directly, so the result is opaque.
        pen.strokeColor = readCmykColor();
    }

    /**
     * "k" operator
     */
    private void setCmykFill(){
        fillPatternActive = false;
        brush.fillColor = readCmykColor();
    }

    private void applyFillPattern(){
        // Sends the start-of-pattern code with the current cell.
        sendToViewer(new Object[]{new Integer(OperatorInstructions.START_OF_PATTERN), patternCell});
    }

    private void applyStrokePattern(){
        // Sends the end-of-pattern code with the current cell.
        sendToViewer(new Object[]{new Integer(OperatorInstructions.END_OF_PATTERN), patternCell});
    }

    /**
     * Converts a single gray component through the ICC profile of the colour space in use (fill or
     * stroke) when it is a one-component ICCBased space.
     */
    private void setIccColor(boolean isFill){
        // One operand is popped before the space is checked. The space for the given side must not
        // be null.
        float grey = Float.parseFloat(popOperand());
        ByteBuffer iccBuffer = null;
        float [] rgbValues = null;
        PdfViewerColorspace cs = isFill ? fillColorSpace : strokeColorSpace;
        if(cs.subType == 7){

            iccBuffer = cs.iccStream.buffer;
            // The whole profile is copied from position 0 to the limit. The stream buffer's
            // position is left at its limit afterwards.
            byte[] data = new byte[iccBuffer.limit()];
            iccBuffer.position(0);
            iccBuffer.get(data, 0, iccBuffer.limit());
            ICC_Profile greyProfile = ICC_ProfileGray.getInstance(data);
            ICC_ColorSpace iccColorSpace = new ICC_ColorSpace(greyProfile);
            float[] colorComp = new float[]{grey};
            // toRGB converts the gray value through the profile into sRGB components in 0..1.
            rgbValues = iccColorSpace.toRGB(colorComp);
            if(isFill)
                brush.fillColor = new Color(rgbValues[0], rgbValues[1], rgbValues[2]);
            else
                pen.strokeColor = new Color(rgbValues[0], rgbValues[1], rgbValues[2]);
        }else
            setGrayColor(isFill, grey);


    }

    private void setGenericColor(boolean isFill){

        float [] rgb = null;
        // One operand is used as gray. Three or more use the top three in written order. Exactly
        // two operands leave rgb null, which makes the Color construction throw.
        if(operandStack.size() == 1){
            float grey = Float.parseFloat(popOperand());
            rgb = new float[]{grey, grey, grey};
        }
        else if (operandStack.size() >= 3)
        {
            float x3 = Float.parseFloat(popOperand());
            float x2 = Float.parseFloat(popOperand());
            float x1 = Float.parseFloat(popOperand());

            rgb = new float[]{x1, x2, x3};

        }

        if(isFill)
            brush.fillColor = new Color(rgb[0], rgb[1], rgb[2]);
        else
            pen.strokeColor = new Color(rgb[0], rgb[1], rgb[2]);
    }

    private void setRgbColor(boolean isFill){

        // Pops blue, green and red, in reverse of the written order, and clamps each component to
        // 0..1. The result is opaque.
        float blue = Float.parseFloat(popOperand());
        float green = Float.parseFloat(popOperand());
        float red = Float.parseFloat(popOperand());
        if(red > 1.0f)
            red = 1.0f;
        else if(red < 0.0f)
            red = 0.0f;
        if(green > 1.0f)
            green = 1.0f;
        else if(green < 0.0f)
            green = 0.0f;
        if(blue > 1.0f)
            blue = 1.0f;
        else if(blue < 0.0f)
            blue = 0.0f;
        if(isFill)
            brush.fillColor = new Color(red, green, blue);
        else
            pen.strokeColor = new Color(red, green, blue);

    }

    private void setGrayColor(boolean isFill, float grey){
        // Clamps the gray level to 0..1 and builds an opaque gray.
        if (grey < 0.0f)
            grey = 0.0f;
        else if(grey > 1.0f)
            grey = 1.0f;

        if(isFill)
            brush.fillColor = new Color(grey, grey, grey);
        else
            pen.strokeColor = new Color(grey, grey, grey);

    }

    /**
     * Interpolates between the RGB values of the 16 corner colours of the CMYK cube.
     */
    private Color cmykToRgb(float cyan, float magenta, float yellow, float blackComp){
        float[] rgb = new float[3];

        // Each of the 16 corner weights is a product of each component or its complement. For
        // inputs in 0..1 the weights add up to 1. For example, all zeros put weight 1 on the first
        // corner and give white (1, 1, 1). Full black alone (k = 1) gives exactly the second
        // corner's values.
        double cyanInv = 1.0F - cyan;
        double magentaInv = 1.0F - magenta;
        double yellowInv = 1.0F - yellow;
        double blackInv = 1.0F - blackComp;

        double weight = cyanInv * magentaInv * yellowInv * blackInv;
        double red = weight;
        double green = weight;
        double blue = weight;

        weight = cyanInv * magentaInv * yellowInv * blackComp;
        red += weight * 0.1373;
        green += weight * 0.1216;
        blue += weight * 0.1255;

        weight = cyanInv * magentaInv * yellow * blackInv;
        red += weight;
        green += weight * 0.949;

        weight = cyanInv * magentaInv * yellow * blackComp;
        red += weight * 0.1098;
        green += weight * 0.102;

        weight = cyanInv * magenta * yellowInv * blackInv;
        red += weight * 0.9255;
        blue += weight * 0.549;

        weight = cyanInv * magenta * yellowInv * blackComp;
        red += weight * 0.1412;

        weight = cyanInv * magenta * yellow * blackInv;
        red += weight * 0.9294;
        green += weight * 0.1098;
        blue += weight * 0.1412;

        weight = cyanInv * magenta * yellow * blackComp;
        red += weight * 0.1333;

        weight = cyan * magentaInv * yellowInv * blackInv;
        green += weight * 0.6784;
        blue += weight * 0.9373;

        weight = cyan * magentaInv * yellowInv * blackComp;
        green += weight * 0.0588;
        blue += weight * 0.1412;

        weight = cyan * magentaInv * yellow * blackInv;
        green += weight * 0.651;
        blue += weight * 0.3137;

        weight = cyan * magentaInv * yellow * blackComp;
        green += weight * 0.0745;

        weight = cyan * magenta * yellowInv * blackInv;
        red += weight * 0.1804;
        green += weight * 0.1922;
        blue += weight * 0.5725;

        weight = cyan * magenta * yellowInv * blackComp;
        blue += weight * 0.0078;

        weight = cyan * magenta * yellow * blackInv;
        red += weight * 0.2118;
        green += weight * 0.2119;
        blue += weight * 0.2235;

        // clamp the values between 0 and 1
        rgb[0] = clampUnit(red);
        rgb[1] = clampUnit(green);
        rgb[2] = clampUnit(blue);

        return new Color(rgb[0], rgb[1], rgb[2]);
    }

    private static float clampUnit(double value){
        if(value < 0.0)
            return 0.0f;
        if(value > 1.0)
            return 1.0f;
        return (float)value;
    }

    private Color readCmykColor(){
        // Pops k, y, m and c, in reverse of the written order, and passes them on in written
        // order.
        float blackComp = Float.parseFloat(popOperand());
        float yellow = Float.parseFloat(popOperand());
        float magenta = Float.parseFloat(popOperand());
        float cyan = Float.parseFloat(popOperand());
        return cmykToRgb(cyan, magenta, yellow, blackComp);
    }


	/**
	 * Same ExtGState lookup and alpha update as the case in run. Here a missing ExtGState list or
	 * entry is handled by null checks at each step.
	 */
	private void applyExtGState() throws IOException, PdfException {
		PdfDict resources = null;
		PdfDict gState = null;
		PdfDict gStateList = null;
		String nameOperandWithSlash = popOperand();

		if (page.pageResources != null) {
			// The leading slash of the operand is removed before the lookup.
			resources = findResourceOwner(new PdfName("ExtGState"), new PdfName(nameOperandWithSlash.substring(1)));
		}
		if (resources != null) {
			gStateList = (PdfDict)resolveObject(resources.getValue(new PdfName("ExtGState")));
		}
		if (gStateList != null) {
			gState = (PdfDict)resolveObject(gStateList.getValue(new PdfName(nameOperandWithSlash.substring(1))));
		}
		if (gState != null) {
			PdfNumber opacityValue;
			boolean strokeAlphaSet = false;
			boolean fillAlphaSet = false;

			if ((opacityValue = (PdfNumber)gState.getValue(new PdfName("CA"))) != null) {
				strokeAlpha = (float)opacityValue.getVal();
				if (strokeAlpha > 1) {
					strokeAlpha = 1;
				}
				if (strokeAlpha < 0) {
					strokeAlpha = 0;
				}
				strokeAlphaSet = true;
			}
			if ((opacityValue = (PdfNumber)gState.getValue(new PdfName("ca"))) != null) {
				fillAlpha = (float)opacityValue.getVal();
				if (fillAlpha > 1) {
					fillAlpha = 1;
				}
				if (fillAlpha < 0) {
					fillAlpha = 0;
				}
				fillAlphaSet = true;
			}
			if (strokeAlphaSet) {
				pen.strokeColor = new Color(pen.strokeColor.getRed(), pen.strokeColor.getGreen(), pen.strokeColor.getBlue(),
											(int)(strokeAlpha * 255));
			}
			if (fillAlphaSet) {
				brush.fillColor = new Color(brush.fillColor.getRed(), brush.fillColor.getGreen(), brush.fillColor.getBlue(),
											(int)(fillAlpha * 255));
			}
			if (strokeAlphaSet || fillAlphaSet) {
				sendToViewer(new Object[] {new Integer(OperatorInstructions.SET_TRANSPARENCY), new Float(fillAlpha), new Float(strokeAlpha)});
			}
		}
	}

	private void setStrokeColorSpaceFromOperand() throws IOException, PdfException {
		// Pops the name operand, strips its slash and resolves the stroke color space.
		String nameOperand = popOperand();
		strokeColorSpace = resolveColorSpace(nameOperand.substring(1));
	}
	
	private void setFillColorSpaceFromOperand() throws IOException, PdfException {
		String nameOperand = popOperand();
		fillColorSpace = resolveColorSpace(nameOperand.substring(1));
	}

	protected final PdfViewerColorspace resolveColorSpace(String nameString) throws PdfException, IOException {
		int tempType = 0;
		PdfViewerColorspace newColorSpace = null;

		// Device names and their short forms map to fixed types: gray 1, RGB 2, CMYK 3, Pattern
		// 27. Any other name must be found in a ColorSpace resource dictionary.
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
			// findResourceOwner must return a dictionary here; a null owner makes the next line
			// throw.
			PdfDict pageResourceOwner = findResourceOwner(new PdfName("ColorSpace"), new PdfName(nameString));
			HashMap pageResources = pageResourceOwner.entries;
			PdfObject pageColorSpaceValue = null;

			if (pageResources.containsKey(new PdfName("ColorSpace"))) {
				pageColorSpaceValue = (PdfObject)pageResources.get(new PdfName("ColorSpace"));
				// Indirect references are followed until a direct object remains, both for the
				// ColorSpace dictionary and for the named entry.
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
						newColorSpace = getColorspace(pageColorSpaceValue);
					}
				}
			}
		}
		// Gives null when the name is not in the ColorSpace dictionary, and applyColor then falls
		// back on the operand count.
		return newColorSpace;
	}
	private void setStrokeColor() throws IOException {
		applyColor(false, true);
	}
	private void setFillColor() {
		applyColor(true, false);
	}
	/**
	 * Sets the fill color when applyFillColor is true, otherwise the stroke color, from the
	 * operands on the stack. The fill pattern flag is cleared on fill calls, and the stroke
	 * pattern flag only when clearPatternFlags is true.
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
			// Without a selected color space, the operand count decides the model: 3 is RGB, 4 is
			// CMYK, 1 is gray. Any other count gives light gray for fill and black for stroke.
			if (cs == null) {
				//User may have used a sc or scn operator without selecting any color space
				if (operandStack.size() == 3) {
					setRgbColor(applyFillColor);
					return;
				}
				else if (operandStack.size() == 4) {
					// The pops yield the components in reverse, so the variable named c holds the
					// written fourth value. With "0.1 0.2 0.3 0.4", c = 0.4 and k = 0.1, and
					// cmykToRgb(k, y, m, c) receives 0.1, 0.2, 0.3, 0.4 in written order.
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
					setGrayColor(applyFillColor, Float.parseFloat(popOperand()));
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
			int colorSpaceType = cs.colorSpaceType;
			int colorSpaceSubType = cs.subType;

			// Choosing a plain color in a non-pattern space switches the pattern flags off.
			if (fillPatternActive && applyFillColor && colorSpaceType != 27) {
				fillPatternActive = false;
			}
			if (strokePatternActive && clearPatternFlags && colorSpaceType != 27) {
				strokePatternActive = false;
			}
			switch (colorSpaceType) {
			case 1: {
				// Not clamped here. A value outside 0..1 makes Color throw
				// IllegalArgumentException, which reaches handleError through the last catch.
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
				// Accepts either 1 gray operand or 3 RGB operands. Any other count changes nothing
				// and leaves the operands on the stack.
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
				// A single operand is used for all four CMYK components. Four operands are passed
				// on in written order, as in the no-space case.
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
			case 4:
			case 5:
			case 6:
				if (operandStack.size() == 1) {
					float operand1 = Float.parseFloat(popOperand());
					PdfViewerColorspaceIndexed indexed = (PdfViewerColorspaceIndexed)cs;
					ByteBuffer tempBuffer = indexed.lookup.buffer;
					
					tempBuffer.position(0);
					// The lookup table is read as unsigned bytes from position 0 to its limit.
					int[] unsignedTemp = new int[tempBuffer.capacity()];
					for(int cnt = 0; cnt < tempBuffer.limit(); cnt++) {
						unsignedTemp[cnt] = tempBuffer.get() & 0x00FF;
					}
					// each lookup table entry holds one byte per component
					int positionInLookupTable = indexed.numComponents * (int)operand1;
					int[] finalData = new int[indexed.numComponents];
					for (int cnt = 0; cnt < finalData.length; cnt++) {
						finalData[cnt] = unsignedTemp[positionInLookupTable + cnt];
					}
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
							ArrayList colorantNames = cs.colorantNames;
							// Names are walked from last to first, popping one operand per known
							// colorant, so the last operand goes to the last name. Names that
							// match none of Red, Green or Blue consume no operand.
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
							// Filling the array from its end puts the operands back into written
							// order before the tint function is evaluated.
							float[] operands = new float[operandStack.size()];
							for (int cnt = operandStack.size() - 1; cnt >= 0; cnt--) {
								operands[cnt] = Float.parseFloat(popOperand());
							}
							if (cs.alternateFunction != null) {
								if (cs.alternateFunction instanceof PdfFunctionSampled) {
									alternateValues = ((PdfFunctionSampled)cs.alternateFunction).evaluate(operands);
								}
								else if (cs.alternateFunction instanceof PdfFunctionExponential) {
									alternateValues = ((PdfFunctionExponential)cs.alternateFunction).evaluate(operands);
								}
								// Only the first output of the tint function is used, as a gray
								// level. Without a function output, fill becomes white and stroke
								// black. When the space has no alternate function at all, the
								// operands are consumed and the color is unchanged.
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
							ArrayList colorantNames = cs.colorantNames;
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
							// With a tint function, its first three outputs become RGB. For
							// subtype 19 they are first converted by the DeviceN alternate space.
							// Without a function, the operands are consumed and the color becomes
							// gray for fill or black for stroke.
							if (cs.alternateFunction != null) {
								for (int cnt = operandStack.size() - 1; cnt >= 0; cnt--) {
									operands[cnt] = Float.parseFloat(popOperand());
								}
								if (cs.alternateFunction instanceof PdfFunctionSampled) {
									alternateValues = ((PdfFunctionSampled)cs.alternateFunction).evaluate(operands);
								}
								else if (cs.alternateFunction instanceof PdfFunctionExponential) {
									alternateValues = ((PdfFunctionExponential)cs.alternateFunction).evaluate(operands);
								}
								if (colorSpaceSubType == 19) {
									alternateValues = ((PdfViewerColorspaceDeviceN)cs).alternate.toRgb(alternateValues);
								}
								if (applyFillColor) {
									brush.fillColor = new Color(alternateValues[0], alternateValues[1], alternateValues[2]);
								}
								else {
									pen.strokeColor = new Color(alternateValues[0], alternateValues[1], alternateValues[2]);
								}
								return;
							}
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
							ArrayList colorantNames = cs.colorantNames;
							// CMYK colorant names take their operands from the end, one per
							// matching name, then go through cmykToRgb.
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
								alternateValues = ((PdfFunctionExponential)cs.alternateFunction).evaluate(operands);
							}
							// The first four outputs of the tint function are read as CMYK.
							// Without an output, fill becomes white and stroke black.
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
						// One gray operand. For subtype 7 it goes through the embedded profile.
						// Otherwise it is clamped and used as plain gray.
						float grayLevel = Float.parseFloat(popOperand());
						// the ICC profile is taken from the colour space
						if (cs.subType == 7) {
							ByteBuffer profileBuffer = cs.iccStream.buffer;
							byte[] profileData = new byte[profileBuffer.limit()];
							profileBuffer.position(0);
							profileBuffer.get(profileData, 0, profileBuffer.limit());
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
						// Without an ICC profile the operand is used as a plain gray level.
						setGrayColor(applyFillColor, grayLevel);
						return;
					}
					case 8:
					case 21: {
						float[] rgb = null;
						// One operand gives gray. Three or more have their top three popped and
						// reversed back into written order.
						if (operandStack.size() == 1) {
							float grayLevel = Float.parseFloat(popOperand());
							rgb = new float[] {grayLevel, grayLevel, grayLevel};
						}
						else if (operandStack.size() >= 3) {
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
						// Unknown subtypes drop all operands and use the default fill and stroke
						// colors.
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
				// One operand is repeated for L, a and b. Three or more fill the array from its
				// end, so it holds the written L, a, b order.
				if (operandStack.size() == 1) {
					float grayLevel = Float.parseFloat(popOperand());
					labValues = new float[] {grayLevel, grayLevel, grayLevel};
				}
				else if (operandStack.size() >= 3) {
					labValues = new float[3];
					labValues[2] = Float.parseFloat(popOperand());
					labValues[1] = Float.parseFloat(popOperand());
					labValues[0] = Float.parseFloat(popOperand());
				}
				if (cs.colorSpaceType == 26) {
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
				// setPattern pops the pattern name first. Any operands left below it are tint
				// components for uncolored patterns. When the name is not a tiling pattern, the
				// earlier patternCell, if any, stays current.
				setPattern(popOperand());
				if (patternCell != null) {
					if (applyFillColor) {
						fillPatternActive = true;
						patternCell.usedForFill = true;
					}
					else {
						strokePatternActive = true;
					}
					// paintType 2 patterns take their color from the operands. Subtypes 28, 29 and
					// 30 expect 1, 3 and 4 components, and too few operands give the default
					// colors.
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
									// The three pops come off in reverse, so passing them third,
									// second, first restores written RGB order. The CMYK case
									// below does the same with four.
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
			// A non-numeric operand empties the stack and sets the default colors, so its operands
			// cannot reach later operators.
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

   
    // Only tiling patterns (PatternType 1) are set up here.
    private void setPattern(String nameOperand)throws IOException, PdfException 
    {
    	String name = nameOperand.substring(1);
    	// The innermost resources that name the pattern win, then the page's
    	PdfDict owner = findResourceOwner(new PdfName("Pattern"), new PdfName(name));
    	PdfObject oResources = owner == null ? null : (PdfObject)owner.entries.get(new PdfName("Pattern"));
    	if (oResources != null) 
    	{
    		while (oResources instanceof PdfIndirectReference) {
    			PdfObject resolved = this.page.document.reader.resolve(oResources);
    			// Stops when resolve hands back the same object, so a reference that resolves to
    			// itself cannot loop forever.
    			if (resolved == oResources) {
    				break;
    			}
    			oResources = resolved;
    		} 
    	}
    	if ((oResources instanceof PdfDict)) 
    	{
    		PdfDict resources = (PdfDict)oResources;
    		if ((resources.entries.get(new PdfName(name))) != null)
    		{
    			PdfObject patternRef = (PdfObject)resources.entries.get(new PdfName(name));
    			// Only pattern entries stored as indirect references are used. PatternType must be
    			// a PdfInteger in the stream or dictionary.
    			if((patternRef instanceof PdfIndirectReference))
    			{
    				PdfObject oPattern = this.page.document.reader.resolve(patternRef);
    				int patternType = 0;
    				if ((oPattern instanceof PdfStream)) 
    				{
    					patternType = ((PdfInteger)((PdfStream)oPattern).dictionary.getValue(new PdfName("PatternType"))).getInt();
    				} 
    				else if ((oPattern instanceof PdfDict)) 
    				{
    					patternType = ((PdfInteger)((PdfDict)oPattern).getValue(new PdfName("PatternType"))).getInt();
    				}
    				if(patternType == 1)
    				{
    					PdfViewerColorspaceTilingPattern tPattern = new PdfViewerColorspaceTilingPattern(oPattern,this);
    					patternCell = new PdfViewerColorSpaceTilingPatternCell();
    					patternCell.paintType = tPattern.paintType;
    					patternCell.matrix = tPattern.matrix;
    					// Setting bBox values
    					double[]d = tPattern.bBox;
    					double[] bBox = new double[] {d[0],d[1],d[2],d[3]};
    					// The cell size is the bbox's extent, so [-5 -5 5 5] and [100 100 110 110]
    					// give a 10 by 10 cell.
						patternCell.width = Math.abs(bBox[2] - bBox[0]);
						patternCell.height = Math.abs(bBox[3] - bBox[1]);
						patternCell.tilingType = tPattern.tilingType;
						// Every tiling type copies the same two steps. Other tiling types leave
						// the steps at their defaults.
						if (patternCell.tilingType == 1 || patternCell.tilingType == 3) 
						{
							patternCell.xStep = tPattern.xStep;
							patternCell.yStep = tPattern.yStep;
						} 
						else if (patternCell.tilingType == 2) 
						{
							patternCell.xStep = tPattern.xStep;
							patternCell.yStep = tPattern.yStep;
						}
						// The pattern's resources become resourceMap when none exists yet;
						// otherwise they go to document.mergeResources along with the current map.
						if(tPattern.resources != null)
						{
							PdfObject resource = resolveObject(tPattern.resources);
							if(resource != null && resource instanceof PdfDict)
							{
								if(this.resourceMap == null)
								{ this.resourceMap = ((PdfDict)resource).entries;}
								else 
									this.document.mergeResources((PdfDict)resource, new PdfDict(resourceMap), this.document);
								
							}
						}
						// The cell's content is inserted at the front of the tokenizer, so it is
						// processed before the rest of the current content.
						this.tokenizer.insertContent(tPattern.content.toByteArray(), 0);
    				}
    			}
    		}	
    	}
    }

	private void skipOneOperand() {
        // Discards exactly one operand; an empty stack throws EmptyStackException.
        popOperand();
    }

    private void skipTwoOperands() {
        // Discards exactly two operands, leaving any others on the stack.
        for (int i = 0; i < 2; i++) {
        	popOperand();
        }
    }
    
    private void skipSixOperands() {
        // Discards exactly six operands, as the six-operand case in run does.
        for (int i = 0; i < 6; i++) {
        	popOperand();
        }
    }
    
    /**
     * Both beginText and endText reset textAdvance to 0.
     */
    private void beginText() {
        // Saves the transform at text start, stores the graphics state for later text matrix
        // resets, and clears the last-Td state.
        sendToViewer(new Integer(OperatorInstructions.SAVE_TRANSFORM_TO_FGStateBT));
        sendToViewer(new Integer(OperatorInstructions.StoreGS_to_transformForTm));
        sendToViewer(new Integer(OperatorInstructions.CLEAR_lastTd_GState));

        textAdvance = 0;

        inTextObject = true;
        moveBeforeText = false;
    }

    private void endText() {
        // Restores the transform saved at text start and clears the in-text matrix state.
        sendToViewer(new Integer(OperatorInstructions.CLEAR_lastTd_GState));
        sendToViewer(new Integer(OperatorInstructions.RESTORE_TRANSFORM_FROM_FGStateBT));

        textAdvance = 0;

        inTextObject = false;
        moveBeforeText = false;
        sendToViewer(new Integer(OperatorInstructions.CLEAR_lastCM_GState_After_BT));
    }

    private void moveTextPosition() {
        // Pops ty before tx and negates ty. For example, "10 20" becomes a translation of (10,
        // -20).
        float ty = Float.parseFloat(popOperand());
        float tx = Float.parseFloat(popOperand());
        AffineTransform m = AffineTransform.getTranslateInstance(tx, -ty);                    
        sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastTd_GState));
        sendToViewer(m);
        sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));
        moveBeforeText = false;    	
        sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
    }
   
    private void moveTextPositionAndLeading() {
        float ty = Float.parseFloat(popOperand());
        float tx = Float.parseFloat(popOperand());
        // "0 -14" stores a leading of 14 and moves by (0, 14).
        leading = -ty;
        AffineTransform m = AffineTransform.getTranslateInstance(tx, leading);                    
        sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastTd_GState));
        sendToViewer(m);
        sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));                        
        moveBeforeText = false;
        sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
    }

    private void setTextMatrix() {
        float f = Float.parseFloat(popOperand());
        float e = Float.parseFloat(popOperand());
        float d = Float.parseFloat(popOperand());
        // b, c and f are negated for the flipped axis. The matrix is sent after an identity
        // transform and the two restore codes.
        float c = -Float.parseFloat(popOperand());
        float b = -Float.parseFloat(popOperand());
        float a = Float.parseFloat(popOperand());
        sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM));
        sendToViewer(new AffineTransform());                        
        sendToViewer(new Integer(OperatorInstructions.RestoreGS_from_transformForTm));
        sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastCM_GState_After_BT));
        moveBeforeText = false;                        
        sendToViewer(new AffineTransform(a, b, 
        						c, d,
										e, -f));   
        sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));
        sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));		
    }

    private void setTextRise() {
        // Only stored here; drawText and drawTextAsPath place glyphs at y = -textRise.
        textRise = Float.parseFloat(popOperand());
    }

    private void setTextRenderMode() {
        // Integer operand; mode 3 suppresses glyph drawing.
        renderMode = Integer.parseInt(popOperand());
    }

    private void setFont() throws IOException, PdfException{
    	// Same font selection as the font case in run, with early returns. The fallback also sets
    	// flags 32 and substitution mode 1 and sends its AWT font.
    	float fontsize = Float.parseFloat(popOperand());
    	
    	if(fontsize < 0) {	fontFlipped = true;	fontsize *= -1; }
    	else fontFlipped = false;
    	fontSize = fontsize;		
		fontResourceName = popOperand();
    	currentFont= null;
    	currentFont = loadFont(fontResourceName,fontsize);
    	if (currentFont == null) {
    		fontProcessorFont = null;
    		awtFont = new Font("Arial", Font.PLAIN, (int)fontsize);
		    currentFont = new PdfViewerFontType1(this.awtFont);
		    currentFont.baseFontName = "Helvetica";
		    currentFont.flags = 32;
		    // fontName is set before getStandardFontWidths, which reads it to pick a width table.
		    fontName = "Helvetica";
		    currentFont.substitutionMode = 1;
			currentFont.widths = getStandardFontWidths(false, false);
		    sendToViewer(awtFont);
		    return;
    	}
    	else if (currentFont.hasProcessorFont()) {
		    awtFont = null;
		    fontProcessorFont = currentFont.processorFont;
		    fontName = fontProcessorFont.getName();
		    return;
		}
        else if(currentFont.fontType == 3)
		{
			fontProcessorFont = null;
		    awtFont = null;
		    return;   
		}
		else {
			fontProcessorFont = null;
			fontName = currentFont.awtFont.getFontName();
			if (currentFont.missingGlyphCode <= 0) {
				currentFont.missingGlyphCode = currentFont.awtFont.getMissingGlyphCode();
			}
			if (fontName.equals("Monotype Corsiva")) {
				fontStyle = Font.ITALIC;
			}
			else if (this.currentFont.awtFont.isItalic() && this.currentFont.awtFont.isBold()) {
				fontStyle = Font.BOLD + Font.ITALIC;
			} else if (this.currentFont.awtFont.isItalic()) {
				fontStyle = Font.ITALIC;
			} else {
				fontStyle = this.currentFont.awtFont.isBold() ? Font.BOLD : Font.PLAIN;
			}
			awtFont = this.currentFont.awtFont.deriveFont(fontStyle,fontsize);
		    currentFont.awtFont = awtFont;
			if(this.horizontalScale != 1.0){awtFont = this.awtFont.deriveFont(AffineTransform.getScaleInstance(horizontalScale, 1.0));}
			sendToViewer(awtFont);
			return;
		}
    }

    private void loadFontWithSize(String fontname,float fontsize)throws IOException, PdfException {
   	// The same font selection as setFont, but the resource name is passed in instead of popped.
   	// The missing-glyph code is always refreshed for AWT fonts.
   	float fontsize1 = fontsize;
    	
    	if(fontsize1 < 0) {	fontFlipped = true; fontsize1 *= -1;}    	
    	else fontFlipped = false;
    	fontSize = fontsize1;		
		currentFont= null;

    	currentFont = loadFont(fontname,fontsize1);
    	if (currentFont == null) {
    		fontProcessorFont = null;
    		awtFont = new Font("Arial", Font.PLAIN, (int)fontsize1);
		    currentFont = new PdfViewerFontType1(this.awtFont);
		    currentFont.baseFontName = "Helvetica";
		    currentFont.flags = 32;
		    fontName = "Helvetica";
		    currentFont.substitutionMode = 1;
			currentFont.widths = getStandardFontWidths(false, false);
		    sendToViewer(awtFont);
		    return;
    	}
    	else if (currentFont.hasProcessorFont()) {
		    awtFont = null;
		    fontProcessorFont = currentFont.processorFont;
		    fontName = fontProcessorFont.getName();
		    return;
		}
        else if(currentFont.fontType == 3)
		{
			fontProcessorFont = null;
		    awtFont = null;
		    return;   
		}
		else {
			fontProcessorFont = null;
			fontName = currentFont.awtFont.getFontName();
			currentFont.missingGlyphCode = currentFont.awtFont.getMissingGlyphCode();
			if (fontName.equals("Monotype Corsiva")) {
				fontStyle = Font.ITALIC;
			}
			else if (this.currentFont.awtFont.isItalic() && this.currentFont.awtFont.isBold()) {
				fontStyle = Font.BOLD + Font.ITALIC;
			} else if (this.currentFont.awtFont.isItalic()) {
				fontStyle = Font.ITALIC;
			} else {
				fontStyle = this.currentFont.awtFont.isBold() ? Font.BOLD : Font.PLAIN;
			}
			awtFont = this.currentFont.awtFont.deriveFont(fontStyle,fontsize1);
		    currentFont.awtFont = awtFont;
			if(this.horizontalScale != 1.0){awtFont = this.awtFont.deriveFont(AffineTransform.getScaleInstance(horizontalScale,1.0));}
			sendToViewer(awtFont);
			return;
		}
    
    
    }

    private void showTextOperator(String code)throws PdfException, IOException {
    	String token = null;
    	// Pops the single text operand: a literal, a hex string or a whole array token.
    	token = popOperand();
        // For "'", the move to the next line by the leading happens before the text is drawn.
        if (code.equals("'")) {
            AffineTransform m = 
              AffineTransform.getTranslateInstance(0, leading);
            
            sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastTd_GState));
			sendToViewer(m);
		    sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));
		    sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
        }
        // The current transform is stored and replaced by the text rendering matrix before the
        // glyphs are sent.
        sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM));          
        sendToViewer(new Integer(OperatorInstructions.RESTORE_TRANSFORM_FROM_FTRmMatrix));
        // parseTextOperand also rebuilds adjustments, which showText and writeType3Glyphs read.
        String text = parseTextOperand(token);
        // Type 3 glyphs are drawn by their own procedures and return before the
        // STORE_TRANSFORM_TO_FTRmMatrix and RESTORE_TRANSFORM codes are sent. advanceText is true
        // only for TJ, or when char or word spacing is nonzero.
        if (currentFont.fontType == 3) {
            boolean advanceText = false;
            if (!code.equals("TJ") && charSpacing == 0.0f && wordSpacing == 0.0f) {
                if (code.equals("Tj") || code.equals("'")) {
                    advanceText = false;
                }
            } else {
                advanceText = true;
            }
            writeType3Glyphs(text, advanceText);
            return;
        }

        // After the glyphs, the text rendering matrix is stored and the previous transform
        // restored, in that order.
        showText(text, code);
        sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM_TO_FTRmMatrix));
        sendToViewer(new Integer(OperatorInstructions.RESTORE_TRANSFORM));
    }

    private void processInlineImage() throws IOException, PdfException {
        // Same inline image handling as the image case in run: per-glyph caching inside Type 3
        // programs, and direct processing elsewhere.
        if (this.charProcDepth > 0) {
            this.charProcImageIndex++;
            if (!(this.currentFont instanceof PdfViewerFontType3)) {
            	return;
            }
            PdfViewerFontType3 type3Font = (PdfViewerFontType3)this.currentFont;
            Object cachedImage = null;
            if ((cachedImage = type3Font.getType3CharInlineImage(this.type3CharCode, this.charProcImageIndex - 1)) != null) {
            	PdfViewerImage image = (PdfViewerImage)cachedImage;
            	if (image != null) {
            		if (image.attributes.imageMask) {
            			Color color = new Color(brush.fillColor.getRed(), 
                                     brush.fillColor.getGreen(), 
                                     brush.fillColor.getBlue(), 
                                     brush.fillColor.getAlpha());
            			sendToViewer(new Object[] { 
								new Integer(OperatorInstructions.StoreImageMaskColor), 
								color });
            		}
            		sendToViewer(image);
            	}
            	tokenizer.skipInlineImageBytes();
            }
            else {
            	PdfObject oInlineImage = tokenizer.getInlineImageObject();
            	if ((oInlineImage != null) && ((oInlineImage instanceof PdfStream))) 
            	{
            		PdfStream stream = (PdfStream)oInlineImage;
            		PdfViewerImageAttributues pdfImageAttributes = new PdfViewerImageAttributues(stream, this, true);
					int[] filters = pdfImageAttributes.filterCodes;
					PdfViewerImage image;
					if (filters[(filters.length - 1)] == 6) {
						image = new PdfViewerImageTypeDCT(pdfImageAttributes);
					} else if (filters[(filters.length - 1)] == 7) {
						image = new PdfViewerImageTypeCCITT(pdfImageAttributes);
					} else {
						image = new PdfViewerImageType1(pdfImageAttributes);
					}
					type3Font.addType3CharInlineImage(this.type3CharCode, image);
					if (image.attributes.imageMask) {
						Color color = new Color(brush.fillColor.getRed(), 
                                                brush.fillColor.getGreen(), 
                                                brush.fillColor.getBlue(), 
                                                brush.fillColor.getAlpha());
						sendToViewer(new Object[] { 
								new Integer(OperatorInstructions.StoreImageMaskColor), 
								color });
					}
					sendToViewer(image);
            	}

            }
        } 
        else {
        	PdfObject oInlineImage = tokenizer.getInlineImageObject();
            if ((oInlineImage != null) && ((oInlineImage instanceof PdfStream))) 
            {
            	processImage((PdfStream)oInlineImage, true);
            }
        }
    }

    private void invokeXObject() throws IOException, PdfException {
    	// The resource lookup must find an owner; a null owner throws. The name keeps its slash
    	// until the lookups, which strip it.
    	String name = popOperand();
    	PdfDict resources = findResourceOwner(new PdfName("XObject"), new PdfName(name.substring(1)));
    	Map resourceMap = resources.entries;
    	Object oXObject = null;
    	Object referenceObject = null;
    	if ((referenceObject = resourceMap.get(new PdfName("XObject"))) != null) 
    	{
			if ((referenceObject instanceof PdfDict)) 
			{
				PdfDict xObjects = (PdfDict)referenceObject;
				oXObject = xObjects.entries.get(new PdfName(name.substring(1)));
			} 
			else if ((referenceObject instanceof PdfIndirectReference)) 
			{
				PdfDict xObjects = (PdfDict)this.page.document.reader.resolve((PdfIndirectReference)referenceObject);
				oXObject = xObjects.getValue(new PdfName(name.substring(1)));
			}
			// Only XObjects referenced indirectly are drawn. A form's resources are pushed before
			// its content is handed to the tokenizer, and the push flag goes along.
			if ((oXObject instanceof PdfIndirectReference)) {
				boolean resourcesPushed = false;
				try {
					PdfStream xobjectstream = (PdfStream)this.page.document.reader.resolve((PdfIndirectReference)oXObject);
					PdfDict xobjectdict = xobjectstream.dictionary;
					PdfName subType = (PdfName)xobjectdict.entries.get(new PdfName("Subtype"));
					if (subType.getName().equalsIgnoreCase("/Form")) {
						PdfObject res = null;
						if ((res = resolveObject(xobjectdict.getValue(new PdfName("Resources")))) != null) {
							if ((res instanceof PdfDict)) {
								resourcesPushed = true;
								this.resourceStack.push(res);
							}
						}
						applyFilters(xobjectstream);
						PdfObject bBox;
						ByteBuffer buf = xobjectstream.buffer;
						PdfObject matrix = resolveObject(xobjectdict.getValue(new PdfName("Matrix")));
						bBox = resolveObject(xobjectdict.getValue(new PdfName("BBox")));
						tokenizer.processFormContent(buf, matrix, bBox, resourcesPushed);
					} else if (subType.getName().equalsIgnoreCase("/Image")) {
						processImage(xobjectstream, false);
					}
				} catch(Exception e) {
					// as in drawXObject: a failed form takes its resources off again
					if (resourcesPushed)
						this.resourceStack.pop();
					throw new PdfException(PdfMessages.getString("Image_processing_exception"));
				}
			}
    	}
	}

    /**
     * Character spacing is added to every glyph advance in showText and, when advancing, in
     * writeType3Glyphs.
     */
    private void setCharSpacing() {
		charSpacing = Float.parseFloat(popOperand());
    }

    private void setHorizontalScaling(){
    	// A percentage operand, so 50 becomes 0.5; SCALE_FONT carries the matching scale.
    	horizontalScale = Float.parseFloat(popOperand());
        horizontalScale/=100;
      
    	sendToViewer(new Object[] { 
				new Integer(OperatorInstructions.SCALE_FONT), 
				AffineTransform.getScaleInstance(
						horizontalScale, 
						1.0d) });
    }

    private void moveToNextLine() {
    	// Moves by (0, leading) between the restore and store codes of the last-Td state.
    	AffineTransform m = 
    		  AffineTransform.getTranslateInstance(0, leading);
        sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastTd_GState));
		sendToViewer(m);
		sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));
        sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
    }

    private void moveToNextLineAlt() {
    	AffineTransform m = 
    	AffineTransform.getTranslateInstance(0, leading);
        sendToViewer(new Integer(OperatorInstructions.RESTORE_GraphicsTransform_From_LastTd_GState));
		sendToViewer(m);
		sendToViewer(new Integer(OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState));
        sendToViewer(new Integer(OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix));
    }
   
    private void setWordSpacing() {
        // Word spacing is added only to the advance of a space character.
        wordSpacing = Float.parseFloat(popOperand());
    }
    
    private void setTextLeading() {
        // Stored as given; a positive value moves down in the flipped space.
        leading = Float.parseFloat(popOperand());
    }

    private void clearOperandStack() {
    	operandStack.clear();
    }

    private void popResources() {
        // Removes the innermost resource dictionary, or does nothing when the stack is empty.
        if (!this.resourceStack.isEmpty()) {
            this.resourceStack.pop();
        }
    }
    
    private void popResourcesIfPresent() {
    	if(resourceStack.size()>0){resourceStack.pop();}
    }

    private void pushNamedObject() throws IOException, PdfException{
        String namedObject = popOperand();
        // Looks the key up in resourceTable, following indirect references. An unknown key gives
        // null and pushes nothing.
        PdfObject dict = (PdfObject)this.resourceTable.get(namedObject);
        while ((dict instanceof PdfIndirectReference)) {
        	dict = resolveObject(dict);
        }
        if (dict != null) {
            this.resourceStack.push(dict);
        }
    }

    private void setDashPattern(String dashPattern, String dashPhase) {
    	int zeroCount=0;
    	// "[3 2]" gives dashes 3 and 2. "[0 0]" gives a solid line. "[]" parses to one 0 entry, so
    	// it also gives a solid line and clears the stored array string.
    	float[] _dashes = parseFloatArray(dashPattern);
    	for (int idx=0; idx<_dashes.length; idx++) {
    		if (_dashes[idx] == 0) {
    			zeroCount++;
    		}
    	}
    	if (_dashes.length > 0) {
    		if (zeroCount != _dashes.length) {
    			pen.dashArray = _dashes;
    		} else {
    			pen.dashArray = null;
    			dashArrayOperand = null;
    		}
    	}else {
    		pen.dashArray = null;
    		dashPhaseOperand = null;
    		dashArrayOperand = null;
    	}
    	// A null phase means 0; otherwise the phase string must parse as a double.
    	if (dashPhase != null) {
    		pen.dashPhase = Double.parseDouble( dashPhase);
    	} else {
    		pen.dashPhase = 0.0d;
    	}
    }

    private void flattenPath(double flatness) {
        PathIterator pathIterator;
        // The flattened path replaces currentPath.
        pathIterator = currentPath.getPathIterator(null, flatness);
        currentPath = new GeneralPath();
        currentPath.append(pathIterator, true);
    }
    
    private void pushOperand(String operand) {
        // Operands are pushed as strings and parsed only by the operator that uses them.
        operandStack.push(operand);
    }

    private String popOperand() {
        // Returns the most recent operand and throws EmptyStackException when none is left.
        return (String) operandStack.pop();
    }
    
    private PdfViewerFont loadFont(String resourceName,float fontSize) throws IOException,PdfException {
        String resName = null;
        PdfViewerFont font = null;
        PdfDict parentDict = null;
        PdfObject fontObj = null;
        Object referenceObj = null;
        resName = resourceName;
        PdfObject fontEntry = null;
       
        // The page's Font dictionary is resolved once and cached in fontDict.
        if (this.fontDict == null) {
            if ((fontEntry = new PdfDict(this.resourceMap).getValue(new PdfName("Font"))) != null)
            {
                this.fontDict = ((PdfDict)resolveObject(fontEntry));
            }
        }
        // The cached dictionary is used only when no nested resources are active. Otherwise the
        // innermost owner of the name is searched, and a missing owner or Font entry gives null.
        if (this.fontDict == null || !this.resourceStack.isEmpty()) 
        {
            if ((parentDict = findResourceOwner(new PdfName("Font"), new PdfName(resName.substring(1)))) == null) 
            {
                return null;
            }
            if ((fontEntry = parentDict.getValue(new PdfName("Font"))) == null) 
            {
                return null;
            }
            parentDict = (PdfDict)resolveObject(fontEntry);
            if (parentDict == null) {
                return null;
            }
        }
        else
        {parentDict = this.fontDict;}
  
        referenceObj = parentDict.getValue(new PdfName(resName.substring(1)));
        if (referenceObj == null) {
          return null;
        }
        fontObj = (PdfObject)referenceObj;
        // The document's font cache is keyed by the font object, so the same reference reuses one
        // loaded font across pages and operators.
        font = document.fontCache.getFont(fontObj);
        if (font == null) {
          PdfViewerFontCreator fontCreator = new PdfViewerFontCreator(resName, fontSize, (PdfObject)referenceObj, this.page);
          font = fontCreator.loadFont();
          cacheFont((PdfObject)referenceObj, font);
        }
        else
        {
        	
        	if(font.hasProcessorFont())
        	{
        		PdfViewerFontProcessorFont processorFont = font.processorFont;
        		try
        		{

        			if(processorFont!= null)
        			{
        				// A cached processor font is resized to the requested size. If resizing
        				// fails, a new font is created and cached in its place.
        				if(processorFont.getFontSize()!= fontSize)
        				{
        					processorFont.setFontSize(fontSize);
        				}
        			}
        		}
        		catch(PdfViewerFontProcessorException e)
        		{
        			font = null;
        		}
        	}
        	if(font!= null)
        	{
        		return font;
        	}
        	PdfViewerFontCreator fontCreator = new PdfViewerFontCreator(
        			resName, 
        			fontSize, 
        			(PdfObject)referenceObj, 
        			this.page);
        	font = fontCreator.loadFont();
        	cacheFont((PdfObject)referenceObj, font);
        }

        return font;
    }
    private void cacheFont(PdfObject fontObject,PdfViewerFont fontToCache) {
        document.fontCache.addFont(fontObject, fontToCache);
        
    }
    private PdfViewerFont getCachedFont(PdfObject fontObject){
        return document.fontCache.getFont(fontObject);
    }

	
	/*******************************
	 * TEXT OPERATORS / OPERATIONS *
	 *******************************/
	
	private String parseTextOperand(String txtOp) throws PdfException {

		// Parses a text operand into the string to draw. For an array it also fills adjustments
		// with the numbers between strings.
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

		// The operand must not be empty. Its first character selects array, literal or hex
		// handling.
		if (txt.charAt(0) == '[') {
			for (start = 0; start < txt.length(); start++) {
				if (txt.charAt(start) == '(' || txt.charAt(start) == '<') {
					break;
				}
			}
			txt = txtOp;
			// A number before the first string is read as following an empty string, so that it
			// still moves the text.
			if (txt.substring(1, start).trim().length() > 0) {
				txt = "[()" + txt.substring(1);
			}
			// parsing always starts right after the opening bracket
			start = 1;
			end = txt.length() - 1;

			// Trace for "[(AB) -250 (C)]": the text is "ABC" and the list grows [10] → [10,0,0] →
			// [10,0,-250] → [10,0,-250,0]. That gives adjustments [10,0,-250,0,0], so B's advance
			// takes the -250.
			while (start < end) {
				if (txt.charAt(start) == '(') {
					strLvl++;
					opStr = true;
					// Nested parentheses are kept as literal characters and count toward the
					// characters of the current string.
					if (strLvl > 1) {
						currStr = currStr + txt.charAt(start);
						chgOfTxtSpacing++;
					}
					start++;
				} else if (txt.charAt(start) == '\\') {
					start++;
					// Named escapes map to control characters. Digits start an octal escape. Any
					// other escaped character, such as a parenthesis or backslash, is kept as
					// itself.
					if (txt.charAt(start) == 'f')
						currStr = currStr + '\f';
					else if (txt.charAt(start) == 'b')
						currStr += '\b';
					else if (txt.charAt(start) == 'r')
						currStr = currStr + '\r';
					else if (txt.charAt(start) == 'n')
						currStr = currStr + '\n';
					else if (txt.charAt(start) == 't')
						currStr = currStr + '\t';
					else if (Character.isDigit(txt.charAt(start))) {
						// try to include 3 chars
						int i = start + 1;
						// Reads at most three octal digits, so "\101" gives code 65 and "\1012"
						// gives 65 followed by '2'.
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
						// An empty string becomes the marker character U+FFFF, which showText
						// reads as a pure move by its adjustment.
						if (strToAppend.equals("")) {
							strToAppend = String.valueOf('\uffff');
						}
						chgOfTxtSpacing = strToAppend.length();
						strToPrint = strToPrint + strToAppend;
						currTxt = "";
						currStr = "";
						opStr = false;
						// One zero is added per decoded character. The number that follows then
						// replaces the last zero, so it belongs to the string's last character.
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
							}
							chgOfTxtSpacing = 0;
						}
					} else {
						currStr = currStr + txt.charAt(start - 1);
						chgOfTxtSpacing++;
					}
				} else if (txt.charAt(start) == '<' && !opStr) {
					// Hex strings inside the array are decoded without resetting adjustments, and
					// the number after them is attached the same way.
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

			// Characters of a final string with no number after it get zero entries.
			if (chgOfTxtSpacing > 0) {
				for (int i = 0; i < chgOfTxtSpacing; i++) {
					txtSpacingsList.add(new Float(0.0f));
				}
			}

			end = txtSpacingsList.size();
			// One spare slot at the end keeps the i+1 index within range for every character.
			adjustments = new float[end + 1];
			for (start = 0; start < end; start++) {
				adjustments[start] = ((Float) txtSpacingsList.get(start)).floatValue();
			}
			absoluteText = strToPrint;
		} else if (txt.charAt(0) == '(') {
			// Single strings get a fresh zero adjustments array of length + 1 from
			// extractLiteralText or decodeHexString.
			absoluteText = extractLiteralText(txt, true);
		} else if (txt.charAt(0) == '<') {
			absoluteText = decodeHexString(txt, true);
		} else {
			absoluteText = "";
		}
		return absoluteText;
	}
	
	/**
	 * The same array parsing as the array branch of parseTextOperand, without the leading-number
	 * prefix and without the tab escape. When no number follows a string, a zero is inserted
	 * before the last entry.
	 */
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
				else if (txt.charAt(start) == 'r')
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
		
		// Type 0 fonts with a CMap decode the bytes between the delimiters through that CMap.
		// Other fonts just drop the first and last characters.
		if (currentFont.usesCMap && currentFont.fontType == 4) {
			if (currentFont.isTwoByte()) {
				string = ((PdfViewerFontType0) currentFont).decodeTwoByte(txt.substring(1, txt.length() - 1), false);
			} else {
				string = ((PdfViewerFontType0) currentFont).decodeOneByte(txt.substring(1, txt.length() - 1), false);
			}
		} else {
			string = txt.substring(1, txt.length() - 1);
		}
		
		// When asked, adjustments is reset to zeros, one longer than the decoded string.
		if (addAdjustments) {
			adjustments = new float[string.length() + 1];
		}
		return string;
	}
	
	private String decodeHexString(String txt, boolean addAdjustments) throws PdfException {
		
		String str = null, string = null;
		
		// Whitespace is removed first, so "<41 42>" becomes "<4142>" before decoding.
		StringBuffer newStr = new StringBuffer();
		for (int i = 0; i < txt.length(); i++) {
			char chr = txt.charAt(i);
			if (chr == ' ' || chr == '\t' || chr == '\n' || chr == '\r')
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
			// Each pair of hex digits becomes one char. A lone final digit is padded with 0, so
			// "<414>" gives codes 0x41 and 0x40.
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
		
		// The name is cut at the first comma or dash, then a subset prefix up to '+' is removed,
		// then spaces are removed. For example, "ABCDEF+Foo-Bold" becomes "Foo". A name matching
		// no family gets the first table.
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
			newFontWidths = new int[PdfViewerFontType1.timesRomanWidths.length];
			for (int i = 0; i < newFontWidths.length; i++) {
				newFontWidths[i] = PdfViewerFontType1.timesRomanWidths[i];
			}
		} else if ((searchStr.equalsIgnoreCase("CourierNewPS") || searchStr.equalsIgnoreCase("CourierNewPSMT")
				|| searchStr.equalsIgnoreCase("Courier") || searchStr.equalsIgnoreCase("CourierNew"))) {
			// Fixed-pitch names get 315 entries that are all 600.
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
		
		// Builds one content chunk that runs every glyph program of the string, then inserts it at
		// the front of the tokenizer. Empty text queues nothing.
		if (text.equals("")) {
			return;
		}
		float print_x = 0f, print_y = 0f, tempWidth = 0f, dx;

		PdfViewerFontType3 font = (PdfViewerFontType3) currentFont;
		int i, cpos;
		String typeFontMatrix = "", prepFontMatrix = "";

		PdfViewerFontType3 font1 = (PdfViewerFontType3) currentFont;

		// A six-entry font matrix is written as a cm operator. Otherwise the identity "1 0 0 1 0 0
		// cm" is used.
		if (font1.fontMatrix != null && font1.fontMatrix.length == 6) {
			for (i = 0; i < font1.fontMatrix.length; i++) {
				typeFontMatrix = typeFontMatrix + String.valueOf(font1.fontMatrix[i]) + " ";
			}
			typeFontMatrix += "cm";
		} else {
			typeFontMatrix = "1 0 0 1 0 0 cm";
		}
		byte[] typeFontMatrixBytes = typeFontMatrix.getBytes();

		// Spacing only counts when advanceText is true; otherwise each glyph advances by its width
		// alone.
		float char_space = 0, word_space = 0;
		if (advanceText) {
			char_space = charSpacing;
			word_space = wordSpacing;
		}
		textAdvance = 0.0f;

		String beforeBuf = "DoBeforeType3Operations";
		int beforeLen = beforeBuf.length();
		byte[] beforeBytes = beforeBuf.getBytes();

		String charCodeOpBuf = "Type3CharCode";
		int charCodeOpLen = charCodeOpBuf.length();
		byte[] charCodeOpBytes = charCodeOpBuf.getBytes();

		String flippedBuf = "-1 0 0 -1 0 0 cm";
		int flippedLen = flippedBuf.length();
		byte[] flippedBytes = flippedBuf.getBytes();

		byte[] fontMatrixBytes;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// The chunk starts with " DoBeforeType3Operations q". A flipped font adds "-1 0 0 -1 0 0
		// cm", and then the font matrix follows.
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
		// Each glyph program runs inside "q size 0 0 size 0 0 cm ... Q". For size 10 that prefix
		// is "10.0 0 0 10.0 0 0 cm".
		prepFontMatrix = String.valueOf(fSize) + " " + "0 0 " + String.valueOf(fSize) + " 0 0 cm";
		fontMatrixBytes = prepFontMatrix.getBytes();

		int chunkNo = 0;
		char currTxt = 0;
		for (i = 0; i < text.length(); i++) {
			currTxt = text.charAt(i);
			// Each glyph is introduced by its decimal code, for example "65 Type3CharCode".
			byte[] temp = String.valueOf((int) currTxt).getBytes();
			// Type3CharCode
			byteStream.write(temp, 0, temp.length);
			byteStream.write(32);
			byteStream.write(charCodeOpBytes, 0, charCodeOpLen);
			byteStream.write(32);

			byteStream.write(113); // Save current gState
			byteStream.write(32);
			byteStream.write(fontMatrixBytes, 0, fontMatrixBytes.length);
			byteStream.write(32);
			byte[] charProc = renderMode != 3 ? font.getCharProc(currTxt) : new byte[0]; // render mode 3 draws nothing
			byteStream.write(charProc, 0, charProc.length);
			byteStream.write(32);
			byteStream.write(81); // Restore to previous gState

			int adjustHeight = 0;
			String advanceOp = "";

			float adjust = 0;
			// The adjustment for character i is adjustments[i + 1], read only when advancing and
			// when the array has room for every character.
			if (advanceText && text.length() < adjustments.length) {
				adjust = adjustments[chunkNo + 1];
			}

			// Character codes below firstChar, or beyond the widths table, use missingWidth.
			cpos = currTxt - font.firstChar;
			if (currentFont.widths != null && cpos >= 0 && cpos < currentFont.widths.length) {
				tempWidth = currentFont.widths[cpos];
			} else {
				tempWidth = currentFont.missingWidth;
			}

			if (fontFlipped) {
				// dx = fontSize * (width - adjust / widthUnits) + charSpace * 1000 / widthUnits.
				// For example, size 10, width 0.6, no adjustment and no spacing gives 6.0. A
				// flipped font negates the size term.
				dx = (-fontSize) * (tempWidth - adjust / font.widthUnits) + (char_space * 1000 / font.widthUnits);
			} else {
				dx = (fontSize) * (tempWidth - adjust / font.widthUnits) + (char_space * 1000 / font.widthUnits);
			}

			if (text.charAt(i) == ' ') {
				dx += (word_space * 1000) / font.widthUnits;
			}

			// The advance is scaled horizontally and added to textAdvance, then written as a
			// translation after the glyph's Q.
			dx = dx * horizontalScale;
			textAdvance += dx;
			advanceOp = " 1 0 0 1 " + String.valueOf(dx) + " " + String.valueOf(adjustHeight) + " cm ";
			
			byte[] advanceByte = advanceOp.getBytes();

			byteStream.write(advanceByte, 0, advanceByte.length);
			chunkNo++;
		}
		
		// The total advance and the first font matrix entry are written as operands for
		// StoreTextWidthAfterType3Text, followed by the Q that closes the chunk's opening q.
		String storeOp = String.valueOf(textAdvance) + " " + String.valueOf(font.fontMatrix[0]) + " "
				+ "StoreTextWidthAfterType3Text";
		byte[] storeWidth = storeOp.getBytes();
		byteStream.write(storeWidth, 0, storeWidth.length);
		byteStream.write(32);
		byteStream.write(81);
		byteStream.write(32);

		// The font's resources are pushed now and popped by the PopMiscResourceStack token placed
		// near the end of the chunk. Since the chunk is inserted at the front, the glyph programs
		// run with those resources on top.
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
		tokenizer.insertContent(byteStream.toByteArray(), 0);

	}
	
	private void beginTextGroup() {
		
		// Same as the glyph group start case in run.
		type3CharCode = -1;
		charProcImageIndex = 0;
		if (charProcDepth == 0) {
			sendToViewer(new Integer(OperatorInstructions.Store_All_Transform_Variables_Before_Type3_Rendering));
		}
		charProcDepth++;
	}
	
	private void endTextGroup() {
		
		// Same as the glyph group end case in run.
		charProcDepth--;
		if (charProcDepth == 0) {
			sendToViewer(new Integer(OperatorInstructions.Restore_All_Transform_Variables_After_Type3_Rendering));
		}
		type3CharCode = -1;
		charProcImageIndex = 0;
	}
	
	private void readCurrentCode() {
		
		// Parses the glyph code operand and restarts the per-glyph image index.
		String byteCodeStr = popOperand();
		String byteCode = byteCodeStr;
		type3CharCode = Integer.parseInt(byteCode);
		charProcImageIndex = 0;
	}



    private void showText(String text, String operator) throws PdfException
    {
        // Draws each character and sends its advance as a translation. Empty text sends nothing.
        if (text.equals(""))
            return;
        float charWidth = 0;
        float totalAdjustments = 0;
        float adjustmentX = 0;
        String token = text;
        int firstChar = currentFont.firstChar;
        // The spacing values are copied once, before any glyph is drawn.
        float oldWordSpacing = wordSpacing;
        float oldCharSpacing = charSpacing;
        // A translation still pending from an earlier string is applied once before the first
        // glyph, except for the "'" operator. textAdvance is then reset so that it sums only this
        // string's advances.
        if (moveBeforeText && !operator.equals("'"))
        {
            if (currentFont.encodingType == 5)
                sendToViewer(AffineTransform.getTranslateInstance(0.0,
                        textAdvance));
            else
                sendToViewer(AffineTransform.getTranslateInstance(textAdvance,
                        0.0));
            
            moveBeforeText = false;
        }
        
        // textAdvance is restarted after any pending translation, so it sums only this string's
        // advances.
        textAdvance = 0;
        for (int i = 0; i < token.length(); i++)
        {
            float charAdjustment = 0;
            String currentCharInString = String.valueOf(token.charAt(i));
            String charInString1 = String.valueOf(token.charAt(i));
            if (token.charAt(i) == '\uffff') // adjustment marker found
            {
                if (token.length() < adjustments.length)
                    charAdjustment = adjustments[i + 1];
                // The marker draws nothing and only moves. An adjustment of -100 at size 10 gives
                // 100 / 1000 * 10 = 1.0, scaled horizontally and added to textAdvance.
                if (fontFlipped)
                    adjustmentX = (0 - charAdjustment) / 1000 * -fontSize;
                else
                    adjustmentX = (0 - charAdjustment) / 1000 * fontSize;
                
                if (horizontalScale != 0)
                    adjustmentX *= horizontalScale;
                
                if (currentFont.encodingType == 5)
                    sendToViewer(AffineTransform.getTranslateInstance(0.0,
                            adjustmentX));
                else
                    sendToViewer(AffineTransform.getTranslateInstance(
                            adjustmentX, 0.0));
                textAdvance += adjustmentX;
                continue;
            }
            else
            {
                if (token.length() < adjustments.length)
                    charAdjustment = adjustments[i + 1];
            }
            
            int codePoint = charInString1.charAt(0);
            // Type 0 fonts index widths by the char value itself. A Integer.MIN_VALUE entry, or a
            // code beyond the table, means the default width.
            if (currentFont.fontType == 4)
            {
                char c = token.charAt(i);
                if ((currentFont.widths != null)
                        && (c >= 0 && c < currentFont.widths.length))
                {
                    charWidth = currentFont.widths[(int) c];
                    if (charWidth == Integer.MIN_VALUE)
                        charWidth = currentFont.defaultWidth; //default width
                }
                else
                    charWidth = currentFont.defaultWidth; //Default Width
            }
            else if ((currentFont.fontType == 1)
                    && !currentFont.symbolic
                    && !currentFont.baseFontName.equalsIgnoreCase("ZapfDingbats")
                    && !currentFont.baseFontName.equalsIgnoreCase("Symbol")
                    && ((currentFont.firstChar == 32) && (currentFont.widths.length == 315)))
            {
                // Type 1 fonts with a 315-entry table starting at 32 ask the standard width first.
                // A result of -1 falls back to widths[code - firstChar], then to missingWidth.
                int wd = ((PdfViewerFontType1) currentFont).getStandardWidth(token.charAt(i));
                if (wd != -1)
                    charWidth = wd;
                else
                {

                    if (codePoint < 0)
                    {
                        codePoint = 129 - (Math.abs(codePoint))
                                + 127;
                    }
                    
                    int index = codePoint - firstChar;
                    if ((currentFont.widths != null)
                            && (index >= 0 && index < currentFont.widths.length))
                        charWidth = currentFont.widths[index];
                    
                    else
                        charWidth = currentFont.missingWidth;
                }
            }
            else
            {
                if (codePoint < 0)
                {
                    codePoint = 129 - (Math.abs(codePoint))
                            + 127;
                }
                
                int index = codePoint - firstChar;
                if ((currentFont.widths != null)
                        && (index >= 0 && index < currentFont.widths.length))
                    charWidth = currentFont.widths[index];
                else
                    charWidth = currentFont.missingWidth;
            }
            // Advance per glyph, in text space. For example, width 500, no adjustment, fontSize 12
            // and charSpacing 0.5 give 500 / 1000 * 12 + 0.5 = 6.5. A horizontalScale of 0.8 then
            // gives 5.2.
            if (fontFlipped)
                adjustmentX = ((charWidth - charAdjustment) / 1000) * -fontSize
                        + oldCharSpacing;
            else
                adjustmentX = ((charWidth - charAdjustment) / 1000) * fontSize
                        + oldCharSpacing;
            
            if (currentCharInString.equals(" "))
                adjustmentX += oldWordSpacing;
            
            if (horizontalScale != 0)
                adjustmentX *= horizontalScale;
            
            // render mode 3 draws nothing
            if (renderMode != 3)
            {
                // An AWT font draws through drawText, a processor font through drawTextAsPath.
                // With neither, nothing is drawn but the advance is still sent.
                if (awtFont != null) {
					drawText(currentCharInString, brush, charWidth);
				} else if (fontProcessorFont != null) // font-processor font
				{
					drawTextAsPath(currentCharInString, brush);
				}
            }
            
            // For encodingType 5 the advance is sent along y; otherwise along x.
            if (currentFont.encodingType == 5)
                sendToViewer(AffineTransform.getTranslateInstance(0.0,
                        adjustmentX));
            else
                sendToViewer(AffineTransform.getTranslateInstance(adjustmentX,
                        0.0));
            textAdvance += adjustmentX;
        }
        
    }


    private void drawText(String text, PdfBrush brush, float charWidth) throws PdfException {
		float adjustmentY = 0;
		// A flipped font gets its own transform change around the glyph, closed by
		// RESTORE_TRANSFORM at the end.
		if (fontFlipped) {
			sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM));
			sendToViewer(new Integer(OperatorInstructions.GET_TRANSFORM_MAKE_FIRST_N_THIRDELEMENT_NEGATIVE_AND_TRANSFORM));
		}
		float drawY = adjustmentY + textRise;
		// The brush and pen are cloned after the dash is re-applied, so later changes do not reach
		// the queued text.
		PdfBrush textBrush = (PdfBrush) brush.clone();
		if (dashArrayOperand != null) {
			setDashPattern(dashArrayOperand, dashPhaseOperand);
		}
		PdfPen textPen = (PdfPen) pen.clone();
		Object decoded = new String();
		decoded = currentFont.decodeText(text);
		StringBuffer s1 = new StringBuffer();
		String str = new String((String) decoded);
		// For one font family picked by name prefix, each char is moved into the 0xF000 range.
		// Codes above 0xFF first become 0x97, so 'A' (0x41) becomes 0xF041.
		if (awtFont.getFamily().startsWith("Wingdings"))
        {
            for (int k = 0; k < str.length(); k++){
                char d = str.charAt(k);
                if ((int) d > 0x00FF)
                    d = 0x0097;
                s1.append((char) (((int) d) | 0xF000));
            }
			String sz1 = s1.toString();
			str = new String(sz1);
		}
		String fontName = currentFont.fontName;
		int byteCount = currentFont.byteCount;
		int fontType = currentFont.fontType;
		// The text sits at y = -textRise, because adjustmentY is always 0.
		PdfViewerText viewerText = new PdfViewerText(str, fontName, fontType, byteCount, fontSize, textBrush, textPen, new Point2D.Float(0.0F, -drawY), renderMode);
		sendToViewer(viewerText);
		if (fontFlipped) {
			sendToViewer(new Integer(OperatorInstructions.RESTORE_TRANSFORM));
		}
    }


    private void drawTextAsPath(String text, PdfBrush brush) throws PdfException {
		float adjustmentY = 0;
		if (fontFlipped) {
			sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM));
			sendToViewer(new Integer(OperatorInstructions.GET_TRANSFORM_MAKE_FIRST_N_THIRDELEMENT_NEGATIVE_AND_TRANSFORM));
		}
		float drawY = adjustmentY + textRise;
		PdfBrush textBrush = (PdfBrush) brush.clone();
		if (dashArrayOperand != null) {
			setDashPattern(dashArrayOperand, dashPhaseOperand);
		}
		PdfPen textPen = (PdfPen) pen.clone();
		Shape pathShape = null;
		// Glyph shapes are requested at no less than size 50: fontSize 12 asks for 50 and fontSize
		// 72 for 72. The real fontSize is sent alongside the shape.
		double font_size = 50;
		if (fontSize > 50)
			font_size = fontSize;
		double ascent;
		double descent;
		double unitsPerEm = currentFont.processorFont.getUnits_per_em();
		ascent = currentFont.processorFont.getAscent();
		descent = currentFont.processorFont.getDescent();
		boolean fontNotInstalledInJVM = false;
		if (text.length() == 1) //single char
		{
			try {
				fontProcessorFont.setFontSize(font_size);
				if (currentFont.fontType == 4)
				{
					// Code 0 in a Type 0 font gives a path holding only a closed move to its
					// width, scaled by font_size / unitsPerEm.
					if (text.charAt(0) == 0)
					{
						float width = currentFont.defaultWidth;
						char c = text.charAt(0);
						if ((currentFont.widths != null)
								&& (c < currentFont.widths.length))
						{
							width = currentFont.widths[(int) c];
							if (width == Integer.MIN_VALUE)
								width = currentFont.defaultWidth; //default width
						}
						GeneralPath gp = new GeneralPath();
						gp.moveTo((float) (width / unitsPerEm * font_size), 0);
						gp.closePath();
						pathShape = gp;
					}
					else {
                        if (currentFont instanceof PdfViewerFontType0) {
                            // Type 0 fonts map the char through CIDToGID before the glyph index
                            // lookup.
                            String gidText = ((PdfViewerFontType0) currentFont).getCIDToGIDMappedText(text);
                            pathShape = fontProcessorFont.getShapeForGlyphIndex(font_size, gidText.charAt(0), false);
                        } else
							pathShape = fontProcessorFont.getShapeForGlyphIndex(font_size, text.charAt(0), false);
					}
				}
				else if (((currentFont.encodingType == 1
						|| currentFont.encodingType == 2
						|| currentFont.hasDifferences) && !currentFont.embedded)) {
					String[] font_name_char_array = currentFont.getGlyphNames(text);
					pathShape = fontProcessorFont
							.getShapeForStringArray(font_size,
									font_name_char_array,
									false, true);
				}
				else if (((currentFont.encodingType == 1
						|| currentFont.encodingType == 2
						|| currentFont.hasDifferences) && currentFont.embedded)
						&& (currentFont.hasDifferences)) {
					String[] font_name_char_array = currentFont.getDifferenceGlyphNames(text);
					pathShape = fontProcessorFont
							.getShapeForStringArray(font_size,
									font_name_char_array,
									false, true);
				} else if (currentFont.fontType == 2 && currentFont.embedded) {
					// Through a Unicode charmap a code is looked up by the Unicode value of its
					// glyph name in the encoding (WinAnsi 0x80 is the Euro sign, U+20AC).
					pathShape = fontProcessorFont.getShapeForChar(font_size,
							((PdfViewerFontTrueType) currentFont).unicodeCmap ? currentFont.decodeText(text).charAt(0) : text.charAt(0), false);

					// A TrueType glyph that is missing, and not a space, is retried with encoding
					// NONE. If the retry's bounds equal those of .notdef, it counts as missing and
					// the original encoding is restored.
					if ((pathShape == null)

							&& (text.charAt(0) != ' ')
							&& (fontProcessorFont
							.getEncoding() != FT_Encoding.FT_ENCODING_NONE)) {
						Shape notdefShape;
						int old_encoding = fontProcessorFont.getEncoding();
						//set the font encoding to FT_ENCODING_NONE
						reloadFont(FT_Encoding.FT_ENCODING_NONE);
						pathShape = fontProcessorFont.getShapeForChar(
								font_size, text.charAt(0),
								false);
						if (pathShape != null) {
							// a glyph equal to '.notdef' counts as missing
							notdefShape = fontProcessorFont.getShapeForGlyphName(
									font_size, ".notdef",
									false);
							if (notdefShape != null && notdefShape.getBounds().equals(
									pathShape.getBounds())) {
								pathShape = null;
								//reload back with the encoding which was set originally from the font
								reloadFont(old_encoding);
							}
						} else //reload back with the encoding which was set originally from the font
							reloadFont(old_encoding);
					}
				} else if (currentFont.fontType == 1
						&& currentFont.embedded) {
					if (currentFont.encodingType == 1
							|| currentFont.encodingType == 2) {
						String[] font_name_char_array = currentFont.getGlyphNames(text);
						pathShape = fontProcessorFont
								.getShapeForStringArray(font_size,
										font_name_char_array,
										false, true);
					} else {
						pathShape = fontProcessorFont.getShapeForChar(
								font_size, text.charAt(0),
								false);
					}
				} else
					pathShape = fontProcessorFont.getShapeForChar(font_size,
							text.charAt(0), false);

			} catch (UnsatisfiedLinkError e) {
				// A missing native library or a processor error switches to the AWT fallback below
				// instead of failing.
				fontNotInstalledInJVM = true;
			} catch (PdfViewerFontProcessorException e) {
				fontNotInstalledInJVM = true;
			}
		} else //string as operand
		{
			try {
				fontProcessorFont.setFontSize(font_size);
				if (currentFont.fontType == 4)
				{
					// Multi-character Type 0 text is spaced by the first width entry, scaled by
					// font_size / unitsPerEm.
					float glyphWidth = currentFont.defaultWidth;
					//check the first glyph for its width
					int firstGlyph = 0;
					if ((currentFont.widths != null)
							&& (firstGlyph < currentFont.widths.length))
						glyphWidth = currentFont.widths[0];

					float spacing = (float) (glyphWidth / unitsPerEm * font_size);
					if (currentFont instanceof PdfViewerFontType0) {
						String gidText = ((PdfViewerFontType0) currentFont).getCIDToGIDMappedText(text);
						pathShape = fontProcessorFont.getShapeForIdentityH_Text(font_size, gidText, false, false, spacing);
					} else
						pathShape = fontProcessorFont.getShapeForIdentityH_Text(font_size, text, false, false, spacing);
				}
				else if (((currentFont.encodingType == 1
						|| currentFont.encodingType == 2
						|| currentFont.hasDifferences) && !currentFont.embedded)) {
					String[] font_name_char_array = currentFont.getGlyphNames(text);
					pathShape = fontProcessorFont
							.getShapeForStringArray(font_size,
									font_name_char_array,
									false, true);
				}
				else if (((currentFont.encodingType == 1
						|| currentFont.encodingType == 2
						|| currentFont.hasDifferences) && currentFont.embedded)
						&& (currentFont.hasDifferences)) {
					String[] font_name_char_array = currentFont.getDifferenceGlyphNames(text);
					pathShape = fontProcessorFont
							.getShapeForStringArray(font_size,
									font_name_char_array,
									false, true);
				} else if (currentFont.fontType == 1
						&& currentFont.embedded) {
					if (currentFont.encodingType == 1
							|| currentFont.encodingType == 2) {
						String[] font_name_char_array = currentFont.getGlyphNames(text);
						pathShape = fontProcessorFont
								.getShapeForStringArray(font_size,
										font_name_char_array,
										false, true);
					} else //shape for string as operand
						pathShape = fontProcessorFont.getShapeForText(
								font_size, text,
								false, false);
				} else
					pathShape = fontProcessorFont.getShapeForText(font_size,
							text, false,
							false);
			} catch (UnsatisfiedLinkError e) {
				fontNotInstalledInJVM = true;
			} catch (PdfViewerFontProcessorException e) {
				fontNotInstalledInJVM = true;
			}
		}

		// Path text is sent between the codes STORE_TRANSFORM_to_tempATforFreeTypeOperation and
		// RESTORE_TRANSFORM_from_tempATforFreeTypeOperation. It is shifted by the ascent first, for
		// example 900 / 1000 * 12 = 10.8 upward. With encodingType 5 it is shifted half that along x
		// instead.
		if (pathShape != null) {
			double y = (ascent / unitsPerEm) * fontSize;
			sendToViewer(new Integer(OperatorInstructions.STORE_TRANSFORM_to_tempATforFreeTypeOperation));
			AffineTransform tx = null;
			if (currentFont.encodingType == 5)
				tx = AffineTransform.getTranslateInstance(-(y / 2), adjustmentY);
			else
				tx = AffineTransform.getTranslateInstance(adjustmentY, -y);
			sendToViewer(tx);
			// Horizontal scaling is applied to the shape itself, which must be a GeneralPath for
			// this cast.
			if (horizontalScale != 1) {
				pathShape = ((GeneralPath) pathShape)
						.createTransformedShape(AffineTransform
								.getScaleInstance(horizontalScale, 1));
			}
			String fontName = currentFont.fontName;
			int byteCount = currentFont.byteCount;
			int fontType = currentFont.fontType;
			PdfViewerText viewerText = new PdfViewerText(text, pathShape,
					fontName, fontType, byteCount, fontSize, ascent,
					descent, unitsPerEm, textBrush, textPen,
					new Point2D.Float(0.0F, -drawY), renderMode);
			sendToViewer(viewerText);
			sendToViewer(new Integer(OperatorInstructions.RESTORE_TRANSFORM_from_tempATforFreeTypeOperation));
		}
		if (fontNotInstalledInJVM) {
			// The fallback looks for an installed family matching the PDF font name. Without one
			// it uses a fixed system face, and the AWT font is sent before the text.
			String faceName = findInstalledFontName(fontName);
			if (faceName == null || faceName.trim().equals("")) faceName = "Arial Unicode MS";
			Font awtFont = new Font(faceName, fontStyle, (int) fontSize);
			sendToViewer(awtFont);
			String original = new String();
			original = text;
			StringBuffer s1 = new StringBuffer();
			String str = new String(original);
			if (awtFont.getFamily().startsWith("Wingdings")) {
                for (int k = 0; k < str.length(); k++) {
                    char d = str.charAt(k);
                    // For that font family a few characters are remapped first. Then, as in
                    // drawText, codes above 0xFF become 0x97 and every char is moved into the
                    // 0xF000 range.
                    switch (d) {
                        case '4':
                            d = 'P';
                            break;
                        case '8':
                            d = 'O';
                            break;
                        case 'H':
                            d = '\u00ea';
                            break;
                        case 'l':
                            d = '\u0097';
                            break;
                        case 'n':
                            d = '\u00a2';
                            break;
                        case 'u':
                            d = '\u00ae';
                            break;
                        case 'v':
                            d = '\u00e4';
                            break;
                        case '\u2022':
                            d = '\u0097';
                            break;
                        default:
                            break;
                    }
                    if (d > 0x00FF)
                        d = 0x0097;
                    s1.append((char) (((int) d) | 0xF000));
                }
				String sz1 = s1.toString();
				str = new String(sz1);
			}
			String fontName = currentFont.fontName;
			int byteCount = currentFont.byteCount;
			int fontType = currentFont.fontType;
			PdfViewerText viewerText = new PdfViewerText(str, fontName, fontType, byteCount, fontSize, textBrush, textPen,
					new Point2D.Float(0, -drawY), renderMode);
			sendToViewer(viewerText);
		}
		if (fontFlipped) {
			sendToViewer(new Integer(OperatorInstructions.RESTORE_TRANSFORM));
		}
    }


    private void reloadFont(int encoding) throws PdfException
    {
        // The new font is loaded at the size the current processor font already has.
        double fontSize = currentFont.processorFont.getFontSize();
        fontProcessorFont = null;
        //Reload a new font with the 'encoding' different from that provided by the font
        PdfViewerFontProcessorFont font = null;
        try
        {
            font = loadFont(currentFont.resourceName, fontSize, encoding);
        }
        catch (IOException exception)
        {
            handleError(exception);
        }
        // The old font is disposed only when the new one loaded; otherwise it stays in use
        if (font != null)
        {
            currentFont.processorFont.dispose();
            currentFont.processorFont = font;
        }
        fontProcessorFont = currentFont.processorFont;
    }

    private PdfViewerFontProcessorFont loadFont(String fontRef, double size,
                                  int encoding) throws IOException, PdfException
    {
        PdfDict _fonts = null;
        // Resolves the page's Font dictionary once, as the other loadFont does. The cached
        // dictionary is used only while no nested resources are active.
        if (fontDict == null)
        {
            PdfDict resources;
            resources = new PdfDict(resourceMap);
            PdfObject tempobject;
            if ((tempobject = resources.getValue(new PdfName("Font"))) != null)
            {
                tempobject = resolveObject(tempobject);

                if (tempobject != null)
                    fontDict = (PdfDict) tempobject;
            }
        }
        if ((fontDict != null) && resourceStack.isEmpty())
        {
            _fonts = fontDict;
        }
        else
        {
            PdfDict owner = findResourceOwner(new PdfName("Font"), new PdfName(fontRef
                    .substring(1)));
            if (owner == null)
                return null;
            PdfObject tempobject = owner.getValue(new PdfName("Font"));
            if (tempobject == null)
                return null;

            _fonts = (PdfDict) resolveObject(tempobject);

        }

        if (_fonts == null)
            return null;

        PdfObject temp = _fonts.getValue(new PdfName(fontRef.substring(1)));
        if (temp == null)
            return null;
        PdfObject tFontDict = resolveObject(temp);
        if (tFontDict == null)
            return null;
        if (!(tFontDict instanceof PdfDict))
            return null;
        _fonts = (PdfDict) tFontDict;
        PdfDict fontDescDict = null;
        // For fonts with DescendantFonts, the descriptor of the first descendant is used;
        // otherwise the font's own descriptor.
        PdfArray desFontArray = (PdfArray) resolveObject(_fonts
                .getValue(new PdfName("DescendantFonts")));
        if ((desFontArray != null) && (desFontArray.getList().size() > 0))
        {
            fontDescDict = (PdfDict) resolveObject(((PdfDict) resolveObject((PdfObject) desFontArray
                    .getList().get(0))).getValue(new PdfName("FontDescriptor")));
        }
        else
        {
            fontDescDict = (PdfDict) resolveObject(_fonts
                    .getValue(new PdfName("FontDescriptor")));
        }

        PdfViewerFontProcessorFont tempFont = null;
        // A processor font is created only when the viewer is initialized and the font has
        // embedded bytes. Otherwise, or on a processor error, null is returned.
        if (PdfViewer.initialized)
        {
            byte[] bytes;
            boolean[] boolArray = new boolean[2];
            bytes = getFontFileBytes(fontDescDict, boolArray);
            if (bytes != null)
            {
                try
                {
                    PdfViewerFontProcessorStrategy strategy = createFontStrategy();
                    tempFont = new PdfViewerFontProcessorFont(strategy);
                    tempFont.createFont(currentFont.baseFontName, bytes, size, resolution, resolution, encoding);
                }
                catch (PdfViewerFontProcessorException e)
                {
                    return null;
                }
            }
        }

        return tempFont;
    }
    
    /*
     * Returns the embedded font file bytes, or null. returnBol[0] tells whether
     * the descriptor has a font file entry, returnBol[1] whether the font name
     * carries a subset prefix.
     */
    private byte[] getFontFileBytes(PdfDict descriptor, boolean[] returnBol)
            throws IOException, PdfException
    {
        
        byte[] returnArray = null;
        if (descriptor == null)
        {
            returnBol[0] = false;
            returnBol[1] = false;
            return null;
        }
        ByteBuffer buffer = null;
        // Only the first present entry is tried, in the order FontFile, FontFile2, FontFile3. A
        // failed decompression leaves the result null but still counts as embedded.
        PdfObject ref = (PdfObject) descriptor.entries.get(new PdfName("FontFile"));
        PdfObject ref2 = (PdfObject) descriptor.entries.get(new PdfName("FontFile2"));
        PdfObject ref3 = (PdfObject) descriptor.entries.get(new PdfName("FontFile3"));
        try
        {
            PdfObject tempobject;
            if (ref != null && !(ref instanceof PdfNull))
            {
                tempobject = resolveObject(ref);
                if (tempobject instanceof PdfStream)
                {
                    PdfStream s = (PdfStream) tempobject;
                    PdfFilter.decompress(s);
                    buffer = s.buffer;
                }
            }
            else if (ref2 != null && !(ref2 instanceof PdfNull))
            {
                tempobject = resolveObject(ref2);
                if (tempobject instanceof PdfStream)
                {
                    PdfStream s = (PdfStream) tempobject;
                    PdfFilter.decompress(s);
                    buffer = s.buffer;
                }
            }
            else if (ref3 != null && !(ref3 instanceof PdfNull))
            {
                
                tempobject = resolveObject(ref3);
                if (tempobject instanceof PdfStream)
                {
                    PdfStream s = (PdfStream) tempobject;
                    PdfFilter.decompress(s);
                    buffer = s.buffer;
                }
            }
        }
        catch (PdfException e)
        { // if decompression fails no bytes are returned
            buffer = null;
        }
        
        if (ref == null && ref2 == null && ref3 == null)// if Font not embedded
        {
            returnBol[0] = false;
            returnBol[1] = false;
        }
        else// embedded
        {
            returnBol[0] = true;
            
            PdfName fontname = (PdfName) (resolveObject(descriptor
                    .getValue(new PdfName("FontName"))));
            if (fontname != null)
            {
                String _fontname = fontname.getString();
                String prefix = "";
                int index = _fontname.indexOf('+');
                if (index != -1)
                    prefix = _fontname.substring(0, index);
                // A subset prefix means exactly six characters before '+' that equal their
                // uppercase form. "ABCDEF+Foo" sets it; "abcdef+Foo" and "Foo" do not.
                if ((index == 6) && (prefix.equals(prefix.toUpperCase())))
                    returnBol[1] = true;
                else
                    returnBol[1] = false;
            }
        }
        
        if (buffer != null)
        {
            // The array is sized by capacity but filled only up to the limit, so any extra slots
            // stay zero.
            returnArray = new byte[buffer.capacity()];
            buffer.position(0);
            buffer.get(returnArray, 0, buffer.limit());
        }
        
        return returnArray;
    }
    
    private static PdfViewerFontProcessorStrategy createFontStrategy()
    {
        PdfViewerFontProcessorStrategy strategy;
        
        // Each call creates a new strategy, so every loaded font gets its own.
        strategy = new PdfViewerFreeTypeFont();
        
        return strategy;
    }
    
    private String findInstalledFontName(String fontName)
    {
        String name = "";
        // The name is cut at a comma or dash, the subset prefix is dropped and spaces are removed,
        // then compared exactly, case included, with each installed family without spaces. Returns
        // "" when nothing matches.
        int index = fontName.indexOf(",");
        if (index > 0)
            fontName = fontName.substring(0, index);
        else
        {
            index = fontName.indexOf("-");
            if (index > 0)
                fontName = fontName.substring(0, index);
        }
        index = fontName.indexOf("+");
        if (index > 0)
            fontName = fontName.substring(index + 1);
        
        String temp = fontName.replaceAll(" ", "");
        int len;
        // Installed family names are fetched once and cached for later calls.
        if (fontFamilyNames == null)
            fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames();
        len = fontFamilyNames.length;
        for (int i = 0; i < len; i++)
        {
            String f = fontFamilyNames[i];
            String cf = f.replaceAll(" ", "");
            if (temp.compareTo(cf) == 0)
            {
                name = f;
                break;
            }
        }
        return name;
    }
    
    private void drawXObject(String xObjectKeyStr) throws IOException,
            PdfException
    {
        Map xObjectsDictMap;
        
        // The owner found must not be null. The XObject entry may be a dictionary or a reference
        // to one.
        PdfDict owner = findResourceOwner(new PdfName("XObject"), new PdfName(xObjectKeyStr
                .substring(1)));
        
        xObjectsDictMap = owner.entries;
        
        PdfStream xObjectStream = null;
        Object xObjectsObj = null;
        Object xObjectRef = null;
        if ((xObjectsObj = xObjectsDictMap.get(new PdfName("XObject"))) != null)
        {
            if (xObjectsObj instanceof PdfDict)
            {
                xObjectsDictMap = ((PdfDict) xObjectsObj).entries;
                xObjectRef = xObjectsDictMap.get(new PdfName(xObjectKeyStr.substring(1)));
            }
            else if (xObjectsObj instanceof PdfIndirectReference)
            {
                PdfObject tempValue;
                PdfDict xObjectDict = null;
                tempValue = page.document.reader
                        .resolve(((PdfIndirectReference) xObjectsObj));
                xObjectDict = ((PdfDict) tempValue);
                
                tempValue = xObjectDict.getValue(new PdfName(xObjectKeyStr.substring(1)));
                xObjectRef = tempValue;
            }
            // Only entries held as indirect references are drawn. The resolved object must be a
            // stream with a Subtype name.
            if (xObjectRef instanceof PdfIndirectReference)
            {
                Map dict;
                PdfName subType;
                boolean formResourcePushed = false;
                try
                {
                    PdfObject tempObject;
                    tempObject = page.document.reader
                            .resolve(((PdfIndirectReference) xObjectRef));
                    
                    xObjectStream = (PdfStream) tempObject;
                    
                    dict = xObjectStream.dictionary.entries;
                    
                    subType = ((PdfName) dict.get(new PdfName("Subtype")));
                    if (subType.getName().equalsIgnoreCase("/Form"))
                    {
                        // Process Form.
                        
                        PdfDict formDict = xObjectStream.dictionary;
                        PdfObject resources = resolveObject(formDict
                                .getValue(new PdfName("Resources")));
                        // The form's own resources are pushed before its content is handed to the
                        // tokenizer, together with the flag telling whether a push happened.
                        if ((resources != null) && (resources instanceof PdfDict))
                        {
                            formResourcePushed = true;
                            resourceStack.push(resources);
                        }
                        
                        applyFilters(xObjectStream);
                        
                        ByteBuffer buffer = xObjectStream.buffer;
                        PdfObject matrixObj = resolveObject(formDict
                                .getValue(new PdfName("Matrix")));
                        PdfObject bBoxObj = resolveObject(formDict
                                .getValue(new PdfName("BBox")));
                        tokenizer.processFormContent(buffer, matrixObj, bBoxObj,
                                formResourcePushed);
                        
                    }
                    else if (subType.getName().equalsIgnoreCase("/Image"))
                    { // imageObj found.
                        processImage(xObjectStream, false);
                    }
                }
                catch (Exception e)
                {
                    // A form that failed before its content was queued takes its resources off
                    // again, so later names are not looked up in them.
                    if (formResourcePushed)
                        resourceStack.pop();
                    throw new PdfException(PdfMessages.getString("Image_processing_exception"));
                }
                
            }
            
        }
        
    }


    private void setResources(PdfObject resourceObject) throws IOException,
            PdfException {

        // Resources that do not resolve to a dictionary are ignored. The first dictionary becomes
        // resourceMap; later ones go to document.mergeResources with the current map.
        PdfObject resources = resolveObject(resourceObject);
        if ((resources == null) || !(resources instanceof PdfDict)) {
            return;
        }

        if (resourceMap == null) {
            resourceMap = ((PdfDict) resources).entries;
        } else {
            document.mergeResources((PdfDict) resources,
                    new PdfDict(resourceMap), document);
        }

    }

    private PdfDict findResourceOwner(PdfName resType, PdfName resName)
            throws IOException, PdfException {

        // With no nested resources the page map is returned even when it lacks the name. With
        // nested ones, the stack is searched from the last push down. For example, if A and then B
        // both define font F1, B is returned.
        if (resourceStack.isEmpty()) {
            if (resourceMap != null) {
                return new PdfDict(resourceMap);
            }
            return null;
        }

        for (int i = resourceStack.size() - 1; i >= 0; i--) {
            PdfDict resource = (PdfDict) resourceStack.get(i);
            PdfObject resourceObject = resolveObject(resource.getValue(resType));
            if (resourceObject == null) {
                continue;
            }

            if ((resourceObject instanceof PdfDict)) {
                PdfDict resObjects = (PdfDict) resourceObject;

                if (resObjects.entries.containsKey(resName)) {
                    return resource;
                }
            }
        }

        // When no nested dictionary holds the name, the page map is the fallback; null only when
        // the page has none.
        if (resourceMap != null) {
            return new PdfDict(resourceMap);
        }

        return null;
    }

    private void processXObject(PdfStream xObjectStream)
            throws PdfException, IOException {

        // Handles a form or image stream that is already resolved. Forms push their resources and
        // queue their decoded content; images go to processImage.
        PdfDict dict = xObjectStream.dictionary;
        Map map = dict.entries;
        PdfName type = (PdfName) map.get(new PdfName(
                "Subtype"));

        if (type.getName().equalsIgnoreCase("/Form")) {
            boolean needResPop = false;

            // Push the local resource dictionary to the resource stack
            PdfObject resources = resolveObject(dict.getValue(
                    new PdfName("Resources")));

            if ((resources != null) && (resources instanceof PdfDict)) {
                needResPop = true;
                resourceStack.push(resources);
            }

            applyFilters(xObjectStream);

            ByteBuffer commandBuffer = xObjectStream.buffer;

            PdfObject matrix = resolveObject(dict.getValue(
                    new PdfName("Matrix")));
            PdfObject clipRect = resolveObject(dict.getValue(
                    new PdfName("BBox")));


            tokenizer.processFormContent(commandBuffer, matrix, clipRect, needResPop);

        } else if (type.getName().equalsIgnoreCase("/Image")) {
            processImage(xObjectStream, false);
        }

    }

    private void processImage(PdfStream iStream, boolean isInlineImage)
            throws IOException, PdfException {

        PdfViewerImageAttributues[] imageAttr = new PdfViewerImageAttributues[1];
        imageAttr[0] = new PdfViewerImageAttributues(iStream, this,
                isInlineImage);

        // The last filter code decides the image type
        switch (imageAttr[0].filterCodes[imageAttr[0].filterCodes.length - 1]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            sendToViewer(new PdfViewerImageType1(imageAttr[0]));
            break;
        case 6:
            sendToViewer(new PdfViewerImageTypeDCT(imageAttr[0]));
            break;
        case 7:
            sendToViewer(new PdfViewerImageTypeCCITT(imageAttr[0]));
            break;
        case 8:
            sendToViewer(new PdfViewerImageTypeJPX(imageAttr[0]));
            break;
        case 9:
        default:
            break;
        }
    }

    PdfViewerImage createImage(PdfStream iStream) throws IOException,
            PdfException {

        // Like processImage for inline images, but it returns the image and has no JPX case.
        PdfViewerImageAttributues imageAttr =
                new PdfViewerImageAttributues(iStream, this, true);
        if (imageAttr.filterCodes[imageAttr.filterCodes.length - 1] == 6) {
            return new PdfViewerImageTypeDCT(imageAttr);
        } else if (imageAttr.filterCodes[imageAttr.filterCodes.length - 1] == 7) {
            return new PdfViewerImageTypeCCITT(imageAttr);
        } else {
            return new PdfViewerImageType1(imageAttr);
        }
    }

    protected final PdfViewerColorspace getColorspace(Object colorSpaceObject)
            throws IOException, PdfException {

        PdfViewerColorspace colorspace = null;

        // If the colorspace is an array use the first element of the array to
        // determine the colorspace.
        if (colorSpaceObject instanceof PdfName) {
            colorspace = new PdfViewerColorspace(colorSpaceObject,
                            this);
        } else if (colorSpaceObject instanceof PdfArray) {
            if (colorspaceCache != null) {
                // The key is the array's object number, boxed the same way as when it is stored
                // below, so the lookup and the put match.
                if ((colorSpaceObject instanceof PdfArray) &&
                        (colorspaceCache.containsKey(
                                        ((PdfObject) colorSpaceObject)
                                                .objectNumber))) {
                    colorspace = (PdfViewerColorspace)
                            colorspaceCache.get(((PdfObject)
                                    colorSpaceObject).objectNumber);
                    return colorspace;
                }
            } else {
                colorspaceCache = new HashMap();
            }

            PdfArray colorspaceArray = (PdfArray) colorSpaceObject;

            // The first array element must be a name. A family not listed here leaves the result
            // null, and that null is cached too.
            String colorspaceType = ((PdfName)
                            colorspaceArray.getList().get(0)).getString();

            if (colorspaceType.equals("DeviceGray")
                    || colorspaceType.equals("G")) {
                colorspace = new PdfViewerColorspace(
                        (PdfName) colorspaceArray.getList().get(0), this);
            } else if (colorspaceType.equals("DeviceRGB")
                    || colorspaceType.equals("RGB")) {
                colorspace = new PdfViewerColorspace(
                        (PdfName) colorspaceArray.getList().get(0), this);
            } else if (colorspaceType.equals("DeviceCMYK")
                    || colorspaceType.equals("CMYK")) {
                colorspace = new PdfViewerColorspace(
                        (PdfName) colorspaceArray.getList().get(0), this);
            } else if (colorspaceType.equals("Indexed")
                    || colorspaceType.equals("I")) {
                colorspace = new PdfViewerColorspaceIndexed(
                        colorSpaceObject, this);
            } else if (colorspaceType.equals("ICCBased")) {
                colorspace = new PdfViewerColorspaceICCBased(colorSpaceObject, this);
            } else if (colorspaceType.equals("DeviceN")) {
                colorspace = new PdfViewerColorspaceDeviceN(colorSpaceObject,
                                        this);
            } else if (colorspaceType.equals("Separation")) {
                colorspace = new PdfViewerColorspaceSeperation(
                        colorSpaceObject, this);
            } else if (colorspaceType.equals("CalRGB")) {
                colorspace = new PdfViewerColorspaceCalRGB(colorSpaceObject,
                        this);
            } else if (colorspaceType.equals("CalGray")) {
                colorspace = new PdfViewerColorspaceCalGray(colorSpaceObject,
                        this);
            } else if (colorspaceType.equals("Lab")) {
                colorspace = new PdfViewerColorspaceLab(colorSpaceObject, this);
            } else if (colorspaceType.equals("Pattern")) {
                colorspace = new PdfViewerColorspacePattern(colorSpaceObject, this);
            }

            if (colorspaceArray.objectNumber != 0) {
                colorspaceCache.put(new Integer(colorspaceArray.objectNumber),
                        colorspace);
            }
        }

        return colorspace;
    }

    protected final void applyFilters(PdfStream imageStream) throws IOException,
            PdfException {

        PdfObject filter = (PdfObject) imageStream.dictionary.entries.get(
                new PdfName("Filter"));
        // Streams without a Filter entry are used as they are.
        if (filter != null) {
            decodeWithFilters(getFilterCodes(filter), imageStream);
        }
    }

    protected static int[] getFilterCodes(Object filter) throws IOException,
            PdfException {
        // A single filter name gives a one-element array. An array gives one code per entry, and
        // names not listed map to 0.
        int[] code = new int[1];
        if (filter instanceof PdfName) {
            String filterName = ((PdfName) filter).getString();
            if (filterName.equals("FlateDecode") ||
                    filterName.equals("Fl")) {
                code[0] = 1;
            } else if (filterName.equals("DCTDecode") ||
                    filterName.equals("DCT")) {
                code[0] = 6;
            } else if (filterName.equals("ASCII85Decode") ||
                    filterName.equals("A85")) {
                code[0] = 2;
            } else if (filterName.equals("LZWDecode") ||
                    filterName.equals("LZW")) {
                code[0] = 3;
            } else if (filterName.equals("RunLengthDecode") ||
                    filterName.equals("RL")) {
                code[0] = 4;
            } else if (filterName.equals("ASCIIHexDecode") ||
                    filterName.equals("AHx")) {
                code[0] = 5;
            } else if (filterName.equals("CCITTFaxDecode") ||
                    filterName.equals("CCF")) {
                code[0] = 7;
            } else if (filterName.equals("JBIG2Decode")) {
                code[0] = 9;
            } else if (filterName.equals("JPXDecode")) {
                code[0] = 8;
            } else {
                code[0] = 0;
            }
        } else if (filter instanceof PdfArray) {
            PdfArray filterArray = (PdfArray) filter;
            List filters = filterArray.getList();
            code = new int[filters.size()];
            for (int i = 0; i < filters.size(); i++) {
                String filterName = ((PdfName) filters.get(i))
                        .getString();
                if (filterName.equals("FlateDecode") ||
                        filterName.equals("Fl")) {
                    code[i] = 1;
                } else if (filterName.equals("LZWDecode") ||
                        filterName.equals("LZW")) {
                    code[i] = 3;
                } else if (filterName.equals("RunLengthDecode") ||
                        filterName.equals("RL")) {
                    code[i] = 4;
                } else if (filterName.equals("DCTDecode") ||
                        filterName.equals("DCT")) {
                    code[i] = 6;
                } else if (filterName.equals("ASCII85Decode") ||
                        filterName.equals("A85")) {
                    code[i] = 2;
                } else if (filterName.equals("ASCIIHexDecode") ||
                        filterName.equals("AHx")) {
                    code[i] = 5;
                } else if (filterName.equals("CCITTFaxDecode") ||
                        filterName.equals("CCF")) {
                    code[i] = 7;
                } else if (filterName.equals("JBIG2Decode")) {
                    code[i] = 9;
                } else if (filterName.equals("JPXDecode")) {
                    code[i] = 8;
                } else {
                    code[i] = 0;
                }
            }
        }
        return code;
    }

    protected static void decodeWithFilters(int[] filterCodes,
            PdfStream imageStream) throws IOException, PdfException {

        // The resolver hands out the same PdfStream for every use, so a decoded stream is left as it is.
        if (imageStream.decoded) {
            return;
        }
        imageStream.decoded = true;
        for (int i = 0; i < filterCodes.length; i++) {
            // Filters are applied in array order. Code 0 stops the chain, and image codes 6 to 9
            // are left for the image classes. [1, 6] inflates the data and leaves the DCT data in
            // place.
            switch (filterCodes[i]) {
            case 0:
                return;
            case 1:
                PdfFlateFilter.decompress(imageStream);
                break;
            case 2:
                imageStream.setBuffer(PdfAscii85Filter.decode(imageStream
                        .buffer));
                break;
            case 3:
                PdfLZWDecoder decoder = new PdfLZWDecoder(imageStream);
                decoder.decompress();
                break;
            case 4:
                imageStream.setBuffer(PdfRunLengthFilter.decode(imageStream.buffer));
                break;
            case 5:
                imageStream.setBuffer(PdfAsciiHexFilter.decode(imageStream
                        .buffer));
                break;
            default:
                break;
            }
        }
    }

    private static float[] parseFloatArray(String floatString) {

        // Brackets are removed and the rest split on single spaces. "[3 2]" gives [3, 2], while
        // "[3  2]" gives [3, 0, 2], because the empty piece parses to 0.
        int index = floatString.indexOf('[');
        if (index != -1) {
            floatString = floatString.substring(index + 1);
        }

        index = floatString.lastIndexOf(']');
        if (index != -1) {
            floatString = floatString.substring(0, index);
        }

        floatString = floatString.trim();
        String decode[] = floatString.split(" ");

        float result[] = new float[decode.length];
        for (int i = 0; i < decode.length; i++) {
            try {
                result[i] = Float.parseFloat(decode[i]);
            } catch (NumberFormatException e) {
                result[i] = 0;
            }
        }
        return result;
    }

    private static String floatArrayToString(float[] value) {

        // The inverse of parseFloatArray for dash arrays: {3, 2} gives "[3.0 2.0]", an empty array
        // gives "[]" and null gives null.
        if (value == null) {
            return null;
        }

        String result = "[]";
        if (value.length > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            for (int i = 0; i < value.length; i++) {
                if (i == value.length - 1) {
                    buffer.append(String.valueOf(value[i]));
                } else {
                    buffer.append(String.valueOf(value[i])).append(" ");
                }
            }
            buffer.append("]");
            result = buffer.toString();
        }
        return result;
    }

    private static int[] resizeIntArray(int[] newDashArray, int newLength) {

        // The result is padded with Integer.MIN_VALUE or cut short. For example, [1, 2] resized to
        // 4 gives [1, 2, MIN_VALUE, MIN_VALUE].
        int dashArray[] = new int[newLength];
        for (int i = 0; i < newLength; i++) {
            dashArray[i] = Integer.MIN_VALUE;
        }

        if (newDashArray.length > newLength) {
            for (int i = 0; i < newLength; i++) {
                dashArray[i] = newDashArray[i];
            }
        } else if (newDashArray.length < newLength) {
            for (int i = 0; i < newDashArray.length; i++) {
                dashArray[i] = newDashArray[i];
            }
        } else {
            for (int i = 0; i < newLength; i++) {
                dashArray[i] = newDashArray[i];
            }
        }

        return dashArray;
    }

    private PdfObject resolveObject(PdfObject object) throws IOException,
            PdfException {
        // All object resolution goes through the document's reader.
        return page.document.reader.resolve(object);
    }

    protected final void stop() {
        // run checks active before each operator, so processing stops at the next token.
        active = false;
    }

    /**
     * Sends object to {@link com.brinemex.pdfone.PdfViewerObjectBuffer#add(Object)}
     */
    private void sendToViewer(Object o) {
        // With no buffer set, output is dropped.
        if(objectBuffer != null) {
            objectBuffer.add(o);
        }
    }

    protected final synchronized void handleError(Throwable e){

        // Reports to the target's handler with the target as context. Without a handler the stack
        // trace is printed.
        if(errorHandler != null){
            errorHandler.onRenderError(errorContext, e);
        }else{
            e.printStackTrace();
        }

    }

    protected final void finish() {
        // Delegates to the tokenizer's finish.
        tokenizer.finish();
    }

    private static void noOp(){}
}
