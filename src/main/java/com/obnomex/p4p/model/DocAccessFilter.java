package com.obnomex.p4p.model;

/**
 * Decides whether an issue may be read / kept.
 */
public interface DocAccessFilter {

	/**
	 * True if the issue may be read and kept through this filter.
	 */
	boolean hasDocAccess(PdfDocument doc);

	/**
	 * @return ids of the products that give access to the issue (empty if none)
	 */
	String[] getDocAccessProducts(PdfDocument doc);
}
