/*
 * Stand-in for the native font library, which cannot be had. Written for this project: the JNI
 * side of com.brinemex.pdfone.fontprocessor.FreeType, doing the work with FreeType. Maven builds
 * it with gcc into target/classes/libpdfonejfont_x64.so, where PdfViewer loads it.
 *
 * Outlines are given in pixels at the size and resolution of the font (points at 72 dpi), x to
 * the right and y downward from the ascender line, so the baseline lies at ascent * size / em;
 * PdfTokenProcessor moves a path up by that much before drawing it. Each record of an outline is
 * one path command: 1 move, 2 line, 3 quadratic curve, 4 cubic curve.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <ft2build.h>
#include FT_FREETYPE_H
#include FT_OUTLINE_H
#include FT_TRUETYPE_TABLES_H
#include FT_TYPE1_TABLES_H

/* result codes (FP_Error); 15 is the one after which the caller retries with glyph 0 */
#define FP_ERROR_NONE 0
#define FP_ERROR_INVALID_HANDLE 1
#define FP_ERROR_OUT_OF_MEMORY 2
#define FP_ERROR_INVALID_FONT 3
#define FP_ERROR_INVALID_SIZE 4
#define FP_ERROR_INVALID_ENCODING 5
#define FP_ERROR_INVALID_GLYPH_NAME 6
#define FP_ERROR_NO_OUTLINE 7
#define FP_ERROR_INVALID_GLYPH_INDEX 15

typedef struct {
	FT_Library library;
	FT_Face face;
	unsigned char *data;
	double x_scale; /* pixels per font unit */
	double y_scale;
} FP_Handle;

typedef struct {
	int contour_type;
	float p[6]; /* p1_x, p1_y, p2_x, p2_y, p3_x, p3_y */
} FP_Contour;

typedef struct {
	int contours_count;
	FP_Contour *contours;
	int next;
	int even_odd_fill;
	int reverse_fill;
	float adv_x;
	/* used while decomposing */
	int capacity;
	double x_scale, y_scale, ascender;
} FP_CharOutline;

typedef struct {
	char *names[3]; /* postscript, family, style */
	int ints[11]; /* units_per_em, ascent, descent, leading, underscore position and size,
	                 bbox x min, y min, x max, y max, vertical */
	float floats[3]; /* cap height, x height, stem v */
} FP_FontAttributes;

#define FN(name) JNICALL Java_com_brinemex_pdfone_fontprocessor_FreeType_##name
#define PTR(p) ((void *) (intptr_t) (p))
#define JPTR(p) ((jlong) (intptr_t) (p))

/* ------------------------------------------------------------------ holders */

JNIEXPORT jboolean FN(isLoadedDllFreeType)(JNIEnv *env, jclass cls) {
	FT_Library library;
	if (FT_Init_FreeType(&library)) return JNI_FALSE;
	FT_Done_FreeType(library);
	return JNI_TRUE;
}

static jlong new_holder(void) {
	return JPTR(calloc(1, sizeof(void *)));
}

static jlong holder_value(jlong holder) {
	return holder ? JPTR(*(void **) PTR(holder)) : 0;
}

JNIEXPORT jlong FN(new_1FP_1Handlepp0)(JNIEnv *env, jclass cls) { return new_holder(); }
JNIEXPORT jlong FN(FP_1Handlepp_1value0)(JNIEnv *env, jclass cls, jlong pp) { return holder_value(pp); }
JNIEXPORT void FN(delete_1FP_1Handlepp0)(JNIEnv *env, jclass cls, jlong pp) { free(PTR(pp)); }
JNIEXPORT jlong FN(new_1FP_1FontAttributespp0)(JNIEnv *env, jclass cls) { return new_holder(); }
JNIEXPORT jlong FN(FP_1FontAttributespp_1value0)(JNIEnv *env, jclass cls, jlong pp) { return holder_value(pp); }
JNIEXPORT void FN(delete_1FP_1FontAttributespp0)(JNIEnv *env, jclass cls, jlong pp) { free(PTR(pp)); }
JNIEXPORT jlong FN(new_1FP_1CharOutlinepp0)(JNIEnv *env, jclass cls) { return new_holder(); }
JNIEXPORT jlong FN(FP_1CharOutlinepp_1value0)(JNIEnv *env, jclass cls, jlong pp) { return holder_value(pp); }
JNIEXPORT void FN(delete_1FP_1CharOutlinepp0)(JNIEnv *env, jclass cls, jlong pp) { free(PTR(pp)); }

