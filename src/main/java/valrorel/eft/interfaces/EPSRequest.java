package valrorel.eft.interfaces;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;

/**
 * The <code>EPSRequest</code> class is used to request actions and/or 
 * information from an EFT terminal.
 */
public class EPSRequest implements Cloneable {
  
                                                 //vv--- fields ---vv--------------------------------------------//

  /** Unknown or unset action */
  public static final int UNKNOWN = 0;
  
  // Action Constants
  /** Perform a payment operation */ 
  public static final int PAYMENT                    = 1;
  /** Perform a refund operation */ 
  public static final int REFUND                     = 2;
  /** Perform a reversal operation */ 
  public static final int REVERSAL                   = 3;
  /** Perform a loyalty award operation */ 
  public static final int LOYALTY_AWARD              = 4;
  /** Perform a payment with loyalty operation */ 
  public static final int PAYMENT_WITH_LOYALTY       = 5;
  /** Abort request */ 
  public static final int ABORT_REQUEST              = 6;
  /** Perform a preauthorisation operation */ 
  public static final int PREAUTHORISATION           = 7;
  /** Perform a financial advice operation */ 
  public static final int FINANCIAL_ADVICE           = 8;
  /** Perform a swipe card operation */ 
  public static final int CARD_SWIPE                 = 9;
  /** Perform a loyalty swipe operation */ 
  public static final int LOYALTY_SWIPE              = 10;
  /** Perform a loyalty redemption operation */ 
  public static final int LOYALTY_REDEMPTION         = 11;
  /** Perform a loyalty balance query operation */ 
  public static final int LOYALTY_BALANCE_QUERY      = 12;
  /** Perform a ticket reprint operation */ 
  public static final int TICKET_REPRINT             = 13;
  /** Perform a repeat last message operation */ 
  public static final int REPEAT_LAST_MESSAGE        = 14;
  /** Perform a svc add operation */ 
  public static final int SVC_ADD                    = 15;
  /** Perform a svc deduct operation */ 
  public static final int SVC_DEDUCT                 = 16;
  /** Perform a balance operation */ 
  public static final int BALANCE                    = 17;
  /** Perform a staged top-up operation */ 
  public static final int STAGED_TOP_UP              = 18;
  /** Perform a billing operation */ 
  public static final int BILLING                    = 19;
  /** Perform an agent operation */ 
  public static final int AGENT                      = 20;
  /** Perform a prevalidation operation */ 
  public static final int PREVALIDATION              = 21;
  /** Perform a svc add reversal operation */ 
  public static final int SVC_ADD_REVERSAL           = 22;
  /** Perform a svc deduct reversal operation */ 
  public static final int SVC_DEDUCT_REVERSAL        = 23;
  /** Perform a card activate operation */ 
  public static final int CARD_ACTIVATE              = 24;
  /** Perform a card activate reversal operation */ 
  public static final int CARD_ACTIVATE_REVERSAL     = 25;
  /** Perform a card stop operation */ 
  public static final int CARD_STOP                  = 26;
  /** Perform a card stop reversal operation */ 
  public static final int CARD_STOP_REVERSAL         = 27;
  /** Perform a loyalty award reversal operation */ 
  public static final int LOYALTY_AWARD_REVERSAL     = 28;
  /** Perform a loyalty redemption reversal operation */ 
  public static final int LOYALTY_REDEMPTION_REVERSAL= 29;
  /** Perform a discount operation */ 
  public static final int DISCOUNT                   = 30;
  /** Perform a open top-up operation */ 
  public static final int OPEN_TOP_UP                = 31;
  /** Perform a open top-up refund operation */
  public static final int OPEN_TOP_UP_REFUND         = 32;
  /** Perform a promotion award operation */ 
  public static final int PROMOTION_AWARD            = 33;
  /** Perform a get token operation */ 
  public static final int GET_TOKEN                  = 34;
  
  // Action Qualifier Constants 
  /** No action qualifier */
  public static final int DEFAULT_QUALIFIER          = 0;
  
  /** Perform a automatic reversal */ 
  public static final int REVERSAL_AUTOMATIC         = 1;
  /** Perform an operator reversal */ 
  public static final int REVERSAL_OPERATOR          = 2;

  /** Perform an agent authorisation */ 
  public static final int AGENT_AUTHORISATION        = 1;
  /** Perform an agent commit */ 
  public static final int AGENT_COMMIT               = 2;
  /** Perform an agent refund */ 
  public static final int AGENT_REFUND               = 3;
  /** Perform an agent enquiry */ 
  public static final int AGENT_ENQUIRY              = 4;
  
  /** Indication of a card payment */ 
  public static final int PAYMENT_BY_CARD            = 1;
  /** Indication of a cheque payment */ 
  public static final int PAYMENT_BY_CHEQUE          = 2;
  /** Indication of a 'no preference' card payment */ 
  public static final int PAYMENT_BY_ANY             = 3;
  /** Indication of a voucher payment */ 
  public static final int PAYMENT_BY_VOUCHER         = 4;
  /** Indication of a wallet payment */ 
  public static final int PAYMENT_BY_WALLET          = 5;
	  
  /** Indication of a refund being is for item return */ 
  public static final int REFUND_ITEM_RETURN         = 1;
  /** Indication of a refund being is for payment return */ 
  public static final int REFUND_PAYMENT_RETURN      = 2;
  /** Indication of a refund being is for cashback */ 
  public static final int REFUND_CASHBACK            = 3;
  /** Indication of a refund being is to pay out */ 
  public static final int REFUND_PAID_OUT            = 4;
	  
  /** Perform a loyalty discount operation */ 
  public static final int LOYALTY_DISCOUNT           = 1;
  /** Perform a coupon discount operation */ 
  public static final int DISCOUNT_BY_COUPON         = 1;
  /** Perform a promotional discount operation */ 
  public static final int PROMOTION_DISCOUNT         = 2;
  
  /** Perform a deferred award method */ 
  public static final int DEFERRED_AWARD             = 1;
  /** Perform a finalise award method */ 
  public static final int FINALISE                   = 2;
  
