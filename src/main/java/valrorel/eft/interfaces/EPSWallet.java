package valrorel.eft.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;

/**
 * This class contains information about a digital wallet type payment.
 */
public class EPSWallet implements Cloneable, Serializable {

	/**
	 * Serialized instances stay readable only while the stored fields keep compatible names and
	 * types. Change this value whenever the field layout changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is not part of the serialized state of an instance.
	 */
	private static EPSLogger log = EPSLogger.getEPSLogger(EPSWallet.class);
	
	/**
	 * Wallet Type.
	 * <br>Indicates the type of Wallet payment. Currently supported values:
	 * <br>UNKNOWN - unknown or unsupported wallet type.
	 * <br>PAYPAL - PayPal wallet.
	 * <br>ALIPAY - AliPay wallet.
	 * <br>WECHAT_PAY - WeChat Pay wallet.
	 * <br>APPLE_PAY - Apple Pay wallet.
	 * <br>SAMSUNG_PAY - Samsung Pay wallet.
	 * <br>ANDROID_PAY - Android Pay wallet.
	 * <br>MASTERPASS - MasterPass wallet.
	 * <br>PAYLIB - Paylib wallet
	 * <br>AMAZON_PAY - Amazon Pay wallet.
	 * <br>SEQR - SEQR wallet.
	 * <br>MOBILEPAY - MobilePay wallet.
	 * <br>LYF_PAY - Lyf Pay wallet.
	 * <br>YOYO_WALLET - Yoyo Wallet.
	 * <br>CHASE_PAY - Chase Pay wallet.
	 * <br>ALLIED_WALLET - Allied Wallet.
	 * <br>DWOLLA - Dwolla wallet.
	 * <br>PAYTM - Paytm wallet.
	 * <br>MOBIKWIK - MobiKwik wallet.
	 * <br>PAY_BY_BANK_APP - Pay by Bank app.
	 * <br>PAYBACK - PAYBACK wallet.
	 * <br>AFTERPAY - AfterPay wallet.
	 * <br>AFFIRM - Affirm wallet.
	 * <br>VENMO - Venmo wallet.
	 * <br>KLARNA - Klarna wallet.
	 * <br>SEZZLE - Sezzle wallet.
	 * <br>QUADPAY - QuadPay wallet.
	 * <br>LAYBUY - LayBuy wallet.
	 * <br>ZIP - Zip wallet.
	 * <br>OPENPAY - OpenPay wallet.
	 * <br>SPLITIT - SplitIt wallet.
	 * <br>SWISH - Swish wallet.
	 * <br>GOOGLE_PAY - Google Pay wallet.
	 * <br>TWINT - Twint wallet.
	 * <br>LINE - Line wallet.
	 * <br>AIRTEL - Airtel wallet.
	 * <br>AFRICAN_EWALLETS - Generic collection of African eWallets.
	 * <br>DANA - DANA wallet.
	 * <br>GCASH - GCash wallet.
	 * <br>GRAB_PAY - GrabPay wallet.
	 * <br>KAKAO_PAY - KakaoPay wallet.
	 * <br>MOMO_WALLET - MoMo wallet.
	 * <br>PAYMAYA - PayMaya wallet.
	 * <br>VIPPS - Vipps wallet.
	 * <br>RESERVE_1 - Defined for Reserve wallet.
	 * <br>RESERVE_2 - Defined for Reserve wallet.
	 * <br>RESERVE_3 - Defined for Reserve wallet.
	 * <br>RESERVE_4 - Defined for Reserve wallet.
	 * <br>RESERVE_5 - Defined for Reserve wallet.
	 * <br>RESERVE_6 - Defined for Reserve wallet.
	 * <br>RESERVE_7 - Defined for Reserve wallet.
	 * <br>RESERVE_8 - Defined for Reserve wallet.
	 * <br>RESERVE_9 - Defined for Reserve wallet.
	 */
	public enum WalletType {
		/**
		 * UNKNOWN is the default for both walletType and name. It is also the result for any
		 * string that matches no constant.
		 */
		UNKNOWN("Unknown"),
		PAYPAL("PayPal"),
		ALIPAY("AliPay"),
		WECHAT_PAY("WeChat Pay"),
		APPLE_PAY("Apple Pay"),
		SAMSUNG_PAY("Samsung Pay"),
		ANDROID_PAY("Android Pay"),
		MASTERPASS("MasterPass"),
		PAYLIB("Paylib"),
		AMAZON_PAY("Amazon Pay"),
		SEQR("SEQR"),
		MOBILEPAY("MobilePay"),
		LYF_PAY("Lyf Pay"),
		YOYO_WALLET("Yoyo Wallet"),
		CHASE_PAY("Chase Pay"),
		ALLIED_WALLET("Allied Wallet"),
		DWOLLA("Dwolla"),
		PAYTM("Paytm"),
		MOBIKWIK("MobiKwik"),
		PAY_BY_BANK_APP("Pay By Bank app"),
		PAYBACK("PayBack"),
		AFTERPAY("AfterPay"),
		AFFIRM("Affirm"),
		VENMO("Venmo"),
		KLARNA("Klarna"),
		SEZZLE("Sezzle"),
		QUADPAY("QuadPay"),
		LAYBUY("LayBuy"),
		ZIP("Zip"),
		OPENPAY("OpenPay"),
		SPLITIT("SplitIt"),
		SWISH("Swish"),
		GOOGLE_PAY("Google Pay"),
		TWINT("Twint"),
		LINE("Line"),
		AIRTEL("Airtel"),
		AFRICAN_EWALLETS("African eWallets"),
		DANA("DANA"),
		GCASH("GCash"),
		GRAB_PAY("GrabPay"),
		KAKAO_PAY("KakaoPay"),
		MOMO_WALLET("MoMo Wallet"),
		PAYMAYA("PayMaya"),
		VIPPS("Vipps"),

