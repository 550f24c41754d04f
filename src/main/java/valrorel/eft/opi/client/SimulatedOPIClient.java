/*
 * Implements the EPSCore_1_4 operations with fixed outcomes. Logon, logoff and reconciliation
 * return a successful EPSResult, capability queries return false, deviceAccess returns null, and
 * the remaining hooks do nothing. Only authorise interacts: it asks the operator for two values
 * through the EPSHost saved by init, and returns them with the request card's PAN and expiry. So
 * init must run before authorise.
 */
package valrorel.eft.opi.client;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.EFTConfigProperties;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

public class SimulatedOPIClient implements EPSCore_1_4 {
    /**
     * The version parts feed the startup log line; getId shows only the major and minor parts.
     */
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 0;
    private static final int BUILD = 0;
    private EPSLogger log = EPSLogger.getEPSLogger(SimulatedOPIClient.class);
    private EPSHost host;

    public SimulatedOPIClient() {}

    public void init(EPSHost host, String[] params) {
        // Uses the shared EFTConfigProperties instance; the three-argument form then ignores both
        // params and properties.
        init(host, params, EFTConfigProperties.getInstance());
    }

    @Override
    public void init(EPSHost host, String[] params, EPSProperties properties) {
        log.info("Simulated OPI Client v" + MAJOR_VERSION + "." + MINOR_VERSION + "." + BUILD);
        this.host = host;
    }

    @Override
    public String getId() { return "Simulated OPI Client v" + MAJOR_VERSION + "." + MINOR_VERSION; }

    @Override
    public EPSResult logon(String posID, String operatorID) { return logon(posID,null,operatorID); }

    @Override
    public EPSResult logon(String posID, String storeID, String operatorID) {
        return new EPSResult(true);
    }

    @Override
    public EPSResult logoff() {
        return new EPSResult(true);
    }

    @Override
    public EPSResult reconciliation(int reconciliationType) {
        return new EPSResult(true);
    }

    @Override
    public void maintenance() {}

    @Override
    public EPSResult authorise(EPSRequest request) {
        // Both prompts go through host, which stays null until init has run.
        String vrn = host.getOperatorInput("Enter VRN", 0);
        String mileage = host.getOperatorInput("Enter mileage", 1);
        EPSResult value = new EPSResult(true);
        // A request without a card gets an empty one, which changes the caller's request, so the
        // copies below never read from null.
        if (request.getCard() == null) request.setCard(new EPSCard());
        if (value.getCard() == null) value.setCard(new EPSCard());
        value.getCard().setPan(request.getCard().getPan());
        value.getCard().setExpiryYYMM(request.getCard().getExpiryYYMM());
        // With "AB12" and "5000" entered, this yields "VRN=AB12, MILEAGE=5000".
        value.setMiscellaneousData("VRN=" + vrn + ", MILEAGE=" + mileage); // test
                                                                           // posting
                                                                           // extra
                                                                           // data
        return value;
    }

    @Override
    public void posTransactionInProgress(boolean inProgress) {}

    @Override
    public void shutdown() {}

    @Override
    public void abort() {}

    @Override
    public boolean getCapReversal() { return false; }

    @Override
    public boolean getCapManualPAN() { return false; }
    
    @Override
    public boolean getCapCancellation() { return false; }

    /**
     * Callers receive null rather than a response object.
     */
    @Override
    public DeviceResponse deviceAccess(DeviceRequest devrequest) { return null; }

    @Override
    public void posTransactionInProgress(long transactionNumber) {}
    
}
