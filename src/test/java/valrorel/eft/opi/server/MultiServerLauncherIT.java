/*
 * Runs MultiServerLauncher from the packaged jar with MultiJVM=true, inside a folder whose name
 * contains a space. A POS logs in and pays on server 2. The test then finds the launcher among
 * this JVM's child processes and its two server JVMs among the launcher's children. It destroys
 * the launcher and requires both servers to exit and no shutdown timeout to appear in the output.
 */
package valrorel.eft.opi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

/** MultiJVM=true, from the built eftlink.jar laid out in the eftlink root (runs after package). */
public class MultiServerLauncherIT {

    @Test
    public void runsEachServerInItsOwnJvmAndStopsEachOneWithShutdown() throws Exception {
        // Reuses the sibling test's port search so that base + 10 up to base + 31 are free.
        final int base = MultiServerLauncherTest.basePort();
        // an installation folder whose name has a space
        final Path root = ServerProcess.newRoot().resolve("eft link");
        // Launcher config for two servers; server n listens on base + 10n and base + 10n + 1.
        ServerProcess.writeConfig(root, "NumServers=2", "MultiJVM=true", "TLSEnabled=false", "ServerChannel0=" + base);
        // Depends on target/eftlink.jar and target/lib existing, so it can run only after
        // packaging.
        Files.copy(Paths.get("target/eftlink.jar"), root.resolve("eftlink.jar"));
        Files.createDirectories(root.resolve("lib"));
        try (Stream<Path> jars = Files.list(Paths.get("target/lib"))) {
            // The cast lets the stream's iterator drive a for-each loop that can throw
            // IOException.
            for (final Path jar : (Iterable<Path>) jars::iterator) {
                Files.copy(jar, root.resolve("lib").resolve(jar.getFileName()));
            }
        }
        for (int n = 1; n <= 2; n++) {
            // Each server gets its own folder, server1 and server2, with its own config.
            ServerProcess.writeConfig(root.resolve("server" + n), "EPSCore0=Simulated", "TLSEnabled=false", "Channel1IP=127.0.0.1");
        }
        try (ServerProcess launcher = ServerProcess.startWith(root, root.resolve("eftlink.jar").toString(),
                MultiServerLauncher.class.getName()).awaitPort(base + 10).awaitPort(base + 20)) {
            // POS2 connects straight to server 2 on base + 20, with device requests arriving on
            // base + 21.
            try (TestPos pos = new TestPos(base + 20, base + 21, "POS2", null)) {
                assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
                assertEquals("Success", pos.send(pos.card("CardPayment", " RequestSubType=\"PaymentByCard\"", "15.00", ""))
                        .getAttribute("OverallResult"));
                assertFalse(pos.deviceRequestsWith("Printer").isEmpty());
            }
            // The launcher is found as the child process whose command line contains the root
            // path.
            final ProcessHandle handle = ProcessHandle.current().children()
                    .filter(p -> p.info().commandLine().orElse("").contains(root.toString())).findFirst().get();
            final List<ProcessHandle> servers = handle.children().collect(Collectors.toList());
            // Two children prove that each server runs in its own JVM.
            assertEquals(2, servers.size());
            handle.destroy(); // the launcher's shutdown hook sends Shutdown to each server
            for (final ProcessHandle server : servers) {
                // Each server must exit within 60 seconds, or get throws a TimeoutException.
                server.onExit().get(60, TimeUnit.SECONDS);
            }
            launcher.waitFor(60);
            // The launcher output doubles as the failure message.
            assertFalse(launcher.output(), launcher.output().contains("did not respond to shutdown"));
        }
    }
}
