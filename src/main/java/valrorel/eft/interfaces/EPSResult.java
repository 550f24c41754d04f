package valrorel.eft.interfaces;

import java.awt.Point;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;

/**
 * Class encapsulating the result of a payment.
 */
public class EPSResult implements Cloneable, Serializable {
  /**
   * Changing this value makes previously serialised instances unreadable. The static logger and
   * error table are not part of the serialised form.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @serial Indicates the request terminated successfully.
   */
  public final static int E_SUCCESS = 0;
  /**
   * @serial Indicates the request partially terminated successfully.
   */
  public final static int E_PARTIAL_FAILURE = 1;
  /**
   * @serial Indicates the request terminated unsuccessfully.
   */
  public final static int E_FAILURE = 2;
  /**
   * @serial Indicates the device required to complete the request is currently unavailable.
   */
  public final static int E_DEVICE_UNAVAILABLE = 3;
  /**
   * @serial Indicates the device is busy handling another request, or has insufficient memory, disk space
   * or other resources to handle the request.
   */
  public final static int E_BUSY = 4;
  /**
   * @serial Indicates the device terminated unsuccessfully because the operator logged out
   * midway through the transaction.
   */
  public final static int E_LOGGED_OUT = 5;
  /**
   * @serial Indicates the user aborted the interaction with the device.
   */
  public final static int E_ABORTED = 6;
  /**
   * @serial Indicates the user failed to respond to an interaction within the timeout period.
   */
  public final static int E_TIMED_OUT = 7;
  /**
   * @serial Indicates the device failed because of a data format error.
   */
  public final static int E_FORMAT_ERROR = 8;
  /**
   * @serial Indicates the device failed because of a parsing error.
   */
  public final static int E_PARSING_ERROR = 9;
  /**
   * @serial Indicates the device failed because of a communication error with the acquirer.
   */
  public final static int E_COMMUNICATION_ERROR = 10;
  /**
   * @serial Indicates the device failed because of a validation error in the request.
   */
  public final static int E_VALIDATION_ERROR = 11;
  /**
   * @serial Indicates the device failed because a mandatory parameter associated with the request
   * is missing.
   */
  public final static int E_MISSING_MANDATORY_DATA = 12;
  /**
   * @serial Indicates the card is unknown to the Payment Device operating system.
   */
  public final static int E_UNKNOWN_CARD = 13;
  /**
   * @serial Indicates the PED software has not been correctly initialised.
   */
  public final static int E_UNINITIALISED = 14;
  /**
   * @serial Indicates the action or card payment type is not supported.
   */
  public final static int E_UNSUPPORTED = 15;

  //Constants for EPSLoyaltyAutoRedemption
  /**
   * @serial Specifies the loyalty balance is to be redeemed as a cash payout.
   */
  public final static int CASH_PAYOUT = 1;
  /**
   * @serial Specifies the loyalty balance is to be redeemed as a payment.
   */
  public final static int PAYMENT = 2;
  /**
   * @serial Specifies a voucher is to be issued containing the value of the loyalty balances to
   * be redeemed.
   */
  public final static int VOUCHER = 3;

  /**
   * This declaration must stay above the static block that fills it, because static initialisers
   * run in textual order.
   */
  private static List<ErrorCode> errorList = new ArrayList<>();

  private String                            authorisationCode;
  private String                            cardSecurityCodeResponse;
  private String                            addressVerificationResponse;
  private String                            acquirer;
  private String                            acquirerTransactionReference = null;
  private Date                              acquirerTimestamp;
  private EPSTender                         baseTender = null;
  private BigDecimal                        dummyTender;
  private EPSTender                         dccTender    = null;
  private String                            currency;
  private EPSCard                           card;
  private EPSCard                           loyaltyCard;
  private EPSCheque                         cheque;
  private EPSVoucher                        voucher;
  private EPSWallet                         wallet;
  private String                            customerReference;

  private Point[]                 signature;
  private String terminalID;
  private String deviceID;
  private String merchantID;
  private String terminalBatch;
  /**
   * Referrable and loyalty allowed default to true, and toString lists these flags only when they
   * are false.
   */
  private boolean referrable = true;
  private String miscellaneousData;
  private Properties miscellaneousDataProperties;
  private boolean loyaltyAllowed = true;
  private BigDecimal loyaltyAmount = null;
  private String loyaltyId = null;
  private String loyaltyBrand;
  private BigDecimal loyaltyAutoRedemptionValue = null;
  /**
   * 0 means no automatic redemption, and CASH_PAYOUT, PAYMENT and VOUCHER are the other values.
   * These share numbers with the E_ error codes, so the two sets must not be mixed.
   */
  private int loyaltyAutoRedemptionType;

  /**
   * Monetary defaults start at zero, scaled to the configured decimal places read when each
   * instance is built, e.g. 0.00 with 2 places. Getters therefore return zero rather than null,
   * and toString omits these amounts while they are zero.
   */
  private BigDecimal cashback = new BigDecimal(0).setScale(EFTLink.getMonetaryDP());
  private BigDecimal gratuity = new BigDecimal(0).setScale(EFTLink.getMonetaryDP());
  private EPSDonation donation = null;
  private BigDecimal surcharge = new BigDecimal(0).setScale(EFTLink.getMonetaryDP());
  private BigDecimal discount = new BigDecimal(0).setScale(EFTLink.getMonetaryDP());
  private boolean nonVAT;
  private boolean volumetric;
  private List<EPSProduct> products = new ArrayList<>();
  private List<EPSTender> tenderAllocation = new ArrayList<>();
  private AttributedText[] text;
  private EPSTender balance = null;
  private String operatorMessage;
  private int errorCode = E_SUCCESS;
  private String paymentProviderName;
  private String noOfInstallments;
  private String giftCardProviderId;
  private EPSComms comms;

  private static EPSLogger log = EPSLogger.getEPSLogger(EPSResult.class);
  static {
    // Each code constant needs an entry here and a case in toString(). A code left out is
    // described as "Failure" here but printed as UNKNOWN(n) by toString.
    errorList.add(new ErrorCode(E_SUCCESS, "Success"));
    errorList.add(new ErrorCode(E_PARTIAL_FAILURE, "PartialFailure"));
    errorList.add(new ErrorCode(E_FAILURE, "Failure"));
    errorList.add(new ErrorCode(E_DEVICE_UNAVAILABLE, "DeviceUnavailable"));
    errorList.add(new ErrorCode(E_BUSY, "Busy"));
    errorList.add(new ErrorCode(E_LOGGED_OUT, "LoggedOut"));
    errorList.add(new ErrorCode(E_ABORTED, "Aborted"));
    errorList.add(new ErrorCode(E_TIMED_OUT, "TimedOut"));
    errorList.add(new ErrorCode(E_FORMAT_ERROR, "FormatError"));
    errorList.add(new ErrorCode(E_PARSING_ERROR, "ParsingError"));
    errorList.add(new ErrorCode(E_COMMUNICATION_ERROR, "CommunicationError"));
    errorList.add(new ErrorCode(E_VALIDATION_ERROR, "ValidationError"));
    errorList.add(new ErrorCode(E_MISSING_MANDATORY_DATA, "MissingMandatoryData"));
    errorList.add(new ErrorCode(E_UNKNOWN_CARD, "UnknownCard"));
    errorList.add(new ErrorCode(E_UNINITIALISED,"Uninitialised"));
    errorList.add(new ErrorCode(E_UNSUPPORTED,"Unsupported"));
  }

