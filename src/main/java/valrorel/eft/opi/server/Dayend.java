package valrorel.eft.opi.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.EFTConfigProperties;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.OPIServiceSession;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Dayend reconciliation router<br>
 */
public class Dayend {

    /**
     * These are static so main can read the outcome after the constructor returns. Each
     * construction reassigns them.
     */
    private static EPSLogger log;

    private static EFTConfigProperties properties;
    private static int numClients;

    /**
     * Sum of successful steps across all blocks. Main compares it with numClients to pick the exit
     * code.
     */
    private static int numSuccessful = 0;

    /**
     * In seconds, since the wait loop sleeps one second per pass. 1800 gives thirty minutes.
     */
    private static final int DEFAULT_RECONCILIATION_TIMEOUT = 1800;
    private int reconciliationTimeout = DEFAULT_RECONCILIATION_TIMEOUT;

    String localIPList = ",";


    /**
     * Class to represent an EFTLink instance to be excluded from automatic reconciliation
     * 
     */
    private static class Exclusion {

        String ip;
        int port;

        private Exclusion(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }
    }

    /**
     * Block threads read this list while they run, so entries must be added before the constructor
     * starts them.
     */
    private static List<Exclusion> exclusionList = new ArrayList<Exclusion>();

    /**
     * class to encapsulate the details of an EFTLink/OPT server block to be reconciled concurrently<br>
     * (i.e. all on the same subsystem)<br>
     * <br>
     * There may be multiple instances of EFTLink on any one subsystem. All other instances -<br>
     * OPTServer and ad hoc EFTLink instances - may also run on the same subsystem.<br>
     * However, only one of these instances can be reconciled at a time, so all must be reconciled<br>
     * sequentially per subsystem.<br>
     */
    private class DayendBlock {

        String ip;

        Dayend.BlockReconciler reconciler;

        /**
         * Written by the block's own thread and polled by the constructor's wait loop.
         */
        volatile boolean completed;
        volatile int successCount;
        volatile int failureCount;


        DayendBlock(String ip) {

            this.ip = ip;
        }
    }


    /**
     * EFTLink Dayend reconciliation router main method
     * 
     * @param args not used
     */
    public static void main(String args[]) {

        // The constructor blocks until every block completes or the timeout passes, so the counts
        // are final here.
        new Dayend();

        int exitCode;

        // Exit codes are 0 when nothing is configured or all steps succeed, -2 when none succeed,
        // and -1 for partial success. An invalid client entry still counts in numClients, so it
        // rules out full success.
        if (numClients == 0) {
            // no dayend clients configured
            log.warn("no dayend client steps defined");
            exitCode = 0;

        } else if (numSuccessful == 0) {
            // no successful reconciliation
            log.warn("reconciliation failed - no dayend client steps completed");
            exitCode = -2;

        } else if (numSuccessful < numClients) {
            // only partial success
            log.warn("reconciliation partly successful - " + numSuccessful + "/" + numClients + " dayend client step(s) completed");
            exitCode = -1;

        } else {
            // all successful
            log.info("reconciliation fully successful - " + numSuccessful + " dayend client step(s) completed");
            exitCode = 0;
        }

        System.exit(exitCode);
    }


