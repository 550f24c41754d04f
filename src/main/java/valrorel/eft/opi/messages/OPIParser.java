/*
 * Translates between the EPS domain objects (sale items, tender lines and tenders, cards, cheques,
 * vouchers, wallets, request and result totals, attributed print lines) and XMLElement trees, in
 * both directions. The ifsfCompliance field selects a dialect, and setIfsfCompliance derives
 * enhancedIfsfEnabled from it. Encoders use both fields to choose element names, text escapes and
 * which optional attributes to write, while parsers accept the spellings of several dialects at
 * once. Most parsers wrap each item or field in its own try block, so a bad value is logged and
 * skipped instead of failing the whole message. Totals pass through the inner
 * TotalAmountNormaliser, which gathers amounts from a request, result or element and writes them
 * to the other side. Static helpers format timestamps and pack signature points into a compact
 * byte stream carried as Base64, and a static table shared by every instance caches
 * single-character currency mappings.
 */
package valrorel.eft.opi.messages;

import java.awt.Point;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import valrorel.eft.common.DatatypeConverter;
import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCheque;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTaxCode;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.EPSUnitMeasure;
import valrorel.eft.interfaces.EPSVoucher;
import valrorel.eft.interfaces.EPSWallet;
import valrorel.eft.opi.messages.xml.XMLAttribute;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.opi.messages.xml.XMLUtils;

/**
 * Instance methods depend on the two dialect fields, which belong to each instance; the static
 * helpers do not read them.
 */
public class OPIParser
{
	private static EPSLogger	log					= EPSLogger.getEPSLogger (OPIParser.class);
	/**
	 * Defaults to IFSF. Assigning it directly instead of through setIfsfCompliance leaves
	 * enhancedIfsfEnabled unchanged, so the two can disagree; only the setter keeps them in step.
	 */
	protected int				ifsfCompliance		= IFSF;

	/**
	 * Dialect codes. Only LUCAS, STRICT_IFSF and IFSF_LITE are tested by name in this class. IFSF,
	 * the default, gets neither the Lucas element names and escapes nor the restrictions of the
	 * other two.
	 */
	public static final int		IFSF				= 0;
	public static final int		LUCAS				= 1;
	public static final int		STRICT_IFSF			= 2;	// behave exactly like the protocol spec
	public static final int		IFSF_LITE			= 3;
	/**
	 * True for IFSF and LUCAS, and false for STRICT_IFSF and IFSF_LITE once setIfsfCompliance has
	 * run. It gates optional output in encodeSaleItems, encodeCardData and encodeTotalAmount. No
	 * parse method reads it, so extended elements are still accepted in every dialect.
	 */
	protected boolean			enhancedIfsfEnabled	= true;

	/**
	 * Static initialisers run in textual order, and lucasCurrencyMap is declared further down
	 * without an initialiser, so the table created here survives. Adding an initialiser to that
	 * declaration would replace this table after the block runs.
	 */
	static
	{
		lucasCurrencyMap = new Hashtable<String, String> ();
	}

	/**
	 * Timestamp for the current moment, in the same form as the Date overload.
	 */
	public static String buildTimestamp ()
	{
		return buildTimestamp (new Date ());
	}

	/**
	 * Builds the local date and time joined by a literal T, with no fractional seconds or zone
	 * offset, using the default time zone. A fresh SimpleDateFormat is created on each call
	 * because that class is not safe to share between threads.
	 */
	public static String buildTimestamp (Date time)
	{
		// A null time is treated as now rather than rejected.
		if (time == null)
		{
			time = new Date ();
		}

		return new SimpleDateFormat ("yyyy-MM-dd").format (time) + "T" + new SimpleDateFormat ("HH:mm:ss").format (time);
	}

	public static String buildDatestamp ()
	{
		return buildDatestamp (new Date ());
	}

	/**
	 * Date-only yyyy-MM-dd form in the default time zone; null again means today.
	 */
	public static String buildDatestamp (Date date)
	{
		if (date == null)
		{
			date = new Date ();
		}

		return new SimpleDateFormat ("yyyy-MM-dd").format (date);
	}

	/**
	 * Inverse of buildTimestamp: every T is replaced by a space so that one pattern can parse the
	 * text. DateFormat.parse(String) stops at the end of the pattern, so a trailing zone or
	 * fraction is ignored rather than rejected, and the text is read in the default time zone. A
	 * null argument throws NullPointerException from replaceAll.
	 */
	public static Date parseTimestamp (String timestamp) throws ParseException
	{
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		return formatter.parse (timestamp.replaceAll ("T", " "));
	}

	/**
	 * Parses only the leading yyyy-MM-dd part; DateFormat.parse ignores anything after it.
	 */
	public static Date parseDatestamp (String datestamp) throws ParseException
	{
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
		return formatter.parse (datestamp);
	}

	public static XMLElement addChild (XMLElement parent, String child)
	{
		return addChild (parent, child, null);
	}

	/**
	 * Creates the named element, sets its text only when text is non-null, appends it to parent
	 * and returns the new child so callers can add attributes or children to it. A null text
	 * therefore yields an element with no text at all rather than an empty string.
	 */
	public static XMLElement addChild (XMLElement parent, String child, String text)
	{
		XMLElement result = XMLFactory.createXMLElement (child);
		if (text != null)
		{
			result.setText (text);
		}

		parent.addChild (result);
		return result;
	}

	/**
	 * Thin static wrappers over XMLElement lookups, used by the cheque parser.
	 */
	public static XMLElement getChild (XMLElement parent, String child)
	{
		return parent.getChild (child);
	}

	public static List<XMLElement> getChildren (XMLElement parent, String child)
	{
		return parent.getChildren (child);
	}

	public int getIfsfCompliance ()
	{
		return ifsfCompliance;
	}

	/**
	 * Keeps enhancedIfsfEnabled in step with the dialect. It becomes false only for STRICT_IFSF
	 * and IFSF_LITE, so any other value, unknown codes included, leaves the extended output on.
	 */
	public void setIfsfCompliance (int ifsfCompliance)
	{
		this.ifsfCompliance = ifsfCompliance;
		enhancedIfsfEnabled = (ifsfCompliance != STRICT_IFSF && ifsfCompliance != IFSF_LITE);
	}

	/**
	 * Builds one EPSProduct per SaleItem child, in document order. Each item is handled in its own
	 * try block. An item with no ProductCode or ProductGroup, no Amount, or a non-numeric number
	 * throws, is logged and is left out, while the remaining items are still read. The returned
	 * list can therefore be shorter than the element count, and it is empty when there are no
	 * SaleItem children.
	 */
	protected List<EPSProduct> parseSaleItems (XMLElement root)
	{
		List<EPSProduct> products = new ArrayList<EPSProduct> ();

		List<XMLElement> saleItems = root.getChildren ("SaleItem");
		if (saleItems.size () > 0)
		{
			for (int i = 0; i < saleItems.size (); i++)
			{
				XMLElement item = saleItems.get (i);

				try
				{
					XMLElement productCode = item.getChild ("ProductCode");
					if (productCode == null) // fallback to support Lucas-style
												// interface
					{
						productCode = item.getChild ("ProductGroup");
					}
					// If neither code element exists, productCode is null here and getText throws,
					// so the catch below drops this item.
					String eftCode = productCode.getText ();

					// A missing Quantity becomes zero rather than failing the item.
					BigDecimal quantity;
					XMLElement eQuantity = item.getChild ("Quantity");
					if (eQuantity != null)
					{
						quantity = new BigDecimal (eQuantity.getText ());
					}
					else
					{
						quantity = new BigDecimal (0);
					}

					XMLElement amount = item.getChild ("Amount");
					BigDecimal value = new BigDecimal (amount.getText ());

					EPSProduct product = new EPSProduct (eftCode, quantity, value);

					// Without an ItemID, the line number is the 1-based position among all
					// SaleItem elements, counting items that were dropped. The third element
					// therefore gets 3 even if the second one failed.
					String itemId = item.getAttributeValue ("ItemID");
					if (itemId != null)
					{
						product.setLineItem (itemId);
					}
					else
					{
						log.warn ("missing mandatory ItemID");
						product.setLineItem (i + 1);
					}

					// original line amount
					String originalAmount = amount.getAttributeValue ("OriginalAmount");
					if (originalAmount != null)
					{
						product.setOriginalValue (new BigDecimal (originalAmount));
					}

					XMLElement eDepartment = item.getChild ("Department");
					if (eDepartment != null)
					{
						product.setDepartment (eDepartment.getText ());
					}

					XMLElement eTaxCode = item.getChild ("TaxCode");
					XMLElement eTaxRate = item.getChild ("TaxRate");

					char taxLetter = 0;
					BigDecimal taxRate = null;

					EPSTaxCode taxCode = null;

					// Blank tax codes are ignored, and only the first character is kept, so a code
					// of AB becomes A. TaxRate is read only inside this branch, so a rate without
					// a code is ignored.
					if (eTaxCode != null && eTaxCode.getText () != null && !eTaxCode.getText ().trim ().equals (""))
					{
						taxLetter = eTaxCode.getText ().charAt (0);
						taxCode = new EPSTaxCode (taxLetter);

						if (eTaxRate != null && eTaxRate.getText () != null && !Utils.isNullOrEmpty (eTaxRate.getText ().trim ()))
						{
							taxRate = new BigDecimal (eTaxRate.getText ());

							taxCode.setRate (taxRate);
						}

						product.setTaxCode (taxCode);
					}

					// The text is trimmed before the unit lookup; a blank value leaves the unit
					// unset.
					XMLElement eUnitMeasure = item.getChild ("UnitMeasure");
					if (eUnitMeasure != null && eUnitMeasure.getText () != null && !eUnitMeasure.getText ().trim ().equals (""))
					{
						product.setUnitMeasure (EPSUnitMeasure.lookup (eUnitMeasure.getText ().trim ()));
					}

					XMLElement eUnitPrice = item.getChild ("UnitPrice");
					if (eUnitPrice != null)
					{
						product.setUnitPrice (new BigDecimal (eUnitPrice.getText ()));
					}

					XMLElement eAdditionalProductCode = item.getChild ("AdditionalProductCode");
					if (eAdditionalProductCode != null)
					{
						product.setId (eAdditionalProductCode.getText ());
					}

					XMLElement eAdditionalProductInfo = item.getChild ("AdditionalProductInfo");
					if (eAdditionalProductInfo != null)
					{
						product.setDescription (eAdditionalProductInfo.getText ());
					}

					// Accepted and Promotion are optional flags. If getAttributeValueAsBoolean
					// throws, the error is logged and only that flag is lost; the item itself is
					// kept.
					XMLAttribute aAccepted = item.getAttribute ("Accepted");
					if (aAccepted != null)
					{
						try
						{
							product.setAccepted (item.getAttributeValueAsBoolean ("Accepted"));
						}
						catch (Exception e)
						{
							log.error ("invalid setting for <Accepted>");
						}
					}

					XMLAttribute aInPromotion = item.getAttribute ("Promotion");
					if (aInPromotion != null)
					{
						try
						{
							product.setInPromotion (item.getAttributeValueAsBoolean ("Promotion"));
						}
						catch (Exception e)
						{
							log.error ("invalid setting for <Promotion>");
						}
					}

					products.add (product);
				}
				catch (Exception e)
				{
					log.error ("Invalid SaleItem - " + e);
				}
			}
		}

		return products;
	}

	/**
	 * Builds one EPSTender per TenderLine child from the TenderName text and the TenderAmount. As
	 * with sale items, each line has its own try block. A missing name or amount element, or a
	 * non-numeric amount, drops just that line and logs it.
	 */
	protected List<EPSTender> parseTenderLines (XMLElement root)
	{
		List<EPSTender> tenders = new ArrayList<EPSTender> ();

		List<XMLElement> tenderLines = root.getChildren ("TenderLine");

		if (tenderLines.size () > 0)
		{
			for (int i = 0; i < tenderLines.size (); i++)
			{
				XMLElement item = tenderLines.get (i);
				try
				{
					XMLElement tenderNameElement = item.getChild ("TenderName");
					String tendername = tenderNameElement.getText ();

					XMLElement amountElement = item.getChild ("TenderAmount");
					BigDecimal value = new BigDecimal (amountElement.getText ());

					EPSTender tender = new EPSTender (tendername, value);

					// The line number is the run of digits at the end of TenderSeqId: T12 gives
					// 12, 007 gives 7, and A gives an empty run that falls back to the 1-based
					// position. An absent attribute makes itemId null, so length() throws and the
					// catch drops the line. A digit run too large for an int fails parseInt and
					// drops the line as well.
					String itemId = item.getAttributeValue ("TenderSeqId");
					int digits = 0;
					for (int j = itemId.length () - 1; j >= 0 && Character.isDigit (itemId.charAt (j)); j--)
					{
						digits++;
					}

					// trailing digits of the sequence id
					String itemIdString = itemId.substring (itemId.length () - digits);
					if (itemIdString != null && itemIdString.length () > 0)
					{
						tender.setLineItem (Integer.parseInt (itemIdString));
					}
					else
					{
						log.warn ("missing mandatory TenderSeqId");
						tender.setLineItem (i + 1);
					}

					tenders.add (tender);
				}
				catch (Exception e)
				{
					log.error ("Invalid TenderItem - " + e);
				}
			}
		}

		return tenders;
	}

