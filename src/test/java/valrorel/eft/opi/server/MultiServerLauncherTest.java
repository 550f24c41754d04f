/*
 * Starts one MultiServerLauncher with three servers and a printer pool for the whole class, and
 * the first four tests share it. Server 1 relays receipt files, server 2 is plain, and server 3
 * fails at every start. Two loopback Printer instances record what they receive and answer status
 * queries. The tests change shared state: one shuts server 2 down and another closes the front
 * printer. Later checks therefore wait with await or accept either printer. The SingleSocket and
 * PED pool tests each start and close their own launcher on a fresh base port.
 */
package valrorel.eft.opi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

/**
 * MultiServerLauncher in one JVM: routing by WorkstationID, restart, the printer pool with
 * FilePrinterRelay; and, each with its own launcher, SingleSocket and the PED pool.
 */
public class MultiServerLauncherTest {

    /**
     * A server config body: Simulated core 0, TLS off and device channel on loopback, extended per
     * server below.
     */
    private static final String SERVER = "EPSCore0=Simulated\nTLSEnabled=false\nChannel1IP=127.0.0.1\n";

    private static int base;
    private static Path root;
    /**
     * The two printers: front speaks the ESC/POS status query and back the Star one.
     */
    private static Printer front;
    private static Printer back;
    private static ServerProcess launcher;

    @BeforeClass
    public static void startLauncher() throws Exception {
        base = basePort();
        front = new Printer(false);
        back = new Printer(true);
        // The launcher routes POS messages on base and places server n on base + 10n.
        root = ServerProcess.newRoot("NumServers=3", "TLSEnabled=false", "ServerChannel0=" + base, "PrinterPoolEnabled=true");
        // Front is at the head of POS1's pool and Back follows it.
        write(root.resolve("printer.properties"), "Printer1=Front,127.0.0.1:" + front.port() + "\nPrinter2=Back,127.0.0.1:"
                + back.port() + ",star\nPOS1Pool=*Front,Back\n");
        // Server 1 watches the relay folder, written with forward slashes only, and sends through
        // the launcher on base as client 3.
        write(root.resolve("server1/EftlinkConfig.properties"), SERVER + "FilePrinterRelayEnabled=true\nFilePrinterRelayFolder="
                + root.resolve("relay").toString().replace('\\', '/') + "\nFilePrinterRelayServerIP=127.0.0.1\n"
                + "FilePrinterRelayServerPort=" + base + "\nFilePrinterRelayClientID=3\n");
        write(root.resolve("server2/EftlinkConfig.properties"), SERVER);
        // TLS on without keys: server 3 fails at every start
        write(root.resolve("server3/EftlinkConfig.properties"), "EPSCore0=Simulated\n");
        // The relay folder must exist before the launcher starts.
        Files.createDirectories(root.resolve("relay"));
        // Start-up is complete once the launcher accepts on its routing port.
        launcher = ServerProcess.start(root, MultiServerLauncher.class.getName()).awaitPort(base);
    }

    @AfterClass
    public static void stopLauncher() throws Exception {
        launcher.close();
        front.close();
        back.close();
    }

