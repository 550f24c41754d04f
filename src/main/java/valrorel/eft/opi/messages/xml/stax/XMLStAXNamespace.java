package valrorel.eft.opi.messages.xml.stax;

import javax.xml.stream.events.Namespace;

import valrorel.eft.opi.messages.xml.XMLNamespace;

/**
 * Class <strong>XMLStAXNamespace</strong> models namespaces for use with XML libraries that implement
 * the StAX (Streaming API for XML (JSR 173)) API.
 */
public class XMLStAXNamespace extends AbstractXMLStAXObject implements XMLNamespace {

	/**
	 * Namespace for the StAX library encapsulated by this wrapper
	 */
	private Namespace namespace;

	/**
	 * Create a new XMLStAXNamespace wrapper for a new Namespace with the given URI
	 *
	 * @param namespaceUri
	 *            of type String
	 */
	public XMLStAXNamespace(final String namespaceUri) {
		// Without a prefix, the StAX event factory builds a default namespace declaration, so
		// getPrefix answers the empty string.
		this.namespace = EVENT_FACTORY.createNamespace(namespaceUri);
	}

	/**
	 * Create a new XMLStAXNamespace wrapper for a new Namespace with the given prefix and URI
	 *
	 * @param prefix
	 *            of type String
	 * @param namespaceUri
	 *            of type String
	 */
	public XMLStAXNamespace(final String prefix, final String namespaceUri) {
		this.namespace = EVENT_FACTORY.createNamespace(prefix, namespaceUri);
	}

	/**
	 * Create a new XMLStAXNamespace wrapper for given Namespace, passed as generic Object
	 *
	 * @param namespace
	 *            of type Object
	 */
	public XMLStAXNamespace(final Object namespace) {
		// Any other argument, null included, leaves the wrapped namespace null, and the getters
		// then answer "".
		if (namespace instanceof Namespace) {
			this.namespace = (Namespace) namespace;
		}
	}

	/**
	 * Get the StAX Namespace encapsulated by this wrapper
	 *
	 * @return Object
	 */
	@Override
	public Object getNamespace() {
		return this.namespace;
	}

	/**
	 * Set the Namespace encapsulated by this wrapper to Namespace passed as generic Object
	 *
	 * @param namespace
	 *            of type Object
	 */
	@Override
	public void setNamespace(final Object namespace) {
		// Values that are not a StAX Namespace are ignored, so null cannot clear the wrapped
		// namespace.
		if (namespace instanceof Namespace) {
			this.namespace = (Namespace) namespace;
		}
	}

	/**
	 * Answer the prefix for this namespace if one exists
	 *
	 * @return String
	 */
	@Override
	public String getPrefix() {
		if (this.namespace != null) {
			return this.namespace.getPrefix();
		} else {
			return "";
		}
	}

	/**
	 * Given a prefix, set the prefix on the encapsulated namespace if it exists, otherwise create it, setting the supplied
	 * prefix in the process.
	 *
	 * @param prefix
	 *            of type String
	 */
	@Override
	public void setPrefix(final String prefix) {

		// A StAX Namespace cannot be changed, so the prefix is applied by building a new one that
		// keeps the current URI.
		if ((this.namespace != null) && (this.namespace.getNamespaceURI() != null)) {
			this.namespace = EVENT_FACTORY.createNamespace(prefix, this.namespace.getNamespaceURI());
		} else if (this.namespace == null) {
			// With nothing wrapped yet, the new namespace starts with an empty URI.
			this.namespace = EVENT_FACTORY.createNamespace(prefix, "");
		}
	}

	/**
	 * Answer the URI for this namespace
	 *
	 * @return String
	 */
	@Override
	public String getUri() {
		if (this.namespace != null) {
			return this.namespace.getNamespaceURI();
		} else {
			return "";
		}
	}

	/**
	 * Set the URI for this namespace. Note that if the encapsulated namespace is null, a new one is created with the given URI.
	 * If the encapsulated namespace is not null, a new one is created with same prefix as this one but with the new supplied URI.
	 *
	 * @param uri
	 *            of type String
	 */
	@Override
	public void setUri(final String uri) {
		if ((this.namespace != null) && (this.namespace.getPrefix() != null)) {
			// As in setPrefix, a replacement namespace is built that keeps the current prefix.
			this.namespace = EVENT_FACTORY.createNamespace(this.namespace.getPrefix(), uri);
		} else if (this.namespace == null) {
			this.namespace = EVENT_FACTORY.createNamespace(uri);
		}
	}

	/**
	 * Pairwise equality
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
		if (obj instanceof XMLStAXNamespace) {
			final XMLStAXNamespace objNamespace = (XMLStAXNamespace) obj;

			// Only the other instance's non-null prefix and URI are compared.
			if ((objNamespace.getPrefix() != null) && (!objNamespace.getPrefix().equals(getPrefix()))) {
				return false;
			}
			if ((objNamespace.getUri() != null) && (!objNamespace.getUri().equals(getUri()))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Get hashCode for this instance
	 *
	 * @return int
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With nothing wrapped, both parts hash "" to 0, giving 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((getPrefix() == null) ? 0 : getPrefix().hashCode());
		result = prime * result + ((getUri() == null) ? 0 : getUri().hashCode());
		return result;
	}

	/**
	 * Clone this instance, giving the clone a new Namespace with the same prefix and URI
	 *
	 * @return XMLNamespace
	 */
	@Override
	public XMLNamespace clone() {
		try {
			final XMLNamespace clone = (XMLNamespace) super.clone();
			// super.clone shares the field reference, so the clone gets its own Namespace. With
			// nothing wrapped, the clone keeps a null namespace as well.
			if (this.namespace != null) {
				clone.setNamespace(EVENT_FACTORY.createNamespace(this.namespace.getPrefix(), this.namespace.getNamespaceURI()));
			}
			return clone;
		} catch (final CloneNotSupportedException cnse) {
			// Callers get null instead of an exception when cloning is refused.
			return null;
		}
	}

	/**
	 * Answer String representation of this object
	 *
	 * @return String
	 */
	@Override
	public String toString() {
		return "[Namespace: prefix \"" + getPrefix() + "\" is mapped to URI \"" + getUri() + "\"]";
	}
}
