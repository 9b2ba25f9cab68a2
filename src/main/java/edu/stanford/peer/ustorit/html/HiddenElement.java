/*
 * An INPUT of type hidden carrying one name and value, which AbstractElement prints without an end
 * tag.
 */
package edu.stanford.peer.ustorit.html;

/** Implements a hidden Input element.
 *
 */
public class HiddenElement extends AbstractElement {
	public HiddenElement(String name, String value) {
		super ("INPUT");
		addAttribute ("type", "hidden");
		addAttribute ("name", name);
		addAttribute ("value", value);
	}
}
