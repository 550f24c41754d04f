/*
 * Wraps a received abort message as an OPISession whose isReceiveOnly returns true.
 */
package valrorel.eft.opi.messages;

import java.net.Socket;

import valrorel.eft.opi.messages.xml.XMLElement;

public class OPIAbortRequest extends OPISession
{
  protected OPIAbortRequest(XMLElement root, Socket responseSocket)
  {
    super(root,responseSocket);
  }
  
  public boolean isReceiveOnly()
  {
    return true;
  }
    
}
