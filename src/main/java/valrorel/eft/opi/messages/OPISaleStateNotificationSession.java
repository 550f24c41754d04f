/*
 * Carries a sale state notification from a POS to EPS in both directions. The protected
 * constructor reads an incoming XML root into the sale state, transaction number, sale items,
 * tenders and running totals. The public constructors and setters fill those same fields on the
 * sending side, and buildXMLRequest writes them back out as a new document. Bad or missing parts
 * are logged and left at their defaults, with one exception: a running total that is not a number
 * makes the parsing constructor fail.
 */
package valrorel.eft.opi.messages;

import java.math.BigDecimal;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Notifies EPS of a sale state event from a POS.
 */
public class OPISaleStateNotificationSession extends OPISession
{

	private static final String REQUEST_NAME = "SaleStateNotification";

	/**
	 * These integer codes map to and from the SaleState attribute strings in the parsing
	 * constructor and in buildXMLRequest. Any other value is written out as "Unknown".
	 */
	public static final int UNKNOWN = 0;
	public static final int SALE_START = 1;
	public static final int SALE_END = 2;
	public static final int SALE_IN_PROGRESS = 3;

	private static EPSLogger log = EPSLogger.getEPSLogger(OPISaleStateNotificationSession.class);

	private int saleState;
	private long transactionNumber;
	/**
	 * Products and tenders start as empty lists, so buildXMLRequest encodes nothing for them until
	 * they are filled. Their setters may also store null, which buildXMLRequest skips in the same
	 * way.
	 */
	private List<EPSProduct> products = new ArrayList<EPSProduct>();
	private BigDecimal runningTotal;
	private BigDecimal runningTotalTax;
	private List<EPSTender> tenders = new ArrayList<EPSTender>();

	protected OPISaleStateNotificationSession(XMLElement root, Socket responseSocket)
	{
		super(root, responseSocket);
		if ("SaleStart".equalsIgnoreCase(root.getAttributeValue("SaleState")))
		{
			this.saleState = SALE_START;
			try
			{
				// The transaction number is read only for SaleStart. A missing or non-numeric
				// value leaves it at 0, and buildXMLRequest then omits the attribute.
				this.transactionNumber = Long.parseLong(root.getAttributeValue("TransactionNumber"));
			}
			catch (Exception e)
			{
				// missing or invalid transaction number is ignored
			}
		}
		else if ("SaleEnd".equalsIgnoreCase(root.getAttributeValue("SaleState")))
		{
			this.saleState = SALE_END;
		}
		else if ("SaleInProgress".equalsIgnoreCase(root.getAttributeValue("SaleState")))
		{
			this.saleState = SALE_IN_PROGRESS;
		}
		else
		{
			log.error("missing/invalid SaleState attribute in SaleStateNotification message");
			this.saleState = UNKNOWN;
		}
		// If parsing fails, products keeps its initial empty list. A missing SaleItem is only
		// worth a warning for an in-progress snapshot.
		if (root.getChild("SaleItem") != null)
		{
			try
			{
				this.products = parseSaleItems(root);
			}
			catch (Exception e)
			{
				log.error("invalid SaleItem(s)");
			}
		}
		else
		{
			if (this.saleState == SALE_IN_PROGRESS)
			{
				log.warn("missing SaleItem data in InProgress snapshot");
			}
		}
		// Tenders follow the same pattern as sale items: a parse failure leaves the empty list.
		// Their absence is logged at info level, and only for an in-progress snapshot.
		if (root.getChild("TenderLine") != null)
		{
			try
			{
				this.tenders = parseTenderLines(root);
			}
			catch (Exception e)
			{
				log.error("invalid TenderLine(s)");
			}
		}
		else
		{
			if (this.saleState == SALE_IN_PROGRESS)
			{
				log.info("no TenderLine data in InProgress snapshot");
			}
		}
		// An absent element or empty text leaves the total null. Non-numeric text throws
		// NumberFormatException from the BigDecimal constructor, which is not caught here. No
		// scale is applied, so the value keeps the scale of the text as written, unlike
		// setRunningTotal.
		String runningTotalText = root.getChild("RunningTotal") != null ? root.getChild("RunningTotal").getText()
			: null;
		if (runningTotalText != null && runningTotalText.length() > 0)
		{
			this.runningTotal = new BigDecimal(runningTotalText);
		}
		String runningTotalTaxText = root.getChild("RunningTotalTax") != null
			? root.getChild("RunningTotalTax").getText() : null;
		if (runningTotalTaxText != null && runningTotalTaxText.length() > 0)
		{
			this.runningTotalTax = new BigDecimal(runningTotalTaxText);
		}
	}

	/**
	 * @param workstationId
	 *            e.g."VIRTUAL1" or "CASH1234", etc.
	 * @param saleState
	 *            one of SALE_END, SALE_START or SALE_IN_PROGRESS
	 * @param ipAddress
	 *            e.g. "localhost" or "192.168.1.11"
	 * @param port
	 *            e.g. 8888
	 */
	public OPISaleStateNotificationSession(String workstationId, int saleState, String ipAddress, int port)
	{
		// Delegates with transaction number 0, which buildXMLRequest treats as absent.
		this(workstationId, saleState, 0, ipAddress, port);
	}

	/**
	 * @param storeID
	 *            e.g. "1000"
	 */
	public OPISaleStateNotificationSession(String workstationId, int saleState, String ipAddress, int port,
		String storeID)
	{
		super(workstationId, ipAddress, port, storeID);
		this.saleState = saleState;
	}

