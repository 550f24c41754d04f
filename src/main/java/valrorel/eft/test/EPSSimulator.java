/*
 * Simulates a payment service behind the EPSCore_1_4 interface. authorise routes each EPSRequest
 * action to a canned branch that drives the host's display, menu, card and print requests and
 * returns a filled-in EPSResult; payment handles the card, voucher, wallet and cheque paths.
 * deviceAccess answers requests going the other way, from the POS to the terminal, using answers
 * that init loads from EPSProperties. All host I/O goes through the host that init stores, so init
 * must run before any other call. A volatile abortReceived flag, raised by abort, makes the
 * display, input, print and pause helpers return early, and most entry points clear it when they
 * start. The static stan counter and preauthList are shared by every instance, which lets a
 * preauthorisation be matched by a later financial advice.
 */
package valrorel.eft.test;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.DataRequest;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCheque;
import valrorel.eft.interfaces.EPSCore;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSKeyStoreManager;
import valrorel.eft.interfaces.EPSOperation;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSSecureFile;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.EPSVoucher;
import valrorel.eft.interfaces.EPSWallet;
import valrorel.eft.interfaces.PinpadInput;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;

/** Simulator implementation of the OPI EPS API. */

public class EPSSimulator implements EPSCore_1_4
{
	/**
	 * The version parts feed getId, and BUILD is added only to the version line that init logs.
	 */
	private static final int		MAJOR_VERSION = 1;
	private static final int		MINOR_VERSION = 1;
	private static final int		BUILD = 0;

	/**
	 * Static acquirer reference counter, shared by all simulator instances. Each branch that
	 * issues a reference pre-increments it, so the first reference is 1.
	 */
	private static int				stan = 0;
	/**
	 * Successful preauthorisation results waiting for a FINANCIAL_ADVICE with the same acquirer
	 * reference. An entry is removed only when an advice matches it.
	 */
	private static ArrayList <EPSResult>	preauthList = new ArrayList <EPSResult> ();

	/**
	 * Maps a currency code to a rate. The static block fills it, and getExchangeRate falls back to
	 * one for any code that is not present.
	 */
	private static final Map <String, BigDecimal>	exchangeRateTable = new HashMap <String, BigDecimal> ();

	private EPSLogger				log = EPSLogger.getEPSLogger (EPSSimulator.class);

	/**
	 * Set by init. Every display, input, print and device helper calls through it, so calling them
	 * before init throws NullPointerException.
	 */
	private EPSHost					host;
	EPSProperties					configProperties;

	/**
	 * Formats voucher amounts to two decimals, so 7.5 prints as "7.50". DecimalFormat is not
	 * thread-safe, and all three methods that use this field are synchronized on this instance.
	 */
	private DecimalFormat			valueFormat = new DecimalFormat ("0.00");

	/**
	 * authorise compares each request's currency against this value; a different currency turns on
	 * the DCC tender. The DCC tender is also stamped with this currency.
	 */
	private String					defaultCurrency = "GBP";
	/**
	 * Set only when a request's currency differs from the default and never cleared afterwards.
	 * Later loyalty results therefore keep reporting the last such currency.
	 */
	private String 					requestCurrency;		//Foreign currency to be used for DCC offers
	/**
	 * Volatile because abort may be called on another thread while an authorisation is sleeping in
	 * pause. authorise, logon, logoff, maintenance and posTransactionInProgress clear it when they
	 * start, and deviceAccess clears it when it finishes.
	 */
	private volatile boolean		abortReceived;

	/**
	 * This field and the settings below are loaded in init; the values written here apply only
	 * until init has run.
	 */
	private int						maintenanceMenuTimeout = 0;
	private boolean					paymentDisplayTest = false;
	/**
	 * When nonzero, payment skips the authorisation menu and uses this value as the chosen 1-based
	 * option.
	 */
	private int						fixedPaymentSelection = 0;
	private boolean					manualCardEntry = false;
	private boolean					fixedCardName = false;
	private boolean					simulateWalletPaymentFromPED=false;
	private boolean					cardCircuitTestEnabled = true;
	/**
	 * Holds the last BILLING result built for qualifier 0 or 1, so that a qualifier 2 request
	 * returns the same object.
	 */
	private EPSResult				paypointResult = null;
	private boolean			 		embeddedPrinting = false;
	private boolean					loyaltyAwardInputMenu = false;
	private boolean					reversalAllowed = true;
	/**
	 * Per-instance counter that supplies the first acquirer reference in payment. It is separate
	 * from the static stan.
	 */
	private int						transactionNumber = 0;
	private EPSKeyStoreManager		keyStoreManager;
	/**
	 * Canned replies that deviceAccess returns for yes/no and pinpad input requests, one field per
	 * input kind.
	 */
	private String 					customerQuestionAnswer;
	private String 					getPhoneNumberAnswer;
	private String 					getNumericAnswer;
	private String 					getAlphaNumericAnswer;
	private String 					getEmailAddressAnswer;
	private String 					survey5Answer;
	private String 					survey10Answer;
	private String 					getDonationAnswer;
	private String 					customerButtonsAnswer;
	private String 					getDateAnswer;

/**
 * Payment divides the amount by the rate for the request's currency to get the DCC value. For
 * example, 10.00 with a rate of 1.31 gives 7.63 after rounding.
 */
static
{
	// Default exchange rates.
	exchangeRateTable.put ("USD", new BigDecimal ("1.31"));
	exchangeRateTable.put ("CAD", new BigDecimal ("1.66"));
	exchangeRateTable.put ("EUR", new BigDecimal ("1.14"));
	exchangeRateTable.put ("AUD", new BigDecimal ("1.68"));
}

	/**
	 * Only raises the flag. Work already in progress sees it at its next display, input, print or
	 * pause check rather than being interrupted.
	 */
	public void abort ()
	{
		abortReceived = true;
	}


