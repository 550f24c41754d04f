/*
 * Listens for OPI client connections on one port, optionally over TLS, and hands each received
 * message to a listener on its own thread. start() opens the server socket and starts a
 * ConnectionHandler thread; that thread accepts clients, checks the TLS handshake and certificate
 * dates, and runs one OPIConnectionSession thread per connection. Sessions call back into
 * sessionStarted, messageReceived and sessionStopped, which keep the active session list and
 * notify the listener. The static TLS tables decide per port whether a TLS factory is used and are
 * shared by every instance. Configure the listener, encoding and delay before start(); stop() ends
 * all sessions and then the handler.
 */
package valrorel.eft.opi.messages;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.server.OPIServer;
import valrorel.eft.tls.CryptoAgility;
import valrorel.eft.tls.TLSSocketManager;

public class OPIMessageServer {

	private static EPSLogger log = EPSLogger.getEPSLogger(OPIMessageServer.class);

	private OPIMessageListener messageListener;
	private OPICustomisationCallback customisationCallback;
	private String ip;
	private int port;
	
	/**
	 * Per-port TLS factories, consulted only while allPortsSocketFactory is null; ports with no
	 * entry get plain sockets.
	 */
	private static Hashtable<Integer, ServerSocketFactory> tlsPorts = new Hashtable<Integer, ServerSocketFactory>();
	/**
	 * When non-null, every port is treated as TLS and uses this factory, overriding tlsPorts
	 * entirely; set by the static initializer.
	 */
	private static ServerSocketFactory allPortsSocketFactory = null;
	
	/**
	 * Registering any port clears the all-ports factory, so from then on only ports present in
	 * tlsPorts are TLS and every other port falls back to a plain socket.
	 */
	public static void registerTLSPort(int port, ServerSocketFactory serverSocketFactory) {
		tlsPorts.put(new Integer(port), serverSocketFactory);
		allPortsSocketFactory = null;
	}
	
	private static boolean isTLS(int port) {
		return (allPortsSocketFactory != null) || (tlsPorts.get(new Integer(port)) != null);
	}
	
	/**
	 * Returns null when neither source applies; start() only calls this after isTLS(port) has
	 * returned true.
	 */
	private static ServerSocketFactory getSocketFactory(int port) {
		if (allPortsSocketFactory != null)
			return allPortsSocketFactory;
		return tlsPorts.get(new Integer(port));
	}
	
	private String encoding ="UTF-8";
	/**
	 * Guarded by synchronizing on the list itself: sessionStarted adds, while sessionStopped and
	 * stop remove.
	 */
	private final List<OPIConnectionSession> activeSessionList = new ArrayList<OPIConnectionSession>();
	private ConnectionHandler connectionHandler;
	/**
	 * Holds only the most recently accepted connection session; each accept overwrites it.
	 */
	private OPIConnectionSession messageSession;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean multiplexed=false;
	/**
	 * The most recent MessageEvent from any connection; sessionStopped waits on this one event
	 * only, not on earlier ones.
	 */
	private MessageEvent lastEvent = null;
	
	/**
	 * Defaults to true and is overwritten from the TLSExpiry property each time a
	 * ConnectionHandler starts running.
	 */
	private boolean tlsExpiry = true;
	
	/**
	 * A certificate with more than 0 and fewer than this many whole days left logs an expiry
	 * warning in checkCerts.
	 */
	int tlsExpiryWarningLogDays = 90;
	
	/**
	 * Milliseconds slept after starting each message event thread and each session thread; 0 or
	 * less means no pause.
	 */
	private int interMessageDelay=0;
	
	static {
		// Outside the eftlink server, TLS is on for all ports unless EftlinkConfig.properties,
		// resolved against the working directory, exists and sets TLSEnabled to false.
		if (OPIServer.isLoaded()) {
			log.info("executing OPIMessageServer for eftlink application/service");
		}
		else {
			log.info("executing OPIMessageServer for POS/OPTServer");
			boolean tlsEnabled = true;
			File configFile=new File("EftlinkConfig.properties");
			if(configFile.exists()) {
				EPSProperties properties = new EPSFileProperties("EftlinkConfig.properties");
				tlsEnabled = properties.getBoolean("TLSEnabled",true);
			}
			if (tlsEnabled)
				allPortsSocketFactory = TLSSocketManager.getPOSServerSocketFactory();
		}
	}
	