	/**
	 * Appends one SaleItem per product, in list order. The sequence of addChild calls fixes the
	 * order of child elements in the output, so reordering these blocks changes the message
	 * layout. Optional parts are written only when the product has a value. The Accepted,
	 * Promotion, Department and OriginalAmount extras also need enhancedIfsfEnabled.
	 */
	protected void encodeSaleItems (XMLElement root, List<EPSProduct> products)
	{
		for (int i = 0; i < products.size (); i++)
		{
			EPSProduct product = products.get (i);

			XMLElement saleItem = addChild (root, "SaleItem");
			if (root.getName ().endsWith ("Response") && product.getLineItem () != 0)
			{
				saleItem.setAttribute ("ItemID", product.getFormattedLineItem ());
			}
			else
			{
				saleItem.setAttribute ("ItemID", "_" + (i + 1));
			}

			if (enhancedIfsfEnabled)
			{
				// Acceptance has three states: accepted writes true, explicitly not accepted
				// writes false, and neither omits the attribute.
				if (product.isAccepted ())
				{
					saleItem.setAttribute ("Accepted", "true");
				}
				else if (product.isNotAccepted ())
				{
					saleItem.setAttribute ("Accepted", "false");
				}

				if (product.isInPromotion ())
				{
					saleItem.setAttribute ("Promotion", "true");
				}
			}

			// Lucas uses ProductGroup for the product code, which parseSaleItems accepts as its
			// fallback.
			if (ifsfCompliance == LUCAS)
			{
				XMLElement productGroup = addChild (saleItem, "ProductGroup");
				productGroup.setText (product.getEftCodeString ());
			}
			else
			{
				XMLElement productCode = addChild (saleItem, "ProductCode");
				productCode.setText (product.getEftCodeString ());
			}

			if (product.getDepartmentId () != null && enhancedIfsfEnabled)
			{
				XMLElement department = addChild (saleItem, "Department");
				department.setText (product.getDepartmentId ());
			}

			XMLElement amount = addChild (saleItem, "Amount");
			// Amounts are written with BigDecimal.toString, so the scale is kept and 10.50 stays
			// 10.50. A value with a large negative scale can appear in exponent form.
			amount.setText ("" + product.getValue ());
			if (enhancedIfsfEnabled && product.getOriginalValue () != null)
			{
				amount.setAttribute ("OriginalAmount", "" + product.getOriginalValue ());
			}

			if (product.getUnitMeasure () != null)
			{
				XMLElement unitMeasure = addChild (saleItem, "UnitMeasure");
				unitMeasure.setText ("" + product.getUnitMeasure ().getText ());
			}

			if (product.getUnitPrice () != null)
			{
				XMLElement unitPrice = addChild (saleItem, "UnitPrice");
				unitPrice.setText ("" + product.getUnitPrice ());
			}

			XMLElement quantity = addChild (saleItem, "Quantity");
			quantity.setText ("" + product.getQuantity ());

			// TaxCode and TaxRate are written together whenever a tax code exists, with TaxCode
			// holding only its letter.
			if (product.getTaxCode () != null)
			{
				XMLElement taxCode = addChild (saleItem, "TaxCode");
				XMLElement taxRate = addChild (saleItem, "TaxRate");

				taxCode.setText ("" + product.getTaxCode ().getLetter ());
				taxRate.setText ("" + product.getTaxCode ().getRate ());
			}

			if (product.getId () != null)
			{
				XMLElement additionalProductCode = addChild (saleItem, "AdditionalProductCode");
				additionalProductCode.setText (product.getId ());
			}

			if (product.getDescription () != null)
			{
				XMLElement additionalProductInfo = addChild (saleItem, "AdditionalProductInfo");
				additionalProductInfo.setText (product.getDescription ());
			}
		}
	}

	/**
	 * A null list writes nothing. Null entries are skipped, but the index still advances, so
	 * TenderSeqId reflects the list position: for a list a, null, b the lines are numbered 1 and
	 * 3. parseTenderLines reads these numbers back from the trailing digits.
	 */
	protected void encodeTenderItems (XMLElement root, List<EPSTender> tenders)
	{
		if (tenders != null)
		{
			for (int i = 0; i < tenders.size (); i++)
			{
				EPSTender tender = tenders.get (i);
				if (tender != null)
				{
					XMLElement tenderItem = addChild (root, "TenderLine");

					tenderItem.setAttribute ("TenderSeqId", String.valueOf (i + 1));

					if (tender.getId () != null)
					{
						XMLElement tenderName = addChild (tenderItem, "TenderName");
						tenderName.setText ("" + tender.getId ());
					}

					if (tender.getValue () != null)
					{
						XMLElement tenderAmount = addChild (tenderItem, "TenderAmount");
						tenderAmount.setText ("" + tender.getValue ());
					}
				}
			}
		}
	}

	/**
	 * Writes one print line, applying each attribute token in array order. For LUCAS, barcode and
	 * font effects are embedded in the text as backslash control sequences; other dialects express
	 * them as attributes on textLine. Alignment, printer, paper-cut, fiscal and key=value tokens
	 * become attributes in every dialect. A token matching none of these is only logged.
	 */
	protected void encodePrintLine (XMLElement textLine, AttributedText attributedText)
	{
		String line = attributedText.getText ();
		String[] attributes = attributedText.getAttributes ();

		boolean lucasBold = false;
		boolean lucasWide = false;
		boolean lucasHigh = false;

		// CharStyle attributes are numbered from 1 on each line, so two Bold tokens write
		// CharStyle1 and CharStyle2.
		int charStyleIndex = 1;

		for (int i = 0; i < attributes.length; i++)
		{
			if (attributes[i].startsWith ("Barcode"))
			{
				String typeLucas; // type number supported by Lucas
				String typeOther; // string type supported by other implementations
				// The Lucas numeric type and the name used by other dialects are chosen together
				// so that the two stay paired.
				if ("Barcode128".equals (attributes[i]))
				{
					typeLucas = "110";
					typeOther = "CODE128";
				}
				else if ("BarcodeEAN13".equals (attributes[i]))
				{
					typeLucas = "104";
					typeOther = "EAN13";
				}
				else if ("BarcodeEAN8".equals (attributes[i]))
				{
					typeLucas = "103";
					typeOther = "EAN8";
				}
				else if ("BarcodeITF".equals (attributes[i]))
				{
					typeLucas = "106";
					typeOther = "ITF";
				}
				else // just Barcode
				{
					// A plain Barcode token picks a symbology from the text length: 13 characters
					// gives EAN13, 8 gives EAN8, and any other length gives ITF.
					switch (line.length ())
					{
					case 13:
						typeLucas = "104";
						typeOther = "EAN13";
						break;

					case 8:
						typeLucas = "103";
						typeOther = "EAN8";
						break;

					default:
						typeLucas = "106";
						typeOther = "ITF";
					}
				}

				if (ifsfCompliance == LUCAS)
				{
					// The Lucas form wraps the text in a bc sequence carrying the numeric type,
					// fixed parameters and the quoted text. Because line is replaced here, any
					// Lucas font wrapper added after the loop encloses this whole sequence.
					line = "\\bc " + typeLucas + " 3 2 2 2 \"" + line + "\"\\";
				}
				else
				{
					textLine.setAttribute ("Barcode", typeOther);
				}
			}
			else if ("Bold".equals (attributes[i]))
			{
				if (ifsfCompliance == LUCAS)
				{
					// Lucas font effects are only recorded here and applied once after the loop,
					// so their order in the array does not matter.
					lucasBold = true;
				}
				else
				{
					textLine.setAttribute ("CharStyle" + charStyleIndex++, "Bold");
				}
			}
			else if ("DoubleHeight".equals (attributes[i]))
			{
				if (ifsfCompliance == LUCAS)
				{
					lucasHigh = true;
				}
				else
				{
					textLine.setAttribute ("Height", "Double");
				}
			}
			else if ("DoubleWidth".equals (attributes[i]))
			{
				if (ifsfCompliance == LUCAS)
				{
					lucasWide = true;
				}
				else
				{
					textLine.setAttribute ("Width", "Double");
				}
			}
			else if ("Centre".equals (attributes[i]))
			{
				textLine.setAttribute ("Alignment", "Centre");
			}
			else if ("Right".equals (attributes[i]))
			{
				textLine.setAttribute ("Alignment", "Right");
			}
			else if ("Split".equals (attributes[i]))
			{
				textLine.setAttribute ("Alignment", "Split");
			}
			else if ("Journal".equals (attributes[i]))
			{
				textLine.setAttribute ("Printer", "Journal");
			}
			else if ("Merchant".equals (attributes[i]))
			{
				textLine.setAttribute ("Printer", "Merchant");
			}
			else if ("PaperCut".equals (attributes[i]))
			{
				textLine.setAttribute ("PaperCut", "true");
			}
			else if ("Fiscal".equals (attributes[i]))
			{
				textLine.setAttribute ("Fiscal", "true");
			}
			else if (attributes[i].indexOf ("=") != -1)
			{
				//
				// - any other attributes will be handled here, key/value pairs separated by "="
				//
				int j = attributes[i].indexOf ("=");
				// The token is split at the first equals sign and both sides are trimmed. A token
				// such as Key = a=b therefore sets attribute Key to a=b, so a value may itself
				// contain equals signs.
				textLine.setAttribute (attributes[i].substring (0, j).trim (), attributes[i].substring (j + 1).trim ());
			}
			else
			{
				log.warn ("attribute <" + attributes[i] + "> not supported");
			}
		}

		// The codes are emitted in the fixed order bold, high, wide. With Bold and DoubleWidth,
		// the text X becomes \cfBW\X\cfbw\, where the lowercase tail mirrors the uppercase head.
		if (lucasBold || lucasHigh || lucasWide)
		{
			String head = "";
			String tail = "";

			if (lucasBold)
			{
				head += "B";
				tail += "b";
			}

			if (lucasHigh)
			{
				head += "H";
				tail += "h";
			}

			if (lucasWide)
			{
				head += "W";
				tail += "w";
			}

			line = "\\cf" + head + "\\" + line + "\\cf" + tail + "\\";
		}

		textLine.setText (line);
	}

