/*
 * Translates between the payment system's EPSRequest/EPSResult objects and OPI
 * CardServiceRequest/CardServiceResponse XML, in both directions. As a client, a session is built
 * from an EPSRequest, buildXMLRequest serialises it, and analyseResponse parses the reply into the
 * session's result. As a server, the XML constructor parses an incoming request, update copies in
 * the core's EPSResult, and buildXMLResponse serialises that result. The static decode/encode
 * helpers map the XML RequestType and RequestSubType strings to and from the integer action codes
 * and qualifiers. The request, result, authorising core number and a one-shot warning flag are
 * per-session state that these methods read and rewrite, so update and setAuthorisingCore must run
 * before buildXMLResponse.
 */
package valrorel.eft.opi.messages;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.EPSAcquirerManagedDonation;
import valrorel.eft.interfaces.EPSAgent;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSRetailerManagedDonation;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.opi.messages.xml.XMLUtils;

/**
 * OPI card service session: builds and parses CardServiceRequest/CardServiceResponse messages.
 */

public class OPICardServiceSession extends OPISession {
 
  /**
   * Returned by getRequestName and getResponseName; REQUEST_NAME also appears in the
   * buildXMLRequest debug log.
   */
  private static final String REQUEST_NAME = "CardServiceRequest";
  private static final String RESPONSE_NAME = "CardServiceResponse";
  
  /**
   * Shared by the static helpers and all sessions; unknown or malformed values are logged here and
   * then skipped or defaulted rather than thrown.
   */
  private static EPSLogger log = EPSLogger.getEPSLogger(OPICardServiceSession.class);

  /**
   * Map the received @see#requestSubType to an integer value.
   */
  
  public static int decodeRequestSubType(int action, String requestSubType) {

    // The qualifier's meaning depends on the action, so each action group has its own string
    // table. Matching is case-insensitive. DEFAULT_QUALIFIER is returned when nothing matches.
    // requestSubType must be non-null because equalsIgnoreCase is called on it; the XML
    // constructor checks for null before calling.
    int result = EPSRequest.DEFAULT_QUALIFIER;
    
    // Agent, staged top-up and billing share the same four agent qualifiers, matching the grouping
    // in encodeRequestSubType.
    if(action == EPSRequest.AGENT 
    		|| action == EPSRequest.STAGED_TOP_UP 
    		|| action == EPSRequest.BILLING) {
      if(requestSubType.equalsIgnoreCase("Authorisation")) 
        result = EPSRequest.AGENT_AUTHORISATION;
      else if(requestSubType.equalsIgnoreCase("Commit")) 
        result = EPSRequest.AGENT_COMMIT;
      else if(requestSubType.equalsIgnoreCase("Refund")) 
        result = EPSRequest.AGENT_REFUND;
      else if(requestSubType.equalsIgnoreCase("Enquiry")) 
        result = EPSRequest.AGENT_ENQUIRY;
      else
        log.error("invalid OnlineAgent RequestSubType <"+requestSubType+">");
    }
    else if(action == EPSRequest.REVERSAL) {
      // Only the two reversal kinds are recognised; anything else is logged and left at the
      // default qualifier.
      if(requestSubType.equalsIgnoreCase("AutomaticReversal")) 
        result = EPSRequest.REVERSAL_AUTOMATIC;
      else if(requestSubType.equalsIgnoreCase("OperatorReversal")) 
        result = EPSRequest.REVERSAL_OPERATOR;
      else
        log.error("invalid reversal RequestSubType <"+requestSubType+">");        
    }
    else if(action == EPSRequest.PAYMENT || action == EPSRequest.PAYMENT_WITH_LOYALTY) {
      // Plain and loyalty payments share one table, so "paymentbycard" in either case gives
      // PAYMENT_BY_CARD.
      if(requestSubType.equalsIgnoreCase("PaymentByCard")) 
        result = EPSRequest.PAYMENT_BY_CARD;
      else if(requestSubType.equalsIgnoreCase("PaymentByCheque")) 
        result = EPSRequest.PAYMENT_BY_CHEQUE;
      else if(requestSubType.equalsIgnoreCase("PaymentByAny")) 
        result = EPSRequest.PAYMENT_BY_ANY;
      else if(requestSubType.equalsIgnoreCase("PaymentByVoucher")) 
        result = EPSRequest.PAYMENT_BY_VOUCHER;
      else if(requestSubType.equalsIgnoreCase("PaymentByWallet")) 
        result = EPSRequest.PAYMENT_BY_WALLET;
      else
        log.error("invalid payment RequestSubType <"+requestSubType+">");        
    }
    else if(action == EPSRequest.LOYALTY_AWARD) {
      if(requestSubType.equalsIgnoreCase("DeferredAward")) 
        result = EPSRequest.DEFERRED_AWARD;
      else if(requestSubType.equalsIgnoreCase("Finalise")) 
        result = EPSRequest.FINALISE;
      else
        log.error("invalid loyalty award RequestSubType <"+requestSubType+">");
    }
    else if(action == EPSRequest.REFUND) {
      if(requestSubType.equalsIgnoreCase("ItemReturn")) 
        result = EPSRequest.REFUND_ITEM_RETURN;
      else if(requestSubType.equalsIgnoreCase("PaymentCancellation"))
        result = EPSRequest.REFUND_PAYMENT_RETURN;
      else if(requestSubType.equalsIgnoreCase("Cashback"))
        result = EPSRequest.REFUND_CASHBACK;
      else if(requestSubType.equalsIgnoreCase("PaidOut"))
        result = EPSRequest.REFUND_PAID_OUT;
      else
        log.error("invalid refund RequestSubType <"+requestSubType+">");
    }
    else if(action == EPSRequest.DISCOUNT) {
      // "LoyaltyDiscount" and "DiscountByCoupon" both become LOYALTY_DISCOUNT.
      // encodeRequestSubType writes that back as "LoyaltyDiscount", so a coupon subtype comes back
      // under the other name.
      if(requestSubType.equalsIgnoreCase("LoyaltyDiscount") || requestSubType.equalsIgnoreCase("DiscountByCoupon")) 
        result = EPSRequest.LOYALTY_DISCOUNT;
      else if(requestSubType.equalsIgnoreCase("PromotionDiscount"))
        result = EPSRequest.PROMOTION_DISCOUNT;
      else
        log.error("invalid discount RequestSubType <"+requestSubType+">");
    }
    else if(action == EPSRequest.SVC_ADD_REVERSAL || action == EPSRequest.SVC_ADD) {
    	// In this group and the next two stored-value groups, an unmatched sub-type is not logged
    	// and silently keeps DEFAULT_QUALIFIER.
    	if(requestSubType.equalsIgnoreCase("Refund")) 
    		result = EPSRequest.SVC_REFUND;
    	else if(requestSubType.equalsIgnoreCase("Load")) 
    		result = EPSRequest.SVC_LOAD;
    }
    else if(action == EPSRequest.SVC_DEDUCT_REVERSAL || action == EPSRequest.SVC_DEDUCT) {
    	// "CashOut" and "Unload" both give SVC_UNLOAD, which encodeRequestSubType writes back as
    	// "Unload".
    	if(requestSubType.equalsIgnoreCase("Payment")) 
    		result = EPSRequest.SVC_PAYMENT;
    	else if(requestSubType.equalsIgnoreCase("CashOut") || requestSubType.equalsIgnoreCase("Unload")) 
    		result = EPSRequest.SVC_UNLOAD;
    }
    else if(action == EPSRequest.CARD_ACTIVATE_REVERSAL || action == EPSRequest.CARD_ACTIVATE 
    		|| action == EPSRequest.CARD_STOP_REVERSAL || action == EPSRequest.CARD_STOP) {
    	// "OpenValue" and "StoredValueCard" both give SVC_OPEN_VALUE for activation, stop and
    	// their reversals.
    	if(requestSubType.equalsIgnoreCase("OpenValue") || requestSubType.equalsIgnoreCase("StoredValueCard"))
    	  result = EPSRequest.SVC_OPEN_VALUE;
    	else if(requestSubType.equalsIgnoreCase("PresetValue"))
    	  result = EPSRequest.SVC_PRESET_VALUE;
    }
    else if(action == EPSRequest.PREVALIDATION) {
    	// For prevalidation the sub-type carries a request type name, so the qualifier is itself
    	// an action code. For example, "CardPayment" gives PAYMENT; encodeRequestSubType reverses
    	// this through encodeRequestType.
    	result = decodeRequestType(requestSubType);
    	log.info("prevalidation sub-type "+requestSubType);
    }
    else if(action == EPSRequest.BALANCE) {
    	// For balance queries the sub-type is a card category. It is converted by
    	// parseCardCategory and written back by encodeCardCategory.
    	result = parseCardCategory(requestSubType);
      log.info("balance sub-type "+requestSubType);
    }

    return result;
  }

  /**
   * Map the received XML @see#requestType to an integer value.
   */
  
