/*
 * Runs two OPIServer processes chained together: the back server uses the Simulated core, and the
 * front server uses the OPIClient core, which forwards the POS's requests to the back server and
 * passes device requests from it on to the POS. TestPos plays the POS against the front server.
 * The servers and POS are started once for the class and shared by every test, so device requests
 * are cleared before each test, and checks on back.output() rely on the back server logging the
 * XML it receives. The last test starts its own front server whose back server is missing.
 */
package valrorel.eft.opi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import valrorel.eft.opi.server.OPIServer;
import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

/**
 * OPIServer with the OPIClient core, forwarding to a second OPIServer with the Simulated core.
 */
public class OPIClientTest {

    /**
     * Shared by all tests and closed in stopServers.
     */
    private static ServerProcess back;
    private static ServerProcess front;
    private static TestPos pos;

    @BeforeClass
    public static void startServers() throws Exception {
        // Four distinct free ports: back0 is the back server's main port, client1 the front
        // OPIClient core's device port, and front0 and front1 the front server's ports for the
        // POS.
        final int back0 = ServerProcess.freePort();
        final int client1 = ServerProcess.freePort();
        final int front0 = ServerProcess.freePort();
        final int front1 = ServerProcess.freePort();
        // The back server's second port is client1, so its device requests reach the front's
        // OPIClient core, which frontRoot sets to listen there.
        back = ServerProcess.start(ServerProcess.newRoot("EPSCore0=Simulated", "TLSEnabled=false", "Channel1IP=127.0.0.1"),
                OPIServer.class.getName(), "" + back0, "" + client1).awaitPort(back0);
        // Awaiting front0 before creating TestPos keeps the POS from connecting to a closed port.
        front = ServerProcess.start(frontRoot(back0, client1), OPIServer.class.getName(), "" + front0, "" + front1)
                .awaitPort(front0);
        pos = new TestPos(front0, front1);
    }

    /** A root for an OPIServer whose OPIClient core sends to port0 and listens for device requests on port1. */
    private static Path frontRoot(final int port0, final int port1) throws Exception {
        final Path root = ServerProcess.newRoot("EPSCore0=OPIClient", "TLSEnabled=false", "Channel1IP=127.0.0.1");
        Files.write(root.resolve("OPIClient.properties"), Arrays.asList("OPIClientServerIP=127.0.0.1",
                "OPIClientLocalIP=127.0.0.1", "OPIClientChannel0=" + port0, "OPIClientChannel1=" + port1,
                "OPIClientLogin=true", "OPIClientReconciliation=true", "OPIClientChannel0AbortRequestSupported=true",
                "OPIClientChannel2Supported=true"));
        return root;
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Closed in the reverse order of starting: the POS first, then the forwarding server, then
        // the server it forwards to.
        pos.close();
        front.close();
        back.close();
    }

    @Before
    public void forgetDeviceRequests() {
        // Device requests from earlier tests would otherwise satisfy the deviceRequestsWith checks
        // of the next test.
        synchronized (pos) {
            pos.deviceRequests.clear();
        }
    }

    @Test
    public void loginIsForwarded() throws Exception {
        assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
        // Finding the request type in the back server's output proves the login was forwarded, not
        // answered by the front server alone.
        assertTrue(back.output().contains("RequestType=\"Login\""));
    }

    @Test
    public void paymentRelaysDeviceRequestsToThePos() throws Exception {
        final Element response = pos.send(pos.card("CardPayment", " RequestSubType=\"PaymentByCard\"", "15.00", ""));
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertEquals("15.00", TestPos.find(response, "TotalAmount").getTextContent());
        // Display text, a signature request and printer output all came from the back server and
        // reached the POS through the OPIClient core.
        assertFalse(pos.deviceRequestsWith("<TextLine>authorising</TextLine>").isEmpty());
        assertFalse(pos.deviceRequestsWith("<Signature>").isEmpty());
        assertFalse(pos.deviceRequestsWith("OutDeviceTarget=\"Printer\"").isEmpty());
    }

    @Test
    public void reconciliationWithClosureIsForwardedAndPrinted() throws Exception {
        assertEquals("Success", pos.send(pos.service("ReconciliationWithClosure", "", "")).getAttribute("OverallResult"));
        assertTrue(back.output().contains("RequestType=\"ReconciliationWithClosure\""));
        assertFalse(pos.deviceRequestsWith("OutDeviceTarget=\"Printer\"").isEmpty());
    }

    @Test
    public void abortStopsAForwardedPayment() throws Exception {
        final String payment = pos.card("CardPayment", " RequestSubType=\"PaymentByCard\"", "16.00", "");
        // post does not wait for the response, so the abort can be sent while the payment is still
        // in progress.
        pos.post(payment);
        final long end = System.currentTimeMillis() + 60000;
        // Waits up to 60 seconds for the allocation message, so the abort arrives while the
        // payment is running; if the deadline passes the abort is sent anyway.
        while (pos.deviceRequestsWith("allocating card").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Pulls the RequestID out of the payment XML; (?s) lets the pattern span line breaks, and
        // the abort must carry the same ID.
        final String id = payment.replaceAll("(?s).*? RequestID=\"(\\d+)\".*", "$1");
        pos.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CardServiceRequest RequestType=\"AbortRequest\""
                + " ApplicationSender=\"TESTPOS\" WorkstationID=\"POS1\" RequestID=\"" + id + "\"/>");
        // The next response received is the payment's, ended as Aborted.
        assertEquals("Aborted", pos.next(60).getAttribute("OverallResult"));
        assertTrue(back.output().contains("RequestType=\"AbortRequest\""));
        // the Simulated core keeps the abort until its next logon
        pos.send(pos.service("Login", "", ""));
    }

    @Test
    public void posDeviceRequestGoesThroughChannel2() throws Exception {
        // A DeviceRequest sent by the POS to the front server; the back server's output shows it
        // arrived over channel 2.
        final Element response = pos.send(pos.header("DeviceRequest", "Output", "")
                + "<Output OutDeviceTarget=\"PinPad\"><TextLine>Hello over channel 2</TextLine></Output></DeviceRequest>");
        assertEquals("Success", response.getAttribute("OverallResult"));
        assertTrue(back.output().contains("Hello over channel 2"));
    }

    @Test
    public void otherServerDownGivesCommunicationError() throws Exception {
        // The OPIClient core points at freshly chosen free ports with no server behind them.
        final int front0 = ServerProcess.freePort();
        try (ServerProcess alone = ServerProcess.start(frontRoot(ServerProcess.freePort(), ServerProcess.freePort()),
                OPIServer.class.getName(), "" + front0, "" + ServerProcess.freePort()).awaitPort(front0);
                TestPos pos2 = new TestPos(front0, 0)) {
            // A forward that cannot connect is reported to the POS as CommunicationError.
            assertEquals("CommunicationError", pos2.send(pos2.service("Login", "", "")).getAttribute("OverallResult"));
        }
    }
}