		// Reserved wallet slots
		RESERVE_1("Reserve 1"),
		RESERVE_2("Reserve 2"),
		RESERVE_3("Reserve 3"),
		RESERVE_4("Reserve 4"),
		RESERVE_5("Reserve 5"),
		RESERVE_6("Reserve 6"),
		RESERVE_7("Reserve 7"),
		RESERVE_8("Reserve 8"),
		RESERVE_9("Reserve 9");

		private final String walletDescription;
		WalletType(String desc) {walletDescription = desc;}
		/**
		 * Returns the description, not the constant name. The string setters match constant names,
		 * so this output does not always round-trip. For example, APPLE_PAY gives "Apple Pay",
		 * which resolves back to UNKNOWN. PAYPAL gives "PayPal", which still matches "PAYPAL"
		 * because the match ignores case.
		 */
		public String toString() {return walletDescription;}
	} 
	
	/**
	 * Card entry mode. Currently supported values:
	 * <br>UNKNOWN - card entry mode was not captured.
	 * <br>MANUAL - card number was captured by manual entry.
	 * <br>MSR - the magnetic stripe was read.
	 * <br>ICC - an ICC chip was present and read.
	 * <br>RFI - an RFI card device was present and read.
	 * <br>STORED - a stored credential was used.
	 * <br>SCAN - a card number or a ToKeN was scanned by a barcode reader or a camera.
	 */
	public enum EntryMode {UNKNOWN, MANUAL, MSR, ICC, RFI, STORED, SCAN}
	
	// Variable members
	private WalletType walletType = WalletType.UNKNOWN;	// Type of Wallet payment.
	/**
	 * String fields default to "" rather than null. The setters still accept null, and toString
	 * skips both null and "".
	 */
	private String walletAccountId = "";				// Account being used for the wallet payment. This will be a token number in most use cases.
	private EntryMode walletAccountEntryMode = EntryMode.UNKNOWN;	// Card entry mode that was used to capture the tokenized wallet info.
	private String foreignCurrencyCode = "";			// Foreign currency code for the alternate payment
	/**
	 * Amount and rate default to null, not zero. Callers must check for null before doing
	 * arithmetic, and toString omits them while null.
	 */
	private BigDecimal foreignCurrencyAmount;			// Foreign currency amount for the alternate payment
	private BigDecimal foreignCurrencyRate;				// Foreign currency rate for the alternate payment
	private String walletRequestId = "";				// Request ID to uniquely identify a alternate payment request for reference
	private String qrCode = "";							// QR value which is encoded in the QR image.
	private String walletProviderOrderId = "";			// Wallet Order ID associated with the alternate payment.
	/**
	 * Kept separately from walletType. It uses the same enum and the same string lookup, can hold
	 * a different value, and toString prints both.
	 */
	private WalletType name = WalletType.UNKNOWN;		// Alternate Wallet Type - same as WalletType
	private String walletAccountAlias = "";
	