  public static int decodeRequestType(String requestType) {

    // UNKNOWN is returned both for a null type and for an unmatched one, and both cases are
    // logged. Callers therefore cannot tell a missing type from a misspelt one by the return value
    // alone.
    int result = EPSRequest.UNKNOWN;

    if(requestType != null) {
      // Comparison is case-insensitive. Both spellings of pre-authorisation are accepted, while
      // encodeRequestType always writes "CardPreAuthorisation".
      if(requestType.equalsIgnoreCase("CardPayment")) 
        result = EPSRequest.PAYMENT;
      else if(requestType.equalsIgnoreCase("PaymentRefund")) 
        result = EPSRequest.REFUND;
      else if(requestType.equalsIgnoreCase("PaymentReversal")) 
        result = EPSRequest.REVERSAL;
      else if(requestType.equalsIgnoreCase("CardPaymentLoyaltyAward")) 
        result = EPSRequest.PAYMENT_WITH_LOYALTY;
      else if(requestType.equalsIgnoreCase("CardValidation")) 
          result = EPSRequest.PREVALIDATION;
      else if(requestType.equalsIgnoreCase("CardPreAuthorisation") || requestType.equalsIgnoreCase("CardPreAuthorization"))
          result = EPSRequest.PREAUTHORISATION;
      else if(requestType.equalsIgnoreCase("CardFinancialAdvice")) 
          result = EPSRequest.FINANCIAL_ADVICE;
      else if(requestType.equalsIgnoreCase("CardSwipe")) 
        result = EPSRequest.CARD_SWIPE;
      else if(requestType.equalsIgnoreCase("LoyaltySwipe")) 
        result = EPSRequest.LOYALTY_SWIPE;
      else if(requestType.equalsIgnoreCase("LoyaltyAward")) 
        result = EPSRequest.LOYALTY_AWARD;
      else if(requestType.equalsIgnoreCase("LoyaltyAwardReversal")) 
        result = EPSRequest.LOYALTY_AWARD_REVERSAL;
      else if(requestType.equalsIgnoreCase("LoyaltyRedemption")) 
        result = EPSRequest.LOYALTY_REDEMPTION;
      else if(requestType.equalsIgnoreCase("LoyaltyRedemptionReversal")) 
        result = EPSRequest.LOYALTY_REDEMPTION_REVERSAL;
      else if(requestType.equalsIgnoreCase("LoyaltyBalanceQuery")) 
        result = EPSRequest.LOYALTY_BALANCE_QUERY;
      else if(requestType.equalsIgnoreCase("PromotionAward")) 
        result = EPSRequest.PROMOTION_AWARD;
      else if(requestType.equalsIgnoreCase("TicketReprint")) 
        result = EPSRequest.TICKET_REPRINT;
      else if(requestType.equalsIgnoreCase("CardActivate"))
        result = EPSRequest.CARD_ACTIVATE;
      else if(requestType.equalsIgnoreCase("CardActivateReversal"))
        result = EPSRequest.CARD_ACTIVATE_REVERSAL;
      else if(requestType.equalsIgnoreCase("CardStop"))
        result = EPSRequest.CARD_STOP;
      else if(requestType.equalsIgnoreCase("CardStopReversal"))
        result = EPSRequest.CARD_STOP_REVERSAL;
      else if(requestType.equalsIgnoreCase("StoreValueInCard"))
        result = EPSRequest.SVC_ADD;
      else if(requestType.equalsIgnoreCase("StoreValueInCardReversal"))
        result = EPSRequest.SVC_ADD_REVERSAL;
      else if(requestType.equalsIgnoreCase("RefundValueFromCard"))
        result = EPSRequest.SVC_DEDUCT;
      else if(requestType.equalsIgnoreCase("RefundValueFromCardReversal"))
        result = EPSRequest.SVC_DEDUCT_REVERSAL;
      else if(requestType.equalsIgnoreCase("CardBalanceQuery"))
        result = EPSRequest.BALANCE;
      else if(requestType.equalsIgnoreCase("OnlineAgent"))
        result = EPSRequest.AGENT;
      else if(requestType.equalsIgnoreCase("Discount"))
        result = EPSRequest.DISCOUNT;
      else if(requestType.equalsIgnoreCase("OpenTopUp"))
        result = EPSRequest.OPEN_TOP_UP;
      else if(requestType.equalsIgnoreCase("OpenTopUpRefund"))
        result = EPSRequest.OPEN_TOP_UP_REFUND;
      else if(requestType.equalsIgnoreCase("AbortRequest"))
        result = EPSRequest.ABORT_REQUEST;
      else if(requestType.equalsIgnoreCase("RepeatLastMessage"))
        result = EPSRequest.REPEAT_LAST_MESSAGE;
      else if(requestType.equalsIgnoreCase("GetToken"))
        result = EPSRequest.GET_TOKEN;
      else
        log.error("invalid RequestType <"+requestType+">");  
    }
    else
      log.error("invalid null RequestType");

    return result;
  }

  /**
   * Inverse of decodeRequestType, returning "UNKNOWN" for unmatched actions. AGENT, STAGED_TOP_UP
   * and BILLING all encode as "OnlineAgent", which decodes only to AGENT; the XML constructor
   * recovers the other two from the Agent element instead.
   */
  protected static String encodeRequestType(int action) {

    String result = "UNKNOWN";
    
    if(action == EPSRequest.PAYMENT) 
      result = "CardPayment";
    else if(action == EPSRequest.PAYMENT_WITH_LOYALTY) 
      result = "CardPaymentLoyaltyAward";
    else if(action == EPSRequest.REFUND) 
      result = "PaymentRefund";
    else if(action == EPSRequest.REVERSAL) 
      result = "PaymentReversal";
    else if(action == EPSRequest.PREVALIDATION) 
        result = "CardValidation";
    else if(action == EPSRequest.PREAUTHORISATION) 
      result = "CardPreAuthorisation";
    else if(action == EPSRequest.FINANCIAL_ADVICE) 
      result = "CardFinancialAdvice";
    else if(action == EPSRequest.CARD_SWIPE) 
      result = "CardSwipe";
    else if(action == EPSRequest.LOYALTY_SWIPE) 
      result = "LoyaltySwipe";
    else if(action == EPSRequest.LOYALTY_AWARD) 
      result = "LoyaltyAward";
    else if(action == EPSRequest.LOYALTY_AWARD_REVERSAL) 
      result = "LoyaltyAwardReversal";
    else if(action == EPSRequest.LOYALTY_REDEMPTION) 
      result = "LoyaltyRedemption";
    else if(action == EPSRequest.LOYALTY_REDEMPTION_REVERSAL) 
      result = "LoyaltyRedemptionReversal";
    else if(action == EPSRequest.LOYALTY_BALANCE_QUERY) 
      result = "LoyaltyBalanceQuery";
    else if(action == EPSRequest.PROMOTION_AWARD) 
      result = "PromotionAward";
    else if(action == EPSRequest.TICKET_REPRINT) 
      result = "TicketReprint";
    else if(action == EPSRequest.CARD_ACTIVATE) 
      result = "CardActivate";
    else if(action == EPSRequest.CARD_ACTIVATE_REVERSAL) 
      result = "CardActivateReversal";
    else if(action == EPSRequest.CARD_STOP) 
      result = "CardStop";
    else if(action == EPSRequest.CARD_STOP_REVERSAL) 
      result = "CardStopReversal";
    else if(action == EPSRequest.SVC_ADD) 
      result = "StoreValueInCard";
    else if(action == EPSRequest.SVC_ADD_REVERSAL) 
      result = "StoreValueInCardReversal";
    else if(action == EPSRequest.SVC_DEDUCT) 
      result = "RefundValueFromCard";
    else if(action == EPSRequest.SVC_DEDUCT_REVERSAL) 
      result = "RefundValueFromCardReversal";
    else if(action == EPSRequest.BALANCE) 
      result = "CardBalanceQuery";
    else if(action == EPSRequest.AGENT || action == EPSRequest.STAGED_TOP_UP 
    		|| action == EPSRequest.BILLING) 
      result = "OnlineAgent";
    else if(action == EPSRequest.OPEN_TOP_UP) 
      result = "OpenTopUp";
    else if(action == EPSRequest.OPEN_TOP_UP_REFUND) 
      result = "OpenTopUpRefund";
    else if(action == EPSRequest.DISCOUNT) 
      result = "Discount";
    else if(action == EPSRequest.ABORT_REQUEST) 
      result = "AbortRequest";
    else if(action == EPSRequest.REPEAT_LAST_MESSAGE)
      result = "RepeatLastMessage";
    else if(action == EPSRequest.GET_TOKEN) 
      result = "GetToken";
    else
      log.error("invalid Request type "+action);

    return(result);
  }

  /**
   * Starts as an unsuccessful result. On the client side analyseResponse fills this object in
   * place; on the server side update replaces it with the core's copy and buildXMLResponse reads
   * and partly rewrites it.
   */
  private EPSResult result = new EPSResult(false);
  /**
   * Ensures update logs the amount-mismatch warning at most once per session, even when it is
   * called repeatedly.
   */
  private boolean unaccountedForWarningLogged = false;
  /**
   * Defaults to 0. buildXMLResponse uses it to pick the configuration key, for example 2 gives
   * "EPSCore2".
   */
  private int authorisingCore = 0;
  /**
   * Set by every constructor, so the methods below read it without null checks.
   */
  private EPSRequest request = null;
  
  /**
   * Builds a new OPI card service request.
   * @param request
   * @param workstationID
   * @param host address of the server
   * @param port of the server
   */
  
  public OPICardServiceSession(EPSRequest request, String workstationID, String host, int port) {
	// The request type header is derived from the action before any XML is built. The session
	// keeps the object returned by copy(), which buildXMLRequest and update later modify (for
	// example moving a card into the loyalty card slot) instead of the caller's reference.
	super(workstationID, host, port);
	setRequestType(OPICardServiceSession.encodeRequestType(request.getAction()));
	this.setBackground(request.isBackground());
	this.setRecovery(request.isRecovery());
	this.request = request.copy();
  }
    
  /**
   * Same as the previous constructor, but also passes the store ID to the superclass.
   */
  public OPICardServiceSession(EPSRequest request, String workstationID, String host, int port, String storeID) {
	super(workstationID, host, port, storeID);
	setRequestType(OPICardServiceSession.encodeRequestType(request.getAction()));
	setBackground(request.isBackground());
	setRecovery(request.isRecovery());
	this.request = request.copy();
  }

