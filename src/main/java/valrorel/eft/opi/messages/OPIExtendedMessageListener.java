/*
 * Adds overloads of the listener's connect, disconnect and message-received callbacks that also
 * take the connection session, alongside the socket or message session.
 */
package valrorel.eft.opi.messages;

import java.net.Socket;

/**
 * Message listener extended with variants which also receive the connection session.
 */
public interface OPIExtendedMessageListener extends OPIMessageListener 
{
	/**
	 * Redeclares the base callbacks, so implementers must still provide the forms without a
	 * connection session as well.
	 */
	public void connected(Socket connectionSocket);
	public void connected(Socket connectionSocket, OPIConnectionSession connectionSession);
	public void disconnected(Socket connectionSocket);
	public void disconnected(Socket connectionSocket, OPIConnectionSession connectionSession);
	public void messageReceived(OPISession session);
	public void messageReceived(OPISession session, OPIConnectionSession connectionSession);
}
