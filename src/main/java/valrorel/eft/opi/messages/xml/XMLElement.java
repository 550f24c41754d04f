package valrorel.eft.opi.messages.xml;

import java.util.List;
import java.util.Map;

/**
 * The Interface XMLElement. Represents an XML element/tag.
 */
public interface XMLElement extends Cloneable
{
    /**
     * Gets the namespaces for the element.
     *
     * @return the {@link List} of {@link XMLNamespace}s for the element
     */
    List<XMLNamespace> getNamespaces();

    /**
     * Gets the namespace for the element.
     *
     * @return the {@link XMLNamespace} containing the namespace associated with the element
     */
    XMLNamespace getNamespace();

    /**
     * Sets the namespace for the element.
     *
     * @param namespace {@link XMLNamespace} the new element namespace
     * @return this {@link XMLElement} after the method call
     */
    XMLElement setNamespace( XMLNamespace namespace );

    /**
     * Adds the additional namespace (usually a declaration) to the element.
     *
     * @param namespace {@link XMLNamespace} the additional namespace to add
     * @return true if the additional namespace was added, false otherwise
     */
    boolean addAdditionalNamespaceDeclaration( XMLNamespace namespace );

    /**
     * Removes the additional namespace (usually a declaration) from the element.
     *
     * @param namespace {@link XMLNamespace} the additional namespace to remove
     */
    void removeAdditionalNamespaceDeclaration( XMLNamespace namespace );

    /**
     * Sets the complete list of additional namespaces (usually declarations) for the element.
     *
     * @param additionalNamespaceDeclarations {@link List} of {@link XMLNamespace}s for the element
     */
    void setAdditionalNamespaceDeclarations( List<XMLNamespace> additionalNamespaceDeclarations );

    /**
     * Gets the list of additional namespaces (usually declarations) for the element.
     *
     * @return {@link List} of additional {@link XMLNamespace}s for the element
     */
    List<XMLNamespace> getAdditionalNamespaceDeclarations();

    /**
     * Gets the parent element.
     *
     * @return {@link XMLElement} the parent
     */
    XMLElement getParent();

    /**
     * Sets the parent element of the current element being processed
     *
     * @param parent {@link XMLElement} the new parent element
     */
    void setParent( XMLElement parent );

    /**
     * Checks to see if the element has a root element set (other than itself). If it does, it means that
     * the root element can be retrieved using <code>getRootElement()</code>.
     *
     * @return true, if the root element is set, false otherwise
     */
    boolean hasRootElement();

    /**
     * Gets the root element of the document from whichever element is passed in. If a root element already
     * exists (not itself), this will return the set value, otherwise it will attempt to calculate the root
     * element by following the parent hierarchy up to the toplevel parent.
     *
     * @return the {@link XMLElement} root element of the document
     */
    XMLElement getRootElement();

    /**
     * Sets the root element for the current element that is being processed. This needs to be done if the
     * method {@link XMLElement#setParent(XMLElement)} is called. If this is not done, then this would cause
     * orphan elements that are disconnected from the tree.
     *
     * @param rootElement {@link XMLElement} the new root
     */
    void setRootElement( XMLElement rootElement );

    /**
     * Detaches and returns the current element from the root element, essentially cutting it off from the
     * document. This element becomes the new root element. All attached properties and element information
     * will be that of which was originally sent in (i.e. namespace, importantData, etc).
     *
     * @return {@link XMLElement} the current element as the new root element
     */
    XMLElement detachRootElement();

    /**
     * Gets the element name.
     *
     * @return name of the element
     */
    String getName();

    /**
     * Sets the element name.
     *
     * @param name the new name
     */
    void setName( String name );

    /**
     * Gets the text of the particular element.
     *
     * @return the text
     */
    String getText();

    /**
     * Sets the text to be contained in the element.
     *
     * @param text the element's text
     */
    void setText( String text );

    /**
     * Appends the text passed in to the text contained in the element.
     *
     * @param text the element's text
     */
    void appendText( String text );

    /**
     * Sets a property for the element that can be used for specialized processing.
     *
     * @param propertyName the name of the property being set
     * @param value the object value to set
     */
    void setProperty( String propertyName, Object value );

    /**
     * Gets a property from the element being processed.
     *
     * @param propertyName the property name what is being retrieved
     * @return the value of the property
     */
    Object getProperty( String propertyName );

    /**
     * Gets all of the properties.
     *
     * @return the properties
     */
    Map<String, Object> getProperties();

    /**
     * Configures all of the properties.
     *
     * @param properties the properties
     */
    void setProperties( Map<String, Object> properties );