  /**
   * Server-side constructor: turns an incoming CardServiceRequest into an EPSRequest. It relies on
   * the superclass having already read the header values returned by getRequestType, isBackground,
   * isRecovery, getTimestamp and getOperatorID.
   */
  protected OPICardServiceSession(XMLElement root, Socket responseSocket) {	  
	super(root, responseSocket);
	    
	this.request = new EPSRequest();
	
	// An Agent element overrides RequestType, because all agent variants share "OnlineAgent": text
	// starting "MobilePhone" gives STAGED_TOP_UP and "BillPayment" gives BILLING. Any other text
	// is logged and leaves the action as the new EPSRequest had it.
	XMLElement agent = root.getChild("Agent");	  
	if(agent != null) {
		String agentType = agent.getText();
		if(agentType.startsWith("MobilePhone"))
					request.setAction(EPSRequest.STAGED_TOP_UP);
		else if(agentType.equalsIgnoreCase("BillPayment"))
			request.setAction(EPSRequest.BILLING);
		else
			log.error("invalid Agent type <"+agentType+">");
	}
	else	
		request.setAction(OPICardServiceSession.decodeRequestType(getRequestType()));
	request.setBackground(isBackground());
	request.setRecovery(isRecovery());
	
	// Must follow the action assignment, because decodeRequestSubType interprets the sub-type
	// according to the action.
	String requestSubType = root.getAttributeValue("RequestSubType");
	if(requestSubType != null)
		request.setActionQualifier(OPICardServiceSession.decodeRequestSubType(request.getAction(), requestSubType));
	
	request.setTimestamp(getTimestamp());

	request.setOperatorId(getOperatorID());
	                                       
	// POSdata is optional; each child below is read only when present, and absent values keep the
	// EPSRequest defaults.
	XMLElement posData = root.getChild("POSdata");
	if(posData != null) {
	  // The POSdata TransactionNumber is read here, but a root-level TransactionNumber (the LUCAS
	  // layout buildXMLRequest writes) is read later and overwrites it when both are present.
	  XMLElement ifsfTransactionNumber = posData.getChild("TransactionNumber");
	  if(ifsfTransactionNumber != null)
		request.setTransactionNumber(ifsfTransactionNumber.getText());
	  
      // An unparsable TransactionDay is logged and the field stays unset, so the rest of the
      // request is still built.
      XMLElement transactionDay = posData.getChild("TransactionDay");
      if(transactionDay != null) {
    	String datestamp = transactionDay.getText();
        try {
          request.setTransactionDay(parseDatestamp(datestamp));
        }
		catch(Exception e) {
		  log.error("invalid TransactionDay timestamp <"+datestamp+">");
		}
      }

	  // An unparsable boolean is ignored and split payment keeps its default.
	  XMLElement splitPayment = posData.getChild("SplitPayment");
	  if(splitPayment != null) {
	    String text = splitPayment.getText();
	    try {
	      request.setSplitPayment(XMLUtils.getBooleanValue(text));
	    }
		catch(Exception e) {
	      // continue
		}
	  }

	  // CustomerNotPresent wins when present; CardHolderPresent is consulted only in its absence,
	  // with the meaning inverted. buildXMLRequest writes the CardHolderPresent form.
	  XMLElement cnp = posData.getChild("CustomerNotPresent");
	  if(cnp != null) {
	    String text = cnp.getText();      
	    try {
	      request.setCustomerNotPresent(XMLUtils.getBooleanValue(text));
	    }
		catch(Exception e) {
	      // continue
        }
      }
	  else {
	    XMLElement chp = posData.getChild("CardHolderPresent");
	    if(chp != null) {
	      String text = chp.getText();
	      try {
	        request.setCustomerNotPresent(!XMLUtils.getBooleanValue(text));
	      }
		  catch(Exception e) {
	       // continue
	      }
	    }
	  }
	  
      // StoreID and DisableCashback are copied as raw text with no validation.
      XMLElement storeIDElement = posData.getChild("StoreID");
      if(storeIDElement != null)
    	request.setStoreID(storeIDElement.getText());
      
      XMLElement disableCashback = posData.getChild("DisableCashback");
      if(disableCashback != null)
    	request.setDisableCashback(disableCashback.getText());
	}
		      
    // The loyalty card is built only when both the Loyalty element and its LoyaltyCard child
    // exist.
    if(OPISession.getChild(root, "Loyalty") != null) {
      XMLElement loyalty = root.getChild("Loyalty");
      XMLElement loyaltyCard = loyalty.getChild("LoyaltyCard");
          
      if(loyaltyCard != null) {
        EPSCard card = new EPSCard();
        card.setCategory(EPSCard.LOYALTY);
        // The PAN comes from the LoyaltyPAN attribute, and track 2 data from the Ascii child text.
        String loyaltyPAN = loyaltyCard.getAttributeValue("LoyaltyPAN");
        String track2 = null;
        XMLElement ascii = loyaltyCard.getChild("Ascii");
        if(ascii != null)
          track2 = ascii.getText();
        // Without a LoyaltyPAN, Ascii text with no '=' separator is taken as a bare PAN. For
        // example, Ascii "12345678" becomes the PAN and track2 becomes null, whereas "1234=5678"
        // stays as track 2 with no PAN.
        if(loyaltyPAN == null && track2 != null && track2.indexOf('=') == -1) {
              log.info("assuming loyalty ascii <"+track2+"> to be PAN not track 2");
          loyaltyPAN = track2;
              track2 = null;
            }
            // buildXMLRequest writes the PAN into Ascii when it has no track 2, so an identical
            // value is recognised as that echo and not kept as track 2.
            if(loyaltyPAN != null && track2 != null && loyaltyPAN.equals(track2)) {
              log.debug("ignoring duplicated loyalty PAN in ascii field");
          track2 = null;
            }
            card.setPan(loyaltyPAN);
            card.setTrack2(track2);
            if(loyaltyCard.getAttribute("EntryMode") != null) 
              card.setEntryMode(parseEntryMode(loyaltyCard.getAttributeValue("EntryMode")));
            request.setLoyaltyCard(card);
      } // loyaltyCard != null
    }
    
    // The LUCAS CardData form takes priority; CardValue is parsed only when CardData is absent.
    if(OPISession.getChild(root, "CardData") != null) {
		XMLElement cardData = root.getChild("CardData");  	  
		EPSCard card = new EPSCard();
		card.setExpiryYYMM(cardData.getAttributeValue("ExpDate"));
				card.setPan(cardData.getText());
				// "M" or "MANUAL" gives MANUAL and "P" gives MSR, case-insensitively. Other values
				// are logged and leave the card's entry mode unchanged. buildXMLRequest writes
				// only "M" or "P".
				String entryMode = cardData.getAttributeValue("EntryMode");
				if(entryMode != null) {
					if("M".equalsIgnoreCase(entryMode) || "MANUAL".equalsIgnoreCase(entryMode)) 
				    card.setEntryMode(EPSCard.MANUAL);
				  else if("P".equalsIgnoreCase(entryMode))
				    card.setEntryMode(EPSCard.MSR);
				  else if(!"P".equalsIgnoreCase(entryMode))
				    log.error("unrecognised EntryMode - "+entryMode);
				}
				request.setCard(card);
    }
    else if(OPISession.getChild(root, "CardValue") != null)
      request.setCard(parseCardData(root.getChild("CardValue")));
 
	if(root.getChild("ChequeData") != null)
        request.setCheque(parseChequeData(root.getChild("ChequeData")));
    
    if(root.getChild("VoucherData") != null)
        request.setVoucher(parseVoucherData(root.getChild("VoucherData")));
    
    if(root.getChild("WalletData") != null) 
      request.setWallet(parseWalletData(root.getChild("WalletData")));
    
    // The original transaction identifies the earlier transaction being reversed or advised. A
    // missing TerminalID is only warned about and still yields an object.
    XMLElement originalTransactionElement = root.getChild("OriginalTransaction");
    if(originalTransactionElement != null) {
      EPSOriginalTransaction originalTransaction = new EPSOriginalTransaction();
      String otTerminalID = originalTransactionElement.getAttributeValue("TerminalID");  
      if(otTerminalID != null)
        originalTransaction.setTerminalID(otTerminalID);
      else
        log.warn("mandatory TerminalID missing");
      
      String otTerminalBatch = originalTransactionElement.getAttributeValue("TerminalBatch");  
      if(otTerminalBatch != null)
        originalTransaction.setTerminalBatch(otTerminalBatch);
      
      // AcquirerTransactionReference is preferred, with STAN as the fallback; buildXMLRequest
      // writes both under enhanced IFSF. When neither is present the reference stays unset.
      String otAcquirerTransactionReference = originalTransactionElement.getAttributeValue("AcquirerTransactionReference");  
      if(otAcquirerTransactionReference == null) // fall back to the STAN attribute
        otAcquirerTransactionReference = originalTransactionElement.getAttributeValue("STAN");  
      if(otAcquirerTransactionReference == null)
        log.warn("no AcquirerTransactionReference/STAN in OriginalTransaction");
      else {
        originalTransaction.setAcquirerTransactionReference(otAcquirerTransactionReference);
      }

      // RequestType is decoded before RequestSubType, since the sub-type lookup uses the original
      // transaction's action.
      String otRequestType = originalTransactionElement.getAttributeValue("RequestType");
      if(otRequestType != null)
        originalTransaction.setAction(decodeRequestType(otRequestType));
      
      String otRequestSubType = originalTransactionElement.getAttributeValue("RequestSubType");
      if(otRequestSubType != null) {
        originalTransaction.setActionQualifier(decodeRequestSubType(originalTransaction.getAction(), otRequestSubType));
      }
      
      // A malformed TimeStamp is logged and the acquirer timestamp stays unset.
      String timestamp = originalTransactionElement.getAttributeValue("TimeStamp");
      if(timestamp != null) {
        try {
          originalTransaction.setAcquirerTimestamp(parseTimestamp(timestamp));
        }
		catch(Exception e) {
          log.error("invalid OriginalTransaction TimeStamp <"+timestamp+">");      	  
        }
      }
      
      String approvalCode = originalTransactionElement.getAttributeValue("ApprovalCode");
      if(approvalCode != null) 
        originalTransaction.setAuthorisationCode(approvalCode);
      
      // Unlike the attributes above, CustomerReference and MiscellaneousData are assigned even
      // when absent, which sets them to null.
      originalTransaction.setCustomerReference(originalTransactionElement.getAttributeValue("CustomerReference"));
      
      originalTransaction.setMiscellaneousData(originalTransactionElement.getAttributeValue("MiscellaneousData"));
      
      request.setOriginalTransaction(originalTransaction);
    }

    // parseTotalAmount writes the amount fields straight into the request. A missing TotalAmount
    // is logged only when isRequiredElement says the action needs one.
    XMLElement totalAmount = root.getChild("TotalAmount");
    if(totalAmount != null) 
      parseTotalAmount(totalAmount, request);        
    else
      if(isRequiredElement("TotalAmount", request))
        log.error("missing TotalAmount in "+getRequestType()+" XML");

    // The root-level (LUCAS) TransactionNumber overrides any POSdata value read earlier.
    XMLElement lucasTransactionNumber = root.getChild("TransactionNumber");
    if(lucasTransactionNumber != null)
		request.setTransactionNumber(lucasTransactionNumber.getText());

    // Products, tender lists and the text fields below are set only when present or non-empty, so
    // the request keeps its defaults otherwise.
    List<EPSProduct> products = parseSaleItems(root);
    if(products.size() > 0)
      request.setProducts(products);
    
    // For agent operations the agent details come from the session's properties map. With an empty
    // or null map only an error is logged and no agent is set.
    if(request.isAgentOperation()) {
    	if(this.properties != null && this.properties.size() > 0) {
        	// Fallback for both organisation and reference: whichever value the map's iteration
        	// yields first.
        	String defaultValue = (String)this.properties.values().toArray()[0];
        	String organisation = this.properties.getProperty("Organisation");
        	// Organisation falls back to Provider, then to the fallback value. For example,
        	// {Provider=P, Reference=R} gives organisation P and reference R.
        	if(organisation == null) {
        		organisation = this.properties.getProperty("Provider");
        		if(organisation == null)
        			organisation = defaultValue;
        	}
        	BigDecimal value = null;
        	// new BigDecimal throws on a missing or non-numeric Value, and the catch leaves the
        	// agent value null.
        	try {
            	value = new BigDecimal(this.properties.getProperty("Value"));
        	}
        	catch(Exception e) {
        		// continue with null
        	}
        	String reference = this.properties.getProperty("Reference");
        	if(reference == null)
        		reference = defaultValue;
        	request.setAgent(new EPSAgent().setOrganisation(organisation).setReference(reference).setValue(value));
    	}
    	else 
    		log.error("no properties defined for agent request");
    }
    
    List<EPSTender> tenderEligibility = parseTenders(root, "Eligibility");
    if(tenderEligibility.size() > 0)
    	request.setTenderEligibility(tenderEligibility);

    List<EPSTender> tenderAllocation = parseTenders(root, "Allocation");
    if(tenderAllocation.size() > 0)
    	request.setTenderAllocation(tenderAllocation);
    
    XMLElement miscData = root.getChild("MiscellaneousData");
    if(miscData != null)
    	request.setMiscellaneousData(miscData.getText());
    
    XMLElement paymentProviderName = root.getChild("PaymentProviderName");
    if(paymentProviderName != null)
    	request.setPaymentProviderName(paymentProviderName.getText());
    
    XMLElement pedId = root.getChild("PEDid");
    if(pedId != null)
    	request.setPEDid(pedId.getText());
    
    log.debug("new request: "+request);
  }

  /*
   * Parses a card service response into the EPS-style result.
   */

