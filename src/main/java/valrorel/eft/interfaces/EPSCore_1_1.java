/*
 * Adds a query for whether the core supports cancellation.
 */
package valrorel.eft.interfaces;

public interface EPSCore_1_1
  extends EPSCore
{
  public boolean getCapCancellation();
}