	/**
	 * Checks for a reversal first, then dispatches on the action, and each branch builds its own
	 * result. An abort noticed at the very end adds E_ABORTED to whatever result is returned.
	 */
	public EPSResult authorise (EPSRequest request)
	{
		log.info ("authorising: " + request);
		// Clears an abort left over from an earlier operation. A stale flag would make every
		// display and pause below return at once.
		abortReceived = false;
		boolean sendDCCTender = false;
		// Starts unsuccessful, so any branch that never sets success returns a failure, for
		// example a billing request with an unknown qualifier.
		EPSResult result = new EPSResult (false);

		// A null request currency also counts as different, which gives sendDCCTender true with
		// requestCurrency null; getExchangeRate then returns one for it.
		if (!defaultCurrency.equals(request.getCurrency()))
		{
			sendDCCTender = true;
			requestCurrency = request.getCurrency();
			log.info ("using <" + requestCurrency + "> as default currency");
		}

		// First check if simulated reversals are allowed
		if (request.isReversal())
		{
			// The ReversalAllowed setting alone decides the outcome; no original transaction is
			// looked up.
			if (reversalAllowed)
			{
				display ("reversing authorisation");
				pause (4);
				result.setSuccessful (true);
				display ("reversal successful", true);
			}
			else
			{
				display ("reversals not allowed");
				pause (2);
				result.setSuccessful (false);
			}
		}		
		else
		{
			if (request.getAction () == EPSRequest.LOYALTY_AWARD ||
				request.getAction () == EPSRequest.LOYALTY_REDEMPTION ||
				request.getAction () == EPSRequest.LOYALTY_BALANCE_QUERY)   
			{
				// Of the menu answers, only option 2 is acted on: it sends a keyboard prompt whose
				// response is not read. Every other choice, including 0 for a timeout, goes
				// straight on to card processing.
				if (loyaltyAwardInputMenu)            //Display a loyalty Input/Menu before processing loyalty
				{			
					int selection = getOperatorSelection ("Choose loyalty acquisation method:",
							new String[] {"1. Read card", "2. Scan card", "3. IOU", "Cancel"}, 60);
					if (selection == 2)
					{
						DeviceRequest loyaltyRequest = new DeviceRequest (DeviceRequest.DISPLAY_KEYBOARD);
						loyaltyRequest.setText("Enter/Swipe/Scan loyalty");
						loyaltyRequest.setMultiInput (true);
						host.deviceAccess (loyaltyRequest);

					}

				}
				display ("processing loyalty");

				// A request without a card gets one from readCard, with a fixed fallback id, and
				// that card is also returned as the loyalty card.
				if (request.getCard() == null)
				{
					request.setCard (readCard ("9876543210"));
					result.setLoyaltyCard (request.getCard());
				}

				pause (2);

				result.setSuccessful (true);

				if (request.getAction () == EPSRequest.LOYALTY_AWARD)
				{
					// Get info about most recent card transaction in this session.
					EPSOperation[] history = host.getTransactionHistory ();
		
					// Walks the session history newest first to the latest successful card PAYMENT
					// and only logs its PAN. The award amount does not depend on it.
					for (int i = history.length -1; i >=0; i--)
					{
						if (history[i].getRequest ().getAction () == EPSRequest.PAYMENT &&
							history[i].getResult ().isSuccessful () &&
							history[i].getResult ().getCard () != null)
						{
							try
							{
								log.debug ("most recent card payment was PAN <" + history[i].getResult ().getCard ().getPan () + ">");
							}
							catch (Exception ex)
							{
								log.error (ex);
							}
							break;
						}
					}
			
					// Awards ten points per currency unit, rounded down. For example, 12.34
					// becomes 123.4 and then 123 points.
					result.setLoyaltyAmount (request.getValue ().movePointRight (1).setScale (0, BigDecimal.ROUND_DOWN));
		
					// Unless the qualifier is 1, a coin flip adds a 5.00 auto-redemption, and a
					// second coin flip sets its type to 3 or 1.
					if (request.getActionQualifier () != 1)
					{
						if (new SecureRandom ().nextFloat () > 0.5)
						{
							result.setLoyaltyAutoRedemptionValue (new BigDecimal (5.00));
							result.setLoyaltyAutoRedemptionType (new SecureRandom ().nextFloat () > 0.5? 3: 1);
						}
					}
					
					// With embedded printing, the points line goes back in the result text for the
					// POS to print; otherwise it is printed now through the host.
					if (embeddedPrinting)
					{
						result.setText ("" + result.getLoyaltyAmount () + " points allocated");
					}
					else
					{
						print ("" + result.getLoyaltyAmount () + " points allocated");
					}
				}
				else if (request.getAction () == EPSRequest.LOYALTY_BALANCE_QUERY)
				{
					// About four times in five a balance is returned: 100 to 300 points, with the
					// tender set to the points divided by a hundred. For example, 250 points give
					// a tender of 2.50.
					if (new SecureRandom ().nextFloat () > 0.2)
					{
						result.setLoyaltyAmount (new BigDecimal (100 + Math.round (new SecureRandom ().nextFloat () * 200)));
						result.setTender (result.getLoyaltyAmount ().movePointLeft (2));
						result.setCurrency (requestCurrency != null ? requestCurrency : defaultCurrency);
		
						// Half of those balances also offer an auto-redemption of the request
						// value capped at 5.00. A value of 3.20 stays 3.20, while 8.00 becomes
						// 5.00.
						if (new SecureRandom ().nextFloat () > 0.5)
						{
							if (request.getValue ().compareTo (new BigDecimal (5.00)) > 0)
							{
								result.setLoyaltyAutoRedemptionValue (new BigDecimal (5.00));
							}
							else
							{
								result.setLoyaltyAutoRedemptionValue (request.getValue ());
							}
							result.setLoyaltyAutoRedemptionType (2);
						}
					}
					else
					{
						// The remaining fifth are still successful but report a zero tender.
						result.setTender (new BigDecimal (0));
					}
				}
				else if (request.getAction () == EPSRequest.LOYALTY_REDEMPTION)
				{
					// Redemption spends the whole request value, at a hundred points per unit, so
					// 1.50 uses 150 points.
					result.setTender (request.getValue ());
					result.setCurrency (requestCurrency != null ? requestCurrency : defaultCurrency);
					result.setLoyaltyAmount (request.getValue ().movePointRight (2));
					print ("points redemption voucher - " + result.getLoyaltyAmount () + " points");
				}

				// The flag may have been raised during the pauses above. The cancelled text goes
				// straight to host.display because the local display helper skips all output while
				// aborted.
				if (abortReceived)
				{
					host.display ("TXT_CANCELLED", true);
				}
			}
			else if (request.getAction () == EPSRequest.PROMOTION_AWARD)
			{
				result.setSuccessful (true);

				// Five or more products of any kind earn the voucher; fewer products only show a
				// message with a one-second timeout.
				if (request.getProducts ().size () >= 5)
				{
					host.display ("Woo-hoo - multibuy - \u00ef\u00bf\u00bd5.00 off your next purchase", true);
					host.print ("Promotional Voucher\n\n\u00ef\u00bf\u00bd5.00 off your next purchase");
				}
				else
				{
					host.display ("No qualifying items for promotion voucher", false, 1);
				}
			}
			else if (request.getAction () == EPSRequest.CARD_SWIPE)
			{
				// allocateCard may prompt for a card or offer configured card ids; the default id
				// given here is used only when no ids are configured and manual entry is off.
				result.setCard (allocateCard ("1234567890123456"));
				result.getCard ().setTransactionReference ("xyz");
				pause (2);
				result.setSuccessful (true);
			}
			else if (request.getAction () == EPSRequest.LOYALTY_SWIPE)
			{
				result.setCard (allocateCard ("9876543210987654"));
				result.getCard ().setTransactionReference ("xyz");
				pause (2);
				result.setSuccessful (true);
			}
			else if (request.getAction () == EPSRequest.TICKET_REPRINT)
			{
				// Success is whatever the host reports for reprinting the last receipt with a copy
				// banner added in front.
				result.setSuccessful (host.reprintLastEftReceipt ("            **** COPY ****\n", null));
			}
			else if (request.getAction () == EPSRequest.STAGED_TOP_UP)
			{
				display ("applying top up");
				pause (2);
				result.setSuccessful (true);
			}
			else if (request.getAction () == EPSRequest.SVC_ADD ||
					request.getAction () == EPSRequest.SVC_DEDUCT ||
					request.getAction () == EPSRequest.BALANCE ||
					request.getAction () == EPSRequest.CARD_ACTIVATE ||
					request.getAction () == EPSRequest.CARD_STOP)
			{
				// Stored-value, balance, activate and stop requests all get the same fixed card,
				// provider and loyalty ids, and a 12.34 balance that is also used as the base
				// tender, whatever the request contains.
				EPSCard card = new EPSCard ();
				card.setPan ("1234567890");
				card.setExpiryMMYY ("1212");
				card.setCardBin ("1234");
				card.setCardCountryCode ("GBR");
				card.setCardLast4 ("7890");
				result.setCard (card);
				result.setGiftCardProviderId ("GIVEX");
				result.setLoyaltyId ("CE_LOYALTY_123");
				result.setLoyaltyBrand ("CE_LOYALTY");
				result.setBalance (new BigDecimal ("12.34"));
				result.setBaseTender(result.getBalance());
				result.setSuccessful (true);
			}
			else if (request.getAction () == EPSRequest.OPEN_TOP_UP_REFUND)
			{
				display ("refund accepted");
				pause (2);
				result.setSuccessful (true);
			}
			else if (request.getAction () == EPSRequest.BILLING)
			{
				// Qualifiers 0 and 1 build a one-product bill with a value of 10 and remember it.
				// Qualifier 2 returns the remembered result, which is null if no bill has been
				// built yet in this instance.
				if (request.getActionQualifier () == 0 || request.getActionQualifier () == 1)
				{
					EPSProduct product = new EPSProduct ("0", new BigDecimal (1), new BigDecimal (10));
					product.setId ("1234");
					product.setDescription("Utility Bill");
					result.setProducts (new ArrayList <EPSProduct> ());
					result.addProduct (product);
					result.setTender (product.getValue ());
					result.setAuthorisationCode ("123");
					result.setSuccessful (true);
					paypointResult = result;
				}
				else if (request.getActionQualifier () == 2 )
					result = paypointResult;
			}
			else if (request.getAction () == EPSRequest.PREVALIDATION)

			{
				// Without a card, a fixed PAN is allocated; otherwise the request's own card is
				// echoed back.
				if (request.getCard () == null)
				{
					display ("validating - allocating card number 1234567890123456");
					result.setCard (new EPSCard ());
					result.getCard ().setPan ("1234567890123456");
				}
				else
				{
					display ("validating");
					result.setCard (request.getCard ());
				}

				pause (4);

				// Approval is a coin flip, so repeated runs show both outcomes.
				if (new SecureRandom ().nextFloat () > 0.5)
				{
					display ("card authorised");
					result.setSuccessful (true);
				}
				else
				{
					display ("card declined", true);
					result.setSuccessful (false);
				}

				pause (2);
			}
			else if (request.getAction () == EPSRequest.PREAUTHORISATION)
			{	
				display ("preauthorising card");
				pause (2);
				if (request.getCard() != null)
					result.setCard (request.getCard());
				else
					result.setCard (new EPSCard ("1234567890123456"));
				// The reference comes from the static stan, so a later FINANCIAL_ADVICE handled by
				// any instance can match it.
				result.setAcquirerTransactionReference (++stan);
				result.setAcquirerTimestamp (new Date());
				result.setAuthorisationCode ("1234");
				result.setProducts (request.getProducts ());
				// Each product is accepted or rejected by its own coin flip. A single accepted
				// product makes the whole preauthorisation successful with a fixed tender of 50;
				// if every product is rejected, the result stays unsuccessful.
				if (result.getProducts ().size () > 0) // Assume product code based restriction.
				{
					for (int i = 0; i < result.getProducts ().size (); i++)
					{
						EPSProduct product = result.getProducts ().get (i); 
						if (new SecureRandom ().nextFloat () > 0.5)
						{
							display ("product code " + product.getEftCodeString () + " accepted");
							pause (1);
							product.setAccepted (true);
							result.setSuccessful (true);
							result.setTender (new BigDecimal (50));
						}
						else
						{
							display ("product code " + product.getEftCodeString () + " rejected");
							pause (1);
							product.setAccepted (false);
						}
					}
				}
				else
				{
					display ("preauthorisation accepeted - no product restrictions"); // No product restiction using this test input.
					pause (2);
					result.setSuccessful (true);
					// Without products, the tender is the request value when it is positive and 50
					// otherwise, so a value of 0.00 gives 50.
					if (request.getValue().signum() > 0)
						result.setTender (request.getValue());
					else
						result.setTender (new BigDecimal (50));
				}

				// Only successful preauthorisations are queued for matching by a later advice.
				if (result.isSuccessful ())
				{
					preauthList.add (result);
				}
				else
				{
					display ("transaction declined", true);
				}
			}
			else if (request.getAction () == EPSRequest.FINANCIAL_ADVICE)
			{
				// Simulate accept/reject based on matching transaction reference.
				boolean found = false;
				EPSResult preauth = null;

				// The search ends at the first match. The match is removed at its own index and
				// found stops the loop immediately, so no later element is skipped.
				for (int i = 0; i < preauthList.size () && ! found; i++)
				{
					preauth = preauthList.get (i);

					// Matches with equals against the original transaction's reference, so the
					// advice must carry an original transaction.
					if (preauth.getAcquirerTransactionReference ().equals (request.getOriginalTransaction ().getAcquirerTransactionReference ()))
					{
						found = true;
						preauthList.remove (i);
					}
				}

				if (found)
				{
					log.info ("matching authorisation found");
					if (preauth != null)
					{
						// The card comes from the preauthorisation, but the tender is the advice's
						// own value rather than the preauthorised amount.
						result.setCard (preauth.getCard ());
					}
					result.setSuccessful (true);
					result.setAuthorisationCode ("4321");
					result.setAcquirerTransactionReference (++stan);
					result.setTender (request.getValue ());
					printEftVoucher (result);
				}
				else
				{
					display ("No matching transaction");
					log.info ("payment delined - no matching authorisation found");
					result.setSuccessful (false);
				}
			}
			else if (request.getAction () == EPSRequest.DISCOUNT)
			{
				// Tries a per-litre fuel coupon first, then a basket coupon split across the
				// products. When neither applies, it returns a successful result with a zero
				// tender.
				result.setProducts (request.getProducts ());
				String voucherCode = null;

				if (request.getVoucher () != null)
				{
					voucherCode = request.getVoucher ().getCode ();
				}

				EPSVoucher voucher = null;

				for (int i = 0; i < result.getProducts ().size (); i++)
				{
					EPSProduct product = result.getProducts ().get(i); 

					// Only the first fuel product gets the coupon; later fuel products and every
					// non-fuel product are marked not accepted.
					if (product.isFuel () && voucher == null)	// Only apply one voucher to multiple products.
					{
						log.info ("applying 5p/litre discount");
						voucher = new EPSVoucher (1, voucherCode, "Coupon - 5p/Litre off");  
						// Lowers the unit price by 0.05 at the price's own scale and recomputes
						// the value at the monetary precision. For example, 20 litres at 1.459
						// become 1.409 and a value of 28.18; if the old value was 29.18, the
						// coupon is worth 1.00.
						product.setUnitPrice (product.getUnitPrice ().subtract (new BigDecimal (0.05)).setScale (product.getUnitPrice ().scale (), BigDecimal.ROUND_HALF_UP));
						BigDecimal oldValue = product.getValue ();
						BigDecimal newValue = product.getQuantity ().multiply (product.getUnitPrice ()).setScale (EFTLink.getMonetaryDP (), BigDecimal.ROUND_HALF_UP);
						product.setOriginalValue (product.getValue ());
						product.setValue (newValue);
						product.setAccepted (true);
						voucher.setValue (oldValue.subtract (newValue));
					}
					else
					{
						product.setAccepted (false);
					}
				}

				if (voucher == null)
				{
					// Any line with a negative quantity blocks the basket coupon, because a
					// combined sale and refund cannot share one.
					boolean returnItemCheck = true;

					for (int i = 0; i < result.getProducts ().size (); i++)
					{
						EPSProduct product = result.getProducts ().get(i); 

						if (product.getQuantity ().signum () < 0)
						{
							display ("Cannot apply discount with combined sale/refund");
							returnItemCheck = false;
							break;
						}
					}

					if (returnItemCheck)
					{
						BigDecimal factor = new BigDecimal (1);

						// Above 5.00 the coupon is 10% of the request value. Above 1.00 it is a
						// flat 1.00 with a factor of one divided by the value. At 1.00 or less no
						// coupon is made.
						if (request.getValue ().compareTo (BigDecimal.valueOf (5)) > 0)
						{
							log.info ("applying 10% discount");
							factor = new BigDecimal (0.10);
							voucher = new EPSVoucher (1, voucherCode, "Coupon - 10% off");
							voucher.setValue (request.getValue ().multiply (factor).setScale (2, BigDecimal.ROUND_HALF_UP));
						}
						else if (request.getValue ().compareTo (BigDecimal.valueOf (1)) > 0)
						{
							log.info ("applying \u00ef\u00bf\u00bd1.00 discount");
							// For example, a total of 4.00 gives a factor of 0.25, which spreads
							// the flat 1.00 across the items.
							factor = new BigDecimal (1).divide (request.getValue (), 2, BigDecimal.ROUND_HALF_UP);
							voucher = new EPSVoucher (1, voucherCode, "Coupon - 1.00 off");
							voucher.setValue (new BigDecimal (1.00));
						}

						if (voucher != null)
						{
							// Split discount between products.
							
							// Apply discount to all but the last item.

							BigDecimal discountSoFar = new BigDecimal (0);

							// Every item except the last loses its value times the factor, rounded
							// at the item's scale, and its unit price is recomputed from the
							// reduced value.
							for (int i = 0; i < result.getProducts ().size () - 1; i++)
							{
								EPSProduct product = result.getProducts ().get(i); 
								
								BigDecimal discount = product.getValue ().multiply (factor).setScale (product.getValue ().scale (), BigDecimal.ROUND_HALF_UP);
								discountSoFar = discountSoFar.add (discount);
								product.setOriginalValue (product.getValue ());
								product.setValue (product.getValue ().subtract (discount));
								product.setUnitPrice (product.getValue ().divide (product.getQuantity (), product.getValue ().scale (), BigDecimal.ROUND_HALF_UP));
								product.setAccepted (true);
							}

							// Apply remaining discount to the last item, so that the combined discount matches the voucher value.

							EPSProduct product = result.getProducts ().get(result.getProducts ().size () - 1); 

							// The last item takes whatever is left, so rounding cannot make the
							// split differ from the coupon. Items of 6.00 and 4.00 with a 10.00
							// total give a 1.00 coupon: 0.60 off the first item and 0.40 off the
							// last.
							BigDecimal discount = voucher.getValue ().subtract (discountSoFar);
							product.setOriginalValue (product.getValue ());
							product.setValue (product.getValue ().subtract (discount));
							product.setUnitPrice (product.getValue ().divide (product.getQuantity (), product.getValue ().scale (), BigDecimal.ROUND_HALF_UP));
							product.setAccepted (true);
						}
					}
				}

				// With a coupon, the tender equals its value and the acquirer and authorisation
				// code are fixed; without one, the result is still successful, with a zero tender.
				if (voucher != null)
				{
					result.setVoucher (voucher);
					result.setTender (voucher.getValue ());
					result.setAcquirer ("EftLink");
					result.setAcquirerTimestamp (new Date());
					result.setAuthorisationCode ("COUPON");
					result.setSuccessful (true);
					display (voucher.getDescription () + " " + result.getTender());
				}
				else
				{
					result.setTender (BigDecimal.valueOf (0));
					result.setSuccessful (true);
					display ("No discount available");
				}

				pause (2);
			}
			else if (request.getAction () == EPSRequest.OPEN_TOP_UP)
			{
				try
				{
					// Both menus are 1-based, and a selection of 0 (timeout, cancel or abort) at
					// either step leaves the result unsuccessful. The chosen plan name goes into
					// the product description.
					String[] options = {"Freedom Pack", "Text Electronic Pack", "Pay As You Go"};
					int selection = getOperatorSelection ("Vodafone\nPlease select a plan", options, 60);
					EPSProduct product = null;

					if (selection > 0)
					{
						product = new EPSProduct ("0", new BigDecimal (1), new BigDecimal (0), new BigDecimal (0), null, "Vodafone " + options[selection - 1]);
						options = new String [] {"5.00", "10.00", "15.00", "20.00", "25.00", "30.00", "40.00", "50.00"};
						selection = getOperatorSelection ("Vodafone Pay as you go\nPlease select an amount", options, 60);
					}

					if (selection > 0)
					{
						// For example, option 4 in the amount menu gives 20.00 as both value and
						// unit price, with a tender of -20.00.
						product.setValue (new BigDecimal (options[selection - 1]));
						product.setUnitPrice (product.getValue ());
						result.addProduct (product);
						result.setTender (product.getValue().negate());
						result.setCurrency ("GBP");
						printTopUpVoucher (product.getDescription(), product.getValue ());
						
						if (request.getCard () != null)
							result.setCard (request.getCard ());
						
						result.setMerchantID ("EPAY123");
						result.setSuccessful (true);
					}
				}
				catch (Exception ex) {};
			}
			else
			{
				if (request.getAction () == EPSRequest.PAYMENT ||
						request.getAction () == EPSRequest.PAYMENT_WITH_LOYALTY ||
						request.getAction () == EPSRequest.REFUND)
				{
					// A zero value succeeds at once with a fresh result, skipping card handling
					// and receipts.
					if (request.getValue ().signum () == 0)
					{
						result = new EPSResult(true);
					}
					else
					{
						result = payment (request, sendDCCTender);
					}

					// Sent straight to the host because the local display helper stays silent
					// while aborted.
					if (abortReceived)
					{	
						host.display ("TXT_CANCELLED", true);
					}
				}
				else
				{
					log.info ("unsupported authorisation request type " + request.getAction ());
					display ("TXT_INTERNAL_ERROR", true);
				}
			}		
		}
		// This final check covers every branch, so the error code is set even when the branch
		// itself reported success.
		if (abortReceived)
		{
			result.setErrorCode (EPSResult.E_ABORTED);
		}

		log.info ("authorisation result: " + result);
		return result;
	}