  /** Perform a svc payment operation*/ 
  public static final int SVC_PAYMENT                = 1;
  /** Perform a svc refund operation*/ 
  public static final int SVC_REFUND                 = 2;
  /** Perform a svc unload operation*/ 
  public static final int SVC_UNLOAD                 = 3;
  /** Perform a svc load operation*/ 
  public static final int SVC_LOAD                   = 4;
  /** Perform a svc preset value operation*/ 
  public static final int SVC_PRESET_VALUE           = 3;  
  /** Perform a svc open value operation*/ 
  public static final int SVC_OPEN_VALUE             = 4;  
  
  //Misc. Constants
  /** Item value not set */
  public static final BigDecimal NOT_SET             = new BigDecimal( 0 );
  
                                                //vv--- variables ---vv-------------------------------------------//
  
  private EPSLogger log = EPSLogger.getEPSLogger( EPSRequest.class );
  
  /** The Action to return to the agent */
  private int action          = EPSRequest.UNKNOWN;
  
  /** The ActionQualifier to return to the agent */
  private int actionQualifier = EPSRequest.UNKNOWN;
  
  /** Whether the request is a background request */
  private boolean background;
  
  /** Whether the request is a recovery operation */
  private boolean recovery;
  
  /** Whether it is a customer not present payment */
  private boolean customerNotPresent;
  
  /** The value of the request */
  private BigDecimal value;
  
  /** The cashback value of the request */
  private BigDecimal cashback;
  
  /** The cashback available on the card */
  private BigDecimal cashbackAvailable;

  /** Cashback requested */
  private boolean cashbackRequested;

  /** The gratuity value of the request */
  private BigDecimal gratuity;
  
  /** The currency of the value */
  private String currency;
  
  /** Split payment required */
  private boolean splitPayment;
  
  /** The transaction number of the request */
  private long transactionNumber;
  
  /** Full alphanumeric transaction number of the request */
  private String fullTransactionNumber;
  
  /** The operator id of the request */
  private String operatorId;
  
  /** Point in time (client's system) when the request was made */
  private Date timestamp;
  
  /** The day of the request as indicated in a batch */
  private Date transactionDay;
  
  /** An EPSCard object implying a card transaction */
  private EPSCard card;
  
  /** An EPSCheque object implying a cheque transaction */
  private EPSCheque cheque;
  
  /** An EPSVoucher object implying a voucher transaction */
  private EPSVoucher voucher;
  
  /** An EPSCard object implying a loyalty transaction */
  private EPSCard loyaltyCard;
  
  /** An EPSWallet object implying a wallet transaction */
  private EPSWallet wallet;
  
  /** An array of EPSProducts to display */
  private List<EPSProduct> products = new ArrayList<EPSProduct>();
  
  /** An array of EPSTenders allowable */
  private List<EPSTender> tenderEligibility = new ArrayList<EPSTender>();
  
  /** An array of EPSTenders allocated by Agent */
  private List<EPSTender> tenderAllocation = new ArrayList<EPSTender>();
  
  /** An EPSTransaction object for refunds, reversals etc. */ 
  private EPSOriginalTransaction originalTransaction = null;
  
  /** The agent details for this request */ 
  private EPSAgent agent;
  
  /** Requestor defined data */
  private String miscellaneousData;
  
  /** Explicit provider for this transaction */
  private String paymentProviderName;
  
  /** Disable cashback */
  private String disableCashback = null;
  
  /** Id of the PED for this transation */
  private String pedId;
  
  /** Misc properties */
  private Properties miscellaneousDataProperties;
  
  /** StoreID for this transaction */
  private String storeID;
  
	  
                                            //vv--- constructors ---vv--------------------------------------------//  
  
  /**
   * Creates an <code>EPSRequest</code>.
   */
  public EPSRequest() {
	this( EPSRequest.UNKNOWN );
  }
  
  /**
   * Creates an <code>EPSRequest</code>.
   */
  public EPSRequest( int action ) {
	// The qualifier defaults to UNKNOWN, which is also the value of DEFAULT_QUALIFIER (0).
	this( action, EPSRequest.UNKNOWN );
  }
  
  /**
   * Creates an <code>EPSRequest</code>.
   */
  public EPSRequest( int action, int qualifier ) {
    // The timestamp goes through setTimestamp so it is cut to whole seconds. The Date is created
    // here, so no caller's object is changed.
    this.setTimestamp( new Date() );
    this.action = action;
    this.actionQualifier = qualifier;
  }
  
  /**
   * Creates an <code>EPSRequest</code>.
   */
  public EPSRequest( int action, String storeID ) {
	this( action, EPSRequest.UNKNOWN );
	this.setStoreID( storeID );
  }
  
  /**
   * Creates an <code>EPSRequest</code>.
   */
  public EPSRequest( int action, int qualifier, String storeID ) {
	this( action, qualifier );
	this.setStoreID( storeID );
  }

                                              //vv--- accessors ---vv------------------------------------------//  
  
  /**
   * Returns the <code>EPSCard</code> associated with this request.
   * 
   * @return The <code>EPSCard</code>
   */
  public EPSCard getCard() {
    // Falls back to the loyalty card only when no payment card is set and isLoyalty() holds. For
    // any other action this may return null even when a loyalty card is present.
    if( card == null && this.loyaltyCard != null && this.isLoyalty() ) {
        return loyaltyCard;
    }
    return card;
  }
  
  /**
   * Sets the <code>EPSCard</code> associated with this request.
   * 
   * @param card The <code>EPSCard</code> to associate with this request.
   */
  public void setCard( EPSCard card ) {
    this.card = card;
  }
  
  /**
   * Returns the <code>EPSCheque</code> associated with this request.
   * 
   * @return The <code>EPSCheque</code>
   */
  public EPSCheque getCheque() {
    return cheque;
  }
  
