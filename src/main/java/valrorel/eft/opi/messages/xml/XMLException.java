package valrorel.eft.opi.messages.xml;

/**
 * Thrown when XML cannot be built, read or converted by the XML API.
 */
public class XMLException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XMLException( final String message )
    {
        super( message );
    }

    public XMLException( final Throwable cause )
    {
        super( cause );
    }
}
