/*
 * Binds the shared device access handler to one POS session at a time and refuses output, input
 * and access requests with a failed response while no session is active. When the DelegatedDisplay
 * property is on, POS display prompts go to a dynamically loaded delegated display handler instead
 * of the superclass. That handler is started on first use and suspended while a request has to be
 * answered at the POS (multi-source input, overrides, authority checks, slow prints), then ended
 * with the session. Input requests also pass through a validate-and-retry loop that checks keyed
 * input and can turn POS cancel presses into forced re-prompts. The delegated display calls back
 * through abort to stop active transactions.
 */
package valrorel.eft.opi.server;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DelegatedDisplay;
import valrorel.eft.interfaces.DelegatedDisplayCallback;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.DeviceAccessHandler;
import valrorel.eft.opi.messages.OPIDeviceSession;
import valrorel.eft.opi.messages.OPISession;

/**
 * Processes remote device access requests for the OPI server.
 */
public class OPIServerDeviceAccessHandler extends DeviceAccessHandler implements DelegatedDisplayCallback {
    private EPSLogger log = EPSLogger.getEPSLogger(OPIServerDeviceAccessHandler.class);
    private OPISession rootSession;
    private boolean usePOSAbortButtonAsCancelButton = false;
    private boolean forcedInputByDefault = false;
    private boolean delegatedDisplayEnabled = false;
    /**
     * These three values are the possible settings of delegatedDisplayOverride, chosen from the
     * DelegatedDisplayOverride property.
     */
    private static final int NONE = 0;
    private static final int KEYED_INPUT = 1;
    private static final int ALL_INPUT = 2;
    private int delegatedDisplayOverride = NONE;
    /**
     * Set while input has to be taken at the POS; while true, deviceOutput and deviceInput bypass
     * the delegated handler entirely.
     */
    private boolean delegatedDisplaySuspended = false;
    /**
     * True once the delegated handler's startSession has succeeded for the current session;
     * endSession resets it after ending the handler.
     */
    private boolean delegatedDisplayActive = false;
    /**
     * Static, so a handler loaded by one instance is shared by every instance, and later
     * constructors skip loading even if DelegatedDisplayHandler names another class.
     */
    private static DelegatedDisplay delegatedDisplayHandler = null;
    private boolean nestedRequestIds = true;
    private boolean trapPOSCancellation;
    private static final int CANCELLATION_RETRY_LIMIT = 5;    // Max number of re-tries if POS aborts dialog
    private int cancellationRetryLimit = CANCELLATION_RETRY_LIMIT;
    private boolean deviceEventsEnabled;
    private boolean validateOperatorInput = true;
    private String keyboardInputFilter = null;
    private OPIServer opiServer;
    /**
     * The print request outstanding while the delegated display is active; the watchdog thread
     * compares its own request against this to tell whether the print has finished.
     */
    private DeviceRequest activePosPrintRequest = null;
    /**
     * True when the configured address is "dynamic"; startSession then follows the POS sender's
     * address instead of only warning about mismatches.
     */
    private boolean dynamicIP = false;