    /** Gets the wallet Type value
     * @return The wallet type value
     * @see #setWalletType(WalletType)
     */	
	public WalletType getWalletType() {return walletType;}

    /** Sets the wallet Type value
     * @param walletType The wallet type value
     * @see #getWalletType()
     */	
	public void setWalletType(WalletType walletType) { this.walletType = walletType; }
	
    /** Sets the wallet type from a string value.  The value will be cross-referenced
     * 	to the enumerated list of valid values in WalletType.  If the string matches
     * 	(not case sensitive) then this value will be set in walletType.  If the string
     * 	does not match an enumerated type then walletType will be set to 
     * 	<code>WalletType.UNKNOWN</code>
     * @param walletType The wallet type value
     * @see #setWalletType(WalletType)
     * @see #getWalletType()
     */	
	public void setWalletType(String walletType) {
		// An unmatched or null string replaces any earlier value with UNKNOWN rather than keeping
		// it, and logs an error.
		this.walletType = getWalletNameOrType(walletType);
	}
	
    /** Gets the wallet account Id value
     * @return The wallet account Id value
     * @see #setWalletAccountId(String)
     */	
	public String getWalletAccountId() {return walletAccountId;}

    /** Sets the wallet account Id value
     * @param walletPaymentAccountId The wallet account Id value
     * @see #getWalletAccountId()
     */	
	public void setWalletAccountId(String walletPaymentAccountId) {this.walletAccountId = walletPaymentAccountId;}

    /** Gets the wallet account entry mode value
     * @return The wallet account entry mode value
     * @see #setWalletAccountEntryMode(EntryMode)
     */	
	public EntryMode getWalletAccountEntryMode() {return walletAccountEntryMode;}

    /** Sets the wallet account entry mode value
     * @param walletPaymentAccountEntryMode The wallet account entry mode value
     * @see #getWalletAccountEntryMode()
     */	
	public void setWalletAccountEntryMode(EntryMode walletPaymentAccountEntryMode) {this.walletAccountEntryMode = walletPaymentAccountEntryMode;}
	
    /** Gets the ISO Currency code for the foreign currency
     * @return ISO currency code value
     * @see #setForeignCurrencyCode(String)
     */
	public String getForeignCurrencyCode() {return foreignCurrencyCode;}
	
    /** Sets the ISO Currency code for the foreign currency
     * @param foreignCurrencyCode The ISO currency code value
     * @see #getForeignCurrencyCode()
     */
	public void setForeignCurrencyCode(String foreignCurrencyCode) {this.foreignCurrencyCode = foreignCurrencyCode;}

    /** Gets the amount in the foreign currency
     * @return Amount in foreign currency
     * @see #setForeignCurrencyAmount(BigDecimal)
     */
	public BigDecimal getForeignCurrencyAmount() {return foreignCurrencyAmount;}
	
    /** Sets the amount in the foreign currency
     * @param foreignCurrencyAmount Amount in foreign currency
     * @see #getForeignCurrencyAmount()
     */
	public void setForeignCurrencyAmount(BigDecimal foreignCurrencyAmount) {this.foreignCurrencyAmount = foreignCurrencyAmount;}
	
    /** Gets the exchange rate applied to the foreign currency
     * @return Exchange rate
     * @see #setForeignCurrencyRate(BigDecimal)
     */
	public BigDecimal getForeignCurrencyRate() {return foreignCurrencyRate;}
	
    /** Sets the exchange rate applied to the foreign currency
     * @param foreignCurrencyRate Exchange rate
     * @see #getForeignCurrencyRate()
     */
	public void setForeignCurrencyRate(BigDecimal foreignCurrencyRate) {this.foreignCurrencyRate = foreignCurrencyRate;}	
	