  @Override
  public EPSResult analyseResponse(XMLElement responseRoot) {

  	// The superclass parses the shared response header first; the fields below are specific to
  	// card service.
  	super.analyseResponseDocumentCommonData(responseRoot);
    
    XMLElement terminal;
    XMLElement authorisation;

    if(responseRoot != null) {
      
       // Only the exact string "Success" marks success. Any other value, including null or empty,
       // is a failure, and its text becomes the error code unless the session was aborted, in
       // which case E_ABORTED is used.
       String overallResult = responseRoot.getAttributeValue("OverallResult");
       if("Success".equals(overallResult)) {
         log.info("CardServiceRequest successful");
         result.setSuccessful(true);
       }
       else {
         if(overallResult != null && !overallResult.equals(""))
           log.info("CardServiceRequest failed - "+overallResult);
         else {
           log.error("Missing/invalid Overallresult - treating as failure");
         }

   	     XMLElement errorMessage = responseRoot.getChild("ErrorMessage");
   	     // The placeholder text "NO_MESSAGE" is not passed on as an operator message.
   	     if(errorMessage != null && !errorMessage.getText().equals("NO_MESSAGE"))
    	   result.setOperatorMessage(errorMessage.getText());
       
         if(isAborted())
           result.setErrorCode(EPSResult.E_ABORTED);
         else
           result.setErrorCode(overallResult);
       }
   
      // Terminal attributes are copied even when missing, which sets those result fields to null.
      terminal = responseRoot.getChild("Terminal");
      if(terminal != null) {
        result.setTerminalID(terminal.getAttributeValue("TerminalID"));
        result.setDeviceID(terminal.getAttributeValue("DeviceID"));
        result.setMerchantID(terminal.getAttributeValue("MerchantID"));
        result.setTerminalBatch(terminal.getAttributeValue("TerminalBatch"));
      } // terminal
      
      XMLElement tender = responseRoot.getChild("Tender");
      if(tender != null) {
        XMLElement totalAmount = tender.getChild("TotalAmount");
        if(totalAmount != null) {
          // parseTotalAmount fills the tender and the cashback, gratuity, surcharge, discount and
          // donation parts of the result.
          parseTotalAmount(totalAmount, result);
          
      	  log.info(""+result.getTender()+" tendered");
      	  // A positive donation share of the tender marks a retailer-managed donation, valued from
      	  // the DonationAmount attribute.
      	  if(result.getDonationTenderValue().signum() > 0)
      	    result.setDonation(new EPSRetailerManagedDonation(new BigDecimal(totalAmount.getAttributeValue("DonationAmount"))));
 
          // Mismatch = tender − requested value − cashback − gratuity − surcharge + discount. For
          // example, tender 25.00 for a 20.00 request with 5.00 cashback gives 0 and nothing is
          // logged. The check is skipped when the requested value is zero.
          BigDecimal unaccountedFor = result.getTender().subtract(request.getValue()).subtract(result.getCashback()).subtract(result.getGratuity()).subtract(result.getSurcharge()).add(result.getDiscount());
          if(unaccountedFor.signum() != 0 && request.getValue().signum() != 0)
            log.info("authorised amount different from requested value by "+unaccountedFor);
        }
        
        /*
         * Add in authorisation details
         */
        authorisation = null;
        // Both spellings are accepted, since buildXMLResponse writes "Authorisation" under LUCAS
        // and "Authorization" otherwise.
        authorisation = tender.getChild("Authorisation");
        if(authorisation == null)
          authorisation = tender.getChild("Authorization");        
        if(authorisation != null) {
        		result.setAcquirer(authorisation.getAttributeValue("AcquirerID"));
                // When the reference is absent, the Terminal STAN is used instead, if a Terminal
                // element was read.
                String acquirerTransactionReference = authorisation.getAttributeValue("AcquirerTransactionReference");
                if(acquirerTransactionReference != null)
                  result.setAcquirerTransactionReference(acquirerTransactionReference);
                else
                  if(terminal != null && terminal.getAttributeValue("STAN") != null)
                    result.setAcquirerTransactionReference(terminal.getAttributeValue("STAN"));
                // A card is created only when the authorisation carries a CardPAN or CardCircuit
                // attribute.
                if(authorisation.getAttributeValue("CardPAN") != null || authorisation.getAttributeValue("CardCircuit") != null)
                   result.setCard(parseCardData(authorisation));
                if(authorisation.getAttributeValue("ChequeNumber") != null)
                  result.setCheque(parseChequeData(authorisation));
                String timestamp = authorisation.getAttributeValue("TimeStamp");
                if(timestamp != null) {
                  try {
                    result.setAcquirerTimestamp(parseTimestamp(timestamp));
                  }
                  catch(Exception e) {
                	log.error("invalid Authorisation timestamp <"+timestamp+">");
                  }
                }
            result.setAuthorisationCode(authorisation.getAttributeValue("ApprovalCode"));
            result.setCardSecurityCodeResponse(authorisation.getAttributeValue("CSCResponse"));
            result.setAddressVerificationResponse(authorisation.getAttributeValue("AVSResponse"));
            result.setCustomerReference(authorisation.getAttributeValue("CustomerReference"));
            // FiscalReceipt is inverted into the non-VAT flag. When reading the boolean throws,
            // non-VAT and volumetric default to false and loyalty-allowed defaults to true,
            // matching buildXMLResponse, which writes these attributes only when they differ from
            // those defaults.
            try {
              result.setNonVAT(!authorisation.getAttributeValueAsBoolean("FiscalReceipt"));
            }
            catch(Exception e) {
            	result.setNonVAT(false);
            }
            try {
              result.setVolumetric(authorisation.getAttributeValueAsBoolean("Volumetric"));
            }
            catch(Exception e) {
              result.setVolumetric(false);
            }
            try {
			   result.setLoyaltyAllowed(authorisation.getAttributeValueAsBoolean("LoyaltyAllowed"));
            }
            catch(Exception e) {
              result.setLoyaltyAllowed(true);
            }
        } // authorisation != null
        // decodeSignature receives null when there is no Signature element.
        result.setSignature(decodeSignature(tender.getChild("Signature") != null ? tender.getChild("Signature").getText() : null));
            // A Donation element without an earlier DonationAmount is treated as acquirer-managed
            // and valued from its Value attribute. The description is overwritten only when
            // present, while both references are always assigned.
            XMLElement donation = tender.getChild("Donation");
            if(donation != null) {
        	  if(result.getDonation() == null) {
        	   log.info("Donation element without associated DonationAmount - assumed to be acquirer-managed");
               result.setDonation(new EPSAcquirerManagedDonation(new BigDecimal(donation.getAttributeValue("Value"))));
        	  }
              if(donation.getAttributeValue("Description") != null)
                result.getDonation().setDescription(donation.getAttributeValue("Description"));
            	result.getDonation().setCustomerReference(donation.getAttributeValue("CustomerReference"));
            	result.getDonation().setMerchantReference(donation.getAttributeValue("MerchantReference"));
            }
      } // tender != null

      // The parsed purchase amount is stored in the tender and then negated, so an encoded 10.00
      // is held as -10.00. buildXMLResponse likewise negates before encoding Purchase.
      XMLElement purchase = responseRoot.getChild("Purchase");
      if(purchase != null) {
          XMLElement totalAmount = purchase.getChild("TotalAmount");
          if(totalAmount != null) {
        	parseTotalAmount(totalAmount, result);
            result.setTender(result.getTender().negate());
      	    log.info(""+result.getTender().negate()+" goods/services purchased");
          }
      } // purchase != null
      
      List<EPSTender> tenderAllocation = parseTenders(responseRoot, "Allocation");
      if(tenderAllocation.size() > 0) 
    	  result.setTenderAllocation(tenderAllocation);

      // Only the PAN and entry mode of a response loyalty card are read; track 2 data is not.
      XMLElement loyalty = responseRoot.getChild("Loyalty");
      if(loyalty != null) {
        XMLElement loyaltyCard = loyalty.getChild("LoyaltyCard");
        if(loyaltyCard != null) {
          EPSCard card = new EPSCard();
    	  card.setCategory(EPSCard.LOYALTY);
          card.setPan(loyaltyCard.getAttributeValue("LoyaltyPAN"));
          if(loyaltyCard.getAttribute("EntryMode") != null) 
            card.setEntryMode(parseEntryMode(loyaltyCard.getAttributeValue("EntryMode")));
          result.setLoyaltyCard(card);
        }
        // A non-numeric LoyaltyAmount is logged and the amount stays unset.
        XMLElement loyaltyAmount = loyalty.getChild("LoyaltyAmount");
        if(loyaltyAmount != null)
          try {
            result.setLoyaltyAmount(new BigDecimal(loyaltyAmount.getText()));
          }
		  catch(Exception e) {
            log.error("invalid loyalty amount ["+loyaltyAmount.getText()+"]");
          }
        // The redemption currency is used only when no currency is already set. Type "Cash",
        // "Payment" or "Voucher" maps to the matching EPSResult code, and any other non-null type
        // is logged.
        XMLElement redemptionValue = loyalty.getChild("AutoRedemptionValue");
        if(redemptionValue != null) {
          try {
            result.setLoyaltyAutoRedemptionValue(new BigDecimal(redemptionValue.getText()));
            if(result.getCurrency() == null && redemptionValue.getAttribute("Currency") != null)
              result.setCurrency(redemptionValue.getAttributeValue("Currency"));
            String type = redemptionValue.getAttributeValue("Type");
            if("Cash".equals(type))
              result.setLoyaltyAutoRedemptionType(EPSResult.CASH_PAYOUT);
            else if("Payment".equals(type))
              result.setLoyaltyAutoRedemptionType(EPSResult.PAYMENT);
            else if("Voucher".equals(type))
              result.setLoyaltyAutoRedemptionType(EPSResult.VOUCHER);
            else if(type != null)
              log.error("invalid AutoLoyaltyRedemptionType <"+type+">");
          }
		  catch(Exception e) {
            log.error("invalid LoyaltyAutoRedemptionValue ["+redemptionValue.getText()+"]");
          }
        }
      } // loyalty != null

      XMLElement miscData = responseRoot.getChild("MiscellaneousData");
      if(miscData != null)
    	 result.setMiscellaneousData(miscData.getText());

      XMLElement noOfInstallments = responseRoot.getChild("NoOfInstallments");
      if(noOfInstallments != null)
    	 result.setNoOfInstallments(noOfInstallments.getText());     

      // The currency is set on the balance object just created. A malformed number is logged
      // separately from other failures.
      XMLElement balance = responseRoot.getChild("Balance");
      if(balance != null) {
        try {
          result.setBalance(new BigDecimal(balance.getText()));
          result.getBalance().setCurrency(balance.getAttributeValue("Currency"));
        }
		catch(NumberFormatException e) {
          log.error("error in Balance <"+balance.getText()+">");
		}catch (Exception e) {
		  log.error("error in Balance: "+e);
	        }
      }

      // TextLine elements are converted in document order. The result always receives an array,
      // which is empty when there are none.
      List<XMLElement> textLines = responseRoot.getChildren("TextLine");
      AttributedText[] attributedText = new AttributedText[textLines.size()];
      for(int i = 0; i < textLines.size(); i++) {
        XMLElement textLine = textLines.get(i);
   	    attributedText[i] = parsePrintLine(textLine);
      }
      result.setText(attributedText);
      
      List<EPSProduct> products = parseSaleItems(responseRoot);
      if(products.size() > 0)
        result.setProducts(products);

      // A CardValue is merged into a card already taken from the Authorisation. Otherwise a new
      // card becomes the loyalty card for loyalty requests and the payment card for all other
      // requests.
      XMLElement cardValue = responseRoot.getChild("CardValue");
      if(cardValue != null) {
        if(result.getCard() != null) {
          log.info("merging Authorisation and CardValue card data");
          parseCardData(cardValue, result.getCard());
        }
        else {
          EPSCard card = parseCardData(cardValue);
          if(request.isLoyalty())
            result.setLoyaltyCard(card);
          else
            result.setCard(card);
        }
      }
      
      // A ChequeData element replaces any cheque parsed from the Authorisation.
      XMLElement chequeData = responseRoot.getChild("ChequeData");
      if(chequeData != null) 
        result.setCheque(parseChequeData(chequeData));

      XMLElement voucherData = responseRoot.getChild("VoucherData");
      if(voucherData != null) 
        result.setVoucher(parseVoucherData(voucherData));
      
      XMLElement walletDataAuthorization = responseRoot.getChild("WalletDataAuthorization");
      if(walletDataAuthorization != null) 
        result.setWallet(parseWalletDataAuthorization(walletDataAuthorization));

      XMLElement paymentProviderNameElement = responseRoot.getChild("PaymentProviderName");
      if(paymentProviderNameElement != null) 
        result.setPaymentProviderName(paymentProviderNameElement.getText());
      
      XMLElement giftCardProviderIdElement = responseRoot.getChild("GiftCardProviderId");
      if(giftCardProviderIdElement != null) 
        result.setGiftCardProviderId(giftCardProviderIdElement.getText());
      
      XMLElement loyaltyIdElement = responseRoot.getChild("LoyaltyId");
      if(loyaltyIdElement != null) 
        result.setLoyaltyId(loyaltyIdElement.getText());
      
      XMLElement loyaltyBrandElement = responseRoot.getChild("LoyaltyBrand");
      if(loyaltyBrandElement != null) 
        result.setLoyaltyBrand(loyaltyBrandElement.getText());
    } // responseRoot != null

    // This is the same object getResult returns, so a second call adds to values already present.
    return result;
  }

