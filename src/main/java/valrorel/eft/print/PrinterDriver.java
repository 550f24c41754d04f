/*
 * Contract for a printer: the formatting methods wrap text in printer control sequences, print
 * sends a receipt, and getState reports one of the state codes below.
 */
package valrorel.eft.print;

public interface PrinterDriver 
//============================
{
    /**
     * EscPosPrinterDriver never reports PAPER_LOW.
     */
    static final int ONLINE = 0;
    static final int OFFLINE = 1;
    static final int PAPER_OUT =2;
    static final int PAPER_LOW = 3;
    static final int COVER_OPEN = 4;
    static final int COMMS_FAULT = 5;
    
    public boolean print(String text);
    
    public int getState();
    
    public String bold(String text);
    
    public String doubleWidth(String text);
    
    public String doubleHeight(String text);
    
    public String doubleBoth(String text);

    public String barcode(String attribute,String text);
    
    public int getPrintWidth();

    public void close();
}
// end interface PrinterDriver .............
