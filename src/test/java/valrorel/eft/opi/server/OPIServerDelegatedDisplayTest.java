package valrorel.eft.opi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;
import org.w3c.dom.Element;

import valrorel.eft.interfaces.DelegatedDisplay;
import valrorel.eft.interfaces.DelegatedDisplayCallback;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

public class OPIServerDelegatedDisplayTest {

    /** The configured DelegatedDisplayHandler: prints what it gets, picks the first menu item, says yes. */
    public static class Handler implements DelegatedDisplay {
        public void startSession(final DelegatedDisplayCallback delegate) {
            System.out.println("delegated start");
        }

        public void startSession(final DelegatedDisplayCallback delegate, final OPISession opiSession) {
            System.out.println("delegated start " + opiSession.getRequestID());
        }

        public void endSession() {
            System.out.println("delegated end");
        }

        public void suspendSession() {
        }

        public void resumeSession() {
        }

        public DeviceResponse deviceOutput(final DeviceRequest request) {
            System.out.println("delegated output: " + request.getTextAsString());
            return new DeviceResponse(true);
        }

        public DeviceResponse deviceInput(final DeviceRequest request) {
            System.out.println("delegated input " + request.getAction() + ": " + request.getTextAsString());
            final DeviceResponse response = new DeviceResponse(true);
            response.setOperatorInput(request.getAction() == DeviceRequest.DISPLAY_MENU ? "1" : "yes");
            return response;
        }
    }

    @Test
    public void cashierDisplayAndInputGoToTheHandler() throws Exception {
        final int port0 = ServerProcess.freePort();
        final int port1 = ServerProcess.freePort();
        final Path root = ServerProcess.newRoot("EPSCore0=Simulated", "TLSEnabled=false", "Channel1IP=127.0.0.1",
                "DelegatedDisplay=true", "DelegatedDisplayHandler=" + Handler.class.getName());
        try (ServerProcess server = ServerProcess.start(root, OPIServer.class.getName(), "" + port0, "" + port1).awaitPort(port0);
                TestPos pos = new TestPos(port0, port1)) {
            final Element response = pos.send(pos.card("CardPayment", "", "10.00", ""));
            assertEquals("Success", response.getAttribute("OverallResult"));
            final String output = server.output();
            assertTrue(output, output.contains("delegated input 4: EFT Simulator - select authorisation type"));
            assertTrue(output, output.contains("delegated output: authorising"));
            assertTrue(output, output.contains("delegated input 3: Signature OK"));
            assertTrue(output, output.contains("delegated end"));
            assertTrue(pos.deviceRequestsWith("CashierDisplay").isEmpty());
            assertFalse(pos.deviceRequestsWith("OutDeviceTarget=\"Printer\"").isEmpty());
        }
    }
}
