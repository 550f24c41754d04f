package valrorel.eft.common;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;

/**
 * Class holding definition and conversion for currencies as defined in ISO 4217
 */
public class EFTLinkCurrency {

	/**
	 * Properties name for additional codes
	 */
	protected static final String CURRENCY_PROPERTIES = "EFTLinkCurrency.properties";

	private static EPSLogger epsLogger = EPSLogger.getEPSLogger(EFTLinkCurrency.class);

	/**
	 * Map of string currency codes to currency objects
	 */
	protected static final Map<String,EFTLinkCurrency> codes = new HashMap<>();

	/**
	 * Holds the same instances as codes, keyed by numeric code, and add() always fills both maps
	 * together.
	 */
	protected static final Map<Integer,EFTLinkCurrency> IDs = new HashMap<>();

	/**
	 * String currency code (e.g. GBP)
	 */
	protected String alphaCode;

	/**
	 * Integer currency code (e.g. 826) - from ISO 4217
	 */
	protected int numericCode;

	/**
	 * Simple constructor - default values left
	 */
	public EFTLinkCurrency() {
		// nothing to do
	}

	/**
	 * Simple constructor - populates alpha and numeric codes
	 * @param alphaCode string currency code (e.g. GBP)
	 * @param numericCode integer currency code (e.g. 826) - from ISO4217
	 */
	public EFTLinkCurrency(String alphaCode, int numericCode) {
		this.alphaCode = alphaCode;
		this.numericCode = numericCode;
	}

	/**
     *  Lookup alpha code to currency code conversion.
     * 
	 * @param alphaCode the ISO 4217 three letter currency code e.g. {@code GBP}
	 * @return an EFTLinkCurrency representing the alpha code
	 * @throws IndexOutOfBoundsException if no currency code found for given alpha code
	 */
	public static synchronized EFTLinkCurrency getInstance(String alphaCode) {
		EFTLinkCurrency matchedCurrency;

		if (alphaCode == null) {
			// Rejected up front so that a null code gives NullPointerException and not the
			// IndexOutOfBoundsException used for unknown codes.
			throw new NullPointerException();
		}

		// hashtable not populated
		if (codes.isEmpty()) {
			// The tables are filled on first lookup only; emptiness of codes is the sole marker
			// that loading has happened.
			initialiseCurrencyCodes();
		}

		matchedCurrency = codes.get(alphaCode);

		if (matchedCurrency == null) {
			// Matching is exact and case-sensitive, so "gbp" is not found even though "GBP" is.
			throw new IndexOutOfBoundsException();
		}

		return matchedCurrency;
	}

	/**
	 * Lookup numeric code to currency code conversion.
     * 
	 * @param numericCode the ISO 4217 three-digit numeric currency code e.g. {@code 826}
	 * @return an EFTLinkCurrency representing the currency
	 * @throws IndexOutOfBoundsException if no currency code found for given numeric code
	 */
	public static synchronized EFTLinkCurrency getInstance(int numericCode) {
		EFTLinkCurrency matchedCurrency;

		// hashtable not populated
		if (codes.isEmpty()) {
			// Tests codes rather than IDs; both are filled by the same add() calls, so either
			// shows whether loading has run.
			initialiseCurrencyCodes();
		}

		matchedCurrency = IDs.get(new Integer(numericCode));
		
		if (matchedCurrency == null) {
			throw new IndexOutOfBoundsException();
		}

		return matchedCurrency;
	}

	/**
	 * Retrieve three letter ISO currency code.
	 * @return three character alpha code e.g. {@code EUR}
	 */
	public String getCurrencyCode() {
		return alphaCode;
	}

	/**
	 * Retrieve three (or less) digit ISO numeric currency code.
	 * @return three (or less) digit numeric currency code e.g. {@code 978}
	 */
	public int getNumericCode() {
		// Leading zeros are lost in the int, so ALL comes back as 8 rather than 008.
		return numericCode;
	}

	/**
	 * Return a string representation of currency code in alpha/numeric format.
	 * @return alpha and numeric representation of currency e.g. {@code EUR/978}
	 */
	@Override
	public String toString() {
		// No zero padding is applied: "EUR/978" but "ALL/8".
		return alphaCode + "/" + Integer.toString(numericCode);
	}

