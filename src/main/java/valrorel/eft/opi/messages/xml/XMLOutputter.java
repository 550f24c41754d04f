package valrorel.eft.opi.messages.xml;

import java.io.Writer;

/**
 * An interface that defines the XML outputter configuration that can be set. Any outputter that
 * is setup and configured using this interface must adhere to how the methods are defined and
 * what they mean in order to ensure standard functionality. For example: If an outputter has
 * been set to PRESERVE whitespace followed by the configuration of any special char escaping rules
 * (which are optional for configuration). When finshed, then preserved whitespace and escaped elements
 * will be retained in the outputted XML.
 */
public interface XMLOutputter extends Cloneable
{
    /**
     * The list of escaping strategy options available for XMLOutputter. The purpose of escaping is to allow
     * Java objects to be escaped when writing to an XML file. By default, it is assumed that none of
     * the objects will require escaping when writing to a file.
     */
    enum EscapeStrategy
    {
        /**
         * NO_ESCAPING says to not escape any Java objects when writing to an XML file. This is
         * the default setting.
         */
        NO_ESCAPING
    }

    /**
     * The list of text mode options available for {@link XMLOutputter}. By default the outputer will
     * represent the PRESERVE mode but the other behaviors can be set as needed.
     */
    enum TextMode
    {
        /**
         * Uses the whitespace between elements as well as the text and does not strip out any whitespace in either.
         */
        PRESERVE,
        /**
         * Tells {@link XMLOutputter} to remove all redundent whitespace found between elements.
         */
        TRIM,
        /**
         * This option does similar to the TRIM option accept that all leading and trailing whitespace is also stripped out
         * of the document and replaced with a single whitespace character for each occurrence.
         */
        NORMALIZE,
        /**
         * This option does similar to the NORMALIZE option accept that all leading and trailing whitespace is also stripped out
         * of the document instead of replacing it with a single whitespace character. In addition, all redundent whitespace
         * at the beginning of the next line will be stripped out as well.
         */
        TRIM_FULL_WHITE
    }

    /**
     * Outputs the root element of the XML document as a string.
     *
     * @param element {@link XMLElement} to turn into a string
     * @return the string representation of the element passed in
     */
    String outputString( XMLElement element );

    /**
     * Outputs the element as a {@link String} regardless of whether the element is the root element or
     * some child element. What is outputted is the entire XML document beneath the element.
     *
     * @param element {@link XMLElement} to generate the string representation from
     * @param writer {@link Writer} which is the output stream to write the {@link XMLElement} to
     * @throws XMLException if the {@link XMLElement} could not be transformed into a string
     */
    void output( XMLElement element, Writer writer ) throws XMLException;

    /**
     * Gets the escape strategy.
     *
     * @return the escape strategy
     */
    EscapeStrategy getEscapeStrategy();

    /**
     * Sets the escape strategy. Possible values for {@link EscapeStrategy} are listed in the {@link EscapeStrategy}
     * enum. Typically, it is assumed that Java objects within an XMLElement node do not require escaping when
     * writing to an XML file. As such, the default value will always be <code>NO_ESCAPING</code> when
     * instantiating an XMLOutputter.
     *
     * @param escapeStrategy the escape strategy to set
     */
    void setEscapeStrategy( EscapeStrategy escapeStrategy );

    /**
     * Gets the text mode.
     *
     * @return {@link TextMode} option found
     */
    TextMode getTextMode();

    /**
     * Sets the text mode for {@link XMLOutputter}. By default the outputer will represent the PRESERVE mode.
     * Below are some of the modes available:
     * <pre>
     * TextMode.NORMALIZE helps to clean up whitespace making everything have a single whitespace character.
     *
     * TextMode.NORMALIZE may not always be required. If you filter based on a character or char
     * sequntial, the filtering of that character sequence or char is removed normalize strips out redundent
     * whitespace and representing that as a seperate character when it should be part of the text. As such
     * there could be unpredicatable behaviour as a result of normalizing.
     * </pre>
     * Note following. It is also imperative to note that
     * In other words, when configuring the outputter if xml doesn't follow standard indenting conventions,
     * logic that is dependent on white space between elements may not work. For example
     * <pre>
     * <xml>
     *   <element1 attr="test"/>
     *   <element2 attr="test2></element2>
     * </xml>
     * </pre>
     * The above would be changed to something like the follwing after doing logic
     * <pre>
     * <xml>
     *   <element1 attr="test" ></element1 >
     *   <element2 attr="test2></element2>
     * </xml>
     * </pre>
     *
     * @param textMode the text mode to set
     */
    void setTextMode( TextMode textMode );

    /**
     * Gets the encoding.
     *
     * @return the encoding
     */
    String getEncoding();

    /**
     * Sets the encoding of the output document. Typically it is default to UTF-8. This value
     * is also defaulted to UTF-8 but can be changed to any other value allowed.
     *
     * @param encoding the new encoding scheme for the document
     */
    void setEncoding( String encoding );

    /**
     * Sets the indent value to use for pretty printing the XML when it is outputter. NOTE: The default is null (no pretty printing).
     *
     * @param indent the string to use for indentation
     */
    void setIndent( String indent );

    /**
     * Gets the current indent value used for indentation when pretty printing the XML.
     *
     * @return the indent value
     */
    String getIndent();

    /**
     * Sets the line seperator value to use for seperating XML lines when the XML is pretty printed. This method should be called in conjunction with setIndent(String).
     *
     * @param lineSeparator the string to use for line separation
     */
    void setLineSeparator( final String lineSeparator );

    /**
     * Gets the line separaeter value to use for seperating XML lines when the XML is pretty printed.
     *
     * @return the line separator to use.
     */
    String getLineSeparator();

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
    XMLOutputter clone();
}
