/*
 * Serves one socket on its own thread. run reads XML messages in a loop, passes requests to the
 * owning OPIMessageServer, and routes responses to threads that sent their own requests over this
 * socket. Such a thread calls sendXMLDoc, which registers it under a session ID, and then
 * waitForResponse. That call polls until run stores the matching reply and interrupts it,
 * cancelWait interrupts it, or the connection ends. Access to the embeddedSessions list is
 * synchronized on this object. When reading stops, pending waiters are interrupted, the socket is
 * closed and the server is told.
 */
package valrorel.eft.opi.messages;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;

public class OPIConnectionSession implements Runnable
{
  
  private EPSLogger log = EPSLogger.getEPSLogger(OPIConnectionSession.class);

  private OPIMessageServer hostMessageServer;
  private Socket socket;
  private String encoding;
  
  /**
   * One entry per thread awaiting a reply it sent itself. responseDoc is volatile because the
   * reader thread writes it while the owner polls.
   */
  private class EmbeddedMessageSession
  {
    private Thread thread;
    private volatile XMLElement responseDoc;
    private String sessionID;
    private EmbeddedMessageSession(Thread thread, String sessionID, XMLElement responseDoc)
    {
      this.thread=thread;
      this.sessionID=sessionID;
      this.responseDoc=responseDoc;
    }
  }
  
  private List<EmbeddedMessageSession> embeddedSessions = new ArrayList<>();
  
  private Thread messageSessionThread;
  
  public OPIConnectionSession(OPIMessageServer hostMessageServer, Socket socket, String encoding)
  {
    this.hostMessageServer=hostMessageServer;
    this.socket=socket;
    this.encoding=encoding;
  }
  
  public Socket getSocket()
  {
    return socket;
  }
  
  private synchronized EmbeddedMessageSession lookupEmbeddedSession(Thread callingThread)
  {
    for (int i=0; i<embeddedSessions.size(); i++)
    {
      EmbeddedMessageSession embeddedMessageSession = embeddedSessions.get(i);
      if (callingThread == embeddedMessageSession.thread)
        return embeddedMessageSession;
    }
    return null;
  }
  
  private synchronized EmbeddedMessageSession lookupEmbeddedSession(String sessionID)
  {
    for (int i=0; i<embeddedSessions.size(); i++)
    {
      EmbeddedMessageSession embeddedMessageSession = embeddedSessions.get(i);
      if (sessionID.equals(embeddedMessageSession.sessionID))
        return embeddedMessageSession;
    }
    return null;
  }
    
  /**
   * Compares by identity and returns false if the entry is already gone, for example after
   * cancelWait or the abort in run.
   */
  private synchronized boolean clearEmbeddedSession(EmbeddedMessageSession embeddedMessageSession)
  {
    for (int i=0; i<embeddedSessions.size(); i++)
    {
      if (embeddedMessageSession == embeddedSessions.get(i))
      {
        embeddedSessions.remove(i);
        return true;
      }
    }
    return false;
  }
  
  public void terminate()
  {
    try
    {
      socket.close();
    }
    catch (Exception e) {}
  }
  
  public void sendXMLDoc(String sessionID, XMLElement document) throws IOException, XMLException
  {
    // A thread whose earlier entry is still listed reuses it with the new ID and a cleared
    // response, so the list never holds two entries for one thread.
    EmbeddedMessageSession outstandingMessageSession = lookupEmbeddedSession(Thread.currentThread());
    if (outstandingMessageSession != null)
    {
      log.warn("response never received/processed for previous embedded message session "+outstandingMessageSession.sessionID);
      outstandingMessageSession.sessionID = sessionID;
      outstandingMessageSession.responseDoc = null;
    }
    else
      synchronized (this) {embeddedSessions.add(new EmbeddedMessageSession(Thread.currentThread(),sessionID,null));}
    // Registering before writing lets run match even a reply that arrives at once.
    OPISession.sendXMLDoc(socket,document);
  }
  
  public XMLElement waitForResponse(String sessionID)
  {
    EmbeddedMessageSession embeddedMessageSession = lookupEmbeddedSession(Thread.currentThread());
    if (embeddedMessageSession == null)
    {
      // shouldn't happen, but just in case
      log.warn("call to waitForResponse without associated embedded session");
      embeddedMessageSession = new EmbeddedMessageSession(Thread.currentThread(),sessionID,null);
      synchronized (this) {embeddedSessions.add(embeddedMessageSession);}
    }
    if (!embeddedMessageSession.sessionID.equals(sessionID))
    {
      log.warn("response never received/processed for previous embedded message session "+embeddedMessageSession.sessionID);
      embeddedMessageSession.sessionID = sessionID;
      embeddedMessageSession.responseDoc = null;
    }
    if (embeddedMessageSession.responseDoc == null)
    {
      // Clears any leftover interrupt flag so an old interrupt does not end this wait at once.
      Thread.interrupted();
      log.info("waiting for embedded response "+sessionID);
      // Polls once a second with no time limit. An interrupt from run, cancelWait or the abort in
      // run breaks the sleep, and the flag check catches one that lands between sleeps.
      while (embeddedMessageSession.responseDoc == null && !Thread.currentThread().isInterrupted())
        try {Thread.sleep(1000);}
        catch (InterruptedException e) {break;}
    }
    else
      log.info(sessionID+" response already received! - no need to wait");
    // Removal happens whatever the outcome; if cancelWait already removed the entry, this just
    // returns false.
    clearEmbeddedSession(embeddedMessageSession);
    // a wake-up that came after the response was seen is not left pending
    Thread.interrupted();
    // no response document when the wait was cancelled or aborted
    if (embeddedMessageSession.responseDoc != null && embeddedMessageSession.responseDoc.hasRootElement())
      return embeddedMessageSession.responseDoc.getRootElement();
    else
      return null;
  }
  
