/*
 * Wraps a received CommitNotification with no response socket; it is receive-only and records
 * whether the POS reported success.
 */
package valrorel.eft.opi.messages;

import valrorel.eft.opi.messages.xml.XMLElement;

public class OPICommitNotificationSession extends OPISession
{
  
  private static final String REQUEST_NAME="CommitNotification";
  
  private boolean successful;
  
  protected OPICommitNotificationSession(XMLElement root)
  {
    super(root,null);
    // Only the exact, case-sensitive "Success" counts; a missing attribute gives false.
    successful = "Success".equals(root.getAttributeValue("POSResult"));
  }
  
  public String getRequestName()
  {
    return (REQUEST_NAME);
  }

  public boolean isSuccesssful()
  {
  	return successful;
  }
  
  public boolean isReceiveOnly()
  {
    return true;
  }
    
}
