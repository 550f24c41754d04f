/*
 * Acts as the POS for the tests. One socket to server channel 0 sends requests, and one daemon
 * thread reads it. When a channel 1 port is given, an accept loop hands each connection to its own
 * daemon thread that answers device requests. Frames are a 4-byte big-endian length followed by
 * UTF-8 XML. Messages other than DeviceRequest go into a blocking queue that send and next take
 * from in arrival order. Device requests are answered from the answers map and appended to
 * deviceRequests while the instance monitor is held, so readers of that list must hold it too. A
 * static counter shared by all instances numbers the requests.
 */
package valrorel.eft.support;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A POS for the tests: sends framed requests on channel 0 and answers the server's device requests
 * on channel 1 (or on channel 0 in SingleSocket mode), recording each device request.
 */
public class TestPos implements AutoCloseable {

    /**
     * The first header gets 101, because incrementAndGet runs before use.
     */
    private static final AtomicInteger requestIds = new AtomicInteger(100);

    /** Device answers, by the keys that pos.py uses. */
    public final Map<String, String> answers = new HashMap<>();
    /** Every device request received, in order. */
    public final List<Element> deviceRequests = new ArrayList<>();

    /**
     * Written as WorkstationID into every header this instance builds.
     */
    private final String workstation;
    private final SSLContext tls;
    /**
     * Unbounded. A response nobody takes stays queued and is returned by a later next or send.
     */
    private final BlockingQueue<Element> responses = new LinkedBlockingQueue<>();
    private final Socket channel0;
    /**
     * Stays null when port1 is 0 or below; close checks for that.
     */
    private ServerSocket channel1;

    public TestPos(final int port0, final int port1) throws IOException {
        this(port0, port1, "POS1", null);
    }

