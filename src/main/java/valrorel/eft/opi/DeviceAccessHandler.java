/*
 * Sends display, print, input and event requests to a device over OPI sessions and enforces
 * per-request response and display-time limits. deviceAccess cancels any outstanding request of
 * the same kind, then hands display, terminal-display and print actions to deviceOutput and every
 * other action to deviceInput; deviceEvent sends events. Each path builds an OPIDeviceSession from
 * the settings stored by startSession (workstation id, encoding, IFSF compliance, namespace pairs
 * and a request-id base) and blocks in sendRequestGetResponse. Three inner handler threads,
 * started in the constructor, count down once per second and terminate a session that has not
 * answered in time; the display handler also tracks how long output must stay on screen, which
 * endSession waits out. Timed input runs the blocking read on a separate DeviceInputHandler thread
 * that interrupts the waiting caller when the read finishes.
 */
package valrorel.eft.opi;

import java.util.Date;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.OPIConnectionSession;
import valrorel.eft.opi.messages.OPICustomisationCallback;
import valrorel.eft.opi.messages.OPIDeviceSession;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.OPISession;

/**
 * OPI device output / input handler.
 * <p/>
 * This class implements the following timeouts:
 * <ul>
 * <li> requested input timeout
 * <li> event response timeout
 * <li> display response / persistence timeout
 * <li> print (and print status) response timeout
 * </ul>
 * <br>
 * All timeouts are defined in seconds. The class-driven timeouts are taken
 * from the properties and default to the following values:
 * <ul>
 * <li> DisplayPersistenceOverride = 0
 * <li> DisplayResponseTimeout = 5
 * <li> PrintResponseTimeout = 290
 * <li> PrintStatusResponseTimeout = 5
 * <li> EventResponseTimeout = 5
 * </ul>
 * <p/>
 * The display persistence timeout keeps an output message on screen for a
 * minimum number of seconds; ending the session waits for it to elapse. If
 * ClearDisplayAfterTimeout is set, the display is cleared when the
 * persistence timeout expires.
 */
public class DeviceAccessHandler {
    /**
     * Built-in timeout defaults in seconds, used when no properties are given or a key is absent.
     */
    private static final int DISPLAY_RESPONSE_TIMEOUT = 5;
    private static final int PRINT_RESPONSE_TIMEOUT = 290;
    private static final int EVENT_RESPONSE_TIMEOUT = 5;
    private static final int PRINT_STATUS_RESPONSE_TIMEOUT = 5;

    private EPSLogger log = EPSLogger.getEPSLogger(DeviceAccessHandler.class);

    /**
     * Device address copied into every OPIDeviceSession created here; changing it through setIP or
     * setPort affects only sessions created afterwards.
     */
    public String ip;
    public int port;

    /**
     * Set by startSession; when non-null each new session gets the id base + "." + the next
     * sequence number.
     */
    private String baseRequestId;
    protected String workstationId;
    private String encoding;
    private int ifsfCompliance;
    /**
     * Read as consecutive pairs, each pair passed to addNamespace, so the list must have even
     * length or the last get(i + 1) throws IndexOutOfBoundsException.
     */
    private List<String> namespaces;
    /**
     * When true, pending input is aborted rather than terminated, and the constructor forces
     * disableSessionTermination on so DeviceInputHandler.cancel only flags the session.
     */
    private boolean abortInputSupported = false;
    private boolean disableSessionTermination = false;
    private boolean clearDisplayBeforeInput = false;
    private boolean customisedConfirmationSupported = true;
    /**
     * Minimum on-screen seconds for a persistence-tracked display, measured from when the display
     * countdown was armed; 0 keeps the per-request timeout instead.
     */
    private int displayPersistenceOverride = 0;

    /**
     * Set only while a timed input waits in deviceInput(DeviceRequest); other callers null it to
     * signal supersession, which the waiting thread detects by identity.
     */
    private DeviceInputHandler activeDeviceInputHandler;
    /**
     * Set while deviceInput(OPIDeviceSession) is blocked on a read; comparing it by identity
     * afterwards tells whether another request has taken over.
     */
    private OPIDeviceSession activeDeviceInputSession;
    /**
     * Refreshed at the start and at the end of each input read.
     */
    private Date sessionTimestamp = new Date();

    private DisplayTimeoutHandler displayTimeoutHandler;
    private PrintTimeoutHandler printTimeoutHandler;
    private EventTimeoutHandler eventTimeoutHandler;

    private int displayResponseTimeout = DISPLAY_RESPONSE_TIMEOUT;
    private int printResponseTimeout = PRINT_RESPONSE_TIMEOUT;
    private int eventResponseTimeout = EVENT_RESPONSE_TIMEOUT;
    private int printStatusResponseTimeout = PRINT_STATUS_RESPONSE_TIMEOUT;

