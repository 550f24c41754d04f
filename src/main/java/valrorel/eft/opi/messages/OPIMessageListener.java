package valrorel.eft.opi.messages;

import java.net.Socket;

/**
 * Listener notified of connections, disconnections and received messages.
 */
public interface OPIMessageListener 
{
	/**
	 * Receives connect, disconnect and received-message events for the socket connections.
	 */
	public void connected(Socket connectionSocket);
	public void disconnected(Socket connectionSocket);
	public void messageReceived(OPISession session);
}