/* ------------------------------------------------------------------ font */

static int set_size(FP_Handle *h, double size, jlong x_res, jlong y_res) {
	if (size <= 0 || x_res <= 0 || y_res <= 0) return FP_ERROR_INVALID_SIZE;
	if (FT_Set_Char_Size(h->face, 0, (FT_F26Dot6) (size * 64 + 0.5), (FT_UInt) x_res, (FT_UInt) y_res))
		return FP_ERROR_INVALID_SIZE;
	/* outlines are read in font units and scaled here, without the driver's rounding */
	h->x_scale = size * x_res / 72.0 / h->face->units_per_EM;
	h->y_scale = size * y_res / 72.0 / h->face->units_per_EM;
	return FP_ERROR_NONE;
}

static void close_font(FP_Handle *h) {
	if (h->face) FT_Done_Face(h->face);
	if (h->library) FT_Done_FreeType(h->library);
	free(h->data);
	free(h);
}

/* Each font has its own FreeType library, so fonts used on different threads share nothing. */
JNIEXPORT jint FN(FP_1InitSizeMem0)(JNIEnv *env, jclass cls, jbyteArray data, jlong length,
		jdouble size, jlong x_res, jlong y_res, jint encoding, jlong pp) {
	FP_Handle *h;
	int error;
	if (!pp || !data || length <= 0 || length > (*env)->GetArrayLength(env, data)) return FP_ERROR_INVALID_FONT;
	h = calloc(1, sizeof(FP_Handle));
	if (h) h->data = malloc((size_t) length);
	if (!h || !h->data) {
		if (h) free(h);
		return FP_ERROR_OUT_OF_MEMORY;
	}
	(*env)->GetByteArrayRegion(env, data, 0, (jsize) length, (jbyte *) h->data);
	if (FT_Init_FreeType(&h->library)) {
		h->library = NULL;
		close_font(h);
		return FP_ERROR_OUT_OF_MEMORY;
	}
	if (FT_New_Memory_Face(h->library, h->data, (FT_Long) length, 0, &h->face)) {
		h->face = NULL;
		close_font(h);
		return FP_ERROR_INVALID_FONT;
	}
	if (!FT_IS_SCALABLE(h->face) || h->face->units_per_EM == 0) {
		close_font(h);
		return FP_ERROR_INVALID_FONT;
	}
	error = set_size(h, size, x_res, y_res);
	if (error) {
		close_font(h);
		return error;
	}
	if (encoding != FT_ENCODING_NONE) {
		if (FT_Select_Charmap(h->face, (FT_Encoding) encoding)) {
			close_font(h);
			return FP_ERROR_INVALID_ENCODING;
		}
	} else if (!h->face->charmap && h->face->num_charmaps > 0) {
		/* no encoding asked for: FreeType's default charmap, or else the font's first one */
		FT_Set_Charmap(h->face, h->face->charmaps[0]);
	}
	*(FP_Handle **) PTR(pp) = h;
	return FP_ERROR_NONE;
}

JNIEXPORT jint FN(FP_1SetFontSize0)(JNIEnv *env, jclass cls, jlong pp, jdouble size, jlong x_res, jlong y_res) {
	FP_Handle *h = pp ? *(FP_Handle **) PTR(pp) : NULL;
	if (!h) return FP_ERROR_INVALID_HANDLE;
	return set_size(h, size, x_res, y_res);
}

JNIEXPORT jint FN(FP_1Done0)(JNIEnv *env, jclass cls, jlong handle) {
	if (!handle) return FP_ERROR_INVALID_HANDLE;
	close_font((FP_Handle *) PTR(handle));
	return FP_ERROR_NONE;
}

/* ------------------------------------------------------------------ attributes */

static char *copy_name(const char *name) {
	return name ? strdup(name) : NULL;
}

