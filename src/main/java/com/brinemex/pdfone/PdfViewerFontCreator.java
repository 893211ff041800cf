package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfAscii85Filter;
import com.brinemex.pdfone.filters.PdfAsciiHexFilter;
import com.brinemex.pdfone.filters.PdfFilter;
import com.brinemex.pdfone.filters.PdfFlateFilter;
import com.brinemex.pdfone.filters.PdfLZWDecoder;
import com.brinemex.pdfone.filters.PdfRunLengthFilter;
import com.brinemex.pdfone.fontprocessor.FT_Encoding;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parse state lives in instance fields that loadFont does not reset: hasFirstCid and cidWidths
 * keep their contents, and bold and italic are only ever set to true, so a second loadFont on the
 * same instance starts from the first call's values.
 */
class PdfViewerFontCreator {
	/**
	 * Ids for the stream filters that decodeStream recognises. applyFilters switches on the
	 * literals 0 to 5, so these values and that switch have to stay in step; FILTER_NONE also ends
	 * a filter chain.
	 */
	private static int FILTER_NONE = 0;
	private static int FILTER_FLATE = 1;
	private static int FILTER_ASCII85 = 2;
	private static int FILTER_LZW = 3;
	private static int FILTER_RUN_LENGTH = 4;
	private static int FILTER_ASCII_HEX = 5;

	/**
	 * Glyph widths in glyph-space units. For simple fonts index 0 belongs to firstChar, as in the
	 * PDF Widths array; for Type0 fonts the array is rebuilt from cidWidths and indexed by CID. It
	 * stays null until Widths, W or a standard table supplies it, and loadFont hands a clone to
	 * the viewer font.
	 */
	private int widths[] = null;
	/**
	 * Widths indexed directly by CID while the W array is parsed. It only grows, through
	 * ensureLength and resize, and every slot added by resize starts as Integer.MIN_VALUE, so CIDs
	 * that W does not cover keep that value.
	 */
	private int[] cidWidths = new int[0];
	private String baseFontName = "";
	private String descendantSubtype = "";
	private Font awtFont = null;
	private PdfViewerFont viewerFont = null;
	private PdfViewerFontProcessorFont processorFont = null;
	/**
	 * State of the W array parser: hasRangeStart means a start CID has been read, hasRangeEnd that
	 * an end CID followed it, and hasFirstCid that the first number of the array was already used
	 * to presize cidWidths.
	 */
	private boolean hasRangeStart = false;
	private boolean hasFirstCid = false;
	private boolean hasRangeEnd = false;
	/**
	 * Write cursor in cidWidths; it first holds the first CID in W and then walks through each c
	 * [w1 w2 ...] group.
	 */
	private int currentCid = 0;
	/**
	 * Inner array of the W group being read. loadFont and readDescendantFonts also have a local
	 * widthArray holding the whole W array, so this field is always written as this.widthArray.
	 */
	private PdfArray widthArray = null;
	/**
	 * Scratch copy of one group's widths, resized to the group size before use and back to length
	 * zero after it.
	 */
	private int[] tempWidths = new int[0];
	/**
	 * MissingWidth from the descriptor; null means absent, and the viewer font then receives 0.
	 */
	private Integer missingWidth = null;
	/**
	 * Defaults to 32 when FirstChar is absent; the AWT fallback paths can also force 32 when they
	 * install a standard width table.
	 */
	private int firstChar = 32;
	private int lastChar = 0;
	/**
	 * Descriptor Flags, or -1 when none were read; symbolic and serif are only updated when this
	 * is not -1.
	 */
	private int flags = -1;
	/**
	 * Set from getEmbeddedFontData: embedded when a FontFile, FontFile2 or FontFile3 key exists,
	 * isSubset when the descriptor's FontName has a six-character uppercase prefix. Both go back
	 * to false when no processor font could be created.
	 */
	private boolean isSubset = false;
	private boolean embedded = false;
	/**
	 * True once an Encoding dictionary or Encoding-type stream carries Differences; named
	 * encodings and CMap streams set it to false.
	 */
	private boolean hasDifferences = false;
	/**
	 * Largest of the FontBBox y values at positions 1 and 3.
	 */
	private double bboxMax = 0;
	private boolean italic = false;
	private boolean bold = false;
	private boolean symbolic = false;
	private boolean serif = false;
	/**
	 * Set only when a TrueType program loads with the Unicode charmap, which the code picks for
	 * WinAnsiEncoding; copied onto PdfViewerFontTrueType.
	 */
	private boolean unicodeCmap = false;
	/**
	 * Font.ITALIC and Font.BOLD bits taken from the base font name; used for the AWT Font and
	 * copied to the viewer font.
	 */
	private int styleFlags = 0;
	/**
	 * 0 default AWT font, 1 Type1 (also TrueType Symbol or ZapfDingbats names without a loaded
	 * program), 2 TrueType, 3 Type3, 4 Type0; loadFont sets cidFont only for 4.
	 */
	private int fontType = 0;
	/**
	 * Encoding code: 1 WinAnsi, 2 MacRoman, 3 Standard, 4 Identity-H, 5 Identity-V, 6 a CMap
	 * stream, another stream type or an encoding without BaseEncoding, 8 no Encoding. A name
	 * outside the listed five keeps the previous value, which is 8 by default.
	 */
	private int encodingId = 8;
	/**
	 * Name of the encoding, CMap or base encoding; Type0 fonts receive it through setEncodingName.
	 */
	private String encodingName = "";
	/**
	 * 0 is horizontal; it becomes 1 when Identity-V is named, or takes the CMap stream's WMode
	 * value.
	 */
	private int writingMode = 0;
	/**
	 * Width for CIDs that W does not list; 1000 unless the descendant font has DW.
	 */
	private int defaultWidth = 1000;
	/**
	 * Raw Differences list mixing PdfInteger start codes with glyph names; toDifferencesMap turns
	 * it into code-to-name entries.
	 */
	private ArrayList differences = null;
	/**
	 * Decoded CIDToGIDMap stream bytes; a name such as Identity leaves it null. Only a
	 * CIDFontType2 with a loaded processor font receives it.
	 */
	private ByteBuffer cidToGidMap = null;
	/**
	 * Decoded ToUnicode CMap bytes, or null when ToUnicode is not a stream.
	 */
	private ByteBuffer toUnicodeData = null;
	/**
	 * CIDSystemInfo from a CMap stream, replaced by the descendant font's entry whenever
	 * DescendantFonts is non-empty, even when that entry is missing and the result is null.
	 */
	private PdfDict cidSystemInfo = null;
	private String cmapName = null; 
	/**
	 * Decoded Encoding stream bytes; a non-null value switches a Type0 font to its embedded CMap.
	 */
	private ByteBuffer cmapData = null;
    /**
     * UseCMap value: a String when it is a name, the decoded ByteBuffer when it is a stream, null
     * otherwise.
     */
    private Object useCMapData = null;
	/**
	 * Resolution passed to the processor font for both axes; at 72 one point maps to one pixel.
	 */
	private int resolution = 72;
	/**
	 * Starts as the resource name from the constructor; the AWT paths for Type1 and simple
	 * TrueType fonts replace it with the substitute family, and the viewer font receives whichever
	 * value it holds last.
	 */
	private String fontName;
	private float fontSize;
	private PdfPage page;
	private PdfDict fontDict;
	private PdfDict fontDescriptor;
	private PdfName subtype;
	/**
	 * Installed family names, fetched once from the local GraphicsEnvironment on the first
	 * findFontFamily or findFamilyName call and reused afterwards.
	 */
	private String[] availableFamilies;


	/**
	 * Leaves fontDict and page null, so loadFont returns null at once.
	 */
	private PdfViewerFontCreator() {

	}

	/**
	 * Resolves the font object through page.document.reader, so page and its document must be
	 * ready; an object that resolves to something other than a PdfDict fails the cast with
	 * ClassCastException.
	 */
	public PdfViewerFontCreator(String name, float size, PdfObject object, PdfPage page) throws IOException, PdfException  {
		fontName = name;
		fontSize = size;
		this.page = page;
		fontDict = (PdfDict)resolveObject(object);
	}

