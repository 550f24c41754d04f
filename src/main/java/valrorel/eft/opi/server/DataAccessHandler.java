package valrorel.eft.opi.server;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.DataRequest;
import valrorel.eft.interfaces.DataResponse;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.OPIDataSession;

/**
 * Data access message handler class<br>
 * <br>
 * The properties are not used or stored by this class.<br>
 * <br>
 * The class does not maintain its own threads. The caller thread which invokes<br>
 * the data access message handling blocks until there is a response from the POS.<br>
 * The site should provide sufficient thread capacity to cope with this.<br>
 */
public class DataAccessHandler {

    private EPSLogger log = EPSLogger.getEPSLogger(DataAccessHandler.class);

    /**
     * Address of the POS. Each request opens its own session to it, so no connection is held
     * between calls.
     */
    private String ip;
    private int port;


    /**
     * Constructor
     * 
     * @param ip IP address of the POS
     * @param port port of the POS
     * @param properties properties (not used)
     */
    public DataAccessHandler(String ip, int port, EPSProperties properties) {
        // store the address of the POS running the eps service
        this.ip = ip;
        this.port = port;

        log.info("DataAccessHandler loaded");
    }


    /**
     * Handle a data access request
     * 
     * @param request data access request to be sent to the POS
     * @return the response from the POS, or a DataResponse containing default (empty)<br>
     *         values if no response was obtained
     */
    public DataResponse dataAccess(DataRequest request) {

        log.debug("data access request: " + request);
        DataResponse result = new DataResponse();

        // A new session per request. This call blocks the calling thread until the POS answers or
        // the session gives up.
        OPIDataSession dataSession = new OPIDataSession("DataAccess", request, ip, port);
        Object resp = dataSession.sendRequestGetResponse();

        // A null or non-DataResponse reply falls back to the empty DataResponse, so callers never
        // receive null.
        DataResponse responseRoot = null;
        if ((resp != null) && (resp instanceof DataResponse)) {
            responseRoot = (DataResponse)resp;
        }

        if (responseRoot != null) {
            result = responseRoot;
        }
        log.debug("data access result: " + result);

        return result;
    }

}
