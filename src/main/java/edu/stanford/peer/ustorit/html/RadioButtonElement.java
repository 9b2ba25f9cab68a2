package edu.stanford.peer.ustorit.html;

/** Implements a radio Input element.
 *
 */
public class RadioButtonElement extends AbstractElement {
	/**
	 * Radio input with a name only; radios sharing a name form one group.
	 */
	public RadioButtonElement(String name) {
		super ("INPUT");
		addAttribute ("type", "radio");
		addAttribute ("name", name);
	}
}
