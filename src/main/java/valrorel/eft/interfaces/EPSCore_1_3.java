/*
 * Adds device access, answering a DeviceRequest with a DeviceResponse.
 */
package valrorel.eft.interfaces;

public interface EPSCore_1_3
  extends EPSCore_1_2
{
  public DeviceResponse deviceAccess(DeviceRequest deviceRequest);
}
