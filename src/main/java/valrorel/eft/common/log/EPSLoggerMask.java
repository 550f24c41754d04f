package valrorel.eft.common.log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valrorel.eft.cardrange.CardRange;

import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;

/**
 * Utility functions to mask different properties of a message String
 */
public class EPSLoggerMask {
	/**
	 * Needs a dot in the part after '@'; each match is replaced with "#@#".
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile("([a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9_-]+)");
	private static final String EMAIL_MASK = "#@#";

	private static List<String> contentMaskList;
	private static List<EPSLoggerPartialMaskType> contentPartialMaskList;
	
	// Mask Security information anywhere in XML content
	static {
		contentMaskList = new ArrayList<>();
		contentMaskList.add("SecurityCode");
		contentMaskList.add("Signature");
		
		// Cheque details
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
		
		contentPartialMaskList = new ArrayList<>();
	}

	private EPSLoggerMask() {
		throw new IllegalStateException();
	}
	
	/**
	 * Add a content field to be masked completely in the logged message.
	 * @param fieldName	String
	 */
	public synchronized static void addContentMask(final String fieldName) {
		// Duplicate names are ignored; partial masks below are not de-duplicated.
		if (!contentMaskList.contains(fieldName)) {
			contentMaskList.add(fieldName);
		}
	}

	/**
	 * Add a content field to be masked partially in the logged message.
	 * @param fieldName	String
	 * @param mask	String
	 */
	public static void addContentMask(final String fieldName, final String mask) {
		contentPartialMaskList.add(new EPSLoggerPartialMaskType(fieldName, mask));
	}

	/**
	 * Mask the data (either private XML content or payment card PAN data) in a Log4j2 Message
	 * @param message	Message - The message to mask
	 * @param maskCardData	boolean
	 * @return message with bespoke masked fields and/or all payment card PAN data masked
	 */
	public static Message maskPrivateData(final Message message, final boolean maskCardData) {
		// The formatted text is masked, so the returned SimpleMessage no longer carries the
		// original parameters.
		return new SimpleMessage(maskPrivateData(message.getFormattedMessage(), maskCardData));
	}

	
	/** Mask numeric only strings in the message body
	 * 
	 * @param message String
	 * @param minLength int
	 * @param maxLength int
	 * @param headLength int
	 * @param tailLength int
	 * @param maskNumberWithSpaces boolean
	 * @return masked string
	 */
	private static String maskNumericStrings(String message, final int minLength, final int maxLength, final int headLength, final int tailLength, final boolean maskNumberWithSpaces) {
		// String functions which modify content are horribly slow so need
		// to use Character array
		// For this purpose we will scan the string character by character,
		// and find any strings of asterisks/digits.
		char[] chars = new char[message.length()];
		// Masking replaces characters in place, so the result has the same length as the input.
		message.getChars(0, message.length(), chars, 0);

		int digitInNumberPosition = 0;
		int startPos = 0;
		int endPos = 0;

		// First mask any strings of digits with leading card range range
		for (int i = 0; i < chars.length;) {

			// Find first digit
			startPos = i;
			while ((startPos < chars.length) && (!Character.isDigit(chars[startPos]) && (chars[startPos] != '*' && chars[startPos] != 'X'))) {
				startPos++;
			}

			// Find end of digit/*
			endPos = startPos;
			// '*' and 'X' count toward the run length, so partly masked numbers are still matched.
			while ((endPos < chars.length) && (Character.isDigit(chars[endPos]) || (chars[endPos] == '*') || (chars[endPos] == 'X'))) {
				endPos++;
			}

			// E.g. with head 6 and tail 4, a 16-digit run keeps its first 6 and last 4 characters
			// and the middle 6 become '#'.
			if (((endPos - startPos) >= minLength) && ((endPos - startPos) <= maxLength)) {

				// we have found a number within the characters defined so mask
				// all but the
				// leading digits in the card range
				for (int j = startPos + headLength; j < (endPos - tailLength); j++) {
					// Existing '*' characters are kept as they are.
					if (chars[j] != '*') {
						chars[j] = '#';
					}
				}

				// we also need to mask any csv value that is immediately
				// after a number of this type
				if (((endPos) < chars.length - 1) && (chars[endPos] == '=') && (Character.isDigit(chars[endPos + 1]))) {
					endPos++;
					startPos = endPos;
					while ((endPos < chars.length) && (Character.isDigit(chars[endPos]) || (chars[endPos] == '*'))) {
						endPos++;
					}

					for (int j = startPos; j < endPos; j++) {
						if (chars[j] != '*') {
							chars[j] = '#';
						}
					}

				}
			}

			i = endPos;

		}

		// Now mask any strings of digits with spaces
		if (maskNumberWithSpaces) {
			for (int i = 0; i < chars.length;) {
				// Find first digit
				startPos = i;
				while ((startPos < chars.length) && (!Character.isDigit(chars[startPos]))) {
					startPos++;
				}

				// Find end of digit/space
				endPos = startPos;
				int actualdigits = 0;
				// Spaces may appear inside a run but not start it, and only digits count toward
				// the length, e.g. "4111 1111 1111 1111" is 16 digits in 19 characters.
				while ((endPos < chars.length) && ((Character.isDigit(chars[endPos])) || ((endPos != startPos) && (chars[endPos] == ' ')))) {
					if (Character.isDigit(chars[endPos])) {
						actualdigits++;
					}

					endPos++;
				}

				if ((actualdigits > 0) && (actualdigits >= minLength) && (actualdigits <= maxLength)) {

					// we have found a number within the characters defined so
					// mask all but the
					// leading digits in the card range
					digitInNumberPosition = 0;
					for (int j = startPos; j < endPos; j++) {
						if (Character.isDigit(chars[j])) {
							digitInNumberPosition++;

							// Positions count digits, not characters, so spaces do not shift which
							// head and tail digits stay visible.
							if ((digitInNumberPosition > headLength) && (digitInNumberPosition <= (actualdigits - tailLength))) {
								chars[j] = '#';
							}
						}
					}

				}

				i = endPos;
			}
		}

		String retMask = new String(chars);
		chars = null;
		return retMask;
	}