    /**
     * Constructor.
     *
     * @param opiServer parent object
     * @param ip        IP address of DeviceProxy
     * @param port      TCP port of DeviceProxy
     */
    public OPIServerDeviceAccessHandler(OPIServer opiServer, String ip, int port, EPSProperties properties) {
        //-------------------------------------------------------------------------------------------------------
        super(ip, port, properties);
        String delegatedDisplayClass;
        Class handlerClass;
        String override;

        // A "dynamic" address starts as localhost and is replaced per session in startSession.
        if (ip.equals("dynamic")) {
            dynamicIP = true;
            this.ip = "localhost";
        }
        this.opiServer = opiServer;
        int posType = properties.getInteger("PosType", EPSHost.POS_TYPE_UNKNOWN);
        usePOSAbortButtonAsCancelButton = properties.getBoolean("UsePOSAbortButtonAsCancelButton", false);
        forcedInputByDefault = properties.getBoolean("ForcedInput", false);
        nestedRequestIds = properties.getBoolean("NestedRequestIds", true);
        delegatedDisplayEnabled = properties.getBoolean("DelegatedDisplay", false);
        // The handler is loaded at most once because it is static; a missing class or failed
        // instantiation disables delegated display for this instance but leaves the other settings
        // in place.
        if (delegatedDisplayEnabled) {
            if (delegatedDisplayHandler != null) {
                log.info("delegated display already loaded (dynamic config changes not allowed)");
            } else {
                delegatedDisplayClass = properties.getProperty("DelegatedDisplayHandler", "valrorel.deviceproxy.DeviceProxy");
                log.info("starting delegated display handler - " + delegatedDisplayClass);
                try {
                    handlerClass = Class.forName(delegatedDisplayClass);
                    // The class needs an accessible no-argument constructor and must implement
                    // DelegatedDisplay; otherwise the cast or instantiation throws and the generic
                    // catch disables the feature.
                    delegatedDisplayHandler = (DelegatedDisplay) handlerClass.newInstance();
                    log.info(delegatedDisplayClass + " class loaded");
                } catch (ClassNotFoundException e) {
                    log.error(delegatedDisplayClass + " not in classpath");
                    delegatedDisplayEnabled = false;
                } catch (Exception e) {
                    log.error("failed to instantiate delegated display handler -", e);
                    delegatedDisplayEnabled = false;
                }
            }
        } else {
            if (delegatedDisplayHandler != null) {
                log.warn("delegated display has been loaded, but not now being used");
            }
        }
        // Check dynamic delegated display kill-switch
        if (delegatedDisplayEnabled) {
            // Any value other than none, keyedinput or allinput (case-insensitive) is logged and
            // leaves the override at NONE.
            override = properties.getProperty("DelegatedDisplayOverride", "none");
            if ("keyedinput".equalsIgnoreCase(override)) {
                log.info("override set - keyboard/keypad input still to go to POS");
                delegatedDisplayOverride = KEYED_INPUT;
            } else if ("allinput".equalsIgnoreCase(override)) {
                log.info("override set - all interactive requests still to go to POS");
                delegatedDisplayOverride = ALL_INPUT;
            } else if (!"none".equalsIgnoreCase(override)) {
                log.error("invalid override setting <" + override + ">");
            }
        }
        // Device event interception/simulation
        trapPOSCancellation = properties.getBoolean("TrapPOSCancellation", posType == EPSHost.POS_TYPE_LUCAS);
        if (trapPOSCancellation) {
            cancellationRetryLimit = properties.getInteger("POSCancellationRetryLimit", CANCELLATION_RETRY_LIMIT);
        }
        // Defaults to true only for the POS_TYPE_RETAIL_POS PosType; when false, deviceEvent
        // answers every event with a failure.
        deviceEventsEnabled = properties.getBoolean("DeviceEvents", posType == EPSHost.POS_TYPE_RETAIL_POS);
        if (deviceEventsEnabled) {
            log.info("DeviceEvents enabled");
        }
        validateOperatorInput = properties.getBoolean("ValidateOperatorInput", true);
        if (validateOperatorInput) {
            // Read only while validation is on; the default pattern of letters, digits and spaces
            // applies only when PosType is 5, otherwise the default is null and no filter is
            // applied.
            keyboardInputFilter = properties.getProperty("KeyboardInputFilter", (posType == 5 ? "[A-Za-z0-9 ]+" : null));
        }
    }

    /**
     * Prepare for device access requests from a POS.
     *
     * @param session POS session object
     */
    public void startSession(OPISession session) {
        //--------------------------------------------
        rootSession = session;

        String baseRequestId = null;
        // A request-id base is passed only when nested IDs or delegated display are in use;
        // otherwise the superclass receives null.
        if (nestedRequestIds || delegatedDisplayEnabled) {
            baseRequestId = session.getRequestID();
        }

        // Without a socket the configured address is kept unchanged.
        if (session.getSocket() != null) {
            String senderIP = session.getSocket().getInetAddress().getHostAddress();
            // In dynamic mode a loopback sender maps to "localhost" and any other sender address
            // replaces ip; in fixed mode a mismatch is only logged.
            if (dynamicIP) {
                if (senderIP.equals("127.0.0.1")) {
                    if (!ip.equals("localhost")) {
                        log.info("adopting <localhost> for channel 1 DeviceProxy requests");
                        ip = "localhost";
                    }
                } else if (!ip.equals(senderIP)) {
                    log.info("adopting sender IP <" + senderIP + "> for channel 1 DeviceProxy requests");
                    ip = senderIP;
                }
            } else {
                if (senderIP.equals("127.0.0.1")) {
                    if (!ip.equals("localhost")) {
                        log.warn("sender IP 127.0.0.1/localhost but channel 1 DeviceProxy configured as <" + ip + ">");
                    }
                } else if (!ip.equals(senderIP)) {
                    log.warn("sender IP <" + senderIP + "> but channel 1 DeviceProxy configured as <" + ip + ">");
                }
            }
        }
        // Called after ip has been settled for this session.
        super.startSession(baseRequestId, session.getWorkstationID(), session.getEncoding(), session.getIfsfCompliance(), null);
    }

