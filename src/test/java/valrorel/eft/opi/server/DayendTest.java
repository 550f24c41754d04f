/*
 * Checks the Dayend program against three kinds of dayend client: an OPI host, a Java step class
 * and an OPT server. A single OPIServer process and a loopback OPT listener are started once for
 * the class and shared by both tests. Each test runs Dayend in a fresh root whose config lists the
 * clients. It then checks the exit code, plus what each reachable client saw: the marker file the
 * step creates and the request text recorded by the OPT listener.
 */
package valrorel.eft.opi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

/** Dayend against a running OPIServer (Simulated core), a Java class step and an OPT server on 127.0.0.1. */
public class DayendTest {

    /**
     * Channel 0 port of the shared OPIServer; the tests give it to Dayend as a reachable OPI
     * client.
     */
    private static int port0;
    private static ServerProcess server;
    private static ServerSocket optServer;
    /**
     * Filled by the OPT accept thread and read by the tests, so every access synchronizes on the
     * list itself.
     */
    private static final List<String> optRequests = new ArrayList<>();

    /** A Java dayend step: makes the file its argument names. */
    public static class Step {
        /**
         * Files.createFile throws if the file already exists, so a fresh marker proves that this
         * run of the step made it.
         */
        public Step(final String[] args) throws IOException {
            Files.createFile(Paths.get(args[0]));
        }
    }

    @BeforeClass
    public static void startHosts() throws Exception {
        port0 = ServerProcess.freePort();
        final int port1 = ServerProcess.freePort();
        final Path root = ServerProcess.newRoot("EPSCore0=Simulated", "TLSEnabled=false", "Channel1IP=127.0.0.1");
        server = ServerProcess.start(root, OPIServer.class.getName(), "" + port0, "" + port1).awaitPort(port0);
        // Dayend is run against this server only after a Login has succeeded on it.
        try (TestPos pos = new TestPos(port0, port1)) {
            assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
        }
        // Port 0 lets the system pick a free port, read back later with getLocalPort; it is bound
        // to loopback with a backlog of 5.
        optServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final Thread opt = new Thread(() -> {
            while (true) {
                try (Socket socket = optServer.accept()) {
                    final byte[] buffer = new byte[1024];
                    // A single read of up to 1024 bytes is taken as the whole request.
                    final int read = socket.getInputStream().read(buffer);
                    synchronized (optRequests) {
                        optRequests.add(new String(buffer, 0, read, StandardCharsets.US_ASCII));
                    }
                    socket.getOutputStream().write("Dayend,success".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // A daemon thread cannot keep the test JVM alive if the socket is never closed.
        opt.setDaemon(true);
        opt.start();
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        optServer.close();
        server.close();
    }

    /** Runs Dayend in a root whose config holds these client lines, and gives its exit code. */
    private static int dayend(final String... clients) throws Exception {
        // Each run starts from TLS off and ReconciliationTimeout=120, followed by the caller's
        // client lines.
        final List<String> config = new ArrayList<>(Arrays.asList("TLSEnabled=false", "ReconciliationTimeout=120"));
        config.addAll(Arrays.asList(clients));
        final Path root = ServerProcess.newRoot(config.toArray(new String[0]));
        try (ServerProcess dayend = ServerProcess.start(root, Dayend.class.getName())) {
            // The value returned by waitFor(180) is what the tests compare as Dayend's exit code.
            return dayend.waitFor(180);
        }
    }

    @Test
    public void reconcilesEveryClientAndEndsWithZero() throws Exception {
        final Path marker = Files.createTempDirectory("dayend").resolve("ran");
        // Client 0 is the OPI host, client 1 runs Step with the marker path, and client 2 is the
        // OPT listener.
        assertEquals(0, dayend("NumDayendClients=3",
                "DayendClient0IP=127.0.0.1", "DayendClient0Channel0=" + port0,
                "DayendClient1Java=" + Step.class.getName() + " " + marker,
                "DayendClient2IP=127.0.0.1", "DayendClient2OPTServerPort=" + optServer.getLocalPort()));
        assertTrue(Files.exists(marker));
        synchronized (optRequests) {
            // Exactly one request reaches the OPT listener, and its text is "Dayend".
            assertEquals(Arrays.asList("Dayend"), optRequests);
        }
    }

    @Test
    public void anUnreachableHostGivesPartOrNoSuccess() throws Exception {
        // Nothing listens on this free port, so a client pointing at it cannot connect.
        final int closed = ServerProcess.freePort();
        // The process exit code keeps only the low 8 bits: one of two clients failing gives -1 &
        // 0xff = 255, and the only client failing gives -2 & 0xff = 254.
        assertEquals(-1 & 0xff, dayend("NumDayendClients=2",
                "DayendClient0IP=127.0.0.1", "DayendClient0Channel0=" + port0,
                "DayendClient1IP=127.0.0.1", "DayendClient1Channel0=" + closed));
        assertEquals(-2 & 0xff, dayend("NumDayendClients=1",
                "DayendClient0IP=127.0.0.1", "DayendClient0Channel0=" + closed));
    }
}
