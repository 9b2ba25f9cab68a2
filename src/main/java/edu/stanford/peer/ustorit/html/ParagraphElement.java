package edu.stanford.peer.ustorit.html;

public class ParagraphElement extends AbstractContainer {
/**
 * Creates an empty paragraph.
 */
ParagraphElement() {
	super("P");
	// The single text child is added first, so text from insertText appears before any element
	// added later.
	contents = new PCData();
	addElement(contents);
}
/**
 * Creates an empty paragraph with a style class.
 */
ParagraphElement(String styleClass) {
	this();
	addAttribute("class", styleClass);
}
/**
 * Add text to a paragraph
 *
 * @return this paragraph
 */
public ParagraphElement insertText(String text) {
	// Appends to that single text child rather than adding a new one.
	contents.insertString(text);
	return this;
}
}
