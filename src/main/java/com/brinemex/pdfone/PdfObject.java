package com.brinemex.pdfone;

/**
 * Base class of every object read from a PDF file
 */
public class PdfObject {

	/** Object number of the indirect object this object was read as, 0 for a direct object */
	public int objectNumber;

	/** Generation number of the indirect object this object was read as */
	public int generation;
}