  /**
   * Sets the <code>EPSCheque</code> associated with this request.
   * 
   * @param cheque The <code>EPSCheque</code> to associate with this request.
   */
  public void setCheque( EPSCheque cheque ) {
    this.cheque = cheque;
  }
  
  /**
   * Returns the <code>EPSVoucher</code> associated with this request.
   * 
   * @return The <code>EPSVoucher</code>
   */
  public EPSVoucher getVoucher() {
    return voucher;
  }
  
  /**
   * Sets the <code>EPSVoucher</code> associated with this request.
   * 
   * @param voucher The <code>EPSVoucher</code> to associate with this request.
   */
  public void setVoucher( EPSVoucher voucher ) {
    this.voucher = voucher;
  }
  
  /**
   * Returns the loyalty <code>EPSCard</code> associated with this request.
   * 
   * @return The <code>EPSCard</code>
   */
  public EPSCard getLoyaltyCard() {
    // Mirror of getCard(): a loyalty action with only a payment card set reports that card as the
    // loyalty card too.
    if( loyaltyCard == null && card != null && this.isLoyalty() ) {
        return card;
    }
    return loyaltyCard;
  }
  
  /**
   * Sets the loyalty <code>EPSCard</code> associated with this request.
   * 
   * @param loyalty_card The loyalty <code>EPSCard</code> to associate with this request.
   */
  public void setLoyaltyCard( EPSCard loyalty_card ) {
    this.loyaltyCard = loyalty_card;
  }
  
  /**
   * Returns the <code>EPSWallet</code> associated with this request.
   * 
   * @return The <code>EPSWallet</code>
   */
  public EPSWallet getWallet() {
    return wallet;
  }
  
  /**
   * Sets the <code>EPSWallet</code> associated with this request.
   * 
   * @param wallet The <code>EPSWallet</code> to associate with this request.
   */
  public void setWallet( EPSWallet wallet ) {
    this.wallet = wallet;
  }
  
  /**
   * Returns the transaction number associated with this request.
   * 
   * @return The transaction number.
   */
  public long getTransactionNumber() {
    return this.transactionNumber;
  }
  
  /**
   * Sets the transaction number associated with this request.
   * 
   * @param no The transaction number.
   */
  public void setTransactionNumber( long no ) {
	// Both forms are kept in step, so 42 also sets the full number to "42".
	this.transactionNumber     = no;
	this.fullTransactionNumber = no + "";
  }

  /**
   * Gets the alphanumeric transaction number associated with this request.
   * 
   * @return number - The alphanumeric transaction number.
   */
  public String getFullTransactionNumber() {
    return fullTransactionNumber;
  }
  
  /**
   * Sets the alphanumeric transaction number associated with this request.
   * 
   * @param number - The alphanumeric transaction number.
   */
  public void setTransactionNumber( String number ) {
	// The full number is kept exactly as passed, untrimmed. Only the numeric form below is derived
	// from it.
	this.fullTransactionNumber = number;
	// The numeric form stays 0 when no leading or trailing run of digits can be parsed, and also
	// when the number is null.
	this.transactionNumber     = 0;
	if( number != null ) {
	  
      //look for and convert a numeric substring at start or end of the string
 	  number = number.trim();
      // The whole trimmed text is tried first, so " 42 " gives 42 and "-42" gives -42.
      try {                          // set as long if that works
        this.transactionNumber = Long.parseLong( number );
	  } catch( Exception e1 ) {
		try {
		  String digit = null;
		  char[] c = number.toCharArray();
		  // Trailing digits win, so "TX0042" gives 42. An empty string after trimming makes
		  // c[c.length-1] throw; that is caught below and leaves 0.
		  if( Character.isDigit( c[c.length-1] ) ) {
			// This branch is reached only after the full parse failed. An all-digit string gets
			// here only if it overflows a long; the loop then ends without a return and the number
			// stays 0.
			for( int i=c.length-1; i>=0; i-- ) {
			  if( ! Character.isDigit( c[i]) ) {
				digit = number.substring( i+1 );
				this.transactionNumber = Long.parseLong( digit );
				return;
			  }
			}
		  } else {
			// Leading digits: "123ABC" gives 123. For "A12B" the substring is empty, parseLong
			// throws, and the number stays 0.
			for( int i=0; i<c.length; i++ ) {
			  if( ! Character.isDigit( c[i]) ) {
				digit = number.substring( 0, i );
				this.transactionNumber = Long.parseLong( digit );
				return;
			  }
			}
		  }
		} catch( Exception e ) {
		  // There is no numeric substring
		}
	  }
	}
  }
  
  /**
   * Returns the operator id associated with this request.
   * 
   * @return The operator id.
   */
  public String getOperatorId() {
    return this.operatorId;
  }
  
  /**
   * Sets the operator id associated with this request.
   * 
   * @param id The operator id.
   */
  public void setOperatorId( String id ) {
    this.operatorId = id;
  }
  
  /**
   * Returns the <code>EPSProduct</code> array.
   * 
   * @return The <code>EPSProducts</code>
   */
  public List<EPSProduct> getProducts() {
    // A null left by setProducts(null) is replaced here only. removeProducts and addProduct use
    // the field directly, so call this first in that case.
    if( products == null ) products = new ArrayList<EPSProduct>();
    return products;
  }
  
  /**
   * Sets the <code>EPSProducts</code> for this request.
   * 
   * @param products The <code>EPSProducts</code>
   */
  public void setProducts( List<EPSProduct> products ) {
    // The list is kept by reference, not copied. Later changes made by the caller show in this
    // request.
    this.products = products;
  }
  
  /**
   * Removes all <code>EPSProducts</code>.
   */
  public void removeProducts() {
	// Requires a non-null product list; see getProducts().
	products.clear();
  }
  
  /**
   * Adds a <code>EPSProduct</code> to array
   * 
   * @param product <code>EPSProduct</code> associated with this request.
   */
  public void addProduct( EPSProduct product ) {
	    // Requires a non-null product list; see getProducts().
	    products.add( product );
  }
  
