/*
 * Routes OPI messages from POS terminals to a shared pool of OPIServer instances, so several POS
 * can share the payment devices behind those servers. Each POS gets a channel 0 listener.
 * messageReceived finds the POS by workstation ID and then does one of three things: answers
 * service requests itself, runs a day-end reconciliation of every server on background threads, or
 * picks a server and forwards the session through sendServerMessage. A server is picked from the
 * active one, the default one, a PED id in the request, or an operator menu shown on the POS. POS
 * and server instances are linked through activeServer/activePOS, loggedOnPOS and a
 * most-recently-used list, which drive availability and menu order. addServerInstance must run
 * before addPOSInstance so that sub-pool names resolve.
 */
package valrorel.eft.opi.server;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valrorel.eft.common.TransactionHelper;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSContextProperties;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.EFTConfigProperties;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.messages.OPICardServiceSession;
import valrorel.eft.opi.messages.OPIConnectionSession;
import valrorel.eft.opi.messages.OPIDeviceSession;
import valrorel.eft.opi.messages.OPIMessageListener;
import valrorel.eft.opi.messages.OPIMessageServer;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;
import valrorel.eft.opi.messages.OPIServiceSession;
import valrorel.eft.opi.messages.OPISession;

/**
 * "Pos Entry Device" (P.E.D.) pooling multiplexer
 * listens on channel 0 of each registered POS and forwards messages to the server instances of the pool
 * allowing the servers to be shared between the POS instances
 *
 */
public class PedPoolMultiplexer implements OPIMessageListener {
    private static final EPSLogger log =
        EPSLogger.getEPSLogger(PedPoolMultiplexer.class);
    /**
     * Reconciliation wait in seconds: the day-end loop sleeps 1000 ms per pass, so the default of
     * 300 waits up to about five minutes for all servers.
     */
    private static final int DEFAULT_RECONCILIATION_TIMEOUT = 300;
    /**
     * Appended to a workstation ID to form keys of cachedLineDisplayMsg, e.g. workstation "7"
     * gives "7SALE_START" and "7SALE_IN_PROGRESS".
     */
    private static final String SALE_START = "SALE_START";
    private static final String SALE_IN_PROGRESS = "SALE_IN_PROGRESS";
    /**
     * Named values for login's force argument: FORCE sends the login again even when this POS is
     * already recorded as logged on to the server.
     */
    private static final boolean FORCE = true;
    private static final boolean IF_REQUIRED = false;
    /**
     * Named values for login's background argument, passed to setBackground on the generated
     * logoff and login sessions.
     */
    private static final boolean BACKGROUND = true;
    private static final boolean FOREGROUND = false;
    private EPSProperties configProperties;
    private String channel0IP = "localhost";
    private int reconciliationTimeout = DEFAULT_RECONCILIATION_TIMEOUT;
    private ServerPool serverPool = new ServerPool();
    private POSList posList = new POSList();
    /**
     * Reconciler threads append the server on success or null on failure; the day-end loop in
     * messageReceived drains it one entry per second, with both sides locking this multiplexer.
     */
    private List<ServerInstance> reportPendingList = new ArrayList<ServerInstance>();
    /**
     * While true, getAvailability reports every server as unavailable, so neither a default server
     * nor a menu choice can be taken during day end.
     */
    private boolean dayendActive = false;
    /**
     * Holds sale-state notifications that arrived before a server was bound to the POS;
     * sendCachedLineDisplayMessage replays them just before the card request is forwarded.
     */
    private Map<String, OPISaleStateNotificationSession> cachedLineDisplayMsg = Collections.synchronizedMap(new HashMap<String, OPISaleStateNotificationSession>());
    private boolean lineDisplayEnabled;
    /**
     * When set, only the POS registered on the base port plus 10 starts a listener, and every POS
     * instance records that shared port.
     */
    private boolean pedPoolOneCatchAllPort;
    private boolean pedPoolEnabled;

    /**
    * constructor - read the configuration properties
    */
    protected PedPoolMultiplexer(EPSProperties argConfigProperties) {
        // Values are read once here, so the selection and line-display rules below keep the
        // configuration seen at construction.
        configProperties = argConfigProperties;
        channel0IP = argConfigProperties.getProperty("Channel0IP", "localhost");
        reconciliationTimeout = argConfigProperties.getInteger("ReconciliationTimeout", DEFAULT_RECONCILIATION_TIMEOUT);
        lineDisplayEnabled = argConfigProperties.getBoolean("LineDisplayEnabled", false);
        pedPoolOneCatchAllPort = argConfigProperties.getBoolean("PEDPoolOneCatchAllChannel0", false);
        pedPoolEnabled = argConfigProperties.getBoolean("PEDPoolEnabled", false);
    }

    /**
    * add POS instance to the mux
    *
    * @param channel0Port server (channel 0)
    * @param channel1IP pos address (channel 1)
    * @param channel1Port pos port (channel 1)
    * @param context EPS core instance to handle the payment
    */