    /**
     * Finalize all access to device(s).
     */
    public void endSession() {
        //------------------------
        super.endSession();
        // Clearing the root session makes later output, input and access requests fail immediately
        // until the next startSession.
        rootSession = null;
        // The handler is ended only if it was started during this session; an error is logged and
        // the flag is still reset, so the next session starts the handler again.
        if (delegatedDisplayActive) {
            try {
                delegatedDisplayHandler.endSession();
            } catch (Exception e) {
                log.error("delegated display error -", e);
            }
            delegatedDisplayActive = false;
        }
    }

    /**
     * Process device event.
     *
     * @param deviceSession OPI device access object
     * @return device response
     */
    protected DeviceResponse deviceEvent(OPIDeviceSession deviceSession) {
        //---------------------------------------------------------------
        return super.deviceEvent(deviceSession);
    }

    /**
     * Process device event.
     *
     * @param event device event object
     * @return device response
     */
    public DeviceResponse deviceEvent(DeviceEvent event) {
        //-------------------------------------------------
        if (deviceEventsEnabled) {
            return super.deviceEvent(event);
        } else {
            return new DeviceResponse(false);
        }
    }

    /**
     * Process device output request.
     *
     * @param deviceSession OPI device access object
     * @return device response
     */
    protected DeviceResponse deviceOutput(OPIDeviceSession deviceSession) {
        //----------------------------------------------------------------------
        return super.deviceOutput(deviceSession);
    }

    /**
     * Process device output request.
     *
     * @param request device request object
     * @return device response
     */
    public DeviceResponse deviceOutput(DeviceRequest request) {
        //---------------------------------------------------------
        if (rootSession == null) {
            log.info("no active session - device output request ignored");
            return new DeviceResponse(false);
        }

        DeviceResponse response;
        // Routing order: delegated display off or suspended goes to the superclass; POS display
        // text goes to the delegated handler; printer output while the handler is active goes to
        // the superclass under a watchdog; anything else goes to the superclass.
        if (!delegatedDisplayEnabled || delegatedDisplaySuspended) {
            response = super.deviceOutput(request);
        } else if (request.getTarget() == DeviceRequest.POS && request.getAction() == DeviceRequest.DISPLAY) {
            log.info("routing request to delegated display handler");
            try {
                // The handler is started on first use; if its class lacks the two-argument
                // startSession (AbstractMethodError), the one-argument form is used. Any exception
                // yields a failed response, and the active flag stays false so the next request
                // retries the start.
                if (!delegatedDisplayActive) {
                    try {
                        delegatedDisplayHandler.startSession(this, rootSession);
                    } catch (java.lang.AbstractMethodError e) {
                        log.warn("delegated display doesn't support session status");
                        delegatedDisplayHandler.startSession(this);
                    }
                    delegatedDisplayActive = true;
                }
                response = delegatedDisplayHandler.deviceOutput(request);
            } catch (Exception e) {
                log.error("delegated display error -", e);
                response = new DeviceResponse(false);
            }
        } else if (request.getTarget() == DeviceRequest.PRINTER) {
            /*
             * If the POS does not complete the print within a reasonable period the
             * delegated display handler is suspended (and resumed once it completes).
             */
            if (delegatedDisplayActive) {
                // The request is published before the watchdog starts so the thread can compare
                // identity. The superclass call blocks until the POS finishes printing; after 10
                // seconds the watchdog suspends the delegated display, and cancel resumes it once
                // printing returns.
                activePosPrintRequest = request;
                InterimPrinterTimeoutHandler timeoutHandler = new InterimPrinterTimeoutHandler(request, 10);
                response = super.deviceOutput(request);
                timeoutHandler.cancel();
                activePosPrintRequest = null;
            } else {
                response = super.deviceOutput(request);
            }
        } else {
            response = super.deviceOutput(request);
        }

        return response;
    }

