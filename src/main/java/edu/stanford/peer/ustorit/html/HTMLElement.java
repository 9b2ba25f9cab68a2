package edu.stanford.peer.ustorit.html;

import java.io.PrintWriter;

/**
 * The HTMLElement interface
 *
 */
public interface HTMLElement {

	/**
	 * Generate HTML for an element
	 *
	 */
	void output(PrintWriter w);

	/**
	 * Generate HTML for an element
	 *
	 * @param  w the writer
	 * @param  level the indentation level
	 */
	void output(PrintWriter w, int level);

	/**
	 * Add attributes to an element
	 *
	 * @return this element
	 */
	HTMLElement addAttribute(String attName, String attValue);

	/**
	 * Returns the value of an attribute
	 *
	 * @param  attName the attribute name
	 */
	String getAttributeValue(String attName);
}