	/**
	 * Reverse of encodePrintLine for the attribute form. XML attribute names and values are
	 * matched without regard to case and turned into the tokens encodePrintLine understands, in
	 * the order the element reports its attributes. Lucas in-text control sequences are not
	 * decoded; the text is kept as it is. Known keys with unrecognised values, such as a Height
	 * other than double, are dropped without a log entry.
	 */
	protected AttributedText parsePrintLine (XMLElement textLine)
	{
		String text = textLine.getText ();

		Iterator<XMLAttribute> xmlAttributes = textLine.getAttributes ().iterator ();

		List<String> attributeList = new ArrayList<String> ();

		while (xmlAttributes.hasNext ())
		{
			XMLAttribute xmlAttribute = xmlAttributes.next ();
			String key = xmlAttribute.getName ();
			String value = xmlAttribute.getValue ();

			// Any key beginning with charstyle is accepted, which matches the numbered CharStyle1
			// and CharStyle2 names the encoder writes.
			if (key.toLowerCase (Locale.ENGLISH).startsWith ("charstyle"))
			{
				if (value.equalsIgnoreCase ("bold"))
				{
					attributeList.add ("Bold");
				}
				else if (value.equalsIgnoreCase ("bar") || value.equalsIgnoreCase ("barcode"))
				{
					attributeList.add ("Barcode");
				}
			}
			else if (key.equalsIgnoreCase ("charset"))
			{
				if (value.equalsIgnoreCase ("bar") || value.equalsIgnoreCase ("barcode"))
				{
					try
					{
						// Barcode text must parse as a BigInteger, that is an optional sign
						// followed by decimal digits. Otherwise the barcode token is dropped and
						// logged while the text is kept. A line with no text also makes the
						// constructor throw and is handled the same way.
						new BigInteger (text);
						attributeList.add ("Barcode");
					}
					catch (Exception e)
					{
						log.error ("invalid barcode <" + text + ">");
					}
				}
			}
			else if (key.equalsIgnoreCase ("barcode"))
			{
				try
				{
					new BigInteger (text);
					if (value.equalsIgnoreCase ("code128"))
					{
						attributeList.add ("Barcode128");
					}
					else if (value.equalsIgnoreCase ("ean8"))
					{
						attributeList.add ("BarcodeEAN8");
					}
					else if (value.equalsIgnoreCase ("ean13"))
					{
						attributeList.add ("BarcodeEAN13");
					}
					else if (value.equalsIgnoreCase ("itf"))
					{
						attributeList.add ("BarcodeITF");
					}
					else
					{
						// An unknown barcode type still yields a plain Barcode token, so the
						// encoder later chooses a symbology from the text length.
						log.error ("invalid barcode type <" + value + "> - reverting to auto-selection");
						attributeList.add ("Barcode");
					}
				}
				catch (Exception e)
				{
					log.error ("invalid barcode <" + text + ">");
				}
			}
			else if (key.equalsIgnoreCase ("height"))
			{
				if (value.equalsIgnoreCase ("double"))
				{
					attributeList.add ("DoubleHeight");
				}
			}
			else if (key.equalsIgnoreCase ("width"))
			{
				if (value.equalsIgnoreCase ("double"))
				{
					attributeList.add ("DoubleWidth");
				}
			}
			else if (key.equalsIgnoreCase ("alignment"))
			{
				if (value.equalsIgnoreCase ("right"))
				{
					attributeList.add ("Right");
				}
				else if (value.equalsIgnoreCase ("centre") || value.equalsIgnoreCase ("center"))
				{
					attributeList.add ("Centre");
				}
				else if (value.equalsIgnoreCase ("split"))
				{
					attributeList.add ("Split");
				}
			}
			else if (key.equalsIgnoreCase ("printer"))
			{
				if (value.equalsIgnoreCase ("Journal"))
				{
					attributeList.add ("Journal");
				}
				else if (value.equalsIgnoreCase ("Merchant"))
				{
					attributeList.add ("Merchant");
				}
				else
				{
					log.error ("invalid setting for Printer - " + value);
				}
			}
			else if (key.equalsIgnoreCase ("papercut"))
			{
				try
				{
					// When getBooleanValue throws, PaperCut is logged and dropped; a false result
					// adds nothing.
					if (XMLUtils.getBooleanValue (value))
					{
						attributeList.add ("PaperCut");
					}
				}
				catch (Exception e)
				{
					log.error ("invalid setting for PaperCut - " + value);
				}
			}
			else if (key.equalsIgnoreCase ("fiscal"))
			{
				// Unlike PaperCut, a non-boolean Fiscal value is kept as Fiscal=value.
				// encodePrintLine's key=value branch turns that token back into a Fiscal attribute
				// with the same value.
				try
				{
					if (XMLUtils.getBooleanValue (value))
					{
						attributeList.add ("Fiscal");
					}
				}
				catch (Exception e)
				{
					attributeList.add ("Fiscal=" + value); // non-boolean value kept as key/value pair
				}
			}
			else
			{
				log.warn ("attribute <" + key + "> not supported");
			}
		}

		// convert list to array
		String[] attributes = new String[attributeList.size ()];
		for (int i = 0; i < attributes.length; i++)
		{
			attributes[i] = attributeList.get (i);
		}

		return new AttributedText (text, attributes);
	}

	protected void encodeChequeData (XMLElement parent, EPSCheque cheque)
	{
		encodeChequeData (parent, cheque, false);
	}

	/**
	 * Writes the cheque fields onto parent itself rather than onto a new child, either as
	 * attributes or as child elements. The two forms differ: ChequeName appears only as an
	 * attribute, while raw data and image appear only as elements. Account and routing are written
	 * only alongside a number, and ID details only alongside an ID type.
	 */
	protected void encodeChequeData (XMLElement parent, EPSCheque cheque, boolean createAsAttributes)
	{
		XMLElement chequeData = parent;
		if (createAsAttributes)
		{
			if (cheque.getType () != null)
			{
				chequeData.setAttribute ("ChequeType", cheque.getType ());
			}

			if (cheque.getName () != null)
			{
				chequeData.setAttribute ("ChequeName", cheque.getName ());
			}

			if (cheque.getNumber () != null)
			{
				chequeData.setAttribute ("ChequeNumber", cheque.getNumber ());

				if (cheque.getAccount () != null)
				{
					chequeData.setAttribute ("ChequeAccount", cheque.getAccount ());
				}

				if (cheque.getRouting () != null)
				{
					chequeData.setAttribute ("ChequeRouting", cheque.getRouting ());
				}
			}

			if (cheque.getIdType () != null)
			{
				chequeData.setAttribute ("ChequeIDType", cheque.getIdType ());

				if (cheque.getIdDetails () != null)
				{
					chequeData.setAttribute ("ChequeIDDetails", cheque.getIdDetails ());
				}
			}
		}
		else
		{
			if (cheque.getType () != null)
			{
				XMLElement chequeType = addChild (chequeData, "ChequeType");
				chequeType.setText (cheque.getType ());
			}

			if (cheque.getNumber () != null)
			{
				XMLElement chequeNumber = addChild (chequeData, "ChequeNumber");
				chequeNumber.setText (cheque.getNumber ());

				if (cheque.getAccount () != null)
				{
					XMLElement chequeAccount = addChild (chequeData, "ChequeAccount");
					chequeAccount.setText (cheque.getAccount ());
				}

				if (cheque.getRouting () != null)
				{
					XMLElement chequeRouting = addChild (chequeData, "ChequeRouting");
					chequeRouting.setText (cheque.getRouting ());
				}
			}

			if (cheque.getIdType () != null)
			{
				XMLElement chequeIDType = addChild (chequeData, "ChequeIDType");
				chequeIDType.setText (cheque.getIdType ());

				if (cheque.getIdDetails () != null)
				{
					XMLElement chequeIDDetails = addChild (chequeData, "ChequeIDDetails");
					chequeIDDetails.setText (cheque.getIdDetails ());
				}
			}

			if (cheque.getRawData () != null)
			{
				XMLElement chequeRawData = addChild (chequeData, "ChequeRawData");
				chequeRawData.setText (cheque.getRawData ());
			}

			if (cheque.getImage () != null)
			{
				XMLElement chequeImage = addChild (chequeData, "ChequeImage");
				chequeImage.setText (cheque.getImage ());
			}
		}

		// ChequeECCApproved is an attribute in both forms and is always written as true or false,
		// never omitted.
		chequeData.setAttribute ("ChequeECCApproved", cheque.isEccApproved () ? "true" : "false");
	}

	/**
	 * Reads each field first as a child element and then as an attribute of the same name, so
	 * output from either form of encodeChequeData is accepted.
	 */
	protected EPSCheque parseChequeData (XMLElement chequeData)
	{
		EPSCheque cheque = new EPSCheque ();

		XMLElement chequeType = getChild (chequeData, "ChequeType");
		if (chequeType != null)
		{
			cheque.setType (chequeType.getText ());
		}
		else
		{
			cheque.setType (chequeData.getAttributeValue ("ChequeType"));
		}

		XMLElement chequeName = getChild (chequeData, "ChequeName");
		if (chequeName != null)
		{
			cheque.setName (chequeName.getText ());
		}
		else
		{
			cheque.setName (chequeData.getAttributeValue ("ChequeName"));
		}

		XMLElement chequeNumber = getChild (chequeData, "ChequeNumber");
		if (chequeNumber != null)
		{
			cheque.setNumber (chequeNumber.getText ());
		}
		else
		{
			cheque.setNumber (chequeData.getAttributeValue ("ChequeNumber"));
		}

		// Account and routing are read only when a number was found, mirroring the encoder, so a
		// routing value sent without a number is ignored.
		if (cheque.getNumber () != null)
		{
			XMLElement chequeAccount = getChild (chequeData, "ChequeAccount");
			if (chequeAccount != null)
			{
				cheque.setAccount (chequeAccount.getText ());
			}
			else
			{
				cheque.setAccount (chequeData.getAttributeValue ("ChequeAccount"));
			}

			XMLElement chequeRouting = getChild (chequeData, "ChequeRouting");
			if (chequeRouting != null)
			{
				cheque.setRouting (chequeRouting.getText ());
			}
			else
			{
				cheque.setRouting (chequeData.getAttributeValue ("ChequeRouting"));
			}
		}

		XMLElement chequeIDType = getChild (chequeData, "ChequeIDType");
		if (chequeIDType != null)
		{
			cheque.setIdType (chequeIDType.getText ());
		}
		else
		{
			cheque.setIdType (chequeData.getAttributeValue ("ChequeIDType"));
		}

		if (cheque.getIdType () != null)
		{
			XMLElement chequeIDDetails = getChild (chequeData, "ChequeIDDetails");
			if (chequeIDDetails != null)
			{
				cheque.setIdDetails (chequeIDDetails.getText ());
			}
			else
			{
				cheque.setIdDetails (chequeData.getAttributeValue ("ChequeIDDetails"));
			}
		}

		XMLElement chequeRawData = getChild (chequeData, "ChequeRawData");
		if (chequeRawData != null)
		{
			cheque.setRawData (chequeRawData.getText ());
		}
		else
		{
			cheque.setRawData (chequeData.getAttributeValue ("ChequeRawData"));
		}

		XMLElement chequeImage = getChild (chequeData, "ChequeImage");
		if (chequeImage != null)
		{
			cheque.setImage (chequeImage.getText ());
		}
		else
		{
			cheque.setImage (chequeData.getAttributeValue ("ChequeImage"));
		}

		// A missing or unreadable ChequeECCApproved attribute throws and is ignored without
		// logging, leaving the cheque's default approval state.
		try
		{
			cheque.setEccApproved (chequeData.getAttributeValueAsBoolean ("ChequeECCApproved"));
		}
		catch (Exception e)
		{
		}

		return cheque;
	}

	/**
	 * Maps EPSCard entry-mode constants to names that parseEntryMode accepts. A value matching
	 * none of the six cases returns null.
	 */
	protected String encodeEntryMode (int entryMode)
	{
		String result = null;

		switch (entryMode)
		{
		case EPSCard.MANUAL:
			result = "Manual";
			break;

		case EPSCard.MSR:
			result = "MSR";
			break;

		case EPSCard.ICC:
			result = "ICC";
			break;

		case EPSCard.RFI:
			result = "RFI";
			break;

		case EPSCard.STORED:
			result = "Stored";
			break;

		case EPSCard.SCAN:
			result = "Scan";
			break;
		}

		return result;
	}

	/**
	 * Maps category constants to names for the Category attribute. parseCardCategory accepts each
	 * of these names and returns the same constant. A value matching no case returns null.
	 */
	protected String encodeCardCategory (int category)
	{
		String result = null;

		switch (category)
		{
		case EPSCard.CREDIT:
			result = "Credit";
			break;

		case EPSCard.DEBIT:
			result = "Debit";
			break;

		case EPSCard.PURCHASING:
			result = "Purchasing";
			break;

		case EPSCard.FUEL:
			result = "Fuel";
			break;

		case EPSCard.BUNKERING:
			result = "Bunkering";
			break;

		case EPSCard.LOYALTY:
			result = "Loyalty";
			break;

		case EPSCard.LOCAL_ACCOUNT:
			result = "LocalAccount";
			break;

		case EPSCard.OPEN_VALUE:
			result = "OpenValue";
			break;

		case EPSCard.PRESET_VALUE:
			result = "PresetValue";
			break;

		case EPSCard.EBT_FOOD:
			result = "EBTFood";
			break;

		case EPSCard.EBT_CASH:
			result = "EBTCash";
			break;
		}

		return result;
	}

