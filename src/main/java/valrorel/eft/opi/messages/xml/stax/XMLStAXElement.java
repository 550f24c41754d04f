/*
 * Represents one XML element as a StAX start-element, characters and end-element event triple,
 * with a parent link, a lazily created child list, a property map and extra namespace
 * declarations. The constructor that takes raw data parses a FormattedXML, InputSource, URL, File
 * or Reader with an XMLEventReader and builds the tree in place: this instance becomes the root
 * and each nested start tag becomes a new child element. Changing a name, namespace or attribute
 * rebuilds the start event (and, for names, the end event) through the event factory. The name is
 * read from the end event while getChild and getChildren(String) match on the start event, so
 * setName keeps both events in step.
 */
package valrorel.eft.opi.messages.xml.stax;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.xml.XMLAttribute;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.opi.messages.xml.XMLNamespace;
import valrorel.eft.opi.messages.xml.XMLUtils;

import org.xml.sax.InputSource;

public class XMLStAXElement extends AbstractXMLStAXObject implements
		XMLElement {
	/**
	 * Created on the first setProperty and null until then or until setProperties, so
	 * getProperties can return null. setRootElement can hand this same map to another element,
	 * after which both share it.
	 */
	private Map<String, Object> properties = null;
	private XMLElement parent;
	/**
	 * Extra namespace declarations kept apart from the start event; the code here does not fold
	 * them into it. Null until the first add or set.
	 */
	private List<XMLNamespace> additionalNamespaces;
	/**
	 * The start event carries name, attributes and namespaces, the characters event carries the
	 * text, and the end event supplies getName.
	 */
	private StartElement startElement;
	private EndElement endElement;
	private Characters characters;
	/**
	 * Live list handed out by getChildren; null until first needed.
	 */
	private List<XMLElement> children;

	/**
	 * Gives all three events an empty name and empty text, so methods that read the start event
	 * work on a fresh element.
	 */
	public XMLStAXElement() {
		super();
		setStartElement(EVENT_FACTORY.createStartElement(new QName(""), null,
				null));
		setCharacters(EVENT_FACTORY.createCharacters(""));
		setEndElement(EVENT_FACTORY.createEndElement(new QName(""), null));
	}

	/**
	 * Only setName fills the events, so a null or empty name leaves all three null.
	 */
	public XMLStAXElement(String name) {
		setName(name);
	}

	/**
	 * Copies by reference from another element, which must be an XMLStAXElement or the cast fails.
	 * Events and the child list are shared, and setChildren repoints each shared child's parent to
	 * this copy. setNamespace runs while the start event is still null, so it changes nothing; the
	 * namespaces arrive with the copied start event. A null argument leaves every field null.
	 */
	public XMLStAXElement(XMLElement xmlElement) {
		if (xmlElement == null) {
			return;
		}
		else {
			XMLStAXElement element = (XMLStAXElement) xmlElement;

			setParent(element.getParent());
			setNamespace(element.getNamespace());
			setStartElement(element.getStartElement());
			setCharacters(element.getCharacters());
			setEndElement(element.getEndElement());
			setChildren(element.getChildren());
			// The declarations are copied into a new list, so later adds on either element stay
			// separate.
			setAdditionalNamespaceDeclarations(new ArrayList<XMLNamespace>(element.getAdditionalNamespaceDeclarations()));
		}
	}

	/**
	 * Stream, URI and I/O failures are wrapped in XMLException; a null or unsupported input
	 * surfaces as an unchecked exception from parse.
	 */
	public XMLStAXElement(Object xmlData) throws XMLException {
		try {
			parse(xmlData);
		}
		catch (XMLStreamException | IOException | URISyntaxException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Picks a reader for the input type, then walks the event stream with a stack whose top is the
	 * element currently open. Every reader and stream used is closed at the end, including a
	 * Reader or an InputSource stream passed in by the caller.
	 */
	@SuppressWarnings("unchecked")
	private void parse(Object xmlData) throws XMLStreamException, IOException,
			URISyntaxException {
		if (xmlData == null) {
			// Being asked to parse null XML data must be an error. Throw
			// exception
			throw new NullPointerException(
					"An error occurred. The xmlData was null, can not instantiate class");
		}
		else {
			XMLEventReader xmlReader = null;
			Reader reader = null;
			InputStream inputStream = null;

			try {
				if (xmlData instanceof FormattedXML) {
					reader = new StringReader(((FormattedXML) xmlData)
							.getText());
					xmlReader = INPUT_FACTORY.createXMLEventReader(reader);
				}
				else if (xmlData instanceof InputSource) {
					// An InputSource's character stream is preferred over its byte stream; with
					// neither, the input is rejected.
					reader = ((InputSource) xmlData).getCharacterStream();

					if (reader != null) {
						xmlReader = INPUT_FACTORY.createXMLEventReader(reader);
					}
					else {
						inputStream = ((InputSource) xmlData).getByteStream();

						if (inputStream == null) {
							throw new UnsupportedOperationException(
									"Unsupported XML Data: "
											+ ((InputSource) xmlData).toString());
						}
						else {
							xmlReader = INPUT_FACTORY
									.createXMLEventReader(inputStream);
						}
					}
				}
				else if (xmlData instanceof URL) {
					// The URL becomes a URI and only its normalized path is opened with
					// FileInputStream, so it must name a local file.
					inputStream = new FileInputStream(((URL) xmlData).toURI()
							.normalize().getPath());

					xmlReader = INPUT_FACTORY.createXMLEventReader(inputStream);
				}
				else if (xmlData instanceof File) {
					inputStream = new FileInputStream((File) xmlData);

					xmlReader = INPUT_FACTORY.createXMLEventReader(inputStream);
				}
				else if (xmlData instanceof Reader) {
					reader = (Reader) xmlData;

					xmlReader = INPUT_FACTORY.createXMLEventReader(reader);
				}
				else if (xmlData != null) {
					// Reached for every other non-null type.
					throw new UnsupportedOperationException(
							"Unsupported data type for this document: "
									+ xmlData.getClass().getSimpleName());
				}

				if (xmlReader != null) {
					// Example for <a><b>x</b></a>: START_DOCUMENT pushes this; <a> pops this and
					// gives it a start event; <b> creates a new element, attaches it under a and
					// pushes it; x is appended to b; </b> pops b and sets its end event; </a> pops
					// this. The result is this as a, with one child b whose text is x.
					Stack<XMLStAXElement> stack = new Stack<XMLStAXElement>();
					XMLEvent event;
					Continue_Event: while (xmlReader.hasNext()) {
						event = xmlReader.nextEvent();
						XMLStAXElement element;
						switch (event.getEventType()) {
						case XMLEvent.START_ELEMENT:
							// The data constructor sets no start event, so the first start tag
							// pops the instance pushed at START_DOCUMENT and fills it. Every later
							// start tag gets a new element with all three events cleared.
							if (getStartElement() == null) {
								element = stack.pop();
							}
							else {
								element = new XMLStAXElement();
								element.setStartElement(null);
								element.setCharacters(null);
								element.setEndElement(null);
							}

							element.setStartElement((StartElement) event);

							// The element below on the stack becomes the parent. For the root the
							// stack is empty, lastElement throws NoSuchElementException, and
							// swallowing it leaves the root without a parent.
							try {
								XMLStAXElement parentElement = stack
										.lastElement();

								// An open element has no end event yet; only then is the child
								// attached.
								if (parentElement.getEndElement() == null) {
									parentElement.addChild(element);
								}
							}
							catch (NoSuchElementException e) {
							}

							// The new element becomes the target of the following text, namespace
							// and end events.
							stack.push(element);
							continue Continue_Event;
						case XMLEvent.CHARACTERS:
							// Each CHARACTERS event is appended to the previous text, so every
							// chunk read for an element is kept. That includes whitespace that
							// follows a child's end tag.
							element = stack.pop();
							element.appendText(((Characters) event).getData());
							stack.push(element);
							continue Continue_Event;
						case XMLEvent.NAMESPACE:
							// Replaces the namespaces of the element on top through setNamespace.
							element = stack.pop();
							element.setNamespace(XMLFactory
									.createXMLNamespace((Namespace) event));
							stack.push(element);
							continue Continue_Event;
						case XMLEvent.END_ELEMENT:
							// Popping closes the element; only now does getName return its name,
							// as the name is read from the end event.
							element = stack.pop();
							element.setEndElement((EndElement) event);
							continue Continue_Event;
						case XMLEvent.START_DOCUMENT:
							stack.push(this);
							continue Continue_Event;
						}
					}
				}
			}
			finally {
				// Closed in order: event reader, byte stream, character stream. If one close
				// throws, the later ones are not reached.
				if (xmlReader != null) {
					xmlReader.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
				if (reader != null) {
					reader.close();
				}
			}
		}
	}

	protected StartElement getStartElement() {
		return startElement;
	}

	protected void setStartElement(StartElement startElement) {
		this.startElement = startElement;
	}

	protected EndElement getEndElement() {
		return endElement;
	}

	protected void setEndElement(EndElement endElement) {
		this.endElement = endElement;
	}

	protected Characters getCharacters() {
		return characters;
	}

	protected void setCharacters(Characters characters) {
		this.characters = characters;
	}

	@Override
	public void setProperty(String id, Object value) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}

		properties.put(id, value);

	}

	/**
	 * Returns null both when no map exists yet and when the id is absent.
	 */
	@Override
	public Object getProperty(String id) {
		if (properties == null) {
			return null;
		}

		return properties.get(id);
	}

	@Override
	public Map<String, Object> getProperties() {
		// Returns the live map, or null when none was ever created.
		return properties;
	}

	@Override
	public void setProperties(Map<String, Object> properties) {
		// Stores the map itself, not a copy.
		this.properties = properties;
	}

	@Override
	public XMLElement getParent() {
		return parent;
	}

	@Override
	public void setParent(XMLElement parent) {
		this.parent = parent;
	}

	@Override
	public boolean hasRootElement() {
		// True when this element has a parent. The check compares identity.
		XMLElement rootElement = getRootElement();

		if (rootElement == this) {
			return false;
		}

		return true;
	}

	@Override
	public XMLElement getRootElement() {
		// Follows parent links upward recursively and returns the first element without a parent.
		if (getParent() != null) {
			return getParent().getRootElement();
		}
		else {
			return this;
		}
	}

	@Override
	public void setRootElement(XMLElement element) {
		// Hangs this element's tree under the given element. Without a parent this element itself
		// is attached, otherwise its topmost ancestor is. The parent link is always set, but the
		// node is added to the child list only when it has a non-empty name, which needs an end
		// event. If the new root has no properties map, it takes the node's map by reference.
		// Example: with tree a→b, b.setRootElement(r) makes r the parent of a and adds a as a
		// child of r.
		if (getParent() == null) {
			setParent(element);

			if ((getName() != null) && (getName().length() > 0)) {
				element.addChild(this);
			}

			if (element.getProperties() == null) {
				element.setProperties(getProperties());
			}
		}
		else {
			XMLElement rootElement = getRootElement();
			rootElement.setParent(element);

			if ((rootElement.getName() != null)
					&& (rootElement.getName().length() > 0)) {
				element.addChild(rootElement);
			}

			if (element.getProperties() == null) {
				element.setProperties(rootElement.getProperties());
			}
		}
	}

	@Override
	public XMLElement detachRootElement() {
		XMLElement rootElement = null;

		// Empties the child list of the topmost ancestor (this element when it has no parent),
		// clears each removed child's parent link and returns that ancestor. The list is replaced
		// rather than cleared, so a list taken earlier from getChildren still holds the old
		// children, and deeper elements keep their own children.
		if (getParent() == null) {
			Iterator<XMLElement> childrenIter = getChildren().iterator();
			XMLElement child;

			while (childrenIter.hasNext()) {
				child = childrenIter.next();
				child.setParent(null);
			}

			setChildren(new ArrayList<XMLElement>());
			rootElement = this;
		}
		else {
			rootElement = getRootElement();

			Iterator<XMLElement> childrenIter = rootElement.getChildren()
					.iterator();
			XMLElement child;

			while (childrenIter.hasNext()) {
				child = childrenIter.next();
				child.setParent(null);
			}

			rootElement.setChildren(new ArrayList<XMLElement>());
		}

		return rootElement;
	}

	@Override
	public XMLNamespace getNamespace() {
		// Only the first namespace on the start event is reported; null when there is none or no
		// start event.
		if (getStartElement() == null) {
			// No start element at all, don't even attempt
			return null;
		}
		else {
			Iterator<Namespace> namespaces = getStartElement().getNamespaces();

			if (namespaces.hasNext()) {
				return XMLFactory.createXMLNamespace(namespaces.next());
			}
		}

		return null;
	}

	@Override
	public XMLElement setNamespace(XMLNamespace namespace) {
		// Rebuilds the start event with exactly this one namespace, dropping any others, and keeps
		// its name and attributes. namespace.getNamespace() must be a StAX Namespace for the cast.
		// Without a start event nothing changes; this is returned for chaining.
		if (namespace == null) {
			// Assume they want the default namespace set, so set up a blank one
			namespace = XMLFactory.createXMLNamespace("", "");
		}

		if (getStartElement() != null) {
			List<Namespace> namespaces = new ArrayList<Namespace>();
			namespaces.add((Namespace) namespace.getNamespace());
			setStartElement(EVENT_FACTORY.createStartElement(getStartElement()
					.getName(), getStartElement().getAttributes(), namespaces
					.iterator()));
		}

		return this;
	}

	@Override
	public List<XMLNamespace> getNamespaces() {
		// Null rather than empty when there is no start event; otherwise a fresh list wrapping
		// each namespace.
		if (getStartElement() == null) {
			return null;
		}
		else {
			List<XMLNamespace> namespaces = new ArrayList<XMLNamespace>();
			Iterator<Namespace> namespacesIter = getStartElement()
					.getNamespaces();

			while (namespacesIter.hasNext()) {
				namespaces.add(XMLFactory.createXMLNamespace(namespacesIter
						.next()));
			}

			return namespaces;
		}
	}

	@Override
	public boolean addAdditionalNamespaceDeclaration(
			XMLNamespace additionalNamespace) {
		// Duplicates are found by identity, so an equal but separate namespace object is still
		// added; false is returned only for the same object.
		if (additionalNamespaces == null) {
			additionalNamespaces = new ArrayList<XMLNamespace>();
		}

		for (XMLNamespace namespace : additionalNamespaces) {
			if (namespace == additionalNamespace) {
				return false;
			}
		}

		return additionalNamespaces.add(additionalNamespace);
	}

	@Override
	public void removeAdditionalNamespaceDeclaration(
			XMLNamespace additionalNamespace) {
		if (additionalNamespaces == null) {
			return;
		}

		// Removal uses equals, unlike the identity check in the add method.
		additionalNamespaces.remove(additionalNamespace);
	}

	@Override
	public void setAdditionalNamespaceDeclarations(
			List<XMLNamespace> additionalNamespaces) {
		this.additionalNamespaces = additionalNamespaces;
	}

	@Override
	public List<XMLNamespace> getAdditionalNamespaceDeclarations() {
		// With no list yet this returns a new empty list, so adding to it does not reach this
		// element; otherwise a read-only view of the live list.
		if (additionalNamespaces == null) {
			return new ArrayList<XMLNamespace>();
		}
		else {
			return Collections.unmodifiableList(additionalNamespaces);
		}
	}

	@Override
	public String getName() {
		// Only the end event's local part is returned, so for an end tag ns:Foo the name is Foo.
		// An element without an end event has a null name.
		EndElement endElement = getEndElement();

		if ((endElement != null) && (endElement.getName() != null)) {
			return endElement.getName().getLocalPart();
		}
		else {
			return null;
		}
	}

	@Override
	public void setName(String name) {
		// Null or empty names are ignored. Otherwise both events are rebuilt with an unqualified
		// QName, keeping the start event's attributes and namespaces and the end event's
		// namespaces, and an empty characters event is added when there is none.
		if ((name != null) && (name.length() > 0)) {
			if (getStartElement() != null) {
				setStartElement(EVENT_FACTORY.createStartElement(
						new QName(name), getStartElement().getAttributes(),
						getStartElement().getNamespaces()));
			}
			else {
				setStartElement(EVENT_FACTORY.createStartElement(new QName(
						name), null, null));
			}

			if (getCharacters() == null) {
				setCharacters(EVENT_FACTORY.createCharacters(""));
			}

			if (getEndElement() != null) {
				setEndElement(EVENT_FACTORY.createEndElement(new QName(name),
						getEndElement().getNamespaces()));
			}
			else {
				setEndElement(EVENT_FACTORY
						.createEndElement(new QName(name), null));
			}
		}
	}

	@Override
	public XMLAttribute getAttribute(String attributeName) {
		// Needs a start event. The lookup uses a QName without a namespace URI, so an attribute in
		// a namespace is not found by its local name.
		Attribute attribute = getStartElement().getAttributeByName(
				new QName(attributeName));

		if (attribute != null) {
			return XMLFactory.createXMLAttribute(this, attribute);
		}
		else {
			return null;
		}
	}

	@Override
	public XMLElement setAttribute(String attributeName, String attributeValue) {
		// A new attribute is appended after the existing ones by rebuilding the start event. For
		// an existing one the wrapper's value is set and the wrapper is handed to
		// setAttribute(XMLAttribute), which rebuilds the start event from the current attributes
		// plus that one.
		XMLAttribute attribute = getAttribute(attributeName);

		if (attribute == null) {
			List<Attribute> attributes = new ArrayList<Attribute>();

			Iterator<Attribute> attributesIter = getStartElement()
					.getAttributes();
			while (attributesIter.hasNext()) {
				attributes.add(attributesIter.next());
			}

			attributes.add(EVENT_FACTORY.createAttribute(attributeName,
					attributeValue));
			setStartElement(EVENT_FACTORY.createStartElement(getStartElement()
					.getName(), attributes.iterator(), getStartElement()
					.getNamespaces()));
		}
		else {
			attribute.setValue(attributeValue);
			setAttribute(attribute);
		}

		return this;
	}

	@Override
	public XMLElement setAttribute(XMLAttribute attribute) {

		// Copies the current attributes, appends the given attribute's StAX object and rebuilds
		// the start event; no attribute with the same name is taken out first. The wrapper's
		// getAttribute must return a StAX Attribute.
		Iterator<Attribute> originalAttributes = getStartElement()
				.getAttributes();
		List<Attribute> attributes = new ArrayList<Attribute>();
		while (originalAttributes.hasNext()) {
			attributes.add(originalAttributes.next());
		}
		attributes.add((Attribute) attribute.getAttribute());
		setStartElement(EVENT_FACTORY.createStartElement(getStartElement()
				.getName(), attributes.iterator(), getStartElement()
				.getNamespaces()));

		return this;
	}

	@Override
	public boolean removeAttribute(XMLAttribute attribute) {
		// Returns false for null, for an element without attributes, or when nothing matched.
		if (attribute == null) {
			return false;
		}

		boolean success;
		Iterator<Attribute> attributes = getStartElement().getAttributes();

		if (attributes.hasNext()) {
			List<Attribute> xmlAttributes = new ArrayList<Attribute>();
			while (attributes.hasNext()) {
				xmlAttributes.add(attributes.next());
			}

			// The assignment records whether List.remove found an equal StAX attribute; the start
			// event is rebuilt only then.
			if (success = xmlAttributes.remove(attribute.getAttribute())) {
				setStartElement(EVENT_FACTORY.createStartElement(
						getStartElement().getName(), xmlAttributes.iterator(),
						getStartElement().getNamespaces()));
			}

			return success;
		}
		else {
			return false;
		}
	}

	@Override
	public List<XMLAttribute> getAttributes() {
		// Always returns a list, empty when there are no attributes; each entry wraps one StAX
		// attribute together with this element. Needs a start event.
		List<XMLAttribute> attributes = null;

		Iterator<Attribute> attributesIter = getStartElement().getAttributes();

		if (attributesIter.hasNext()) {
			while (attributesIter.hasNext()) {
				if (attributes == null) {
					/*
					 * Don't want to create the list unless there's actually
					 * stuff to put in it
					 */
					attributes = new ArrayList<XMLAttribute>();
				}

				Attribute staxAttribute = attributesIter.next();
				attributes.add(XMLFactory.createXMLAttribute(this,
						staxAttribute));
			}
		}
		else {
			attributes = new ArrayList<XMLAttribute>();
		}

		return attributes;
	}

	@Override
	public String getAttributeValue(String attributeName) {
		Attribute attribute = getStartElement().getAttributeByName(
				new QName(attributeName));

		if (attribute == null) {
			return null;
		}
		else {
			return attribute.getValue();
		}
	}

	@Override
	public boolean getAttributeValueAsBoolean(String attributeName)
			throws XMLException {
		// A missing attribute passes null to XMLUtils.getBooleanValue, which decides the result or
		// the error.
		return XMLUtils.getBooleanValue(getAttributeValue(attributeName));
	}

	@Override
	public void addChild(XMLElement element) {
		// Sets the parent and appends; there is no duplicate check and the element is not removed
		// from an earlier parent's list, so a moved element needs detach first.
		if (children == null) {
			children = new ArrayList<XMLElement>();
		}

		element.setParent(this);
		children.add(element);
	}

	@Override
	public XMLElement getChild(String localName) {
		// Returns the first child whose start-event local name equals localName, or null.
		if ((children == null) || (children.iterator() == null)) {
			return null;
		}
		else {
			XMLElement child;
			Iterator<XMLElement> childrenIter = children.iterator();
			StartElement childStartElement;
			QName qName;
			String localPart;

			while (childrenIter.hasNext()) {
				child = childrenIter.next();
				// The search ends with null at the first child that is not an XMLStAXElement, even
				// if a later child would match.
				if (child instanceof XMLStAXElement == false) {
					return null;
				}

				childStartElement = ((XMLStAXElement) child).getStartElement();

				if (childStartElement != null) {
					qName = childStartElement.getName();

					if (qName != null) {
						localPart = qName.getLocalPart();

						if ((localPart != null)
								&& (localPart.equals(localName))) {
							return child;
						}
					}
				}
			}

			return null;
		}

	}

	@Override
	public boolean removeChild(String name) {
		// Removes only the first match, comparing against the end-event name from getName rather
		// than the start event used by getChild. The removed child keeps its parent link.
		if ((children == null) || (children.size() == 0)) {
			return false;
		}

		XMLElement child;

		for (int i = 0; i < children.size(); i++) {
			child = children.get(i);

			if ((child.getName() != null) && (child.getName().equals(name))) {
				return children.remove(i) != null;
			}
		}

		return false;
	}

	@Override
	public boolean removeChild(XMLElement child) {
		// List.remove uses equals, which compares content here, so the first child equal to the
		// argument is removed even when it is a different object.
		if ((children == null) || (children.size() == 0)) {
			return false;
		}

		return children.remove(child);
	}

	@Override
	public List<XMLElement> getChildren() {
		// Returns the live list, so changes made through it bypass addChild and leave parent links
		// alone.
		if (children == null) {
			children = new ArrayList<XMLElement>();
		}

		return children;
	}

	/**
	 * Returns a list of sub child elements that match a certain name. Obviously
	 * if only one child can have that name, the list will only contain one
	 * object. The list will be empty and not null if no child objects are found
	 * with the matching criteria.
	 * 
	 * @param localName
	 * @return A List of XMLElement objects - empty if no children, or null
	 *         signifies an error
	 */
	@Override
	public List<XMLElement> getChildren(String localName) {
		if ((children == null) || (children.iterator() == null)) {
			return new ArrayList<XMLElement>();
		}
		else {
			List<XMLElement> matchingChildren = new ArrayList<XMLElement>();
			XMLElement child;
			Iterator<XMLElement> childrenIter = children.iterator();
			StartElement childStartElement;
			QName qName;
			String localPart;

			while (childrenIter.hasNext()) {
				child = childrenIter.next();
				if (child instanceof XMLStAXElement == false) {
					return null;
				}

				childStartElement = ((XMLStAXElement) child).getStartElement();

				if (childStartElement != null) {
					qName = childStartElement.getName();

					if (qName != null) {
						localPart = qName.getLocalPart();

						if ((localPart != null)
								&& (localPart.equals(localName))) {
							matchingChildren.add(child);
						}
					}
				}
			}

			return matchingChildren;
		}
	}

	@Override
	public void setChildren(List<XMLElement> children) {
		// The list must not be null. It becomes the child list itself, not a copy, and every
		// entry's parent is pointed here.
		for (XMLElement child : children) {
			child.setParent(this);
		}

		this.children = children;
	}

	@Override
	public boolean removeChildren(String name) {
		if ((children == null) || (children.size() == 0)) {
			return false;
		}

		XMLElement child;
		boolean successful = false;

		// Example: children named [a, b, b, c] and name b; the b at index 1 is removed, i steps
		// back so index 1 is read again and the second b goes too, leaving [a, c]. Removed
		// children keep their parent links.
		for (int i = 0; i < children.size(); i++) {
			child = children.get(i);

			if ((child.getName() != null) && (child.getName().equals(name))) {
				children.remove(i);
				successful = true;

				// Need to cursor back one, otherwise we'll skip one when we
				// start at the top of the for loop
				i--;
			}
		}

		return successful;
	}

	@Override
	public String getText() {
		// Never null: a missing characters event or null data both give an empty string.
		if (getCharacters() == null) {
			return "";
		}
		else {
			return getCharacters().getData() != null ? getCharacters()
					.getData() : "";
		}
	}

	@Override
	public void setText(String text) {
		// Null or empty text is ignored, so setText cannot clear existing text.
		if ((text != null) && (text.length() > 0)) {
			setCharacters(EVENT_FACTORY.createCharacters(text));
		}
	}

	@Override
	public void appendText(String text) {
		// Builds a new characters event from the current text plus the chunk. A null chunk is
		// appended as the string null by Java string concatenation.
		setCharacters(EVENT_FACTORY.createCharacters(getText() + text));
	}

	@Override
	public XMLElement detach() {
		// With no parent this does nothing; returns this for chaining.
		if (getParent() != null) {
			// The child is found by identity, since equals compares content.
			Iterator<XMLElement> siblings = getParent().getChildren().iterator();
			while (siblings.hasNext()) {
				if (siblings.next() == this) {
					siblings.remove();
					break;
				}
			}
			setParent(null);
		}

		return this;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires exactly the same class. The events are compared by their toString text, then
		// namespaces, children (recursively through this method), properties and additional
		// declarations. A part is compared only when both sides have it, and lists and maps only
		// when both are non-empty, so a missing or empty part on either side is skipped.
		// getChildren creates an empty child list on either side that had none.
		if (obj == null) {
			return false;
		}

		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (obj instanceof XMLStAXElement) {
			XMLStAXElement objElement = (XMLStAXElement) obj;

			if ((objElement.getStartElement() != null)
					&& (getStartElement() != null)) {
				if (!objElement.getStartElement().toString()
						.equals(getStartElement().toString())) {
					return false;
				}
			}

			if ((objElement.getCharacters() != null)
					&& (getCharacters() != null)) {
				if (!objElement.getCharacters().toString()
						.equals(getCharacters().toString())) {
					return false;
				}
			}

			if ((objElement.getEndElement() != null)
					&& (getEndElement() != null)) {
				if (!objElement.getEndElement().toString()
						.equals(getEndElement().toString())) {
					return false;
				}
			}

			if ((objElement.getNamespaces() != null)
					&& (getNamespaces() != null)) {
				if ((objElement.getNamespaces().size() > 0)
						&& (getNamespaces().size() > 0)) {
					if (!getNamespaces().equals(objElement.getNamespaces())) {
						return false;
					}
				}
			}

			if ((objElement.getChildren() != null) && (getChildren() != null)) {
				if ((objElement.getChildren().size() > 0)
						&& (getChildren().size() > 0)) {
					if (!objElement.getChildren().equals(getChildren())) {
						return false;
					}
				}
			}

			if ((objElement.getProperties() != null)
					&& (getProperties() != null)) {
				if ((objElement.getProperties().size() > 0)
						&& (getProperties().size() > 0)) {
					if (!getProperties().equals(objElement.getProperties())) {
						return false;
					}
				}
			}

			if ((objElement.getAdditionalNamespaceDeclarations() != null)
					&& (getAdditionalNamespaceDeclarations() != null)) {
				if ((objElement.getAdditionalNamespaceDeclarations().size() > 0)
						&& (getAdditionalNamespaceDeclarations().size() > 0)) {
					if (!getAdditionalNamespaceDeclarations().equals(
							objElement.getAdditionalNamespaceDeclarations())) {
						return false;
					}
				}
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Multiplies by 31 and adds each part's hash: the event texts, namespaces, then each
		// child's parts folded in directly, then additional declarations and properties. A child's
		// own child list goes through List.hashCode, which calls this method on the grandchildren.
		// Every child must be an XMLStAXElement or the cast fails.
		final int prime = 31;
		int result = 1;

		result = prime * result
				+ ((getStartElement() == null) ? 0 : getStartElement()
						.toString().hashCode());
		result = prime
				* result
				+ ((getCharacters() == null) ? 0 : getCharacters().toString()
						.hashCode());
		result = prime
				* result
				+ ((getEndElement() == null) ? 0 : getEndElement().toString()
						.hashCode());
		result = prime * result
				+ ((getNamespaces() == null) ? 0 : getNamespaces().hashCode());

		if ((getChildren() != null) && (getChildren().size() > 0)) {
			Iterator<XMLElement> childrenIter = getChildren().iterator();
			XMLStAXElement child;

			while (childrenIter.hasNext()) {
				child = (XMLStAXElement) childrenIter.next();
				result = prime
						* result
						+ ((child.getStartElement() == null) ? 0 : child
								.getStartElement().toString().hashCode());
				result = prime
						* result
						+ ((child.getCharacters() == null) ? 0 : child
								.getCharacters().toString().hashCode());
				result = prime
						* result
						+ ((child.getEndElement() == null) ? 0 : child
								.getEndElement().toString().hashCode());
				result = prime
						* result
						+ ((child.getNamespaces() == null) ? 0 : child
								.getNamespaces().hashCode());
				result = prime
						* result
						+ ((child.getChildren() == null) ? 0 : child
								.getChildren().hashCode());
				result = prime
						* result
						+ ((child.getAdditionalNamespaceDeclarations() == null) ? 0
								: child.getAdditionalNamespaceDeclarations()
										.hashCode());
				result = prime
						* result
						+ ((child.getProperties() == null) ? 0 : child
								.getProperties().hashCode());
			}
		}

		result = prime
				* result
				+ ((getAdditionalNamespaceDeclarations() == null) ? 0
						: getAdditionalNamespaceDeclarations().hashCode());

		result = prime * result
				+ ((getProperties() == null) ? 0 : getProperties().hashCode());

		return result;
	}

	@Override
	public XMLElement clone() {
		try {
			// Depends on super.clone succeeding; a CloneNotSupportedException becomes a
			// RuntimeException carrying its text.
			XMLStAXElement clone = (XMLStAXElement) super.clone();

			if (this.properties != null) {
				clone.properties = new HashMap<String, Object>(this.properties);
			}

			if (this.parent != null) {
				// The parent becomes whatever XMLFactory.createXMLElement builds from it.
				clone.parent = XMLFactory.createXMLElement(this.parent);
			}

			if (this.additionalNamespaces != null) {
				clone.additionalNamespaces = new ArrayList<XMLNamespace>(
						this.additionalNamespaces);
			}

			// Events are rebuilt from their parts, so the clone's events are new objects.
			if (this.startElement != null) {
				clone.startElement = EVENT_FACTORY.createStartElement(
						this.startElement.getName(),
						this.startElement.getAttributes(),
						this.startElement.getNamespaces());
			}

			if (this.endElement != null) {
				clone.endElement = EVENT_FACTORY.createEndElement(
						this.endElement.getName(),
						this.endElement.getNamespaces());
			}

			if (this.characters != null) {
				clone.characters = EVENT_FACTORY.createCharacters(this.characters.getData());
			}

			if (this.children != null) {
				// A new list holding the same child objects, whose parent links still point at the
				// original.
				clone.children = new ArrayList<XMLElement>(this.children);
			}

			return clone;
		}
		catch (CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse.toString());
		}
	}

	@Override
	public String toString() {
		// Example: name Foo with namespace URI urn:x gives [Element: <Foo [Namespace: urn:x]/>].
		// Without an end event the name prints as null, and an empty or missing URI is left out.
		StringBuilder builder = new StringBuilder(64);

		builder.append("[Element: <").append(getName());

		XMLNamespace elementNamespace = getNamespace();
		String nsuri;

		if ((elementNamespace != null)
				&& ((nsuri = elementNamespace.getUri()) != null)
				&& (!nsuri.equals(""))) {
			builder.append(" [Namespace: ").append(nsuri).append("]");
		}

		builder.append("/>]");

		return builder.toString();
	}
}
