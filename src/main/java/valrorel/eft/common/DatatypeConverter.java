package valrorel.eft.common;

import java.util.Base64;

/**
 * Conversions of binary data to and from its Base64 text.
 */
public final class DatatypeConverter {

    private DatatypeConverter() {}

    public static String _printBase64Binary(final byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] _parseBase64Binary(final String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