  /**
   * Returns the <code>EPSTenders</code> array.
   * 
   * @return The <code>EPSTenders</code>
   */
  public List<EPSTender> getTenderEligibility() {
    // A null left by setTenderEligibility(null) is replaced here only. The remove and add methods
    // use the field directly.
    if( tenderEligibility == null )
    	tenderEligibility = new ArrayList<EPSTender>();
    return tenderEligibility;
  }
  
  /**
   * Sets the <code>EPSTenders</code> for this request.
   * 
   * @param tenders The <code>EPSTenders</code>
   */
  public void setTenderEligibility( List<EPSTender> tenders ) {
    // Kept by reference, not copied.
    this.tenderEligibility = tenders;
  }
  
  /**
   * Removes all <code>EPSTenders</code>.
   */
  public void removeTenderEligibility() {
	// Requires a non-null eligibility list.
	tenderEligibility.clear();
  }
  
  /**
   * Adds a <code>EPSTender</code> to array
   * 
   * @param tender <code>EPSTender</code> associated with this request.
   */
  public void addTenderEligibility( EPSTender tender ) {
	// Requires a non-null eligibility list.
	tenderEligibility.add( tender );
  }

  /**
   * Returns the <code>EPSTenders</code> array.
   * 
   * @return The <code>EPSTenders</code>
   */
  public List<EPSTender> getTenderAllocation() {
    // A null left by setTenderAllocation(null) is replaced here only. The remove and add methods
    // use the field directly.
    if( tenderAllocation == null ) tenderAllocation = new ArrayList<EPSTender>();
    return tenderAllocation;
  }
  
  /**
   * Sets the <code>EPSTenders</code> for this request.
   * 
   * @param tenders The <code>EPSTenders</code>
   */
  public void setTenderAllocation( List<EPSTender> tenders ) {
    // Kept by reference, not copied.
    this.tenderAllocation = tenders;
  }
  
  /**
   * Removes all <code>EPSTenders</code>.
   */
  public void removeTenderAllocations() {
	// Requires a non-null allocation list.
	tenderAllocation.clear();
  }
  
  /**
   * Adds a <code>EPSTender</code> to array
   * 
   * @param tenderAllocation <code>EPSTender</code> associated with this request.
   */
  public void addTenderAllocation( EPSTender tenderAllocation ) {
	// Requires a non-null allocation list.
	this.tenderAllocation.add( tenderAllocation );
  }
  
  /**
   * Sets the value for this request.
   * 
   * @param value The value associated with this request.
   */
  public void setValue( BigDecimal value ) {
    try {
      // The value must not be null. setScale without a rounding mode throws ArithmeticException
      // only if digits would be lost. At 2dp, 1.5 becomes 1.50, while 1.005 throws and is rounded
      // half up to 1.01 with a warning.
      this.value = value.setScale( EFTLink.getMonetaryDP() );
    } catch( java.lang.ArithmeticException a ) {
      log.warn( "EPSRequest rounding value " + value + " to " + EFTLink.getMonetaryDP() + "dp" );
      this.value = value.setScale( EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP );
    } 
  }
  
  /**
   * Returns the value for this request.
   * 
   * @return This request's value.
   */
  public BigDecimal getValue() {
	// Unset values return the shared NOT_SET instance (zero, scale 0), not a zero at monetary
	// scale as getCashback does. A set zero is a different object, so only a reference check tells
	// them apart.
	if( this.value == null ) return NOT_SET;
    return value;
  }
  
  /**
   * Sets the cashback for this request.
   * 
   * @param cashback The value associated with this request.
   */
  public void setCashback( BigDecimal cashback ) {
    
    try {
      // Same scaling rule as setValue: exact rescale first, half-up rounding with a warning only
      // when digits would be lost. Null is not accepted.
      this.cashback = cashback.setScale( EFTLink.getMonetaryDP() );
    } catch( java.lang.ArithmeticException a ) {
      log.warn( "EPSRequest rounding cashback " + cashback + " to " + EFTLink.getMonetaryDP() + "dp" );
      this.cashback = cashback.setScale( EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP );
    } 
  }
  
  /**
   * Returns the cashback for this request.
   * 
   * @return This request's cashback.
   */
  public BigDecimal getCashback() {
    // An unset cashback reads as a fresh zero at monetary scale, for example 0.00 at 2dp.
    if( this.cashback == null )
    	return new BigDecimal( 0 ).setScale( EFTLink.getMonetaryDP() );
    return cashback;
  }
  
  /**
   * Sets the cashbackAvailable for this request.
   * 
   * @param cashbackAvailable The value associated with this request.
   */
  public void setCashbackAvailable( BigDecimal cashbackAvailable ) {
	// Cleared first so that passing null unsets the field. Unlike setValue and setCashback, null
	// is accepted here.
	this.cashbackAvailable = null;
	
	if( cashbackAvailable!=null ) {
	  try {
	    this.cashbackAvailable = cashbackAvailable.setScale( EFTLink.getMonetaryDP() );
	  } catch( java.lang.ArithmeticException a ) {
	    log.warn( "EPSRequest rounding cashbackAvailable " + cashbackAvailable + " to " + EFTLink.getMonetaryDP() + "dp" );
	    this.cashbackAvailable = cashbackAvailable.setScale( EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP );
	  }
	}
  }
  
  /**
   * Returns the cashbackAvailable for this request.
   * 
   * @return This request's cashbackAvailable.
   */
  public BigDecimal getCashbackAvailable() {
    // Returns null when unset, unlike getCashback and getGratuity.
    return cashbackAvailable;
  }

  /**
   * Returns the flag indicating whether cashback has been requested.
   * 
   * @return This request's cashbackRequested.
   */
  public boolean isCashbackRequested() {
    return this.cashbackRequested;
  }

  /**
   * Sets the flag indicating whether cashback has been requested.
   * 
   * @param cashbackRequested True if cashback has been requested.
   */
  public void setCashbackRequested( boolean cashbackRequested ) {
	this.cashbackRequested = cashbackRequested;
  }

