package valrorel.eft.opi.messages;

import valrorel.eft.opi.FormattedXML;

/**
 * Callback which is given the formatted XML of a message being sent together with its session,
 * allowing (for example) a test harness to display the XML message on screen.
 */
public interface OPIDynamicTestCallback 
{
	/**
	 * Receives the formatted XML of an outgoing message together with the session sending it.
	 */
	public void sendingXMLCallback(FormattedXML formattedXML, OPISession session);
}
