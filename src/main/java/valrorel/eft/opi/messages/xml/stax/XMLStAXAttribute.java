package valrorel.eft.opi.messages.xml.stax;

import javax.xml.stream.events.Attribute;

import valrorel.eft.opi.messages.xml.XMLAttribute;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.opi.messages.xml.XMLUtils;

/**
 * The Class XMLStAXAttribute is the StAX implementation of the {@link XMLAttribute} interface.
 */
public class XMLStAXAttribute extends AbstractXMLStAXObject implements XMLAttribute
{
    /** The element that this attribute belongs to. */
    private XMLElement parent;
    /** The underlying attribute. */
    private Attribute attribute;

    /**
     * Constructor used to initialize a new XMLAttribute with the top most element defined as the parent.
     *
     * @param parent the parent {@link XMLElement} that owns the attribute
     * @param name the attribute's local name
     * @param value the value of the attribute
     */
    public XMLStAXAttribute( final XMLElement parent, final String name, final String value )
    {
        this.parent = parent;
        // Creates an unprefixed attribute with no namespace; name is used as the local name.
        this.attribute = EVENT_FACTORY.createAttribute( name, value );
    }

    /**
     * Constructor used to initialize an {@link XMLAttribute} with an existing StAX
     * {@link Attribute} and the top most element defined as the parent.
     *
     * @param parent the parent element that owns the attribute
     * @param attribute the StAX {@link Attribute} wrapped by this class
     */
    public XMLStAXAttribute( final XMLElement parent, final Object attribute )
    {
        this.parent = parent;
        // An argument that is not a StAX Attribute, including null, leaves attribute null. Then
        // getName and getValue return null, and setName and setValue do nothing.
        if ( attribute instanceof Attribute )
        {
            this.attribute = (Attribute) attribute;
        }
    }

    /**
     * Constructor used to initialize a new XMLAttribute with no parent (i.e. top-most attribute).
     *
     * @param name the attribute's local name
     * @param value the value of the attribute
     */
    public XMLStAXAttribute( final String name, final String value )
    {
        this( null, name, value );
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#getParent()
     */
    @Override
    public XMLElement getParent()
    {
        return parent;
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#setParent(valrorel.eft.opi.messages.xml.XMLElement)
     */
    @Override
    public void setParent( final XMLElement parent )
    {
        this.parent = parent;
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#getAttribute()
     */
    @Override
    public Object getAttribute()
    {
        return attribute;
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#setAttribute(java.lang.Object)
     */
    @Override
    public void setAttribute( final Object attribute )
    {
        if ( attribute instanceof Attribute )
        {
            this.attribute = (Attribute) attribute;
        }
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#getName()
     */
    @Override
    public String getName()
    {
        // Only the local part is returned; any prefix or namespace on the name is dropped.
        return ((attribute != null) && (attribute.getName() != null)) ? attribute.getName().getLocalPart() : null;
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#setName(java.lang.String)
     */
    @Override
    public void setName( final String name )
    {
        if ( (attribute != null) && (attribute.getName() != null) )
        {
            // A StAX Attribute cannot be changed, so renaming builds a new one that keeps the
            // value. Any namespace on the old name is lost.
            attribute = EVENT_FACTORY.createAttribute( name, attribute.getValue() );
        }
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#getValue()
     */
    @Override
    public String getValue()
    {
        return ((attribute != null) && (attribute.getName() != null)) ? attribute.getValue() : null;
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#setValue(java.lang.String)
     */
    @Override
    public void setValue( final String value )
    {
        if ( (attribute != null) && (attribute.getName() != null) )
        {
            // The attribute is rebuilt from the local name, so a namespaced name loses its
            // namespace here.
            attribute = EVENT_FACTORY.createAttribute( getName(), value );
        }
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#detach()
     */
    @Override
    public XMLAttribute detach()
    {
        if ( getParent() != null )
        {
            // The parent is needed to remove the attribute, so removal comes before the link is
            // cleared. Without a parent, this is returned unchanged.
            getParent().removeAttribute( this );
            setParent( null );
        }
        return this;
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#getValueAsInt()
     */
    @Override
    public int getValueAsInt() throws XMLException
    {
        // A missing value reaches getIntValue as null and throws XMLException.
        return XMLUtils.getIntValue( getValue() );
    }

    /**
     * @see valrorel.eft.opi.messages.xml.XMLAttribute#getValueAsBoolean()
     */
    @Override
    public boolean getValueAsBoolean() throws XMLException
    {
        return XMLUtils.getBooleanValue( getValue() );
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == null )
        {
            return false;
        }
        else if ( getClass() != obj.getClass() )
        {
            return false;
        }
        else if ( obj == this )
        {
            return true;
        }

        // Parent, name and value are all compared. A null parent, name or value matches only
        // null.
        if ( obj instanceof XMLStAXAttribute )
        {
            final XMLStAXAttribute objAttribute = (XMLStAXAttribute) obj;

            if ( (objAttribute.getParent() == null) ? (getParent() != null) : !objAttribute.getParent().equals( getParent() ) )
            {
                return false;
            }
            else if ( (objAttribute.getName() == null) ? (getName() != null) : !objAttribute.getName().equals( getName() ) )
            {
                return false;
            }
            else if ( (objAttribute.getValue() == null) ? (getValue() != null) : !objAttribute.getValue().equals( getValue() ) )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getParent() == null) ? 0 : getParent().hashCode());
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        result = prime * result + ((getValue() == null) ? 0 : getValue().hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public XMLAttribute clone()
    {
        try
        {
            final XMLAttribute clone = (XMLAttribute) super.clone();
            // The clone gets a new element built from the parent, not the original parent object.
            clone.setParent( XMLFactory.createXMLElement( getParent() ));
            // Requires a wrapped attribute; if attribute is null, this line throws
            // NullPointerException.
            clone.setAttribute( EVENT_FACTORY.createAttribute( attribute.getName(), attribute.getValue() ) );
            return clone;
        }
        catch ( final CloneNotSupportedException cnse )
        {
            // XMLAttribute extends Cloneable, so super.clone() does not throw here.
            throw new RuntimeException( cnse.toString() );
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Produces, for example, [Attribute: id="7"].
        return "[Attribute: " + getName() + "=\"" + getValue() + "\"" + "]";
    }

}