    /*
     * Thread to detect whether a device access request (e.g. interim receipt printer)
     * is ignored by the POS.
     */
    private class InterimPrinterTimeoutHandler implements Runnable {
        private DeviceRequest request;
        private int timeout;
        private Thread thread;
        /**
         * Written by the watchdog thread when it suspended the handler and read by cancel to
         * decide whether to resume it.
         */
        private boolean displayHandlerSuspended = false;
        /**
         * Lets a watchdog that wakes after cancel skip the suspension.
         */
        private boolean cancelled = false;

        private InterimPrinterTimeoutHandler(DeviceRequest request, int timeout) {
            //----------------------------------------------------------------------
            this.request = request;
            this.timeout = timeout;

            // The thread starts inside the constructor, so the countdown runs while the caller is
            // blocked in the print request.
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Synchronized with the block in run, so a suspension and its resumption cannot
         * interleave; the resume happens only if the watchdog actually suspended the handler.
         */
        private synchronized void cancel() {
            //-------------------
            cancelled = true;
            try {
                // Exceptions from stopping the thread are ignored, because the cancelled flag
                // already prevents a later suspension.
                thread.stop();
            } catch (Exception e) {
            }
            if (displayHandlerSuspended) {
                if (delegatedDisplayActive) {
                    try {
                        log.warn("resuming delegated display");
                        delegatedDisplayHandler.resumeSession();
                    } catch (AbstractMethodError e) {
                        log.warn("delegated display doesn't support resumeSession()");
                    }
                }
                displayHandlerSuspended = false;
            }
        }

        public void run() {
            //-----------------
            try {
                // The timeout is in seconds, so 10 gives a 10000 ms wait; an interruption ends the
                // wait early and goes straight to the check.
                Thread.sleep(timeout * 1000);
            } catch (InterruptedException e) {
            }

            synchronized (this) {
                // Suspends only if the same request object is still the outstanding print, because
                // deviceOutput clears activePosPrintRequest once the print returns.
                if (!cancelled && request == activePosPrintRequest) {
                    // The print request is still outstanding - let the delegated display handler suspend itself
                    log.warn("interim printer timeout - suspending delegated display");
                    try {
                        // The flag is set only if suspendSession returns normally, so a handler
                        // without that method is never resumed by cancel.
                        delegatedDisplayHandler.suspendSession();
                        displayHandlerSuspended = true;
                    } catch (AbstractMethodError e) {
                        log.warn("delegated display doesn't support suspendSession()");
                    }
                }
            }
        }
    }

    /**
     * Sets the suspended flag even when the handler has not been started yet, so later routing
     * bypasses it; the handler itself is called only when active. Repeated calls have no effect.
     */
    private void suspendDelegatedDisplay() {
        //-----------------------------------
        if (!delegatedDisplaySuspended) {
            if (delegatedDisplayActive) {
                try {
                    delegatedDisplayHandler.suspendSession();
                } catch (AbstractMethodError e) {
                    log.warn("delegated display doesn't support suspendSession()");
                }
            }
            delegatedDisplaySuspended = true;
        }
    }

    /**
     * Mirrors suspendDelegatedDisplay: the handler is called only if started, and the flag is
     * always cleared so later requests route to the delegated display again.
     */
    private void resumeDelegatedDisplay() {
        //--------------------------------
        if (delegatedDisplaySuspended) {
            if (delegatedDisplayActive) {
                try {
                    log.warn("resuming delegated display");
                    delegatedDisplayHandler.resumeSession();
                } catch (AbstractMethodError e) {
                    log.warn("delegated display doesn't support resumeSession()");
                }
            }
            delegatedDisplaySuspended = false;
        }
    }

    /**
     * Process device input request.
     *
     * @param deviceSession OPI device access object
     * @return device response
     */
    protected DeviceResponse deviceInput(OPIDeviceSession deviceSession) {
        //----------------------------------------------------------------------------
        return super.deviceInput(deviceSession);
    }

