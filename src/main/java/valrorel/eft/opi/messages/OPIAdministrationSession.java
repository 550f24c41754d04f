/*
 * Holds an OPI Administration exchange, either parsed from a received XML request or built locally
 * for sending. The parsing constructor turns the sub-type text into one of four admin constants.
 * For initialise requests it also reads the PrivateData EPSCore entries into EPSCoreConfig objects
 * with their properties and alias. The sending constructors map the other way, from constant to
 * sub-type text, and the build methods let the superclass fill the document, then return its root
 * element.
 */
package valrorel.eft.opi.messages;

import java.net.Socket;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSCoreConfig;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public class OPIAdministrationSession extends OPIServiceSession
{
  public static final int INITIALISE=1;
  public static final int UNINITIALISE=2;
  public static final int SHUTDOWN=3;
  public static final int CAPABILITY=4;
  
  /**
   * The logger is keyed to OPIServiceSession, so these messages are filed under that class.
   */
  private static EPSLogger log=EPSLogger.getEPSLogger(valrorel.eft.opi.messages.OPIServiceSession.class);
    
  private int adminType;
  /**
   * Stays null unless an initialise request carried a fully valid core list.
   */
  private EPSCoreConfig[] coreList;
  
  public OPIAdministrationSession(XMLElement root, Socket responseSocket, String requestSubType)
  {
    super(root,responseSocket);
    setRequestSubType(requestSubType);
    // Matching ignores case and accepts two spellings of initialise. An unknown sub-type leaves
    // adminType at 0, which matches no constant, so no cores are read.
    if ("Initialise".equalsIgnoreCase(requestSubType) || "Initialisation".equalsIgnoreCase(requestSubType))
      adminType = INITIALISE;
    else if ("Uninitialise".equalsIgnoreCase(requestSubType))
      adminType = UNINITIALISE;
    else if ("Capability".equalsIgnoreCase(requestSubType))
      adminType = CAPABILITY;
    else if ("Shutdown".equalsIgnoreCase(requestSubType))
      adminType = SHUTDOWN;
    else
      log.error("unrecognised Administration sub-type <"+requestSubType+">");      
    XMLElement privateData = root.getChild("PrivateData");
    if (privateData != null && adminType == INITIALISE)
    {
      List<XMLElement> cores = privateData.getChildren("EPSCore");
      // No EPSCore children leaves coreList null.
      if (cores.size() > 0)
      {
        coreList = new EPSCoreConfig[cores.size()];
        for (int i=0; i<cores.size(); i++)
        {
          XMLElement core = cores.get(i);
          try
          {
            int coreId = Integer.parseInt(core.getAttributeValue("Id"));
            // Ids must equal their position, first 0, then 1 and so on; one mismatch discards the
            // whole list and ends the constructor.
            if (coreId != i)
            {
              log.error("invalid core id "+coreId);
              coreList = null;
              return;
            }
            String className = core.getAttributeValue("Name");
            coreList[i] = new EPSCoreConfig(coreId, className);
            List<XMLElement> corePropertyList = core.getChildren("Property");
            if (corePropertyList.size() > 0)
            {
              EPSProperties coreProperties = new EPSProperties();
              for (int j=0; j<corePropertyList.size(); j++)
              {
                XMLElement property = corePropertyList.get(j);
                String key = property.getAttributeValue("Key");
                String value = property.getAttributeValue("Value");
                if (key == null || value == null)
                {
                  log.error("invalid key/value setting - "+key+"/"+value);
                }
                else
                {
                  coreProperties.setProperty(key, value);
                  // The alias is the key up to its first dot, so "pos1.epsCore.class" gives
                  // "pos1"; if several keys match, the last one wins.
                  if (key.endsWith(".epsCore.class"))
                  {
                    String id=key.substring(0,key.indexOf('.'));
                    coreList[i].setAlias(id);
                  }
                }
              }
              // Properties are attached only when the core has at least one Property child.
              coreList[i].setProperties(coreProperties);
            }
          }
          catch (Exception e)
          {
            // A missing or non-numeric Id lands here and clears the list. Later entries then fail
            // on the null array and are caught too, so the list stays null.
            log.error("invalid core id "+core.getAttributeValue("Id"));
            coreList = null;
          }            
        }
      }
    }
  }
  
  public OPIAdministrationSession(String workstationID, int adminType, String host, int port)
  {
    super(workstationID,ADMINISTRATION,host,port);
    this.adminType=adminType;
    // Unknown constants are sent with the sub-type "Unknown".
    switch (adminType) {
      case INITIALISE: setRequestSubType("Initialise");break;
      case UNINITIALISE: setRequestSubType("Uninitialise");break;
      case SHUTDOWN: setRequestSubType("Shutdown");break;
      case CAPABILITY: setRequestSubType("Capability");break;
      default: setRequestSubType("Unknown");break;
    }
  }
  
  public OPIAdministrationSession(String workstationID, int adminType, String host, int port, String storeID)
  {
    super(workstationID,ADMINISTRATION,host,port,storeID);
    this.adminType=adminType;
    switch (adminType) {
      case INITIALISE: setRequestSubType("Initialise");break;
      case UNINITIALISE: setRequestSubType("Uninitialise");break;
      case SHUTDOWN: setRequestSubType("Shutdown");break;
      case CAPABILITY: setRequestSubType("Capability");break;
      default: setRequestSubType("Unknown");break;
    }
  }
  
  public int getAdminType()
  {
  	return adminType;
  }
  
  /**
   * Changes only the constant; the sub-type text set by the constructor is kept.
   */
  public void setAdminType(int adminType)
  {
  	this.adminType=adminType;
  }
  
  public EPSCoreConfig[] getCoreList()
  {
    return coreList;
  }
  
  public XMLElement buildXMLResponse() throws Exception
  {
    // Relies on the superclass having filled responseDocument.
    super.buildXMLResponse();
    return responseDocument.getRootElement();
  }
  
  public XMLElement buildXMLRequest() throws Exception
  {
    super.buildXMLRequest();
    return requestDocument.getRootElement();
  }
  
}
