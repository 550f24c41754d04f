/*
 * Models one OPI service exchange, such as login, logoff, reconciliation, diagnosis,
 * administration or an online agent request, in both directions. The static factory looks at an
 * incoming XML root and returns either a card-service session, an administration session or an
 * instance of this class. The XML constructor maps the request's RequestType text to an int type
 * and reads optional POSdata and Agent details. The programmatic constructors go the other way,
 * from an int type to RequestType text, for requests this side sends. buildXMLRequest and
 * buildXMLResponse write documents from the shared type, storeInformation and result fields, and
 * analyseResponse fills result from a reply.
 */
package valrorel.eft.opi.messages;

import java.net.Socket;
import java.util.Arrays;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSComms;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.StoreInformation;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Builds on OPISession, which holds the request type, sub type, background flag and document
 * skeletons; this class adds only the service-specific XML on top of those.
 */
public class OPIServiceSession extends OPISession
{
    // Transaction Types for OPI Service
    private static final String REQUEST_NAME = "ServiceRequest";
    /**
     * Returned by getRequestName and getResponseName; REQUEST_NAME also appears in the
     * request-building log line.
     */
    private static final String RESPONSE_NAME = "ServiceResponse";

    /**
     * Codes stored in type; both directions translate them through if/switch chains below, and no
     * chain handles ABORT_REQUEST, so a session built with 10 ends up as UNKNOWN with request type
     * "Unknown".
     */
    public static final int UNKNOWN = 0;
    public static final int RECONCILIATION_WITHOUT_CLOSURE = 1;
    public static final int RECONCILIATION_WITH_CLOSURE = 2;
    public static final int LOGIN = 3;
    public static final int LOGOFF = 4;
    public static final int ADMINISTRATION = 5;
    public static final int REPEAT_LAST_MESSAGE = 6;
    public static final int DIAGNOSIS = 7;
    public static final int SEND_OFFLINE_TRANSACTIONS = 8;
    public static final int ABORT_REQUEST = 10;
    public static final int ONLINE_AGENT = 11;

    // Type qualifiers
    public static final int DEFAULT_QUALIFIER = 0;
    /**
     * Both qualifiers share the value 1, so typeQualifier only means something together with type:
     * buildXMLResponse reads 1 as DIAGNOSIS_LOCAL only when type is DIAGNOSIS.
     */
    public static final int DIAGNOSIS_LOCAL = 1;
    public static final int ADMINISTRATION_MANAGEMENT = 1;

    /**
     * Stays null until POSdata carries at least one usable store tag or setStoreInformation is
     * called; buildXMLRequest writes store tags only when it is non-null.
     */
    private StoreInformation storeInformation;

    // Store information tags
    public static final String STORE_NAME_TAG = "StoreName";
    public static final String STORE_ADDRESS1_TAG = "StoreAddress1";
    public static final String STORE_ADDRESS2_TAG = "StoreAddress2";
    public static final String STORE_CITY_TAG = "StoreCity";
    public static final String STORE_STATE_TAG = "StoreState";
    public static final String STORE_COUNTRY_TAG = "StoreCountry";
    public static final String STORE_POSTAL_CODE_TAG = "StorePostalCode";
    public static final String STORE_PHONE_NUMBER_TAG = "StorePhoneNumber";
    public static final String STORE_LATITUDE_TAG = "StoreLatitude";
    public static final String STORE_LONGITUDE_TAG = "StoreLongitude";

    private static EPSLogger log = EPSLogger.getEPSLogger(OPIServiceSession.class);

    // Service specific data
    private int type;
    /**
     * Stays at 0 (DEFAULT_QUALIFIER) unless the XML constructor, a programmatic constructor or
     * setTypeQualifier assigns it.
     */
    private int typeQualifier;
    /**
     * Text of the Agent element; buildXMLRequest writes it only for OnlineAgent requests and falls
     * back to a fixed value when this is null.
     */
    private String agentType;

    // processing response
    private String diagnosisResult;
    /**
     * analyseResponse changes this instance in place and returns it directly, while getResult and
     * setResult go through copy().
     */
    private EPSResult result = new EPSResult(false);