JNIEXPORT jint FN(FP_1GetFontAttributes0)(JNIEnv *env, jclass cls, jlong handle, jlong pp) {
	FP_Handle *h = (FP_Handle *) PTR(handle);
	FP_FontAttributes *a;
	FT_Face face;
	TT_OS2 *os2;
	PS_PrivateRec ps;
	if (!h || !pp) return FP_ERROR_INVALID_HANDLE;
	face = h->face;
	a = calloc(1, sizeof(FP_FontAttributes));
	if (!a) return FP_ERROR_OUT_OF_MEMORY;
	a->names[0] = copy_name(FT_Get_Postscript_Name(face));
	a->names[1] = copy_name(face->family_name);
	a->names[2] = copy_name(face->style_name);
	a->ints[0] = face->units_per_EM;
	a->ints[1] = face->ascender;
	a->ints[2] = face->descender;
	a->ints[3] = face->height;
	a->ints[4] = face->underline_position;
	a->ints[5] = face->underline_thickness;
	a->ints[6] = (int) face->bbox.xMin;
	a->ints[7] = (int) face->bbox.yMin;
	a->ints[8] = (int) face->bbox.xMax;
	a->ints[9] = (int) face->bbox.yMax;
	a->ints[10] = FT_HAS_VERTICAL(face) ? 1 : 0;
	os2 = (TT_OS2 *) FT_Get_Sfnt_Table(face, FT_SFNT_OS2);
	if (os2 && os2->version >= 2 && os2->version != 0xFFFF) {
		a->floats[0] = os2->sCapHeight;
		a->floats[1] = os2->sxHeight;
	}
	if (FT_Get_PS_Font_Private(face, &ps) == 0) a->floats[2] = ps.standard_width[0];
	*(FP_FontAttributes **) PTR(pp) = a;
	return FP_ERROR_NONE;
}

JNIEXPORT void FN(FP_1FontAttributes_1delete)(JNIEnv *env, jclass cls, jlong attributes) {
	FP_FontAttributes *a = (FP_FontAttributes *) PTR(attributes);
	int i;
	if (!a) return;
	for (i = 0; i < 3; i++) free(a->names[i]);
	free(a);
}

JNIEXPORT jstring FN(FP_1FontAttributes_1string_1get)(JNIEnv *env, jclass cls, jlong attributes, jint member) {
	FP_FontAttributes *a = (FP_FontAttributes *) PTR(attributes);
	const char *s = a->names[member];
	jchar *chars;
	jstring result;
	size_t i, n;
	if (!s) return NULL;
	/* names are read as Latin-1, which every byte sequence is */
	n = strlen(s);
	chars = malloc((n + 1) * sizeof(jchar));
	if (!chars) return NULL;
	for (i = 0; i < n; i++) chars[i] = (unsigned char) s[i];
	result = (*env)->NewString(env, chars, (jsize) n);
	free(chars);
	return result;
}

JNIEXPORT jint FN(FP_1FontAttributes_1int_1get)(JNIEnv *env, jclass cls, jlong attributes, jint member) {
	return ((FP_FontAttributes *) PTR(attributes))->ints[member];
}

JNIEXPORT jfloat FN(FP_1FontAttributes_1float_1get)(JNIEnv *env, jclass cls, jlong attributes, jint member) {
	return ((FP_FontAttributes *) PTR(attributes))->floats[member];
}

/* ------------------------------------------------------------------ outlines */

static int add_record(FP_CharOutline *o, int type, const FT_Vector *p1, const FT_Vector *p2, const FT_Vector *p3) {
	const FT_Vector *points[3] = { p1, p2, p3 };
	FP_Contour *c;
	int i;
	if (o->contours_count == o->capacity) {
		int capacity = o->capacity ? o->capacity * 2 : 64;
		FP_Contour *grown = realloc(o->contours, capacity * sizeof(FP_Contour));
		if (!grown) return FT_Err_Out_Of_Memory;
		o->contours = grown;
		o->capacity = capacity;
	}
	c = &o->contours[o->contours_count++];
	memset(c, 0, sizeof(FP_Contour));
	c->contour_type = type;
	for (i = 0; i < 3 && points[i]; i++) {
		c->p[2 * i] = (float) (points[i]->x * o->x_scale);
		c->p[2 * i + 1] = (float) ((o->ascender - points[i]->y) * o->y_scale);
	}
	return 0;
}

static int move_to(const FT_Vector *to, void *user) { return add_record(user, 1, to, NULL, NULL); }
static int line_to(const FT_Vector *to, void *user) { return add_record(user, 2, to, NULL, NULL); }
static int conic_to(const FT_Vector *control, const FT_Vector *to, void *user) { return add_record(user, 3, control, to, NULL); }
static int cubic_to(const FT_Vector *control1, const FT_Vector *control2, const FT_Vector *to, void *user) {
	return add_record(user, 4, control1, control2, to);
}

