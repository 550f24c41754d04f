package valrorel.eft.interfaces;

/**
 * Adds a logon that takes a merchant. The two-argument logon from EPSCore is still part of the
 * contract and must still be implemented.
 */
public interface EPSCore_1_4
  extends EPSCore_1_3
{

  /**
   * EPSLink framework version 1.4 original logon (see also version 1.5)
   * Logon to EPS
   * The merchant id may be the bankcard. If not then the bankcard is fixed for the POS
   *  (e.g. aero switch). If the user fails to select the correct merchant, then the
   *  core should reject the transaction.
   * 
   * @param user String user name
   * @param password String password
   * @param merchant String merchant id (e.g. bankcard code)
   * @return EPSResults basicResult - see also EPSResults eftResult
   */
  public EPSResult logon(String user, String password, String merchant);
}