  @Override
  public XMLElement buildXMLRequest() throws Exception {

  	log.debug("building XML "+OPICardServiceSession.REQUEST_NAME);

  	// A loyalty request carrying only a card has that card moved to the loyalty slot. This changes
  	// the session's request and keeps the payment card out of CardData/CardValue below.
  	if(request.isLoyalty() && request.getLoyaltyCard() == null  && request.getCard() != null) {
  		log.info("assuming card details provided to be loyalty card");
  		request.setLoyaltyCard(request.getCard());
  		request.setCard(null);
  	}

  	// initialiseRequestDocument builds the common header. The code below assumes it includes a
  	// POSdata child, since every POSdata write uses posData without a null check.
  	requestDocument = XMLFactory.createXMLElement();
  	XMLElement root = super.initialiseRequestDocument(requestDocument);
  	XMLElement posData = root.getChild("POSdata");

  	// RequestSubType is sent only when enhanced IFSF is enabled and the qualifier is not the
  	// default.
  	if(request.getActionQualifier() != EPSRequest.DEFAULT_QUALIFIER && enhancedIfsfEnabled)
  		root.setAttribute("RequestSubType", encodeRequestSubType(request.getAction(), request.getActionQualifier()));

  	/*
  	 * POSdata
  	 */      

  	if(request.isSplitPayment()) {
  		XMLElement splitPayment = OPISession.addChild(posData, "SplitPayment");
  		splitPayment.setText("true");
  	}

  	// Customer-not-present is expressed as CardHolderPresent=false; the XML constructor reads it
  	// back inverted.
  	if(request.isCustomerNotPresent()) {
  		XMLElement customerNotPresent = OPISession.addChild(posData, "CardHolderPresent");
  		customerNotPresent.setText("false");
  	}
  	
  	// Abort requests carry neither a transaction number nor a transaction day.
  	if(request.getAction() != EPSRequest.ABORT_REQUEST) {
  		if(request.getFullTransactionNumber() != null) {
  			XMLElement transactionNumber;
  			// LUCAS places TransactionNumber at the root and other modes place it in POSdata; the
  			// XML constructor reads both locations.
  			if(ifsfCompliance == LUCAS)
  				transactionNumber = OPISession.addChild(root, "TransactionNumber");
  			else
  				transactionNumber = OPISession.addChild(posData, "TransactionNumber");
  			transactionNumber.setText(""+request.getFullTransactionNumber());
  		}

  		// TransactionDay is omitted under STRICT_IFSF compliance.
  		if(ifsfCompliance != STRICT_IFSF && request.getTransactionDay() != null) {
  			XMLElement transactionDay = OPISession.addChild(posData, "TransactionDay");
  			transactionDay.setText(OPISession.buildDatestamp(request.getTransactionDay()));
  		}
  	}

  	if(!Utils.isNullOrEmpty(request.getStoreID())) {
  		XMLElement storeIdElement = OPISession.addChild(posData, "StoreID");
  		storeIdElement.setText(request.getStoreID());
  	}

  	// A Loyalty element is written for loyalty requests even without a card, and LoyaltyFlag is
  	// always set.
  	if(request.isLoyalty() || request.getLoyaltyCard() != null) {
  		XMLElement loyalty = OPISession.addChild(root, "Loyalty");
  		loyalty.setAttribute("LoyaltyFlag", "true");

  		if(request.getLoyaltyCard() != null) {
  			XMLElement loyaltyCard = OPISession.addChild(loyalty, "LoyaltyCard");
  			if(request.getLoyaltyCard().getPan() != null)
  				loyaltyCard.setAttribute("LoyaltyPAN", request.getLoyaltyCard().getPan());
  			// For manual entry no Ascii child is written. Otherwise track 2 is preferred, with the
  			// PAN as a fallback, and the XML constructor discards a PAN echoed there.
  			if(request.getLoyaltyCard().getEntryMode() != EPSCard.MANUAL) {
  				XMLElement ascii = OPISession.addChild(loyaltyCard, "Ascii");
  				if(request.getLoyaltyCard().getTrack2() != null)
  					ascii.setText(request.getLoyaltyCard().getTrack2());
  				else
  					ascii.setText(request.getLoyaltyCard().getPan());
  			}
  			if(enhancedIfsfEnabled && request.getLoyaltyCard().getEntryMode() != EPSCard.UNKNOWN)
  				loyaltyCard.setAttribute("EntryMode", encodeEntryMode(request.getLoyaltyCard().getEntryMode()));
  		}
  	}

  	// A missing original transaction is only logged when the action requires one; the request is
  	// still built.
  	if(request.getOriginalTransaction() != null) {
  		XMLElement originalTransactionElement = OPISession.addChild(root, "OriginalTransaction");
  		EPSOriginalTransaction originalTransaction = request.getOriginalTransaction();
  		
  		if(originalTransaction.getTerminalID() != null)
  			originalTransactionElement.setAttribute("TerminalID", originalTransaction.getTerminalID());
  		else {
  			log.warn("mandatory TerminalID not set");
  			// A missing TerminalID is replaced by "0" so the mandatory attribute is always
  			// present.
  			originalTransactionElement.setAttribute("TerminalID", "0"); // use dummy value
  		}
  		
  		if(originalTransaction.getTerminalBatch() != null)
  			originalTransactionElement.setAttribute("TerminalBatch", originalTransaction.getTerminalBatch());

  		String acquirerTransactionReference = originalTransaction.getAcquirerTransactionReference();
  		
  		// A missing reference becomes "0" for both the STAN and the enhanced
  		// AcquirerTransactionReference.
  		if(acquirerTransactionReference == null) {
  			log.warn("AcquirerTransactionReference (STAN) not set in originalTransaction");
  			acquirerTransactionReference = "0";
  		}

  		// STAN must parse as an integer. For example, "000123" is sent unchanged, while "A1B2" is
  		// sent as STAN "0"; the full reference still goes in AcquirerTransactionReference under
  		// enhanced IFSF.
  		String stan = acquirerTransactionReference;
  		// check for non-numeric
  		try {
  			new BigInteger(stan);
  		}
  		catch(Exception e) {
  			log.warn("non-numeric AcquirerTransactionReference - cannot use as STAN");
  			stan = "0";
  		}
  		originalTransactionElement.setAttribute("STAN", stan);
  		
  		if(originalTransaction.getAcquirerTimestamp() != null)
  			originalTransactionElement.setAttribute("TimeStamp", OPISession.buildTimestamp(originalTransaction.getAcquirerTimestamp()));

  		// These extra attributes are what the XML constructor reads in preference to STAN, so
  		// without enhanced IFSF only TerminalID, TerminalBatch, STAN and TimeStamp are sent.
  		if(enhancedIfsfEnabled) {
  			originalTransactionElement.setAttribute("AcquirerTransactionReference", acquirerTransactionReference);

  			if(originalTransaction.getAction() != EPSRequest.UNKNOWN)
  				originalTransactionElement.setAttribute("RequestType", OPICardServiceSession.encodeRequestType(originalTransaction.getAction()));

  			if(originalTransaction.getActionQualifier() != EPSRequest.DEFAULT_QUALIFIER)
  				originalTransactionElement.setAttribute("RequestSubType", encodeRequestSubType(originalTransaction.getAction(), originalTransaction.getActionQualifier()));

  			if(originalTransaction.getAuthorisationCode() != null)
  				originalTransactionElement.setAttribute("ApprovalCode", originalTransaction.getAuthorisationCode());
  			if(originalTransaction.getCustomerReference() != null)
  				originalTransactionElement.setAttribute("CustomerReference", originalTransaction.getCustomerReference());
  			if(originalTransaction.getMiscellaneousData() != null)
  				originalTransactionElement.setAttribute("MiscellaneousData", originalTransaction.getMiscellaneousData());
  		}
  	}
  	else {
  		if(isRequiredElement("OriginalTransaction", request)) {
  			log.error("Missing OriginalTransaction details");
  		}
  	}

  	// TotalAmount is written for the listed financial actions, and for any request whose value is
  	// set.
  	if(isRequiredElement("TotalAmount", request)) {
  		XMLElement totalAmount = OPISession.addChild(root, "TotalAmount");
  		encodeTotalAmount(totalAmount, request);
  	}
  	
  	if(!request.getTenderEligibility().isEmpty() && enhancedIfsfEnabled) 
  		encodeTenders(root, request.getTenderEligibility(), "Eligibility");

  	if(!request.getTenderAllocation().isEmpty() && enhancedIfsfEnabled) 
  		encodeTenders(root, request.getTenderAllocation(), "Allocation");
  	
  	if(!request.getProducts().isEmpty()) {
  		encodeSaleItems(root, request.getProducts());
  	}

  	// The card is sent only for non-loyalty requests: as LUCAS CardData with an "M" or "P" entry
  	// mode, or otherwise as CardValue through encodeCardData.
  	if(request.getCard() != null && !request.isLoyalty()) {
  		if(ifsfCompliance == LUCAS) {
  			XMLElement cardData = OPISession.addChild(root, "CardData");
  			if(request.getCard().hasExpirydate())
  				cardData.setAttribute("ExpDate", request.getCard().getExpiryYYMM());
  			cardData.setText(request.getCard().getPan());
  			if(request.getCard().getEntryMode() == EPSCard.MANUAL)
  				cardData.setAttribute("EntryMode", "M");
  			else
  				cardData.setAttribute("EntryMode", "P");
  		}
  		else {
  			XMLElement cardValue = OPISession.addChild(root, "CardValue");
  			encodeCardData(cardValue, request.getCard());            
  		}
  	}
  	
  	if(request.getCheque() != null && enhancedIfsfEnabled)
  		encodeChequeData(OPISession.addChild(root, "ChequeData"), request.getCheque());
  		
  	if(request.getVoucher() != null && enhancedIfsfEnabled)
  		encodeVoucherData(OPISession.addChild(root, "VoucherData"), request.getVoucher());

  	if(request.getWallet() != null && enhancedIfsfEnabled)
  		encodeWalletData(OPIParser.addChild(root, "WalletData"), request.getWallet());
  	
  	// Agent details are sent as PrivateData properties Organisation and Reference. The agent value
  	// is not written here.
  	if(request.getAgent() != null) {
  		XMLElement privateData = OPISession.addChild(root, "PrivateData");
            if(request.getAgent().getOrganisation() != null) {
          	  XMLElement property = OPISession.addChild(privateData, "Property");
          	  property.setAttribute("Key", "Organisation");
          	  property.setAttribute("Value", request.getAgent().getOrganisation());
            }
            if(request.getAgent().getReference() != null) {
          	  XMLElement property = OPISession.addChild(privateData, "Property");
          	  property.setAttribute("Key", "Reference");
          	  property.setAttribute("Value", request.getAgent().getReference());
            }
  	}

  	if(request.getMiscellaneousData() != null && enhancedIfsfEnabled) {
  		XMLElement miscellaneousData = OPISession.addChild(root, "MiscellaneousData");
  		miscellaneousData.setText(request.getMiscellaneousData());
  	}
  	
  	if(request.getPaymentProviderName() != null) {
  		XMLElement paymentProviderName = OPISession.addChild(root, "PaymentProviderName");
  		paymentProviderName.setText(request.getPaymentProviderName());
  	}
  	
  	// DisableCashback is added to POSdata after the other POSdata children, so it appears last
  	// within that element.
  	if(request.getDisableCashback() != null) {
  		XMLElement disableCashback = OPISession.addChild(posData, "DisableCashback");
  		disableCashback.setText(request.getDisableCashback());
  	}
  	
  	if(request.getPEDid() != null) {
  		XMLElement pedID = OPISession.addChild(root, "PEDid");
  		pedID.setText(request.getPEDid());
  	}

  	return requestDocument.getRootElement();
  }