	/**
	 * Writes card details in one of two shapes, chosen by the parent's name. A parent whose name
	 * starts with Card gets the full set: tracks, cardholder details, ICC data, PAN and dates, and
	 * tokens. Any other parent gets only PAN, expiry, circuit name and transaction reference as
	 * attributes. CardType, EntryMode, CardHeld, Fallback, Category and the card's extra
	 * attributes are added first in both shapes, but only when enhancedIfsfEnabled is true.
	 */
	protected void encodeCardData (XMLElement parent, EPSCard card)
	{
		boolean fullData = parent.getName ().startsWith ("Card");

		if (enhancedIfsfEnabled)
		{
			parent.setAttribute ("CardType", "" + card.getType ());

			if (card.getEntryMode () != EPSCard.UNKNOWN)
			{
				parent.setAttribute ("EntryMode", encodeEntryMode (card.getEntryMode ()));
			}

			if (card.isHeld ())
			{
				parent.setAttribute ("CardHeld", "true");
			}

			if (card.isFallback ())
			{
				parent.setAttribute ("Fallback", "true");
			}

			// Category 0 means not set and is omitted. Because parseCardCategory returns 0 for
			// unknown text, such a category disappears on a round trip.
			if (card.getCategory () != 0)
			{
				parent.setAttribute ("Category", encodeCardCategory (card.getCategory ()));
			}

			// In the full shape, every entry of the card's property table becomes an attribute of
			// parent. In the short shape only Tender is copied, and parseCardData restores it
			// under the same rule.
			if (card.getAttributes () != null)
			{
				if (fullData)
				{
					Enumeration<?> propertyList = card.getAttributes ().propertyNames ();
					while (propertyList.hasMoreElements ())
					{
						String property = (String) propertyList.nextElement ();
						parent.setAttribute (property, card.getAttributes ().getProperty (property));
					}
				}
				else if (card.getAttributes ().getProperty ("Tender") != null) // embedded within tender
				{
					parent.setAttribute ("Tender", card.getAttributes ().getProperty ("Tender"));
				}
			}
		}

		if (fullData)
		{
			// Lucas has its own EntryMode element, with M for manual and P for every other mode.
			// parseEntryMode maps P to MSR, so an ICC or contactless entry read back through Lucas
			// becomes MSR.
			if (ifsfCompliance == LUCAS)
			{
				XMLElement entryMode = addChild (parent, "EntryMode");

				if (card.getEntryMode () == EPSCard.MANUAL)
				{
					entryMode.setText ("M");
				}
				else
				{
					entryMode.setText ("P");
				}
			}

			if (card.getTrack1 () != null)
			{
				XMLElement track1 = addChild (parent, "Track1");
				// Lucas and IFSF_LITE put track data directly in the Track element; other dialects
				// nest it in an Ascii child. parseCardData accepts both layouts.
				if (ifsfCompliance == LUCAS || ifsfCompliance == OPIParser.IFSF_LITE)
				{
					track1.setText (card.getTrack1 ());
				}
				else
				{
					XMLElement ascii = addChild (track1, "Ascii");
					ascii.setText (card.getTrack1 ());
				}
			}

			if (card.getTrack2 () != null)
			{
				XMLElement track2 = addChild (parent, "Track2");
				if (ifsfCompliance == LUCAS || ifsfCompliance == OPIParser.IFSF_LITE)
				{
					track2.setText (card.getTrack2 ());
				}
				else
				{
					XMLElement ascii = addChild (track2, "Ascii");
					ascii.setText (card.getTrack2 ());
				}
			}

			if (card.getTrack3 () != null)
			{
				XMLElement track3 = addChild (parent, "Track3");
				if (ifsfCompliance == LUCAS || ifsfCompliance == OPIParser.IFSF_LITE)
				{
					track3.setText (card.getTrack3 ());
				}
				else
				{
					XMLElement ascii = addChild (track3, "Ascii");
					ascii.setText (card.getTrack3 ());
				}
			}

			if (enhancedIfsfEnabled && card.getCardholder () != null)
			{
				XMLElement cardholderID = addChild (parent, "Cardholder");
				cardholderID.setText (card.getCardholder ());
			}

			if (enhancedIfsfEnabled && card.getCardHolderName () != null)
			{
				XMLElement cardHolderName = addChild (parent, "CardHolderName");
				cardHolderName.setText (card.getCardHolderName ());
			}

			if (enhancedIfsfEnabled && card.getCardHolderEmail () != null)
			{
				XMLElement cardHolderEmail = addChild (parent, "CardHolderEmail");
				cardHolderEmail.setText (card.getCardHolderEmail ());
			}

			if (enhancedIfsfEnabled && card.getCardBin () != null)
			{
				XMLElement cardBin = addChild (parent, "CardBin");
				cardBin.setText (card.getCardBin ());
			}

			if (enhancedIfsfEnabled && card.getCardLast4 () != null)
			{
				XMLElement cardLast4 = addChild (parent, "CardLast4");
				cardLast4.setText (card.getCardLast4 ());
			}

			if (enhancedIfsfEnabled && card.getCardCountryCode () != null)
			{
				XMLElement cardCountryCode = addChild (parent, "CardCountryCode");
				cardCountryCode.setText (card.getCardCountryCode ());
			}

			// A single ICC element carries up to three attributes and is written only when at
			// least one of them is set.
			if (enhancedIfsfEnabled && (card.getPinpadType () != null || card.getApplicationID () != null || card.getCryptogram () != null))
			{
				XMLElement icc = addChild (parent, "ICC");
				if (card.getPinpadType () != null)
				{
					icc.setAttribute ("Pinpad", card.getPinpadType ());
				}

				if (card.getApplicationID () != null)
				{
					icc.setAttribute ("ApplicationID", card.getApplicationID ());
				}

				if (card.getCryptogram () != null)
				{
					icc.setAttribute ("Cryptogram", card.getCryptogram ());
				}
			}

			// Start date, expiry, issue and security code are tied to the PAN and are skipped when
			// it is absent.
			if (card.getPan () != null)
			{
				XMLElement cardPAN = addChild (parent, "CardPAN");
				cardPAN.setText (card.getPan ());

				if (card.hasStartdate ())
				{
					XMLElement startDate = addChild (parent, "StartDate");
					startDate.setText (card.getStartMMYY ());
				}

				if (card.hasExpirydate ())
				{
					// The expiry element is ExpiryDate for Lucas and EndDate otherwise; the parser
					// accepts both names.
					XMLElement endDate = addChild (parent, ifsfCompliance == OPIParser.LUCAS ? "ExpiryDate" : "EndDate");
					endDate.setText (card.getExpiryMMYY ());
				}

				if (card.getIssue () != null)
				{
					XMLElement issue = addChild (parent, "Issue");
					issue.setText (card.getIssue ());
				}

				if (card.getSecurityCode () != null)
				{
					XMLElement securityCode = addChild (parent, "SecurityCode");
					securityCode.setText (card.getSecurityCode ());
				}
			}

			if (card.getName () != null)
			{
				XMLElement cardCircuit = addChild (parent, "CardCircuit");
				cardCircuit.setText (card.getName ());
			}

			if (enhancedIfsfEnabled && card.getHash () != null)
			{
				XMLElement hash = addChild (parent, "Hash");
				hash.setText (card.getHash ());
			}

			if (enhancedIfsfEnabled && card.getToken () != null)
			{
				XMLElement token = addChild (parent, "Token");
				token.setText (card.getToken ());
			}

			if (enhancedIfsfEnabled && card.getTransactionReference () != null)
			{
				XMLElement transactionReference = addChild (parent, "TransactionReference");
				transactionReference.setText (card.getTransactionReference ());
			}

			// These three fields need non-blank text. The other optional fields are written
			// whenever they are non-null, even if empty.
			if (card.getVaultCardToken () != null && card.getVaultCardToken ().trim ().length () > 0)
			{
				XMLElement vaultCardToken = addChild (parent, "VaultCardToken");
				vaultCardToken.setText (card.getVaultCardToken ());
			}

			if (card.getCustomerId () != null && card.getCustomerId ().trim ().length () > 0)
			{
				XMLElement customerId = addChild (parent, "CustomerId");
				customerId.setText (card.getCustomerId ());
			}

			if (card.getCardAlias () != null && card.getCardAlias ().trim ().length () > 0)
			{
				XMLElement cardAlias = addChild (parent, "CardAlias");
				cardAlias.setText (card.getCardAlias ());
			}
		}
		else
		{
			// In the short shape the expiry is written even without a PAN, unlike in the full
			// shape.
			if (card.getPan () != null)
			{
				parent.setAttribute ("CardPAN", card.getPan ());
			}

			if (card.hasExpirydate ())
			{
				parent.setAttribute ("ExpiryDate", card.getExpiryMMYY ());
			}

			if (card.getName () != null)
			{
				parent.setAttribute ("CardCircuit", card.getName ());
			}

			if (enhancedIfsfEnabled && card.getTransactionReference () != null)
			{
				parent.setAttribute ("TransactionReference", card.getTransactionReference ());
			}
		}
	}

	/**
	 * Inverse of encodeCardCategory, ignoring case, with extra aliases: Procurement maps to
	 * purchasing and Fuelcard to fuel. Unknown or null text logs an error and returns 0, the value
	 * that encodeCardData treats as not set.
	 */
	public static int parseCardCategory (String text)
	{
		int category = 0;

		if ("Credit".equalsIgnoreCase (text))
		{
			category = EPSCard.CREDIT;
		}
		else if ("Debit".equalsIgnoreCase (text))
		{
			category = EPSCard.DEBIT;
		}
		else if ("Purchasing".equalsIgnoreCase (text) || "Procurement".equalsIgnoreCase (text))
		{
			category = EPSCard.PURCHASING;
		}
		else if ("Fuel".equalsIgnoreCase (text) || "Fuelcard".equalsIgnoreCase (text))
		{
			category = EPSCard.FUEL;
		}
		else if ("Bunkering".equalsIgnoreCase (text))
		{
			category = EPSCard.BUNKERING;
		}
		else if ("Loyalty".equalsIgnoreCase (text))
		{
			category = EPSCard.LOYALTY;
		}
		else if ("LocalAccount".equalsIgnoreCase (text))
		{
			category = EPSCard.LOCAL_ACCOUNT;
		}
		else if ("OpenValue".equalsIgnoreCase (text))
		{
			category = EPSCard.OPEN_VALUE;
		}
		else if ("PresetValue".equalsIgnoreCase (text))
		{
			category = EPSCard.PRESET_VALUE;
		}
		else if ("EBTCash".equalsIgnoreCase (text))
		{
			category = EPSCard.EBT_CASH;
		}
		else if ("EBTFood".equalsIgnoreCase (text))
		{
			category = EPSCard.EBT_FOOD;
		}
		else
		{
			log.error ("invalid setting for Category - " + text);
		}

		return category;
	}

	/**
	 * Accepts the names encodeEntryMode writes plus aliases, including the single letters M and P
	 * of the Lucas element, so P reads as MSR and M as manual. Unknown or null text is logged and
	 * returns EPSCard.UNKNOWN rather than throwing.
	 */
	protected int parseEntryMode (String text)
	{
		int entryMode = EPSCard.UNKNOWN;

		if ("Manual".equalsIgnoreCase (text) || "M".equalsIgnoreCase (text))
		{
			entryMode = EPSCard.MANUAL;
		}
		else if ("MSR".equalsIgnoreCase (text) || "SWIPED".equalsIgnoreCase (text) || "P".equalsIgnoreCase (text))
		{
			entryMode = EPSCard.MSR;
		}
		else if ("ICC".equalsIgnoreCase (text) || "CHIP".equalsIgnoreCase (text))
		{
			entryMode = EPSCard.ICC;
		}
		else if ("RFI".equalsIgnoreCase (text) || "CSC".equalsIgnoreCase (text) || "CONTACTLESS".equalsIgnoreCase (text))
		{
			entryMode = EPSCard.RFI;
		}
		else if ("Scan".equalsIgnoreCase (text))
		{
			entryMode = EPSCard.SCAN;
		}
		else if ("Stored".equalsIgnoreCase (text))
		{
			entryMode = EPSCard.STORED;
		}
		else
		{
			log.error ("invalid setting for EntryMode - " + text);
		}

		return entryMode;
	}

	/**
	 * Convenience form that fills a new card; see the two-argument overload.
	 */
	protected EPSCard parseCardData (XMLElement parent)
	{
		EPSCard card = new EPSCard ();
		parseCardData (parent, card);
		return card;
	}

