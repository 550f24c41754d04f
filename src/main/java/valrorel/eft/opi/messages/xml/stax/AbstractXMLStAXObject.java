package valrorel.eft.opi.messages.xml.stax;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;

/**
 * Super class for concreted XMLStAX objects that sets up the input and output factories ready for use in processing XML using the
 * StAX API.
 */
public abstract class AbstractXMLStAXObject
{
    /**
     * These factories are shared by every subclass. The properties set below apply to all parsing
     * done through INPUT_FACTORY.
     */
    protected final static XMLInputFactory INPUT_FACTORY = XMLInputFactory.newInstance();
    protected final static XMLEventFactory EVENT_FACTORY;

    static
    {
        //disable DTD and external entity processing, and coalesce adjacent character data
        INPUT_FACTORY.setProperty( XMLInputFactory.SUPPORT_DTD, false );
        INPUT_FACTORY.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
        INPUT_FACTORY.setProperty( XMLInputFactory.IS_COALESCING, true );
        EVENT_FACTORY = XMLEventFactory.newInstance();
    }
}