    /** Gets the wallet request Id value
     * @return The wallet request Id value
     * @see #setWalletRequestId(String)
     */	
	public String getWalletRequestId() {return walletRequestId;}

    /** Sets the wallet request Id value
     * @param walletRequestId The wallet request Id value
     * @see #getWalletRequestId()
     */	
	public void setWalletRequestId(String walletRequestId) {this.walletRequestId = walletRequestId;}

    /** Gets the QR Code value in the QR Image
     * @return The QR code value
     * @see #setQRCode(String)
     */	
	public String getQRCode() {return qrCode;}
	
    /** Sets the QR code value in the QR Image
     * @param qrCode The QR code value
     * @see #getQRCode()
     */	
	public void setQRCode(String qrCode) { this.qrCode = qrCode; }
	
    /** Gets the ID value for the Wallet Order associated with the alternate payment
     * @return Wallet ID value
     * @see #setWalletProviderOrderId(String)
     */	
	public String getWalletProviderOrderId() {return walletProviderOrderId;}

    /** Sets the ID value for the Wallet Order associated with the alternate payment
     * @param walletOrderId The wallet ID value
     * @see #getWalletProviderOrderId()
     */	
	public void setWalletProviderOrderId(String walletOrderId) {this.walletProviderOrderId = walletOrderId;}

    /** Gets the wallet Type value
     * @return The wallet type value
     * @see #setName(WalletType)
     */	
	public WalletType getName() {return name;}
	