    /**
     * The order of checks matters: OnlineAgent is tested first, so an Agent text starting with
     * "MobilePhone" (case-sensitive) or equal to "BillPayment" (any case) yields
     * OPICardServiceSession. For example, Agent "MobilePhonePrepaid" gives a card session, but
     * "mobilephone" falls through to an ONLINE_AGENT instance of this class.
     */
    public static OPISession serviceSessionFactory(XMLElement root,
                                                   Socket responseSocket)
    {
        String requestSubType = null;
        // Calling equalsIgnoreCase on the literal means a missing RequestType attribute (null)
        // simply fails the test.
        if ("OnlineAgent".equalsIgnoreCase(root
                .getAttributeValue("RequestType"))) {
            XMLElement agent = root.getChild("Agent");
            if (agent != null && (agent.getText().startsWith("MobilePhone") ||
                    agent.getText().equalsIgnoreCase("BillPayment"))) {
                log.debug("OPI Session Factory - instantiating TopUp "
                        + "OPICardServiceSession object");
                return new OPICardServiceSession(root, responseSocket);
            }
        }
        if ("Administration".equalsIgnoreCase(root
                .getAttributeValue("RequestType")))
        {
            requestSubType = root.getAttributeValue("RequestSubType");
            // With no RequestSubType attribute, a PrivateData child whose Id matches the
            // configuration identifier checked here is treated as an "Initialisation" sub type.
            if (requestSubType == null)
            {
                XMLElement privateData = root.getChild("PrivateData");
                if (privateData != null)
                {
                    String privateDataId = privateData.getAttributeValue("Id");
                    if ("EftlinkConfig".equalsIgnoreCase(privateDataId))
                        requestSubType = "Initialisation";
                }
            }
            // This list check is case-sensitive, unlike the other comparisons: sub type
            // "initialise" does not match, so the request becomes an OPIServiceSession with type
            // ADMINISTRATION.
            if (requestSubType != null &&
                Arrays.asList("Initialise,Initialisation,Uninitialise,Capability,Shutdown"
                        .split(",")).contains(requestSubType))
            {
                log.debug("OPI Session Factory - instantiating EFTLinkAdministrationSession object");
                return new OPIAdministrationSession(root, responseSocket,
                        requestSubType);
            }
        }
        // Every other request ends here, including Administration requests whose sub type is
        // missing or not in the list.
        log.debug("OPI Session Factory - instantiating OPIServiceSession object");
        return new OPIServiceSession(root, responseSocket);
    }