  /**
   * Pairs each error code with the description used by getErrorDescription and
   * setErrorCode(String). For the two lookups to stay inverse of each other, descriptions must be
   * unique ignoring case.
   */
  private static class ErrorCode {
    private int value;
    private String description;
    /**
     * An unknown code maps to "Failure" rather than null, so getErrorDescription never returns
     * null, even for codes outside the table.
     */
    private static String lookup(int value) {
      String result = "Failure";
      for (int i = 0; i < errorList.size(); i++) {
        ErrorCode errorCode = errorList.get(i);
        if (errorCode.value == value) {
          result = errorCode.description;
          break;
        }
      }
      return result;
    }
    /**
     * Matching ignores case, so "timedout" gives E_TIMED_OUT. An unknown or null description gives
     * E_FAILURE, since equalsIgnoreCase(null) is false. The first match in list order wins.
     */
    private static int lookup(String description) {
      int result = E_FAILURE;
      for (int i = 0; i < errorList.size(); i++) {
        ErrorCode errorCode = errorList.get(i);
        if (errorCode.description.equalsIgnoreCase(description)) {
          result = errorCode.value;
          break;
        }
      }
      return result;
    }
    private ErrorCode(int value, String description) {
      this.value = value;
      this.description = description;
    }
  }

  /**
   * Constructs an EPSResult indicating success or failure.
   * @param successful     true if the result is to indicate a successful operation, false if it is to
   *                       indicate a failed one.
   */
  public EPSResult(boolean successful) {
    // Only E_SUCCESS or E_FAILURE can result here; a finer code needs setErrorCode.
    errorCode = successful ? E_SUCCESS : E_FAILURE;
  }

  /**
   * Constructs an EPSResult from an EPSRequest, copying the original EPSCard, if any.  The result
   * can indicate a successful or a failed operation.
   * @param request        the EPSRequest from which the EPSResult is being constructed.
   * @param successful     true if the EPSResult is to indicate a successful operation, false
   *                       otherwise.
   */
  public EPSResult(EPSRequest request, boolean successful) {
    // The request must not be null. Only its card is taken, and the error code comes from the flag
    // alone.
    this(successful);
    card = request.getCard();
  }

  /**
   * Constructs an EPSResult with the specified errorCode.
   * @param errorCode      a valid error code for an EPSResult.
   */
  public EPSResult(int errorCode) {
    // Any int is accepted without checking it against the E_ constants.
    this.errorCode = errorCode;
  }

  /**
   * Protected constructor for use by subclasses to implement their own copy() method.
   * @param source         the source object to use to initialise the copy.
   */
  protected EPSResult(EPSResult source) {
    // Unlike clone(), this copies references. The products list, tender allocation list, text
    // array, cards and tenders are the same objects as in source, so a product added through
    // either object is seen by both.
    authorisationCode = source.authorisationCode;
    cardSecurityCodeResponse = source.cardSecurityCodeResponse;
    addressVerificationResponse = source.addressVerificationResponse;
    acquirer = source.acquirer;
    acquirerTransactionReference = source.acquirerTransactionReference;
    acquirerTimestamp = source.acquirerTimestamp;
    baseTender = source.baseTender;
    dummyTender = source.dummyTender;
    dccTender = source.dccTender;
    currency = source.currency;
    card = source.card;
    loyaltyCard = source.loyaltyCard;
    cheque = source.cheque;
    voucher = source.voucher;
    customerReference = source.customerReference;
    // Only the array is duplicated, so the two objects can replace points independently while
    // sharing the Point elements. A null signature stays null.
    if (source.signature != null) signature = source.signature.clone();
    terminalID = source.terminalID;
    deviceID = source.deviceID;
    merchantID = source.merchantID;
    terminalBatch = source.terminalBatch;
    referrable = source.referrable;
    miscellaneousData = source.miscellaneousData;
    loyaltyAllowed = source.loyaltyAllowed;
    loyaltyAmount = source.loyaltyAmount;
    loyaltyId = source.loyaltyId;
    loyaltyBrand = source.loyaltyBrand;
    loyaltyAutoRedemptionValue = source.loyaltyAutoRedemptionValue;
    loyaltyAutoRedemptionType = source.loyaltyAutoRedemptionType;
    cashback = source.cashback;
    gratuity = source.gratuity;
    donation = source.donation;
    surcharge = source.surcharge;
    discount = source.discount;
    nonVAT = source.nonVAT;
    volumetric = source.volumetric;
    products = source.products;
    tenderAllocation = source.tenderAllocation;
    text = source.text;
    balance = source.balance;
    operatorMessage = source.operatorMessage;
    errorCode = source.errorCode;
    wallet = source.wallet;
    paymentProviderName = source.paymentProviderName;
    noOfInstallments = source.noOfInstallments;
    comms = source.comms;
    giftCardProviderId = source.giftCardProviderId;
  }

  /**
   * Adds an <linkIndex type="Document">EPSProduct</linkIndex> to the <linkIndex type="Document">EPSResult</linkIndex>.
   * @param product        the product to add.
   */
  public void addProduct(EPSProduct product) {
    products.add(product);
  }

  /**
   * Adds a tender allocation (expressed as an <linkIndex type="Document">EPSTender</linkIndex>) to the
   * <linkIndex type="Document">EPSResult</linkIndex>.
   * @param argTenderAllocation  the tender allocation to add.
   */
  public void addTenderAllocation(EPSTender argTenderAllocation) {
    tenderAllocation.add(argTenderAllocation);
  }

  /**
   * Appends the given text (all lines of which will be given the same attributes) to any text previously
   * added or set to the result. If no text has previously been added or set then this method will have
   * the same effect as <linkIndex type="Document">setText(String[], String[])</linkIndex>.
   * @param argText        the text to append.  If it is null, no text will be appended.
   * @param attributes     the attributes to apply to all lines of text.
   */
  public void appendText(String[] argText, String[] attributes) {
    // With no existing text this defers to setText, which also leaves text null when argText is
    // null.
    if (text == null) {
      setText(argText, attributes);
    } else if (argText != null) {
      AttributedText[] existingText = text;
      // Existing lines keep their positions and the new ones follow. With 2 existing lines and 3
      // new ones the array grows to 5, with the new lines at indexes 2 to 4. A null argText leaves
      // the existing text as it is.
      int resultLength = existingText.length+argText.length;
      text = new AttributedText[resultLength];
      System.arraycopy(existingText, 0, text, 0, existingText.length);
      for (int i = 0; i < argText.length; i++) text[i+existingText.length] = new AttributedText(argText[i], attributes);
    }
  }

  public Object clone() throws CloneNotSupportedException {
    // super.clone copies every field by reference, and only the fields replaced below get their
    // own copies. The DCC tender, balance, donation, comms and signature stay shared with the
    // original. The miscellaneous data cache is dropped so the clone reparses its own copy.
    EPSResult clone = (EPSResult)super.clone();
    if (baseTender != null) clone.baseTender = baseTender.copy();
    clone.miscellaneousDataProperties = null;
    if (card != null) clone.card = card.copy();
    if (cheque != null) clone.cheque = new EPSCheque(cheque);
    if (voucher != null) clone.voucher = voucher.copy();
    if (wallet != null) clone.wallet = wallet.copy();
    if (loyaltyCard != null) clone.loyaltyCard = loyaltyCard.copy();
    // Each product and tender allocation is copied into a new list, so adding to or changing them
    // on the clone leaves the original untouched. A null element throws NullPointerException,
    // which copy() turns into returning this.
    if (products != null) {
      clone.products = new ArrayList<>();
      for (int i = 0; i < products.size(); i++) clone.products.add(products.get(i).copy());
    }
    if (tenderAllocation != null) {
      clone.tenderAllocation = new ArrayList<>();
      for (int i = 0; i < tenderAllocation.size(); i++) clone.tenderAllocation.add(tenderAllocation.get(i).copy());
    }
    // A new array is built so that appending or replacing text on the clone does not touch the
    // original's array. The AttributedText elements themselves are shared.
    if (text != null) {
      clone.text = new AttributedText[text.length];
      for (int i = 0; i < text.length; i++) clone.text[i] = text[i];
    }
    return clone;
  }