    /** Resolves a wallet type from a string value.  The value will be cross-referenced
     * 	to the enumerated list of valid values in WalletType.  If the string matches
     * 	(not case sensitive) then the matching value is returned.  If the string
     * 	does not match an enumerated type then an error is logged and
     * 	<code>WalletType.UNKNOWN</code> is returned.
     * @param walletType The wallet type value
     * @return The matching wallet type
     * @see #setName(String)
     * @see #setWalletType(String)
     */	
	protected WalletType getWalletNameOrType(String walletType) {
		// Starts as UNKNOWN so every unmatched input falls through to it. The string "UNKNOWN" has
		// no branch of its own, so it also lands in the else branch and is logged.
		WalletType name = WalletType.UNKNOWN;
		// The literal is the receiver, so a null argument just fails every comparison and ends as
		// UNKNOWN. Matching uses constant names such as "WECHAT_PAY", not descriptions such as
		// "WeChat Pay", and does not trim whitespace. A new WalletType constant needs its own
		// branch here, or its name resolves to UNKNOWN.
		if ("PAYPAL".equalsIgnoreCase(walletType)) {
			name = WalletType.PAYPAL;
		} else if ("ALIPAY".equalsIgnoreCase(walletType)) {
			name = WalletType.ALIPAY;
		} else if ("WECHAT_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.WECHAT_PAY;
		} else if ("APPLE_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.APPLE_PAY;
		} else if ("SAMSUNG_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.SAMSUNG_PAY;
		} else if ("ANDROID_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.ANDROID_PAY;
		} else if ("MASTERPASS".equalsIgnoreCase(walletType)) {
			name = WalletType.MASTERPASS;
		} else if ("PAYLIB".equalsIgnoreCase(walletType)) {
			name = WalletType.PAYLIB;
		} else if ("AMAZON_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.AMAZON_PAY;
		} else if ("SEQR".equalsIgnoreCase(walletType)) {
			name = WalletType.SEQR;
		} else if ("MOBILEPAY".equalsIgnoreCase(walletType)) {
			name = WalletType.MOBILEPAY;
		} else if ("LYF_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.LYF_PAY;
		} else if ("YOYO_WALLET".equalsIgnoreCase(walletType)) {
			name = WalletType.YOYO_WALLET;
		} else if ("CHASE_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.CHASE_PAY;
		} else if ("ALLIED_WALLET".equalsIgnoreCase(walletType)) {
			name = WalletType.ALLIED_WALLET;
		} else if ("DWOLLA".equalsIgnoreCase(walletType)) {
			name = WalletType.DWOLLA;
		} else if ("PAYTM".equalsIgnoreCase(walletType)) {
			name = WalletType.PAYTM;
		} else if ("MOBIKWIK".equalsIgnoreCase(walletType)) {
			name = WalletType.MOBIKWIK;
		} else if ("PAY_BY_BANK_APP".equalsIgnoreCase(walletType)) {
			name = WalletType.PAY_BY_BANK_APP;
		} else if ("PAYBACK".equalsIgnoreCase(walletType)) {
			name = WalletType.PAYBACK;
		} else if ("AFTERPAY".equalsIgnoreCase(walletType)) {
			name = WalletType.AFTERPAY;
		} else if ("AFFIRM".equalsIgnoreCase(walletType)) {
			name = WalletType.AFFIRM;
		} else if ("VENMO".equalsIgnoreCase(walletType)) {
			name = WalletType.VENMO;
		} else if ("KLARNA".equalsIgnoreCase(walletType)) {
			name = WalletType.KLARNA;
		} else if ("SEZZLE".equalsIgnoreCase(walletType)) {
			name = WalletType.SEZZLE;
		} else if ("QUADPAY".equalsIgnoreCase(walletType)) {
			name = WalletType.QUADPAY;
		} else if ("LAYBUY".equalsIgnoreCase(walletType)) {
			name = WalletType.LAYBUY;
		} else if ("ZIP".equalsIgnoreCase(walletType)) {
			name = WalletType.ZIP;
		} else if ("OPENPAY".equalsIgnoreCase(walletType)) {
			name = WalletType.OPENPAY;
		} else if ("SPLITIT".equalsIgnoreCase(walletType)) {
			name = WalletType.SPLITIT;
		} else if ("SWISH".equalsIgnoreCase(walletType)) {
			name = WalletType.SWISH;
		} else if ("GOOGLE_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.GOOGLE_PAY;
		} else if ("TWINT".equalsIgnoreCase(walletType)) {
			name = WalletType.TWINT;
		} else if ("LINE".equalsIgnoreCase(walletType)) {
			name = WalletType.LINE;
		} else if ("AIRTEL".equalsIgnoreCase(walletType)) {
			name = WalletType.AIRTEL;
		} else if ("AFRICAN_EWALLETS".equalsIgnoreCase(walletType)) {
			name = WalletType.AFRICAN_EWALLETS;
		} else if ("DANA".equalsIgnoreCase(walletType)) {
			name = WalletType.DANA;
		} else if ("GCASH".equalsIgnoreCase(walletType)) {
			name = WalletType.GCASH;
		} else if ("GRAB_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.GRAB_PAY;
		} else if ("KAKAO_PAY".equalsIgnoreCase(walletType)) {
			name = WalletType.KAKAO_PAY;
		} else if ("MOMO_WALLET".equalsIgnoreCase(walletType)) {
			name = WalletType.MOMO_WALLET;
		} else if ("PAYMAYA".equalsIgnoreCase(walletType)) {
			name = WalletType.PAYMAYA;
		} else if ("VIPPS".equalsIgnoreCase(walletType)) {
			name = WalletType.VIPPS;

		} else if ("RESERVE_1".equalsIgnoreCase(walletType)) {
			name = WalletType.RESERVE_1;
		} else if ("RESERVE_2".equalsIgnoreCase(walletType)) {
			name = WalletType.RESERVE_2;
		} else if ("RESERVE_3".equalsIgnoreCase(walletType)) {
			name = WalletType.RESERVE_3;
		} else if ("RESERVE_4".equalsIgnoreCase(walletType)) {
			name = WalletType.RESERVE_4;
		} else if ("RESERVE_5".equalsIgnoreCase(walletType)) {
			name = WalletType.RESERVE_5;
		} else if ("RESERVE_6".equalsIgnoreCase(walletType)) {
			name = WalletType.RESERVE_6;
		} else if ("RESERVE_7".equalsIgnoreCase(walletType)) {
			name = WalletType.RESERVE_7;
		} else if ("RESERVE_8".equalsIgnoreCase(walletType)) {
			name = WalletType.RESERVE_8;
		} else if ("RESERVE_9".equalsIgnoreCase(walletType)) {
			name = WalletType.RESERVE_9;
		} else	{
			// Logs the raw input, including "null" when no value was given.
			log.error("invalid setting for WalletType or Name - " + walletType);
		}
		return name;
	}
	