    public void addPOSInstance
        (int channel0Port,
         String channel1IP,
         int channel1Port,
         String context) {
        // Routes setup log lines to this POS's appender; clearContext runs after the try block, so
        // the context is reset even when setup fails and the error is only logged.
        setContext(context);
        String description = configProperties.getProperty(context + ".description", context);

        try {
            PedPoolDeviceAccessHandler deviceAccessHandler = new PedPoolDeviceAccessHandler(channel1IP, channel1Port, configProperties);
            // Base port used by the catch-all rule: with a base of 4100, only the POS configured
            // on port 4110 starts a listener, and all POS instances record 4110.
            int channelBase = configProperties.getInteger("ServerChannel0",
                                                          OPIServer.DEFAULT_CHANNEL0_PORT);
            // A message server is built for every POS, but in catch-all mode it is started only
            // for the POS that owns the shared port.
            OPIMessageServer messageServer = new OPIMessageServer(channel0IP, channel0Port, this);

            if (pedPoolOneCatchAllPort) {
                if (channel0Port == channelBase + 10) {
                    log.info("starting ped pool handlers for POS " + channel0IP + "/" +
                             channel0Port + "/" + channel1Port);
                    messageServer.start();
                }
            } else {
                log.info("starting ped pool handlers for POS " + channel0IP + "/" +
                        channel0Port + "/" + channel1Port);
                messageServer.start();
            }

            // In catch-all mode every POS stores the shared port, so lookup(Socket) resolves to
            // the first POS added; messages are still matched by workstation ID.
            POSInstance posInstance =
                new POSInstance((pedPoolOneCatchAllPort ? channelBase + 10 : channel0Port),
                                channel1IP,
                                channel1Port,
                                messageServer,
                                deviceAccessHandler,
                                context,
                                description);
            posList.add(posInstance);

            // Comma-separated server descriptions, a leading "*" marking the default: "*PED1,
            // PED2" puts both servers in this POS's sub-pool and makes PED1 the default.
            String subPoolArg = configProperties.getProperty(context + ".subpool", null);

            if (subPoolArg != null) {
                log.info("processing " + context + " sub-pool <" + subPoolArg + ">");

                String subPoolArgs[] = subPoolArg.split(",");

                for (int j = 0; j < subPoolArgs.length; j++) {
                    boolean autoSelect = false;
                    String arg = subPoolArgs[j].trim();

                    if (arg.startsWith("*")) {
                        autoSelect = true;
                        arg = arg.substring(1).trim();
                    }

                    // Matched case-insensitively on the server description; a name not yet
                    // registered through addServerInstance is logged as invalid and skipped.
                    ServerInstance serverInstance = serverPool.lookup(arg);

                    if (serverInstance != null) {
                        // Created on first valid entry; a POS whose sub-pool stays null chooses
                        // from the whole server pool in selectServerFromList.
                        if (posInstance.serverSubPool == null) {
                            posInstance.serverSubPool = new ServerPool();
                        }

                        posInstance.serverSubPool.add(serverInstance);

                        if (autoSelect) {
                            // Each starred entry overwrites this, so if several are starred the
                            // last valid one becomes the default.
                            posInstance.defaultServer = serverInstance;
                            log.info("server <" + arg + "> will be used by default");
                        }
                    } else {
                        log.error("invalid server name <" + subPoolArgs[j] + ">");
                    }
                }
            }
        } catch (Exception e) {
            // Any setup failure leaves this POS out of posList when it occurs before the add, so
            // its messages are later reported as coming from an unknown POS.
            log.error("failed to setup socket server for POS on port " + channel0Port, e);
        }

        clearContext();
    }

    /**
    * add OPIServer instance to the mux
    *
    * @param instance server instance
    * @param context EPS core instance to handle the payment
    */
    public void addServerInstance(OPIServer instance, String context) {
        String description = configProperties.getProperty(context + ".description", context);
        ServerInstance serverInstance = new ServerInstance(instance, context, description);
        serverPool.add(serverInstance);
    }

    // OPIMessageListener implementation ----------------------------------------------------------------------------------------------------------------------------------

    /**
    * respond to a POS connection
    *
    * @param clientSocket socket
    */
    public void connected(Socket clientSocket) {
        // Matched by the socket's local port against each POS's channel 0 port.
        POSInstance posInstance = posList.lookup(clientSocket);

        if (posInstance == null) {
            log.error("connection on unknown " + OPISession.socketID(clientSocket));
        } else {
            log.info("pos " + posInstance.channel0Port + " connected");
        }
    }

    /**
    * respond to a POS disconnection
    *
    * @param clientSocket socket
    */
    public void disconnected(Socket clientSocket) {
        POSInstance posInstance = posList.lookup(clientSocket);

        if (posInstance == null) {
            log.error("disconnection from unknown " + OPISession.socketID(clientSocket));
        } else {
            log.info("pos " + posInstance.channel0Port + " disconnected");

            // When sale-state notifications are managed, the server binding is kept until
            // SALE_END, so a disconnect does not release it; otherwise the server is told and the
            // binding dropped.
            if (posInstance.activeServer != null && (!getManageSaleStateNotifications(posInstance))) {
                posInstance.activeServer.instance.disconnected(clientSocket);
                posInstance.activeServer = null;
            }
        }
    }

