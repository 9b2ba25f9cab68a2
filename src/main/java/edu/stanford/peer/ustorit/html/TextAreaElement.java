package edu.stanford.peer.ustorit.html;

/** Implements a textArea Input element.
 *
 */
public class TextAreaElement extends AbstractElement {
	public TextAreaElement(String name) {
		// Fixed size of 20 rows by 50 columns.
		super ("TEXTAREA");
		addAttribute ("name", name);
		addAttribute ("rows", "20");
		addAttribute ("cols", "50");
	}
	 public void insertText (String value) {
		// A text area holds its text between its tags.
		contents = new PCData(value);
	}
	 public void readOnly () {
		// Read only, unlike disabled, still sends the text with the form.
		addAttribute ("readonly", "readonly");
	}
}
