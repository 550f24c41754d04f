/*
 * Builds a device request that carries an event type under the EVENT action.
 */
package valrorel.eft.interfaces;

public class DeviceEvent extends DeviceRequest {
	
	public DeviceEvent() {
		this("UnknownEvent");
	}
	
	public DeviceEvent(String event) {
		// event action
		setAction(EVENT);
		setEventType(event);
	}
	
}