    /** Sets the wallet Type value
     * @param walletType The wallet type value
     * @see #getName()
     */	
	public void setName(WalletType walletType) {name = walletType;}
	/**
     * Sets the wallet name from a string value.  The value will be cross-referenced
     * 	to the enumerated list of valid values in WalletType.  If the string matches
     * 	(not case sensitive) then this value will be set in name.  If the string
     * 	does not match an enumerated type then name will be set to 
     * 	<code>WalletType.UNKNOWN</code>
     * @param walletType The wallet type value
     * @see #setName(WalletType)
     * @see #getName()
	 */
	public void setName(String walletType) {
		name = getWalletNameOrType(walletType);
	}
	
    /** Clones the object
     * @return A new instance of a EPSWallet object which will be a shallow copy of 
     * 	the current object.
     * @throws CloneNotSupportedException 
     * @see copy
     */	
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy. Every field is a String, a BigDecimal or an enum constant, all immutable,
		// so the copy shares no state that can change under either object.
		return (EPSWallet) super.clone();
	}
	
    /** Creates a copy of the EPSWallet object using the <code>clone</code> method
     * @return A new instance of an EPSWallet object which will be a shallow copy of 
     * 	the current object or the current object if the clone operation fails.
     * @see clone
     */	
	public EPSWallet copy() {

		// Clone the object
		try {
			// The class implements Cloneable, so clone is not expected to throw here.
			return (EPSWallet) clone();

		// Catch any cloning errors to satisfy the compiler but return original object
		} catch (Exception e) { 
			// On failure the same instance is returned. A caller that then modifies the "copy"
			// also modifies the original.
			return this;
		}
	}
	
    /** Outputs the object to a string
     * @return The object's data.
     */	
	public String toString() {
		// Each printed field starts with a space, and fields left at their defaults are skipped. A
		// wallet with only walletType PAYPAL set prints " walletType: {PAYPAL}". A wallet with all
		// defaults prints "".
		String result = "";
		// Uses the constant name, not the description that WalletType.toString returns.
		if (this.walletType!=WalletType.UNKNOWN) result += " walletType: {"+walletType.name()+"}";
		if (this.name!=WalletType.UNKNOWN) result += " name: {"+this.name.name()+"}";
		// Identifier-like values go through Utils.maskString before they reach the output. The
		// currency code, amount and rate are printed as they are.
		if (!Utils.isNullOrEmpty(walletAccountId)) result += " walletAccountId: {"+Utils.maskString(walletAccountId,'#',0)+"}";
		if (this.walletAccountEntryMode!=EntryMode.UNKNOWN) result += " walletAccountEntryMode: {"+this.walletAccountEntryMode.name()+"}";
		if (!Utils.isNullOrEmpty(foreignCurrencyCode)) result += " foreignCurrencyCode: {"+foreignCurrencyCode+"}";
		if (this.foreignCurrencyAmount!=null) result += " foreignCurrencyAmount: {"+foreignCurrencyAmount+"}";
		if (this.foreignCurrencyRate!=null) result += " foreignCurrencyRate: {"+foreignCurrencyRate+"}";
		if (!Utils.isNullOrEmpty(walletRequestId)) result += " walletRequestId: {"+Utils.maskString(walletRequestId,'#',0)+"}";
		if (!Utils.isNullOrEmpty(qrCode)) result += " qrCode: {"+Utils.maskString(qrCode,'#',0)+"}";
		if (!Utils.isNullOrEmpty(walletProviderOrderId)) result += " walletProviderOrderId: {"+Utils.maskString(walletProviderOrderId,'#',0)+"}";
		if (!Utils.isNullOrEmpty(walletAccountAlias)) result += " walletAccountAlias: {"+Utils.maskString(walletAccountAlias,'#',0)+"}";
		
		return result;
	}

	
	/**
	 * Defaults to "". The setter accepts null, and toString skips the alias when it is null or
	 * empty.
	 */
	public String getWalletAccountAlias() {
		return walletAccountAlias;
	}
	
	public void setWalletAccountAlias(String alias) {
		this.walletAccountAlias = alias;
	}
}
