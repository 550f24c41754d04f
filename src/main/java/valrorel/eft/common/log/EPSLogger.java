package valrorel.eft.common.log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import valrorel.eft.cardrange.CardRange;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * <b>Logging for EPS Server that masks sensitive content, tags each message with the originating thread, and supports
 * logging in different threads to different loggers based on an appender override.</b>
 * <br>
 * <br>Usage:
 * <br>private static final EPSLogger logger = (EPSLogger) EPSLogger.getLogger(<i>class</i>.class);
 * <br>logger.info("Message...");
 * <br>
 *
 * <dl>
 * <dt>Masking</dt>
 * <dd>The content of registered XML elements and JSON fields is hashed ('#') or, when longer than 40 characters,
 * folded to "...". Numeric strings of card number length are hashed apart from the unmasked PAN start and end digits.
 * Masking is applied by default at every level and can be switched off per call (e.g. logger.info(message, EPSLogger.NO_MASK)).
 * <br/>Masking will occur for the start tag specified as well as for any longer start tag, for example:<br/>
 *
 * <dl>
 * <dd>&lt;AccountRouting&gt; will be masked by &lt;Account&gt; or by &lt;AccountRouting&gt;</dd>
 * </dl>
 *
 * <br/>Further fields are registered using the static functions:
 * <ul>
 * <li>addContentMask(String section) - section content is completely masked</li>
 * <li>addContentMask(String section,String partialmask) - section is registered with a partial mask</li>
 * </ul>
 * </dd>
 *
 * <dt>Tokens</dt>
 * <dd>Each message is prefixed with the active context tag (if any) and the originating thread identifier</dd>
 *
 * <dt>Appenders</dt>
 * <dd>logger.setAppender(&lt;appender&gt;) redirects subsequent logging to the logger "multifile.&lt;appender&gt;";
 * revertAppender() restores the previous override.</dd>
 * </dl>
 */
public class EPSLogger extends Logger
{
    /**
     * These are the values for the pciMask argument. NO_MASK only skips the card-number pass;
     * registered XML and JSON fields are masked either way.
     */
    public static final boolean NO_MASK = false;
    public static final boolean PCI_MASK = true;

    /**
     * Add a field whose content is completely masked in the log
     *
     * @param content section name masked. For XML set here the starting tag name. Not the "<" character. For JSON set here the beginning key name ("test":) Not the ":" character.
     */
    public static synchronized void addContentMask(String content)
    {
        // The list is read on every log call, so a new mask applies from the next message on.
        // Names match XML tags as prefixes but must equal the JSON key.
        contentMaskList.add(content);
    }


    /**
     * Add a field that is masked according to a partial mask
     *
     * @param content     section name masked such as addContentMask("AdditionalData")
     * @param partialmask the partial mask for the section content
     */
    public static void addContentMask(String content, String partialmask)
    {
        contentPartialMaskList.add(new EPSLoggerPartialMaskType(content, partialmask));
    }

    /**
     * This stays false until the first setAppender(String) call and is never reset. Until then
     * getActiveLogger returns defaultLogger without looking at overrides, including deferred ones
     * queued by setAppender(String, Thread).
     */
    private static boolean appenderOverridesInUse = false;
    private static Hashtable<String, Logger> activeLoggers = new Hashtable<String, Logger>();
    /**
     * Every level call goes through this logger or an override, not through the logger of the
     * calling class, so level settings for EPSLogger's own name govern the output.
     */
    private static Logger defaultLogger = Logger.getLogger(EPSLogger.class);

    private static boolean contextTagsInUse = false;

    /**
     * Holds at most one pending override per thread; a later deferred call for the same thread
     * replaces the earlier one. The entry is removed when that thread next logs.
     */
    private static Hashtable<Thread, String> pendingAppenderOverrides = new Hashtable<Thread, String>();

    /**
     * Create the logger for the specified class
     */
    public static Logger getLogger(Class<?> clazz)
    {
        // The casts in getEPSLogger hold only if the first lookup of this name went through
        // EPSLoggerFactory, since log4j uses the factory only for a name not yet created.
        return Logger.getLogger(clazz.getName(), new EPSLoggerFactory());
    }

    /**
     * Create the EPSLogger for the specified class
     */
    public static EPSLogger getEPSLogger(Class<?> clazz)
    {
        return (EPSLogger) Logger.getLogger(clazz.getName(), new EPSLoggerFactory());
    }

    /**
     * Create the logger for the specified class, and turn log window on if
     * requested
     */
    public static Logger getLogger(Class<?> clazz, boolean enableLogWindow)
    {
        if (enableLogWindow)
        {
            // Turning the window on here can block the caller for about two seconds, once.
            setLogWindowEnabled(true);
        }

        return getLogger(clazz);
    }

    /**
     * Create the EPSLogger for the specified class, and turn log window on if
     * requested
     */
    public static EPSLogger getEPSLogger(Class<?> clazz, boolean enableLogWindow)
    {
        if (enableLogWindow)
        {
            setLogWindowEnabled(true);
        }

        return (EPSLogger) Logger.getLogger(clazz.getName(), new EPSLoggerFactory());
    }

