/*
 * Runs one server process for the whole class, with config lines for a simulated core, TLS off and
 * a PosType, and an extra leading argument "notaport" before the two ports. A TestPos connects to
 * channel 0 and listens on channel 1. Each test sends framed XML through the shared pos and checks
 * OverallResult and selected elements. Device requests from the server are answered automatically
 * and recorded in pos.deviceRequests, and mark() and since() limit a check to the requests
 * recorded after a step. Server state and the pos answers map carry from test to test, so any
 * changed answer is restored in a finally block.
 */
package valrorel.eft.opi.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import valrorel.eft.common.DatatypeConverter;
import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

/**
 * The ServiceRequests, notifications and POS device requests of a POS, against one OPIServer
 * (Simulated core, TLS off) started by its main with an explicit PosType and a stray argument.
 */
public class OPIServerLoginTest {

    /**
     * Shared by every test; started once in start and killed in stop.
     */
    private static ServerProcess server;
    private static TestPos pos;

    @BeforeClass
    public static void start() throws Exception {
        // freePort closes its probe socket before returning, so the port is only known to be free
        // at that moment; the two calls give the ports for channel 0 and channel 1.
        final int port0 = ServerProcess.freePort();
        final int port1 = ServerProcess.freePort();
        final Path root = ServerProcess.newRoot("EPSCore0=Simulated", "TLSEnabled=false", "Channel1IP=127.0.0.1",
                "PosType=Retail");
        // "notaport" comes before the two ports; the first test expects "invalid argument" in the
        // output while the server still listens on port0. awaitPort blocks until a connect
        // succeeds (up to 30 s), so the pos is only created once the server listens.
        server = ServerProcess.start(root, OPIServer.class.getName(), "notaport", "" + port0, "" + port1).awaitPort(port0);
        // TestPos binds port1 before connecting to port0, so the channel 1 listener exists before
        // the server can reach it.
        pos = new TestPos(port0, port1);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing channel 0 makes the pos reader thread's read fail, and it ends quietly; the
        // server process is then killed.
        pos.close();
        server.close();
    }

    @Test
    public void startsWithAnExplicitPosTypeAndReportsABadArgument() throws Exception {
        // output() reads what the process has written to its log file so far.
        assertTrue(server.output().contains("invalid argument"));
    }

    @Test
    public void answersALoginWithStoreDataLogoffDiagnosisAndARepeat() throws Exception {
        // A Login carrying store data; the test expects the terminal DeviceID that the simulated
        // core reports.
        final Element login = pos.send(pos.header("ServiceRequest", "Login", "") + "<POSdata><POSTimeStamp>2026-12-17T10:00:00"
                + "</POSTimeStamp><StoreID>77</StoreID><StoreName>Test Store</StoreName><StoreAddress1>1 High St</StoreAddress1>"
                + "<StoreAddress2>Unit 2</StoreAddress2><StoreCity>Town</StoreCity><StoreLatitude>51.5</StoreLatitude>"
                + "<StoreLongitude>-0.12</StoreLongitude></POSdata></ServiceRequest>");
        assertEquals("Success", login.getAttribute("OverallResult"));
        assertEquals("321-654-987", TestPos.find(login, "Terminal").getAttribute("DeviceID"));
        // service() builds POSdata holding only a timestamp, so DiagnosisMethod is added by
        // replacing the closing POSdata tag.
        assertEquals("Success", pos.send(pos.service("Logoff", "", "")).getAttribute("OverallResult"));
        final Element diagnosis = pos.send(pos.service("Diagnosis", "", "").replace("</POSdata>",
                "<DiagnosisMethod>Local</DiagnosisMethod></POSdata>"));
        assertEquals("Success", diagnosis.getAttribute("OverallResult"));
        assertEquals("Local", TestPos.find(diagnosis, "DiagnosisResult").getTextContent());
        // RepeatLastMessage is sent straight after Diagnosis, because its OriginalHeader must
        // carry the Diagnosis RequestID; any request in between would change what is repeated.
        final Element repeat = pos.send(pos.service("RepeatLastMessage", "", ""));
        assertEquals("Success", repeat.getAttribute("OverallResult"));
        assertEquals(diagnosis.getAttribute("RequestID"), TestPos.find(repeat, "OriginalHeader").getAttribute("RequestID"));
        // An unknown RequestType must still get a response, with ValidationError as its result.
        assertEquals("ValidationError", pos.send(pos.service("NoSuchType", "", "")).getAttribute("OverallResult"));
    }

