/*
 * Runs the installer in a separate process on a temporary root seeded with the mode templates from
 * dist and an answer file, then checks what it wrote. root copies the EftlinkConfig_*.properties
 * templates and writes the answers with installDir appended; read loads a written file as
 * ISO-8859-1. One test installs a two-server setup and starts MultiServerLauncher on the result;
 * the other leaves out a mandatory answer and checks that no configuration is written.
 */
package valrorel.eft.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import valrorel.eft.common.Utils;
import valrorel.eft.opi.server.MultiServerLauncher;
import valrorel.eft.support.ServerProcess;

/**
 * Needs the dist folder under the working directory and writable temporary storage.
 */
public class InstallTest {

    /** A root holding the shipped mode templates and an answer file with these lines. */
    private static Path root(final String... answers) throws Exception {
        final Path root = Files.createTempDirectory("install");
        // Only files matching the glob are copied, so the installer sees the shipped templates and
        // nothing else from dist.
        try (DirectoryStream<Path> templates = Files.newDirectoryStream(Paths.get("dist"), "EftlinkConfig_*.properties")) {
            for (final Path template : templates) {
                Files.copy(template, root.resolve(template.getFileName()));
            }
        }
        final List<String> lines = new ArrayList<>(Arrays.asList(answers));
        // Added last so every install writes into this temporary root.
        lines.add("installDir=" + root);
        // ISO-8859-1 is the encoding java.util.Properties uses when loading from a stream, which
        // keeps the test from depending on the platform default.
        Files.write(root.resolve("answers.properties"), lines, StandardCharsets.ISO_8859_1);
        return root;
    }

    private static String read(final Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void installsAServerRootThatMultiServerLauncherStarts() throws Exception {
        // One free port as the base; the main server takes base and base+1, and the derived
        // servers the ports traced below.
        final int base = ServerProcess.freePort();
        final Path root = root("coreSetup=singlecore", "installationMode=server", "ServerChannel0=" + base,
                "ServerChannel1=" + (base + 1), "NumServers=2", "EPSCore0=Simulated", "InstallAsService=false");
        // the service wrapper for this system, a single file
        final Path wrappers = Files.createDirectories(root.resolve(Utils.getOSType()).resolve("bin"));
        Files.write(wrappers.resolve("wrapper"), new byte[] {1});
        try (ServerProcess install = ServerProcess.start(root, Install.class.getName(), "-i", "answers.properties")) {
            // Up to 180 for the install to exit with code 0.
            assertEquals(0, install.waitFor(180));
            // reached only when the service step is skipped as the answer file asks
            assertTrue(install.output(), install.output().contains("eftlink configuration complete"));
        }
        final String config = read(root.resolve("EftlinkConfig.properties"));
        // NumEPSCores = 1 follows from the single core answer EPSCore0.
        assertTrue(config, config.contains("ServerChannel0 = " + base) && config.contains("NumServers = 2")
                && config.contains("EPSCore0 = Simulated") && config.contains("NumEPSCores = 1"));
        // Server n gets base+10n and base+10n+1; with base 40000, server1 gets 40010 and 40011,
        // server2 40020 and 40021.
        for (int n = 1; n <= 2; n++) {
            final String server = read(root.resolve("server" + n).resolve("EftlinkConfig.properties"));
            assertTrue(server, server.contains("ServerChannel0 = " + (base + 10 * n))
                    && server.contains("ServerChannel1 = " + (base + 10 * n + 1)));
        }
        assertTrue(Files.isRegularFile(root.resolve("bin/wrapper")));
        // Four keystores generated because GenerateKeys is not set to false in this answer file.
        for (final String store : new String[] {"eftlink.private", "eftlink.public", "pos.private", "pos.public"}) {
            assertTrue(store, Files.isRegularFile(root.resolve("keys").resolve(store + ".jks")));
        }
        try (ServerProcess launcher = ServerProcess.start(root, MultiServerLauncher.class.getName())) {
            // The launcher must open both servers' first ports and the main port; closing the
            // process at the end of the try stops them all.
            launcher.awaitPort(base + 10).awaitPort(base + 20).awaitPort(base);
        }
    }

    @Test
    public void aMissingMandatoryAnswerStopsTheInstall() throws Exception {
        // ServerChannel0 is absent, and GenerateKeys=false keeps the run short.
        final Path root = root("coreSetup=singlecore", "installationMode=standalone", "ServerChannel1=10101",
                "EPSCore0=Simulated", "GenerateKeys=false", "InstallAsService=false");
        try (ServerProcess install = ServerProcess.start(root, Install.class.getName(), "-i", "answers.properties")) {
            // The exit code is not checked; the output message and the missing file are what
            // count.
            install.waitFor(60);
            assertTrue(install.output(), install.output().contains("Mandatory field not set or not numeric: ServerChannel0"));
        }
        // The install stops before writing the main configuration.
        assertFalse(Files.exists(root.resolve("EftlinkConfig.properties")));
    }
}
