package valrorel.eft.opi.client;

import java.io.File;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCore;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTaxCode;
import valrorel.eft.interfaces.EPSUnitMeasure;
import valrorel.eft.opi.DeviceAccessHandler;
import valrorel.eft.opi.messages.OPICardServiceSession;
import valrorel.eft.opi.messages.OPICustomisationCallback;
import valrorel.eft.opi.messages.OPIDeviceSession;
import valrorel.eft.opi.messages.OPIMessageListener;
import valrorel.eft.opi.messages.OPIMessageServer;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.OPIServiceSession;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLAttribute;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * EPS OPI client.
 * <p>
 * Settings are read from <code>OPIClient.properties</code> and overridden by the properties
 * supplied to {@link #init(EPSHost, String[], EPSProperties)}. The optional first parameter
 * is used as the property prefix (server ID).
 */
public class OPIClient implements EPSCore_1_4, OPIMessageListener, OPICustomisationCallback
{
	/**
	 * Specific logger for this class.
	 */
	private EPSLogger log = EPSLogger.getEPSLogger(OPIClient.class);

	/**
	 * Link reference to standard EPS host interface.
	 */
    protected EPSHost host;

    /**
     * {@link #authorise(EPSRequest)} result.
     */
    private EPSResult result;

    /**
     * Store workstation ID.
     */
    protected String workstationId;

    /**
     * Flag to indicate that workstation ID came from POS ID.
     */
    private boolean workstationIdFromPos = false;

    /**
     * Flag to derive workstation ID from POS number.
     */
    protected boolean workstationIdPosBased = false;

    /**
     * Store application sender.
     */
    private String applicationSender;

    /**
     * Store operator id.
     */
    protected String operatorId;

    /**
     * Store encoding.
     */
    private String encoding;

    /**
     * Store comms language.
     */
    private String commsLanguage;

	/**
	 * IFSF compliance.
	 */
	private int ifsfCompliance;

    /**
     * Store XML filter.
     */
    private String[] outgoingXMLFilter;

    /**
     * Enable numeric transaction numbers.
     */
    private boolean numericTransactionNumber;

    /**
     * Flag to indicate that login/logoff service requests are required.
     */
    private boolean loginRequired;

    /**
     * Flag to indicate that shift {@link #reconciliation(int)} is required.
     */
    private boolean shiftReconciliationRequired;

    /**
     * Flag to indicate that day {@link #reconciliation(int)} is required.
     */
    private boolean dayReconciliationRequired;

  /**
	 * Flag to indicate that external reconciliation is in use.
	 */
	private boolean externalReconciliation;

    /**
     * Check whether loyalty supported.
     */
    private boolean loyaltySupported;

    /**
     * Check whether split payment is allowed.
     */
    private boolean splitPaymentSupported;

    /**
     * Default fixed response timeout.
     */
    private static final int DEFAULT_FIXED_RESPONSE_TIMEOUT = 90;

    /**
     * Store fixed response timeout, in seconds.
     */
    private int responseTimeout = DEFAULT_FIXED_RESPONSE_TIMEOUT;

    /**
     * Default rolling timeout (0 = no rolling timeout).
     */
    private static final int DEFAULT_ROLLING_RESPONSE_TIMEOUT = 0;

    /**
     * Store rolling response timeout, in seconds.
     */
    private int rollingResponseTimeout = DEFAULT_ROLLING_RESPONSE_TIMEOUT;

    /**
     * Flag to allow for operator override on timeout.
     */
    private boolean responseTimeoutOperatorOverride;

    /**
     * Store busy retry time (only applied if greater than 0).
     */
    private int busyRetryTime = 0;

    /**
     * Store busy retry count.
     */
    private int busyRetryCount = 1;

    /**
     * Flag to indicate ticket reprint is supported.
     */
    private boolean ticketReprintSupported;

    /**
     * Flag to indicate mainenance is supported.
     */
    private boolean maintenanceSupported;

    /**
     * Store preselection for maintenance menu.
     */
    private String maintenancePreselection = null;

    /**
     * Flag to indicate abort is available.
     */
    private boolean channel0AbortRequestSupported;

    /**
     * Flag to indicate operator recovery required, rather than just reporting comms failure.
     */
    private boolean operatorPresent;

    /**
     * Flag to indicate operator recovery is supported.
     */
    private boolean operatorRecoverySupported;

    /**
     * Flag to indicate that simplified operator recovery should be used.
     */
    private boolean simplifiedOperatorRecovery;

    /**
     * Flag to indicate message recovery is supported.
     */
    private boolean messageRecoverySupported;

    /**
     * Time allowed for server to send last message, in seconds.
     */
    private static final int RECOVERY_TIMEOUT = 10;

    /**
     * Recovery timeout, in seconds.
     */
    private int recoveryTimeout;

    /**
     * Flag to allow failure message to be displayed following operator recovery fallback.
     */
    private boolean showFailureMessage;

    /**
     * Flag to indicate channel 2 supported.
     */
    private boolean channel2Supported;

    /**
     * Flag to indicate device proxy supported for channel 2.
     */
    private boolean channel2DeviceProxy;

    /**
     * Flag to indicate abort controlled by request on channel 2.
     */
    private boolean channel2AbortRequestSupported;

    /**
     * Flag to show Cancel option on device menus.
     */
    private boolean addMenuCancelButton = false;

    /**
     * Access handler for channel 2 (if used).
     */
    protected DeviceAccessHandler channel2DeviceAccessHandler;

    /**
     * Default channel 0 port number.
     */
    private static final int CHANNEL0 = 10110;

    /**
     * Default channel 1 port number.
     */
    private static final int CHANNEL1 = 10111;

    /**
     * Current channel 0 port number.
     */
    protected int channel0 = CHANNEL0;

    /**
     * Current channel 1 port number.
     */
    protected int channel1 = CHANNEL1;

    /**
     * Current channel 2 port number.
     */
    protected int channel2 = CHANNEL0;

    /**
     * Server IP address.
     */
    protected String serverIP;

    /**
     * Local IP address (for channel 1).
     */
    protected String localIP = "localhost";

    /**
     * Patch server IP according to POS number.
     */
    protected boolean serverIPPosBased = false;

    /**
     * Device access message server.
     */
    private OPIMessageServer deviceAccessMessageServer;

    /**
     * Flag to indicate permanent device proxy for channel 1.
     */
    private boolean permanentDeviceProxy;

    /**
     * Responsiveness timeout monitor for channel 0 messages.
     */
    private Channel0Monitor channel0Monitor;

    /**
     * Active device session, if any.
     */
    private OPIDeviceSession activeDeviceSession;

    /**
     * Store last progress message for inactivity timeout after POS continuation.
     */
    private String lastProgressMessage = null;

    /**
     * Flag to indicate initialisation needs completing.
     * <p>
     * Set by {@link #init(EPSHost, String[], EPSProperties)} if POS-based workstation ID or
     * POS-based server IP is specified. Completed when the first session is built.
     */
    protected boolean initialisationIncomplete = false;

    /**
     * Active channel 0 session, if any.
     */
    protected OPISession activeSession = null;

    /**
     * Flag to track whether abort is enabled.
     */
    private boolean abortEnabled = false;

    /**
     * List of defined namespaces and codes.
     */
    private List<String> namespaces = new ArrayList<String>();

	/**
	 * Store server ID.
	 */
    private String serverId;

    /**
     * Store original EPS request, if any requires patching.
     */
    private EPSRequest originalRequest = null;

    /**
     * Store event card data detected via device proxy.
     */
    protected EPSCard eventCardData;

    /**
     * Maximum number of sale items supported, <code>0</code> for no limit.
     */
    private int maxSaleItems = 0;

    /**
     * Flag to group all non-fuel products by EFT code.
     */
    private boolean groupByProductCode = false;

    /**
     * Default product code used for grouping.
     */
    private static final String DEFAULT_PRODUCT_CODE = "25";

    /**
     * Store default EFT product code used for grouping.
     */
    private String defaultProductCode = DEFAULT_PRODUCT_CODE;

    /**
     * Mode to allow combined sale/refund requests.
     */
    protected static final int ALLOW = 0;

    /**
     * Mode to reject combined sale/refund requests.
     */
    protected static final int REJECT = 1;

    /**
     * Mode to re-group items if possible to hide refunds.
     */
    protected static final int REGROUP = 2;

    /**
     * Combined sale/refund mode.
     */
    private int combinedSaleRefundMode = ALLOW;

    /**
     * Map for item codes.
     */
    protected List<AbstractProductMapping> productCodeMap = null;

    /**
     * Map for item IDs.
     */
    protected List<AbstractProductMapping> itemCodeMap = null;

    /**
     * Map for keywords.
     */
    protected List<AbstractProductMapping> keywordMap = null;

    /**
     * Store amount for prevalidation, if enabled.
     */
    private BigDecimal prevalidationAmount;

    /**
     * Cached value of TID for subsequent refunds.
     */
    private String lastUsedTerminalId = null;

    /**
     * Store original product details when mapping in use.
     */
    private List<EPSProduct> originalProducts = null;

    /**
	 * Abstract class for product mapping.
	 */
    protected static abstract class AbstractProductMapping
    {
    	/**
    	 * Default EFT code.
    	 */
    	private String eftCode = null;

    	/**
    	 * Unit measure.
    	 */
        private EPSUnitMeasure unitMeasure;

        /**
    	 * Tax code.
    	 */
        private EPSTaxCode taxCode;

        /**
         * Receives the trimmed first field of a map line.
         */
        abstract void storeKey(String key);
    }

    /**
	 * EFT code key for product mapping.
	 */
    protected static class EftCodeProductMapping extends AbstractProductMapping
    {
    	/**
    	 * EFT code key.
    	 */
    	private String key;

		@Override
    	void storeKey(String key)
    	{
    		// * is stored as null, which validateEPSRequest() treats as the catch-all.
    		if (key.equals("*"))
    			this.key = null;
    		else
    			this.key = key;
    	}

    }

    /**
	 * Item ID key for product mapping.
	 */
    protected static class ItemIdProductMapping extends AbstractProductMapping
    {
    	/**
    	 * Item ID key.
    	 */
    	private String itemId;

    	@Override
    	void storeKey(String key) {
    		// * is kept as text, and validateEPSRequest() compares it literally as the catch-all.
    		itemId = key;
    	}

    }

    /**
	 * Keyword key for product mapping.
	 */
    protected static class KeywordProductMapping extends AbstractProductMapping
    {
    	/**
    	 * Keyword key.
    	 */
    	private String key;

    	@Override
    	void storeKey(String key) {
    		// * is kept as text, and validateEPSRequest() compares it literally as the catch-all.
    		this.key = key;
    	}

    }

    /**
	 * Extended {@link EPSProduct} class for mapped products.
	 */
    protected static class MappedEPSProduct extends EPSProduct
    {
		private static final long serialVersionUID = 1L;

		/**
    	 * Original products used to build mapped item.
    	 */
    	protected List<EPSProduct> originalProducts = new ArrayList<EPSProduct>();

    	/**
    	 * Constructor.
    	 * @param eftCode			EFT code.
    	 * @param quantity			Quantity.
    	 * @param value			Value.
    	 * @param unitPrice			Unit price.
    	 * @param sku				Item ID (SKU).
    	 * @param description			Description.
    	 */
    	@Deprecated
    	public MappedEPSProduct(int eftCode, BigDecimal quantity, BigDecimal value, BigDecimal unitPrice, String sku, String description)
    	{
    		this(String.valueOf(eftCode), quantity, value, unitPrice, sku, description);
    	}

    	/**
    	 * Constructor.
    	 * @param eftCode			EFT code.
    	 * @param quantity			Quantity.
    	 * @param value			Value.
    	 * @param unitPrice			Unit price.
    	 * @param sku				Item ID (SKU).
    	 * @param description			Description.
    	 */
    	public MappedEPSProduct(String eftCode, BigDecimal quantity, BigDecimal value, BigDecimal unitPrice, String sku, String description)
    	{
    		// Leaves originalProducts empty, so isFuel() throws until addOriginalProduct() has
    		// been called.
    		super(eftCode, quantity, value, unitPrice, sku, description);
    	}

    	/**
    	 * Copies the product's values and tax code and records it as the sole original.
    	 */
    	public MappedEPSProduct(EPSProduct originalProduct)
    	{
    		// Set default item as fixed values modified by mapping entry.
    		super(originalProduct.getEftCodeString(), originalProduct.getQuantity(), originalProduct.getValue(), originalProduct.getUnitPrice(),
    				originalProduct.getId(), originalProduct.getDescription(), originalProduct.getTaxCode());

    		// Remember original item so split results can be reconciled afterwards.
    		addOriginalProduct(originalProduct);
    	}

    	/**
    	 * Add original product, supporting nested additions for grouped items.
    	 * @param product			Product to store.
    	 */
    	protected void addOriginalProduct(EPSProduct product)
    	{
    		// Nested mapped products are flattened, so originalProducts only ever holds unmapped
    		// products.
    		if (product instanceof MappedEPSProduct)
    			originalProducts.addAll(((MappedEPSProduct)product).originalProducts);
    		else
    			originalProducts.add(product);
    	}

    	/**
    	 * @see valrorel.eft.interfaces.EPSProduct#isFuel()
    	 */
    	@Override
		public boolean isFuel() {
    		/*
    		 * Return setting from first constituent product.
    		 */
    		return originalProducts.get(0).isFuel();
    	}

    	/**
    	 * Get original product(s).
    	 * @return original products
    	 */
    	public List<EPSProduct> getOriginalProducts()
    	{
    		// Returns the live list, not a copy.
    		return originalProducts;
    	}
    }

    /**
     * Getter for {@link #abortEnabled}.
     * @return abort enabled
     */
    protected boolean isAbortEnabled() {
        return abortEnabled;
    }

    /**
     * Setter for {@link #abortEnabled}.
     * @param abortEnabled 			abort enabled
     */
    protected void setAbortEnabled(boolean abortEnabled) {
        this.abortEnabled = abortEnabled;
    }

    /**
     * Initialisation.
     * <p>Recognised configuration options are:
     * <ul>
     * <li>Channel0 (default 10110) - Server port for channel 0 (card payments)
     * <li>Channel1 (default 10111) - Server port for channel 1 (device access)
     * <li>LocalIP (default localhost) - Local IP to listen on for device access
     * <li>ServerIP (default localhost) - Server IP address for channel 0
     * <li>ServerIPPosBased (false) - Modify server IP according to POS number
     * <li>PermanentDeviceProxy (default false) - Permanent channel 1 server
     * <li>WorkstationId (default POS ID) - Workstation ID
     * <li>WorkstationIdPosBased (default false) - Modify workstation ID according to POS number
     * <li>ApplicationSender (default MICROS) - Application sender
     * <li>Encoding (default UTF-8) - XML encoding
     * <li>CommsLanguage (default en) - Comms language
     * <li>XMLFilter (default none) - XML filter for outgoing requests (if required, can be multiple to filter multiple items)
     * <li>Login (default false) - Login required
     * <li>Reconciliation (default true) - Reconciliation required
     * <li>ShiftReconciliation (default false) - Shift reconciliation required
     * <li>DayReconciliation (default true) - Day reconciliation required
     * <li>ExternalReconciliation (default false) - Use external reconciliation (default filenames are shiftend.bat and dayend.bat)
     * <li>LoyaltySupported (default false) - Use authloyalty transactions
     * <li>SplitPaymentSupported (default true) - Allow split payment transactions
     * <li>NumericTransactionNumber (default false) - Use workstation ID and numeric transaction number
     * <li>IfsfCompliance (default IFSF) - Specify compliance setting (IFSF, Lucas, StrictIFSF or IFSFLite)
     * <li>OperatorPresent (default true) - Use operator recovery
     * <li>ResponseTimeout (default 90s) - Inactivity timeout (see below for channel 0 only timeouts)
     * <li>RollingResponseTimeout (default 0 - not used) - Inactivity timeout for channel 0 only (interactive) transactions
     * <li>ResetResponseTimeoutOnDeviceRequest (default false) - Default rolling response timeout to the response timeout
     * <li>ResponseTimeoutOperatorOverride (default true if operator present and rolling timeout in use) - Allow POS timeout override
     * <li>BusyRetryTime - Time between Busy retries, in seconds
     * <li>BusyRetryCount - Number of Busy retries
     * <li>TicketReprintSupported - Use ticket reprint
     * <li>MaintenanceSupported - Local maintenance menu
     * <li>Channel0AbortRequestSupported (default false) - Enable abort via channel 0
     * <li>MessageRecoverySupported (default false) - Enable functional acknowledgement
     * <li>OperatorRecoverySupported (default true) - Operator recovery (if response times-out)
     * <li>SimplifiedOperatorRecovery (default true) - Simplified operator recovery (if response times-out)
     * <li>RecoveryTimeout (default 10) - Time allowed for message recovery
     * <li>ShowFailureMessage (default false) - Specify messages to display on decline via operator recovery
     * <li>Channel2Supported (false) - TCP/IP channel for POS device requests
     * <li>Channel2 - Channel 2 port (if different from channel 0)
     * <li>Channel2DeviceProxy (true) - Channel 2 uses device proxy
     * <li>Channel2AbortRequestSupported (false) - Channel 2 will accept abort requests
     * <li>AddMenuCancelButton (false) - Add cancel button to menu displays
     * <li>ProductCodeMapFile - Configuration file for EFT code mappings
     * <li>ItemCodeMapFile - Configuration file for Item Code mappings
     * <li>KeywordMapFile - Configuration file for keyword mappings
     * <li>GroupByProductCode (default false) - Group items by product code
     * <li>MaxSaleItems (default 0 - no limit) - Group by product (if necessary) to support servers limited to specified number of sale items
     * <li>DefaultProductCode (default 25) - Default EFT product code used for grouping
     * <li>CombinedSaleRefundMode (allow) - Allow mixed sale/refund to be processed
     * <li>PrevalidationAmount (default 1.00) - Amount to use for zero-value prevalidation requests
     * <li>Namespace, Namespace_XXX (optional) - XML namespaces
     * </ul>
     * @param host				Interface to standard EPS host
     * @param params				Optional array of parameters.
     *             				<code>params[0]</code> is server ID.
     * @param properties			Initialisation options.
     */
    @Override
    public void init(EPSHost host, String[] params, EPSProperties properties)
    {
    	log.info("OPI Client v"+EFTLink.BUILD_VERSION);
    	this.host = host;

		// Pick up server ID to support multiple entries in EFTLink file
        if (params != null)
        {
    	    // Only params[0] is used, and it prefixes every key below. A non-null array must hold
    	    // at least one entry.
    	    serverId = params[0];
    	    log.info("using <"+serverId+"> prefix");
        }
        else
        {
    	    serverId = "OPIClient";
        }

        // Set defaults from OPIClient.properties and then apply supplied overrides
        EPSProperties opiClientProperties = new EPSFileProperties("OPIClient.properties");
        // Supplied properties are copied over the file values, so they take precedence.
        opiClientProperties.putAll(properties);

        channel0 = opiClientProperties.getInteger(serverId+"Channel0", CHANNEL0);
        channel1 = opiClientProperties.getInteger(serverId+"Channel1", CHANNEL1);
		serverIP = opiClientProperties.getProperty(serverId+"ServerIP", "localhost");
		// POS-based server IP is considered only for a non-localhost address.
		if (!serverIP.equalsIgnoreCase("localhost"))
		{
			serverIPPosBased = opiClientProperties.getBoolean(serverId+"ServerIPPosBased", false);
			if (serverIPPosBased)
			{
			    log.info("server IP is POS-based, supplied <"+serverIP+"> will be used for POS 1 only");
			    // Patching waits until the first session is built, when the host session's
			    // workstation ID is known.
			    initialisationIncomplete = true;
			}
		}
		localIP = opiClientProperties.getProperty(serverId+"LocalIP", "localhost");
		permanentDeviceProxy = opiClientProperties.getBoolean(serverId+"PermanentDeviceProxy", false);
		// WorkstationID is accepted as an alternative spelling of the key, and likewise for
		// WorkstationIDPosBased.
		workstationId = opiClientProperties.getProperty(serverId+"WorkstationId", opiClientProperties.getProperty(serverId+"WorkstationID", null));
        workstationIdPosBased = opiClientProperties.getBoolean(serverId+"WorkstationIdPosBased", opiClientProperties.getBoolean(serverId+"WorkstationIDPosBased", false));
        // With no configured ID, "1" serves as the POS 1 base for POS-based patching. Otherwise
        // logon() replaces it with the POS ID.
        if (workstationId == null)
        {
        	/*
        	 * Default to POS ID as workstation ID (unless using POS-based workstation ID).
        	 */
        	workstationId = "1";
        	if (!workstationIdPosBased)
        		workstationIdFromPos = true;
        }
        if (workstationIdPosBased)
		{
		    log.info("workstation ID is POS-based, supplied <"+workstationId+"> will be used for POS 1 only");
		    initialisationIncomplete = true;
		}
		applicationSender = opiClientProperties.getProperty(serverId+"ApplicationSender", "MICROS");
		encoding = opiClientProperties.getProperty(serverId+"Encoding", "UTF-8");
		List<String> xmlFilters = new ArrayList<String>();
		for (Enumeration<?> propertyList=opiClientProperties.propertyNames(); propertyList.hasMoreElements(); )
		{
			String key = (String)propertyList.nextElement();
			// Every key starting with the prefix plus XMLFilter is collected, so several can be
			// given, for example XMLFilter1 and XMLFilter2.
			if (key.startsWith(serverId+"XMLFilter"))
			{
				String value = opiClientProperties.getProperty(key);
				xmlFilters.add(value);
				log.info(value+" will be stripped from outgoing XML");
			}
		}
		if (xmlFilters.size() > 0)
		{
			// Left null when no filter is given; the send callbacks then skip filtering.
			outgoingXMLFilter = new String[0];
			outgoingXMLFilter = xmlFilters.toArray(outgoingXMLFilter);
		}
		// Falls back to the unprefixed CommsLanguage key before the default.
		commsLanguage = opiClientProperties.getProperty(serverId+"CommsLanguage", opiClientProperties.getProperty("CommsLanguage", "en"));

		numericTransactionNumber = opiClientProperties.getBoolean(serverId+"NumericTransactionNumber", false);
		loginRequired = opiClientProperties.getBoolean(serverId+"Login", false);

		// A single Reconciliation key sets shift and day together and overrides
		// ShiftReconciliation and DayReconciliation.
		if (opiClientProperties.getProperty(serverId+"Reconciliation") != null)
		{
			/*
			 * Set both shift and day reconciliation from the single setting.
			 */
			shiftReconciliationRequired = opiClientProperties.getBoolean(serverId+"Reconciliation", true);
			dayReconciliationRequired = shiftReconciliationRequired;
		}
		else
		{
			shiftReconciliationRequired = opiClientProperties.getBoolean(serverId+"ShiftReconciliation", false);
			dayReconciliationRequired = opiClientProperties.getBoolean(serverId+"DayReconciliation", true);
		}
		externalReconciliation = opiClientProperties.getBoolean(serverId+"ExternalReconciliation", false);
		loyaltySupported = opiClientProperties.getBoolean(serverId+"LoyaltySupported", opiClientProperties.getBoolean(serverId+"Loyalty", false));
		splitPaymentSupported = opiClientProperties.getBoolean(serverId+"SplitPaymentSupported", true);

		/*
		 * Configure IFSF compliance setting.
		 */
		String compliance = opiClientProperties.getProperty(serverId+"IfsfCompliance", "IFSF");
		// Stored as 0 to 3 and passed to every session. An unknown value falls back to 0.
		if ("IFSF".equalsIgnoreCase(compliance)) {
			ifsfCompliance = OPIParser.IFSF;
		} else if ("Lucas".equalsIgnoreCase(compliance)) {
			ifsfCompliance = OPIParser.LUCAS;
		} else if ("StrictIFSF".equalsIgnoreCase(compliance)) {
			ifsfCompliance = OPIParser.STRICT_IFSF;
		} else if ("IFSFLite".equalsIgnoreCase(compliance)) {
			ifsfCompliance = OPIParser.IFSF_LITE;
		} else {
			log.error("unrecognised ifsf compliance setting - defaulting to Enhanced IFSF");
			ifsfCompliance = OPIParser.IFSF;
		}

		operatorPresent = opiClientProperties.getBoolean(serverId+"OperatorPresent", true);
		responseTimeout = opiClientProperties.getInteger(serverId+"ResponseTimeout", DEFAULT_FIXED_RESPONSE_TIMEOUT);

		/*
		 * Pick up device-response-based reset option.
		 */
		if (opiClientProperties.getBoolean(serverId+"ResetResponseTimeoutOnDeviceRequest", false))
		{
			// With ResetResponseTimeoutOnDeviceRequest, the rolling timeout defaults to the fixed
			// timeout instead of 0 (off).
			rollingResponseTimeout = opiClientProperties.getInteger(serverId+"RollingResponseTimeout", responseTimeout);
		}
		else
		{
			rollingResponseTimeout = opiClientProperties.getInteger(serverId+"RollingResponseTimeout", DEFAULT_ROLLING_RESPONSE_TIMEOUT);
		}

		/*
		 * Operator override can default ON if operator present and rolling timeout active.
		 */
		boolean defaultResponseTimeoutOperatorOverride = operatorPresent && rollingResponseTimeout > 0;
		// The override defaults on only with an operator present and a rolling timeout. It is
		// forced off below without an operator, even if configured.
		responseTimeoutOperatorOverride = opiClientProperties.getBoolean(serverId+"ResponseTimeoutOperatorOverride", defaultResponseTimeoutOperatorOverride);

		if (responseTimeoutOperatorOverride && !operatorPresent)
		{
			log.warn("cannot use ResponseTimeoutOperatorOverride if operator is not present");
			responseTimeoutOperatorOverride = false;
		}

		// A BusyRetryTime of 0 leaves busy retry off the session, and the count is then not
		// applied either.
		busyRetryTime = opiClientProperties.getInteger(serverId+"BusyRetryTime", 0);
		busyRetryCount = opiClientProperties.getInteger(serverId+"BusyRetryCount", 1);

		ticketReprintSupported = opiClientProperties.getBoolean(serverId+"TicketReprintSupported", false);
		maintenanceSupported = opiClientProperties.getBoolean(serverId+"MaintenanceSupported", false);
		// AbortRequestSupported is accepted as an alternative key.
		channel0AbortRequestSupported = opiClientProperties.getBoolean(serverId+"Channel0AbortRequestSupported",
				opiClientProperties.getBoolean(serverId+"AbortRequestSupported", false));
		// RepeatLastMessageSupported is accepted as an alternative key.
		messageRecoverySupported = opiClientProperties.getBoolean(serverId+"MessageRecoverySupported",
				opiClientProperties.getBoolean(serverId+"RepeatLastMessageSupported", false));
		operatorRecoverySupported = opiClientProperties.getBoolean(serverId+"OperatorRecoverySupported", true);
		simplifiedOperatorRecovery = opiClientProperties.getBoolean(serverId+"SimplifiedOperatorRecovery", true);
		recoveryTimeout = opiClientProperties.getInteger(serverId+"RecoveryTimeout", RECOVERY_TIMEOUT);
		showFailureMessage = opiClientProperties.getBoolean(serverId+"ShowFailureMessage", false);

		addMenuCancelButton = opiClientProperties.getBoolean(serverId+"AddMenuCancelButton", false);

		/*
		 * Configure optional product list restrictions.
		 */
		groupByProductCode = opiClientProperties.getBoolean(serverId+"GroupByProductCode", false);
		if (groupByProductCode)
			log.info("product list will be grouped by product code");
		maxSaleItems = opiClientProperties.getInteger(serverId+"MaxSaleItems", 0);
		if (maxSaleItems > 0) {
			log.info("product list will be limited to "+maxSaleItems+" items");
			// DefaultProductCode is read only when MaxSaleItems is positive. REGROUP mode
			// otherwise uses the built-in default.
			defaultProductCode = opiClientProperties.getProperty(serverId+"DefaultProductCode", DEFAULT_PRODUCT_CODE);
		}

		/*
		 * Configure permitted Sale/Refund mode.
		 */
		String combinedSaleRefundMode = opiClientProperties.getProperty(serverId+"CombinedSaleRefundMode", null);
		// Unset leaves ALLOW. An unrecognised value rejects mixed requests.
		if (combinedSaleRefundMode != null)
		{
			if ("allow".equalsIgnoreCase(combinedSaleRefundMode))
			{
				log.info("combined sale and refund allowed");
				this.combinedSaleRefundMode = ALLOW;
			}
			else if ("reject".equalsIgnoreCase(combinedSaleRefundMode))
			{
				this.combinedSaleRefundMode = REJECT;
				log.info("combined sale and refund not allowed");
			}
			else if ("regroup".equalsIgnoreCase(combinedSaleRefundMode))
			{
				this.combinedSaleRefundMode = REGROUP;
				log.info("combined sale and refund not allowed - dry items regrouped if necessary");
			}
			else
			{
				log.error("invalid CombinedSaleRefundMode settting - requests will be rejected");
				this.combinedSaleRefundMode = REJECT;
			}
		}

		/*
		 * Load product, item and keyword maps if specified.
		 */
		String productCodeMapFile = opiClientProperties.getProperty(serverId+"ProductCodeMapFile", null);
		if (productCodeMapFile != null)
		{
			EFTLink.checkExists(productCodeMapFile, 1);
			// Each map keeps file order, and the first matching line wins.
			productCodeMap = createMap(productCodeMapFile, EftCodeProductMapping.class);
		}

		String itemCodeMapFile = opiClientProperties.getProperty(serverId+"ItemCodeMapFile", null);
		if (itemCodeMapFile != null)
		{
			EFTLink.checkExists(itemCodeMapFile, 1);
			itemCodeMap = createMap(itemCodeMapFile, ItemIdProductMapping.class);
		}

		String keywordCodeMapFile = opiClientProperties.getProperty(serverId+"KeywordMapFile", null);
		if (keywordCodeMapFile != null)
		{
			EFTLink.checkExists(keywordCodeMapFile, 1);
			keywordMap = createMap(keywordCodeMapFile, KeywordProductMapping.class);
		}

		// A non-numeric value makes the BigDecimal constructor throw out of init.
		prevalidationAmount = new BigDecimal(opiClientProperties.getProperty(serverId+"PrevalidationAmount", "1.00"));

		/*
		 * Load any namespaces defined in .properties file.
		 */
		for (Enumeration<?> propertyList=opiClientProperties.propertyNames(); propertyList.hasMoreElements(); )
		{
			String property = (String)propertyList.nextElement();
			// Namespaces are stored as flat pairs: prefix, then URI. The plain Namespace key gives
			// a null prefix, and Namespace_ plus letters uses the letters as the prefix.
			if (property.equals(serverId+"Namespace"))
			{
				namespaces.add(null);
				namespaces.add(opiClientProperties.getProperty(property));
			}
			else if (property.matches(serverId+"Namespace_[a-zA-Z]+"))
			{
				namespaces.add(property.substring((serverId+"Namespace_").length()));
				namespaces.add(opiClientProperties.getProperty(property));
			}
		}

        /*
         * Device access server always required.
         */
		try
		{
			// The listener is always created. Unless PermanentDeviceProxy is set, it is started
			// only around interactive requests and channel 2 device requests.
			deviceAccessMessageServer = new OPIMessageServer(localIP, channel1, this);
			deviceAccessMessageServer.setCustomisationCallback(this);
			deviceAccessMessageServer.setEncoding(encoding);
			if (permanentDeviceProxy)
				deviceAccessMessageServer.start();
		}
		catch (Exception e)
		{
			// A failure here is only logged, and init continues.
			log.error("Failed to start device access server - "+e);
		}

		/*
		 * Configure and start monitor for channel 0 timeouts.
		 */
		try
		{
			channel0Monitor = new Channel0Monitor();
			channel0Monitor.init();
		}
		catch (Exception e)
		{
			log.error("Failed to start channel 0 monitor - "+e);
		}

		/*
		 * Configure channel 2.
		 */
		channel2Supported = opiClientProperties.getBoolean(serverId+"Channel2Supported", false);
		if (channel2Supported)
		{
			// Channel 2 defaults to the channel 0 port.
			channel2 = opiClientProperties.getInteger(serverId+"Channel2", channel0);
			channel2DeviceProxy = opiClientProperties.getBoolean(serverId+"Channel2DeviceProxy", true);
			channel2AbortRequestSupported = opiClientProperties.getBoolean(serverId+"Channel2AbortRequestSupported", false);
			channel2DeviceAccessHandler = new DeviceAccessHandler(serverIP, channel2, properties);
			channel2DeviceAccessHandler.setCustomisationCallback(this);
			// The channel 2 session opens here with the workstation ID as configured, before any
			// POS-based patching.
			channel2DeviceAccessHandler.startSession(null, workstationId, encoding, ifsfCompliance, namespaces);
			log.info("Channel 2 enabled using port "+channel2+
					(channel2DeviceProxy ? " with " : " without ")+"DeviceProxy");
		}
    }

    /**
     * Complete initialisation
     * <br>Executed when the first session is built if the following specified in init():
     * <ul>
     * <li>POS-based server IP
     * <li>POS-based workstation ID
     * </ul>
     * @return POS number
     */
    protected int completeInitialisation()
    {
    	// Stays -1 when the POS ID has no digits or too many to fit an int; both patches are then
    	// skipped. All non-digits are dropped before parsing. Example: "POS03" gives 3.
    	int posNumber = -1;
    	String posID = host.getSession().getWorkstationID();
    	try
    	{
    		/*
    		 * Extract digits only (works with any leading characters).
    		 */
    		posNumber = Integer.parseInt(posID.replaceAll("\\D", ""));
    	}
    	catch (Exception e)
    	{/* Trap all exceptions */}

    	if (posNumber == -1)
    	{
    		log.error("unable to extract valid pos number from PosID <"+posID+">");
    	}
    	else
    	{
    		/*
    		 * Adjust server IP (if necessary).
    		 */
			if (serverIPPosBased)
			{
				// POS 1 uses the configured address unchanged.
				if (posNumber == 1)
				{
					log.info("this is POS 1, no patching of server IP required - "+serverIP);
				}
				else
				{
					try
					{
						/*
						 * Get IP addres node.
						 */
						int ipPos1 = Integer.parseInt(serverIP.substring(serverIP.lastIndexOf(".")+1));

						/*
						 * Offset from the POS 1 address.
						 */
						int ipThisPos = (ipPos1 - 1) + posNumber;

						serverIP = serverIP.substring(0, serverIP.lastIndexOf(".")+1)+ipThisPos;
						log.info("pos-based server IP set to "+serverIP);
					}
					catch (Exception e)
					{
						log.error("unable to patch server IP <"+serverIP+"> for pos number "+posNumber+" - "+e);
					}
				}
			}

			/*
    		 * Adjust workstation ID (if necessary).
    		 */
			if (workstationIdPosBased)
			{
				if (posNumber == 1)
				{
					log.info("this is POS 1, no patching of workstation ID required - "+workstationId);
				}
				else
				{
					try
					{
						/*
						 * Pick up workstation ID trailing digits (if any).
						 */
						int digits = 0;
						// Only trailing digits are counted; digits inside the prefix are left
						// alone. Example: "WS009" gives prefix "WS" and 3 digits.
						for (int i=workstationId.length()-1; i>=0 && Character.isDigit(workstationId.charAt(i)); i--)
							digits++;

						String workstationPrefix;
						// An all-digit ID has an empty prefix and is offset as a whole number.
						if (digits == workstationId.length())
						{
							workstationPrefix = "";
							log.debug("workstation id is numeric, "+digits+" digits");
						}
						else
						{
							workstationPrefix = workstationId.substring(0, workstationId.length()-digits);
							log.debug("workstation id has prefix <"+workstationPrefix+"> with "+digits+" trailing digits");

						}

						/*
						 * Build zero padded formatter to ensure same number of digits in output as
						 * original POS1 workstation ID value.
						 */
						DecimalFormat zeropad = new DecimalFormat(zeros(digits));

						/*
						 * Get workstation number for POS 1.
						 */
						int workstationNumberPos1 = Integer.parseInt(workstationId.substring(workstationPrefix.length()));

						/*
						 * Offset from the POS 1 workstation number.
						 */
						workstationId = workstationPrefix+zeropad.format(workstationNumberPos1 + (posNumber - 1));
						// The zero pattern sets a minimum width, so the digit count is kept unless
						// the number grows. Example: "WS009" for POS 4 becomes "WS012", and "WS99"
						// for POS 3 becomes "WS101". An ID with no trailing digits fails to parse,
						// is logged, and is kept as it was.
						log.info("pos-based workstation ID set to "+workstationId);
					}
					catch (Exception e)
					{
						log.error("unable to patch workstation ID <"+workstationId+"> for pos number "+posNumber+" - "+e);
					}
				}
			}
    	}

    	// Cleared even when the POS number or a patch failed, so patching is attempted only once
    	// per instance.
    	initialisationIncomplete = false;

    	return posNumber;
    }

    /**
     * Helper to return string of zeros.
     * @param length			Length
     * @return string
     */
    protected String zeros(int length)
    {
    	// Builds a DecimalFormat pattern: zeros(3) is "000", which prints 7 as "007".
    	byte[] buff = new byte[length];
    	for (int i=0; i<length; i++)
    		buff[i] = '0';
    	return new String(buff);
    }

    /**
     * Create map for EFT mapping.
     * <br>The map file is loaded from the <code>INSTANCE_ROOT</code> directory, or from the
     * classpath if not found there.
     * @param filename				Map name
     * @param mappingType				Mapping type
     * @return product map
     */
    private List<AbstractProductMapping> createMap(String filename, Class<?> mappingType)
    {
        List<AbstractProductMapping> result = new ArrayList<AbstractProductMapping>();
    	String logText = filename+" mapping:";

    	// Stays empty when the file is found neither under INSTANCE_ROOT nor on the classpath,
    	// giving an empty map.
    	String[] lines = new String[0];
    	int lineCount = 0;

    	try
    	{
    		/*
    		 * Try to load from reserved location.
    		 */
    		File mapFile = new File(EFTLink.INSTANCE_ROOT(), filename);
    		if (mapFile.exists())
    		{
    			log.debug("loading mapping file "+mapFile.getName());
    			// Splitting on either CR or LF turns CRLF endings into extra empty lines, which
    			// the blank-line check skips.
    			lines = EFTLink.readTextFile(mapFile).split("[\n\r]");
    		}
    		else
    		{
    			URL url = this.getClass().getResource("/"+filename);
    			if (url != null)
    			{
    				log.debug("loading mapping file "+url.getPath());
    				lines = EFTLink.readTextFile(url).split("[\n\r]");
    			}
    			else
    			{
    				log.debug("map file error "+filename+" not found on disk or in classpath");
    			}
    		}

    		/*
    		 * Start reading from line 0.
    		 */
    		for (lineCount=0; lineCount<lines.length; lineCount++)
    		{
    			if (lines[lineCount].trim().length() > 0 && !lines[lineCount].trim().startsWith("#"))
    			{
    				try
    				{
    					// The line format is key,eftCode[,unitMeasure[,taxCode]]. An empty field
    					// leaves that value unchanged on mapped items. A line without a second
    					// field throws and is skipped with an error, and the rest of the file
    					// still loads.
    					String[] args = lines[lineCount].split(",");

    					// Create instance of target class
    					AbstractProductMapping mapping = (AbstractProductMapping)mappingType.newInstance();

    					// Store key for item matching
    					mapping.storeKey(args[0].trim());
						logText+="\n  "+args[0].trim()+":";

						// Set eft code to be applied if key matches
						if (!args[1].trim().equals(""))
						{
							mapping.eftCode = args[1].trim();
							logText+=" EftCode "+mapping.eftCode;
						}

						// Set unit measure to be applied if key matches
						if (args.length > 2 && !args[2].trim().equals(""))
						{
							mapping.unitMeasure = EPSUnitMeasure.lookup(args[2].trim());
							logText+=" UnitMeasure "+mapping.unitMeasure;
						}

						// Set tax code to be applied if key matches
						if (args.length > 3 && !args[3].trim().equals(""))
						{
							// Only the first character of the tax code field is used.
							mapping.taxCode = new EPSTaxCode(args[3].trim().charAt(0));
							logText+=" TaxCode "+mapping.taxCode;
						}

    					result.add(mapping);
    				}
    				catch (Exception e)
    				{
    		    		log.error("invalid line <"+lines[lineCount]+"> in eft code map file - ", e);
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		/*
    		 * Report error.
    		 */
    		log.error("invalid map file, failed on line "+lineCount+" of <"+filename+"> -"+e);
    	}

    	log.info(logText);

    	return result;
    }

    /**
     * Get client identifier.
     * @return identifier
     */
    @Override
	public String getId()
    {
    	return "OPI Client v"+EFTLink.BUILD_VERSION+" ("+serverId+")";
    }

    /**
     * Shutdown.
     */
    @Override
    public void shutdown()
    {
        log.info("shutdown");
        deviceAccessMessageServer.stop();
        channel0Monitor.terminate();
    }

    /**
     * Abort currently executing authorise or device session.
     */
    @Override
    public void abort()
    {
    	// While a card request is outstanding, only channel 0 abort is considered. Otherwise an
    	// active channel 2 session is aborted.
    	if (abortEnabled)
    	{
    		if (channel0AbortRequestSupported && activeSession != null)
    		{
    			log.info("Aborting active card session");
    			abortAuthorisation();
    		}
    		else
    		{
    			log.info("cannot abort");
    		}
    	}
    	else if (channel2DeviceAccessHandler != null && channel2DeviceAccessHandler.isActive())
    	{
    		log.info("Aborting active device session");
    		// Without channel 2 abort support, the session closes at once. With it, the first
    		// abort sends an abort request, and a later abort, once that session is marked
    		// aborted, closes it.
    		if (!channel2AbortRequestSupported || channel2DeviceAccessHandler.getActiveDeviceInputSession().isAborted())
    		{
    			/*
    			 * Abort request not supported, or
    			 * session has already been aborted, so close everything down.
    			 */
    			channel2DeviceAccessHandler.endSession();
    		}
    		else
    		{
    			/*
    			 * Send abort for the active device input session.
    			 */
    			channel2DeviceAccessHandler.getActiveDeviceInputSession().abort();
    		}
    	}
    	else
    	{
    		log.info("abort not allowed in current state");
    	}
    }

    /**
     * Abort active channel 0 request.
     */
    public void abortAuthorisation()
    {
    	channel0Monitor.abortRequest();
    }

    /**
     * Logon to host.
     * @param posID			Point of sale id
     * @param operatorID		Operator id
     * @return success
     */
    @Override
    public EPSResult logon(String posID, String operatorID)
    {
        return logon(posID, null, operatorID);
    }

    /**
     * Logon to host.
     * @param posID			Point of sale id
     * @param storeID		Ignored
     * @param operatorID		Operator id
     * @return success
     */
    @Override
    public EPSResult logon(String posID, String storeID, String operatorID)
    {
        log.info("logon");

        // Each logon replaces the workstation ID with the POS ID when none was configured.
        if (workstationIdFromPos)
        {
        	log.info("picking up POS ID "+posID+" as workstation ID");
        	workstationId = posID;
        }

        operatorId = operatorID;

        if (loginRequired)
        {
        	// Send login request
        	return sendServiceRequest(OPIServiceSession.LOGIN);
        }

        return new EPSResult(true);
    }

    /**
     * Logoff from host.
     * @return success
     */
    @Override
    public EPSResult logoff()
    {
        log.info("logoff");

        if (loginRequired)
        {
          // Send logoff request
          return sendServiceRequest(OPIServiceSession.LOGOFF);
        }

        return new EPSResult(true);
    }

 /**
     * Handle reconciliation externally.
     * <p>
     * The batch file is launched asynchronously and a successful result returned.
     * <p>
     * @param reconciliationType			1 = Dayend
     * @return result
     */
    private EPSResult externalReconciliation(int reconciliationType)
    {
    	try
    	{
    		// Any type other than 1 runs shiftend.bat.
    		String file = reconciliationType == EPSCore.DAY_END ? "dayend.bat" : "shiftend.bat";
    		String batchFile = new File(EFTLink.INSTANCE_ROOT(), file).getCanonicalPath();
    		String executable ="cmd /C "+batchFile;
    		log.info("external reconciliation: "+executable);
    		// Started through cmd /C and not waited for, so success means only that the process
    		// started.
    		Runtime.getRuntime().exec(new String[]{"cmd", "/C", batchFile});
    		return new EPSResult(true);
    	}
    	catch (Exception e)
    	{
    		log.error("failed to run external dayend - "+e);
    		return new EPSResult(false);
    	}
    }

    /**
     * Reconciliation request.
     * @param reconciliationType		<code>0</code> = Shift, <code>1</code> = Day
     * @return success
     */
    @Override
    public EPSResult reconciliation(int reconciliationType)
    {
    	// Type 0 is shift and 1 is day. A disabled or other type returns success without sending
    	// anything.
    	if ((shiftReconciliationRequired && reconciliationType == EPSCore.SHIFT_END) ||
    		(dayReconciliationRequired && reconciliationType == EPSCore.DAY_END))
    	{
    		log.info("reconciliation "+reconciliationType);

    		if (externalReconciliation)
    		{
    			return externalReconciliation(reconciliationType);
    		}
    		else
    		{
    			// Send reconciliation request
        		if (reconciliationType == EPSCore.SHIFT_END)
        			return sendServiceRequest(OPIServiceSession.RECONCILIATION_WITHOUT_CLOSURE);
        		return sendServiceRequest(OPIServiceSession.RECONCILIATION_WITH_CLOSURE);
    		}
    	}

    	log.info("reconciliation not enabled");

		return new EPSResult(true);
    }

    /**
     * Start maintenance mode.
     */
    @Override
    public void maintenance()
    {
        // Send maintenance request
    	if (maintenanceSupported)
    	{
    		// Saved for validateRequestXML(), which sets it as RequestSubType on the type 5
    		// request.
    		maintenancePreselection = host.getSession().getRequestSubType();
    		sendServiceRequest(OPIServiceSession.ADMINISTRATION);
    	}
    	else
    	{
    		log.info("maintenance not supported");
    	}
    }

    /**
     * Example maintenance menu.
     */
    public void maintenanceExample()
    {
    	DeviceRequest menu = new DeviceRequest(DeviceRequest.DISPLAY_MENU);
    	menu.setText("EftLink "+EFTLink.VERSION+"\n"+getId());
    	menu.setLabels(new String[] { "TXT_PED_TEST", "TXT_HOST_TEST", "TXT_PRINTER_TEST", "TXT_RECONCILIATION_TEST", "TXT_CANCEL" });
    	menu.setTimeout(30);

    	int selection = -1;
    	while (selection != 0)
    	{
            selection = host.deviceAccess(menu).getOperatorInputInt();
            // Options 1 to 4 send service type 7. Any other answer, including the fifth label,
            // ends the menu.
            switch (selection)
            {
            	case 1:
            		sendServiceRequest(OPIServiceSession.DIAGNOSIS);
            		break;

            	case 2:
            		sendServiceRequest(OPIServiceSession.DIAGNOSIS);
            		break;

            	case 3:
            		sendServiceRequest(OPIServiceSession.DIAGNOSIS);
            		break;

            	case 4:
            		sendServiceRequest(OPIServiceSession.DIAGNOSIS);
            		break;

            	default:
            		selection = 0;
            		break;
            }
    	}
    }

    /**
     * Notify client application when a POS transaction is in progress.
     * <br>Logged only.
     * @param transactionInProgress			Transaction in progress
     */
    @Override
    public void posTransactionInProgress(boolean transactionInProgress) {
        log.info("posTransactionInProgress "+transactionInProgress);
    }

    /**
     * Notify client application when a POS transaction is in progress.
     * <br>Logged only.
     * @param transactionNumber			Transaction number
     */
    @Override
    public void posTransactionInProgress(long transactionNumber) {
        log.info("posTransactionInProgress - transaction number "+transactionNumber);
    }

    /**
     * Authorise card request.
     * @param request			EPS request
     * @return result
     */
    @Override
    public EPSResult authorise(EPSRequest request)
    {
    	log.info("OPIClient authorise: "+request);

    	// Per-request state is cleared first. customiseEPSRequest() and device events fill it in
    	// again.
    	originalRequest = null;
    	eventCardData = null;
    	result = new EPSResult(false);

    	if (customiseEPSRequest(request))
    	{
    		// Use cached terminal ID if none supplied for the original transaction
    		if (request.getOriginalTransaction() != null && request.getOriginalTransaction().getTerminalID() == null &&
    			lastUsedTerminalId != null)
    		{
    			// An original transaction without a terminal ID reuses the TID from the last
    			// result that had one.
    			log.info("TerminalID not set - using cached value");
    			request.getOriginalTransaction().setTerminalID(lastUsedTerminalId);
    		}

    		if (numericTransactionNumber)
    			request.setTransactionNumber(request.getTransactionNumber());

    		result = sendCardRequest(request);

    		// Return card as loyalty card if loyalty swipe was converted to ordinary swipe
    		if (originalRequest != null && request.getAction() == EPSRequest.CARD_SWIPE && originalRequest.getAction() == EPSRequest.LOYALTY_SWIPE)
    		{
    			// Action 10 was sent as 9 because loyalty is not supported, so its card is
    			// returned as the loyalty card.
    			result.setLoyaltyCard(result.getCard());
    			result.setCard(null);
    		}

    		if (eventCardData != null && result.getCard() == null)
    		{
    			log.debug("appending event card data");
    			// A card from a CardInserted event fills in only when the result has none.
    			result.setCard(eventCardData);
    		}
    	}
    	else
    	{
    		log.debug("request aborted");
    	}

    	// Updated from any result carrying a TID, successful or not.
    	if (result.getTerminalID() != null)
    		lastUsedTerminalId = result.getTerminalID();

    	// Runs even when the request was rejected locally.
    	result = customiseEPSResult(result, request);
    	return result;
    }

    /**
     * Get abort capability.
     * @return <CODE>false</CODE> as reversal not supported
     */
    @Override
    public boolean getCapReversal() {
    	return false;
    }

    /**
     * Get manual PAN capability.
     * @return <CODE>true</CODE> as manual PAN supported
     */
    @Override
    public boolean getCapManualPAN() {
    	return true;
    }

    /**
     * Get cancellation capability.
     * @return <CODE>true</CODE> as cancellation supported
     */
    @Override
    public boolean getCapCancellation() {
    	return true;
    }

	/**
	 * Perform device request via channel 2.
	 * @param request			Device request
	 * @return result
	 */
    @Override
    public DeviceResponse deviceAccess(DeviceRequest request)
    {
    	DeviceResponse response = new DeviceResponse(false);
        if (channel2DeviceAccessHandler != null)
        {
        	if (customiseDeviceRequest(request))
        	{
        		// Events go straight to the channel 2 handler. For other requests the device proxy
        		// listener runs around the call when Channel2DeviceProxy is set and the listener
        		// is not permanent.
        		if (request instanceof DeviceEvent)
        		{
                    response = channel2DeviceAccessHandler.deviceEvent((DeviceEvent)request);
        		}
        		else
        		{
        			if (channel2DeviceProxy && !permanentDeviceProxy)
    					deviceAccessMessageServer.start();
                	response = channel2DeviceAccessHandler.deviceAccess(request);
					if (channel2DeviceProxy && !permanentDeviceProxy)
						deviceAccessMessageServer.stop();
        		}

        		customiseDeviceResponse(response, request);
        	}
        	else
        	{
	        	log.info("device request invalid");
        	}
        }
        else
        {
            log.error("channel 2 not supported");
        }

        return response;
    }

    /**
     * Map using specified {@link AbstractProductMapping}.
     * @param product		Product
     * @param mapping		Product mapping
     * @param context		Context
     * @return mapped product
     */
    private MappedEPSProduct mapProduct(EPSProduct product, AbstractProductMapping mapping, String context)
    {
		/*
		 * String used to track fixes applied
		 */
		String logText = context + " mapping:";

	    // Start with clean copy of original item so unmodified values persist
		MappedEPSProduct mappedProduct = new MappedEPSProduct(product);

	    // Modify item as instructed in map entry - Eft Code
		if (mapping.eftCode != null)
		{
			// Only fields set in the mapping line change. The rest keep the original product's
			// values.
			logText+=" EftCode "+mapping.eftCode;
			mappedProduct.setEftCode(mapping.eftCode);
		}

		// Modify item as instructed in map entry - Tax Code
		if (mapping.taxCode != null)
		{
			logText+=" TaxCode "+mapping.taxCode;
			mappedProduct.setTaxCode(mapping.taxCode);
		}

		// Modify item as instructed in map entry - Unit Measure
		if (mapping.unitMeasure != null)
		{
			logText+=" UnitMeasure "+mapping.unitMeasure;
			mappedProduct.setUnitMeasure(mapping.unitMeasure);
		}

		// Return mapped item
		if (mappedProduct.isFuel())
			logText += " (fuel)";
		log.info(logText);
		return mappedProduct;
    }



    /********************************************
     *												*
     * Interface to device proxy message server.	*
     *												*
     ********************************************/

    /**
     * OPI Server connection callback.
     *
     * @param clientSocket			Client socket
     */
    @Override
    public void connected(Socket clientSocket) {
        // NOT USED
    }

    /**
     * OPI Server disconnection callback.
     *
     * @param clientSocket			Client socket
     */
	@Override
    public void disconnected(Socket clientSocket) {
        // NOT USED
    }

    /**
     * OPI Server message received callback.
     *
     * @param session			messaging session
     */
    @Override
    public void messageReceived(OPISession session)
    {
    	sessionCreated(session);
    	session.setIfsfCompliance(ifsfCompliance);

    	if (session instanceof OPIDeviceSession)
    	{
			OPIDeviceSession deviceSession = (OPIDeviceSession)session;
	    	// Action 50 marks a device event. Everything else is a device request.
	    	if (deviceSession.getDeviceRequest().getAction() == DeviceRequest.EVENT)
	    		processDeviceEvent(deviceSession);
	    	else
	    		processDeviceRequest(deviceSession);
    	}
    	else
    	{
    		log.error("unexpected message type "+session.getClass().getName()+" received");
    	}
    	sessionCompleted(session);
    }

    /**
     * Process device request.
     */
    private void processDeviceRequest(OPIDeviceSession deviceSession)
    {
    	DeviceRequest deviceRequest = deviceSession.getDeviceRequest();

    	// Log device request
        log.info("device request session #"+deviceSession.hashCode()+": "+deviceRequest);

		// Record active session
        if (activeDeviceSession != null)
        	log.warn("device request session #"+activeDeviceSession.hashCode()+" superseded");
		// A newer device request replaces an older one still running. Only the newest resumes the
		// channel 0 timeout at the end.
		activeDeviceSession = deviceSession;

		// Suspend channel 0 timeout while the device request is handled
		channel0Monitor.suspendTimeout();

		boolean result = false;
		try
		{
			try
	    	{
				// The print target goes to processPrintRequest(). Actions 1 to 6 are display
				// requests.
				if (deviceRequest.getTarget() == DeviceRequest.PRINTER)
				{
					deviceSession.setSuccessful(processPrintRequest(deviceSession, activeSession));
				}
				else if (deviceRequest.getAction() == DeviceRequest.DISPLAY ||
						 deviceRequest.getAction() == DeviceRequest.DISPLAY_ACKNOWLEDGE ||
						 deviceRequest.getAction() == DeviceRequest.DISPLAY_YES_NO ||
						 deviceRequest.getAction() == DeviceRequest.DISPLAY_KEYPAD ||
						 deviceRequest.getAction() == DeviceRequest.DISPLAY_KEYBOARD ||
						 deviceRequest.getAction() == DeviceRequest.DISPLAY_MENU)
				{
			    	// Only action 1 text is kept, for re-display when the operator chooses to keep
			    	// waiting after a timeout. Any other display action clears it.
			    	if (deviceRequest.getAction() == DeviceRequest.DISPLAY)
			    		lastProgressMessage = deviceRequest.getTextAsString();
			    	else
			    		lastProgressMessage = null;

					deviceSession.setSuccessful(processDisplayRequest(deviceSession, activeSession));
				}
				else if (deviceRequest.getAction() == DeviceRequest.READ_CARD &&
						activeSession instanceof OPICardServiceSession &&
						((OPICardServiceSession)activeSession).getRequest().getCard() != null)
				{
					/*
					 * Return card details from the active card request instead of asking the host.
					 */
					EPSRequest cardServiceRequest = ((OPICardServiceSession)activeSession).getRequest();
					// Answered from the card already on the active card request instead of
					// prompting the host. With server ID localaccounts, the PAN is also returned
					// as operator input.
					deviceSession.getDeviceResponse().setCard(cardServiceRequest.getCard());
	        		if ("localaccounts".equalsIgnoreCase(serverId))
	        			deviceSession.getDeviceResponse().setOperatorInput(cardServiceRequest.getCard().getPan());
	        		deviceSession.setSuccessful(true);
				}
				else
				{
	    			deviceSession.setDeviceResponse(host.deviceAccess(deviceSession.getDeviceRequest()));
				}

				// Read only after the branch completes, so an exception leaves it false.
				result = deviceSession.isSuccessful();
				log.info("device access result: "+deviceSession.getDeviceResponse());
	    	}
	    	catch (Exception e)
	    	{
	    		log.error("untrapped exception in device session #"+deviceSession.hashCode(), e);
	    	}

			/*
			 * Guarantee something is sent back to POS controller
			 */
	    	deviceSession.setSuccessful(result);
	    	// A response is always built and sent, marked failed if anything above threw, so the
	    	// server is not left waiting.
	    	deviceSession.setIfsfCompliance(ifsfCompliance);
	    	deviceSession.buildXMLResponse();
			deviceSession.sendResponse();

			// Clean up
			sessionCompleted(deviceSession);
		}
		catch (Exception e)
		{
			log.error("untrapped exception in device  session #"+deviceSession.hashCode(), e);
		}

		// Clear active session
		if (deviceSession == activeDeviceSession)
		{
			// Only the session that is still the active one clears it and resumes the timeout. A
			// superseded one leaves both to its successor.
			activeDeviceSession = null;

			// Resume responsiveness timeout once user request performed
			channel0Monitor.resumeTimeout();
		}
		else
		{
			log.debug(" session #"+deviceSession.hashCode()+" superseded by #"+(activeDeviceSession != null ? String.valueOf(activeDeviceSession.hashCode()) : "none")+" - leaving channel 0 timeout as is");
		}
    }

    /**
     * Process device event.
     */
    private void processDeviceEvent(OPIDeviceSession deviceEventSession)
    {
    	try
    	{
			deviceEventSession.setSuccessful(processDeviceEvent(deviceEventSession, activeSession));
			deviceEventSession.buildXMLResponse();
	    	deviceEventSession.sendResponse();
    		sessionCompleted(deviceEventSession);
    	}
    	catch (Exception e)
    	{
    		log.error("untrapped exception in device event session", e);
    	}
    }

    /********************************************
     *												*
     * Interface to activity monitor.				*
     *												*
     ********************************************/

    /**
     * Activity monitor to handle timeouts on channel 0 comms.
     */
    private class Channel0Monitor implements Runnable
    {
        /**
         * Monitor thread.
         */
        private Thread channel0MonitorThread;

        /**
         * Termination flag.
         */
        private boolean terminated = false;

        /**
         * Flag to indicate timed-out session has been aborted.
         */
        private boolean aborted = false;

        /**
         * Currently active session.
         */
        private OPISession session = null;

        /**
         * Active timeout.
         */
        private int timeout = 0;

        /**
         * Store original active timeout.
         */
        private int originalTimeout = 0;

        /**
         * Suspended timeout.
         */
        private int suspendedTimeout = 0;

        /**
         * Activity counter (used to detect activity while waiting for operator continuation)
         */
        private int activityCounter = 0;

        /**
         * Initialisation, creates monitor thread.
         */
        private void init()
        {
        	// One monitor thread per client, running until shutdown().
        	channel0MonitorThread = new Thread(this, "OPIClient Channel0Monitor["+hashCode()+"]");
        	channel0MonitorThread.start();
        }

        /**
         * Start monitoring.
         */
        private void start(OPISession session, int timeout)
        {
        	// Every state change bumps activityCounter, so a pending operator prompt on the
        	// monitor thread can tell it was overtaken.
        	activityCounter++;
        	this.session = session;
        	aborted = false;
        	// The session is handed the monitor thread. Interrupting that thread while this
        	// session is set is how its channel 0 device request gets processed.
        	session.setChannel0Monitor(channel0MonitorThread);
        	this.timeout = timeout;
        	originalTimeout = timeout;
        	// Clears any suspension left from an earlier session.
        	suspendedTimeout = 0;
        	if (timeout > 0)
        		log.info("channel 0 monitor enabled, timeout "+timeout+"s");
        	else
        		log.info("channel 0 monitor enabled, timeout disabled");
        }

        /**
         * Stop monitoring.
         */
        private void stop()
        {
        	activityCounter++;
        	session = null;
        	log.info("channel 0 monitor disabled");
        }

        /**
         * Terminate monitor.
         */
        private void terminate()
        {
        	activityCounter++;
        	// The flag is set before the interrupt so the catch block sees it and the loop ends.
        	terminated = true;
        	channel0MonitorThread.interrupt();
        }

        /**
         * Abort request (channel 0).
         * Aborts the active channel 0 session, once only.
         */
        private void abortRequest()
        {
        	activityCounter++;
        	// Sends at most one abort per session, because aborted is reset only by start().
        	if (!aborted && session != null && !session.isAborted())
        	{
	    		// Send abort
	    		session.abort();
	        	aborted = true;
        	}
        }

        /**
         * Setter for timeout.
         * <br>Set <code>timeout = 0</code> to disable.
         * @param timeout			New timeout, in seconds.
         */
        private void setTimeout(int timeout)
        {
        	activityCounter++;
        	int previousTimeout = this.timeout;
        	if (timeout > 0)
        		log.info("channel 0 timeout set/reset/resumed - "+timeout+"s");
        	else
        		log.info("channel 0 timeout disabled/suspended at "+previousTimeout+"s");
        	this.timeout = timeout;
        }

        /**
         * Check type of current session.
         * @return flag
         */
        private boolean sessionIsInteractive()
        {
        	// Only foreground card service sessions count as interactive. Service sessions and
        	// background card sessions do not.
        	return session != null && session instanceof OPICardServiceSession && !session.isBackground();
        }

        /**
         * Check whether timeout is rolling.
         * @return flag
         */
        private boolean timeoutIsRolling()
        {
        	return sessionIsInteractive() && rollingResponseTimeout != 0;
        }

        /**
         * Suspend current timeout but save for later resume.
         */
        private void suspendTimeout()
        {
        	activityCounter++;
        	// Rolling timeout: the full original value is saved, so resume starts a fresh window.
        	// Example: a 30s rolling timeout with 10s left resumes at 30s. Fixed timeout: what is
        	// left is saved, so resume continues the same budget. Example: 90s with 30s elapsed
        	// suspends and resumes at 60s.
        	if (timeoutIsRolling())
        	{
        		/*
        		 * For interactive sessions with a rolling timeout, suspend and save the
        		 * original timeout so it is fully reset on resume.
        		 */
        		suspendedTimeout = originalTimeout;
        		setTimeout(0);
        	}
        	else if (timeout > 0)
	        {
        		/*
        		 * Suspend and save active timeout.
        		 */
	        	suspendedTimeout = timeout;
	        	setTimeout(0);
	        }
        	else if (suspendedTimeout > 0)
	        {
	        	// Suspend and resume do not nest. A second suspend keeps the first saved value.
	        	log.warn("timeout already suspended at "+suspendedTimeout+"s");
	        }
	        else
	        {
	        	// The timeout is already 0, expired or disabled, and nothing is saved, so the
	        	// matching resume does nothing.
	        	log.warn("cannot suspend channel 0 timeout - already elapsed");
	        }
        }

        /**
         * Resume previously suspended timeout.
         */
        private void resumeTimeout()
        {
        	activityCounter++;
	        // Only a value saved by suspendTimeout() is resumed. It is cleared afterwards, so a
	        // second resume does nothing.
	        if (suspendedTimeout > 0)
	        {
	        	setTimeout(suspendedTimeout);
	        	suspendedTimeout = 0;
	        }
	        else
	        {
	        	log.warn("cannot resume channel 0 timeout - not currently suspended");
	        }
        }

        /**
         * Monitor thread.
         */
        @Override
        public void run()
        {
        	// The outer loop restarts the one-second tick after every interrupt. It ends only when
        	// terminate() has set the flag before interrupting.
        	while (terminated == false)
        	{
        		// Clear interrupted status
        		Thread.interrupted();
        		log.debug("waiting for timeout/interrupt");

				/*
				 * Thread monitoring duration of active session.
				 */
				try
				{
					while (true)
					{
						// Responsiveness timeout
						Thread.sleep(1000);

			            if (session != null)
			            {
			            	// The timeout counts down once per second while a session is set. Zero
			            	// or a negative value means no countdown, so the expiry handling below
			            	// runs only on the tick that takes it from 1 to 0. Example: a 90s
			            	// timeout expires on about the 90th tick.
			            	if (timeout > 0 && --timeout == 0)
			            	{
			            		/*
			            		 * No response within timeout seconds.
			            		 */
			            		if (sessionIsInteractive() && !aborted && responseTimeoutOperatorOverride)
			            		{
			            			/*
				            		 * Ask operator whether to continue waiting.
				            		 */
			            			int activityCounterCheck = activityCounter;
				            		// The operator prompt blocks this thread, so no ticks happen
				            		// meanwhile. activityCounter was captured just before it, so a
				            		// start, stop, abort or timeout change made elsewhere during
				            		// the prompt can be detected.
				            		int selection = host.getOperatorConfirmation("TXT_INACTIVITY_TIMEOUT_CONTINUE_YES_NO");

				            		if (activityCounter != activityCounterCheck)
				            		{
				            			/*
				            			 * Other activity occurred while waiting for the operator.
					            		 * No further action.
					            		 */
				            			log.warn("continuation request superseded, no further action taken at this time");
				            			// -1 keeps the expiry block below from firing. Because it
				            			// is negative, it also stops the countdown until start()
				            			// or setTimeout() gives a new value. A timeout set by the
				            			// other activity is left alone.
				            			if (timeout == 0)
				            				timeout = -1;
				            		}
				            		else
				            		{
					                	// 1 means keep waiting: the countdown restarts from the
					                	// value given to start(), not from any suspended value. 2
					                	// and any other answer leave the timeout at 0, so the
					                	// abort or termination below follows.
					                	if (selection == 1)
					            		{
					            			/*
					            			 * Reset active timeout and re-display the message.
					            			 */
					            			timeout = originalTimeout;
					                		log.info("channel 0 timeout set/reset/resumed - "+timeout+"s");
					            			if (lastProgressMessage != null)
				        		                host.display(lastProgressMessage);
					            			else
					            				host.display("TXT_BACKGROUND_MESSAGE");
					            		}
					                	else if (selection == 2)
					                	{
					                		/*
					            			 * No reset to active timeout so close down, displaying background message.
					            			 */
					                		host.display("TXT_BACKGROUND_MESSAGE");
					                	}
			            				else
			            				{
			            					log.warn("continuation request failed");
			            				}
			            			}
			            		}

			            		if (timeout == 0)
			            		{
            						// The first expiry sends an abort when the server supports
            						// one. aborted is then set, so the next expiry terminates the
            						// session instead of aborting twice.
            						if (channel0AbortRequestSupported && !aborted && !session.isAborted())
            						{
            		            		/*
            		            		 * Allow a further 5 seconds for ABORT to be acted upon.
            		            		 */
            							log.info("channel 0 pre-timeout - sending abort");
            							// Gives the server five more seconds to act on the abort
            							// before the next expiry.
            							setTimeout(5);
    		    		        		// This calls OPIClient.abort(). It reaches abortRequest()
    		    		        		// only while abortEnabled is set, which is during a card
    		    		        		// request, and only when channel 0 abort is supported.
    		    		        		// Otherwise it logs or acts on channel 2. The flag below
    		    		        		// is set either way, so the next expiry terminates the
    		    		        		// session.
    		    		        		abort();
    		    		        		aborted = true;
            						}
            						else
            						{
            							log.info("channel 0 timeout - terminating session");
            							session.terminate();
            						}
			            		}
			            	}
			            }
					}
				}
				catch (InterruptedException e)
				{
					if (terminated)
					{
						log.debug("monitor terminated");
					}
					else
					{
						log.debug("interrupted");
						if (session != null)
						{
							// start() gives the session this thread. An interrupt that is not a
							// termination, arriving while a session is set, is handled by
							// processing that session's channel 0 device request here, on the
							// monitor thread.
							processDeviceRequest(session.getChannel0DeviceRequest());
						}
						else
						{
							log.debug("no active session");
						}
					}
				}
           	}
        }
    }

    /********************************************
     *												*
     * Interface to OPI session handler.			*
     *												*
     ********************************************/

    /**
     * Setup session.
     * @param session				OPI session.
     */
    private void setupSession(OPISession session)
    {
        session.setApplicationSender(applicationSender);
        session.setOperatorID(operatorId);
        session.setEncoding(encoding);
        session.setCommsLanguage(commsLanguage);
		session.setIfsfCompliance(ifsfCompliance);
        session.setCustomisationCallback(this);
        if (busyRetryTime > 0)
        {
	        session.setBusyRetryTime(busyRetryTime);
	        session.setBusyRetryCount(busyRetryCount);
        }

        /*
         * Add any namespaces set up from .properties file.
         */
        for (int i=0; i<namespaces.size(); i+=2)
        {
        	// namespaces holds prefix and URI pairs, so it always has an even size.
        	session.addNamespace(namespaces.get(i), namespaces.get(i+1));
        }

        /*
         * Allow for any modification by subclass.
         */
        sessionCreated(session);

        // Build XML
        try
    	{
        	// Built after the sessionCreated() hook, so subclass changes are in the XML.
        	session.buildXMLRequest();
    	}
    	catch (Exception e)
    	{
    		log.error("failed to build xml request - ", e);
    	}
    }


    /**
     * Create simple {@link OPIServiceSession}.
     * @param type					Type
     * @return service session
     */
    protected OPIServiceSession buildServiceSession(int type)
    {
    	return buildServiceSession(type, OPIServiceSession.DEFAULT_QUALIFIER);
    }

    /**
     * Create simple {@link OPIServiceSession}.
     * @param type					Type
     * @param typeQualifier				Type qualifier
     * @return service session
     */
    protected OPIServiceSession buildServiceSession(int type, int typeQualifier)
    {
    	// Complete initialisation (first time only) if POS based workstation ID or server IP
    	if (initialisationIncomplete)
    		completeInitialisation();

        // completeInitialisation() must run first because it may change the workstationId and
        // serverIP used here.
        OPIServiceSession serviceSession = new OPIServiceSession(workstationId, type, serverIP, channel0);
        serviceSession.setTypeQualifier(typeQualifier);
        setupSession(serviceSession);

        return serviceSession;
    }

    /**
     * Create card-centric {@link OPICardServiceSession}.
     * <br>Used to manage the process of authorising a card transaction.
     * @param request				EPS request
     * @return service session
     */
    protected OPICardServiceSession buildCardServiceSession(EPSRequest request)
    {
    	// Complete initialisation (first time only) if POS based workstation ID or server IP
    	if (initialisationIncomplete)
    		completeInitialisation();

    	OPICardServiceSession cardServiceSession = new OPICardServiceSession(request, workstationId, serverIP, channel0);
    	setupSession(cardServiceSession);

        return cardServiceSession;
    }

    /**
     * Create {@link OPIDeviceSession} for a device request.
     * @param deviceRequest			Device request
     * @return service session
     */
    protected OPIDeviceSession buildDeviceSession(DeviceRequest deviceRequest)
    {
    	// Complete initialisation (first time only) if POS based workstation ID or server IP
    	if (initialisationIncomplete)
    		completeInitialisation();

    	// Device sessions use the channel 2 port.
    	OPIDeviceSession deviceSession = new OPIDeviceSession(workstationId, deviceRequest, serverIP, channel2);
        setupSession(deviceSession);

        return deviceSession;
    }

    /**
     * Create {@link OPIDeviceSession} for a device event.
     * @param deviceEvent			Device event
     * @return service session
     */
    protected OPIDeviceSession buildDeviceSession(DeviceEvent deviceEvent)
    {
    	// Complete initialisation (first time only) if POS based workstation ID or server IP
    	if (initialisationIncomplete)
    		completeInitialisation();

    	OPIDeviceSession deviceSession = new OPIDeviceSession(workstationId, deviceEvent, serverIP, channel2);
        setupSession(deviceSession);

        return deviceSession;
    }

    /********************************************
     *												*
     * Comms handlers.								*
     *												*
     ********************************************/

    /**
     * Send specified {@link OPIServiceSession} and wait for response.
     * <p>Uses rolling timeout for interactive card sessions if configured, otherwise {@link #responseTimeout}.
     * @param session 			OPI session.
     * @return service session
     */
    protected XMLElement sendRequestGetResponse(OPISession session)
    {
        int responseTimeout;

    	// The rolling timeout applies only to foreground card service sessions, and only when
    	// positive.
    	if (session instanceof OPICardServiceSession && !session.isBackground() && rollingResponseTimeout > 0)
    	{
        	log.info("rolling "+rollingResponseTimeout+"s timeout in use");
        	responseTimeout = rollingResponseTimeout;
    	}
    	else
    	{
    		responseTimeout = this.responseTimeout;
    	}

    	return sendRequestGetResponse(session, responseTimeout);
    }

    /**
     * Send specified {@link OPIServiceSession} and wait for response.
     * @param session 			OPI session.
     * @param timeout			Response timeout.
     * @return service session
     */
    protected XMLElement sendRequestGetResponse(OPISession session, int timeout)
    {
        // Store active session
    	activeSession = session;

    	// Start device proxy listener for interactive sessions
    	if (!session.isBackground() && !permanentDeviceProxy)
			deviceAccessMessageServer.start();

    	// Start responsiveness timeout
    	channel0Monitor.start(session, timeout);

        /*
         * Send request and get any response
         */
        XMLElement result = session.sendRequestGetResponse(-1, -1);

        // Remove responsiveness timeout
        channel0Monitor.stop();

        /*
         * Shut down listener if was started locally
         */
    	if (!session.isBackground() && !permanentDeviceProxy)
			deviceAccessMessageServer.stop();

		// Remove active session
		activeSession = null;

		/*
		 * Report comms failure
		 */
    	if (result == null)
    	{
    		log.error("comms failure with secondary server");
    	}

        return result;
    }

    /**
     * Send specified {@link OPIServiceSession} with no response expected.
     * @param session 			OPI session.
     */
    protected void sendRequestNoResponse(OPISession session)
    {
    	// Send request
        session.sendRequestNoResponse();
    }

    /**
     * Perform simple service request.
     * @param type					Type
     * @return result
     */
    protected EPSResult sendServiceRequest(int type)
    {
    	return sendServiceRequest(type, OPIServiceSession.DEFAULT_QUALIFIER);
    }

    /**
     * Perform simple service request.
     * @param type					Type
     * @param typeQualifier				Type qualifier
     * @return result
     */
    protected EPSResult sendServiceRequest(int type, int typeQualifier)
    {
    	// Clear any cached result
    	result = null;

    	// Build and initialse request
    	OPIServiceSession serviceSession = buildServiceSession(type, typeQualifier);

        // Request
        XMLElement responseRoot = sendRequestGetResponse(serviceSession, responseTimeout);
        // Recovery is tried only when the request went out; a send failure goes straight to
        // handleCommsFailure(). Service requests always use the fixed timeout.
        if (responseRoot == null && serviceSession.isRequestSentOK())
        {
        	Object recoveryResult = handleCommsTimeout(serviceSession);
        	// handleCommsTimeout() yields an EPSResult from operator recovery, an XMLElement from
        	// message recovery, or null.
        	if (recoveryResult instanceof EPSResult) {
        		result = (EPSResult)recoveryResult;
            }
        	else if (recoveryResult instanceof XMLElement) {
        		// A recovered message is analysed below exactly like a live response.
        		responseRoot = (XMLElement)recoveryResult;
        	}
        }

        if (responseRoot != null)
        {
        	// Analyse response
			serviceSession.analyseResponse(responseRoot);

	        // Clear pending session if possible
	        sessionCompleted(serviceSession);

	        // Return result
        	result = serviceSession.getResult();

        	// Report error
        	if (!result.isSuccessful() && operatorPresent)
        	{
    	    	// Errors are reported only with an operator present.
    	    	reportError(result);
        	}
        }
        else if (result == null)
        {
    	    log.error("failed to route service request to secondary server");
    	    result = handleCommsFailure(serviceSession);
        }
        else
        {
        	// Keep result of timeout recovery attempted earlier
    		handleCommsFailure(serviceSession);
        }

        return result;
    }

    /**
     * Perform simple card service request.
     * @param request				EPS request
     * @return result
     */
    protected EPSResult sendCardRequest(EPSRequest request)
    {
        /*
         * Use rolling response timeout when appropriate rather than fixed timeout.
         */
        int responseTimeout;

    	// Background requests, and a rolling timeout of 0 or less, use the fixed timeout.
    	if (request.isBackground() || rollingResponseTimeout <= 0)
    	{
    		responseTimeout = this.responseTimeout;
    	}
    	else
    	{
        	log.info("rolling "+rollingResponseTimeout+"s timeout in use");
        	responseTimeout = rollingResponseTimeout;
    	}

    	return sendCardRequest(request, responseTimeout);

    }

    /**
     * Perform simple card service request.
     * @param request				EPS request
     * @param timeout				Response timeout
     * @return result
     */
    protected EPSResult sendCardRequest(EPSRequest request, int timeout)
    {
    	EPSResult result = null;

    	// Build and initialse request
    	OPICardServiceSession cardServiceSession = buildCardServiceSession(request);

		// Allow ABORT from this point onwards
		abortEnabled = true;

        // Request
        XMLElement responseRoot = sendRequestGetResponse(cardServiceSession, timeout);

        // Disable ABORT as soon as any response received
        abortEnabled = false;

        // abortEnabled is true only while the request is outstanding, so abort() has no channel 0
        // effect during the recovery below.
        if (responseRoot == null && cardServiceSession.isRequestSentOK())
        {
        	Object recoveryResult = handleCommsTimeout(cardServiceSession);
        	if (recoveryResult instanceof EPSResult) {
        		result = (EPSResult)recoveryResult;
            }
        	else if (recoveryResult instanceof XMLElement) {
        		responseRoot = (XMLElement)recoveryResult;
        	}
        }

        if (responseRoot != null)
        {
        	// Analyse response
			cardServiceSession.analyseResponse(responseRoot);

	        // Clear pending session if possible
	        sessionCompleted(cardServiceSession);

	        // Return result
            result = cardServiceSession.getResult();

            // Report and error
            if (!result.isSuccessful() && operatorPresent)
            {
    	    	reportError(result);
            }
        }
        else if (result == null)
        {
    	    log.error("failed to route auth request to secondary server");
    	    result = handleCommsFailure(cardServiceSession);
        }
        else
        {
        	// Keep result of timeout recovery attempted earlier
        	handleCommsFailure(cardServiceSession);
        }

        return result;
    }

    /**
     * Perform simple device request.
     * @param request				Device request
     * @return result
     */
    protected DeviceResponse sendDeviceRequest(DeviceRequest request)
    {
    	DeviceResponse response = new DeviceResponse(false);

        if (channel2DeviceAccessHandler != null)
        {
        	if (channel2DeviceProxy && !permanentDeviceProxy)
				deviceAccessMessageServer.start();

        	response = channel2DeviceAccessHandler.deviceAccess(request);

        	if (channel2DeviceProxy && !permanentDeviceProxy)
				deviceAccessMessageServer.stop();
        }
        else
        {
            log.error("channel 2 not enabled - device request rejected");
        }

        return response;
    }

    /********************************************
     *												*
     * Generic host service functions.				*
     *												*
     ********************************************/

    /**
     * Hook for subclasses when a session is created.
     */
    protected void sessionCreated(OPISession session) {
    	log.debug("opiclient: sessionCreated");
    }

    /**
     * Hook for subclasses when a session completes.
     */
    protected void sessionCompleted(OPISession session) {
    	validateSession(session);
    }

    /**
     * Validate a message session.
     */
    protected void validateSession(OPISession session) {
    	log.debug("opiclient: sessionCompleted");
    }

    /********************************************
     *												*
     * Error handler.								*
     *												*
     ********************************************/

    /**
     * Report error to cardholder.
     * @param result			Result
     */
    private void reportError(EPSResult result)
    {
    	switch (result.getErrorCode())
        {
            // Codes 1, 2 and 13 carry an operator message only when ShowFailureMessage is set.
            // Codes 3 to 12 and 14 always carry one, built as TXT_ plus the error description. Any
            // other code shows the comms error on the host instead.
            case EPSResult.E_PARTIAL_FAILURE:
            case EPSResult.E_FAILURE:
            case EPSResult.E_UNKNOWN_CARD:
                if (showFailureMessage)
                	result.setOperatorMessage("TXT_"+result.getErrorDescription());
                break;

            case EPSResult.E_DEVICE_UNAVAILABLE:
            case EPSResult.E_BUSY:
            case EPSResult.E_LOGGED_OUT:
            case EPSResult.E_ABORTED:
            case EPSResult.E_TIMED_OUT:
            case EPSResult.E_FORMAT_ERROR:
            case EPSResult.E_PARSING_ERROR:
            case EPSResult.E_COMMUNICATION_ERROR:
            case EPSResult.E_VALIDATION_ERROR:
            case EPSResult.E_MISSING_MANDATORY_DATA:
            case EPSResult.E_UNINITIALISED:
                result.setOperatorMessage("TXT_"+result.getErrorDescription());
                break;

            default:
                host.display("TXT_COMMS_ERROR", true);
                break;
        }
    }

    /********************************************
     *												*
     * Communications monitoring handlers.			*
     *												*
     ********************************************/

    /**
     * Operator recovery from indeterminate result.
     * @param failedSession			Session to recover
     */
    protected Object operatorRecovery(OPISession failedSession)
    {
    	// Either path returns an EPSResult, a recovered XMLElement (full recovery only) or null.
    	if (simplifiedOperatorRecovery)
    		return simplifiedOperatorRecovery(failedSession);

    	return fullOperatorRecovery(failedSession);
    }

    /**
     * Full operator recovery from indeterminate result.
     * @param failedSession			Session to recover
     */
    private Object fullOperatorRecovery(OPISession failedSession)
    {
    	int selection;
        Object result = null;

        log.info("indeterminate result - FullOperatorRecovery");

    	// Local copies, so disabling message recovery after a Failure answer lasts only for this
    	// recovery.
    	boolean messageRecoverySupported = this.messageRecoverySupported;
        boolean ticketReprintSupported = this.ticketReprintSupported;
        boolean indeterminate = true;

    	while (indeterminate)
    	{
	    	String heading = "TXT_INDETERMINATE_RESULT_MENU";
	    	String[] options;
	    	int accept = 1;
	    	int decline = 2;
	    	// -1 marks an option not on the menu. Option numbers follow the order of the labels
	    	// shown.
	    	int ticketReprint = -1;
	    	int automaticRecovery = -1;

	    	if (messageRecoverySupported || ticketReprintSupported)
	    	{
	    		/*
		    	 * Use menu selection for extended options
		    	 */
	            if (messageRecoverySupported && ticketReprintSupported)
	            {
	                options = new String[]{ "TXT_ACCEPT", "TXT_DECLINE", "TXT_REPRINT", "TXT_AUTO_RECOVERY" };
	                ticketReprint = 3;
	                automaticRecovery = 4;
	            }
	            else if (ticketReprintSupported)
	            {
	                options = new String[]{ "TXT_ACCEPT", "TXT_DECLINE", "TXT_REPRINT" };
	                ticketReprint = 3;
	            }
	            else
	            {
	                options = new String[]{ "TXT_ACCEPT", "TXT_DECLINE", "TXT_AUTO_RECOVERY" };
	            	automaticRecovery = 3;
	            }

	            try
	            {
	            	selection = host.getOperatorSelection(heading, options);
	            }
	            catch (Exception e)
	            {
	            	selection = 0;
	            }
		    }
	    	else
	    	{
	    		/*
	    		 * Yes/no confirmation for basic options
	    		 */
	            options = new String[]{ "TXT_ACCEPT", "TXT_DECLINE" };

		    	DeviceRequest confirmationRequest = new DeviceRequest(DeviceRequest.DISPLAY_YES_NO);
		    	confirmationRequest.setText(heading);
		    	confirmationRequest.setLabels(options);
		    	try
		    	{
			    	// Yes and no map to 1 (accept) and 2 (decline). An exception gives 0, which is
			    	// handled as a cancel.
			    	selection = host.deviceAccess(confirmationRequest).getOperatorInputBoolean() ? 1 : 2;
		    	}
		    	catch (Exception e)
		    	{
		    		selection = 0;
		    	}
	    	}

			if (selection == accept)
			{
				result = confirmOperatorRecovery(failedSession);
				// Accept with no authorisation code returns null, and the menu is shown again.
				indeterminate = result == null;
			}
        	else if (selection == decline)
			{
				indeterminate = false;
			}
			else if (selection == ticketReprint)
			{
				ticketReprint();
			}
			else if (selection == automaticRecovery)
			{
				/*
                 * Attempt message recovery.
                 */
                log.info("trying to recover last message response");

                StringBuffer recoveryResult = new StringBuffer();
                result = messageRecovery(failedSession, recoveryResult);
                if (result != null)
                {
                    host.display("TXT_RECOVERY_SUCCESSFUL", true);
                    indeterminate = false;
                }
                else if (recoveryResult.toString().equals("Success"))
                {
                    host.display("TXT_RECOVERY_SUCCESSFUL", true);
                    indeterminate = false;
                }
                else
                {
                    host.display("TXT_RECOVERY_FAILED", true);

                    // Failure means the server holds no data, so the option is removed. Busy keeps
                    // it for another try. These comparisons are case-sensitive, unlike those in
                    // messageRecovery().
                    if (recoveryResult.toString().equals("Failure"))
                    {
                        messageRecoverySupported = false;
                    }
                }
			}
			else
			{
		    	// A display call that succeeds means the POS is still there, so cancel is refused
		    	// and the question is asked again. A failed call is taken as a lost POS and ends
		    	// recovery with null.
		    	if (host.display("", false, 0))
		    	{
		    		log.info("cancellation not allowed - forcing operator selection");
			    	host.display("TXT_NO_CANCELLATION", true, 0);
		    	}
		    	else
		    	{
		    		log.info("POS must have disconnected, abandoning transaction");
		    		indeterminate = false;
		    	}
			}
        }

        return result;
    }

    /**
     * Simplified operator recovery from indeterminate result.
     * <br>Invoked when response times-out.
     * @param failedSession			Session to recover
     */
    private Object simplifiedOperatorRecovery(OPISession failedSession)
    {
	    Object result = null;

	    log.info("indeterminate result - SimpleOperatorRecovery");

		boolean indeterminate = true;
    	while (indeterminate)
    	{
	        // 1 is yes and 2 is no. Anything else is handled as a cancel below.
	        int selection = host.getOperatorConfirmation("TXT_INDETERMINATE_RESULT_YES_NO");

	        if (selection == 1)
	        {
	        	result = confirmOperatorRecovery(failedSession);
	        	indeterminate = result == null;
			}
        	else if (selection == 2)
			{
	            indeterminate = false;
			}
			else
			{
		    	if (host.display("", false, 0))
		    	{
		    		log.info("cancellation not allowed - forcing operator selection");
			    	host.display("TXT_NO_CANCELLATION", true, 0);
		    	}
		    	else
		    	{
		    		log.info("POS must have disconnected, abandoning transaction");
		    		indeterminate = false;
		    	}
			}
        }

    	/*
    	 * Print customer ticket for payments and refunds.
    	 */
    	if (failedSession instanceof OPICardServiceSession &&
    			((((OPICardServiceSession)failedSession).getRequest().getAction() == EPSRequest.PAYMENT ||
    			  ((OPICardServiceSession)failedSession).getRequest().getAction() == EPSRequest.REFUND)))
    	{
    		// A decline ticket is printed for actions 1 and 2 when recovery gave no successful
    		// result.
    		printOperatorRecoveryTicket(((OPICardServiceSession)failedSession).getRequest(), (EPSResult)result);
    	}

        return result;
    }

    /**
	 * Request operator input - consolidated code from simplified and full operator recovery.
	 */
    private EPSResult confirmOperatorRecovery(OPISession failedSession)
    {
    	EPSResult result = null;

    	// Only actions 1 and 2 can be confirmed manually. Other sessions always get null.
    	if (failedSession instanceof OPICardServiceSession &&
    			((((OPICardServiceSession)failedSession).getRequest().getAction() == EPSRequest.PAYMENT ||
    			  ((OPICardServiceSession)failedSession).getRequest().getAction() == EPSRequest.REFUND)))
    	{
    		/*
    		 * Ask operator for the authorisation code.
    		 */
    		DeviceRequest confirmationRequest = new DeviceRequest(DeviceRequest.DISPLAY_KEYBOARD);
        	confirmationRequest.setText("TXT_MANUAL_ACCEPTANCE_AUTH");

        	DeviceResponse confirmationResponse = host.deviceAccess(confirmationRequest);
    		// An empty authorisation code counts as no confirmation.
    		if (confirmationResponse.isSuccessful() && !confirmationResponse.getOperatorInput().equals(""))
    		{
    			result = new EPSResult(true);
    			result.setAuthorisationCode(confirmationResponse.getOperatorInput());
    	        result.setAcquirerTimestamp(new Date());
    	        // Marks the result as operator-confirmed rather than server-authorised.
    	        result.setMiscellaneousData("OperatorRecovery");

    	        /*
    	         * Request card name.
    	         */
    	        result.setCard(new EPSCard());
    	        // The same request object is reused for the card name prompt. A blank or failed
    	        // answer records UNKNOWN.
    	        confirmationRequest.setText("TXT_MANUAL_ACCEPTANCE_CARD");
    	        confirmationResponse = host.deviceAccess(confirmationRequest);
    	    	if (confirmationResponse.isSuccessful() && !confirmationResponse.getOperatorInput().equals(""))
        		{
    	    		result.getCard().setName(confirmationResponse.getOperatorInput());
        		}
    	    	else
    	    	{
    	    		result.getCard().setName("UNKNOWN");
    	    	}
    		}
    	}

    	return result;
    }

    /**
     * Print declined customer ticket following operator recovery
     * @param request			Original request
     * @param result			Operator-modified result
     */
    private void printOperatorRecoveryTicket(EPSRequest request, EPSResult result)
    {
    	if (result == null || !result.isSuccessful())
    	{
			AttributedText[] lines = new AttributedText[7];
			lines[0] = new AttributedText("******** CUSTOMER COPY ********", "Centre");
	        lines[1] = new AttributedText("");
	        lines[2] = new AttributedText(""+new Date(), "Centre");
	        lines[3] = new AttributedText("");
	        lines[4] = new AttributedText("Goods^"+request.getCurrency()+request.getValue(), "Split");
	        lines[5] = new AttributedText("");
	        lines[6] = new AttributedText("********** DECLINED ***********", "Centre");

	        DeviceRequest printRequest = new DeviceRequest(DeviceRequest.PRINT);
	        printRequest.setText(lines);
	        host.deviceAccess(printRequest);
    	}
    }

    /**
     * Message recovery from indeterminate result.
     * @param failedSession			Session to recover
     */
    protected XMLElement messageRecovery(OPISession failedSession)
    {
    	return messageRecovery(failedSession, new StringBuffer());
    }

    /**
     * Message recovery from indeterminate result, using background server query.
     * @param failedSession			Session to recover
     * @param recoveryResult			Recovery result / error message
     * @return recovered message
     */
    protected XMLElement messageRecovery(OPISession failedSession, StringBuffer recoveryResult)
    {
    	return messageRecovery(failedSession, recoveryResult, true);
    }

    /**
     * Message recovery from indeterminate result.
     * @param failedSession			Session to recover
     * @param recoveryResult			Recovery result / error message
     * @param background			Run as background request
     * @return recovered message
     */
    protected XMLElement messageRecovery(OPISession failedSession, StringBuffer recoveryResult, boolean background)
    {
        XMLElement result = null;

    	/*
         * Send recovery message
         */
        OPISession recoverySession;
        // Card sessions are recovered with a card request of action 14, background by default.
        // Other sessions use service request type 6.
        if (failedSession instanceof OPICardServiceSession)
        {
        	EPSRequest request = new EPSRequest();
        	request.setAction(EPSRequest.REPEAT_LAST_MESSAGE);
        	request.setBackground(background);
        	recoverySession = buildCardServiceSession(request);
        }
        else
        {
        	recoverySession = buildServiceSession(OPIServiceSession.REPEAT_LAST_MESSAGE);
        }

        // Uses RecoveryTimeout, not the response timeout.
        XMLElement responseRoot = sendRequestGetResponse(recoverySession, recoveryTimeout);

        if (responseRoot != null)
        {
        	// Recovery message sent OK
        	String overallResult = responseRoot.getAttributeValue("OverallResult");
        	// The raw OverallResult is appended for callers such as fullOperatorRecovery(), which
        	// compares it with Success and Failure.
        	recoveryResult.append(overallResult);
        	sessionCompleted(recoverySession);

			if ("Busy".equalsIgnoreCase(overallResult))
			{
				// Server still busy
		        log.info("Server still processing - data may still be still recoverable");
			}
			else if ("Success".equalsIgnoreCase(overallResult))
			{
				// Server has returned last sent message
	        	XMLElement originalHeader = responseRoot.getChild("OriginalHeader");
	        	// RequestType, RequestID and WorkstationID must all match the failed session, or
	        	// the recovered message is discarded.
	        	if (originalHeader != null)
	        	{
	        		// Test that header matches failed session
	        		if (failedSession.getRequestType().equals(originalHeader.getAttributeValue("RequestType")) &&
	        			failedSession.getRequestID().equals(originalHeader.getAttributeValue("RequestID")) &&
	        			failedSession.getWorkstationID().equals(originalHeader.getAttributeValue("WorkstationID")))
	        		{
	        			/*
			        	 * Restore original response to look like it was received normally.
			        	 */
	        			log.info("response recovered for RequestID <"+failedSession.getRequestID()+"> - rebuilding original response");

			        	// The recovery response is rewritten into the original response. Its own
			        	// attributes are dropped, the original header's attributes are moved onto
			        	// the root, and the OriginalHeader child is removed, so callers analyse it
			        	// like a live response.
			        	responseRoot.getAttributes().clear();
			        	List<XMLAttribute> attributes = originalHeader.getAttributes();
			        	// Each attribute is detached from the header before it is set on the root.
			        	// The loop ends only once removeAttribute() has emptied the list returned
			        	// by getAttributes().
			        	while (attributes.size() > 0)
			        	{
			        		XMLAttribute attribute = attributes.get(0);
			        		originalHeader.removeAttribute(attribute);
			        		responseRoot.setAttribute(attribute);
			        	}

		        		responseRoot.removeChild("OriginalHeader");
			        	try
			        	{
			        		// Encoding is only for the log, and a failure here is ignored.
			        		String newXML = OPISession.encodeXML(responseRoot.getRootElement()).getText();
			        		log.info("modified XML:\n"+newXML);
			        	}
			        	catch (Exception e) {}

			        	result = responseRoot;
	        		}
	        		else
	        		{
		        		log.info("recovered message does not match failed request");
	        		}
	        	}
	        	else
	        	{
	        		log.info("no OriginalHeader in recovered message");
	        	}
			}
			else if ("Failure".equalsIgnoreCase(overallResult))
			{
				// Server no longer has data
		        log.info("no data recoverable");
			}
			else
			{
				// Bad message recovery
				log.error("recovery message failed - "+overallResult);
			}
		}
		else
		{
			// Problem communicating recovery message
		    log.error("failed to route last message check to secondary server");
		}

        return result;
    }

    /**
     * Ticket reprint request.
     */
    protected void ticketReprint()
    {
    	if (ticketReprintSupported)
    	{
    		EPSRequest request = new EPSRequest();
    		request.setAction(EPSRequest.TICKET_REPRINT);
    		sendCardRequest(request);
    	}
    	else
    	{
    		log.warn("ticket reprint not supported");
    	}
    }

    /********************************************
     *												*
     * Device proxy handlers						*
     *												*
     ********************************************/

    /**
     * Process display request.
     * @param deviceSession					Session
     * @param activeSession					Active Channel0 session
     * @return success
     */
	protected boolean processDisplayRequest(OPIDeviceSession deviceSession, OPISession activeSession)
	{
		log.debug("opiclient: processDisplayRequest");

		DeviceRequest request = deviceSession.getDeviceRequest();
		if (request.getAction() == DeviceRequest.DISPLAY_MENU)
		{
			/*
			 * Run menu, patching label and ID arrays as necessary.
			 */
			DeviceRequest originalRequest = request.copy();
	    	DeviceResponse response;
			if (addMenuCancelButton)
			{
				/*
				 * Add Cancel label to device menu.
				 */
				String[] temp = request.getLabels();
				// Cancel goes last, so its 1-based selection equals the new label count. Example:
				// three server labels make Cancel selection 4.
				String[] labels = new String[temp.length + 1];
				for (int i=0; i<temp.length; i++)
					labels[i] = temp[i];
				labels[temp.length] = Text.translate("TXT_Cancel");
				request.setLabels(labels);

				response = host.deviceAccess(request);
				// A Cancel selection is reported as a cancelled failure with no input, so no menu
				// ID is sent back for it.
				if (response.isSuccessful() && response.getOperatorInputInt() == labels.length)
				{
					/*
					 * Cancel option selected.
					 */
					response.setOperatorInput(null);
					response.setSuccessful(false);
					response.setCancelled(true);
				}
			}
			else
			{
				response = host.deviceAccess(deviceSession.getDeviceRequest());
			}
			deviceSession.setDeviceResponse(response);

			if (response.isSuccessful())
				try
				{
					/*
					 * Remap response selection by index to actual application value.
					 */
					String menuItem = originalRequest.getMenuIds()[response.getOperatorInputInt()-1];
					// A 0 in MenuIds is not passed back, and the positional input is kept.
					if ("0".equals(menuItem))
					{
						/*
						 * MenuItem 0 is not a valid selection.
						 */
						log.warn("invalid MenuItem 0");
					}
					else if (!menuItem.equals(response.getOperatorInput()))
					{
						log.info("mapping pos selection "+response.getOperatorInput()+" to server "+menuItem);
						response.setOperatorInput(menuItem);
					}
				}
				catch (Exception e) {/* Ignore as value may not have been supplied */};
		}
		else
		{
			/*
			 * Pass all other requests straight to the host.
			 */
			deviceSession.setDeviceResponse(host.deviceAccess(deviceSession.getDeviceRequest()));
		}

		return deviceSession.isSuccessful();
	}

    /**
     * Process print request.
     * @param deviceSession					Session
     * @param activeSession					Active Channel0 session
     * @return success
     */
	protected boolean processPrintRequest(OPIDeviceSession deviceSession, OPISession activeSession)
	{
		log.debug("opiclient: processPrintRequest");

		deviceSession.setDeviceResponse(host.deviceAccess(deviceSession.getDeviceRequest()));
		return deviceSession.isSuccessful();
	}

    /**
     * Process device event.
     * @param deviceEventSession			Session
     * @param activeSession				Active Channel0 session
     * @return success
     */
	protected boolean processDeviceEvent(OPIDeviceSession deviceEventSession, OPISession activeSession)
	{
		log.debug("opiclient: processDeviceEvent");

		try
		{
			if ("CardInserted".equals(deviceEventSession.getDeviceEvent().getEventType()))
			{
				/*
				 * Pick up card event data.
				 */
				eventCardData = deviceEventSession.getDeviceEvent().getCard();
				// Kept until the next authorise() clears it, and used only when that result
				// carries no card.
				log.info("CardInserted event - card "+eventCardData);
				if (operatorPresent)
					host.display("TXT_CARD_INSERTED");
			}
			else
			{
				log.warn("unrecognised event type: "+deviceEventSession.getDeviceEvent().getEventType());
			}
		}
		catch (Exception e)
		{
			log.error("untrapped exception in device event session", e);
		}

		return true;
	}

    /********************************************
     *												*
     * XML translation methods.						*
     *												*
     ********************************************/

    /**
     * Customise EPS request for this host.
     * @param request			EPS request
     * @return validity
     */
	protected boolean customiseEPSRequest(EPSRequest request)
	{
		return validateEPSRequest(request);
	}

    /**
     * Validate EPS request for this host.
     * @param request			EPS request
     * @return validity
     */
	protected boolean validateEPSRequest(EPSRequest request)
	{
		log.debug("opiclient: customiseEPSRequest");

    	boolean okSoFar = true;

		// Checked first, so a rejected split payment leaves the request untouched.
		if (request.isSplitPayment() && !splitPaymentSupported)
		{
			log.info("Split Payment not allowed - rejecting payment");
			return false;
		}

		/*
		 * Clear cashback for actions other than 1 and 5.
		 */
		if (request.getAction() != EPSRequest.PAYMENT &&
		    request.getAction() != EPSRequest.PAYMENT_WITH_LOYALTY &&
		    request.getCashbackAvailable() != null)
		{
			log.info("cashback not applicable");
			request.setCashbackAvailable(null);
		}

		/*
		 * Sub out loyalty options if not supported by local host controller.
		 */
		if (!loyaltySupported)
		{
			// The pre-change copy lets authorise() return the card from a converted loyalty swipe
			// (10 sent as 9) as the loyalty card.
			if (request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY)
			{
				log.info("Loyalty not supported - treating as ordinary payment");
				originalRequest = request.copy();
				request.setAction(EPSRequest.PAYMENT);
			}
			else if (request.getAction() == EPSRequest.LOYALTY_SWIPE)
			{
				log.info("Loyalty not supported - treating as ordinary card swipe");
				originalRequest = request.copy();
				request.setAction(EPSRequest.CARD_SWIPE);
			}
		}

		List<EPSProduct> products = request.getProducts();
    	// Snapshot of the original product objects, taken before mapping and grouping. The result
    	// is later reset to this list, and accepted prices are written back into these same
    	// objects.
    	originalProducts = new ArrayList<EPSProduct>(products);

    	if (products.size() > 0)
    	{
			if (productCodeMap != null || itemCodeMap != null || keywordMap != null)
			{
				/*
				 * Apply optional product/item/keyword mapping.
				 */
		    	log.info("applying product/item/keyword eft code mapping");
		    	// Each product is replaced in place at index i, keeping list order. The EFT code,
		    	// item ID and keyword maps are tried in that order, each starting from the
		    	// unmapped product. A later match therefore replaces an earlier one rather than
		    	// adding to it, so a keyword match wins over an item ID match.
		    	for (int i=0; i<products.size(); i++)
		    	{
		    		EPSProduct product = products.get(i);
		    		boolean mapped = false;

		    		// Try eft code key
					if (productCodeMap != null)
					{
						for (int j=0; j<productCodeMap.size(); j++)
						{
							EftCodeProductMapping map = (EftCodeProductMapping)productCodeMap.get(j);
							// The first matching line ends the search, so a catch-all line hides
							// any specific keys below it.
							if (map.key == null)
							{
								products.remove(i);
								products.add(i, mapProduct(product, map, "item "+(i+1)+" eft code catchall"));
								mapped = true;
								break;
							}
							else if (map.key.equals(product.getEftCodeString()))
							{
								products.remove(i);
								products.add(i, mapProduct(product, map, "item "+(i+1)+" eft code "+product.getEftCodeString()));
								mapped = true;
								break;
							}
						}
					}

					// Try item id key
					if (itemCodeMap != null && product.getId() != null)
					{
						for (int j=0; j<itemCodeMap.size(); j++)
						{
							ItemIdProductMapping map = (ItemIdProductMapping)itemCodeMap.get(j);
							// Item IDs match ignoring case. Products without an ID are not
							// checked.
							if (map.itemId.equals("*"))
							{
								products.remove(i);
								products.add(i, mapProduct(product, map, "item "+(i+1)+" item code catchall"));
								mapped = true;
								break;
							}
							else if (map.itemId.equalsIgnoreCase(product.getId()))
							{
								products.remove(i);
								products.add(i, mapProduct(product, map, "item "+(i+1)+" item code "+product.getId()));
								mapped = true;
								break;
							}
						}
					}

					// Try keyword key
					if (keywordMap != null && product.getDescription() != null)
					{
						for (int j=0; j<keywordMap.size(); j++)
						{
							KeywordProductMapping map = (KeywordProductMapping)keywordMap.get(j);
							if (map.key.equals("*"))
							{
								products.remove(i);
								products.add(i, mapProduct(product, map, "item "+(i+1)+" keyword catchall"));
								mapped = true;
								break;
							}
							else if (product.getDescription().toLowerCase().indexOf(map.key.toLowerCase()) >= 0)
							{
								// Keywords match as a case-insensitive substring of the
								// description.
								log.info("item matches keyword <"+product.getDescription()+"> mapping");
								products.remove(i);
								products.add(i, mapProduct(product, map, "item "+(i+1)+" keyword <"+map.key+">"));
								mapped = true;
								break;
							}
						}
					}

					if (!mapped)
						log.debug("no mapping for item "+product.getId()+"/"+product.getEftCodeString());
		    	}
			}

			/*
	         * Sanity check for mixed sale/refund requests.
	         */
	    	if (combinedSaleRefundMode != ALLOW)
	    	{
	    		boolean regrouped = false;
	    		// The count is fixed before the pass. Absorbed items become null rather than being
	    		// removed, so indexes stay valid and nulls are skipped.
	    		int numProducts = products.size();

	        	for (int i=0; i<numProducts && okSoFar; i++)
	        	{
	        		EPSProduct product = products.get(i);
		        	if (product != null && product.getValue().signum() < 0)
		            {
		        		// REJECT fails on the first negative value.
		        		if (combinedSaleRefundMode != REGROUP)
		        		{
			        		okSoFar = false;
		        		}
		        		else if(product.isDispensableFuel())
		        		{
		        			log.warn("unexpected negative fuel");
		        		}
		        		else
		        		{
		        			// Build product that matches negative item, keeping product code and description in case we can't tidy it up
		        			MappedEPSProduct groupedProduct = new MappedEPSProduct(product);
		        			groupedProduct.setQuantity(BigDecimal.valueOf(1));
		        			groupedProduct.setId(null);
		        			groupedProduct.setDescription("Grouped products - code "+product.getEftCodeString());
		        			groupedProduct.setUnitMeasure(EPSUnitMeasure.EACH);
		        			products.set(i, groupedProduct);

		        			// Collect all matching products from entire list
		        			for (int j=0; j<products.size(); j++)
		        			{
		        				// The group starts as the negative item with quantity 1 and
		        				// absorbs every other item with the same EFT code. Quantity counts
		        				// items, not their quantities. Example: -4.00 and 10.00 on one
		        				// code give 6.00, quantity 2, unit price 3.00.
		        				product = products.get(j);
		        				if (product != null && j != i && product.getEftCodeString().equals(groupedProduct.getEftCodeString()))
		        				{
		        					groupedProduct.setValue(groupedProduct.getValue().add(product.getValue()));
		        					groupedProduct.setQuantity(groupedProduct.getQuantity().add(BigDecimal.valueOf(1)));
		        					groupedProduct.setUnitPrice(groupedProduct.getValue().divide(groupedProduct.getQuantity(), groupedProduct.getValue().scale(), BigDecimal.ROUND_HALF_UP));
		        					groupedProduct.addOriginalProduct(product);
		        					products.set(j, null);
		        					regrouped = true;
		        				}
		        			}

		        			// A non-negative total means the refund is hidden within its code.
		        			if (groupedProduct.getValue().signum() >= 0)
		        			{
		        				/*
		        				 * Code regrouped.
		        				 */
			        			log.info("code "+groupedProduct.getEftCodeString()+" grouped to hide refunded item #"+(i+1));
		        			}
		        			else if (!groupedProduct.isFuel())
		        			{
		        				/*
		        				 * Collect all non-fuel products.
		        				 */
			        			groupedProduct.setDescription("Grouped non-fuel products");
			        			// Still negative and not fuel: the group widens to every non-fuel
			        			// item under the default product code. isFuel() here reflects the
			        			// negative item, which is the group's first original.
			        			groupedProduct.setEftCode(defaultProductCode);

		        				for (int j=0; j<products.size(); j++)
			        			{
			        				product = products.get(j);
			        				if (product != null && j != i && !product.isFuel())
			        				{
			        					groupedProduct.setValue(groupedProduct.getValue().add(product.getValue()));
			        					groupedProduct.setQuantity(groupedProduct.getQuantity().add(BigDecimal.valueOf(1)));
			        					groupedProduct.setUnitPrice(groupedProduct.getValue().divide(groupedProduct.getQuantity(), groupedProduct.getValue().scale(), BigDecimal.ROUND_HALF_UP));
			        					groupedProduct.addOriginalProduct(product);
			        					products.set(j, null);
			        					regrouped = true;
			        				}
			        			}

			        			if (groupedProduct.getValue().signum() >= 0)
			        			{
			        				/*
			        				 * Non-fuel items regrouped.
			        				 */
				        			log.info("non-fuel items grouped to hide refunded item #"+(i+1));
			        			}
		        			}
		        		}

		        		// The request fails only if no item has been absorbed anywhere in the
		        		// pass.
		        		if (!regrouped)
		        		{
	    	            	log.info("combined sale/refund not allowed, unable to hide refunded item #"+(i+1)+" by re-grouping");
	    	            	okSoFar = false;
		        		}
		            }
	        	}

	        	if (okSoFar)
	        	{
	        		if (regrouped)
	        		{
	        			// Compact products list if any items have been regrouped
	        			List<EPSProduct> temp = products;
	        			products = new ArrayList<EPSProduct>();
	        			// Drops the null slots left by absorbed items and keeps the order of the
	        			// rest.
	        			for (int i=0; i<temp.size(); i++)
	        			{
	        				if (temp.get(i) != null)
	        					products.add(temp.get(i));
	        			}
	        		}
	        	}
	            else
	            {
					// The message is shown to the operator. Validation returns false and
					// authorise() skips the card request.
					host.display("TXT_CANNOT_MIX_SALE_AND_REFUND", true);
	            }
	    	}

	    	/*
	         * Group items by EFT code (all or only if too many).
	         */
	    	if (okSoFar)
	    	{
		    	// Local copy, so MaxSaleItems can force grouping for this request only.
		    	boolean groupByProductCode = this.groupByProductCode;
		    	boolean groupNonDispensableFuel = false;
		    	boolean nonFuelProductsPresent = false;

		    	if (maxSaleItems > 0 && products.size() > maxSaleItems)
	            {
	            	groupByProductCode = true;

	            	/*
	                 * Now check how many of each type of product is present.
	                 */
	            	int numNonDispensableFuel = 0;
		            int numDispensableFuel = 0;
		            for (int i=0; i<products.size(); i++)
		            {
		            	EPSProduct product = products.get(i);
		            	if (product.isDispensableFuel())
		            	{
		            		numDispensableFuel++;
		            	}
		            	else if (product.isFuel())
		            	{
		            		numNonDispensableFuel++;
		            	}
		            	else
		            	{
		            		nonFuelProductsPresent = true;
		            	}
		            }

		            /*
		             * Now decide whether to group non-dispensable fuel or not.
		             */
		            if (numDispensableFuel + numNonDispensableFuel + (nonFuelProductsPresent ? 1 : 0) > maxSaleItems)
		            {
		            	// Each fuel item needs its own line, plus one line if non-fuel items
		            	// collapse into one. Example: MaxSaleItems 4 with 2 dispensable fuel
		            	// items, 3 non-dispensable fuel items and shop items needs 2 + 3 + 1 = 6
		            	// lines, so non-dispensable fuel is grouped by code as well.
		            	log.info("too many items - grouping all non-dispensable fuel items by EFT code");
		            	groupNonDispensableFuel = true;
		            }
		            else
		            {
		            	log.info("too many items - grouping all non-fuel items by EFT code");
		            }
	            }
	    		else if (groupByProductCode)
	            {
		    		log.info("grouping all non-fuel items by EFT code");
	            }

		    	if (groupByProductCode)
	            {
	            	List<EPSProduct> groupedProducts = new ArrayList<EPSProduct>();

		        	for (int i=0; i<products.size(); i++)
		        	{
		        		EPSProduct product = products.get(i);

		        		// Dispensable fuel is never grouped. Other fuel is grouped only when
		        		// groupNonDispensableFuel is set.
		        		if (product.isFuel() && (product.isDispensableFuel() || !groupNonDispensableFuel))
		        		{
		            		/*
		            		 * Do not re-group fuel.
		            		 */
		            		groupedProducts.add(product);
		            	}
		        		else
		        		{
							/*
			        		 * Group and further modify non-fuel items by EFT code.
			        		 */
			        		boolean found = false;
			        		for (int j=0; j<groupedProducts.size(); j++)
			            	{
			            		// Items merge only into MappedEPSProduct entries with the same EFT
			            		// code.
			            		if (groupedProducts.get(j) instanceof MappedEPSProduct)
			            		{
			            			MappedEPSProduct groupedProduct = (MappedEPSProduct)groupedProducts.get(j);
			            			if (groupedProduct.getEftCodeString().equals(product.getEftCodeString()))
			            			{
			            				groupedProduct.setValue(groupedProduct.getValue().add(product.getValue()));
			            				groupedProduct.setQuantity(groupedProduct.getQuantity().add(BigDecimal.valueOf(1)));
			            				// Unit price is the group value over its item count, at
			            				// the value's scale, half up. Example: 1.99, 2.50 and 0.75
			            				// on one code give 5.24, quantity 3, unit price 1.75.
			            				groupedProduct.setUnitPrice(groupedProduct.getValue().divide(groupedProduct.getQuantity(), groupedProduct.getValue().scale(), BigDecimal.ROUND_HALF_UP));
			            				groupedProduct.addOriginalProduct(product);
			            				found = true;
			            				break;
			            			}
			            		}
			            	}
			        		if (!found)
			        		{
			        			// Build matching product, keeping product code and description in case we can't tidy it up
			        			MappedEPSProduct mappedProduct = new MappedEPSProduct(product);
			        			mappedProduct.setQuantity(BigDecimal.valueOf(1));
			        			mappedProduct.setId(null);
			        			mappedProduct.setDescription("Grouped products - code "+product.getEftCodeString());
			        			mappedProduct.setUnitMeasure(EPSUnitMeasure.EACH);
			        			groupedProducts.add(mappedProduct);
			        		}
		        		}
		        	}
		        	products = groupedProducts;

		        	// Second stage: every non-fuel line, grouped or not, collapses into one line
		        	// at the front under the default product code.
		        	if (maxSaleItems > 0 && products.size() > maxSaleItems && nonFuelProductsPresent)
		            {
		            	log.info("still too many items - grouping all non-fuel items together");

		            	groupedProducts = new ArrayList<EPSProduct>();

		        		// Build single product holding all non-fuel items
		        		MappedEPSProduct nonFuelProducts = new MappedEPSProduct(defaultProductCode, BigDecimal.valueOf(1), BigDecimal.valueOf(0), BigDecimal.valueOf(0), null, "Grouped non-fuel products");
		        		nonFuelProducts.setUnitMeasure(EPSUnitMeasure.EACH);
		        		groupedProducts.add(nonFuelProducts);

		            	for (int i=0; i<products.size(); i++)
		        		{
		            		EPSProduct product = products.get(i);

			        		if (!product.isFuel())
			        		{
								nonFuelProducts.setValue(nonFuelProducts.getValue().add(product.getValue()));
								nonFuelProducts.addOriginalProduct(product);
			        		}
			        		else
			        		{
			        			groupedProducts.add(product);
			        		}
		        		}

		            	// Quantity stays 1, so the unit price equals the total.
		            	nonFuelProducts.setUnitPrice(nonFuelProducts.getValue());

		            	products = groupedProducts;
	                }

		        	// This is only logged. The request still goes out with more lines than
		        	// MaxSaleItems.
		        	if (maxSaleItems > 0 && products.size() > maxSaleItems)
	            	{
	            		log.warn("still too many items, but no further grouping possible");
	            	}
	            }

				/*
				 * Replace products with modified product list
				 */
				request.setProducts(products);
	    	}
    	}

		// A zero-value prevalidation (action 21) is sent with the configured amount, 1.00 unless
		// set.
		if (request.getAction() == EPSRequest.PREVALIDATION && request.getValue().signum() == 0)
		{
			log.info("setting prevalidation amount of "+prevalidationAmount);
			request.setValue(prevalidationAmount);
		}

		return okSoFar;
	}

    /**
     * Specialised product acknowledgement.
     * @param requestProduct			Product in request
     * @param resultProduct			Product in result
     * @param action					Request action
     */
	private void productAcknowledged(EPSProduct requestProduct, EPSProduct resultProduct, int action)
	{
    	// Check if price has been modified
    	if (requestProduct.getValue().compareTo(resultProduct.getValue()) != 0)
    	{
    		// Price changed
    		log.info("modified value detected on item "+resultProduct.getLineItem());

	        if (requestProduct instanceof MappedEPSProduct)
	        {
	        	// A group of one, such as a single mapped item, takes the server's value and unit
	        	// price directly. The unit price is recalculated only when the server sends none.
	        	if (((MappedEPSProduct)requestProduct).originalProducts.size() > 1)
	        	{
	        		/*
	        		 * Several items grouped.
	    	         * Spread total modification proportionally over the original products.
	    	         */
	        		log.info("price discount/surchgarge will be spread over all constituent items");
	    			// Spreads the server's change over the originals by ratio. The factor keeps the
	    			// request value's scale and is rounded half up. Example: originals 3.33, 3.33
	    			// and 3.34 grouped at 10.00 and accepted at 9.00 give factor 0.90, new values
	    			// 3.00, 3.00 and 3.01, and 0.99 discount so far.
	    			BigDecimal totalDiscount = requestProduct.getValue().subtract(resultProduct.getValue());
	    			BigDecimal factor = resultProduct.getValue().divide(requestProduct.getValue(), BigDecimal.ROUND_HALF_UP);
	    			BigDecimal accumulatedDiscount = new BigDecimal(0);

		    		// Update all constituent products
	    			for (int j=0; j<((MappedEPSProduct)requestProduct).originalProducts.size(); j++)
	    			{
	    				EPSProduct product = ((MappedEPSProduct)requestProduct).originalProducts.get(j);
	    				// Each new value is rounded half up to the configured monetary decimal
	    				// places.
	    				BigDecimal newValue = product.getValue().multiply(factor).setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
	    				accumulatedDiscount = accumulatedDiscount.add(product.getValue().subtract(newValue));
	    				product.setValue(newValue);
						// Unit price is recalculated at its own scale, and only when it is set and
						// the quantity is non-zero.
						if (product.getUnitPrice() != null && product.getQuantity().signum() != 0)
						{
							BigDecimal calculatedPrice = product.getValue().divide(product.getQuantity(), product.getUnitPrice().scale(), BigDecimal.ROUND_HALF_UP);
				            product.setUnitPrice(calculatedPrice);
						}
			            product.setAccepted(true);
	    			}

	    			// Check for summing/rounding discrepancies
	    			if (totalDiscount.compareTo(accumulatedDiscount) != 0)
	    			{
	    				// The rounding remainder goes to the first original. Continuing the
	    				// example: 1.00 - 0.99 = 0.01, so the first item becomes 2.99 and the
	    				// items total 9.00 again.
	    				BigDecimal discrepancy = totalDiscount.subtract(accumulatedDiscount);

	    				log.info("summing/rounding discrepancy "+discrepancy+" - applying further discount/surchgarge to item #1");
	    				EPSProduct product = ((MappedEPSProduct)requestProduct).originalProducts.get(0);
	    				product.setValue(product.getValue().subtract(discrepancy));

	    				// Re-calculate unit price
						if (product.getUnitPrice() != null && product.getQuantity().signum() != 0)
						{
							BigDecimal calculatedPrice = product.getValue().divide(product.getQuantity(), product.getUnitPrice().scale(), BigDecimal.ROUND_HALF_UP);
				            product.setUnitPrice(calculatedPrice);
						}
	    			}
	        	}
	        	else
	        	{
	        		/*
	        		 * Allow for change made to single 'grouped' item.
	        		 */
	        		EPSProduct originalProduct = ((MappedEPSProduct)requestProduct).originalProducts.get(0);

	        		/*
					 * Process reported value.
					 */
					originalProduct.setValue(resultProduct.getValue());

					/*
					 * Process reported unit price, otherwise recalc.
					 */
					if (resultProduct.getUnitPrice() != null)
					{
				        originalProduct.setUnitPrice(resultProduct.getUnitPrice());
					}
					else if (originalProduct.getUnitPrice() != null && originalProduct.getQuantity().signum() != 0)
					{
						BigDecimal calculatedPrice = originalProduct.getValue().divide(originalProduct.getQuantity(), originalProduct.getUnitPrice().scale(), BigDecimal.ROUND_HALF_UP);
			            originalProduct.setUnitPrice(calculatedPrice);
					}

		            originalProduct.setAccepted(true);
	        	}
	        }
	        else
	        {
    			/*
				 * Process reported value.
				 */
    			requestProduct.setValue(resultProduct.getValue());

				/*
				 * Process reported unit price, otherwise recalc.
				 */
				if (resultProduct.getUnitPrice() != null)
				{
	    			requestProduct.setUnitPrice(resultProduct.getUnitPrice());
				}
				else if (requestProduct.getUnitPrice() != null && requestProduct.getQuantity().signum() != 0)
				{
					BigDecimal calculatedPrice = requestProduct.getValue().divide(requestProduct.getQuantity(), requestProduct.getUnitPrice().scale(), BigDecimal.ROUND_HALF_UP);
	    			requestProduct.setUnitPrice(calculatedPrice);
				}

				requestProduct.setAccepted(true);
	        }
    	}
        else
        {
        	/*
        	 * Accepted unless action 30.
        	 */
        	boolean accepted = action != EPSRequest.DISCOUNT;

        	// Unchanged value: accepted unless the action is 30. For a group, every original gets
        	// the same flag.
        	if (requestProduct instanceof MappedEPSProduct)
			{
				for (int j=0; j<((MappedEPSProduct)requestProduct).originalProducts.size(); j++)
				{
					EPSProduct product = ((MappedEPSProduct)requestProduct).originalProducts.get(j);
					product.setAccepted(accepted);
				}
	        }
			else
			{
				requestProduct.setAccepted(accepted);
			}
        }
	}

    /**
	 * Customise EPS result from this host.
	 * @param result			EPS result
     * @param request			EPS request
     * @return customised result
	 */
	protected EPSResult customiseEPSResult(EPSResult result, EPSRequest request) {
		validateEPSResult(result, request);
		return result;
	}

    /**
	 * Validate EPS result from this host.
	 * @param result			EPS result
     * @param request			EPS request
	 */
	protected void validateEPSResult(EPSResult result, EPSRequest request)
	{
		log.debug("opiclient: customiseEPSResult");

		// A result with no items, or with more items than the request, is left as returned.
		if (result.getProducts().size() > 0)
		{
			// With the same count, result items pair with request items by position. The request
			// holds the mapped and grouped list, so these are grouped lines. Price changes are
			// written into the originals that the result is then reset to.
			if (result.getProducts().size() == request.getProducts().size())
			{
	            for (int i=0; i<result.getProducts().size(); i++)
	            {
					EPSProduct resultProduct = result.getProducts().get(i);
	            	EPSProduct requestProduct = request.getProducts().get(i);
	            	productAcknowledged(requestProduct, resultProduct, request.getAction());
	            }

	            /*
	             * Reset products to originals and discard any grouping/splitting.
	             */
	            result.setProducts(originalProducts);
			}
			else if (result.getProducts().size() < request.getProducts().size())
			{
				/*
	    		 * Server may return a subset of the original request.
	    		 */
	            log.info("subset of items returned - trying to match items");
	            boolean crossCheckOK = true;
	            try
	            {
    	            for (int i=0; i<result.getProducts().size() && crossCheckOK; i++)
    	            {
    	            	EPSProduct resultProduct = result.getProducts().get(i);
    	            	// LineItem is the 1-based position in the request's product list. A match
    	            	// needs the same EFT code and quantity. An out-of-range LineItem throws
    	            	// and fails the check.
    	            	EPSProduct requestProduct = request.getProducts().get(resultProduct.getLineItem() - 1);
    	            	if (requestProduct.getEftCodeString().equals(resultProduct.getEftCodeString()) &&
    	            		requestProduct.getQuantity().compareTo(resultProduct.getQuantity()) == 0)
    	            	{
    	                	log.info("response item #"+(i+1)+" matches request item "+resultProduct.getLineItem());
    	            	}
    	            	else
    	            	{
    	            		log.error("no match found for response item #"+(i+1)+" index "+resultProduct.getLineItem());
    	            		crossCheckOK = false;
    	            	}
    	            }
	            }
    	        catch (Exception e)
	            {
    	        	log.error("failed to match items - \n", e);
    	        	crossCheckOK = false;
	            }

	            /*
	             * Process returned items normally unless no match found.
	             */
	            if (crossCheckOK)
	            {
	            	/*
	            	 * Process each of acknowledged item against original.
	            	 */
		            for (int i=0; i<result.getProducts().size(); i++)
		            {
		            	EPSProduct resultProduct = result.getProducts().get(i);
		            	EPSProduct requestProduct = request.getProducts().get(resultProduct.getLineItem()-1);
		            	productAcknowledged(requestProduct, resultProduct, request.getAction());
		            }

		            /*
		             * Mark unacknowledged items as not accepted.
		             */
		            for (int i=0; i<originalProducts.size(); i++)
		            {
		            	EPSProduct product = originalProducts.get(i);
		            	if (!product.isAccepted() && !product.isAccepted())
		            	{
		            		product.setAccepted(false);
		            	}
		            }

		            /*
		             * Reset products to originals and discard any grouping/splitting.
		             */
		            result.setProducts(originalProducts);
	            }
	            else
	            {
	            	/*
	            	 * Drop returned item list instead.
	            	 */
	            	log.info("dropping returned item list");
	            	// With no match, the result carries no items at all.
	            	result.setProducts(null);
	            }
			}
		}
	}

    /**
	 * Customise device request for this host.
	 * @param request			Device request
     * @return validity
	 */
	protected boolean customiseDeviceRequest(DeviceRequest request) {
		log.debug("opiclient: customiseDeviceRequest");
		return true;
	}

    /**
	 * Customise device response from this host.
	 * @param response			Device response
     * @param request			Device request
	 */
	protected void customiseDeviceResponse(DeviceResponse response, DeviceRequest request) {
		log.debug("opiclient: customiseDeviceResponse");
	}


	/********************************************
     *												*
     * XML messaging handlers						*
     *												*
     ********************************************/

    /**
     * Strip configured elements and attributes from outgoing XML.
     * @param path				Path of parent element
     * @param element			Element to check
     */
    private void filterUnsupportedXML(String path, XMLElement element)
    {
    	if (!path.equals(""))
    		path = path+".";
    	// Paths are dot-joined element names from the root, for example Root.Child. Attributes add
    	// their own name, as in Root.Child.Attr.
    	String elementPath = path+element.getName();

    	boolean matched = false;
    	for (int i=0; i<outgoingXMLFilter.length && !matched; i++)
    		matched = elementPath.equals(outgoingXMLFilter[i]);

    	if (matched)
    	{
    		log.info("stripping "+elementPath+" from outgoing XML");
    		// A detached element's children are not visited.
    		element.detach();
    	}
    	else
    	{
    		List<XMLAttribute> attributes = element.getAttributes();
    		for (int i=0; i<attributes.size(); i++)
    		{
    			XMLAttribute attribute = attributes.get(i);
    			String attributePath = elementPath+"."+attribute.getName();
    			matched = false;
    			for (int j=0; j<outgoingXMLFilter.length && !matched; j++)
    				matched = attributePath.equals(outgoingXMLFilter[j]);
    			if (matched)
    			{
    				log.info("stripping "+attributePath+" from outgoing XML");
    				attribute.detach();
    			}
    		}

    		List<XMLElement> children = element.getChildren();
    		for (int i=0; i<children.size(); i++)
    			filterUnsupportedXML(elementPath, children.get(i));
    	}
    }

    @Override
    public void sendingXMLRequestCallback(XMLElement doc, OPISession session)
    {
    	if (outgoingXMLFilter != null)
    	{
    		filterUnsupportedXML("", doc.getRootElement());
    	}
    	sendingXMLRequest(doc, session);
    }

    @Override
    public void sendingXMLResponseCallback(XMLElement doc, OPISession session)
    {
    	if (outgoingXMLFilter != null)
    	{
    		filterUnsupportedXML("", doc.getRootElement());
    	}
    	sendingXMLResponse(doc, session);
    }

    @Override
    public void receivedXMLRequestCallback(XMLElement doc)
    {
    	receivedXMLRequest(doc);
    }

    @Override
    public void receivedXMLResponseCallback(XMLElement doc, OPISession session)
    {
    	receivedXMLResponse(doc, session);
    }

	public void sendingXMLRequest(XMLElement doc, OPISession session)
	{
		/*
		 * Custom updates for this host.
		 */
		validateRequestXML(doc.getRootElement(), session);
	}

    /**
	 * Validate request from this host.
	 * @param root			XML message root
	 * @param session		Session
	 */
	protected void validateRequestXML(XMLElement root, OPISession session)
	{
		log.debug("opiclient: sendingXMLRequest");

    	if ("payware".equalsIgnoreCase(serverId) && session instanceof OPICardServiceSession)
    	{
    		try
    		{
	    		// Remove tender allocation and patch sale items.
	    		root.removeChildren("TenderAllocation");

	    		List<XMLElement> saleItems = root.getChildren("SaleItem");
    			for (int i=0; i<saleItems.size(); i++)
    			{
    				XMLElement saleItem = saleItems.get(i);
    				// For payware, ItemID is rebuilt from the ProductCode text with an "a" prefix,
    				// or is just "a" when there is no ProductCode.
    				saleItem.setAttribute("ItemID", "a"+(saleItem.getChild("ProductCode") != null ? saleItem.getChild("ProductCode").getText() : ""));
    				saleItem.removeChild("AdditionalProductCode");
    				saleItem.removeChild("AdditionalProductInfo");
    			}

    		}
    		catch (Exception e)
    		{
    			log.error("failed to patch request for payware customisation", e);
    		}
    	}

		/*
		 * Apply maintenance preselection, if any.
		 */
		if (session instanceof OPIServiceSession && ((OPIServiceSession)session).getType() == OPIServiceSession.ADMINISTRATION && maintenancePreselection != null)
		{
			// Applies only to type 5 requests, and only after maintenance() saved a preselection.
			root.setAttribute("RequestSubType", maintenancePreselection);
		}
	}

    /**
	 * Request received from this host.
	 * @param doc			XML message
	 */
    public void receivedXMLRequest(XMLElement doc)
    {
        log.debug("opiclient: receivedXMLRequest");
    }

    /**
	 * Customise response sent to this host.
	 * @param doc			XML message
	 * @param session		Session
	 */
	public void sendingXMLResponse(XMLElement doc, OPISession session)
	{
		log.debug("opiclient: sendingXMLResponse");

    	/*
		 * Patch response for payware requirements.
		 */
		if ("payware".equalsIgnoreCase(serverId))
    	{
    		try
    		{
    	    	/*
    	    	 * Test for required patch condition.
    	    	 */
    			if (session instanceof OPIDeviceSession &&
    					((OPIDeviceSession)session).getDeviceRequest().getAction() == DeviceRequest.DISPLAY_KEYPAD &&
    					((OPIDeviceSession)session).getDeviceResponse().isSuccessful() &&
    					"".equals(((OPIDeviceSession)session).getDeviceResponse().getOperatorInput()))
    			{
        			/*
        			 * Force failure on empty operator input.
        			 */
        			log.info("payware - treating empty response as failure");
    				// For payware, a successful action 6 with empty input is sent as Failure. A
    				// missing Input child throws and is only logged.
    				XMLElement root = doc.getRootElement();
        			root.setAttribute("OverallResult", "Failure");
        			root.getChild("Input").setAttribute("InResult", "Failure");
        		}
    		}
    		catch (Exception e)
    		{
    			log.error("failed to patch request for payware customisation", e);
    		}
    	}
	}

    /**
	 * Validate response from this host.
	 * @param doc			XML message
	 * @param session		Session
	 */
	public void receivedXMLResponse(XMLElement doc, OPISession session)
	{
		validateResponseXML(doc.getRootElement());
	}

    /**
	 * Validate response from this host.
	 * @param root			XML message root
	 */
	protected void validateResponseXML(XMLElement root)
	{
		log.debug("opiclient: receivedXMLResponse");
	}

    /**
	 * Handle comms failure from this host.
	 * This method is called after generic comms failure recovery. Default handling is to
	 * return an {@link EPSResult} with error code 10.
	 * @param session							Session
	 * @return response
	 */
	protected EPSResult handleCommsFailure(OPISession session)
	{
		log.debug("opiclient: handleCommsFailure");

		EPSResult result = new EPSResult(EPSResult.E_COMMUNICATION_ERROR);
		result.setOperatorMessage("TXT_COMMS_ERROR");
		return result;
	}

    /**
	 * Handle comms timeout from this host.
	 * <br>Can be overridden to avoid using the default handling.
	 * @param session							Session
	 * @return response
	 */
	protected Object handleCommsTimeout(OPISession session)
	{
		Object result = null;
		if (session instanceof OPICardServiceSession)
		{
			OPICardServiceSession cardServiceSession = (OPICardServiceSession)session;
			EPSRequest request = cardServiceSession.getRequest();
			// Only these actions get message or operator recovery, and action 24 only with
			// qualifier 4.
			boolean isCritical = (request.getAction() == EPSRequest.PAYMENT ||
								  request.getAction() == EPSRequest.REFUND ||
								  request.getAction() == EPSRequest.REVERSAL ||
								  request.getAction() == EPSRequest.LOYALTY_AWARD ||
								  request.getAction() == EPSRequest.LOYALTY_AWARD_REVERSAL ||
								  request.getAction() == EPSRequest.LOYALTY_REDEMPTION ||
								  request.getAction() == EPSRequest.LOYALTY_REDEMPTION_REVERSAL ||
								  request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY ||
								  request.getAction() == EPSRequest.FINANCIAL_ADVICE ||
								  request.getAction() == EPSRequest.SVC_DEDUCT ||
								  request.getAction() == EPSRequest.SVC_ADD ||
								  request.getAction() == EPSRequest.CARD_ACTIVATE && request.getActionQualifier() == 4);

    		if (isCritical)
			{
    			// Message recovery is tried first. Operator recovery follows only if it gave
    			// nothing and an operator is present.
    			if (messageRecoverySupported)
    			{
                    log.info("trying to recover last message response");
                    result = messageRecovery(cardServiceSession);
    			}

    			if (result == null)
    			{
	                if (operatorRecoverySupported && operatorPresent)
	                	result = operatorRecovery(cardServiceSession);
	                else
	                	host.display("TXT_COMMS_ERROR", true);
    			}
			}
			else
			{
	    		// Null is returned, so the caller falls back to handleCommsFailure().
	    		log.error("no recovery for command " + request.getAction());
	    		if (operatorPresent)
	    			host.display("TXT_COMMS_ERROR", true);
			}
		}
		else
		{
    		log.error("no recovery for this session tupe");
    		if (operatorPresent)
    			host.display("TXT_COMMS_ERROR", true);
		}

		return result;
	}
}