  /**
   * Returns a Clone of this <linkIndex type="Document">EPSResult</linkIndex>.  All subobjects are copied
   * as far as possible such that a change in the <linkIndex type="Document">EPSResult</linkIndex> returned
   * by this call will not affect the original.
   * @return a copy of this object, or this object itself if it could not be cloned.
   */
  public EPSResult copy() {
    try {
      return (EPSResult)clone();
    } catch (Exception ex) {
      // On any failure the same instance is returned, so callers cannot rely on the result being
      // independent of this object.
      return this;
    }
  }

  /**
   * Returns the acquirer used to process the transaction (if known).
   * @return the name of the acquirer.
   */
  public String getAcquirer() {
    return acquirer;
  }

  /**
   * Returns the origin timestamp defined by the acquirer for the result.  Not
   * all acquirers define an origin timestamp.
   *
   * @return the date, or null if it is not defined.
   */
  public Date getAcquirerTimestamp() {
    return acquirerTimestamp;
  }

  /**
   * Returns the acquirer transaction reference.  What constitutes an
   * acquirer's transaction reference varies between acquirers.
   *
   * @return the acquirer's transaction reference.
   */
  public String getAcquirerTransactionReference() {
    return acquirerTransactionReference;
  }

  /**
   * Returns the address verification response received from the acquirer.
   * @return the address verification response.
   */
  public String getAddressVerificationResponse() {
    return addressVerificationResponse;
  }

  /**
   * Returns an array of <linkIndex type="Document">AttributedText</linkIndex> objects that the PED or eft
   * server will display to the operator.
   * @return the array of <linkIndex type="Document">AttributedText</linkIndex> objects.  If no text is
   *         to be displayed then this may be null or empty.
   */
  public AttributedText[] getAttributedText() {
    return text;
  }

  /**
   * Returns the authorisation code received from the acquirer.
   * @return the authorisation code, if available.
   */
  public String getAuthorisationCode() {
    return authorisationCode;
  }

  /**
   * Returns the balance retrieved from a stored value card or electronic wallet.
   * This will return null if no balance was returned.
   */
  public EPSTender getBalance() {
    return balance;
  }

  /**
   * Returns the EPSComms associated with the result.
   * @return the EPSComms.
   */
  public EPSComms getComms() {
    return comms;
  }

  /**
   * Returns the base tender for a transaction, i.e. the tender in the base currency.
   *
   * @return the base <linkIndex type="Document">EPSTender</linkIndex> or null if it is not known.
   */
  public EPSTender getBaseTender() {
    return baseTender;
  }

  /**
   * Returns the EPSCard associated with this EPSResult.
   * @return the EPSCard.
   */
  public EPSCard getCard() {
    return card;
  }

  /**
   * Returns the card security code response returned within the transaction response from the
   * acquirer.
   * @return the card verification response.  If this value is null, the acquirer did not perform
   *         a CSC verification check.
   */
  public String getCardSecurityCodeResponse() {
    return cardSecurityCodeResponse;
  }

  /**
   * Returns the cashback to be paid to the operator as part of the transaction.
   * @return the cashback as a decimal quantity of the base tender.  If no cash back is present,
   *         this method will return 0.
   */
  public BigDecimal getCashback() {
    return cashback;
  }

  /**
   * Returns the cheque presented to the PED or eft server during execution of the request.
   * @return the cheque.
   */
  public EPSCheque getCheque() {
    return cheque;
  }

  /**
   * Returns the currency code of the base tender for the transaction.
   * @return the currency code, or null if there is no base tender.
   */
  public String getCurrency() {
    // The currency is read from the base tender, so it is null until a base tender exists.
    // setCurrency writes to the same place.
    if (baseTender != null) {
      return baseTender.getCurrency();
    }
    return null;
  }

  /**
   * Returns the customerReference associated with the result.
   * @return the customerReference. This may be null or empty.
   */
  public String getCustomerReference() {
    return customerReference;
  }

  /**
   * Returns the DCC tender for a transaction.  Refer to the description for the
   * <linkIndex type="Document">getBaseTender()</linkIndex>method for full details.
   * @return the DCC tender for the transaction, or null if it was not performed or is not
   *         known.
   */
  public EPSTender getDCCTender() {
    return dccTender;
  }

  /**
   * Returns the ID of the card payment device used to execute the <linkIndex
   * type="Document">EPSRequest</linkIndex>.
   * @return the deviceID.
   */
  public String getDeviceID() {
    return deviceID;
  }

  /**
   * Returns the discount to be paid to the operator as part of the transaction.
   * @return the discount as a decimal quantity of the base tender.  If no discount is present, this
   *         method will return 0.
   */
  public BigDecimal getDiscount() {
    return discount;
  }

  /**
   * Returns the donation associated with the result.
   * @return the donation, or null if none was set.
   */
  public EPSDonation getDonation() {
    return donation;
  }

  /**
   * Returns the value of the donation which is to be added as a tender to the bill in order to balance.
   * This is the donation unless it is acquirer-managed, in which case zero is returned.
   * @return the donation tender value.
   */
  public BigDecimal getDonationTenderValue() {
    // An acquirer-managed donation is left out of the tender value. A new zero at monetary scale
    // is returned on each call, e.g. 0.00 with 2 places.
    if ((donation != null) && !donation.isAcquirerManaged()) {
      return donation.getValue();
    } else {
      return new BigDecimal(0).setScale(EFTLink.getMonetaryDP());
    }
  }

  /**
   * Returns the error code for the result.
   * @return an integer representing any error due to processing of the associated request. The value
   *         may be one of the following:
   * <ul>
   * <li>E_SUCCESS: Indicates the request terminated successfully.
   * <li>E_PARTIAL_FAILURE: Indicates the request partially terminated successfully.
   * <li>E_FAILURE: Indicates the request terminated unsuccessfully.
   * <li>E_DEVICE_UNAVAILABLE: Indicates the device required to complete the request is currently unavailable.
   * <li>E_BUSY: Indicates the device is busy handling another request, or has insufficient memory, disk space
   * or other resources to handle the request.
   * <li>E_LOGGED_OUT: Indicates the device terminated unsuccessfully because the operator logged out
   * midway through the transaction.
   * <li>E_ABORTED: Indicates the user aborted the interaction with the device.
   * <li>E_TIMED_OUT: Indicates the user failed to respond to an interaction within the timeout period.
   * <li>E_FORMAT_ERROR: Indicates the device failed because of a data format error.
   * <li>E_VALIDATION_ERROR: Indicates the device failed because of a validation error in the request.
   * <li>E_MISSING_MANDATORY_DATA: Indicates the device failed because a mandatory parameter associated
   * with the request is missing.
   * <li>E_UNKNOWN_CARD: Indicates the card is unknown to the Payment Device operating system.
   * </ul>
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Returns the error description for the result.
   * @return a String representing any error due to processing of the associated request. The error is
   *         also represented as a numeric code (see getErrorCode()), however the description provides
   *         an easy-to-use textual representation of an error which can be displayed by a retailer's
   *         software.
   */
  public String getErrorDescription() {
    return ErrorCode.lookup(errorCode);
  }