  @Override
  public XMLElement buildXMLResponse() throws Exception {

  	XMLElement tender = null;
  	XMLElement authorisation = null;

  	log.debug("building "+getRequestName()+" response, authorised = "+result.isSuccessful());

  	// responseDocument is built afresh on each call, but result is modified below when a Purchase
  	// element is written.
  	responseDocument = XMLFactory.createXMLElement();
  	XMLElement root = super.initialiseResponseDocument(responseDocument);

  	// Agent operations reply under the root name "ServiceResponse" instead of the card service
  	// name.
  	if(request.isAgentOperation()) {
  		root.setName("ServiceResponse");
  	}
  	root.setAttribute("OverallResult", result.getErrorDescription());

  	// Under LUCAS a transaction number of 0 is treated as absent.
  	if(ifsfCompliance==LUCAS && request.getTransactionNumber() != 0L) {
  		XMLElement transactionNumber = OPISession.addChild(root, "TransactionNumber");
  		transactionNumber.setText(""+request.getTransactionNumber());
  	}

  	// Terminal is written for successful results, or when a terminal ID or batch is known.
  	// TerminalID defaults to "0".
  	if(isRequiredElement("Terminal", result)) {
  		XMLElement term = OPISession.addChild(root, "Terminal");
  		if(result.getTerminalID() != null)
  			term.setAttribute("TerminalID", result.getTerminalID());
  		else
  			term.setAttribute("TerminalID", "0");
  		if(result.getDeviceID() != null && enhancedIfsfEnabled)
  			term.setAttribute("DeviceID", result.getDeviceID());
  		if(result.getMerchantID() != null)
  			term.setAttribute("MerchantID", result.getMerchantID());
  		if(result.getTerminalBatch() != null)
  			term.setAttribute("TerminalBatch", result.getTerminalBatch());
      
  		// STAN uses the acquirer reference when it is numeric, otherwise the POS transaction
  		// number. For example, reference "ABC123" with transaction number 57 gives STAN "57".
  		String stan = result.getAcquirerTransactionReference();
  		if(stan == null) {
  			log.warn("no AcquirerTransactionReference set - using POS transaction number for STAN");
  			stan=""+request.getTransactionNumber();
  		}
  		else {
  			// check for non-numeric tokens 
  			try {
  				new BigInteger(stan);
  			}
  			catch(Exception e) {
  				log.warn("non-numeric AcquirerTransactionReference - using POS transaction number for STAN");
  				stan=""+request.getTransactionNumber();
  			}
  		}
   		term.setAttribute("STAN", stan);
  	}

  	// See isRequiredElement(String, EPSResult) for when Tender and Authorization are included.
  	if(isRequiredElement("Tender", result)) {   
  		tender = OPISession.addChild(root, "Tender");
  		XMLElement totalAmount = OPISession.addChild(tender, "TotalAmount");
  		encodeTotalAmount(totalAmount, result, request);
  		if(isRequiredElement("Authorization", result)) {
  			// The element name is spelt per compliance mode; analyseResponse accepts either
  			// spelling.
  			authorisation = OPISession.addChild(tender, ifsfCompliance == LUCAS ? "Authorisation" : "Authorization");
  			if(result.getAcquirer() != null)
  				authorisation.setAttribute("AcquirerID", result.getAcquirer());
  			else
  				authorisation.setAttribute("AcquirerID", "UNKNOWN");
  			if(enhancedIfsfEnabled) {
  				if(result.getAcquirerTransactionReference() != null)
  					authorisation.setAttribute("AcquirerTransactionReference", result.getAcquirerTransactionReference());
  				if(result.getCardSecurityCodeResponse() != null)
  					authorisation.setAttribute("CSCResponse", result.getCardSecurityCodeResponse());
  				if(result.getAddressVerificationResponse() != null)
  					authorisation.setAttribute("AVSResponse", result.getAddressVerificationResponse());
  				if(result.getCustomerReference() != null)
  					authorisation.setAttribute("CustomerReference", result.getCustomerReference());
  			}
  			// TimeStamp is always written, even when the acquirer timestamp is null. update fills
  			// in the current time only for successful results that have a reference or an approval
  			// code.
  			authorisation.setAttribute("TimeStamp", OPISession.buildTimestamp(result.getAcquirerTimestamp()));
  			if(result.getAuthorisationCode() != null)
  				authorisation.setAttribute("ApprovalCode", result.getAuthorisationCode());
  			// Card data takes precedence; cheque data is written into the authorisation only when
  			// there is no card.
  			if(result.getCard() != null)
  				encodeCardData(authorisation, result.getCard());
  			else if(result.getCheque() != null) 
  				encodeChequeData(authorisation, result.getCheque(), true);
  				
  			// Fiscal and loyalty flags apply only to these money-moving actions.
  			// FiscalReceipt=false covers both the non-VAT and volumetric cases, and LoyaltyAllowed
  			// is written only when false, which matches the defaults in analyseResponse.
  			if(request.getAction() == EPSRequest.PAYMENT || request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY
  					|| request.getAction() == EPSRequest.REFUND 
  					|| request.getAction() == EPSRequest.FINANCIAL_ADVICE 
  					|| request.getAction() == EPSRequest.SVC_DEDUCT
  					|| request.getAction() == EPSRequest.SVC_ADD
  					|| request.getAction() == EPSRequest.LOYALTY_REDEMPTION) {
  				if(result.isNonVAT() || result.isVolumetric()) 
  					authorisation.setAttribute("FiscalReceipt", "false");
  				if(enhancedIfsfEnabled && result.isVolumetric())
  					authorisation.setAttribute("Volumetric", "true");
  				if(!result.isLoyaltyAllowed())
  					authorisation.setAttribute("LoyaltyAllowed", "false");
  			}
  		} // authorisation != null 
      
  		if(enhancedIfsfEnabled) {
  			// A Signature element is added only when encodeSignature yields non-null text.
  			if(result.getSignature() != null) {
  				String encodedSignature = encodeSignature(result.getSignature());
  				if(encodedSignature != null) {
  					XMLElement signature = OPISession.addChild(tender, "Signature");
  					signature.setText(encodeSignature(result.getSignature()));
  				}
  			}
  			if(result.getDonation() != null) {
  				XMLElement donation = OPISession.addChild(tender, "Donation");
  				if(result.getDonation().getDescription() != null)
  					donation.setAttribute("Description", result.getDonation().getDescription());
  				// Value is always written, while the description and references are written only
  				// when set.
  				donation.setAttribute("Value", ""+result.getDonation().getValue());
  				if(result.getDonation().getCustomerReference() != null)
  					donation.setAttribute("CustomerReference", result.getDonation().getCustomerReference());
  				if(result.getDonation().getMerchantReference() != null)
  					donation.setAttribute("MerchantReference", result.getDonation().getMerchantReference());
  				
  			}
  			// Allocation tenders go under the root, and only when a Tender element was written
  			// with enhanced IFSF.
  			if(!result.getTenderAllocation().isEmpty())
  				encodeTenders(root, result.getTenderAllocation(), "Allocation");
  		}
  	} // tender != null 

  	// The Purchase amount is the result's tender negated in place, defaulting to zero at the
  	// configured monetary scale when unset. Because result itself is changed, each call flips the
  	// sign of its tender again.
  	if(enhancedIfsfEnabled && isRequiredElement("Purchase", result)) {
  		if(result.getTender() == null) {
  			log.warn("purchase value not set, assigning default 0");
  			result.setTender((new BigDecimal(0)).setScale(EFTLink.getMonetaryDP())); // dummy
  		}
  		result.setTender(result.getTender().negate());      
  		XMLElement purchase = OPISession.addChild(root, "Purchase");
  		XMLElement totalAmount = OPISession.addChild(purchase, "TotalAmount");
  		encodeTotalAmount(totalAmount, result, request);
  		if(result.getCustomerReference() != null)
  			purchase.setAttribute("CustomerReference", result.getCustomerReference());
  	}
      
  	/*
  	 * Loyalty data
  	 */
  	
  	if(request.isLoyalty() || result.includesLoyalty()) {
  		XMLElement loyalty = OPISession.addChild(root, "Loyalty");
  		loyalty.setAttribute("LoyaltyFlag", "true");

  		if(result.getLoyaltyCard() != null && result.getLoyaltyCard().getPan() != null) {
  			XMLElement loyaltyCard = OPISession.addChild(loyalty, "LoyaltyCard");
  			loyaltyCard.setAttribute("LoyaltyPAN", result.getLoyaltyCard().getPan());
  			// Ascii handling mirrors buildXMLRequest: omitted for manual entry, otherwise track 2
  			// with the PAN as a fallback.
  			if(result.getLoyaltyCard().getEntryMode() != EPSCard.MANUAL) { 
  				XMLElement ascii = OPISession.addChild(loyaltyCard, "Ascii");
  				if(result.getLoyaltyCard().getTrack2() != null)
  					ascii.setText(result.getLoyaltyCard().getTrack2());
  				else
  					ascii.setText(result.getLoyaltyCard().getPan());
  			}
  			if(enhancedIfsfEnabled) {
  				if(result.getLoyaltyCard().getEntryMode() != EPSCard.UNKNOWN)
  					loyaltyCard.setAttribute("EntryMode", encodeEntryMode(result.getLoyaltyCard().getEntryMode()));
  				loyaltyCard.setAttribute("LoyaltyCardType", ""+result.getLoyaltyCard().getType());
  			}
  		}
  		if(result.getLoyaltyAmount() != null) {
  			XMLElement loyaltyAmount = OPISession.addChild(loyalty, "LoyaltyAmount");
  			loyaltyAmount.setText(""+result.getLoyaltyAmount());
  		}
  		if(result.getLoyaltyAutoRedemptionValue() != null) {
  			XMLElement autoRedemptionValue = OPISession.addChild(loyalty, "AutoRedemptionValue");
  			String currency = result.getCurrency();
          
  			// The currency comes from the result, or failing that from the request. Under LUCAS it
  			// is converted by encodeLucasCurrency.
  			if(currency == null)
  				currency = request.getCurrency();
  			if(currency != null) {
  				if(ifsfCompliance == LUCAS)
  					currency = encodeLucasCurrency(currency);
  				autoRedemptionValue.setAttribute("Currency", currency);
  			}
  			autoRedemptionValue.setText(""+result.getLoyaltyAutoRedemptionValue());
  			// Redemption type 0 writes no Type attribute. The other three codes map back to the
  			// strings analyseResponse reads, and anything else is logged.
  			switch(result.getLoyaltyAutoRedemptionType()) {    
  			case 0:break;
  			case EPSResult.CASH_PAYOUT:autoRedemptionValue.setAttribute("Type", "Cash");break;
  			case EPSResult.PAYMENT:autoRedemptionValue.setAttribute("Type", "Payment");break;
  			case EPSResult.VOUCHER:autoRedemptionValue.setAttribute("Type", "Voucher");break;
  			default:log.error("invalid LoyaltyAutoRedemptionType <"+result.getLoyaltyAutoRedemptionType()+">");break;
  			}
  		}
  	}

  	if(result.getProducts() != null && result.getProducts().size()>0) 
  		encodeSaleItems(root, result.getProducts());
  	
    // Under LUCAS, when no Tender was written, a bare Tender/Authorisation holds just the PAN and
    // an MMYY expiry, and non-loyalty results also get CardDetails. Other modes add CardValue only
    // when the card was not already written into an authorisation, or when it has extended data or
    // attributes.
    if(result.getCard() != null) {    
      if(ifsfCompliance == LUCAS) {
        if(tender == null) {
          tender = OPISession.addChild(root, "Tender");
          authorisation = OPISession.addChild(tender, ifsfCompliance == LUCAS ? "Authorisation" : "Authorization");
          if(result.getCard().getPan() != null)
            authorisation.setAttribute("CardPAN", result.getCard().getPan());
          if(result.getCard().hasExpirydate())
            authorisation.setAttribute("ExpiryDate", result.getCard().getExpiryMMYY());
        }
        if(!request.isLoyalty()) {
          XMLElement cardDetails = OPISession.addChild(root, "CardDetails");
          encodeCardData(cardDetails, result.getCard());
        }
      }
      else {
        if(tender == null || authorisation == null || result.getCard().hasExtendedData() || result.getCard().hasExtendedAttributes()) {
          XMLElement cardValue = OPISession.addChild(root, "CardValue");
          encodeCardData(cardValue, result.getCard());
        }
      }
    }    
    if(result.getCheque() != null && enhancedIfsfEnabled) 
      encodeChequeData(OPISession.addChild(root, "ChequeData"), result.getCheque());

    if(result.getVoucher() != null && enhancedIfsfEnabled) 
      encodeVoucherData(OPISession.addChild(root, "VoucherData"), result.getVoucher());
    
    if(result.getWallet() != null && enhancedIfsfEnabled) 
    	encodeWalletDataAuthorization(OPIParser.addChild(root, "WalletDataAuthorization"), result.getWallet());
    
    if(result.getBalance() != null) {
      XMLElement balance = OPISession.addChild(root, "Balance");
      if(result.getBalance().getCurrency() != null)
        balance.setAttribute("Currency", result.getBalance().getCurrency());
      balance.setText(""+result.getBalance().getValue());
    }
    
    if(result.getLoyaltyId() != null) {
      XMLElement loyaltyId = OPISession.addChild(root, "LoyaltyId");
      loyaltyId.setText(""+result.getLoyaltyId());
    }
    
    if(result.getLoyaltyBrand() != null) {
        XMLElement loyaltyBrand = OPISession.addChild(root, "LoyaltyBrand");
        loyaltyBrand.setText(""+result.getLoyaltyBrand());
    }
    
    if(result.getGiftCardProviderId() != null) {
        XMLElement giftCardProviderId = OPISession.addChild(root, "GiftCardProviderId");
        giftCardProviderId.setText(""+result.getGiftCardProviderId());
    }
   
    // On success PaymentProviderName comes from EftlinkConfig.properties under "EPSCore" plus the
    // authorising core, and is empty when the key is missing. A value of exactly two
    // space-separated tokens is cut to the first, so "CoreA 9000" gives "CoreA", while "A B C" is
    // kept whole.
    if(result.isSuccessful()) {
		File configFile = new File(EFTLink.INSTANCE_ROOT(), "EftlinkConfig.properties");
		if(configFile.exists()) {
			EPSProperties eftlinkProperties = new EPSFileProperties("EftlinkConfig.properties");
			String coreSpec = eftlinkProperties.getProperty("EPSCore"+authorisingCore, "").trim();
			if(coreSpec.contains(" ")) {
				String[] aCoreSpec = coreSpec.split(" ");
				if(aCoreSpec.length == 2)
					coreSpec = aCoreSpec[0];
			}
			XMLElement paymentProviderName = OPISession.addChild(root, "PaymentProviderName");
			paymentProviderName.setText(coreSpec);
		}
    }
    
    if(result.getMiscellaneousData() != null) {
    	XMLElement miscellaneousData = OPISession.addChild(root, "MiscellaneousData");
    	miscellaneousData.setText(result.getMiscellaneousData());
    }
    
    if(result.getNoOfInstallments() != null) {
    	XMLElement noOfInstallments = OPISession.addChild(root, "NoOfInstallments");
    	noOfInstallments.setText(result.getNoOfInstallments());
    }
    
    // Billing responses need exactly one product, whose ID and description are returned as
    // PrivateData properties. Zero products (null) or several are only logged.
    if(request.getAction() == EPSRequest.BILLING) {
      if(result.getProducts() == null)
    	  log.error("no products from Agent Billing");
      else if(result.getProducts().size() != 1) 
      	log.error("invalid products from Agent Billing");
      else {
    	EPSProduct product = result.getProducts().get(0);
        XMLElement privateData = OPISession.addChild(root, "PrivateData");
        if(product.getId() != null) {
        	XMLElement property = OPISession.addChild(privateData, "Property");
        	property.setAttribute("Key", "ProductId");
        	property.setAttribute("Value", product.getId());
        }
        if(product.getDescription() != null) {
        	XMLElement property = OPISession.addChild(privateData, "Property");
        	property.setAttribute("Key", "Description");
        	property.setAttribute("Value", product.getDescription());
        }
      }
    }
    
    // Each AttributedText entry becomes a TextLine, in array order.
    AttributedText[] attributedText = result.getAttributedText();
    if(attributedText != null && attributedText.length > 0) {
      for(int i = 0; i < attributedText.length; i++) {
        XMLElement textLine = OPISession.addChild(root, "TextLine");
        encodePrintLine(textLine, attributedText[i]);
      }
    }

    // Under LUCAS a failed result always carries an ErrorMessage, even when the operator message
    // is null.
    if(!result.isSuccessful() && ifsfCompliance == LUCAS) {
      XMLElement errorMessage = OPISession.addChild(root, "ErrorMessage");
      errorMessage.setText(result.getOperatorMessage());
    }
    
    return responseDocument.getRootElement();
  }

