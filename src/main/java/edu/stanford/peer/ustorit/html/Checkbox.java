package edu.stanford.peer.ustorit.html;

/** Implements a checkbox Input element followed by its text.
 *
 */
public class Checkbox extends AbstractElement {
	public Checkbox(String name, String value, String text, boolean checked) {
		super ("INPUT");
		addAttribute ("type", "checkbox");
		addAttribute ("name", name);
		addAttribute ("value", value);
		// A bare "checked" attribute ticks the box.
		if (checked) addAttribute ("checked", null);
		contents = new PCData(text);
	}
}