	/**
	 * @param transactionNumber
	 *            POS transaction number
	 */
	public OPISaleStateNotificationSession(String workstationId, int saleState, long transactionNumber,
		String ipAddress, int port)
	{
		super(workstationId, ipAddress, port);
		this.saleState = saleState;
		this.transactionNumber = transactionNumber;
	}

	/**
	 * @param transactionNumber
	 *            POS transaction number
	 */
	public OPISaleStateNotificationSession(String workstationId, int saleState, long transactionNumber,
		String ipAddress, int port, String storeID)
	{
		super(workstationId, ipAddress, port, storeID);
		this.saleState = saleState;
		this.transactionNumber = transactionNumber;
	}

	/**
	 * @param workstationId
	 *            e.g."VIRTUAL1" or "CASH1234", etc.
	 * @param ipAddress
	 *            e.g."localhost" or "192.168.1.11"
	 * @param port
	 *            e.g. 8888
	 */
	public OPISaleStateNotificationSession(String workstationId, String ipAddress, int port)
	{
		super(workstationId, ipAddress, port);
	}

	public OPISaleStateNotificationSession(String workstationId, String ipAddress, int port, String storeID)
	{
		super(workstationId, ipAddress, port, storeID);
	}

	@Override
	public String getRequestName()
	{
		return REQUEST_NAME;
	}

	public int getSaleState()
	{
		return this.saleState;
	}

	/**
	 * @param saleState
	 *            one of SALE_END, SALE_START or SALE_IN_PROGRESS
	 */
	public void setSaleState(int saleState)
	{
		this.saleState = saleState;
	}

	public long getTransactionNumber()
	{
		return this.transactionNumber;
	}

	public void setTransactionNumber(long transactionNumber)
	{
		this.transactionNumber = transactionNumber;
	}

	public List<EPSProduct> getProducts()
	{
		return this.products;
	}

	public void setProducts(List<EPSProduct> products)
	{
		this.products = products;
	}

	public BigDecimal getRunningTotal()
	{
		return this.runningTotal;
	}

	public void setRunningTotal(BigDecimal runningTotal)
	{
		try
		{
			// setScale without a rounding mode throws ArithmeticException when digits would be
			// lost. With 2 decimal places, 1.5 becomes 1.50, but 1.005 throws and is then rounded
			// half up to 1.01. A null argument throws NullPointerException, which is not caught.
			this.runningTotal = runningTotal.setScale(EFTLink.getMonetaryDP());
		}
		catch (ArithmeticException a)
		{
			log.warn(
				"EPSProduct rounding value " + runningTotal + " to " + EFTLink.getMonetaryDP() + "dp");
			this.runningTotal = runningTotal.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
		}
	}

	public BigDecimal getRunningTotalTax()
	{
		return this.runningTotalTax;
	}

	public void setRunningTotalTax(BigDecimal runningTotalTax)
	{
		try
		{
			// Uses the same scaling rule as setRunningTotal.
			this.runningTotalTax = runningTotalTax.setScale(EFTLink.getMonetaryDP());
		}
		catch (ArithmeticException a)
		{
			log.warn(
				"EPSProduct rounding value " + runningTotalTax + " to " + EFTLink.getMonetaryDP() + "dp");
			this.runningTotalTax = runningTotalTax.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
		}
	}

	@Override
	public boolean isReceiveOnly()
	{
		return true;
	}

	@Override
	public XMLElement buildXMLRequest() throws Exception
	{
		// Each call starts a new document, so repeated calls rebuild everything from the current
		// field values.
		this.requestDocument = XMLFactory.createXMLElement();
		XMLElement root = super.initialiseRequestDocument(this.requestDocument);
		String state = "Unknown";
		// Codes outside the three known states, including UNKNOWN, keep the default "Unknown".
		switch (this.saleState)
		{
			case SALE_START:
			{
				state = "SaleStart";
				break;
			}
			case SALE_END:
			{
				state = "SaleEnd";
				break;
			}
			case SALE_IN_PROGRESS:
			{
				state = "SaleInProgress";
				break;
			}
		}
		root.setAttribute("SaleState", state);
		// Only a positive number is written. A value of 0 or below leaves the attribute out.
		if (this.transactionNumber > 0L)
		{
			root.setAttribute("TransactionNumber", "" + this.transactionNumber);
		}
		// Children are added in a fixed order: sale items, then tenders, then RunningTotal and
		// RunningTotalTax.
		if (this.products != null && this.products.size() > 0)
		{
			encodeSaleItems(root, this.products);
		}
		if (this.tenders != null && this.tenders.size() > 0)
		{
			encodeTenderItems(root, this.tenders);
		}
		// Totals are written with BigDecimal's toString. They carry the monetary scale only if
		// they were set through the setters.
		if (this.runningTotal != null)
		{
			OPISession.addChild(root, "RunningTotal", "" + this.runningTotal);
		}
		if (this.runningTotalTax != null)
		{
			OPISession.addChild(root, "RunningTotalTax", "" + this.runningTotalTax);
		}
		return this.requestDocument.getRootElement();
	}

	public List<EPSTender> getTenders()
	{
		return this.tenders;
	}

	public void setTenders(List<EPSTender> tenders)
	{
		this.tenders = tenders;
	}

}
