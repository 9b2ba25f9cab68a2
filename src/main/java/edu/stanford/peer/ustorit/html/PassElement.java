/*
 * Builds a password INPUT that starts with an empty value; insertText replaces that value and
 * readOnly disables the field.
 */
package edu.stanford.peer.ustorit.html;

/** Implements a password Input element.
 *
 */
public class PassElement extends AbstractElement {
	public PassElement(String name) {
		super ("INPUT");
		addAttribute ("type", "password");
		addAttribute ("name", name);
		addAttribute ("value", "");
	}
	public void insertText (String value) {
		addAttribute ("value", value);
	}
	public void readOnly () {
		addAttribute ("disabled", "disabled");
	}
}
