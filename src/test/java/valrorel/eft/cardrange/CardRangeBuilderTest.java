/*
 * Tests the card range tool as a separate process started in a temporary root that holds a
 * generated CardRange.xml, then checks its printed output and the files it leaves behind.
 * cardRanges builds the XML from a stored masking CRC, a mask limit, a loyalty flag and groups of
 * four range values; rootWith writes it into a fresh root; run starts the tool, requires exit code
 * 0 and returns its output. One test covers the CRC check, a bad entry and a path containing a
 * space; the other covers merging an update file and the backup files made on the way.
 */
package valrorel.eft.cardrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import valrorel.eft.support.ServerProcess;

/** CardRangeBuilder's main, run in an eftlink root on its CardRange.xml. */
public class CardRangeBuilderTest {

    /**
     * Templates filled by String.format; the %s values come straight from cardRanges' arguments,
     * so quotes in them would break the XML.
     */
    private static final String CARD_TYPE = "  <CardTypeAttributes CardType=\"1\" MaskFrom=\"6\" MaskTo=\"%s\" />";
    private static final String TENDER = "  <TenderAttributes Tender=\"CARD\" LoyaltyEligible=\"%s\" />";
    private static final String RANGE = "  <Range Start=\"%s\" End=\"%s\" Name=\"%s\" CardType=\"%s\" Core=\"0\" />";

