package edu.stanford.peer.ustorit.html;

/**
 * A factory for the classes which implement the main html elements
 *
 */
public class HTMLFactory {
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	static HTMLFactory oneInstance;
	/**
	 * Counter for generated ids; it only grows, so each generated id is new.
	 */
	int nextId = 0;

/**
 * Returns the shared factory instance.
 */
public static HTMLFactory getInstance() {
	if (oneInstance != null) return oneInstance;
	return (oneInstance = new HTMLFactory());
}
/**
 * Create an html element with the plain body and a titled head
 */
public HTML html(String title) {
	return (HTML)html().addElement(head(title));
}
/**
 * Create an html element with the plain body
 */
private HTML html() {
	return new HTML();
}
/**
 * Create a head element
 */
protected HeadElement head(String title) {
	// The head begins with the default stylesheet link and script, so the title ends up as its
	// third child.
	HeadElement h = new HeadElement();
	h.addElement(new TitleElement(title));
	return h;
}
/**
 * Create a body element
 */
protected BodyElement body() {
	return new BodyElement();
}
/**
 * Create a script element
 */
public ScriptElement script() {
	return new ScriptElement();
}
/**
 * Create a script element
 */
public ScriptElement script(String src) {
return new ScriptElement(src);
}
/**
 * Create a pretty header element
 */
public HeaderElement prettyHeader(String contents) {
	// Level 1 header with a fixed inline navy and white style.
	HeaderElement h = new HeaderElement(1, contents);
	h.addAttribute("style", "color:white;background-color:navy");
	return h;
}
/**
 * Create a header element
 */
public HeaderElement header(int level, String contents) {
	HeaderElement h = new HeaderElement(level, contents);
	return h;
}
/**
 * Create a form element
 */
public FormElement form(String submitAddress, String method) {
	return new FormElement(submitAddress, method);
}
/**
 * Create an option element
 */
public OptionElement option(String contents) {
	// insertText returns the option itself, so it can be returned directly.
	OptionElement rv = new OptionElement();
	return rv.insertText(contents);
}
/**
 * Create a checkbox element
 */
public Checkbox checkbox(String name, String value, String text, boolean checked) {
	return new Checkbox(name, value, text, checked);
}
/**
 * Create an html hidden element
 */
public HiddenElement hidden(String name, String value) {
	return new HiddenElement(name, value);
}
/**
 * Create an html submit element
 */
public SubmitElement submit(String buttonText) {
	return new SubmitElement(buttonText);
}
/**
 * Create an html submit element
 */
public SubmitElement submit(String name, String buttonText) {
	return new SubmitElement(name, buttonText);
}
/**
 * Create an html Button element
 */
public ButtonElement button(String buttonText) {
	return new ButtonElement(buttonText);
}
/**
 * Create an html Button element
 */
public ButtonElement button(String buttonText, String onclick) {
	return new ButtonElement(buttonText, onclick);
}
/**
 * Create an html select element
 */
public SelectElement select(String name, boolean multiple) {
	return new SelectElement(name, multiple);
}
/**
 * Create an html text element
 */
public TextElement text(String name) {
	return new TextElement(name);
}
/**
 * Create an html text element
 */
public TextElement text(String name, int size) {
	return new TextElement(name, size);
}
/**
 * Create an html password element
 */
public PassElement pass(String name) {
	return new PassElement(name);
}
/**
 * Create an html radio button element
 */
public RadioButtonElement radioButton(String name) {
	return new RadioButtonElement(name);
}
/**
 * Create an html text area element
 */
public TextAreaElement textArea(String name) {
	return new TextAreaElement(name);
}
/**
 * Create an html file element
 */
public FileInput fileInput(String name) {
	return new FileInput(name);
}
/**
 * Create a paragraph element
 */
public ParagraphElement paragraph() {
	return new ParagraphElement();
}
/**
 * Create a paragraph element
 */
public ParagraphElement paragraph(String styleClass) {
	return new ParagraphElement(styleClass);
}
/**
 * Create a table element
 */
public TableElement table() {
	return new TableElement();
}
/**
 * Create a table element
 */
public TableElement table(String tableName) {
	return new TableElement(tableName);
}
/**
 * Create a row element
 */
public Row row() {
	return new Row();
}
/**
 * Create a cell element
 */
public Cell cell() {
	return new Cell();
}
/**
 * Create a cell element
 */
public Cell cell(String styleClass) {
	return new Cell(styleClass);
}
/**
 * Create label elements
 */
public LabelElement label(String labelString) {
	return new LabelElement(labelString);
}
/**
 * Create an image element
 */
public ImageElement image(String imageSource) {
	return new ImageElement(imageSource);
}
/**
 * Add an unique identifier to an element
 *
 * @return the element's id
 */
public String identifier(HTMLElement elt) {
	String currId = elt.getAttributeValue("id");
	if(currId == null) {
		// With the counter at 3 this gives "id3" and moves the counter to 4.
		String next = "id"+nextId++;
		elt.addAttribute("id", next);
		return next;
	}
	return currId;
}
}
