/*
 * Callback interface that receives a printer state as an int.
 */
package valrorel.eft.print;

public interface PrinterListener 
//==============================
{
    abstract public void statusUpdate(int state);
}
