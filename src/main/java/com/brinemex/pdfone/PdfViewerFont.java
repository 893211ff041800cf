package com.brinemex.pdfone;

import java.awt.Font;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * A font of a page as the token processor uses it: the metrics, the encoding and the face to draw
 * with, either an AWT font or an outline font from the font processor. PdfViewerFontCreator builds
 * one of the subclasses from a PDF font dictionary and then fills the fields below; fonts are
 * cached per document and shared by the pages' processors.
 */
abstract class PdfViewerFont {
	/**
	 * True until loadFontData has decoded the shared tables: the standard Latin glyph names with
	 * their Unicode values and the three standard encodings.
	 */
	static volatile boolean fontDataLoading = true;

	/** The standard Latin glyph names, in the order of the standard 14 fonts' width tables */
	static String[] latinGlyphNames;
	/** Unicode value of each glyph in latinGlyphNames */
	static char[] latinGlyphUnicodes;
	/** Glyph name to its Integer index in latinGlyphNames */
	static HashMap latinGlyphIndexes;
	/** Code to glyph name (null where the code is unused) of StandardEncoding, WinAnsiEncoding and MacRomanEncoding */
	static String[] standardEncoding;
	static String[] winAnsiEncoding;
	static String[] macRomanEncoding;

	/** The resource name the creator was given ("/F1"), or the substitute family of a non-embedded Type1 or TrueType font */
	String fontName;
	/** The PDF BaseFont */
	String baseFontName = "";
	/** BaseFont without a subset prefix and without a ",Style" suffix */
	String plainFontName;
	/** The font's resource name with its leading "/", used to reload the embedded program */
	String resourceName;
	/** Code of widths[0] for simple fonts */
	int firstChar = 32;
	/** Width of a CID that the W array does not name (DW) */
	int defaultWidth = 1000;
	/** Width of a code outside widths (the descriptor's MissingWidth) */
	int missingWidth;
	/**
	 * Glyph widths in thousandths of the font size. Simple fonts index them by code - firstChar;
	 * Type0 fonts by CID, where Integer.MIN_VALUE marks a CID without a width.
	 */
	int[] widths;
	/** The PDF font descriptor flags */
	int flags;
	/** Font.BOLD and Font.ITALIC bits taken from the base font name */
	int styleFlags;
	/** 1 when the font stands in for one that could not be loaded */
	int substitutionMode;
	/** 0 other, 1 Type1, 2 TrueType, 3 Type3, 4 Type0 */
	int fontType;
	/**
	 * 1 WinAnsiEncoding, 2 MacRomanEncoding, 3 StandardEncoding, 4 Identity-H, 5 Identity-V, 6 an
	 * embedded CMap or an encoding without BaseEncoding, 8 no Encoding entry
	 */
	int encodingType = 8;
	/** The descriptor's Symbolic flag */
	boolean symbolic;
	/** True for CID-keyed (Type0) fonts */
	boolean cidFont;
	/** True when the glyphs come from the font program embedded in the PDF */
	boolean embedded;
	/** True when the Encoding has a Differences array */
	boolean hasDifferences;
	/** Integer code to the glyph name (PdfName) given by Differences */
	HashMap differences;
	/** The decoded ToUnicode CMap */
	ByteBuffer toUnicodeData;
	/** Integer code to its Unicode text (String), parsed from toUnicodeData */
	HashMap toUnicodeMap;
	/** The AWT face used when there is no processor font */
	Font awtFont;
	/** The AWT face's glyph code for characters it lacks */
	int missingGlyphCode;
	/** The embedded program opened by the font processor, or null */
	PdfViewerFontProcessorFont processorFont;
	/** True when string operands must be decoded through the font's CMap (Type0) */
	boolean usesCMap;
	/** Bytes per character code */
	int byteCount = 1;

	PdfViewerFont() {
	}

	PdfViewerFont(Font awtFont) {
		this.awtFont = awtFont;
	}

	/**
	 * An embedded program loaded by the font processor makes the font embedded.
	 */
	PdfViewerFont(PdfViewerFontProcessorFont processorFont) {
		this.processorFont = processorFont;
		this.embedded = true;
	}

	boolean hasProcessorFont() {
		return processorFont != null;
	}

	boolean isTwoByte() {
		return byteCount == 2;
	}

