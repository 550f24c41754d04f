/*
 * Starts one OPIServer with DynamicConfiguration=true and drives its cores from a POS. Login
 * reports Uninitialised until an Administration Initialise request, and again after Uninitialise.
 * Initialise works either with an explicit core or with properties alone. A Shutdown carrying an
 * ExitCode ends the process with that code and closes the POS connection.
 */
package valrorel.eft.opi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;

import org.junit.Test;

import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

/**
 * Dynamic configuration: the POS initialises and uninitialises the cores, then shuts the server
 * down with an exit code.
 */
public class OPIServerAdministrationTest {

    @Test
    public void initialisesUninitialisesAndShutsDownWithTheExitCode() throws Exception {
        final int port0 = ServerProcess.freePort();
        final int port1 = ServerProcess.freePort();
        // With DynamicConfiguration the cores are not started at launch, so the first Login
        // answers Uninitialised.
        final Path root = ServerProcess.newRoot("EPSCore0=Simulated", "TLSEnabled=false", "Channel1IP=127.0.0.1",
                "DynamicConfiguration=true");
        try (ServerProcess server = ServerProcess.start(root, OPIServer.class.getName(), "" + port0, "" + port1).awaitPort(port0);
                TestPos pos = new TestPos(port0, port1)) {
            assertEquals("Uninitialised", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
            // This Initialise names the core explicitly: id 0, Simulated.
            assertEquals("Success", pos.send(pos.header("ServiceRequest", "Administration", " RequestSubType=\"Initialise\"")
                    + "<PrivateData><EPSCore Id=\"0\" Name=\"Simulated\"/></PrivateData></ServiceRequest>").getAttribute("OverallResult"));
            assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
            // Uninitialise returns the server to the state where Login answers Uninitialised.
            assertEquals("Success", pos.send(pos.header("ServiceRequest", "Administration", " RequestSubType=\"Uninitialise\"")
                    + "</ServiceRequest>").getAttribute("OverallResult"));
            assertEquals("Uninitialised", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
            // with properties alone the cores come from the configuration
            assertEquals("Success", pos.send(pos.header("ServiceRequest", "Administration", " RequestSubType=\"Initialise\"")
                    + "<PrivateData><Property Key=\"DisplayLanguage\" Value=\"EN\"/></PrivateData></ServiceRequest>")
                    .getAttribute("OverallResult"));
            assertEquals("Success", pos.send(pos.service("Login", "", "")).getAttribute("OverallResult"));
            // post does not wait for a reply, since the server exits instead of answering.
            pos.post(pos.header("ServiceRequest", "Administration", " RequestSubType=\"Shutdown\"")
                    + "<PrivateData><Property Key=\"ExitCode\" Value=\"3\"/></PrivateData></ServiceRequest>");
            // The ExitCode property sets the process exit code to 3.
            assertEquals(3, server.waitFor(30));
            // No further message arrives from the stopped server.
            assertNull(pos.next(1));
        }
    }
}
