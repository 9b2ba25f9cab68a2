package edu.stanford.peer.ustorit.html;

/** A button INPUT element
 */
public class ButtonElement
extends AbstractElement {
/**
 * ButtonElement constructor.
 *
 * @param buttonText the button label
 */
						ButtonElement(String buttonText) {
	super("INPUT");
	// Plain button: it does not submit the form.
	addAttribute("type", "button");
	addAttribute("class", "yButton");
	addAttribute("value", buttonText);
}
/**
 * ButtonElement constructor.
 *
 * @param buttonText the button label
 * @param onClick the onClick script
 */
ButtonElement(String buttonText, String onClick) {
	this(buttonText);
	addAttribute("onClick", onClick);
}
}
