package valrorel.eft.interfaces;

/**
 * Adds a logon that takes store information. Because this is an overload, implementers must still
 * provide the two- and three-argument logons from EPSCore and EPSCore_1_4.
 */
public interface EPSCore_1_5
  extends EPSCore_1_4
{

  /**
   * Logon to EPS
   * The merchant id may be the bankcard. If not then the bankcard is fixed for the POS
   *  (e.g. aero switch). If the user fails to select the correct merchant, then the
   *  core should reject the transaction.
   * 
   * Store information is optional, but can be a mechanism to identify the store to a 
   *  host system (e.g. Oscar)
   * 
   * @param user String user name
   * @param password String password
   * @param merchant String merchant id (e.g. bankcard code)
   * @param storeInformation StoreInformation optional store details
   * @return EPSResults basicResult - see also EPSResults eftResult
   */
  public EPSResult logon(String user, String password, String merchant, StoreInformation storeInformation);
}
