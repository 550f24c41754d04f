package valrorel.eft.opi.messages.xml.stax;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import valrorel.eft.common.Utils;
import valrorel.eft.opi.messages.xml.XMLAttribute;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.messages.xml.XMLNamespace;
import valrorel.eft.opi.messages.xml.XMLOutputter;

/**
 * Class <strong>XMLStAXOutputter</strong> formats XMLElement instances according to
 * the configuration of this outputter.
 */
public class XMLStAXOutputter implements XMLOutputter {

	/**
	 * Escape Strategy for this outputter
	 */
	private EscapeStrategy escapeStrategy;

	/**
	 * Text Mode for this outputter
	 */
	private TextMode textMode;

	/**
	 * Encoding to use for this outputter
	 */
	private String encoding;

	/**
	 * Indent String for any indenting needed for this outputter
	 */
	private String indent;

	/**
	 * Line Separator for this outputter
	 */
	private String lineSeparator;

	/**
	 * Answer <strong>EscapeStrategy</strong> for this XML Outputter
	 *
	 * Note that this is not supported by this implementation.
	 *
	 * @return EscapeStrategy
	 */
	@Override
	public EscapeStrategy getEscapeStrategy() {
		// This is only stored, compared, hashed and cloned; output never reads it, and escaping is
		// left to the StAX writer.
		return this.escapeStrategy;
	}

	/**
	 * Set <strong>EscapeStrategy</strong> for this XML Outputter
	 *
	 * Note that this is not supported by this implementation.
	 *
	 * @param escapeStrategy
	 *            of type EscapeStrategy
	 */
	@Override
	public void setEscapeStrategy(final EscapeStrategy escapeStrategy) {
		this.escapeStrategy = escapeStrategy;
	}

	/**
	 * Answer <strong>TextMode</strong> for this XML Outputter
	 *
	 * Note that this is not supported by this implementation.
	 *
	 * @return TextMode
	 */
	@Override
	public TextMode getTextMode() {
		return this.textMode;
	}

	/**
	 * Set <strong>TextMode</strong> for this XML Outputter
	 *
	 * Note that this is not supported by this implementation.
	 *
	 * @param textMode
	 *            of type TextMode
	 */
	@Override
	public void setTextMode(final TextMode textMode) {
		this.textMode = textMode;
	}

	/**
	 * Answer <strong>encoding used</strong> for this XML Outputter
	 *
	 * @return String
	 */
	@Override
	public String getEncoding() {
		return this.encoding;
	}