	/**
	 * Turns character codes into the Unicode text to draw with an AWT font. A code takes its
	 * ToUnicode value when the map was parsed, else the Unicode value of its glyph name (see
	 * getGlyphName), else stays as it is.
	 */
	String decodeText(String codes) {
		StringBuffer text = new StringBuffer();
		for (int index = 0; index < codes.length(); ++index) {
			char code = codes.charAt(index);
			Object unicode = toUnicodeMap != null ? toUnicodeMap.get(new Integer(code)) : null;
			if (unicode == null) {
				String glyphName = getGlyphName(code, true);
				if (glyphName != null)
					unicode = getGlyphUnicode(glyphName);
			}
			if (unicode != null)
				text.append(unicode);
			else
				text.append(code);
		}
		return text.toString();
	}

	/**
	 * One entry per code for the font processor: "/" and the glyph name from Differences or the
	 * base encoding, or the code itself as a one-character string when it has no name.
	 */
	String[] getGlyphNames(String codes) {
		return toGlyphEntries(codes, true);
	}

	/**
	 * Like getGlyphNames, but only Differences gives names.
	 */
	String[] getDifferenceGlyphNames(String codes) {
		return toGlyphEntries(codes, false);
	}

	private String[] toGlyphEntries(String codes, boolean useBaseEncoding) {
		String[] entries = new String[codes.length()];
		for (int index = 0; index < codes.length(); ++index) {
			String glyphName = getGlyphName(codes.charAt(index), useBaseEncoding);
			entries[index] = glyphName != null ? "/" + glyphName : String.valueOf(codes.charAt(index));
		}
		return entries;
	}

	/**
	 * The glyph name of a code: the Differences entry, else, when useBaseEncoding is set, the
	 * name in the base encoding. encodingType 1, 2 and 3 name it; with no BaseEncoding a
	 * non-embedded Symbol or ZapfDingbats font uses its built-in encoding, named "uniXXXX", and
	 * another non-symbolic Type1 font StandardEncoding, its built-in encoding. Null when nothing
	 * names it.
	 */
	String getGlyphName(int code, boolean useBaseEncoding) {
		Object name;
		if (hasDifferences && differences != null && (name = differences.get(new Integer(code))) instanceof PdfName)
			return ((PdfName) name).getString();
		if (!useBaseEncoding || code < 0 || code > 255)
			return null;
		if (fontDataLoading)
			loadFontData();
		if (encodingType == 1)
			return winAnsiEncoding[code];
		if (encodingType == 2)
			return macRomanEncoding[code];
		String builtIn = "Symbol".equals(plainFontName) ? SYMBOL_ENCODING : "ZapfDingbats".equals(plainFontName) ? ZAPF_DINGBATS_ENCODING : null;
		if (builtIn != null && !embedded && (encodingType == 6 || encodingType == 8) && code >= 32)
			return String.format("uni%04X", (int) builtIn.charAt(code - 32));
		if (encodingType == 3 || (fontType == 1 && !symbolic && (encodingType == 6 || encodingType == 8)))
			return standardEncoding[code];
		return null;
	}

