/*
 * Runs Keygen in a child JVM in three modes. "-e" runs before the tests and writes the stores into
 * root/keys. "-s" writes signing requests into a timestamped folder. "-i" imports replies signed
 * by a test CA that keytool creates. While "-e" runs, a watcher thread samples the process table
 * for keytool and records the arguments, so a test can check that no store password appears on a
 * command line. The server started on the "-e" keys uses TLS. Contexts built from the stores, with
 * passwords from TLSSocketManager.getPassword, let the tests act as the POS, as a client with no
 * certificate, or as a client with the server's own key.
 */
package valrorel.eft.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import valrorel.eft.opi.server.OPIServer;
import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

/**
 * Keygen's three modes, and OPIServer serving a POS over TLS (the default) with the keys they make.
 */
public class KeygenTlsTest {

    private static Path root;
    private static ServerProcess server;
    private static int port0;
    private static int port1;
    /**
     * Concurrent set, because the watcher thread adds to it while the setup thread runs.
     */
    private static final Set<String> keytoolArguments = ConcurrentHashMap.newKeySet();

    @BeforeClass
    public static void keygenThenServer() throws Exception {
        port0 = ServerProcess.freePort();
        port1 = ServerProcess.freePort();
        // No TLSEnabled line is given, so the server runs with its default, which is TLS.
        root = ServerProcess.newRoot("EPSCore0=Simulated", "Channel1IP=127.0.0.1");
        final Thread watcher = new Thread(() -> {
            try {
                while (true) {
                    // Samples every 20 ms, so a keytool run shorter than that can be missed; the
                    // password test first asserts that at least one run was seen.
                    ProcessHandle.allProcesses().filter(p -> p.info().command().orElse("").endsWith("keytool"))
                            .forEach(p -> keytoolArguments.add(String.join(" ", p.info().arguments().orElse(new String[0]))));
                    Thread.sleep(20);
                }
            } catch (InterruptedException done) {
                // Keygen has finished
            }
        });
        watcher.start();
        // waitFor throws if Keygen still runs after 120 s; an exit code of 0 is required.
        assertEquals(0, ServerProcess.start(root, Keygen.class.getName(), "-e", "RSA", "2048", "SHA256withRSA", "365").waitFor(120));
        // interrupt breaks the sleep, and join makes sure every add has finished before any test
        // reads the set.
        watcher.interrupt();
        watcher.join();
        // The server starts only after Keygen, so the keys folder already exists.
        server = ServerProcess.start(root, OPIServer.class.getName(), "" + port0, "" + port1).awaitPort(port0);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    /** A context from the keys folder: the key of one private store, trusting one public store. */
    private static SSLContext context(final Path keys, final String privateStore, final String keyName,
            final String trustStore) throws Exception {
        final SSLContext context = SSLContext.getInstance("TLS");
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(load(keys.resolve(trustStore)));
        KeyManagerFactory kmf = null;
        // With no private store the key managers stay null, so the client presents no certificate.
        if (privateStore != null) {
            kmf = KeyManagerFactory.getInstance("SunX509");
            // The key password is looked up by key name, while the store password is looked up by
            // file name in load.
            kmf.init(load(keys.resolve(privateStore)), TLSSocketManager.getPassword(keyName));
        }
        // A null SecureRandom makes the context use its default source.
        context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * The POS's context. The server's channel 1 client enables SSLv2Hello (CryptoAgility's default
     * ProtocolsWhiteList), so it sends an SSLv2-format hello; like this code's own POS side
     * (OPIMessageServer), the POS's channel 1 listener accepts that hello.
     */
    private static SSLContext posContext(final Path keys) throws Exception {
        // The POS side holds the pos private key and trusts the eftlink public store.
        final SSLContext real = context(keys, "pos.private.jks", "privatekeyPOSSecureFile", "eftlink.public.jks");
        final SSLServerSocketFactory factory = real.getServerSocketFactory();
        // Delegates everything to real except the server socket factory. engineInit does nothing
        // because real is already initialised, and the trailing {} subclasses SSLContext because
        // its constructor is protected.
        return new SSLContext(new SSLContextSpi() {
            @Override
            protected void engineInit(final KeyManager[] km, final TrustManager[] tm, final SecureRandom random) {
                // real is initialised
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return real.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return new SSLServerSocketFactory() {
                    @Override
                    public String[] getDefaultCipherSuites() {
                        return factory.getDefaultCipherSuites();
                    }

                    @Override
                    public String[] getSupportedCipherSuites() {
                        return factory.getSupportedCipherSuites();
                    }

                    @Override
                    public ServerSocket createServerSocket(final int port) throws IOException {
                        // The shorter overloads route to the three-argument form with a null
                        // address (all local addresses); a bare port gets backlog 50.
                        return createServerSocket(port, 50, null);
                    }

                    @Override
                    public ServerSocket createServerSocket(final int port, final int backlog) throws IOException {
                        return createServerSocket(port, backlog, null);
                    }

                    @Override
                    public ServerSocket createServerSocket(final int port, final int backlog, final InetAddress address)
                            throws IOException {
                        final SSLServerSocket socket = (SSLServerSocket) factory.createServerSocket(port, backlog, address);
                        // Only these two are enabled, so the listener accepts an SSLv2-format
                        // hello and negotiates TLSv1.2.
                        socket.setEnabledProtocols(new String[] {"SSLv2Hello", "TLSv1.2"});
                        return socket;
                    }
                };
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return real.createSSLEngine();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(final String host, final int port) {
                return real.createSSLEngine(host, port);
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return real.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return real.getClientSessionContext();
            }
        }, real.getProvider(), real.getProtocol()) { };
    }

    private static KeyStore load(final Path store) throws Exception {
        final KeyStore keystore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store.toFile())) {
            // The store password is found by the file name, e.g. "eftlink.public.jks".
            keystore.load(in, TLSSocketManager.getPassword(store.getFileName().toString()));
        }
        return keystore;
    }

    @Test
    public void loginAndCardPaymentWithDeviceRequestsOverTls() throws Exception {
        // Given a TLS context, TestPos connects channel 0 over TLS and listens on channel 1 with
        // client authentication.
        try (TestPos pos = new TestPos(port0, port1, "POS1", posContext(root.resolve("keys")))) {
            assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
            final Element payment = pos.send(pos.card("CardPayment", " RequestSubType=\"PaymentByCard\"", "12.34", ""));
            assertEquals("CardServiceResponse", payment.getTagName());
            assertEquals("Success", payment.getAttribute("OverallResult"));
            // the channel 1 listener of the POS takes TLS only: these came over TLS
            assertFalse(pos.deviceRequestsWith("CashierDisplay").isEmpty());
            assertFalse(pos.deviceRequestsWith("Printer").isEmpty());
        }
    }

    @Test
    public void keytoolGetsThePasswordsThroughItsEnvironment() {
        assertFalse("no keytool run seen", keytoolArguments.isEmpty());
        // No recorded keytool argument line may contain the private store's password.
        final String storePassword = new String(TLSSocketManager.getPassword("eftlink.private.jks"));
        for (final String arguments : keytoolArguments) {
            assertFalse(arguments, arguments.contains(storePassword));
        }
    }

    @Test
    public void aClientThatSendsNoHandshakeDoesNotHoldOffTheNextPos() throws Exception {
        final SSLContext pos = context(root.resolve("keys"), "pos.private.jks", "privatekeyPOSSecureFile", "eftlink.public.jks");
        // The plain socket connects first and never sends. The TLS handshake that follows must
        // still complete within the 30 s read timeout, or it throws and the test fails.
        try (Socket silent = new Socket("127.0.0.1", port0);
                SSLSocket socket = (SSLSocket) pos.getSocketFactory().createSocket("127.0.0.1", port0)) {
            socket.setSoTimeout(30000);
            socket.startHandshake();
        }
    }

    @Test
    public void refusesAPosWithoutCertificateOrWithTheServersOwnKeys() throws Exception {
        final Path keys = root.resolve("keys");
        // Once with no client certificate, and once with the server's own private key in place of
        // the POS key.
        refused(context(keys, null, null, "eftlink.public.jks"));
        refused(context(keys, "eftlink.private.jks", "privatekeyEFTLinkSecureFile", "eftlink.public.jks"));
    }

    private static void refused(final SSLContext context) throws Exception {
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port0)) {
            socket.setSoTimeout(30000);
            try {
                socket.startHandshake();
                // fail throws AssertionError, which the IOException handler does not catch, so a
                // completed handshake fails the test.
                fail("handshake accepted");
            } catch (IOException refused) {
                // the server ended the handshake
            }
        }
    }

    @Test
    public void signingRequestsThenImportOfCaSignedReplies() throws Exception {
        final Path root2 = ServerProcess.newRoot("EPSCore0=Simulated", "Channel1IP=127.0.0.1");
        assertEquals(0, ServerProcess.start(root2, Keygen.class.getName(), "-s", "RSA", "2048", "SHA256withRSA", "365").waitFor(120));
        final Path folder;
        try (Stream<Path> list = Files.list(root2)) {
            // Keygen "-s" writes into a folder named "keys" followed by 14 digits; the first match
            // is used.
            folder = list.filter(p -> p.getFileName().toString().matches("keys\\d{14}")).findFirst().orElse(null);
        }
        assertNotNull("no keys<timestamp> folder", folder);
        assertTrue(Files.exists(folder.resolve("eftlink.private.csr")) && Files.exists(folder.resolve("pos.private.csr")));

        // A CA key pair with the basic constraint CA set. It is exported in PEM form, then signs
        // each side's CSR into "<side>_signed.cer".
        keytool(folder, "-genkeypair", "-alias", "ca", "-keystore", "ca.jks", "-storepass", "capass1", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=Test CA", "-ext", "bc:c", "-validity", "365");
        keytool(folder, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.jks", "-storepass", "capass1", "-file", "ca_root.cer");
        for (final String side : new String[] {"eftlink", "pos"}) {
            keytool(folder, "-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.jks", "-storepass", "capass1",
                    "-infile", side + ".private.csr", "-outfile", side + "_signed.cer", "-validity", "365");
        }
        // The exit code is not asserted. Success is judged instead by the imported store, with
        // Keygen's output as the failure message.
        final ServerProcess keygen = ServerProcess.start(root2, Keygen.class.getName(), "-i", folder.getFileName().toString(),
                "ca_root.cer", "eftlink_signed.cer", "pos_signed.cer");
        keygen.waitFor(120);
        assertTrue(keygen.output(), Files.exists(root2.resolve("keys").resolve("eftlink.private.jks")));
        final KeyStore imported = load(root2.resolve("keys").resolve("eftlink.private.jks"));
        // The certificate under alias "privatekey" must now be issued by the test CA.
        assertEquals(keygen.output(), "CN=Test CA",
                ((X509Certificate) imported.getCertificate("privatekey")).getIssuerX500Principal().getName());

        final int p0 = ServerProcess.freePort();
        // A second free port is passed to the server, but the pos gets 0 and so does not listen on
        // channel 1; only the Login is checked.
        try (ServerProcess signed = ServerProcess.start(root2, OPIServer.class.getName(), "" + p0, "" + ServerProcess.freePort()).awaitPort(p0);
                TestPos pos = new TestPos(p0, 0, "POS1", posContext(root2.resolve("keys")))) {
            assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
        }
    }

    private static void keytool(final Path folder, final String... args) throws Exception {
        final String[] command = new String[args.length + 1];
        // Uses the keytool of the JDK that runs the tests.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        final Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe; the bytes
        // are decoded with the platform charset.
        final String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }
}
