package valrorel.eft.interfaces;

import valrorel.eft.opi.messages.OPISession;

/**
 * Interface that allows delegation of display, print and input functions to another device.
 */
public interface DelegatedDisplay {
	/**
	 * Call to delegate the device's display implementation to the remote display device.
	 *  
	 * @param delegate interface class that will gain control of the display device
	 */
	public void startSession(DelegatedDisplayCallback delegate);
	/**
	 * Same as the single-argument form, but also receives an OPISession along with the delegate
	 * that gains control of the display.
	 */
	public void startSession(DelegatedDisplayCallback delegate, OPISession opiSession);

	/**
	 * Call to end the delegation of the device's display implementation to the remote display device.
	 */
	public void endSession();

	/**
	 * Call to suspend the operation of interactive display implementation.
	 */
	public void suspendSession();

	/**
	 * Call to resume the operation of interactive display implementation.
	 */
	public void resumeSession();

	/**
	 * Output request to the delegated display device.
	 *  
	 * @param request DeviceRequest
	 * @return DeviceResponse
	 */
	public DeviceResponse deviceOutput(DeviceRequest request);

	/**
	 * Input request to the delegated display device.
	 *  
	 * @param request DeviceRequest
	 * @return DeviceResponse
	 */
	public DeviceResponse deviceInput(DeviceRequest request);

}
