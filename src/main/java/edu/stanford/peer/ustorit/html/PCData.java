package edu.stanford.peer.ustorit.html;

import java.io.PrintWriter;

/** Implements the "plain text" program data element
 *
 */
class PCData implements HTMLElement {
	/**
	 * Raw text, escaped only when printed.
	 */
	StringBuffer text;
/**
 * Creates empty text.
 */
PCData() {
	super();
	text = new StringBuffer();
}
/**
 * Creates text with the given data.
 */
PCData(String data) {
	this();
	text.append(data);
}
/**
 * Not supported for plain text
 *
 */
public HTMLElement addAttribute(String attribute, String value) {
	throw new UnsupportedOperationException();
}
/**
 * Not supported for plain text
 *
 */
public String getAttributeValue(String attribute) {
	throw new UnsupportedOperationException();
}
/**
 * Append text
 *
 * @return this element
 */
public PCData insertString(String text) {
	// Creates the buffer if absent, so appending always has somewhere to go.
	if(this.text == null) this.text = new StringBuffer();
	this.text.append(text);
	return this;
}
/**
 * Output the text
 *
 **/
public void output(PrintWriter w) {
   if(text!=null) w.println(escape(text.toString()));
}
/**
 * Encodes the characters that are special in html text.
 */
private static String escape(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for(int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		switch(c) {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(c);
		}
	}
	return sb.toString();
}
/**
 * Output the text
 *
 **/
public void output(PrintWriter w, int level) {
	 // Plain text ignores the indentation level.
	 output (w);
}
}
