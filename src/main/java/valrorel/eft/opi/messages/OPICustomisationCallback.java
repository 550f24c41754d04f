/*
 * Hooks given an OPI message's XML as it is sent or received; all but the received-request hook
 * also get the OPISession involved.
 */
package valrorel.eft.opi.messages;

import valrorel.eft.opi.messages.xml.XMLElement;

public interface OPICustomisationCallback
{
  public void sendingXMLRequestCallback(XMLElement xmlDocRequest, OPISession opiServiceSession);
  public void sendingXMLResponseCallback(XMLElement xmlDocResponse, OPISession opiServiceSession);
  public void receivedXMLRequestCallback(XMLElement xmlDocRequest);
  public void receivedXMLResponseCallback(XMLElement xmlDocResponse, OPISession opiServiceSession);
    
}