    /**
     * The base constructor runs first and supplies getRequestType and getRequestSubType, which the
     * mapping below depends on.
     */
    public OPIServiceSession(XMLElement root, Socket responseSocket)
    {
        super(root, responseSocket);

        // convert XML transaction type to internal
        if ("Login".equalsIgnoreCase(getRequestType()))
        {
            type = LOGIN;
        }
        else if ("Logoff".equalsIgnoreCase(getRequestType()))
        {
            type = LOGOFF;
        }
        else if ("Management".equalsIgnoreCase(getRequestType()) ||
                 "Administration".equalsIgnoreCase(getRequestType()))
        {
            type = ADMINISTRATION;
        }
        else if ("Reconciliation".equalsIgnoreCase(getRequestType()))
        {
            type = RECONCILIATION_WITHOUT_CLOSURE;
        }
        else if ("ReconciliationWithClosure"
                .equalsIgnoreCase(getRequestType()))
        {
            type = RECONCILIATION_WITH_CLOSURE;
        }
        else if ("RepeatLastMessage".equalsIgnoreCase(getRequestType()))
        {
            type = REPEAT_LAST_MESSAGE;
        }
        else if ("Diagnosis".equalsIgnoreCase(getRequestType()))
        {
            type = DIAGNOSIS;
        }
        else if ("SendOfflineTransactions".equalsIgnoreCase(getRequestType()))
        {
            type = SEND_OFFLINE_TRANSACTIONS;
        }
        else if ("OnlineAgent".equalsIgnoreCase(getRequestType()))
        {
            type = ONLINE_AGENT;
        }
        else
        {
            log.warn("request type: " + getRequestType()
                    + " invalid for ServiceRequest");
            type = UNKNOWN;
        }

        // check for service specific data
        XMLElement posData = root.getChild("POSdata");
        if (posData != null)
        {
            // Any exception while reading SpooledPrint is swallowed, which leaves the background
            // flag unchanged.
            try {
                setBackground(posData.getAttributeValueAsBoolean("SpooledPrint"));
            } catch (Exception ex) {
            }

            // Every branch sets DIAGNOSIS_LOCAL, and only the log message differs. This block runs
            // only when POSdata exists, so a Diagnosis request without POSdata keeps qualifier 0,
            // and its response then gets an empty DiagnosisResult.
            if (type == DIAGNOSIS)
            {
                // check for DiagnosisMethod
                XMLElement diagnosis = posData.getChild("DiagnosisMethod");
                if (diagnosis != null)
                {
                    String diagnosisQualifier = diagnosis.getText();
                    if ("Local".equalsIgnoreCase(diagnosisQualifier))
                    {
                        typeQualifier = DIAGNOSIS_LOCAL;
                    }
                    else
                    {
                        log.error("invalid DiagnosisMethod -"
                                + " assuming \"Local\"");
                        typeQualifier = DIAGNOSIS_LOCAL;
                    }
                }
                else
                {
                    log.error("missing DiagnosisMethod -"
                            + " assuming \"Local\"");
                    typeQualifier = DIAGNOSIS_LOCAL;
                }
            }
            else if (type == ADMINISTRATION)
            {
                // The qualifier comes from the sub type, not the request type: only sub type
                // "Management" (any case) sets ADMINISTRATION_MANAGEMENT, and others keep 0.
                if ("Management"
                        .equalsIgnoreCase(getRequestSubType()))
                    typeQualifier = ADMINISTRATION_MANAGEMENT;
            }
            // Store details are read for every request type whenever POSdata is present.
            setupStoreInfo(posData);
        }
        // Agent is read whatever the request type, although only OnlineAgent requests write it
        // back out.
        XMLElement agent = root.getChild("Agent");
        if (agent != null)
        {
            agentType = agent.getText();
        }
    }

    /**
     * Convenience form with DEFAULT_QUALIFIER and no store ID; the mapping happens in the
     * five-argument constructor.
     */
    public OPIServiceSession(String workstationID, int type, String host,
                             int port)
    {
       this(workstationID, type, DEFAULT_QUALIFIER, host, port);
    }

    /**
     * Same as above, but passes the store ID through to the six-argument constructor.
     */
    public OPIServiceSession(String workstationID, int type, String host,
                             int port, String storeID)
    {
        this(workstationID, type, DEFAULT_QUALIFIER, host, port, storeID);
    }

    /**
     * For requests built in code rather than parsed: it maps the int type to the RequestType text.
     * An unrecognised code such as 99 resets type to UNKNOWN and the request type to "Unknown",
     * and typeQualifier is stored as given.
     */
    public OPIServiceSession(String workstationID, int type,
                             int typeQualifier,String host, int port, 
                             String storeID)
    {
        super(workstationID, host, port, storeID);
        this.type = type;
        this.typeQualifier = typeQualifier;
        switch (type)
        {
            case RECONCILIATION_WITHOUT_CLOSURE:
                setRequestType("Reconciliation");
                break;
            case RECONCILIATION_WITH_CLOSURE:
                setRequestType("ReconciliationWithClosure");
                break;
            case LOGIN:
                setRequestType("Login");
                break;
            case LOGOFF:
                setRequestType("Logoff");
                break;
            case ADMINISTRATION:
                setRequestType("Administration");
                break;
            case REPEAT_LAST_MESSAGE:
                setRequestType("RepeatLastMessage");
                break;
            case DIAGNOSIS:
                setRequestType("Diagnosis");
                break;
            case SEND_OFFLINE_TRANSACTIONS:
                setRequestType("SendOfflineTransactions");
                break;
            case ONLINE_AGENT:
                setRequestType("OnlineAgent");
                break;
            case UNKNOWN:
            default:
                this.type = UNKNOWN;
                setRequestType("Unknown");
                break;
        }
    }
    