    /**
     * Reset to 0 by startSession and pre-incremented per session, so the first request id of a
     * session ends in ".1".
     */
    private int sessionSequenceNo = 0;

    private OPIConnectionSession hostSession;
    /**
     * Final, so both constructor branches must assign it; read by the display handler thread when
     * a persistence countdown expires.
     */
    private final boolean sendClearDisplay;

    private OPICustomisationCallback customisationCallback;

    /**
     * With null properties every setting keeps its field default and sendClearDisplay is false.
     * The three timeout handlers are created last, each on its own thread that loops while its
     * terminated flag is false.
     */
    public DeviceAccessHandler(String ip, int port, EPSProperties properties) {
        this.ip = ip;
        this.port = port;

        if (properties != null) {
            clearDisplayBeforeInput = properties.getBoolean("ClearDisplayBeforeInput", false);
            customisedConfirmationSupported = properties.getBoolean("CustomisedConfirmationSupported", true);
            displayResponseTimeout = properties.getInteger("DisplayResponseTimeout", DISPLAY_RESPONSE_TIMEOUT);

            displayPersistenceOverride = properties.getInteger("DisplayPersistenceOverride", 0);

            // Falls back to DeviceOutputResponseTimeout if PrintResponseTimeout is not set
            printResponseTimeout = properties.getInteger("PrintResponseTimeout", properties.getInteger("DeviceOutputResponseTimeout", PRINT_RESPONSE_TIMEOUT));
            printStatusResponseTimeout = properties.getInteger("PrintStatusResponseTimeout", PRINT_STATUS_RESPONSE_TIMEOUT);

            eventResponseTimeout = properties.getInteger("EventResponseTimeout", EVENT_RESPONSE_TIMEOUT);

            abortInputSupported = properties.getBoolean("AbortInputSupported", false);
            if (abortInputSupported) {
                disableSessionTermination = true; // overrides any specified property value
            } else {
                disableSessionTermination = properties.getBoolean("DisableSessionTermination", false);
            }

            sendClearDisplay = properties.getBoolean("ClearDisplayAfterTimeout", false);
        } else {
            sendClearDisplay = false;
        }

        // init starts the handler thread; the handlers must exist before any request, because
        // deviceAccess, endSession and the output paths call isRunning, setTimeout and cancel on
        // them.
        displayTimeoutHandler = new DisplayTimeoutHandler();
        displayTimeoutHandler.init();

        printTimeoutHandler = new PrintTimeoutHandler();
        printTimeoutHandler.init();

        eventTimeoutHandler = new EventTimeoutHandler();
        eventTimeoutHandler.init();

        log.info("DeviceAccessHandler loaded");
    }

    /**
     * Process a DeviceRequest (implicitly cancels any outstanding request of the same kind).
     *
     * @param request DeviceRequest to be processed
     * @return completed DeviceResponse
     */
    public DeviceResponse deviceAccess(DeviceRequest request) {
        log.info("device access request: " + request);

        // A print only supersedes an earlier print; every other action supersedes the pending
        // display countdown and any input, so a print can proceed while a display or input is
        // still pending.
        if (request.getAction() == DeviceRequest.PRINT) {
            if (printTimeoutHandler.isRunning()) {
                log.warn("previous print request still in progress - implicit cancellation");
                // cancel terminates the earlier print session, drops it and zeroes its countdown.
                printTimeoutHandler.cancel();
            }
        } else {
            if (displayTimeoutHandler.isRunning()) {
                log.warn("previous display request still in progress - implicit cancellation");
                displayTimeoutHandler.cancel();
            }

            // A timed input is ended through its handler, which terminates or only flags its
            // session according to disableSessionTermination; nulling the field tells the waiting
            // thread in deviceInput(DeviceRequest) that it was superseded.
            if (activeDeviceInputHandler != null) {
                log.warn("previous (timed) input request still in progress - implicit cancellation");

                if (abortInputSupported) {
                    // The abort goes out first; since abort support forces
                    // disableSessionTermination on, the cancel that follows only marks the session
                    // terminated.
                    activeDeviceInputHandler.inputSession.opiDeviceSession.abort();
                }

                activeDeviceInputHandler.cancel();

                activeDeviceInputHandler = null;
            } else if (activeDeviceInputSession != null) {
                log.warn("previous input request still in progress - implicit cancellation");

                if (abortInputSupported) {
                    activeDeviceInputSession.abort();
                } else {
                    activeDeviceInputSession.terminate();
                }

                activeDeviceInputSession = null;
            }
        }

        DeviceResponse result;

        // Display, customer display and print requests are output requests
        if (request.getAction() == DeviceRequest.DISPLAY
                || request.getAction() == DeviceRequest.TERMINAL_DISPLAY
                || request.getAction() == DeviceRequest.PRINT) {

            // Output actions get the print or display countdowns; all remaining actions, including
            // DISPLAY_YES_NO and PRINTER_STATUS, go through the input path.
            result = deviceOutput(request);
        } else {
            result = deviceInput(request);
        }

        log.debug("device access result: " + result);

        return result;
    }

