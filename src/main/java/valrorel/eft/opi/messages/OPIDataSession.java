package valrorel.eft.opi.messages;

import java.net.Socket;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.DataRequest;
import valrorel.eft.interfaces.DataResponse;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Session carrying a DataRequest and DataResponse; request code "SearchCustomer" maps to action 1
 * and "SelectCustomer" to action 2.
 */
public class OPIDataSession extends OPISession
{
	private static EPSLogger log = EPSLogger.getEPSLogger(OPIDataSession.class);

	private final static String REQUEST_NAME = "DataRequest";
	private final static String RESPONSE_NAME = "DataResponse";

	private DataRequest dataRequest = null;
	private DataResponse dataResponse = null;


	/**
	 * This constructor is used to build a message from a received XML message.   The
	 * request code is set (and the DataRequest.action is set accordingly), and the
	 * rest of the request is derived from the content of the XML message.
	 * 
	 * @param root
	 * @param responseSocket
	 */
	protected OPIDataSession(XMLElement root, Socket responseSocket)
	{
		super(root, responseSocket);

		dataRequest = new DataRequest();
		dataResponse = new DataResponse();

		// Set the action code of the DataRequest by matching the RequestCode in the message
		if (getRequestType() != null)
		{
			// Matched ignoring case; any other code leaves the action as the new DataRequest set
			// it.
			if (getRequestType().equalsIgnoreCase("SearchCustomer"))
			{
				dataRequest.setAction(DataRequest.SEARCH_CUSTOMER);
			}
			else if (getRequestType().equalsIgnoreCase("SelectCustomer"))
			{
				dataRequest.setAction(DataRequest.SELECT_CUSTOMER);
			}
		}

		// Check for properties against the DataRequest
		List<XMLElement> propertyList = root.getChildren("Property");
		// Properties are replaced only when at least one Property element exists; otherwise the
		// request keeps its own.
		if (propertyList.size() > 0)
		{
			Properties properties = new Properties();
			for (int i=0; i<propertyList.size(); i++)
			{
				try
				{
					XMLElement property = propertyList.get(i);
					// A null Id or text makes setProperty throw, so that entry is logged and
					// skipped while the rest are kept. A repeated Id keeps the last value.
					properties.setProperty(property.getAttributeValue("Id"), property.getText());
				}
				catch (Exception e)
				{
					log.error("Property #" + i + " invalid - " + e);
				}
			}
			dataRequest.setProperties(properties);
		}
	}

	/**
	 * This constructor is used to build a message to be sent to a remote Peripheral Controller with the 
	 * request made by constructing a DataRequest from the request code.
	 * 
	 * @param workstationId
	 * @param requestCode
	 * @param host
	 * @param port
	 */
	public OPIDataSession(String workstationId, String requestCode, String host, int port)
	{
		super(workstationId, host, port);
		
		// Set the request code
		setRequestType(requestCode);
		
		// Initialise DataRequest and DataResponse objects
		dataRequest = new DataRequest();
		dataResponse = new DataResponse();
		
		// Set the action code of the DataRequest by matching the RequestCode in the message
		if (getRequestType() != null)
		{
			if (getRequestType().equalsIgnoreCase("SearchCustomer"))
			{
				dataRequest.setAction(DataRequest.SEARCH_CUSTOMER);
			}
			else if (getRequestType().equalsIgnoreCase("SelectCustomer"))
			{
				dataRequest.setAction(DataRequest.SELECT_CUSTOMER);
			}
		}
	}

	/**
	 * This constructor is used to build a message to be sent to a remote Peripheral Controller with the 
	 * request made by constructing a DataRequest from the request code.
	 * 
	 * @param workstationId
	 * @param requestCode
	 * @param host
	 * @param port
	 * @param storeID
	 */
	public OPIDataSession(String workstationId, String requestCode, String host, int port, String storeID)
	{
		super(workstationId, host, port, storeID);
		
		// Set the request code
		setRequestType(requestCode);
		
		// Initialise DataRequest and DataResponse objects
		dataRequest = new DataRequest();
		dataResponse = new DataResponse();
		
		// Set the action code of the DataRequest by matching the RequestCode in the message
		if (getRequestType() != null)
		{
			if (getRequestType().equalsIgnoreCase("SearchCustomer"))
			{
				dataRequest.setAction(DataRequest.SEARCH_CUSTOMER);
			}
			else if (getRequestType().equalsIgnoreCase("SelectCustomer"))
			{
				dataRequest.setAction(DataRequest.SELECT_CUSTOMER);
			}
		}
	}