  /**
   * Sets the gratuity for this request.
   * 
   * @param gratuity The value associated with this request.
   */
  public void setGratuity( BigDecimal gratuity ) {
    
    try {
      // Same scaling rule as setValue. Null is not accepted.
      this.gratuity = gratuity.setScale( EFTLink.getMonetaryDP() );
    } catch( java.lang.ArithmeticException a ) {
      log.warn( "EPSRequest rounding gratuity " + gratuity + " to " + EFTLink.getMonetaryDP() + "dp" );
      this.gratuity = gratuity.setScale( EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP );
    } 
  }
  
  /**
   * Returns the gratuity for this request.
   * 
   * @return This request's gratuity.
   */
  public BigDecimal getGratuity() {
    // An unset gratuity reads as a fresh zero at monetary scale.
    if( this.gratuity == null )
    	return new BigDecimal( 0 ).setScale( EFTLink.getMonetaryDP() );
    return gratuity;
  }
  
  /**
   * Gets the currency associated with the value
   * 
   * @return The currency associated with the value
   */
  public String getCurrency() {
    return currency;
  }
  
  /**
   * Sets the currency associated with the value
   * 
   * @param currency The currency associated with the value
   */
  public void setCurrency( String currency ) {
    this.currency = currency;
  }
  
  /**
   * Gets a flag indicating that the purchase is to be split between two cards or card/cash.
   * 
   * @return True if the purchase can be split
   */
  public boolean isSplitPayment() {
    return splitPayment;
  }
  
  /**
   * Sets a flag indicating that the purchase is to be split between two cards or card/cash.
   * 
   * @param splitPayment True if the purchase can be split
   */
  public void setSplitPayment( boolean splitPayment ) {
    this.splitPayment = splitPayment;
  }
  
  /**
   * Returns the action associated with this request.
   * 
   * @return The action.
   */
  public int getAction() {
    return action;
  }
  
  /**
   * Sets the action associated with this request.
   * 
   * @param action The action to associate with this request.
   */
  public void setAction( int action ) {
    this.action = action;
  }
  
  /**
   * Returns the action qualifier associated with this request.
   * 
   * @return The action qualifier.
   */
  public int getActionQualifier() {
	return actionQualifier;
  }
  
  /**
   * Sets the action qualifier associated with this request.
   * 
   * @param actionqualifier The action qualifier to associate with this request.
   */
  public void setActionQualifier( int actionqualifier ) {
	this.actionQualifier = actionqualifier;
  }
  
  /**
   * Sets the action associated with this request.
   * 
   * @param action The action to associate with this request.
   * @param actionqualifier The action qualifier to associate with this request.
   */
  public void setAction( int action, int actionqualifier ) {
	// Sets the action first, then the qualifier; neither setter checks the other.
	this.setAction( action );
	this.setActionQualifier( actionqualifier );
  }
  
  /**
   * Gets a flag indicating that the purchase is a background request.
   * 
   * @return True if the purchase is a background request
   */
  public boolean isBackground() {
    return background;
  }
  
  /**
   * Sets a flag indicating that the purchase is a background request.
   * 
   * @param background True if the purchase is a background request
   */
  public void setBackground( boolean background ) {
    this.background = background;
  }

  /**
   * Gets a flag indicating that the purchase is a recovery request.
   * 
   * @return True if the purchase is a recovery request
   */
  public boolean isRecovery() {
    return recovery;
  }
  
  /**
   * Sets a flag indicating that the purchase is a recovery request.
   * 
   * @param recovery True if the purchase is a recovery request
   */
  public void setRecovery( boolean recovery ) {
    this.recovery = recovery;
  }

  /**
   * Gets a flag indicating that the purchase is a customer not present request.
   * 
   * @return True if the purchase is a customer not present request
   */
  public boolean isCustomerNotPresent() {
    return customerNotPresent;
  }

  /**
   * Sets a flag indicating that the purchase is a customer not present request.
   * 
   * @param customerNotPresent True if the purchase is a customer not present request
   */
  public void setCustomerNotPresent( boolean customerNotPresent ) {
    this.customerNotPresent = customerNotPresent;
  }
  
  /**
   * Returns the timestamp associated with this request.
   * 
   * @return The timestamp.
   */
  public Date getTimestamp() {
    return timestamp;
  }
  
  /**
   * Sets the timestamp associated with this request.
   * 
   * @param timestamp The timestamp to associate with this request.
   */
  public void setTimestamp( Date timestamp ) {
    // Changes the caller's Date in place as well as storing it. For example, 12:00:00.789 becomes
    // 12:00:00.000. Integer division truncates toward zero, so a time before 1970 of -1500 ms
    // becomes -1000.
    if( timestamp != null ) {
      timestamp.setTime( (timestamp.getTime()/1000)*1000 );
    }
    this.timestamp = timestamp;
  }
 
  /**
   * Returns the day of the associated batch transaction.
   * 
   * @return The Day.
   */
  public Date getTransactionDay() {
    return transactionDay;
  }
  
  /**
   * Sets the day associated with this request. This is used for 
   * grouping batch requests into transactions.
   * 
   * @param day The day to associate with this request.
   */
  public void setTransactionDay( Date day ) {
	// Null means today at midnight in the default time zone. Milliseconds are not cleared, so a
	// call at 14:30:15.250 gives today 00:00:00.250.
	if( day == null ) {
		Calendar cal = Calendar.getInstance();
		cal.set( Calendar.HOUR_OF_DAY, 0 );
		cal.set( Calendar.MINUTE, 0 );
		cal.set( Calendar.SECOND, 0);
		day = cal.getTime();
	}
	this.transactionDay = day;  
  }
  
  /**
   * Returns the <code>EPSOriginalTransaction</code> object for refunds, reversals etc.
   * 
   * @return The <code>EPSOriginalTransaction</code>
   */
  public EPSOriginalTransaction getOriginalTransaction() {
    return originalTransaction;
  }
  
