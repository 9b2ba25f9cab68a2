package edu.stanford.peer.ustorit.html;

/**
 * Body may hold only paragraphs, tables, forms, headers and labels.
 */
public class BodyElement extends AbstractContainer {

/**
 * Creates a body element with the default style class.
 */
		BodyElement() {
		super("BODY");
		// Goes through the overridden addAttribute, which accepts "class".
		addAttribute("class", "body");
	}
/**
 * Add attributes to an element; only "class" is supported
 *
 * @return this element
 */
public HTMLElement addAttribute(String attName, String attValue) {
	// The name test ignores case; any other attribute throws.
	if(attName.equalsIgnoreCase("class")) {
		super.addAttribute(attName, attValue);
		return this;
	}
	throw new IllegalArgumentException("Attribute not supported in body");
}
/**
 * Add an element to a container
 *
 * @return this container
 */
public Container addElement(HTMLElement elt) {
	// Any other child type throws, so the body accepts only these five kinds.
	if(elt instanceof ParagraphElement ||
	elt instanceof TableElement ||
	elt instanceof FormElement ||
	elt instanceof HeaderElement ||
	elt instanceof LabelElement) {
		return super.addElement(elt);
	}
	throw new IllegalArgumentException("Adding element inappropriate for the body");
}
}
