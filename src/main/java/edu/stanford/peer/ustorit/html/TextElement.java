/*
 * Builds a text INPUT that starts with an empty value, which insertText replaces and readOnly
 * disables.
 */
package edu.stanford.peer.ustorit.html;

/** Implements a text Input element.
 *
 */
public class TextElement extends AbstractElement {
	public TextElement(String name) {
		super ("INPUT");
		addAttribute ("type", "text");
		addAttribute ("name", name);
		addAttribute ("value", "");
		addAttribute ("size", "25");
		addAttribute ("maxlength", "40");
	}
	/**
	 * Unlike the one-argument form, this sets the caller's size and adds no maxlength attribute,
	 * so a size of 60 gives size="60" with no length limit.
	 */
	public TextElement(String name, int size) {
		super ("INPUT");
		addAttribute ("type", "text");
		addAttribute ("name", name);
		addAttribute ("value", "");
		addAttribute ("size", String.valueOf(size));
	}

	public void insertText (String value) {
		addAttribute ("value", value);
	}
	public void readOnly () {
		addAttribute ("disabled", "disabled");
	}
}