  /**
   * Sets the <code>EPSOriginalTransaction</code> for this request.
   * 
   * @param transaction The <code>EPSOriginalTransaction</code>
   */
  public void setOriginalTransaction( EPSOriginalTransaction transaction ) {
    this.originalTransaction = transaction;
  }
  
  /**
   * Returns the <code>EPSAgent</code> object for this request.
   * 
   * @return The <code>EPSAgent</code>
   */
  public EPSAgent getAgent() {
    return agent;
  }
  
  /**
   * Sets the <code>EPSAgent</code> for this request.
   * 
   * @param agent The <code>EPSAgent</code>
   */
  public void setAgent( EPSAgent agent ) {
    this.agent = agent;
  }
  
  /**
   * Returns the requestor defined 'Miscellaneous' data for this request.
   * 
   * @param key The key of the 'Miscellaneous' data item.
   * @return 'Miscellaneous' data.
   */
  public String getMiscellaneousData( String key ) {
    // With no raw text there is nothing to parse, and no Properties object is created.
    if( miscellaneousData == null ) return null;
	if( miscellaneousDataProperties == null ) {
      miscellaneousDataProperties = new Properties();
      try { 
        // The raw text is pipe-separated, so "a=1|b=2" is parsed as two lines. Properties syntax
        // applies, so backslash escapes, ':' separators and lines starting with '#' or '!' are
        // treated as such. Parse errors are ignored.
        miscellaneousDataProperties.load( new StringReader( miscellaneousData.replace( "|", "\n" ) ) );
      } catch( Exception e ) {}
    }
    return miscellaneousDataProperties.getProperty( key );
  }
  
  /**
   * Returns the requestor defined 'Miscellaneous' data for this request.
   * 
   * @return 'Miscellaneous' data.
   */
  public String getMiscellaneousData( ) {
    return miscellaneousData;
  }
  
  /**
   * Sets the requestor defined 'Miscellaneous' data for this request.
   * 
   * @param miscellaneousData 'Miscellaneous' data to associate with this request.
   */
  public void setMiscellaneousData( String miscellaneousData ) {
    // Raw text set here invalidates the parsed cache, so the next keyed read parses it again.
    this.miscellaneousData = miscellaneousData;
    miscellaneousDataProperties = null;
  }
  
  /**
   * Put a requestor defined 'Miscellaneous' data for this request.
   */
  public void putMiscellaneousData( String key, String value ) {
	// Builds the cache from the current raw text if it has not been parsed yet, so existing
	// entries are kept.
	if( miscellaneousDataProperties == null ) {
      miscellaneousDataProperties = new Properties();
      if( miscellaneousData != null ) {
        try {
          miscellaneousDataProperties.load( new StringReader( miscellaneousData.replace( "|", "\n" ) ) );
        } catch( Exception e ) {}
      }
    }
    // Properties rejects a null key or value with NullPointerException, which is not caught here.
    miscellaneousDataProperties.put( key, value );
    
    //Update miscellaneousData from properties
    try {
      //ordering will be wrong, but never mind
      String propertyString = "";
      // Rebuilds the raw text as "k=v|k=v" in hash-table order, so the order of the original text
      // is not kept.
      Set<?> keySet = miscellaneousDataProperties.keySet(); 
      String[] keys = new String[keySet.size()];
      keys = keySet.toArray( keys );
      for( int i=0; i<keys.length; i++ ) {
        propertyString = propertyString + "|" + keys[i] + "=" + miscellaneousDataProperties.getProperty( keys[i] );
      }
      // Drops the leading "|"; for example "|a=1|b=2" becomes "a=1|b=2".
      miscellaneousData = propertyString.substring( 1 );
    } catch( Exception e ) {}
  }
  
  /**
   * Returns the payment provider name associated with this request.
   * 
   * @return The payment provider name.
   */
  public String getPaymentProviderName() {
    return paymentProviderName;
  }
  
  /**
   * Sets the payment provider name associated with this request.
   * 
   * @param paymentProviderName Who to associate with this request.
   */
  public void setPaymentProviderName( String paymentProviderName ) {
    this.paymentProviderName = paymentProviderName;
  }
  
  /**
   * Returns the disable cashback setting from this request.
   * 
   * @return The disableCashback setting.
   */
  public String getDisableCashback() {
    return this.disableCashback;
  }
  
  /**
   * Sets the disable cashback property
   * 
   * @param disableCashback Disable cashback property.
   */
  public void setDisableCashback( String disableCashback ) {
    this.disableCashback = disableCashback;
  }
  
  /**
   * Returns the PED id from this request.
   * 
   * @return The PED id.
   */
  public String getPEDid() {
    return this.pedId;
  }
  
  /**
   * Sets the PED id property
   * 
   * @param pedId Pin entry device id.
   */
  public void setPEDid( String pedId ) {
    this.pedId = pedId;
  }
  
  /**
   * Returns true if the request is a loyalty request, otherwise false.
   * @return True if the request is a loyalty request, otherwise false.
   */
  public boolean isLoyalty() {
	// DISCOUNT counts as loyalty when the qualifier is DISCOUNT_BY_COUPON (1, the same value as
	// LOYALTY_DISCOUNT) or unset (0). With PROMOTION_DISCOUNT (2) it counts as promotional
	// instead, and with any other qualifier it is neither.
	return this.action == EPSRequest.LOYALTY_AWARD      ||
	       this.action == EPSRequest.LOYALTY_AWARD_REVERSAL ||
	       this.action == EPSRequest.LOYALTY_REDEMPTION ||
	       this.action == EPSRequest.LOYALTY_REDEMPTION_REVERSAL ||
           this.action == EPSRequest.LOYALTY_BALANCE_QUERY ||
           (this.action == EPSRequest.DISCOUNT && 
           (this.actionQualifier == EPSRequest.DISCOUNT_BY_COUPON ||
       	    this.actionQualifier == EPSRequest.UNKNOWN ) );
  }
  