	/*
	 * Creates the viewer font from the font dictionary.
	 */
	protected final PdfViewerFont loadFont() throws IOException, PdfException  {
		PdfInteger firstCharInt = null;
		PdfInteger lastCharInt = null;
		PdfArray widthArray = null;
		PdfName name = null;
		PdfArray descendantFontArray = null;
		PdfDict descendantFont = null;
		PdfNumber defaultWidth = null;
		PdfName encodingPdfName = null;
		PdfStream encodingStream = null;
		PdfDict encodingDict = null;
		PdfObject differencesObject = null;
		PdfArray differenceArray = null;
		PdfName baseEncodingName = null;
		String baseEncodingValue = null;
		PdfObject baseEncoding = null;
		PdfDict streamDictionary = null;
		PdfObject cIDSystemInfoObject = null;
		PdfObject cMapNameObject = null;
		PdfObject writingModeObject = null;
		PdfObject useCMapObject = null;
		PdfStream useCMapStream = null;
		PdfObject bbox = null;
		double[] fontBBox = null;
		PdfObject flagObject = null;
		PdfName typeName = null;
		PdfObject matrix = null;
		double[] fontMatrix = null;
		PdfObject charProc = null;
		PdfDict charProcs = null;
		PdfObject resources = null;
		PdfViewerFontType0 type0Font = null;
		PdfViewerFontType3 type3Font = null;
		PdfString registryName = null; 
		PdfString orderingName = null;
		PdfInteger supplementNo = null;
		PdfObject cidToGidMapObject = null; 
		PdfStream toUnicodeStream = null;
		PdfObject missingWidthObject = null;
		String s = null;
		PdfObject encodingObject = null; 
		PdfObject toUnicodeObject = null;
		// The resource name given to the constructor, before fontName may take a substitute family.
		String resourceName = fontName;

		// Steps run in a fixed order: Encoding fixes encodingId and writing mode, DescendantFonts
		// picks the descriptor and widths, and Flags sets symbolic, and all three feed the charmap
		// for the embedded program. processorFont must be settled before the Subtype branch, which
		// uses it to choose between program-backed and AWT fonts.
		try {
			// Null when the constructor's object resolved to nothing or the private constructor
			// was used.
			if (fontDict == null)
				return null;

			// FirstChar stays 32 and LastChar stays 0 when the entries are missing.
			if ((firstCharInt = (PdfInteger)fontDict.getValue(new PdfName("FirstChar"))) != null)
				firstChar = firstCharInt.getInt();

			if ((lastCharInt = (PdfInteger)fontDict.getValue(new PdfName("LastChar"))) != null)
				lastChar = lastCharInt.getInt();

			// Widths values are truncated to int, e.g. 556.7 becomes 556. With FirstChar 32 and
			// Widths [278 333], code 32 gets 278 and code 33 gets 333 through the firstChar
			// offset.
			if ((widthArray = (PdfArray)resolveObject(fontDict.getValue(new PdfName("Widths")))) != null) {
				widths = new int[widthArray.getList().size()];
				for (int index = 0; index < widthArray.getList().size(); ++index) {
					widths[index] = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
				}
			}	

			// baseFontName stays empty when BaseFont is absent, which sends the style checks, the
			// substitution table and the width tables to their default cases.
			if ((name = (PdfName)resolveObject(fontDict.getValue(new PdfName("BaseFont")))) != null)
				baseFontName = name.getString();

			// Encoding may be a name, a stream or a dictionary; PdfNull counts as absent and gives
			// encodingId 8.
			if ((encodingObject = resolveObject(fontDict.getValue(new PdfName("Encoding")))) != null && !(encodingObject instanceof PdfNull)) {
				if (encodingObject instanceof PdfName) {
					if ((encodingPdfName = (PdfName)encodingObject) != null) {
						s = encodingPdfName.getString();
						// Only these five names change encodingId. Any other name, such as a
						// predefined CMap name like UniJIS-UCS2-H, keeps encodingId at its
						// previous value but still becomes encodingName, which Type0 fonts
						// receive.
						if (s.equals("WinAnsiEncoding"))
							encodingId = 1;
						else if (s.equals("MacRomanEncoding"))
							encodingId = 2;
						else if (s.equals("StandardEncoding"))
							encodingId = 3;
						else if (s.equals("Identity-H"))
							encodingId = 4;
						else if (s.equals("Identity-V")) {
							// Identity-V also switches to vertical writing.
							encodingId = 5;
							writingMode = 1;
						}
						this.encodingName = s;		
					} else 
						encodingId = 8;
					
					// A named encoding carries no Differences.
					hasDifferences = false;									
				} else if (encodingObject instanceof PdfStream) {
					encodingStream = (PdfStream)encodingObject;
					// Decoded in place, so encodingStream.buffer below already holds the plain
					// CMap or encoding data.
					decodeStream(encodingStream);
					// The decoded bytes are kept whatever the stream's Type is. A non-null cmapData
					// later marks a Type0 font as having an embedded CMap.
					cmapData = encodingStream.buffer;
					streamDictionary = encodingStream.dictionary;
					// The stream's Type decides whether it is read as a CMap, as an encoding with
					// Differences, or only kept as bytes.
					typeName = (PdfName)(resolveObject(streamDictionary.getValue(new PdfName("Type"))));
					s = typeName.getString();

					if (s.equalsIgnoreCase("CMap")) {
						encodingId = 6; 
						hasDifferences = false;
						
						// CIDSystemInfo is kept only when it is a dictionary.
						if ( (cIDSystemInfoObject = (resolveObject(streamDictionary.getValue(new PdfName("CIDSystemInfo"))))) != null && !(cIDSystemInfoObject instanceof PdfNull) && cIDSystemInfoObject instanceof PdfDict) 
							cidSystemInfo = (PdfDict)cIDSystemInfoObject;								
						else
							cidSystemInfo = null;
						
						// CMapName, when present, replaces encodingName.
						if ( (cMapNameObject = (resolveObject(streamDictionary.getValue(new PdfName("CMapName"))))) != null  && cMapNameObject instanceof PdfName) {
							cmapName = ((PdfName)cMapNameObject).getString();
							this.encodingName = cmapName;
						}												
						
						// WMode is read only as an integer; any other type leaves writingMode
						// unchanged.
						if ( (writingModeObject = (resolveObject(streamDictionary.getValue(new PdfName("WMode"))))) != null  && writingModeObject instanceof PdfInteger) 					
							writingMode = ((PdfInteger)writingModeObject).getInt();
						
						// UseCMap can name a predefined CMap or point to another CMap stream; a
						// stream is decoded before its buffer is kept.
						if ((useCMapObject = resolveObject(streamDictionary.getValue(new PdfName("UseCMap")))) != null) {
							if (useCMapObject instanceof PdfName) 
								useCMapData = ((PdfName)useCMapObject).getString();
							else if (useCMapObject instanceof PdfStream) {
								useCMapStream = (PdfStream)useCMapObject;
								decodeStream(useCMapStream);
								useCMapData = useCMapStream.buffer;						
							}							
						}
						
					} else if (s.equalsIgnoreCase("Encoding")) {
						// BaseEncoding is read without resolveObject and cast to PdfName. Without
						// it encodingId becomes 6; with an unknown name it keeps its previous
						// value.
						if ((baseEncodingName = (PdfName)(baseEncoding = streamDictionary.getValue(new PdfName("BaseEncoding")))) != null) {
							baseEncodingValue = baseEncodingName.getString();							
							if (baseEncodingValue.equals("WinAnsiEncoding"))
								encodingId = 1;
							else if (baseEncodingValue.equals("MacRomanEncoding"))
								encodingId = 2;
							else if (baseEncodingValue.equals("StandardEncoding"))
								encodingId = 3;							
							else if (baseEncodingValue.equals("Identity-H")) 
								encodingId = 4;
							else if (baseEncodingValue.equals("Identity-V")) {
								encodingId = 5;
								writingMode = 1;
							}
							this.encodingName = baseEncodingValue;
						} else
							encodingId = 6;
						
						
						// Differences only sets the flag and keeps the raw list; toDifferencesMap
						// builds the code map at the end of loadFont.
						if ((differencesObject = resolveObject(streamDictionary.getValue(new PdfName("Differences")))) != null) {
							hasDifferences = true;
							if ((differenceArray = (PdfArray)differencesObject) != null)
								differences = differenceArray.getList();								
						} else 
							hasDifferences = false;																
					} else {
						// A stream of any other Type still counts as encoding 6, with its bytes
						// kept in cmapData.
						encodingId = 6;
						hasDifferences = false;
					}						

				} else {
					// Any other object is taken as an encoding dictionary and handled like the
					// Encoding stream type.
					if ((encodingDict = (PdfDict)encodingObject) != null) {
						if ((baseEncodingName = (PdfName)(baseEncoding = encodingDict.getValue(new PdfName("BaseEncoding")))) != null) {
							baseEncodingValue = baseEncodingName.getString();
							if (baseEncodingValue.equals("WinAnsiEncoding"))
								encodingId = 1;
							else if (baseEncodingValue.equals("MacRomanEncoding"))
								encodingId = 2;
							else if (baseEncodingValue.equals("StandardEncoding"))
								encodingId = 3;
							else if (baseEncodingValue.equals("Identity-H"))
								encodingId = 4;
							else if (baseEncodingValue.equals("Identity-V")) {
								encodingId = 5;
								writingMode = 1;
							}
							this.encodingName = baseEncodingValue;
						} else
							encodingId = 6;
						
						if ((differencesObject = resolveObject(encodingDict.getValue(new PdfName("Differences")))) != null) {
							hasDifferences = true;	
							if ((differenceArray = (PdfArray)differencesObject) != null) 
								differences = differenceArray.getList();								
						} else
							hasDifferences = false;
					} else
						hasDifferences = false;										
				}									
			}  else {
				encodingId = 8;
				hasDifferences = false;
			}

			// ToUnicode is kept only when it resolves to a stream; its bytes are decoded now and
			// parsed into a map at the end only for simple fonts without Encoding.
			if ((toUnicodeObject = resolveObject(fontDict.getValue(new PdfName("ToUnicode")))) != null && !(toUnicodeObject instanceof PdfNull) && toUnicodeObject instanceof PdfStream) {			
				toUnicodeStream = (PdfStream)toUnicodeObject;
				decodeStream(toUnicodeStream);
				toUnicodeData = toUnicodeStream.buffer;
			} else 
				toUnicodeData = null;			


			// Only the first descendant font is read; a dictionary without DescendantFonts takes
			// the FontDescriptor of the top dictionary instead.
			descendantFontArray = (PdfArray)resolveObject(fontDict.getValue(new PdfName("DescendantFonts")));
			// Reset before DW is read, so simple fonts always pass 1000.
			this.defaultWidth = 1000;

			if ( descendantFontArray != null && descendantFontArray.getList().size() > 0) {					
				int rangeStart = 0;
				int rangeEnd = 0;
				int tempFirstCid = 0;

				descendantFont = (PdfDict)resolveObject((PdfObject)descendantFontArray.getList().get(0));

				// For Type0 fonts the descriptor, and with it the embedded program and Flags, come
				// from the descendant font.
				fontDescriptor = (PdfDict)resolveObject(descendantFont.getValue(new PdfName("FontDescriptor")));
				defaultWidth = (PdfNumber)resolveObject(descendantFont.getValue(new PdfName("DW")));
				// The descendant Subtype, e.g. CIDFontType0 or CIDFontType2, later decides the
				// PdfViewerFontType0 kind and whether the CID-to-GID map is passed on.
				descendantSubtype = ((PdfName)resolveObject(descendantFont.getValue(new PdfName("Subtype")))).getString();
				if (defaultWidth != null && !(defaultWidth instanceof PdfNull))
					this.defaultWidth = defaultWidth.getInt();
				else
					this.defaultWidth = 1000;	

				// A CIDToGIDMap name, PdfNull or absence all leave the map null; only a stream is
				// decoded and kept.
				if ( (cidToGidMapObject = resolveObject(descendantFont.getValue(new PdfName("CIDToGIDMap"))) ) != null && !(cidToGidMapObject instanceof PdfNull) && !(cidToGidMapObject instanceof PdfName)) {		
					toUnicodeStream = (PdfStream)cidToGidMapObject;
					decodeStream(toUnicodeStream);
					cidToGidMap = toUnicodeStream.buffer;					
				} else 
					cidToGidMap = null;

				// This runs whenever DescendantFonts is non-empty, so it replaces a CIDSystemInfo
				// read from a CMap stream.
				if ( (cIDSystemInfoObject = resolveObject(descendantFont.getValue(new PdfName("CIDSystemInfo")))) != null && !(cIDSystemInfoObject instanceof PdfNull) && cIDSystemInfoObject instanceof PdfDict) 
					cidSystemInfo = (PdfDict)cIDSystemInfoObject;								
				else
					cidSystemInfo = null;

				// W holds two group forms: c [w1 w2 ...] gives consecutive CIDs from c, and cFirst
				// cLast w gives one width to a range. The loop is a small state machine over
				// hasRangeStart and hasRangeEnd. E.g. W [1 [500 600] 10 12 250] leaves cidWidths
				// 13 long with [1]=500, [2]=600, [10..12]=250 and Integer.MIN_VALUE elsewhere.
				if ( (widthArray = (PdfArray)resolveObject(descendantFont.getValue(new PdfName("W"))) ) != null) {	
					for (int index = 0; index < widthArray.getList().size(); ++index) {							
						if ((PdfObject)widthArray.getList().get(index) instanceof PdfNumber) {
							if (!hasRangeStart) {								
								if (!hasFirstCid) {
									// The first number of W presizes cidWidths to hold it; CID 0
									// skips this presizing, and later groups grow the array as
									// needed.
									currentCid = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
									if (currentCid != 0 && isValidCid(currentCid))
										cidWidths = ensureLength(cidWidths, currentCid + 1);
									hasFirstCid = true;									
								}
								// A number with no start pending opens a group.
								rangeStart = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
								hasRangeStart = true;
							} else if (!hasRangeEnd) {
								// A second number means the cFirst cLast w form.
								rangeEnd = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
								hasRangeEnd = true;
							} else if (hasRangeStart && hasRangeEnd) {	
								// The third number is the shared width. A range with a CID above
								// 0xFFFF, or with start after end, is skipped, e.g. 20 10 300
								// writes nothing, but the state still resets so the next number
								// opens a new group.
								int width = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
								if (isValidCid(rangeStart) && isValidCid(rangeEnd) && rangeStart <= rangeEnd) {
									cidWidths = ensureLength(cidWidths, rangeEnd + 1);
									for (int index1 = rangeStart; index1 <= rangeEnd; ++index1)
										cidWidths[index1] = width;
								}

								hasRangeStart = false;
								hasRangeEnd = false;
							}							
						} else if ((PdfObject)widthArray.getList().get(index) instanceof PdfArray && hasRangeStart && !hasRangeEnd) {
							this.widthArray = (PdfArray)widthArray.getList().get(index);
							// The whole group is dropped when its last CID would pass 0xFFFF, e.g.
							// start 65535 with two widths reaches 65536.
							if (!isValidCid(rangeStart) || !isValidCid(rangeStart + this.widthArray.getList().size() - 1)) {
								hasRangeStart = false;
								continue;
							}
							// After this call cidWidths holds at least rangeStart plus the group
							// size entries, so the writes below stay in bounds.
							cidWidths = ensureLength(cidWidths, rangeStart + this.widthArray.getList().size());

							// A one-element group is written directly.
							if (this.widthArray.getList().size() == 1)								
								cidWidths[rangeStart] = (int) ((PdfNumber)this.widthArray.getList().get(0)).getVal();	
							else {								
								tempWidths = resize(tempWidths, this.widthArray.getList().size());
								for (int index1 = 0; index1 < this.widthArray.getList().size(); ++index1) 
									tempWidths[index1] = (int) ((PdfNumber)this.widthArray.getList().get(index1)).getVal();

								currentCid = rangeStart;
								if (currentCid + tempWidths.length > cidWidths.length)
									cidWidths = resize(cidWidths, cidWidths.length + currentCid + tempWidths.length);

								for (int index1 = 0; index1 < tempWidths.length; ++index1)
									cidWidths[currentCid++] = tempWidths[index1];
								tempWidths = resize(tempWidths, 0);								
							}							
							hasRangeStart = false;
						}				
					}

					// Non-empty cidWidths replaces widths entirely: resize keeps the old prefix,
					// but the loop then copies every CID width over it, so widths ends as a copy
					// of cidWidths, MIN_VALUE gaps included.
					if (this.cidWidths.length != 0) {
						if (this.widths == null)
							this.widths = new int[0];
						this.widths = resize(this.widths, this.cidWidths.length);
						for (int index = 0; index <= this.cidWidths.length - 1; ++index) 
							this.widths[index] = this.cidWidths[index];
					}
				}   									
			} else 
				fontDescriptor = (PdfDict)resolveObject(fontDict.getValue(new PdfName("FontDescriptor")));			

			if (fontDescriptor != null) {	
				// E.g. FontBBox [-166 -225 1000 931] gives bboxMax 931; a missing or non-array
				// entry leaves 0.
				if ((bbox = resolveObject((PdfObject)fontDescriptor.entries.get(new PdfName("FontBBox")))) instanceof PdfArray) 				
					bboxMax = Math.max(((PdfNumber)((PdfArray)bbox).getList().get(1)).getVal(), ((PdfNumber)((PdfArray)bbox).getList().get(3)).getVal());						

				// MissingWidth is taken from entries without resolveObject and kept only when it
				// is a number.
				if ((missingWidthObject = (PdfObject)fontDescriptor.entries.get(new PdfName("MissingWidth"))) != null && missingWidthObject instanceof PdfNumber)
					missingWidth = new Integer(((PdfNumber)missingWidthObject).getInt());

				// Flags bit value 4 is Symbolic and 2 is Serif. E.g. Flags 34 (32 + 2) gives serif
				// true and symbolic false; without Flags both stay false.
				if ((flagObject = resolveObject((PdfObject)fontDescriptor.entries.get(new PdfName("Flags")))) instanceof PdfNumber) 
					flags = ((PdfNumber)flagObject).getInt();

				if (flags != -1) {
					if ((flags & 4) == 4)					
						symbolic = true;					
					else					
						symbolic = false;					
					if ((flags & 2) == 2)					
						serif = true;					
					else					
						serif = false;									
				}																	
			}

			// Subtype drives both the charmap choice and the font class below.
			subtype = (PdfName)resolveObject(fontDict.getValue(new PdfName("Subtype")));

			// Without PdfViewer.initialized no program is read, embedded stays false and every
			// subtype takes its AWT path, or the Type3 path.
			if (PdfViewer.initialized) {
				// fontFileFlags[0] tells whether a font file key exists and [1] whether the font
				// is a subset; the returned data can still be null when decoding failed.
				boolean[] fontFileFlags = new boolean[2];
				byte[] fontData = getEmbeddedFontData(fontDescriptor, fontFileFlags);
				embedded = fontFileFlags[0];
				isSubset = fontFileFlags[1];
				if (fontData != null) {
					// Charmap choice: TrueType with WinAnsi gets Unicode, with MacRoman Apple
					// Roman, otherwise MS Symbol when symbolic, or Apple Roman with symbolic
					// forced on when not. Type1 gets Apple Roman for MacRoman, Adobe custom when
					// symbolic, else none. Type0 and Type3 stay at none.
					int fontEncoding = FT_Encoding.FT_ENCODING_NONE;
					try {
						if (subtype.equals(new PdfName("TrueType")))
							if (symbolic)
								if (this.encodingId == 1)
									fontEncoding = FT_Encoding.FT_ENCODING_UNICODE;
								else if (this.encodingId == 2)
									fontEncoding = FT_Encoding.FT_ENCODING_APPLE_ROMAN;
								else
									fontEncoding = FT_Encoding.FT_ENCODING_MS_SYMBOL;	
							else
								if (this.encodingId == 1)
									fontEncoding = FT_Encoding.FT_ENCODING_UNICODE;
								else if (this.encodingId == 2)
									fontEncoding = FT_Encoding.FT_ENCODING_APPLE_ROMAN;
								else {
									// This override also reaches viewerFont.symbolic, so a
									// nonsymbolic TrueType font with any encoding other than
									// WinAnsi or MacRoman ends up marked symbolic.
									symbolic = true;
									fontEncoding = FT_Encoding.FT_ENCODING_APPLE_ROMAN;	
								}				
						else if (subtype.equals(new PdfName("Type1")))
							if (this.encodingId == 2)
								fontEncoding = FT_Encoding.FT_ENCODING_APPLE_ROMAN;
							else if (this.symbolic)
								fontEncoding = FT_Encoding.FT_ENCODING_ADOBE_CUSTOM;

						// The program is created at fontSize with 72 by 72 resolution; a
						// PdfViewerFontProcessorException sends control to the retries below.
						processorFont =  new PdfViewerFontProcessorFont(PdfViewerFontCreator.createFontProcessorStrategy());
						processorFont.createFont(baseFontName, fontData, fontSize, resolution, resolution, fontEncoding);
						// unicodeCmap is set only after creation succeeds with the Unicode
						// charmap, so the retries below never set it.
						if (subtype.equals(new PdfName("TrueType")) && fontEncoding == FT_Encoding.FT_ENCODING_UNICODE)
							this.unicodeCmap = true;						

					} catch (PdfViewerFontProcessorException e) {
						// Retry chain: a symbolic Type1 that failed with Apple Roman, the MacRoman
						// case, tries Adobe custom and then no charmap; every other failure tries
						// no charmap once. If the last try also throws, processorFont is null and
						// embedded and isSubset are cleared, so the AWT path runs as for a font
						// without a program.
						try {
							if (subtype.equals(new PdfName("Type1")) && symbolic && fontEncoding == FT_Encoding.FT_ENCODING_APPLE_ROMAN) {
								try {
									processorFont =  new PdfViewerFontProcessorFont(PdfViewerFontCreator.createFontProcessorStrategy());
									processorFont.createFont(baseFontName, fontData, fontSize, resolution, resolution, FT_Encoding.FT_ENCODING_ADOBE_CUSTOM);
								} catch (PdfViewerFontProcessorException e1) {
									processorFont =  new PdfViewerFontProcessorFont(PdfViewerFontCreator.createFontProcessorStrategy());
									processorFont.createFont(baseFontName, fontData, fontSize, resolution, resolution, FT_Encoding.FT_ENCODING_NONE);
								}
							} else {
								processorFont =  new PdfViewerFontProcessorFont(PdfViewerFontCreator.createFontProcessorStrategy());
								processorFont.createFont(baseFontName, fontData, fontSize, resolution, resolution, FT_Encoding.FT_ENCODING_NONE);
							}
						} catch (PdfViewerFontProcessorException e1) {				
							embedded = false;
							isSubset = false;
							processorFont = null;
						}
					}					
				}
			}

			// Style comes from name substrings found past position 0, so a match at the very start
			// does not count. E.g. Helvetica-BoldOblique gives BOLD and ITALIC, Arial,Italic gives
			// ITALIC, and a bare TimesB is not bold because the match sits at index 0.
			styleFlags = 0;
			if (baseFontName.indexOf("Italic") > 0 || baseFontName.indexOf("Oblique") > 0 || baseFontName.indexOf("Obl") > 0) {
				styleFlags |= Font.ITALIC;
				italic = true;
			}			
			if (baseFontName.indexOf("Bold") > 0 || baseFontName.indexOf("HelveticaB") > 0 || baseFontName.indexOf("HelvB") > 0 || baseFontName.indexOf("TimesB") > 0 || baseFontName.indexOf("CourierB") > 0) {
				styleFlags |= Font.BOLD;		
				bold = true;
			}

			// Type1 without a program gets a table substitute family, a Serif override, the
			// handler fallback and standard widths; with a program the processor font is wrapped
			// directly.
			if (subtype.equals(new PdfName("Type1"))) {
				fontType = 1;
				if (this.processorFont == null) {	
					boolean[] foundRequestedFont = new boolean[1] ;
					// foundRequestedFont[0] turns false only when the name fell through to the
					// table's default family.
					fontName = PdfViewerFontCreator.getSubstituteFontName(baseFontName, foundRequestedFont);
					// A Serif descriptor flag overrides the table with the logical "Serif" family.
					// fontName still keeps the table name, which viewerFont.fontName uses.
					if (this.serif)
						awtFont = new Font("Serif", styleFlags, (int) fontSize);							
					else
						awtFont = new Font(fontName, styleFlags, (int) fontSize);

					// The render font handler is asked for a replacement only when the table had
					// no entry, and its font is resized to fontSize.
					PdfRenderFontHandler renderFontHandler = this.page.document.getRenderingOptions().getRenderFontHandler();
					Font renderFont = null;
					if (foundRequestedFont[0] == false && renderFontHandler != null) {   
						renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
						if (renderFont != null)
							awtFont = renderFont.deriveFont(fontSize);	
					}							

					// The Font constructor only takes an int size, so e.g. 10.5 becomes 10 there;
					// deriveFont restores the exact float size.
					awtFont = awtFont.deriveFont(fontSize);
					viewerFont = new PdfViewerFontType1(awtFont);
					String lowerCaseBaseFontName = baseFontName.toLowerCase();
					// Without a program or Widths, firstChar is forced to 32 except for symbol and
					// ZapfDingbats names, so firstChar pairs index 0 of the standard table with
					// code 32.
					if (!embedded) {
						if (widths == null && lowerCaseBaseFontName.indexOf("symbol") == -1 && lowerCaseBaseFontName.indexOf("zapfdingbats") == -1)							
							firstChar = 32;												
					}
					// getStandardWidths picks the table by baseFontName.
					if (widths == null)
						widths = getStandardWidths(bold, italic);	

				} else 
					viewerFont = new PdfViewerFontType1(this.processorFont);

			} else if (subtype.equals(new PdfName("TrueType"))) {
				// TrueType: symbol and ZapfDingbats names without a program are handled as Type1
				// fonts with fontType 1; other names search installed families before the table.
				fontType = 2;
				if (this.processorFont == null) {
					String lowerCaseBaseFontName = baseFontName.toLowerCase();
					if (lowerCaseBaseFontName.indexOf("zapfdingbats") != -1) {
						fontType = 1;
						boolean[] foundRequestedFont = new boolean[] {false};
						fontName = PdfViewerFontCreator.getSubstituteFontName(baseFontName, foundRequestedFont);
						awtFont = new Font(fontName, styleFlags, (int) fontSize);

						awtFont = awtFont.deriveFont(fontSize);
						viewerFont = new PdfViewerFontType1(awtFont);
						lowerCaseBaseFontName = baseFontName.toLowerCase();
						if (!embedded) {
							if (widths == null && lowerCaseBaseFontName.indexOf("symbol") == -1 && lowerCaseBaseFontName.indexOf("zapfdingbats") == -1)							
								firstChar = 32;												
						}
						if (widths == null)
							widths = getStandardWidths(bold, italic);	

					} else if (lowerCaseBaseFontName.indexOf("symbol") != -1) {
						fontType = 1;
						boolean[] foundRequestedFont = new boolean[] {false};
						fontName = PdfViewerFontCreator.getSubstituteFontName(baseFontName, foundRequestedFont);
						awtFont = new Font(fontName, styleFlags, (int) fontSize);

						awtFont = awtFont.deriveFont(fontSize);
						viewerFont = new PdfViewerFontType1(awtFont);
						lowerCaseBaseFontName = baseFontName.toLowerCase();
						if (!embedded) {
							if (widths == null && lowerCaseBaseFontName.indexOf("symbol") == -1 && lowerCaseBaseFontName.indexOf("zapfdingbats") == -1)							
								firstChar = 32;												
						}
						if (widths == null)
							widths = getStandardWidths(bold, italic);
					} else {
						boolean[] foundRequestedFont = new boolean[1];
						// findFontFamily matches installed families first and then the
						// substitution table, with a final OS fallback for an empty or Symbol
						// result.
						fontName = findFontFamily(baseFontName, foundRequestedFont);
						awtFont = new Font(fontName, styleFlags, (int) fontSize);
						PdfRenderFontHandler renderFontHandler = this.page.document.getRenderingOptions().getRenderFontHandler();
						Font renderFont = null;
						if (foundRequestedFont[0] == false && renderFontHandler != null) {   
							renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
							if (renderFont != null)
								awtFont = renderFont.deriveFont(fontSize);	
						}							

						awtFont = awtFont.deriveFont(fontSize);
						// unicodeCmap is false on this path, since it is only set when a program
						// loads.
						viewerFont = new PdfViewerFontTrueType(awtFont);
						if (widths == null)
							widths = getStandardWidths(bold, italic);
						((PdfViewerFontTrueType)viewerFont).unicodeCmap = unicodeCmap;	
					}

				} else {
					viewerFont = new PdfViewerFontTrueType(this.processorFont);
					((PdfViewerFontTrueType)viewerFont).unicodeCmap = unicodeCmap;	
				}

			} else if (subtype.equals(new PdfName("Type0"))) {
				// Type0 wraps either an AWT font or the processor font; the CID-to-GID map is
				// passed only when a program is loaded and the descendant is CIDFontType2.
				fontType = 4;
				if (this.processorFont == null) {
					boolean[] foundRequestedFont = new boolean[1];
					String familyName = findFontFamily(baseFontName, foundRequestedFont);
					awtFont = new Font(familyName, styleFlags, (int) this.fontSize);
					PdfRenderFontHandler renderFontHandler = page.document.getRenderingOptions().getRenderFontHandler();
					Font renderFont = null;
					if (foundRequestedFont[0] == false && renderFontHandler != null) {
						renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
						if (renderFont != null)
							awtFont = renderFont.deriveFont(fontSize);	
					}	

					// Kind 2 for CIDFontType2, kind 1 for any other descendant subtype, including
					// the empty name left when DescendantFonts is missing.
					if (descendantSubtype.equals("CIDFontType2")) {
						type0Font = new PdfViewerFontType0(awtFont, 2);
						type0Font.setCidToGidMap(null);						
					} else {
						type0Font = new PdfViewerFontType0(awtFont, 1);
						type0Font.setCidToGidMap(null);			
					}						

				} else {
					if (descendantSubtype.equals("CIDFontType2")) {						
						type0Font = new PdfViewerFontType0(this.processorFont, 2);
						type0Font.setCidToGidMap(this.cidToGidMap);
					} else {
						type0Font = new PdfViewerFontType0(this.processorFont, 1);
						type0Font.setCidToGidMap(null);
					}
				}	

				// Registry, Ordering and Supplement are forwarded to the font, and the present
				// flag tells it whether they were set.
				if (cidSystemInfo != null) {
					registryName = (PdfString)resolveObject(cidSystemInfo.getValue(new PdfName("Registry")));					
					orderingName = (PdfString)resolveObject(cidSystemInfo.getValue(new PdfName("Ordering")));
					supplementNo = (PdfInteger)resolveObject(cidSystemInfo.getValue(new PdfName("Supplement")));															
					type0Font.setRegistry(registryName.getString());
					type0Font.setOrdering(orderingName.getString());
					type0Font.setSupplement(supplementNo.getInt());
					type0Font.setCidSystemInfoPresent(true);						
				} else 
					type0Font.setCidSystemInfoPresent(false);

				type0Font.setWritingMode(writingMode);

				// cmapData is set only when Encoding was a stream. useCMapData may still be null
				// when that stream has no UseCMap.
				if (this.cmapData != null) {
					type0Font.setEmbeddedCMap(true);
					type0Font.setCMapData(this.cmapData);
					type0Font.setUseCMap(this.useCMapData);						
				} else 
					type0Font.setEmbeddedCMap(false);


				type0Font.setEncodingName(this.encodingName);
				viewerFont = type0Font;

			} else if (subtype.equals(new PdfName("Type3"))) {
				// Type3 glyphs come from CharProcs with the font's Resources on the given page,
				// scaled by FontMatrix.
				fontType = 3;
				PdfDict fontDictionary = this.fontDict;
				if ( (bbox = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("FontBBox")))) != null && bbox instanceof PdfArray) {
					fontBBox = new double[] {((PdfNumber) ((PdfArray)bbox).getList().get(0)).getVal(), ((PdfNumber) ((PdfArray)bbox).getList().get(1)).getVal(),
							((PdfNumber) ((PdfArray)bbox).getList().get(2)).getVal(), ((PdfNumber) ((PdfArray)bbox).getList().get(3)).getVal()};

				}
				matrix = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("FontMatrix")));
				if (matrix != null && matrix instanceof PdfArray) {
					List matrixList = ((PdfArray)matrix).getList();
					fontMatrix = new double[] {((PdfNumber)matrixList.get(0)).getVal(), ((PdfNumber)matrixList.get(1)).getVal(), ((PdfNumber)matrixList.get(2)).getVal(),
							((PdfNumber)matrixList.get(3)).getVal(), ((PdfNumber)matrixList.get(4)).getVal(), ((PdfNumber)matrixList.get(5)).getVal()};				
				}
				// CharProcs and Resources are kept only when they resolve to dictionaries.
				charProc = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("CharProcs")));
				charProcs = null;
				if (charProc != null && charProc instanceof PdfDict)
					charProcs = (PdfDict)charProc;
				resources = resolveObject(fontDictionary.getValue(new PdfName("Resources")));
				type3Font = new PdfViewerFontType3(page);
				type3Font.fontMatrix = fontMatrix;
				type3Font.charProcs = charProcs;
				// FontMatrix must be present. widthUnits is its x scale relative to the usual 1/1000
				// glyph space: [0.001 0 0 0.001 0 0] gives about 1, and [0.01 0 0 0.01 0 0] about
				// 10.
				type3Font.widthUnits = (float)(fontMatrix[0] / 0.001f);
				if (resources != null && resources instanceof PdfDict)
					type3Font.resources = (PdfDict)resources;
				viewerFont = type3Font;					

			} else {
				// Any other Subtype, such as MMType1, uses the Arial Unicode MS family, and the
				// handler is asked whenever it exists, since no name lookup took place.
				fontType = 0;
				awtFont = new Font("Arial Unicode MS", Font.PLAIN, (int) fontSize);
				awtFont = awtFont.deriveFont(fontSize);
				PdfRenderFontHandler renderFontHandler = null;
				Font renderFont = null;
				if ((renderFontHandler = page.document.getRenderingOptions().getRenderFontHandler()) != null) {			
					renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
					if (renderFont != null)
						awtFont = renderFont.deriveFont(fontSize);
				}
				viewerFont = new PdfViewerFontJFont(awtFont);
			}			

			waitForFontData(); // wait until the shared font data has been fully loaded
			// fontName keeps the constructor's resource name for processor fonts, Type0, Type3 and
			// this default font, and holds the substitute family only on the simple AWT paths.
			viewerFont.fontName = fontName;	  
			viewerFont.resourceName = resourceName;
			viewerFont.firstChar = firstChar;    	
			viewerFont.defaultWidth = this.defaultWidth;
			// An absent MissingWidth reaches the font as 0.
			viewerFont.missingWidth = missingWidth == null ? 0 : missingWidth.intValue();
			viewerFont.toUnicodeData = toUnicodeData;	
			
			// The clone keeps the viewer font's widths apart from this creator's array.
			if (widths != null)
			    viewerFont.widths = widths.clone();
			else			
			    viewerFont.widths = null;
			      		
			viewerFont.baseFontName = baseFontName;	  
			// E.g. ABCDEF+Arial,Bold becomes Arial.
			viewerFont.plainFontName = PdfViewerFontCreator.getPlainFontName(new String(baseFontName));     
			viewerFont.hasDifferences = hasDifferences;		
			// Differences become a code-to-glyph-name map, or null when the list is empty.
			if (differences != null)
				viewerFont.differences = PdfViewerFontCreator.toDifferencesMap(this.differences);
			else
				viewerFont.differences = null;

			viewerFont.fontType = fontType;	
			viewerFont.styleFlags = styleFlags;		
			viewerFont.encodingType = encodingId;
			viewerFont.symbolic = symbolic;
			if (viewerFont.fontType == 4)
				viewerFont.cidFont = true;
			else
				viewerFont.cidFont = false;

			// ToUnicode is parsed into toUnicodeMap only for fontType 1 or 2 with encodingId 8,
			// which includes unrecognised encoding names; other fonts keep just the raw bytes.
			if ((viewerFont.fontType == 1 || viewerFont.fontType == 2)  && viewerFont.encodingType == 8) {
				if (viewerFont.toUnicodeData != null) {
					viewerFont.toUnicodeMap = new HashMap();
					PdfCMapParser cMapParser = new PdfCMapParser(); 			
					cMapParser.parse(viewerFont.toUnicodeData, viewerFont.toUnicodeMap);                                         
				}
			}

			return viewerFont;

		} catch (IOException IOE) {
			throw IOE;
		} catch (PdfException PE) {
			throw PE;
		} 
	}

	/**
	 * Strips a subset prefix up to the first + and a style suffix from the first comma, e.g.
	 * ABCDEF+Arial,Bold gives Arial. Both searches need an index above 0, so a name starting with
	 * + or a comma keeps that character.
	 */
	private static String getPlainFontName(String fontName) {
		int index;
		String temp = new String(fontName);
		if ((index = temp.indexOf("+")) > 0)               
			temp = temp.substring(index + 1);

		if ((index = temp.indexOf(",")) > 0)               
			temp = temp.substring(0, index);

		return temp;
	} 

	/**
	 * Returns a new array of the given size filled with Integer.MIN_VALUE, then copies the first
	 * min(old length, size) values; all three branches copy that many. E.g. [5, 6] resized to 4
	 * gives [5, 6, MIN_VALUE, MIN_VALUE], and size 0 gives an empty array.
	 */
	private static int[] resize(int[] array, int size) {
		int[] newArray = new int[size];
		for (int index = 0; index < size; ++index)
			newArray[index] = Integer.MIN_VALUE;

		if (array.length > size) {		
			for (int index = 0; index < size; ++index)
				newArray[index] = array[index];
		} else if (array.length < size) {
			for (int index = 0; index < array.length; ++index)
				newArray[index] = array[index];
		} else {
			for (int index = 0; index < size; ++index)
				newArray[index] = array[index];
		}
		return newArray;
	}

	/**
	 * CIDs are limited to the two-byte range 0 to 65535; the W parser drops groups outside it.
	 */
	private static boolean isValidCid(int cid) {
		return cid >= 0 && cid <= 0xFFFF;
	}

	/**
	 * Returns the same array when it is already long enough, so callers must store the result;
	 * growth goes through resize and pads with Integer.MIN_VALUE.
	 */
	private static int[] ensureLength(int[] array, int length) {
		if (array.length >= length)
			return array;
		return resize(array, length);
	}

	/**
	 * firstChar changes only when FirstChar exists, as in loadFont.
	 */
	private void readFirstChar() {
		PdfInteger firstCharInt = null;
		if ((firstCharInt = (PdfInteger)fontDict.getValue(new PdfName("FirstChar"))) != null)
			firstChar = firstCharInt.getInt();
	}

	private void readLastChar() {
		PdfInteger lastCharInt = null;
		if ((lastCharInt = (PdfInteger)fontDict.getValue(new PdfName("LastChar"))) != null)
			lastChar = lastCharInt.getInt();
	}

	/**
	 * Widths values are truncated to int and replace any earlier widths, as in loadFont.
	 */
	private void readWidths() throws IOException, PdfException  {
		PdfArray widthArray = null;

		if ((widthArray = (PdfArray)resolveObject(fontDict.getValue(new PdfName("Widths")))) != null) {
			widths = new int[widthArray.getList().size()];
			for (int index = 0; index < widthArray.getList().size(); ++index) {
				widths[index] = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
			}
		}	
	}

	/**
	 * baseFontName stays unchanged when BaseFont is absent.
	 */
	private void readBaseFont() throws IOException, PdfException {
		PdfName name = null;

		if ((name = (PdfName)resolveObject(fontDict.getValue(new PdfName("BaseFont")))) != null)
			baseFontName = name.getString();
	}

	/**
	 * Fills encodingId, encodingName, writingMode, hasDifferences and differences from the
	 * Encoding entry, and for streams also cmapData, cidSystemInfo, cmapName and useCMapData;
	 * loadEmbeddedFont and the create methods read these afterwards.
	 */
	private void readEncoding() throws IOException, PdfException {
		PdfObject encodingObject = null;
		PdfName encodingPdfName =null;
		String s = null;
		PdfObject baseEncoding = null;
		PdfName baseEncodingName = null;
		String baseEncodingValue = null;
		PdfObject differencesObject = null;
		PdfArray differenceArray = null;
		PdfStream encodingStream = null;
		PdfDict streamDictionary = null;
		PdfName typeName = null;
		PdfObject cIDSystemInfoObject = null;
		PdfObject cMapNameObject = null;
		PdfObject writingModeObject = null;
		PdfObject useCMapObject = null;
		PdfStream useCMapStream = null;
		PdfDict encodingDict = null;

		// PdfNull and absence both give encodingId 8 with no Differences.
		if ((encodingObject = resolveObject(fontDict.getValue(new PdfName("Encoding")))) != null && !(encodingObject instanceof PdfNull)) {
			if (encodingObject instanceof PdfName) {
				if ((encodingPdfName = (PdfName)encodingObject) != null) {
					s = encodingPdfName.getString();
					if (s.equals("WinAnsiEncoding"))
						encodingId = 1;
					else if (s.equals("MacRomanEncoding"))
						encodingId = 2;
					else if (s.equals("StandardEncoding"))
						encodingId = 3;
					else if (s.equals("Identity-H"))
						encodingId = 4;
					else if (s.equals("Identity-V")) {
						encodingId = 5;
						writingMode = 1;
					}
					this.encodingName = s;		
				} else 
					encodingId = 8;

				hasDifferences = false;									
			} else if (encodingObject instanceof PdfStream) {
				encodingStream = (PdfStream)encodingObject;
				decodeStream(encodingStream);
				cmapData = encodingStream.buffer;
				streamDictionary = encodingStream.dictionary;
				typeName = (PdfName)(resolveObject(streamDictionary.getValue(new PdfName("Type"))));
				s = typeName.getString();

				// CMap streams set encodingId 6 and may change writingMode through WMode.
				if (s.equalsIgnoreCase("CMap")) {
					encodingId = 6; 
					hasDifferences = false;							

					if ( (cIDSystemInfoObject = (resolveObject(streamDictionary.getValue(new PdfName("CIDSystemInfo"))))) != null && !(cIDSystemInfoObject instanceof PdfNull) && cIDSystemInfoObject instanceof PdfDict) 
						cidSystemInfo = (PdfDict)cIDSystemInfoObject;								
					else
						cidSystemInfo = null;

					if ( (cMapNameObject = (resolveObject(streamDictionary.getValue(new PdfName("CMapName"))))) != null  && cMapNameObject instanceof PdfName) {
						cmapName = ((PdfName)cMapNameObject).getString();
						this.encodingName = cmapName;
					}												

					if ( (writingModeObject = (resolveObject(streamDictionary.getValue(new PdfName("WMode"))))) != null  && writingModeObject instanceof PdfInteger) 					
						writingMode = ((PdfInteger)writingModeObject).getInt();

					if ((useCMapObject = resolveObject(streamDictionary.getValue(new PdfName("UseCMap")))) != null) {
						if (useCMapObject instanceof PdfName) 
							useCMapData = ((PdfName)useCMapObject).getString();
						else if (useCMapObject instanceof PdfStream) {
							useCMapStream = (PdfStream)useCMapObject;
							decodeStream(useCMapStream);
							useCMapData = useCMapStream.buffer;						
						}							
					}

				} else if (s.equalsIgnoreCase("Encoding")) {
					// BaseEncoding is cast without resolveObject; absence gives 6, and an unknown
					// name keeps the previous id.
					if ((baseEncodingName = (PdfName)(baseEncoding = streamDictionary.getValue(new PdfName("BaseEncoding")))) != null) {
						baseEncodingValue = baseEncodingName.getString();							
						if (baseEncodingValue.equals("WinAnsiEncoding"))
							encodingId = 1;
						else if (baseEncodingValue.equals("MacRomanEncoding"))
							encodingId = 2;
						else if (baseEncodingValue.equals("StandardEncoding"))
							encodingId = 3;							
						else if (baseEncodingValue.equals("Identity-H")) 
							encodingId = 4;
						else if (baseEncodingValue.equals("Identity-V")) {
							encodingId = 5;
							writingMode = 1;
						}
						this.encodingName = baseEncodingValue;
					} else
						encodingId = 6;


					if ((differencesObject = resolveObject(streamDictionary.getValue(new PdfName("Differences")))) != null) {
						hasDifferences = true;
						if ((differenceArray = (PdfArray)differencesObject) != null)
							differences = differenceArray.getList();								
					} else 
						hasDifferences = false;																
				} else {
					encodingId = 6;
					hasDifferences = false;
				}						

			} else {
				if ((encodingDict = (PdfDict)encodingObject) != null) {
					if ((baseEncodingName = (PdfName)(baseEncoding = encodingDict.getValue(new PdfName("BaseEncoding")))) != null) {
						baseEncodingValue = baseEncodingName.getString();
						if (baseEncodingValue.equals("WinAnsiEncoding"))
							encodingId = 1;
						else if (baseEncodingValue.equals("MacRomanEncoding"))
							encodingId = 2;
						else if (baseEncodingValue.equals("StandardEncoding"))
							encodingId = 3;
						else if (baseEncodingValue.equals("Identity-H"))
							encodingId = 4;
						else if (baseEncodingValue.equals("Identity-V")) {
							encodingId = 5;
							writingMode = 1;
						}
						this.encodingName = baseEncodingValue;
					} else
						encodingId = 6;

					if ((differencesObject = resolveObject(encodingDict.getValue(new PdfName("Differences")))) != null) {
						hasDifferences = true;	
						if ((differenceArray = (PdfArray)differencesObject) != null) 
							differences = differenceArray.getList();								
					} else
						hasDifferences = false;
				} else
					hasDifferences = false;										
			}									
		}  else {
			encodingId = 8;
			hasDifferences = false;
		}	
	}

	private void readToUnicode() throws IOException, PdfException {
		PdfStream toUnicodeStream = null;
		PdfObject toUnicodeObject = null;
		
		if ((toUnicodeObject = resolveObject(fontDict.getValue(new PdfName("ToUnicode")))) != null && !(toUnicodeObject instanceof PdfNull) && toUnicodeObject instanceof PdfStream) {			
			toUnicodeStream = (PdfStream)toUnicodeObject;
			decodeStream(toUnicodeStream);
			toUnicodeData = toUnicodeStream.buffer;
		} else 
			toUnicodeData = null;
	}

	/**
	 * Reads the first descendant font into fontDescriptor, defaultWidth, descendantSubtype,
	 * cidToGidMap, cidSystemInfo and the CID widths, or takes FontDescriptor from the font
	 * dictionary when there is none. It must run after readEncoding, whose cidSystemInfo it
	 * replaces, and before readFontDescriptor and loadEmbeddedFont, which read fontDescriptor.
	 */
	private void readDescendantFonts() throws IOException, PdfException {
		PdfStream cidToGidMapStream = null;
		PdfArray widthArray = null;
		PdfDict descendantFont = null;
		PdfNumber defaultWidth = null;
		PdfObject cidToGidMapObject = null;
		PdfObject cIDSystemInfoObject = null;
		PdfArray descendantFontArray = null;

		descendantFontArray = (PdfArray)resolveObject(fontDict.getValue(new PdfName("DescendantFonts")));
		this.defaultWidth = 1000;

		if ( descendantFontArray != null && descendantFontArray.getList().size() > 0) {					
			int rangeStart = 0;
			int rangeEnd = 0;
			int tempFirstCid = 0;

			descendantFont = (PdfDict)resolveObject((PdfObject)descendantFontArray.getList().get(0));

			fontDescriptor = (PdfDict)resolveObject(descendantFont.getValue(new PdfName("FontDescriptor")));
			defaultWidth = (PdfNumber)resolveObject(descendantFont.getValue(new PdfName("DW")));
			descendantSubtype = ((PdfName)resolveObject(descendantFont.getValue(new PdfName("Subtype")))).getString();

			if (defaultWidth != null && !(defaultWidth instanceof PdfNull))
				this.defaultWidth = defaultWidth.getInt();
			else
				this.defaultWidth = 1000;	

			if ( (cidToGidMapObject = resolveObject(descendantFont.getValue(new PdfName("CIDToGIDMap"))) ) != null && !(cidToGidMapObject instanceof PdfNull) && !(cidToGidMapObject instanceof PdfName)) {		
				cidToGidMapStream = (PdfStream)cidToGidMapObject;
				decodeStream(cidToGidMapStream);
				cidToGidMap = cidToGidMapStream.buffer;					
			} else 
				cidToGidMap = null;

			if ( (cIDSystemInfoObject = resolveObject(descendantFont.getValue(new PdfName("CIDSystemInfo")))) != null && !(cIDSystemInfoObject instanceof PdfNull) && cIDSystemInfoObject instanceof PdfDict) 
				cidSystemInfo = (PdfDict)cIDSystemInfoObject;								
			else
				cidSystemInfo = null;

			// Same W state machine as in loadFont, working on the same parser fields, which are
			// not reset here.
			if ( (widthArray = (PdfArray)resolveObject(descendantFont.getValue(new PdfName("W"))) ) != null) {	
				for (int index = 0; index < widthArray.getList().size(); ++index) {							
					if ((PdfObject)widthArray.getList().get(index) instanceof PdfNumber) {
						if (!hasRangeStart) {								
							if (!hasFirstCid) {
								currentCid = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
								if (currentCid != 0 && isValidCid(currentCid))
									cidWidths = ensureLength(cidWidths, currentCid + 1);
								hasFirstCid = true;									
							}
							rangeStart = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
							hasRangeStart = true;
						} else if (!hasRangeEnd) {
							rangeEnd = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
							hasRangeEnd = true;
						} else if (hasRangeStart && hasRangeEnd) {	
							int width = (int) ((PdfNumber)widthArray.getList().get(index)).getVal();
							if (isValidCid(rangeStart) && isValidCid(rangeEnd) && rangeStart <= rangeEnd) {
								cidWidths = ensureLength(cidWidths, rangeEnd + 1);
								for (int index1 = rangeStart; index1 <= rangeEnd; ++index1)
									cidWidths[index1] = width;
							}

							hasRangeStart = false;
							hasRangeEnd = false;
						}							
					} else if ((PdfObject)widthArray.getList().get(index) instanceof PdfArray && hasRangeStart && !hasRangeEnd) {
						this.widthArray = (PdfArray)widthArray.getList().get(index);
						if (!isValidCid(rangeStart) || !isValidCid(rangeStart + this.widthArray.getList().size() - 1)) {
							hasRangeStart = false;
							continue;
						}
						cidWidths = ensureLength(cidWidths, rangeStart + this.widthArray.getList().size());

						if (this.widthArray.getList().size() == 1)								
							cidWidths[rangeStart] = (int) ((PdfNumber)this.widthArray.getList().get(0)).getVal();	
						else {								
							tempWidths = resize(tempWidths, this.widthArray.getList().size());
							for (int index1 = 0; index1 < this.widthArray.getList().size(); ++index1) 
								tempWidths[index1] = (int) ((PdfNumber)this.widthArray.getList().get(index1)).getVal();

							currentCid = rangeStart;
							if (currentCid + tempWidths.length > cidWidths.length)
								cidWidths = resize(cidWidths, cidWidths.length + currentCid + tempWidths.length);

							for (int index1 = 0; index1 < tempWidths.length; ++index1)
								cidWidths[currentCid++] = tempWidths[index1];
							tempWidths = resize(tempWidths, 0);								
						}							
						hasRangeStart = false;
					}				
				}

				// widths becomes a CID-indexed copy of cidWidths whenever any CID width was
				// collected.
				if (this.cidWidths.length != 0) {
					if (this.widths == null)
						this.widths = new int[0];
					this.widths = resize(this.widths, this.cidWidths.length);
					for (int index = 0; index <= this.cidWidths.length - 1; ++index) 
						this.widths[index] = this.cidWidths[index];
				}
			}   									
		} else 
			fontDescriptor = (PdfDict)resolveObject(fontDict.getValue(new PdfName("FontDescriptor")));			
	}

	/**
	 * Reads FontBBox, MissingWidth and Flags from whatever fontDescriptor holds; with no
	 * descriptor nothing changes, and symbolic and serif keep their earlier values.
	 */
	private void readFontDescriptor() throws IOException, PdfException {
		PdfObject bbox = null;
		PdfObject missingWidthObject = null;
		PdfObject flagObject = null;

		if (fontDescriptor != null) {	
			if ((bbox = resolveObject((PdfObject)fontDescriptor.entries.get(new PdfName("FontBBox")))) instanceof PdfArray) 				
				bboxMax = Math.max(((PdfNumber)((PdfArray)bbox).getList().get(1)).getVal(), ((PdfNumber)((PdfArray)bbox).getList().get(3)).getVal());						

			if ((missingWidthObject = (PdfObject)fontDescriptor.entries.get(new PdfName("MissingWidth"))) != null && missingWidthObject instanceof PdfNumber)
				missingWidth = new Integer(((PdfNumber)missingWidthObject).getInt());

			if ((flagObject = resolveObject((PdfObject)fontDescriptor.entries.get(new PdfName("Flags")))) instanceof PdfNumber) 
				flags = ((PdfNumber)flagObject).getInt();

			if (flags != -1) {
				if ((flags & 4) == 4)					
					symbolic = true;					
				else					
					symbolic = false;					
				if ((flags & 2) == 2)					
					serif = true;					
				else					
					serif = false;									
			}																	
		}	
	}

	/**
	 * Must run before loadEmbeddedFont and createSubtypeFont, which call equals on subtype.
	 */
	private void readSubtype() throws IOException, PdfException {
		subtype = (PdfName)resolveObject(fontDict.getValue(new PdfName("Subtype")));
	}

	/**
	 * Needs fontDescriptor, subtype, encodingId, symbolic and baseFontName set first. On success
	 * processorFont is set; on final failure it is null with embedded and isSubset cleared, as in
	 * loadFont.
	 */
	private void loadEmbeddedFont() throws IOException, PdfException {
		if (PdfViewer.initialized) {
			boolean[] fontFileFlags = new boolean[2];
			byte[] fontData = getEmbeddedFontData(fontDescriptor, fontFileFlags);
			embedded = fontFileFlags[0];
			isSubset = fontFileFlags[1];
			if (fontData != null) {
				int fontEncoding = FT_Encoding.FT_ENCODING_NONE;
				try {
					if (subtype.equals(new PdfName("TrueType")))
						if (symbolic)
							if (this.encodingId == 1)
								fontEncoding = FT_Encoding.FT_ENCODING_UNICODE;
							else if (this.encodingId == 2)
								fontEncoding = FT_Encoding.FT_ENCODING_APPLE_ROMAN;
							else
								fontEncoding = FT_Encoding.FT_ENCODING_MS_SYMBOL;	
						else
							if (this.encodingId == 1)
								fontEncoding = FT_Encoding.FT_ENCODING_UNICODE;
							else if (this.encodingId == 2)
								fontEncoding = FT_Encoding.FT_ENCODING_APPLE_ROMAN;
							else {
								symbolic = true;
								fontEncoding = FT_Encoding.FT_ENCODING_APPLE_ROMAN;	
							}				
					else if (subtype.equals(new PdfName("Type1")))
						if (this.encodingId == 2)
							fontEncoding = FT_Encoding.FT_ENCODING_APPLE_ROMAN;
						else if (this.symbolic)
							fontEncoding = FT_Encoding.FT_ENCODING_ADOBE_CUSTOM;

					processorFont =  new PdfViewerFontProcessorFont(PdfViewerFontCreator.createFontProcessorStrategy());
					processorFont.createFont(baseFontName, fontData, fontSize, resolution, resolution, fontEncoding);
					if (subtype.equals(new PdfName("TrueType")) && fontEncoding == FT_Encoding.FT_ENCODING_UNICODE)
						this.unicodeCmap = true;						

				} catch (PdfViewerFontProcessorException e) {
					try {
						if (subtype.equals(new PdfName("Type1")) && symbolic && fontEncoding == FT_Encoding.FT_ENCODING_APPLE_ROMAN) {
							try {
								processorFont =  new PdfViewerFontProcessorFont(PdfViewerFontCreator.createFontProcessorStrategy());
								processorFont.createFont(baseFontName, fontData, fontSize, resolution, resolution, FT_Encoding.FT_ENCODING_ADOBE_CUSTOM);								
							} catch (PdfViewerFontProcessorException e1) {
								processorFont =  new PdfViewerFontProcessorFont(PdfViewerFontCreator.createFontProcessorStrategy());
								processorFont.createFont(baseFontName, fontData, fontSize, resolution, resolution, FT_Encoding.FT_ENCODING_NONE);
							}
						} else {
							processorFont =  new PdfViewerFontProcessorFont(PdfViewerFontCreator.createFontProcessorStrategy());
							processorFont.createFont(baseFontName, fontData, fontSize, resolution, resolution, FT_Encoding.FT_ENCODING_NONE);
						}
					} catch (PdfViewerFontProcessorException e1) {				
						embedded = false;
						isSubset = false;
						processorFont = null;
					}
				}					
			}
		}
	}

	/*
	 * Returns the embedded font program; fontFileFlags receives whether a font file
	 * is present and whether the font is a subset.
	 */
	private byte[] getEmbeddedFontData(PdfDict fontDescriptor, boolean[] fontFileFlags) throws IOException, PdfException {
		byte[] newArray = null;
		ByteBuffer fontData = null;
		PdfStream fontFileStream = null;
		PdfObject resolvedFontFile = null;
		PdfName fontName = null;
		PdfObject fontFile = null;
		PdfObject fontFile2 = null;
		PdfObject fontFile3 = null;
		String foundPrefix = "";
		int plusIndex = 0;

		// No descriptor means no program and no subset.
		if (fontDescriptor == null) {
			fontFileFlags[0] = false;
			fontFileFlags[1] = false;
			return null;
		} 

		// The keys are read raw. The first present, non-PdfNull key wins, and when it does not
		// resolve to a stream the other keys are not tried.
		fontFile = (PdfObject)fontDescriptor.entries.get(new PdfName("FontFile"));
		fontFile2 = (PdfObject)fontDescriptor.entries.get(new PdfName("FontFile2"));
		fontFile3 = (PdfObject)fontDescriptor.entries.get(new PdfName("FontFile3"));

		try {
			if (fontFile != null && !(fontFile instanceof PdfNull)) {
				if ((resolvedFontFile = resolveObject(fontFile)) instanceof PdfStream) {
					fontFileStream = (PdfStream)resolvedFontFile;
					// The program stream is decoded with PdfFilter.decompress rather than
					// decodeStream.
					PdfFilter.decompress(fontFileStream);
					fontData = fontFileStream.buffer;
				}
			} else if (fontFile2 != null && !(fontFile2 instanceof PdfNull)) {
				if ((resolvedFontFile = resolveObject(fontFile2)) instanceof PdfStream) {
					fontFileStream = (PdfStream)resolvedFontFile;
					PdfFilter.decompress(fontFileStream);
					fontData = fontFileStream.buffer;
				}
			} else if (fontFile3 != null && !(fontFile3 instanceof PdfNull)) {
				if ((resolvedFontFile = resolveObject(fontFile3)) instanceof PdfStream) {
					fontFileStream = (PdfStream)resolvedFontFile;
					PdfFilter.decompress(fontFileStream);
					fontData = fontFileStream.buffer;
				}
			}			
		} catch (PdfException e) {
			fontData = null;
		}

		// fontFileFlags[0] follows key presence only, so a PdfNull FontFile entry still counts as
		// embedded.
		if (fontFile == null && fontFile2 == null && fontFile3 == null) {
			fontFileFlags[0] = false;
			fontFileFlags[1] = false;
		} else {
			fontFileFlags[0] = true;
			// A subset name has a six-character uppercase tag before +, e.g. ABCDEF+Arial is a
			// subset while Abcdef+Arial and AB+Arial are not. Without FontName the subset flag
			// keeps the value the caller passed in.
			if ((fontName = (PdfName)resolveObject(fontDescriptor.getValue(new PdfName("FontName")))) != null) {
				String descriptorFontName = fontName.getString();		
				plusIndex = descriptorFontName.indexOf('+');
				if (plusIndex != -1)
					foundPrefix = descriptorFontName.substring(0, plusIndex);			
				if (plusIndex == 6 && foundPrefix.equals(foundPrefix.toUpperCase()))
					fontFileFlags[1] = true;
				else
					fontFileFlags[1] = false; 								
			}
		}

		// The array has the buffer's capacity but only limit bytes are copied, so when limit is
		// below capacity the tail stays zero; e.g. capacity 4096 and limit 3000 leave 1096
		// trailing zero bytes.
		if (fontData != null) {
			newArray = new byte[fontData.capacity()];
			fontData.position(0);
			fontData.get(newArray, 0, fontData.limit());
			return newArray;
		}
		return null;
	}

	/**
	 * Each call gives a new PdfViewerFreeTypeFont strategy for a new processor font.
	 */
	private static PdfViewerFontProcessorStrategy createFontProcessorStrategy() {
		return new PdfViewerFreeTypeFont();
	}

	/**
	 * Same substring rules as loadFont; bold and italic are only set to true here, never back to
	 * false.
	 */
	private void readStyle() {
		styleFlags = 0;
		if (baseFontName.indexOf("Italic") > 0 || baseFontName.indexOf("Oblique") > 0 || baseFontName.indexOf("Obl") > 0) {
			styleFlags |= Font.ITALIC;
			italic = true;
		}			
		if (baseFontName.indexOf("Bold") > 0 || baseFontName.indexOf("HelveticaB") > 0 || baseFontName.indexOf("HelvB") > 0 || baseFontName.indexOf("TimesB") > 0 || baseFontName.indexOf("CourierB") > 0) {
			styleFlags |= Font.BOLD;		
			bold = true;
		}
	}

	/**
	 * Builds viewerFont by Subtype like the branch in loadFont, after the read methods,
	 * loadEmbeddedFont and readStyle have filled the fields it reads.
	 */
	private void createSubtypeFont() throws IOException, PdfException {
		PdfDict  fontDictionary = null;
		PdfObject bbox = null;
		double[] fontBBox = null;
		PdfObject matrix = null;
		double [] fontMatrix = null;
		PdfObject charProc = null;
		PdfDict charProcs = null;
		PdfObject resources = null;
		PdfViewerFontType0 type0Font = null;
		PdfViewerFontType3 type3Font = null;
		boolean[] foundRequestedFont = new boolean[1];
		String familyName = null;
		PdfRenderFontHandler renderFontHandler = null;
		Font renderFont = null;
		PdfString registryName = null; 
		PdfString orderingName = null;
		PdfInteger supplementNo = null;

		if (subtype.equals(new PdfName("Type1"))) {	
			fontType = 1;
			if (this.processorFont == null) {	
				familyName = PdfViewerFontCreator.getSubstituteFontName(baseFontName, foundRequestedFont);
				this.fontName = familyName;
				if (this.serif)
					awtFont = new Font("Serif", styleFlags, (int) fontSize);
				else
					awtFont = new Font(fontName, styleFlags, (int) fontSize);

				renderFontHandler = this.page.document.getRenderingOptions().getRenderFontHandler();
				renderFont = null;
				if (foundRequestedFont[0] == false && renderFontHandler != null) {   
					renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
					if (renderFont != null)
						awtFont = renderFont.deriveFont(fontSize);	
				}							

				awtFont = awtFont.deriveFont(fontSize);				
				viewerFont = new PdfViewerFontType1(awtFont);
				String lowerCaseBaseFontName = baseFontName.toLowerCase();
				if (!embedded) {					
					if (widths == null && lowerCaseBaseFontName.indexOf("symbol") == -1 && lowerCaseBaseFontName.indexOf("zapfdingbats") == -1)							
						firstChar = 32;												
				}
				if (widths == null)
					widths = getStandardWidths(bold, italic);	

			} else
				viewerFont = new PdfViewerFontType1(this.processorFont);

		} else if (subtype.equals(new PdfName("TrueType"))) {	
			fontType = 2;
			if (this.processorFont == null) {				
				String lowerCaseBaseFontName = this.baseFontName.toLowerCase();														

				if (lowerCaseBaseFontName.indexOf("zapfdingbats") != -1) {
					fontType = 1;
					familyName = PdfViewerFontCreator.getSubstituteFontName(baseFontName, new boolean[] {false});
					this.fontName = familyName;
					awtFont = new Font(fontName, styleFlags, (int) fontSize);
					awtFont = awtFont.deriveFont(fontSize);
					viewerFont = new PdfViewerFontType1(awtFont);
					lowerCaseBaseFontName = baseFontName.toLowerCase();
					if (!embedded) {
						if (widths == null && lowerCaseBaseFontName.indexOf("symbol") == -1 && lowerCaseBaseFontName.indexOf("zapfdingbats") == -1)							
							firstChar = 32;												
					}
					if (widths == null)
						widths = getStandardWidths(bold, italic);					

				} else if (lowerCaseBaseFontName.indexOf("symbol") != -1) {
					fontType = 1;
					familyName = PdfViewerFontCreator.getSubstituteFontName(baseFontName, new boolean[] {false});
					this.fontName = familyName;
					awtFont = new Font(fontName, styleFlags, (int) fontSize);
					awtFont = awtFont.deriveFont(fontSize);
					viewerFont = new PdfViewerFontType1(awtFont);
					lowerCaseBaseFontName = baseFontName.toLowerCase();
					if (!embedded) {
						if (widths == null && lowerCaseBaseFontName.indexOf("symbol") == -1 && lowerCaseBaseFontName.indexOf("zapfdingbats") == -1)							
							firstChar = 32;												
					}
					if ( widths == null)
						widths = getStandardWidths(bold, italic);					

				} else {
					familyName = this.findFontFamily(baseFontName, foundRequestedFont);
					this.fontName = familyName;
					awtFont = new Font(fontName, styleFlags, (int) fontSize);
					renderFontHandler = this.page.document.getRenderingOptions().getRenderFontHandler();
					renderFont = null;
					if (foundRequestedFont[0] == false && renderFontHandler != null) {   
						renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
						if (renderFont != null)
							awtFont = renderFont.deriveFont(fontSize);	
					}							

					awtFont = awtFont.deriveFont(fontSize);
					viewerFont = new PdfViewerFontTrueType(awtFont);
					if (widths == null)
						widths = getStandardWidths(bold, italic);
					((PdfViewerFontTrueType)viewerFont).unicodeCmap = unicodeCmap;		
				}
			} else {
				viewerFont = new PdfViewerFontTrueType(this.processorFont);
				((PdfViewerFontTrueType)viewerFont).unicodeCmap = unicodeCmap;		
			}

		} else if (subtype.equals(new PdfName("Type0"))) {	
			fontType = 4;
			if (this.processorFont == null) {
				familyName = this.findFontFamily(baseFontName, foundRequestedFont);
				awtFont = new Font(familyName, styleFlags, (int) fontSize);
				renderFontHandler = page.document.getRenderingOptions().getRenderFontHandler();
				renderFont = null;
				if (foundRequestedFont[0] == false && renderFontHandler != null) {   
					renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
					if (renderFont != null)
						awtFont = renderFont.deriveFont(fontSize);	
				}	

				if (descendantSubtype.equals("CIDFontType2")) {
					type0Font = new PdfViewerFontType0(awtFont, 2);
					type0Font.setCidToGidMap(null);					
				} else {			
					type0Font = new PdfViewerFontType0(awtFont, 1);
					type0Font.setCidToGidMap(null);
				}						

			} else {
				if (descendantSubtype.equals("CIDFontType2")) {
					type0Font = new PdfViewerFontType0(this.processorFont, 2);
					type0Font.setCidToGidMap(this.cidToGidMap);
				} else {			
					type0Font = new PdfViewerFontType0(this.processorFont, 1);
					type0Font.setCidToGidMap(null);
				}						
			}	

			if (cidSystemInfo != null) {
				registryName = (PdfString)resolveObject(cidSystemInfo.getValue(new PdfName("Registry")));					
				orderingName = (PdfString)resolveObject(cidSystemInfo.getValue(new PdfName("Ordering")));
				supplementNo = (PdfInteger)resolveObject(cidSystemInfo.getValue(new PdfName("Supplement")));															
				type0Font.setRegistry(registryName.getString());
				type0Font.setOrdering(orderingName.getString());
				type0Font.setSupplement(supplementNo.getInt());
				type0Font.setCidSystemInfoPresent(true);						
			} else 
				type0Font.setCidSystemInfoPresent(false);

			type0Font.setWritingMode(writingMode);

			// cmapData is non-null only after readEncoding met an Encoding stream.
			if (cmapData != null) {
				type0Font.setEmbeddedCMap(true);
				type0Font.setCMapData(cmapData);
				type0Font.setUseCMap(useCMapData);						
			} else 
				type0Font.setEmbeddedCMap(false);				

			type0Font.setEncodingName(encodingName);
			this.viewerFont = type0Font;

		} else if (subtype.equals(new PdfName("Type3"))) {
			fontType = 3;
			fontDictionary = this.fontDict;
			if ( (bbox = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("FontBBox")))) != null && bbox instanceof PdfArray) {
				fontBBox = new double[] {((PdfNumber) ((PdfArray)bbox).getList().get(0)).getVal(), ((PdfNumber) ((PdfArray)bbox).getList().get(1)).getVal(),
						((PdfNumber) ((PdfArray)bbox).getList().get(2)).getVal(), ((PdfNumber) ((PdfArray)bbox).getList().get(3)).getVal()};

			}
			matrix = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("FontMatrix")));
			if (matrix != null && matrix instanceof PdfArray) {
				List matrixList = ((PdfArray)matrix).getList();
				fontMatrix = new double[] {((PdfNumber)matrixList.get(0)).getVal(), ((PdfNumber)matrixList.get(1)).getVal(), ((PdfNumber)matrixList.get(2)).getVal(),
						((PdfNumber)matrixList.get(3)).getVal(), ((PdfNumber)matrixList.get(4)).getVal(), ((PdfNumber)matrixList.get(5)).getVal()};				
			}
			charProc = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("CharProcs")));
			charProcs = null;
			if (charProc != null && charProc instanceof PdfDict)
				charProcs = (PdfDict)charProc;
			resources = resolveObject(fontDictionary.getValue(new PdfName("Resources")));
			type3Font = new PdfViewerFontType3(page);
			type3Font.fontMatrix = fontMatrix;
			type3Font.charProcs = charProcs;
			type3Font.widthUnits = (float)(fontMatrix[0] / 0.001f);
			if (resources != null && resources instanceof PdfDict)
				type3Font.resources = (PdfDict)resources;
			this.viewerFont = type3Font;					

		} else {
			fontType = 0;
			awtFont = new Font("Arial Unicode MS", Font.PLAIN, (int) fontSize);
			awtFont = awtFont.deriveFont(fontSize);
			renderFontHandler = null;
			renderFont = null;
			if ((renderFontHandler = page.document.getRenderingOptions().getRenderFontHandler()) != null) {			
				renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
				if (renderFont != null)
					awtFont = renderFont.deriveFont(fontSize);
			}
			this.viewerFont = new PdfViewerFontJFont(awtFont);
		}	
	}

	/**
	 * The Type1 part of createSubtypeFont on its own: an AWT substitute with Serif override,
	 * handler fallback and standard widths, or the processor font when one loaded.
	 */
	private void createType1Font() {
		boolean[] foundRequestedFont = null;
		String familyName;
		PdfRenderFontHandler renderFontHandler;
		Font renderFont;

		fontType = 1;
		if (this.processorFont == null) {	
			foundRequestedFont = new boolean[1] ;
			familyName = PdfViewerFontCreator.getSubstituteFontName(baseFontName, foundRequestedFont);
			this.fontName = familyName;
			if (this.serif)
				awtFont = new Font("Serif", styleFlags, (int) fontSize);
			else
				awtFont = new Font(fontName, styleFlags, (int) fontSize);

			renderFontHandler = this.page.document.getRenderingOptions().getRenderFontHandler();
			renderFont = null;
			if (foundRequestedFont[0] == false && renderFontHandler != null) {   
				renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
				if (renderFont != null)
					awtFont = renderFont.deriveFont(fontSize);	
			}							

			awtFont = awtFont.deriveFont(fontSize);				
			viewerFont = new PdfViewerFontType1(awtFont);
			String lowerCaseBaseFontName = baseFontName.toLowerCase();
			if (!embedded) {					
				if (widths == null && lowerCaseBaseFontName.indexOf("symbol") == -1 && lowerCaseBaseFontName.indexOf("zapfdingbats") == -1)							
					firstChar = 32;												
			}
			if (widths == null)
				widths = getStandardWidths(bold, italic);					

		} else
			viewerFont = new PdfViewerFontType1(this.processorFont);
	}	

	/**
	 * The TrueType part of createSubtypeFont on its own; Symbol and ZapfDingbats names without a
	 * program become Type1 fonts with fontType 1.
	 */
	private void createTrueTypeFont() {
		boolean[] foundRequestedFont = null;
		String familyName;
		PdfRenderFontHandler renderFontHandler;
		Font renderFont;

		fontType = 2;
		if (this.processorFont == null) {				
			String lowerCaseBaseFontName = this.baseFontName.toLowerCase();														

			if (lowerCaseBaseFontName.indexOf("zapfdingbats") != -1) {
				fontType = 1;
				familyName = PdfViewerFontCreator.getSubstituteFontName(baseFontName, new boolean[] {false});
				this.fontName = familyName;
				awtFont = new Font(fontName, styleFlags, (int) fontSize);
				awtFont = awtFont.deriveFont(fontSize);
				viewerFont = new PdfViewerFontType1(awtFont);
				lowerCaseBaseFontName = baseFontName.toLowerCase();
				if (!embedded) {
					if (widths == null && lowerCaseBaseFontName.indexOf("symbol") == -1 && lowerCaseBaseFontName.indexOf("zapfdingbats") == -1)							
						firstChar = 32;												
				}
				if (widths == null)
					widths = getStandardWidths(bold, italic);					

			} else if (lowerCaseBaseFontName.indexOf("symbol") != -1) {
				fontType = 1;
				familyName = PdfViewerFontCreator.getSubstituteFontName(baseFontName, new boolean[] {false});
				this.fontName = familyName;
				awtFont = new Font(fontName, styleFlags, (int) fontSize);
				awtFont = awtFont.deriveFont(fontSize);
				viewerFont = new PdfViewerFontType1(awtFont);
				lowerCaseBaseFontName = baseFontName.toLowerCase();
				if (!embedded) {
					if (widths == null && lowerCaseBaseFontName.indexOf("symbol") == -1 && lowerCaseBaseFontName.indexOf("zapfdingbats") == -1)							
						firstChar = 32;												
				}
				if ( widths == null)
					widths = getStandardWidths(bold, italic);					

			} else {
				foundRequestedFont = new boolean[1];
				familyName = this.findFontFamily(baseFontName, foundRequestedFont);
				this.fontName = familyName;
				awtFont = new Font(fontName, styleFlags, (int) fontSize);
				renderFontHandler = this.page.document.getRenderingOptions().getRenderFontHandler();
				renderFont = null;
				if (foundRequestedFont[0] == false && renderFontHandler != null) {   
					renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
					if (renderFont != null)
						awtFont = renderFont.deriveFont(fontSize);	
				}							

				awtFont = awtFont.deriveFont(fontSize);
				viewerFont = new PdfViewerFontTrueType(awtFont);
				if (widths == null)
					widths = getStandardWidths(bold, italic);
				((PdfViewerFontTrueType)viewerFont).unicodeCmap = unicodeCmap;		
			}
		} else {
			viewerFont = new PdfViewerFontTrueType(this.processorFont);
			((PdfViewerFontTrueType)viewerFont).unicodeCmap = unicodeCmap;		
		}
	}

	/**
	 * The Type0 part of createSubtypeFont; the AWT family name goes only into the Font, and
	 * fontName stays unchanged.
	 */
	private void createType0Font() throws IOException, PdfException {
		boolean[] foundRequestedFont = null;
		String familyName;
		PdfRenderFontHandler renderFontHandler;
		Font renderFont;
		PdfViewerFontType0 type0Font;
		PdfString registryName;
		PdfString orderingName;
		PdfInteger supplementNo;

		fontType = 4;
		if (this.processorFont == null) {
			foundRequestedFont = new boolean[1];
			familyName = this.findFontFamily(baseFontName, foundRequestedFont);
			awtFont = new Font(familyName, styleFlags, (int) fontSize);
			renderFontHandler = page.document.getRenderingOptions().getRenderFontHandler();
			renderFont = null;
			if (foundRequestedFont[0] == false && renderFontHandler != null) {   
				renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
				if (renderFont != null)
					awtFont = renderFont.deriveFont(fontSize);	
			}	

			if (descendantSubtype.equals("CIDFontType2")) {
				type0Font = new PdfViewerFontType0(awtFont, 2);
				type0Font.setCidToGidMap(null);						
			} else {			
				type0Font = new PdfViewerFontType0(awtFont, 1);
				type0Font.setCidToGidMap(null);			
			}						

		} else {
			if (descendantSubtype.equals("CIDFontType2")) {						
				type0Font = new PdfViewerFontType0(this.processorFont, 2);
				type0Font.setCidToGidMap(this.cidToGidMap);
			} else {
				type0Font = new PdfViewerFontType0(this.processorFont, 1);
				type0Font.setCidToGidMap(null);
			}
		}	

		if (cidSystemInfo != null) {
			registryName = (PdfString)resolveObject(cidSystemInfo.getValue(new PdfName("Registry")));					
			orderingName = (PdfString)resolveObject(cidSystemInfo.getValue(new PdfName("Ordering")));
			supplementNo = (PdfInteger)resolveObject(cidSystemInfo.getValue(new PdfName("Supplement")));															
			type0Font.setRegistry(registryName.getString());
			type0Font.setOrdering(orderingName.getString());
			type0Font.setSupplement(supplementNo.getInt());
			type0Font.setCidSystemInfoPresent(true);						
		} else 
			type0Font.setCidSystemInfoPresent(false);

		type0Font.setWritingMode(writingMode);

		if (this.cmapData != null) {
			type0Font.setEmbeddedCMap(true);
			type0Font.setCMapData(this.cmapData);
			type0Font.setUseCMap(this.useCMapData);						
		} else 
			type0Font.setEmbeddedCMap(false);				

		type0Font.setEncodingName(encodingName);
		this.viewerFont = type0Font;
	}

	/**
	 * Builds the Type3 font into viewerFont from fontDict and page alone, without needing the read
	 * methods.
	 */
	private void createType3Font() throws IOException, PdfException {
		PdfDict fontDictionary;
		PdfObject bbox;
		PdfObject matrix;
		double[] fontBBox;
		double[] fontMatrix = null;
		PdfObject charProc;
		PdfDict charProcs;
		PdfObject resources;
		PdfViewerFontType3 type3Font;

		fontType = 3;
		fontDictionary = this.fontDict;
		if ( (bbox = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("FontBBox")))) != null && bbox instanceof PdfArray) {
			fontBBox = new double[] {((PdfNumber) ((PdfArray)bbox).getList().get(0)).getVal(), ((PdfNumber) ((PdfArray)bbox).getList().get(1)).getVal(),
					((PdfNumber) ((PdfArray)bbox).getList().get(2)).getVal(), ((PdfNumber) ((PdfArray)bbox).getList().get(3)).getVal()};

		}
		matrix = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("FontMatrix")));
		if (matrix != null && matrix instanceof PdfArray) {
			List matrixList = ((PdfArray)matrix).getList();
			fontMatrix = new double[] {((PdfNumber)matrixList.get(0)).getVal(), ((PdfNumber)matrixList.get(1)).getVal(), ((PdfNumber)matrixList.get(2)).getVal(),
					((PdfNumber)matrixList.get(3)).getVal(), ((PdfNumber)matrixList.get(4)).getVal(), ((PdfNumber)matrixList.get(5)).getVal()};				
		}
		charProc = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("CharProcs")));
		charProcs = null;
		if (charProc != null && charProc instanceof PdfDict)
			charProcs = (PdfDict)charProc;
		resources = resolveObject(fontDictionary.getValue(new PdfName("Resources")));
		type3Font = new PdfViewerFontType3(page);
		type3Font.fontMatrix = fontMatrix;
		type3Font.charProcs = charProcs;
		type3Font.widthUnits = (float)(fontMatrix[0] / 0.001f);
		if (resources != null && resources instanceof PdfDict)
			type3Font.resources = (PdfDict)resources;
		this.viewerFont = type3Font;
	}

	/**
	 * Default font for other subtypes: Arial Unicode MS at fontSize, replaced by the handler's
	 * font when it returns one.
	 */
	private void createDefaultFont() {
		PdfRenderFontHandler renderFontHandler;
		Font renderFont;

		fontType = 0;
		awtFont = new Font("Arial Unicode MS", Font.PLAIN, (int) fontSize);
		awtFont = awtFont.deriveFont(fontSize);
		renderFontHandler = null;
		renderFont = null;
		if ((renderFontHandler = page.document.getRenderingOptions().getRenderFontHandler()) != null) {			
			renderFont = renderFontHandler.onFontNotFound(awtFont, baseFontName, flags);
			if (renderFont != null)
				awtFont = renderFont.deriveFont(fontSize);
		}
		this.viewerFont = new PdfViewerFontJFont(awtFont);
	}

	/**
	 * Calls each loader again as long as its static loading flag is set. The ZapfDingbats and
	 * Symbol data are awaited only when baseFontName equals those names ignoring case, e.g. symbol
	 * matches but ABCDEF+Symbol does not.
	 */
	private void waitForFontData() throws PdfException {
		while (PdfViewerFont.fontDataLoading)
			PdfViewerFont.loadFontData();

		if (baseFontName.equalsIgnoreCase("ZapfDingbats")) {
			while (PdfViewerFontType1.zapfDingbatsLoading)
				PdfViewerFontType1.loadZapfDingbats();
		} else if (baseFontName.equalsIgnoreCase("Symbol")) {
			while (PdfViewerFontType1.symbolLoading)
				PdfViewerFontType1.loadSymbol();
		}
	} 

	/**
	 * A PdfInteger sets the next code and every other entry is stored at the current code, which
	 * then increases. E.g. [24 /breve /caron 39 /quotesingle] maps 24 to breve, 25 to caron and 39
	 * to quotesingle. Entries before any integer start at 0, and values are stored as the raw
	 * objects.
	 */
	private static HashMap toDifferencesMap(ArrayList differences) {
		if (differences == null || differences.isEmpty())
			return null;
		HashMap<Integer,Object>temp = new HashMap<Integer,Object>();
		int currentIndex = 0;
		for (int index = 0; index < differences.size(); ++index) {
			Object obj;
			if (!( (obj = differences.get(index)) instanceof PdfInteger)) 
				temp.put(new Integer(currentIndex++), obj);  
			else 
				currentIndex = ((PdfInteger)obj).getInt();		
		}
		return temp;
	}

	/**
	 * Same construction as the Type3 branch for any dictionary passed in, returning the font
	 * instead of storing it.
	 */
	private PdfViewerFont buildType3Font(PdfDict fontDictionary) throws IOException, PdfException { 
		PdfObject matrixObject = null;
		double[] fontMatrix = null;
		PdfObject bbox = null;
		double[] fontBBox = null;
		PdfObject charProc = null;
		PdfDict charProcs = null;
		PdfObject resources = null;
		PdfViewerFontType3 type3Font = null;

		if ( (bbox = (resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("FontBBox"))))) != null && bbox instanceof PdfArray) {
			fontBBox = new double[] {((PdfNumber) ((PdfArray)bbox).getList().get(0)).getVal(), ((PdfNumber) ((PdfArray)bbox).getList().get(1)).getVal(),
					((PdfNumber) ((PdfArray)bbox).getList().get(2)).getVal(), ((PdfNumber) ((PdfArray)bbox).getList().get(3)).getVal()};

		}
		matrixObject = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("FontMatrix")));
		if (matrixObject != null && matrixObject instanceof PdfArray) {
			List matrixList = ((PdfArray)matrixObject).getList();
			fontMatrix = new double[] {((PdfNumber)matrixList.get(0)).getVal(), ((PdfNumber)matrixList.get(1)).getVal(), ((PdfNumber)matrixList.get(2)).getVal(),
					((PdfNumber)matrixList.get(3)).getVal(), ((PdfNumber)matrixList.get(4)).getVal(), ((PdfNumber)matrixList.get(5)).getVal()};				
		}
		charProc = resolveObject((PdfObject)fontDictionary.entries.get(new PdfName("CharProcs")));
		charProcs = null;
		if (charProc != null && charProc instanceof PdfDict)
			charProcs = (PdfDict)charProc;
		resources = resolveObject(fontDictionary.getValue(new PdfName("Resources")));
		type3Font = new PdfViewerFontType3(page);
		type3Font.fontMatrix = fontMatrix;
		type3Font.charProcs = charProcs;
		type3Font.widthUnits = (float)(fontMatrix[0] / 0.001f);

		if (resources != null && resources instanceof PdfDict)
			type3Font.resources = (PdfDict)resources;

		return type3Font;
	}

	/**
	 * Maps a PDF font name to a family for this OS after cutting after the first + and before the
	 * first hyphen. Because of the hyphen cut, names such as Times-Bold reach the checks as Times
	 * and match through the contains tests; e.g. ABCDEF+Times-Bold on Windows gives Times New
	 * Roman. Only the final fallback clears foundRequestedFont[0].
	 */
	private static String getSubstituteFontName(String requestedFontName, boolean[] foundRequestedFont) {	
		String osName = System.getProperty("os.name");
		osName = osName.toLowerCase();
		String nameToSubstitute = null;
		String trimmedFontName = new String(requestedFontName);
		String lowerCaseFontName = null;
		int plusIndex;
		int hyphenIndex;

		if ((plusIndex = trimmedFontName.indexOf("+")) > 0)               
			trimmedFontName = trimmedFontName.substring(plusIndex + 1);

		if ((hyphenIndex = trimmedFontName.indexOf("-")) > 0)
			trimmedFontName = trimmedFontName.substring(0, hyphenIndex);

		foundRequestedFont[0] = true;
		// The narrow check uses the untrimmed name, so a subset-prefixed Helvetica narrow name
		// skips it and gets the plain Helvetica mapping.
		lowerCaseFontName = requestedFontName.toLowerCase();
		if (trimmedFontName.equals("Times-BoldItalic") || trimmedFontName.equals("Times-Italic") || trimmedFontName.equals("Times-Bold") 
				|| trimmedFontName.equals("Times-Roman") || trimmedFontName.equals("Times_Roman") || trimmedFontName.equals("Times_BoldItalic") || trimmedFontName.equals("Times_Italic")
				|| trimmedFontName.equals("Times_Bold") || trimmedFontName.equals("Times New Roman") || trimmedFontName.toLowerCase().indexOf("times") != -1
				|| trimmedFontName.toLowerCase().indexOf("timesb") != -1 || trimmedFontName.toLowerCase().indexOf("timesbobl") != -1 || trimmedFontName.toLowerCase().indexOf("timesit") != -1) {			
			// os.name is lower-cased: the linux and mac prefixes pick free or Apple families, and
			// any other system the Windows ones.
			if (osName.startsWith("linux"))
				nameToSubstitute = "FreeSerif";
			else if (osName.startsWith("mac"))
				nameToSubstitute = "Times";
			else
				nameToSubstitute = "Times New Roman";
		} else if (((requestedFontName.startsWith("Helvetica") || requestedFontName.startsWith("Helv")) && lowerCaseFontName.indexOf("narrow") != -1)) {
			if (osName.startsWith("linux"))
				nameToSubstitute = "FreeSans";
			else if (osName.startsWith("mac"))
				nameToSubstitute = "Helvetica Narrow";
			else if (requestedFontName.toLowerCase().indexOf("bold") != -1 && requestedFontName.toLowerCase().indexOf("italic") != -1)
				nameToSubstitute = "Arial Narrow Bold Italic";
			else if (requestedFontName.toLowerCase().indexOf("bold") != -1)
				nameToSubstitute = "Arial Narrow Bold";
			else if (requestedFontName.toLowerCase().indexOf("italic") != -1)
				nameToSubstitute = "Arial Narrow Italic";
			else
				nameToSubstitute = "Arial Narrow";
		} else if (trimmedFontName.equals("Helvetica-Oblique") || trimmedFontName.equals("Helvetica-BoldOblique") || trimmedFontName.equals("Helvetica-Bold") 
				|| trimmedFontName.equals("Helvetica_Oblique") || trimmedFontName.equals("Helvetica_BoldOblique") || trimmedFontName.equals("Helvetica_Bold")
				|| trimmedFontName.equals("Helvetica") || trimmedFontName.equals("HelveticaNeue") || trimmedFontName.toLowerCase().indexOf("helveticab") != -1 
				|| trimmedFontName.toLowerCase().indexOf("helveticabobl") != -1 || trimmedFontName.toLowerCase().indexOf("helvb") != -1 || trimmedFontName.toLowerCase().indexOf("helvbobl") != -1) {			
			if (osName.startsWith("linux"))
				nameToSubstitute = "FreeSans";
			else if (osName.startsWith("mac"))
				nameToSubstitute = "Helvetica";
			else
				nameToSubstitute = "Arial";
		} else if (trimmedFontName.equals("Courier-BoldOblique") || trimmedFontName.equals("Courier-Oblique") || trimmedFontName.equals("Courier-Bold") 
				|| trimmedFontName.equals("Courier_BoldOblique") || trimmedFontName.equals("Courier_Oblique") || trimmedFontName.equals("Courier_Bold") || trimmedFontName.equals("Courier")
				|| trimmedFontName.toLowerCase().indexOf("courierb") != -1 || trimmedFontName.toLowerCase().indexOf("courierbobl") != -1) {	
			if (osName.startsWith("linux"))
				nameToSubstitute = "FreeMono";
			else if (osName.startsWith("mac"))
				nameToSubstitute = "Courier";
			else
				nameToSubstitute = "Courier New";
		} else if (trimmedFontName.equals("TimesNewRomanPS") || trimmedFontName.equals("TimesNewRomanPSMT")) {
			if (osName.startsWith("linux"))
				nameToSubstitute = "FreeSerif";
			else if (osName.startsWith("mac"))
				nameToSubstitute = "Times";
			else
				nameToSubstitute = "Times New Roman";
		} else if (trimmedFontName.equals("CourierNewPS") || trimmedFontName.equals("CourierNewPSMT")) {		

			if (osName.startsWith("linux"))
				nameToSubstitute = "FreeMono";
			else if (osName.startsWith("mac"))
				nameToSubstitute = "Courier";
			else
				nameToSubstitute = "Courier New";
		} else if (trimmedFontName.equals("Symbol") || trimmedFontName.equals("SymbolPS") || trimmedFontName.equals("SymbolMT") || trimmedFontName.equals("SymbolPSMT")) {			

			// Symbol names get Arial Unicode MS on every system; both branches give the same name.
			if (osName.startsWith("linux"))
				nameToSubstitute = "Arial Unicode MS";	
			else
				nameToSubstitute = "Arial Unicode MS";
		} else if (trimmedFontName.equals("ArialPS") || trimmedFontName.equals("ArialPSMT") || trimmedFontName.equals("ArialMT")) {

			if (osName.startsWith("linux"))
				nameToSubstitute = "FreeSans";
			else
				nameToSubstitute = "Arial";
		} else if (trimmedFontName.equals("ZapfDingbats")) {

			if (osName.startsWith("linux"))
				nameToSubstitute = "Arial Unicode MS";	
			else	
				nameToSubstitute = "Arial Unicode MS";
		} else {
			// Unknown names get FreeSans on Linux and Arial Unicode MS elsewhere, and found is
			// false, so callers may ask the render handler.
			if (osName.startsWith("linux"))
				nameToSubstitute = "FreeSans";	
			else
				nameToSubstitute = "Arial Unicode MS";
			foundRequestedFont[0] = false;
		}

		return nameToSubstitute;

	}

	/**
	 * Cuts at the first comma, or else the first hyphen, then after the +, removes spaces and
	 * looks for an installed family that is equal once its spaces are removed, case-sensitively.
	 * E.g. ABCDEF+TimesNewRoman,Bold becomes TimesNewRoman and matches Times New Roman.
	 * foundRequestedFont[0] must come in false, since only a match sets it.
	 */
	private String findFontFamily(String requestedFontName, boolean[] foundRequestedFont) {	
		String familyName = null;		
		String nameWithoutHyphen = null;		
		int hyphenIndex;
		int separatorIndex;
		String nameWithoutSpaces = null;
		String trimmedFontName = new String(requestedFontName);
		String requestedPostScriptName = null;
		String substitutedFontName = "";

		if ((separatorIndex = trimmedFontName.indexOf(",")) > 0) 
			trimmedFontName = trimmedFontName.substring(0, separatorIndex);
		else if ((separatorIndex = trimmedFontName.indexOf("-")) > 0) 
			trimmedFontName = trimmedFontName.substring(0, separatorIndex);

		if ((hyphenIndex = trimmedFontName.indexOf("+")) > 0)               
			trimmedFontName = trimmedFontName.substring(hyphenIndex + 1);


		
		nameWithoutSpaces = trimmedFontName.replaceAll(" ", "");

		if (availableFamilies == null)
			availableFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

		// The first installed family that matches wins.
		for (int index = 0, len = availableFamilies.length; index < len; index++) {
			familyName = availableFamilies[index];
			if (nameWithoutSpaces.compareTo(familyName.replaceAll(" ", "")) == 0) {
				substitutedFontName = familyName;
				foundRequestedFont[0]  = true;					
				break;
			}
		}		

		// With no match the space-less name goes to the table, and the caller's flag stays false.
		if (!foundRequestedFont[0])
			substitutedFontName = PdfViewerFontCreator.getSubstituteFontName(nameWithoutSpaces, new boolean[] {false});

		requestedPostScriptName = substitutedFontName;
		if ((hyphenIndex = requestedFontName.indexOf("+")) > 0)         
			requestedFontName = requestedFontName.substring(hyphenIndex + 1);

		if ((hyphenIndex = requestedFontName.indexOf("-")) > 0)
			nameWithoutHyphen = requestedFontName.substring(0, hyphenIndex);

		// A matching Symbol font is not always available, so fall back to FreeSans or Arial Unicode MS
		if (requestedPostScriptName.equals("") || requestedPostScriptName.equals("Symbol")) {
			String osName = System.getProperty("os.name");
			osName = osName.toLowerCase();

			if (osName.startsWith("linux"))
				requestedPostScriptName = "FreeSans";				
			else
				requestedPostScriptName = "Arial Unicode MS";	
		}
		return requestedPostScriptName;
	}

	/**
	 * Same search as findFontFamily without the final Symbol and empty-name fallback, so an
	 * installed family named Symbol is returned as is.
	 */
	private String findFamilyName(String requestedFontName, boolean[] foundRequestedFont) {	
		String familyName = null;		
		int plusIndex;
		int separatorIndex;
		String nameWithoutSpaces = null;
		String trimmedFontName = new String(requestedFontName);
		String substitutedFontName = "";

		if ((separatorIndex = trimmedFontName.indexOf(",")) > 0) 
			trimmedFontName = trimmedFontName.substring(0, separatorIndex);
		else if ((separatorIndex = trimmedFontName.indexOf("-")) > 0) 
			trimmedFontName = trimmedFontName.substring(0, separatorIndex);

		if ((plusIndex = trimmedFontName.indexOf("+")) > 0)               
			trimmedFontName = trimmedFontName.substring(plusIndex + 1);

		nameWithoutSpaces = trimmedFontName.replaceAll(" ", "");

		if (availableFamilies == null)
			availableFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

		for (int index = 0, len = availableFamilies.length; index < len; index++) {
			familyName = availableFamilies[index];
			if (nameWithoutSpaces.compareTo(familyName.replaceAll(" ", "")) == 0) {
				substitutedFontName = familyName;
				foundRequestedFont[0]  = true;					
				break;
			}
		}		

		if (!foundRequestedFont[0])
			substitutedFontName = PdfViewerFontCreator.getSubstituteFontName(nameWithoutSpaces, new boolean[] {false});

		return substitutedFontName;
	}

	/**
	 * Returns a fresh copy of a built-in width table, chosen by this.baseFontName (the PDF base
	 * name, not the substitute family) and the style. Names containing "helv" get the Helvetica
	 * tables, names containing "times" the Times tables, and Courier names 315 entries of 600.
	 * Symbol, its PS/MT names and ZapfDingbats get their own tables, and everything else gets
	 * Helvetica. The Helvetica test runs first. All four bold/italic cases are covered, so the
	 * result is never null.
	 */
	private int[] getStandardWidths(boolean bold, boolean italic) {	
		String trimmedFontName = this.baseFontName;
		String nameWithoutSpaces = null;
		int[] standardWidths = null;
		int separatorIndex;
		int plusIndex;

		// E.g. ABCDEF+Times-Bold is cut at the hyphen to ABCDEF+Times and then after + to Times;
		// bold and italic come from the caller's flags, not from the cut suffix.
		if ((separatorIndex = trimmedFontName.indexOf(",")) > 0) 
			trimmedFontName = trimmedFontName.substring(0, separatorIndex);
		else if ((separatorIndex = trimmedFontName.indexOf("-")) > 0) 
			trimmedFontName = trimmedFontName.substring(0, separatorIndex);

		if ((plusIndex = trimmedFontName.indexOf("+")) > 0)         
			trimmedFontName = trimmedFontName.substring(plusIndex + 1);

		nameWithoutSpaces = trimmedFontName.replaceAll(" ", "");

		if (nameWithoutSpaces.equalsIgnoreCase("Helvetica") || nameWithoutSpaces.equalsIgnoreCase("HelveticaNeue") || nameWithoutSpaces.equalsIgnoreCase("HelveticaBold") || nameWithoutSpaces.toLowerCase().indexOf("helv") != -1) {			
			if (bold && !italic) {				
				standardWidths = new int[PdfViewerFontType1.helveticaBoldWidths.length];	
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.helveticaBoldWidths[index];				
			} else if (bold && italic) {				
				standardWidths = new int[PdfViewerFontType1.helveticaBoldObliqueWidths.length];
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.helveticaBoldObliqueWidths[index];				
			} else if (!bold && italic) {				
				standardWidths = new int[PdfViewerFontType1.helveticaObliqueWidths.length];
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.helveticaObliqueWidths[index];				
			} else if (!bold && !italic) {				
				standardWidths = new int[PdfViewerFontType1.helveticaWidths.length];
				for (int index = 0; index < standardWidths.length; ++index) 
					standardWidths[index] = PdfViewerFontType1.helveticaWidths[index];				
			}				
		} else if (nameWithoutSpaces.equalsIgnoreCase("TimesRoman") || nameWithoutSpaces.equalsIgnoreCase("TimesNewRomanPS") || nameWithoutSpaces.equalsIgnoreCase("TimesNewRomanPSMT")
				|| nameWithoutSpaces.equalsIgnoreCase("TimesNewRoman") || nameWithoutSpaces.equalsIgnoreCase("TimesBold")|| nameWithoutSpaces.equalsIgnoreCase("TimesItalic") || nameWithoutSpaces.toLowerCase().indexOf("times") != -1) {			
			if (bold && !italic) {				
				standardWidths = new int[PdfViewerFontType1.timesBoldWidths.length];	
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.timesBoldWidths[index];
			} else if (bold && italic) {				
				standardWidths = new int[PdfViewerFontType1.timesBoldItalicWidths.length];
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.timesBoldItalicWidths[index];
			} else if (!bold && italic) {				
				standardWidths = new int[PdfViewerFontType1.timesItalicWidths.length];	
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.timesItalicWidths[index];				
			} else if (!bold && !italic) {				
				standardWidths = new int[PdfViewerFontType1.timesRomanWidths.length];	
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.timesRomanWidths[index];				
			}
		} else if (nameWithoutSpaces.equalsIgnoreCase("CourierNewPS") || nameWithoutSpaces.equalsIgnoreCase("CourierNewPSMT") || nameWithoutSpaces.equalsIgnoreCase("Courier") || nameWithoutSpaces.equalsIgnoreCase("CourierNew")) {															
			standardWidths = new int[315];
			for (int index = 0; index < standardWidths.length; ++index)
				standardWidths[index] = 600;
		} else if (nameWithoutSpaces.equalsIgnoreCase("Symbol") || nameWithoutSpaces.equalsIgnoreCase("SymbolPS") || nameWithoutSpaces.equalsIgnoreCase("SymbolMT") || nameWithoutSpaces.equalsIgnoreCase("SymbolPSMT")) {
			standardWidths = new int[PdfViewerFontType1.symbolWidths.length];	
			for (int index = 0; index < standardWidths.length; ++index)
				standardWidths[index] = PdfViewerFontType1.symbolWidths[index];			
		} else if (nameWithoutSpaces.equalsIgnoreCase("ZapfDingbats")) {
			standardWidths = new int[PdfViewerFontType1.zapfDingbatsWidths.length];
			for (int index = 0; index < standardWidths.length; ++index)
				standardWidths[index] = PdfViewerFontType1.zapfDingbatsWidths[index];
		} else {
			if (bold && !italic) {				
				standardWidths = new int[PdfViewerFontType1.helveticaBoldWidths.length];
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.helveticaBoldWidths[index];
			} else if (bold && italic) {				
				standardWidths = new int[PdfViewerFontType1.helveticaBoldObliqueWidths.length];	
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.helveticaBoldObliqueWidths[index];				
			} else if (!bold && italic) {				
				standardWidths = new int[PdfViewerFontType1.helveticaObliqueWidths.length];	
				for (int index = 0; index < standardWidths.length; ++index)
					standardWidths[index] = PdfViewerFontType1.helveticaObliqueWidths[index];				
			} else if (!bold && !italic) {				
				standardWidths = new int[PdfViewerFontType1.helveticaWidths.length];	
				for (int index = 0; index < standardWidths.length; ++index) 
					standardWidths[index] = PdfViewerFontType1.helveticaWidths[index];				
			}
		}
		return standardWidths;
	}

	/**
	 * Every object lookup goes through page.document.reader, so a creator without a page cannot
	 * resolve anything.
	 */
	private PdfObject resolveObject(PdfObject pdfObject)throws IOException, PdfException{
		return this.page.document.reader.resolve(pdfObject);
	}

	/**
	 * Decodes a stream in place according to its Filter entry, which is read without resolving. A
	 * single unrecognised name leaves {FILTER_NONE}, and nothing is decoded. An array is decoded in the
	 * listed order.
	 */
	private void decodeStream(PdfStream stream) throws IOException, PdfException {
		// A stream shared by several entries is decoded only once.
		if (stream.decoded) return;
		String filterName = null;
		PdfArray filterNames = null;
		List list = null;
		int[] filterArray = null;
		PdfObject filterObject = null;
		PdfObject object = null;
		// Filter is read raw; without it the stream is left as is and not marked decoded.
		if  ((object = (PdfObject)stream.dictionary.entries.get(new PdfName("Filter"))) != null) {
			//here first removing filters
			filterObject = object;
			// An unknown single name stays FILTER_NONE.
			filterArray = new int[] {FILTER_NONE};
			if (filterObject instanceof PdfName) {			
				filterName = ((PdfName)filterObject).getString();
				if (filterName.equals("FlateDecode") || filterName.equals("Fl"))
					filterArray = new int[] {FILTER_FLATE};
				else if (filterName.equals("ASCII85Decode") || filterName.equals("A85"))
					filterArray = new int[] {FILTER_ASCII85};
				else if (filterName.equals("LZWDecode") || filterName.equals("LZW"))
					filterArray = new int[] {FILTER_LZW};
				else if (filterName.equals("RunLengthDecode") || filterName.equals("RL"))
					filterArray = new int[] {FILTER_RUN_LENGTH};
				else if (filterName.equals("ASCIIHexDecode") || filterName.equals("AHx"))
					filterArray = new int[] {FILTER_ASCII_HEX};				
			} else if (filterObject instanceof PdfArray) {
				filterNames = (PdfArray)filterObject;
				list = ((PdfArray)filterObject).getList();
				filterArray = new int[list.size()];
				for (int index = 0; index < list.size(); ++index) {
					// Each array entry must be a PdfName.
					filterName = ((PdfName)list.get(index)).getString();
					if (filterName.equals("FlateDecode") || filterName.equals("Fl"))
						filterArray[index] = FILTER_FLATE;
					else if (filterName.equals("LZWDecode") || filterName.equals("LZW"))
						filterArray[index] = FILTER_LZW;
					else if (filterName.equals("RunLengthDecode") || filterName.equals("RL"))
						filterArray[index] = FILTER_RUN_LENGTH;
					else if (filterName.equals("ASCII85Decode") || filterName.equals("A85"))
						filterArray[index] = FILTER_ASCII85;
					else if (filterName.equals("ASCIIHexDecode") || filterName.equals("AHx"))
						filterArray[index] = FILTER_ASCII_HEX;					
					else 
						filterArray[index] = FILTER_NONE;														
				}
			}	
			PdfViewerFontCreator.applyFilters(filterArray, stream);
			// The stream is marked decoded even when the chain stopped at an unknown filter.
			stream.decoded = true;
		}	
	}		

	/**
	 * Same name-to-id mapping as decodeStream, including the abbreviated names. Values that are
	 * neither a name nor an array give {FILTER_NONE}.
	 */
	private static int[] getFilterIds(Object filterObject) throws IOException, PdfException {
		String filterName = null;
		PdfArray filterNames = null;
		List list = null;
		int[] filterArray = {FILTER_NONE};

		if (filterObject instanceof PdfName) {			
			filterName = ((PdfName)filterObject).getString();
			if (filterName.equals("FlateDecode") || filterName.equals("Fl"))
				filterArray = new int[] {FILTER_FLATE};
			else if (filterName.equals("ASCII85Decode") || filterName.equals("A85"))
				filterArray = new int[] {FILTER_ASCII85};
			else if (filterName.equals("LZWDecode") || filterName.equals("LZW"))
				filterArray = new int[] {FILTER_LZW};
			else if (filterName.equals("RunLengthDecode") || filterName.equals("RL"))
				filterArray = new int[] {FILTER_RUN_LENGTH};
			else if (filterName.equals("ASCIIHexDecode") || filterName.equals("AHx"))
				filterArray = new int[] {FILTER_ASCII_HEX};				
		} else if (filterObject instanceof PdfArray) {
			filterNames = (PdfArray)filterObject;
			list = ((PdfArray)filterObject).getList();
			// Array order is kept, so applyFilters decodes in the listed order.
			filterArray = new int[list.size()];
			for (int index = 0; index < list.size(); ++index) {
				filterName = ((PdfName)list.get(index)).getString();
				if (filterName.equals("FlateDecode") || filterName.equals("Fl"))
					filterArray[index] = FILTER_FLATE;
				else if (filterName.equals("LZWDecode") || filterName.equals("LZW"))
					filterArray[index] = FILTER_LZW;
				else if (filterName.equals("RunLengthDecode") || filterName.equals("RL"))
					filterArray[index] = FILTER_RUN_LENGTH;
				else if (filterName.equals("ASCII85Decode") || filterName.equals("A85"))
					filterArray[index] = FILTER_ASCII85;
				else if (filterName.equals("ASCIIHexDecode") || filterName.equals("AHx"))
					filterArray[index] = FILTER_ASCII_HEX;					
				else 
					filterArray[index] = FILTER_NONE;														
			}
		}
		return filterArray;
	}

	/**
	 * Applies the ids in order. FILTER_NONE returns at once, so [FlateDecode DCTDecode] inflates
	 * and stops, and [DCTDecode FlateDecode] does nothing. Flate and LZW decode the stream in
	 * place; the others replace its buffer through setBuffer.
	 */
	private static void applyFilters(int[] filterArray, PdfStream stream) throws IOException, PdfException {
		PdfLZWDecoder decoder = null;
		for (int index = 0; index < filterArray.length; ++index) {
			switch (filterArray[index]) {
			case 0:
				return;
			case 1:
				PdfFlateFilter.decompress(stream);
				break;
			case 2:
				stream.setBuffer(PdfAscii85Filter.decode(stream.buffer));
				break;
			case 3:
				// A new LZW decoder is made for each LZW entry.
				decoder = new PdfLZWDecoder(stream);
				decoder.decompress();
				break;
			case 4:
				stream.setBuffer(PdfRunLengthFilter.decode(stream.buffer));
				break;
			case 5:
				stream.setBuffer(PdfAsciiHexFilter.decode(stream.buffer));
				break;
			}
		}
	}
}
