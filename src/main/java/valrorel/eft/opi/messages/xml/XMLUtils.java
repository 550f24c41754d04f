package valrorel.eft.opi.messages.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class XMLUtils provides helpful methods and constants to be used with the XML API.
 */
public class XMLUtils
{
    private XMLUtils()
    {

    }

    /**
     * Gets the value (such as an attribute value) by evaluating its string value to get its boolean
     * equivalent. It is expected that the value is one of the following (case-insensitive):<br/>
     * 0, off, no, false are converted to false<br/>
     * 1, on, yes, true are converted to true<br/>
     *
     * @param valueToConvert the value to convert to boolean
     * @return the calculated boolean value
     * @throws XMLException if the value could not be converted to boolean
     */
    public static boolean getBooleanValue( final String valueToConvert ) throws XMLException
    {
        if ( valueToConvert == null )
        {
            throw new XMLException( "Could not convert value to boolean, value passed in was null" );
        }

        // Surrounding whitespace is ignored, so " Yes " converts to true.
        final String trimmedValue = valueToConvert.trim();

        // Matching is case-insensitive against exactly these four true and four false tokens.
        if ( trimmedValue.equalsIgnoreCase( "yes" ) || trimmedValue.equalsIgnoreCase( "1" )
                || trimmedValue.equalsIgnoreCase( "on" ) || trimmedValue.equalsIgnoreCase( "true" ) )
        {
            return true;
        }
        else if ( trimmedValue.equalsIgnoreCase( "no" ) || trimmedValue.equalsIgnoreCase( "0" )
                || trimmedValue.equalsIgnoreCase( "off" ) || trimmedValue.equalsIgnoreCase( "false" ) )
        {
            return false;
        }

        // Any other value throws, including "", "2" and "y".
        throw new XMLException( "The value could not be converted to a boolean" );
    }

    /**
     * Gets the value (such as an attribute value) by evaluating its string value to covert it to an integer.
     *
     * @param valueToConvert the value to convert to integer
     * @return the calculated integer value
     * @throws XMLException if the value could not be converted to integer
     */
    public static int getIntValue( final String valueToConvert ) throws XMLException
    {
        if ( valueToConvert == null )
        {
            throw new XMLException( "Could not convert value to integer, value passed in was null" );
        }

        try
        {
            // A value is trimmed first, so " 42 " gives 42. Overflow such as "2147483648" raises
            // NumberFormatException and is reported as XMLException.
            return Integer.parseInt( valueToConvert.trim() );
        }
        catch ( final NumberFormatException nfe )
        {
            throw new XMLException( "The value could not be converted to an integer" );
        }
    }

    /**
     * Returns a new string where redundant whitespace has been trimmed from the original/ input string and
     * all redundant whitespace is replaced with a single space.
     *
     * @param textToNormalize the string of text to normalize
     * @return the normalized text
     */
    public static String normalizeValue( final String textToNormalize )
    {
        if ( textToNormalize == null )
        {
            // A null input gives "" rather than null.
            return "";
        }

        int first = 0;
        int last = textToNormalize.length() - 1;

        // Only space, newline, tab and carriage return count as whitespace; other whitespace
        // characters are kept as text.
        while ( (first <= last) && ((textToNormalize.charAt( first ) == ' ')
                                || (textToNormalize.charAt( first ) == '\n')
                                || (textToNormalize.charAt( first ) == '\t')
                                || (textToNormalize.charAt( first ) == '\r')) )
        {
            first++;
        }
        // Stops at first, so an all-whitespace string leaves first past last and is caught below.
        while ( (last > first) && ((textToNormalize.charAt( last ) == ' ')
                                || (textToNormalize.charAt( last ) == '\n')
                                || (textToNormalize.charAt( last ) == '\t')
                                || (textToNormalize.charAt( last ) == '\r')) )
        {
            last--;
        }

        if ( first > last )
        {
            return "";
        }

        // After trimming, the first character is never whitespace, so no leading space is
        // produced. For example, "  a \t\n b  " becomes "a b".
        boolean insertSpace = true;
        // The trimmed length is an upper bound on the output length.
        final StringBuilder outputText = new StringBuilder( last - first + 1 );
        for ( int index = first; index <= last; index++ )
        {
            char character = textToNormalize.charAt( index );

            if ( (character == ' ') || (character == '\n') || (character == '\t') || (character == '\r') )
            {
                if ( insertSpace )
                {
                    outputText.append( ' ' );
                    insertSpace = false;
                }
                continue;
            }

            outputText.append( character );
            insertSpace = true;
        }
        return outputText.toString();
    }

    /**
     * Attempts to deep clone the {@link List} of {@link XMLElement}s passed in.
     *
     * @param xmlElementsToClone {@link List} of {@link XMLElement} to clone
     * @return the clone of the {@link List} passed in
     */
    public static List<XMLElement> cloneChildren( final List<XMLElement> xmlElementsToClone )
    {
        if ( xmlElementsToClone == null )
        {
            // Unlike normalizeValue, a null input passes through as null.
            return null;
        }

        final List<XMLElement> clonedChildren = new ArrayList<XMLElement>( xmlElementsToClone.size() );
        for ( XMLElement xmlElement : xmlElementsToClone )
        {
            // How deep the copy goes depends on each element's clone(). A null entry in the list
            // throws NullPointerException.
            clonedChildren.add(  xmlElement.clone() );
        }

        return clonedChildren;
    }

    /**
     * Gets the text of the first child with the given name, or null if the element or child is missing.
     *
     * @param element the parent {@link XMLElement}
     * @param childName the name of the child element
     * @return the child's text, or null
     */
    public static String getChildText(final XMLElement element, final String childName) {
        if (element == null) {
            return null;
        }
        
        // Only the first child with this name is read.
        final XMLElement child = element.getChild(childName);
        if (child == null) {
            return null;
        }
        
        return child.getText();
    }
}