	/**
	 * This constructor is used to build a message to be sent to a remote Peripheral Controller with the 
	 * request made by providing a DataRequest object; the request code is derived from its action.
	 * 
	 * @param workstationId
	 * @param dataRequest
	 * @param host
	 * @param port
	 */
	public OPIDataSession(String workstationId, DataRequest dataRequest, String host, int port)
	{
		super(workstationId, host, port);
		
		// The action is the only input here; any action other than 1 or 2 is sent as "Unknown". A
		// null request throws.
		switch (dataRequest.getAction())
		{
			case DataRequest.SEARCH_CUSTOMER:
				setRequestType("SearchCustomer");
				break;
			case DataRequest.SELECT_CUSTOMER:
				setRequestType("SelectCustomer");
				break;
			default:
				setRequestType("Unknown");
				break;
		}
		// The caller's object itself is stored, so later changes to it appear in the built
		// request.
		this.dataRequest = dataRequest;
		dataResponse = new DataResponse();
	}

	public String getRequestName()
	{
		return REQUEST_NAME;
	}

	public String getResponseName()
	{
		return RESPONSE_NAME;
	}

	// Accessor methods on response object
	public boolean isSuccessful()
	{
		return dataResponse.isSuccessful();
	}

	public void setSuccessful(boolean flag)
	{
		dataResponse.setSuccessful(flag);
	}

	// Accessor methods on DataRequest and DataResponse
	public DataRequest getDataRequest()
	{
		return dataRequest;
	}

	public DataResponse getDataResponse()
	{
		return dataResponse;
	}

	/**
	 * Success accessors and buildXMLResponse read whichever response was set last.
	 */
	public void setDataResponse(DataResponse newResponse)
	{
		this.dataResponse = newResponse;
	}

	public boolean isReceiveOnly()
	{
		return false;
	}
	
	public XMLElement buildXMLRequest() throws Exception
	{
		log.debug("building data request");

		requestDocument = XMLFactory.createXMLElement();

		XMLElement root = initialiseRequestDocument(requestDocument);

		if (dataRequest.getProperties() != null)
		{
			// Properties enumerate in hash order, so Property elements need not follow insertion
			// order.
			Enumeration<?> keys = dataRequest.getProperties().keys();
			while (keys.hasMoreElements())
			{
				// Keys and values must be Strings; anything else added through put() fails this
				// cast.
				String key = (String)keys.nextElement();
				String value = (String)dataRequest.getProperties().get(key);

				XMLElement property = addChild(root, "Property");
				property.setAttribute("Id", key);
				property.setText(value);
			}
		}

		return requestDocument.getRootElement();
	}

	public XMLElement buildXMLResponse() throws Exception
	{
		log.debug("building data response");

		responseDocument = XMLFactory.createXMLElement();

		XMLElement root = initialiseResponseDocument(responseDocument);
		// Always written, so a response with no results still reports its outcome.
		root.setAttribute("OverallResult", (dataResponse.isSuccessful() ? "Success" : "Failure"));
		if (dataResponse.getResults() != null)
		{
			Enumeration<?> keys = dataResponse.getResults().keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				String value = (String)dataResponse.getResults().get(key);

				XMLElement property = addChild(root, "Result");
				property.setAttribute("Id", key);
				property.setText(value);
			}
		}

		return responseDocument.getRootElement();
	}

	public DataResponse analyseResponse(XMLElement responseRoot)
	{
		// With no response element, the current response is returned as it stands.
		if (responseRoot != null)
		{
		    // Check for the overall result of the data request
			String result = responseRoot.getAttributeValue("OverallResult");
			// Only an exact, case-sensitive "Success" updates the response; any other value leaves
			// the success flag and results as they were.
			if ("Success".equals(result))
			{
				log.info("data request was successful");
				dataResponse.setSuccessful(true);
			
				// Get all of the result property elements
				List<XMLElement> resultList = responseRoot.getChildren("Result");		
				// Existing results are replaced only when at least one Result element is present.
				if (resultList.size() > 0)
				{
					Properties results = new Properties();
					for (int i=0; i<resultList.size(); i++)
					{
						try
						{
							XMLElement property = resultList.get(i);
							// As with request properties, a bad entry is logged and skipped, and a
							// repeated Id keeps the last value.
							results.setProperty(property.getAttributeValue("Id"), property.getText());
						}
						catch (Exception e)
						{
							log.error("Result #" + i + " invalid - " + e);
						}
					}
					dataResponse.setResults(results);
				}
			}
		}
	
		return dataResponse;
	}
}