	/** Mask XML values from a particular start position
	 * 
	 * @param message String
	 * @param leadIn String
	 * @param lengthAllowed int
	 * @return String
	 */
	private static String maskXMLContent(String message, final String leadIn, final int lengthAllowed) {

		int matchPos = message.indexOf(leadIn);

		if (matchPos >= 0) {
			// String functions which modify content are horribly slow so need
			// to use Character array
			char[] chars = new char[message.length()];
			message.getChars(0, message.length(), chars, 0);

			char[] temp;

			while (matchPos >= 0) {
				try {
					// Get tag information for element
					final int openTagEndPos = message.indexOf(">", matchPos);

					// Self-closing elements have no content and are skipped.
					if (message.charAt(openTagEndPos - 1) != '/') {
						// Get start position of element content
						final int nextTagPos = message.indexOf("<", openTagEndPos);

						// Get start position of close tag
						final int closeTagPos = message.indexOf("</", openTagEndPos);

						// Only content without nested tags is masked: the first '<' after the open
						// tag must start the closing tag.
						if ((closeTagPos >= 0) && (closeTagPos == nextTagPos)) {
							// if content is less than 40 characters then mask
							// entire content over maximum allowed length
							if ((closeTagPos - openTagEndPos - lengthAllowed) > 40) {
								final int foldStart = openTagEndPos + 1 + lengthAllowed;
								final int foldEnd = closeTagPos;
								final int foldLength = foldEnd - foldStart;

								temp = chars;
								chars = new char[temp.length - foldLength + 3];

								System.arraycopy(temp, 0, chars, 0, foldStart);
								for (int i = 0; i < 3; i++) {
									chars[foldStart + i] = '.';
								}
								System.arraycopy(temp, foldEnd, chars, foldStart + 3, temp.length - foldEnd);

								// message is replaced so that later indexOf positions match the
								// shortened chars array.
								message = new String(chars);
							} else {
								for (int i = openTagEndPos + 1 + lengthAllowed; i < closeTagPos; i++) {
									chars[i] = '#';
								}
							}
						}
					}
				} catch (final Exception e) { // NOSONAR
					// We have made one of our assumptions incorrectly, but
					// better not return as we want to mask!
				}

				// Find next tag
				matchPos = message.indexOf(leadIn, matchPos + 1);
			}

			final String retMask = new String(chars);

			chars = null;

			return retMask;
		}

		return message;
	}