    /**
     * Gets the attributes of the element.
     *
     * @return {@link List} of {@link XMLAttribute}s of the element
     */
    List<XMLAttribute> getAttributes();

    /**
     * Gets an attribute of the element with the corresponding name.
     *
     * @param attributeName the attribute name to search the attribute list for
     * @return {@link XMLAttribute} the attribute on the element that matches the name, if one exists
     */
    XMLAttribute getAttribute( String attributeName );

    /**
     * Sets an attribute on the element by creating the attribute if it does not exist or overwriting an
     * existing one. Sets the parent of the newly constructed attribute to the current element being processed.
     *
     * @param name the attribute name to set
     * @param value the attribute values to set
     * @return {@link XMLElement} the current element being processed for method chaining
     */
    XMLElement setAttribute( String name, String value );

    /**
     * Sets an attribute.
     *
     * @param attribute {@link XMLAttribute} to set
     * @return the current element being processed for method chaining
     */
    XMLElement setAttribute( XMLAttribute attribute );

    /**
     * Removes an attribute.
     *
     * @param attributeToRemove the {@link XMLAttribute} to remove
     * @return true, if the attribute was present on the element and removed, false otherwise
     */
    boolean removeAttribute( XMLAttribute attributeToRemove );

    /**
     * Gets a particular attributes value based on the attribute name. Note, this method is just a shorthand
     * way of doing:<br/>
     * <code>
     * XMLAttribute attr = (XMLAttribute)xmlelementInstance.getAttribute("attr-name");<br/>
     * String value = attr.getValue();<br/>
     * </ocde>
     * <br/>
     * with a null check of the attribute performed to make sure it exists before getting the attribute value.
     *
     * @param attributeName the attribute name
     * @return the attribute's value
     */
    String getAttributeValue( String attributeName );

    /**
     * Gets a particular attributes value as a boolean based on the attribute name. Note, this method is just
     * a shorthand way of doing:<br/>
     * <code>
     * XMLAttribute attr = (XMLAttribute)xmlelementInstance.getAttribute("attr-name");<br/>
     * boolean value = attr.getValueAsBoolean();<br/>
     * </ocde>
     * <br/>
     * with a null check of the attribute performed to make sure it exists before getting the attribute value.
     *
     * @param attributeName the attribute name to find
     * @return the boolean value found in the attribute
     * @throws XMLException if the attribute's value could not be converted to boolean
     */
    boolean getAttributeValueAsBoolean( String attributeName ) throws XMLException;

    /**
     * Adds the child element to this element.
     *
     * @param child {@link XMLElement} child element to add
     */
    void addChild( XMLElement child );

    /**
     * Gets the first child with the given name found in the list of children.
     *
     * @param elementName the element name of the specific child to search the list of children for
     * @return the {@link XMLElement} child of the current element, if it exists, null otherwise
     */
    XMLElement getChild( String elementName );

    /**
     * Removes the first child that matches the element name supplied. NOTE: If more than one element exists
     * with the same name, only the first occurrence of the element with the supplied name will be removed.
     *
     * @param elementName the element name of the child to find
     * @return true, if the child was found and removed, false otherwise
     */
    boolean removeChild( String elementName );

    /**
     * Removes the child that was explicity passed in if and only if the object references match.
     *
     * @param child {@link XMLElement} the child element to remove
     * @return true, if the child was found and removed, false otherwise
     */
    boolean removeChild( XMLElement child );

    /**
     * Gets a list of all of the children of the element.
     *
     * @return {@link XMLElement} list of children of the current element
     */
    List<XMLElement> getChildren();

    /**
     * Gets the children of the current element based upon the element name supplied. If no immediate
     * children of the current element exist with the supplied name, then an empty list is returned.
     *
     * @param elementName the element name of the child/children to retrieve
     * @return {@link List} of {@link XMLElement}s of the all the children that match the name supplied
     */
    List<XMLElement> getChildren( String elementName );

    /**
     * Sets the children of the current element. This will overwrite any previously existing children of the
     * current element if they already exist.
     *
     * @param children {@link XMLElement} list of children to set on the current element
     */
    void setChildren( List<XMLElement> children );

    /**
     * Removes the children with the supplied element name from the current element.
     *
     * @param elementName the element name of the children to remove
     * @return true, if any children were removed, false otherwise
     */
    boolean removeChildren( String elementName );

    /**
     * Detaches the element from the parent removing the link between the two. This method differs from the
     * other elements detach methods (ie., attribute) in that is calls <code>removeChild</code> on its parent
     * using the element object.
     *
     * @return the {@link XMLElement} object that was detached from the parent element
     */
    XMLElement detach();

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
    XMLElement clone();
}
