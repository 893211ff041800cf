package com.brinemex.pdfone;

/**
 * A PDF name object, such as /Type
 */
public class PdfName extends PdfObject {

	private final String name;

	/**
	 * @param name the name without its leading slash
	 */
	public PdfName(String name) {
		this.name = name;
	}

	/** The name without its leading slash */
	public String getString() {
		return name;
	}

	/** The name with its leading slash */
	public String getName() {
		return "/" + name;
	}

	public boolean equals(Object o) {
		return o instanceof PdfName && ((PdfName) o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