  /**
   * Returns the gratuity to be paid to the operator as part of the transaction.
   * @return the gratuity as a decimal quantity of the base tender.  If no gratuity is present, this
   *         method will return 0.
   */
  public BigDecimal getGratuity() {
    return gratuity;
  }

  /**
   * Returns the loyalty payment amount to be paid to the operator as part of the transaction.
   *
   * @return the loyalty points amount as a decimal quantity of the base tender, or null if
   *         none was set.
   */
  public BigDecimal getLoyaltyAmount() {
    return loyaltyAmount;
  }

  /**
   * Returns the type of an automatic loyalty reward redemption.  It can be 0 (no redemption),
   * CASH_PAYOUT, PAYMENT or VOUCHER.
   * @return the loyalty auto redemption type.
   */
  public int getLoyaltyAutoRedemptionType() {
    return loyaltyAutoRedemptionType;
  }

  /**
   * Returns the loyalty payment amount to be deducted from the loyalty balance as part of the
   * transaction.
   * @return the loyalty redemption value.  If no redemption is specified, this method
   *         will return null.
   */
  public BigDecimal getLoyaltyAutoRedemptionValue() {
    return loyaltyAutoRedemptionValue;
  }

  /**
   * Returns any customer loyalty reference returned as a result of acquirer processing of the
   * transaction.
   * @return a loyalty card reference.
   */
  public String getLoyaltyId() {
    return loyaltyId;
  }

  /**
   * Returns the Name or ID of the loyalty balance provider.
   * @return the loyalty brand.
   */
  public String getLoyaltyBrand() {
    return loyaltyBrand;
  }

  /**
   * Returns the EPSCard used for loyalty in this EPSResult.
   * @return the EPSCard.
   */
  public EPSCard getLoyaltyCard() {
    return loyaltyCard;
  }

  /**
   * Returns the ID of the merchant account used to execute the <linkIndex
   * type="Document">EPSRequest</linkIndex>.
   * @return the merchantID.
   */
  public String getMerchantID() {
    return merchantID;
  }

  /**
   * Returns any miscellaneous data associated with the result.
   * @return the miscellaneous data.
   */
  public String getMiscellaneousData() {
    return miscellaneousData;
  }

  /**
   * Retrieves the value of the property of the specified name from the miscellaneous data
   * associated with the result.  The miscellaneous data is read as key=value properties
   * separated by '|' characters.
   *
   * @param key  the name of the property to retrieve.
   * @return  a String containing the value of the key, or null if there is none.
   */
  public String getMiscellaneousData(String key) {
    // With no miscellaneous data, null is returned without building the cache.
    if (miscellaneousData == null) return null;
    // The parsed properties are cached until setMiscellaneousData clears them.
    // putMiscellaneousData updates the cache and the string together.
    if (miscellaneousDataProperties == null) {
      miscellaneousDataProperties = new Properties();
      try {
        // Replacing '|' with newlines lets Properties.load read each pair as one line: "a=1|b=2"
        // becomes "a=1\nb=2", and key "b" then yields "2". Loading follows Properties rules, so
        // ':' or whitespace also separate a key from its value, and a pair starting with '#' or
        // '!' is ignored. Any exception is swallowed, and lookups then use whatever the cache
        // holds.
        miscellaneousDataProperties.load(new StringReader(miscellaneousData.replace("|", "\n")));
      } catch (Exception ex) {
      }
    }
    return miscellaneousDataProperties.getProperty(key);
  }

  /**
   * Returns the operator message that was displayed on the Payment Device during execution of the
   * request.
   * @return the operator message if any.
   */
  public String getOperatorMessage() {
    return operatorMessage;
  }

  /**
   * @return the payment provider name.
   */
  public String getPaymentProviderName() {
    return paymentProviderName;
  }

  /**
   * @return the number of installments.
   */
  public String getNoOfInstallments() {
    return noOfInstallments;
  }

  /**
   * Returns the list of products associated with the result.
   * @return the list of products if any.
   */
  public List<EPSProduct> getProducts() {
    return products;
  }

  /**
   * Returns the signature captured during card authorisation.  The signature is an array of points
   * representing the signature.
   *
   * @return the signature, if one was captured.
   */
  public Point[] getSignature() {
    return signature;
  }

  /**
   * Returns the surcharge to be paid to the retailer as part of the transaction.
   * @return the surcharge as a decimal quantity of the base tender.  If no surcharge is present, this
   *         method will return 0.
   */
  public BigDecimal getSurcharge() {
    return surcharge;
  }

  /**
   * Returns the tender for the transaction.  This is a convenience method for calling
   * {@link #getBaseTender() getBaseTender()}.getValue().
   * @return the tender, or null if there is no base tender.
   */
  public BigDecimal getTender() {
    if (baseTender != null) {
      return baseTender.getValue();
    }
    return null;
  }

  /**
   * Returns the tender allocation associated with the result.
   * @return the tender allocation.  If there is none, this method will return an empty list.
   */
  public List<EPSTender> getTenderAllocation() {
    // setTenderAllocation(null) may have cleared the list, so it is recreated here and never
    // returned as null. The new list is stored, so later additions to it are kept.
    if (tenderAllocation == null) tenderAllocation = new ArrayList<>();
    return tenderAllocation;
  }

  /**
   * Returns the terminal batch number at which the transaction was processed by the acquirer
   * system.
   *
   * @return the terminal batch number.
   */
  public String getTerminalBatch() {
    return terminalBatch;
  }

  /**
   * Returns the ID of the acquirer terminal used to execute the <linkIndex
   * type="Document">EPSRequest</linkIndex>.
   * @return the terminalID.
   */
  public String getTerminalID() {
    return terminalID;
  }

  /**
   * Returns the lines of text that are to be displayed to the operator, without their attributes.
   * @return the array of Strings, or null if no text is set.
   */
  public String[] getText() {
    // A new array is returned on each call, so changes to it do not affect the stored text. Null
    // text gives null, and an empty array gives an empty array.
    String[] result = null;
    if (text != null) {
      result = new String[text.length];
      for (int i = 0; i < text.length; i++) {
        result[i] = text[i].getText();
      }
    }
    return result;
  }

  /**
   * Returns a single String representing all the lines of text that may be attached, with each
   * line separated by a newline character. If lines if text were given different attributes by
   * use of the more complex setText method, the attribute information will be ignored so this
   * method MUST NOT BE USED if such information is available and will be needed to present the text.
   * @return  the 'flattened' text. Returns null if no text is set.
   */
  public String getTextAsString() {
    String result = null;
    // This local array of plain strings hides the text field; attributes are dropped.
    String[] text = getText();
    // An empty text array gives null, not an empty string. ["A", "B"] gives "A\nB".
    if ((text != null) && (text.length > 0)) {
      result = text[0];
      for (int i = 1; i < text.length; i++) {
        result += "\n" + text[i];
      }
    }
    return result;
  }

  /**
   * @return the voucher.
   */
  public EPSVoucher getVoucher() {
    return voucher;
  }

  /**
   * Returns the wallet used in the transaction.
   *
   * @return the wallet.
   */
  public EPSWallet getWallet() {
    return wallet;
  }

  /**
   * Returns true if the EPSResult contains a loyalty card, a loyalty amount or a loyalty
   * auto redemption value.
   * @return true if the EPSResult contains any loyalty data, false otherwise.
   */
  public boolean includesLoyalty() {
    // Loyalty presence is judged only by non-null values, so a zero redemption value still counts.
    // loyaltyId, loyaltyBrand and the redemption type are not considered.
    return (loyaltyCard != null) || (loyaltyAmount != null) || (loyaltyAutoRedemptionValue != null);
  }

