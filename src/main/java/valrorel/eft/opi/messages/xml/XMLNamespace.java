package valrorel.eft.opi.messages.xml;

/**
 * The Interface XMLNamespace. Represents an XML namespace.
 */
public interface XMLNamespace extends Cloneable
{
    /**
     * Gets the namespace contained by the object.
     *
     * @return the underlying namespace object that this class maps to
     */
    Object getNamespace();

    /**
     * Sets the underlying namespace contained by the object, usually an engine specific object on construction.
     *
     * @param namespace the namespace to set
     */
    void setNamespace( Object namespace );

    /**
     * Gets the namespace prefix.
     *
     * @return the namespace prefix
     */
    String getPrefix();

    /**
     * Sets the namespace prefix.
     *
     * @param prefix the new namespace prefix
     */
    void setPrefix( final String prefix );

    /**
     * Gets the namespace URI.
     *
     * @return the namespace URI
     */
    String getUri();

    /**
     * Sets the namespace URI.
     *
     * @param uri the namespace URI
     */
    void setUri( final String uri );

    /**
     * @see java.lang.Object#equals(Object obj)
     */
    @Override
    boolean equals( final Object obj );

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    int hashCode();

    /**
     * @see java.lang.Object#clone()
     */
    XMLNamespace clone();
}