    /**
     * Process device input request.
     *
     * @param request device request object
     * @return device response
     */
    protected DeviceResponse deviceInput(DeviceRequest request) {
        //-------------------------------------------------------------
        DeviceResponse result = null;

        // Input without an active session returns a failed response immediately.
        if (rootSession == null) {
            log.info("no active session - device input request ignored");
            result = new DeviceResponse(false);
        } else {
            // These pre-checks pick out requests that must be answered at the POS; each case
            // suspends the delegated display, and the end of this method resumes it.
            if (delegatedDisplayEnabled) {
                if (request.isMultiInput()) {
                    log.info("input request specifies multiple input sources which can only be done at the POS");
                    suspendDelegatedDisplay();
                } else if (delegatedDisplayOverride == ALL_INPUT) {
                    log.info("delegated display override in force - all input requests are handled by the POS");
                    suspendDelegatedDisplay();
                } else if ((delegatedDisplayOverride == KEYED_INPUT) &&
                        (request.getAction() == DeviceRequest.DISPLAY_KEYBOARD || request.getAction() == DeviceRequest.DISPLAY_KEYPAD)) {
                    log.info("delegated display override in force - all open/keyed requests are handled by the POS");
                    suspendDelegatedDisplay();
                } else if (request.getAction() == DeviceRequest.AUTHORITY_CHECK || (request.getAuthorityLevel() != null)) {
                    log.info("request neeeds security check/override which must be done at the POS");
                    suspendDelegatedDisplay();
                    boolean securityLevelOK;
                    if (request.getAction() == DeviceRequest.AUTHORITY_CHECK) {
                        securityLevelOK = super.deviceInput(request).isSuccessful();
                    } else {
                        DeviceRequest securityRequest = new DeviceRequest(DeviceRequest.AUTHORITY_CHECK);
                        securityRequest.setAuthorityLevel(request.getAuthorityLevel());
                        securityLevelOK = super.deviceInput(securityRequest).isSuccessful();
                    }
                    if (securityLevelOK) {
                        log.info("security level confirmed");
                        // Clearing the level on success lets the original request continue without
                        // being checked again.
                        request.setAuthorityLevel(null);
                    } else {
                        log.info("security level denied");
                    }
                    // Resumed straight after the check, so the original prompt can still be routed
                    // to the delegated display.
                    resumeDelegatedDisplay();
                    // A result is fixed here only for a pure check or a denied level; a confirmed
                    // level on another request leaves result null and processing continues.
                    if ((request.getAction() == DeviceRequest.AUTHORITY_CHECK || !securityLevelOK)) {
                        result = new DeviceResponse(securityLevelOK);
                    }
                }
            }
        }

        if (result != null) {
            return result;
        }

        // The action is patched before the forced-input check and the delegated routing below, so
        // both see DISPLAY_ACKNOWLEDGE.
        if (request.getAction() == DeviceRequest.DISPLAY_YES_NO && usePOSAbortButtonAsCancelButton) {
            log.info("using POS abort button as cancel  button - patching confirmation request to be acknowledgement");
            request.setAction(DeviceRequest.DISPLAY_ACKNOWLEDGE);
        }

        // Forced input is set only when the request left the flag unset and ForcedInput is on, so
        // an explicit setting from the caller is kept.
        if (request.getTarget() == DeviceRequest.POS && (request.getAction() == DeviceRequest.DISPLAY_ACKNOWLEDGE ||
                request.getAction() == DeviceRequest.DISPLAY_YES_NO || request.getAction() == DeviceRequest.DISPLAY_MENU) &&
                request.forcedNotSet() && forcedInputByDefault) {
            log.info("setting the flag for forced input");
            request.setForced(true);
        }

        String failedValidation;
        // The start time and the original timeout let each retry be resubmitted with only the time
        // that remains.
        Date startTime = new Date();
        int overallTimeout = request.getTimeout();
        int cancellationRetryCount = 0;
        boolean delegatedRequest = false;
        // Only these five prompt actions on the POS target go to the delegated handler; if its
        // start fails, the error is only logged and delegatedRequest stays true.
        if (delegatedDisplayEnabled && !delegatedDisplaySuspended && request.getTarget() == DeviceRequest.POS &&
                (request.getAction() == DeviceRequest.DISPLAY_KEYBOARD || request.getAction() == DeviceRequest.DISPLAY_KEYPAD ||
                request.getAction() == DeviceRequest.DISPLAY_ACKNOWLEDGE || request.getAction() == DeviceRequest.DISPLAY_MENU ||
                request.getAction() == DeviceRequest.DISPLAY_YES_NO)) {
            log.info("routing request to delegated display handler");
            delegatedRequest = true;
            if (!delegatedDisplayActive) {
                try {
                    try {
                        delegatedDisplayHandler.startSession(this, rootSession);
                    } catch (java.lang.AbstractMethodError e) {
                        log.warn("delegated display doesn't support session status");
                        delegatedDisplayHandler.startSession(this);
                    }
                    delegatedDisplayActive = true;
                } catch (Exception e) {
                    log.error("delegated display error - ", e);
                }
            }
        }
        // The same request object is re-sent on every pass until no validation message is pending.
        do {
            failedValidation = null;
            if (delegatedRequest) {
                try {
                    result = delegatedDisplayHandler.deviceInput(request);
                    // Map the delegated display's answer to a yes/no prompt onto "Y"/"N"
                    if (request.getAction() == DeviceRequest.DISPLAY_YES_NO) {
                        String inText = result.getOperatorInput();
                        if (inText == null || !((request.getLabels() != null && inText.equals(request.getLabels()[0]) || inText.equalsIgnoreCase("y") || inText.equalsIgnoreCase("yes") || inText.equalsIgnoreCase("true")))) {
                            result.setOperatorInput("N");
                        } else {
                            result.setOperatorInput("Y");
                        }
                    }
                } catch (Exception e) {
                    log.error("delegated display error - ", e);
                    result = new DeviceResponse(false);
                }
            } else {
                result = super.deviceInput(request);
            }

            if (result.isSuccessful()) {
                String response = result.getOperatorInput();
                // Null or empty input is normalized to "" and skips all validation, even when a
                // minimum length is set.
                if (response == null || response.equals("")) {
                    log.info("null/empty response");
                    result.setOperatorInput("");
                } else {
                    if (validateOperatorInput &&
                            (request.getAction() == DeviceRequest.DISPLAY_KEYBOARD || request.getAction() == DeviceRequest.DISPLAY_KEYPAD)) {
                        // A bound of zero means no limit on that side. For example, with min 4 and
                        // max 6, "123" fails as too short, and the {1} placeholder in the message
                        // becomes 4.
                        if (request.getMinLength() != 0 || request.getMaxLength() != 0) {
                            int minLength = request.getMinLength();
                            int maxLength = request.getMaxLength();
                            if (minLength > 0 && response.length() < minLength) {
                                log.info("Invalid response length - too short");
                                failedValidation = Text.translate("TXT_INVALID_DATA_MIN_LENGTH").replaceAll("\\{1\\}", "" + minLength);
                            } else if (maxLength > 0 && response.length() > maxLength) {
                                log.info("Invalid response length - too long");
                                failedValidation = Text.translate("TXT_INVALID_DATA_MAX_LENGTH").replaceAll("\\{1\\}", "" + maxLength);
                            }

                        }
                        if (failedValidation == null) {
                            if (request.getAction() == DeviceRequest.DISPLAY_KEYPAD) {
                                int decimals = request.getDecimalPlaces();
                                // With zero decimal places the input must parse as a BigInteger,
                                // which allows a sign; "12.5" fails with TXT_INVALID_DATA_INTEGER.
                                if (decimals == 0) {
                                    try {
                                        new BigInteger(response);
                                    } catch (NumberFormatException e) {
                                        log.info("Operator input <" + response + "> not a valid integer");
                                        failedValidation = Text.translate("TXT_INVALID_DATA_INTEGER");
                                    }
                                } else {
                                    BigDecimal bd;
                                    try {
                                        // A comma is accepted as the decimal separator for parsing
                                        // only, and the result keeps the original text. For
                                        // example, with 2 places "3,456" becomes 3.456, whose
                                        // scale of 3 fails, while "3,4" passes.
                                        response = response.replace(',', '.');
                                        bd = new BigDecimal(response);
                                        if (bd.scale() > decimals) {
                                            log.info("Operator input <" + response + "> has too many decimal places");
                                            failedValidation = Text.translate("TXT_INVALID_DATA_DECIMAL_PLACES");
                                        }
                                    } catch (NumberFormatException e) {
                                        log.info("Operator input <" + response + "> not a valid decimal");
                                        failedValidation = Text.translate("TXT_INVALID_DATA_DECIMAL");
                                    }
                                }
                            } else {
                                // String.matches requires the filter to match the whole response,
                                // not just part of it.
                                if (keyboardInputFilter != null) {
                                    if (!response.matches(keyboardInputFilter)) {
                                        log.info("Operator input <" + response + "> does not match input filter <" + keyboardInputFilter + ">");
                                        failedValidation = Text.translate("TXT_INVALID_DATA_FILTER");
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                /*
                 * A failure that is neither a cancellation nor a timeout on the customer
                 * display is assumed to mean the POS cancel button has been pressed.
                 */
                if (!result.isCancelled() && !result.isTimeout()) {
                    // Reached only for failures that are neither cancellations nor timeouts;
                    // without trapping or for non-POS targets the failure is returned unchanged.
                    if (request.getTarget() == DeviceRequest.POS) {
                        if (trapPOSCancellation) {
                            log.info("assuming POS CANCEL button was pressed to close the dialog");
                            // Keyed prompts become a successful empty input and menus become a
                            // successful "0". Other prompts are re-shown with TXT_NO_CANCELLATION
                            // until the count passes the limit: with a limit of 5, the sixth such
                            // failure is returned.
                            if (request.getAction() == DeviceRequest.DISPLAY_KEYBOARD || request.getAction() == DeviceRequest.DISPLAY_KEYPAD) {
                                log.info("treating failure as empty input");
                                result.setOperatorInput("");
                                result.setSuccessful(true);
                            } else if (request.getAction() == DeviceRequest.DISPLAY_MENU) {
                                log.info("treating failure as cancellation");
                                result.setOperatorInput("0");
                                result.setSuccessful(true);
                            } else {
                                cancellationRetryCount++;
                                if (cancellationRetryCount > cancellationRetryLimit) {
                                    log.warn("too many retries - aborting");
                                } else {
                                    log.info("ignoring failure - forcing input");
                                    failedValidation = Text.translate("TXT_NO_CANCELLATION");
                                }
                            }
                        }
                    }
                }
            }

            // The message goes through this class's deviceOutput, so it follows the same delegated
            // routing. It stays shown for one second and is then cleared before the request is
            // resubmitted.
            if (failedValidation != null) {
                deviceOutput(new DeviceRequest(DeviceRequest.DISPLAY, failedValidation));
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    ;
                }
                deviceOutput(new DeviceRequest(DeviceRequest.DISPLAY, ""));
                if (overallTimeout > 0) {
                    Date timeNow = new Date();
                    // Whole elapsed seconds are subtracted: an original 30 s with 12 s gone
                    // resubmits with 18 s. A timeout of zero or less is never adjusted.
                    int newTimeout = overallTimeout - (int) ((timeNow.getTime() - startTime.getTime()) / 1000);
                    if (newTimeout <= 0) {
                        // With no time left, the loop ends and the last result is returned as a
                        // failure.
                        log.error("shouldn't be here - already timed out");
                        failedValidation = null;
                        result.setSuccessful(false);
                    } else {
                        request.setTimeout(newTimeout);
                        log.info("Resubmitting device request");
                    }
                }
            }
        } while (failedValidation != null);

        // Undoes any suspension from the pre-checks, so the next request can use the delegated
        // display again.
        if (delegatedDisplaySuspended) {
            resumeDelegatedDisplay();
        }

        return (result);
    }

    /**
     * Process device access request.
     *
     * @param request device request object
     * @return device response
     */
    public DeviceResponse deviceAccess(DeviceRequest request) {
        //--------------------------------------------------------
        if (rootSession == null) {
            // Access without an active session is refused rather than forwarded.
            log.info("no active session - device request ignored");
            return new DeviceResponse(false);
        } else {
            return super.deviceAccess(request);
        }
    }

    /**
     * Abort all active transactions from delegated display.
     */
    public void abort() {
        //---------------
        log.info("transaction abort received from delegated display");
        // Reached through the DelegatedDisplayCallback interface; stopping the transactions is
        // left entirely to the parent server.
        opiServer.abortActiveCores();
    }
}