    /**
     * Constructor 
     */
    public Dayend() {

        log = (EPSLogger)EPSLogger.getLogger(Dayend.class);

        // use the eftlink root/config log4j configuration file, if logging unconfigured
        Category parent = log.getParent();
        // Configure log4j from the EFTLink config file only when no appenders exist, so an
        // existing configuration is left alone.
        if (!parent.getAllAppenders().hasMoreElements()) {
            String log4jPropertiesFile = EFTConfigProperties.FILEPATH();
            if (log4jPropertiesFile != null) {
                PropertyConfigurator.configure(log4jPropertiesFile);
            }
        }

        log.info("Dayend reconciliation router");

        properties = EFTConfigProperties.getInstance();

        numClients = properties.getInteger("NumDayendClients", 0);

        // number of successful reconciliation clients, for exit code
        numSuccessful = 0;

        // get the property for timeout
        reconciliationTimeout = properties.getInteger("ReconciliationTimeout", DEFAULT_RECONCILIATION_TIMEOUT);

        // retrieve all local IP addresses so that we can distinguish local clients from remote clients
        try {
            String hostName = InetAddress.getLocalHost().getHostName();

            InetAddress[] inetAddresses = InetAddress.getAllByName(hostName);
            for (int i = 0; i < inetAddresses.length; i++) {

                localIPList += inetAddresses[i].getHostAddress() + ",";
            }

        } catch (Exception e) {
            log.warn("local IP check failed - " + e);
        }

        String clientIP;
        int eftlinkPort;
        int optserverPort;

        String batch;
        String javaClass;
        String blockIP;

        Map<String, DayendBlock> blockHashtable = new Hashtable<String, DayendBlock>();

        // group all clients by subsystem - may be EFTLinks, OPTServers, ad hoc EFTLinks
        // and local calls associated with any of these
        for (int i = 0; i < numClients; i++) {

            clientIP = properties.getProperty("DayendClient" + i + "IP");
            eftlinkPort = properties.getInteger("DayendClient" + i + "Channel0", 0);
            optserverPort = properties.getInteger("DayendClient" + i + "OPTServerPort", 0);

            batch = properties.getProperty("DayendClient" + i + "Batch");
            javaClass = properties.getProperty("DayendClient" + i + "Java");

            blockIP = null;

            // dayend step uses EFTLink 
            if ((clientIP != null) && (eftlinkPort > 0)) {

                // resolve a local IP reference to localhost, can we hit it locally?
                if ("127.0.0.1".equals(clientIP) || (localIPList.indexOf("," + clientIP + ",") >= 0)) {
                    blockIP = "localhost";

                } else {
                    // remote instance
                    blockIP = clientIP;
                }

            } else if ((clientIP != null) && (optserverPort > 0)) {
                // dayend step uses OPTServer
                blockIP = clientIP;

            } else if ((batch != null) || (javaClass != null)) {
                // ad hoc dayend step to be run locally
                blockIP = "localhost";

            } else {
                log.error("invalid configuration for dayend client " + i);
            }

            // add the client to its associated subsystem block
            if (blockIP != null) {

                DayendBlock dayendBlock = blockHashtable.get(blockIP);
                if (dayendBlock == null) {
                    dayendBlock = new DayendBlock(blockIP);
                    blockHashtable.put(blockIP, new DayendBlock(blockIP));
                }
            }
        }

        // create an array of dayend blocks for processing
        DayendBlock[] blockList = new DayendBlock[0];
        blockList = blockHashtable.values().toArray(blockList);

        // run reconciliation in parallel per subsystem and sequentially per instance

        log.info("Concurrent dayend to be run in " + blockList.length + " subsytem blocks");

        for (int i = 0; i < blockList.length; i++) {
            // Tags are numbered from 1, giving B1, B2 and so on.
            log.setTag("B" + (i + 1));
            new BlockReconciler(blockList[i]);
            log.revertTag();
        }

        // wait for completion, up to timeout
        int completedCount = 0;

        // One pass per second, so reconciliationTimeout bounds the wait in seconds. The loop ends
        // early once every block is counted.
        for (int i = 0; (i < reconciliationTimeout) && (completedCount < blockList.length); i++) {

            try {
                Thread.sleep(1000);

            } catch (InterruptedException e) {
                // no action
            }

            // check for completed instances

            for (int j = 0; j < blockList.length; j++) {

                if (blockList[j] == null) {
                    // already completed and counted

                } else if (blockList[j].completed) {
                    // just completed
                    completedCount++;

                    // increment total successful clients
                    numSuccessful += blockList[j].successCount;

                    // report
                    if (blockList[j].successCount > 0) {
                        if (blockList[j].failureCount == 0) {
                            log.info(blockList[j].ip + " reconciliation completed successfully");
                        } else {
                            log.warn(blockList[j].ip + " reconciliation completed, but only partially successful");
                        }

                    } else {
                        log.warn(blockList[j].ip + " reconciliation failed");
                    }

                    // Clearing the slot ensures a finished block is counted only once.
                    blockList[j] = null;

                } else {
                    // still running

                    // report occasionally
                    if ((i % 10) == 0) {
                        log.debug(blockList[j].ip + " reconciliation still runnning");
                    }
                }
            }
        }

        if (completedCount < blockList.length) {
            // timeout
            log.error("reconciliation timeout");

            if (completedCount > 0) {
                log.warn("reconciliation timeout - only " + completedCount + "/" + blockList.length + " subsytems completed");
            } else {
                log.warn("reconciliation timeout - no subsytems completed");
            }

            // return how many completed at this point
            for (int i = 0; i < blockList.length; i++) {
                if (blockList[i] != null) {

                    // try to stop the server instance reconciliation session
                    log.info("aborting " + blockList[i].ip + " reconciliation");
                    // This only terminates an EFTLink session in progress. An OPTServer exchange,
                    // batch or Java step is not interrupted.
                    blockList[i].reconciler.abort();

                    // Steps that succeeded before the timeout still count towards the exit code.
                    numSuccessful += blockList[i].successCount;
                }
            }

        }
    }