	/**
	 * Initialise the hashtables for global and domestic currencies.
	 */
	protected static void initialiseCurrencyCodes() {
		// Built-in table. A later add() with the same alpha or numeric code replaces the earlier
		// entry, so the properties file below can override any built-in.
		add("AED", 784);
		add("AFN", 971);
		add("ALL", 8);
		add("AMD", 51);
		add("ANG", 532);
		add("AOA", 973);
		add("ARS", 32);
		add("AUD", 36);
		add("AWG", 533);
		add("AZM", 31);
		add("BAM", 977);
		add("BBD", 52);
		add("BDT", 50);
		add("BGN", 975);
		add("BHD", 48);
		add("BIF", 108);
		add("BMD", 60);
		add("BND", 96);
		add("BOB", 68);
		add("BOV", 984);
		add("BRL", 986);
		add("BSD", 44);
		add("BTN", 64);
		add("BWP", 72);
		add("BYR", 974);
		add("BZD", 84);
		add("CAD", 124);
		add("CDF", 976);
		add("CHE", 947);
		add("CHF", 756);	
		add("CHW", 948);
		add("CLF", 990);
		add("CLP", 152);
		add("CNY", 156);
		add("COP", 170);
		add("COU", 970);
		add("CRC", 188);
		add("CSD", 891);
		add("CUP", 192);	
		add("CVE", 132);
		add("CYP", 196);
		add("CZK", 203);
		add("DEM", 280);
		add("DJF", 262);
		add("DKK", 208);
		add("DOP", 214);
		add("DZD", 12);
		add("EEK", 233);
		add("EGP", 818);
		add("ERN", 232);
		add("ESP", 724);
		add("ETB", 230);
		add("EUR", 978);
		add("FJD", 242);
		add("FKP", 238);
		add("FRF", 250);
		add("GBP", 826);
		add("GEL", 981);
		add("GHC", 288);
		add("GIP", 292);
		add("GMD", 270);
		add("GNF", 324);
		add("GTQ", 320);
		add("GWP", 624);
		add("GYD", 328);
		add("HKD", 344);
		add("HNL", 340);
		add("HRK", 191);
		add("HTG", 332);
		add("HUF", 348);
		add("IDR", 360);
		add("ILS", 376);
		add("INR", 356);
		add("IQD", 368);
		add("IRR", 364);
		add("ISK", 352);
		add("JMD", 388);
		add("JOD", 400);
		add("JPY", 392);
		add("KES", 404);
		add("KGS", 417);
		add("KHR", 116);
		add("KMF", 174);
		add("KPW", 408);
		add("KRW", 410);
		add("KWD", 414);
		add("KYD", 136);
		add("KZT", 398);
		add("LAK", 418);
		add("LBP", 422);
		add("LKR", 144);
		add("LRD", 430);
		add("LSL", 426);
		add("LTL", 440);
		add("LVL", 428);
		add("LYD", 434);
		add("MAD", 504);
		add("MDL", 498);
		add("MGA", 969);
		add("MKD", 807);
		add("MMK", 104);
		add("MNT", 496);
		add("MOP", 446);
		add("MRO", 478);
		add("MTL", 470);
		add("MUR", 480);
		add("MVR", 462);
		add("MWK", 454);
		add("MXN", 484);
		add("MXV", 979);
		add("MYR", 458);
		add("MZN", 943);
		add("NAD", 516);
		add("NGN", 566);
		add("NIO", 558);
		add("NOK", 578);
		add("NPR", 524);
		add("NZD", 554);
		add("OMR", 512);
		add("PAB", 590);
		add("PEN", 604);
		add("PGK", 598);
		add("PHP", 608);
		add("PKR", 586);
		add("PLN", 985);
		add("PYG", 600);
		add("QAR", 634);
		add("ROL", 642);
		add("RON", 946);
		add("RUB", 643);
		add("RWF", 646);
		add("SAR", 682);
		add("SBD", 90);
		add("SCR", 690);
		add("SDD", 736);
		add("SEK", 752);
		add("SGD", 702);
		add("SHP", 654);
		add("SIT", 705);
		add("SKK", 703);
		add("SLL", 694);
		add("SOS", 706);
		add("SRD", 968);
		add("STD", 678);
		add("SVC", 222);
		add("SYP", 760);
		add("SZL", 748);
		add("THB", 764);
		add("TJS", 972);
		add("TMM", 795);
		add("TND", 788);
		add("TOP", 776);
		add("TRY", 949);
		add("TTD", 780);
		add("TWD", 901);
		add("TZS", 834);
		add("UAH", 980);
		add("UGX", 800);
		add("USD", 840);
		add("USN", 997);
		add("USS", 998);
		add("UYU", 858);
		add("UZS", 860);
		add("VEB", 862);
		add("VND", 704);	
		add("VUV", 548);
		add("WST", 882);
		add("XAF", 950);
		add("XAG", 961);
		add("XAU", 959);
		add("XBA", 955);
		add("XBB", 956);
		add("XBC", 957);
		add("XBD", 958);
		add("XCD", 951);
		add("XDR", 960);
		add("XOF", 952);
		add("XPD", 964);
		add("XPF", 953);
		add("XPT", 962);
		add("XTS", 963);
		add("XXX", 999);
		add("YER", 886);
		add("ZAR", 710);
		add("ZMK", 894);
		add("ZWD", 716);
		// check for locally the customised currency add-ons file
		if (new File(EFTLink.PRIMARY_ROOT, CURRENCY_PROPERTIES).exists()) {
			String alphaCode;
			int numericCode;

			// Each property name is taken as an alpha code and its value as the numeric code, e.g.
			// GBP=826.
			EPSFileProperties currencyProperties = new EPSFileProperties(CURRENCY_PROPERTIES);
			Enumeration<?> e = currencyProperties.propertyNames();

			// note the inability to add non-numeric codes are inherent in the type of property file
			while (e.hasMoreElements()) {
				alphaCode = (String) e.nextElement();
				try {
					// A missing or non-numeric value throws and is logged below. Only that entry
					// is skipped and the rest still load.
					numericCode = Integer.parseInt(currencyProperties.getProperty(alphaCode));
					add(alphaCode, numericCode);
				}
				catch (Exception ex) {
					epsLogger.error("Failed to add currency " + (alphaCode != null ? alphaCode : "(null)"), ex);
				}
			}
		}
	}

	private static void add(final String alphaCode, final int numericCode) {
		EFTLinkCurrency currency = new EFTLinkCurrency(alphaCode, numericCode);
		codes.put(alphaCode, currency);
		// If two alpha codes share a numeric code, both stay in codes but numeric lookup returns
		// whichever was added last.
		IDs.put(new Integer(numericCode), currency);
	}
}
