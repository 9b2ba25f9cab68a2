package edu.stanford.peer.ustorit.html;

/**
 * Label text is plain data: escaped on output, and attributes are rejected.
 */
public class LabelElement extends PCData {
/**
 * Creates a label with the given text.
 */
LabelElement(String label) {
	text.append(label);
}
/**
 * Appends more text to the label.
 * @param moreLabel the text to append
 */
public LabelElement insertText(String moreLabel) {
	// Appends to the existing text rather than replacing it.
	text.append(moreLabel);
	return this;
}
}
