package valrorel.eft.opi.server;

import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.w3c.dom.Element;

import valrorel.eft.support.ServerProcess;
import valrorel.eft.support.TestPos;

/** One OPIServer (Simulated core, the shipped CardRange.xml) and its POS for each test class that extends this. */
public abstract class SimulatedServer {

    static final String FUEL = "<SaleItem ItemID=\"1\"><ProductCode>2</ProductCode><Amount>20.00</Amount>"
            + "<UnitMeasure>LTR</UnitMeasure><UnitPrice>1.459</UnitPrice><Quantity>13.71</Quantity></SaleItem>";
    static final String SHOP = "<SaleItem ItemID=\"2\"><ProductCode>400</ProductCode><Amount>5.00</Amount>"
            + "<Quantity>1</Quantity></SaleItem>";

    static ServerProcess server;
    static TestPos pos;

    /** Starts OPIServer as its main does, in a new root holding the shipped CardRange.xml. */
    @BeforeClass
    public static void start() throws Exception {
        final int port0 = ServerProcess.freePort();
        final int port1 = ServerProcess.freePort();
        server = startServer(port0, port1, "EPSCore0=Simulated", "TLSEnabled=false", "Channel1IP=127.0.0.1");
        pos = new TestPos(port0, port1);
    }

    /** Starts OPIServer as its main does, in a new root with these settings and the shipped CardRange.xml. */
    static ServerProcess startServer(final int port0, final int port1, final String... config) throws Exception {
        final Path root = ServerProcess.newRoot(config);
        Files.copy(Paths.get("CardRange.xml"), root.resolve("CardRange.xml"));
        return ServerProcess.start(root, OPIServer.class.getName(), "" + port0, "" + port1).awaitPort(port0);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (pos != null) {
            pos.close();
        }
        if (server != null) {
            server.close();
        }
    }

    /** Sends the request with a fresh device request record and gives its response. */
    static Element send(final String xml) throws Exception {
        synchronized (pos) {
            pos.deviceRequests.clear();
        }
        final Element response = pos.send(xml);
        assertNotNull("no response to " + xml, response);
        return response;
    }

    static String attr(final Element root, final String element, final String name) {
        final Element found = TestPos.find(root, element);
        assertNotNull(element + " missing in " + TestPos.toXml(root), found);
        return found.getAttribute(name);
    }

    static String text(final Element root, final String element) {
        final Element found = TestPos.find(root, element);
        assertNotNull(element + " missing in " + TestPos.toXml(root), found);
        return found.getTextContent().trim();
    }
}
