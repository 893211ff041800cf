package com.brinemex.pdfone;

/**
 * A reference to an indirect object, by its object number and generation
 */
public class PdfIndirectReference extends PdfObject {

	public PdfIndirectReference(int objectNumber, int generation) {
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	public boolean equals(Object o) {
		return o instanceof PdfIndirectReference && ((PdfIndirectReference) o).objectNumber == objectNumber
				&& ((PdfIndirectReference) o).generation == generation;
	}

	public int hashCode() {
		return objectNumber * 31 + generation;
	}
}
