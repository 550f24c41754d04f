/*
 * Device access handler for the OPI client side: host, port and properties pass unchanged to the
 * DeviceAccessHandler base, and the given OPIClient is stored as the callback.
 */
package valrorel.eft.opi.client;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.DeviceAccessHandler;

import org.apache.log4j.Logger;

public class OPIClientDeviceAccessHandler extends DeviceAccessHandler
{
	private Logger log = EPSLogger.getLogger(OPIClientDeviceAccessHandler.class);
	private OPIClient callback;
	
	public OPIClientDeviceAccessHandler(String ip, int port, EPSProperties properties, OPIClient callback)
	{
		super(ip, port, properties);
		this.callback = callback;
	}
}