	/** Mask JSon values from a particular start position
	 * 
	 * @param message String
	 * @param leadIn String
	 * @param lengthAllowed int
	 * @return String
	 */
	private static String maskJSonContent(String message, final String leadIn, final int lengthAllowed) {

		int matchPos = message.indexOf(leadIn);

		if (matchPos >= 0) {
			// String functions which modify content are horribly slow so need
			// to use Character array
			char[] chars = new char[message.length()];
			message.getChars(0, message.length(), chars, 0);

			char[] temp;

			while (matchPos >= 0) {
				try {
					int valuePos = matchPos + leadIn.length();
					while ((valuePos < message.length()) && Character.isWhitespace(message.charAt(valuePos))) {
						valuePos++;
					}
					final boolean quoted = (leadIn.charAt(leadIn.length() - 1) != ':') || (valuePos >= message.length()) || (message.charAt(valuePos) == '"');

					// Get start position of element content
					final int nextTagPos = quoted ? message.indexOf("\"", matchPos + leadIn.length() - 1) : valuePos - 1;

					// Get end of element
					final int closeTagPos = quoted ? message.indexOf("\"", nextTagPos + 1) : endOfJSonValue(message, valuePos);

					if (closeTagPos >= 0) {
						// if content is less than 40 characters then mask
						// entire content over maximum allowed length
						if ((closeTagPos - nextTagPos - lengthAllowed) > 40) {
							final int foldStart = nextTagPos + 1 + lengthAllowed;
							final int foldEnd = closeTagPos;
							final int foldLength = foldEnd - foldStart;

							temp = chars;
							chars = new char[temp.length - foldLength + 3];

							System.arraycopy(temp, 0, chars, 0, foldStart);
							for (int i = 0; i < 3; i++) {
								chars[foldStart + i] = '.';
							}
							System.arraycopy(temp, foldEnd, chars, foldStart + 3, temp.length - foldEnd);

							message = new String(chars);
						} else {
							for (int i = nextTagPos + 1 + lengthAllowed; i < closeTagPos; i++) {
								chars[i] = '#';
							}
						}
					}
				} catch (final Exception e) { // NOSONAR
					// We have made one of our assumptions incorrectly, but
					// better not return as we want to mask!
				}

				// Find next tag
				matchPos = message.indexOf(leadIn, matchPos + 1);
			}

			final String retMask = new String(chars);

			chars = null;

			return retMask;
		}

		return message;
	}

	static int endOfJSonValue(final String message, int pos) {
		while ((pos < message.length()) && (",}] \t\r\n".indexOf(message.charAt(pos)) < 0)) {
			pos++;
		}
		return pos;
	}

	/** Process XML values from a particular start position for a mask; content is
	 * copied back as is, or masked with # if it cannot be copied
	 * 
	 * @param message String
	 * @param leadIn String
	 * @param mask String
	 * @return String
	 */
	private static String maskXMLContent(String message, final String leadIn, final String mask) {

		int matchPos = message.indexOf(leadIn);

		if (matchPos > 0) {
			// String functions which modify content are horribly slow so need
			// to use Character array
			char[] chars = new char[message.length()];
			message.getChars(0, message.length(), chars, 0);

			char[] temp;

			while (matchPos > 0) {
				try {
					// Get tag information for element
					final int openTagEndPos = message.indexOf(">", matchPos);

					if (message.charAt(openTagEndPos - 1) != '/') {
						// Get start position of element content
						final int nextTagPos = message.indexOf("<", openTagEndPos);

						// Get start position of close tag
						final int closeTagPos = message.indexOf("</", openTagEndPos);

						if ((closeTagPos >= 0) && (closeTagPos == nextTagPos)) {
							boolean failsafe = false;

							try {
								// Content is copied out and back; a length change on the round
								// trip, or any exception, masks the whole content with '#'.
								final int stringLen = closeTagPos - openTagEndPos - 1;
								
								// first extract content string
								temp = new char[stringLen];
								System.arraycopy(chars, openTagEndPos + 1, temp, 0, stringLen);
								
								final String tempString = new String(temp);
								
								// copy content string back
								temp = tempString.toCharArray();

								if (stringLen == temp.length) {
									System.arraycopy(temp, 0, chars, openTagEndPos + 1, stringLen);
								} else {
									failsafe = true;
								}
							} catch (final Exception e) { // NOSONAR
								failsafe = true;
							} finally {
								// if error received, mask with # as a failsafe
								if (failsafe) {
									for (int i = openTagEndPos + 1; i < closeTagPos; i++) {
										chars[i] = '#';
									}
								}
							}
						}
					}
				} catch (final Exception e) { // NOSONAR
					// We have made one of our assumptions incorrectly, but
					// better not return as we want to mask!
				}

				// Find next tag
				matchPos = message.indexOf(leadIn, matchPos + 1);
			}

			final String retMask = new String(chars);

			chars = null;

			return retMask;
		}

		return message;
	}

	/** JSon values are not masked with a mask; returns the message unchanged
	 * 
	 * @param message String
	 * @param leadIn String
	 * @param mask String
	 * @return String
	 */
	private static String maskJSonContent(String message, final String leadIn, final String mask) {

		return message;
	}

	/** Mask Card Data, leaving the configured number of leading and trailing PAN digits visible
	 * 
	 * @param message String
	 * @return String
	 */
	private static String maskCardData(final String message) {

		// Numbers of 12 to 24 digits, including spaced forms, are treated as card numbers.
		return maskNumericStrings(message, 12, 24, CardRange.getUnmaskedPANStartLength(), CardRange.getUnmaskedPANEndLength(), true);
	}