  /**
   * Get the number of the core that successfully authorised the request.
   */
  
  public int getAuthorisingCore() {
    return(authorisingCore);
  } 

  /**
   * Get the request associated with this session.
   */
  
  public EPSRequest getRequest() {
    return request;
  }

  /**
   * Get the human-readable description of the request type.
   */
  
  @Override
  public String getRequestName() {
    return OPICardServiceSession.REQUEST_NAME;
  }

  /**
   * Get the human-readable description of the response type.
   */
  
  @Override
  public String getResponseName() {
    return OPICardServiceSession.RESPONSE_NAME;
  }

  /**
   * Get the EPS-style response.
   */
  
  public EPSResult getResult() {
    return result;
  }

  /**
   * Receive-only is not supported in this message type.
   */
  
  @Override
  public boolean isReceiveOnly() {
    return false;
  }

  /**
   * Must be called before buildXMLResponse for the right core's provider name to be used;
   * otherwise core 0 is looked up.
   */
  public void setAuthorisingCore(int authorisingCore) {
    this.authorisingCore = authorisingCore;
  }
  
  /**
   * Update the session result from a core response.
   */

  public void update(EPSResult argResult) {
      
  	log.debug("updating session from core response");
  	// From here on, conditions read the core's argResult while changes go to the copy held in
  	// result, so the caller's result is left as it was.
  	result = argResult.copy();
  	// tendered amount not set by the core - derive it from the request
  	if(isRequiredElement("Tender", argResult) && argResult.getTender()==null) {
  		log.info("Tendered amount was not set - using value from request - "+request.getValue());
  		result.setTender(request.getValue());
  		
  		if(argResult.getCashback().signum() != 0) {
  			log.info("Adding "+argResult.getCashback()+" cashback");
  			result.setTender(result.getTender().add(argResult.getCashback()));
  		}
  		if(argResult.getGratuity().signum() != 0) {
  			log.info("Adding "+argResult.getGratuity()+" gratuity");
  			result.setTender(result.getTender().add(argResult.getGratuity()));
  		}
  		if(argResult.getDonationTenderValue().signum() != 0) {
  	  	 	log.info("Adding "+argResult.getDonationTenderValue()+" donation");
  	  	 	result.setTender(result.getTender().add(argResult.getDonationTenderValue()));
  		}
  		if(argResult.getSurcharge().signum() != 0) {
  			log.info("Adding "+argResult.getSurcharge()+" surcharge");
  			result.setTender(result.getTender().add(argResult.getSurcharge()));
  		}
  		if(argResult.getDiscount().signum() != 0) {
  			log.info("Subtracting "+argResult.getDiscount()+" discount");
  			result.setTender(result.getTender().subtract(argResult.getDiscount()));
  		}
  	}
  
  	if(argResult.isSuccessful() && argResult.getTender() != null) {
  		// The mismatch subtracts the same components, so a tender of 28.00 in the example above
  		// gives 28 − 20 − 10 + 2 = 0 and no warning. It is checked only when the core itself
  		// supplied the tender, and is not checked when the requested value is zero.
  		BigDecimal unaccountedFor = argResult.getTender().subtract(request.getValue()).subtract(argResult.getCashback()).subtract(argResult.getGratuity()).subtract(argResult.getDonationTenderValue()).subtract(argResult.getSurcharge()).add(argResult.getDiscount());
  		if(unaccountedFor.signum() != 0 && request.getValue().signum() != 0 && !unaccountedForWarningLogged) {
  			log.warn("authorised amount different from requested value by "+unaccountedFor);
  			unaccountedForWarningLogged = true;
  		}
  	}
  	
  	// Mirrors buildXMLRequest: for loyalty requests a lone card from the core is treated as the
  	// loyalty card.
  	if(request.isLoyalty() && argResult.getLoyaltyCard() == null && argResult.getCard() != null) {
  		log.info("assuming card details returned by core to be loyalty card");
  		result.setLoyaltyCard(argResult.getCard());
  		result.setCard(null);
  	}
  	
  	// The core's card replaces the request's card, a cheque clears it, and otherwise a successful
  	// non-loyalty result inherits the request's card, so buildXMLResponse has card data to echo.
  	if(argResult.getCard() != null)
  		request.setCard(argResult.getCard());
  	else if(argResult.getCheque() != null)
  		request.setCard(null);
  	else if(argResult.isSuccessful() && request.getCard() != null && !request.isLoyalty())
  		result.setCard(request.getCard());

  	// The loyalty card follows the same rule: the core's value wins, and otherwise a successful
  	// result keeps the request's loyalty card.
  	if(argResult.getLoyaltyCard() != null)
  		request.setLoyaltyCard(argResult.getLoyaltyCard());
  	else if(argResult.isSuccessful() && request.getLoyaltyCard() != null)
  		result.setLoyaltyCard(request.getLoyaltyCard());
  		
  	// A successful result with a reference or approval code but no acquirer timestamp gets the
  	// current time, so the TimeStamp written by buildXMLResponse is filled.
  	if(argResult.isSuccessful() && (argResult.getAcquirerTransactionReference() != null || argResult.getAuthorisationCode() != null))
  	      if(argResult.getAcquirerTimestamp() == null) {
  	      	result.setAcquirerTimestamp(new Date()); // default
  	      }
  }
     