  /**
   * Indicates whether loyalty is allowed for the transaction.
   * @return true if loyalty is allowed, false if not.
   */
  public boolean isLoyaltyAllowed() {
    return loyaltyAllowed;
  }

  /**
   * Indicates whether the transaction is to be considered a nonVAT transaction.  See <linkIndex
   * type="Document">EPSRequest.isNonVAT()</linkIndex> for more information.
   * @return true if the nonVAT flag is set.
   */
  public boolean isNonVAT() {
    return nonVAT;
  }

  /**
   * Indicates whether transaction is referrable.  If it is not referrable, then the
   * originator is expected to cater for a potentially unsuccessful result from the device
   * by informing the operator to arrange payment by another means.
   */
  public boolean isReferrable() {
    return referrable;
  }

  /**
   * Indicates the success or failure of the request.
   * @return true if the error code is E_SUCCESS, false otherwise.
   */
  public boolean isSuccessful() {
    // E_PARTIAL_FAILURE and every other non-zero code count as unsuccessful.
    return errorCode == E_SUCCESS;
  }

  /**
   * Indicates whether the transaction relates to volumetric dispensing or not.
   * @return true if the transaction is for volumetric fuel dispensing, or false otherwise.
   */
  public boolean isVolumetric() {
    return volumetric;
  }

  /**
   * Associates the specified value with the specified property in the list of miscellaneous
   * data associated with the result.
   *
   * @param key    the key for the property (cannot contain = or | characters)
   * @param value  the value for this key (cannot contain = or | characters)
   */
  public void putMiscellaneousData(String key, String value) {
    // The cache is built from the current string on first use. A put after setMiscellaneousData
    // therefore keeps the pairs already present rather than starting from an empty set.
    if (miscellaneousDataProperties == null) {
      miscellaneousDataProperties = new Properties();
      if (miscellaneousData != null) {
        try {
          miscellaneousDataProperties.load(new StringReader(miscellaneousData.replace("|", "\n")));
        } catch (Exception ex) {
        }
      }
    }
    // The value is stored before the string is rebuilt. This call is outside the try block, so a
    // null key or value throws NullPointerException from the underlying Hashtable and leaves
    // miscellaneousData unchanged.
    miscellaneousDataProperties.put(key, value);
    try {
      String propertyString = "";
      Set<?> set = miscellaneousDataProperties.keySet();
      String[] keys = new String[set.size()];
      keys = set.toArray(keys);
      // The whole string is rebuilt from every key, in the iteration order of the Properties key
      // set rather than insertion order. With "a=1" present, putting b=2 gives either "a=1|b=2" or
      // "b=2|a=1". Keys and values are written unescaped, so a '|' anywhere, or an '=' or ':' in a
      // key, changes how the string parses next time.
      for (int i = 0; i < keys.length; i++) {
        propertyString += "|" + keys[i]+"="+miscellaneousDataProperties.getProperty(keys[i]);
      }
      // substring(1) drops the leading '|' added before the first pair. The key set holds at least
      // the key just put, so the string is never empty here.
      miscellaneousData = propertyString.substring(1);
    } catch (Exception ex) {}
  }

  /**
   * Removes all products associated with the result.
   */
  public void removeProducts() {
    // Clears the list in place. A list passed to setProducts, or shared with a copy made by the
    // copy constructor, is emptied too.
    products.clear();
  }

  /**
   * Removes all tender allocations associated with the result.
   */
  public void removeTenderAllocations() {
    tenderAllocation.clear();
  }

  /**
   * Sets the current acquirer used to process the request.
   * @param acquirer       the name of the acquirer.
   */
  public void setAcquirer(String acquirer) {
    this.acquirer = acquirer;
  }

  /**
   * Sets the authorisation code returned for the operation.
   * @param authorisationCode the authorisation code to be set.
   */
  public void setAuthorisationCode(String authorisationCode) {
    this.authorisationCode = authorisationCode;
  }

  /**
   * Sets the acquirer timestamp for the result.  Note that any milliseconds
   * in the supplied date are rounded down to the nearest whole second.
   * @param acquirerTimestamp the acquirer timestamp; the supplied date itself is truncated.
   */
  public void setAcquirerTimestamp(Date acquirerTimestamp) {
    // The caller's Date is truncated in place, not copied: 12345 ms becomes 12000 ms. Integer
    // division truncates toward zero, so a time before the epoch with a fractional second moves
    // toward the epoch, e.g. -1500 becomes -1000.
    if (acquirerTimestamp != null) acquirerTimestamp.setTime((acquirerTimestamp.getTime()/1000)*1000);
    this.acquirerTimestamp = acquirerTimestamp;
  }

  /**
   * Sets the acquirer-specific transaction reference.  Refer to <linkIndex
   * type="Document">getAcquirerTransactionReference()</linkIndex> for more information.
   * @param acquirerTransactionNumber the acquirer's reference as a number
   */
  public void setAcquirerTransactionReference(int acquirerTransactionNumber) {
    // Stored as the decimal string of the number, e.g. 42 becomes "42" and -5 becomes "-5".
    acquirerTransactionReference = ""+acquirerTransactionNumber;
  }

  /**
   * Sets the acquirer-specific transaction reference.  Refer to <linkIndex
   * type="Document">getAcquirerTransactionReference()</linkIndex> for more information.
   * @param acquirerTransactionReference the acquirer's reference
   */
  public void setAcquirerTransactionReference(String acquirerTransactionReference) {
    this.acquirerTransactionReference = acquirerTransactionReference;
  }

  /**
   * Sets the address verification response code.
   * @param addressVerificationResponse the address verification response code.
   */
  public void setAddressVerificationResponse(String addressVerificationResponse) {
    this.addressVerificationResponse = addressVerificationResponse;
  }

  /**
   * Sets the balance retrieved from a stored value card or electronic wallet.  A new balance
   * tender without currency is created if none exists.
   * @param balance        the balance value.
   */
  public void setBalance(BigDecimal balance) {
    // The first call creates a balance tender with no currency. Later calls change only the value,
    // keeping any currency set through setSvcBalance.
    if (this.balance == null) {
      this.balance = new EPSTender(null, balance);
    } else {
      this.balance.setValue(balance);
    }
  }

  /**
   * Sets the EPSComms associated with the result.
   * @param comms          the EPSComms.
   */
  public void setComms(EPSComms comms) {
    this.comms = comms;
  }

  /**
   * Sets the base <linkIndex type="Document">EPSTender</linkIndex> for the result.  Refer to
   * <linkIndex type="Document">getBaseTender()</linkIndex> for more information.
   * @param baseTender     the base <linkIndex type="Document">EPSTender</linkIndex>.
   */
  public void setBaseTender(EPSTender baseTender) {
    this.baseTender = baseTender;
  }

  /**
   * Sets the card associated with the result.
   * @param card   the card.
   */
  public void setCard(EPSCard card) {
    this.card = card;
  }

  /**
   * Sets the response from the card security code check.
   * @param cardSecurityCodeResponse  the card security code response.
   */
  public void setCardSecurityCodeResponse(String cardSecurityCodeResponse) {
    this.cardSecurityCodeResponse = cardSecurityCodeResponse;
  }