	/**
	 * Handles requests travelling from the POS to the terminal. If an abort is seen at the end,
	 * the response is marked cancelled and unsuccessful, and the flag is cleared.
	 */
	public DeviceResponse deviceAccess (DeviceRequest request)
	{
		DeviceResponse response = new DeviceResponse (false);

		if (request.getAction () == DeviceRequest.PRINT)
		{
			// Receipt text goes to standard output, not to the host printer.
			System.out.print ("Terminal Receipt");
			System.out.print (request.getTextAsString());
			response.setSuccessful (true);
		}
		else if (request.getAction () == DeviceRequest.READ_CARD)
		{
			// ----------------------------------------------------------------------------------------
			// Here is an example of a list of cards from which the user can select a card option.
			// Up to 10 SimulatorCardID<n> properties are available for card names or PANs.
			//
			//SimulatorCardID1=Green
			//SimulatorCardID2=Orange
			//SimulatorCardID3=Purple
			// ----------------------------------------------------------------------------------------

			response.setCard (allocateCard ("4539791000002515"));
			// The card comes from allocateCard as usual, then gets a fixed application id and is
			// marked as held.
			response.getCard ().setApplicationID ("A000001010");
			response.getCard ().setHeld (true);
			response.setSuccessful (true);
		}
		else if (request.getAction () == DeviceRequest.TERMINAL_DISPLAY)
		{
			log.info ("display request from POS <" + request.getTextAsString() + ">");
			// Shown through pinpadDisplay, so when the log window is enabled the text goes to its
			// terminal tab instead.
			pinpadDisplay (request.getTextAsString(), DeviceRequest.NO_BEEP);
			response.setSuccessful (true);

		}
		else if (request.getAction () == DeviceRequest.PINPAD_INPUT) 
		{
			int id;
			PinpadInput pinpadInput[] = request.getPinpadInputList();

			// Only the first entry of the input list is answered. Its id selects one of the
			// answers loaded in init, and an id with no branch here gets an empty string.
			if (pinpadInput != null)
			{
				id = pinpadInput[0].getId ();
				System.out.println ("PII data: " +  pinpadInput[0].isPIIData ());
				String simulatedResponse = "";

				// The three-second sleep stands in for customer typing. An interrupt only prints a
				// stack trace and processing carries on.
				try
				{
					// Waiting to simulate an input by the user
					Thread.sleep (3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace ();
				}

				if (id == PinpadInput.OPEN)
				{
					simulatedResponse = "open input text";
				}
				else if (id == PinpadInput.PHONE)
				{
					simulatedResponse = getPhoneNumberAnswer;
				}
				else if (id == PinpadInput.EMAIL_ADDRESS)
				{
					simulatedResponse = getEmailAddressAnswer;
				}
				else if (id == PinpadInput.GET_NUMERIC_FIELD)
				{
					simulatedResponse = getNumericAnswer;
				}
				else if (id == PinpadInput.GET_ALPHA_NUMERIC_FIELD)
				{
					simulatedResponse = getAlphaNumericAnswer;
				}
				else if ((id == PinpadInput.DONATION || id == PinpadInput.CUSTOMER_RADIO_BUTTONS))
				{
					simulatedResponse = getDonationAnswer;
				}
				else if (id == PinpadInput.SURVEY)
				{
					// Surveys with five or fewer choices get the five-point answer; larger ones
					// get the ten-point answer.
					if (request.getPinpadInputList()[0].getChoices().size() <= 5)
						simulatedResponse = survey5Answer;
					else
						simulatedResponse = survey10Answer;
				}
				else if (id == PinpadInput.CUSTOMER_BUTTONS)
				{
					simulatedResponse = customerButtonsAnswer;
				}
				else if (id == PinpadInput.GET_DATE)
				{
					simulatedResponse = getDateAnswer;
				}
				else if (id == PinpadInput.QR_CODE)
				{
					// On abort, the QR and signature branches mark the response cancelled but
					// still fill in a value; the checks further down keep the response
					// unsuccessful.
					if (abortReceived)
					{
						response.setCancelled (true);
						response.setSuccessful (false);
					}
					simulatedResponse = "QR code scanned";
				} else if (id == PinpadInput.SIGNATURE)
				{
					if (abortReceived)
					{
						response.setCancelled (true);
						response.setSuccessful (false);
					}
					// A fixed two-point signature is encoded in the format that OPIParser decodes.
					Point[] signature = new Point[2];

					signature[0] =  new Point();
					signature[1] =  new Point(10, 20);

					simulatedResponse = OPIParser.encodeSignature (signature);
					response.setSuccessful (true);
				}

				// Setting the response given by the user into the input
				request.getPinpadInputList()[0].setValue (simulatedResponse);
				// The request's own input objects receive the value and are returned in the
				// response, so the caller sees the answer in the objects it sent.
				response.setPinpadInputList (request.getPinpadInputList());
				
				// Only the displayed text changes on abort; the value already stored in the input
				// stays as it was.
				if(abortReceived) {
					simulatedResponse="Aborted";
				}

				pinpadDisplay ("Simulated response for " + Utils.decodeDeviceRequestAction (request.getAction(), id) + " : " + simulatedResponse, DeviceRequest.NO_BEEP);

				if (!abortReceived)
				{
					response.setSuccessful (true);
				}
			}
			else
			{
				log.error ("Received a PinPad input request but the input pinpad list is missing!");
				response.setSuccessful (false);
			}
		}
		else if (request.getAction () == DeviceRequest.TERMINAL_YES_NO)
		{
			// Always succeeds with the configured answer, whatever the question.
			log.info ("YES or no request from POS <" + request.getTextAsString() + ">");
			response.setSuccessful (true);
			response.setOperatorInput (customerQuestionAnswer);
			pinpadDisplay ("Simulated response for customer question : " + customerQuestionAnswer, DeviceRequest.NO_BEEP);
		}
		else
		{
			// The response stays unsuccessful for any other action.
			log.info ("unsupported terminal request received from POS - " + request);
		}

		if (abortReceived)
		{
			response.setCancelled (true);
			response.setSuccessful (false);
		}
		
		// Clears the flag so that an abort aimed at this request does not carry over to the next
		// one.
		abortReceived = false;

		return response;
	}


	public boolean display (String text)
	{
		// A timeout of 0 is passed through to the device request unchanged.
		return display (text, false, 0);
	}


	public boolean display (String text, boolean acknowledgementRequired)
	{
		return display (text, acknowledgementRequired, 0);
	}


	/**
	 * Returns false without contacting the host while aborted. Displays that need acknowledgement
	 * use DISPLAY_ACKNOWLEDGE with a normal beep.
	 */
	public boolean display (String text, boolean acknowledgementRequired, int timeout)
	{
		if (abortReceived)
		{
			return false;
		}

		DeviceRequest request = new DeviceRequest (acknowledgementRequired? DeviceRequest.DISPLAY_ACKNOWLEDGE: DeviceRequest.DISPLAY);
		request.setText (text);
		request.setTimeout (timeout);
		
		if (acknowledgementRequired)
		{
			request.setBeep (DeviceRequest.NORMAL_BEEP);
		}

		return host.deviceAccess (request).isSuccessful ();
	}


	public String getAlphaInput (String prompt)
	{
		return getAlphaInput (new String[] {prompt});
	}


	public String getAlphaInput (String prompt, String autofill)
	{
		return getAlphaInput (new String[] {prompt}, autofill);
	}


	public String getAlphaInput (String[] prompt)
	{
		return getAlphaInput (prompt, null);
	}


	/**
	 * Returns null on abort or on an unsuccessful response, so callers cannot tell an abort from a
	 * cancel by the result alone. The autofill value may be null.
	 */
	public String getAlphaInput (String[] prompt, String autofill)
	{
		if (abortReceived)
		{
			return null;
		}

		DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY_ALPHA);
		request.setText (prompt);
		request.setAutofill (autofill);
		DeviceResponse result = host.deviceAccess (request);
		return				result.isSuccessful () ? result.getOperatorInput (): null;
	}


	public boolean getCapCancellation ()
	{
		// All four capability queries report true.
		return true;
	}


	public boolean getCapCombinedSaleRefund ()
	{
		return true;
	}


	public boolean getCapManualPAN ()
	{
		return true;
	}


	public boolean getCapReversal ()
	{
		return true;
	}


	/**
	 * While aborted, returns a new DeviceResponse without contacting the host; that constructor
	 * decides its state.
	 */
	public DeviceResponse getChequeDetails (int timeout)
	{
		if (abortReceived)
		{
			return new DeviceResponse ();
		}

		DeviceRequest request = new DeviceRequest (DeviceRequest.READ_CHEQUE);
		request.setTimeout (timeout);
		return host.deviceAccess (request);
	}


	public String getId ()
	{
		// For example, "EPS Simulator v1.1".
		return "EPS Simulator v" + MAJOR_VERSION + "." + MINOR_VERSION;
	}


	/**
	 * Returns a card unless aborted. If either prompt fails, the card comes back without a PAN or
	 * expiry but still marked as manual entry.
	 */
	public EPSCard getManualCard ()
	{
		if (abortReceived)
		{
			return null;
		}

		EPSCard card = new EPSCard ();
		card.setEntryMode (EPSCard.MANUAL);
		DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY_NUMERIC);
		request.setText ("Enter card number");
		request.setMultiInput (true);
		DeviceResponse result = host.deviceAccess (request);

		if (result.isSuccessful ())
		{
			card.setPan (result.getOperatorInput ());
			request = new DeviceRequest (DeviceRequest.DISPLAY_NUMERIC);
			request.setText ("Enter expiry");
			result = host.deviceAccess (request);

			if (result.isSuccessful ())
			{
				card.setExpiryMMYY (result.getOperatorInput ());
			}
		}