    /**
     * Same mapping as the store-ID constructor, but built through the base constructor that takes
     * no store ID.
     */
    public OPIServiceSession(String workstationID, int type,
                             int typeQualifier,
                             String host, int port)
    {
        super(workstationID, host, port);
        this.type = type;
        this.typeQualifier = typeQualifier;
        switch (type)
        {
            case RECONCILIATION_WITHOUT_CLOSURE:
                setRequestType("Reconciliation");
                break;
            case RECONCILIATION_WITH_CLOSURE:
                setRequestType("ReconciliationWithClosure");
                break;
            case LOGIN:
                setRequestType("Login");
                break;
            case LOGOFF:
                setRequestType("Logoff");
                break;
            case ADMINISTRATION:
                setRequestType("Administration");
                break;
            case REPEAT_LAST_MESSAGE:
                setRequestType("RepeatLastMessage");
                break;
            case DIAGNOSIS:
                setRequestType("Diagnosis");
                break;
            case SEND_OFFLINE_TRANSACTIONS:
                setRequestType("SendOfflineTransactions");
                break;
            case ONLINE_AGENT:
                setRequestType("OnlineAgent");
                break;
            case UNKNOWN:
            default:
                this.type = UNKNOWN;
                setRequestType("Unknown");
                break;
        }
    }

    /* Getters and Setters */

    public int getType()
    {
        return type;
    }

    /**
     * Changes only the int type, not the RequestType text, so after this call buildXMLRequest
     * (which uses the text) and buildXMLResponse (which uses type) can disagree.
     */
    public void setType(int type)
    {
        this.type = type;
    }

    public int getTypeQualifier()
    {
        return typeQualifier;
    }
    
    public void setTypeQualifier(int typeQualifier)
    {
        this.typeQualifier = typeQualifier;
    }
    
    public String getAgentType()
    {
        return agentType;
    }
    
    
    public void setAgentType(String agentType)
    {
        this.agentType = agentType;
    }

    @Override
    public String getRequestName()
    {
        return REQUEST_NAME;
    }

    @Override
    public String getResponseName()
    {
        return RESPONSE_NAME;
    }

    /**
     * Hands out result.copy() rather than the field, unlike analyseResponse, which returns the
     * field itself.
     */
    public EPSResult getResult()
    {
        return result.copy();
    }

    /**
     * Stores a copy of the argument, so a null argument fails on the copy() call.
     */
    public void setResult(EPSResult result)
    {
        this.result = result.copy();
    }

    /**
     * Reflects whatever result holds now, whether it came from setResult or from analyseResponse.
     */
    public boolean isSuccessful()
    {
        return result.isSuccessful();
    }

    public String getDiagnosisResult()
    {
        return diagnosisResult;
    }

    public void setDiagnosisResult(String diagnosisResult)
    {
        this.diagnosisResult = diagnosisResult;
    }

    @Override
    public boolean isReceiveOnly()
    {
        return false;
    }

    /* Serialisation */
    @Override
    public XMLElement buildXMLRequest() throws Exception
    {
        log.debug("building XML " + REQUEST_NAME);

        // A fresh document is created on each call and assigned to the inherited requestDocument
        // field; the base class then adds the common root content.
        requestDocument = XMLFactory.createXMLElement();

        XMLElement root = super.initialiseRequestDocument(requestDocument);

        // The sub type is written as an attribute on the root only when one is known.
        if (getRequestSubType() != null)
            requestDocument.getRootElement().setAttribute("RequestSubType",
                                                          getRequestSubType());
        // Agent defaults to "MobilePhonePrepaid" when agentType is null; for other request types
        // no Agent element is written, even when agentType is set.
        if ("OnlineAgent".equalsIgnoreCase(getRequestType()))
        {
            XMLElement agent = addChild(root, "Agent");
            if (agentType != null)
                agent.setText(agentType);
            else
                agent.setText("MobilePhonePrepaid");
        }
        // The store tags go into the POSdata child looked up on the root that the base
        // initialisation produced.
        if (storeInformation != null)
            setupStoreInfoForRequest(root.getChild("POSdata"));

        return requestDocument.getRootElement();
    }

