package edu.stanford.peer.ustorit.html;

import java.io.PrintWriter;

/** Implements an html element
 *
 */
public class HTML extends AbstractContainer {
	/**
	 * Head and body live in these fields, not in the inherited child list, so output prints them
	 * directly.
	 */
	private BodyElement body = null;
	private HeadElement head = null;
/**
 * Creates an html element with a body and no head.
 *
 */
HTML() {
	super("HTML");
	// Every HTML gets a fresh body from the shared factory.
	body = HTMLFactory.getInstance().body();
}
/**
 * Creates an html element with a body and a titled head.
 *
 */
HTML(String title) {
	this();
	head = HTMLFactory.getInstance().head(title);
}
/**
 * Returns the body element.
 * @return the body element
 */
public BodyElement getBody() {
	return body;
}
/**
 * Returns the head element.
 * @return the head element
 */
public HeadElement getHead() {
	return head;
}
/**
 * Not supported for the html element
 *
 */
public HTMLElement addAttribute(String attName, String attValue) {
	throw new UnsupportedOperationException("addAttribute is not aveailable for HTML element");
}
/**
 * Add an element to a container
 *
 * @return this container
 */
public Container addElement(HTMLElement element) {
	// Only one head and one body are allowed; a second of either, or any other element, throws.
	if(element instanceof HeadElement) {
		if(head != null) {
			throw new IllegalArgumentException("Head already added!");
		}
		head = (HeadElement)element;
	} else if(element instanceof BodyElement) {
		if(body != null) {
			throw new IllegalArgumentException("Body already added!");
		}
		body = (BodyElement)element;
	} else {
		throw new IllegalArgumentException("This element cannot be contained inside an HTML");
	}
	return this;
}
/**
 * Output the container element
 *
 **/
public void output(PrintWriter writer, int level) {
	String indent = getIndentString(level);
	writer.println(indent+"<HTML>");
	// Head and body are always printed at level 1, whatever level is passed.
	head.output(writer, 1);
	body.output(writer, 1);
	writer.println(indent+"</HTML>");
}
}