    /**
     * Protected constructor - instances are created through EPSLoggerFactory
     */
    protected EPSLogger(String name)
    {
        super(name);
    }

    /**
     * Get status of the log window
     *
     * @return true if the log window is enabled.
     */
    public static boolean isLogWindowEnabled()
    {
        return logWindowEnabled;
    }

    /**
     * Enable/disable the log window. The view gets lazily created as required.
     */
    public static void setLogWindowEnabled(boolean enabled)
    {
        // Disabling only stops new lines reaching the window; the view is kept.
        logWindowEnabled = enabled;

        if (enabled && view == null)
        {
            // The view is built on its own daemon thread; view stays null until that constructor
            // returns, and logging skips the window meanwhile.
            viewThread = new Thread(new ViewClass(), "EPSLogger ViewClass");

            // make sure we kill the view thread when the application exits
            viewThread.setDaemon(true);

            viewThread.start();

            // wait for a couple of seconds to give the view a chance to
            // load/display
            try
            {
                // This is a fixed wait, not a join: if the view takes longer, messages logged
                // before it is assigned do not reach it.
                Thread.sleep(2000);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Class used to launch a separate thread to manage creation/display
     * of the log view
     */
    static class ViewClass implements Runnable
    {
        public void run()
        {
            view = new EPSLoggerView();
        }
    }

    /**
     * Hash sensitive numeric sections within the supplied text message.
     */
    private String maskNumericStrings(String message, int minLen, int maxLen, int headLen, int tailLen, boolean maskNumberWithSpaces)
    {
        // Runs of digits and '*' whose length, stars included, lies between minLen and maxLen keep
        // headLen leading and tailLen trailing characters. The other digits become '#' and stars
        // stay. With 12..24, 6 and 4, 1234567890123456 becomes 123456######3456. If headLen plus
        // tailLen reaches the run length, nothing is hashed.
        char[] chars = new char[message.length()];
        message.getChars(0, message.length(), chars, 0);

        // mask all numeric strings within the length bounds
        for (int i = 0, j = 0; i < chars.length; i = j)
        {
            // find start of next eligible numeric string
            while (i < chars.length && !Character.isDigit(chars[i]) && chars[i] != '*')
            {
                i++;
            }

            // find end of next eligible numeric string
            for (j = i; j < chars.length && (Character.isDigit(chars[j]) || chars[j] == '*'); j++)
                ;

            // if applicable, mask it
            if ((j - i >= minLen && j - i <= maxLen))
            {
                for (int k = i + headLen; k < j - tailLen; k++)
                {
                    if (!(chars[k] == '*'))
                    {
                        chars[k] = '#';
                    }
                }
                // a numeric string following an '=' separator is masked completely
                if ((j < chars.length - 1) && (chars[j] == '=') && (Character.isDigit(chars[j + 1])))
                {
                    // An eligible run directly followed by '=' and a digit has the next run hashed
                    // entirely, whatever its length and with no kept digits:
                    // 1234567890123456=2512101 becomes 123456######3456=#######. The outer loop
                    // then resumes after that second run.
                    j++;
                    i = j;
                    // find end of next eligible numeric string
                    for (; j < chars.length && (Character.isDigit(chars[j]) || chars[j] == '*'); j++)
                        ;
                    // if applicable, mask it
                    for (int k = i; k < j; k++)
                    {
                        if (!(chars[k] == '*'))
                        {
                            chars[k] = '#';
                        }
                    }
                }
            }
        }

        //step 2 for case where data is separated by spaces (otherwise these are hashed as separate items. )
        if (maskNumberWithSpaces)
        {
            // This second pass works on the array already hashed above. A run starts at a digit
            // and may continue through spaces, counting digits only, so 1234 5678 9012 3456
            // becomes 1234 56## #### 3456. '*' and '#' end a run here, so numbers hashed in the
            // first pass are not touched again. Any space-separated digits adding up to
            // minLen..maxLen are hashed the same way, including several short numbers in a row.
            int actualdigits = 0;
            for (int i = 0, j = 0; i < chars.length; i = j)
            {
                while (i < chars.length && !Character.isDigit(chars[i]))
                {
                    i++;
                }
                j = i;
                actualdigits = 0;
                // j != i stops a run from starting on a space. Trailing spaces are absorbed into
                // the run but never changed.
                while (j < chars.length && (Character.isDigit(chars[j]) || (j != i && chars[j] == ' ')))
                {
                    if (Character.isDigit(chars[j]))
                    {
                        actualdigits++;
                    }
                    j++;
                }
                if (actualdigits > 0 && actualdigits >= minLen && actualdigits <= maxLen)
                {
                    int nowdigits = 0;
                    for (int k = i; k < j; k++)
                    {
                        if (Character.isDigit(chars[k]))
                        {
                            nowdigits++;
                            // nowdigits counts digits only, so the kept head and tail are measured
                            // in digits, not characters.
                            if (nowdigits > headLen && nowdigits <= actualdigits - tailLen)
                            {
                                chars[k] = '#';
                            }
                        }
                    }
                }
            }

        }
        return new String(chars);
    }


    /**
     * Masks the content of an XML field in the log using the rules for masking codes
     * whilst assuming that the content does not contain embedded XML that should be kept.
     *
     * @param message       The message to be masked.
     * @param startCode     The full start code appended with enough characters to uniquely identify the XML start of that section to be masked.
     * @param nonMaskLength The number of characters at the start of the field that are not to be masked.
     * @return The masked message
     */
    private String maskXMLContent(String message, String startCode, int nonMaskLength)
    {
        // startCode is matched as a case-sensitive prefix, so "<Account" also matches
        // "<AccountRouting>". Only leaf elements are masked: the first '<' after the opening tag
        // must begin "</".
        int matchedStartIndex = message.indexOf(startCode);
        if (matchedStartIndex >= 0)
        {
            char[] chars = new char[message.length()];
            message.getChars(0, message.length(), chars, 0);

            // Do for each occurrence of the code in this message - note - matchStartIndex is the starting character position of the start tag.
            for (; matchedStartIndex >= 0; matchedStartIndex = message.indexOf(startCode, matchedStartIndex + 1))
            {
                try
                {
                    // With no '>' after the match this is -1 and charAt below throws; the catch
                    // skips that occurrence.
                    int openTagEndIndex = message.indexOf(">", matchedStartIndex);  // openTagEndIndex is now pointing at the end of the text of the opening tag of the section being checked.

                    // if the character before the end of this open tag is a '/' then this is self closing tag
                    if (message.charAt(openTagEndIndex - 1) != '/')  // check symbol before end of open tag for / meaning self closing (ignore)
                    {
                        int nextOpeningTagStartIndex = message.indexOf("<", openTagEndIndex);
                        // try to find the next closing tag to this opening tag
                        int nextClosingTagStartIndex = message.indexOf("</", openTagEndIndex);
                        // the section is only masked when the next tag is a closing tag, not a following opening tag ( e.g. <a><b></b><c/></a> )
                        if (nextClosingTagStartIndex >= 0 && nextClosingTagStartIndex == nextOpeningTagStartIndex)
                        {
                            // if the end of this section is more than x characters away, fold content
                            if (nextClosingTagStartIndex - openTagEndIndex - nonMaskLength > 40 /* fold limit */)
                            {
                                // replace the content with "..."
                                int foldRangeStartIndex = openTagEndIndex + 1 + nonMaskLength;
                                // This branch is taken when the content length minus nonMaskLength
                                // is 40 or more. With nonMaskLength 0, 40 characters of content
                                // fold to "..." and 39 are hashed one for one, so "<Signature>"
                                // followed by 60 characters and "</Signature>" logs as
                                // "<Signature>...</Signature>".
                                int foldRangeEndIndex = nextClosingTagStartIndex;
                                int replacementChars = (foldRangeEndIndex - foldRangeStartIndex);
                                char[] orgArray = chars;
                                chars = new char[orgArray.length - replacementChars + 3];
                                //copy masked or unmasked result from 0 to foldStartIndex
                                System.arraycopy(orgArray, 0, chars, 0, foldRangeStartIndex);
                                //then add 3 characters
                                for (int i = 0; i < 3; i++)
                                {
                                    chars[foldRangeStartIndex + i] = '.';
                                }
                                //then copy result from foldRangeEndIndex to end
                                System.arraycopy(orgArray, foldRangeEndIndex, chars, foldRangeStartIndex + 3, orgArray.length - foldRangeEndIndex);
                                // message must be rebuilt after folding because the array shrank,
                                // and the next indexOf on message has to give positions valid in
                                // chars. The hash branch needs no rebuild: lengths stay equal, so
                                // positions still line up even though message keeps the unmasked
                                // text.
                                message = new String(chars); //make a string from the array of characters
                            }
                            else // it's up to n characters, just put hashes in
                            {
                                for (int i = openTagEndIndex + 1 + nonMaskLength; i < nextClosingTagStartIndex; i++)
                                {
                                    chars[i] = '#';
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // do nothing - just go to next occurrence.
                }
            }
            return new String(chars);
        }
        else
        {
            return message;
        }
    }

    /**
     * Masks the content of a JSON field in the log using the rules for masking codes.
     *
     * @param message       The message to be masked.
     * @param startCode     The full start code appended with enough characters to uniquely identify the JSON key of that section to be masked.
     * @param nonMaskLength The number of characters at the start of the field that are not to be masked.
     * @return The masked message
     */

    private String maskJSonContent(String message, String startCode, int nonMaskLength)
    {
        int matchedStartIndex = message.indexOf(startCode);
        int foldedcharacters = 0;
        int maskedcharacters = 0;
        int maskednumericcharacters = 0;
        if (matchedStartIndex >= 0)
        {
            char[] chars = new char[message.length()];
            message.getChars(0, message.length(), chars, 0);

            // Do for each occurrence of the code in this message - note - matchStartIndex is the starting character position of the key.
            for (; matchedStartIndex >= 0; matchedStartIndex = message.indexOf(startCode, matchedStartIndex + 1))
            {
                try
                {
                    // The value starts at the first double quote at or after the last character of
                    // startCode. For a key code ending in ':' that is the quote opening a string
                    // value, and the value ends at the next double quote.
                    int openingQuoteIndex = message.indexOf("\"", matchedStartIndex + startCode.length() - 1);  // openingQuoteIndex is now pointing at the opening quote of the value being checked.

                    // an unquoted numeric value is hashed up to the next delimiter
                    int valueStartIndex = matchedStartIndex + startCode.length();
                    while (valueStartIndex < message.length() && Character.isWhitespace(message.charAt(valueStartIndex)))
                    {
                        valueStartIndex++;
                    }
                    if ((openingQuoteIndex < 0 || valueStartIndex < openingQuoteIndex) && valueStartIndex < message.length()
                            && (Character.isDigit(message.charAt(valueStartIndex)) || message.charAt(valueStartIndex) == '-'))
                    {
                        Arrays.fill(chars, valueStartIndex, EPSLoggerMask.endOfJSonValue(message, valueStartIndex), '#');
                        continue;
                    }

                    int nextClosingQuoteIndex = message.indexOf("\"", openingQuoteIndex + 1);

                    if (nextClosingQuoteIndex >= 0)
                    {
                        // if the end of this section is more than x characters away, fold content
                        if (nextClosingQuoteIndex - openingQuoteIndex - nonMaskLength > 40 /* fold limit */)
                        {
                            // replace the content with "..."
                            int foldRangeStartIndex = openingQuoteIndex + 1 + nonMaskLength;
                            // This uses the same fold rule as the XML masking: 40 or more
                            // characters between the quotes, less nonMaskLength, become "...", so
                            // "Key":"<60 characters>" logs as "Key":"...".
                            int foldRangeEndIndex = nextClosingQuoteIndex;
                            int replacementChars = (foldRangeEndIndex - foldRangeStartIndex);
                            foldedcharacters += replacementChars;
                            char[] orgArray = chars;
                            chars = new char[orgArray.length - replacementChars + 3];
                            //copy masked or unmasked result from 0 to foldStartIndex
                            System.arraycopy(orgArray, 0, chars, 0, foldRangeStartIndex);
                            //then add 3 characters
                            for (int i = 0; i < 3; i++)
                            {
                                chars[foldRangeStartIndex + i] = '.';
                            }
                            //then copy result from foldRangeEndIndex to end
                            System.arraycopy(orgArray, foldRangeEndIndex, chars, foldRangeStartIndex + 3, orgArray.length - foldRangeEndIndex);
                            // Rebuilt for the same reason as in maskXMLContent: later indexOf
                            // positions must match the shrunken array.
                            message = new String(chars); //make a string from the array of characters
                        }
                        else // it's up to n characters, just put hashes in
                        {
                            for (int i = openingQuoteIndex + 1 + nonMaskLength; i < nextClosingQuoteIndex; i++)
                            {
                                chars[i] = '#';
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // do nothing - just go to next occurrence.
                }
            }
            return new String(chars);
        }
        else
        {
            return message;
        }
    }

    private String maskXMLContent(String message, String startCode, String partialmask)
    {
        // TODO: complete function to take account of partialmask

        int matchedStartIndex = message.indexOf(startCode);
        if (matchedStartIndex >= 0)
        {
            char[] chars = new char[message.length()];
            message.getChars(0, message.length(), chars, 0);

            // Do for each occurrence of the code in this message - note - matchStartIndex is the starting character position of the start tag.
            for (; matchedStartIndex >= 0; matchedStartIndex = message.indexOf(startCode, matchedStartIndex + 1))
            {
                try
                {
                    int openTagEndIndex = message.indexOf(">", matchedStartIndex);  // openTagEndIndex is now pointing at the end of the text of the opening tag of the section being checked.

                    // if the character before the end of this open tag is a '/' then this is self closing tag
                    if (message.charAt(openTagEndIndex - 1) != '/')  // check symbol before end of open tag for / meaning self closing (ignore)
                    {
                        int nextOpeningTagStartIndex = message.indexOf("<", openTagEndIndex);
                        // try to find the next closing tag to this opening tag
                        int nextClosingTagStartIndex = message.indexOf("</", openTagEndIndex);
                        // the section is only masked when the next tag is a closing tag, not a following opening tag ( e.g. <a><b></b><c/></a> )
                        if (nextClosingTagStartIndex >= 0 && nextClosingTagStartIndex == nextOpeningTagStartIndex)
                        {
                            boolean failsafe = false;


                            try
                            {
                                int mdlen = nextClosingTagStartIndex - openTagEndIndex - 1;
                                char[] buff = new char[mdlen];
                                System.arraycopy(chars, openTagEndIndex + 1, buff, 0, mdlen);
                                for (int i = 0; i < mdlen; i++)
                                {
                                    buff[i] = '#';
                                }
                                String masked = new String(buff);
                                buff = masked.toCharArray();
                                if (mdlen == buff.length)
                                {
                                    System.arraycopy(buff, 0, chars, openTagEndIndex + 1, mdlen);
                                }
                                else
                                {
                                    failsafe = true;
                                }
                            }
                            catch (Exception e)
                            {
                                failsafe = true;
                            }
                            finally
                            {
                                if (failsafe)
                                {
                                    // copying the content failed, mask it completely
                                    for (int i = openTagEndIndex + 1; i < nextClosingTagStartIndex; i++)
                                    {
                                        chars[i] = '#';
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // do nothing - just go to next occurrence.
                }
            }
            return new String(chars);
        }
        else
        {
            return message;
        }
    }

    //TODO: Implement function

    private String maskJSonContent(String message, String startCode, String partialmask)
    {
        return maskJSonContent(message, startCode, 0);
    }

    /**
     * Hashes runs of 12 to 24 digits, spaced or not, keeping the leading and trailing digit counts
     * that CardRange returns.
     */
    private String maskCardData(String message)
    {
        // mask all numeric strings of 12 to 24 digits
        return maskNumericStrings(message, 12, 24, CardRange.getUnmaskedPANStartLength(), CardRange.getUnmaskedPANEndLength(), true);
    }

    /**
     * Mask any private/sensitive information within the supplied string
     */
    private String maskPrivateData(String message, boolean pciMask)
    {
        // Order is elements flagged MaskLog="true", then full masks, then partial masks, then card
        // numbers. The numeric pass runs last, on text whose field contents are already hashed or
        // folded. pciMask only controls that last pass, so registered fields are masked even for
        // NO_MASK calls.
        message = maskXMLContent(message, "<InString MaskLog=\"true\"", 0);

        message = maskXMLContent(message, "<InNumber MaskLog=\"true\"", 0);

        message = maskJSonContent(message, "InString:{\"MaskLog=\":\"true\"", 0);

        message = maskJSonContent(message, "InNumber:{\"MaskLog=\":\"true\"", 0);

        // iterate through the list of global masks
        for (int i = 0; i < contentMaskList.size(); i++)
        {
            // The name is used as given, as "<name" for XML and "\"name\":" for JSON. The JSON
            // form needs the colon directly after the closing quote.
            String element = contentMaskList.get(i);

            // mask element content for XML content
            message = maskXMLContent(message, "<" + element, 0);

            // mask element content for JSON content
            message = maskJSonContent(message, "\"" + element + "\":", 0);
        }

        for (int i = 0; i < contentPartialMaskList.size(); i++)
        {
            EPSLoggerPartialMaskType maskInfo = contentPartialMaskList.get(i);
            String element = maskInfo.getFieldName();
            String mask = maskInfo.getMask();

            // mask element content for XML content
            message = maskXMLContent(message, "<" + element, mask);

            // mask element content for JSON content
            message = maskJSonContent(message, "\"" + element + "\":", mask);
        }

        if (pciMask)
        {
            // mask all numeric strings of card number length
            message = maskCardData(message);
        }

        return message;
    }

    /**
     * Convert a single byte to its string representation
     */
    public static String hex(byte b)
    {
        byte[] buff = new byte[2];

        int n = b;
        // Negative bytes are shifted into 0..255 first, so (byte) 0xAF is -81, becomes 175 and
        // gives "AF". Digits above 9 are upper case.
        if (n < 0)
        {
            n = n + 256;
        }

        int m = n / 16;
        if (m < 10)
        {
            buff[0] = (byte) ('0' + m);
        }
        else
        {
            buff[0] = (byte) ('A' + m - 10);
        }

        m = n % 16;
        if (m < 10)
        {
            buff[1] = (byte) ('0' + m);
        }
        else
        {
            buff[1] = (byte) ('A' + m - 10);
        }

        return (new String(buff));
    }

    /**
     * Convert a byte array into its string representation
     *
     * @param buff the byte array
     */
    public static String hexBuff(byte[] buff)
    {
        return (hexBuff(buff, ""));
    }

    /**
     * Convert a byte array into its string representation
     *
     * @param buff   the byte array
     * @param prefix the prefix ("TID:" etc)
     */
    public static String hexBuff(byte[] buff, String prefix)
    {
        // Output is rows of 16 bytes: the prefix, each byte as two hex digits and a space, three
        // spaces per missing byte so the text column lines up, then four spaces. After that come
        // bytes 32..126 as characters and others as '.'. Rows are joined by newlines, with none at
        // the end; an empty array gives "" without the prefix.
        String text = "";

        int i = 0;
        int j;
        while (i < buff.length)
        {
            text += ((i > 0) ? "\n" : "") + prefix;
            for (j = 0; j < 16 && i + j < buff.length; j++)
            {
                text += hex(buff[i + j]) + " ";
            }
            for (; j < 16; j++)
            {
                text += "   ";
            }
            text += "    ";
            for (j = 0; j < 16 && i + j < buff.length; j++)
            {
                if (buff[i + j] >= 32 && buff[i + j] <= 126)
                {
                    text += new String(new byte[]{buff[i + j]});
                }
                else
                {
                    text += ".";
                }
            }
            i = i + 16;
        }

        return (text);
    }

    /**
     * Re-read/apply logging configuration
     *
     * @param properties the log properties
     */
    public void reconfigure(Properties properties)
    {
        PropertyConfigurator.configure(properties);

        // super.warn writes straight to this logger, without tag, masking or appender override.
        super.warn(localContext() + "logging properties updated");
    }

    /**
     * Set an appender override (applied to all subsequent logging from this
     * thread)
     *
     * @param appender the appender name
     */
    public void setAppender(String appender)
    {
        if (appender == null)
        {
            super.error(localContext() + "invalid null appender");
            return;
        }

        // Nothing is pushed for a null appender, so each revertAppender must pair with a
        // setAppender that succeeded.
        appenderOverridesInUse = true;

        // store the log appender name against this thread
        //
        EPSContextProperties.push("AppenderOverride", appender);

        // do we already have a logger for this appender?
        if (activeLoggers.get(appender) == null)
        {
            // The output destination for "multifile.<appender>" comes from the log4j configuration
            // for that name or its ancestors. Loggers are cached per appender name and never
            // removed.
            Logger logger = Logger.getLogger("multifile." + appender);

            activeLoggers.put(appender, logger);

            super.info(localContext() + "created separate logger for " + appender + " using dummy package multifile." + appender);
        }
    }

    /**
     * Deferred set an appender override - will be picked up next time this
     * thread next logs (applied to all subsequent logging from this thread)
     *
     * @param appender the appender name
     * @param thread   the relevant thread
     */
    public void setAppender(String appender, Thread thread)
    {
        if (appender == null || thread == null)
        {
            super.error(localContext() + "invalid null appender/thread");
            return;
        }

        pendingAppenderOverrides.put(thread, appender);

        super.debug(localContext() + " <" + appender + "> appender change for thread " + thread.hashCode() + " cached");
    }

    /**
     * Revert the last appender override
     */
    public void revertAppender()
    {
        EPSContextProperties.pop("AppenderOverride");
    }

    /**
     * Add a named context tag for all subsequent logging
     *
     * @param tag the tag
     */
    public void setTag(String tag)
    {
        if (tag == null)
        {
            super.error(localContext() + "invalid null tag");
            return;
        }

        // Once a tag is set, getActiveTag reads the context property on every message; this is
        // never reset.
        contextTagsInUse = true;
        EPSContextProperties.push("LoggingTag", tag);
    }

    /**
     * Revert the last named context tag
     */
    public void revertTag()
    {
        EPSContextProperties.pop("LoggingTag");
    }

    /**
     * Report/enable reduced mode logging (redirect all subsequent INFO logging
     * to DEBUG)
     *
     * @param reason the context message that will appear in final INFO log message
     */
    public void setReducedMode(String reason)
    {
        // Logged before the flag is set, so this announcement itself still appears at INFO.
        info(reason + " (reduced logging)");

        EPSContextProperties.put("ReducedMode", Boolean.TRUE);
    }

    /**
     * Clear reduced mode logging
     */
    public void clearReducedMode()
    {
        EPSContextProperties.put("ReducedMode", Boolean.FALSE);
    }

    /**
     * Get the tag string (if any) to be prepended to all subsequent log
     * messages
     *
     * @return the named context tag for all subsequent logging
     */
    private String getActiveTag()
    {
        if (!contextTagsInUse)
        {
            return "";
        }

        String tag = (String) EPSContextProperties.get("LoggingTag");

        // A tag "POS1" makes messages read "POS1/0042 text".
        return (tag != null ? tag + "/" : "");
    }

    /**
     * Get the logger to write to based on thread number/appender override
     *
     * @return active Logger
     */
    private Logger getActiveLogger()
    {
        if (!appenderOverridesInUse)
        {
            return defaultLogger;
        }

        // check for cached appender override
        //
        String pendingAppender = pendingAppenderOverrides.get(Thread.currentThread());
        if (pendingAppender != null)
        {
            // super.debug is used because this.debug would call back into getActiveLogger and
            // recurse.
            super.debug(localContext() + " picked up cached <" + pendingAppender + "> appender change");

            // The deferred override is applied here, on the thread it was queued for, and then
            // dropped from the cache.
            setAppender(pendingAppender);

            pendingAppenderOverrides.remove(Thread.currentThread());
        }

        Logger logger;

        try
        {
            // Hashtable.get(null) throws NullPointerException when no override is set; the catch
            // turns that into the default logger.
            logger = activeLoggers.get(EPSContextProperties.get("AppenderOverride"));
        }
        catch (Exception e)
        {
            logger = null;
        }

        return (logger != null ? logger : defaultLogger);
    }

    //----------------------------------------------------------------------------------------------------------------------------------

    public void comms(Object o)
    {
        comms(o.toString(), null, "");
    }

    /**
     * Write raw Comms text to TRACE log - no masking of sensitive fields
     *
     * @param text the text
     * @param buff the raw bytes (optional)
     */
    public void comms(String text, byte[] buff)
    {
        comms(text, buff, "");
    }

    /**
     * Write raw Comms text to TRACE log - no masking of sensitive fields
     *
     * @param text   the text
     * @param buff   the raw bytes (optional)
     * @param prefix the prefix ("TID:" etc)
     */
    public void comms(String text, byte[] buff, String prefix)
    {
        // NO_MASK skips only the card-number pass; registered fields in the text or hex dump are
        // still masked.
        if (buff == null)
        {
            trace(text, NO_MASK);
        }
        else
        {
            trace(text + "\n" + hexBuff(buff, prefix), NO_MASK);
        }
    }

    /**
     * Write text to TRACE log - optional masking of sensitive fields
     *
     * @param text  the text
     * @param pciMask eligible data within text will be masked if true
     */
    public void trace(String text, boolean pciMask)
    {
        trace(text, null, pciMask);
    }

    /**
     * Write to TRACE log
     */
    public void trace(Object text, Throwable t, boolean pciMask)
    {
        String normalisedText = normaliseMessage(text, pciMask);

        if (t == null)
        {
            getActiveLogger().trace(normalisedText);
        }
        else
        {
            getActiveLogger().trace(normalisedText, t);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------

    /**
     * Write to DEBUG log - sensitive fields are masked
     *
     * @param o message object
     */
    public void debug(Object o)
    {
        debug(o, null, PCI_MASK);
    }

    /**
     * Write to DEBUG log - sensitive fields are masked
     *
     * @param o message object
     * @param t exception (optional)
     */
    public void debug(Object o, Throwable t)
    {
        debug(o, t, PCI_MASK);
    }

    /**
     * Write to DEBUG log
     *
     * @param o       message object
     * @param pciMask eligible data within text will be masked if true
     */
    public void debug(Object o, boolean pciMask)
    {
        debug(o, null, pciMask);
    }

    /**
     * Write to DEBUG log
     *
     * @param o       message object
     * @param t       exception (optional)
     * @param pciMask eligible data within text will be masked if true
     */
    public void debug(Object o, Throwable t, boolean pciMask)
    {
        String normalisedText = normaliseMessage(o, pciMask);

        if (t == null)
        {
            getActiveLogger().debug(normalisedText);
        }
        else
        {
            getActiveLogger().debug(normalisedText, t);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------

    /**
     * Write to INFO log - sensitive fields are masked
     *
     * @param o the message object
     */
    public void info(Object o)
    {
        info(o, null, PCI_MASK);
    }

    /**
     * Write to INFO log - sensitive fields are masked
     *
     * @param o message object
     * @param t exception
     */
    public void info(Object o, Throwable t)
    {
        info(o, t, PCI_MASK);
    }

    /**
     * Write to INFO log - sensitive fields are optionally masked
     *
     * @param o       message object
     * @param pciMask eligible data within text will be masked if true
     */
    public void info(Object o, boolean pciMask)
    {
        info(o, null, pciMask);
    }

    /**
     * Write to INFO log
     *
     * @param o       message object
     * @param t       exception
     * @param pciMask eligible data within text will be masked if true
     */
    public void info(Object o, Throwable t, boolean pciMask)
    {
        Boolean reducedMode = (Boolean) EPSContextProperties.get("ReducedMode");

        if (reducedMode != null && reducedMode)
        {
            // Reduced mode sends INFO to DEBUG with card masking forced on, whatever pciMask was,
            // and skips the log window.
            debug(o, t, PCI_MASK);
        }
        else
        {
            String normalisedText = normaliseMessage(o, pciMask);

            if (t == null)
            {
                getActiveLogger().info(normalisedText);
            }
            else
            {
                getActiveLogger().info(normalisedText, t);
            }

            // Only INFO, WARN and ERROR reach the log window; DEBUG and TRACE never do.
            if (logWindowEnabled && view != null)
            {
                view.log(normalisedText);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------

    /**
     * Write to WARN log - sensitive fields are masked
     *
     * @param o message object
     */
    public void warn(Object o)
    {
        warn(o, null, PCI_MASK);
    }

    /**
     * Write to WARN log - sensitive fields are masked
     *
     * @param o message object
     * @param t exception
     */
    public void warn(Object o, Throwable t)
    {
        warn(o, t, PCI_MASK);
    }

    /**
     * Write to WARN log
     *
     * @param o       message object
     * @param pciMask eligible data within text will be masked if true
     */
    public void warn(Object o, boolean pciMask)
    {
        warn(o, null, pciMask);
    }

    /**
     * Write to WARN log - sensitive fields are optionally masked
     *
     * @param o       message object
     * @param t       exception
     * @param pciMask eligible data within text will be masked if true
     */
    public void warn(Object o, Throwable t, boolean pciMask)
    {
        String normalisedText = normaliseMessage(o, pciMask);

        if (t == null)
        {
            getActiveLogger().warn(normalisedText);
        }
        else
        {
            getActiveLogger().warn(normalisedText, t);
        }

        if (logWindowEnabled && view != null)
        {
            view.log(normalisedText);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------

    /**
     * Write to ERROR log - sensitive fields are masked
     *
     * @param o the message object
     */
    public void error(Object o)
    {
        error(o, null, PCI_MASK);
    }

    /**
     * Write to ERROR log - sensitive fields are masked
     *
     * @param o message object
     * @param t exception
     */
    public void error(Object o, Throwable t)
    {
        error(o, t, PCI_MASK);
    }

    /**
     * Write to ERROR log
     *
     * @param o       message object
     * @param pciMask eligible data within text will be masked if true
     */
    public void error(Object o, boolean pciMask)
    {
        error(o, null, pciMask);
    }

    /**
     * Write to ERROR log
     *
     * @param o       message object
     * @param t       exception
     * @param pciMask eligible data within text will be masked if true
     */
    public void error(Object o, Throwable t, boolean pciMask)
    {
        String normalisedText = normaliseMessage(o, pciMask);

        if (t == null)
        {
            getActiveLogger().error(normalisedText);
        }
        else
        {
            getActiveLogger().error(normalisedText, t);
        }

        if (logWindowEnabled && view != null)
        {
            view.log(normalisedText);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------

    private static boolean logWindowEnabled;

    private static EPSLoggerView view;
    private static Thread viewThread;

    /**
     * Content tag lists
     */
    private static List<String> contentMaskList = new ArrayList<String>();
    private static List<EPSLoggerPartialMaskType> contentPartialMaskList = new ArrayList<EPSLoggerPartialMaskType>();

    // fields that are always masked completely
    static
    {
        // Matching is case-sensitive and by prefix, so "Cardholder" does not cover
        // "CardHolderName" and both spellings are listed. This block must stay below the list
        // declaration, because static initialisers run in textual order.
        contentMaskList.add("SecurityCode");
        contentMaskList.add("Signature");
        contentMaskList.add("ChequeAccount");
        contentMaskList.add("ChequeRouting");
        contentMaskList.add("ChequeIDDetails");
        contentMaskList.add("ChequeRawData");
        contentMaskList.add("ChequeImage");
        contentMaskList.add("CheckAccount");
        contentMaskList.add("CheckRouting");
        contentMaskList.add("CheckIDDetails");
        contentMaskList.add("CheckRawData");
        contentMaskList.add("CheckImage");
        contentMaskList.add("ExpiryDate");
        contentMaskList.add("EndDate");
        contentMaskList.add("Cardholder");
        contentMaskList.add("CardHolderName");
        contentMaskList.add("CardHolderEmail");
        contentMaskList.add("WalletAccountId");
    }

    // included in the log output to allow simple tracking of the thread
    private static final DecimalFormat threadTemplate = new DecimalFormat("0000"); // thread id shown as 4 digits

    /**
     * Format a Thread into log 'threadname' format
     */
    private synchronized String threadID(Thread t)
    {
        // The id is hashCode modulo 10000 in four digits, so 1234567 shows as 4567. Different
        // threads can share an id.
        synchronized (threadTemplate)
        {
            return (threadTemplate.format(t.hashCode() % 10000));
        }
    }

    /**
     * Process the supplied text, possibly masking it and adding the thread name
     */
    private String normaliseMessage(Object o, boolean pciMask)
    {
        if (o == null)
        {
            // A null message logs as "<null>" instead of failing in toString.
            o = "<null>";
        }

        try
        {
            // The prefix order is the tag with its '/', the four-digit thread id, a space, then
            // the masked text.
            return getActiveTag() + threadID(Thread.currentThread()) + " " + maskPrivateData(o.toString(), pciMask);
        }
        catch (Exception e)
        {
            // super.error is used, not this.error, so a failure here cannot recurse back into
            // normaliseMessage. The message itself is then logged as an empty string.
            super.error(localContext() + "invalid log config/arguments", e);
            return "";
        }
    }

    /**
     * Form the log wrapper's identifying prefix
     *
     * @return the logger id and thread
     */
    private String localContext()
    {
        // The "LG/" prefix marks the wrapper's own messages.
        return ("LG/" + threadID(Thread.currentThread()) + " ");
    }

    public void tab(String tabTitle, Object o)
    {
        // Tabs are written only while the window is enabled and the view exists.
        if (logWindowEnabled && view != null)
        {
            view.tab(tabTitle, maskPrivateData(o.toString(), PCI_MASK));
        }
    }
}
