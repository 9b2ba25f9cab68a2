package edu.stanford.peer.ustorit.html;

/** Implements an html form element.
 *
 */
public class FormElement extends AbstractContainer {
/**
 * Creates a form; the method must be GET or POST.
 */
		FormElement(String submitAddress, String method) {
		// The method check ignores case, and the method is written exactly as given.
		super("FORM");
		// Only GET or POST is accepted; anything else throws before action or method are set.
		if(!method.equalsIgnoreCase("post") && !method.equalsIgnoreCase("get")) {
			throw new IllegalArgumentException("Action type must be either GET or POST");
		}
		addAttribute("action", submitAddress);
		addAttribute("method", method);
	}
}