    /**
     * Creates the OPIDeviceSession for a device event and sends it.
     *
     * @param event device event
     * @return DeviceResponse
     */
    public DeviceResponse deviceEvent(DeviceEvent event) {
        // Same session setup as the request paths but built from an event; its request id draws on
        // the sequence number shared with those paths.
        OPIDeviceSession deviceSession = new OPIDeviceSession(workstationId, event, ip, port);
        deviceSession.setEncoding(encoding);
        deviceSession.setIfsfCompliance(ifsfCompliance);
        deviceSession.setCustomisationCallback(customisationCallback);

        if (hostSession != null) {
            deviceSession.setHostConnectionSession(hostSession);
        }

        if (namespaces != null) {
            for (int i = 0; i < namespaces.size(); i += 2) {
                deviceSession.addNamespace(namespaces.get(i), namespaces.get(i + 1));
            }
        }

        if (baseRequestId != null) {
            // Example: base "R" with sequence 4 gives id "R.5" and leaves the counter at 5.
            deviceSession.setRequestID(baseRequestId + "." + ++sessionSequenceNo);
        }

        return deviceEvent(deviceSession);
    }

    /**
     * Creates the OPIDeviceSession for an output request and sends it.
     *
     * @param request device request
     * @return DeviceResponse
     */
    public DeviceResponse deviceOutput(DeviceRequest request) {
        OPIDeviceSession deviceSession = new OPIDeviceSession(workstationId, request, ip, port);
        deviceSession.setEncoding(encoding);
        deviceSession.setIfsfCompliance(ifsfCompliance);
        deviceSession.setCustomisationCallback(customisationCallback);

        if (hostSession != null) {
            deviceSession.setHostConnectionSession(hostSession);
        }

        if (namespaces != null) {
            for (int i = 0; i < namespaces.size(); i += 2) {
                deviceSession.addNamespace(namespaces.get(i), namespaces.get(i + 1));
            }
        }

        if (baseRequestId != null) {
            deviceSession.setRequestID(baseRequestId + "." + ++sessionSequenceNo);
        }

        return deviceOutput(deviceSession);
    }

    /**
     * Cancels timed input, terminates an untimed input session, waits out any remaining minimum
     * display time and cancels an unacknowledged print. The caller can be blocked here for up to
     * the display persistence time.
     */
    public void endSession() {
        if (        activeDeviceInputHandler != null
                ||  activeDeviceInputSession != null
                ||  displayTimeoutHandler.isRunning()
                ||  printTimeoutHandler.isRunning()) {
            log.info("stopping DeviceAccessHandler session");

            if (activeDeviceInputHandler != null) {
                log.info("input request still active - cancelling it");
                activeDeviceInputHandler.cancel();
                activeDeviceInputHandler = null;
            } else if (activeDeviceInputSession != null) {
                // The field is left set; deviceInput(OPIDeviceSession) clears it when its blocked
                // read returns.
                activeDeviceInputSession.terminate();
            }

            /*
                Honour any minimum display time before ending the session
             */
            if (displayTimeoutHandler.isRunning()) {
                // Check session for whether prompt request was response-requested or not
                if (displayTimeoutHandler.getSession() == null) {
                    // Response not requested, honour any persistence override
                    int displayTimeout = displayTimeoutHandler.getTimeout();

                    // Elapsed seconds since arming; setTimeout adds one second to both counters,
                    // so a 3 s persistence armed as 4 and now down to 2 gives 4 - 2 = 2 elapsed.
                    int displayTimeSoFar = displayTimeoutHandler.getOriginalTimeout() - displayTimeout;

                    // Cancelled before waiting so the handler thread's own expiry action does not
                    // run during the wait; the remaining time is waited on this thread instead.
                    displayTimeoutHandler.cancel();

                    if (displayTimeout != 0) {
                        // The override replaces the remaining time: with override 5 and 2 seconds
                        // elapsed the wait is 3 seconds, while with override 1 the result is -1
                        // and there is no wait.
                        if (displayPersistenceOverride != 0) {
                            log.info("display persistence override " + displayPersistenceOverride + "s");

                            // Factor in the time already elapsed
                            displayTimeout = displayPersistenceOverride - displayTimeSoFar;
                        }

                        if (displayTimeout > 0) {
                            log.info("delaying " + displayTimeout + "s for minimum-display-time message on screen");

                            // Sleeps in one-second steps; an interrupt only cuts the current step
                            // short and the loop carries on.
                            while (displayTimeout-- > 0) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    // Intentionaly empty block
                                }
                            }
                        }
                    }
                } else {
                    // Response requested but never received
                    log.debug("display message was never acknowledged - cancelling it");

                    // The display session still awaits its acknowledgement, so it is terminated
                    // instead of waited for.
                    displayTimeoutHandler.cancel();
                }
            }