	/**
	 * Fills card from both the children and the attributes of parent, using the same name test as
	 * encodeCardData to pick the shape. Each attribute becomes a new element holding the
	 * attribute's value as text and is added after the children, so all names go through one
	 * dispatch chain. Because attributes are processed after children, the attribute's setter call
	 * comes last when both sources set the same field.
	 */
	protected void parseCardData (XMLElement parent, EPSCard card)
	{
		boolean fullData = parent.getName ().startsWith ("Card");

		//
		// attributes are converted to elements so that both are handled
		// by the same processing below
		//
		List<XMLElement> elements = parent.getChildren ();
		Iterator<XMLAttribute> iterator = parent.getAttributes ().iterator ();
		while (iterator.hasNext ())
		{
			XMLAttribute attribute = iterator.next ();
			XMLElement element = XMLFactory.createXMLElement (attribute.getName ());
			element.setText (attribute.getValue ());
			elements.add (element);
		}

		Iterator<XMLElement> elementsIter = elements.iterator ();
		while (elementsIter.hasNext ())
		{
			XMLElement element = elementsIter.next ();
			String name = element.getName ();
			String text = element.getText ();

			if (name.equals ("CardHeld"))
			{
				try
				{
					card.setHeld (XMLUtils.getBooleanValue (text));
				}
				catch (Exception e)
				{
					log.error ("invalid setting for CardHeld - " + text);
				}
			}
			else if (name.equals ("Fallback"))
			{
				try
				{
					card.setFallback (XMLUtils.getBooleanValue (text));
				}
				catch (Exception e)
				{
					log.error ("invalid setting for Fallback - " + text);
				}
			}
			else if (name.equals ("EntryMode"))
			{
				card.setEntryMode (parseEntryMode (text));
			}
			else if (name.equals ("ICC"))
			{
				card.setPinpadType (element.getAttributeValue ("Pinpad"));
				card.setApplicationID (element.getAttributeValue ("ApplicationID"));
				card.setCryptogram (element.getAttributeValue ("Cryptogram"));
			}
			else if (name.equals ("CardPAN"))
			{
				card.setPan (text);
			}
			else if (name.equals ("PANPrint") && card.getPan () == null)
			{
				// PANPrint is used only when no PAN has been set yet. It therefore yields to a
				// CardPAN that appeared earlier but is overwritten by one that appears later.
				card.setPan (text);
			}
			else if (name.equals ("StartDate"))
			{
				card.setStartMMYY (text);
			}
			else if (name.equals ("EndDate") || name.equals ("ExpiryDate"))
			{
				card.setExpiryMMYY (text);
			}
			else if (name.equals ("Issue"))
			{
				card.setIssue (text);
			}
			else if (name.equals ("SecurityCode"))
			{
				card.setSecurityCode (text);
			}
			else if (name.equals ("CardCircuit") || name.equals ("CardName"))
			{
				card.setName (text);
			}
			else if (name.equals ("CardType"))
			{
				// A non-integer CardType is logged, and the card keeps its previous type.
				try
				{
					card.setType (Integer.parseInt (text));
				}
				catch (Exception e)
				{
					log.error ("invalid setting for CardType - " + text);
				}
			}
			else if (name.equals ("Category"))
			{
				card.setCategory (parseCardCategory (text));
			}
			else if (name.equals ("Hash"))
			{
				card.setHash (text);
			}
			else if (name.equals ("Token"))
			{
				card.setToken (text);
			}
			else if (name.equals ("TransactionReference"))
			{
				card.setTransactionReference (text);
			}
			else if (name.equals ("VaultCardToken"))
			{
				card.setVaultCardToken (text);
			}
			else if (name.equals ("CustomerId"))
			{
				card.setCustomerId (text);
			}
			else if (name.equals ("CardHolderEmail"))
			{
				card.setCardHolderEmail (text);
			}
			else if (name.equals ("CardAlias"))
			{
				card.setCardAlias (text);
			}
			else if (name.matches ("Track."))
			{
				// The pattern Track. matches Track followed by any single character. Only Track1
				// to Track3 are stored, so a name such as Track4 is consumed here and dropped.
				String track;
				XMLElement ascii = element.getChild ("Ascii");
				if (ascii != null)
				{
					track = ascii.getText ();
				}
				else
				{
					//
					// track data may also be given without the Ascii wrapper
					//
					track = text;
				}

				if (name.matches ("Track1"))
				{
					card.setTrack1 (track);
				}
				else if (name.matches ("Track2"))
				{
					card.setTrack2 (track);
				}
				else if (name.matches ("Track3"))
				{
					card.setTrack3 (track);
				}
			}
			else if (name.equals ("Cardholder"))
			{
				card.setCardholder (text);
			}
			else if (name.equals ("CardBin"))
			{
				card.setCardBin (text);
			}
			else if (name.equals ("CardLast4"))
			{
				card.setCardLast4 (text);
			}
			else if (name.equals ("CardCountryCode"))
			{
				card.setCardCountryCode (text);
			}
			else if (fullData)
			{
				// Unrecognised names are kept as card attributes only in the full shape. In the
				// short shape everything except Tender is dropped, matching what encodeCardData
				// writes.
				card.setAttribute (name, text);
			}
			else if (name.matches ("Tender"))
			{
				card.setAttribute ("Tender", text);
			}
		}
	}

	/**
	 * Voucher types use the codes 1 to 3, which parseVoucherType maps back from the same names.
	 * Any other code returns null.
	 */
	protected String encodeVoucherType (int type)
	{
		String result = null;

		switch (type)
		{
		case 1:
			result = "Discount";
			break;

		case 2:
			result = "Payment";
			break;

		case 3:
			result = "Promotion";
			break;
		}

		return result;
	}

	/**
	 * Type and EntryMode are omitted when they are 0, the not-set value. Count is written
	 * unconditionally; Code, Description and Value are written only when non-null.
	 */
	protected void encodeVoucherData (XMLElement parent, EPSVoucher voucher)
	{
		if (voucher.getType () != 0)
		{
			parent.setAttribute ("Type", encodeVoucherType (voucher.getType ()));
		}

		if (voucher.getEntryMode () != 0)
		{
			parent.setAttribute ("EntryMode", encodeEntryMode (voucher.getEntryMode ()));
		}

		if (voucher.getCode () != null)
		{
			XMLElement code = addChild (parent, "Code");
			code.setText (voucher.getCode ());
		}

		XMLElement count = addChild (parent, "Count");
		count.setText ("" + voucher.getCount ());

		if (voucher.getDescription () != null)
		{
			XMLElement description = addChild (parent, "Description");
			description.setText (voucher.getDescription ());
		}

		if (voucher.getValue () != null)
		{
			XMLElement value = addChild (parent, "Value");
			value.setText ("" + voucher.getValue ());
		}
	}

	/**
	 * Unknown or null text is logged and returns 0, which encodeVoucherData treats as not set.
	 */
	public static int parseVoucherType (String text)
	{
		int type = 0;

		if ("Discount".equalsIgnoreCase (text))
		{
			type = 1;
		}
		else if ("Payment".equalsIgnoreCase (text))
		{
			type = 2;
		}
		else if ("Promotion".equalsIgnoreCase (text))
		{
			type = 3;
		}
		else
		{
			log.error ("invalid setting for Type - " + text);
		}

		return type;
	}

	/**
	 * Reads the Type and EntryMode attributes and the Code, Description, Count and Value children.
	 * A non-numeric Count or Value is logged, and that field keeps the voucher's default. The
	 * text-to-constant helpers log rather than throw, so unknown type or entry-mode text sets 0 or
	 * EPSCard.UNKNOWN.
	 */
	protected EPSVoucher parseVoucherData (XMLElement parent)
	{
		EPSVoucher voucher = new EPSVoucher ();

		if (parent.getAttributeValue ("Type") != null)
		{
			try
			{
				voucher.setType (parseVoucherType (parent.getAttributeValue ("Type")));
			}
			catch (Exception e)
			{
				log.error ("invalid voucher type <" + parent.getAttributeValue ("Type") + ">");
			}
		}

		if (parent.getAttributeValue ("EntryMode") != null)
		{
			try
			{
				voucher.setEntryMode (parseEntryMode (parent.getAttributeValue ("EntryMode")));
			}
			catch (Exception e)
			{
				log.error ("invalid voucher entry mode <" + parent.getAttributeValue ("EntryMode") + ">");
			}
		}

		if (parent.getChild ("Code") != null)
		{
			voucher.setCode (parent.getChild ("Code").getText ());
		}

		if (parent.getChild ("Description") != null)
		{
			voucher.setDescription (parent.getChild ("Description").getText ());
		}

		if (parent.getChild ("Count") != null)
		{
			try
			{
				voucher.setCount (Integer.parseInt (parent.getChild ("Count").getText ()));
			}
			catch (Exception e)
			{
				log.error ("invalid voucher count <" + parent.getChild ("Count").getText () + ">");
			}

		}

		if (parent.getChild ("Value") != null)
		{
			try
			{
				voucher.setValue (new BigDecimal (parent.getChild ("Value").getText ()));
			}
			catch (Exception e)
			{
				log.error ("invalid voucher value <" + parent.getChild ("Value").getText () + ">");
			}
		}

		return voucher;
	}

	/**
	 * Parse EPSWallet data
	 *
	 * @param parent
	 *            the parent of the WalletData tag
	 * @return an instance of EPSWallet object
	 */
	protected EPSWallet parseWalletData (XMLElement parent)
	{
		// Reads the three WalletData children. If a setter throws, the error is logged and that
		// field stays at its default. Unknown entry-mode text becomes EntryMode.UNKNOWN through
		// parseWalletAccountEntryMode, which logs instead of throwing.
		EPSWallet wallet = new EPSWallet ();

		if (parent.getChild ("WalletType") != null)
		{
			try
			{
				wallet.setWalletType (parent.getChild ("WalletType").getText ());
			}
			catch (Exception e)
			{
				log.error ("invalid wallet type <" + parent.getChild ("WalletType").getText () + ">");
			}
		}

		if (parent.getChild ("WalletAccountId") != null)
		{
			try
			{
				wallet.setWalletAccountId (parent.getChild ("WalletAccountId").getText ());
			}
			catch (Exception e)
			{
				log.error ("invalid wallet account id <" + parent.getChild ("WalletAccountId").getText () + ">");
			}
		}

		if (parent.getChild ("WalletAccountEntryMode") != null)
		{
			try
			{
				wallet.setWalletAccountEntryMode (parseWalletAccountEntryMode (parent.getChild ("WalletAccountEntryMode").getText ()));
			}
			catch (Exception e)
			{
				log.error ("invalid wallet account entry mode <" + parent.getChild ("WalletAccountEntryMode").getText () + ">");
			}
		}

		return wallet;
	}

	/**
	 * Writes only fields that differ from their unset forms: UNKNOWN enum values and null or empty
	 * account ids are skipped. WalletType is written by its enum constant name.
	 */
	protected void encodeWalletData (XMLElement parent, EPSWallet wallet)
	{
		if (wallet.getWalletType () != EPSWallet.WalletType.UNKNOWN)
		{
			XMLElement walletType = addChild (parent, "WalletType");
			walletType.setText (wallet.getWalletType ().name ());
		}

		if (!Utils.isNullOrEmpty (wallet.getWalletAccountId ()))
		{
			XMLElement walletAccountId = addChild (parent, "WalletAccountId");
			walletAccountId.setText (wallet.getWalletAccountId ());
		}

		if (wallet.getWalletAccountEntryMode () != EPSWallet.EntryMode.UNKNOWN)
		{
			XMLElement walletAccountEntryMode = addChild (parent, "WalletAccountEntryMode");
			walletAccountEntryMode.setText ("" + wallet.getWalletAccountEntryMode ());
		}
	}

