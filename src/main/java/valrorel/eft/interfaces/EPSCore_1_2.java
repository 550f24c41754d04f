/*
 * Adds a posTransactionInProgress overload that takes the operation's start time.
 */
package valrorel.eft.interfaces;

public interface EPSCore_1_2
  extends EPSCore_1_1
{
  public void posTransactionInProgress(long operationStartTime);
}