            // Print timeout can be cancelled
            if (printTimeoutHandler.isRunning()) {
                log.debug("print message was never acknowledged - cancelling it");

                printTimeoutHandler.cancel();
            }
        } else {
            log.debug("no active DeviceAccessHandler session");
        }
    }

    public OPIDeviceSession getActiveDeviceInputSession() {
        return activeDeviceInputSession;
    }

    public OPICustomisationCallback getCustomisationCallback() {
        return customisationCallback;
    }

    public OPIConnectionSession getHostSession() {
        return hostSession;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public Date getSessionTimestamp() {
        return sessionTimestamp;
    }

    public String getWorkstationId() {
        return workstationId;
    }

    /**
     * True while either a timed or an untimed input is pending; display and print countdowns are
     * not counted.
     */
    public boolean isActive() {
        return activeDeviceInputHandler != null || activeDeviceInputSession != null;
    }

    public void setCustomisationCallback(OPICustomisationCallback customisationCallback) {
        this.customisationCallback = customisationCallback;
    }

    public void setHostSession(OPIConnectionSession hostSession) {
        this.hostSession = hostSession;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setWorkstationId(String workstationId) {
        this.workstationId = workstationId;
    }

    /**
     * (Re-)start an OPI session. Stores the session settings, resets the
     * request sequence number and cancels any outstanding timed input request.
     *
     * @param baseRequestId basic request id - used for session only
     * @param workstationId workstation id
     * @param encoding character encoding to be used whilst session open
     * @param ifsfCompliance assumed IFSF compliance
     * @param namespaces XML namespaces for request message customisations
     */
    public void startSession(String baseRequestId, String workstationId, String encoding, int ifsfCompliance, List<String> namespaces) {
        log.info("(re-)starting DeviceAccessHandler session");

        this.baseRequestId = baseRequestId;

        this.workstationId = workstationId;
        this.encoding = encoding;
        this.ifsfCompliance = ifsfCompliance;
        this.namespaces = namespaces;
        // Request ids restart at ".1" for the new session.
        sessionSequenceNo = 0;

        // Only a timed input is cancelled here; an untimed read held in activeDeviceInputSession
        // is left as it is.
        if (activeDeviceInputHandler != null) {
            log.error("outstanding input request - cancelling it");
            activeDeviceInputHandler.cancel();
            activeDeviceInputHandler = null;
        }
    }

    /**
     * OPI POI DeviceEvent processing.
     *
     * @param deviceSession OPIDeviceSession
     * @return DeviceProxy DeviceResponse
     */
    protected DeviceResponse deviceEvent(OPIDeviceSession deviceSession) {
        DeviceEvent event = deviceSession.getDeviceEvent();

        DeviceResponse result = new DeviceResponse();

        // The event's own timeout takes precedence over EventResponseTimeout; when both are 0 or
        // less no countdown is armed.
        if (event.getTimeout() > 0) {
            eventTimeoutHandler.setTimeout(event.getTimeout(), deviceSession);
        } else {
            if (eventResponseTimeout > 0) {
                eventTimeoutHandler.setTimeout(eventResponseTimeout, deviceSession);
            } else {
                log.warn("event response timeout has been disabled");
            }
        }

        // A result that is not a DeviceResponse is sorted out below by the session's terminated
        // flag into failure, timeout or cancellation.
        Object resp = deviceSession.sendRequestGetResponse();

        DeviceResponse responseRoot = null;
        if (resp instanceof DeviceResponse) {
            responseRoot = (DeviceResponse) resp;
        }

        if (responseRoot != null) {
            result = responseRoot;

            // Stops the countdown; cancel also terminates the held session and drops it.
            eventTimeoutHandler.cancel();
        } else {
            if (!deviceSession.isTerminated()) {
                log.error("failed to send device event");

                result.setTimeout(true);

                eventTimeoutHandler.cancel();
            } else {
                // A terminated session with the counter at 0 was ended by the countdown (or had
                // none armed) and counts as a timeout; a counter still above 0 means something
                // else terminated it, so it counts as cancelled.
                if (eventTimeoutHandler.getTimeout() == 0) {
                    result.setTimeout(true);
                } else {
                    result.setCancelled(true);
                }
            }
        }

        return result;
    }

    /**
     * OPI POI DeviceRequest (INPUT) processing.
     * <p/>
     * Without a timeout the input is read on the calling thread. With a
     * timeout, a DeviceInputHandler thread performs the read and interrupts
     * the calling thread when the response (or an exception) arrives; the
     * calling thread sleeps for the timeout and cancels the input if it
     * was not interrupted.
     *
     * @param request OPI DeviceRequest object
     * @return OPI DeviceResponse object
     */
    protected DeviceResponse deviceInput(DeviceRequest request) {
        DeviceResponse result = new DeviceResponse();

        // For a yes/no confirmation the custom labels are removed when strict IFSF is in force or
        // CustomisedConfirmationSupported is false, so the request goes out without them.
        if (request.getAction() == DeviceRequest.DISPLAY_YES_NO &&
                request.getLabels() != null &&
                (ifsfCompliance == OPIParser.STRICT_IFSF || !customisedConfirmationSupported)) {
            log.info("customised confirmation not supported by DeviceProxy server");

            request.setLabels(null);
        }

        OPIDeviceSession deviceSession = new OPIDeviceSession(workstationId, request, ip, port);
        deviceSession.setEncoding(encoding);
        deviceSession.setIfsfCompliance(ifsfCompliance);
        deviceSession.setCustomisationCallback(customisationCallback);

        if (hostSession != null) {
            deviceSession.setHostConnectionSession(hostSession);
        }

        if (namespaces != null) {
            for (int i = 0; i < namespaces.size(); i += 2) {
                deviceSession.addNamespace(namespaces.get(i), namespaces.get(i + 1));
            }
        }

        if (baseRequestId != null) {
            deviceSession.setRequestID(baseRequestId + "." + ++sessionSequenceNo);
        }

        // The clearing display is a full output request and arms the display response countdown
        // like any other.
        if (clearDisplayBeforeInput) {
            log.info("clearing display prior to input");

            deviceOutput(new DeviceRequest(DeviceRequest.DISPLAY, ""));
        }

        // A printer status query with no timeout gets PrintStatusResponseTimeout, so it takes the
        // timed path below unless that value is 0.
        if (request.getAction() == DeviceRequest.PRINTER_STATUS && request.getTimeout() == 0) {
            request.setTimeout(printStatusResponseTimeout);
        }

        if (request.getTimeout() == 0) {
            log.info("no input timeout");

            // Untimed input blocks this thread until the read returns.
            result = deviceInput(deviceSession);
        } else {
            // The current thread is recorded so the handler thread can interrupt it once the read
            // finishes.
            DeviceInputSession inputSession = new DeviceInputSession(deviceSession, Thread.currentThread());
            DeviceInputHandler deviceInputHandler = new DeviceInputHandler(inputSession);

            // We'll launch the deviceInput thread ourselves
            Thread deviceInputThread = new Thread(deviceInputHandler, "DeviceAccessHandler DeviceInputHandler[" + deviceInputHandler.hashCode() + "]");

            // Published before the thread starts so a later deviceAccess, endSession or
            // startSession can cancel it.
            activeDeviceInputHandler = deviceInputHandler;

            // Clears any pending interrupt flag so a stale interrupt does not end the sleep below
            // at once and pass for a response.
            Thread.interrupted();                                          // set interrupted flag false
            deviceInputThread.start();                               // initiate deviceInputHandler

            log.info("starting " + request.getTimeout() + " second timeout on device response");

            // Blocks until timeout interrupt or response received
            //

            boolean wasInterrupted;
            try {
                // Seconds to milliseconds: a 30-second timeout sleeps 30000 ms unless the
                // handler's interrupt ends it early.
                Thread.sleep(1000 * request.getTimeout());

                log.debug("sleep completed");

                wasInterrupted = false;
            } catch (InterruptedException e) {
                wasInterrupted = true;  // if we timed-out we won't be...
                log.debug("sleep interrupted");
            }

            String status;
            // If another call nulled or replaced the field during the wait, this request was
            // superseded and is logged as Cancelled; otherwise this call clears the field itself.
            if (deviceInputHandler == activeDeviceInputHandler) {
                activeDeviceInputHandler = null;
                status = "Active";
            } else {
                status = "Cancelled";
            }

            if (wasInterrupted) {
                // On an exception the result stays the fresh DeviceResponse created at the top.
                if (deviceInputHandler.inputHandlerException != null) {
                    log.info(status + " input request: exception - " + deviceInputHandler.inputHandlerException);
                } else {
                    log.info(status + " input request: response received");

                    // run stores the read result before interrupting, so it is available here.
                    result = deviceInputHandler.inputHandlerResponse;
                }
            } else {
                log.info(status + " input request: timeout");

                // don't let deviceInputHandler interrupt us
                inputSession.inputRequester = null;

                // Ends the pending input session through the handler, which terminates or only
                // flags it.
                deviceInputHandler.cancel();

                result.setTimeout(true);

                // Only a request that was not superseded clears the display, with a single space,
                // on the terminal display when the target is TERMINAL and on the main display
                // otherwise.
                if (status.equals("Active")) {
                    log.info("clearing display");

                    deviceOutput(new DeviceRequest(request.getTarget() == DeviceRequest.TERMINAL ? DeviceRequest.TERMINAL_DISPLAY : DeviceRequest.DISPLAY, " "));
                }
            }
        }

        return result;
    }

    /**
     * OPI POI DeviceRequest (INPUT) processing.
     *
     * @param deviceSession OPIDeviceSession
     * @return OPI DeviceResponse
     */
    protected DeviceResponse deviceInput(OPIDeviceSession deviceSession) {
        sessionTimestamp = new Date();
        // Registered before the read so deviceAccess or endSession can find and end it while this
        // thread is blocked.
        activeDeviceInputSession = deviceSession;

        DeviceResponse result = new DeviceResponse(false);

        Object resp = deviceSession.sendRequestGetResponse();

        DeviceResponse responseRoot = null;
        if (resp instanceof DeviceResponse) {
            responseRoot = (DeviceResponse) resp;
        }

        // If another request nulled or replaced the field during the read, the outcome is reported
        // as cancelled and the field is left to the newer request.
        if (deviceSession == activeDeviceInputSession) {
            if (responseRoot != null) {
                log.debug("response received");

                result = responseRoot;

                if (result.isSuccessful()) {
                    String response = result.getOperatorInput();

                    // A successful response with null or empty operator input is normalised to "",
                    // so a successful result never carries null input.
                    if (response == null || response.equals("")) {
                        log.info("null/empty response");

                        result.setOperatorInput("");
                    }
                }
            } else {
                // No response on a session that was not terminated leaves the result as
                // constructed, without the cancelled flag; a terminated session reports cancelled.
                if (!deviceSession.isTerminated()) {
                    log.warn("failed to get device response");
                } else {
                    result.setCancelled(true);
                }
            }

            sessionTimestamp = new Date();
            activeDeviceInputSession = null;
        } else {
            if (responseRoot != null) {
                log.debug("response received, but session has been superseded");
            }

            result.setCancelled(true);
        }

        return result;
    }

    /**
     * OPI POI DeviceRequest (OUTPUT) processing.
     *
     * @param deviceSession OPIDeviceSession
     * @return DeviceProxy DeviceResponse
     */
    protected DeviceResponse deviceOutput(OPIDeviceSession deviceSession) {
        DeviceRequest request = deviceSession.getDeviceRequest();
        DeviceResponse result = new DeviceResponse();

        // Chooses one countdown, print status, full print or display, each skipped with a warning
        // when its timeout is 0 or less.
        if (request.getAction() == DeviceRequest.PRINT) {
            // A print request without text is a print status request
            if (request.getText() == null || request.getText().length == 0 || (request.getText().length == 1 && request.getText()[0].equals(""))) {
                // Text that is null, an empty array or a single empty string such as {""} all
                // count as a status request and use the shorter status timeout.
                if (printStatusResponseTimeout > 0) {
                    printTimeoutHandler.setTimeout(printStatusResponseTimeout, deviceSession);
                } else {
                    log.warn("PrintStatusResponseTimeout disabled");
                }
            } else if (printResponseTimeout > 0) {
                printTimeoutHandler.setTimeout(printResponseTimeout, deviceSession);
            } else {
                log.warn("PrintResponseTimeout disabled");
            }
        } else if (displayResponseTimeout > 0) {
            displayTimeoutHandler.setTimeout(displayResponseTimeout, deviceSession);
        } else {
            log.warn("DisplayResponseTimeout disabled");
        }

        Object resp = deviceSession.sendRequestGetResponse();

        DeviceResponse responseRoot = null;
        if (resp instanceof DeviceResponse) {
            responseRoot = (DeviceResponse) resp;
        }

        if (responseRoot != null) {
            result = responseRoot;

            if (request.getAction() == DeviceRequest.PRINT) {
                printTimeoutHandler.cancel();
            } else {
                // Once a display is acknowledged, its response countdown is swapped for a
                // persistence countdown with no session: a request timeout of 5 arms 6 ticks,
                // which endSession may wait out and whose expiry may clear the display.
                if (request.getTimeout() > 0) {
                    displayTimeoutHandler.setTimeout(request.getTimeout(), null);
                } else {
                    displayTimeoutHandler.cancel();
                }
            }
        } else {
            // No response on a session that was not terminated means sending failed and is
            // reported as a timeout; a terminated session was ended by a countdown or another
            // request and is reported as cancelled.
            if (!deviceSession.isTerminated()) {
                log.error("failed to send device request");

                result.setTimeout(true);

                if (request.getAction() == DeviceRequest.PRINT) {
                    printTimeoutHandler.cancel();
                } else {
                    displayTimeoutHandler.cancel();
                }
            } else {
                result.setCancelled(true);
            }
        }

        return result;
    }

    /**
     * Runs one timed input read on its own thread and hands back the result or exception by
     * interrupting the waiting thread.
     */
    private class DeviceInputHandler implements Runnable {
        private DeviceInputSession inputSession;

        /**
         * Written by run before it interrupts the waiting thread, and read by that thread only
         * after the interrupt.
         */
        protected Exception inputHandlerException;
        protected DeviceResponse inputHandlerResponse = new DeviceResponse(false);

        protected DeviceInputHandler(DeviceInputSession inputSession) {

            this.inputSession = inputSession;

            if (inputSession.inputRequester == null) {
                log.error("null input requester thread!");
            }
        }

        /**
         * Cancel this input session (but don't try and clear the display).
         */
        public void cancel() {
            try {
                // If it's not been terminated yet (i.e. null response)...
                if (!inputSession.opiDeviceSession.isTerminated()) {
                    // With termination disabled only the session's flag is set and terminate() is
                    // not called.
                    if (disableSessionTermination) {
                        inputSession.opiDeviceSession.setTerminated(true);
                    } else {
                        inputSession.opiDeviceSession.terminate();
                    }
                }
            } catch (Exception e) {
                log.error("failed to cancel input -", e);
            }
        }

        public void run() {
            try {
                log.debug("input handler running for thread [" + inputSession.inputRequester.getName() + "]");

                inputHandlerResponse = deviceInput(inputSession.opiDeviceSession);

                // The waiting thread sets inputRequester to null after its own timeout, so a read
                // that finishes late does not interrupt it.
                if (inputSession.inputRequester != null) {
                    log.debug("interrupting input requester thread [" + inputSession.inputRequester.getName() + "]");

                    // Unblock the input requester
                    inputSession.inputRequester.interrupt();
                } else {
                    log.debug("input requester thread no longer waiting");
                }
            } catch (Exception e) {
                log.debug("DeviceInputHandler exception", e);
                inputHandlerException = e;

                // Unblock the input requester
                Thread requester = inputSession.inputRequester;
                // The field is read once into a local so a concurrent reset to null cannot fall
                // between the check and the interrupt.
                if (requester != null) {
                    requester.interrupt();
                }
            }
        }
    }

    /**
     * Pairs the input session with the thread waiting for it; inputRequester is cleared on timeout
     * to suppress the wake-up.
     */
    private class DeviceInputSession {
        private OPIDeviceSession opiDeviceSession;
        private Thread inputRequester;

        private DeviceInputSession(OPIDeviceSession opiDeviceSession, Thread waitingThread) {
            this.opiDeviceSession = opiDeviceSession;
            this.inputRequester = waitingThread;
        }
    }

    /*
     * Display timeout handler. With a session it terminates the session if no
     * response has been received in time; without a session it tracks the
     * display persistence time and optionally clears the display afterwards.
     */
    private class DisplayTimeoutHandler implements Runnable {
        private Thread timeoutHandlerThread;

        private boolean terminated = false;
        /**
         * Armed value including the extra second; endSession subtracts the remaining count from it
         * to get the elapsed time.
         */
        private int originalTimeout = 0;
        private int timeout = 0;

        private OPIDeviceSession session = null;

        public void run() {
            while (!terminated) {
                try {
                    Thread.sleep(1000);

                    // Acts once, on the tick that takes a positive count to 0; a count already at
                    // 0 stays idle.
                    if (timeout > 0 && --timeout == 0) {
                        if (session != null) {
                            log.info("display timeout - terminating session");

                            session.terminate();
                        } else {
                            if (sendClearDisplay) {
                                log.info("display timeout - clearing display");

                                // This call runs on the handler's own thread, so ticking pauses
                                // until it returns, and deviceOutput rearms this handler with the
                                // new display session.
                                deviceOutput(new DeviceRequest(DeviceRequest.DISPLAY, ""));
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("display timeout exception", e);
                }
            }
        }

        private void cancel() {
            originalTimeout = 0;
            timeout = 0;

            if (session != null) {
                // The session is detached before terminate so getSession reports null at once,
                // even if terminate throws.
                OPISession copySession = session;
                session = null;

                try {
                    copySession.terminate();
                } catch(Exception e) {
                    log.error("failed to terminate display session - ", e);
                }
            }
        }

        private int getOriginalTimeout() {
            return originalTimeout;
        }

        private OPIDeviceSession getSession() {
            return session;
        }

        private int getTimeout() {
            return timeout;
        }

        private void init() {
            timeoutHandlerThread = new Thread(this, "DeviceAccessHandler DeviceTimeoutHandler[" + this.hashCode() + "]");
            timeoutHandlerThread.start();
        }

        private boolean isRunning() {
            // A count of 0, set by cancel, by setTimeout or by expiry, reads as idle.
            return timeout > 0;
        }

        private void setTimeout(int timeout, OPIDeviceSession session) {
            this.session = session;

            if (session != null) {
                log.info("display response timeout enabled - " + timeout + "s (minimum)");
            } else {
                log.info("display persistence timeout enabled - " + timeout + "s (minimum)");
            }

            // Add one second to ensure minimum display time
            if (timeout > 0) {
                // A 5-second request becomes 6 ticks, because the first tick can come almost at
                // once after arming.
                timeout += 1;
            }

            originalTimeout = timeout;
            this.timeout = timeout;
        }
    }

    /*
     * Timeout handler that terminates the event session if no response
     * has been received in time.
     */
    private class EventTimeoutHandler implements Runnable {
        private Thread timeoutHandlerThread;

        private boolean terminated = false;
        private int timeout = 0;

        private OPIDeviceSession session = null;

        public void run() {
            while (!terminated) {
                try {
                    Thread.sleep(1000);

                    // Synchronised with cancel and setTimeout, so the count and session cannot
                    // change between the decrement and the terminate.
                    synchronized (this) {
                        if (timeout > 0 && --timeout == 0) {
                            log.info("event timeout - terminating session");

                            session.terminate();
                        }
                    }
                } catch (Exception e) {
                    log.error("event timeout exception", e);
                }
            }
        }

        /**
         * Terminates and drops any held session, then zeroes the count, so getTimeout reads 0
         * after a cancel.
         */
        private synchronized void cancel() {
            if (session != null) {
                try {
                    session.terminate();
                } catch (Exception e) {
                    log.error("failed to terminate event session - ", e);
                }

                session = null;
            }

            timeout = 0;
        }

        /**
         * deviceEvent reads this to tell a countdown expiry (0) from a termination with time still
         * left.
         */
        private synchronized int getTimeout() {
            return timeout;
        }

        private void init() {
            timeoutHandlerThread = new Thread(this, "DeviceAccessHandler EventTimeoutHandler[" + this.hashCode() + "]");
            timeoutHandlerThread.start();
        }

        private synchronized void setTimeout(int timeout, OPIDeviceSession session) {
            this.session = session;
            this.timeout = timeout;

            log.info("event response timeout enabled - " + timeout + "s");
        }
    }

    /*
     * Timeout handler that terminates the print session if no response
     * has been received in time.
     */
    private class PrintTimeoutHandler implements Runnable {
        private Thread timeoutHandlerThread;

        private boolean terminated = false;
        private int timeout = 0;

        private OPIDeviceSession session = null;

        public void run() {
            while (!terminated) {
                try {
                    Thread.sleep(1000);

                    // Synchronised with cancel, setTimeout and isRunning, so the count and session
                    // cannot change between the decrement and the terminate.
                    synchronized (this) {
                        if (timeout > 0 && --timeout == 0) {
                            log.info("print timeout - terminating session");

                            session.terminate();
                        }
                    }
                } catch (Exception e) {
                    log.error("print timeout exception", e);
                }
            }
        }

        private synchronized void cancel() {
            if (session != null) {
                try {
                    session.terminate();
                } catch(Exception e) {
                    log.error("failed to terminate print session - ", e);
                }

                session = null;
            }

            timeout = 0;
        }

        private void init() {
            timeoutHandlerThread = new Thread(this, "DeviceAccessHandler PrintTimeoutHandler[" + this.hashCode() + "]");
            timeoutHandlerThread.start();
        }

        /**
         * Running means a print or print-status countdown is still pending.
         */
        private synchronized boolean isRunning() {
            return timeout > 0;
        }

        /**
         * Replaces any previous session and count without terminating the old session;
         * deviceAccess cancels an earlier print before a new one gets here.
         */
        private synchronized void setTimeout(int timeout, OPIDeviceSession session) {
            this.session = session;
            this.timeout = timeout;

            log.info("print response timeout enabled - " + timeout + "s");
        }
    }
}