	/**
	 * Reads the authorisation-stage wallet fields, each from an optional child. A non-numeric
	 * foreign amount or rate is logged and left unset; string fields are passed to their setters
	 * as they are.
	 */
	protected EPSWallet parseWalletDataAuthorization (XMLElement parent)
	{
		EPSWallet wallet = new EPSWallet ();

		if (parent.getChild ("ForeignCurrencyCode") != null)
		{
			try
			{
				wallet.setForeignCurrencyCode (parent.getChild ("ForeignCurrencyCode").getText ());
			}
			catch (Exception e)
			{
				log.error ("invalid foreign currency code <" + parent.getChild ("ForeignCurrencyCode").getText () + ">");
			}
		}

		if (parent.getChild ("ForeignCurrencyAmount") != null)
		{
			try
			{
				wallet.setForeignCurrencyAmount (new BigDecimal (parent.getChild ("ForeignCurrencyAmount").getText ()));
			}
			catch (Exception e)
			{
				log.error ("invalid foreign currency amount <" + parent.getChild ("ForeignCurrencyAmount").getText () + ">");
			}
		}

		if (parent.getChild ("ForeignCurrencyRate") != null)
		{
			try
			{
				wallet.setForeignCurrencyRate (new BigDecimal (parent.getChild ("ForeignCurrencyRate").getText ()));
			}
			catch (Exception e)
			{
				log.error ("invalid foreign currency rate <" + parent.getChild ("ForeignCurrencyRate").getText () + ">");
			}
		}

		if (parent.getChild ("WalletRequestId") != null)
		{
			try
			{
				wallet.setWalletRequestId (parent.getChild ("WalletRequestId").getText ());
			}
			catch (Exception e)
			{
				log.error ("invalid wallet request id <" + parent.getChild ("WalletRequestId").getText () + ">");
			}
		}

		if (parent.getChild ("QRCode") != null)
		{
			try
			{
				wallet.setQRCode (parent.getChild ("QRCode").getText ());
			}
			catch (Exception e)
			{
				log.error ("invalid qr code <" + parent.getChild ("QRCode").getText () + ">");
			}
		}

		if (parent.getChild ("WalletProviderOrderId") != null)
		{
			try
			{
				wallet.setWalletProviderOrderId (parent.getChild ("WalletProviderOrderId").getText ());
			}
			catch (Exception e)
			{
				log.error ("invalid wallet provider order id <" + parent.getChild ("WalletProviderOrderId").getText () + ">");
			}
		}

		if (parent.getChild ("Name") != null)
		{
			try
			{
				wallet.setName (parent.getChild ("Name").getText ());
			}
			catch (Exception e)
			{
				log.error ("invalid name <" + parent.getChild ("Name").getText () + ">");
			}
		}

		if (parent.getChild ("WalletType") != null)
		{
			try
			{
				wallet.setWalletType (parent.getChild ("WalletType").getText ());
			}
			catch (Exception e)
			{
				log.error ("invalid wallet type <" + parent.getChild ("WalletType").getText () + ">");
			}
		}

		if (parent.getChild ("WalletAccountEntryMode") != null)
		{
			try
			{
				wallet.setWalletAccountEntryMode (parseWalletAccountEntryMode (parent.getChild ("WalletAccountEntryMode").getText ()));
			}
			catch (Exception e)
			{
				log.error ("invalid wallet account entry mode <" + parent.getChild ("WalletAccountEntryMode").getText () + ">");
			}
		}

		if (parent.getChild ("WalletAccountAlias") != null)
		{
			try
			{
				wallet.setWalletAccountAlias (parent.getChild ("WalletAccountAlias").getText ());
			}
			catch (Exception e)
			{
				log.error ("invalid wallet account alias <" + parent.getChild ("WalletAccountAlias").getText () + ">");
			}
		}

		return wallet;
	}

	/**
	 * Counterpart of parseWalletDataAuthorization. Strings are skipped when null or empty,
	 * BigDecimals when null, and enum-valued fields when UNKNOWN. Name and WalletType are both
	 * compared against WalletType.UNKNOWN and written by constant name.
	 */
	protected void encodeWalletDataAuthorization (XMLElement parent, EPSWallet wallet)
	{
		if (!Utils.isNullOrEmpty (wallet.getForeignCurrencyCode ()))
		{
			XMLElement foreignCurrencyCode = addChild (parent, "ForeignCurrencyCode");
			foreignCurrencyCode.setText (wallet.getForeignCurrencyCode ());
		}

		if (wallet.getForeignCurrencyAmount () != null)
		{
			XMLElement foreignCurrencyAmount = addChild (parent, "ForeignCurrencyAmount");
			foreignCurrencyAmount.setText ("" + wallet.getForeignCurrencyAmount ());
		}

		if (wallet.getForeignCurrencyRate () != null)
		{
			XMLElement foreignCurrencyRate = addChild (parent, "ForeignCurrencyRate");
			foreignCurrencyRate.setText ("" + wallet.getForeignCurrencyRate ());
		}

		if (!Utils.isNullOrEmpty (wallet.getWalletRequestId ()))
		{
			XMLElement walletRequestId = addChild (parent, "WalletRequestId");
			walletRequestId.setText (wallet.getWalletRequestId ());
		}

		if (!Utils.isNullOrEmpty (wallet.getQRCode ()))
		{
			XMLElement qrCode = addChild (parent, "QRCode");
			qrCode.setText (wallet.getQRCode ());
		}

		if (!Utils.isNullOrEmpty (wallet.getWalletProviderOrderId ()))
		{
			XMLElement walletProviderOrderId = addChild (parent, "WalletProviderOrderId");
			walletProviderOrderId.setText (wallet.getWalletProviderOrderId ());
		}

		if (wallet.getName () != EPSWallet.WalletType.UNKNOWN)
		{
			XMLElement name = addChild (parent, "Name");
			name.setText (wallet.getName ().name ());
		}

		if (wallet.getWalletType () != EPSWallet.WalletType.UNKNOWN)
		{
			XMLElement walletType = addChild (parent, "WalletType");
			walletType.setText (wallet.getWalletType ().name ());
		}

		if (!Utils.isNullOrEmpty (wallet.getWalletAccountAlias ()))
		{
			XMLElement walletAccountAlias = addChild (parent, "WalletAccountAlias");
			walletAccountAlias.setText (wallet.getWalletAccountAlias ());
		}

		if (wallet.getWalletAccountEntryMode () != EPSWallet.EntryMode.UNKNOWN)
		{
			XMLElement walletAccountEntryMode = addChild (parent, "WalletAccountEntryMode");
			walletAccountEntryMode.setText (wallet.getWalletAccountEntryMode ().name ());
		}
	}

	/**
	 * Accepts the same spellings as parseEntryMode, including the Lucas letters M and P, but
	 * yields the wallet's own EntryMode enum. Unknown or null text is logged and returns UNKNOWN.
	 */
	protected EPSWallet.EntryMode parseWalletAccountEntryMode (String text)
	{
		EPSWallet.EntryMode walletAccountEntryMode = EPSWallet.EntryMode.UNKNOWN;

		if ("Manual".equalsIgnoreCase (text) || "M".equalsIgnoreCase (text))
		{
			walletAccountEntryMode = EPSWallet.EntryMode.MANUAL;
		}
		else if ("MSR".equalsIgnoreCase (text) || "SWIPED".equalsIgnoreCase (text) || "P".equalsIgnoreCase (text))
		{
			walletAccountEntryMode = EPSWallet.EntryMode.MSR;
		}
		else if ("ICC".equalsIgnoreCase (text) || "CHIP".equalsIgnoreCase (text))
		{
			walletAccountEntryMode = EPSWallet.EntryMode.ICC;
		}
		else if ("RFI".equalsIgnoreCase (text) || "CSC".equalsIgnoreCase (text) || "CONTACTLESS".equalsIgnoreCase (text))
		{
			walletAccountEntryMode = EPSWallet.EntryMode.RFI;
		}
		else if ("Scan".equalsIgnoreCase (text))
		{
			walletAccountEntryMode = EPSWallet.EntryMode.SCAN;
		}
		else if ("Stored".equalsIgnoreCase (text))
		{
			walletAccountEntryMode = EPSWallet.EntryMode.STORED;
		}
		else
		{
			log.error ("invalid setting for WalletAccountEntryMode - " + text);
		}

		return walletAccountEntryMode;
	}

	/**
	 * Packs signature points into printable bytes and returns them as Base64. Returns null for
	 * null or empty input or when encoding throws. A point of -1,-1 marks a pen lift. Each segment
	 * starts with a header byte holding bits 10 and 9 of its first point, followed by three bytes
	 * for that point's low nine bits, then three bytes per later point giving a signed step from
	 * the previous point. Coordinates from 0 to 2047 fit the two-bit header fields.
	 */
	public static String encodeSignature (Point[] points)
	{
		if (points != null && points.length != 0)
		{
			try
			{
				//
				// - places an arbitrary limit to the size of the encoded signature at 5 bytes per point
				//
				byte[] buff = new byte[points.length * 5];
				// The worst case is four bytes per point (a header plus three data bytes) and one
				// closing pen-lift byte, which fits in five bytes per point. Writing past the end
				// would throw and be caught, returning null. The array is trimmed to dstOffset
				// before encoding.
				int dstOffset = 0;
				boolean newSegment = false;

				for (int srcOffset = 0; srcOffset < points.length; srcOffset++)
				{
					//
					// format
					// @6 x10/9 y10/9
					// @2 x8-3 y8-3
					// @3 x2-0 y2-0
					//

					int x10x9 = points[srcOffset].x >> 9;
					int y10y9 = points[srcOffset].y >> 9;
					// The header byte is 96 plus the top two bits of x shifted left by two, plus
					// the top two bits of y. For the point 600,100, x>>9 is 1 and y>>9 is 0,
					// giving 100, from which the decoder recovers a base of 512,0.
					buff[dstOffset++] = (byte) (96 | x10x9 << 2 | y10y9);
					newSegment = true;

					int lastX = points[srcOffset].x & 0xfe00;
					int lastY = points[srcOffset].y & 0xfe00;

					for (; srcOffset < points.length; srcOffset++)
					{
						// A pen-lift point writes 112 and ends the inner loop. The outer loop's
						// increment then moves past it, so the next point opens a new segment.
						if (points[srcOffset].x == -1 && points[srcOffset].y == -1)
						{
							buff[dstOffset++] = 112;
							break;
						}

						// For the first point of a segment, the low nine bits are split into bits
						// 8 to 3 and bits 2 to 0, each offset by 32. For 600,100 the low bits are
						// 88 and 100, giving bytes 43, 44 and 36, which decode to 512+88 and
						// 0+100.
						if (newSegment)
						{
							byte x8x3 = (byte) ((points[srcOffset].x & 0x1ff) >> 3);
							byte y8y3 = (byte) ((points[srcOffset].y & 0x1ff) >> 3);
							byte x2x0 = (byte) (points[srcOffset].x & 7);
							byte y2y0 = (byte) (points[srcOffset].y & 7);
							buff[dstOffset++] = (byte) (32 + x8x3);
							buff[dstOffset++] = (byte) (32 + y8y3);
							buff[dstOffset++] = (byte) (32 + (x2x0 << 3 | y2y0));

							newSegment = false;
						}
						else
						{
							// Later points are stored as steps from the previous point, and each
							// step must fit a signed nine-bit value so that the decoder's sign
							// extension on bit 8 restores it. A step of +10,-3 becomes the bytes
							// 33, 95 and 53: -3 shifted right by 3 is -1, which masks to 63.
							short xRelative = (short) (points[srcOffset].x - lastX);
							short yRelative = (short) (points[srcOffset].y - lastY);
							// A step outside -256 to 255 in either axis cannot be held in that form.
							// The segment ends here and the outer loop writes a new header.
							if (xRelative > 255 || xRelative < -256 || yRelative > 255 || yRelative < -256)
							{
								// The decrement cancels the outer loop's increment, so this point,
								// not the next one, opens the new segment.
								srcOffset--;
								break;
							}

							byte x8x3 = (byte) ((xRelative >> 3) & 0x3f);
							byte y8y3 = (byte) ((yRelative >> 3) & 0x3f);
							byte x2x0 = (byte) (xRelative & 0x07);
							byte y2y0 = (byte) (yRelative & 0x07);
							buff[dstOffset++] = (byte) (32 + x8x3);
							buff[dstOffset++] = (byte) (32 + y8y3);
							buff[dstOffset++] = (byte) (32 + (x2x0 << 3 | y2y0));
						}

						lastX = points[srcOffset].x;
						lastY = points[srcOffset].y;
					}
				}
				// The stream always ends in a pen-lift byte. One is appended unless the last point
				// already wrote it.
				if (buff[dstOffset - 1] != 112)
				{
					buff[dstOffset++] = 112;
				}

				// Trims the buffer to the bytes actually written before Base64 encoding.
				byte[] temp = buff;
				buff = new byte[dstOffset];
				System.arraycopy (temp, 0, buff, 0, buff.length);

				log.comms ("signature 3BA:", buff);

				return DatatypeConverter._printBase64Binary (buff);
			}
			catch (Exception e)
			{
				log.error ("failed to format signature", e);
			}
		}

		return null;
	}