    /** A CardRange.xml with a MaskingCRC entry, card type 1 masked up to maskTo, and the ranges. */
    private static String cardRanges(final String crc, final String maskTo, final String loyalty, final String... ranges) {
        final List<String> lines = new ArrayList<>();
        lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        lines.add("<CardRanges>");
        // The stored CRC goes in its own CardTypeAttributes element, separate from the masked card
        // type.
        lines.add("  <CardTypeAttributes MaskingCRC=\"" + crc + "\" />");
        lines.add(String.format(CARD_TYPE, maskTo));
        lines.add(String.format(TENDER, loyalty));
        // Reads the varargs four at a time as start, end, name and card type; eight values give
        // two Range lines, and a count that is not a multiple of four throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ranges.length; i += 4) {
            lines.add(String.format(RANGE, ranges[i], ranges[i + 1], ranges[i + 2], ranges[i + 3]));
        }
        lines.add("</CardRanges>");
        return String.join("\n", lines);
    }

    private static String run(final Path root) throws Exception {
        return run(root, "CardRange.xml");
    }

    private static String run(final Path root, final String file) throws Exception {
        // The try block closes the process even when an assertion below fails.
        try (ServerProcess tool = ServerProcess.start(root, CardRangeBuilder.class.getName(), file)) {
            // A non-zero exit or no exit within the wait fails the test before any output is
            // checked.
            assertEquals(0, tool.waitFor(60));
            return tool.output();
        }
    }

    private static Path rootWith(final String cardRange) throws IOException {
        // The string is one property line for the new root's configuration.
        final Path root = ServerProcess.newRoot("TLSEnabled=false");
        Files.write(root.resolve("CardRange.xml"), cardRange.getBytes(StandardCharsets.UTF_8));
        return root;
    }

    @Test
    public void checkPrintsTheMaskingCrcAndReportsABadEntry() throws Exception {
        // 16776D28 is the value the tool calculates for these entries, as the assertion on
        // "Calculated value" below shows, so the stored CRC matches.
        final String valid = cardRanges("16776D28", "12", "true",
                "4000", "4999", "VISA", "1", "5100", "5599", "MASTERCARD", "1");
        String out = run(rootWith(valid));
        assertTrue(out, out.contains("MaskingCRC matches"));
        assertTrue(out, out.contains("Calculated value (hex): 16776D28"));
        assertFalse(out, out.contains("ERROR"));

        // Card type "x" is not numeric, so the AMEX range is reported as invalid; the stored
        // 1234ABCD then does not match and the masking overrides are ignored.
        out = run(rootWith(cardRanges("1234ABCD", "12", "true",
                "4000", "4999", "VISA", "1", "3400", "3499", "AMEX", "x")));
        assertTrue(out, out.contains("invalid card range - null, 3400, 3499, AMEX, x, 0"));
        assertTrue(out, out.contains("MaskingCRC invalid"));
        assertTrue(out, out.contains("Masking overrides ignored"));
        // The calculated value differs from the stored one, so it is never printed as 1234ABCD.
        assertFalse(out, out.contains("Calculated value (hex): 1234ABCD"));

        // a file in a folder whose name has a space
        final Path root = rootWith("");
        Files.createDirectories(root.resolve("card ranges"));
        Files.write(root.resolve("card ranges/CardRange.xml"), valid.getBytes(StandardCharsets.UTF_8));
        out = run(root, "card ranges/CardRange.xml");
        assertTrue(out, out.contains("MaskingCRC matches"));
    }

    @Test
    public void mergesAnUpdateKeepingLocalSettingsAndBackups() throws Exception {
        final String old = cardRanges("16776D28", "12", "true",
                "4000", "4999", "VISA", "1", "5100", "5599", "MASTERCARD", "1");
        final Path root = rootWith(old);
        // The update changes names, adds range 6000-6999, drops MASTERCARD and brings a different
        // mask limit, loyalty flag and CRC.
        Files.write(root.resolve("CardRange.xml.update"), cardRanges("99EE8A8A", "14", "false",
                "4000", "4999", "VISA DEBIT", "1", "6000", "6999", "OTHER", "1").getBytes(StandardCharsets.UTF_8));

        final String out = run(root);
        final String merged = new String(Files.readAllBytes(root.resolve("CardRange.xml")), StandardCharsets.UTF_8);
        // the update's ranges and names, the local masking and tender values, the local-only range
        assertTrue(merged, merged.contains("Name=\"VISA DEBIT\""));
        assertTrue(merged, merged.contains("Start=\"6000\""));
        assertTrue(merged, merged.contains("MaskTo=\"12\""));
        assertTrue(merged, merged.contains("LoyaltyEligible=\"true\""));
        // (?s) lets .* cross line breaks, while [^\n]* keeps Start and Name on one line, so this
        // proves the local-only 5100 range kept its own name.
        assertTrue(merged, merged.matches("(?s).*<Range Start=\"5100\"[^\n]*Name=\"MASTERCARD\".*"));
        // both inputs had a valid MaskingCRC, so the merged file gets its own
        assertTrue(out, out.contains("Rechecking masking CRC"));
        assertTrue(out, out.contains("MaskingCRC matches"));
        // The merged file holds the CRC recalculated from the merged content, so neither input's
        // value may survive.
        assertFalse(merged, merged.contains("16776D28") || merged.contains("99EE8A8A"));

        final List<String> files;
        try (Stream<Path> list = Files.list(root)) {
            // Sorted so read finds the same file on every platform when several share a prefix.
            files = list.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
        // The update file is gone afterwards, renamed or removed, so a second run does not merge
        // it again.
        assertFalse(files.toString(), files.contains("CardRange.xml.update"));
        // The backup is byte-for-byte the CardRange.xml from before the merge.
        assertEquals(old, read(root, files, "CardRange.xml.backup."));
        assertEquals(merged.trim(), read(root, files, "CardRange.xml.merge.").trim());
        assertTrue(read(root, files, "CardRange.xml.update.").contains("VISA DEBIT"));
    }

    /**
     * Returns the first name, in the given order, that starts with prefix; the prefixes carry a
     * suffix appended by the tool, so they are matched with startsWith rather than looked up.
     */
    private static String read(final Path root, final List<String> files, final String prefix) throws IOException {
        for (final String name : files) {
            if (name.startsWith(prefix)) {
                return new String(Files.readAllBytes(root.resolve(name)), StandardCharsets.UTF_8);
            }
        }
        // An AssertionError fails the test with the listing shown, rather than a
        // NullPointerException later.
        throw new AssertionError("no " + prefix + "* in " + files);
    }
}