  /**
   * Map an integer value to the attached OPI cardService qualifier.
   */
  
  protected String encodeRequestSubType(int action, int actionQualifier) {

    // Inverse of decodeRequestSubType, returning "UNKNOWN" when no mapping applies. Unmatched
    // qualifiers in the stored-value and card activate/stop groups return "UNKNOWN" without
    // logging.
    String subType = "UNKNOWN";
    
    if(action == EPSRequest.REVERSAL) {
      if(actionQualifier == EPSRequest.REVERSAL_AUTOMATIC)
        subType = "AutomaticReversal";
      else if(actionQualifier == EPSRequest.REVERSAL_OPERATOR)
        subType = "OperatorReversal";
      else
       	log.error("invalid reversal action qualifier <"+actionQualifier+">");
    }
    else if(action == EPSRequest.AGENT || action == EPSRequest.STAGED_TOP_UP 
    		|| action == EPSRequest.BILLING) {
      if(actionQualifier == EPSRequest.AGENT_AUTHORISATION)
        subType = "Authorisation";
      else if(actionQualifier == EPSRequest.AGENT_COMMIT)
        subType = "Commit";
      else if(actionQualifier == EPSRequest.AGENT_REFUND)
        subType = "Refund";
      else if(actionQualifier == EPSRequest.AGENT_ENQUIRY)
        subType = "Enquiry";
      else
       	log.error("invalid agent action qualifier <"+actionQualifier+">");
    }
    else if(action == EPSRequest.PAYMENT || action == EPSRequest.PAYMENT_WITH_LOYALTY) {
      if(actionQualifier == EPSRequest.PAYMENT_BY_CARD)
        subType = "PaymentByCard";
      else if(actionQualifier == EPSRequest.PAYMENT_BY_CHEQUE)
        subType = "PaymentByCheque";
      else if(actionQualifier == EPSRequest.PAYMENT_BY_ANY)
          subType = "PaymentByAny";
      else if(actionQualifier == EPSRequest.PAYMENT_BY_VOUCHER)
        subType = "PaymentByVoucher";
      else if(actionQualifier == EPSRequest.PAYMENT_BY_WALLET)
          subType = "PaymentByWallet";
      else
       	log.error("invalid payment action qualifier <"+actionQualifier+">");
    }
    else if(action == EPSRequest.LOYALTY_AWARD) {
      if(actionQualifier == EPSRequest.DEFERRED_AWARD)
        subType = "DeferredAward";
      else if(actionQualifier == EPSRequest.FINALISE)
        subType = "Finalise";
      else
       	log.error("invalid loyalty award action qualifier <"+actionQualifier+">");
    }
    else if(action == EPSRequest.REFUND) {
      if(actionQualifier == EPSRequest.REFUND_ITEM_RETURN)
        subType = "ItemReturn";
      else if(actionQualifier == EPSRequest.REFUND_PAYMENT_RETURN)
        subType = "PaymentCancellation";
      else if(actionQualifier == EPSRequest.REFUND_CASHBACK)
        subType = "Cashback";
      else if(actionQualifier == EPSRequest.REFUND_PAID_OUT)
        subType = "PaidOut";
      else
       	log.error("invalid refund action qualifier <"+actionQualifier+">");
    }
    else if(action == EPSRequest.DISCOUNT) {
      if(actionQualifier == EPSRequest.LOYALTY_DISCOUNT)
        subType = "LoyaltyDiscount";
      else if(actionQualifier == EPSRequest.PROMOTION_DISCOUNT)
        subType = "PromotionDiscount";
      else
       	log.error("invalid discount action qualifier <"+actionQualifier+">");
    }
    else if(action == EPSRequest.SVC_ADD_REVERSAL || action == EPSRequest.SVC_ADD) {
    	if(actionQualifier == EPSRequest.SVC_REFUND) 
    		subType = "Refund";
    	else if(actionQualifier == EPSRequest.SVC_LOAD) 
    		subType = "Load";
    }
    else if(action == EPSRequest.SVC_DEDUCT_REVERSAL || action == EPSRequest.SVC_DEDUCT) {
    	if(actionQualifier == EPSRequest.SVC_PAYMENT) 
    		subType = "Payment";
    	else if(actionQualifier == EPSRequest.SVC_UNLOAD) 
    		subType = "Unload";
    }
    else if(action == EPSRequest.CARD_ACTIVATE_REVERSAL || action == EPSRequest.CARD_ACTIVATE 
    		|| action == EPSRequest.CARD_STOP_REVERSAL || action == EPSRequest.CARD_STOP) {
    	if(actionQualifier == EPSRequest.SVC_OPEN_VALUE)
    		subType = "OpenValue";
    	else if(actionQualifier == EPSRequest.SVC_PRESET_VALUE)
    		subType = "PresetValue";
    }
    else if(action == EPSRequest.PREVALIDATION) {
    	// For prevalidation the qualifier is an action code, so it is written as a request type
    	// name, for example PAYMENT gives "CardPayment".
    	subType = encodeRequestType(actionQualifier);
    }
    else if(action == EPSRequest.BALANCE) {
    	subType = encodeCardCategory(actionQualifier);
    }
    else
    	log.error("unsupported action qualifier <"+actionQualifier+">");
    
    return subType;
  }
  
  private boolean isRequiredElement(String element, EPSRequest argRequest) {
    int action = argRequest.getAction();
    // TotalAmount is required for the listed financial actions, or whenever the request's value is
    // not NOT_SET.
    if(element.equalsIgnoreCase("TotalAmount")) {
      if(action==EPSRequest.PAYMENT || action==EPSRequest.REFUND
          || action==EPSRequest.LOYALTY_AWARD
          || action==EPSRequest.LOYALTY_REDEMPTION
          || action==EPSRequest.PAYMENT_WITH_LOYALTY
          || action == EPSRequest.FINANCIAL_ADVICE
          || action == EPSRequest.SVC_DEDUCT
          || action == EPSRequest.SVC_ADD)
        return true;
      else if(argRequest.getValue() != EPSRequest.NOT_SET)
        return true;
      else
        return false;
    }
    else if(element.equalsIgnoreCase("Loyalty")) {
      if(action == EPSRequest.LOYALTY_REDEMPTION)
        return true;
      else
        return false;
    }
    else if(element.equalsIgnoreCase("OriginalTransaction")) {
      // An original transaction is required for all reversal kinds and for financial advice.
      if(action == EPSRequest.REVERSAL || action == EPSRequest.SVC_ADD_REVERSAL
          || action == EPSRequest.SVC_DEDUCT_REVERSAL
          || action == EPSRequest.CARD_ACTIVATE_REVERSAL
          || action == EPSRequest.CARD_STOP_REVERSAL
          || action == EPSRequest.FINANCIAL_ADVICE)
        return true;
      else
        return false;
    }    
    else if(element.equalsIgnoreCase("Loyalty")) {
      if(action == EPSRequest.LOYALTY_REDEMPTION)
        return true;
      else
        return false;
    }
    // Element names not listed here are never required.
    return false;
  }

  /**
   * Result variant: the rules combine the result's contents with the session request's action.
   */
  private boolean isRequiredElement(String element, EPSResult argResult) {
    if(element.equalsIgnoreCase("Terminal")) {
      if(argResult.isSuccessful())
        return true;
      else if(argResult.getTerminalID() != null || argResult.getTerminalBatch() != null)
        return true;
      else
        return false;
    }
    else if(element.equalsIgnoreCase("Tender")) {
		// Tender is required for successful listed actions, for any non-null tender of zero or
		// more, or whenever an Authorization is required.
		if(argResult.isSuccessful() && (request.getAction() == EPSRequest.PAYMENT
				|| request.getAction() == EPSRequest.REFUND || request.getAction() == EPSRequest.LOYALTY_REDEMPTION
				|| request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY || request.getAction() == EPSRequest.PREAUTHORISATION
				|| request.getAction() == EPSRequest.FINANCIAL_ADVICE || request.getAction() == EPSRequest.SVC_DEDUCT))
			return true;
		else if(argResult.getTender() != null && argResult.getTender().signum() >= 0)
			return true;
		else if(isRequiredElement("Authorization", argResult))
			return true;
		else
			return false;
    }  
    else if(element.equalsIgnoreCase("Purchase")) {
      // Purchase is required only for a successful open top-up.
      if(argResult.isSuccessful() && request.getAction() == EPSRequest.OPEN_TOP_UP)
    	  	return true;
      else
    	  return false;
    }    
    else if(element.equalsIgnoreCase("Authorization")) {
      // Authorization is required for successful listed actions. It is never required for open
      // top-up, even with authorisation fields present; otherwise it is required whenever any
      // authorisation detail (code, customer reference, security code or address response, or
      // acquirer reference) is set.
      if(argResult.isSuccessful() && (request.getAction() == EPSRequest.PAYMENT
          || request.getAction() == EPSRequest.PAYMENT_WITH_LOYALTY
          || request.getAction() == EPSRequest.REFUND
          || request.getAction() == EPSRequest.LOYALTY_AWARD
          || request.getAction() == EPSRequest.LOYALTY_REDEMPTION
          || request.getAction() == EPSRequest.PREAUTHORISATION
          || request.getAction() == EPSRequest.FINANCIAL_ADVICE
          || request.getAction() == EPSRequest.SVC_DEDUCT
          || request.getAction() == EPSRequest.SVC_ADD))
        return true;
      else if(request.getAction() == EPSRequest.OPEN_TOP_UP)
    	  	return false;
      else if(argResult.getAuthorisationCode() != null || argResult.getCustomerReference() != null
          || argResult.getCardSecurityCodeResponse() != null || argResult.getAddressVerificationResponse() != null || argResult.getAcquirerTransactionReference() != null)
        return true;
      else
        return false;
    }
    // Element names not listed here are never required.
    return false;
  }
}
