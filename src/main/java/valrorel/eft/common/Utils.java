package valrorel.eft.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.EFTConfigProperties;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.PinpadInput;

/**
 * General purpose utility methods such as conversion of text to hex.
 */
public final class Utils {
    protected static EPSLogger log = EPSLogger.getEPSLogger(Utils.class);

    /** private CONSTRUCTOR
     *
     * Hide the constructor
     */
    private Utils() {} 
    
    /**
     * Checks if a string is null or empty
     * 
     * @param argText
     *            The text to test
     */
    public static boolean isNullOrEmpty(final String argText) {
        return argText == null || argText.isEmpty();
    }

    /**
     * Masks every character except the last unmaskedTrailingCount, e.g. ("1234567890", '*', 4)
     * gives "******7890". A count at or above the length leaves the text unchanged. The count is
     * expected to be zero or more. Null input returns null.
     */
    public static String maskString(String string, final char maskingChar, final int unmaskedTrailingCount) {
        if (string == null) {
            return null;
        }

        final StringBuilder stringBuilder = new StringBuilder(string);

        for (int i = 0 ; i < stringBuilder.length() - unmaskedTrailingCount ; i++) {
            stringBuilder.setCharAt(i, maskingChar);
        }

        return stringBuilder.toString();
    }

    /**
     * Masks sensitive data following the text to find, up to the end character
     * 
     * @param text
     *            the text to process
     * @param sensitiveTextToFind
     *            the text to find
     * @param endChar
     *            the last character of the sensitive data
     * 
     * @return the masked text, or an empty string if text is null or empty
     */
    public static String maskSensitiveData(final String text, final String sensitiveTextToFind, final char endChar) {
        // Null or empty text yields "" rather than null. sensitiveTextToFind must be non-null.
        // Only its first occurrence is masked.
        if (isNullOrEmpty(text)) {
            return "";
        }

        final StringBuilder sb = new StringBuilder(text);
        final int lengthOfTextToFind = sensitiveTextToFind.length();

        final int sensitiveDataIndex = sb.indexOf(sensitiveTextToFind);
        if (sensitiveDataIndex != -1) {
            // Masking starts right after the found text and stops before endChar, which is kept,
            // or at the end of the text. For example, "pin=1234;x" with "pin=" and ';' gives
            // "pin=####;x".
            for (int i = sensitiveDataIndex + lengthOfTextToFind; i < sb.length(); i++) {
                if (sb.charAt(i) == endChar) {
                    break;
                }
                sb.setCharAt(i, '#');
            }
        }

        return sb.toString();
    }