	/**
	 * Creates an OPIMessageServer listening on the given address and port.
	 * 
	 * @param ip listener ip address
	 * @param port port number to listen on (0 or less to create a virtual listener)
	 * @param messageListener the listener notified of connections and messages
	 */
	public OPIMessageServer(String ip, int port, OPIMessageListener messageListener) {
		this.ip = ip;
		this.port=port;
		this.messageListener=messageListener;
		// The constructor only stores values; no socket is opened until start().
		if (port<=0)
			log.info("creating virtual message server");
		else
			log.debug("creating message server on port "+port);
	}

	public OPIMessageListener getMessageListener() {
		return messageListener;
	}

	public void setMessageListener(OPIMessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/**
	 * Both overloads store the same field; run-time instanceof checks at each callback decide
	 * whether the extended form is called.
	 */
	public void setMessageListener(OPIExtendedMessageListener messageListener) {
		this.messageListener = messageListener;
	}
	
	public OPICustomisationCallback getCustomisationCallback() {
		return customisationCallback;
	}

	public void setCustomisationCallback(
			OPICustomisationCallback customisationCallback) {
		this.customisationCallback = customisationCallback;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isMultiplexed() {
		return multiplexed;
	}

	public void setMultiplexed(boolean multiplexed) {
		this.multiplexed = multiplexed;
	}
	
	public int getInterMessageDelay() {
		return interMessageDelay;
	}

	public void setInterMessageDelay(int interMessageDelay) {
		this.interMessageDelay = interMessageDelay;
	}

	/**
	 * Starts the server message listener.
	 */
	
	public void start() {
		ServerSocket serverSocket = null;
		
		// Only port 0 is treated as virtual here; such a server never opens a socket.
		if(port != 0) {
			if (isTLS(port))
				log.info("starting TLS message server "+ip+"/"+port);
			else
				log.info("starting message server "+ip+"/"+port);
			
			// Restarting first stops the previous handler and terminates its sessions, so one
			// instance never runs two handlers.
			if (connectionHandler != null) {
				log.warn("aborting previous message server session");
				stop();
			}
			CryptoAgility cryptoAgility = new CryptoAgility();
			// The loop runs while the counter is 0 or more, so a BindException allows 11 attempts
			// spaced 200 ms apart, about 2 seconds, before giving up.
			int bindRetry = 10;
			while (bindRetry>=0) {	
				try {
					// Three ways to open the socket: "localhost" or a TLS port goes through this
					// branch, and any other ip is bound explicitly in the else branch below.
					if (("localhost".equals(ip))||(isTLS(port))) {
						if ("localhost".equals(ip))
							try {
								// Counts the IPv4 addresses of this host's name; the result only
								// produces a warning, and any failure is logged without stopping
								// startup.
								InetAddress[] localAdapters = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
								int ip4Count = 0;
								for (int i=0; i<localAdapters.length; i++) {
									if (localAdapters[i] instanceof Inet4Address)
										ip4Count++;
								}
								if (ip4Count>1) 
									log.warn("system has multiple IP's - this may lead to connection problems");
							} catch (Exception e) {
								log.warn("multiple IP check failed - "+e);
							}
						
						if (isTLS(port)) {
							ServerSocketFactory socketFactory = getSocketFactory(port);
							log.debug("using "+socketFactory.getClass().getSimpleName()+" socket factory");
							// For "localhost" the socket binds to every local address; otherwise
							// it binds to the resolved ip, with backlog 0 meaning the
							// implementation default.
							serverSocket = "localhost".equals(ip) ? socketFactory.createServerSocket(port)
									: socketFactory.createServerSocket(port, 0, InetAddress.getByName(ip));
							// TLS settings are applied only when the factory yields an
							// SSLServerSocket; a non-TLS port on any ip other than "localhost"
							// gets a plain ServerSocket bound to that address.
							if (serverSocket instanceof SSLServerSocket) {
								String[] protocols = ((SSLServerSocket)serverSocket).getSupportedProtocols();
								log.trace("protocols supported:\n"+unsplit(protocols));
								// Keeps only names starting with "TLS" or ending with "Hello";
								// e.g. TLSv1.2 and SSLv2Hello stay while SSLv3 is dropped, and the
								// survivors are then narrowed further by CryptoAgility.
								String[] tlsProtocols = new String[protocols.length];
								int tlsProtocolsCount = 0;
								for (int i=0; i<protocols.length; i++) {
									if ((protocols[i].startsWith("TLS"))||(protocols[i].endsWith("Hello")))
										tlsProtocols[tlsProtocolsCount++]=protocols[i];
								}
								protocols = new String[tlsProtocolsCount];
								System.arraycopy(tlsProtocols, 0, protocols, 0, tlsProtocolsCount);
								log.debug("restricting protocols to TLS:\n"+unsplit(protocols));
								
								protocols = cryptoAgility.Protocol(protocols);
								log.debug("restricting protocols by cryptoagility:\n"+unsplit(protocols));
								((SSLServerSocket)serverSocket).setEnabledProtocols(protocols);
								
								String[] ciphers = ((SSLServerSocket)serverSocket).getSupportedCipherSuites();
								
								// This copy keeps every supported suite, so the only narrowing of
								// cipher suites comes from CryptoAgility.Cipher below.
								String[] tlsCiphers = new String[ciphers.length];
								int tlsCipherCount = 0;
								for (int i=0; i<ciphers.length; i++) {
									tlsCiphers[tlsCipherCount++]=ciphers[i];
								}
								ciphers = new String[tlsCipherCount];
								System.arraycopy(tlsCiphers, 0, ciphers, 0, tlsCipherCount);
								log.trace("available ciphers:\n"+unsplit(ciphers));
								
								ciphers = cryptoAgility.Cipher(ciphers);
								log.debug("restricting ciphers by cryptoagility:\n"+unsplit(ciphers));
								
								((SSLServerSocket)serverSocket).setEnabledCipherSuites(ciphers);
								
								((SSLServerSocket)serverSocket).setNeedClientAuth(true);
							}
						}
						else
							serverSocket = new ServerSocket(port);
					}
					else {
						// Used for a non-TLS port on any ip other than "localhost": an unbound
						// socket, then an explicit bind to that address.
						serverSocket = new ServerSocket();
						serverSocket.bind(new InetSocketAddress(ip, port));
					}
					// Success leaves the retry loop with serverSocket set.
					break;
				}
				catch(BindException b) {
					// Only bind failures are retried, since the port may still be held by a socket
					// that is closing.
					if (bindRetry>0) {
						log.debug("bind error on port "+port+", retrying");
						try {Thread.sleep(200);} catch(Exception ex) {/*ignore*/};
						bindRetry--;
					}
					else {
						log.error("failed to open server socket on port "+port+" - "+b);
						serverSocket=null;
						break;
					}
						
				}
				catch(Exception e) {
					// Any other failure is not retried; a half-configured socket is closed so the
					// port is released.
					log.error("failed to open server socket on port "+port+" - "+e);
					if (serverSocket != null) try {serverSocket.close();} catch(Exception ex) {/*ignore*/}
					serverSocket=null;
					break;
				}
			}
			// A failed open leaves no handler; start() returns normally and the failure appears
			// only in the log.
			if(serverSocket != null){
				connectionHandler = new ConnectionHandler();
				connectionHandler.start(serverSocket);
			}
		}
		else
			log.warn("start not applicable to virtual message server");
	}
	
	/**
	 * Joins entries with " \n" and trims the trailing separator; an empty array yields an empty
	 * string.
	 */
	private String unsplit(String[] list) {
		String result="";
		for (int i=0; i<list.length; i++)
			result+=list[i]+" \n";
		return result.trim();
	}

	/**
	 * Stops the server message listener and terminates any active sessions
	 */
	
	public void stop() {
		// Does nothing if start() never created a handler, for example after a failed bind.
		if (connectionHandler!=null) {
			log.info("stopping port "+port+" message server");
			synchronized (activeSessionList) {
				if (activeSessionList.size()>0) {
					// Removes from the head once per original entry, so the list ends empty while
					// each session is terminated under the lock.
					for (int i=activeSessionList.size(); i>0; i--) {
						OPIConnectionSession session = activeSessionList.remove(0);
						if (session == null)
							log.warn("null session in ActiveSessionList");
						else {
							log.debug("terminating "+OPISession.socketID(session.getSocket())+" session");
							session.terminate();
						}
					}
				}
			}
			// terminate connection handler if necessary
			connectionHandler.terminate();
			// wait for connection handler to kill itself
			for (int i=200; (i>=0)&&(connectionHandler!=null)&&(connectionHandler.isActive()); i--) {
				try {Thread.sleep(10);} catch(Exception e) {/* ignore */}
			}
			connectionHandler=null;
		}
	}
	

	protected void sessionStarted(OPIConnectionSession connectionSession) {
		synchronized(activeSessionList) {
			// The session is recorded before the listener is told, so stop() can already terminate
			// it during the connected callback.
			activeSessionList.add(connectionSession);
		}
		if (messageListener != null) {
			if (messageListener instanceof OPIExtendedMessageListener)
				((OPIExtendedMessageListener)messageListener).connected(connectionSession.getSocket(), connectionSession);
			else 
				messageListener.connected(connectionSession.getSocket());
		}
	}
	
	protected void sessionStopped(OPIConnectionSession connectionSession) {
		// find corresponding server session in the active list
		synchronized(activeSessionList) {
			// Matches by identity and removes only the first match; a session already removed by
			// stop() is skipped silently.
			for (int i=0; i<activeSessionList.size(); i++) {
				OPIConnectionSession session = activeSessionList.get(i); 
				if (session==connectionSession) {
					log.debug("removing "+OPISession.socketID(session.getSocket())+" session from active list");
					activeSessionList.remove(i);
					break;
				}
			}	
		}
		// see if the last message is actually dealt with yet
		if ((lastEvent!=null)&&(lastEvent.isActioned()==false)) {
			log.debug("Last message not yet actioned - pausing");
			// Waits at most 10 x 10 ms for the last event thread to reach the listener, then at
			// most the same again for it to finish, and warns if it still has not.
			for (int i=0; ((i<10)&&(lastEvent.isActioned()==false)); i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			}
		}
		if ((lastEvent!=null)&&(lastEvent.isCompleted()==false)) {
			log.debug("Last message not yet completed - pausing");
			for (int i=0; ((i<10)&&(lastEvent.isCompleted()==false)); i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			}
		}
		if ((lastEvent!=null)&&(lastEvent.isCompleted()==false)) {
			log.warn("Message session closing with a message event still in progress");
		}
		if (messageListener != null) {
			if (messageListener instanceof OPIExtendedMessageListener)
				((OPIExtendedMessageListener)messageListener).disconnected(connectionSession.getSocket(), connectionSession);
			else 
				messageListener.disconnected(connectionSession.getSocket());
		} 
	}
	
	/**
	 * Used by the server session to invoke the message handler in the parent object
	 * 
	 * @param rqstXML the raw xml message received from the client
	 * @param clientSocket the client connection socket
	 */
	
	public void messageReceived(FormattedXML rqstXML, XMLElement rqstDoc, Socket clientSocket) {
		// Delegates with a null connection session, so an extended listener receives null there.
		messageReceived(rqstXML, rqstDoc, clientSocket, null);
	}
	
	/**
	 * Used by the server session to invoke the message handler in the parent object
	 * 
	 * @param rqstXML the raw xml message received from the client
	 * @param clientSocket the client connection socket
	 */
	public void messageReceived(FormattedXML rqstXML, XMLElement rqstDoc, Socket clientSocket, OPIConnectionSession connectionSession) {
		try {
			// A null session from the factory drops the message without notice; with no listener
			// the session is built but nothing is dispatched.
			OPISession session = sessionFactory(rqstDoc, clientSocket);
			if(session != null){
				session.setRqstXML(rqstXML);
				session.setParentConnectionSession(connectionSession);
				log.debug("message received: "+session.getRequestName()+" - starting new event thread");
				if (messageListener != null) {
					lastEvent = new MessageEvent(messageListener, session, connectionSession);
					// Each message gets its own thread, so messages may be handled concurrently
					// and finish out of order; the delay below runs on the calling session's
					// thread to space them out.
					Thread eventThread = new Thread(lastEvent, "OPIMessageServer MessageEvent["+lastEvent.hashCode()+"]");
					eventThread.start();
					if (interMessageDelay>0)
						Thread.sleep(interMessageDelay);
				}
			}
		} catch(Exception e) {
			// Factory errors and an interrupted delay end up here and are only logged, never
			// passed back to the session.
			log.error("failed to create message event\n", e);
		}
	}
	
	/**
	 * Called by messageReceived to get a new instance of the appropriate OPISession implementation.
	 * Subclasses may override this to supply their own session implementation.
	 * 
	 * @param rqstDoc the xml request document
	 * @param clientSocket the client connection socket
	 * @return a new <code>OPISession</code> instance for the incoming message
	 * @throws IOException
	 * @throws XMLException
	 */
	
	protected OPISession sessionFactory(XMLElement rqstDoc, Socket clientSocket) throws IOException, XMLException {
		// Override point for subclasses; the default passes the customisation callback so
		// OPISession can pick the session type from the request.
		return OPISession.opiSessionFactory(rqstDoc, clientSocket, customisationCallback);
	}
	
	// --------------------------------------
	// private class for asynch. message handling
	// --------------------------------------
	
	private class MessageEvent implements Runnable {
		private OPISession messageSession;
		private OPIMessageListener listener;
		private OPIConnectionSession connectionSession;
		/**
		 * actioned is set before the listener is called and completed only after it returns
		 * normally, so a throwing listener leaves completed false and makes sessionStopped wait
		 * its full time and warn.
		 */
		private boolean actioned;
		private boolean completed;
		
		/**
		 * Creates a MessageEvent to process an incoming OPI message
		 * 
		 * @param messageSession
		 */
		public MessageEvent(OPIMessageListener listener, OPISession messageSession, OPIConnectionSession connectionSession) {
			this.listener=listener;
			this.messageSession=messageSession;
			this.connectionSession=connectionSession;
		}

		/** 
		 * Indicates that the message has been passed to the MessageListener
		 * @return <code>TRUE</code> if the MessageListener has been called, otherwise <code>FALSE</code>
		 */
		public boolean isActioned() {
			return actioned;
		}
		
		/** 
		 * Indicates that the message has been fully handled by the MessageListener
		 * @return <code>TRUE</code> if the MessageListener has returned without error, otherwise <code>FALSE</code>
		 */
		public boolean isCompleted() {
			return completed;
		}
		
		public void run() {
			try {
				this.actioned=true;
				if (listener instanceof OPIExtendedMessageListener)
					((OPIExtendedMessageListener)listener).messageReceived(messageSession, connectionSession);
				else
					listener.messageReceived(messageSession);
				this.completed=true;
			} catch (Exception e) {
				log.error("exception handing message", e);
			}
		}
	}


	/** 
	 * Private ConnectionHandler class that accepts client connections on the server port
	 * and starts a message session for each one.
	 */
	
	private class ConnectionHandler implements Runnable {
		private ServerSocket serverSocket;
		private Thread connectionHandlerThread;

		/**
		 * Creates and starts a connection handler for the specified serverSocket
		 * 
		 * @param serverSocket
		 */
		
		public void start(ServerSocket serverSocket) {
			this.serverSocket=serverSocket;
			// create and start a connectionHandler thread
			connectionHandlerThread = new Thread(this, "OPIMessageServer["+this.hashCode()+"]");
			log.info("starting connection handler on "+port+"/"+this.hashCode());
			connectionHandlerThread.start();
		}
		
		/**
		 * Terminates the handler and thread
		 */
		
		public void terminate() {
			try {
				// Closing the server socket makes the blocked accept() throw, which ends run();
				// that exception's message contains "closed" and is logged at info level.
				serverSocket.close();
			} catch(Exception e) {/*ignore*/}
		}
		
		/**
		 * Indicates whether the handler thread is still active
		 * 
		 * @return <code>true</code> is the handler is still running
		 */
		
		public boolean isActive() {
			return connectionHandlerThread != null;
		}
		
		public void run() {
			Socket clientSocket = null;
			
			try {
				log.debug("port "+port+" ConnectionHandler running");
				
				// The configuration is re-read each time a handler runs and writes the outer
				// tlsExpiry and warning-days fields used by checkCerts.
				File expiryConfigFile=new File("EftlinkConfig.properties");
				if(expiryConfigFile.exists()) {
					EPSProperties properties = new EPSFileProperties("EftlinkConfig.properties");
					tlsExpiry=properties.getBoolean("TLSExpiry",true);
					if (tlsExpiry)
						log.info("Configured to check for expired TLS certificates");
					else
						log.warn("Configured to IGNORE expired TLS certificates");
					tlsExpiryWarningLogDays = properties.getInteger("TLSExpiryWarningLogDays", 90);
					if (tlsExpiry) {
						log.info("TLSExpiryWarningLogDays set to "+tlsExpiryWarningLogDays);
					}
				}
				
				// The loop only ends through an exception, whether from the socket being closed or
				// any other failure in one connection's checks, and that ends the whole handler.
				while(true){
					boolean connectionOK;
					
					log.debug("waiting for connection on CH0 "+port);
					clientSocket =  serverSocket.accept();
					
					if (clientSocket instanceof SSLSocket) {
						// getSession() runs the handshake on this accept thread, so a client that
						// sends nothing may hold it only this long; the session's reads set their
						// own timeout.
						clientSocket.setSoTimeout(OPISession.DEFAULT_CONNECTION_TIMEOUT);
						String protocol = ((SSLSocket)clientSocket).getSession().getProtocol();
						String cipher = ((SSLSocket)clientSocket).getSession().getCipherSuite();
						// A failed handshake yields protocol "NONE" or the null cipher suite
						// "SSL_NULL_WITH_NULL_NULL", so such a connection is refused and closed.
						if (("NONE".equals(protocol))||("SSL_NULL_WITH_NULL_NULL".equals(cipher))) {
							log.warn("insecure "+protocol+"/"+cipher+" connection attempt from "+clientSocket.getInetAddress().getHostAddress());
							try {clientSocket.close();}catch(Exception e) {/* ignore */}
							connectionOK=false;
						}
						else { 
							log.debug("expiry enabled?");
							if (tlsExpiry) {
								// Date to compare Certificate start / expiry dates with
								Date today = Calendar.getInstance().getTime();
								
								log.info("checking for expired certificates");
								// Client Certificate chain
								Certificate[] peerChain = ((SSLSocket)clientSocket).getSession().getPeerCertificates();
								// Local (server) certificate chain
								Certificate[] localChain = ((SSLSocket)clientSocket).getSession().getLocalCertificates();
								
								boolean valid = true;

								// Both chains are checked in full before the results are combined,
								// so every certificate's dates are logged even when the first
								// chain already fails.
								boolean clientChainValid = checkCerts("CLIENT",peerChain, clientSocket.getLocalPort(), today);
								boolean localChainValid = checkCerts("LOCAL",localChain, clientSocket.getLocalPort(),today);

								valid = clientChainValid & localChainValid;
								if(valid){
									log.debug("secure connection (expiration checked) - "+protocol+"/"+cipher);
									connectionOK=true;
								}else {
									log.error("connection refused (expiration FAILED check)");

									connectionOK=false;

								}
							}
							else {
								log.debug(" expiry disabled");
								log.debug("secure connection (expiration unchecked) - "+protocol+"/"+cipher);
								connectionOK=true;
							}
						}
					}
					else {
						log.warn(" not secure connection");
						// Plain connections are accepted with only a warning.
						connectionOK=true;
					}
					if (connectionOK) {
						// create a new message session object
						messageSession = new OPIConnectionSession(OPIMessageServer.this, clientSocket, encoding);
						// create and start a new messageSession thread to handle the connection
						Thread messageSessionThread = new Thread(messageSession, "OPIMessageServerSession["+messageSession.hashCode()+"]");
						log.info("connection accepted from "+clientSocket.getInetAddress().getHostAddress()
								+"/"+OPISession.socketID(clientSocket)+" starting message session "+messageSession.hashCode()+"/"+messageSessionThread.hashCode());
						messageSessionThread.start();
						if (interMessageDelay>0)
							Thread.sleep(interMessageDelay);
					}
					else {
						try {clientSocket.close();}catch(Exception e) {/* ignore */}
					}
					
				}
				
			} catch(Exception e) {
				// Closing the last client socket here covers an exception raised after accept()
				// but before a session took the socket over.
				if(clientSocket != null) try  {clientSocket.close();} catch(Exception ex) {/* ignore */};			
				if (e.toString().indexOf("closed")>=0)
					log.info("port "+port+" server socket closed");
				else
					log.error("Socket error in port "+port+" message server - "+e);
			} finally {
				// disable the serverSocket
				try{
					serverSocket.close();
				} catch(Exception e) {/* ignore */}
				log.info("port "+port+" server session stopped");
				// Clearing this makes isActive() false, which releases the wait loop in stop().
				connectionHandlerThread=null;
			}
		}
	}
	
	/**
	 * Returns false if any X.509 certificate in the chain is not yet valid or already expired;
	 * other certificate types are skipped, so an empty chain returns true.
	 */
	private boolean checkCerts( String certtype, Certificate[] chain, int portNumber, Date today) {
		boolean valid=true;
		
		// Counts only X.509 certificates, and is used just to number the log lines.
		int certLoop=1;
		for(Certificate certif:chain) {
			// Every certificate is not necessarily a X.509
			if (certif instanceof X509Certificate) {
				X509Certificate cert = (X509Certificate) certif;
				log.debug("checking "+certtype+" certificate "+certLoop+" port "+portNumber);
				certLoop++;
				String owner = cert.getSubjectDN().getName();
				String issuer = cert.getIssuerDN().getName();
				Date validFrom = cert.getNotBefore();
				Date validTo = cert.getNotAfter();
				log.debug(" certificate valid from: "+validFrom);
				log.debug(" certificate valid to: "+validTo);
				log.debug(" certificate owner: "+owner);
				log.debug(" certificate issuer: "+issuer);
				// The start date is compared first, so a certificate that is not yet valid is
				// never also reported as expired.
				if(validFrom.after(today)) {
					log.warn(" ****************************");
					log.warn(" certificate is not yet valid");
					log.warn(" ****************************");
					valid=false;
				}
				else {
					if(validTo.before(today)) {
						log.warn(" ***********************");
						log.warn(" certificate has expired");
						log.warn(" ***********************");
						valid=false;
					}
					else {
						log.debug(" calculating remaining time on certificate");
						// Both instants are turned into dates in the system zone so that whole
						// calendar days are counted.
						LocalDate ldtoday = today.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
						LocalDate ldvalidTo = validTo.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

						Period remainingPeriod = Period.between(ldtoday, ldvalidTo);
						String validDiff = remainingPeriod.getYears() +" years, "+ remainingPeriod.getMonths() + " months, "+ remainingPeriod.getDays() +" days";
						// E.g. 45 days left with the default 90 logs the warning, while exactly 90
						// does not; a certificate expiring later today passes the before() check
						// with 0 days and also gets no warning.
						long noOfDaysBetween = ChronoUnit.DAYS.between(ldtoday, ldvalidTo);
						log.info(" certificate time remaining : "+validDiff+"  | Total Days: "+noOfDaysBetween);
						if(noOfDaysBetween > 0 && noOfDaysBetween <tlsExpiryWarningLogDays) {
							log.warn(" ************************************************************");
							log.warn("  WARNING - TLS certificates are due to expire in "+noOfDaysBetween+" days ");
							log.warn(" ************************************************************");
						} 
					}
				}
			}
		}
		return valid;
	}

}