    /** Connects to channel 0 and, when port1 is above 0, listens as the POS on channel 1. */
    public TestPos(final int port0, final int port1, final String workstation, final SSLContext tls) throws IOException {
        this.workstation = workstation;
        this.tls = tls;
        // Default answers. "overall" goes into the OverallResult of every device response, and the
        // others are chosen per input in answer().
        answers.put("menu", "1");
        answers.put("confirm", "Y");
        answers.put("decimals", "10");
        answers.put("anykey", "Y");
        answers.put("pan", "4539791000002515");
        answers.put("expiry", "1229");
        answers.put("pinpad", "Y");
        answers.put("overall", "Success");
        // The listener is bound before channel 0 connects, so it is ready before the server could
        // dial the POS.
        if (port1 > 0) {
            // Backlog of 5, loopback only. The TLS variant also requires client certificates
            // below.
            channel1 = tls == null ? new ServerSocket(port1, 5, InetAddress.getByName("127.0.0.1"))
                    : tls.getServerSocketFactory().createServerSocket(port1, 5, InetAddress.getByName("127.0.0.1"));
            if (tls != null) {
                ((SSLServerSocket) channel1).setNeedClientAuth(true);
            }
            // The accept loop ends when close() closes channel1 and accept throws.
            daemon(() -> {
                while (!channel1.isClosed()) {
                    try {
                        final Socket socket = channel1.accept();
                        // One thread per device connection, so several connections are served at
                        // once.
                        daemon(() -> serveDevice(socket));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
        }
        channel0 = tls == null ? new Socket("127.0.0.1", port0) : tls.getSocketFactory().createSocket("127.0.0.1", port0);
        daemon(this::readChannel0);
    }

    private static void daemon(final Runnable runnable) {
        final Thread thread = new Thread(runnable);
        // Daemon threads, so a blocked reader never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    /** A request header: root element with RequestType, WorkstationID, RequestID, ApplicationSender. */
    public String header(final String root, final String requestType, final String extra) {
        // extra is placed verbatim inside the start tag, so it must begin with a space. The root
        // stays open for the caller to close, e.g. header("ServiceRequest","Login","") gives
        // <ServiceRequest RequestType="Login" ApplicationSender="TESTPOS" WorkstationID="POS1"
        // RequestID="101">.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " RequestType=\"" + requestType
                + "\" ApplicationSender=\"TESTPOS\" WorkstationID=\"" + workstation + "\" RequestID=\""
                + requestIds.incrementAndGet() + "\"" + extra + ">";
    }

    /** A ServiceRequest with POSdata. */
    public String service(final String requestType, final String extra, final String body) {
        // body goes after a POSdata element that holds only the timestamp.
        return header("ServiceRequest", requestType, extra) + "<POSdata><POSTimeStamp>2026-12-17T10:00:00</POSTimeStamp>"
                + "</POSdata>" + body + "</ServiceRequest>";
    }

    /** A CardServiceRequest with POSdata and, when amount is not null, a TotalAmount in GBP. */
    public String card(final String requestType, final String extra, final String amount, final String body) {
        // When amount is null, the TotalAmount element is left out entirely.
        return header("CardServiceRequest", requestType, extra) + "<POSdata><POSTimeStamp>2026-12-17T10:00:00</POSTimeStamp>"
                + "</POSdata>" + (amount == null ? "" : "<TotalAmount Currency=\"GBP\">" + amount + "</TotalAmount>")
                + body + "</CardServiceRequest>";
    }

    /** Sends a request on channel 0 and waits for the next message that is not a device request. */
    public Element send(final String xml) throws Exception {
        // Returns the next queued response, which may be one left over from an earlier post;
        // returns null after 60 s.
        post(xml);
        return next(60);
    }

    /** Sends without waiting. */
    public void post(final String xml) throws IOException {
        // Frames written here and by the reader thread's device answers share channel0's lock, so
        // two frames never interleave.
        synchronized (channel0) {
            write(channel0, xml);
        }
    }

    /** The next response on channel 0, or null after the seconds. */
    public Element next(final int seconds) throws InterruptedException {
        // poll gives null on timeout rather than throwing.
        return responses.poll(seconds, TimeUnit.SECONDS);
    }

    /** The device requests whose text holds the fragment. */
    public synchronized List<String> deviceRequestsWith(final String fragment) {
        // This method is synchronized on the same monitor that answer() takes when it records a
        // request.
        final List<String> found = new ArrayList<>();
        for (final Element request : deviceRequests) {
            final String text = toXml(request);
            if (text.contains(fragment)) {
                found.add(text);
            }
        }
        return found;
    }

    private void readChannel0() {
        try {
            final DataInputStream in = new DataInputStream(channel0.getInputStream());
            while (true) {
                // read blocks for a whole frame. Any exception, including a parse failure, ends
                // the loop and the thread.
                final Element message = parse(read(in));
                // In single-socket mode device requests arrive on channel 0; they are answered on
                // the same socket instead of being queued.
                if ("DeviceRequest".equals(message.getTagName())) {
                    final String answer = answer(message);
                    synchronized (channel0) {
                        write(channel0, answer);
                    }
                } else {
                    responses.add(message);
                }
            }
        } catch (Exception closed) {
            // the server or the test closed channel 0
        }
    }

    private void serveDevice(final Socket socket) {
        try (Socket s = socket) {
            final DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                // Answers each framed request in turn until a read fails; try-with-resources then
                // closes the socket.
                write(s, answer(parse(read(in))));
            }
        } catch (Exception closed) {
            // the server closed the device connection
        }
    }

    /** A DeviceResponse to the request, as pos.py gives it. */
    private String answer(final Element request) {
        // The request is recorded before its answer is built and sent.
        synchronized (this) {
            deviceRequests.add(request);
        }
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceResponse");
        // Only these four attributes are copied, and only when present, so the response pairs with
        // its request.
        for (final String name : new String[] {"RequestType", "ApplicationSender", "WorkstationID", "RequestID"}) {
            if (request.hasAttribute(name)) {
                xml.append(' ').append(name).append("=\"").append(request.getAttribute(name)).append('"');
            }
        }
        xml.append(" OverallResult=\"").append(answers.get("overall")).append("\">");
        // Each Output is acknowledged with Success and no content.
        for (final Element output : children(request, "Output")) {
            xml.append("<Output OutDeviceTarget=\"").append(output.getAttribute("OutDeviceTarget"))
                    .append("\" OutResult=\"Success\"/>");
        }
        for (final Element input : children(request, "Input")) {
            final String target = input.getAttribute("InDeviceTarget");
            final List<Element> commands = children(input, "Command");
            // Only the first Command's text chooses the branch; it is empty when there is no
            // Command.
            final String command = commands.isEmpty() ? "" : commands.get(0).getTextContent().trim();
            xml.append("<Input InDeviceTarget=\"").append(target).append("\" InResult=\"Success\">");
            // The target is tested before the command, so CardReader and ChequeReader get fixed
            // card or cheque data whatever the command.
            if (target.equals("CardReader")) {
                xml.append("<InputValue><CardPAN>").append(answers.get("pan")).append("</CardPAN><EndDate>")
                        .append(answers.get("expiry")).append("</EndDate></InputValue>");
            } else if (target.equals("ChequeReader")) {
                xml.append("<InputValue><ChequeNumber>000123</ChequeNumber><ChequeAccount>12345678</ChequeAccount>"
                        + "<ChequeRouting>400100</ChequeRouting></InputValue>");
            } else if (command.equals("GetPinpadInput")) {
                // One InputValue is given per Command. Id defaults to OPEN, and the answer is
                // "pinpad.<Id>" when set, otherwise "pinpad".
                for (final Element each : commands) {
                    final String id = each.hasAttribute("Id") ? each.getAttribute("Id") : "OPEN";
                    xml.append("<InputValue Id=\"").append(id).append("\"><InString>")
                            .append(answers.getOrDefault("pinpad." + id, answers.get("pinpad"))).append("</InString></InputValue>");
                }
            } else if (command.equals("GetMenu") || command.equals("GetDecimals")) {
                // GetMenu answers with "menu", and GetDecimals with "decimals".
                xml.append("<InputValue><InNumber>").append(answers.get(command.equals("GetMenu") ? "menu" : "decimals"))
                        .append("</InNumber></InputValue>");
            } else {
                // Any other command containing "Confirmation" gets "confirm"; everything else gets
                // "anykey".
                xml.append("<InputValue><InString>").append(command.contains("Confirmation") ? answers.get("confirm")
                        : answers.get("anykey")).append("</InString></InputValue>");
            }
            xml.append("</Input>");
        }
        // Any Event child gets a single empty EventResult.
        if (!children(request, "Event").isEmpty()) {
            xml.append("<EventResult/>");
        }
        return xml.append("</DeviceResponse>").toString();
    }

    /**
     * Looks at direct children only, unlike find, which searches all descendants.
     */
    public static List<Element> children(final Element parent, final String name) {
        final List<Element> found = new ArrayList<>();
        final NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && ((Element) nodes.item(i)).getTagName().equals(name)) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    /** The first descendant of that name, or null. */
    public static Element find(final Element parent, final String name) {
        // getElementsByTagName lists descendants in document order, so this is the first one in
        // the text.
        final NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    public static Element parse(final byte[] xml) throws Exception {
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml));
        return document.getDocumentElement();
    }

    public static String toXml(final Node node) {
        try {
            final StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] read(final DataInputStream in) throws IOException {
        // The length is read as a big-endian int; a negative one throws
        // NegativeArraySizeException. readFully blocks until all bytes arrive or throws
        // EOFException.
        final byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    public static void write(final Socket socket, final String xml) throws IOException {
        // The prefix counts UTF-8 bytes, not characters, e.g. "£" adds 2.
        final byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing channel0 ends the reader thread. Closing channel1 ends the accept loop, but not
        // device connections that are already open.
        channel0.close();
        if (channel1 != null) {
            channel1.close();
        }
    }
}