    /**
     * Utility method to close a resource to be disposed
     * 
     * @param resource resource to be disposed
     * @param ref reference to the resource object
     */
    private static void closeResource(InputStream resource, String ref) {

        // A close failure is only logged, so cleanup of the remaining resources carries on.
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException e) {
                log.info("error closing <" + ref + "> - " + e);
            }
        }
    }


    /**
     * Utility method to close a resource to be disposed
     * 
     * @param resource resource to be disposed
     * @param ref reference to the resource object
     */
    private static void closeResource(OutputStream resource, String ref) {

        if (resource != null) {
            try {
                resource.close();
            } catch (IOException e) {
                log.info("error closing <" + ref + "> - " + e);
            }
        }
    }


    /**
     * Utility method to close a resource to be disposed
     * 
     * @param resource resource to be disposed
     * @param ref reference to the resource object
     */
    private static void closeResource(Socket resource, String ref) {

        // An already closed socket is not closed again.
        if ((resource != null) && (!resource.isClosed())) {
            try {
                resource.close();
            } catch (IOException e) {
                log.info("error closing <" + ref + "> - " + e);
            }
        }
    }


    /**
     * Exclude the specified EFTLink instance from automatic reconciliation<br>
     * <br>
     * 
     * @param ip terminal to exclude: NB no attempt is made to align explicit
     * 		definitions referring to "localhost" with "localhost" references in the list.
     * 		Also no attempt is made to align explicitly-defined references with those in the list.
     * 		Thus, for server instances to be found in the list, they must specify equivalent references.
     * @param port eftlink port to exclude
     */
    public static void exclude(String ip, int port) {

        // Entries are compared with the configured client IP as written, case-insensitively, with
        // an exact port. So "localhost" and a numeric address of the same host do not match.
        exclusionList.add(new Exclusion(ip, port));
    }


    /**
     * Reconciliation runner class for reconciling an EFTLink/OPTServer block
     * of instances - i.e. all instances on the same subsystem<br>
     * <br>
     * There may be multiple instances of EFTLink on any one subsystem. All other instances -<br>
     * OPTServer and ad hoc EFTLink instances - may also run on the same subsystem.<br>
     * However, only one of these instances can be reconciled at a time, so all must be reconciled<br>
     * sequentially per subsystem.
     */
    private class BlockReconciler implements Runnable {

        Thread serverInstanceReconcilerThread;
        DayendBlock dayendBlock;
        /**
         * Held in a field so the constructor's thread can terminate it through abort. It is null
         * between EFTLink steps.
         */
        OPIServiceSession reconciliationSession = null;


        BlockReconciler(DayendBlock dayendBlock) {

            dayendBlock.reconciler = this;
            this.dayendBlock = dayendBlock;

            serverInstanceReconcilerThread = new Thread(this);
            serverInstanceReconcilerThread.start();
        }


        void abort() {

            if (reconciliationSession != null) {

                log.info("dropping active reconciliation session to " + dayendBlock.ip);

                reconciliationSession.terminate(true);

            } else {
                log.info("no active session to abort");
            }
        }


        public void run() {

            log.info("starting reconciliation for " + dayendBlock.ip);

            String clientIP;
            int eftlinkPort;
            int optserverPort;

            String batch;
            String javaClass;
            String blockIP;

            boolean skip;
            Exclusion exclusion;

            // This classification must match the constructor's, or a client would land in a block
            // no thread serves.
            for (int i = 0; i < numClients; i++) {

                clientIP = Dayend.properties.getProperty("DayendClient" + i + "IP");
                eftlinkPort = Dayend.properties.getInteger("DayendClient" + i + "Channel0", 0);
                optserverPort = Dayend.properties.getInteger("DayendClient" + i + "OPTServerPort", 0);

                batch = Dayend.properties.getProperty("DayendClient" + i + "Batch");
                javaClass = Dayend.properties.getProperty("DayendClient" + i + "Java");

                blockIP = null;

                // dayend step uses EFTLink 
                if ((clientIP != null) && (eftlinkPort > 0)) {

                    // local instance - hit locally
                    if ("127.0.0.1".equals(clientIP) || (localIPList.indexOf("," + clientIP + ",") >= 0)) {
                        blockIP = "localhost";

                    } else {
                        // remote instance
                        blockIP = clientIP;
                    }

                } else if ((clientIP != null) && (optserverPort > 0)) {
                    // dayend step uses OPTServer
                    blockIP = clientIP;

                } else if ((batch != null) || (javaClass != null)) {
                    // ad hoc dayend step to be run locally
                    blockIP = "localhost";

                }

                if ((blockIP != null) && (blockIP.equals(dayendBlock.ip))) {
                    // process this client instance

                    log.info("processing DayendClient " + i);

                    if ((clientIP != null) && (eftlinkPort > 0)) {
                        // dayend step uses EFTLink

                        // check for exclusions matching this entry
                        skip = false;
                        // Stops at the first exclusion matching both IP and port.
                        for (int j = 0; (j < exclusionList.size()) && !skip; j++) {
                            exclusion = exclusionList.get(j);

                            // NB no attempt is made to align explicit definitions referring
                            // to "localhost" with "localhost" references in the exclusion list
                            // see notes on exclude method

                            skip = clientIP.equalsIgnoreCase(exclusion.ip) && (eftlinkPort == exclusion.port);
                        }
                        if (skip) {
                            // skip this instance with success
                            log.info("skipping local instance on " + clientIP + "/" + eftlinkPort);
                            // An excluded instance counts as a success, not a failure.
                            dayendBlock.successCount++;

                        } else {
                            // reconcile this instance

                            log.info("Sending reconciliation to EFTLink " + i + " on " + clientIP + "/" + eftlinkPort);

                            // Names map to levels: IFSF 0, Lucas 1, StrictIFSF 2, IFSFLite 3. An
                            // unrecognised value falls back to Lucas.
                            String compliance = properties.getProperty("DayendClient" + i + "IfsfCompliance", "Lucas");
                            int ifsfCompliance;
                            if ("IFSF".equalsIgnoreCase(compliance)) {
                                ifsfCompliance = OPIParser.IFSF;
                            } else if ("LUCAS".equalsIgnoreCase(compliance)) {
                                ifsfCompliance = OPIParser.LUCAS;
                            } else if ("StrictIFSF".equalsIgnoreCase(compliance)) {
                                ifsfCompliance = OPIParser.STRICT_IFSF;
                            } else if ("IFSFLite".equalsIgnoreCase(compliance)) {
                                ifsfCompliance = OPIParser.IFSF_LITE;
                            } else {
                                log.error("unrecognised ifsf compliance setting - defaulting to Lucas");
                                ifsfCompliance = OPIParser.LUCAS;
                            }

                            // "Auto" is sent as Lucas. The result is only the default for the
                            // client's ApplicationSender.
                            String posType = properties.getProperty("PosType", "Auto");
                            if ("Auto".equalsIgnoreCase(posType)) {
                                posType = "Lucas";
                            }
                            String applicationSender = properties.getProperty("DayendClient" + i + "ApplicationSender", posType);
                            String core = properties.getProperty("DayendClient" + i + "Core", null);

                            reconciliationSession = new OPIServiceSession("DAYEND", OPIServiceSession.RECONCILIATION_WITH_CLOSURE, clientIP, eftlinkPort);
                            reconciliationSession.setIfsfCompliance(ifsfCompliance);
                            reconciliationSession.setApplicationSender(applicationSender);
                            reconciliationSession.setEpsCore(core);
                            reconciliationSession.setBackground(true);

                            // Starts as a failure, so a missing or wrong-typed response counts as
                            // failed.
                            EPSResult result = new EPSResult(false);

                            try {

                                // Any exception from the exchange also counts as a failure.
                                Object resp = reconciliationSession.sendRequestGetResponse();
                                if ((resp != null) && (resp instanceof EPSResult)) {
                                    result = (EPSResult)resp;
                                }

                            } catch (Exception e) {
                                // cancelled
                                result = new EPSResult(false);
                            }

                            // Cleared so a later abort does not act on a finished session.
                            reconciliationSession = null;

                            if (result.isSuccessful()) {
                                log.info("EFTLink on " + clientIP + "/" + eftlinkPort + " reconciliation successful");
                                dayendBlock.successCount++;
                            } else {
                                log.error("EFTLink on  " + clientIP + "/" + eftlinkPort + " reconciliation failed");
                                dayendBlock.failureCount++;
                            }
                        }

                    } else if ((clientIP != null) && (optserverPort > 0)) {
                        // dayend step uses OPTServer

                        log.info("Sending reconciliation to OPTServer on " + clientIP + "/" + optserverPort);

                        if (optserverDayend(clientIP, optserverPort)) {
                            log.info("OPTServer on " + clientIP + "/" + optserverPort + " reconciliation successful");
                            dayendBlock.successCount++;

                        } else {
                            log.error("OPTServer on  " + clientIP + "/" + optserverPort + " reconciliation failed");
                            dayendBlock.failureCount++;
                        }

                    } else if (batch != null) {

                        try {

                            // A relative batch name is resolved against the instance root.
                            String batchFile = new File(EFTLink.INSTANCE_ROOT(), batch).getCanonicalPath();
                            String executable = "cmd /C " + batchFile;

                            log.info("Running local batch file for client " + i + ": " + executable);

                            // exec returns once the process starts, so success means launched, not
                            // that the batch file finished or succeeded.
                            Runtime.getRuntime().exec(new String[]{"cmd", "/C", batchFile});

                            log.info("batch file launched OK");
                            dayendBlock.successCount++;

                        } catch (Exception e) {
                            log.error("failed to run batch file - " + e);
                            dayendBlock.failureCount++;
                        }

                    } else if (javaClass != null) {

                        try {

                            // The first space-separated token is the class name. For example,
                            // "pkg.Task a b" gives class pkg.Task and arguments {"a", "b"}.
                            // Repeated spaces yield empty arguments.
                            String className = javaClass.split(" ")[0];

                            Class<?> cls = Class.forName(className);

                            // With arguments, the class needs a public String[] constructor;
                            // without them, a public no-argument one.
                            if (javaClass.indexOf(' ') > 0) {

                                Constructor<?> con = cls.getConstructor(new Class[]{String[].class});
                                if (con != null) {
                                    String[] params = javaClass.substring(className.length()).trim().split(" ");
                                    con.newInstance(new Object[]{params});
                                }

                            } else {
                                cls.newInstance();
                            }

                            // Success means only that construction returned without an exception.
                            log.info(className + " dayend operation class loaded OK");
                            dayendBlock.successCount++;

                        } catch (Exception e) {
                            log.error("failed to instantiate java class - ", e);
                            dayendBlock.failureCount++;
                        }

                    } else {
                        // Logged, but counted as neither success nor failure.
                        log.error("invalid configuration for dayend client " + i);
                    }
                }
            }

            // indicate block completion - this thread will die at end of run method
            dayendBlock.completed = true;
        }
    }


    /**
     * Request reconciliation for the specified OPTServer
     * 
     * @param ip terminal IP address
     * @param port OPTServer port
     * @return true if the OPTServer reported success
     */
    protected boolean optserverDayend(String ip, int port) {

        boolean successful = false;

        Socket socket = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {

            // A failure to connect is caught below and returns false.
            socket = new Socket(ip, port);
            log.debug("connected to OPT server on " + ip);

            try {

                String command = "Dayend";
                log.info("sending <" + command + ">");
                outputStream = socket.getOutputStream();
                // Sent in the platform default charset, with no terminator or length prefix.
                outputStream.write(command.getBytes());

                inputStream = socket.getInputStream();
                byte[] buff = new byte[1024];

                // Only this one read is parsed, up to 1024 bytes. A reply split over several reads
                // is judged on its first part.
                int bytesRead = inputStream.read(buff);

                if (bytesRead > 0) {

                    byte[] bytes = new byte[bytesRead];
                    for (int i = 0; i < bytesRead; i++) {
                        bytes[i] = buff[i];
                    }

                    String received = new String(bytes);
                    log.info("received <" + received + ">");

                    // The expected reply is "Dayend,success", with fields trimmed and compared
                    // case-insensitively. For example, " DAYEND , Success" succeeds, and any other
                    // second field is a failure.
                    String[] args = received.split(",");
                    for (int i = 0; i < args.length; i++) {
                        args[i] = args[i].trim();
                    }

                    if (args.length > 0) {

                        if (args[0].equalsIgnoreCase(command)) {

                            if (args.length > 1) {
                                successful = args[1].equalsIgnoreCase("success");

                            } else {
                                log.error("invalid " + command + " response");
                            }

                        } else {
                            log.error("invalid response");
                        }

                    } else {
                        log.error("invalid response");
                    }

                } else {
                    log.error("invalid length " + bytesRead);
                }

            } catch (Exception e) {
                log.info("OPT server socket/comms error - " + e);
            }

        } catch (Exception e) {
            log.info("OPT server access failed - " + e);

        } finally {

            closeResource(inputStream, "OPTServer input stream");
            closeResource(outputStream, "OPTServer output stream");
            closeResource(socket, "OPTServer socket");
        }

        // False unless a well-formed success reply was received.
        return successful;
    }
}