    /* Parsing */
    private void setupStoreInfo(XMLElement posData)
    {
        if (posData != null)
        {
            XMLElement storeName = posData.getChild(STORE_NAME_TAG);
            if (storeName != null)
            {
                storeInformation = new StoreInformation();
                storeInformation.setStoreName(storeName.getText());
            }
            XMLElement addressLine1 = posData.getChild(STORE_ADDRESS1_TAG);
            if (addressLine1 != null)
            {
                if (storeInformation == null)
                    storeInformation = new StoreInformation();
                storeInformation.setAddressLine1(addressLine1.getText());
            }
            XMLElement addressLine2 = posData.getChild(STORE_ADDRESS2_TAG);
            if (addressLine2 != null)
            {
                if (storeInformation == null)
                    storeInformation = new StoreInformation();
                storeInformation.setAddressLine2(addressLine2.getText());
            }
            XMLElement city = posData.getChild(STORE_CITY_TAG);
            if (city != null)
            {
                if (storeInformation == null)
                    storeInformation = new StoreInformation();
                storeInformation.setCity(city.getText());
            }
            XMLElement state = posData.getChild(STORE_STATE_TAG);
            if (state != null)
            {
                if (storeInformation == null)
                    storeInformation = new StoreInformation();
                storeInformation.setState(state.getText());
            }
            XMLElement country = posData.getChild(STORE_COUNTRY_TAG);
            if (country != null)
            {
                if (storeInformation == null)
                    storeInformation = new StoreInformation();
                storeInformation.setCountry(country.getText());
            }
            XMLElement postalCode = posData.getChild(STORE_POSTAL_CODE_TAG);
            if (postalCode != null)
            {
                if (storeInformation == null)
                    storeInformation = new StoreInformation();
                storeInformation.setPostalCode(postalCode.getText());
            }
            XMLElement latitude = posData.getChild(STORE_LATITUDE_TAG);
            if (latitude != null)
            {
                try
                {
                    // The object is created only after a successful parse, so an unparsable
                    // coordinate never creates a StoreInformation by itself; for example, "51.5"
                    // becomes 51.5f.
                    float latitudeFloat = Float.parseFloat(latitude.getText());
                    if (storeInformation == null)
                        storeInformation = new StoreInformation();
                    storeInformation.setLatitude(latitudeFloat);
                }
                catch (NumberFormatException ex)
                {
                    log.warn("Latitude '" + latitude.getText()
                             + "' is invalid");
                }
            }
            XMLElement longitude = posData.getChild(STORE_LONGITUDE_TAG);
            if (longitude != null)
            {
                try
                {
                    // The longitude follows the same rule as the latitude: the value is parsed
                    // first, and the object is created only on success.
                    float longitudeFloat = Float.parseFloat(longitude
                            .getText());
                    if (storeInformation == null)
                        storeInformation = new StoreInformation();
                    storeInformation.setLongitude(longitudeFloat);
                }
                catch (NumberFormatException ex)
                {
                    log.warn("Longitude '" + longitude.getText()
                             + "' is invalid");
                }
            }
            XMLElement phoneNumber = posData
                    .getChild(STORE_PHONE_NUMBER_TAG);
            if (phoneNumber != null)
            {
                if (storeInformation == null)
                    storeInformation = new StoreInformation();
                storeInformation.setPhoneNumber(phoneNumber.getText());
            }
        }
    }