    @Test
    public void routesEachPosByTheNumberInItsWorkstationId() throws Exception {
        // For n = 1 device requests arrive on base + 11, and for n = 2 on base + 21.
        for (int n = 1; n <= 2; n++) {
            // device requests come to the POS on its server's own channel 1 port
            try (TestPos pos = new TestPos(base, base + 10 * n + 1, "POS" + n, null)) {
                assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
                assertEquals("Success", pay(pos).getAttribute("OverallResult"));
                assertFalse(pos.deviceRequestsWith("Printer").isEmpty());
            }
        }
        // There is no server 9 among the three, so a Login routed from POS9 fails; port 0 here
        // means no device channel.
        try (TestPos pos = new TestPos(base, 0, "POS9", null)) {
            assertEquals("Failure", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
        }
    }

    @Test
    public void restartsAStoppedServerAndBacksOffOneThatFailsAtStart() throws Exception {
        try (TestPos pos = new TestPos(base, 0, "POS2", null)) {
            // post does not wait for a reply; the launcher is expected to start server 2 again,
            // logging "starting server #2" a second time.
            pos.post(pos.header("ServiceRequest", "Administration", " RequestSubType=\"Shutdown\"") + "</ServiceRequest>");
            await(() -> count(launcher.output(), "starting server #2") == 2);
        }
        // The restarted server must listen again before a new POS logs in through the router.
        launcher.awaitPort(base + 20);
        try (TestPos pos = new TestPos(base, base + 21, "POS2", null)) {
            assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
        }
        // Server 3 keeps failing and is expected to be rescheduled after 10 s.
        await(() -> launcher.output().contains("server #3 auto-restart in 10s"));
        // at most 4 starts: at once, then twice after 10 s, then dropped
        assertTrue(count(launcher.output(), "starting server #3") <= 4);
    }

    @Test
    public void printsOnThePosPrinterAndFailsOverToTheNextOne() throws Exception {
        // Before printing, waits until each printer has received text containing its own pool
        // name.
        await(() -> front.received().contains("Front") && back.received().contains("Back"));
        try (TestPos pos = new TestPos(base, 0, "POS1", null)) {
            assertEquals("Success", print(pos, "", "RECEIPT ONE").getAttribute("OverallResult"));
            assertTrue(front.received().contains("RECEIPT ONE"));
            // Closing front closes its listener and open connections, so the next print has to go
            // to Back.
            front.close();
            assertEquals("Success", print(pos, " Background=\"true\"", "RECEIPT TWO").getAttribute("OverallResult"));
            assertTrue(back.received().contains("RECEIPT TWO"));
            // The second receipt must not have reached front as well.
            assertFalse(front.received().contains("RECEIPT TWO"));
        }
    }

    @Test
    public void printsAReceiptFileDroppedInTheRelayFolderAndDeletesIt() throws Exception {
        try (TestPos pos = new TestPos(base, base + 11, "POS1", null)) {
            pos.send(pos.service("Login", "", "")); // server 1 completes its start-up on the first POS message
        }
        // The file sits directly in server 1's relay folder.
        final Path file = root.resolve("relay/receipt.txt");
        write(file, "RELAYED RECEIPT<br>THANK YOU<br>");
        // The relay deletes the file once it has been handled, so its absence marks completion.
        await(() -> !Files.exists(file));
        // Either printer may print it, since the failover test may already have closed front.
        assertTrue((front.received() + back.received()).contains("RELAYED RECEIPT"));
    }

    @Test
    public void singleSocketCarriesDeviceRequestsOnChannel0() throws Exception {
        // A fresh base port, so that this launcher does not clash with the shared one.
        final int port = basePort();
        final Path single = ServerProcess.newRoot("NumServers=2", "TLSEnabled=false", "ServerChannel0=" + port, "SingleSocket=true");
        write(single.resolve("server1/EftlinkConfig.properties"), SERVER);
        write(single.resolve("server2/EftlinkConfig.properties"), SERVER);
        try (ServerProcess process = ServerProcess.start(single, MultiServerLauncher.class.getName()).awaitPort(port);
                TestPos pos = new TestPos(port, 0, "POS2", null)) {
            assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
            assertEquals("Success", pay(pos).getAttribute("OverallResult"));
            assertFalse(pos.deviceRequestsWith("Printer").isEmpty());
        }
    }

    @Test
    public void pedPoolReconcilesEveryServerAndDespoolsTheirReports() throws Exception {
        final int port = basePort();
        // A PED pool with one client, whose workstation id is 1, in front of two servers.
        final Path pool = ServerProcess.newRoot("NumServers=2", "NumClients=1", "PEDPoolEnabled=true", "TLSEnabled=false",
                "ServerChannel0=" + port, "POS1.description=Till 1");
        write(pool.resolve("server1/EftlinkConfig.properties"), SERVER + "DespoolOnLogon=true\n");
        write(pool.resolve("server2/EftlinkConfig.properties"), SERVER + "DespoolOnLogon=true\n");
        try (ServerProcess process = ServerProcess.start(pool, MultiServerLauncher.class.getName()).awaitPort(port + 10);
                TestPos pos = new TestPos(port + 10, port + 11, "1", null)) {
            assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
            assertEquals("Success", pos.send(pos.service("ReconciliationWithClosure", "", "")).getAttribute("OverallResult"));
            // One Day Report per server shows that the closure reached both servers and each
            // despooled its report.
            assertEquals(2, pos.deviceRequestsWith("Day Report").size());
            pos.answers.put("menu", "4"); // CANCEL, after the two servers and REFRESH LIST
            // Choosing CANCEL in the menu makes the administration request fail.
            assertEquals("Failure", pos.send(pos.service("Administration", "", "")).getAttribute("OverallResult"));
        }
    }

    private static Element pay(final TestPos pos) throws Exception {
        return pos.send(pos.card("CardPayment", " RequestSubType=\"PaymentByCard\"", "15.00", ""));
    }

    private static Element print(final TestPos pos, final String extra, final String text) throws Exception {
        return pos.send(pos.header("DeviceRequest", "Output", extra)
                + "<Output OutDeviceTarget=\"Printer\"><TextLine>" + text + "</TextLine></Output></DeviceRequest>");
    }

    /**
     * A base port whose server ports (base + 10, + 11, ... + 31) are free now, below the
     * ephemeral range so that no outgoing connection takes one of them meanwhile.
     */
    static int basePort() throws IOException {
        while (true) {
            // Candidates run from 20000 to 31999, so the highest port checked is 32030.
            final int port = 20000 + new java.util.Random().nextInt(12000);
            boolean free = true;
            // Binds each of the 32 ports in turn and stops at the first that is taken.
            for (int i = 0; free && i <= 31; i++) {
                try (ServerSocket socket = new ServerSocket(port + i, 1, InetAddress.getByName("127.0.0.1"))) {
                    socket.setReuseAddress(true);
                } catch (IOException used) {
                    free = false;
                }
            }
            if (free) {
                return port;
            }
        }
    }

    private static void write(final Path file, final String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static int count(final String text, final String fragment) {
        // The fragment is used as a regex; limit -1 keeps trailing empty pieces, so "a x b x"
        // split on "x" gives 3 pieces and counts 2.
        return text.split(fragment, -1).length - 1;
    }

    private static void await(final Callable<Boolean> condition) throws Exception {
        // Polls every 200 ms for up to 60 s; on timeout the message shows the last 4000 characters
        // of the launcher output.
        final long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            final String output = launcher.output();
            assertTrue("timed out: " + output.substring(Math.max(0, output.length() - 4000)), System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * A network receipt printer stand-in on 127.0.0.1: records what it is sent and answers the
     * status query of an ESC/POS (DLE EOT 1) or Star (ESC ACK SOH) printer with "online".
     */
    private static class Printer implements AutoCloseable {
        /**
         * Each Printer binds its own free loopback port, shown by port().
         */
        private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        /**
         * Everything the printer receives, over all connections; guarded by its own lock.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Open connections, kept so that close can end them.
         */
        private final List<Socket> sockets = new ArrayList<>();

        Printer(final boolean star) throws IOException {
            final byte[] query = star ? new byte[] {0x1B, 0x06, 0x01} : new byte[] {0x10, 0x04, 0x01};
            final byte[] online = star ? new byte[] {0x0F, 0, 0, 0, 0, 0, 0} : new byte[] {0x12};
            final Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        synchronized (sockets) {
                            sockets.add(socket);
                        }
                        // Each connection is served on its own thread, so status queries on one do
                        // not block another.
                        new Thread(() -> serve(socket, query, online)).start();
                    }
                } catch (IOException closed) {
                    // the test closed the printer
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private void serve(final Socket socket, final byte[] query, final byte[] online) {
            try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                final byte[] buffer = new byte[4096];
                // Reads until the peer closes; read returns -1 at end of stream, which ends the
                // loop.
                for (int n; (n = in.read(buffer)) > 0;) {
                    synchronized (bytes) {
                        bytes.write(buffer, 0, n);
                    }
                    // Answers "online" once for each whole occurrence of the query within the
                    // bytes of this read.
                    for (int i = 0; i + query.length <= n; i++) {
                        if (Arrays.equals(Arrays.copyOfRange(buffer, i, i + query.length), query)) {
                            out.write(online);
                        }
                    }
                }
            } catch (IOException closed) {
                // the driver or the test closed the connection
            }
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * ISO-8859-1 maps each byte to one char, so the text holds every byte received.
         */
        String received() {
            synchronized (bytes) {
                return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the listener ends the accept thread, and closing each socket ends its serve
            // thread.
            server.close();
            synchronized (sockets) {
                for (final Socket socket : sockets) {
                    socket.close();
                }
            }
        }
    }
}
