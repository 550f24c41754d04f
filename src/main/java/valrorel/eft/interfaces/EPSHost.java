/*
 * Services the POS host offers a payment core: operator display, printing, prompts, selections and
 * confirmations, card and cheque reads, device and data access, referral handling, transaction
 * history, session details and receipt reprints. Overloads add optional details such as a scroll
 * flag, length limits, input mode, default choice or timeout. The constants give input modes,
 * printer state codes and POS type codes.
 */
package valrorel.eft.interfaces;

public interface EPSHost
{
  public final static int INPUT_ALPHA = 0;
  public final static int INPUT_NUMERIC = 1;

  /**
   * OFFLINE is zero, while ONLINE and PAPER_OUT each occupy a separate bit.
   */
  public final static int PRINTER_OFFLINE = 0x0000;
  public final static int PRINTER_ONLINE = 0x0001;
  public final static int PRINTER_PAPER_OUT = 0x0002;

  public final static int POS_TYPE_UNKNOWN = 0;
  public final static int POS_TYPE_LUCAS = 1;
  public final static int POS_TYPE_RETAIL_POS = 2;
  /**
   * RETAIL_J has the same value 2 as RETAIL_POS, so the two types can't be told apart by number.
   */
  public final static int POS_TYPE_RETAIL_J = POS_TYPE_RETAIL_POS;
  public final static int POS_TYPE_OSCAR = 3;
  public final static int POS_TYPE_RPBE = 4;
  public final static int POS_TYPE_COOP = 5;

  public int getPosType();

  public EPSSession getSession();

  public EPSOperation[] getTransactionHistory();

  /**
   * The requesting core is typed as EPSCore_1_4, so only cores implementing that version or a
   * later one can ask for a referral.
   */
  public EPSResult referral(EPSRequest request,
                            EPSCore_1_4 requestingCore);

  public DeviceResponse deviceAccess(DeviceRequest deviceRequest);

  public DeviceResponse deviceEvent(DeviceEvent deviceEvent);

  public DataResponse dataAccess(DataRequest dataRequest);

  public boolean display(String message);

  public boolean display(String message, boolean scroll);

  public boolean display(String message, boolean scroll, int nonScrollLength);

  public boolean print(final String printRecord);

  public boolean print(final String[] printRecords);

  public int getPrinterStatus();

  public int getPrintWidth();

  public String getOperatorInput(final String prompt);

  public String getOperatorInput(final String prompt, final int maximumLength);

  public String getOperatorInput(final String prompt, final int minimumLength, final int maximumLength, final int inputMode);

  public String getOperatorInput(final String prompt, final int minimumLength, final int maximumLength, final int inputMode, final int defaultTimeOut);

  public int getOperatorSelection(final String prompt, final String[] choices);

  public int getOperatorSelection(final String prompt, final String[] choices, final int defaultChoice);

  public int getOperatorConfirmation(final String prompt);

  public int getOperatorConfirmation(final String prompt, final String[] prompts);

  public int getOperatorConfirmation(final String prompt, final String[] prompts, final int defaultChoice);

  public EPSResult getCardSwipe();

  public EPSResult getCardSwipe(int timeout);

  public DeviceResponse readCard();

  public DeviceResponse readCard(int timeout);

  public DeviceResponse readCheque();
  
  public DeviceResponse readCheque(int timeout);

    
  // acquirer management calls
  public boolean reprintLastEftReceipt(String requestingCore, String terminalId);
}