	/**
	 * Base64 form of decodeSignature; null text returns null rather than throwing.
	 */
	public static Point[] decodeSignature (String signatureText)
	{
		if (signatureText == null)
		{
			return null;
		}

		byte[] buff = DatatypeConverter._parseBase64Binary (signatureText);

		log.comms ("signature 3BA:", buff);

		return decodeSignature (buff);
	}

	/**
	 * Reads the byte stream produced by encodeSignature, classifying each byte. 0x60 to 0x6F
	 * starts a segment, 0x70 is a pen lift recorded as -1,-1, 32 to 95 begins a three-byte point,
	 * and anything else is logged and skipped. The points are then shifted so the smallest x and y
	 * become 0. Any exception is logged, and null is returned.
	 */
	public static Point[] decodeSignature (byte[] buff)
	{
		int errorCount = 0;

		try
		{
			List<Point> points = new ArrayList<Point> ();

			int srcOffset = 0;

			int absoluteX = 0;
			int absoluteY = 0;

			int segmentBaseX = 0;
			int segmentBaseY = 0;

			boolean newLineSegment = false;

			// The bounds start high and low so that the first point sets them.
			int minX = 999999;
			int minY = 999999;
			int maxX = 0;
			int maxY = 0;

			while (srcOffset < buff.length)
			{
				if ((buff[srcOffset] & 0xf0) == 0x60)
				{
					// Header bits 3 and 2 become x bits 10 and 9, and bits 1 and 0 become y bits
					// 10 and 9; header 100 gives the bases 512 and 0.
					segmentBaseX = (buff[srcOffset] & 0x0c) << 7;
					segmentBaseY = (buff[srcOffset] & 0x03) << 9;

					newLineSegment = true;
					srcOffset++;
				}
				else if (buff[srcOffset] == 0x70)
				{
					points.add (new Point (-1, -1));
					log.comms ("pen up");
					srcOffset++;
				}
				else
				{
					// A point needs three bytes. If fewer remain, decoding stops and the leftover
					// bytes are only logged.
					if (srcOffset > buff.length - 3)
					{
						log.debug ((buff.length - srcOffset) + " unexpected trailing char(s)");
						srcOffset = buff.length;
					}
					else if (buff[srcOffset] >= 32 && buff[srcOffset] <= 95)
					{
						short x8x3 = (short) ((buff[srcOffset++] - 32) << 3);
						// Sign extension applies only to steps. A segment's first point is an
						// unsigned offset from the header base, while a step with bit 8 set is
						// negative: the byte 95 gives 504, which becomes -8.
						if ((x8x3 & 0x100) != 0 && !newLineSegment)
						{
							x8x3 |= 0xff00;
						}

						short y8y3 = (short) ((buff[srcOffset++] - 32) << 3);
						if ((y8y3 & 0x100) != 0 && !newLineSegment)
						{
							y8y3 |= 0xff00;
						}

						short x2x0 = (short) ((buff[srcOffset] - 32) >> 3);
						short y2y0 = (short) ((buff[srcOffset++] - 32) & 0x07);

						if (newLineSegment)
						{
							// The high and low parts occupy separate bits, so OR joins them. For a
							// step of -3 the y parts are -8 and 5, and -8 | 5 is -3.
							absoluteX = segmentBaseX + (x8x3 | x2x0);
							absoluteY = segmentBaseY + (y8y3 | y2y0);
							log.comms ("new line segment starting " + absoluteX + "," + absoluteY);
							newLineSegment = false;
						}
						else
						{
							absoluteX += x8x3 | x2x0;
							absoluteY += y8y3 | y2y0;
							log.comms ("new point at " + absoluteX + "," + absoluteY);
						}

						points.add (new Point (absoluteX, absoluteY));
						minX = Math.min (minX, absoluteX);
						minY = Math.min (minY, absoluteY);
						maxX = Math.max (maxX, absoluteX);
						maxY = Math.max (maxY, absoluteY);
					}
					else
					{
						// The first eleven invalid bytes are logged one by one, and the rest are
						// summarised after the loop.
						if (errorCount++ <= 10)
						{
							log.error ("invalid control char <" + buff[srcOffset] + "> at offset " + srcOffset);
						}
						srcOffset++;
					}
				}
			}

			Point[] pointArray = new Point[0]; // force correct array instantiation type
			pointArray = points.toArray (pointArray);

			// Normalises so the top-left of the drawing is 0,0, while pen lifts keep -1. The
			// points 600,100 and 610,97 become 0,3 and 10,0. The shift runs when either minimum is
			// positive, so a drawing that touches 0 on one axis is still shifted on the other.
			if (minX > 0 || minY > 0)
			{
				log.comms ("offsetting image by " + minX + "," + minY);
				for (int i = 0; i < pointArray.length; i++)
				{
					if (pointArray[i].x != -1)
					{
						pointArray[i].x -= minX;
					}
					if (pointArray[i].y != -1)
					{
						pointArray[i].y -= minY;
					}
				}

				maxX -= minX;
				maxY -= minY;
			}

			log.comms ("image size " + maxX + "x" + maxY);

			if (errorCount > 10)
			{
				log.error ("further " + (errorCount - 10) + " invalid control chars not individually logged");
			}

			return pointArray;
		}
		catch (Exception e)
		{
			log.error ("invalid signature", e);
		}

		return null;
	}

	//
	// Lucas protocol uses a single character for currency codes, mapped to and from
	// three-letter codes here
	//
	private static Hashtable<String, String>	lucasCurrencyMap;

	/**
	 * Turns a one-character Lucas currency into a three-letter code and caches the result in
	 * lucasCurrencyMap in both directions, so encodeLucasCurrency can reverse it; the table is
	 * static and shared by all instances. Three-character input is returned unchanged, and any
	 * other length, empty included, becomes ??? with an error logged. parseTotalAmount calls it
	 * only with a non-null value.
	 */
	private String decodeLucasCurrency (String currency)
	{
		if (currency.length () == 1)
		{
			String mappedCurrency = lucasCurrencyMap.get (currency); // check cache
			if (mappedCurrency == null)
			{
				// Text.currency receives the symbol's character code.
				int currencySymbol = currency.charAt (0);
				mappedCurrency = Text.currency (currencySymbol);

				log.info ("setting up currency map for currency symbol #" + currencySymbol + " to <" + mappedCurrency + ">");

				lucasCurrencyMap.put (currency, mappedCurrency);
				lucasCurrencyMap.put (mappedCurrency, currency); // inverse
			}

			log.info ("currency <" + currency + "> mapped to " + mappedCurrency);

			currency = mappedCurrency;
		}
		else if (currency.length () != 3)
		{
			log.error ("invalid currency <" + currency + ">");
			currency = "???";
		}

		return currency;
	}

	/**
	 * Looks the value up in the same two-way table, so it changes only codes whose symbol has
	 * already been decoded since the class was loaded. Anything else passes through unchanged. A
	 * one-character symbol passed in would map to its three-letter code, because both directions
	 * share the table.
	 */
	protected String encodeLucasCurrency (String currency)
	{
		String mappedCurrency = lucasCurrencyMap.get (currency);
		if (mappedCurrency != null)
		{
			log.info ("currency <" + currency + "> mapped to " + mappedCurrency);
			currency = mappedCurrency;
		}

		return currency;
	}

	/**
	 * Carries one TotalAmount's figures between an XML element and an EPSRequest or EPSResult.
	 * Null in any amount field means absent: absent values are neither written as attributes nor
	 * copied onto the target. The no-argument constructor is filled field by field in
	 * parseTotalAmount, and the other two capture a request, or a result with its request, for
	 * encodeTotalAmount.
	 */
	private class TotalAmountNormaliser
	{
		BigDecimal	overallValue;
		String		currency;
		boolean		cashbackRequested;
		BigDecimal	cashbackAvailable;
		BigDecimal	cashbackAmount;
		BigDecimal	gratuityAmount;
		BigDecimal	donationAmount;
		BigDecimal	discountAmount;
		BigDecimal	surchargeAmount;
		BigDecimal	paymentAmount; // total less gratuity, donation and cashback
		BigDecimal	originalAmount; // requested value where it differs from the total

		EPSTender	dccTender;

		/**
		 * Zero and null both become null, so a 0.00 gratuity is treated as absent and no
		 * GratuityAmount attribute is written.
		 */
		private BigDecimal nonZero (BigDecimal value)
		{
			if (value == null || value.signum () == 0)
			{
				return null; // forces subsequent setup to be skipped
			}
			else
			{
				return value;
			}
		}

		private TotalAmountNormaliser ()
		{
		}

		/**
		 * On the request side, only the value, currency, gratuity and cashback figures apply.
		 * Donation, discount, surcharge, DCC, payment and original amounts stay null.
		 */
		private TotalAmountNormaliser (EPSRequest epsRequest)
		{
			overallValue = epsRequest.getValue ();

			// An unset value is only logged; it is still carried and later written as the element
			// text.
			if (overallValue == EPSRequest.NOT_SET)
			{
				log.warn ("payment value has not been set");
			}

			currency = epsRequest.getCurrency ();
			gratuityAmount = nonZero (epsRequest.getGratuity ());
			cashbackRequested = epsRequest.isCashbackRequested ();
			cashbackAmount = nonZero (epsRequest.getCashback ());
			cashbackAvailable = epsRequest.getCashbackAvailable ();
		}

		/**
		 * On the result side, a missing tender is replaced by zero at the configured monetary
		 * scale, and a missing currency is taken from the request.
		 */
		private TotalAmountNormaliser (EPSResult epsResult, EPSRequest epsRequest)
		{
			overallValue = epsResult.getTender ();
			if (overallValue == null)
			{
				log.warn ("tender value not set, assigning default 0");
				overallValue = new BigDecimal (0).setScale (EFTLink.getMonetaryDP ());
			}
			currency = epsResult.getCurrency ();
			if (currency == null)
			{
				currency = epsRequest.getCurrency ();
			}
			gratuityAmount = nonZero (epsResult.getGratuity ());
			donationAmount = nonZero (epsResult.getDonationTenderValue ());
			cashbackAmount = nonZero (epsResult.getCashback ());
			discountAmount = nonZero (epsResult.getDiscount ());
			surchargeAmount = nonZero (epsResult.getSurcharge ());
			dccTender = epsResult.getDCCTender ();

			// PaymentAmount is the tender less gratuity, donation and cashback, and is set only
			// when those extras add up to more than zero. A tender of 50.00 with gratuity 5.00 and
			// cashback 10.00 gives 35.00. These getters are used directly here, so each one must
			// return a non-null value.
			BigDecimal extras = epsResult.getGratuity ().add (epsResult.getDonationTenderValue ()).add (epsResult.getCashback ());
			if (extras.signum () > 0)
			{
				paymentAmount = overallValue.subtract (extras);
			}

			// compareTo ignores scale, so 10.0 and 10.00 count as equal. A requested 60.00 against
			// a tender of 50.00 sets OriginalAmount to 60.00.
			if (overallValue.compareTo (epsRequest.getValue ()) != 0)
			{
				originalAmount = epsRequest.getValue ();
			}
		}

		/**
		 * Copies the fields that are present onto the request. cashbackRequested is copied even
		 * when false, so parsing an element without CashBackRequested clears a flag that was set
		 * before.
		 */
		private void update (EPSRequest epsRequest)
		{
			if (overallValue != null)
			{
				epsRequest.setValue (overallValue);
			}

			if (currency != null)
			{
				epsRequest.setCurrency (currency);
			}

			epsRequest.setCashbackRequested (cashbackRequested);

			if (cashbackAmount != null)
			{
				epsRequest.setCashback (cashbackAmount);
			}

			if (cashbackAvailable != null)
			{
				epsRequest.setCashbackAvailable (cashbackAvailable);
			}

			if (gratuityAmount != null)
			{
				epsRequest.setGratuity (gratuityAmount);
			}
		}

		/**
		 * Copies the fields that are present onto the result. cashbackRequested,
		 * cashbackAvailable, paymentAmount and originalAmount are not transferred here.
		 */
		private void update (EPSResult epsResult)
		{
			if (overallValue != null)
			{
				epsResult.setTender (overallValue);
			}

			if (currency != null)
			{
				epsResult.setCurrency (currency);
			}

			if (cashbackAmount != null)
			{
				epsResult.setCashback (cashbackAmount);
			}

			if (gratuityAmount != null)
			{
				epsResult.setGratuity (gratuityAmount);
			}

			if (donationAmount != null)
			{
				epsResult.setDonation (donationAmount);
			}

			if (discountAmount != null)
			{
				epsResult.setDiscount (discountAmount);
			}

			if (surchargeAmount != null)
			{
				epsResult.setSurcharge (surchargeAmount);
			}

			if (dccTender != null)
			{
				epsResult.setDCCTender (dccTender);
			}
		}
	}