static void free_outline(FP_CharOutline *o) {
	if (!o) return;
	free(o->contours);
	free(o);
}

/* Loads a glyph unscaled and stores its outline in the holder pp. */
static int decompose(FP_Handle *h, FT_UInt glyph, jlong pp) {
	static const FT_Outline_Funcs funcs = { move_to, line_to, conic_to, cubic_to, 0, 0 };
	FT_GlyphSlot slot;
	FP_CharOutline *o;
	if (glyph >= (FT_UInt) h->face->num_glyphs) return FP_ERROR_INVALID_GLYPH_INDEX;
	if (FT_Load_Glyph(h->face, glyph, FT_LOAD_NO_SCALE)) return FP_ERROR_NO_OUTLINE;
	slot = h->face->glyph;
	if (slot->format != FT_GLYPH_FORMAT_OUTLINE) return FP_ERROR_NO_OUTLINE;
	o = calloc(1, sizeof(FP_CharOutline));
	if (!o) return FP_ERROR_OUT_OF_MEMORY;
	o->x_scale = h->x_scale;
	o->y_scale = h->y_scale;
	o->ascender = h->face->ascender;
	o->adv_x = (float) (slot->metrics.horiAdvance * h->x_scale);
	o->even_odd_fill = (slot->outline.flags & FT_OUTLINE_EVEN_ODD_FILL) ? 1 : 0;
	o->reverse_fill = (slot->outline.flags & FT_OUTLINE_REVERSE_FILL) ? 1 : 0;
	if (FT_Outline_Decompose(&slot->outline, &funcs, o)) {
		free_outline(o);
		return FP_ERROR_OUT_OF_MEMORY;
	}
	*(FP_CharOutline **) PTR(pp) = o;
	return FP_ERROR_NONE;
}

/* Glyph of a character code in the selected charmap, 0 when it has none. A symbol charmap
   holds the codes 0xF020 to 0xF0FF, so a one-byte code is also tried there. */
static FT_UInt char_glyph(FP_Handle *h, FT_ULong code) {
	FT_UInt glyph = FT_Get_Char_Index(h->face, code);
	if (glyph == 0 && code < 0x100 && h->face->charmap && h->face->charmap->encoding == FT_ENCODING_MS_SYMBOL)
		glyph = FT_Get_Char_Index(h->face, 0xF000 | code);
	return glyph;
}

/* Glyph of a name, or -1 when the font has no glyph of that name. */
static long name_glyph(FP_Handle *h, const char *name) {
	FT_UInt glyph;
	char first[64];
	if (!FT_HAS_GLYPH_NAMES(h->face)) return -1;
	glyph = FT_Get_Name_Index(h->face, name);
	/* 0 is also the answer for an unknown name: it stands only when glyph 0 has that name */
	if (glyph == 0 && (FT_Get_Glyph_Name(h->face, 0, first, sizeof(first)) || strcmp(first, name) != 0))
		return -1;
	return glyph;
}

/* A character code whose charmap has no glyph gives an outline with no records, as a blank does. */
JNIEXPORT jint FN(FP_1DecomposeOutlineChar0)(JNIEnv *env, jclass cls, jlong handle, jlong code, jlong pp) {
	FP_Handle *h = (FP_Handle *) PTR(handle);
	FT_UInt glyph;
	FP_CharOutline *o;
	if (!h || !pp) return FP_ERROR_INVALID_HANDLE;
	glyph = char_glyph(h, (FT_ULong) code);
	if (glyph != 0) return decompose(h, glyph, pp);
	o = calloc(1, sizeof(FP_CharOutline));
	if (!o) return FP_ERROR_OUT_OF_MEMORY;
	*(FP_CharOutline **) PTR(pp) = o;
	return FP_ERROR_NONE;
}

JNIEXPORT jint FN(FP_1DecomposeOutlineGlyph0)(JNIEnv *env, jclass cls, jlong handle, jlong glyph, jlong pp) {
	FP_Handle *h = (FP_Handle *) PTR(handle);
	if (!h || !pp) return FP_ERROR_INVALID_HANDLE;
	if (glyph < 0) return FP_ERROR_INVALID_GLYPH_INDEX;
	return decompose(h, (FT_UInt) glyph, pp);
}