    @Test
    public void printsTheReconciliationReportsOnThePosPrinter() throws Exception {
        // Both later checks count from this one mark. "Day Report" must therefore appear exactly
        // once across both reconciliations, and "Shift Report" exactly once before the second
        // call.
        final int mark = mark();
        assertEquals("Success", pos.send(pos.service("Reconciliation", "", "")).getAttribute("OverallResult"));
        assertEquals(1, since(mark, "OutDeviceTarget=\"Printer\"", "Shift Report").size());
        assertEquals("Success", pos.send(pos.service("ReconciliationWithClosure", "", "")).getAttribute("OverallResult"));
        assertEquals(1, since(mark, "OutDeviceTarget=\"Printer\"", "Day Report").size());
    }

    @Test
    public void answersCapabilityAndRunsTheMaintenanceMenu() throws Exception {
        // Each Property Key in PrivateData asks about one capability; the response must keep their
        // order, with a known key answered true and an unknown one UNKNOWN.
        final Element capability = pos.send(pos.header("ServiceRequest", "Administration", " RequestSubType=\"Capability\"")
                + "<PrivateData><Property Key=\"Reversal\"/><Property Key=\"NoSuchCap\"/></PrivateData></ServiceRequest>");
        assertEquals("Success", capability.getAttribute("OverallResult"));
        final List<Element> properties = TestPos.children(TestPos.find(capability, "PrivateData"), "Property");
        assertEquals("Reversal=true NoSuchCap=UNKNOWN", properties.get(0).getAttribute("Key") + "="
                + properties.get(0).getAttribute("Value") + " " + properties.get(1).getAttribute("Key") + "="
                + properties.get(1).getAttribute("Value"));
        final int mark = mark();
        // With "menu" set to 6, TestPos answers every GetMenu with 6. The finally block restores 1
        // even if the send fails, so later tests choose the first menu entry again.
        pos.answers.put("menu", "6");
        try {
            assertEquals("Success", pos.send(pos.service("Administration", "", "")).getAttribute("OverallResult"));
        } finally {
            pos.answers.put("menu", "1");
        }
        // Exactly one GetMenu titled "EPS Maintenance" must have come after the mark.
        assertEquals(1, since(mark, "GetMenu", "EPS Maintenance").size());
    }

    @Test
    public void reprintsTheTicketOfTheSaleAndTakesNotificationsWithoutAnswer() throws Exception {
        // Notifications are posted without waiting; next(2) returning null shows that no response
        // came within 2 seconds.
        pos.post(pos.header("SaleStateNotification", "SaleStateNotification", " SaleState=\"SaleStart\" TransactionNumber=\"1001\"")
                + "</SaleStateNotification>");
        assertNull(pos.next(2));
        final Element payment = pos.send(pos.card("CardPayment", " RequestSubType=\"PaymentByCard\"", "15.00", ""));
        assertEquals("Success", payment.getAttribute("OverallResult"));
        final int mark = mark();
        // A null amount leaves out TotalAmount, so the reprint carries no amount.
        final Element reprint = pos.send(pos.card("TicketReprint", "", null, ""));
        assertEquals("Success", reprint.getAttribute("OverallResult"));
        assertTrue(since(mark, "OutDeviceTarget=\"Printer\"", "**** COPY ****").size() > 0);
        pos.post(pos.header("CommitNotification", "CommitNotification", " POSResult=\"Success\"") + "</CommitNotification>");
        pos.post(pos.header("SaleStateNotification", "SaleStateNotification", " SaleState=\"SaleEnd\"") + "</SaleStateNotification>");
        assertNull(pos.next(2));
    }