  /**
   * Returns true if the request is a Promotional request, otherwise false.
   * @return True if the request is a Promotional request, otherwise false.
   */
  public boolean isPromotional() {
	// && binds tighter than ||, so the last clause means PAYMENT with qualifier PAYMENT_BY_VOUCHER
	// (4).
	return ( this.action == EPSRequest.DISCOUNT &&
             this.actionQualifier == EPSRequest.PROMOTION_DISCOUNT ) ||
            this.action == EPSRequest.PROMOTION_AWARD ||
            this.action == EPSRequest.PAYMENT &&
            this.actionQualifier == EPSRequest.PAYMENT_BY_VOUCHER;
  }

  /**
   * Returns true if the request is a reversal request, otherwise false.
   * @return True if the request is a reversal, otherwise false.
   */
  public boolean isReversal() {
	// The plain REVERSAL action counts whatever its qualifier, automatic or operator.
	return this.action == EPSRequest.REVERSAL ||
	       this.action == EPSRequest.LOYALTY_AWARD_REVERSAL ||
	       this.action == EPSRequest.LOYALTY_REDEMPTION_REVERSAL ||
	       this.action == EPSRequest.SVC_ADD_REVERSAL ||
	       this.action == EPSRequest.SVC_DEDUCT_REVERSAL ||
	       this.action == EPSRequest.CARD_ACTIVATE_REVERSAL ||
           this.action == EPSRequest.CARD_STOP_REVERSAL;
  }
  
  /**
   * Returns true if the request is an agent operation, otherwise false.
   * @return True if the request is an agent operation, otherwise false.
   */
  public boolean isAgentOperation() {
	return this.action == EPSRequest.AGENT ||
	       this.action == EPSRequest.STAGED_TOP_UP ||
	       this.action == EPSRequest.BILLING;
  }
  
  /** 
   * Create a copy of this request and returns that copy
   * 
   * @return a copy of this <code>EPSRequest</code>
   * @throws CloneNotSupportedException 
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
	// Repeats the test in isLoyalty(); the two must be kept in step.
	boolean isLoyalty = this.action == EPSRequest.LOYALTY_AWARD              ||
		                this.action == EPSRequest.LOYALTY_AWARD_REVERSAL     ||
		                this.action == EPSRequest.LOYALTY_REDEMPTION         ||
		                this.action == EPSRequest.LOYALTY_REDEMPTION_REVERSAL||
	                    this.action == EPSRequest.LOYALTY_BALANCE_QUERY      ||
	                    (this.action == EPSRequest.DISCOUNT && 
	                    (this.actionQualifier == EPSRequest.DISCOUNT_BY_COUPON   ||
	                     this.actionQualifier == EPSRequest.UNKNOWN   ));
      
	// The shallow copy leaves these shared with the original: agent, the timestamp and
	// transactionDay Dates and the logger. Only the fields replaced below are copied. The misc
	// data cache is dropped so the clone reparses its own copy.
	EPSRequest clone = (EPSRequest)super.clone();
	clone.miscellaneousDataProperties = null;
	
	if( this.card != null || this.loyaltyCard != null ) {
	  // Turns the getCard() fallback into a stored field. The clone holds its own payment card,
	  // copied from the loyalty card.
	  if( this.card == null && this.loyaltyCard != null && isLoyalty ) {
        clone.card = this.loyaltyCard.copy();
      } else if( this.card != null ) {
  	      clone.card = this.card.copy();
      }
	}
	if( this.cheque != null ) {
	  clone.cheque = this.cheque.copy();
	}
	if( this.voucher != null ) {
	  clone.voucher = this.voucher.copy();
	}
	if( this.wallet != null ) {
	  clone.wallet = this.wallet.copy();
	}
	if( this.loyaltyCard != null || this.card != null ) {
      // Mirror of the card case. A loyalty clone whose original had only a payment card gets two
      // separate copies of it.
      if( this.loyaltyCard == null && this.card != null && isLoyalty ) {
        clone.loyaltyCard = this.card.copy();
      } else if( this.loyaltyCard != null ) {
        clone.loyaltyCard = this.loyaltyCard.copy();
      }
	}

	// Products are copied one by one, so edits to clone products do not reach the original.
	if( this.products != null ) {
      clone.products = new ArrayList<EPSProduct>();
	  for( int i=0; i<this.products.size(); i++ ) {
		clone.products.add( this.products.get( i ).copy() );
	  }
	}
	if( this.originalTransaction != null ) {
	  clone.originalTransaction = (EPSOriginalTransaction)this.originalTransaction.copy();
	}
	// Tender eligibility and allocation are copied one by one.
	if( this.tenderEligibility != null ) {
      clone.tenderEligibility = new ArrayList<EPSTender>();
	  for( int i=0; i< this.tenderEligibility.size(); i++ ) {
		clone.tenderEligibility.add( this.tenderEligibility.get( i ).copy() );
	  }
	}
	if( this.tenderAllocation != null ) {
      clone.tenderAllocation = new ArrayList<EPSTender>();
	  for( int i=0; i< this.tenderAllocation.size(); i++ ) {
		clone.tenderAllocation.add( this.tenderAllocation.get( i ).copy() );
	  }
	}
	return clone;
  }
  
  /** 
   * Create a copy of this request and returns that copy
   * 
   * @return a copy of this <code>EPSRequest</code>
   */
  public EPSRequest copy() {
	// Any exception, including one from a nested copy(), returns this same instance. Changes to
	// the result may then change the original.
	EPSRequest clone = null;
    try {
	  clone = (EPSRequest)clone();
    } catch( Exception e ) {
      //clone failed - return the original instead
      clone = this;
    }
    return clone;
  }
  