  /**
   * Sets the cashback amount to be performed as part of the transaction.
   * @param cashback       the decimal amount of cashback to perform.
   */
  public void setCashback(BigDecimal cashback) {
    try {
      // setScale without a rounding mode succeeds only when no non-zero digits are lost. Otherwise
      // it throws ArithmeticException, and the catch rounds half up with a warning. With 2 decimal
      // places, 1.5 becomes 1.50, 1.005 becomes 1.01 and 1.004 becomes 1.00. A null argument
      // throws NullPointerException, which is not caught.
      this.cashback = cashback.setScale(EFTLink.getMonetaryDP());
    } catch (ArithmeticException ex) {
      log.warn("EPSRequest rounding cashback "+cashback+" to "+EFTLink.getMonetaryDP()+"dp");
      this.cashback = cashback.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
    }
  }

  /**
   * Sets the cheque associated with the result.
   * @param cheque   the cheque.
   */
  public void setCheque(EPSCheque cheque) {
    this.cheque = cheque;
  }

  /**
   * Sets the base currency code (ISO 4217) for the tender attached to the EPSResult.  A base
   * tender of zero value is created if none exists.
   * @param currency       the ISO currency code for the base tender.
   */
  public void setCurrency(String currency) {
    // A base tender created here has value zero at scale 0, not at the monetary scale. An existing
    // tender keeps its value and only its currency changes.
    if (baseTender == null) baseTender = new EPSTender(currency, new BigDecimal(0));
    baseTender.setCurrency(currency);
  }

  /**
   * Stores any customer reference returned as a result of acquirer processing or already known
   * to the eft server.
   * @param customerReference the customer reference.
   */
  public void setCustomerReference(String customerReference) {
    this.customerReference = customerReference;
  }

  /**
   * Sets the DCC tender for the result.  Refer to <linkIndex
   * type="Document">getDCCTender()</linkIndex> for more information.
   * @param dccTender      the <linkIndex type="Document">EPSTender</linkIndex> to use when presenting
   *                       the tender to the consumer, if applicable.
   */
  public void setDCCTender(EPSTender dccTender) {
    this.dccTender = dccTender;
  }

  /**
   * Sets the ID of the PED device used to execute the request.
   * @param deviceID       the device ID to use in the result.
   */
  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  /**
   * Sets the discount amount to be performed as part of the transaction.
   * @param discount        the decimal amount of discount to be performed.
   */
  public void setDiscount(BigDecimal discount) {
    try {
      // Same scaling rule as setCashback: an exact rescale first, and half-up rounding with a
      // warning only when digits would be lost.
      this.discount = discount.setScale(EFTLink.getMonetaryDP());
    } catch (ArithmeticException ex) {
      log.warn("EPSRequest rounding discount "+discount+" to "+EFTLink.getMonetaryDP()+"dp");
      this.discount = discount.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
    }
  }