    @Test
    public void abortsARunningPaymentAndAnswersBusyMeanwhile() throws Exception {
        // post rather than send, so the test can act while the payment is still running.
        String payment = pos.card("CardPayment", " RequestSubType=\"PaymentByCard\"", "15.00", "");
        pos.post(payment);
        awaitDeviceRequest(requestId(payment));
        // The AbortRequest carries the RequestID of the running payment; the response the test
        // expects next is the payment's own, marked Aborted.
        pos.post("<CardServiceRequest RequestType=\"AbortRequest\" ApplicationSender=\"TESTPOS\" WorkstationID=\"POS1\" RequestID=\""
                + requestId(payment) + "\"/>");
        final Element aborted = pos.next(60);
        assertEquals(requestId(payment), aborted.getAttribute("RequestID"));
        assertEquals("Aborted", aborted.getAttribute("OverallResult"));

        payment = pos.card("CardPayment", " RequestSubType=\"PaymentByCard\"", "15.00", "");
        pos.post(payment);
        awaitDeviceRequest(requestId(payment));
        // The second payment is still at a device request, so any other request is expected to get
        // Busy.
        final Element busy = pos.send(pos.service("Diagnosis", "", ""));
        assertEquals("Busy", busy.getAttribute("OverallResult"));
        // the Busy request cancels the running payment; wait until the server is free again
        final long end = System.currentTimeMillis() + 60000;
        // Polls every 500 ms for up to 60 s; the loop ends without an assertion either way.
        while ("Busy".equals(pos.send(pos.service("Diagnosis", "", "")).getAttribute("OverallResult"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
    }

    @Test
    public void passesPosDeviceRequestsToTheCorePed() throws Exception {
        // Device requests from the POS go to the core; each one is checked through its result or
        // its returned input.
        assertEquals("Success", pos.send(pos.header("DeviceRequest", "Output", "") + "<Output OutDeviceTarget=\"PinPad\">"
                + "<TextLine>Hello from POS</TextLine></Output></DeviceRequest>").getAttribute("OverallResult"));
        final Element confirm = pos.send(pos.header("DeviceRequest", "Input", "") + "<Input InDeviceTarget=\"PinPad\">"
                + "<Command>GetConfirmation</Command></Input><Output OutDeviceTarget=\"PinPad\"><TextLine>OK?</TextLine>"
                + "</Output></DeviceRequest>");
        // GetConfirmation expects InBoolean true from the simulator.
        assertEquals("true", TestPos.find(confirm, "InBoolean").getTextContent());
        final Element card = pos.send(pos.header("DeviceRequest", "Input", "") + "<Input InDeviceTarget=\"CardReader\">"
                + "<Command>ReadCard</Command></Input></DeviceRequest>");
        assertEquals("Success", card.getAttribute("OverallResult"));
        assertNotNull(TestPos.find(card, "CardPAN"));
        final Element signature = pos.send(pos.header("DeviceRequest", "Input", "") + "<Input InDeviceTarget=\"PinPad\">"
                + "<Command Id=\"SIGNATURE\" PII=\"false\">GetPinpadInput</Command></Input></DeviceRequest>");
        // The Id given on the Command comes back on the InputValue.
        assertEquals("SIGNATURE", TestPos.find(signature, "InputValue").getAttribute("Id"));
        // the simulator's pen points (0,0) and (10,20), packed and Base64 encoded
        assertArrayEquals(new byte[] {0x60, 0x20, 0x20, 0x20, 0x21, 0x22, 0x34, 0x70},
                DatatypeConverter._parseBase64Binary(TestPos.find(signature, "InString").getTextContent()));
    }

    /**
     * deviceRequests is filled by TestPos reader threads while they hold the pos monitor, so its
     * size is read under the same lock.
     */
    private static int mark() {
        synchronized (pos) {
            return pos.deviceRequests.size();
        }
    }

    /** The device requests received after the mark whose text holds every fragment. */
    private static List<String> since(final int mark, final String... fragments) {
        final List<String> found = new ArrayList<>();
        synchronized (pos) {
            // The sublist runs from mark to the current size. mark must not exceed the size, and
            // nothing in this class clears the list.
            for (final Element request : pos.deviceRequests.subList(mark, pos.deviceRequests.size())) {
                final String text = TestPos.toXml(request);
                // A request counts only if every fragment appears in its XML text, e.g. both
                // OutDeviceTarget="Printer" and "Shift Report".
                if (Arrays.stream(fragments).allMatch(text::contains)) {
                    found.add(text);
                }
            }
        }
        return found;
    }

    private static String requestId(final String xml) {
        // header() puts RequestID on the root element, so the first match is the request's own ID.
        // With no match, group(1) throws IllegalStateException.
        final Matcher matcher = Pattern.compile("RequestID=\"(\\d+)\"").matcher(xml);
        matcher.find();
        return matcher.group(1);
    }

    private static void awaitDeviceRequest(final String requestId) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        // The payment's device requests carry its RequestID followed by a dot, e.g.
        // RequestID="105. for payment 105. The check runs every 100 ms, and the assertion fails
        // after 60 s.
        while (pos.deviceRequestsWith("RequestID=\"" + requestId + ".").isEmpty()) {
            assertTrue("no device request for " + requestId, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
