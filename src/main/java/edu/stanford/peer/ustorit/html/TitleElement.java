package edu.stanford.peer.ustorit.html;

public class TitleElement extends AbstractElement {

/**
 * Creates a title element with the given text.
 */
TitleElement(String title) {
	super("TITLE");
	// Title text is held as plain data.
	contents = new PCData(title);
}
}
