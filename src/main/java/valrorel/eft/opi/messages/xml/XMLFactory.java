package valrorel.eft.opi.messages.xml;

import valrorel.eft.opi.messages.xml.stax.XMLStAXAttribute;
import valrorel.eft.opi.messages.xml.stax.XMLStAXElement;
import valrorel.eft.opi.messages.xml.stax.XMLStAXNamespace;
import valrorel.eft.opi.messages.xml.stax.XMLStAXOutputter;

/**
 * A facade style factory to provide factory methods for constructing XML elements,
 * attributes, and the like.
 * <p/>
 */
public class XMLFactory
{
    /**
     * Only STAX exists, so every factory method below falls to its default branch and always
     * returns a StAX-backed object.
     */
    private enum XMLProcessorType
    {
        STAX
    }

    private static final XMLProcessorType XML_PROCESSOR_TYPE;
    static
    {
        // The property is read once, when the class loads, so changing it later has no effect. If
        // it is absent, STAX is used.
        String xmlProcessorType = System.getProperty( "eftlink.xmlprocessor", XMLProcessorType.STAX.name().toUpperCase() );
        // Upper-casing the value makes the match case-insensitive, so "stax" also selects STAX.
        switch ( xmlProcessorType.toUpperCase() )
        {
            case "STAX":
            // Any unrecognised value also selects STAX rather than failing. Every path must assign
            // the final field, and the default branch guarantees that.
            default:
                XML_PROCESSOR_TYPE = XMLProcessorType.STAX;
                break;
        }
    }

    /**
     * Holds only static factory methods and is never instantiated.
     */
    private XMLFactory()
    {
    }

    /**
     * Creates an XML namespace using the appropriate engine's namespace implementation of
     * {@link XMLNamespace} with no prefix.
     *
     * @param namespaceUri the namespace URI of the namespace being set
     * @return the {@link XMLNamespace} created
     */
    public static XMLNamespace createXMLNamespace( final String namespaceUri )
    {
        // Each method switches on the processor type on its own, so a new type needs a case added
        // in every one of them.
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXNamespace( namespaceUri );
        }
    }

    /**
     * Creates an XML namespace using the appropriate engine's namespace implementation of
     * {@link XMLNamespace} with a prefix specified.
     *
     * @param prefix the prefix to use for the namespace
     * @param namespaceUri the namespace URI of the namespace being set
     * @return the {@link XMLNamespace} created
     */
    public static XMLNamespace createXMLNamespace( final String prefix, final String namespaceUri )
    {
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXNamespace( prefix , namespaceUri );
        }
    }

    /**
     * Creates an XML namespace using the appropriate engine's namespace implementation of
     * {@link XMLNamespace}.
     *
     * @param namespace the namespace object to wrap round
     * @return the {@link XMLNamespace} created
     */
    public static XMLNamespace createXMLNamespace( final Object namespace )
    {
        // The overload is chosen by the argument's static type. An XMLElement or String held in an
        // Object variable comes here, not to the typed overloads.
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXNamespace( namespace );
        }
    }

    /**
     * Creates an XML element using the appropriate engine's namespace implementation of {@link XMLElement}
     * using no constructor args.
     *
     * @return the {@link XMLElement} created
     */
    public static XMLElement createXMLElement()
    {
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXElement();
        }
    }

    /**
     * Creates an XML element using the appropriate engine's namespace implementation of {@link XMLElement}
     * using the element name passed in.
     *
     * @param elementName the name of the element to create
     * @return the {@link XMLElement} created
     */
    public static XMLElement createXMLElement( final String elementName )
    {
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXElement( elementName );
        }
    }

    /**
     * Creates an XML element using the appropriate engine's namespace implementation of {@link XMLElement}
     * copying all of the properties from the element passed in including attributes, namespaces, etc.
     *
     * @param element the {@link XMLElement} to clone
     * @return the {@link XMLElement} created
     */
    public static XMLElement createXMLElement( final XMLElement element )
    {
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXElement( element );
        }
    }

    /**
     * Creates an XML element using the appropriate engine's namespace implementation of {@link XMLElement}
     * using object passed in.
     *
     * @param element the element to create
     * @return the {@link XMLElement} created
     */
    public static XMLElement createXMLElement( final Object element ) throws XMLException
    {
        // The overload is chosen by the argument's static type. An XMLElement held in an Object
        // variable comes here instead of the copying overload above.
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXElement( element );
        }
    }

    /**
     * Creates an XML attribute using the appropriate engine's namespace implementation of
     * {@link XMLAttribute} populating the attribute name and value.
     *
     * @param parent the parent {@link XMLElement} the attribute will belong to
     * @param name the name of the attribute
     * @param value the value of the attribute
     * @return the {@link XMLAttribute} created
     */
    public static XMLAttribute createXMLAttribute( final XMLElement parent, final String name, final String value )
    {
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXAttribute( parent, name, value );
        }
    }

    /**
     * Creates an XML attribute using the appropriate engine's namespace implementation of
     * {@link XMLAttribute} populating the attribute name and value.
     *
     * @param parent the parent {@link XMLElement} the attribute will belong to
     * @param attribute the object that will fill in the details of an attribute
     * @return the {@link XMLAttribute} created
     */
    public static XMLAttribute createXMLAttribute( final XMLElement parent, final Object attribute )
    {
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXAttribute( parent, attribute );
        }
    }

    /**
     * Creates an XML attribute using the appropriate engine's namespace implementation of
     * {@link XMLAttribute} populating the attribute name and value.
     *
     * @param name the name of the attribute
     * @param value the value of the attribute
     * @return the {@link XMLAttribute} created
     */
    public static XMLAttribute createXMLAttribute( final String name, final String value )
    {
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXAttribute( name, value );
        }
    }

    /**
     * Creates an XML outputter using the appropriate engine's namespace implementation of
     * {@link XMLOutputter}.
     *
     * @return the {@link XMLOutputter} created
     */
    public static XMLOutputter createXMLOutputter()
    {
        switch ( XML_PROCESSOR_TYPE )
        {
            default:
                return new XMLStAXOutputter();
        }
    }
}
