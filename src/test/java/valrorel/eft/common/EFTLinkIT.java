/*
 * Runs the main of the built eftlink.jar in a separate process and compares its single printed
 * line with the Version and Build attributes read from the same jar's manifest, so the test needs
 * the jar to exist already.
 */
package valrorel.eft.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

import valrorel.eft.support.ServerProcess;

/** EFTLink's main run from the packaged eftlink.jar (failsafe runs this after package). */
public class EFTLinkIT {

    @Test
    public void printsVersionAndBuildFromTheJarManifest() throws Exception {
        // Relative to the working directory, which must be the project root where target holds the
        // packaged jar.
        final Path jar = Paths.get("target", "eftlink.jar").toAbsolutePath();
        final Attributes manifest;
        try (JarFile file = new JarFile(jar.toFile())) {
            manifest = file.getManifest().getMainAttributes();
        }
        try (ServerProcess tool = ServerProcess.startWith(ServerProcess.newRoot(), jar.toString(), EFTLink.class.getName())) {
            assertEquals(0, tool.waitFor(60));
            final String printed = tool.output().trim();
            // The output must be exactly the two manifest values joined by one space; a missing
            // attribute would show up here as "null".
            assertEquals(manifest.getValue("Version") + " " + manifest.getValue("Build"), printed);
            assertFalse(printed, printed.contains("undetermined"));
        }
    }
}
