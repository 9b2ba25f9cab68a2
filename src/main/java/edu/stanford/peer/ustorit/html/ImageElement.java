package edu.stanford.peer.ustorit.html;

/** Implements an html image element
 *
 */
public class ImageElement extends AbstractElement {
/**
 * Creates an image with the given source.
 */
public ImageElement(String src) {
	// Image tag with only a source attribute.
	super("IMG");
	addAttribute("src", src);		
}
}