	/**
	 * Parses into a fresh normaliser and applies it. Anything the element lacks leaves the
	 * request's existing value in place, apart from the cashback-requested flag.
	 */
	protected void parseTotalAmount (XMLElement totalAmount, EPSRequest epsRequest)
	{
		parseTotalAmount (totalAmount).update (epsRequest);
	}

	protected void parseTotalAmount (XMLElement totalAmount, EPSResult epsResult)
	{
		parseTotalAmount (totalAmount).update (epsResult);
	}

	/**
	 * Reads the element text as the overall value and each optional attribute separately. A
	 * missing attribute passes null to new BigDecimal, which throws NullPointerException, and that
	 * exception is ignored; a malformed number is logged. Values read here do not go through
	 * nonZero, so an explicit 0 is still copied to the target. Non-numeric element text throws
	 * before any attribute is read, so the outer catch returns an empty normaliser.
	 */
	private TotalAmountNormaliser parseTotalAmount (XMLElement totalAmount)
	{
		TotalAmountNormaliser normaliser = new TotalAmountNormaliser ();

		try
		{
			normaliser.overallValue = new BigDecimal (totalAmount.getText ());
			try
			{
				// An absent CashBackRequested makes getAttribute return null, so the call throws
				// NullPointerException and the flag stays false. Unreadable text is logged.
				normaliser.cashbackRequested = totalAmount.getAttribute ("CashBackRequested").getValueAsBoolean ();
			}
			catch (NullPointerException e)
			{
			}
			catch (XMLException e)
			{
				log.error ("invalid CashBackRequested setting - " + totalAmount.getAttributeValue ("CashBackRequested"));
			}

			try
			{
				normaliser.cashbackAmount = new BigDecimal (totalAmount.getAttributeValue ("CashBackAmount"));
				log.info ("" + normaliser.cashbackAmount + " cashback");
			}
			catch (NullPointerException e)
			{
			}
			catch (NumberFormatException e)
			{
				log.error ("invalid CashBackAmount setting - " + totalAmount.getAttributeValue ("CashBackAmount"));
			}

			try
			{
				normaliser.cashbackAvailable = new BigDecimal (totalAmount.getAttributeValue ("CashBackAvailableAmount"));
				// A negative available amount is clamped to 0 rather than rejected.
				if (normaliser.cashbackAvailable.signum () < 0)
				{
					log.warn ("ignoring negative CashBackAvailableAmount");
					normaliser.cashbackAvailable = new BigDecimal (0);
				}
			}
			catch (NullPointerException e)
			{
			}
			catch (NumberFormatException e)
			{
				log.error ("invalid CashBackAvailableAmount setting - " + totalAmount.getAttributeValue ("CashBackAvailableAmount"));
			}

			try
			{
				normaliser.gratuityAmount = new BigDecimal (totalAmount.getAttributeValue ("GratuityAmount"));
				log.info ("" + normaliser.gratuityAmount + " gratuity");
			}
			catch (NullPointerException e)
			{
			}
			catch (NumberFormatException e)
			{
				log.error ("invalid Gratuity setting - " + totalAmount.getAttributeValue ("GratuityAmount"));
			}

			try
			{
				normaliser.donationAmount = new BigDecimal (totalAmount.getAttributeValue ("DonationAmount"));
				log.info ("" + normaliser.donationAmount + " donation");
			}
			catch (NullPointerException e)
			{
			}
			catch (NumberFormatException e)
			{
				log.error ("invalid donation setting - " + totalAmount.getAttributeValue ("DonationAmount"));
			}

			try
			{
				normaliser.surchargeAmount = new BigDecimal (totalAmount.getAttributeValue ("SurchargeAmount"));
				log.info ("" + normaliser.surchargeAmount + " surcharge");
			}
			catch (NullPointerException e)
			{
			}
			catch (NumberFormatException e)
			{
				log.error ("invalid surcharge setting - " + totalAmount.getAttributeValue ("SurchargeAmount"));
			}

			try
			{
				normaliser.discountAmount = new BigDecimal (totalAmount.getAttributeValue ("DiscountAmount"));
				log.info ("" + normaliser.discountAmount + " discount");
			}
			catch (NullPointerException e)
			{
			}
			catch (NumberFormatException e)
			{
				log.error ("invalid discount setting - " + totalAmount.getAttributeValue ("DiscountAmount"));
			}

			try
			{
				// a missing DCC amount throws a NullPointerException here,
				// which skips the DCC setup
				EPSTender dcc = new EPSTender ("DCC", new BigDecimal (0));
				// A missing currency or exchange rate is only logged; the DCC tender is still
				// stored without it.
				dcc.setValue (new BigDecimal (totalAmount.getAttributeValue ("DCCAmount")), EPSTender.DYNAMIC_DP);

				String currency = totalAmount.getAttributeValue ("DCCCurrency");
				if (currency != null)
				{
					dcc.setCurrency (totalAmount.getAttributeValue ("DCCCurrency"));
				}
				else
				{
					log.error ("missing DCC currency");
				}

				try
				{
					dcc.setExchangeRate (new BigDecimal (totalAmount.getAttributeValue ("DCCExchangeRate")));
				}
				catch (NullPointerException n)
				{
					log.error ("missing DCC exchange rate");
				}
				catch (NumberFormatException e)
				{
					log.error ("error in DCC exchange rate - " + totalAmount.getAttributeValue ("DCCExchangeRate"));
				}

				log.info ("DCC: " + dcc);

				normaliser.dccTender = dcc;
			}
			catch (NullPointerException e)
			{
			}
			catch (NumberFormatException e)
			{
				log.error ("error in DCC amount - " + totalAmount.getAttributeValue ("DCCAmount"));
			}

			// Currency is read last. Without it the normaliser keeps null, so update leaves the
			// target's currency untouched. Lucas single-character codes are expanded through
			// decodeLucasCurrency.
			normaliser.currency = totalAmount.getAttributeValue ("Currency");
			if (normaliser.currency == null)
			{
				log.warn ("mandatory currency field missing");
			}
			else if (ifsfCompliance == LUCAS)
			{
				normaliser.currency = decodeLucasCurrency (normaliser.currency);
			}
		}
		catch (Exception e)
		{
			// - total amount problems are logged and otherwise ignored
			log.error ("invalid TotalAmount/Currency");
		}

		return normaliser;
	}

	protected void encodeTotalAmount (XMLElement totalAmount, EPSRequest epsRequest)
	{
		encodeTotalAmount (totalAmount, new TotalAmountNormaliser (epsRequest));
	}

	protected void encodeTotalAmount (XMLElement totalAmount, EPSResult epsResult, EPSRequest epsRequest)
	{
		encodeTotalAmount (totalAmount, new TotalAmountNormaliser (epsResult, epsRequest));
	}

	/**
	 * The element text is the overall value. CashBackAmount, PaymentAmount and OriginalAmount are
	 * written in every dialect, while the remaining attributes need enhancedIfsfEnabled. For Lucas
	 * the currency is first mapped back to its symbol. That assignment changes the normaliser's
	 * field, and both overloads above build a new normaliser for each call.
	 */
	protected void encodeTotalAmount (XMLElement totalAmount, TotalAmountNormaliser normaliser)
	{
		totalAmount.setText ("" + normaliser.overallValue);

		if (normaliser.currency != null)
		{
			if (ifsfCompliance == LUCAS)
			{
				normaliser.currency = encodeLucasCurrency (normaliser.currency);
			}
			totalAmount.setAttribute ("Currency", normaliser.currency);
		}

		if (normaliser.cashbackAmount != null)
		{
			totalAmount.setAttribute ("CashBackAmount", "" + normaliser.cashbackAmount);
		}

		if (normaliser.paymentAmount != null)
		{
			totalAmount.setAttribute ("PaymentAmount", "" + normaliser.paymentAmount);
		}

		if (normaliser.originalAmount != null)
		{
			totalAmount.setAttribute ("OriginalAmount", "" + normaliser.originalAmount);
		}

		if (enhancedIfsfEnabled)
		{
			if (normaliser.cashbackRequested)
			{
				totalAmount.setAttribute ("CashBackRequested", "true");
			}

			if (normaliser.cashbackAvailable != null)
			{
				totalAmount.setAttribute ("CashBackAvailableAmount", "" + normaliser.cashbackAvailable);
			}

			if (normaliser.gratuityAmount != null)
			{
				totalAmount.setAttribute ("GratuityAmount", "" + normaliser.gratuityAmount);
			}

			if (normaliser.donationAmount != null)
			{
				totalAmount.setAttribute ("DonationAmount", "" + normaliser.donationAmount);
			}

			if (normaliser.surchargeAmount != null)
			{
				totalAmount.setAttribute ("SurchargeAmount", "" + normaliser.surchargeAmount);
			}

			if (normaliser.discountAmount != null)
			{
				totalAmount.setAttribute ("DiscountAmount", "" + normaliser.discountAmount);
			}

			if (normaliser.dccTender != null)
			{
				//
				// there should always be a DCC amount if there is a dccTender
				// (even if it is 0),
				// hence no need for a nonzero value check here
				//
				totalAmount.setAttribute ("DCCAmount", "" + normaliser.dccTender.getValue ());

				if (normaliser.dccTender.getCurrency () != null)
				{
					totalAmount.setAttribute ("DCCCurrency", normaliser.dccTender.getCurrency ());
				}
				else
				{
					log.error ("missing DCC currency");
				}

				if (normaliser.dccTender.getExchangeRate () != null)
				{
					totalAmount.setAttribute ("DCCExchangeRate", "" + normaliser.dccTender.getExchangeRate ());
				}
				else
				{
					log.error ("missing DCC exchange rate");
				}
			}
		}
	}

	/**
	 * Collects every child named Tender plus the given suffix. A tender needs a non-empty Id or ID
	 * attribute and numeric text. Currency is optional, and ExchangeRate, when present, must be
	 * numeric. A failing entry is logged and skipped, and the others are returned in document
	 * order.
	 */
	protected List<EPSTender> parseTenders (XMLElement root, String tenderType)
	{
		List<EPSTender> tenders = new ArrayList<EPSTender> ();

		List<XMLElement> tenderList = root.getChildren ("Tender" + tenderType);

		if (tenderList.size () > 0)
		{
			Iterator<XMLElement> tenderIterator = tenderList.iterator ();
			while (tenderIterator.hasNext ())
			{
				XMLElement tender = tenderIterator.next ();
				try
				{
					//
					// - the Id attribute is also accepted spelt as ID
					//
					String id = tender.getAttributeValue ("Id");
					if (id == null)
					{
						id = tender.getAttributeValue ("ID");
					}
					if (id != null && !id.equals (""))
					{
						BigDecimal value = new BigDecimal (tender.getText ());
						String currency = tender.getAttributeValue ("Currency");
						String exchangeRate = tender.getAttributeValue ("ExchangeRate");

						if (exchangeRate != null)
						{
							tenders.add (new EPSTender (id, value, currency, new BigDecimal (exchangeRate)));
						}
						else
						{
							tenders.add (new EPSTender (id, value, currency));
						}
					}
					else
					{
						log.error ("Invalid Tender" + tenderType + " Id");
					}
				}
				catch (Exception e)
				{
					log.error ("Invalid Tender" + tenderType + " - " + e);
				}
			}
		}

		return tenders;
	}

	/**
	 * Writes one element per tender with Id, optional Currency and ExchangeRate, and the value as
	 * text; parseTenders reads this layout back under the same suffix. There is no null check
	 * here, so the list and each of its entries must be non-null.
	 */
	protected void encodeTenders (XMLElement parent, List<EPSTender> tenders, String tenderType)
	{
		for (int i = 0; i < tenders.size (); i++)
		{
			EPSTender tender = tenders.get (i);
			XMLElement tenderElement = addChild (parent, "Tender" + tenderType);

			tenderElement.setAttribute ("Id", tender.getId ());
			if (tender.getCurrency () != null)
			{
				tenderElement.setAttribute ("Currency", tender.getCurrency ());
			}
			if (tender.getExchangeRate () != null)
			{
				tenderElement.setAttribute ("ExchangeRate", "" + tender.getExchangeRate ());
			}

			tenderElement.setText ("" + tender.getValue ());
		}
	}
}
