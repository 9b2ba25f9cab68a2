package edu.stanford.peer.ustorit.html;

public class SubmitElement
extends AbstractElement {

	/**
	 * SubmitElement constructor.
	 * 
	 * @param name
	 *            the field name
	 * @param buttonText
	 *            the button label
	 */
	SubmitElement(String name, String buttonText) {
		super("INPUT");
		addAttribute("type", "submit");
		addAttribute("name", name);
		addAttribute("class", "yButton");
		addAttribute("value", buttonText);
	}

	/**
	 * SubmitElement constructor.
	 * 
	 * @param buttonText
	 *            the button label
	 */
	SubmitElement(String buttonText) {
		super("INPUT");
		addAttribute("type", "submit");
		addAttribute("class", "yButton");
		addAttribute("value", buttonText);
	}
}