		return card;
	}


	public int getNumericInput (String prompt)
	{
		return getNumericInput (new String[] {prompt});
	}


	/**
	 * Returns the entered integer, -1 when the operator chose the back option, and 0 for an abort,
	 * a failure or non-numeric input, so an entered zero looks the same as a failure.
	 */
	public int getNumericInput (String[] prompt)
	{
		if (abortReceived)
		{
			return 0;
		}

		DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY_NUMERIC);
		request.setText (prompt);
		request.setControlOptions (new int []{DeviceRequest.CANCEL_BACK});
		
		DeviceResponse result = host.deviceAccess (request);

		if (result.isSuccessful ())
		{
			try
			{
				return result.getOperatorInputInt ();
			}
			catch (Exception ex)
			{
				return 0;
			}
		}
		
		if (result.isCancelled () && result.getControlOption () == DeviceRequest.CANCEL_BACK)
		{
			return -1;
		}

		return 0;
	}


	public int getOperatorConfirmation (String prompt, String[] options)
	{
		return getOperatorConfirmation (prompt, options, 0);
	}


	public int getOperatorConfirmation (String prompt, String[] labels, int timeout)
	{
		if (abortReceived)
		{
			return 0;
		}

		DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY_YES_NO);
		request.setText (prompt);
		request.setLabels (labels);
		request.setTimeout (timeout);
		DeviceResponse result = host.deviceAccess (request);
		// Maps the response to 1 for yes, 2 for no, and 0 for an abort or failure.
		return result.isSuccessful () ? (result.getOperatorInputBoolean () ? 1: 2): 0;
	}


	/**
	 * Returns the 1-based option chosen, or 0 on abort, failure, timeout or a non-numeric reply.
	 * Callers index their option arrays with selection minus one.
	 */
	public int getOperatorSelection (String prompt, String[] options, int timeout)
	{
		if (abortReceived)
		{
			return 0;
		}

		DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY_MENU);
		request.setText (prompt);
		request.setLabels (options);
		request.setTimeout (timeout);
		DeviceResponse result = host.deviceAccess (request);

		if (result.isSuccessful ())
		{
			try
			{
				return result.getOperatorInputInt ();
			}
			catch (Exception ex)	{}
		}

		return 0;
	}


	/**
	 * Returns the host's filled-in input list, or null on abort or failure.
	 */
	public PinpadInput[] getPinpadInput (PinpadInput[] pinpadInputList)
	{
		if (abortReceived)
		{
			return null;
		}

		DeviceRequest request = new DeviceRequest (DeviceRequest.PINPAD_INPUT);
		request.setPinpadInputList (pinpadInputList);

		DeviceResponse result = host.deviceAccess (request);

		if (result.isSuccessful ())
		{
			return result.getPinpadInputList ();
		}

		return null;
	}


	/**
	 * Must run before anything else. It stores the host and config, loads the settings and canned
	 * answers, and then runs three storage self-tests (keystore, plain properties file and secure
	 * object file) whose outcome is only logged.
	 */
	public void init (EPSHost host, String[] params, EPSProperties configProperties)
	{
		log.info (getId () + "." + BUILD);
		this.host = host;
		this.configProperties = configProperties;
		maintenanceMenuTimeout = configProperties.getInteger ("MaintenanceMenuTimeout", 0);
		paymentDisplayTest = configProperties.getBoolean ("PaymentDisplayTest", false);
		fixedPaymentSelection = configProperties.getInteger ("FixedPaymentSelection", 0);
		cardCircuitTestEnabled = configProperties.getBoolean ("CardCircuitTestEnabled", true);
		embeddedPrinting = configProperties.getBoolean ("EmbeddedPrinting", false);
		loyaltyAwardInputMenu = configProperties.getBoolean ("LoyaltyAwardInputMenu", false);		
		reversalAllowed = configProperties.getBoolean ("ReversalAllowed", true);
		manualCardEntry = configProperties.getBoolean ("ManualCardEntry", false);
		fixedCardName = configProperties.getBoolean ("FixedCardName", false);
		simulateWalletPaymentFromPED = configProperties.getBoolean ("SimulateWalletPaymentFromPED", false);
		customerQuestionAnswer = configProperties.getProperty ("CustomerQuestionAnswer", "Y");
		getPhoneNumberAnswer = configProperties.getProperty ("GetPhoneNumberAnswer", "5550100199");
		getNumericAnswer = configProperties.getProperty ("GetNumericAnswer", "123456789");
		getAlphaNumericAnswer = configProperties.getProperty ("GetAlphaNumericAnswer", "test.user@mail.example");
		getEmailAddressAnswer = configProperties.getProperty ("GetEmailAddressAnswer", "test.user@mail.example");
		survey5Answer = configProperties.getProperty ("Survey5Answer", "1");
		survey10Answer = configProperties.getProperty ("Survey10Answer", "10");
		getDonationAnswer = configProperties.getProperty ("GetDonationAnswer", "10");
		customerButtonsAnswer = configProperties.getProperty ("CustomerButtonsAnswer", "Vendor");
		getDateAnswer = configProperties.getProperty ("GetDateAnswer", "19780623");

		// Keystore test: reads a character entry, then writes a byte entry and reads it back. A
		// failure at any step logs an error and init carries on.
		keyStoreManager = new EPSKeyStoreManager ("keystore.test");
		
		char[] keystoreTest1 = keyStoreManager.getChars ("test");
		
		if (keystoreTest1 != null)
		{
			log.info ("keystore test 1: " + new String (keystoreTest1));
			
			if (keyStoreManager.putBytes ("simulator", "simulator".getBytes ()))
			{
				byte keystoreTest2[] = keyStoreManager.getBytes ("simulator");
				
				if (keystoreTest2 != null)
				{
					log.info ("keystore test 2: " + new String (keystoreTest2));
				}
				else
				{
					log.error ("keystore test failed");
				}
			}
			else 
			{
				log.error ("keystore test failed");
			}				
		}
		else
		{
			log.error ("keystore test failed");
		}	
		
		// The properties file in the data directory flips "hi" between "hi" and "ho" on each run,
		// so the logged value alternates between starts. If loading fails, for example because the
		// file does not exist yet, the properties stay empty and "ho" is stored.
		Properties testProperties = new Properties ();
		
		File testPropertiesFile = new File (EFTLink.DATA (), "fileaccess.test");
		
		FileInputStream is = null;
		
		try
		{
			is = new FileInputStream (testPropertiesFile);
			testProperties.load (is);	 
			is.close ();
		}
		catch (Exception ex)
		{
			if (is != null)
			{
				try { is.close (); } catch (IOException e) { }
			}
		}
		
		String hi = testProperties.getProperty ("hi");
		
		log.info ("hi: " + hi);
		
		if ("ho".equals (hi))
		{
			testProperties.setProperty ("hi", "hi");
		}
		else
		{
			testProperties.setProperty ("hi", "ho");
		}
		
		FileOutputStream os = null;
		
		try
		{
			os = new FileOutputStream (testPropertiesFile);
			testProperties.store (os, EPSSimulator.class.getSimpleName ());	 
			os.close ();
		}
		catch (Exception ex)
		{
			if (os != null)
			{
				try { os.close (); } catch (IOException e) { }
			}
		}
		
		// Reads a SecureData object if the secure file holds one, flips its two-character id
		// between its two values, increments the number and writes it back. With no stored object,
		// a fresh one with number 0 is written.
		SecureData secureData = null;
		EPSSecureFile secureFile = new EPSSecureFile ("securedata.test");
		InputStream isSec = null;
		ObjectInputStream ois = null;
		OutputStream osSec = null;
		ObjectOutputStream oos = null;
		
		try
		{
			isSec = secureFile.getInputStream ();
			
			if (isSec != null)
			{
				ois = new ObjectInputStream (isSec);
				secureData = (SecureData)ois.readObject ();
				isSec.close ();
				ois.close ();
			}
			
			if (secureData != null)
			{
				log.info ("secure data test: " + new String (secureData.secretId) + " " + secureData.secretNumber);
			}

			if (secureData != null)
			{
				if (secureData.secretId[0] == 'h' && secureData.secretId[1] == 'e')
				{
					secureData.secretId = new char[] {'h','a'};
				}
				else
				{
					secureData.secretId = new char[] {'h','e'};
				}
				
				secureData.secretNumber++;
			}
			else
			{
				secureData = new SecureData (new char[] {'h','a'}, 0);
			}
			
			osSec = secureFile.getOutputStream ();
			
			if (osSec != null)
			{
				oos = new ObjectOutputStream (osSec);
				oos.writeObject (secureData);
				// store is called after the object is written and before the streams are closed.
				secureFile.store ();
				osSec.close ();
				oos.close ();
			}
		}
		catch (Exception e)
		{
			// On failure, each stream is closed in its own try, so an error closing one does not
			// stop the others from closing.
			log.error ("secure file test failed", e);
			
			try
			{
				if (isSec != null)
				{
					isSec.close ();
				}
			}
			catch (Exception ex) {}
			
			try
			{
				if (ois != null)
				{
					ois.close ();
				}
			}
			catch (Exception ex) {}
			
			try
			{
				if (osSec != null)
				{
					osSec.close ();
				}
			}
			catch (Exception ex) {}
			
			try
			{
				if (oos != null)
				{
					oos.close ();
				}
			}
			catch (Exception ex) {}
		}
		finally
		{
			// Zeroes the in-memory characters and number whether or not the write succeeded.
			if (secureData != null)
			{
				for (int i = 0; i < secureData.secretId.length; i++)
				{
					secureData.secretId[i] = 0;
				}
				
				secureData.secretNumber = 0;
			}
		}
	}



	public EPSResult logoff ()
	{
		// Always succeeds after clearing any pending abort.
		abortReceived = false;
		log.info ("logoff");
		return new EPSResult (true);
	}


	/**
	 * Pauses one second and returns success with a fixed device id; the POS and operator ids are
	 * not used.
	 */
	public EPSResult logon (String posID, String operatorID)
	{
		abortReceived = false;
		log.info ("logon");
		pause (1);
		EPSResult result = new EPSResult (true);
		result.setDeviceID ("321-654-987");
		return result;
	}
	
	public EPSResult logon (String posID, String storeID, String operatorID)
	{
		// A missing store id only logs a warning; logon still succeeds.
		if (Utils.isNullOrEmpty(storeID)) {
			log.warn("Store ID is missing in the login message from the POS.");
		}
		
		abortReceived = false;
		log.info ("logon");
		pause (1);
		EPSResult result = new EPSResult (true);
		result.setDeviceID ("321-654-987");
		return result;
	}


	/**
	 * If the session properties carry an Action, it is shown for five seconds and the menu is
	 * skipped, which lets maintenance run without an operator. Otherwise the menu loops until
	 * option 6, a timeout, or any unmatched reply sets the selection to 0.
	 */
	public void maintenance ()
	{
		abortReceived = false;
		log.info ("maintenance");

		// ----------------------------------------------------------------------------------------
		// Note: The following "ACTION" property is for test purposes only (automated maintenance). 
		// ----------------------------------------------------------------------------------------
		if (host.getSession ().getProperties () != null)
		{
			String action = host.getSession ().getProperties ().getProperty ("Action", null);
			
			if (action != null)
			{
				display ("action: " + action, true, 5);
				return;	
			}
		}

		display ("maintenance ", true, 5);
		int selection = -1;

		while (selection != 0)
		{
			// maintenanceMenuTimeout defaults to 0 and is passed through to the menu request as
			// is.
			selection = getOperatorSelection ("EPS Maintenance - System tests", new String[] {"1 - Display/Print", "2 - Programmable Labels", "3 - Device Input", "4 - Multiple Selection", "5 - Authority Check", "6 - Cancel"}, maintenanceMenuTimeout);

			switch (selection)
			{
				case 1:
				{
					display ("Option 1 selected", true, 5);
					DeviceResponse printerResponse = host.deviceAccess (new DeviceRequest (DeviceRequest.PRINTER_STATUS));
					
					if (printerResponse.getDeviceProperties () != null)
					{
						display ("printer status: " + printerResponse.getDeviceProperties (), true, 5);
					}
					
					// One request object is reused, switching between plain and acknowledged
					// display for a single-line text, a line array and a text with embedded
					// newlines.
					DeviceRequest displayTest = new DeviceRequest (); 
					displayTest.setAction (DeviceRequest.DISPLAY);
					displayTest.setText ("display test - single line");
					host.deviceAccess (displayTest);
					pause (3);
					displayTest.setAction (DeviceRequest.DISPLAY_ACKNOWLEDGE);
					host.deviceAccess (displayTest);
					
					displayTest.setAction (DeviceRequest.DISPLAY);
					displayTest.setText (new String[] {"display", "test", "multiline"});
					host.deviceAccess (displayTest);
					pause (3);
					displayTest.setAction (DeviceRequest.DISPLAY_ACKNOWLEDGE);
					host.deviceAccess (displayTest);
					
					displayTest.setAction (DeviceRequest.DISPLAY);
					displayTest.setText ("display\ntest\nembedded\nCRLF");
					host.deviceAccess (displayTest);
					pause (3);
					displayTest.setAction (DeviceRequest.DISPLAY_ACKNOWLEDGE);
					host.deviceAccess (displayTest);

					// Staggered DisplayEvent threads call host.display concurrently: four without
					// acknowledgement 50 ms apart, then four needing acknowledgement 200 ms apart.
					new DisplayEvent ().start ("multithread test 1");
					milliPause (50);
					new DisplayEvent ().start ("multithread test 2");
					milliPause (50);
					new DisplayEvent ().start ("multithread test 3");
					milliPause (50);
					new DisplayEvent ().start ("multithread test 4");
					pause (2);
					new DisplayEvent ().start ("multithread test 5", true);
					milliPause (200);
					new DisplayEvent ().start ("multithread test 6", true);
					milliPause (200);
					new DisplayEvent ().start ("multithread test 7", true);
					milliPause (200);
					new DisplayEvent ().start ("multithread test 8", true);
					pause (2);
					// Printing runs on its own thread while the yes/no question about the print is
					// shown.
					new PrintEvent ().start ("Option 1 selected\n=====================");
					displayTest = new DeviceRequest (DeviceRequest.DISPLAY_YES_NO);
					displayTest.setText ("printed OK?");
					displayTest.setTimeout (30);
					host.deviceAccess (displayTest);
					break;
				}

				case 2:
				{					
					// A reply of 0 means cancel or timeout, 1 the first label and 2 the second.
					int response = getOperatorConfirmation ("Option 2 selected - OK?", new String[] {"Yup", "Nope"}, 5);
					
					if (response == 0)
					{
						log.info ("cancelled / timeout");
					}
					else
					{
						log.info ("computer says " + (response == 1? "Yes": "No"));
					}

					break;
				}

				case 3:
				{
					int printerStatus = host.getPrinterStatus (); 

					switch (printerStatus)
					{
						case EPSHost.PRINTER_OFFLINE:
						{
							host.display ("printer offline");
							break;
						}

						case EPSHost.PRINTER_ONLINE:
						{
							host.display ("printer online, width " + host.getPrintWidth ());
							break;
						}

						case EPSHost.PRINTER_PAPER_OUT:
						{
							host.display ("printer paper-out");
							break;
						}

						default:
						{
							host.display ("printer error");
							break;
						}
					}

					pause (3);
					inputTest ();
					break;
				}

				case 4:
				{
					// The one-button test passes an empty first label; the two-button test passes
					// no labels at all.
					getOperatorConfirmation ("One button test", new String[]{"", "OK"});
					getOperatorConfirmation ("Two button test", null);
					// Falls back to a built-in prompt when the translation comes back as the bare
					// key, and splits it on newlines into a multi-line prompt.
					String prompt = Text.translate ("TXT_NumericTestPrompt");
					
					if (prompt.equals ("NumericTestPrompt"))
					{
						prompt = "Numeric entry\nmultiline prompt";
					}
					
					getNumericInput (prompt.split ("\n"));
					prompt = Text.translate ("TXT_AlphaTestPrompt");
					
					if (prompt.equals ("AlphaTestPrompt"))
					{
						prompt = "Alpha entry\nmultiline prompt";
					}
					
					getAlphaInput (prompt.split ("\n"));
					getManualCard ();
					getOperatorSelection ("Sub-menu test", new String[] {"fee", "fie", "foe", "fum"}, 5);
					break;
				}

				case 5:
				{
					// Standalone
					host.display ("Standalone authority check");
					pause (2);
					// The first check is a standalone authority request. The second attaches an
					// authority level to a keypad input request.
					DeviceRequest authorityCheck = new DeviceRequest (DeviceRequest.AUTHORITY_CHECK);
					
					if (host.deviceAccess (authorityCheck).isSuccessful ())
					{
						host.display ("Authority accepted");
					}
					else
					{
						host.display ("Authority rejected");
					}
								
					pause (2);
					
					// Combined
					
					host.display ("Embedded authority check");
					pause (2);
					authorityCheck = new DeviceRequest (DeviceRequest.DISPLAY_KEYPAD);
					authorityCheck.setText ("Enter privileged data");
					authorityCheck.setAuthorityLevel ("test");
					
					if (host.deviceAccess (authorityCheck).isSuccessful ())
					{
						host.display ("Privileged data accepted");
					}
					else
					{
						host.display ("Authority rejected");
					}
								
					pause (2);
					break;
				}
				  
				default:
				{
					selection = 0;
				}
			}
		}

		// Runs only after the menu loop ends, not on the automated Action path.
		display ("this should stay on screen for 5s", false, 5);
		pause (2);
	}


	/**
	 * Print test menu. Each sample is sent as one PRINT request, with its lines, including their
	 * backslash sequences, passed exactly as written; option 4 or a timeout ends the loop.
	 */
	public void maintenance_lottery ()
	{
		abortReceived = false;
		log.info ("maintenance");

		int selection = -1;
		String[] voucher = null;

		while (selection != 0)
		{
			selection = getOperatorSelection ("EPS Maintenance - PayPoint tests", new String[] {"1 - Health Lottery Print", "2 - Standard Print", "3 - Text Only Print", "4 - Cancel"}, maintenanceMenuTimeout);

			switch (selection)
			{
				case 1:
				{
					voucher  = new String[]{
							"10145",
							"TEST MERCHANT",
							"1 EXAMPLE ROAD",
							"ZZ9 9ZZ",
							"THE HEALTH LOTTERY      ",
							"QUICK PICK PLAY         ",
							"982616#########0002   ",
							"\\cfHB\\AMOUNT         GBP  1.00\\cfhb\\",
							"09:59 16/07/14       :  ",
							"SN 022060078    TXN 0150",
							"AUTH CODE: F7ED",
							"\\cfHB\\ENTRY CONFIRMED\\cfhb\\",
							"REF:        PHLACL908458",
							"\\bm 8730 1 \"tmp/ppImage2.gif\"\\",
							"\\cfHB\\  16 25 36 42 44\\cfhb\\",
							"\\cfHB\\YOU HAVE HELPED FUND\\cfhb\\",
							"\\cfHB\\GB HEALTH CHARITIES\\cfhb\\",
							"Please check your ticket",
							"at time of purchase",
							"Draws entered:",
							"Date      CIC",
							"16/07/14  HealthEquality",            
							"\\bc 110 3 2 2 2 \"908305##########8147\"\\",  
							"\\cfHB\\54986 49160 88147\\cfhb\\",
							"24911a20a05085",
							"\\bm 8730 1 \"tmp/ppImage3.gif\"\\",
							"",
							"",
							"",
							""  };

					host.deviceAccess (new DeviceRequest (DeviceRequest.PRINT, voucher));
					break;
				}	
				case 2:
				{
					voucher  = new String[]{
							"\\bm 8730 1 \"tmp/ppImage1.gif\"\\",
							"TEST MERCHANT",
							"1 EXAMPLE ROAD",
							"ZZ9 9ZZ",
							"Vodafone                ",
							"Pay As You Go           ",
							"894410#########0979   ",
							"09:57 16/07/14       :  ",
							"SN 022060078    TXN 0149",
							"AUTH CODE: 8EBF",
							"\\cfHB\\PAYMENT REJECTED\\cfhb\\",
							"CLIENT SITE PPFMP0010145",
							"REF      ETPPSD486908457",
							"ACCOUNT LIMIT REACHED",
							"",
							"",
							"",
							"" };


					host.deviceAccess (new DeviceRequest (DeviceRequest.PRINT, voucher));
					break;
				}
				case 3:
				{
					host.deviceAccess (new DeviceRequest (DeviceRequest.PRINT, "hi"));
					break;
				}
				default:
				{
					selection = 0;
				}
			}
		}
		
	}


	/**
	 * Skipped entirely while aborted. When the log window is enabled, the text goes only to its
	 * terminal tab; otherwise it goes to the host as a TERMINAL_DISPLAY request wrapped in square
	 * brackets.
	 */
	public void pinpadDisplay (String text, int beep)
	{
		if (abortReceived)
		{
			return;
		}

		if (EPSLogger.isLogWindowEnabled ())
		{
			log.tab ("terminal", text);
		}
		else
		{
			DeviceRequest request = new DeviceRequest (DeviceRequest.TERMINAL_DISPLAY);
			request.setBeep (beep);
			request.setText ("[" + text + "]");
			host.deviceAccess (request);
		}
	}
	
	/**
	 * Same routing as pinpadDisplay, but the device request is a terminal yes/no question whose
	 * answer is not read.
	 */
	public void pinpadYesNoQuestion (String text, int beep)
	{
		if (abortReceived)
		{
			return;
		}

		if (EPSLogger.isLogWindowEnabled ())
		{
			log.tab ("terminal", text);
		}
		else
		{
			DeviceRequest request = new DeviceRequest (DeviceRequest.TERMINAL_YES_NO);
			request.setBeep (beep);
			request.setText ("[" + text + "]");
			host.deviceAccess (request);
		}
	}


	/**
	 * Requires the host session to be an OPISaleStateNotificationSession; any other session type
	 * throws ClassCastException on the cast.
	 */
	public void posTransactionInProgress (boolean posTransactionInProgress)
	{
		log.info ("posTransactionInProgress " + posTransactionInProgress);
		abortReceived = false;
		List <EPSProduct> products = ((OPISaleStateNotificationSession)host.getSession ()).getProducts ();

		if (posTransactionInProgress && products.size () > 0)
		{
			log.tab ("terminal", "-----------------------------------");

			for (int i = 0; i < products.size (); i++)
			{
				EPSProduct product = products.get (i);

				// A discounted product shows its original value and then a negative discount line.
				// For example, an original value of 10.00 and a value of 9.00 log "discount
				// -1.00".
				if (product.getOriginalValue () != null && ! product.getOriginalValue ().equals (product.getValue ()))
				{
					log.tab ("terminal", product.getDescription () + " " + product.getOriginalValue ());
					log.tab ("terminal", "discount " + product.getOriginalValue ().subtract(product.getValue ()).negate ());
				}
				else
				{
					log.tab ("terminal", product.getDescription () + " " + product.getValue ());
				}
			}
		}
		else
		{
			// When no transaction is in progress, or the basket is empty, it only pauses for a
			// second.
			pause (1);
		}

		log.debug ("done");
	}
	
	
	/**
	 * The transaction number is ignored; the call always counts as a transaction in progress.
	 */
	public void posTransactionInProgress (long transactionNumber)
	{
		posTransactionInProgress (true);
	}


	public boolean print (String text)
	{
		return print (new String[] {text});
	}


	/**
	 * Returns false without printing while aborted; otherwise returns the host's result.
	 */
	public boolean print (String[] text)
	{
		if (abortReceived)
		{
			return false;
		}

		return host.print (text);
	}


	public boolean printCentred (String text)
	{
		return printCentred (new String[] {text});
	}


	/**
	 * Every line carries the Centre attribute.
	 */
	public boolean printCentred (String[] text)
	{
		if (abortReceived)
		{
			return false;
		}

		DeviceRequest request = new DeviceRequest (DeviceRequest.PRINT);
		request.setText (text, "Centre");
		return host.deviceAccess (request).isSuccessful ();
	}


	/**
	 * A DAY_END type prints a Day Report header; any other type prints a Shift Report header. The
	 * result is always successful.
	 */
	public EPSResult reconciliation (int reconciliationType)
	{
		abortReceived = false;
		log.info ("reconciliation");
		pause (1);
		display ("reconciliation - please wait");
		pause (4);
		print (new String[] {(reconciliationType == EPSCore.DAY_END? "     Day": "    Shift") + " Report", "====================", "" + new Date (), ""});
		return new EPSResult (true);
	}


	public void shutdown () 
	{
		log.info ("shutdown");
	}


	/**
	 * Unlike display, this does not check the abort flag before sending.
	 */
	public boolean terminalDisplay (String text)
	{
		DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY);
		request.setText (text);
		request.setTarget (DeviceRequest.TERMINAL);
		return host.deviceAccess (request).isSuccessful ();
	}


	/**
	 * Chooses a card id, then builds the card from it: an all-digit id becomes a chip-read PAN, an
	 * id containing '=' is treated as track 2, and any other text becomes the card name.
	 */
	private EPSCard allocateCard (String defaultCardId)
	{
		EPSCard card = new EPSCard ();
		String cardId;

		if (manualCardEntry)
		{
			cardId = getAlphaInput ("Enter card id (name or PAN)");
		}
		else
		{
			ArrayList <String> cardList = new ArrayList <String> ();

			// Reads SimulatorCardID1 to SimulatorCardID10 in order and skips any gaps.
			for (int i = 1; i <= 10; i++)
			{
				String id = configProperties.getProperty ("SimulatorCardID" + i, null);
				
				if (id != null)
				{
					cardList.add (id);
				}
			}
	
			if (cardList.size () == 0)
			{
				cardId = defaultCardId;
			}
			else
			{
				String[] cards = cardList.toArray (new String[]{}); 
				int selection = getOperatorSelection ("Select card", cards, 20);
		
				if (selection > 0)
				{
					cardId = cards[selection -1];
				}
				else	// Timeout.
				{
					// On a timeout or cancel, picks a random index from 0 to length minus one.
					cardId = cards[(int)(new SecureRandom ().nextFloat () * cards.length)];
				}
			}
	
			display ("allocating card [" + cardId + "]");
			pause (2);
		}
		
		// A null id, from an aborted or failed alpha prompt, returns an empty card.
		if (cardId != null)
		{
			try
			{
				// The BigInteger parse serves as a digit test; the trimmed id becomes the PAN,
				// with chip entry and fixed chip data.
				new BigInteger (cardId.trim ()); // Valid card number.
				card.setPan (cardId.trim ());
				card.setEntryMode (EPSCard.ICC);
				card.setApplicationID ("1A2B3C4D");
				card.setCryptogram ("5E6F");
				card.setCardholder ("XYZ");	
			}
			catch (Exception ex)	// Invalid card number.
			{
				// A leading sentinel stays in place until validateTrack2 strips it. For example,
				// "123456=25121" has 6 characters from '=' to the end, which is more than 5, so it
				// counts as swiped; "123456=2512" has exactly 5 and counts as keyed.
				int splitPos = cardId.indexOf ('=');
				
				if (splitPos >= 0)	// Looks like a Track2.
				{
					card.setTrack2 (cardId);
					
					if (cardId.length () - splitPos > 5)
					{
						card.setEntryMode (EPSCard.MSR);
					}
					else // No expiry date means keyed input.
					{
						card.setEntryMode (EPSCard.MANUAL);
					}
	
					validateTrack2 (card);
				}
				else
				{
					// Any other text becomes the card name, with the fixedCardName setting passed
					// along.
					card.setName (cardId.trim (), fixedCardName);
					card.setEntryMode (EPSCard.ICC);
					card.setApplicationID ("Test");
				}
			}
		}

		return card;
	}


	/** Shows text on the host display from a separate thread. */

	private class DisplayEvent implements Runnable
	{
		/**
		 * Each DisplayEvent owns one thread and is started once.
		 */
		private Thread displayEventThread;
		private String text;
		private boolean acknowledgementRequired = false;


		public void run ()
		{
			// Calls host.display directly, so the abort flag is not checked and the five-second
			// timeout applies.
			log.info ("DisplayEvent <" + text + "> " + (host.display (text, acknowledgementRequired, 5)? "successful": "failed/cancelled"));
		}


		private void start (String text)
		{
			start (text, false);
		}


		private void start (String text, boolean acknowledgementRequired)
		{
			// Sets the fields before Thread.start, so run sees them.
			this.text = text;
			this.acknowledgementRequired = acknowledgementRequired;
			displayEventThread = new Thread (this, "DisplayEvent[" + hashCode () + "]");
			displayEventThread.start ();
		}
	}


	/** Builds the EFT voucher text for embedded printing, including journal-only lines. 
	  * @param result result object containing information about transaction. 
	  * @return voucher lines. 
	  */

	private synchronized AttributedText[] embeddedEftVoucher (EPSResult result)
	{
		// Falls back to a fixed authorisation code when the result has none.
		String authCode = result.getAuthorisationCode () != null? result.getAuthorisationCode (): "1234";
		// Seven printed lines followed by five lines tagged Journal, at fixed indexes.
		AttributedText[] lines = new AttributedText[12];
		lines[0] = new AttributedText ("EFT Voucher", "Centre");
		lines[1] = new AttributedText ("");
		lines[2] = new AttributedText ("" + new Date (), "Centre");
		lines[3] = new AttributedText ("");
		// The label and the formatted tender are joined with a caret and given the Split
		// attribute.
		lines[4] = new AttributedText ("Goods^" + valueFormat.format (result.getTender ()), "Split");
		lines[5] = new AttributedText ("");
		lines[6] = new AttributedText ("authorisation code: " + authCode);
	
		// Journal data only.
		lines[7] = new AttributedText ("EFT Voucher", "Journal");
		lines[8] = new AttributedText ("" + new Date (), "Journal");
		lines[9] = new AttributedText ("Goods " + valueFormat.format (result.getTender ()), "Journal");
		lines[10] = new AttributedText ("auth code: " + authCode, "Journal");
		lines[11] = new AttributedText ("barcode: 1234567890123", "Journal");
		return lines;
	}


	/**
	 * Returns exchange rate for a given currency.  In this implementation, currency code/ rate data is hard coded for test purposes.
	 * @param argForeignCurrency currency.
	* @return rate.
	*/ 

	private BigDecimal getExchangeRate (String argForeignCurrency)
	{
		// A null or unknown code returns ONE, which makes the DCC value equal the original value.
		if (argForeignCurrency != null)
		{
			BigDecimal rate = exchangeRateTable.get (argForeignCurrency);

			if (rate != null)
			{
				return rate;
			}
		}

		return BigDecimal.ONE;
	}


	/**
	 * Submenu of input tests that loops until option 6, a timeout or an unmatched reply sets the
	 * selection to 0.
	 */
	private void inputTest ()
	{
		abortReceived = false;
		log.info ("input tests");
		int selection = -1;

		while (selection != 0)
		{
			selection = getOperatorSelection ("Device Input Tests", new String[] {"Card Reader", "Data Access", "CVV Test", "Money", "Image Test", "Cancel"}, maintenanceMenuTimeout);

			switch (selection)
			{
				case 1:
				{
					readCard ();
					break;
				}

				case 2:
				{
					// Sends a customer search with a fixed phone property; the response is not
					// read.
					DataRequest dataRequest = new DataRequest (DataRequest.SEARCH_CUSTOMER);
					Properties params = new Properties ();
					params.setProperty ("Tel", "123-456-789");
					dataRequest.setProperties (params);
					host.dataAccess (dataRequest);
					break;
				}

				case 3:
				{
					DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY_NUMERIC);
					request.setText ("Enter CVV");
					// The CVV must be exactly three digits, and the entry is masked in logs.
					request.setMaxLength (3);
					request.setMinLength (3);
					request.setMaskLog (true);
					host.deviceAccess (request);
					break;
				}

				case 4:
				{
					DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY_NUMERIC);
					request.setText ("Enter amount");
					// Amount entry with two decimal places, requiring manager authority.
					request.setAuthorityLevel ("Manager");
					request.setDecimalPlaces (2);
					host.deviceAccess (request);
					break;
				}

				case 5:
				{
					DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY_YES_NO);
					request.setText ("Signature OK?");
					request.setLabels (new String[] {"good", "dodgy"});
					String sigString = "e3S-  ( _& _% _- ^, ]> ^5 \\N ^: \\T ^; ]R ^7pa\\EB_ P_ X_ X  0 _/  H! J! *! ;#!B$\"8\"!:\"!<$#Z$#E$#%##2!!:pfR!U__G__?_ 8__7__?^_V^_M^_M__>^_J__<^^F^^:__(^]>_^7^]U__H_^R ^O _F!_V  Y! *\" %! \\  S! 3  S  9  0__^__W__1__D^^T__0^^@_^7^]N_].__X ^3 _;!_0 _U!_]\"  ! *\" .! ,! -\"!,!!^pi(U[_ Q_ P_ J_ Y_ P_ C_ 3_ B_ +^ Z_ 8^_G__-__-]^_]^T__!]^Z__(^^A__A_^L ^G _L!_[!_.!_?#_,#_D!_M#_1!_<\"_0 _U _Y__S__?^ 0^ Q^ @\\ S\\ J^ 1] #pi=YX__U _% _  _# ^3 ]1 ^; \\Q ^8 \\P ^8 \\F ^&pi.P@ _7  H  @! J! 3# 7$!;\" >$!_\" ?$!-p";
					// The fixed encoded signature is decoded by OPIParser and shown for approval.
					request.setSignature (OPIParser.decodeSignature (sigString.getBytes ()));
					host.deviceAccess (request);
					break;
				}

				default:
				{
					selection = 0;
				}
			}
		}
	}


	/**
	 * Interruptions are ignored, so the sleep may end early.
	 */
	private void milliPause (int milliseconds)
	{
		try
		{
			Thread.sleep (milliseconds);
		} 
		catch (Exception ex) {}
	}


	/**
	 * Sleeps in whole seconds and checks the flag before each one. For example, pause(4) with an
	 * abort 1.5 seconds in returns after the second sleep, about two seconds in total.
	 */
	private void pause (int seconds)
	{
		while (! abortReceived && seconds-- > 0)
		{
			try
			{
				Thread.sleep (1000);
			} 
			catch (Exception ex) {}
		}
	}


	/**
	 * Handles payments and refunds: refunds are approved outright; voucher, wallet and PED-wallet
	 * requests get canned results; everything else goes through an authorisation choice, card
	 * capture and a switch on that choice. Only that last path also asks about loyalty and fills
	 * in missing card fields.
	 */
	private EPSResult payment (EPSRequest request, boolean argIncludeDCCTender)
	{
		EPSResult result = new EPSResult (false);
		
		if (request.isRecovery())
		{
			log.info ("Recovery flag set");
		}
		
		result.setTerminalID ("Simulator");
		result.setDeviceID ("321-654-987");
		result.setTerminalBatch ("1-1");
		result.setMerchantID ("1234");
		// The first reference comes from the instance counter; branches below may replace it with
		// a value from the static stan.
		result.setAcquirerTransactionReference (transactionNumber + 1);
		transactionNumber += 1;
		result.setCard (request.getCard ());

		if (result.getCard() !=null)
		{
			// A card with no PAN but with a track 2 gets its PAN from the part before '=', plus
			// fixed holder details. Any parse error leaves the card as it is.
			if (result.getCard ().getPan ()==null)
			{
				if (result.getCard().getTrack2()!=null)
				{
					try {
						result.getCard().setPan(result.getCard().getTrack2().substring(0,result.getCard().getTrack2().indexOf("=")));
						// Drops a leading non-digit, such as a start sentinel, from the extracted
						// PAN.
						if (!Character.isDigit(result.getCard().getPan().charAt(0)))
							result.getCard().setPan(result.getCard().getPan().substring(1));
	
						result.getCard().setCardCountryCode("GBR");
						result.getCard().setCardHolderEmail("email@mail.example");
						result.getCard().setCardBin("1234");
						result.getCard().setCardHolderName("T CardHolder");
						result.getCard().setCardLast4("1234");
					} catch (Exception e){};
				}
			}
		}
		result.setProducts(request.getProducts());
		
		// Tender eligibility test: allocate fixed amounts to the FSA and Food Stamps tenders.
		if (request.getTenderEligibility().size() > 0)
		{
			result.addTenderAllocation(new EPSTender("FSA", new BigDecimal("3.45")));
			result.addTenderAllocation(new EPSTender("Food Stamps", new BigDecimal("4.56")));
		}

		BigDecimal value = request.getValue();

		if (request.getAction () == EPSRequest.REFUND)
		{
			log.info ("refund " + value);
			value = value.negate();
		}
		else
		{
			log.info ("authorise " + value);
		}

		if (request.getAction () == EPSRequest.REFUND)
		{
			display ("authorising - please wait");
			pause (4);
			result.setSuccessful (true);
			result.setAuthorisationCode ("4321");
			result.setAcquirerTransactionReference (++stan);
			// The tender is the request value as given, not negated.
			result.setTender (request.getValue ());

			if (embeddedPrinting)
			{
				result.setText (embeddedEftVoucher (result));
			}
			else
			{
				printEftVoucher (result);
			}
		}
		else
		{
			if (request.getActionQualifier () == EPSRequest.PAYMENT_BY_VOUCHER)
			{
				String voucherCode = null;

				if (request.getVoucher () != null)
				{
					voucherCode = request.getVoucher ().getCode ();
				}

				result.setProducts (request.getProducts ());
				EPSVoucher voucher = null;

				for (int i = 0; i < result.getProducts ().size (); i++)
				{
					EPSProduct product = result.getProducts ().get(i); 

					// The first fuel product whose value exceeds 1.00 sets the voucher: 5.00 if
					// its value is over 5.00, otherwise 1.00. Every fuel product is accepted. For
					// example, a 0.80 fuel line followed by a 7.00 line gives a 5.00 voucher.
					if (product.isFuel ())
					{
						if (voucher == null)	// Only apply one voucher to multiple products.
						{ 
							if (product.getValue ().compareTo (BigDecimal.valueOf (5)) > 0)
							{
								voucher = new EPSVoucher (2, voucherCode, "Voucher - 5.00");
								voucher.setValue (BigDecimal.valueOf (5));
							}
							else if (product.getValue ().compareTo (BigDecimal.valueOf (1)) > 0)
							{
								voucher = new EPSVoucher (2, voucherCode, "Voucher - 1.00");
								voucher.setValue (BigDecimal.valueOf (1));
							}
						}

						product.setAccepted (true);
					}
					else
					{
						product.setAccepted (false);
					}
				}

				if (voucher != null)
				{
					result.setVoucher (voucher);
					result.setTender (voucher.getValue ());
					result.setAcquirer ("EftLink");
					result.setAcquirerTimestamp (new Date());
					result.setAuthorisationCode ("VOUCHER");
					result.setSuccessful (true);
					display ("voucher payment " + result.getTender());
				}
				else
				{
					result.setTender (BigDecimal.valueOf (0));
					result.setSuccessful (true);
					display ("no valid vouchers");
				}

				pause (2);
			}
			else if (request.getActionQualifier () == EPSRequest.PAYMENT_BY_WALLET)
			{
				EPSWallet wallet = new EPSWallet ();
				
				
				// With a full wallet description (type, account id and a known entry mode), its
				// type and entry mode are copied into the result; otherwise defaults are used with
				// scan entry.
				if (request.getWallet() != null && request.getWallet().getWalletType() != null && (!Utils.isNullOrEmpty(request.getWallet().getWalletAccountId())) && request.getWallet().getWalletAccountEntryMode() != EPSWallet.EntryMode.UNKNOWN) 
				{
					wallet.setForeignCurrencyCode("USD");
					wallet.setForeignCurrencyAmount(new BigDecimal(1.23));
					wallet.setForeignCurrencyRate(new BigDecimal(1.1));
					wallet.setWalletRequestId("123");
					wallet.setQRCode("QR-Flow3-Code");
					wallet.setWalletProviderOrderId("123456789");
					wallet.setName(request.getWallet().getWalletType());
					wallet.setWalletType(wallet.getName());
					wallet.setWalletAccountAlias("Alias");
					wallet.setWalletAccountEntryMode(request.getWallet().getWalletAccountEntryMode());
				} 
				else 
				{
					wallet.setForeignCurrencyCode("GBP");
					wallet.setForeignCurrencyAmount(new BigDecimal(1.23));
					wallet.setForeignCurrencyRate(new BigDecimal(1.1));
					wallet.setWalletRequestId("123");
					wallet.setQRCode("QR-Flow2-Code");
					wallet.setWalletProviderOrderId("123456789");
					wallet.setName(request.getWallet() != null ? request.getWallet().getWalletType() : null);
					wallet.setWalletType(wallet.getName());
					wallet.setWalletAccountAlias("Alias");
					wallet.setWalletAccountEntryMode(EPSWallet.EntryMode.SCAN);
				}
				EPSCard card = new EPSCard();
				// The card name carries the wallet type name when there is one.
				if (wallet.getName() != null)
					card.setName(wallet.getName().name());
				result.setWallet(wallet);
				result.setCard(card);
				result.setSuccessful(true);

			} 
			else if (simulateWalletPaymentFromPED) 
			{
				// The SimulateWalletPaymentFromPED setting answers every other payment with a
				// fixed wallet result.
				EPSWallet wallet = new EPSWallet();
				wallet.setForeignCurrencyCode("EUR");
				wallet.setForeignCurrencyAmount(new BigDecimal(1.23));
				wallet.setForeignCurrencyRate(new BigDecimal(1.1));
				wallet.setWalletRequestId("123");
				wallet.setQRCode("QR-Flow1-Code");
				wallet.setWalletProviderOrderId("123456789");
				wallet.setName(EPSWallet.WalletType.ALIPAY);
				wallet.setWalletAccountAlias("Alias");
				wallet.setWalletAccountEntryMode(EPSWallet.EntryMode.SCAN);
				wallet.setWalletType(wallet.getName());
				EPSCard card = new EPSCard();
				card.setName(wallet.getName().name());
				result.setWallet(wallet);
				result.setCard(card);
				result.setSuccessful(true);
			}
			else
			{
				// Options map to selections 1 to 5 in this order. A selection of 0 or any
				// unmatched value ends up in the default branch, the same as option 1.
				String[] options = new String[]
						{"Accept - VISA", "Accept - Fuel Card", "Accept - VISA with cashback", "Accept - Cheque", "Decline"};
				int selection;

				// Precedence: the configured fixed selection, then the card's name (option 2 if it
				// contains "fuel" in any case, otherwise 1), then a card qualifier, then the menu
				// when there is no cheque, and cheque option 4 last.
				if (fixedPaymentSelection != 0)
				{
					selection = fixedPaymentSelection;
				}
				else if (request.getCard() != null)
				{
					if (request.getCard ().getCategory () != 0)
					{
						log.info ("Card category " + request.getCard ().getCategory ());
					}
					
					if (request.getCard ().getName () != null && request.getCard ().getName ().toLowerCase ().indexOf ("fuel") != -1)
					{
						selection = 2;
					}
					else
					{
						selection = 1;
					}
				}
				else if (request.getActionQualifier () == EPSRequest.PAYMENT_BY_CARD)
				{
					selection = 1;
				}
				else if (request.getCheque () == null && request.getActionQualifier () != EPSRequest.PAYMENT_BY_CHEQUE)
				{
					selection = getOperatorSelection ("EFT Simulator - select authorisation type", options, 10);
				}
				else
				{
					selection = 4;	// Select cheque option for cheque test cases.
				}
					
				// Cashback is refused when it is disabled by "Y" or "1" and the request carries
				// cashback or the cashback option was chosen.
				if (request.getDisableCashback () != null
						&& (request.getDisableCashback ().equalsIgnoreCase("Y") || request.getDisableCashback ().equalsIgnoreCase ("1"))
						&& (request.getCashback ().signum () != 0 || selection == 3))
				{
					display ("Cashback has been disabled", true);
					result.setSuccessful (false);
					return result;
				}

				// Cashback is allowed only with option 1. For example, a timed-out menu gives
				// selection 0, so a request carrying cashback fails here.
				if (request.getCashback ().signum () != 0 && selection != 1)
				{
					display ("Cashback not allowed with selected payment method", true);
					result.setSuccessful (false);
					return result;
				}

				// Every option except cheque needs a card: customer-not-present payments are keyed
				// in, and others are read from the device.
				if (selection != 4 && request.getCard () == null)
				{
					if (request.isCustomerNotPresent())
					{
						request.setCard (getManualCard ());

						if (request.getCard () == null)
						{
							// getManualCard returns null only on abort, and the unsuccessful
							// result is then returned as is.
							return result;
						}

						result.setCard(request.getCard());
						result.getCard().setVaultCardToken("resultVaultCardTokenCNP");
						result.getCard().setCustomerId("resultCustomerIdCNP");
						result.getCard().setCardAlias("resultCardAlias");
						result.getCard().setCardBin("1234");
						result.getCard().setCardCountryCode("GBR");
						result.getCard().setCardLast4("1234");
					}
					else
					{
						request.setCard (readCard ());
						result.setCard(request.getCard());
						result.getCard().setVaultCardToken("resultVaultCardToken");
						result.getCard().setCustomerId("resultCustomerId");
						result.getCard().setCardAlias("resultCardAlias");
						result.getCard().setCardBin("1234");
						result.getCard().setCardCountryCode("GBR");
						result.getCard().setCardLast4("1234");
						
						DeviceEvent cardInserted = new DeviceEvent ("CardInserted");
						cardInserted.setCard (request.getCard ());
						
						// Tells the host a card was inserted; the reply may carry a modified
						// request with a new value.
						DeviceResponse cardInsertedResponse = host.deviceEvent (cardInserted);
						
						if (cardInsertedResponse.isSuccessful () && cardInsertedResponse.getModifiedRequest () != null)
						{
							BigDecimal modifiedValue = cardInsertedResponse.getModifiedRequest ().getValue ();
							
							// NOT_SET is compared by identity. A higher value records a surcharge
							// and a lower one a discount. For example, 20.00 raised to 21.50 gives
							// a 1.50 surcharge and the request value becomes 21.50.
							if (modifiedValue != EPSRequest.NOT_SET && modifiedValue.compareTo (request.getValue ()) != 0)
							{
								if (modifiedValue.compareTo (request.getValue ()) > 0)
								{
									log.info ("POS has applied a surcharge");
									result.setSurcharge (modifiedValue.subtract (request.getValue ()));
								}
								else
								{
									log.info ("POS has applied a discount");
									result.setDiscount (request.getValue ().subtract (modifiedValue));
								}
								
								request.setValue (modifiedValue);
							}
						}
						
						pause (2);
					}
				}
				
				switch (selection) 
				{
				case 2: 
				{
					display ("authorising as non VAT Fuelcard");
					pause (2);
					String extraInfo = "";
					
					// With products, only fuel lines are accepted and the tender is their total;
					// without products, the tender is the full request value.
					if (request.getProducts ().size () > 0)
					{	
						BigDecimal fuelTotal = new BigDecimal (0);	
						result.setProducts (request.getProducts ());

						for (int i = 0; i < result.getProducts ().size (); i++)
						{
							EPSProduct product = result.getProducts ().get(i); 
							product.setAccepted (product.isFuel ());

							if (product.isFuel ())
							{ 
								fuelTotal = fuelTotal.add (product.getValue ());
							}
						}

						if (fuelTotal.signum () > 0)  // Fuel product(s) in list.
						{
							// For example, 30.00 of fuel in a 35.00 basket gives a 30.00 tender
							// and a message that only fuel will be paid.
							if (fuelTotal.compareTo (request.getValue ()) < 0)
							{
								log.info ("not all items payable by fuelcard");
								host.display ("payment will be taken for fuel items only", true);
							}

							result.setTender (fuelTotal);
							result.setSuccessful (true);
						}
						else
						{
							log.info ("no fuel items - payment rejected");
							result.setOperatorMessage ("no valid fuel items");
							result.setSuccessful (false);
						}
					}
					else
					{
						result.setTender (request.getValue ());	
						result.setSuccessful (true);
					}

					if (result.isSuccessful ())
					{
							
						// A card with a pinpad type collects its extra data on the pinpad;
						// otherwise the operator is prompted.
						if (request.getCard ().getPinpadType() != null)
						{
							if ("CCV".equals(request.getCard ().getPinpadType()))
							{
								// For the CCV type, a fixed verification block is sent with a PIN
								// input. The PIN is approved only if the returned block contains
								// "<PinpadApprovalCode>Ok".
								PinpadInput pinpadInput[] = new PinpadInput[1]; 
								String pinVerificationBlock = "<ICC>"+
										"<VerifyPinGeneralMethodRequest>"+
										"    <PinTry Validation=\"AutoOK\" Try=\"First\" />"+
										"    <LabelName>LOCAL ACCOUNTS </LabelName>"+
										"    <TotalAmount Currency=\"EUR\">0</TotalAmount>"+
										"    <PVDBlock>39393430303337333236383134303535</PVDBlock>"+
										"    <PinBlock OffSet=\"30303030\" Method=\"AdditionWithoutCarry\" Algorithm=\"AnsiX98\">00000000</PinBlock>"+
										"    <DriverInsertionPoint>0</DriverInsertionPoint>"+
										"    <PinVerificationKey KVC=\"3CC3\">79797979797979797979797979797979</PinVerificationKey>"+
										"    <ThirdPartyKey KVC=\"8CA6\">00000000000000000000000000000000</ThirdPartyKey>"+
										"    <DecimalisationTable KVC=\"8CA6\">0000000000000000</DecimalisationTable>"+
										"</VerifyPinGeneralMethodRequest></ICC>";

								pinpadInput[0] = new PinpadInput(PinpadInput.PIN);
								pinpadInput[0].setPinVerificationBlock(pinVerificationBlock);
								pinpadInput = getPinpadInput (pinpadInput);

								if (pinpadInput == null)
								{
									result.setSuccessful (false);
									// This break leaves the switch, skipping the authorisation
									// code and receipt, but the loyalty and card-filling steps
									// after the switch still run.
									break;
								}

								if (pinpadInput.length == 1)
								{
									if (pinpadInput[0].getPinVerificationBlock().indexOf("<PinpadApprovalCode>Ok") == -1)
									{
										pinpadDisplay ("Invalid  PIN", DeviceRequest.ERROR_BEEP);
										display ("Invalid  PIN");
										pause (2);
										result.setSuccessful (false);
										result.setOperatorMessage ("Invalid PIN");
										break;
									}
									else
									{
										pinpadDisplay ("PIN OK", DeviceRequest.NORMAL_BEEP);
										display ("PIN OK", false, 2);
									}
								}
							}
								
							
							// Mileage and registration are asked together; the registration needs
							// at least two characters.
							PinpadInput pinpadInput[] = new PinpadInput[2];
		
							pinpadInput[0] = new PinpadInput (PinpadInput.MILEAGE);
							pinpadInput[1] = new PinpadInput (PinpadInput.VRN);
							pinpadInput[1].setMinLength (2);
							pinpadInput = getPinpadInput (pinpadInput);
	
							if (pinpadInput != null && pinpadInput.length == 2)
							{
								String mileage = pinpadInput[0].getValue ();
		
								if (mileage != null && ! mileage.equals (""))
								{
									extraInfo += " mileage=" + mileage;
								}
		
								String vrn = pinpadInput[1].getValue ();
		
								if (vrn != null && ! vrn.equals (""))
								{
									extraInfo += " vrn=" + vrn;
								};
							}
							
							// Only non-empty entries are kept, for example "mileage=12000 vrn=X1"
							// after trimming.
							if (!extraInfo.trim ().equals (""))
							{
								result.setMiscellaneousData (extraInfo.trim ());
							}
						}
						else
						{
							String vrn = null;
							boolean repeat = false;
							
							do
							{
								// The previous entry is offered as autofill when the loop repeats.
								vrn = getAlphaInput ("TXT_Enter_VRN", vrn);
								
								if (vrn != null && ! vrn.equals (""))
								{
									result.putMiscellaneousData ("vrn", vrn);
								};
				
								display ("");

								int miles = getNumericInput ("Enter_Mileage");
								
								// Choosing back on the mileage prompt returns -1, which repeats
								// the loop and asks for the registration again.
								if (miles == -1)
								{
									repeat = true;
								}
								else
								{
									repeat = false;
									// The mileage text is never empty, so it is always stored,
									// including 0 after a failed prompt.
									String mileage = "" + miles;
									
									if (mileage != null && ! mileage.equals (""))
									{
										result.putMiscellaneousData ("mileage", mileage);
									}
								}
							}
							while (repeat);
						}
	
						pause (2);
						// Uses a fixed code and a new stan reference, and marks the result as
						// non-VAT and volumetric.
						result.setAuthorisationCode ("1234");
						result.setAcquirerTransactionReference (++stan);
						result.setNonVAT (true);
						result.setVolumetric (true);
	
						if (embeddedPrinting)
						{
							result.setText (embeddedEftVoucher (result));
						}
						else
						{
							printEftVoucher (result);
						}
					}
					
					break;
				}
				case 3 : 
				{
					display ("authorising with cashback");
					pause (2);
					result.setSuccessful (true);
					result.setAuthorisationCode ("1234");
					result.setAcquirerTransactionReference (++stan);
					// Uses the card captured above; the cheque option is the only one that skips
					// card capture.
					result.getCard ().setName ("VISA", fixedCardName);
					DeviceRequest cashbackRequest = new DeviceRequest (DeviceRequest.DISPLAY_NUMERIC);
					cashbackRequest.setText ("Cashback");
					cashbackRequest.setDecimalPlaces (2);
					DeviceResponse cashbackResponse = host.deviceAccess (cashbackRequest);
						
					if (cashbackResponse.isSuccessful ())
					{
						// The entered cashback is added to the tender. For example, 20.00 with
						// 10.00 cashback gives 30.00; a failed prompt leaves the tender at 20.00.
						result.setCashback (new BigDecimal (cashbackResponse.getOperatorInput ()));
						result.setTender (request.getValue ().add (result.getCashback ()));
					}
					else
					{
						result.setTender (request.getValue());	
					}

					if (embeddedPrinting)
					{
						result.setText (embeddedEftVoucher (result));
					}
					else
					{
						printEftVoucher (result);
					}

					break; 
				}
				case 4: 
				{
					display ("authorising by cheque");
					pause (2);
					EPSCheque cheque = request.getCheque ();

					// A cheque without a number is read from the device, then given fixed type and
					// id details.
					if (cheque == null || cheque.getNumber () == null)
					{
						DeviceResponse chequeReadResult = getChequeDetails (0);

						if (chequeReadResult.isSuccessful ())
						{
							pause (2);
							cheque = chequeReadResult.getCheque ();
							cheque.setType ("P");
							cheque.setIdType ("DL");
							cheque.setIdDetails ("123-456-789 AZ");
						}
					}

					if (cheque != null)
					{
						result.setCheque (cheque);
						// The card is removed so that the result carries only the cheque.
						result.setCard (null);
						result.setTender (request.getValue ());
						result.setSuccessful (true);
					}
					else
					{
						result.setSuccessful (false);
						result.setOperatorMessage ("Invalid Cheque");
					}

					break; 
				}
				case 5: 
				{	
					// When PaymentDisplayTest is set, starts eight display threads at once before
					// declining.
					if (paymentDisplayTest)
					{
						display ("display test");
						new DisplayEvent ().start ("test 1");
						new DisplayEvent ().start ("test 2");
						new DisplayEvent ().start ("test 3");
						new DisplayEvent ().start ("test 4");
						new DisplayEvent ().start ("test 5");
						new DisplayEvent ().start ("test 6");
						new DisplayEvent ().start ("test 7");
						new DisplayEvent ().start ("test 8");
						pause (2);
						display ("display test done");
						pause (2);
					}
					
					display ("declining");							
					pause (2);
					result.setSuccessful (false);
					result.setOperatorMessage ("Invalid Card");
					result.setCard (new EPSCard ());
					result.getCard ().setPan ("1234567890123456");
					result.getCard ().setExpiryMMYY ("1212");
					// The tender is never set on a decline, so the request value is passed in for
					// the receipt.
					printEftVoucher (result, request.getValue ());
					break; 
				}
				default:
				{
					display ("TXT_authorising");
					pause (2);
					result.setSuccessful (true);
					result.setAcquirerTimestamp (new Date());
					result.setAuthorisationCode ("1234");
					result.setMiscellaneousData ("Authorised OFFLINE");
					// The reference is passed as a string here, from the static stan.
					result.setAcquirerTransactionReference ("" + ++stan);
					result.setTender (request.getValue ());	
					result.setCashback (request.getCashback ());	
	
					if (result.getCard ().getName () == null)
					{
						result.getCard ().setName ("VISA", fixedCardName);
					}
					
					// When the test is enabled, a coin flip clears the PAN, expiry and track 2.
					if (cardCircuitTestEnabled)
					{
						if (new SecureRandom ().nextFloat () > 0.5)
						{
							log.info ("clearing card PAN to simulate CardCircuit-only response");
							result.getCard ().setPan (null);
							result.getCard ().setExpiryMMYY (null);
							result.getCard ().setTrack2 (null);
						}
					}
					
						// Fixed bin, country, last four digits and PAN are written after that
						// step, whichever way the coin flip went.
						result.getCard().setCardBin("1234");
						result.getCard().setCardCountryCode("GBR");
						result.getCard().setCardLast4("1234");
						result.getCard().setPan("0123456789011234");

							
					// Asks the host to approve a fixed signature; only an approval stores it on
					// the result.
					verifySignature (result);

					if (embeddedPrinting)
					{
						result.setText (embeddedEftVoucher (result));
					}
					else
					{
						printEftVoucher (result);
					}
	
					if (argIncludeDCCTender)
					{
						BigDecimal exchangeRate = getExchangeRate (request.getCurrency ());
						// The absolute value is divided by the rate in float and rounded half up
						// to two decimals. For example, 10.00 at 1.66 gives 6.02.
						BigDecimal dccValue = new BigDecimal (request.getValue ().abs ().floatValue () / exchangeRate.floatValue ()).setScale (2, RoundingMode.HALF_UP);
						result.setDCCTender (new EPSTender("DCC", dccValue, defaultCurrency, exchangeRate));
					}			
				}
				}

				
				if (request.getAction () == EPSRequest.PAYMENT_WITH_LOYALTY)
				{
					// A yes reads a loyalty card, awards ten points per unit rounded down and sets
					// loyaltyAllowed false; any other reply sets it true.
					if (getOperatorConfirmation ("TXT_LOYALTY_PROMPT", null) == 1)
					{
						display ("processing loyalty");

						result.setLoyaltyCard (readCard ("9876543210"));

						pause (2);

						result.setLoyaltyAmount (request.getValue ().movePointRight (1).setScale (0, BigDecimal.ROUND_DOWN));
						print ("" + result.getLoyaltyAmount () + " points allocated");
						result.setLoyaltyAllowed (false);
					}
					else
					{
						result.setLoyaltyAllowed (true);
					}
				}

				// Any missing card fields get fixed values, and a result with no card gets a
				// complete fixed one.
				EPSCard resultCard = result.getCard ();

				if(resultCard==null)
				{
					resultCard = new EPSCard ();
					resultCard.setPan ("1234567890111234");
					resultCard.setCardBin("1234");
					resultCard.setCardLast4("1234");
					resultCard.setCardCountryCode("GBR");
					resultCard.setVaultCardToken("1234567890111234");
					resultCard.setCardAlias("CardAlias123");
					resultCard.setExpiryYYMM("3012");
					resultCard.setExpiryMMYY("1230");
					result.setCard (resultCard);
				}
				else
				{
					if(result.getCard().getCardBin()==null)
						result.getCard().setCardBin("1234");
					if(result.getCard().getCardLast4()==null)
						result.getCard().setCardLast4("1234");
					if(result.getCard().getCardCountryCode()==null)
						result.getCard().setCardCountryCode("GBR");
					if(Utils.isNullOrEmpty(result.getCard().getPan()))
						result.getCard().setPan("1234567890111234");
					if(result.getCard().getVaultCardToken()==null)
						result.getCard().setVaultCardToken("1234567890111234");
					if(result.getCard().getCardAlias()==null)
						result.getCard().setCardAlias("CardAlias123");
					if(result.getCard().getExpiryMMYY()==null)
						result.getCard().setExpiryMMYY("1230");
					if(result.getCard().getExpiryYYMM()==null)
						result.getCard().setExpiryYYMM("3012"); //make sure all required fields are populated
				}
				// A missing loyalty brand or id gets a fixed default.
				if(result.getLoyaltyBrand()==null)
					result.setLoyaltyBrand("CE_LOYALTY");
				if(result.getLoyaltyId()==null)
					result.setLoyaltyId("LOYALTY_1234"); 
			}
		}

		return result;
	}


	private void printEftVoucher (EPSResult result)
	{
		printEftVoucher (result, null);
	}


	/**
	 * A null value means the tender is printed. A failed result prints "transaction declined" in
	 * place of the code, and the last line carries the Barcode attribute.
	 */
	private synchronized void printEftVoucher (EPSResult result, BigDecimal value)
	{
		boolean authorised  = result.isSuccessful ();
		String authCode = result.getAuthorisationCode () != null? result.getAuthorisationCode (): "1234";

		if (value == null)
		{
			value = result.getTender ();
		}

		AttributedText[] lines = new AttributedText[8];
		lines[0] = new AttributedText ("EFT Voucher", "Centre");
		lines[1] = new AttributedText ("");
		lines[2] = new AttributedText ("" + new Date (), "Centre");
		lines[3] = new AttributedText ("");
		lines[4] = new AttributedText ("Goods^" + valueFormat.format (value), "Split");
		lines[5] = new AttributedText ("");
		String line6Text = authorised ? "authorisation code: " + authCode: "transaction declined";
		lines[6] = new AttributedText (line6Text, new String [] {"Centre", "Bold"});
		lines[7] = new AttributedText ("1234567890123", new String [] {"Barcode", "Centre"});	// Barcoded receipt data.

		DeviceRequest request = new DeviceRequest (DeviceRequest.PRINT);
		request.setText (lines);
		DeviceResponse response = host.deviceAccess (request);
		log.info ("print " + (response.isSuccessful ()? "successful" : "failed") +  " - device properties " + response.getDeviceProperties ());
	}


	/**
	 * Prints the description and the formatted value on a split line; the host's response is not
	 * checked.
	 */
	private synchronized void printTopUpVoucher (String description, BigDecimal value)
	{
		AttributedText[] lines = new AttributedText[6];
		lines[0] = new AttributedText ("Top-Up Voucher", "Centre");
		lines[1] = new AttributedText ("");
		lines[2] = new AttributedText ("" + new Date (), "Centre");
		lines[3] = new AttributedText ("");
		lines[4] = new AttributedText (description + "^" + valueFormat.format (value), "Split");
		lines[5] = new AttributedText ("");

		DeviceRequest request = new DeviceRequest (DeviceRequest.PRINT);
		request.setText (lines);
		host.deviceAccess (request);
	}


	private EPSCard readCard ()
	{
		return readCard ("1234567890123456");
	}


	/**
	 * Uses the device's card when the read succeeds and cleans any track 2 on it; otherwise falls
	 * back to allocateCard with the given default id.
	 */
	private EPSCard readCard (String defaultCardId)
	{
		DeviceResponse cardReadResponse = host.deviceAccess (new DeviceRequest (DeviceRequest.READ_CARD));

		EPSCard card;

		if (cardReadResponse.isSuccessful () && cardReadResponse.getCard () != null)
		{
			card = cardReadResponse.getCard ();
			
			if (card.getTrack2() != null)
			{
				validateTrack2 (card);
			}
		}
		else
		{
			card = allocateCard (defaultCardId);
		}

		return card;
	}

	/**
	 * Strips one leading ';' and one trailing '?', then takes the PAN before '=' and the next four
	 * characters as YYMM. For example, ";123456=2512101?" gives PAN 123456 and expiry 2512.
	 */
	private void validateTrack2 (EPSCard card)
	{
		String track2 = card.getTrack2 ().trim ();
		
		if (track2.startsWith (";"))
		{
			track2 = track2.substring (1);
		}
		
		if (track2.endsWith ("?"))
		{
			track2 = track2.substring (0, track2.length () - 1);
		}
		
		card.setTrack2 (track2);
		int separatorPos = track2.indexOf ("=");

		if (separatorPos >= 0)
		{
			card.setPan ((track2.substring (0, separatorPos)));
			
			// The expiry is set only when at least four characters follow '='.
			if (track2.length () - separatorPos > 4)
			{
				card.setExpiryYYMM (track2.substring (separatorPos + 1, separatorPos + 5));
			}
		}
	}
	
	private void verifySignature (EPSResult argResult)
	{
		String sigString = "e3S-  ( _& _% _- ^, ]> ^5 \\N ^: \\T ^; ]R ^7pa\\EB_ P_ X_ X  0 _/  H! J! *! ;#!B$\"8\"!:\"!<$#Z$#E$#%##2!!:pfR!U__G__?_ 8__7__?^_V^_M^_M__>^_J__<^^F^^:__(^]>_^7^]U__H_^R ^O _F!_V  Y! *\" %! \\  S! 3  S  9  0__^__W__1__D^^T__0^^@_^7^]N_].__X ^3 _;!_0 _U!_]\"  ! *\" .! ,! -\"!,!!^pi(U[_ Q_ P_ J_ Y_ P_ C_ 3_ B_ +^ Z_ 8^_G__-__-]^_]^T__!]^Z__(^^A__A_^L ^G _L!_[!_.!_?#_,#_D!_M#_1!_<\"_0 _U _Y__S__?^ 0^ Q^ @\\ S\\ J^ 1] #pi=YX__U _% _  _# ^3 ]1 ^; \\Q ^8 \\P ^8 \\F ^&pi.P@ _7  H  @! J! 3# 7$!;\" >$!_\" ?$!-p";
		// The fixed encoded signature is decoded into points by OPIParser.
		Point[] signature = OPIParser.decodeSignature (sigString.getBytes ());
		DeviceRequest request = new DeviceRequest (DeviceRequest.DISPLAY_YES_NO, "Signature OK");
		request.setSignature (signature);
		DeviceResponse response = host.deviceAccess (request);
		
		if (response.isSuccessful ())
		{
			if (response.getOperatorInputBoolean ())
			{
				log.info ("Signature accepted");
				argResult.setSignature (signature);
			}
			else
			{
				log.info ("Signature rejected");
			}
		}	
		else
		{
			log.info ("Signature verification request failed");
		}
	}


	/** Prints text on the host printer from a separate thread. */

	private class PrintEvent implements Runnable
	{
		/**
		 * Each PrintEvent owns one thread and is started once; run calls host.print without
		 * checking the abort flag.
		 */
		private Thread thread;
		private String text;


		public void run ()
		{
			log.info ("PrintEvent <" + text + "> " + (host.print (text)? "successful": "failed/cancelled"));
		}


		private void start (String text)
		{
			this.text = text;
			thread = new Thread (this, "PrintEvent[" + hashCode () + "]");
			thread.start ();
		}
	}
	
	
	/** Test secure java object stored in a secure file.
	  * @see java.io.Serializable 
	  */
	
	private static class SecureData implements Serializable
	{
		/**
		 * Serializable test object that init reads from and writes back to the secure file; init
		 * zeroes its fields once it has finished with it.
		 */
		private static final long serialVersionUID = 1L;

		private char[] secretId;
		private int secretNumber;
		
		SecureData (char[] secretId, int secretNumber)
		{
			this.secretId = secretId;
			this.secretNumber = secretNumber;
		}
	}
}
