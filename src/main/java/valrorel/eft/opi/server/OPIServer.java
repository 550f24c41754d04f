/*
 * Runs a POS-facing OPI host. Each request from the POS becomes the single root session and is
 * routed to one of a list of EPS core proxies. While that session runs, the cores' own display,
 * print, card-read and pinpad requests are served through a device-access handler, and data
 * requests through a data-access handler. Start-up has two stages. initialize reads the
 * configuration, writes the version file, clears stale lock files, sets the channel ports and
 * builds the message server. completeInitialisation then builds the handlers, reads every option
 * and creates the cores, either once the POS type is known or when a dynamic Initialise message
 * arrives. Shared per-sale state (payment tracker, transaction history, cached loyalty PAN, cached
 * card, stored receipts) is cleared by saleStart and saleEnd, and run finally starts listening.
 */
package valrorel.eft.opi.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import valrorel.eft.cardrange.CardRange;
import valrorel.eft.cardrange.CardRangeBuilder;
import valrorel.eft.common.EFTLink;
import valrorel.eft.common.EPSCoreFactory;
import valrorel.eft.common.EPSCoreProxy;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.EFTConfigProperties;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.AbstractEPSHost;
import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.DataRequest;
import valrorel.eft.interfaces.DataResponse;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSComms;
import valrorel.eft.interfaces.EPSCoreConfig;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSOperation;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSSession;
import valrorel.eft.interfaces.EPSTaxCode;
import valrorel.eft.opi.messages.OPIAbortRequest;
import valrorel.eft.opi.messages.OPIAdministrationSession;
import valrorel.eft.opi.messages.OPICardServiceSession;
import valrorel.eft.opi.messages.OPICommitNotificationSession;
import valrorel.eft.opi.messages.OPIConnectionSession;
import valrorel.eft.opi.messages.OPIDeviceSession;
import valrorel.eft.opi.messages.OPIExtendedMessageListener;
import valrorel.eft.opi.messages.OPIMessageServer;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;
import valrorel.eft.opi.messages.OPIServiceSession;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.print.FilePrinterRelay;
import valrorel.eft.tls.TLSSocketManager;

/**
 * Receives parsed OPI sessions through the listener callbacks and answers the cores as their host,
 * so the same instance sits on both sides of every transaction; one instance is driven by main or
 * by an embedding caller through initialize followed by run.
 */
public class OPIServer extends AbstractEPSHost implements OPIExtendedMessageListener {

	/**
	 * Currency symbol of the default locale, used only when the current root session's request
	 * cannot supply a currency for the device-proxy cashback prompt.
	 */
	private static String CURRENCY = (new DecimalFormatSymbols()).getCurrencySymbol();

	/**
	 * Static and assigned only in initialize, so isLoaded treats a non-null logger as proof that
	 * initialisation has started; every instance, including a delegate, shares it.
	 */
	protected static EPSLogger log;
	/**
	 * Port defaults apply when neither a command-line port nor the ServerChannel0 or
	 * ServerChannel1 property gives one; channel 0 carries POS requests and channel 1 the device
	 * proxy.
	 */
	public static final int DEFAULT_CHANNEL0_PORT = 10100;
	public static final int DEFAULT_CHANNEL1_PORT = 10101;

	/**
	 * Milliseconds, passed to the message server as its inter-message delay unless
	 * PosRequestInterMessageDelay overrides it.
	 */
	private static final int DEFAULT_POS_REQUEST_INTER_MESSAGE_DELAY = 50;
	/**
	 * Milliseconds a request waits in sessionQueue for the root session to finish before it is
	 * rejected as busy; a configured value of 0 disables queueing entirely.
	 */
	private static final int DEFAULT_SESSION_QUEUE_TIMEOUT = 3000;
	/**
	 * Seconds a login or capability request is held, polling once per second, while a background
	 * reconciliation is the root session.
	 */
	private static final int DEFAULT_DAYEND_LOGIN_HOLD_TIMEOUT = 60;

	/**
	 * Bit flags tested against posTextProperties: a set bit means the POS handles that text
	 * property itself, a clear bit means this server strips or emulates it. With the default value
	 * 6 (STYLE plus BARCODE), style and barcode attributes reach the POS while alignment is padded
	 * locally.
	 */
	private static final int NONE = 0;
	private static final int ALIGNMENT = 1;
	private static final int STYLE = 2;
	private static final int BARCODE = 4;

	/**
	 * Lower-case substring looked for in the first text line of a DISPLAY_KEYPAD request; a match
	 * diverts the request into the cashback prompt.
	 */
	private static final String CASHBACK_TRIGGER = "cashback";

	/**
	 * Default comma list for the cashback menu; the menu has four amount slots, followed by "other
	 * amount" and "no cashback" entries.
	 */
	private static final String FIXED_CASHBACK_LIST = "10,20,30,50";
	/**
	 * Whole currency units; amounts are compared through intValue, so 50.99 counts as 50 in the
	 * limit check.
	 */
	private static final int MAXIMUM_CASHBACK = 50;
	/**
	 * A keyed or selected amount must be whole units and a multiple of this value, so with 5,
	 * 15.00 is accepted while 12.00 and 12.50 are refused.
	 */
	private static final int CASHBACK_GRANULARITY = 5;
	/**
	 * Seconds used for cashback prompts when no overall timeout is known, and for the operator
	 * prompts that lead into cashback.
	 */
	private static final int CASHBACK_INPUT_TIMEOUT = 30;
	/**
	 * Seconds allowed for acknowledging a rejected cashback amount.
	 */
	private static final int CASHBACK_ACKNOWLEDGEMENT_TIMEOUT = 5;

	/**
	 * Relative library path used as the LibraryPath default only when posType is POS_TYPE_LUCAS;
	 * other POS types get no default.
	 */
	private static final String LUCAS_LIB_PATH = "lib" + File.separator + "eftlink" + File.separator + "lib";

	/**
	 * Range lists in "a..b" form handed to EPSProduct.setFuelProductCodeList unless
	 * FuelProductCodeList or DispensableFuelProductCodeList override them.
	 */
	private static final String FUEL_PRODUCT_CODE_LIST = "0,1..6,8,10..19,20..23,28,30..31";
	private static final String DISPENSABLE_FUEL_PRODUCT_CODE_LIST = "1..6,20..23,28,30..31";

	/**
	 * Seconds the blacklisted-item message or partial-payment prompt stays up.
	 */
	private static final int DEFAULT_BLACKLIST_PROMPT_TIMEOUT = 5;

	/**
	 * Seconds the payment provider mismatch message stays up.
	 */
	private static final int DEFAULT_INVALID_CORE_PROMPT_TIMEOUT = 10;

	/**
	 * Static so all instances agree; when true no shutdown hook is registered, the log window is
	 * left alone at shutdown and a Shutdown message does not exit the JVM.
	 */
	private static boolean multiserver = false;

	/**
	 * Rewritten on each initialize in the instance root with the build version and both root
	 * paths.
	 */
	private static final String EFTLINK_VERSION_FILENAME = "EFTLink.Version";

	/**
	 * Properties file in the primary root holding the date stamp of the last certificate expiry
	 * warning, so the warning appears at most once per day.
	 */
	private static final String EFTLINK_CERT_FILENAME = "EFTLinkCert.Properties";

	/**
	 * Raised while a SALE_START notification is pausing before each core notification with
	 * PEDPoolEnabled; a SALE_IN_PROGRESS notification polls it through waitOnSaleStart. Volatile
	 * because those notifications can run on different session threads.
	 */
	private volatile boolean waitOnSaleStart = false ;

	// return true if the system has been initialised
	public static boolean isLoaded() {
		return log != null;
	}

	public static boolean isMultiserver() {
		return multiserver;
	}

