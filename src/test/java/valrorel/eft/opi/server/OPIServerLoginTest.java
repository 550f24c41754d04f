package valrorel.eft.opi.server;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;

import org.junit.Test;
import org.w3c.dom.Element;

import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

public class OPIServerLoginTest {

    @Test
    public void answersALoginFromThePos() throws Exception {
        final int port0 = ServerProcess.freePort();
        final int port1 = ServerProcess.freePort();
        final Path root = ServerProcess.newRoot("EPSCore0=Simulated", "TLSEnabled=false", "Channel1IP=127.0.0.1");
        try (ServerProcess server = ServerProcess.start(root, OPIServer.class.getName(), "" + port0, "" + port1).awaitPort(port0);
                TestPos pos = new TestPos(port0, port1)) {
            final Element response = pos.send(pos.service("Login", "", ""));
            assertEquals("ServiceResponse", response.getTagName());
            assertEquals("Success", response.getAttribute("OverallResult"));
        }
    }
}