    /**
     * Retrieve a Sorted list of Register numbers (or workstation IDs) from
     * configuration properties.
     */
    public static List<Integer> getRegisterNumbers() {
        final List<Integer> registers = new ArrayList<Integer>();
        final EFTConfigProperties configProps = EFTConfigProperties.getInstance();
        for (final Enumeration<?> props = configProps.propertyNames(); props.hasMoreElements();) {
            final String key = (String) props.nextElement();
            final String lowerCaseKey = key.toLowerCase(Locale.ENGLISH);
            // The key is matched case-insensitively, but the number is cut from the original key.
            // "POS12.Description" yields 12. A non-numeric middle part throws
            // NumberFormatException.
            if (lowerCaseKey.startsWith("pos") && lowerCaseKey.contains(".description")) {
                final String registerNumber = key.substring(3, lowerCaseKey.indexOf(".description"));
                registers.add(Integer.valueOf(registerNumber));
            }
        }

        // Sort the registers
        Collections.sort(registers, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return o1.compareTo(o2);
            }
        });

        return registers;
    }

    /**
     * Construct the connect port for channel 1 for the workstationID.
     */
    public static int getChannel1Port(final int workstationID) {
        final EFTConfigProperties configProps = EFTConfigProperties.getInstance();
        final int channelBase = configProps.getInteger("ServerChannel0", 10100);
        int i = 0;
        for (final Integer regNum : getRegisterNumbers()) {
            i++;
            if (regNum.intValue() == workstationID) {
                return channelBase + (i * 10) + 1;
            }
        }
        return -1;
    }

    /**
     * inputID is only consulted when action is 44. The result is never null; unknown codes give an
     * "Unsupported" text.
     */
    public static String decodeDeviceRequestAction(final int action, final int inputID) {
        String actionText = "";
        switch (action) {
        case DeviceRequest.TERMINAL_DISPLAY:
            actionText = "Terminal display";
            break;

        case DeviceRequest.TERMINAL_YES_NO:
            actionText = "Yes or No question";
            break;

        case DeviceRequest.PINPAD_INPUT:
            switch (inputID) {
            case PinpadInput.PHONE:
                actionText = "Capture phone number";
                break;

            case PinpadInput.EMAIL_ADDRESS:
                actionText = "Capture email address";
                break;

            case PinpadInput.SIGNATURE:
                actionText = "Signature capture";
                break;

            case PinpadInput.SURVEY:
                actionText = "Survey";
                break;

            case PinpadInput.DONATION:
                actionText = "Donation";
                break;

            case PinpadInput.CUSTOMER_BUTTONS:
                actionText = "Customer buttons";
                break;

            case PinpadInput.CUSTOMER_RADIO_BUTTONS:
                actionText = "Customer radio buttons";
                break;

            case PinpadInput.GET_NUMERIC_FIELD:
                actionText = "Get numeric data";
                break;

            case PinpadInput.GET_ALPHA_NUMERIC_FIELD:
                actionText = "Get alpha numeric data";
                break;

            case PinpadInput.GET_DATE:
                actionText = "Get date data";
                break;

            case PinpadInput.SSN:
                actionText = "Get Social security number";
                break;

            case PinpadInput.DRIVER_LICENSE:
                actionText = "Get driver license number";
                break;

            case PinpadInput.QR_CODE:
                actionText = "Scan QR code";
                break;

            default:
                actionText = "Unsupported input ID";
                break;
            }
            break;

        default:
            actionText = "Unsupported action";
            break;
        }

        return actionText;
    }

    /**
     * Remove all non-word characters (allowing underscore '_') from specified
     * String
     * 
     * @param str
     *            String to sanitize
     * 
     * @return Sanitized String
     */
    public static String strictSanitizeString(final String str) {
        if (str == null) {
            return null;
        }
        // Without the UNICODE_CHARACTER_CLASS flag, \W matches everything except ASCII letters,
        // digits and underscore, so accented letters are removed too. For example, "a-b c_d!"
        // becomes "abc_d".
        return str.replaceAll("\\W+", "");
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "0aFF" gives {0x0A, (byte) 0xFF}. An odd
     * length throws on the final i+1 access.
     */
    public static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i += 2) {
            data[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
    
    /**
     * Returns lowercase hex text as bytes, two characters per input byte. The & 0xff maps negative
     * bytes to 0..255. The leading "0" keeps values below 0x10 two wide, e.g. 0x05 gives "05", so
     * fromHex can pair them back.
     */
    public static byte[] toHex(byte[] buf) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
            if (((int) buf[i] & 0xff) < 0x10)
                strbuf.append("0");
            strbuf.append(Long.toString(buf[i] & 0xff, 16));
        }
        return strbuf.toString().getBytes();
    }

    /**
     * True only when java.version begins with "1.7."; a version string such as "17.0.2" returns
     * false.
     */
    public static boolean isJava17() {
        String javaVersion = System.getProperty("java.version");
        if (javaVersion != null && javaVersion.startsWith("1.7."))
            return true;
        return false;
    }

    public static EPSProperties setConfigProperties(final String propertyFilename,
            final String[] params, final EPSProperties properties) {
        // put the properties in an EPSProperties object
        final EPSProperties coreProperties = new EPSProperties();

        // Later putAll calls override earlier ones. Precedence, lowest to highest, is: properties,
        // then params, then the file, then the file's ".override" companion.
        coreProperties.putAll(properties);

        // put params if any into the props
        if (params != null) {
            coreProperties.putAll(Utils.getProperties(params, ":"));
        }

        if (!Utils.isNullOrEmpty(propertyFilename)) {
            // attempt to acquire a WorkingFolder
            final String coreWorkingFolder = coreProperties.getProperty(WORKING_FOLDER, null);

            // put in the specified properties file
            coreProperties.putAll(Utils.getProperties(propertyFilename, coreWorkingFolder));

            // put in the specified overriding properties file
            coreProperties.putAll(Utils.getProperties(propertyFilename + ".override",
                    coreWorkingFolder));
        }
        return coreProperties;
    }

    /**
     * Returns empty properties when EFTLink.checkExists reports nothing above zero for the file.
     */
    public static EPSProperties getProperties(String propertyFilename, String workingFolderPath) {
        EPSProperties properties = new EPSProperties(); // empty props
        if (EFTLink.checkExists(propertyFilename, workingFolderPath) > 0) {
            properties = new EPSFileProperties(propertyFilename, workingFolderPath);
        }
        return properties;
    }

    private static final String WORKING_FOLDER = "WorkingFolder";

    /**
     * Utility method to get a Properties object from a string list of
     * "key<separator>value" pairs.
     * 
     * @param params
     *            String list of "key<separator>value" pairs
     * @param separator
     *            Separator string
     * @return Properties object containing the key/value pairs
     */
    public static EPSProperties getProperties(final String[] params, final String separator) {
        final EPSProperties properties = new EPSProperties();
        if (params != null) {
            for (final String param : params) {
                // split takes a regular expression, so separators with regex metacharacters need
                // escaping. Entries not splitting into exactly two non-empty parts, such as
                // "a:b:c", are dropped. Emptiness is checked before trimming. Duplicate keys keep
                // the last value. Null params give empty properties without logging.
                final String[] str = param.split(separator);
                if (str.length == 2 && !str[0].isEmpty() && !str[1].isEmpty()) {
                    properties.put(str[0].trim(), str[1].trim());
                }
            }
            if (properties.isEmpty()) {
                log.debug(Utils.class.getSimpleName() + ".getProperties: no parameter properties found");
            } else {
                log.debug(Utils.class.getSimpleName() + ".getProperties: parameter properties found:" + properties.toString());
            }
        }
        return properties;
    }

    /**
     * The name of the folder, under the installation root, that holds the service wrapper files
     * of this operating system, or "Unknown".
     */
    public static String getOSType() {
        final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (osName.startsWith("windows")) {
            return "Windows";
        }
        if (osName.startsWith("linux")) {
            return "Linux";
        }
        return "Unknown";
    }

    /**
     * Reads the stream to its end.
     */
    public static byte[] toByteArray(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /**
     * True when the text is one or more decimal digits.
     */
    public static boolean isNumeric(final String text) {
        return !isNullOrEmpty(text) && text.chars().allMatch(Character::isDigit);
    }
    
}// end class Utils
