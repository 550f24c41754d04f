/*
 * Runs a card payment with DelegatedDisplay=true. The prompts and display text go to the server's
 * console handler instead of the POS. The test queues the cashier's answers on the server's input
 * before the payment. It then checks that the prompts appear in the server output, that no
 * CashierDisplay device request reaches the POS, and that printer output still does.
 */
package valrorel.eft.opi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;
import org.w3c.dom.Element;

import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

public class OPIServerDelegatedDisplayTest {

    @Test
    public void cashierDisplayAndInputGoToTheHandler() throws Exception {
        final int port0 = ServerProcess.freePort();
        final int port1 = ServerProcess.freePort();
        // DelegatedDisplay=true hands cashier display and input to the handler.
        final Path root = ServerProcess.newRoot("EPSCore0=Simulated", "TLSEnabled=false", "Channel1IP=127.0.0.1",
                "DelegatedDisplay=true");
        try (ServerProcess server = ServerProcess.start(root, OPIServer.class.getName(), "" + port0, "" + port1).awaitPort(port0);
                TestPos pos = new TestPos(port0, port1)) {
            // the default handler, the device proxy stand-in, takes the cashier's answers from the console
            server.input("1", "yes");
            // The queued answers "1" and "yes" answer the authorisation type prompt and the
            // signature check in turn.
            final Element response = pos.send(pos.card("CardPayment", "", "10.00", ""));
            assertEquals("Success", response.getAttribute("OverallResult"));
            final String output = server.output();
            // The handler writes each prompt and display line to the server output with an input:
            // or display: prefix.
            assertTrue(output, output.contains("input: EFT Simulator - select authorisation type"));
            assertTrue(output, output.contains("display: authorising"));
            assertTrue(output, output.contains("input: Signature OK"));
            // Cashier display never reaches the POS, while printer output still does.
            assertTrue(pos.deviceRequestsWith("CashierDisplay").isEmpty());
            assertFalse(pos.deviceRequestsWith("OutDeviceTarget=\"Printer\"").isEmpty());
        }
    }
}