	/** 
	 * Mask the data (either private XML content or payment card PAN data) in a message String
	 * 
	 * @param message String
	 * @param maskCardData  boolean
	 * @return String
	 */
	public static String maskPrivateData(String message, final boolean maskCardData) {

		// Field masking runs first, then card and email masking scan the already masked text.
		message = maskXMLContent(message, "<InString MaskLog=\"true\"", 0);

		message = maskXMLContent(message, "<InNumber MaskLog=\"true\"", 0);

		message = maskXMLContent(message, "<TextLine MaskLog=\"true\"", 0);

		message = maskJSonContent(message, "InString:{\"MaskLog=\":\"true\"", 0);

		message = maskJSonContent(message, "InNumber:{\"MaskLog=\":\"true\"", 0);

		message = maskJSonContent(message, "TextLine:{\"MaskLog=\":\"true\"", 0);

		// Each field is matched in both XML form "<Name" and JSON form "\"Name\":".
		for (int i = 0; i < contentMaskList.size(); i++) {
			final String element = contentMaskList.get(i);
			message = maskXMLContent(message, "<" + element, 0);
			message = maskJSonContent(message, "\"" + element + "\":", 0);
		}

		// If the mask list has any fields configured to be masked partially, carry it out.
		for (int i = 0; i < contentPartialMaskList.size(); i++) {
			EPSLoggerPartialMaskType maskInfo = contentPartialMaskList.get(i);
			final String element = maskInfo.getFieldName();
			final String mask = maskInfo.getMask();
			message = maskXMLContent(message, "<" + element, mask);
			message = maskJSonContent(message, "\"" + element + "\":", mask);
		}

		if (maskCardData) {
			message = maskCardData(message);
		}

		message = maskEmails(message);

		return message;
	}

	/**
	 * Replaces any emails in a log string with a mask
	 * @param msg	String
	 * @return String
	 */
	public static String maskEmails(final String msg) {
		final Matcher matcher = EMAIL_PATTERN.matcher(msg);
		return matcher.replaceAll(EMAIL_MASK);
	}

	/**
	 * Returns the String in ASCII and HEX format of the byte array
	 * 
	 * @param buff	byte[] - The byte array to convert into a presentable text format
	 * @return	String
	 */
	public static String hexBuff(final byte[] buff) {
		return hexBuff(buff, "");
	}

	/**
	 * Returns the String in ASCII and HEX format of the byte array
	 * @param buff byte[]
	 * @param prefix String
	 * @return String
	 */
	public static String hexBuff(final byte[] buff, final String prefix) {
		// Hex cells are 3 characters and short rows are padded to 16 cells, so the ASCII column
		// lines up.
		final int bytesPerLine = 16;

		String text = "";

		// Add each row of 16 bytes
		for (int i = 0; i < buff.length; i += bytesPerLine) {
			text += ((i > 0) ? "\n" : "");

			// Add prefix to every row
			text += prefix;

			// We should show 16 bytes on this line before linefeed
			int j = 0;
			for (; (j < bytesPerLine) && ((i + j) < buff.length); j++) {
				text += hex(buff[i + j]) + " ";
			}

			// Pad out if there are less than 16 on the last row
			for (; j < bytesPerLine; j++) {
				text += "   ";
			}

			// Add spaces, then the ASCII
			text += "    ";
			for (j = 0; (j < bytesPerLine) && ((i + j) < buff.length); j++) {
				// Only printable ASCII from 0x20 to 0x7E is shown; any other byte appears as '.'.
				if ((buff[i + j] >= 0x20) && (buff[i + j] <= 0x7E)) {
					text += new String(new byte[] { buff[i + j] });
				} else {
					text += ".";
				}
			}

		}

		return text;
	}

	/**
	 * Converts a byte to HEX String format
	 * 
	 * @param value byte
	 * @return String
	 */
	public static String hex(final byte value) {
		byte[] buff = new byte[2];

		// Use unsigned numbers
		int unsigned = value;
		// Bytes are signed, so -1 becomes 255 and prints as "FF".
		if (unsigned < 0) {
			unsigned += 256;
		}

		// Calculate top nibble
		final int topNibble = unsigned / 16;
		// 0x30 is '0' and 0x41 is 'A', e.g. 0x3C gives top 3 and bottom 12, written as "3C".
		if (topNibble < 10) {
			buff[0] = (byte) (0x30 + topNibble);
		} else {
			buff[0] = (byte) (0x41 + (topNibble - 10));
		}

		// Calculate bottom nibble
		final int bottomNibble = unsigned % 16;
		if (bottomNibble < 10) {
			buff[1] = (byte) (0x30 + bottomNibble);
		} else {
			buff[1] = (byte) (0x41 + (bottomNibble - 10));
		}

		return new String(buff);
	}

}
