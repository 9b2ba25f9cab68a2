package edu.stanford.peer.ustorit.html;

public class LinkElement extends AbstractElement {

/**
 * Creates a link with the given attributes.
 */
LinkElement(java.lang.String rel, java.lang.String href, java.lang.String type) {
	super("LINK");
	addAttribute("rel", rel);
	addAttribute("href", href);
	addAttribute("type", type);
}
/**
 * Creates a link to the default stylesheet.
 */
LinkElement() {
	super("LINK");
	addAttribute("rel", "stylesheet");
	addAttribute("href", "style/default.css");
	addAttribute("type", "text/css");
}
}