    /* Serialisation */
    private void setupStoreInfoForRequest(XMLElement posData)
    {
        if (storeInformation.getStoreName() != null)
        {
            XMLElement storeName = addChild(posData, STORE_NAME_TAG);
            storeName.setText(storeInformation.getStoreName());
        }
        if (storeInformation.getAddressLine1() != null)
        {
            XMLElement addressLine1 = addChild(posData, STORE_ADDRESS1_TAG);
            addressLine1.setText(storeInformation.getAddressLine1());
        }
        if (storeInformation.getAddressLine2() != null)
        {
            XMLElement addressLine2 = addChild(posData, STORE_ADDRESS2_TAG);
            addressLine2.setText(storeInformation.getAddressLine2());
        }
        if (storeInformation.getCity() != null)
        {
            XMLElement city = addChild(posData, STORE_CITY_TAG);
            city.setText(storeInformation.getCity());
        }
        if (storeInformation.getState() != null)
        {
            XMLElement state = addChild(posData, STORE_STATE_TAG);
            state.setText(storeInformation.getState());
        }
        if (storeInformation.getCountry() != null)
        {
            XMLElement country = addChild(posData, STORE_COUNTRY_TAG);
            country.setText(storeInformation.getCountry());
        }
        if (storeInformation.getPostalCode() != null)
        {
            XMLElement postalCode = addChild(posData, STORE_POSTAL_CODE_TAG);
            postalCode.setText(storeInformation.getPostalCode());
        }
        if (storeInformation.getPhoneNumber() != null)
        {
            XMLElement phoneNumber = addChild(posData, STORE_PHONE_NUMBER_TAG);
            phoneNumber.setText(storeInformation.getPhoneNumber());
        }
        XMLElement latitude = addChild(posData, STORE_LATITUDE_TAG);
        latitude.setText("" + storeInformation.getLatitude());
        XMLElement longitude = addChild(posData, STORE_LONGITUDE_TAG);
        longitude.setText("" + storeInformation.getLongitude());
    }

    @Override
    public XMLElement buildXMLResponse() throws Exception
    {
        // OverallResult is simply result.getErrorDescription(), so whatever sets result before
        // this call decides what the reply reports.
        log.debug("building response - overall result = "
                + result.getErrorDescription());

        // Response document creation 
        responseDocument = XMLFactory.createXMLElement();
        XMLElement root =
            super.initialiseResponseDocument(responseDocument);

        root.setAttribute("OverallResult", result.getErrorDescription());

        if (getRequestSubType() != null)
            responseDocument.getRootElement().setAttribute("RequestSubType",
                                                        getRequestSubType());

        //Login Response
        if (type == LOGIN && result.getComms() != null)
        {
            
            //Error cause and certificate details 
            if (result.getComms().getCommsErrorDescription() != null
                    && result.getComms().getCommsErrorDescription().length() > 0)
            {
                XMLElement errorMessage =
                    addChild(root, "CommsErrorMessage");
                errorMessage.setText(result.getComms()
                        .getCommsErrorDescription());
                errorMessage.setAttribute("Code", ""
                        + result.getComms().getErrorCode());
            }
            XMLElement certificates = addChild(root, "Certificates");
            if (result.getComms().getCertificateExpired())
                certificates.setAttribute("Expired", "True");
            else
                certificates.setAttribute("Expired", "False");
            XMLElement expiryDate = addChild(certificates, "ValidTo");     
            if (result.getComms().getEarliestCertificateExpiryDate() != null
                    && result.getComms().getEarliestCertificateExpiryDate()
                            .length() > 0)
            {
                expiryDate.setText(result.getComms()
                        .getEarliestCertificateExpiryDate());
            }
            
        }
        
        //Diagnosis Response
        if (type == DIAGNOSIS)
        {
            XMLElement diagnosis = addChild(root, "DiagnosisResult");
            if (typeQualifier == DIAGNOSIS_LOCAL)
            {
                diagnosis.setText("Local");
            }           
        }
        // Terminal is added when either ID is present. With terminalID null, deviceID "D1" and
        // enhancedIfsfEnabled false, the element is still added but carries only MerchantID and
        // TerminalBatch if they are set.
        if (result.getTerminalID() != null || result.getDeviceID() != null)
        {
            XMLElement term = addChild(root, "Terminal");
            if (result.getTerminalID() != null)
                term.setAttribute("TerminalID", result.getTerminalID());
            if (result.getDeviceID() != null && enhancedIfsfEnabled)
                term.setAttribute("DeviceID", result.getDeviceID());
            if (result.getMerchantID() != null)
                term.setAttribute("MerchantID", result.getMerchantID());
            if (result.getTerminalBatch() != null)
                term.setAttribute("TerminalBatch", result.getTerminalBatch());
        }
        return responseDocument.getRootElement();
    }