	/**
	 * Arguments are scanned in any order: "LogWindow" in any case enables the log window, the
	 * first non-zero number becomes the channel 0 port and the second the device proxy port, and
	 * further numbers are ignored. For "10200 LogWindow 10201" the server listens on 10200 and
	 * uses 10201 for the device proxy; a zero leaves that port to the configuration.
	 */
	public static void main(String[] args) {
		int serverPort = 0;
        int deviceProxyPort = 0;
		boolean useLogWindow = false;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("LogWindow")) {
				useLogWindow = true;
			} else {
				try {
					int value = Integer.parseInt(args[i]);
					// A parsed value of 0 leaves the slot empty, so the next number still fills
					// it; a non-numeric argument is only logged.
					if (serverPort == 0)
						serverPort = value;
					else if (deviceProxyPort == 0)
						deviceProxyPort = value;
				} catch (NumberFormatException e) {
					EPSLogger.getEPSLogger(OPIServer.class).error("invalid argument number" + e);
				}
			}
		}

        // Called outside any delegate; initialize may hand everything to a configured delegate and
        // run then starts that delegate's socket instead.
        OPIServer instance = new OPIServer();
		instance.initialize(useLogWindow, null, serverPort, deviceProxyPort);
		instance.run();
	}

	public static void setMultiserver(boolean argMultiserver) {
		multiserver = argMultiserver;
	}

	/**
	 * Each closeResource overload ignores null and downgrades a close failure to an info log, so
	 * it can sit in a finally block without masking the original exception.
	 */
	private static void closeResource(InputStream resource, String ref) {
		if (resource != null)
			try {
				resource.close();
			} catch (IOException e) {
				log.info("error closing <" + ref + "> - " + e);
			}
	}

	private static void closeResource(Reader resource, String ref) {
		if (resource != null)
			try {
				resource.close();
			} catch (IOException e) {
				log.info("error closing <" + ref + "> - " + e);
			}
	}

	private static void closeResource(Writer resource, String ref) {
		if (resource != null)
			try {
				resource.close();
			} catch (IOException e) {
				log.info("error closing <" + ref + "> - " + e);
			}
	}

	/**
	 * Returns a string of length ASCII spaces; 0 gives an empty string, and a negative length
	 * throws NegativeArraySizeException, so callers only pass non-negative widths.
	 */
	private static String spaces(int length) {
		byte[] buff = new byte[length];
		for (int i = 0; i < length; i++)
			buff[i] = 0x20;
		return new String(buff);
	}

	/**
	 * Set by initialize when OPIServerDelegate names a class; from then on initialize and run
	 * forward to that instance and this one processes nothing itself.
	 */
	private OPIServer delegate = null;

	/**
	 * Overwritten in initialize; channel3Port starts at the channel 1 default because channel 3
	 * falls back to the channel 1 port.
	 */
	int channel0Port = DEFAULT_CHANNEL0_PORT;
	int channel1Port = DEFAULT_CHANNEL1_PORT;
	int channel3Port = DEFAULT_CHANNEL1_PORT;

	/**
	 * Host names for channels 0, 1 and 3; channel1IP may be the literal "dynamic", meaning the
	 * device proxy follows the address reported by the POS.
	 */
	private String channel0IP = "localhost";
	private String channel1IP = "localhost";
	private String channel3IP = "localhost";

	/**
	 * True when channel1Port is -1 or SingleSocket is set; device proxy traffic then goes back
	 * over the POS's own connection, which each session passes to the handler through
	 * setHostSession.
	 */
	private boolean channelsMerged = false;

	/**
	 * Null means uninitialised, and every request path checks that first; an index into this array
	 * is the "core number" used by preselection, card ranges, routing properties and log tags.
	 */
	private EPSCoreProxy[] coreList;
	/**
	 * The one session being processed; while it is non-null, further requests are queued or
	 * rejected. Its thread is recorded so that uninitialise can stop a session that never
	 * finishes.
	 */
	private OPISession rootSession = null;
	private Thread rootSessionThread = null;
	/**
	 * Raised when the POS disconnects or implicitly cancels the running session; it blocks further
	 * device access and suppresses sendResponse, and processPOSRequest clears it when the next
	 * request starts.
	 */
	private boolean sessionClosedAtPos = false;

	/**
	 * OPIParser compliance constant chosen in initialisePosType and applied to every session
	 * before processing.
	 */
	private int posIfsfCompliance;
	/**
	 * Core indices for custom forms, referrals, customer interaction, eWallet and gift cards; -1
	 * means "not configured" for all except referralCore, which falls back to 0.
	 */
	private int customFormCore;
	private int referralCore;
	private boolean selfReferralEnabled = false;
	private int customerInteractionCore;
	private int eWalletCore;
	private int giftCardCore;

	/**
	 * Null until completeInitialisation; after that it is either the configured card range table
	 * or a dummy built from a null URL.
	 */
	private CardRangeBuilder cardRangeBuilder = null;
	/**
	 * Despool flags print files left in the spool directory before logon, maintenance or
	 * reconciliation; spoolAllReports turns reconciliation into a background session so its
	 * reports are spooled.
	 */
	private boolean spoolAllReports, despoolOnLogon, despoolOnMaintenance, despoolOnReconciliation;
	/**
	 * Core that handled the last financial operation; a TICKET_REPRINT is routed there unless the
	 * value is 0.
	 */
	private int ticketReprintCore = 0;
	/**
	 * Previous session, kept so REPEAT_LAST_MESSAGE requests can resend its response.
	 */
	private OPISession lastSession = null;
	private boolean showPrintingDialog, disablePrinting;

	/**
	 * PAN of the last loyalty card returned for a payment or loyalty swipe; it is reused for a
	 * LOYALTY_AWARD without a card and cleared at sale end, or at sale start once the POS sends
	 * SaleStart.
	 */
	private String cachedLoyaltyPAN = null;
	private boolean cachedLoyaltyPANEnabled = false;
	private boolean clearCachedDataOnSaleStart = false;
	/**
	 * PaymentWithLoyalty either disables combined payment/loyalty requests (patched to PAYMENT)
	 * or, with "split", runs them as a payment followed by a separate loyalty swipe and award.
	 */
	private boolean paymentWithLoyaltyEnabled = true;
	private boolean paymentWithLoyaltySplit = false;
	private boolean loyaltyPrompt = false;
	private boolean loyaltyBalancePopUp = false;
	/**
	 * When true, neither the core nor the card range can withdraw loyalty eligibility from a
	 * result.
	 */
	private boolean loyaltyAlwaysAllowed = false;

	// In order to support MultiserverMode, the trick here is to only have one
	// of these in existence, but to refer all further OPI traffic to it. serverSocket
	// is the one listening socket, and it should be exactly the same socket
	// irrespective of which OPISession we are dealing with at the time
	protected OPIMessageServer posRequestMessageServer;

	// for multiserver mode, this is the corresponding ConnectionSession - likewise
	// there should only be one in existence
	protected OPIConnectionSession activeConnectionSession;

	// Session queue to support alternative behaviour to immediate busy rejection
	private ArrayList<OPISession> sessionQueue = new ArrayList<OPISession>();
	/**
	 * Read from SessionQueueTimeout; 0 makes every request that arrives during an active session
	 * an immediate busy rejection.
	 */
	private int sessionQueueTimeout = DEFAULT_SESSION_QUEUE_TIMEOUT;
	/**
	 * Read from DayendLoginHoldTimeout; 0 disables holding logins during background
	 * reconciliation.
	 */
	private int dayendLoginHoldTimeout = DEFAULT_DAYEND_LOGIN_HOLD_TIMEOUT;

	/**
	 * Created in completeInitialisation, so device access before initialisation has no handler to
	 * reach.
	 */
	private OPIServerDeviceAccessHandler deviceAccessHandler;
	private DataAccessHandler dataAccessHandler;

	/**
	 * Makes printer status requests answer "Online" without asking the POS; defaults to true only
	 * for POS_TYPE_LUCAS.
	 */
	private boolean printerImpliedOnline = false;
	/**
	 * Latched to true once a blank-line print has succeeded after a failed status request; from
	 * then on every status check is a blank-line print.
	 */
	private boolean printerStatusByBlankLine = false;
	/**
	 * Bitmask built from ALIGNMENT, STYLE and BARCODE; read from PosTextProperties with a default
	 * of 6.
	 */
	private int posTextProperties = NONE;
	/**
	 * Set from PrintWidth (36 for POS_TYPE_LUCAS, otherwise 40) and replaced by any width the
	 * printer reports in a status response.
	 */
	private int printWidth; // 0 = not initialised

	private FilePrinterRelay filePrinterRelay = null;

	/**
	 * posType stays POS_TYPE_UNKNOWN and posTypePending stays true until initialisePosType runs,
	 * either from the PosType property or from the first POS message.
	 */
	private int posType = POS_TYPE_UNKNOWN;
	private boolean posTypePending = true;
	/**
	 * With dynamic configuration the cores are created by an Initialise administration message
	 * rather than when the POS type becomes known.
	 */
	private boolean dynamicConfig = false;
	/**
	 * Lets a repeated Initialise message uninitialise and rebuild the cores instead of being
	 * ignored.
	 */
	private boolean autoUninitialisation = true;
	private boolean promptForCard = false, showCashbackWarning = true;
	/**
	 * Extra line appended, after a blank line, to every DISPLAY request; set by cashback
	 * confirmation and cleared at the end of each card service session.
	 */
	private String displayTextExtension = null;
	private boolean cashbackManagementEnabled = true, autoCashbackPrompt = false;
	private boolean cashbackSplitPaymentBlockEnabled = false;
	/**
	 * Only read when cashback management is enabled, so it stays null otherwise.
	 */
	private String cashbackTrigger;
	private String fixedCashbackList = FIXED_CASHBACK_LIST;
	/**
	 * cashbackAvailableFromPos is refreshed from the request on each prompt and only adds an
	 * insufficient-funds warning; the other values come from configuration.
	 */
	private int maximumCashback, cashbackAvailableFromPos, cashbackGranularity, cashbackInputTimeout, cashbackAcknowledgementTimeout;
	/**
	 * True while promptForCashback is running, so its own keypad prompts are not mistaken for a
	 * cashback trigger and re-intercepted.
	 */
	private boolean cashbackNotAllowedOverride = false, cashbackManagementActive = false;
	private int minimumSpendPromptTimeout = 30;
	/**
	 * Unmasked copy of the last card returned by a core, keyed by the masked PAN the POS was
	 * given; a following request that echoes that masked PAN gets the full details back.
	 */
	private CachedEPSCard cachedCardDetails = null;
	private boolean cachedCardDetailsEnabled = false, eftDocumentStorageEnabled = false;
	/**
	 * Separator inserted between two message keys in operator displays.
	 */
	private String messageBreak = "\n";
	private boolean validateItemValues = true;
	private OPIServerItemValidator itemValidator;
	/**
	 * Sum of item values in the current card request, or null when it has no items; the
	 * split-payment cashback check needs it.
	 */
	private BigDecimal fullPosTransactionValue;
	private boolean blacklistPartialPayment = false;
	private int blacklistPromptTimeout = DEFAULT_BLACKLIST_PROMPT_TIMEOUT;
	private int invalidCorePromptTimeout = DEFAULT_INVALID_CORE_PROMPT_TIMEOUT;
	/**
	 * With the filter on, an abort for the root session is dropped while the device session is
	 * active or for abortRequestFilterExtension milliseconds after it ended.
	 */
	private boolean abortRequestFilter = false;
	private int abortRequestFilterExtension = 100;

	/**
	 * Directory tmp/lastdoc under the instance root holding the current sale's printed documents
	 * as eftdoc.N; null until document storage is enabled.
	 */
	protected File lastdoc = null;
	/**
	 * Raised while reprintLastEftReceipt prints, so the reprint is not stored again as another
	 * document.
	 */
	protected boolean preventSavingOfEftDocument = false;

	/**
	 * Distributed dayend triggers other clients after a foreground reconciliation of all cores;
	 * independent reconciliation reconciles cores 1..n even when core 0 fails.
	 */
	protected boolean distributedDayendReconciliation = false;
	protected boolean independentCoreReconciliation = false;
	/**
	 * Core chosen for the current root session, or -1; reset for each new root session, then set
	 * from the session's EpsCore value, a matched reversal or custom-form routing.
	 */
	protected int preselectedCore = -1;

	/**
	 * Latched by the first known sale state notification; after that, sale boundaries come from
	 * those notifications instead of changes in transaction number.
	 */
	protected boolean salesStateMessagesEnabled = false;

	// the list of payment transactions of the current sale
	private List<OPICardServiceSession> paymentTracker = new ArrayList<OPICardServiceSession>();
	/**
	 * Request/result pairs of every card service session in the current sale, returned by
	 * getTransactionHistory and cleared at sale start and end.
	 */
	private List<EPSOperation> transactionHistory = new ArrayList<>();

	/**
	 * Last non-zero POS transaction number seen; without sale state messages a different value
	 * marks a new sale.
	 */
	protected long posTransactionNumber = 0;

	private boolean active = false;

	/**
	 * Voucher code prefix to core index, filled from VoucherCore.* properties; the key "" holds
	 * the core for vouchers given without codes.
	 */
	private Map<String, Integer> voucherCoreMap = new Hashtable<String, Integer>();

	/**
	 * True while a channel 2 device session is processed; sale state notifications that arrive
	 * meanwhile are dropped.
	 */
	private volatile boolean isDeviceSession;

	/**
	 * Does nothing; initialize must run before any session is handled.
	 */
	public OPIServer() {
	}

	@Override
	public void connected(Socket clientSocket) {
		connected(clientSocket, null);
	}

	/**
	 * Records the connection session so multiserver traffic can be referred to the one live
	 * connection.
	 */
	@Override
	public void connected(Socket clientSocket, OPIConnectionSession connectionSession) {
		if (connectionSession != null)
			log.info("POS connected - message session " + connectionSession.hashCode() + " socket " + OPISession.socketID(clientSocket));
		else
			log.info("POS connected socket " + OPISession.socketID(clientSocket));
		activeConnectionSession = connectionSession;
	}

    /**
     * Before initialisation there is no handler yet, so the address is kept in the fields the
     * handler will be built from. A "dynamic" address leaves the handler following the POS.
     */
    public void connected(String argChannel1IP, int argChannel1Port, OPIConnectionSession connectionSession) {
        if (connectionSession != null)
            log.info("POS connected, message session " + connectionSession.hashCode() + ", using " + argChannel1IP + "/" + argChannel1Port + " for device proxy");
        else
            log.info("POS connected, using " + argChannel1IP + "/" + argChannel1Port + " for device proxy");

        // The handler exists only after completeInitialisation; before that the address is stored
        // for the handler's constructor to pick up.
        if(deviceAccessHandler != null){
            if (!argChannel1IP.equals("dynamic"))
                deviceAccessHandler.setIP(argChannel1IP);
            deviceAccessHandler.setPort(argChannel1Port);
        }else{
            this.channel1IP = argChannel1IP;
            this.channel1Port = argChannel1Port;
        }
		activeConnectionSession = connectionSession;
    }

	/**
	 * Passes straight to the channel 3 handler, which only exists after completeInitialisation.
	 */
	@Override
	public DataResponse dataAccess(DataRequest request) {
		return dataAccessHandler.dataAccess(request);
	}

	/**
	 * Marks the log tag "D<n>" with the first active core, so with cores 0 and 1 and core 1 active
	 * the lines read "D1"; with none active the tag is "D0". It also copies that core's
	 * cancellation capability onto the root session, which must then exist.
	 */
	@Override
	public DeviceResponse deviceAccess(DeviceRequest request) {
        int activeCore = 0;

        if (coreList != null) {
            for (int i = 0; i < coreList.length; i++) {
                if (coreList[i].isActive()) {
                    activeCore = i;
					rootSession.setCancellable(coreList[i].getCapCancellation());
                    break;
                }
            }
        }

		 // setTag and revertTag bracket the delegate call so the previous tag returns even on the
		 // path that answers without the handler.
		 log.setTag("D" + activeCore);
		 DeviceResponse response = deviceAccessDelegate(request);
		 log.revertTag();
		 return response;
	}

	/**
	 * Before the event reaches the handler, a card is given its card range type and name, and its
	 * PAN is masked, including inside track 2. The POS therefore never sees the full PAN from an
	 * unsolicited event.
	 */
	@Override
	public DeviceResponse deviceEvent(DeviceEvent event) {
		String maskedPAN;
		CardRange cardRange;

		if (event.getCard() != null) {
			if (cardRangeBuilder == null)
				log.error("no card ranges loaded, cannot process card details");
			else {
				cardRange = cardRangeBuilder.getCardRange(event.getCard());
				if (cardRange == null) {
					log.info("unrecognised card returned by core");
				} else {
					event.getCard().setType(cardRange.getCardType());
					// The card range name replaces the core's name unless the core marked it
					// fixed.
					if (event.getCard().getName() == null || !event.getCard().isNameFixed())
						event.getCard().setName(cardRange.getName());
				}
				if (event.getCard().getPan() != null) {
					maskedPAN = cardRangeBuilder.maskPanByCardType(event.getCard().getPan(), cardRange);
					if (event.getCard().getTrack2() != null)
						event.getCard().setTrack2(event.getCard().getTrack2().replace(event.getCard().getPan(),maskedPAN));
					event.getCard().setPan(maskedPAN);
				}
			}
		}
		return deviceAccessHandler.deviceEvent(event);
	}

	/**
	 * Only clears the recorded connection; unlike the socket overload it never tests whether the
	 * root session belongs to that connection.
	 */
	public void disconnected(OPIConnectionSession connectionSession) {
		if (connectionSession != null)
			log.info("POS disconnected - message session " + connectionSession.hashCode());
		else
			log.info("POS disconnected");
		activeConnectionSession = null;
	}

	@Override
	public void disconnected(Socket clientSocket) {
		disconnected(clientSocket, null);
	}

	/**
	 * Acts only when a POS-facing root session belongs to the closing socket. It waits one second
	 * so a session that is just finishing can clear itself, and only if the session is still there
	 * treats the disconnect as the POS closing it: device access ends and active cores are
	 * aborted.
	 */
	@Override
	public void disconnected(Socket clientSocket, OPIConnectionSession connectionSession) {
		if (rootSession != null && !rootSession.isReceiveOnly() && rootSession.getSocket() == clientSocket) {
			// on disconnection, wait a second before checking again whether the session is still active
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			if (rootSession != null && !rootSession.isReceiveOnly() && rootSession.getSocket() == clientSocket) {
				log.warn("POS has disconnected, but session is still active - trying to re-sync");
				sessionClosedAtPos = true;
				// Background sessions never started a device proxy session, so there is nothing to
				// end for them.
				if (!rootSession.isBackground())
					deviceAccessHandler.endSession();
				abortActiveCores();
			}
		}
		if (connectionSession != null)
			log.info("POS disconnected - message session " + connectionSession.hashCode() + " socket " + OPISession.socketID(clientSocket));
		else
			log.info("POS disconnected socket " + OPISession.socketID(clientSocket));
		activeConnectionSession = null;
	}

	@Override
	public int getPosType() {
		return posType;
	}

	/**
	 * A width of 0 triggers a status request, whose reply may carry PrintWidth; if the printer
	 * reports none, 0 is still returned.
	 */
	@Override
	public int getPrintWidth() {
		if (printWidth == 0)
            getPrinterStatus(); // a device call is needed to get the printer width from the printer itself
		return printWidth;
	}

	@Override
	public EPSSession getSession() {
		return rootSession;
	}

	/**
	 * Returns a new array filled from the list, so callers cannot alter the sale's history.
	 */
	@Override
	public EPSOperation[] getTransactionHistory() {
		EPSOperation[] history = new EPSOperation[transactionHistory.size()];
		history = transactionHistory.toArray(history);
		return history;
	}

	public void initialize(boolean useLogWindow, Properties logProperties) {
		initialize(useLogWindow, logProperties, 0, 0);
	}

	public void initialize(boolean useLogWindow, Properties logProperties, int serverPort, int deviceProxyPort) {
		initialize(useLogWindow, logProperties, serverPort, deviceProxyPort, false);
	}

	public void initialize(Properties logProperties) {
		initialize(false, logProperties);
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public void messageReceived(OPISession messageSession) {
		// no connection session available
		messageReceived(messageSession, null);
	}

	/**
	 * Shutdown and uninitialise run at once; an abort cancels the root session or removes a queued
	 * one. Any other request becomes the root session when none is active, and otherwise is queued
	 * for up to sessionQueueTimeout or rejected as busy. After the root session finishes, this
	 * thread takes the head of the queue and handles it recursively, so queued requests run one
	 * after another on the first session's thread.
	 */
	@Override
	public void messageReceived(OPISession messageSession, OPIConnectionSession connectionSession) {
		log.debug("message received - socket " + OPISession.socketID(messageSession.getSocket()));

		// messages below from a client exploiting OPI for a more interactive mechanism need
		// to be processed immediately...
		if (messageSession instanceof OPIAdministrationSession && ((OPIAdministrationSession) messageSession).getAdminType() == OPIAdministrationSession.INITIALISE
				&& coreList != null && dynamicConfig && autoUninitialisation) {
			log.warn("Repeat (dynamic) initialisation - forcing uninitialisation first");
			uninitialise();
		}
		// These two admin types bypass the root-session rules, so they can act even while another
		// session is running.
		if (messageSession instanceof OPIAdministrationSession &&
				(((OPIAdministrationSession) messageSession).getAdminType() == OPIAdministrationSession.SHUTDOWN ||
				((OPIAdministrationSession) messageSession).getAdminType() == OPIAdministrationSession.UNINITIALISE)) {

			processAdministrationMessage((OPIAdministrationSession) messageSession);
		} else if (messageSession instanceof OPIAbortRequest) {
			log.info("AbortRequest received");
			if (rootSession != null) {
				if (messageSession.getRequestID().equals(rootSession.getRequestID())) {
					// with AbortRequestFilter set, an abort for the root session is ignored while the device access
					// session is active or has only just finished
					if ( abortRequestFilter && (deviceAccessHandler.isActive() || (new Date()).getTime() - deviceAccessHandler.getSessionTimestamp().getTime() < abortRequestFilterExtension)) {
						log.info("device access session in progress or only just finished - ignoring AbortRequest");
					} else {
						// Core aborts are tried first; the device session is ended directly only
						// when no core was active.
						if (!abortActiveCores() && deviceAccessHandler.isActive()) {
							deviceAccessHandler.endSession();
						}
					}
				} else {
					// abort has arrived for something ahead of us in the queue
					OPISession queuedSession = null;
					// The abort names a queued request, which is removed under the queue lock so
					// its waiting thread finds it gone after its sleep.
					synchronized (sessionQueue) {
						for (int i = 0; i < sessionQueue.size(); i++) {
							if (sessionQueue.get(i).getRequestID().equals(messageSession.getRequestID())) {
								queuedSession = sessionQueue.remove(i);
								break;
							}
						}
					}
					if (queuedSession != null) // abort is for queued session, reject it
					{
						log.info("abort is for queued session " + messageSession.getRequestID());
						rejectSession(queuedSession, EPSResult.E_ABORTED);
					} else
						log.info("abort is for an unrecognised/earlier session " + messageSession.getRequestID() + " - ignoring");
				}
			} else {
				log.info("no active session - ignoring abort");
			}

		} else {
			// hold a login request that arrives while a background reconciliation/dayend is in progress
			if (rootSession != null && rootSession.isBackground() && rootSession instanceof OPIServiceSession
					&& (((OPIServiceSession) rootSession).getType() == OPIServiceSession.RECONCILIATION_WITH_CLOSURE || ((OPIServiceSession) rootSession).getType() == OPIServiceSession.RECONCILIATION_WITHOUT_CLOSURE)
					&& (messageSession instanceof OPIServiceSession && ((OPIServiceSession) messageSession).getType() == OPIServiceSession.LOGIN
					|| messageSession instanceof OPIAdministrationSession && ((OPIAdministrationSession) messageSession).getAdminType() == OPIAdministrationSession.CAPABILITY)
					&& dayendLoginHoldTimeout > 0) {
				try {
					log.info("Background reconciliation in progress - new login request will be held for up to " + dayendLoginHoldTimeout + "s");
					int i;
					for (i = 0; i < dayendLoginHoldTimeout && rootSession != null; i++)
						Thread.sleep(1000);
					if (rootSession == null)
						log.info("Background reconciliation completed - continuing with foreground login");
					else
						log.info("Background reconciliation still in progress - abandoning foreground login");
				} catch (Exception e) {
					log.error("Failed to handle dayend/login clash:\n", e);
				}
			}

			// so now back to queueing a sessions below for rejection
			if (rootSession != null) // if we already have a session in progress
			{
				try {
					boolean queueable = true;
					// Queueing rules: nothing queues when the timeout is 0. Behind a POS-facing
					// root session, a request queues only once that session is already sending its
					// response. Behind a receive-only root session it queues unless the queue
					// already holds a POS-facing session.
					if (sessionQueueTimeout == 0) {
						queueable = false;
					} else if (!rootSession.isReceiveOnly()) { // and it is genuinely to do with POS
						if (rootSession.getState() >= OPISession.SENDING_RESPONSE) // closing sessions are queueable
							log.warn("session " + rootSession.getRequestID() + " still active but closing, queueing allowed");
						else
							queueable = false; // active sessions are not queuable since their BUSY period is unpredictable
					} else if (sessionQueue.size() > 0) // and root session is to do with device proxy, check if everything in queue is to do with device proxy
					{
						synchronized (sessionQueue) {
							for (int i = 0; i < sessionQueue.size(); i++) {
								if (!sessionQueue.get(i).isReceiveOnly()) {
									queueable = false;
									break;
								}
							}
						}
					}
					// else session is to do with device proxy and there is nothing queued to we can queue anything

					boolean busy;
					// The request is queued and this thread sleeps for the whole timeout. If the
					// finishing root session has meanwhile removed it, that thread processes it
					// and this one simply returns. Example: timeout 3000 ms, root session ends at
					// 1200 ms, and the request is handled then; at 3000 ms this thread finds it
					// gone and does nothing.
					if (queueable) {
						busy = false;
						String logText;

						synchronized (sessionQueue) {
							logText = "session " + rootSession.getRequestID() + " still active - queueing request " + messageSession.getRequestID() + ", timeout "
									+ sessionQueueTimeout + "ms";
							sessionQueue.add(messageSession);
						}
						log.warn(logText);

						Thread.sleep(sessionQueueTimeout);

						synchronized (sessionQueue) {
							if (sessionQueue.size() > 0) // if this session has not been pulled off the front of the session queue
								for (int i = 0; i < sessionQueue.size(); i++) {
									if (sessionQueue.get(i) == messageSession) {
										sessionQueue.remove(i);
										busy = true;
										break;
									}
								}
						}

						if (busy)
							log.error("session " + messageSession.getRequestID() + " queue timeout");
					} else {
						log.error("session " + rootSession.getRequestID() + " still active - request " + messageSession.getRequestID() + " not queueable");
						busy = true;
					}

					// A busy rejection is also read as the POS having abandoned the running
					// session, unless that session is a background reconciliation. Queued requests
					// are rejected, the device session ends and active cores are aborted to bring
					// both sides back in step.
					if (busy) {
						rejectSession(messageSession, EPSResult.E_BUSY);

						if (rootSession.isBackground() && rootSession instanceof OPIServiceSession
								&& (((OPIServiceSession) rootSession).getType() == OPIServiceSession.RECONCILIATION_WITH_CLOSURE || ((OPIServiceSession) rootSession).getType() == OPIServiceSession.RECONCILIATION_WITHOUT_CLOSURE)) {
							log.info("Background reconciliation in progress - new request not taken as implicit cancellation");
						} else {
							log.warn("Implicit cancellation of outstanding session(s) - trying to re-sync");
							sessionClosedAtPos = true;
							ArrayList<?> clearList;
							synchronized (sessionQueue) {
								// The queue is copied and cleared under the lock, and rejections
								// are sent outside it because sendResponse may block on the
								// socket.
								clearList = (ArrayList<?>) (sessionQueue.clone());
								sessionQueue.clear();
							}
							if (clearList.size() > 0) {
								log.info("clearing queue");
								while (clearList.size() > 0)
									rejectSession((OPISession) clearList.remove(0), 6);
							}
							if (!rootSession.isBackground())
								deviceAccessHandler.endSession();
							abortActiveCores();
						}
					}
				} catch (Exception e) {
					log.error("failure processing/queueing message while BUSY - ", e);
				}

			} else { // no current root session
				// The thread is recorded with the session so that uninitialise can stop it if it
				// hangs.
				initialiseRootSession(messageSession);

				// Without a configured PosType, the first message's sender and comms language
				// decide the POS type and, for static configuration, trigger
				// completeInitialisation.
				if (posTypePending) {
					initialisePosType(messageSession.getApplicationSender(), messageSession.getCommsLanguage());
					posTypePending = false;
				}

				// process core preselection
				preselectedCore = -1;
				String preselection = messageSession.getEpsCore();
				if (preselection != null && coreList != null) {
					preselectedCore = parseCoreSelection(preselection);
					if (preselectedCore >= 0) {
						messageSession.setEpsCore(coreList[preselectedCore].getAlias());
						log.info("core " + preselectedCore + "/" + messageSession.getEpsCore() + " preselected (" + preselection + ")");
					} else {
						log.error("invalid core preselection - " + preselection);
					}
				}

				if (messageSession instanceof OPIAdministrationSession)
					processAdministrationMessage((OPIAdministrationSession) messageSession);
				else
					processPOSRequest(messageSession);

				clearRootSession(); // need this here, once we return from processPOSRequest() we are independent of the session thread

				// service the queue
				OPISession queuedSession = null;
				synchronized (sessionQueue) {
					if (sessionQueue.size() > 0)
						queuedSession = sessionQueue.remove(0);
				}

				// Process the next queued message (if any)
				// This has to be outside of the synchronized block of course, since
				// the next session could easily repeat the exercise and lock up waiting to get
				// a stranglehold on the queue
				if (queuedSession != null) {
					// recurse to process the queued session
					log.info("processing queued session " + queuedSession.getRequestID());
					messageReceived(queuedSession);
				}
			}
		}
	}

	/**
	 * The referral goes to the core of the card's range when one matches, otherwise to
	 * referralCore. A core may not refer to itself unless SelfReferralEnabled is set; the result
	 * is always marked non-referrable so a referred core cannot refer again.
	 */
	@Override
	public EPSResult referral(EPSRequest request, EPSCore_1_4 requester) {
		EPSResult result = new EPSResult(request, false);
		CardRange cardRange;
		int core = referralCore;

		if (request.getCard() != null && cardRangeBuilder != null) {
			cardRange = cardRangeBuilder.getCardRange(request.getCard());
			if (cardRange != null) {
				request.getCard().setType(cardRange.getCardType());
				request.getCard().setAttributes(cardRange.getExtendedAttributes());
				if (request.getCard().getName() == null)
					request.getCard().setName(cardRange.getName());
				// The card range core is skipped when it is the requesting core, leaving
				// referralCore as the candidate; that is then checked by the same rule below.
				if (coreList[cardRange.getCore()].getCore() == requester && !selfReferralEnabled) {
					log.debug("card range referral core is same as requester - ignoring");
				} else {
					core = cardRange.getCore();
					log.info("referring to core " + core);
				}
			}
		}
		if (coreList[core].getCore() == requester && !selfReferralEnabled) {
			log.error("referral core is same as requester - rejecting request");
			display("TXT_CONFIGURATION_ERROR", true);
		} else {
			log.info("referring authorisation/validation to core " + core + ": " + request);
			// The authorising core is recorded on a card session so that a later reversal can be
			// routed back to it.
			if (rootSession instanceof OPICardServiceSession)
				((OPICardServiceSession) rootSession).setAuthorisingCore(core);
			rootSession.setCancellable(coreList[core].getCapCancellation());
			result = coreList[core].authorise(request);
			log.info("referral result: " + result);
		}

		result.setReferrable(false); // to prevent referral loops

		return result;
	}

	/**
	 * Prints every stored document of the current sale as its own job, with the optional header
	 * and footer wrapped around each. It returns false when no document directory exists or a file
	 * cannot be read, otherwise the result of the last print.
	 */
	@Override
	public boolean reprintLastEftReceipt(String addheader, String addFooter) {
		if (lastdoc == null)
			return false;
		boolean res = true;
		String[] allLines;

		try {

			File[] filelist = lastdoc.listFiles();
			if (filelist != null && filelist.length > 0) {
				for (int i = 0; i < filelist.length; i++) {
					File file = filelist[i];
					Vector<String> vec = new Vector<String>();
					FileReader fileReader = null;
					BufferedReader bufferedReader = null;
					try {
						fileReader = new FileReader(file);
						bufferedReader = new BufferedReader(fileReader);
						if (addheader != null)
							vec.add(addheader);
						
						String s;
						while ((s = bufferedReader.readLine()) != null)
							vec.add(s);
						
					} finally {						
						closeResource(bufferedReader, file.getName());
						closeResource(fileReader, file.getName());
					}
					if (addFooter != null)
						vec.add(addFooter);

					allLines = new String[vec.size()];
					allLines = vec.toArray(allLines);
					
					try {
						// The flag is cleared in finally so a failed print cannot leave storage
						// switched off.
						preventSavingOfEftDocument = true;
						res = print(allLines);
					} finally {
						preventSavingOfEftDocument = false;
					}
				}
			}
		} catch (IOException e) {
			res = false;
		}

		return res;
	}

	/**
	 * Only starts listening; initialize must have built the message server first.
	 */
	public void run() {
		if (delegate != null)
			delegate.initialiseServerSocket();
		else
			initialiseServerSocket();

		active = true;
	}

	public void shutdownHook() {
		shutdown();
	}

	/**
	 * Returns true when at least one active core accepted an abort without throwing; a failure on
	 * one core does not stop the others from being aborted.
	 */
	protected boolean abortActiveCores() {
		boolean actioned = false;

		if (coreList != null) {
			for (int i = 0; i < coreList.length; i++) {
				if (coreList[i].isActive()) {
					try {
						log.info("sending abort to " + coreList[i].getName());
						coreList[i].abort();
						actioned = true;
					} catch (Exception e) {
						log.error("failure processing abort - " + e);
					}
				}
			}
		}
		if (!actioned)
			log.info("no active cores to abort");

		return actioned;
	}
	/**
	 * Requires lastdoc to be set, which initialiseEftDocumentStorage guarantees before document
	 * storage is switched on.
	 */
	protected void deleteStoredEftDocuments() {
		File[] filelist = lastdoc.listFiles();
		if (filelist != null && filelist.length > 0) {
			for (int i = 0; i < filelist.length; i++)
				filelist[i].delete();			
		}
	}
	/**
	 * Creates tmp/lastdoc under the instance root once, then empties it, so stored documents never
	 * carry over from before storage was enabled.
	 */
	protected void initialiseEftDocumentStorage() {
		if (lastdoc == null) {
			lastdoc = new File(EFTLink.INSTANCE_ROOT(), "tmp");
			lastdoc.mkdir();
			lastdoc = new File(lastdoc, "lastdoc");
			lastdoc.mkdir();
		}

		deleteStoredEftDocuments();
	}

	protected void initialiseServerSocket() {
		try {
			// The message server is made in initialize, before completeInitialisation sets its
			// inter-message delay, but it only listens when channel0Port is positive.
			if (channel0Port > 0)
				posRequestMessageServer.start();
		} catch (Exception e) {
			log.warn("Socket error - " + e);
		}
	}

	/**
	 * Dispatches one root session by type: service requests (login, logoff, maintenance,
	 * reconciliation, diagnosis, repeat), card service requests (payments and related actions,
	 * with routing, card range rules, loyalty and cashback), commit and sale state notifications,
	 * and channel 2 device requests. Card and service sessions get a device proxy session unless
	 * background, and always get a response unless the POS has closed them.
	 */
	protected void processPOSRequest(OPISession session) {
		OPICardServiceSession cardServiceSession;
		OPIServiceSession serviceSession;
		EPSRequest request, pendingLoyaltyRequest = null;
        DeviceResponse resp;
		EPSResult cardSwipeResponse, loyaltyResult, prevalResult, result;
		EPSOriginalTransaction originalTransaction;
		boolean blacklisted, skipMaintenance;
		String blacklistedProducts, description, eVoucher, maskedPAN, currency;
		CardRange cardRange;
		int core, i, secondaryCore;

		// Reset here, so a disconnect or cancellation affects only the session it interrupted.
		sessionClosedAtPos = false;
		log.info("> POS: " + session.getRequestName() + "/" + session.getRequestType() + "/" + session.getRequestID());
		session.setIfsfCompliance(posIfsfCompliance);
		result = new EPSResult(false);
		// Before the cores exist, card and service requests get an E_UNINITIALISED result; any
		// other session type is terminated without a response.
		if (coreList == null) {
			if (!(session instanceof OPIServiceSession) && !(session instanceof OPICardServiceSession)) {
				session.terminate();
			} else {
				result.setErrorCode(EPSResult.E_UNINITIALISED);
				result.setOperatorMessage(Text.translate("UNINITIALISED"));
				if (session instanceof OPIServiceSession)
					((OPIServiceSession) session).setResult(result);
				else
					((OPICardServiceSession) session).update(result);
				session.sendResponse();
			}
		} else if (session instanceof OPIServiceSession) {
			serviceSession = (OPIServiceSession) session;
			if (session.isBackground()) {
				log.info("Background processing - no device proxy");
			} else {
				// With merged channels the device proxy must reuse this session's own POS
				// connection, so the handler is pointed at it before the session starts.
				if (channelsMerged)
					deviceAccessHandler.setHostSession(session.getParentConnectionSession());
				deviceAccessHandler.startSession(session);
			}
			try {
				// Under OPIParser.LUCAS compliance the stored result is reused; otherwise the
				// previous response is rebuilt as XML. If the previous session was of another
				// kind, the result stays unsuccessful.
				if (serviceSession.getType() == OPIServiceSession.REPEAT_LAST_MESSAGE) {
					if (lastSession != null && lastSession instanceof OPIServiceSession) {
						log.info("Resending last response");
						if (posIfsfCompliance == OPIParser.LUCAS)
							result = ((OPIServiceSession) lastSession).getResult();
						else
							result = serviceSession.buildRepeatLastMessageResponseXML(lastSession);
					} else {
						log.info("No last session to repeat");
					}
				} else if (serviceSession.getType() == OPIServiceSession.LOGIN) {
					if (despoolOnLogon && !disablePrinting && !session.isBackground())
						printSpooledFiles();

					// With a preselected core only that core logs on. Otherwise core 0's result is
					// reported and the remaining cores log on with their results discarded. Each
					// logon uses the fullest form available: store information, then store ID,
					// then workstation and operator only.
					if (preselectedCore >= 0) {
						if (serviceSession.getStoreInformation() != null)
							result = coreList[preselectedCore].logon(serviceSession.getWorkstationID(), serviceSession.getStoreID(), serviceSession.getOperatorID(),
									serviceSession.getStoreInformation());
						else if(!Utils.isNullOrEmpty(serviceSession.getStoreID()))
								result = coreList[preselectedCore].logon(serviceSession.getWorkstationID(), serviceSession.getStoreID(), serviceSession.getOperatorID());
						else
							result = coreList[preselectedCore].logon(serviceSession.getWorkstationID(), serviceSession.getOperatorID());
					} else {
						if (serviceSession.getStoreInformation() != null)
							result = coreList[0].logon(serviceSession.getWorkstationID(), serviceSession.getStoreID(), serviceSession.getOperatorID(),
									serviceSession.getStoreInformation());
						else if(!Utils.isNullOrEmpty(serviceSession.getStoreID()))
                                result = coreList[0].logon(serviceSession.getWorkstationID(), serviceSession.getStoreID(), serviceSession.getOperatorID());
						else
							result = coreList[0].logon(serviceSession.getWorkstationID(), serviceSession.getOperatorID());
						
							
						for (i = 1; i < coreList.length; i++)
							if (serviceSession.getStoreInformation() != null)
								coreList[i].logon(serviceSession.getWorkstationID(), serviceSession.getStoreID(), serviceSession.getOperatorID(),
										serviceSession.getStoreInformation());
							else if(!Utils.isNullOrEmpty(serviceSession.getStoreID()))
								coreList[i].logon(serviceSession.getWorkstationID(), serviceSession.getStoreID(), serviceSession.getOperatorID());
							else
								coreList[i].logon(serviceSession.getWorkstationID(), serviceSession.getOperatorID());
					}

					log.info("EftLink " + EFTLink.BUILD_VERSION);
					for (i = 0; i < coreList.length; i++)
						log.info("core " + i + ": " + coreList[i].getId());

					// Comms details built from the session are attached to the login result.
					EPSComms comms = new EPSComms(serviceSession);
					result.setComms(comms);
				} else if (serviceSession.getType() == OPIServiceSession.LOGOFF) {
					// Follows the logon pattern: core 0's result is reported, the other cores'
					// results are ignored.
					if (preselectedCore >= 0)
						result = coreList[preselectedCore].logoff();
					else {
						result = coreList[0].logoff();
						for (i = 1; i < coreList.length; i++)
							coreList[i].logoff();
					}
				} else if (serviceSession.getType() == OPIServiceSession.ADMINISTRATION) {
					// Maintenance is skipped when despooling printed at least one file, and the
					// result is reported successful either way.
					skipMaintenance = false;
					if (despoolOnMaintenance && !disablePrinting && !session.isBackground())
						skipMaintenance = printSpooledFiles();
					if (!skipMaintenance) {
						if (preselectedCore >= 0)
							coreList[preselectedCore].maintenance();
						else
							coreList[0].maintenance();
					}
					result.setSuccessful(true);
				} else if (serviceSession.getType() == OPIServiceSession.RECONCILIATION_WITHOUT_CLOSURE || serviceSession.getType() == OPIServiceSession.RECONCILIATION_WITH_CLOSURE) {
					if (despoolOnReconciliation && !disablePrinting && !session.isBackground())
						printSpooledFiles();
					// The core receives 0 for reconciliation without closure and 1 for
					// reconciliation with closure.
					int reconciliationType = serviceSession.getType() == OPIServiceSession.RECONCILIATION_WITHOUT_CLOSURE ? 0 : 1;
					// Marking the session background makes deviceAccessDelegate spool every report
					// instead of sending it to the POS printer.
					if (spoolAllReports)
						serviceSession.setBackground(true);
					if (preselectedCore >= 0)
						result = coreList[preselectedCore].reconciliation(reconciliationType);
					else {
						result = coreList[0].reconciliation(reconciliationType);
						// Cores 1..n are reconciled only when core 0 succeeded, unless
						// IndependentCoreReconciliation is set; their results are never reported.
						if (result.isSuccessful() || independentCoreReconciliation)
							for (i = 1; i < coreList.length; i++)
								coreList[i].reconciliation(reconciliationType);
						// Distribution happens only after an all-core reconciliation requested in
						// the foreground, so a distributed dayend arriving as background does not
						// trigger another round.
						if (distributedDayendReconciliation && !serviceSession.isBackground()) {
							log.info("distributing dayend to other clients");
							new Dayend();
						}
					}
				} else if (serviceSession.getType() == OPIServiceSession.DIAGNOSIS) {
					// Only local diagnosis is answered, with the chosen core's id; other
					// qualifiers leave the result unsuccessful.
					if (serviceSession.getTypeQualifier() == OPIServiceSession.DIAGNOSIS_LOCAL) {
						if (preselectedCore >= 0) {
							serviceSession.setDiagnosisResult(coreList[preselectedCore].getId());
						} else
							serviceSession.setDiagnosisResult(coreList[0].getId());
						result.setSuccessful(true);
					}
				} else {
					result.setErrorCode(EPSResult.E_VALIDATION_ERROR);
				}
			} catch (Exception e) {
				log.error("untrapped exception in service session", e);
			}
			// The result is stored even when the POS has gone, so a REPEAT_LAST_MESSAGE can still
			// deliver it.
			serviceSession.setResult(result);
			if (!serviceSession.isBackground())
				deviceAccessHandler.endSession();
			if (sessionClosedAtPos)
				log.info("session has been closed - storing response");
			else
				serviceSession.sendResponse();
		} else if (session instanceof OPICardServiceSession) {
			cardServiceSession = (OPICardServiceSession) session;
			if (session.isBackground()) {
				log.info("Background processing - no device proxy");
			} else {
				if (channelsMerged)
					deviceAccessHandler.setHostSession(session.getParentConnectionSession());
				deviceAccessHandler.startSession(session);
			}
			try {
				request = cardServiceSession.getRequest();
				if (request != null) {

					EPSComms comms = new EPSComms(session);
					// dailyCertsWarningRequired returns true once per day and records the date
					// itself. The warning appears only when TLSExpiryWarningMessageDays (default
					// 90) is positive and the earliest certificate expires sooner than that.
					// Example: 30 days left shows the expiry warning with 30; -5 shows the expired
					// text with 5.
					if(this.dailyCertsWarningRequired()) {
						EPSProperties properties = EFTConfigProperties.getInstance();
						int tlsExpiryWarningMessageDays = properties.getInteger("TLSExpiryWarningMessageDays", 90);

						if (comms.getEarliestCertificateExpiryDate() != null && comms.getEarliestCertificateExpiryDate().length() > 0
								&& comms.getEarliestCertificateExpiryDays() < tlsExpiryWarningMessageDays && tlsExpiryWarningMessageDays > 0) {

							if(comms.getEarliestCertificateExpiryDays() >= 0) { // The certs are still valid, just about to expire
								log.warn("certificates are expiring - sending POS message");
								String certExpiryDays = String.valueOf(comms.getEarliestCertificateExpiryDays());
								String errorMsg = Text.translate("TXT_CERTIFICATES_WARNING").replaceAll("\\{1\\}", certExpiryDays);
								this.display(errorMsg, true);
							} else { // The certs have expired
								log.warn("certificates have expired - sending POS message");
								String certExpiryDays = String.valueOf(comms.getEarliestCertificateExpiryDays());
								String errorMsg = Text.translate("TXT_CERTIFICATES_EXPIRED_WARNING").replaceAll("\\{1\\}", certExpiryDays.replace("-",""));
								this.display(errorMsg, true);
							}
						}
					}

					// Without sale state notifications a new non-zero transaction number means a
					// new sale, so the per-sale lists are cleared first. A number of 0 never
					// counts as a change.
					if (!salesStateMessagesEnabled && request.getTransactionNumber() != 0 && request.getTransactionNumber() != posTransactionNumber){
							log.info("POS transaction number changed - new sale implied");
							posTransactionNumber = request.getTransactionNumber();
							saleStart();
						
					}
					// Reset so a request without items cannot reuse the previous request's total
					// in the split-payment cashback check.
					fullPosTransactionValue = null;
					if (request.getProducts().size() > 0)
						// check validity of items (and apportion split payment if applicable)
						this.validateItems(request);

					blacklisted = false;
					// Blacklisted items are removed from the end of the list so the remaining
					// indices stay valid, and each item's value is taken off the request. Example:
					// items 10.00 and 5.00, the 5.00 one blacklisted, so the request value drops
					// from 15.00 to 10.00.
					if ((request.getAction() == EPSRequest.PAYMENT || request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY) && request.getProducts().size() > 0
							&& EPSProduct.getProductCodeBlacklist() != null) {
						// Check for blacklisted items
						blacklistedProducts = "";
						for (i = request.getProducts().size() - 1; i >= 0; i--) {
							EPSProduct product = request.getProducts().get(i);
							if (product.isBlacklisted()) {
								description = product.getDescription();
								if (description == null)
									description = "item " + (i + 1);
								log.info(description + " eft code " + product.getEftCodeString() + " on EFT blacklist");
								blacklistedProducts += ("\n" + description);
								request.setValue(request.getValue().subtract(product.getValue()));
								request.getProducts().remove(i);
							}
						}

						if (!blacklistedProducts.equals(""))
						{
							// The operator may accept a partial payment only when items remain and
							// BlacklistPartialPayment is set; otherwise the message is shown and
							// the request is declined.
							if (request.getProducts().size() != 0 && blacklistPartialPayment) {
								if ((getOperatorConfirmation("TXT_INVALID_PRODUCT " + blacklistedProducts + "\nTXT_PARTIAL_PAYMENT_PROMPT", null, blacklistPromptTimeout) == 1)) {
									log.info("continuing with reduced item list");
								} else {
									log.info("partial payment declined/cancelled");
									blacklisted = true;
								}
							} else {								
								if ( request.getProducts().size() == 0)
									log.info("no payable items left");
								else
									log.info("partial payment not allowed");
								display("TXT_INVALID_PRODUCT " + blacklistedProducts, true, blacklistPromptTimeout);
								blacklisted = true;
							}
						}
					}
					if (request.getAction() == EPSRequest.REPEAT_LAST_MESSAGE) {
						if (lastSession != null && lastSession instanceof OPICardServiceSession) {
							log.info("Resending last response");
							if (posIfsfCompliance == OPIParser.LUCAS)
								result = ((OPICardServiceSession) lastSession).getResult();
							else
								result = cardServiceSession.buildRepeatLastMessageResponseXML(lastSession);
						} else {
							log.info("No last session to repeat");
						}
					} else if (blacklisted) {
						log.info("No valid products for EFT - declining authorisation");
						display("TXT_DECLINED" + messageBreak + "TXT_INVALID_PAYMENT", true);
					} else {
						// A reversal is matched against the sale's tracked payments by acquirer
						// timestamp plus a matching reference or authorisation code. It is sent to
						// the core that authorised the payment unless the POS already preselected
						// a core; a payment authorised by core 0 leaves routing unchanged.
						if (request.getAction() == EPSRequest.REVERSAL) {
							originalTransaction = request.getOriginalTransaction();
							if (originalTransaction != null && originalTransaction.getAcquirerTimestamp() != null
									&& (originalTransaction.getAcquirerTransactionReference() != null || originalTransaction.getAuthorisationCode() != null)) {
								boolean found = false;

								for (i = 0; i < paymentTracker.size() && !found; i++) {
									OPICardServiceSession paymentSession = paymentTracker.get(i);
									EPSResult paymentResult = paymentSession.getResult();
									found = originalTransaction.getAcquirerTimestamp().equals(paymentResult.getAcquirerTimestamp())
											&& ((originalTransaction.getAcquirerTransactionReference() != null && originalTransaction.getAcquirerTransactionReference().equals(
											paymentResult.getAcquirerTransactionReference())) || (originalTransaction.getAuthorisationCode() != null && originalTransaction.getAuthorisationCode()
											.equals(paymentResult.getAuthorisationCode())));
									if (found) {
										if (paymentSession.getAuthorisingCore() != 0) {
											if (preselectedCore == -1) {
												preselectedCore = paymentSession.getAuthorisingCore();
												log.info("reversal: matching authorisation found, authorised by core " + preselectedCore + "/" + coreList[preselectedCore].getAlias()
														+ " - rerouting");
											} else if (preselectedCore == paymentSession.getAuthorisingCore()) {
												log.info("reversal: matching authorisation found, authorised by core " + preselectedCore + "/" + coreList[preselectedCore].getAlias());
											} else {
												log.warn("reversal: matching authorisation found, authorised by core " + preselectedCore + "/" + coreList[preselectedCore].getAlias()
														+ " - overridden by POS preselection");
											}
										} else {
											log.info("reversal: matching authorisation found, default core");
										}
									}
								}
								if (!found) {
									log.warn("reversal: no matching authorisation found");
								}
							} else {
								log.info("insufficient data to match reversal to authorisation");
							}
						}
						// A cashback flag without an amount opens the cashback prompt, which adds
						// any confirmed amount to the request value.
						if ((request.getAction() == EPSRequest.PAYMENT || request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY)
								&& request.getCashback().signum() == 0 && request.isCashbackRequested() && cashbackManagementEnabled) {
							// cashback requested without an amount - prompt for it
							promptForCashback(request);
						}

						// -1 from here on means "do not authorise"; later checks set it to block
						// the request while still sending a response.
						core = preselectedCore >= 0 ? preselectedCore : 0;
						eVoucher = null;

						if (request.getCard() != null) {
							eVoucher = request.getCard().getPan();
						}

						// For gift card actions the card PAN must pass eVoucher validation; a
						// failure shows the invalid-card message and blocks authorisation.
						if(eVoucher != null && eVoucher.length() > 0 && isGiftCard(request) && !validateEVoucher(eVoucher)) {
							log.warn("eVoucher number failed validation");
							display(Text.translate("TXT_INVALID_CARD"), true);
							
							core = -1;
						}
						// With PromptForCard, a request without card data asks the operator and
						// reads a card through the device path.
						if (promptForCard && request.getCard() == null && this.getOperatorConfirmation("swipe card at POS?") == 1) {
							resp = readCard();
							if (resp.isSuccessful()) {
								request.setCard(resp.getCard());
								log.info("card: " + resp.getCard());
							}
						}

						// Routing priority: ticket reprint to the last financial core, then wallet
						// payments or wallet refunds and reversals to the eWallet core, then gift
						// card actions to the gift card core. A request already blocked stays
						// blocked only in the gift card branch.
						if (request.getAction() == EPSRequest.TICKET_REPRINT && ticketReprintCore != 0) {
							log.info("routing request to TicketReprintCore " + ticketReprintCore);
							core = ticketReprintCore;
						} else if ((request.getActionQualifier() == EPSRequest.PAYMENT_BY_WALLET && eWalletCore > 0)
							|| (request.getAction() == EPSRequest.REFUND | request.getAction() == EPSRequest.REVERSAL) && request.getWallet() != null
							&& request.getWallet().getWalletType() != null && eWalletCore > 0) {
							log.info("routing payment request to EWALLET core " + eWalletCore);
							core = eWalletCore;
						} else if (isGiftCard(request) && giftCardCore > 0 && core >= 0) {
							log.info("routing payment request to Gift Card core " + giftCardCore);
							core = giftCardCore;
						}

						// Remembers where the financial operation went, so a later TICKET_REPRINT
						// reaches the same core.
						if (isFinancialOperation(request))
							ticketReprintCore = core;

						// A loyalty award without a card borrows the loyalty PAN cached from the
						// sale's earlier loyalty result.
						if (request.getAction() == EPSRequest.LOYALTY_AWARD && request.getCard() == null && cachedLoyaltyPAN != null) {
							log.info("reusing loyalty PAN " + cachedLoyaltyPAN + " from preceding loyalty operation");
							request.setCard(new EPSCard());
							request.getCard().setPan(cachedLoyaltyPAN);
						}

						// The combined action is downgraded to PAYMENT when disabled, or when the
						// item total differs from the requested value. Example: items 20.00 and
						// value 15.00 is a part-payment and becomes a plain payment.
						if (request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY) {
							if (!paymentWithLoyaltyEnabled) {
								log.info("combined payment with loyalty not enabled - patching to simple payment");
								request.setAction(EPSRequest.PAYMENT);
							} else if (request.getProducts().size() != 0) {
								BigDecimal itemTotal = new BigDecimal(0);
								for (i = 0; i < request.getProducts().size(); i++) {
									itemTotal = itemTotal.add(request.getProducts().get(i).getValue());
								}

								if (itemTotal.compareTo(request.getValue()) != 0) {
									log.info("combined payment with loyalty incompatible with part-payment - patching to simple payment");
									request.setAction(EPSRequest.PAYMENT);
								}
							}
						}

						if (request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY && paymentWithLoyaltySplit) {
							if (paymentWithLoyaltySplit)
								log.info("splitting up combined payment/loyalty request");
							// The copy keeps the items and value for the loyalty award that
							// follows a successful payment; the original becomes a plain payment.
							pendingLoyaltyRequest = request.copy();
							pendingLoyaltyRequest.setAction(EPSRequest.LOYALTY_AWARD);
							request.setAction(EPSRequest.PAYMENT);
						}

						// Card range rules run in order: disabled range, prevalidation, automatic
						// cashback prompt, cashback permission, minimum spend, then core
						// selection. The first failure clears okSoFar, skips the remaining checks,
						// ejects a held card and blocks authorisation.
						if (request.getCard() != null) {
							if (cardRangeBuilder != null) {
								cardRange = cardRangeBuilder.getCardRange(request.getCard());
								if (cardRange != null) {
									if (request.getCard().getName() == null)
										request.getCard().setName(cardRange.getName());
									request.getCard().setType(cardRange.getCardType());
									request.getCard().setAttributes(cardRange.getExtendedAttributes());
									boolean okSoFar = true;
									if (cardRange.getBooleanAttribute("Disabled", false)) {
										log.info("Card range is disabled");
										result.setOperatorMessage(Text.translate("INVALID_CARD"));
										okSoFar = false;
									}
									// The prevalidation copy goes to the currently chosen core; on
									// success the real request carries the "Prevalidated" card
									// attribute so the core can tell.
									if (okSoFar
											&& cardRange.getBooleanAttribute("Prevalidation", false)
											&& (request.getAction() == EPSRequest.PAYMENT || request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY
													|| request.getAction() == EPSRequest.REFUND || request.getAction() == EPSRequest.PREAUTHORISATION)) {
										log.info("Card requires prevalidation - handled by core " + core);

										EPSRequest prevalRequest = request.copy();
										prevalRequest.setAction(EPSRequest.PREVALIDATION);
										cardServiceSession.setAuthorisingCore(core);
										cardServiceSession.setCancellable(coreList[core].getCapCancellation());
										prevalResult = coreList[core].authorise(prevalRequest);
										if (prevalResult.isSuccessful()) {
											log.info("prevalidation successful");
											request.getCard().setAttribute("Prevalidated", "true");
										} else {
											log.error("prevalidation failed - abandoning transaction");
											okSoFar = false;
										}
									}
									// Offered only when no cashback was asked for, the card is
									// debit or its range allows cashback, and AutoCashbackPrompt
									// is on.
									if (okSoFar && !request.isCashbackRequested() && request.getCashback().signum() == 0
											&& (request.getCard().getCategory() == EPSCard.DEBIT || cardRange.getBooleanAttribute("CashbackAllowed", false)) && autoCashbackPrompt) {
										if (getOperatorConfirmation("TXT_CASHBACK_PROMPT", null, cashbackInputTimeout) == 1) {
											promptForCashback(request);
										}
									}
									// Cashback is refused when the range sets CashbackAllowed
									// false, or leaves it unset for a card whose category is
									// neither 0 nor DEBIT; CashbackNotAllowedOverride lets the
									// operator accept it anyway.
									if (okSoFar && request.getCashback().signum() > 0
											&& (!cardRange.getBooleanAttribute("CashbackAllowed", true) || (cardRange.getAttribute("CashbackAllowed") == null
													&& request.getCard().getCategory() != 0 && request.getCard().getCategory() != EPSCard.DEBIT))) {
										if (cashbackNotAllowedOverride) {
											okSoFar = getOperatorConfirmation("TXT_CASHBACK_NOT_ALLOWED_OVERRIDE", null,
													cashbackInputTimeout) == 1;
										} else {
											display("TXT_CASHBACK_NOT_ALLOWED", true);
											okSoFar = false;
										}
									}
									// Example: MinimumSpend 5.00 and a value of 3.50 needs an
									// operator override within minimumSpendPromptTimeout seconds.
									if (okSoFar && cardRange.getAttribute("MinimumSpend") != null) {
										if (request.getValue().compareTo(new BigDecimal(cardRange.getAttribute("MinimumSpend").getValue())) < 0) {
											okSoFar = getOperatorConfirmation("TXT_MINIMUM_SPEND_OVERRIDE", null,
													minimumSpendPromptTimeout) == 1;
										}
									}
									// The card range core applies only when routing still points
									// at core 0 and the range's core exists; a core chosen earlier
									// wins.
									if (okSoFar && core != cardRange.getCore()) {
										if (core != 0) {
											// a core has already been determined, so the card range core is not used
											log.warn("card PAN " + request.getCard().getPan() + " marked as being handled by core " + cardRange.getCore()
													+ " but we have already preset core " + core);
										} else {
											if (cardRange.getCore() >= coreList.length) {
												log.warn("card PAN " + request.getCard().getPan() + " marked as being handled by core " + cardRange.getCore()
														+ " but this is out of range");
											} else {
												core = cardRange.getCore();
												log.info("card PAN " + request.getCard().getPan() + " handled by core " + core);
											}
										}
									}
									// A card still held by the customer-facing core is ejected
									// through that core before the request is dropped.
									if (!okSoFar) {
										if (request.getCard().isHeld()) {
											if (customerInteractionCore >= 0) {
												log.info("card is still held by core " + customerInteractionCore + " - clearing");
													coreList[customerInteractionCore].deviceAccess(new DeviceRequest(DeviceRequest.EJECT_CARD));
											} else {
												log.error("invalid CardReader core " + customerInteractionCore);
											}
										}
										core = -1;
									}
								} else {
									log.info("unrecognised card details");
								}
							}
							
							
							// The POS echoes back the masked PAN it was given; when that matches
							// the cached card, the full PAN and details are restored before
							// authorisation.
							if (cachedCardDetails != null && cachedCardDetails.matchPAN.equals(request.getCard().getPan())) {
								if (!(cachedCardDetails.card.getPan().equals(request.getCard().getPan()))) {
									// attempt to restore the actual card details rather than the masked version the POS sent us
									request.getCard().setPan(cachedCardDetails.card.getPan());
									log.info("unmasked PAN restored from cached data");
								}
								if (request.getCard().update(cachedCardDetails.card))
									log.info("card details restored from cached data - " + request.getCard());
							}
						}

						// A PaymentProviderName must match the first word of the chosen core's
						// EPSCore<n> entry in EftlinkConfig.properties. For "EPSCore1=Foo options"
						// the name must be Foo, case-insensitive; a mismatch shows a message and
						// blocks authorisation.
						if (core >= 0  && request.getPaymentProviderName() != null && request.getPaymentProviderName().trim().length() > 0) {
							log.debug("PaymentProviderName: " + request.getPaymentProviderName());
							File configFile = new File(EFTLink.INSTANCE_ROOT(), "EftlinkConfig.properties");
							if (configFile.exists()) {
								EPSProperties prop = new EPSFileProperties("EftlinkConfig.properties");
								String coreSpec = prop.getProperty("EPSCore" + core, "");
								if(coreSpec.contains(" ")) {
									coreSpec = coreSpec.substring(0, coreSpec.indexOf(" "));
								}
								log.debug("Selected core: " + coreSpec);
								if (!coreSpec.equalsIgnoreCase(request.getPaymentProviderName())) {
									display(Text.translate("TXT_INVALID_CORE").replaceAll("\\{1\\}", coreSpec).replaceAll("\\{2\\}", request.getPaymentProviderName()), true, invalidCorePromptTimeout);
									core = -1;
								}
							}
						}
						
						cachedCardDetails = null; // ensures subsequently repeated swipes from OPI are not matched against cached data (if one present)

						if (core >= 0) {
							log.info("passing request to core " + core);
							cardServiceSession.setAuthorisingCore(core);
							cardServiceSession.setCancellable(coreList[core].getCapCancellation());
							result = coreList[core].authorise(request.copy()); // note authorise may update the EPSRequest (with action changes say),
																				// so original clean copy is handed
							if (result.isSuccessful())
								log.info("request successful: " + result);
							else
								log.info("request failed: " + result);
						}
						// Receipt text from the core is adapted to the POS's text properties and
						// print width before the session sees it.
						if (result.getText() != null) {
							this.validateTextAttributes(result.getAttributedText());
						}

						// A successful loyalty swipe (action 10) that returned no loyalty card has
						// its card reported as the loyalty card.
						if (request.getAction() == EPSRequest.LOYALTY_SWIPE && result.isSuccessful() && result.getLoyaltyCard() == null && result.getCard() != null) {
							log.info("transferring card swipe response to loyalty field");
							result.setLoyaltyCard(result.getCard());
							result.setCard(null);
						}
						// The session is updated before loyalty card enrichment so the final
						// update after the block carries the enriched objects.
						cardServiceSession.update(result);
						if (result.getLoyaltyCard() != null) {
							if (cardRangeBuilder != null) {
								cardRange = cardRangeBuilder.getCardRange(result.getLoyaltyCard());
								if (cardRange != null) {
									result.getLoyaltyCard().setType(cardRange.getCardType());
									result.getLoyaltyCard().setAttributes(cardRange.getExtendedAttributes());
								}
							}
							// The loyalty PAN is cached only for payment or loyalty-swipe results,
							// and only with caching enabled.
							if (cachedLoyaltyPANEnabled && (request.getAction() == EPSRequest.PAYMENT || request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY || request.getAction() == EPSRequest.LOYALTY_SWIPE)) {
								log.info("caching loyalty card PAN");
								cachedLoyaltyPAN = result.getLoyaltyCard().getPan();
							}
						}

						// A successful balance query can pop up the balance, preferring the tender
						// with the request currency and falling back to the loyalty amount.
						if (request.isLoyalty()) {
							if (request.getAction() == EPSRequest.LOYALTY_BALANCE_QUERY && result.isSuccessful() && loyaltyBalancePopUp) {

								if (result.getTender() != null) {
									display(Text.translate("TXT_LOYALTY_BALANCE").replaceAll("\\{1\\}", request.getCurrency() + result.getTender()), true);
								} else if (result.getLoyaltyAmount() != null) {
									display(Text.translate("TXT_LOYALTY_BALANCE").replaceAll("\\{1\\}", "" + result.getLoyaltyAmount()), true);
								} else {
									log.error("no loyalty amount returned");
								}
							}
						} else {
							// The card range comes from the returned card, or for a voucher of
							// type 2 from the range named "Voucher", which also gives the result
							// an empty card to carry that range's type.
							cardRange = null;
							if (cardRangeBuilder == null) {
								log.error("no card ranges loaded, cannot process card details");
							} else if (result.getCard() != null) {
								cardRange = cardRangeBuilder.getCardRange(result.getCard());
								if (cardRange == null) {
									log.info("unrecognised card returned by core");
								}
							} else if (result.getVoucher() != null && result.getVoucher().getType() == 2) {
								cardRange = cardRangeBuilder.getCardRange("Voucher");
								if (cardRange != null)
									result.setCard(new EPSCard());
								else {
									log.info("unrecognised voucher returned by core");
								}
							} else {
								log.info("no card/voucher returned by core");
							}
							// When both sides have attributes, the core's values override the card
							// range's on the merged set.
							if (cardRange != null) {
								result.getCard().setType(cardRange.getCardType());
								if (result.getCard().getAttributes() == null)
									result.getCard().setAttributes(cardRange.getExtendedAttributes());
								else {
									EPSProperties combinedAttributes = cardRange.getExtendedAttributes();
									combinedAttributes.putAll(result.getCard().getAttributes());
									result.getCard().setAttributes(combinedAttributes);
								}
								if (result.getCard().getName() == null || !result.getCard().isNameFixed())
									result.getCard().setName(cardRange.getName());
								// A referrable failure is resubmitted once to the card range's own
								// core when that differs from the first core and is valid. The
								// original request is copied again and the first result's card is
								// kept on the new result.
								if (!result.isSuccessful() && result.isReferrable() && cardRange.getCore() != core && cardRange.getCore() < coreList.length
										&& !(cardRange.getBooleanAttribute("Disabled", false))) {
									secondaryCore = cardRange.getCore();
									log.info("resubmitting authorisation request to core " + secondaryCore);
									if (isFinancialOperation(request))
										ticketReprintCore = secondaryCore;
									EPSResult primaryResult = result;
									cardServiceSession.setAuthorisingCore(secondaryCore);
									cardServiceSession.setCancellable(coreList[secondaryCore].getCapCancellation());
									result = coreList[secondaryCore].authorise((cardServiceSession.getRequest()).copy());
									result.setCard(primaryResult.getCard().copy());
									cardServiceSession.update(result);
								}

								// Only ever raises loyalty eligibility; the card range may lower
								// it afterwards unless LoyaltyAlwaysAllowed is set.
								if (!result.isLoyaltyAllowed()	&& loyaltyAlwaysAllowed) {
									log.info("LoyaltyAlwaysAllowed - core LoyaltyAllowed=false ignored");
									result.setLoyaltyAllowed(true);
								}

								if (result.isLoyaltyAllowed() && !cardRange.getBooleanAttribute("LoyaltyEligible", true)) {
									if (loyaltyAlwaysAllowed) { 
											log.info("LoyaltyAlwaysAllowed - card range LoyaltyEligible=false ignored");
									} else {
										log.info("card range LoyaltyEligible=false");
										result.setLoyaltyAllowed(false);
									}
								}
								// Card range NonVAT and Volumetric attributes can only switch
								// these flags on, never off.
								if (!result.isNonVAT() && cardRange.getBooleanAttribute("NonVAT", false)) {
									log.info("card range NonVAT override");
									result.setNonVAT(true);
								}
								if (!result.isVolumetric() && cardRange.getBooleanAttribute("Volumetric", false)) {
									log.info("card range Volumetric override");
									result.setVolumetric(true);
								}
							}

							// The PAN and track 2 are masked before the result reaches the POS.
							// The unmasked card is cached first, keyed by the masked PAN, so that
							// a follow-up request can restore it.
							if (cardRangeBuilder != null && result.getCard() != null && result.getCard().getPan() != null) {
								maskedPAN = cardRangeBuilder.maskPanByCardType(result.getCard().getPan(), cardRange);
								if (cachedCardDetailsEnabled)
									cachedCardDetails = new CachedEPSCard(result.getCard().copy(), maskedPAN);
								if (result.getCard().getTrack2() != null)
									result.getCard().setTrack2(result.getCard().getTrack2().replace(result.getCard().getPan(), maskedPAN));
								result.getCard().setPan(maskedPAN);
							}
							// The pending award runs only after a successful payment that allows
							// loyalty, and with LoyaltyPrompt only after the operator confirms
							// within 10 seconds. The same request object is used first to read the
							// loyalty card and then to award against it.
							if (result.isSuccessful() && result.isLoyaltyAllowed() && pendingLoyaltyRequest != null
									&& (!loyaltyPrompt || getOperatorConfirmation("TXT_LOYALTY_PROMPT", null, 10) == 1)) {
								log.info("submitting loyalty award to core " + core);
								log.info("starting with LoyaltySwipe");
								customerInteractionCore = core;
								// The award runs as a loyalty swipe (action 10) and then the award
								// itself (action 4) with the swiped card. customerInteractionCore
								// is set here so that card-read and pinpad requests reach this
								// core.
								pendingLoyaltyRequest.setAction(EPSRequest.LOYALTY_SWIPE);
								cardServiceSession.setCancellable(coreList[core].getCapCancellation());
								cardSwipeResponse = coreList[core].authorise(pendingLoyaltyRequest);

								pendingLoyaltyRequest.setCard(cardSwipeResponse.getCard());
								pendingLoyaltyRequest.setAction(EPSRequest.LOYALTY_AWARD);
								cardServiceSession.setCancellable(coreList[core].getCapCancellation());
								loyaltyResult = coreList[core].authorise(pendingLoyaltyRequest);
								if (loyaltyResult.isSuccessful()) {
									log.info("loyalty award completed");
									result.setLoyaltyAllowed(false); // needed to stop loyalty processing trying to piggyback onto payment
									result.setLoyaltyAmount(loyaltyResult.getLoyaltyAmount());
									result.setLoyaltyCard(new EPSCard());
									result.setLoyaltyCard(loyaltyResult.getLoyaltyCard().copy());
									AttributedText[] loyaltyText = loyaltyResult.getAttributedText();
									if (loyaltyText != null) {
										if (result.getText() == null) {
											result.setText(loyaltyText);
										} else {
											// Loyalty text is appended after the payment text in
											// one receipt array.
											AttributedText[] oldText = result.getAttributedText();
											AttributedText[] combinedText = new AttributedText[oldText.length + loyaltyText.length];
											System.arraycopy(oldText, 0, combinedText, 0, oldText.length);
											for (i = 0; i < loyaltyText.length; i++)
												combinedText[oldText.length + i] = loyaltyText[i];
											result.setText(combinedText);
										}
									}
								} else {
									log.info("loyalty award failed");
								}
							}
						}

						// Successful payment-type actions are tracked for reversal routing,
						// split-payment cashback and item validation; a successful reversal
						// removes its matching payment.
						if (result.isSuccessful()) {
							if (request.getAction() == EPSRequest.PAYMENT || request.getAction() == EPSRequest.REFUND || request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY
									|| request.getAction() == EPSRequest.DISCOUNT || request.getAction() == EPSRequest.FINANCIAL_ADVICE
									|| request.getAction() == EPSRequest.LOYALTY_REDEMPTION || request.getAction() == EPSRequest.SVC_DEDUCT) {
								paymentTracker.add(cardServiceSession);
							} else if (request.getAction() == EPSRequest.REVERSAL) {
								originalTransaction = request.getOriginalTransaction();
								if (originalTransaction != null && originalTransaction.getAcquirerTimestamp() != null
										&& (originalTransaction.getAcquirerTransactionReference() != null || originalTransaction.getAuthorisationCode() != null)) {
									boolean found = false;

									for (i = 0; i < paymentTracker.size() && !found; i++) {
										OPICardServiceSession paymentSession = paymentTracker.get(i);
										if (paymentSession != null) {
											EPSResult paymentResult = paymentSession.getResult();
											// A tracked payment is compared only when the reversal
											// carries a timestamp and both a non-empty reference
											// and authorisation code.
											if (paymentResult != null && originalTransaction != null && originalTransaction.getAcquirerTimestamp() != null
													&& originalTransaction.getAcquirerTransactionReference() != null && !originalTransaction.getAcquirerTransactionReference().isEmpty()
													&& originalTransaction.getAuthorisationCode() != null && !originalTransaction.getAuthorisationCode().isEmpty()) {
												found = originalTransaction.getAcquirerTimestamp().equals(paymentResult.getAcquirerTimestamp())
														&& ((originalTransaction.getAcquirerTransactionReference() != null && originalTransaction.getAcquirerTransactionReference().equals(
														paymentResult.getAcquirerTransactionReference())) || (originalTransaction.getAuthorisationCode() != null && originalTransaction
														.getAuthorisationCode().equals(paymentResult.getAuthorisationCode())));

												if (found) {
													log.info("reversal successful - removing matching payment from cached list");
													paymentTracker.remove(i);
												}
											}
										}
									}
									if (!found) {
										log.warn("reversal successful but failed to find matching payment to update cached list");
									}
								} else {
									// try to identify a promotions/loyalty offline transaction (thus reversal)

									log.info("insufficient data to match reversal to payment - presuming it to be general promotions/loyalty reversal");

									// Without identifying data, the reversal is taken as undoing
									// promotions, so every tracked discount and voucher payment is
									// removed, walking from the end so removals keep indices
									// valid.
									for (i = paymentTracker.size() - 1; i >= 0; i--) {
										OPICardServiceSession paymentSession = paymentTracker.get(i);
										EPSRequest paymentRequest = paymentSession.getRequest();
										EPSResult paymentResult = paymentSession.getResult();

										if (paymentRequest.getAction() == EPSRequest.DISCOUNT) {
											log.info("removing discount <" + paymentResult.getAcquirerTransactionReference() + "/" + paymentResult.getAuthorisationCode()
													+ "> from cached payment list");
											paymentTracker.remove(i);
										} else if (paymentRequest.getAction() == EPSRequest.PAYMENT && paymentRequest.getActionQualifier() == EPSRequest.PAYMENT_BY_VOUCHER) {
											log.info("removing voucher <" + paymentResult.getAcquirerTransactionReference() + "/" + paymentResult.getAuthorisationCode()
													+ "> from cached payment list");
											paymentTracker.remove(i);
										}
									}
								}
							}
						}

						// Failure text is shown to the operator here with a failure beep; the
						// result's message is then set to "NO_MESSAGE", as in rejectSession, so it
						// is not displayed a second time.
						if (!result.isSuccessful() && result.getOperatorMessage() != null) {
							DeviceRequest operatorMessage = new DeviceRequest();
							operatorMessage.setAction(DeviceRequest.DISPLAY_ACKNOWLEDGE);
							operatorMessage.setText("TXT_UNSUCCESSFUL" + messageBreak + result.getOperatorMessage());
							operatorMessage.setBeep(DeviceRequest.FAILURE_BEEP);
							deviceAccess(operatorMessage);
						}
						result.setOperatorMessage("NO_MESSAGE");
					}
				} else {
					result.setOperatorMessage(Text.translate("INTERNAL_ERROR"));
				}
			} catch (Exception e) {
				log.error("untrapped exception in card service session", e);
				result.setOperatorMessage(Text.translate("INTERNAL_ERROR"));
			}
			// Repeated outside the try so that an exception's INTERNAL_ERROR message also reaches
			// the session.
			cardServiceSession.update(result);

			// Currency falls back from the result to the request and then to an empty string.
			if (result.isSuccessful() && result.getCashback().signum() > 0 && showCashbackWarning) {
				currency = result.getCurrency();
				if (currency == null)
					currency = cardServiceSession.getRequest().getCurrency();
				if (currency == null)
					currency = "";

				display(Text.translate("TXT_CASHBACK_DUE").replaceAll("\\{1\\}", currency + result.getCashback()), true);
			}

			// Cleared so a confirmed cashback line does not appear on the next session's displays.
			displayTextExtension = null;
			if (!cardServiceSession.isBackground())
				deviceAccessHandler.endSession();
			if (sessionClosedAtPos)
				log.info("session has been closed - storing response");
			else
				cardServiceSession.sendResponse();
			// Recorded even when the POS has closed the session.
			transactionHistory.add(new EPSOperation(cardServiceSession.getRequest(), cardServiceSession.getResult()));
		} else if (session instanceof OPICommitNotificationSession) {
			// Commit notifications are only logged; no response is sent for them.
			OPICommitNotificationSession commitNotificationSession = (OPICommitNotificationSession) session;
			try {

				if (commitNotificationSession.isSuccesssful()) {
					log.info("Transaction committed OK by POS");
				} else {
					log.warn("POS has reported a commit failure, but there is nothing we can do about it");
				}
			} catch (Exception e) {
				log.error("untrapped exception in commit notification session", e);
			}
		} else if (session instanceof OPISaleStateNotificationSession) {
			if (this.isDeviceSession) {
				log.warn("Received a sale state notification with a current Device request session. Rejecting the sale state message.");
				return;
			}
			OPISaleStateNotificationSession saleStateNotificationSession = (OPISaleStateNotificationSession) session;

			// UNKNOWN states are ignored entirely. The first known state switches on sale state
			// handling, loyalty PAN caching and receipt storage for the rest of the run.
			if (saleStateNotificationSession.getSaleState() != OPISaleStateNotificationSession.UNKNOWN) {
				if (!salesStateMessagesEnabled) {
					log.info("POS supports sales state notification messages");
					salesStateMessagesEnabled = true;
					
					// automatically enable these features
					log.info("Loyalty PAN cacheing enabled");
					cachedLoyaltyPANEnabled = true;
					
					log.info("Print files storage enabled");
					eftDocumentStorageEnabled = true;
					initialiseEftDocumentStorage();
				}
				
				// Once the POS sends SaleStart, cached loyalty data is cleared at sale start
				// instead of sale end.
				if (!clearCachedDataOnSaleStart && saleStateNotificationSession.getSaleState() == OPISaleStateNotificationSession.SALE_START) {
					log.info("POS supports SaleStart messages - that will be trigger for clearing cached data");
					clearCachedDataOnSaleStart = true;
				}

				if (saleStateNotificationSession.getSaleState() == OPISaleStateNotificationSession.SALE_START) {
					saleStart();
				} else if (saleStateNotificationSession.getSaleState() == OPISaleStateNotificationSession.SALE_END) {
					saleEnd();
				}

                // Read on every notification, so changes to the shared configuration take effect
                // without reinitialising.
                EPSProperties properties = EFTConfigProperties.getInstance();
				boolean DelegateLineDisplay = properties.getBoolean("DelegateLineDisplay", false);
				String LineDisplayDelegateList = properties.getProperty("LineDisplayDelegateList", null);
				boolean pedPoolEnabled = properties.getBoolean("PEDPoolEnabled", false);


				if (coreList != null) {
					try {
						// Each core allowed by the delegate list is told a sale started, with the
						// transaction number when it is non-zero. With PEDPoolEnabled each
						// notification is preceded by a 500 ms pause while waitOnSaleStart is
						// raised.
						if (saleStateNotificationSession.getSaleState() == OPISaleStateNotificationSession.SALE_START) {
							long transactionNumber = saleStateNotificationSession.getTransactionNumber();
							for (i = 0; i < coreList.length; i++) {
							    if ( !DelegateLineDisplay || checkAgainstDelegateList(LineDisplayDelegateList, String.valueOf(i))) {
									if (pedPoolEnabled) { // delay before notifying the core
										this.waitOnSaleStart = true;
										try {
											Thread.sleep(500);
										}catch(InterruptedException e){}
									}

										if (transactionNumber != 0)
											coreList[i].posTransactionInProgress(transactionNumber);
										else
											coreList[i].posTransactionInProgress(true);
								}

							}
							// Cleared after the loop so SALE_IN_PROGRESS notifications polling the
							// flag can proceed.
							this.waitOnSaleStart = false;
						} else if (saleStateNotificationSession.getSaleState() == OPISaleStateNotificationSession.SALE_END) {
							for (i = 0; i < coreList.length; i++) {
							    if ( !DelegateLineDisplay || checkAgainstDelegateList(LineDisplayDelegateList, String.valueOf(i))) {
									coreList[i].posTransactionInProgress(false);
								}

							}
						} else if (saleStateNotificationSession.getSaleState() == OPISaleStateNotificationSession.SALE_IN_PROGRESS) {
							long transactionNumber = saleStateNotificationSession.getTransactionNumber();
							for (i = 0; i < coreList.length; i++) {
								if ( !DelegateLineDisplay || checkAgainstDelegateList(LineDisplayDelegateList, String.valueOf(i))) {
									if (pedPoolEnabled) {
										this.waitOnSaleStart();
									}
									if (transactionNumber != 0) {
										coreList[i].posTransactionInProgress(transactionNumber);
									}else {
										coreList[i].posTransactionInProgress(true);
									}
								}
							}
						}
					} catch (Exception e) {
						log.error("untrapped exception in sale notification session", e);
					}

				} else {
					log.info("not initialised yet, message ignored");
				}
			}
		} else if (session instanceof OPIDeviceSession) {
			this.isDeviceSession = true;
			OPIDeviceSession deviceSession = (OPIDeviceSession) session;

			String requestType = deviceSession.getRequestType();
			DeviceRequest deviceRequest = deviceSession.getDeviceRequest();

			// Custom input and output requests go to the custom forms core, overriding any
			// preselection for this session.
			if (customFormCore >= 0 && requestType != null && (requestType.equalsIgnoreCase("output") || requestType.equalsIgnoreCase("input"))) {
				log.info("routing DeviceRequest request to custom forms core " + customFormCore);
				this.preselectedCore = customFormCore;
			}

			try {
				DeviceResponse response;
                if (preselectedCore >= 0)
					response = coreList[preselectedCore].deviceAccess(deviceRequest);
				else
					response = coreList[0].deviceAccess(deviceRequest);

				deviceSession.setDeviceResponse(response);
				deviceSession.sendResponse();

			} catch (Exception e) {
				log.error("untrapped exception in channel 2 device rquest\n", e);
			}
		}

		// Runs for every non-background session, including the notification and device sessions
		// that never started one; the handler is null before initialisation.
		if (deviceAccessHandler != null && !session.isBackground())
			deviceAccessHandler.endSession();

		// A repeat request never replaces lastSession, so consecutive repeats keep resending the
		// original response.
		if (!"RepeatLastMessage".equals(session.getRequestType())){
			lastSession = session;
		}
		this.isDeviceSession = false;
	}

	/**
	 * Polls every 200 ms and gives up after 1000 ms, five polls, even if the flag is still raised;
	 * an interrupted sleep is logged and counted as a poll.
	 */
	protected void waitOnSaleStart() {
		int sleep = 200 ; // time between checks
		int wait = 0 ;
		int saleStartTimeout = 1000 ;
		while (this.waitOnSaleStart) {
			 log.info("waiting for Sale Start") ;
			try {
				Thread.sleep(sleep);
				if (saleStartTimeout != 0) {
					wait += sleep;
				}
			} catch (InterruptedException e) {
				log.error("delay error");
			}
			if (wait >= saleStartTimeout) {
				log.debug("saleStartTimout exceeded");
				break;
			}
		}
	}

	/**
	 * Clears the per-sale payment and history lists; the loyalty PAN is cleared here only while
	 * the POS does not send SaleStart.
	 */
	protected void saleEnd() {
		if (!clearCachedDataOnSaleStart)
			cachedLoyaltyPAN = null;
		if (paymentTracker.size() > 0) {
			log.debug("clearing payment tracker list");
			paymentTracker.clear();
		}
		if (transactionHistory.size() > 0) {
			log.debug("clearing transaction history");
			transactionHistory.clear();
		}
	}

	/**
	 * Also discards the previous sale's stored receipts so a reprint covers only this sale.
	 */
	protected void saleStart() {
		// Clearing the tracker lists
		if (eftDocumentStorageEnabled)
			deleteStoredEftDocuments();

		if (clearCachedDataOnSaleStart)
			cachedLoyaltyPAN = null;
		if (paymentTracker.size() > 0) {
			log.info("clearing payment list");
			paymentTracker.clear();
		}
		if (transactionHistory.size() > 0) {
			log.debug("clearing transaction history");
			transactionHistory.clear();
		}
	}

	/**
	 * Stops the file printer relay, uninitialises the cores, then stops the message server; a stop
	 * failure, for instance when it never started, is ignored.
	 */
	protected void shutdown() {
		log.info("OPIServer - shutting down");
		if (filePrinterRelay != null) {
			filePrinterRelay.stop();
			filePrinterRelay = null;
		}
		if (!multiserver && log != null)
			EPSLogger.setLogWindowEnabled(false);
		uninitialise();
		try {
			posRequestMessageServer.stop();
		} catch (Exception e) {
		}
		active = false;
		log.info("OPIServer - shutdown done");
	}

	/**
	 * Writes the text as eftdoc.(count+1), so with two stored files the next one is eftdoc.3.
	 * Empty text and reprints are skipped, and false is returned only when writing fails.
	 */
	protected boolean storeLastEftDocuments(String[] text) {		
		boolean res = true;
		if (text != null && text.length > 0 && !preventSavingOfEftDocument) {	
			// lastdoc directory = "tmp" + File.separator + "lastdoc"
			File[] filelist = lastdoc.listFiles();
			int numOfFiles = 0;
			if (filelist != null)
				numOfFiles = filelist.length;
			String filename = "eftdoc";
			try {
				storeToFile(lastdoc, filename + "." + (1+numOfFiles), false, text);								
			} catch (IOException e) {
				res = false;
			}							
		}

		return res;
	}

	/**
	 * Emulates Centre, Right and Split for a POS that cannot align text, by padding to the print
	 * width, which DoubleWidth halves. Lines already at full width and barcode lines are left
	 * alone, and the attributes consumed are removed.
	 */
	private void applyAlignmentAttributes(AttributedText[] textLines) {
		String line, leftSide, rightSide, oldAttributes[];
		String[] attributes;
		int splitPos, head, localPrintWidth;
		boolean barcode;

		for (int i = 0; i < textLines.length; i++) {
			line = textLines[i].getText();
			attributes = textLines[i].getAttributes();

			localPrintWidth = printWidth;
			for (int j = 0; j < attributes.length; j++) {
				if ("DoubleWidth".equals(attributes[j])) {
					localPrintWidth /= 2;
					break;
				}
			}

			if (line.length() < localPrintWidth) {
				barcode = false;
				for (int j = 0; j < attributes.length; j++) {
					if (attributes[j].startsWith("Barcode")) {
						barcode = true;
						break;
					}
				}

				if (!barcode) {
					for (int j = 0; j < attributes.length; j++) {
						if ("Centre".equals(attributes[j])) {
							// Example: width 40 and a 10-character line give head (40 - 10 + 1) /
							// 2 = 15, so the text sits in columns 16 to 25.
							head = (localPrintWidth - line.length() + 1) / 2;
							line = spaces(head) + line;
							attributes[j] = null;
						} else if ("Right".equals(attributes[j])) {
							head = localPrintWidth - line.length();
							line = spaces(head) + line;
							attributes[j] = null;
						} else if ("Split".equals(attributes[j])) {
							// The split point is the first "^", or failing that the first space,
							// and that character itself is dropped. Example: width 40 and
							// "Total^9.99" give "Total", 31 spaces and "9.99", 40 characters in
							// all.
							splitPos = line.indexOf("^");
							if (splitPos < 0)
								splitPos = line.indexOf(' ');
							if (splitPos >= 0) {
								leftSide = line.substring(0, splitPos);
								rightSide = line.substring(splitPos + 1);
								head = (localPrintWidth - (line.length() - 1));
								line = leftSide + spaces(head) + rightSide;
							} else {
								log.error("invalid/missing split char");
							}
							attributes[j] = null;
						}
					}

					int attributesRemaining = 0;
					for (int j = 0; j < attributes.length; j++) {
						if (attributes[j] != null)
							attributesRemaining++;
					}

					oldAttributes = attributes;
					attributes = new String[attributesRemaining];
					// Filling the shorter array from the end keeps the remaining attributes in
					// their original order.
					for (int j = oldAttributes.length - 1; j >= 0 && attributesRemaining > 0; j--) {
						if (oldAttributes[j] != null) {
							attributesRemaining--;
							attributes[attributesRemaining] = oldAttributes[j];
						}
					}

					textLines[i].setAttributes(attributes);
					textLines[i].setText(line);
				}
			}
		}
	}

	/**
	 * The list holds comma-separated core indices compared without trimming, so "0,2" approves
	 * core "2" but "0, 2" does not. A null list approves every core.
	 */
	private boolean checkAgainstDelegateList(String argDelegateList, String argcore) {
		boolean isDelegate = false;

		// If missing delegate list, it don't check anything and do approve all line display active cores
		if (argDelegateList != null) {
			log.debug("checking core " + argcore + " against delegate list ");
			for (String core : argDelegateList.split(",")) {
				if (argcore.equalsIgnoreCase(core)) {
					isDelegate = true;
					log.debug("core " + argcore + " is on delegate list");
					return isDelegate;
				}
			}
		} else {
			log.warn("delegate list is not configured so approval all active cores");
			isDelegate = true;
			return isDelegate;
		}
		return isDelegate;
	}

	/**
	 * Lines longer than printWidth lose trailing spaces, then the longest run of spaces is
	 * shortened by one, repeatedly, until the line fits or only single spaces remain. Example:
	 * width 10 and "Total     9.99" (14 characters) goes 5, 4, 3, 2 spaces down to "Total 9.99".
	 * No non-space character is removed.
	 */
	private void checkLineLength(AttributedText[] textLines) {
		String[] lines;
		String line, multiline, spaces;
		boolean allSpacesSquashed;

		spaces = spaces(printWidth);

		for (int i = 0; i < textLines.length; i++) {
			multiline = textLines[i].getText();

			// The -1 limit keeps trailing empty lines, so rejoining gives back the same number of
			// lines.
			lines = multiline.split("\n", -1);
			for (int j = 0; j < lines.length; j++) {
				line = lines[j];

				if (line.length() > printWidth) {
					while (line.endsWith(" ")) // strip trailing spaces, they are pretty well useless
						line = line.substring(0, line.length() - 1);
					allSpacesSquashed = false;
					while (line.length() > printWidth && !allSpacesSquashed) { // squeeze as much white-space out of line as possible before doing character
																				// count truncation
						for (int k = Math.min(line.length(), spaces.length()); k > 0; k--) {
							if (k == 1)
								allSpacesSquashed = true;
							else if (line.indexOf(spaces.substring(0, k)) >= 0) {
								line = line.replaceFirst(spaces.substring(0, k), spaces.substring(0, k - 1));
								break;
							}
						}
					}
					lines[j] = line; // either truncated or fully squashed
				}
			}

			multiline = lines[0];
			for (int j = 1; j < lines.length; j++)
				multiline += ("\n" + lines[j]);

			textLines[i].setText(multiline);
		}
	}

	private void clearRootSession() {
		rootSession = null;
		rootSessionThread = null;
	}

	/**
	 * Removes null attributes, plus style attributes when the STYLE bit is clear and barcode
	 * attributes when the BARCODE bit is clear, then compacts the array in its original order.
	 */
	private void clearUnsupportedAttributes(AttributedText[] textLines) {
		String[] attributes, oldAttributes;
		int attributesCount;

		for (int i = 0; i < textLines.length; i++) {
			attributes = textLines[i].getAttributes();
			attributesCount = attributes.length;

			for (int j = 0; j < attributes.length; j++) {
				if (attributes[j] == null)
					attributesCount--;
				else if ((((posTextProperties & STYLE) == NONE) && ("DoubleHeight".equals(attributes[j]) || "DoubleWidth".equals(attributes[j]) || "Bold".equals(attributes[j])))
						|| (((posTextProperties & BARCODE) == NONE) && attributes[j].startsWith("Barcode"))) {
					attributes[j] = null;
					attributesCount--;
				}
			}

			oldAttributes = attributes;
			attributes = new String[attributesCount];
			for (int j = oldAttributes.length - 1; j >= 0 && attributesCount > 0; j--) {
				if (oldAttributes[j] != null) {
					attributesCount--;
					attributes[attributesCount] = oldAttributes[j];
				}
			}

			textLines[i].setAttributes(attributes);
		}
	}

	/**
	 * Second stage of initialisation. It runs once per initialisation, from initialisePosType
	 * under static configuration or from an Initialise message under dynamic configuration. The
	 * handlers, text tables and all options are set before the cores are created, because core
	 * creation receives this host and may call back into it.
	 */
	private void completeInitialisation(EPSProperties properties, EPSCoreConfig[] dynamicCores) {
		autoUninitialisation = properties.getBoolean("AutoUninitialisation", false);

		int interMessageDelay = properties.getInteger("PosRequestInterMessageDelay", DEFAULT_POS_REQUEST_INTER_MESSAGE_DELAY);
		if (interMessageDelay != DEFAULT_POS_REQUEST_INTER_MESSAGE_DELAY) {
			log.info("Inter-message delay " + interMessageDelay + "ms set for POS interface");
		}
		posRequestMessageServer.setInterMessageDelay(interMessageDelay);

		// initialize device access handler (for public device access)
		deviceAccessHandler = new OPIServerDeviceAccessHandler(this, channel1IP, channel1Port, properties);
		// -1 as the channel 1 port means the device proxy has no socket of its own and shares the
		// POS connection.
		channelsMerged = channel1Port == -1 || properties.getBoolean("SingleSocket", false);
		dataAccessHandler = new DataAccessHandler(channel3IP, channel3Port, properties);

		int servers = properties.getInteger("NumServers", 0);
		if (servers > 0)
			Text.initialise(false, properties.getProperty("DisplayLanguage", "EN"), properties);
		else
			Text.initialise(true, properties.getProperty("DisplayLanguage", "EN"), properties);

		spoolAllReports = properties.getBoolean("SpoolAllReports", false);
		despoolOnLogon = properties.getBoolean("DespoolOnLogon", false);
		despoolOnMaintenance = properties.getBoolean("DespoolOnMaintenance", true);
		despoolOnReconciliation = properties.getBoolean("DespoolOnReconciliation", true);
		distributedDayendReconciliation = properties.getBoolean("DistributedDayendReconciliation", false);
		if (distributedDayendReconciliation) {
			try {
				String hostName = InetAddress.getLocalHost().getHostName();
				InetAddress inetAddresses[] = InetAddress.getAllByName(hostName);
				InetAddress inetAddress;
				for (int i = 0; i < inetAddresses.length; i++) {
					inetAddress = inetAddresses[i];
					log.info("excluding " + inetAddress.getHostAddress() + " from dayend list");
					Dayend.exclude(inetAddress.getHostAddress(), channel0Port);
				}
			} catch (Exception e) {
				log.warn("DistributedDayendReconciliation local IP check failed - " + e);
			}
			log.info("excluding 127.0.0.1 from dayend list");
			Dayend.exclude("127.0.0.1", channel0Port);
		}
		independentCoreReconciliation = properties.getBoolean("IndependentCoreReconciliation", false);
		disablePrinting = properties.getBoolean("DisablePrinting", false);
		showPrintingDialog = properties.getBoolean("ShowPrintingDialog", false);

		// Both defaults depend on posType, which initialisePosType sets before calling this
		// method.
		printerImpliedOnline = properties.getBoolean("PrinterImpliedOnline", posType == POS_TYPE_LUCAS);
		printWidth = properties.getInteger("PrintWidth", posType == POS_TYPE_LUCAS ? 36 : 40);
		// The default 6 sets STYLE and BARCODE but not ALIGNMENT, so alignment is padded locally.
		posTextProperties = properties.getInteger("PosTextProperties", 6);

		paymentWithLoyaltySplit = "split".equalsIgnoreCase(properties.getProperty("PaymentWithLoyalty"));
		if (paymentWithLoyaltySplit)
			paymentWithLoyaltyEnabled = true;
		else
			paymentWithLoyaltyEnabled = properties.getBoolean("PaymentWithLoyalty", true);

		// LoyaltyPrompt is read only when combined payment with loyalty is enabled; otherwise it
		// keeps its earlier value, false on a first initialisation.
		if (paymentWithLoyaltyEnabled)
			loyaltyPrompt = properties.getBoolean("LoyaltyPrompt", true);
		loyaltyBalancePopUp = properties.getBoolean("LoyaltyBalancePopUp", false);
        loyaltyAlwaysAllowed = properties.getBoolean("LoyaltyAlwaysAllowed", false);
		
		cachedCardDetailsEnabled = properties.getBoolean("CachedCardDetailsEnabled", false);

		promptForCard = properties.getBoolean("PromptForCard", false);
		showCashbackWarning = properties.getBoolean("ShowCashbackWarning", true);
		autoCashbackPrompt = properties.getBoolean("AutoCashbackPrompt", false);
		cashbackNotAllowedOverride = properties.getBoolean("CashbackNotAllowedOverride", false);
		cashbackManagementEnabled = properties.getBoolean("CashbackManagement", true);
		// Cashback options are read only with cashback management on. An empty list or "none"
		// leaves only the keypad prompt, and spaces are removed so "10, 20" becomes "10,20".
		if (cashbackManagementEnabled) {
			cashbackSplitPaymentBlockEnabled = properties.getBoolean("CashbackSplitPaymentBlock", false);
			fixedCashbackList = properties.getProperty("FixedCashbackList", FIXED_CASHBACK_LIST);
			if ("".equals(fixedCashbackList) || "none".equalsIgnoreCase(fixedCashbackList))
				fixedCashbackList = null;
			if (fixedCashbackList != null)
				fixedCashbackList = fixedCashbackList.replaceAll(" ", "");
			maximumCashback = properties.getInteger("MaximumCashback", MAXIMUM_CASHBACK);
			cashbackGranularity = properties.getInteger("CashbackGranularity", CASHBACK_GRANULARITY);
			cashbackInputTimeout = properties.getInteger("CashbackResponseTimeout", CASHBACK_INPUT_TIMEOUT);
			cashbackAcknowledgementTimeout = properties.getInteger("CashbackAcknowledgementTimeout", CASHBACK_ACKNOWLEDGEMENT_TIMEOUT);
			cashbackTrigger = properties.getProperty("CashbackTrigger", CASHBACK_TRIGGER);
		}

		validateItemValues = properties.getBoolean("ValidateItemValues", true);
		// The validator receives the payment tracker list itself, so it sees payments added later
		// in the sale.
		itemValidator = new OPIServerItemValidator(properties, paymentTracker);
		EPSProduct.setFuelProductCodeList(properties.getProperty("FuelProductCodeList", FUEL_PRODUCT_CODE_LIST), properties.getProperty("DispensableFuelProductCodeList",
				DISPENSABLE_FUEL_PRODUCT_CODE_LIST));

		EPSProduct.setProductCodeBlacklist(properties.getProperty("ProductCodeBlacklist", null));
		if (EPSProduct.getProductCodeBlacklist() != null) {
			blacklistPromptTimeout = properties.getInteger("BlacklistPromptTimeout", DEFAULT_BLACKLIST_PROMPT_TIMEOUT);
			blacklistPartialPayment = properties.getBoolean("BlacklistPartialPayment", false);

		}
		invalidCorePromptTimeout = properties.getInteger("InvalidCorePromptTimeout", DEFAULT_INVALID_CORE_PROMPT_TIMEOUT);
        minimumSpendPromptTimeout = properties.getInteger("MinimumSpendPromptTimeout", 30);

		abortRequestFilter = properties.getBoolean("AbortRequestFilter", false);
		abortRequestFilterExtension = properties.getInteger("AbortRequestFilterExtension", 100);

		sessionQueueTimeout = properties.getInteger("SessionQueueTimeout", DEFAULT_SESSION_QUEUE_TIMEOUT);
		dayendLoginHoldTimeout = properties.getInteger("DayendLoginHoldTimeout", DEFAULT_DAYEND_LOGIN_HOLD_TIMEOUT);

		// In MessageBreak, '_' stands for a space and '|' for a newline, so "|_" becomes a newline
		// followed by a space.
		messageBreak = properties.getProperty("MessageBreak", "\n");
		messageBreak = messageBreak.replace('_', ' ');
		messageBreak = messageBreak.replace('|', '\n');

		if (properties.getProperty("DecimalPlaces") != null)
		{
			int dp = properties.getInteger("DecimalPlaces",2);
			log.info("setting " + dp + " decimal places");
			EFTLink.setMonetaryDP(dp);
		}
		String libPath = properties.getProperty("LibraryPath", posType == POS_TYPE_LUCAS ? LUCAS_LIB_PATH : null);
		if (libPath != null) {
			EFTLink.setLibraryPath(libPath);
		}

		// Properties named TaxCode<letter> register one tax rate each: "TaxCodeA=20" adds rate 20
		// for 'A'. A bare "TaxCode" or a non-numeric rate is logged and skipped.
		Enumeration<?> propertyList = properties.propertyNames();
		String property;
		while (propertyList.hasMoreElements()) {
			property = (String) propertyList.nextElement();
			if (property.startsWith("TaxCode")) {
				try {
					char taxLetter = property.charAt(7);
					BigDecimal taxRate = new BigDecimal(properties.getProperty(property));
					EPSTaxCode.add(new EPSTaxCode(taxLetter, taxRate));
				} catch (Exception e) {
					log.error("invalid tax rate " + property + "/" + properties.getProperty(property));
				}
			}
		}

		// Cores are created only after all settings they might read; a null list leaves the server
		// uninitialised.
		coreList = EPSCoreFactory.getCores(dynamicCores, properties, this);

		if (coreList != null) {
			// Routing cores default to -1 and fall back to -1 when the configured index is not
			// below the core count.
			eWalletCore = -1;
			if (properties.getProperty("EwalletCore") != null) {
				eWalletCore = properties.getInteger("EwalletCore", 0);
				if (eWalletCore >= coreList.length) {
					log.error("invalid eWalletCore setting");
					eWalletCore = -1;
				} else
					log.info("core " + eWalletCore + " is eWallet core");
			}
			giftCardCore = -1;
			if (properties.getProperty("GiftCardCore") != null) {
				giftCardCore = properties.getInteger("GiftCardCore", 0);
				log.info("core " + giftCardCore + " is gift card core");

				if (giftCardCore >= coreList.length) {
					log.error("invalid giftCardCore setting");
					giftCardCore = -1;
				}
			}
			customFormCore = -1;
			if (properties.getProperty("CustomFormCore") != null) {
				customFormCore = properties.getInteger("CustomFormCore", 0);
				log.info("custom forms will be routed to core " + customFormCore);

				if (customFormCore >= coreList.length) {
					log.error("invalid customFormCore setting");
					customFormCore = -1;
				}
			}
			// ReferralCore falls back to 0 when out of range, and SelfReferralEnabled is only read
			// for a valid referral core.
			referralCore = properties.getInteger("ReferralCore", 0);
			if (referralCore >= coreList.length) {
				log.error("invalid ReferralCore setting");
				referralCore = 0;
			} else {
				log.info("authorisation/validation referrals will be routed to core " + referralCore);

				selfReferralEnabled = properties.getBoolean("SelfReferralEnabled", false);
				if (selfReferralEnabled)
					log.info("self-referral enabled");
			}

			// Each VoucherCore.* value is "core[,code...]", with the core given by index or alias.
			// Example: "2,123,456" routes vouchers starting 123 or 456 to core 2, while a lone "2"
			// is stored under the key "".
			propertyList = properties.propertyNames();
			while (propertyList.hasMoreElements()) {
				property = (String) propertyList.nextElement();
				if (property.startsWith("VoucherCore.")) {
					try {
						String[] args = properties.getProperty(property).split(",");
						int core = parseCoreSelection(args[0].trim());
						if (core >= 0) {
							if (args.length == 1) {
								voucherCoreMap.put("", new Integer(core));
								log.info("unidentified vouchers will be routed to core " + core);
							} else {
								for (int i = 1; i < args.length; i++) {
									String voucherCode = args[i].trim();
									voucherCoreMap.put(voucherCode, new Integer(core));
									log.info("vouchers starting " + voucherCode + " will be routed to core " + core);
								}
							}
						} else
							log.error("invalid voucher core id in <" + property + ">");
					} catch (Exception e) {
						log.error("error processing <" + property + ">", e);
					}
				}
			}

			// Stays -1 until a loyalty award picks the core that faces the customer.
			customerInteractionCore = -1;
		}

		
		
		// A "./" path is resolved against the instance root, so "./conf/CardRange.xml" becomes the
		// instance root's canonical path followed by "/conf/CardRange.xml". If loading fails, a
		// dummy builder is used so card range lookups still run.
		String cardRangeFile = properties.getProperty("CardRangeFile", EFTLink.PRIMARY_ROOT + File.separator + "CardRange.xml");
		try {			
			if (cardRangeFile.startsWith("./") || cardRangeFile.startsWith("." + File.separator))
			{ 
				String fileLoc = cardRangeFile.replace('/', File.separatorChar).substring(1);
				cardRangeFile = EFTLink.INSTANCE_ROOT().getCanonicalPath() + fileLoc;
			}
			if (!EFTLink.isValidFolder(new File(cardRangeFile)))
				throw new Exception("File location not valid: " + cardRangeFile);
			cardRangeBuilder = new CardRangeBuilder(new File(cardRangeFile));
		} catch (Exception e) {
			log.error("failed to load card range file - " + e);
			try {
				log.info("invoking dummy CardRangeBuilder");
				cardRangeBuilder = new CardRangeBuilder((URL) null);
			} catch (Exception e2) {
				log.error("failed to load dummy CardRangeBuilder - " + e2);
			}
		}

		if (properties.getBoolean("FilePrinterRelayEnabled", false)) {
			filePrinterRelay = new FilePrinterRelay(properties);
			filePrinterRelay.start();
		}
	}

	/**
	 * Order of checks: no root session or a POS-closed session refuses access. A background
	 * session skips POS output, implied-online printers and cashback triggers are answered
	 * locally, and print, printer status and card reads get special handling. Pinpad requests go
	 * to the customer core when several cores exist, and everything else goes to the channel 1
	 * handler.
	 */
	private DeviceResponse deviceAccessDelegate(DeviceRequest request) {
		DeviceResponse response;

		if (rootSession == null) {
			log.error("device access only allowed while there is an active channel 0 session");
			return new DeviceResponse(false);
		} else if (sessionClosedAtPos) {
			log.error("device access disabled - POS has closed session");
			return new DeviceResponse(false);
		}

		// A POS display in background counts as successful so the core carries on; any other
		// POS-targeted request fails.
		if (rootSession.isBackground() && request.getTarget() == DeviceRequest.POS) {
			log.warn("background processing - display request skipped");
			if (request.getAction() == DeviceRequest.DISPLAY)
				return new DeviceResponse(true);
			else
				return new DeviceResponse(false);
		} else if (request.getAction() == DeviceRequest.PRINTER_STATUS && printerImpliedOnline) {
			response = new DeviceResponse(true);
			response.setDeviceProperties(new Properties());
			response.getDeviceProperties().setProperty("Status", "Online");
			if (printWidth > 0) {
				response.getDeviceProperties().setProperty("PrintWidth", "" + printWidth);
			}
			return response;
		} else if (request.getAction() == DeviceRequest.DISPLAY_KEYPAD && cashbackManagementEnabled && !cashbackManagementActive
				&& request.getText()[0].toLowerCase().indexOf(cashbackTrigger) >= 0) {
			log.info("cashback trigger detected - " + request);

			return promptForCashback(request);
		} else {
			// Non-print text is expanded from message keys, and a DISPLAY also gets a blank line
			// plus any pending display extension.
			if (request.getAction() != DeviceRequest.PRINT) {
				if (request.getAction() == DeviceRequest.DISPLAY && displayTextExtension != null) {
					String[] text2 = new String[request.getText().length + 2];
					for (int i = 0; i < request.getText().length; i++)
						text2[i] = request.getText()[i];
					text2[text2.length - 2] = "";
					text2[text2.length - 1] = displayTextExtension;
					request.setText(text2);
				}
				request.setText(translate(request.getText()));
				request.setLabels(translate(request.getLabels()));
			}

			// With DisablePrinting the print reports success and nothing is printed or stored.
			// Background prints are spooled, and stored receipts include spooled ones when storage
			// is enabled.
			if (request.getAction() == DeviceRequest.PRINT) {
				this.validateTextAttributes(request.getAttributedText());

				response = new DeviceResponse(true);
				if (!disablePrinting) {
					// spool the text instead of printing if client is background
					if (rootSession == null || rootSession.isBackground()) {
						spool(request.getText());
					} else {
						if (showPrintingDialog)
							display("TXT_PRINTING");

						response = deviceAccessHandler.deviceAccess(request);
					}
					if (eftDocumentStorageEnabled)
						storeLastEftDocuments(request.getText());
				}
				return response;
			} else if (request.getAction() == DeviceRequest.PRINTER_STATUS) {
				if (printerImpliedOnline) {
					response = new DeviceResponse(true);
					response.setDeviceProperties(new Properties());
					response.getDeviceProperties().setProperty("Status", "Online");
				} else {
					if (printerStatusByBlankLine) {
						log.debug("printer status check by blank line");
						request.setAction(DeviceRequest.PRINT);
						response = deviceAccessHandler.deviceAccess(request);
					} else {
						response = deviceAccessHandler.deviceAccess(request);
						if (!response.isSuccessful()) {
							log.info("GetPrinterStatus failed - trying status check by blank line");
							request.setAction(DeviceRequest.PRINT);
							request.setText("");
							response = deviceAccessHandler.deviceAccess(request);
							if (response.isSuccessful()) {
								log.info("blank line successful - future status checks will be done the same way");
								printerStatusByBlankLine = true;
							}
						}
					}
				}
				// A reported PrintWidth replaces printWidth; a successful blank-line print with no
				// properties is reported as ONLINE.
				if (response.getDeviceProperties() != null) {
					String width = response.getDeviceProperties().getProperty("PrintWidth");
					if (width != null) {
						try {
							printWidth = Integer.parseInt(width);
						} catch (Exception e) {
							log.error("invalid print width <" + width + ">");
						}
					} else
						log.info("PrintWidth not specified by host");

				} else if (response.getOperatorInput() == null && response.isSuccessful()) {
					log.info("no status returned, but print was successful - assuming online");
					response.setOperatorInput("ONLINE");
				}
				return response;
			} else if (request.getAction() == DeviceRequest.READ_CARD) {
				// A card already present is echoed back; otherwise the read goes to the customer
				// interaction core, and without one the read fails. Any card found is enriched
				// from the card range table.
				if (request.getCard() == null) {
					response = new DeviceResponse(false);
					if (customerInteractionCore >= 0) {
						if (customerInteractionCore < coreList.length) {
							log.info("sending card read request to core " + customerInteractionCore);
							response = coreList[customerInteractionCore].deviceAccess(request);
						} else {
							log.error("invalid CardReader core " + customerInteractionCore);
						}
					} else {
						log.error("no CardReader core set " + customerInteractionCore);
					}
				} else {
					response = new DeviceResponse(true);
					response.setCard(request.getCard());
				}

				if (response != null) {
					if (response.isSuccessful() && response.getCard() != null && cardRangeBuilder != null) {
						log.info("looking up card details in card range table");
						CardRange cardRange = cardRangeBuilder.getCardRange(response.getCard());

						if (cardRange != null) {
							response.getCard().setType(cardRange.getCardType());
							response.getCard().setAttributes(cardRange.getExtendedAttributes());

							if (response.getCard().getName() == null)
								response.getCard().setName(cardRange.getName());
						} else {
							log.info("unrecognised card details");
						}
					}
				} else
					response = new DeviceResponse(false);

				return response;
			} else if (request.getTarget() == DeviceRequest.TERMINAL && coreList.length > 1) {
				if (customerInteractionCore >= 0) {
					log.info("sending customer/pinpad request to core " + customerInteractionCore);
					return coreList[customerInteractionCore].deviceAccess(request);
				} else {
					log.error("no active customer - customer/pinpad request ignored");
					return new DeviceResponse(false);
				}
			} else
				return deviceAccessHandler.deviceAccess(request);
		}
	}

	/**
	 * Matches the sender text case-insensitively, first match winning: "lucas", "retail", "rpbe"
	 * or "drs", "oscar", "spos". The resulting type sets default compliance and
	 * dynamic-configuration defaults, and is published as the PosType property. For static
	 * configuration initialisation then completes at once.
	 */
	private void initialisePosType(String posTypeText, String posCommsLanguage) // pre-initialisation requirement to get pos type
	{
		boolean defaultDynamicConfiguration;
		String compliance, defaultCompliance;
	
		if (posTypeText == null)
			posTypeText = "UNKNOWN";
		posTypeText = posTypeText.toLowerCase();

		log.info("pre-initialisation for POS type: " + posTypeText);

		EPSProperties properties = EFTConfigProperties.getInstance();

		defaultCompliance = "IFSF";
		defaultDynamicConfiguration = false;

		if (posTypeText.indexOf("lucas") != -1) {
			posType = POS_TYPE_LUCAS;
			defaultCompliance = "Lucas";
			defaultDynamicConfiguration = true;
		} else if (posTypeText.indexOf("retail") != -1)
			posType = POS_TYPE_RETAIL_POS;
		else if (posTypeText.indexOf("rpbe") != -1 || posTypeText.indexOf("drs") != -1)
			posType = POS_TYPE_RPBE;
		else if (posTypeText.indexOf("oscar") != -1) {
			posType = POS_TYPE_OSCAR;
			defaultDynamicConfiguration = true;
		} else if (posTypeText.indexOf("spos") != -1) {
            posType = 5;
		} else
			posType = POS_TYPE_UNKNOWN;
		log.info("PosType set to " + posType);
		properties.setProperty("PosType", "" + posType); // ensure type code is available to rest ot system via properties
		
		dynamicConfig = properties.getBoolean("DynamicConfiguration", defaultDynamicConfiguration);
		compliance = properties.getProperty("PosIfsfCompliance", defaultCompliance);
		if ("IFSF".equalsIgnoreCase(compliance))
			posIfsfCompliance = OPIParser.IFSF;
		else if ("Lucas".equalsIgnoreCase(compliance))
			posIfsfCompliance = OPIParser.LUCAS;
		else if ("StrictIFSF".equalsIgnoreCase(compliance))
			posIfsfCompliance = OPIParser.STRICT_IFSF;
		else if ("IFSFLite".equalsIgnoreCase(compliance))
			posIfsfCompliance = OPIParser.IFSF_LITE;
		else {
			log.error("unrecognised ifsf compliance setting - defaulting to Enhanced IFSF");
			posIfsfCompliance = OPIParser.IFSF;
		}
		log.info("PosIfsfCompliance set to " + posIfsfCompliance);

		// The POS's comms language is adopted only when CommsLanguage is not configured.
		if (properties.getProperty("CommsLanguage") == null && posCommsLanguage != null) {
			log.info("Adopting Comms Language <" + posCommsLanguage + "> from POS message");
			properties.setProperty("CommsLanguage", posCommsLanguage);
		}

		if (!dynamicConfig) {
			log.info("completing initialisation using standard properties");
			completeInitialisation(properties, null);
		}
	}

	/**
	 * Must be paired with clearRootSession once processing finishes, because a non-null root
	 * session makes every other request queue or fail.
	 */
	private void initialiseRootSession(OPISession messageSession) {
		rootSession = messageSession;
		rootSessionThread = Thread.currentThread();
	}

	/**
	 * Without a delegate this configures logging, system proxy settings, the version file, the
	 * shutdown hook, log masking, leftover lock files, the channel ports, TLS and the message
	 * server, then either resolves the POS type or defers it to the first message. delegated is
	 * true for the delegate's own call, which stops delegation from chaining further.
	 */
	private void initialize(boolean useLogWindow, Properties logProperties, int serverPort, int deviceProxyPort, boolean delegated) {
        String delegatePath;

		if (delegate != null) {
			delegate.initialize(useLogWindow, logProperties, serverPort, deviceProxyPort, true);
			return;
		}
		
		log = EPSLogger.getEPSLogger(OPIServer.class, useLogWindow);

		EFTLink.checkExists("EftlinkConfig.properties");

		EPSProperties properties = EFTConfigProperties.getInstance();

		// Retrieve and configure the proxy settings if available
		String httpsProxyHost = properties.getProperty("https.proxyHost");
		String httpsProxyPort = properties.getProperty("https.proxyPort");
		String httpProxyHost = properties.getProperty("http.proxyHost");
		String httpProxyPort = properties.getProperty("http.proxyPort");

		// Set the HTTPS proxy only if available
		if (!Utils.isNullOrEmpty(httpsProxyHost)) {
			if (!Utils.isNullOrEmpty(httpsProxyPort)) {
				System.setProperty("https.proxyHost", httpsProxyHost);
				System.setProperty("https.proxyPort", httpsProxyPort);
			}
		}

		// Set the HTTP proxy only if available
		if (!Utils.isNullOrEmpty(httpProxyHost)) {
			if (!Utils.isNullOrEmpty(httpProxyPort)) {
				System.setProperty("http.proxyHost", httpProxyHost);
				System.setProperty("http.proxyPort", httpProxyPort);
			}
		}

		delegatePath = properties.getProperty("OPIServerDelegate", null);
		// The named class must be an OPIServer subclass with a no-argument constructor; if loading
		// fails, this instance continues on its own.
		if (!Utils.isNullOrEmpty(delegatePath) && !delegated) {
			try {
				log.info("delegating OPIServer operation to " + delegatePath);
				Class<?> delegateClass = Class.forName(delegatePath);
				delegate = (OPIServer) delegateClass.newInstance();
				log.info(delegatePath + " class loaded");
				delegate.initialize(useLogWindow, logProperties, serverPort, deviceProxyPort, true);
				return;
			} catch (Exception e) {
				log.error("delegation failed - ", e);
				delegate = null;
			}
		}
		log.setTag("EF");

        final String versionInformation = "OPI Server " + EFTLink.BUILD_VERSION;
        final String primaryRootInformation = "primary root " + EFTLink.PRIMARY_ROOT.getPath();
        final String instanceRootInformation = "instance root " + EFTLink.INSTANCE_ROOT().getPath();
        log.info(versionInformation + " " + primaryRootInformation + " " + instanceRootInformation);

		File versionFileExisting = new File(EFTLink.INSTANCE_ROOT().getPath(), EFTLINK_VERSION_FILENAME); //Delete the old file first
		versionFileExisting.delete();

		File versionFile = new File(EFTLink.INSTANCE_ROOT().getPath(), EFTLINK_VERSION_FILENAME); //And now write the new version of the file.
		try {
			FileWriter versionFileWriter = new FileWriter(versionFile, false);
			try {
				versionFileWriter.write(versionInformation);
				versionFileWriter.write(System.getProperty("line.separator"));
				versionFileWriter.write(primaryRootInformation);
				versionFileWriter.write(System.getProperty("line.separator"));
				versionFileWriter.write(instanceRootInformation);
			} finally {
				versionFileWriter.close();
			}
		} catch (IOException e) {
			log.warn("Error writing version file - " + e.getMessage());
		}

		// Outside multiserver mode, shutdown also runs when the JVM exits.
		if (!multiserver) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					OPIServer.this.shutdownHook();
				}
			});
		}

		// Masking hides these device input and wallet fields in log output unless
		// DeviceInputLogMasking is false.
		if (properties.getBoolean("DeviceInputLogMasking", true)) {
			EPSLogger.addContentMask("InString");
			EPSLogger.addContentMask("InNumber");
			EPSLogger.addContentMask("WalletRequestId");
			EPSLogger.addContentMask("QRCode");
			EPSLogger.addContentMask("WalletProviderOrderId");
		} else
			log.warn("DeviceInputLogMasking disabled");

		// process any lock files that happen to be lying around as a result of a bad shutdown
		File[] files = new File(EFTLink.PRIMARY_ROOT.getPath()).listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i]; 
			if (!file.isDirectory() && file.getName().endsWith(".lock")) {
				File lockFile = files[i];
				File baseFile = new File(lockFile.getParentFile(), lockFile.getName().substring(0, file.getName().length() - 5));
				File updateFile = new File(lockFile.getParentFile(), baseFile.getName() + ".update");
				if (baseFile.getName().toLowerCase(Locale.ENGLISH).endsWith("cardrange.xml")) {
					if (baseFile.exists() && updateFile.exists()) {
						log.info("update file <" + baseFile.getName() + "> found - running immediate load to avoid potential deadlock");
						try {
							new CardRangeBuilder(baseFile);
						} catch (Exception e) {
							log.error("card range load failed", e);
						}
					} else if (baseFile.exists()) {
						log.error("lock file found for <" + baseFile.getName() + "> but no update file");
					} else {
						log.error("lock file found for <" + baseFile.getName() + "> but no matching base/update files");
					}

					if (lockFile.exists()) {
						log.info("deleting lock file <" + lockFile.getName() + ">");
						lockFile.delete();
					}
				} else {
					if (baseFile.exists() && updateFile.exists()) {
						log.info("update & lock files found for <" + baseFile.getName() + ">");
					} else if (baseFile.exists()) {
						log.warn("lock file found for <" + baseFile.getName() + "> but no matching update file");
					} else
						log.warn("lock file found for <" + baseFile.getName() + "> but no matching base file");
				}
			}
		}
		
		// TLS is on unless TLSEnabled is false; when on, both the listening port and the device
		// proxy port are registered with TLS socket factories.
		boolean tlsEnabled = properties.getBoolean("TLSEnabled", true);

		if (serverPort == 0) {
			channel0Port = properties.getInteger("ServerChannel0", DEFAULT_CHANNEL0_PORT);
			channel0IP = properties.getProperty("Channel0IP", "localhost");
		} else {
			channel0Port = serverPort;
			channel0IP = "localhost";
		}

		if (tlsEnabled) {
			OPIMessageServer.registerTLSPort(channel0Port, TLSSocketManager.getEFTLinkServerSocketFactory());
		}
			

        if(deviceProxyPort ==0){
		    channel1Port = properties.getInteger("ServerChannel1", DEFAULT_CHANNEL1_PORT);
		}else{
			channel1Port = deviceProxyPort;
		}

		// The default "dynamic" lets the POS tell the server where its device proxy listens.
		channel1IP = properties.getProperty("Channel1IP", "dynamic");
		if (tlsEnabled) {
			OPISession.registerTLSPort(channel1Port, TLSSocketManager.getEFTLinkClientSocketFactory());
		}

		// Channel 3 defaults to the channel 1 port and host, using localhost when channel 1 is
		// "dynamic".
		channel3Port = properties.getInteger("ServerChannel3", channel1Port);
		channel3IP = properties.getProperty("Channel3IP", channel1IP.equals("dynamic") ? "localhost" : channel1IP);

		if (properties.getProperty("ConnectionTimeout") != null)
			OPISession.setDefaultConnectionTimeout(properties.getInteger("ConnectionTimeout", 0));

		if (properties.getProperty("BusyRetryTime") != null)
			OPISession.setDefaultBusyRetryTime(properties.getInteger("BusyRetryTime", 0));

		if (properties.getProperty("BusyRetryCount") != null)
			OPISession.setDefaultBusyRetryCount(properties.getInteger("BusyRetryCount", 1));

		// Built here but started only by run; completeInitialisation sets its inter-message delay.
		posRequestMessageServer = new OPIMessageServer(channel0IP, channel0Port, this);
		// PosType comes from the property; Lucas compliance implies that POS type, and "Auto" or
		// "AutoDetect" leaves it for the first message to decide.
		String posTypeText = properties.getProperty("PosType");
		if (posTypeText == null && "Lucas".equalsIgnoreCase(properties.getProperty("PosIfsfCompliance")))
			posTypeText = "Lucas";
		if (posTypeText == null)
			posTypeText = "Auto";

		if ("Auto".equalsIgnoreCase(posTypeText) || "AutoDetect".equalsIgnoreCase(posTypeText)) {
			posTypePending = true;
			log.info("deferring all initialisation till POS type is known");
		} else {
			posTypePending = false;
			initialisePosType(posTypeText, null);
		}
	}

	/**
	 * Actions whose core is remembered for ticket reprint, both on first routing and when a
	 * referrable failure is resubmitted.
	 */
	private boolean isFinancialOperation(EPSRequest request) {
		int action = request.getAction();

		return action == EPSRequest.PAYMENT || action == EPSRequest.REFUND || action == EPSRequest.LOYALTY_AWARD || action == EPSRequest.LOYALTY_REDEMPTION || action == EPSRequest.PAYMENT_WITH_LOYALTY || action == EPSRequest.PREAUTHORISATION || action == EPSRequest.FINANCIAL_ADVICE
				|| action == EPSRequest.SVC_DEDUCT || action == EPSRequest.SVC_ADD || action == EPSRequest.CARD_ACTIVATE || action == EPSRequest.CARD_STOP;
	}

	/**
	 * The actions listed count as gift card operations, which triggers eVoucher validation and
	 * routing to GiftCardCore.
	 */
	private boolean isGiftCard(EPSRequest request) {
		boolean isGiftCard = false;
		switch (request.getAction()) {
			case 4:
			case EPSRequest.SVC_ADD:
			case EPSRequest.SVC_DEDUCT:
			case EPSRequest.BALANCE:
			case EPSRequest.SVC_ADD_REVERSAL:
			case EPSRequest.SVC_DEDUCT_REVERSAL:
			case EPSRequest.CARD_ACTIVATE:
			case EPSRequest.CARD_ACTIVATE_REVERSAL:
			case EPSRequest.CARD_STOP:
			case EPSRequest.CARD_STOP_REVERSAL:
				isGiftCard = true;
				break;
			default:
				break;
		}

		return isGiftCard;
	}

	/**
	 * Takes a numeric index below the core count, or else a case-insensitive alias. Example with
	 * three cores: "1" gives 1, while "5" is logged as out of range and then tried as an alias.
	 * coreList must be non-null.
	 */
	private int parseCoreSelection(String coreSetting) {
		int core = -1;

		try {
			core = Integer.parseInt(coreSetting);
			if (core >= coreList.length) {
				log.error("core out of range");
				core = -1;
			}
		} catch (NumberFormatException e) {
		}
		if (core == -1) {
			for (int i = 0; i < coreList.length; i++) {
				if (coreSetting.equalsIgnoreCase(coreList[i].getAlias())) {
					core = i;
					break;
				}
			}
		}
		return core;
	}

	/**
	 * Prints each .prt file in the spool directory, split on the CRLF that storeToFile wrote, and
	 * deletes it only after a successful print. Returns true when any file printed, which makes an
	 * administration request skip maintenance.
	 */
	private boolean printSpooledFiles() {
		String spooledText;
		boolean result = false;

		File spoolDir = new File(EFTLink.INSTANCE_ROOT(), "spool");
		File[] files = spoolDir.listFiles();

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().endsWith(".prt")) {
					log.info("printing spooled file " + files[i].getName());
					try {
						spooledText = EFTLink.readTextFile(files[i]);

						display("TXT_DESPOOLING");
						if (print(spooledText.split("\r\n"))) {
							log.info("printed " + files[i].getName() + " - deleting file");
							files[i].delete();

							result = true;
						} else
							log.warn("failed to print " + files[i].getName() + " - will try again next time");
					} catch (Exception e) {
						log.error("failed to print " + files[i].getName(), e);
					}
				}
			}
		}
		return result;
	}

	/*
	 * This method can process initialize (1), uninitialise (2), shutdown (3) and capability check (4)
	 */

	private void processAdministrationMessage(OPIAdministrationSession administrationSession) {
		// Shutdown stops everything and exits unless multiserver. Initialise merges the message's
		// properties into the shared configuration and completes initialisation only under dynamic
		// configuration while no cores exist. Uninitialise tears cores down only under dynamic
		// configuration. Capability fills in the values requested. Every type except shutdown
		// sends a result back.
		EPSProperties baseProperties, configProperties;
		EPSCoreConfig[] dynamicCores;
		int core;
		EPSProperties messageProperties;
		Enumeration<?> propertyList;
		String propertyKey;
		Object propertyValue;

		if (administrationSession.getAdminType() == OPIAdministrationSession.SHUTDOWN) {
			log.info("shutdown request");
			shutdown();
			if (!multiserver) {
				// The exit code comes from the message's ExitCode property, 0 when absent.
				int exitCode = administrationSession.getProperties().getInteger("ExitCode", 0);
				System.exit(exitCode);
			}
		} else {
			EPSResult result = new EPSResult(false);

			if (administrationSession.getAdminType() == OPIAdministrationSession.INITIALISE) {
				baseProperties = EFTConfigProperties.getInstance();

				// merge dynamic properties onto base collection
				configProperties = administrationSession.getProperties();
				if (configProperties != null) {
					log.info("appending dynamic properties to base collection");
					baseProperties.putAll(configProperties);
				}

				// An Initialise that carries neither properties nor a core list changes nothing
				// and returns an unsuccessful result.
				if (administrationSession.getCoreList() != null || configProperties != null) {
					if (!dynamicConfig) {
						log.info("static configuration - dynamic initialisation/uninitialisation not supported");
					} else if (coreList == null) {
						dynamicCores = administrationSession.getCoreList();
						if (dynamicCores != null)
							log.info("completing initialisation using dynamic core list");
						else
							log.info("completing initialisation using properties");
						completeInitialisation(baseProperties, dynamicCores);

						result.setSuccessful(coreList != null);
					} else {
						log.info("Eftlink already initialised - repeat initialisation ignored");

						if (!dynamicConfig)
							result.setSuccessful(true);
					}
				}
			} else if (administrationSession.getAdminType() == OPIAdministrationSession.UNINITIALISE) {
				log.info("uninitialisation request");
				if (coreList != null) {
					if (!dynamicConfig) {
						log.info("static configuration - initialisation/uninitialisation not supported");
					} else {
						result.setSuccessful(uninitialise());
					}
				} else
					result.setSuccessful(true); // already as uninitialised as we could possibly be

			} else if (administrationSession.getAdminType() == OPIAdministrationSession.CAPABILITY) {
				log.info("capability check request");
				if (coreList != null) {
					// Capabilities come from the preselected core, or the only core, or else all
					// cores combined.
					core = -1;
					if (preselectedCore >= 0) {
						core = preselectedCore;
						log.info("getting capabilities from core " + core);
					} else if (coreList.length == 1) {
						core = 0;
						log.info("getting capabilities from core " + core);
					} else {
						log.info("getting capabilities from combined cores");
					}

					messageProperties = administrationSession.getProperties();
					propertyList = messageProperties.propertyNames();
					while (propertyList.hasMoreElements()) {
						propertyKey = (String) propertyList.nextElement();
						propertyValue = "false";

						// Combined lookup: the first core answering Boolean true wins. A
						// non-Boolean answer stops the search and is returned as given, and if no
						// core says true the last core's answer is returned. Example: cores
						// answering false then true give "true".
						if (core == -1) {
							for (int i = 0; i < coreList.length; i++) {
								propertyValue = coreList[i].getCapability(propertyKey);
								try {
									if ((Boolean) propertyValue) {
										log.debug("core " + i + " supports " + propertyKey);
										break;
									}
								} catch (Exception e) {
									break;
								}
							}
						} else {
							propertyValue = coreList[core].getCapability(propertyKey);
						}

						messageProperties.setProperty(propertyKey, propertyValue.toString());
					}
					result.setSuccessful(true);
				} else {
					result.setErrorCode(EPSResult.E_UNINITIALISED);
					result.setOperatorMessage(Text.translate("UNINITIALISED"));
				}
			} else // any other admin type is not supported
				result.setErrorCode(EPSResult.E_VALIDATION_ERROR);

			administrationSession.setResult(result);
			administrationSession.sendResponse();
		}
	}
	
	/**
	 * Answers an intercepted keypad prompt with a cashback amount as operator input. The device
	 * timeout is reduced by two seconds, and split payments can be blocked unless the earlier
	 * partial payments account for the rest of the sale. With zero decimal places 20.00 is
	 * returned as "2000", otherwise as "20.00".
	 */
	private DeviceResponse promptForCashback(DeviceRequest request) {
		DeviceResponse response = new DeviceResponse(true);
		log.info("cashback management device proxy override invoked");

		try {
			cashbackAvailableFromPos = ((OPICardServiceSession) rootSession).getRequest().getCashbackAvailable().intValue();
		} catch (Exception e) {
			cashbackAvailableFromPos = 0;
		}

		String currency = CURRENCY;
		try {
			currency = ((OPICardServiceSession) rootSession).getRequest().getCurrency();
		} catch (Exception e) {
		}

		// shave a couple of seconds off the device input timeout, if one is given
		int timeout = request.getTimeout();
		if (timeout > 0) timeout -= 2;
		boolean splitPaymentBlock = false;

		if (cashbackSplitPaymentBlockEnabled && rootSession instanceof OPICardServiceSession && ((OPICardServiceSession) rootSession).getRequest().isSplitPayment()) {
			if (salesStateMessagesEnabled) {
				if (fullPosTransactionValue != null) {
					EPSRequest posRequest = ((OPICardServiceSession) rootSession).getRequest();
					// Example: items total 50.00 and this request 30.00 leave 20.00 unaccounted;
					// an earlier tracked payment with tender 20.00 brings that to zero, so
					// cashback is allowed. Tracked discounts are skipped without changing the
					// total.
					BigDecimal unaccountedPaymentsTotal = fullPosTransactionValue.subtract(posRequest.getValue());

					// At this point we need to trace back any preceding payment/discount/reversal partial payments to see
					// if all the unaccounted value has been cleared ("account" = equal 0 when added up)
					for (int i = 0; i < paymentTracker.size(); i++) {
						OPICardServiceSession paymentSession = paymentTracker.get(i);

						EPSRequest paymentRequest = paymentSession.getRequest();
						EPSResult paymentResult = paymentSession.getResult();

						if (paymentRequest.getAction() == EPSRequest.PAYMENT || paymentRequest.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY || paymentRequest.getAction() == EPSRequest.LOYALTY_REDEMPTION ||
								paymentRequest.getAction() == EPSRequest.SVC_DEDUCT) {
							unaccountedPaymentsTotal = unaccountedPaymentsTotal.subtract(paymentResult.getTender());

						} else if (paymentRequest.getAction() != EPSRequest.DISCOUNT) {
							log.warn("preceding request type " + paymentRequest.getAction() + " may invalidate cashback");
						}
					}

					if (unaccountedPaymentsTotal.signum() == 0) {
						log.info("preceding partial payments all non-cash and accounted for - cashback is allowed");
					} else {
						log.info("incomplete/unaccounted split payment - cashback not allowed");
						splitPaymentBlock = true;
					}
				} else {
					log.info("no items - unable to establish split payment cashback eligibility - cashback not allowed");
					splitPaymentBlock = true;
				}
			} else {
				log.info("sales state messages not in use - unable to establish split payment cashback eligibility - cashback not allowed");
				splitPaymentBlock = true;
			}
		}

		if (splitPaymentBlock) {
			response.setOperatorInput("0");
		} else if (maximumCashback <= 0) {
			log.info("cashback requested, but maximum allowed/available is " + maximumCashback);
			response.setOperatorInput("0");
		} else {
			BigDecimal cashbackAmount = promptForCashback(currency, timeout);

			if (cashbackAmount.signum() > 0) {
				if (request.getDecimalPlaces() == 0)
					response.setOperatorInput("" + cashbackAmount.unscaledValue());
				else
					response.setOperatorInput("" + cashbackAmount);
			} else
				response.setOperatorInput("0");
		}
		return response;
	}

	/**
	 * Used when the request itself asks for cashback. The cashback is reset to 0, and a confirmed
	 * amount is added to both the cashback and the request value, so 25.00 with 20.00 cashback
	 * becomes 45.00.
	 */
	private void promptForCashback(EPSRequest request) {
		log.info("direct cashback management invoked");

		request.setCashback(new BigDecimal(0));

		try {
			cashbackAvailableFromPos = request.getCashbackAvailable().intValue();
		} catch (Exception e) {
			cashbackAvailableFromPos = 0;
		}
		String currency = request.getCurrency();

		// for non-backdoor cashback management requests handled at the EPSRequest level,
		// we have no idea of the overall timeout so we will use a zero timeout
		// and hope that there is no overall timeout
		int timeout = 0;
		if (maximumCashback <= 0) {
			log.info("cashback requested, but maximum allowed/available is " + maximumCashback);
		} else {
			BigDecimal cashbackAmount = promptForCashback(currency, timeout);

			if (cashbackAmount.signum() > 0) {
				request.setCashback(cashbackAmount);
				request.setValue(request.getValue().add(cashbackAmount));
			}
		}
	}

	/* The code below this line is shared by both styles of call */
	/**
	 *
	 * @param currency
	 *            utilized with cashback amount shown to the input amount user
	 * @param overallTimeout
	 *            total timeout for the cashback promt
	 * @return the confirmed cashback amount, or zero
	 */
	private BigDecimal promptForCashback(String currency, int overallTimeout) {
		String cashback;
		// Raised for the whole prompt so that deviceAccessDelegate does not treat these keypad
		// requests as new cashback triggers; it is cleared again before returning.
		cashbackManagementActive = true;
		long timeNow, startTime = new Date().getTime() / 1000;
		int selection, runningTimeout;
		String[] cashbackList = null, options;
		BigDecimal selectedAmount, value, cashbackAmount = null;
		DeviceRequest failureRqst, confRqst, keypadRqst = new DeviceRequest(DeviceRequest.DISPLAY_KEYPAD, "TXT_ENTER_CASHBACK"), menuRqst = null;
		DeviceResponse menuResp, keypadResp, confResp;

		keypadRqst.setDecimalPlaces(2);
		// The menu holds four amount slots, each blank when above maximumCashback, then "other
		// amount" and "no cashback". Example: list 10,20,30,50 with maximum 25 shows 10.00 and
		// 20.00 and two blank slots.
		if (fixedCashbackList != null) {
			cashbackList = fixedCashbackList.split(",");
			options = new String[6];
			for (int i = 0; i < cashbackList.length; i++) {
				value = new BigDecimal(cashbackList[i]).setScale(2);
				if (value.intValue() <= maximumCashback) {
					options[i] = currency + " " + new BigDecimal(cashbackList[i]).setScale(2);
				} else
					options[i] = "";
			}
			for (int i = cashbackList.length; i < 4; i++)
				options[i] = "";
			options[4] = "TXT_OTHER_AMOUNT";
			options[5] = "TXT_NO_CASHBACK";

			menuRqst = new DeviceRequest(DeviceRequest.DISPLAY_MENU, "TXT_SELECT_CASHBACK");
			menuRqst.setLabels(options);
		}
		boolean done = false;
		while (!done) 
		{
			cashback = "";
			cashbackAmount = null;
			// overallTimeout is in seconds from the start, and each prompt gets only the time
			// left; 0 gives each prompt cashbackInputTimeout instead.
			if (overallTimeout != 0) { 
				timeNow = new Date().getTime() / 1000;
				runningTimeout = (int) (overallTimeout - (timeNow - startTime));
				if (runningTimeout <= 0) {
					log.info("out of time - aborting cashback");
					break;
				}
			} else
				runningTimeout = cashbackInputTimeout;
			if (cashbackList != null && menuRqst != null) {

				menuRqst.setTimeout(runningTimeout);
				menuResp = deviceAccess(menuRqst);
				if (menuResp.isSuccessful()) {
					// Operator input is 1-based: 0 or 6 ends the prompt, a blank slot repeats the
					// menu, and 5 opens the keypad.
					selection = menuResp.getOperatorInputInt() - 1;
					if (selection < 0 || selection == 5)
						done = true;
					else if (selection < cashbackList.length) {
						if (!menuRqst.getLabels()[selection].equals("")) { // empty labels are not selectable
							cashback = cashbackList[selection];
						}
					} else if (selection == 4) {
						keypadRqst.setTimeout(runningTimeout);
						keypadResp = deviceAccess(keypadRqst);
						if (keypadResp.isSuccessful()) {
							cashback = keypadResp.getOperatorInput();
						} else
							done = true;
					}
				} else
					done = true;
			} else { // single step process
				keypadRqst.setTimeout(runningTimeout);
				keypadResp = deviceAccess(keypadRqst);
				if (keypadResp.isSuccessful() && !keypadResp.getOperatorInput().equals("")) {
					cashback = keypadResp.getOperatorInput();
				} else
					done = true;
			}
			// A comma is accepted as the decimal separator. An amount above the maximum, or
			// failing granularity, shows a notice and repeats the prompt. Example with granularity
			// 5: "12,50" fails because 1250 % 100 is not 0, "12" fails because 12 % 5 is not 0,
			// and "15" is accepted.
			if (!cashback.equals("")) {
				try {
					cashback = cashback.replace(',', '.'); // accept ',' as decimal separator
					selectedAmount = new BigDecimal(cashback).setScale(2);
					if (selectedAmount.intValue() > maximumCashback) {
						failureRqst = new DeviceRequest(DeviceRequest.DISPLAY_ACKNOWLEDGE);
						failureRqst.setText(Text.translate("TXT_MAX_CASHBACK").replaceAll("\\{1\\}", currency + maximumCashback + ".00"));
						failureRqst.setTimeout(cashbackAcknowledgementTimeout);
						deviceAccess(failureRqst);
					} else if (cashbackGranularity > 0 && (selectedAmount.unscaledValue().intValue() % 100 != 0 || selectedAmount.intValue() % cashbackGranularity != 0)) {
						failureRqst = new DeviceRequest(DeviceRequest.DISPLAY_ACKNOWLEDGE);
						failureRqst.setText(Text.translate("TXT_CASHBACK_GRANULARITY").replaceAll("\\{1\\}", currency + cashbackGranularity + ".00"));
						failureRqst.setTimeout(cashbackAcknowledgementTimeout);
						deviceAccess(failureRqst);
					} else
						cashbackAmount = selectedAmount;
				} catch (Exception e) {
					log.error("invalid cashback value <" + cashback + "> - ", e);
				}
			}
			if (cashbackAmount != null) {

				// The confirmation gets the remaining overall time, or 0 when no overall timeout
				// applies.
				if (overallTimeout != 0) {
					timeNow = new Date().getTime() / 1000;
					runningTimeout = (int) (overallTimeout - (timeNow - startTime));
				} else
					runningTimeout = 0;
				String prompt = Text.translate("TXT_CONFIRM_CASHBACK").replaceAll("\\{1\\}", currency + cashbackAmount);
				// The amount is still allowed above the POS's available cashback; only a warning
				// line is added.
				if (cashbackAvailableFromPos > 0 && cashbackAmount.intValue() > cashbackAvailableFromPos)
					prompt += "\nTXT_WARN_INSUFFICIENT_FUNDS";

				confRqst = new DeviceRequest(DeviceRequest.DISPLAY_YES_NO,prompt);

				String [] labels = new String[2];
				labels[0] = "TXT_CONFIRM";
				labels[1] = "TXT_BACK";

				confRqst.setLabels(labels);
				confRqst.setTimeout(runningTimeout);
				confResp = deviceAccess(confRqst);
				// Confirming sets the display extension and ends the loop; "back" records
				// "TXT_NO_CASHBACK" and loops again, so the amount only sticks once confirmed.
				if (confResp.isSuccessful() && confResp.getOperatorInputBoolean()) {
					displayTextExtension = Text.translate("TXT_TOTAL_INC_CASHBACK").replaceAll("\\{1\\}", currency + cashbackAmount);
					done = true;
				} else {
					displayTextExtension = "TXT_NO_CASHBACK";
				}
			}
		}
		cashbackManagementActive = false;

		if (cashbackAmount != null)
			return cashbackAmount;
		return new BigDecimal(0);
	}

	/**
	 * Receive-only sessions are dropped silently; others get the error code and "NO_MESSAGE", so
	 * the POS shows nothing for the rejection.
	 */
	private void rejectSession(OPISession session, int errorCode) {
		EPSResult result = new EPSResult(errorCode);

		log.info("rejecting session " + session.getRequestID() + " - " + result.getErrorDescription());
		if (!session.isReceiveOnly()) {
			result.setOperatorMessage("NO_MESSAGE"); // session rejection is not meant to be displayed
			if (session instanceof OPICardServiceSession) {
				((OPICardServiceSession) session).update(result);
			} else if (session instanceof OPIServiceSession) {
				((OPIServiceSession) session).setResult(result);
			}
			session.sendResponse();
		}
	}

	/**
	 * Saves the printer output to a timestamped .prt file in the spool directory
	 * of the instance root, for printing later on.
	 *
	 * @param text
	 */
	private void spool(String[] text) {
		// Files are named by the time of spooling to the second, using ddMMyy_HHmmss, in the
		// instance root's spool directory, which is created on first use.
		SimpleDateFormat spoolFileDateFormat = new SimpleDateFormat("ddMMyy_HHmmss");
		// Saving to .prt file
		try {
			File spool = new File(EFTLink.INSTANCE_ROOT(), "spool");
			if (!spool.exists())
				spool.mkdir();
			storeToFile(spool, spoolFileDateFormat.format(new Date()) + ".prt", true, text);							
		} catch (Exception e) {
			log.error("failed to save report file", e);
		}
	}

	/**
	 * Joins the lines with CRLF, which printSpooledFiles splits on. text must hold at least one
	 * line because the first is read directly.
	 */
	private void storeToFile(File parentFile, String childFile, boolean removeFileIfExists, String[] text) throws IOException {		
		File outFile = new File(parentFile, childFile);

		if (removeFileIfExists && outFile.exists()) {
			log.info("overwriting - " + outFile.getName());
			outFile.delete();
		}

		Writer writer = null;
		try {		
			writer = new FileWriter(outFile);				
			String spoolText;
			spoolText = text[0];							
			for (int i = 1; i < text.length; i++)
				spoolText += "\r\n" + text[i];

			writer.write(spoolText);	
			log.info("Stored to the file - " + outFile.getName());
		} finally {
			closeResource(writer, outFile.getName());
		}		
	}

	/**
	 * Each underscore is widened to the surrounding run of letters, digits and underscores, which
	 * is then replaced by its translation. Example: "TXT_DECLINED" becomes the translated text,
	 * and the search resumes after the inserted translation so that text is not scanned again.
	 */
	private String translate(String text) {
		int startPos, endPos;
		String key, translation;

		if (text != null) {
			startPos = text.indexOf("_");
			while (startPos >= 0) {
				endPos = startPos + 1;
				while (startPos > 0 && (text.charAt(startPos - 1) == '_' || Character.isLetterOrDigit(text.charAt(startPos - 1))))
					startPos--;
				while (endPos < text.length() && (text.charAt(endPos) == '_' || Character.isLetterOrDigit(text.charAt(endPos))))
					endPos++;

				key = text.substring(startPos, endPos);
				translation = Text.translate(key);

				log.debug("substituting translation <" + translation + "> for " + key);

				text = text.substring(0, startPos) + translation + text.substring(endPos);
				endPos = startPos + translation.length();

				startPos = text.indexOf("_", endPos + 1);
			}
		}
		return text;
	}

	/**
	 * Translates the array in place and returns the same array; null stays null.
	 */
	private String[] translate(String[] text) {
		if (text != null) {
			for (int i = 0; i < text.length; i++)
				text[i] = translate(text[i]);
		}

		return text;
	}

	/**
	 * Shuts down and drops every core, then gives a still-active session one second before
	 * stopping its thread and emptying the queue. Returns true unless an exception escapes.
	 */
	private boolean uninitialise() {
		boolean result = false;

		if (rootSession != null)
			log.warn("shutting down core(s) while still active");
		try {
			if (coreList != null) {
				for (int i = 0; i < coreList.length; i++) {
					try {
						log.info("shutting down core " + i + " - " + coreList[i].getAlias());
						coreList[i].shutdown();
					} catch (Exception e) {
						log.error("failed to shutdown core " + i, e);
					}
					coreList[i] = null;
				}
				coreList = null;
			}
			customerInteractionCore = -1;

			if (rootSession != null) {
				Thread.sleep(1000);
				if (rootSession != null) {
					log.info("session still active - killing session thread");
					rootSessionThread.stop();
					clearRootSession();
					synchronized (sessionQueue) {
						sessionQueue.clear();
					}
				}
			}
			if (filePrinterRelay != null) {
				filePrinterRelay.stop();
				filePrinterRelay = null;
			}
			result = true;
		} catch (Exception e) {
			log.error("failed to shutdown the cores", e);
		}
		return result;
	}

	// an eVoucher must be numeric, at most 30 digits long, and belong to a card range marked as ClearTextPAN
	private boolean validateEVoucher(String eVoucher){
		// Runs the length and digit checks before any card range lookup; without a loaded card
		// range table one is built from the configured file for this check alone.
		if (eVoucher == null || eVoucher.length() == 0 || eVoucher.length() > 30){
			log.warn("provided eVoucher length invalid");
			return false;
		}

		if (!eVoucher.matches("^\\d+$")){
			log.warn("provided eVoucher not numeric");
			return false;
		}
		
		CardRangeBuilder cb = null; 

		if (cardRangeBuilder == null){
			try {
				EPSProperties properties = new EPSFileProperties("EftlinkConfig.properties");
				String cardRangeFile = properties.getProperty("CardRangeFile", EFTLink.PRIMARY_ROOT + File.separator + "CardRange.xml");				
				if (cardRangeFile.startsWith("./") || cardRangeFile.startsWith("." + File.separator))
				{ 
					String fileLoc = cardRangeFile.replace('/', File.separatorChar).substring(1);
					cardRangeFile = EFTLink.INSTANCE_ROOT().getCanonicalPath() + fileLoc;
				}
				if (!EFTLink.isValidFolder(new File(cardRangeFile)))
					throw new Exception("File location not valid: " + cardRangeFile);				
				cb  = new CardRangeBuilder(new File(cardRangeFile));
			} catch (IOException e) {
				log.warn("card Range Builder failed - " + e.getMessage());
				return false;
			} catch (Exception e) {
				log.warn("card Range Builder failed - " + e.getMessage());
				return false;
			}			
		}else{
			cb = cardRangeBuilder;
		}
		CardRange cardRange = cb.getCardRange(eVoucher);

		if (cardRange == null){
			log.warn("provided eVoucher range not defined");
			return false;
		}

		if(cardRange.getAttribute("ClearTextPAN") == null){			
			log.warn("provided eVoucher range does not have ClearTextPAN attribute");
			return false;
		}

 		if( ! cardRange.getAttribute("ClearTextPAN").getValue().equalsIgnoreCase("true")){			
			log.warn("provided eVoucher range is not marked as ClearTextPAN");
			return false;
		}
		return true;
	}

	/**
	 * Needs at least one item. The item total becomes fullPosTransactionValue, and a total above
	 * the requested value marks a split payment. Example: items 30.00 and 20.00 with value 35.00
	 * give a split of 15.00, apportioned across items when ValidateItemValues is on.
	 */
	private void validateItems(EPSRequest request) {
		itemValidator.setRequest(request);
		itemValidator.checkItemConsistency();
		itemValidator.checkItemSigns();

		BigDecimal itemTotal = request.getProducts().get(0).getValue();
		for (int i = 1; i < request.getProducts().size(); i++) {
			EPSProduct product = request.getProducts().get(i);

			itemTotal = itemTotal.add(product.getValue());
		}
		this.fullPosTransactionValue = itemTotal;

		BigDecimal splitPayment = itemTotal.subtract(request.getValue());

		if (splitPayment.signum() > 0) {
			log.warn("split payment - requested amount is less than constituent items");

			request.setSplitPayment(true);
			if (validateItemValues) {
				itemValidator.apportionSplitPayment(splitPayment);
			}
		}
	}

	/**
	 * Unsupported attributes go first so alignment only sees attributes the POS keeps, and long
	 * lines are squeezed before any alignment padding is added.
	 */
	private void validateTextAttributes(AttributedText[] textLines) {
		this.clearUnsupportedAttributes(textLines);
		this.checkLineLength(textLines);
		if ((posTextProperties & ALIGNMENT) == NONE)
			this.applyAlignmentAttributes(textLines);
	}

	/**
	 * Pairs the unmasked card with the masked PAN the POS was given, which is what an incoming
	 * request is matched on.
	 */
	private class CachedEPSCard {
		private EPSCard card;
		private String matchPAN;

		private CachedEPSCard(EPSCard argCard, String argMatchPAN) {
			card = argCard;
			matchPAN = argMatchPAN;
		}
	}

	/**
	 * Compares the stored ddMMyy stamp with today's; when it is missing or different, today's
	 * stamp is written back and true is returned, so only the first caller each day gets true.
	 */
	private boolean dailyCertsWarningRequired() {
		log.trace("check if daily certificate warning is required");

		Date ldtoday = new java.util.Date();
		File file = new File(EFTLink.PRIMARY_ROOT, EFTLINK_CERT_FILENAME);

		String pathToConfigFile = file.getAbsolutePath();
	    EPSProperties properties = new EPSFileProperties(EFTLINK_CERT_FILENAME);
	    String sStoredDate = properties.getProperty( "TLSExpiryWarningDateStamp", null );
        String sToday = null;
		
		try {
			 sToday = new SimpleDateFormat( "ddMMyy" ).format( ldtoday );
			}
	     catch ( Exception e ) {
	    	 log.error("Error formatting date " + e.getMessage());
	         }
	
		if(sStoredDate == null) { // First time run
			log.debug("first time run");
			properties.setProperty("TLSExpiryWarningDateStamp", sToday);
			dailyCertsUpdate(properties, pathToConfigFile);
			return true;
		}else if (!sStoredDate.equalsIgnoreCase(sToday)){ // New day
			log.debug("new day");
			properties.setProperty("TLSExpiryWarningDateStamp", sToday);
			dailyCertsUpdate(properties, pathToConfigFile);
			return true;
		} else {
			log.debug("already sent message today");
			return false; //Already given POS warning today
		}
	}
	
	/**
	 * Stores the stamp properties to the file; an open or write failure is logged and the stream
	 * is closed either way.
	 */
	private void dailyCertsUpdate(EPSProperties properties, String pathToConfigFile) {
		OutputStream outfile = null ;
		boolean failed = false;

		try {
			 outfile = new FileOutputStream(pathToConfigFile) ;
			}
			catch ( FileNotFoundException e ) {
	    	  log.error("unable to save " + EFTLINK_CERT_FILENAME + " " + e.getMessage());
	    	  failed = true;
			}
			String comments = "indicates last time the certificates were checked";
		
			if(!failed) {
			  try {
				  properties.store( outfile, comments ) ;
			 }
			 catch ( IOException e ) {
				log.error("unable to save " + EFTLINK_CERT_FILENAME + " " + e.getMessage());
			 }
			}

	      if (outfile != null) {
	    	  try {
	    		  outfile.close();
	    	  } catch (IOException ieox) {
	    		  log.error("IOException closing file " + ieox.getMessage());
	    	  } catch (Exception exc) {
	    		  log.error("Exception closing file " + exc.getMessage());
	    	  }
	      }

	}	
}
