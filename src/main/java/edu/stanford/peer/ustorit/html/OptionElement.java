package edu.stanford.peer.ustorit.html;

/**
 * Option whose children may only be plain text.
 */
public class OptionElement extends AbstractContainer {
/**
 * Creates an empty option.
 */
OptionElement() {
	super("OPTION");
}
/**
 * Set option as selected
 */
public OptionElement setSelected(boolean selected) {
	// Selected adds a bare "selected" attribute, which is printed with no value; unselected
	// takes it away.
	if(selected)
		return (OptionElement)addAttribute("selected", null);
	attributes.remove("selected");
	return this;
}
/**
 * Set option value
 */
public OptionElement setValue(String value) {
	return (OptionElement)addAttribute("value", value);
}
/**
 * Add plain text to an element
 *
 **/
public Container addElement(HTMLElement elt) {
	// Label elements are PCData too, so they pass this check.
	if(elt instanceof PCData) {
		return super.addElement(elt);
	}
	throw new IllegalArgumentException("Options can only contain PCdata; use addText instead");
}
/**
 * Add plain text to an element
 *
 **/
public OptionElement insertText(String text) {
	if(contents == null) {
		contents = new PCData(text);
		addElement(contents);
	}
	return this;
}
}