	/**
	 * Set <strong>encoding to use</strong> for this XML Outputter
	 *
	 * @param encoding
	 *            as a String
	 */
	@Override
	public void setEncoding(final String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Set <strong>indent string</strong> for this XML Outputter This String is prepended to each line written to denote
	 * indentation.
	 *
	 * @param indent
	 *            as a String
	 */
	@Override
	public void setIndent(final String indent) {
		this.indent = indent;
	}

	/**
	 * Answer <strong>indent string</strong> for this XML Outputter
	 *
	 * @return String
	 */
	@Override
	public String getIndent() {
		return this.indent;
	}

	/**
	 * Set <strong>line separator</strong> for this XML Outputter
	 *
	 * @param lineSeparator
	 *            as a String
	 */
	@Override
	public void setLineSeparator(final String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	/**
	 * Answer <strong>line separator</strong> for this XML Outputter
	 *
	 * @return String
	 */
	@Override
	public String getLineSeparator() {
		// An unset separator falls back to "\n".
		if (this.lineSeparator == null) {
			return "\n";
		}

		return this.lineSeparator;
	}

	/**
	 * Answer String representation of an XMLElement as formatted by this outputter.
	 *
	 * @param element
	 *            of type XMLElement
	 * @return String
	 */
	@Override
	public String outputString(final XMLElement element) {
		final StringWriter out = new StringWriter();

		try {
			// Any XMLException is dropped, so the result holds whatever was written before the
			// failure, possibly nothing.
			output(element, out);
		} catch (final XMLException e) {
			;
		}

		return out.toString();
	}

	/**
	 * Write contents of given XMLElement using this outputter to the given Writer out
	 *
	 * @param element
	 *            of type XMLElement
	 * @param out
	 *            of type java.io.Writer
	 * @throws XMLException
	 */
	@Override
	public void output(final XMLElement element, final Writer out) throws XMLException {
		XMLStreamWriter writer = null;
		try {
			final XMLOutputFactory factory = XMLOutputFactory.newInstance();
			// A repairing writer declares namespaces for the URIs it is given, so
			// writeStartElement(uri, name) gets a bound prefix or declaration without explicit
			// writeNamespace calls.
			factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);
			writer = factory.createXMLStreamWriter(out);

			// An element with a null or empty name produces no output at all, not even the XML
			// declaration, though the writers are still flushed.
			if ((element.getName() != null) && (element.getName().length() > 0)) {
				// "default" means let the writer choose. Either way only the declaration is
				// affected; the charset of out is set by whoever created it.
				if ((getEncoding() != null) && (!getEncoding().equals("default"))) {
					writer.writeStartDocument(getEncoding(), null);
				} else {
					writer.writeStartDocument();
				}

				if ((element.getNamespace() != null) && (Utils.isNullOrEmpty(element.getNamespace().getPrefix()))
						&& (!Utils.isNullOrEmpty(element.getNamespace().getUri()))) {
					// This binds the root's URI to the default namespace before the first start
					// tag, so an unprefixed root is written without an invented prefix.
					writer.setPrefix("", element.getNamespace().getUri());
				}

				writeElement(element, writer, out); // Now begin actual output
				writer.writeEndDocument();
			}
		} catch (XMLStreamException | IOException e) {
			throw new XMLException(e);
		} finally {
			// Runs on failure too. An exception thrown here replaces one from the try block.
			if (writer != null) {
				try {
					writer.flush();
					// Closing an XMLStreamWriter does not close the underlying Writer, so out
					// stays open for the caller, who owns it; it is only flushed.
					writer.close();
				} catch (final XMLStreamException xse) {
					throw new XMLException(xse);
				}
			}
			if (out != null) {
				try {
					out.flush();
				} catch (final IOException ioe) {
					throw new XMLException(ioe);
				}
			}
		}
	}

	/**
	 * Convenience method for starting element writing with a depth level of zero Note that in this implementation the Writer
	 * is not used
	 *
	 * @param element
	 *            of type XMLElement
	 * @param writer
	 *            of type XMLStreamWriter
	 * @param out
	 *            of type java.io.Writer
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	protected void writeElement(final XMLElement element, final XMLStreamWriter writer, final Writer out) throws IOException,
			XMLStreamException {
		// At depth zero the root gets the leading line separator but no indent.
		writeElement(element, writer, out, 0);
	}

	/**
	 * Given depth and writer and XMLElement instance write out element, including namespaces, attributes and
	 * children Note that in this implementation the Writer is not used
	 *
	 * @param element
	 *            of type XMLElement
	 * @param writer
	 *            of type XMLStreamWriter
	 * @param out
	 *            of type java.io.Writer
	 * @param depth
	 *            of type int
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	protected void writeElement(final XMLElement element, final XMLStreamWriter writer, final Writer out, final int depth)
			throws IOException, XMLStreamException {
		final List<XMLElement> children = element.getChildren();
		// Every element starts on a new line, the root included, right after the declaration. With
		// indent "  " at depth 2 the prefix is "\n    ".
		writer.writeCharacters(getLineSeparator());

		for (int depthLoop = 0; (getIndent() != null) && (depthLoop < depth); depthLoop++) {
			writer.writeCharacters(getIndent());
		}

		// An element with neither text nor children is written self-closing and must not be ended
		// later; see the matching test before writeEndElement. getText must not return null.
		if ((element.getText().length() <= 0) && (children.size() <= 0)) {
			if ((element.getNamespace() != null) && (!Utils.isNullOrEmpty(element.getNamespace().getPrefix()))
					&& (!Utils.isNullOrEmpty(element.getNamespace().getUri()))) {
				writer.writeEmptyElement(element.getNamespace().getPrefix(), element.getName(), element.getNamespace().getUri());
			} else if ((element.getNamespace() != null) && (!Utils.isNullOrEmpty(element.getNamespace().getUri()))) {
				// Only a URI is given here, so the repairing writer chooses the prefix or uses the
				// default binding.
				writer.writeEmptyElement(element.getNamespace().getUri(), element.getName());
			} else {
				writer.writeEmptyElement(element.getName());
			}
		} else if ((element.getNamespace() != null) && (!Utils.isNullOrEmpty(element.getNamespace().getPrefix()))
				&& (!Utils.isNullOrEmpty(element.getNamespace().getUri()))) {
			writer.writeStartElement(element.getNamespace().getPrefix(), element.getName(), element.getNamespace().getUri());
		} else if ((element.getNamespace() != null) && (!Utils.isNullOrEmpty(element.getNamespace().getUri()))) {
			writer.writeStartElement(element.getNamespace().getUri(), element.getName());
		} else {
			writer.writeStartElement(element.getName());
		}

		// Namespace declarations and attributes must come straight after the start tag, before any
		// child or text is written.
		final Iterator<XMLNamespace> additionalNamespacesIter = element.getAdditionalNamespaceDeclarations().iterator();

		while (additionalNamespacesIter.hasNext()) {
			final XMLNamespace additionalNamespace = additionalNamespacesIter.next();
			writer.writeNamespace(additionalNamespace.getPrefix(), additionalNamespace.getUri());
		}

		final Iterator<XMLAttribute> attributesIter = element.getAttributes().iterator();

		while (attributesIter.hasNext()) {
			final XMLAttribute attribute = attributesIter.next();
			// Attributes are written unqualified, without a namespace.
			writer.writeAttribute(attribute.getName(), attribute.getValue());
		}

		final Iterator<XMLElement> childrenIter = children.iterator();

		// Children are written before the element's own text, so any text ends up after the last
		// child.
		while (childrenIter.hasNext()) {
			writeElement(childrenIter.next(), writer, out, depth + 1);
		}

		if (element.getText().length() > 0) {
			writer.writeCharacters(element.getText());
		}

		if (children.size() > 0) {
			// The closing tag of an element with children goes on its own line at the parent's
			// indent, while a text-only element closes on the same line.
			writer.writeCharacters(getLineSeparator());

			for (int depthLoop = 0; (getIndent() != null) && (depthLoop < depth); depthLoop++) {
				writer.writeCharacters(getIndent());
			}
		}

		// This must mirror the empty-element test above, or end tags would pair with the wrong
		// start tags.
		if ((element.getText().length() > 0) || (children.size() > 0)) {
			writer.writeEndElement();
		}

	}

	/**
	 * Is given object equal to this one?
	 *
	 * As the state of this instance is trivial obj1 ==,eq obj2 if both are of the same class and obj2's textMode,
	 * escapeStrategy, indentString and encoding match those of the testing instance, null included.
	 *
	 * @param obj
	 *            of type Object
	 * @return boolean
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj instanceof XMLStAXOutputter) {
			final XMLStAXOutputter objOutputter = (XMLStAXOutputter) obj;

			// Both instances' settings are compared, null included, and the line separator is
			// never compared.
			if (!Objects.equals(objOutputter.getTextMode(), getTextMode())) {
				return false;
			}
			if (!Objects.equals(objOutputter.getEscapeStrategy(), getEscapeStrategy())) {
				return false;
			}
			if (!Objects.equals(objOutputter.getIndent(), getIndent())) {
				return false;
			}
			if (!Objects.equals(objOutputter.getEncoding(), getEncoding())) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getTextMode() == null) ? 0 : getTextMode().hashCode());
		result = prime * result + ((getEscapeStrategy() == null) ? 0 : getEscapeStrategy().hashCode());
		result = prime * result + ((getIndent() == null) ? 0 : getIndent().hashCode());
		result = prime * result + ((getEncoding() == null) ? 0 : getEncoding().hashCode());
		return result;
	}

	/**
	 * Answer deep copy of this instance
	 *
	 * @return XMLOutputter
	 */
	@Override
	public XMLOutputter clone() {
		try {
			// super.clone already copies every field; the assignments below store equal values
			// again.
			final XMLOutputter clone = (XMLOutputter) super.clone();

			if (getTextMode() != null) {
				switch (getTextMode()) {
				case NORMALIZE:
					clone.setTextMode(TextMode.NORMALIZE);
					break;
				case PRESERVE:
					clone.setTextMode(TextMode.PRESERVE);
					break;
				case TRIM:
					clone.setTextMode(TextMode.TRIM);
					break;
				case TRIM_FULL_WHITE:
					clone.setTextMode(TextMode.TRIM_FULL_WHITE);
					break;
				default:
					break;
				}
			}
			if (getEscapeStrategy() != null) {
				switch (getEscapeStrategy()) {
				case NO_ESCAPING:
					clone.setEscapeStrategy(EscapeStrategy.NO_ESCAPING);
					break;
				default:
					break;
				}
			}

			// new String gives the clone distinct string objects with equal contents.
			clone.setIndent(getIndent() == null ? null : new String(getIndent()));
			clone.setLineSeparator(this.lineSeparator);
			clone.setEncoding(getEncoding() == null ? null : new String(getEncoding()));

			return clone;
		} catch (final CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse.getMessage());
		}
	}

	/**
	 * Answer String instance for this object
	 *
	 * @return String
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("XMLOutputter[encoding = ").append(getEncoding()).append(", ").append("indent = '")
				.append(getIndent()).append("', ").append("escapeStrategy = '").append(getEscapeStrategy()).append("', ")
				.append("textMode = '").append(getTextMode() + "']").toString();
	}

}