    /**
    * handle messages from POS
    *
    * @param messageSession message session
    */
    public void messageReceived(OPISession messageSession) {
        // Matches a POS whose context equals "pos" plus the workstation ID, ignoring case:
        // workstation "12" finds context "POS12".
        POSInstance posInstance =
            posList.lookup(messageSession.getWorkstationID());

        if (posInstance == null) {
            log.error(
                    "message from unknown POS "
                    + messageSession.getWorkstationID()
                    + " on "
                    + OPISession.socketID(messageSession.getSocket()));
        } else {
            log.info("message from " + posInstance.id() + " on port " + posInstance.channel0Port);

            if (messageSession instanceof OPIServiceSession) {
                //handle service requests
                OPIServiceSession session = (OPIServiceSession)messageSession;

                EPSResult result = new EPSResult(true);

                // The login is not forwarded; a copy is stored and replayed by login() whenever
                // this POS is later logged on to a pooled server.
                if (session.getType() == OPIServiceSession.LOGIN) { // login
                    posInstance.loginSession = new PedPoolServiceSession(session);
                } else if (session.getType() == OPIServiceSession.LOGOFF) { // logoff
                    posInstance.loginSession = null;
                } else if (session.getType() == OPIServiceSession.RECONCILIATION_WITH_CLOSURE) { // reconciliation
                    // Set before the reconcilers start so that no server can be selected by other
                    // POS while day end runs.
                    dayendActive = true;
                    synchronized (this) {
                        reportPendingList.clear();
                    }
                    // The POS's device session stays open for the whole reconciliation so the
                    // PROCESSING display can be refreshed after each server is despooled.
                    posInstance.deviceAccessHandler.startSession(messageSession);

                    DeviceRequest processing =
                        new DeviceRequest(DeviceRequest.DISPLAY,
                                Text.translate("PROCESSING"));

                    posInstance.deviceAccessHandler.deviceAccess(processing);

                    // Every server in the full pool is reconciled, not just this POS's sub-pool;
                    // each reconciler starts its own thread in its constructor.
                    for (int i = 0; i < serverPool.size(); i++) {
                        ServerInstance serverInstance = serverPool.get(i);
                        new ServerInstanceReconciler(posInstance,
                                                     serverInstance,
                                                     messageSession.getWorkstationID());
                    }

                    int spoolCount = 0;
                    int successfulCount = 0;
                    int failedCount = 0;

                    // Stops after reconciliationTimeout one-second passes or once one entry per
                    // server has been taken, whichever comes first.
                    for (int i = 0; i < reconciliationTimeout
                            && spoolCount < serverPool.size(); i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }

                        // At most one entry is taken per pass, so with 3 servers the loop needs at
                        // least three seconds even if all reconcilers finish at once.
                        if (reportPendingList.size() > 0)
                        {
                            ServerInstance serverInstance;

                            synchronized (this) {
                                serverInstance = reportPendingList.remove(0);
                                spoolCount++;
                            }

                            // A null entry comes from a reconciler whose reconciliation failed and
                            // counts as a failure.
                            if (serverInstance != null) {
                                successfulCount++;

                                log.info(serverInstance.id()
                                        + " - despooling reports");
                                // Forces a foreground re-login of this POS on the reconciled
                                // server, which the log describes as despooling reports.
                                login(posInstance,
                                                serverInstance,
                                                messageSession.getWorkstationID(),
                                                FOREGROUND,
                                                FORCE);
                                posInstance.deviceAccessHandler.deviceAccess(processing);
                            } else {
                                failedCount++;
                            }
                        }
                    }

                    if (spoolCount < serverPool.size()) {
                        log.warn("reconciliation timeout - only " + spoolCount
                                + "/" + serverPool.size() + " completed");
                    }

                    // Example: 3 servers with 2 successes and 1 failure give spoolCount 3, a
                    // partial-success warning and a successful result; only zero successes fail
                    // the request.
                    if (successfulCount == 0) {
                        log.warn("all reconciliations failed");
                        result.setSuccessful(false);
                    } else {
                        if (failedCount > 0) {
                            log.warn("reconciliation only party successful - "
                                    + failedCount + "/"
                                    + (failedCount + successfulCount)
                                    + " failed");
                        } else {
                            log.info("" + successfulCount + " servers reconciled OK");
                        }

                        result.setSuccessful(true);
                    }

                    // Cleared after the loop even on timeout, so servers whose reconcilers are
                    // still running become selectable again.
                    dayendActive = false;
                    posInstance.deviceAccessHandler.endSession();
                } else if (session.getType() == OPIServiceSession.RECONCILIATION_WITHOUT_CLOSURE) { // shift reconciliation - unsupported
                    log.warn("shift reconciliation not applicable with PED pool");
                    result.setSuccessful(false);
                } else if (session.getType() == OPIServiceSession.ADMINISTRATION) {
                    // skipDefault is true, so the operator chooses from the menu unless the POS
                    // already has an active server.
                    ServerInstance serverInstance = selectServer(posInstance, messageSession, true);

                    if (serverInstance != null) {
                        posInstance.activeServer = serverInstance;
                        serverInstance.activePOS = posInstance;
                        // The server is bound only for the duration of this call so
                        // getAvailability shows it as in use by this POS meanwhile.
                        sendServerMessage(posInstance, serverInstance, messageSession);
                        posInstance.activeServer = null;
                        serverInstance.activePOS = null;
                        // The POS's own session went to the server, so no response is sent from
                        // here.
                        result = null;
                    } else {
                        // cancelled, or no server to forward to
                        result.setSuccessful(false);
                    }

                } else {
                    log.warn("command not supported in PED pool mode");
                    result.setSuccessful(false);
                }

                // Login, logoff and unsupported requests are answered here directly with the
                // result built above.
                if (result != null) {
                    session.setResult(result);
                    session.sendResponse();
                }
            } else if (messageSession instanceof OPISaleStateNotificationSession) {
                // Sale-state notifications are handled only for a POS with a default server and
                // with PED pooling and line display both enabled.
                if (getManageSaleStateNotifications(posInstance)) {
                    processSaleStateNotification(messageSession, posInstance);
                } else {
                    log.warn("Sales state messages cannot be used with PED pool " +
                             "with 1 pair of port for each POS instance.");
                }
            } else if (messageSession instanceof OPIDeviceSession) {
                log.warn("terminal device messages cannot be used with PED pooling");
                // The session is terminated rather than answered.
                messageSession.terminate(true);
            } else if (messageSession instanceof OPICardServiceSession) {
                processCardServiceRequest(posInstance, messageSession);
            } else {
                log.warn("Unsupported message for PED pool. " +
                         "Terminating session.");
                messageSession.terminate(true);
            }
        }
    }

    // non-interface methods ------------------------------------------------------------------------------------------------------------------------------------------

    public void shutdown() {
        log.info("PedPoolMultiplexer - shutting down");

        // Each listener is stopped under its POS's context; exceptions are swallowed so one
        // failing listener does not keep the others open.
        for (int i = 0; i < posList.size(); i++) {
            try {
                POSInstance posInstance = posList.get(i);
                log.info("closing pos <" + posInstance.description + "> listener");
                setContext(posInstance.context);
                posInstance.messageServer.stop();
                clearContext();
            } catch (Exception e) {
            }
        }

        log.info("PedPoolMultiplexer - shutdown done");
    }

    private void clearContext() {
        EPSContextProperties.clear();
    }

    /**
     * Read from the global configuration on every call rather than from configProperties.
     */
    private boolean displayListOfPEDForFailure() {
        return EFTConfigProperties.getInstance()
                .getBoolean("DisplayListOfPEDForFailure", false);
    }

    /**
     * Reversal actions that, like REVERSAL, are routed back to the server recorded for the
     * original transaction.
     */
    private boolean isGiftCardReversal(int action) {
        return action == EPSRequest.SVC_DEDUCT_REVERSAL
                || action == EPSRequest.SVC_ADD_REVERSAL
                || action == EPSRequest.CARD_ACTIVATE_REVERSAL
                || action == EPSRequest.CARD_STOP_REVERSAL;
    }

    /**
     * For these actions a successful result leaves useDefaultPed unchanged in
     * processCardServiceRequest, whereas other successful card actions clear it.
     */
    private boolean isGiftCard(int action) {
        switch(action) {
        case 4:
        case EPSRequest.SVC_ADD:
        case EPSRequest.SVC_DEDUCT:
        case EPSRequest.BALANCE:
        case EPSRequest.CARD_ACTIVATE:
        case EPSRequest.CARD_ACTIVATE_REVERSAL:
            return true;
        default:
            return false;
        }
    }

    /**
     * Ensures posInstance is the POS logged on to serverInstance, logging off any other POS first;
     * loggedOnPOS tracks this across calls, including from reconciler threads.
     */
    private void login(POSInstance posInstance,
                       ServerInstance serverInstance,
                       String workstationID,
                       boolean background,
                       boolean force) {
        if (serverInstance.loggedOnPOS != null && serverInstance.loggedOnPOS != posInstance) {
            log.info("logging off " + serverInstance.id());

            // The logoff is built with the previous POS's context as its workstation ID, and is
            // sent while the requesting POS's addresses are used for the connection.
            PedPoolServiceSession logoffSession =
                new PedPoolServiceSession(serverInstance.loggedOnPOS.context, OPIServiceSession.LOGOFF);

            logoffSession.setBackground(background);
            sendServerMessage(posInstance, serverInstance, logoffSession);
            serverInstance.loggedOnPOS = null;
        }

        // With IF_REQUIRED a POS already logged on is left alone; FORCE repeats the login, as used
        // when despooling reports at day end.
        if (serverInstance.loggedOnPOS == posInstance && !force) {
            log.info(posInstance.id() + " already logged on to " + serverInstance.id());
        } else {
            log.info("logging on " + posInstance.id());
            // Replays the POS's last real LOGIN if it sent one; otherwise a minimal LOGIN carrying
            // only the POS context is built.
            PedPoolServiceSession loginSession = posInstance.loginSession;

            if (loginSession == null) {
                log.info("creating dummy login session for " + posInstance.id());
                loginSession =
                    new PedPoolServiceSession(posInstance.context, OPIServiceSession.LOGIN);
            }

            // The stored login session object is reused, so its workstation ID and background flag
            // are overwritten on every login.
            loginSession.setWorkstationID(workstationID);
            loginSession.setBackground(background);
            sendServerMessage(posInstance, serverInstance, loginSession);
            serverInstance.loggedOnPOS = posInstance;
        }
    }

    /**
     * Picks the server for a card request, forwards it and records or deletes the transaction so
     * that later reversals reach the same server. Every path answers the POS, either through the
     * forwarded session or a failure response.
     */
    private void processCardServiceRequest(POSInstance posInstance,
                                           OPISession messageSession) {
        OPICardServiceSession session = (OPICardServiceSession)messageSession;
        EPSRequest request = session.getRequest();
        EPSResult result = new EPSResult(false);
        ServerInstance serverInstance = null;
        EPSOriginalTransaction originalTransaction = request.getOriginalTransaction();
        int action = request.getAction();

        // Reversals must reach the server that handled the original, so no menu or default is used
        // for them.
        if ((action == EPSRequest.REVERSAL) || isGiftCardReversal(action)) {
            // use the server recorded for the original transaction
            if (originalTransaction == null) {
                log.error("Original transaction is missing in reversal request!");
                sendFailureResponse(session, result);
                return;
            } else {
                // The stored server description is resolved with serverPool.lookup; the key is
                // store ID, workstation ID, transaction number and acquirer reference.
                serverInstance = serverPool.lookup(TransactionHelper.getInstance().getServerInstance(
                                                        request.getStoreID(), session.getWorkstationID(),
                                                        "" + request.getTransactionNumber(),
                                                        originalTransaction.getAcquirerTransactionReference()));
                // No stored record leaves serverInstance null, which falls through to the failure
                // response at the end.
                if (serverInstance == null) {
                    log.error("Could not find a record of transaction{Transaction number:" +
                            request.getTransactionNumber() + ",Store ID:" +
                            request.getStoreID() + ", Register ID:" + session.getWorkstationID() +
                            ",STAN:" + originalTransaction.getAcquirerTransactionReference() +
                            "} in transaction.properties file. Could be that there was an " +
                            "error in saving it previously.");
                }
            }
        } else {
            serverInstance = selectServer(posInstance, messageSession, false);
        }

        if (serverInstance != null) {
            // A default PED whose previous request failed: if failure lists are enabled and either
            // it was already dropped to the list or the operator accepts another PED, the menu is
            // shown instead.
            if (serverInstance.isUsingDefaultPed() && serverInstance.isHasError()) {
                if (displayListOfPEDForFailure() &&
                     (serverInstance.getDropTolist() || retryAnotherPed(posInstance, messageSession))) {
                    // The current binding is cleared so selectServer does not simply return the
                    // active server again.
                    String previousActiveServer = null;
                    if (posInstance.activeServer != null) {
                        previousActiveServer = posInstance.activeServer.getDescription();
                        posInstance.activeServer = null;
                        serverInstance.activePOS = null;
                    }
                    // skipDefault forces the menu; the chosen server is flagged so its next
                    // request also goes through the menu until one succeeds.
                    serverInstance = selectServer(posInstance, messageSession, true);
                    if (serverInstance != null) {
                        serverInstance.setDropTolist(true);
                    }

                    // The server that was active before is matched by description and has its
                    // error flag cleared, so it can be offered as default again.
                    if (serverPool != null && previousActiveServer != null &&
                            !previousActiveServer.isEmpty()) {
                        ServerInstance previousServer = serverPool.lookup(previousActiveServer);
                        if (previousServer != null) {
                            previousServer.setHasError(false);
                        }
                    }
                }
            } else if (serverInstance.getDropTolist()) {
                // A server still flagged from an earlier fallback goes straight to the menu,
                // without asking the operator, and the previous server's error flag is cleared as
                // above.
                String previousActiveServer = null;
                if (posInstance.activeServer != null) {
                    previousActiveServer = posInstance.activeServer.getDescription();
                    posInstance.activeServer = null;
                    serverInstance.activePOS = null;
                }
                serverInstance = selectServer(posInstance, messageSession, true);
                if (serverInstance != null) {
                    serverInstance.setDropTolist(true);
                }

                if (serverPool != null && previousActiveServer != null &&
                        !previousActiveServer.isEmpty()) {
                    ServerInstance previousServer = serverPool.lookup(previousActiveServer);
                    if (previousServer != null) {
                        previousServer.setHasError(false);
                    }
                }
            }

            if (serverInstance != null) {
                // Balance enquiries are forwarded without the login step and without replaying
                // cached line-display messages.
                if (session.getRequest().getAction() == EPSRequest.BALANCE) {
                    posInstance.activeServer = serverInstance;
                    serverInstance.activePOS = posInstance;

                    sendServerMessage(posInstance, serverInstance, messageSession);

                    if (!getManageSaleStateNotifications(posInstance)) {
                        posInstance.activeServer = null;
                        serverInstance.activePOS = null;
                    }

                } else {
                    // The server is bound before login so getAvailability reports it as in use by
                    // this POS while the request runs.
                    posInstance.activeServer = serverInstance;
                    serverInstance.activePOS = posInstance;

                    login(posInstance, serverInstance, messageSession.getWorkstationID(), BACKGROUND, IF_REQUIRED);

                    // Cached SALE_START and SALE_IN_PROGRESS messages go to the server before the
                    // card request so its line display is in step.
                    if (getManageSaleStateNotifications(posInstance)) {
                        sendCachedLineDisplayMessage(posInstance, serverInstance, messageSession.getWorkstationID());
                    }

                    sendServerMessage(posInstance, serverInstance, messageSession);

                    // Outside sale-state mode the binding lasts only for this request; in
                    // sale-state mode it is released at SALE_END.
                    if (!getManageSaleStateNotifications(posInstance)) {
                        posInstance.activeServer = null;
                        serverInstance.activePOS = null;
                    }

                    // Only successful non-reversal results are recorded, so a later reversal can
                    // find this server by the acquirer reference.
                    if (action != EPSRequest.REVERSAL && !isGiftCardReversal(action)) {
                        if (session.getResult() != null && session.getResult().isSuccessful()) {
                            String stan = session.getResult().getAcquirerTransactionReference();
                            // Without an acquirer reference the transaction number is stored
                            // instead, e.g. transaction 1234 is recorded with reference "1234".
                            if (Utils.isNullOrEmpty(stan)) {
                                log.warn("The acquirer transaction reference was either not returned " +
                                        "by the EPS or was not set by the core.");
                                stan = "" + request.getTransactionNumber();
                            }
                            TransactionHelper.getInstance().addTransaction(request.getStoreID(),
                                    session.getWorkstationID(),
                                    "" + request.getTransactionNumber(), stan, serverInstance.getDescription());
                            // A success clears the fallback flags, so the next request may use the
                            // default PED again.
                            serverInstance.setHasError(false);
                            serverInstance.setDropTolist(false);
                            if (!isGiftCard(action)) {
                                serverInstance.setUsingDefaultPed(false);
                            }
                        } else {
                            // Marks the default PED as failed so the next request offers the
                            // operator another PED.
                            if (serverInstance.isUsingDefaultPed() && displayListOfPEDForFailure()) {
                                serverInstance.setHasError(true);
                            }
                        }
                    } else {
                        // A successful reversal removes the stored record of the original
                        // transaction.
                        if (session.getResult() != null && session.getResult().isSuccessful()) {
                            TransactionHelper.getInstance().deleteTransaction(request.getStoreID(),
                                    session.getWorkstationID(), "" + request.getTransactionNumber(),
                                    originalTransaction.getAcquirerTransactionReference());
                        }
                    }
                }
            } else {
                sendFailureResponse(session, result);
            }
        } else {
            sendFailureResponse(session, result);
        }
    }

    /**
     * SALE_START binds a server, SALE_IN_PROGRESS forwards or caches, and SALE_END forwards and
     * releases. Cached entries are keyed by workstation ID plus state name.
     */
    private void processSaleStateNotification(OPISession messageSession, POSInstance posInstance) {
        OPISaleStateNotificationSession session =
            (OPISaleStateNotificationSession)messageSession;

        switch (session.getSaleState()) {
        case OPISaleStateNotificationSession.SALE_START:
            // Removing the cached messages
            cachedLineDisplayMsg.remove(messageSession.getWorkstationID() + SALE_START);
            cachedLineDisplayMsg.remove(messageSession.getWorkstationID() + SALE_IN_PROGRESS);

            // Any leftover binding from an earlier sale is released before a new server is chosen.
            if (posInstance.activeServer != null) {
                posInstance.activeServer.activePOS = null;
                posInstance.activeServer = null;
            }

            // Default server first, then the menu; selectServerFromList returns null for this
            // session type, so only an available default server can be bound here.
            ServerInstance serverInstance = selectServer(posInstance, messageSession, false);

            // With no server the notification is cached and replayed when the card request
            // arrives.
            if (serverInstance == null) {
                log.warn("Received a Sale start message but no available server at this time. " +
                        "Caching the request and will process it during the card service request.");
                cachedLineDisplayMsg.put(messageSession.getWorkstationID() + SALE_START,
                                         (OPISaleStateNotificationSession)messageSession);
                break;
            }

            posInstance.activeServer = serverInstance;
            serverInstance.activePOS = posInstance;

            sendServerMessage(posInstance, serverInstance, messageSession);
            break;

        case OPISaleStateNotificationSession.SALE_END:
            // No active server means no server ever took the sale, so only the cache is cleared.
            if (posInstance.activeServer == null) {
                log.debug("The user cancels the whole authorization");
                cachedLineDisplayMsg.remove(messageSession.getWorkstationID() + SALE_START);
                cachedLineDisplayMsg.remove(messageSession.getWorkstationID() + SALE_IN_PROGRESS);
            } else {
                sendServerMessage(posInstance, posInstance.activeServer, messageSession);
                posInstance.activeServer.activePOS = null;
                posInstance.activeServer = null;
                cachedLineDisplayMsg.remove(messageSession.getWorkstationID() + SALE_START);
                cachedLineDisplayMsg.remove(messageSession.getWorkstationID() + SALE_IN_PROGRESS);
            }
            break;

        case OPISaleStateNotificationSession.SALE_IN_PROGRESS:
            // No active server yet: cache the request, it is submitted
            // while processing the card service request.
            if (posInstance.activeServer == null) {
                log.warn("Received a Sale in progress message but no available server at this time. " +
                        "Caching the request and will process it during the card service request.");
                cachedLineDisplayMsg.put(messageSession.getWorkstationID() + SALE_IN_PROGRESS,
                                         (OPISaleStateNotificationSession)messageSession);
                break;
            }
            // Only a server reached through the default PED gets the notification now; for other
            // servers it is cached until the card request is forwarded.
            if (posInstance.activeServer.isUsingDefaultPed()) {
                sendServerMessage(posInstance, posInstance.activeServer, messageSession);
            } else {
                cachedLineDisplayMsg.put(messageSession.getWorkstationID() + SALE_IN_PROGRESS,
                        (OPISaleStateNotificationSession)messageSession);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Asks the operator on the POS whether to try another PED; returns the yes/no answer, or true
     * when the prompt cannot be shown so that the menu follows.
     */
    private boolean retryAnotherPed(POSInstance posInstance, OPISession messageSession) {
        PedPoolDeviceAccessHandler deviceAccessHandler = posInstance.deviceAccessHandler;

        deviceAccessHandler.startSession(messageSession);

        DeviceRequest tryOtherPedAck =
            new DeviceRequest(DeviceRequest.DISPLAY_YES_NO);
        tryOtherPedAck.setText(Text.translate("TXT_RETRY_ANOTHER_PED"));

        DeviceResponse deviceResponse = deviceAccessHandler.deviceAccess(tryOtherPedAck);
        deviceAccessHandler.endSession();
        if (deviceResponse.isSuccessful()) {
            return deviceResponse.getOperatorInputBoolean();
        }
        //If the device request fails, return true to continue with the other dialogs.
        log.warn("Failed to display the try another PED " +
                "message to POS");
        return true;
    }

    /**
     * Returns the POS's active server if any; otherwise its default server when available and not
     * skipped, marking it as used through the default PED; otherwise the result of the menu.
     */
    private ServerInstance selectServer(POSInstance posInstance, OPISession messageSession, boolean skipDefault) {
        ServerInstance selectedServer = null;

        // already have an active server
        if (posInstance.activeServer != null) {
            log.info("selectServer: already has active server");
            selectedServer = posInstance.activeServer;
        } else if (posInstance.defaultServer != null && !skipDefault) {
            // check the default server
            if (posInstance.defaultServer.getAvailability() == null) {
                log.info("defaultServer found. setting as active server.");
                selectedServer = posInstance.defaultServer;
                selectedServer.setUsingDefaultPed(true);
            } else {
                log.info("default " + posInstance.defaultServer.id() + " not available, reverting to pool");
            }
        }

        if (selectedServer == null) {
            // no server - find a server
            selectedServer = selectServerFromList(posInstance, messageSession);
        }

        return selectedServer;
    }

    /**
     * Lets the operator choose a server on the POS display; returns null when the prompt fails,
     * the operator cancels, or the session is neither a card service nor a service session.
     */
    private ServerInstance selectServerFromList(POSInstance posInstance, OPISession messageSession) {
        ServerInstance selectedServer = null;

        if ((messageSession instanceof OPICardServiceSession)
                || (messageSession instanceof OPIServiceSession)) {
            log.info("Attempting to retrieve device from pool");

            String requestPedId = null;
            ServerInstance requestPedIdServerInstance = null;

            // A PED id in the request is honoured only outside sale-state mode; it is matched
            // against server descriptions, ignoring case.
            if (messageSession instanceof OPICardServiceSession && !getManageSaleStateNotifications(posInstance)) {
                EPSRequest request = ((OPICardServiceSession)messageSession).getRequest();
                requestPedId = request.getPEDid();

                if (requestPedId != null && requestPedId.trim().length() > 0) {
                    ServerInstance srvrInst = serverPool.lookup(requestPedId);

                    if (srvrInst != null) {
                        requestPedIdServerInstance = srvrInst;
                    }
                }
            }

            // select server
            PedPoolDeviceAccessHandler deviceAccessHandler = posInstance.deviceAccessHandler;

            deviceAccessHandler.startSession(messageSession);

            String PEDnotFoundMsg = "";

            // A requested PED that is available is taken without showing the menu; otherwise a
            // note explaining why is placed above the menu prompt.
            if (requestPedIdServerInstance != null) {
                // PED specified in request
                if (requestPedIdServerInstance.getAvailability() == null) {
                    selectedServer = requestPedIdServerInstance;
                } else {
                    log.info("instance specified in request "
                            + requestPedIdServerInstance.id()
                            + " not available, continue with standard selection");
                    PEDnotFoundMsg =
                        Text.translate("TXT_PEDID_NOT_AVAILABLE");
                }
            } else if (requestPedId != null && requestPedId.trim().length() > 0)
            {
                PEDnotFoundMsg =
                    Text.translate("TXT_PEDID_DOES_NOT_EXIST");
            }

            // 1. select from sub-pool, if any
            // 2. select a server
            ServerPool pool = posInstance.serverSubPool;

            if (pool == null) {
                pool = serverPool;
            }

            // Menu order: servers this POS chose before, most recent first, then pool servers it
            // has not yet chosen, in pool order.
            ServerPool orderedServerPool = posInstance.mostRecentList.copy();

            for (int i = 0; i < pool.size(); i++) {
                if (posInstance.mostRecentList.get(pool.get(i)) < 0) {
                    orderedServerPool.add(pool.get(i));
                }
            }

            while (selectedServer == null
                    && ((messageSession instanceof OPICardServiceSession)
                            || (messageSession instanceof OPIServiceSession))) {
                // Two extra slots hold REFRESH_LIST and CANCEL after the servers.
                String[] labels = new String[orderedServerPool.size() + 2];

                boolean anyServerAvailable = false;

                for (int i = 0;
                        i < orderedServerPool.size();
                        i++) {
                    labels[i] = orderedServerPool.get(i).description;

                    String unavailable =
                        orderedServerPool.get(i).getAvailability();

                    // Unavailable servers stay in the menu with their reason appended, e.g. "PED2
                    // - in use by Till 3".
                    if (unavailable != null) {
                        labels[i] = labels[i]
                                + " - "
                                + unavailable;
                    } else {
                        anyServerAvailable = true;
                    }
                }

                labels[labels.length - 2] = Text.translate("REFRESH_LIST");
                labels[labels.length - 1] = Text.translate("CANCEL");

                String prompt;

                if (anyServerAvailable) {
                    prompt = Text.translate("SELECT_SERVER");
                } else {
                    prompt =
                        Text.translate("NO_SERVER_AVAILABLE");
                }

                prompt = PEDnotFoundMsg + "\r\n" + prompt;

                DeviceRequest serverSelection =
                    new DeviceRequest(DeviceRequest.DISPLAY_MENU);
                serverSelection.setText(prompt);
                serverSelection.setLabels(labels);

                DeviceResponse serverSelectionResponse =
                    deviceAccessHandler.deviceAccess(serverSelection);

                if (!serverSelectionResponse.isSuccessful()) {
                    break;
                }

                int selection =
                    serverSelectionResponse.getOperatorInputInt();

                // Selections are 1-based: with 3 servers the labels length is 5, so 5 cancels, 4
                // redraws the menu and 1 to 3 pick servers at indexes 0 to 2.
                if (selection == labels.length) {
                    break;
                } else if (selection
                        == labels.length - 1) {
                    continue;
                }

                selectedServer =
                    orderedServerPool.get(
                            selection - 1);

                // check that it has not gone away (or in use while in menu)
                log.info("server #"
                        + (selection - 1)
                        + " - "
                        + selectedServer.id()
                        + " - selected");

                String availabilityCheck =
                    selectedServer.getAvailability();

                // Availability is checked again because the server may have been taken while the
                // menu was displayed; the operator acknowledges and the menu repeats.
                if (availabilityCheck != null) {
                    DeviceRequest notAvailable =
                        new DeviceRequest(DeviceRequest.DISPLAY_ACKNOWLEDGE);
                    notAvailable.setText(
                            Text.translate("TXT_SERVER_NOT_AVAILABLE")
                            + " - "
                            + availabilityCheck);
                    deviceAccessHandler.deviceAccess(notAvailable);
                    selectedServer = null;
                } else {
                    // Moves the choice to the front of mostRecentList: [B, A] with A selected
                    // becomes [B] and then [A, B]; an absent server gives index -1, which remove
                    // ignores.
                    posInstance.activeServer = selectedServer;
                    posInstance.mostRecentList.remove(
                            posInstance.mostRecentList.get(selectedServer));

                    // put most recent at top of list
                    posInstance.mostRecentList.add(0, selectedServer);
                }
            }

            deviceAccessHandler.endSession();
            return selectedServer;
        } else {
            return selectedServer;
        }
    }

    /**
     * Replays the cached sale start and, only if a start was cached, the sale in progress message
     * to the server just bound; the cache entries are kept until the next SALE_START or SALE_END.
     */
    private void sendCachedLineDisplayMessage(POSInstance posInstance, ServerInstance serverInstance,
                                              String workstationID) {
        OPISession saleStartMsgSession = cachedLineDisplayMsg.get(workstationID + SALE_START);
        OPISession saleInProgressMsgSession = cachedLineDisplayMsg.get(workstationID + SALE_IN_PROGRESS);

        if (saleStartMsgSession != null) {
            posInstance.activeServer = serverInstance;
            serverInstance.activePOS = posInstance;
            log.info("Sending the cached sale start message.");
            sendServerMessage(posInstance, serverInstance, saleStartMsgSession);
            if (saleInProgressMsgSession != null) {
                log.info("Sending the cached sale in progress message.");
                sendServerMessage(posInstance, serverInstance, saleInProgressMsgSession);
            }
        } else {
            log.warn("Attempt to process the line display from the cache for workstation " +
                     workstationID + " but the session is not found.");
        }
    }

    /**
     * Sends the given result, which callers create as unsuccessful, back to the POS.
     */
    private void sendFailureResponse(OPICardServiceSession session, EPSResult result) {
        session.update(result);
        session.sendResponse();
    }

    /**
     * Delivers a session to a server as a complete connect, message, disconnect cycle, passing the
     * POS's channel 1 address; logging is switched to the server's context and back to the POS's
     * afterwards.
     */
    private void sendServerMessage(POSInstance posInstance,
                                   ServerInstance serverInstance,
                                   OPISession session) {
        setContext(serverInstance.context); // switch to the server's context while it handles the message
        serverInstance.instance.connected(posInstance.channel1IP,
                                          posInstance.channel1Port,
                                          null);
        serverInstance.instance.messageReceived(session);
        serverInstance.instance.disconnected((OPIConnectionSession)null);
        setContext(posInstance.context);
    }

    /**
     * Replaces all context properties with the instance name and routes this class's log output to
     * that instance's appender.
     */
    private void setContext(String instance) {
        EPSContextProperties.clear();
        EPSContextProperties.put("Instance", instance);
        log.setAppender(instance);
    }

    /**
     * True only for a POS with a default server and with both PEDPoolEnabled and
     * LineDisplayEnabled set; it selects the mode in which server bindings last from SALE_START to
     * SALE_END.
     */
    private boolean getManageSaleStateNotifications(POSInstance posInstance) {
        if (posInstance.defaultServer != null && pedPoolEnabled && lineDisplayEnabled) {
            return true;
        }
        return false;
    }

    // Inner classes ------------------------------------------------------------------------------------------------------------------------------------------------

    /**
    * ServerInstance
    *
    */
    private class ServerInstance {
        String context;
        String description;
        OPIServer instance;
        POSInstance activePOS;
        POSInstance loggedOnPOS;
        boolean useDefaultPed;
        private boolean hasError;
        private boolean dropTolist;

        ServerInstance(OPIServer argInstance,
                       String argContext,
                       String argDescription) {
            context = argContext;
            description = argDescription;
            instance = argInstance;
        }

        /**
         * Returns null when the server can be selected, otherwise a translated reason shown in the
         * menu: day end, a session open on the server, or, in catch-all mode, a bound POS.
         */
        public String getAvailability() {
            if (dayendActive) {
                return Text.translate("TXT_DAY_END_IN_PROGRESS");
            } else if (instance.getSession() != null) {
                if (activePOS != null) {
                    return Text.translate("TXT_IN_USE_BY") + " " + activePOS.description;
                } else {
                    return Text.translate("TXT_IN_USE");
                }
            } else if (pedPoolOneCatchAllPort && activePOS != null) {
                return Text.translate("TXT_IN_USE_BY") + " " + activePOS.description;
            }

            return null;
        }

        public boolean isHasError() {
            return hasError;
        }

        public boolean isUsingDefaultPed() {
            return useDefaultPed;
        }

        public void setDropTolist(boolean argDropTolist) {
            this.dropTolist = argDropTolist;
        }

        public boolean getDropTolist() {
            return dropTolist;
        }

        public void setHasError(boolean hasError) {
            this.hasError = hasError;
        }

        public void setUsingDefaultPed(boolean argUseDefaultPed) {
            useDefaultPed = argUseDefaultPed;
        }

        String getDescription() {
            return description;
        }

        /**
         * Example: context "server1" with description "Till PED" gives "server1<Till PED>"; equal
         * strings give just the context.
         */
        String id() {
            if (context.equals(description)) {
                return context;
            } else {
                return context + "<" + description + ">";
            }
        }
    }

    /**
    * POS instance - a pair of sockets
    *
    */
    private class POSInstance {
        int channel0Port;
        int channel1Port;
        String channel1IP;
        OPIMessageServer messageServer;
        PedPoolDeviceAccessHandler deviceAccessHandler;
        String context;
        String description;
        /**
         * Null means the POS chooses from the whole pool.
         */
        ServerPool serverSubPool;
        /**
         * Servers this POS selected from the menu, most recent first, used to order later menus.
         */
        ServerPool mostRecentList;
        ServerInstance defaultServer;
        /**
         * The server currently bound to this POS; cleared when a request or sale ends, or on
         * disconnect outside sale-state mode.
         */
        ServerInstance activeServer;
        /**
         * Copy of the POS's last LOGIN, replayed by login(); null after LOGOFF.
         */
        PedPoolServiceSession loginSession;

        POSInstance(int argChannel0Port,
                    String argChannel1IP,
                    int argChannel1Port,
                    OPIMessageServer argMessageServer,
                    PedPoolDeviceAccessHandler argDeviceAccessHandler,
                    String argContext,
                    String argDescription) {
            channel0Port = argChannel0Port;
            channel1IP = argChannel1IP;
            channel1Port = argChannel1Port;
            messageServer = argMessageServer;
            deviceAccessHandler = argDeviceAccessHandler;
            context = argContext;
            description = argDescription;
            activeServer = null;
            defaultServer = null;
            mostRecentList = new ServerPool();
            serverSubPool = null;
        }

        String id() {
            if (context.equals(description)) {
                return context;
            } else {
                return context + "<" + description + ">";
            }
        }
    }

    /**
    * POSList - all POS instances
    *
    */
    private class POSList {
        List<POSInstance> list = new ArrayList<POSInstance>();

        void add(POSInstance posInstance) {
            list.add(posInstance);
        }

        POSInstance get(int index) {
            return list.get(index);
        }

        POSInstance lookup(Socket socket) {
            for (int i = 0; i < list.size(); i++) {
                // Compares the accepted socket's local port with each POS's channel 0 port and
                // returns the first match.
                if (get(i).channel0Port == socket.getLocalPort()) {
                    return get(i);
                }
            }

            return null;
        }

        POSInstance lookup(String workstationID) {
            for (int i = 0; i < list.size(); i++) {
                if (get(i).context.equalsIgnoreCase("pos" + workstationID)) {
                    return get(i);
                }
            }

            return null;
        }

        int size() {
            return list.size();
        }
    }

    /**
    * ServerInstanceReconciler
    *
    */
    private class ServerInstanceReconciler implements Runnable {
        /**
         * Runs one day-end reconciliation for a single server; the constructor starts its thread
         * at once, and run reports the outcome through reportPendingList.
         */
        Thread serverInstanceReconcilerThread;
        ServerInstance serverInstance;
        POSInstance posInstance;
        String workstationID;

        ServerInstanceReconciler(POSInstance argPosInstance,
                                 ServerInstance argServerInstance,
                                 String argWorkstationID) {
            serverInstance = argServerInstance;
            posInstance = argPosInstance;
            workstationID = argWorkstationID;

            serverInstanceReconcilerThread =
                new Thread(this);
            serverInstanceReconcilerThread.start();
        }

        public void run() {
            log.info(
                    serverInstance.id()
                    + " - reconciliation");
            // The requesting POS is logged on first, logging off any other POS bound to this
            // server.
            login(posInstance, serverInstance, workstationID, BACKGROUND, IF_REQUIRED);

            PedPoolServiceSession reconciliationSession =
                new PedPoolServiceSession("PEDPool", OPIServiceSession.RECONCILIATION_WITH_CLOSURE);

            // The generated session suppresses responses, so the outcome is read back from the
            // session itself.
            reconciliationSession.setBackground(true);
            sendServerMessage(posInstance, serverInstance, reconciliationSession);

            if (reconciliationSession.isSuccessful()) {
                log.info(serverInstance.id() + " - reconciliation successful ");
            } else {
                log.warn(serverInstance.id()
                        + " - reconciliation failed - "
                        + reconciliationSession.getResult());
            }

            // Locks the same monitor as the day-end loop that removes entries, so appends and
            // removals do not interleave.
            synchronized (
                    PedPoolMultiplexer.this) {
                if (reconciliationSession.isSuccessful()) {
                    reportPendingList.add(serverInstance);
                } else {
                    reportPendingList.add(null);
                }
            }
        }
    }

    /**
    * ServerPool - list of server instances
    *
    */
    private class ServerPool {
        /**
         * Each access locks this pool object, so menu building and reconciler threads see a
         * consistent list.
         */
        private ArrayList<ServerInstance> list = new ArrayList<ServerInstance>();

        public void add(int index, ServerInstance serverInstance) {
            synchronized (this) {
                list.add(index, serverInstance);
            }
        }

        public void add(ServerInstance serverInstance) {
            synchronized (this) {
                list.add(serverInstance);
            }
        }

        public ServerInstance get(int index) {
            synchronized (this) {
                return list.get(index);
            }
        }

        /**
         * Returns the index by identity, not equality, or -1 when the server is absent.
         */
        public int get(ServerInstance instance) {
            synchronized (this) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == instance) {
                        return i;
                    }
                }

                return -1;
            }
        }

        public ServerInstance remove(int index) {
            if (index >= 0 && index < list.size()) {
                synchronized (this) {
                    return list.remove(index);
                }
            } else {
                return null;
            }
        }

        public int size() {
            synchronized (this) {
                return list.size();
            }
        }

        /**
         * Shallow copy: the new list holds the same ServerInstance objects, so adding to the copy
         * leaves this pool unchanged.
         */
        ServerPool copy() {
            synchronized (this) {
                ServerPool newList = new ServerPool();
                try {
                    newList.list = (ArrayList<ServerInstance>)list.clone();
                } catch (Exception e) {
                }
                return newList;
            }
        }

        /**
         * Returns the first server whose description matches, ignoring case, or null.
         */
        ServerInstance lookup(String description) {
            synchronized (this) {
                for (int i = 0; i < list.size(); i++) {
                    if (get(i).description.equalsIgnoreCase(description)) {
                        return get(i);
                    }
                }

                return null;
            }
        }
    }

    /**
    * PedPoolServiceSession
    *
    */
    private class PedPoolServiceSession extends OPIServiceSession {
        /**
         * Copies workstation ID, type, qualifier, application sender and operator ID from the
         * POS's login so it can later be replayed to pooled servers.
         */
        public PedPoolServiceSession(OPIServiceSession hostSession) {
            super(hostSession.getWorkstationID(),
                  hostSession.getType(),
                  hostSession.getTypeQualifier(),
                  null,
                  0);
            setApplicationSender(hostSession.getApplicationSender());
            setOperatorID(hostSession.getOperatorID());
        }

        public PedPoolServiceSession(String workstationID, int type) {
            super(workstationID, type, DEFAULT_QUALIFIER, null, 0);
        }

        /**
        * dummy sendResponse() - suppress server response
        */
        public void sendResponse() {
            log.debug("PedPoolServerSession - dummy response");
        }
    }
}    // PedPoolMultiplexer