  /**
   * Sets a retailer-managed amount to be donated as part of the transaction.
   *
   * @param donationValue   the decimal amount of donation to be performed.
   */
  public void setDonation(BigDecimal donationValue) {
    try {
      // Same scaling rule as setCashback. This always creates a retailer-managed donation and
      // replaces any donation already set, whether acquirer-managed or not.
      this.donation = new EPSRetailerManagedDonation(donationValue.setScale(EFTLink.getMonetaryDP()));
    } catch (ArithmeticException ex) {
      log.warn("EPSRequest rounding donation "+donationValue+" to "+EFTLink.getMonetaryDP()+"dp");
      this.donation = new EPSRetailerManagedDonation(donationValue.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP));
    }
  }

  /**
   * Sets the EPSDonation to be associated with the result.
   * @param donation       an object defining whether or not the donation is acquirer-managed, and if it is
   *                       retailer-managed, the amount of the donation in the base tender for the
   *                       transaction.
   */
  public void setDonation(EPSDonation donation) {
    this.donation = donation;
  }

  /**
   * Sets the error code associated with any error due to processing of the associated request. The
   * value may be one of the following:
   * <ul>
   * <li>E_SUCCESS: Indicates the request terminated successfully.
   * <li>E_PARTIAL_FAILURE: Indicates the request partially terminated successfully.
   * <li>E_FAILURE: Indicates the request terminated unsuccessfully.
   * <li>E_DEVICE_UNAVAILABLE: Indicates the device required to complete the request is currently unavailable.
   * <li>E_BUSY: Indicates the device is busy handling another request, or has insufficient memory, disk space
   * or other resources to handle the request.
   * <li>E_LOGGED_OUT: Indicates the device terminated unsuccessfully because the operator logged out
   * midway through the transaction.
   * <li>E_ABORTED: Indicates the user aborted the interaction with the device.
   * <li>E_TIMED_OUT: Indicates the user failed to respond to an interaction within the timeout period.
   * <li>E_FORMAT_ERROR: Indicates the device failed because of a data format error.
   * <li>E_VALIDATION_ERROR: Indicates the device failed because of a validation error in the request.
   * <li>E_MISSING_MANDATORY_DATA: Indicates the device failed because a mandatory parameter associated
   * with the request is missing.
   * <li>E_UNKNOWN_CARD: Indicates the card is unknown to the Payment Device operating system.
   * </ul>
   * @param errorCode  the error code to set.
   */
  public void setErrorCode(int errorCode) {
    // No range check is made, so any int is stored. Only E_SUCCESS counts as successful, and a
    // value outside the table reads as "Failure" from getErrorDescription.
    this.errorCode = errorCode;
  }

  /**
   * Sets the error code from its error description (compared case-insensitively), overriding the
   * error code set previously.  If the value is not found to match a known supported code, the resulting
   * error code for the EPSResult will be E_FAILURE, which is a general failure code.
   *
   * @param errorDescription the error description to set.  Valid descriptions are:
   * <ul>
   * <li>"Success"
   * <li>"PartialFailure"
   * <li>"Failure"
   * <li>"DeviceUnavailable"
   * <li>"Busy"
   * <li>"LoggedOut"
   * <li>"Aborted"
   * <li>"TimedOut"
   * <li>"FormatError"
   * <li>"ParsingError"
   * <li>"CommunicationError"
   * <li>"ValidationError"
   * <li>"MissingMandatoryData"
   * <li>"UnknownCard"
   * <li>"Uninitialised"
   * <li>"Unsupported"
   * </ul>
   */
  public void setErrorCode(String errorDescription) {
    // An unmatched description becomes E_FAILURE rather than leaving the previous code in place.
    this.errorCode = ErrorCode.lookup(errorDescription);
  }

  /**
   * Sets the gratuity amount to be performed as part of the transaction.
   * @param gratuity       the decimal amount of gratuity to be performed.
   */
  public void setGratuity(BigDecimal gratuity) {
    try {
      // Same scaling rule as setCashback. A null argument throws NullPointerException.
      this.gratuity = gratuity.setScale(EFTLink.getMonetaryDP());
    } catch (ArithmeticException ex) {
      log.warn("EPSRequest rounding gratuity "+gratuity+" to "+EFTLink.getMonetaryDP()+"dp");
      this.gratuity = gratuity.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
    }
  }

  /**
   * Sets whether loyalty is allowed for the transaction.
   */
  public void setLoyaltyAllowed(boolean allowed) {
    loyaltyAllowed = allowed;
  }

  /**
   * Sets the loyalty payment amount to be performed as part of the transaction.
   *
   * @param amount the decimal amount of loyalty payment to be performed.
   */
  public void setLoyaltyAmount(BigDecimal amount) {
    loyaltyAmount = amount;
  }

  /**
   * Sets the type of an automatic loyalty reward redemption.  It can be 0 (no redemption),
   * CASH_PAYOUT, PAYMENT or VOUCHER.
   * @param redemptionType the loyalty auto redemption type.
   */
  public void setLoyaltyAutoRedemptionType(int redemptionType) {
    loyaltyAutoRedemptionType = redemptionType;
  }

  /**
   * Sets the loyalty cash amount to redeemed as part of the transaction, or in the case of
   * an adjustment, the new redemption value.
   * @param redemptionValue     the decimal amount of loyalty redemption to be performed.
   */
  public void setLoyaltyAutoRedemptionValue(BigDecimal redemptionValue) {
    try {
      // Same scaling rule as setCashback. A null argument throws NullPointerException, so this
      // setter cannot set the value back to null, which includesLoyalty() treats as no redemption.
      this.loyaltyAutoRedemptionValue = redemptionValue.setScale(EFTLink.getMonetaryDP());
    } catch (ArithmeticException ex) {
      log.warn("EPSProduct rounding loyaltyCashRedemption "+redemptionValue+" to "+EFTLink.getMonetaryDP()+"dp");
      this.loyaltyAutoRedemptionValue = redemptionValue.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
    }
  }

  /**
   * @param loyaltyId the customer loyalty reference.
   */
  public void setLoyaltyId(String loyaltyId) {
    this.loyaltyId = loyaltyId;
  }

  /**
   * Sets the Name or ID of the loyalty balance provider.
   * @param loyaltyBrand the loyalty brand.
   */
  public void setLoyaltyBrand(String loyaltyBrand) {
    this.loyaltyBrand = loyaltyBrand;
  }

  /**
   * Sets the card used for loyalty in the transaction.
   * @param loyaltyCard   the loyaltyCard.
   */
  public void setLoyaltyCard(EPSCard loyaltyCard) {
    this.loyaltyCard = loyaltyCard;
  }

  /**
   * Sets the ID of the merchant account used to execute the request.
   * @param merchantID     the merchant ID to use in the result.
   */
  public void setMerchantID(String merchantID) {
    this.merchantID = merchantID;
  }

  /**
   * Sets any miscellaneous data to associate with the result.  To be read with
   * getMiscellaneousData(String), it must be a list of key=value pairs separated by '|'
   * characters.
   *
   * @param miscellaneousData     the miscellaneous data to associate with the result.
   */
  public void setMiscellaneousData(String miscellaneousData) {
    this.miscellaneousData = miscellaneousData;
    // Dropping the cache forces the next get or put to reparse the new string. Without this,
    // lookups would keep returning pairs from the previous data.
    miscellaneousDataProperties = null;
  }

  /**
   * Sets whether the transaction should be processed for a VAT-exempt entity.
   * @param nonVAT true if the transaction is for a VAT-exempt entity, false if not.
   */
  public void setNonVAT(boolean nonVAT) {
    this.nonVAT = nonVAT;
  }

  /**
   * Sets any operator message to be displayed on the PED during processing.
   * @param operatorMessage the operator message if any.
   */
  public void setOperatorMessage(String operatorMessage) {
    this.operatorMessage = operatorMessage;
  }

  /**
   * @param argPaymentProviderName the payment provider name.
   */
  public void setPaymentProviderName(String argPaymentProviderName) {
    paymentProviderName = argPaymentProviderName;
  }

  /**
   * @param argNoOfInstallments the number of installments.
   */
  public void setNoOfInstallments(String argNoOfInstallments) {
    noOfInstallments = argNoOfInstallments;
  }

  /**
   * Sets the product list to associate with the result.
   * @param products     the list of products to associated with the result.
   */
  public void setProducts(List<EPSProduct> products) {
    // The caller's list is stored without copying, so addProduct and removeProducts change that
    // same list.
    this.products = products;
  }

  /**
   * Sets the referrability of the transaction.
   *
   * @param referrable  true if the transaction should be flagged as referrable, or false
   *                    if it is NOT to be flagged as referrable.
   */
  public void setReferrable(boolean referrable) {
    this.referrable = referrable;
  }

  /**
   * Stores a signature captured by the PED during card authorisation.  The signature is an array of
   * points representing the signature.
   *
   * @param signature the signature.
   */
  public void setSignature(Point[] signature) {
    this.signature = signature;
  }

  /**
   * Indicates whether the request was actually processed.  If false is passed for this parameter,
   * the error code of the result will be set to E_FAILURE, otherwise, it will be set to E_SUCCESS.
   * @param successful     true if the EPSResult is to indicate a successful operation, false
   *                       otherwise.
   */
  public void setSuccessful(boolean successful) {
    errorCode = successful ? E_SUCCESS : E_FAILURE;
  }

  /**
   * Sets the surcharge to be applied to the transaction.
   * @param surcharge      the decimal amount of surcharge to be performed.
   */
  public void setSurcharge(BigDecimal surcharge) {
    try {
      // Same scaling rule as setCashback. A null argument throws NullPointerException.
      this.surcharge = surcharge.setScale(EFTLink.getMonetaryDP());
    } catch (ArithmeticException ex) {
      log.warn("EPSRequest rounding surcharge "+surcharge+" to "+EFTLink.getMonetaryDP()+"dp");
      this.surcharge = surcharge.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
    }
  }

  /**
   * Sets the balance of a stored value card.
   * @param balance   the balance.
   */
  public void setSvcBalance(EPSTender balance) {
    // Replaces the whole balance tender, currency included, unlike setBalance, which changes only
    // the value.
    this.balance = balance;
  }

  /**
   * Sets the overall tender for the result.  This is a convenience method for calling
   * <linkText type="Method">getBaseTender</linkText>().setValue. A new base tender will be created
   * if none exists.
   * @param tender         the tender for the result.
   */
  public void setTender(BigDecimal tender) {
    // Creates a base tender with no currency when none exists. Otherwise only the value of the
    // existing tender changes, and its currency is kept.
    if (baseTender == null) baseTender = new EPSTender(null, tender);
    else baseTender.setValue(tender);
  }

  /**
   * Sets the tender allocation for the result.
   * @param tenderAllocation the tender allocation.
   */
  public void setTenderAllocation(List<EPSTender> tenderAllocation) {
    this.tenderAllocation = tenderAllocation;
  }

  /**
   * Sets the terminal batch number for the transaction.
   *
   * @param terminalBatch the terminal batch number.
   */
  public void setTerminalBatch(String terminalBatch) {
    this.terminalBatch = terminalBatch;
  }

  /**
   * Sets the ID of the acquirer terminal used to execute the request.
   * @param terminalID     the terminal ID to use in the result.
   */
  public void setTerminalID(String terminalID) {
    this.terminalID = terminalID;
  }

  /**
   * Sets a single line of attributed text that is to be shown to the operator, replacing any
   * text previously set.
   *
   * @param attributedText the text to send to the operator.
   */
  public void setText(AttributedText attributedText) {
    this.text = new AttributedText[] {attributedText};
  }

  public void setText(AttributedText[] attributedText) {
    // The caller's array is stored as is, so later changes to it show in this result.
    this.text = attributedText;
  }

  /**
   * Sets the String that is to be shown to the operator when using the PED or eft server.
   * @param text0             the String to send to the operator, or null to clear the text.
   */
  public void setText(String text0) {
    // A single line becomes a one-element array with no attributes; null clears all text.
    if (text0 != null) setText(new String[] {text0});
    else text = null;
  }

  /**
   * Sets the array of Strings that is to be shown to the operator when using the PED
   * or eft server.  The lines are given no attributes.
   *
   * @param text0      the array of Strings to send to the operator, or null to clear the text.
   */
  public void setText(String[] text0) {
    if (text0 != null) {
      text = new AttributedText[text0.length];
      for (int i = 0; i < text0.length; i++) text[i] = new AttributedText(text0[i]);
    } else {
      text = null;
    }
  }
  /**
   * Sets the array of Strings that is to be shown to the operator when using the PED
   * or eft server, giving all lines the same single attribute.  The interpretation
   * of such attributes is entirely up to the PED or eft server.
   *
   * @param text0      the array of Strings to send to the operator, or null to clear the text.
   * @param attribute  the attribute to apply to every line.
   */
  public void setText(String[] text0, String attribute) {
    // Wraps the single attribute in a one-element array applied to every line.
    setText(text0, new String[] {attribute});
  }

  /**
   * Sets the array of Strings that is to be shown to the operator when using the PED
   * or eft server, giving all lines the same attributes.  The interpretation
   * of such attributes is entirely up to the PED or eft server.
   *
   * @param text0      the array of Strings to send to the operator, or null to clear the text.
   * @param attributes the attributes to apply to every line.
   */
  public void setText(String[] text0, String[] attributes) {
    if (text0 != null) {
      text = new AttributedText[text0.length];
      for (int i = 0; i < text0.length; i++) text[i] = new AttributedText(text0[i], attributes);
    } else {
      text = null;
    }
  }

  /**
   * Indicates whether the transaction relates to volumetric dispensing or not.
   * @param volumetric true if the transaction is for volumetric fuel dispensing, or false otherwise.
   */
  public void setVolumetric(boolean volumetric) {
    this.volumetric = volumetric;
  }

  /**
   * Sets a voucher to be used as a form of payment during a transaction.
   * @param voucher   the voucher.
   */
  public void setVoucher(EPSVoucher voucher) {
    this.voucher = voucher;
  }

  /**
   * Sets the wallet used in the transaction.
   *
   * @param wallet  an EPSWallet.
   */
  public void setWallet(EPSWallet wallet) {
    this.wallet = wallet;
  }

  /**
   * Returns the gift card provider id.
   *
   * @return the giftCardProviderId.
   */
  public String getGiftCardProviderId() {
    return giftCardProviderId;
  }

  /**
   * Sets the gift card provider id.
   *
   * @param value  the Gift Card provider ID to set.
   */
  public void setGiftCardProviderId(String value) {
    giftCardProviderId = value;
  }

  /**
   * Returns a String representation of this EPSResult consisting of the error code,
   * tenders, card and other details (if any).
   * @return a string representing this EPSResult.
   */
  public String toString() {
    String result;
    // Keep these cases in step with the E_ constants. A code without a case prints as UNKNOWN with
    // its number, e.g. UNKNOWN(99).
    switch (errorCode) {
      case E_SUCCESS:                     result = "SUCCESS"; break;
      case E_PARTIAL_FAILURE:             result = "PARTIAL_FAILURE"; break;
      case E_FAILURE:                     result = "FAILURE"; break;
      case E_DEVICE_UNAVAILABLE:          result = "DEVICE_UNAVAILABLE"; break;
      case E_BUSY:                        result = "BUSY"; break;
      case E_LOGGED_OUT:                  result = "LOGGED_OUT"; break;
      case E_ABORTED:                     result = "ABORTED"; break;
      case E_TIMED_OUT:                   result = "TIMED_OUT"; break;
      case E_FORMAT_ERROR:                result = "FORMAT_ERROR"; break;
      case E_PARSING_ERROR:               result = "PARSING_ERROR"; break;
      case E_COMMUNICATION_ERROR:         result = "COMMUNICATION_ERROR"; break;
      case E_VALIDATION_ERROR:            result = "VALIDATION_ERROR"; break;
      case E_MISSING_MANDATORY_DATA:      result = "MISSING_MANDATORY_DATA"; break;
      case E_UNKNOWN_CARD:                result = "UNKNOWN_CARD"; break;
      case E_UNINITIALISED:               result = "UNINITIALISED"; break;
      case E_UNSUPPORTED:                 result = "UNSUPPORTED"; break;
      default:                            result = "UNKNOWN("+errorCode+")";
    }
    if (terminalID != null) {
      result += " term:"+terminalID;
      // The merchant ID is printed only together with a terminal ID.
      if (merchantID != null) {
        result += " merch:"+merchantID;
      }
    }
    // Amounts, references, attributes and allocations are printed only for a successful result.
    // Zero-valued cashback, gratuity, surcharge and discount are skipped via signum.
    if (errorCode == E_SUCCESS) {
      if (baseTender != null) {
        result += " tender:{"+baseTender+"}";
      }
      if (dccTender != null) {
        result += " DCC:{"+dccTender+"}";
      }
      if ((cashback != null) && (cashback.signum() != 0)) {
        result += " Cashback:{"+cashback+"}";
      }
      if ((gratuity != null) && (gratuity.signum() != 0)) {
        result += " Gratuity:{"+gratuity+"}";
      }
      if ((surcharge != null) && (surcharge.signum() != 0)) {
        result += " Surcharge:{"+surcharge+"}";
      }
      if ((discount != null) && (discount.signum() != 0)) {
        result += " Discount:{"+discount+"}";
      }

      if (acquirerTransactionReference != null) {
        result += " stan/ref:"+acquirerTransactionReference;
      }
      if (authorisationCode != null) {
        result += " auth:"+authorisationCode;
      }
      String attributes = "";
      if (!referrable) attributes += " non-referrable";
      if (!loyaltyAllowed) attributes += " non-loyalty";
      if (nonVAT) attributes += " non-VAT";
      if (volumetric) attributes += " volumetric";
      // substring(1) drops the leading space of the first attribute, so " non-referrable non-VAT"
      // prints as "(non-referrable non-VAT)". With all flags at their defaults nothing is added.
      if (!attributes.equals("")) result += " ("+attributes.substring(1)+")";

      if ((tenderAllocation != null) && (tenderAllocation.size() > 0)) {
        result += " allocation:{";
        for (int i = 0; i < tenderAllocation.size(); i++) {
          result += "<"+tenderAllocation.get(i)+">";
        }
        result += "}";
      }
    }
    if (operatorMessage != null) {
      result += " \""+operatorMessage+"\"";
    }
    if (card != null) {
      result += " card:{"+card+"}";
    }
    if (cardSecurityCodeResponse != null) {
      result += " csc:"+cardSecurityCodeResponse;
    }
    if (addressVerificationResponse != null) {
      result += " avs:"+addressVerificationResponse;
    }
    if (cheque != null) {
      result += " cheque:{"+cheque+"}";
    }
    if (voucher != null) {
      result += " voucher:{"+voucher+"}";
    }
    if (wallet != null) {
      result += " wallet:{"+wallet+"}";
    }
    if (loyaltyCard != null) {
      result += " loyalty:{"+loyaltyCard+"}";
    }
    if (loyaltyAmount != null) {
      result += " points:"+loyaltyAmount;
    }
    if (loyaltyAutoRedemptionValue != null) {
      result += " cash redemption:"+loyaltyAutoRedemptionValue;
    }
    if (customerReference != null) {
      // The customer reference and miscellaneous data go through Utils.maskString before being
      // appended, unlike the other fields.
      result += " cust:"+Utils.maskString(customerReference, '#', 0);
    }
    if (miscellaneousData != null) {
      result += " <"+Utils.maskString(miscellaneousData, '#', 0)+">";
    }
    if ((products != null) && (products.size() > 0)) {
      result += " products:{";
      for (int i = 0; i < products.size(); i++) {
        result += "<"+products.get(i)+">";
      }
      result += "}";
    }
    if ((text != null) && (text.length > 0)) {
      result += " Text {";
      for (int i = 0; i < text.length; i++) {
        result += "<"+text[i]+">";
      }
      result += "}";
    }
    return result;
  }
}