JNIEXPORT jint FN(FP_1DecomposeOutlineGlyphName0)(JNIEnv *env, jclass cls, jlong handle, jstring name, jlong pp) {
	FP_Handle *h = (FP_Handle *) PTR(handle);
	const char *chars;
	long glyph;
	if (!h || !pp) return FP_ERROR_INVALID_HANDLE;
	if (!name) return FP_ERROR_INVALID_GLYPH_NAME;
	chars = (*env)->GetStringUTFChars(env, name, NULL);
	if (!chars) return FP_ERROR_OUT_OF_MEMORY;
	glyph = name_glyph(h, chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);
	if (glyph < 0) return FP_ERROR_INVALID_GLYPH_NAME;
	return decompose(h, (FT_UInt) glyph, pp);
}

JNIEXPORT void FN(FP_1CharOutline_1delete)(JNIEnv *env, jclass cls, jlong outline) {
	free_outline((FP_CharOutline *) PTR(outline));
}

JNIEXPORT jint FN(FP_1CharOutline_1int_1get)(JNIEnv *env, jclass cls, jlong outline, jint member) {
	FP_CharOutline *o = (FP_CharOutline *) PTR(outline);
	return member == 0 ? o->contours_count : member == 1 ? o->even_odd_fill : o->reverse_fill;
}

JNIEXPORT jfloat FN(FP_1CharOutline_1adv_1x_1get)(JNIEnv *env, jclass cls, jlong outline) {
	return ((FP_CharOutline *) PTR(outline))->adv_x;
}

JNIEXPORT jlong FN(FP_1CharOutline_1contours_1get)(JNIEnv *env, jclass cls, jlong outline) {
	FP_CharOutline *o = (FP_CharOutline *) PTR(outline);
	if (o->contours_count == 0) return 0;
	o->next = 1;
	return JPTR(&o->contours[0]);
}

JNIEXPORT jlong FN(FP_1CharOutline_1next_1contour)(JNIEnv *env, jclass cls, jlong outline) {
	FP_CharOutline *o = (FP_CharOutline *) PTR(outline);
	if (o->next >= o->contours_count) return 0;
	return JPTR(&o->contours[o->next++]);
}

JNIEXPORT jint FN(FP_1Contour_1contour_1type_1get)(JNIEnv *env, jclass cls, jlong contour) {
	return ((FP_Contour *) PTR(contour))->contour_type;
}

JNIEXPORT jfloat FN(FP_1Contour_1point_1get)(JNIEnv *env, jclass cls, jlong contour, jint member) {
	return ((FP_Contour *) PTR(contour))->p[member];
}

/* ------------------------------------------------------------------ kerning */

/* Kerning of two glyphs in pixels along x, 0 when the font has none for them. */
static float kerning(FP_Handle *h, long left, long right) {
	FT_Vector delta;
	if (left <= 0 || right <= 0 || !FT_HAS_KERNING(h->face)) return 0;
	if (FT_Get_Kerning(h->face, (FT_UInt) left, (FT_UInt) right, FT_KERNING_UNSCALED, &delta)) return 0;
	return (float) (delta.x * h->x_scale);
}

JNIEXPORT jfloat FN(FP_1GetKerningForChar0)(JNIEnv *env, jclass cls, jlong handle, jlong left, jlong right) {
	FP_Handle *h = (FP_Handle *) PTR(handle);
	if (!h) return 0;
	return kerning(h, char_glyph(h, (FT_ULong) left), char_glyph(h, (FT_ULong) right));
}

/* An entry "/name" is a glyph name, any other its first character (as in getShapeForStringArray). */
static long entry_glyph(JNIEnv *env, FP_Handle *h, jstring entry) {
	const char *chars;
	long glyph = 0;
	jsize length;
	if (!entry || (length = (*env)->GetStringLength(env, entry)) == 0) return 0;
	chars = (*env)->GetStringUTFChars(env, entry, NULL);
	if (!chars) return 0;
	if (length > 1 && chars[0] == '/') glyph = name_glyph(h, chars + 1);
	else {
		jchar c;
		(*env)->GetStringRegion(env, entry, 0, 1, &c);
		glyph = char_glyph(h, c);
	}
	(*env)->ReleaseStringUTFChars(env, entry, chars);
	return glyph;
}

JNIEXPORT jfloat FN(FP_1GetKerningForGlyphName0)(JNIEnv *env, jclass cls, jlong handle, jstring left, jstring right) {
	FP_Handle *h = (FP_Handle *) PTR(handle);
	if (!h) return 0;
	return kerning(h, entry_glyph(env, h, left), entry_glyph(env, h, right));
}
