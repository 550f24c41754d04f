package valrorel.eft.opi.messages.xml;

/**
 * The Interface XMLAttribute. Represents an XML attribute.
 */
public interface XMLAttribute extends Cloneable
{
    /**
     * Gets the parent element of the attribute.
     *
     * @return the {@link XMLElement} parent element
     */
    XMLElement getParent();

    /**
     * Sets the parent element of the attribute.
     *
     * @param parent {@link XMLElement} the parent element
     */
    void setParent( XMLElement parent );

    /**
     * Gets the underlying attribute that is backing the XML object.
     *
     * @return the raw underlying attribute
     */
    Object getAttribute();

    /**
     * Sets the underlying attribute, usually done when creating the object for the first time. Once set
     * this should rarely change.
     *
     * @param attribute the raw underlying attribute to set
     */
    void setAttribute( Object attribute );

    /**
     * Gets the name of the XML attribute.
     *
     * @return the name of the attribute
     */
    String getName();

    /**
     * Sets the name of the XML attribute.
     *
     * @param name the name of the attribute
     */
    void setName( String name );

    /**
     * Gets the attribute's value.
     *
     * @return the attribute's value
     */
    String getValue();

    /**
     * Sets the attribute's value.
     *
     * @param value the attribute's new value
     */
    void setValue( String value );

    /**
     * Gets the boolean value of the attribute by interpreting the contents of the attribute value. It is
     * expected that the attribute's value is one of the following (case-insensitive):<br/>
     * 0 or 1<br/>
     * false or true<br/>
     * yes or no<br/>
     * on or off<br/>
     *
     * @return the boolean value
     * @throws XMLException if the attribute's value could not be converted to boolean
     */
    boolean getValueAsBoolean() throws XMLException;

    /**
     * Gets the integer value of the attribute by taking the contents of the attribute value. It is expected
     * that the attribute's value can be converted to integer.
     *
     * @return the integer value
     * @throws XMLException if the attribute's value could not be converted to integer
     */
    int getValueAsInt() throws XMLException;

    /**
     * Detaches the attribute from the parent removing the link between the two. This method differs
     * slightly from {@link XMLElement#removeAttribute(XMLAttribute)} in that the method calls
     * <code>removeAttribute</code> on this objects parent.
     *
     * @return the {@link XMLAttribute} object detached from the parent
     */
    XMLAttribute detach();

    /**
     * @see java.lang.Object#equals(Object obj)
     */
    @Override
    boolean equals( Object obj );

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    int hashCode();

    /**
     * @see java.lang.Object#clone()
     */
    XMLAttribute clone();
}
