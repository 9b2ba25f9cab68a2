package edu.stanford.peer.ustorit.html;

import java.util.Iterator;

/**
 * Drop-down or list; only option children are allowed.
 */
public class SelectElement extends AbstractContainer {
/**
 * Creates an empty select element.
 */
				SelectElement() {
	super("SELECT");
}
/**
 * Creates a named select element, single or multiple choice.
 */
				SelectElement(String name, boolean multiple) {
	this();
	addAttribute("name", name);
	if(multiple) {
		// Multiple choice gets a bare "multiple" attribute and a two-line list, while single
		// choice gets the "single" style class.
		addAttribute("multiple", null);
		addAttribute("size", "2");
	} else {
		addAttribute("class", "single");
	}
}
/**
 * Add an element to a container
 *
 * @return this container
 */
public Container addElement(HTMLElement element) {
	// Any other child type throws.
	if(element instanceof OptionElement) {
		return super.addElement(element);
	}
	throw new IllegalArgumentException("Only OptionElements can be added to a SelectElement");
}
/**
 * Adds an option for each value, skipping the one equal to the given email.
 */
public void addOptions(Iterator it, String email) {
	while(it.hasNext()) {
		String value = (String)it.next();
		// Match ignores case; with a null email equalsIgnoreCase is false, so nothing is skipped.
		if(value.equalsIgnoreCase(email)) continue;
		OptionElement op = new OptionElement();
		op.insertText(value);
		// Shown text and submitted value are the same string.
		op.addAttribute("value", value);
		this.addElement(op);
	}
}
/**
 * Same as the filtered version, but every value is kept.
 */
public void addOptions(Iterator it) {
	while(it.hasNext()) {
		String value = (String)it.next();
		OptionElement op = new OptionElement();
		op.insertText(value);
		op.addAttribute("value", value);
		this.addElement(op);
	}
}
}
