/*
 * Starts device access sessions for a POS, always passing the session's request ID as the
 * request-id base and pointing later DeviceProxy requests at whatever address the POS connected
 * from. No fixed-address mode is offered.
 */
package valrorel.eft.opi.server;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.DeviceAccessHandler;
import valrorel.eft.opi.messages.OPISession;

/**
 * Processes remote device access requests.
 */
public class PedPoolDeviceAccessHandler extends DeviceAccessHandler {
    private EPSLogger log = EPSLogger.getEPSLogger(PedPoolDeviceAccessHandler.class);


    /**
     * Constructor.
     *
     * @param ip        IP address of DeviceProxy
     * @param port      TCP port of DeviceProxy
     */
    public PedPoolDeviceAccessHandler(String ip, int port, EPSProperties properties) {
        //-------------------------------------------------------------------------------------------------------
        super(ip, port, properties);
    }

    /**
     * Prepare for device access requests from a POS.
     *
     * @param session POS session object
     */
    public void startSession(OPISession session) {
        //--------------------------------------------
        String baseRequestId = session.getRequestID();

        if (session.getSocket() != null) {
            String senderIP = session.getSocket().getInetAddress().getHostAddress();
            // A loopback sender maps to "localhost"; any other differing sender address replaces
            // ip, and only changes are logged.
            if (senderIP.equals("127.0.0.1")) {
                if (!ip.equals("localhost")) {
                    log.info("adopting <localhost> for channel 1 DeviceProxy requests");
                    ip = "localhost";
                }
            } else if (!ip.equals(senderIP)) {
                log.info("adopting sender IP <" + senderIP + "> for channel 1 DeviceProxy requests");
                ip = senderIP;
            }
        }
        // Called after ip has been settled for this session.
        super.startSession(baseRequestId, session.getWorkstationID(), session.getEncoding(), session.getIfsfCompliance(), null);
    }
}