  /** 
   * Returns all the items as a String
   * 
   * @return A String representing this <code>EPSRequest</code>
   */
  @Override
  public String toString() {
	String actionText;
	// Actions with no case print their number. OPEN_TOP_UP prints as "UNKNOWN(31)".
	switch( action ) {
	  case EPSRequest.PAYMENT                : actionText = "PAYMENT"; break;
	  case EPSRequest.REFUND                 : actionText = "REFUND"; break;
	  case EPSRequest.SVC_ADD                : actionText = "SVC_ADD"; break;
      case EPSRequest.SVC_DEDUCT             : actionText = "SVC_DEDUCT"; break;
      case EPSRequest.LOYALTY_REDEMPTION     : actionText = "LOYALTY_REDEMPTION"; break;
      case EPSRequest.STAGED_TOP_UP          : actionText = "STAGED_TOP_UP"; break;
      case EPSRequest.BILLING                : actionText = "BILLING"; break;
      case EPSRequest.LOYALTY_AWARD          : actionText = "LOYALTY_AWARD"; break;
      case EPSRequest.DISCOUNT               : actionText = "DISCOUNT"; break;
      case EPSRequest.PROMOTION_AWARD        : actionText = "PROMOTION_AWARD"; break;	
      case EPSRequest.REVERSAL               : actionText = "REVERSAL"; break;
      case EPSRequest.SVC_ADD_REVERSAL       : actionText = "SVC_ADD_REVERSAL"; break;
      case EPSRequest.SVC_DEDUCT_REVERSAL    : actionText = "SVC_DEDUCT_REVERSAL"; break;
      case EPSRequest.LOYALTY_AWARD_REVERSAL : actionText = "LOYALTY_AWARD_REVERSAL"; break;
      case EPSRequest.LOYALTY_REDEMPTION_REVERSAL : actionText = "LOYALTY_REDEMPTION_REVERSAL"; break;
      case EPSRequest.GET_TOKEN              : actionText = "GET_TOKEN"; break;          
      case EPSRequest.BALANCE                : actionText = "BALANCE"; break;          
      case EPSRequest.CARD_SWIPE             : actionText = "CARD_SWIPE"; break;          
      case EPSRequest.PREVALIDATION          : actionText = "PREVALIDATION"; break;          
      case EPSRequest.LOYALTY_SWIPE          : actionText = "LOYALTY_SWIPE"; break;          
      case EPSRequest.CARD_ACTIVATE          : actionText = "CARD_ACTIVATE"; break;          
      case EPSRequest.CARD_ACTIVATE_REVERSAL : actionText = "CARD_ACTIVATE_REVERSAL"; break;          
      case EPSRequest.CARD_STOP              : actionText = "CARD_STOP"; break;          
      case EPSRequest.CARD_STOP_REVERSAL     : actionText = "CARD_STOP_REVERSAL"; break;          
      
	  case EPSRequest.PREAUTHORISATION      : actionText = "PREAUTHORISATION"; break;
      case EPSRequest.LOYALTY_BALANCE_QUERY : actionText = "LOYALTY_BALANCE_QUERY"; break;
      case EPSRequest.AGENT                 : actionText = "AGENT"; break;
      case EPSRequest.PAYMENT_WITH_LOYALTY  : actionText = "PAYMENT_WITH_LOYALTY"; break;
	  case EPSRequest.FINANCIAL_ADVICE      : actionText = "FINANCIAL_ADVICE"; break;
      case EPSRequest.TICKET_REPRINT        : actionText = "TICKET_REPRINT"; break;
      case EPSRequest.REPEAT_LAST_MESSAGE   : actionText = "REPEAT_LAST_MESSAGE"; break;
      case EPSRequest.ABORT_REQUEST         : actionText = "ABORT_REQUEST"; break;
	  default                               : actionText = "UNKNOWN(" + action + ")"; 
	}
	
	// The qualifier is shown as a number, for example "PAYMENT/4(CNP)".
	if( this.actionQualifier != UNKNOWN ) {
	  actionText = actionText + "/" + actionQualifier;
	}
	if( this.customerNotPresent ) {
	  actionText = actionText + "(CNP)";
	}

	
	String result = actionText;
    if( this.value != NOT_SET ) {
	  String valueText = "";
  	  // With a currency the value prints as "value:{GBP 10.00}", otherwise as "value:10.00".
  	  if( this.currency != null ) {
  	    valueText = "value:{" + this.currency + " " + this.value + "}";
  	  } else {
  	    valueText = "value:" + this.value;
  	  }
  	  // The transaction number is printed only inside this value block.
  	  result = result + " trnx:" + this.transactionNumber + " " + valueText;
    }
    // Prints the stored fields, not the getCard()/getLoyaltyCard() fallbacks.
    if( this.card != null )        result = result + " card:{" + this.card + "}";
    if( this.cheque != null )      result = result + " cheque:{" + this.cheque + "}";
    if( this.voucher != null )     result = result + " voucher:{" + this.voucher + "}";
    if( this.wallet != null )      result = result + " wallet:{" + this.wallet + "}";
    if( this.loyaltyCard != null ) result = result + " loyalty:{" + this.loyaltyCard + "}";
    if( this.originalTransaction != null ) {
      result = result + " ref:{" + this.originalTransaction + "}";
    }
    if( this.products != null && this.products.size() > 0 ) {
      result = result + " products:{";
	  for( int i=0; i< this.products.size(); i++ ) {
 	    result = result + "<" + this.products.get( i ) + ">";
      }
      result = result + "}";
    }
    if( this.tenderEligibility != null && this.tenderEligibility.size() > 0 ) {
      result = result + " eligibility:{";
	  for( int i=0; i< this.tenderEligibility.size(); i++ ) {
 	    result = result + "<" + this.tenderEligibility.get( i ) + ">";
      }
      result = result + "}";
    }
    // The misc text is logged only after passing through Utils.maskString.
    if( this.miscellaneousData != null )
      result = result + " misc:{" + Utils.maskString( this.miscellaneousData, '#', 0 ) + "}";

	return result;
  }
  
  /**
   * Returns the storeID associated with this request.
   * 
   * @return The storeID.
   */
  public String getStoreID() {
	return storeID;
  }
  
  /**
   * Sets the storeID associated with this request.
   * 
   * @param storeID The storeID to associate with this request.
   */
  public void setStoreID( String storeID ) {
	this.storeID = storeID;
  }
  
}