    /* Parsing */
    @Override
    public EPSResult analyseResponse(XMLElement responseRoot)
    {
        // The base class handles the shared reply data first, and a null root then returns result
        // unchanged by this method.
        super.analyseResponseDocumentCommonData(responseRoot);

        if (responseRoot != null)
        {
            String overallResult =
                responseRoot.getAttributeValue("OverallResult");

            // The match is exact and case-sensitive: "success" counts as a failure. On failure,
            // the raw OverallResult text, or null if the attribute is missing, becomes the error
            // code.
            if ("Success".equals(overallResult))
            {
                log.info("service request successful");
                result.setErrorCode(EPSResult.E_SUCCESS);

                if (type == DIAGNOSIS)
                {
                    XMLElement diagnosis =
                        responseRoot.getChild("DiagnosisResult");
                    if (diagnosis != null)
                        diagnosisResult = diagnosis.getText();
                    else
                    {
                        log.error("missing DiagnosisResult");
                        diagnosisResult = "diagnostics unavailable";
                    }
                }
                // Terminal attributes are copied only on success, so a failed reply keeps any
                // terminal values already in result.
                XMLElement terminal = responseRoot.getChild("Terminal");
     
                 if (terminal != null) 
                {     
                  result.setTerminalID(terminal
                         .getAttributeValue("TerminalID")); 
                  result .setDeviceID(terminal.getAttributeValue("DeviceID"));
                  result.setMerchantID(terminal
                         .getAttributeValue("MerchantID"));
                  result.setTerminalBatch(terminal   
                         .getAttributeValue("TerminalBatch")); 
                    
                }
            }
            else
            {
                log.info("service request failed - " + overallResult);
                result.setErrorCode(overallResult);
            }

            // check for EPSComms info
            XMLElement errorMessage =
                responseRoot.getChild("CommsErrorMessage");
            XMLElement certificate =
                responseRoot.getChild("Certificates");

            XMLElement validTo = null;
            String expiredAttribute = null;

            if (certificate != null) {
                validTo = certificate.getChild("ValidTo");
                expiredAttribute = certificate.getAttributeValue("Expired");
            }

            EPSComms comm = null;

            if (errorMessage != null)
            {
                String codeAttribute =
                    errorMessage.getAttributeValue("Code");
                if (!Utils.isNullOrEmpty(codeAttribute))
                {
                    comm =
                        new EPSComms(Integer.parseInt(codeAttribute.trim()),
                                     errorMessage.getText());
                }
                else
                {
                    log.warn("The error code is not set by EFTLink");
                    comm = new EPSComms(errorMessage.getText());
                }
            }
            // Certificates creates comms data if none exists yet. Boolean.valueOf makes "True" or
            // "true" true and any other text false, and a missing Expired attribute leaves the
            // flag untouched.
            if (certificate != null)
            {
                if (comm == null)
                    comm = new EPSComms();
                if (expiredAttribute != null)
                    comm.setCertificateExpired(Boolean
                            .valueOf(expiredAttribute));
                if (validTo != null)
                    comm.setEarliestCertificateExpiryDate(validTo.getText());
            }
            // This is always assigned, so a reply with neither CommsErrorMessage nor Certificates
            // sets comms to null and drops any earlier value.
            result.setComms(comm);
        }
        // Returns the live field, not a copy, so changes made by the caller affect this session's
        // later responses.
        return result;
    }

    /**
     * Returns the field itself; it is null unless store tags were parsed or a value was set.
     */
    public StoreInformation getStoreInformation()
    {
        return storeInformation;
    }

    /**
     * Setting a non-null value makes buildXMLRequest write the store tags; the reference is stored
     * as given.
     */
    public void setStoreInformation(StoreInformation storeInformation)
    {
        this.storeInformation = storeInformation;
    }
}