  public synchronized void cancelWait(String sessionID)
  {
    EmbeddedMessageSession outstandingMessageSession = lookupEmbeddedSession(sessionID);
    if (outstandingMessageSession == null)
      log.debug("nothing to cancel");
    else if (!sessionID.equals(outstandingMessageSession.sessionID))
      log.debug("nothing to cancel - already moved on");
    else
    {
      // The thread hash code modulo 10000 serves only as a short tag for matching log lines.
      log.info("embedded session "+outstandingMessageSession.sessionID+"/"+outstandingMessageSession.thread.hashCode()%10000+" cancelled");
      Thread waitingThread = outstandingMessageSession.thread;
      clearEmbeddedSession(outstandingMessageSession);
      // Interrupting after removal wakes the waiter, which returns null unless its reply had
      // already been stored.
      waitingThread.interrupt();
    }
  }
  
  public void setLogAppender(String appender)
  {
    // messageSessionThread is set only once run starts, so before that null is passed.
    log.setAppender(appender,messageSessionThread);
  }
  
  @Override
  public void run()
  {
    // Wait for messages received and pass on to host message server processing
    FormattedXML rqstXML;
    messageSessionThread=Thread.currentThread();
    hostMessageServer.sessionStarted(this);
    try
    {
      // read initial message, using special method if multiplexed
      if (hostMessageServer.isMultiplexed())
      {
        // The first read passes true, and logs only the first line that is a tag but not a "<?"
        // declaration, such as the root's opening tag.
        rqstXML = OPISession.readMessage(socket,encoding,true);
        if (rqstXML != null)
        {
          String lines[] = rqstXML.getText().split("\n");
          for (int i=0; i<lines.length; i++)
          {
            if (!lines[i].trim().startsWith("<?") && lines[i].trim().startsWith("<"))
            {
              log.info("received from "+OPISession.socketID(socket)+":\n"+lines[i].trim());
              break;
            }
          }
        }
      }
      else
        rqstXML = OPISession.readMessage(socket,encoding);
      // A null message ends the loop normally.
      while (rqstXML != null)
      {
        XMLElement rqstDoc;
        try
        {
          rqstDoc = OPISession.parseXML(rqstXML);
        }
        catch (XMLException e)
        {
          // assume encoding problems
          if (e.getMessage().indexOf("Unconvertible UTF-8 character") == -1)
            throw e;
          else
          {
            log.error("XML does not parse as UTF-8, retrying as ISO-8859-15");
            rqstXML.setEncoding("ISO-8859-15");
            rqstDoc = OPISession.parseXML(rqstXML);
          }
        }
        XMLElement root = rqstDoc.getRootElement();
        // Any root name ending in "Response" is a reply to an embedded session, matched by its
        // RequestID attribute; a missing or unknown ID is only logged.
        if (root.getName().endsWith("Response"))
        {
          // Holding the monitor keeps cancelWait and the removal in waitForResponse from running
          // between the lookup and the delivery.
          synchronized(this) {
            EmbeddedMessageSession embeddedMessageSession = lookupEmbeddedSession(root.getAttributeValue("RequestID"));
            if (embeddedMessageSession == null)
              log.warn("unexpected embedded "+root.getName());
            else
            {
              log.info("embedded session "+embeddedMessageSession.sessionID+"/"+embeddedMessageSession.thread.hashCode()%10000+" completed");
              // The document is stored before the interrupt so the woken thread sees it.
              embeddedMessageSession.responseDoc=rqstDoc;
              embeddedMessageSession.thread.interrupt();
            }
          }
        }
        else // request received!
          hostMessageServer.messageReceived(rqstXML, rqstDoc, socket, this);
        // messageReceived runs on this thread, so the next read waits until it returns.
        rqstXML = OPISession.readMessage(socket,encoding);
      }
    }
    catch (Exception e)
    {
      // The exception text only picks the log level and wording; the connection ends in each case.
      if (e.toString().indexOf("closed")>=0)
        log.info("socket "+OPISession.socketID(socket)+" closed");
      else if (e.toString().indexOf("reset")>=0)
        log.info("socket "+OPISession.socketID(socket)+" closed (reset)");
      else if (e.toString().indexOf("Unrecognized SSL message, plaintext connection?")>=0)
        log.warn("invalid plain text connection on "+OPISession.socketID(socket));
      else
        log.warn("Socket/XML error\n",e);
    }

    finally
    {
      synchronized (this)
      {
        // Every waiter left is removed and interrupted, so none polls forever on a closed socket.
        // One whose reply had not arrived then returns null.
        for (int i=embeddedSessions.size()-1; i>=0; i--)
        {
          EmbeddedMessageSession embeddedMessageSession = embeddedSessions.remove(i);
          log.info("embedded session "+embeddedMessageSession.sessionID+"/"+embeddedMessageSession.thread.hashCode()%10000+" aborted");
          embeddedMessageSession.thread.interrupt();
        }
      }

      try
      {
        socket.close();
      }
      catch(Exception e) {}
      hostMessageServer.sessionStopped(this);
    }
  }
}
