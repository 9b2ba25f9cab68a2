package edu.stanford.peer.ustorit.html;

import java.io.PrintWriter;

/**
 * Label text is printed as given, since callers put markup in it and escape user text
 * themselves; attributes are rejected.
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
/**
 * Output the text as given
 *
 **/
public void output(PrintWriter w) {
	w.println(text.toString());
}
}
