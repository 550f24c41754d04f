/*
 * Opens the Swing log window through EPSLogger.getEPSLogger(class, true), waits until logged text
 * appears in it, then logs one line holding a card number, expiry date and security code at each
 * of four levels and reads back every JTextArea in EPSLoggerView frames. The test passes only if
 * each line appears masked and none of the three raw values appears anywhere. closeWindow turns
 * the window off and disposes every frame after the class has run.
 */
package valrorel.eft.common.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

/**
 * The log window that the LogWindow argument opens (EPSLogger.getEPSLogger(class, true), as
 * OPIServer.initialize calls it) shows card data masked. Needs a display: .ci/run gives it Xvfb.
 */
public class EPSLoggerViewTest {

    /**
     * Disposes every frame, not only the log window, so no window outlives the test class.
     */
    @AfterClass
    public static void closeWindow() {
        EPSLogger.setLogWindowEnabled(false);
        for (final Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    @Test
    public void windowShowsCardDataMasked() throws Exception {
        // Skipped rather than failed when no display is available.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        final EPSLogger log = EPSLogger.getEPSLogger(EPSLoggerViewTest.class, true);
        // Deadline of 30 seconds for the window to show text.
        final long end = System.currentTimeMillis() + 30000;
        // Logs again on each pass because the window may not exist yet when the first line is
        // written; the loop stops once any of these lines shows up.
        while (!windowText().contains("window open")) {
            assertTrue("no log window", System.currentTimeMillis() < end);
            log.info("window open");
            Thread.sleep(200);
        }

        // A 16-digit PAN, a four-digit expiry date and a three-digit security code inside the
        // element names that the masking looks for.
        final String card = "<CardPAN>4539791000002515</CardPAN><ExpiryDate>1229</ExpiryDate><SecurityCode>737</SecurityCode>";
        log.info("info " + card);
        log.warn("warn " + card);
        log.error("error " + card);
        log.tab("10100", "tab " + card);

        final String text = windowText();
        for (final String level : new String[] {"info", "warn", "error", "tab"}) {
            // The first six and last four digits stay: 4539791000002515 becomes 453979, six # and
            // 2515; expiry and security code become all #, one per digit.
            assertTrue(text, text.contains(level + " <CardPAN>453979######2515</CardPAN><ExpiryDate>####</ExpiryDate>"
                    + "<SecurityCode>###</SecurityCode>"));
        }
        // Checks the whole window, so an unmasked copy on any other line also fails.
        assertFalse(text, text.contains("4539791000002515") || text.contains(">1229<") || text.contains(">737<"));
    }

    private static String windowText() {
        final StringBuilder text = new StringBuilder();
        // Only EPSLoggerView frames are read, so text in other windows cannot satisfy the checks.
        for (final Frame frame : Frame.getFrames()) {
            if (frame instanceof EPSLoggerView) {
                collect(frame, text);
            }
        }
        return text.toString();
    }

    /**
     * Walks nested containers depth first, appending each text area's text with a line break; a
     * JTextArea's own children are not visited.
     */
    private static void collect(final Container container, final StringBuilder text) {
        for (final Component child : container.getComponents()) {
            if (child instanceof JTextArea) {
                text.append(((JTextArea) child).getText()).append('\n');
            } else if (child instanceof Container) {
                collect((Container) child, text);
            }
        }
    }
}