	/**
	 * The Unicode text of a glyph name: a standard Latin name, or a "uniXXXX" name. Null for
	 * other names.
	 */
	static String getGlyphUnicode(String glyphName) {
		if (fontDataLoading)
			loadFontData();
		Integer index = (Integer) latinGlyphIndexes.get(glyphName);
		if (index != null)
			return String.valueOf(latinGlyphUnicodes[index.intValue()]);
		if (glyphName.startsWith("uni") && glyphName.length() >= 7) {
			try {
				return String.valueOf((char) Integer.parseInt(glyphName.substring(3, 7), 16));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Decodes the shared tables below once; later calls return at once.
	 */
	static synchronized void loadFontData() {
		if (!fontDataLoading)
			return;
		String[] glyphs = LATIN_GLYPHS.split(" ");
		String[] names = new String[glyphs.length / 2];
		char[] unicodes = new char[names.length];
		HashMap indexes = new HashMap();
		for (int index = 0; index < names.length; ++index) {
			names[index] = glyphs[2 * index];
			unicodes[index] = (char) Integer.parseInt(glyphs[2 * index + 1], 16);
			indexes.put(names[index], new Integer(index));
		}
		latinGlyphNames = names;
		latinGlyphUnicodes = unicodes;
		latinGlyphIndexes = indexes;
		standardEncoding = toEncoding(STANDARD_ENCODING);
		winAnsiEncoding = toEncoding(WIN_ANSI_ENCODING);
		macRomanEncoding = toEncoding(MAC_ROMAN_ENCODING);
		fontDataLoading = false;
	}

	/**
	 * A table of glyph names for codes 32 to 255, "." for an unused code, as 256 entries.
	 */
	private static String[] toEncoding(String table) {
		String[] encoding = new String[256];
		String[] names = table.split(" ");
		for (int index = 0; index < names.length; ++index)
			if (!names[index].equals("."))
				encoding[32 + index] = names[index];
		return encoding;
	}

	/**
	 * The 315 glyphs of the standard 14 Latin fonts, each name followed by its Unicode value in
	 * hexadecimal. The first 95 are the codes 32 to 126 of StandardEncoding.
	 */
	private static final String LATIN_GLYPHS =
		"space 20 exclam 21 quotedbl 22 numbersign 23 dollar 24 percent 25 ampersand 26 quoteright 2019 " +
		"parenleft 28 parenright 29 asterisk 2a plus 2b comma 2c hyphen 2d period 2e slash 2f " +
		"zero 30 one 31 two 32 three 33 four 34 five 35 six 36 seven 37 " +
		"eight 38 nine 39 colon 3a semicolon 3b less 3c equal 3d greater 3e question 3f " +
		"at 40 A 41 B 42 C 43 D 44 E 45 F 46 G 47 " +
		"H 48 I 49 J 4a K 4b L 4c M 4d N 4e O 4f " +
		"P 50 Q 51 R 52 S 53 T 54 U 55 V 56 W 57 " +
		"X 58 Y 59 Z 5a bracketleft 5b backslash 5c bracketright 5d asciicircum 5e underscore 5f " +
		"quoteleft 2018 a 61 b 62 c 63 d 64 e 65 f 66 g 67 " +
		"h 68 i 69 j 6a k 6b l 6c m 6d n 6e o 6f " +
		"p 70 q 71 r 72 s 73 t 74 u 75 v 76 w 77 " +
		"x 78 y 79 z 7a braceleft 7b bar 7c braceright 7d asciitilde 7e exclamdown a1 " +
		"cent a2 sterling a3 fraction 2044 yen a5 florin 192 section a7 currency a4 quotesingle 27 " +
		"quotedblleft 201c guillemotleft ab guilsinglleft 2039 guilsinglright 203a fi fb01 fl fb02 endash 2013 dagger 2020 " +
		"daggerdbl 2021 periodcentered b7 paragraph b6 bullet 2022 quotesinglbase 201a quotedblbase 201e quotedblright 201d guillemotright bb " +
		"ellipsis 2026 perthousand 2030 questiondown bf grave 60 acute b4 circumflex 2c6 tilde 2dc macron af " +
		"breve 2d8 dotaccent 2d9 dieresis a8 ring 2da cedilla b8 hungarumlaut 2dd ogonek 2db caron 2c7 " +
		"emdash 2014 AE c6 ordfeminine aa Lslash 141 Oslash d8 OE 152 ordmasculine ba ae e6 " +
		"dotlessi 131 lslash 142 oslash f8 oe 153 germandbls df Idieresis cf eacute e9 abreve 103 " +
		"uhungarumlaut 171 ecaron 11b Ydieresis 178 divide f7 Yacute dd Acircumflex c2 aacute e1 Ucircumflex db " +
		"yacute fd scommaaccent 219 ecircumflex ea Uring 16e Udieresis dc aogonek 105 Uacute da uogonek 173 " +
		"Edieresis cb Dcroat 110 commaaccent f6c3 copyright a9 Emacron 112 ccaron 10d aring e5 Ncommaaccent 145 " +
		"lacute 13a agrave e0 Tcommaaccent 162 Cacute 106 atilde e3 Edotaccent 116 scaron 161 scedilla 15f " +
		"iacute ed lozenge 25ca Rcaron 158 Gcommaaccent 122 ucircumflex fb acircumflex e2 Amacron 100 rcaron 159 " +
		"ccedilla e7 Zdotaccent 17b Thorn de Omacron 14c Racute 154 Sacute 15a dcaron 10f Umacron 16a " +
		"uring 16f threesuperior b3 Ograve d2 Agrave c0 Abreve 102 multiply d7 uacute fa Tcaron 164 " +
		"partialdiff 2202 ydieresis ff Nacute 143 icircumflex ee Ecircumflex ca adieresis e4 edieresis eb cacute 107 " +
		"nacute 144 umacron 16b Ncaron 147 Iacute cd plusminus b1 brokenbar a6 registered ae Gbreve 11e " +
		"Idotaccent 130 summation 2211 Egrave c8 racute 155 omacron 14d Zacute 179 Zcaron 17d greaterequal 2265 " +
		"Eth d0 Ccedilla c7 lcommaaccent 13c tcaron 165 eogonek 119 Uogonek 172 Aacute c1 Adieresis c4 " +
		"egrave e8 zacute 17a iogonek 12f Oacute d3 oacute f3 amacron 101 sacute 15b idieresis ef " +
		"Ocircumflex d4 Ugrave d9 Delta 2206 thorn fe twosuperior b2 Odieresis d6 mu b5 igrave ec " +
		"ohungarumlaut 151 Eogonek 118 dcroat 111 threequarters be Scedilla 15e lcaron 13e Kcommaaccent 136 Lacute 139 " +
		"trademark 2122 edotaccent 117 Igrave cc Imacron 12a Lcaron 13d onehalf bd lessequal 2264 ocircumflex f4 " +
		"ntilde f1 Uhungarumlaut 170 Eacute c9 emacron 113 gbreve 11f onequarter bc Scaron 160 Scommaaccent 218 " +
		"Ohungarumlaut 150 degree b0 ograve f2 Ccaron 10c ugrave f9 radical 221a Dcaron 10e rcommaaccent 157 " +
		"Ntilde d1 otilde f5 Rcommaaccent 156 Lcommaaccent 13b Atilde c3 Aogonek 104 Aring c5 Otilde d5 " +
		"zdotaccent 17c Ecaron 11a Iogonek 12e kcommaaccent 137 minus 2212 Icircumflex ce ncaron 148 tcommaaccent 163 " +
		"logicalnot ac odieresis f6 udieresis fc notequal 2260 gcommaaccent 123 eth f0 zcaron 17e ncommaaccent 146 " +
		"onesuperior b9 imacron 12b Euro 20ac";

	/** StandardEncoding, codes 32 to 255, 16 codes a line */
	private static final String STANDARD_ENCODING =
		"space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft parenright asterisk plus comma hyphen period slash " +
		"zero one two three four five six seven eight nine colon semicolon less equal greater question " +
		"at A B C D E F G H I J K L M N O " +
		"P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore " +
		"quoteleft a b c d e f g h i j k l m n o " +
		"p q r s t u v w x y z braceleft bar braceright asciitilde . " +
		". . . . . . . . . . . . . . . . " +
		". . . . . . . . . . . . . . . . " +
		". exclamdown cent sterling fraction yen florin section currency quotesingle quotedblleft guillemotleft guilsinglleft guilsinglright fi fl " +
		". endash dagger daggerdbl periodcentered . paragraph bullet quotesinglbase quotedblbase quotedblright guillemotright ellipsis perthousand . questiondown " +
		". grave acute circumflex tilde macron breve dotaccent dieresis . ring cedilla . hungarumlaut ogonek caron " +
		"emdash . . . . . . . . . . . . . . . " +
		". AE . ordfeminine . . . . Lslash Oslash OE ordmasculine . . . . " +
		". ae . . . dotlessi . . lslash oslash oe germandbls . . . .";

	/** WinAnsiEncoding, codes 32 to 255; unused codes above 126 show a bullet */
	private static final String WIN_ANSI_ENCODING =
		"space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright asterisk plus comma hyphen period slash " +
		"zero one two three four five six seven eight nine colon semicolon less equal greater question " +
		"at A B C D E F G H I J K L M N O " +
		"P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore " +
		"grave a b c d e f g h i j k l m n o " +
		"p q r s t u v w x y z braceleft bar braceright asciitilde bullet " +
		"Euro bullet quotesinglbase florin quotedblbase ellipsis dagger daggerdbl circumflex perthousand Scaron guilsinglleft OE bullet Zcaron bullet " +
		"bullet quoteleft quoteright quotedblleft quotedblright bullet endash emdash tilde trademark scaron guilsinglright oe bullet zcaron Ydieresis " +
		"space exclamdown cent sterling currency yen brokenbar section dieresis copyright ordfeminine guillemotleft logicalnot hyphen registered macron " +
		"degree plusminus twosuperior threesuperior acute mu paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf threequarters questiondown " +
		"Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis " +
		"Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls " +
		"agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex edieresis igrave iacute icircumflex idieresis " +
		"eth ntilde ograve oacute ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis";

	/** MacRomanEncoding, codes 32 to 255 */
	private static final String MAC_ROMAN_ENCODING =
		"space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright asterisk plus comma hyphen period slash " +
		"zero one two three four five six seven eight nine colon semicolon less equal greater question " +
		"at A B C D E F G H I J K L M N O " +
		"P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore " +
		"grave a b c d e f g h i j k l m n o " +
		"p q r s t u v w x y z braceleft bar braceright asciitilde . " +
		"Adieresis Aring Ccedilla Eacute Ntilde Odieresis Udieresis aacute agrave acircumflex adieresis atilde aring ccedilla eacute egrave " +
		"ecircumflex edieresis iacute igrave icircumflex idieresis ntilde oacute ograve ocircumflex odieresis otilde uacute ugrave ucircumflex udieresis " +
		"dagger degree cent sterling section bullet paragraph germandbls registered copyright trademark acute dieresis . AE Oslash " +
		". plusminus . . yen mu . . . . . ordfeminine ordmasculine . ae oslash " +
		"questiondown exclamdown logicalnot . florin . . guillemotleft guillemotright ellipsis space Agrave Atilde Otilde OE oe " +
		"endash emdash quotedblleft quotedblright quoteleft quoteright divide . ydieresis Ydieresis fraction currency guilsinglleft guilsinglright fi fl " +
		"daggerdbl periodcentered quotesinglbase quotedblbase perthousand Acircumflex Ecircumflex Aacute Edieresis Egrave Iacute Icircumflex Idieresis Igrave Oacute Ocircumflex " +
		". Ograve Uacute Ucircumflex Ugrave dotlessi circumflex tilde macron breve dotaccent ring cedilla hungarumlaut ogonek caron";

	/**
	 * The built-in encodings of Symbol and ZapfDingbats: codes 32 to 255 as the Unicode characters
	 * they show, 16 codes a line; an unused code shows a space
	 */
	private static final String SYMBOL_ENCODING =
		" !∀#∃%&∋()∗+,−./" +
		"0123456789:;<=>?" +
		"≅ΑΒΧ∆ΕΦΓΗΙϑΚΛΜΝΟ" +
		"ΠΘΡΣΤΥςΩΞΨΖ[∴]⊥_" +
		"‾αβχδεφγηιϕκλµνο" +
		"πθρστυϖωξψζ{|}∼ " +
		"                " +
		"                " +
		"€ϒ′≤⁄∞ƒ♣♦♥♠↔←↑→↓" +
		"°±″≥×∝∂•÷≠≡≈…│⎯↵" +
		"ℵℑℜ℘⊗⊕∅∩∪⊃⊇⊄⊂⊆∈∉" +
		"∠∇®©™∏√⋅¬∧∨⇔⇐⇑⇒⇓" +
		"◊〈®©™∑⎛⎜⎝⎡⎢⎣⎧⎨⎩⎪" +
		" 〉∫⌠⎮⌡⎞⎟⎠⎤⎥⎦⎫⎬⎭ ";

	private static final String ZAPF_DINGBATS_ENCODING =
		" ✁✂✃✄☎✆✇✈✉☛☞✌✍✎✏" +
		"✐✑✒✓✔✕✖✗✘✙✚✛✜✝✞✟" +
		"✠✡✢✣✤✥✦✧★✩✪✫✬✭✮✯" +
		"✰✱✲✳✴✵✶✷✸✹✺✻✼✽✾✿" +
		"❀❁❂❃❄❅❆❇❈❉❊❋●❍■❏" +
		"❐❑❒▲▼◆❖◗❘❙❚❛❜❝❞ " +
		"❨❩❪❫❬❭❮❯❰❱❲❳❴❵  " +
		"                " +
		" ❡❢❣❤❥❦❧♣♦♥♠①②③④" +
		"⑤⑥⑦⑧⑨⑩❶❷❸❹❺❻❼❽❾❿" +
		"➀➁➂➃➄➅➆➇➈➉➊➋➌➍➎➏" +
		"➐➑➒➓➔→↔↕➘➙➚➛➜➝➞➟" +
		"➠➡➢➣➤➥➦➧➨➩➪➫➬➭➮➯" +
		" ➱➲➳➴➵➶➷➸➹➺➻➼➽➾ ";
}
