package valrorel.eft.opi.server;

import java.net.Socket;

import valrorel.eft.common.EPSCoreProxy;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.messages.OPIAbortRequest;
import valrorel.eft.opi.messages.OPICardServiceSession;
import valrorel.eft.opi.messages.OPIMessageListener;
import valrorel.eft.opi.messages.OPIMessageServer;
import valrorel.eft.opi.messages.OPIServiceSession;
import valrorel.eft.opi.messages.OPISession;

import org.apache.log4j.Logger;

/** Listens on localhost for OPI card service requests from a client and passes them
 * on to the core using the EPSCoreProxy interface
 */
public class SecondaryServer implements OPIMessageListener
{
	
	/** local logger */
	private static Logger log = EPSLogger.getLogger(SecondaryServer.class);

	/** port used to allow client to attach */
	int secondaryServerPort; 
	
	/** used to pass requests to the core */
	private EPSCoreProxy core;

	/** active session and the thread processing it */ 
	volatile OPISession rootSession = null;
	Thread rootSessionThread = null;
	
	/** client has closed the session */
	private boolean sessionClosedByClient = false;
	
	/** IFSF version (not of this class) */
	private int ifsfCompliance;
	
	/** OPI Message Server */
	private OPIMessageServer secondaryMessageServer;
	
	/** there was a session previously - used to repeat the last response if requested */
	private OPISession lastSession = null;
	
	public SecondaryServer(int port, EPSCoreProxy core, int ifsfCompliance)
	{
		this.secondaryServerPort = port;
		this.core = core;
		
		this.ifsfCompliance = ifsfCompliance;
	}
	
	public void start()
	{
		try
		{			
			// Binds to localhost only; a failure is logged and leaves the server null, so stop
			// then does nothing.
			secondaryMessageServer = new OPIMessageServer("localhost", secondaryServerPort, this);
			secondaryMessageServer.start();
			
		}
		catch(Exception ex)
		{
			log.warn("Socket error - " + ex);
		}
	}
	
	public void stop()
	{
		if(secondaryMessageServer != null)
		{
			secondaryMessageServer.stop();
		}
	}
	
	/* (non-Javadoc)
	 * @see valrorel.eft.opi.messages.OPIMessageListener#connected(java.net.Socket)
	 */
	@Override
	public void connected(Socket clientSocket)
	{
		log.info("client has connected");
	}

	/* (non-Javadoc)
	 * @see valrorel.eft.opi.messages.OPIMessageListener#disconnected(java.net.Socket)
	 */
	@Override
	public void disconnected(Socket clientSocket)
	{
		// check whether this client still owns the active session
		if(rootSession != null && !rootSession.isReceiveOnly() && (rootSession.getSocket() == clientSocket))
		{
			// allow some time for last message to be processed
			try { Thread.sleep(1000L); } catch(Exception ex) {}
			
			// Checked again after the pause: if processing finished meanwhile, rootSession has
			// been cleared and no abort is needed.
			if(rootSession != null && !rootSession.isReceiveOnly() && (rootSession.getSocket() == clientSocket))
			{
				// there is still a session for this client
				
				log.warn("Client has disconnected, but session is still active - trying to re-sync");
				
				// Set before abort so processRequest keeps the result instead of sending it to the
				// closed client.
				sessionClosedByClient = true;
				abort();
			}
			else
			{
				log.info("Client has disconnected");
			}
		}
		else
		{
			log.info("Client has disconnected");
		}
	}

