/*
 * Contract for a payment core. A host sets it up through init with arguments and properties, then
 * drives logon, authorisation, reconciliation, maintenance, logoff, shutdown or abort, and queries
 * its capabilities.
 */
package valrorel.eft.interfaces;

public interface EPSCore
{
  final static int SHIFT_END = 0;
  final static int DAY_END = 1;

  public String getId();

  public void init(EPSHost posHost, String[] arguments, EPSProperties coreProperties);

  public EPSResult logon(String userName, String password);

  public EPSResult logoff();

  public EPSResult reconciliation(int action);

  public void maintenance();

  public EPSResult authorise(EPSRequest basicRequest);

  public void posTransactionInProgress(boolean inProgress);

  public void shutdown();
  
  public void abort();

  public boolean getCapReversal();

  public boolean getCapManualPAN();
}