	/* (non-Javadoc)
	 * @see valrorel.eft.opi.messages.OPIMessageListener#messageReceived(valrorel.eft.opi.messages.OPISession)
	 */
	@Override
	public void messageReceived(OPISession session)
	{
		// first check for an abort message
		if(session instanceof OPIAbortRequest)
		{
			log.info("AbortRequest received");
			
			// we have received an abort message, does it match the active session?
			if(rootSession != null)
			{
				// An abort only applies when its request ID matches the active session; stale
				// aborts are dropped.
				if(session.getRequestID().equals(rootSession.getRequestID()))
				{
					// this abort is for the active session
					abort();
				}
				else
				{
					// this abort is for an earlier session
					log.info("abort is for an earlier session - ignoring");
				}
			}
			else
			{
				log.info("no active session - ignoring abort");
			}
		}
		else 
		{
			// is there a session already in progress? checked and claimed under one lock
			OPISession active;
			synchronized(this)
			{
				active = rootSession;
				if(active == null)
				{
					rootSession = session;
					rootSessionThread = Thread.currentThread();
				}
			}
			if(active != null)
			{
				// yes
				if(!session.isReceiveOnly())
				{					
					// reject this message
					try
					{
						log.warn("session in progress - rejecting new request - returning BUSY");
						
						// create a response to match the request
						EPSResult result = new EPSResult(EPSResult.E_BUSY);
						// The BUSY result is written in the form each session type expects; other
						// session types are answered without it.
						if(session instanceof OPICardServiceSession)
						{
							((OPICardServiceSession)session).update(result);
						}
						else 
						if(session instanceof OPIServiceSession)
						{
							((OPIServiceSession)session).setResult(result);
						}
						
						// send the response
						session.sendResponse();
					}
					catch(Exception ex)
					{
						log.error("failed to reject unwanted message - " , ex);
					}
				}
				else
				{
					// ignore this message - but log it
					log.warn("session in progress - ignoring new request");
				}
				
				// the active session is not receive only, so the client has abandoned it
				if(!active.isReceiveOnly())
				{
					// Any further message during a non-receive-only session means the client gave
					// up on it, so the core is aborted too.
					log.warn("Client has abandoned the session - trying to re-sync");
					
					sessionClosedByClient = true;
					abort();
				}
				
			}
			else
			{
				// this is a new transaction
				// set the session - this is used by abort
				rootSession = session;
				// Set before processing so abort and disconnected can find this session; cleared
				// afterwards so the next request is accepted.
				rootSessionThread = Thread.currentThread();
				
				// Runs until the response is handled; while it runs, other messages find
				// rootSession set.
				processRequest(session);
				
				// disconnect the session
				synchronized(this)
				{
					rootSession = null;
					rootSessionThread = null;
				}
			}
		}
		
	}

	
	private void abort()
	{
		// pass an abort message to the core
		boolean actioned = false;
		
		// An abort is only passed on while the core is active; errors from it are logged, not
		// rethrown.
		if(core.isActive())
		{
			try
			{
				log.info("sending abort to " + core.getName());
				
				core.abort();
				
				actioned = true;
			}
			catch(Exception e)
			{
				log.error("failure processing abort - " + e);
			}
		}
		
		if(!actioned)
		{
			log.info("core not active, no abort required");
		}
	}

	// process the request
	
	private void processRequest(OPISession session)
	{
		// Reset per request so an abort from an earlier session cannot suppress this response.
		// Only card service sessions get a response here, but every processed session becomes
		// lastSession.
		sessionClosedByClient = false;
		
		log.debug("Client: " + session.getRequestName() + "/" + session.getRequestType());
	
		// set the OPI IFSF version
		session.setIfsfCompliance(ifsfCompliance);
		
		// default response
		EPSResult result = new EPSResult(false);
		
		/* process the request dependent on the session type
		 * 
		 */
		if(session instanceof OPICardServiceSession)
		{
			// this process only deals with card service messages
			
			OPICardServiceSession cardServiceSession = (OPICardServiceSession)session;
			try
			{
				EPSRequest request = cardServiceSession.getRequest().copy();
	
				if(request != null)
				{
					// action 14 asks for the last response to be repeated
					if(request.getAction() == EPSRequest.REPEAT_LAST_MESSAGE)
					{
						// special action
		 				if((lastSession != null) && (lastSession instanceof OPICardServiceSession))
		 				{
		 					log.info("Resending last response");
		 					// The old result is copied into this session below, and this session
		 					// then becomes lastSession, so repeated action 14 requests keep
		 					// returning the same result.
		 					result = ((OPICardServiceSession)lastSession).getResult();
		 				}
		 				else
		 				{
		 					// The default unsuccessful result is sent instead.
		 					log.info("No last session to repeat");
		 				}
					}
					else
					{
						log.info("passing request on to core");
		
						result = core.authorise(request);
						if(result.isSuccessful())
						{
							log.info("request successful");				
						}
						else
						{
							log.info("request failed");
						}
						
						// update the session with the result
						cardServiceSession.update(result);
					}
		 			
				}
				else
				{
					result.setOperatorMessage(Text.translate("INTERNAL_ERROR"));
				}
			}
			catch(Exception e)
			{
				log.error("untrapped exception in card service session", e);
				result.setOperatorMessage(Text.translate("INTERNAL_ERROR"));
			}
			
			// send the response
			cardServiceSession.update(result);
			
			// When the client has gone, the response is not sent but stays in lastSession for a
			// later repeat request.
			if(sessionClosedByClient)
			{
 				log.info("session has been closed - storing response");
			}
			else
			{
				cardServiceSession.sendResponse();
			}		
		}
		
		// kept so the last response can be repeated
		lastSession = session;
	}
}
