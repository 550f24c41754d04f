package valrorel.eft.opi.messages;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.PinpadInput;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.xml.XMLAttribute;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.opi.messages.xml.XMLUtils;

/**
 * Device management/manipulation class.
 * <p>
 * This implementation will parse a request XML document into specific request
 * object data via its protected constructor.
 * <p>
 * The public constructors, on the other hand, will store the request object data
 * and create the XML representation. Response processing will operate on
 * DeviceResponse objects, which will be returned by the analyseResponse() method.
 * 
 */
public class OPIDeviceSession extends OPISession
{

	
	    // request & response elements
	private static final String REQUEST_NAME = "DeviceRequest";
	private static final String RESPONSE_NAME = "DeviceResponse";
	
	// input constants
	public static final int INPUT_NONE = 0;
	public static final int INPUT_MENU = 1;
	public static final int INPUT_ALPHA = 2;
	public static final int INPUT_NUMERIC = 3;
	public static final int INPUT_ACKNOWLEDGEMENT = 4;
	public static final int INPUT_CONFIRMATION = 5;
	public static final int INPUT_CUSTOMIZED_CONFIRMATION = 6;
	
	public static final int INPUT_CARD_DATA = 20;
	public static final int INPUT_PRINTER_STATUS = 30;
	public static final int INPUT_AUTHORITY = 40;
	
	public static final String MILEAGE_INPUT_ID = "MILEAGE";
	public static final String PIN_INPUT_ID = "PIN";
	public static final String VRN_INPUT_ID = "VRN";
	public static final String OPEN_INPUT_ID = "OPEN";
	public static final String EMAIL_ADDRESS_INPUT_ID = "EMAIL_ADDRESS";
	public static final String PHONE_INPUT_ID = "PHONE";
	public static final String SIGNATURE_INPUT_ID = "SIGNATURE";
	public static final String SURVEY_INPUT_ID = "SURVEY";
	public static final String DONATION_INPUT_ID = "DONATION";
	public static final String CUSTOMER_BUTTONS_INPUT_ID = "CUSTOMER_BUTTONS";
	public static final String CUSTOMER_RADIO_BUTTONS_INPUT_ID = "CUSTOMER_RADIO_BUTTONS";
	public static final String GENERIC_NUMERIC_INPUT_ID = "GET_NUMERIC_FIELD";
	public static final String GENERIC_ALPHA_NUMERIC_INPUT_ID = "GET_ALPHA_NUMERIC_FIELD";
	public static final String DATE_INPUT_ID = "GET_DATE";
	public static final String SSN_INPUT_ID = "SSN";
	public static final String DRIVER_LICENSE_INPUT_ID = "DRIVER_LICENSE";
	public static final String QR_CODE_INPUT_ID = "QR_CODE";

	
	//get the logger
	private static EPSLogger log = EPSLogger.getEPSLogger(OPIDeviceSession.class);
	
	//the device request that we received
	private DeviceRequest deviceRequest;
	//our response to the request
	private DeviceResponse deviceResponse;
	
	
	/**
	 * A small inner class to manage input data.
	 * 
	 */
	private class InputAttributes
	{
		
		//input attribute fields
		private int timeout;
		private int minLength;
		private int maxLength;
		private int decimalPlaces;
		private boolean manager;
		private boolean maskLog;
		private Boolean forced;
		private String authorityLevel;
		private String autofill;
		
		
		//constructor
		private InputAttributes(XMLElement parent, XMLElement command)
		{
			
			//defaults
			timeout = 0;
			// Any attribute that is missing or fails to parse keeps these defaults; the failure is
			// only logged.
			minLength = 0;
			maxLength = 0;
			decimalPlaces = 0;
			manager = false;
			maskLog = false;
			forced = null;
			authorityLevel = null;
			autofill = null;
			
			//check for a timeout
			XMLAttribute timeoutAttr = command.getAttribute("TimeOut");
			// Only TimeOut falls back from the Command to its parent element. The other attributes
			// are read from the Command alone.
			if (timeoutAttr == null)
			{
				timeoutAttr = parent.getAttribute("TimeOut");
			}
			if (timeoutAttr != null)
			{
				try
				{
					timeout = timeoutAttr.getValueAsInt();
				}
				catch (Exception e)
				{
					log.error("invalid setting for <TimeOut>");
				}
			}
			
			//check for a min length
			XMLAttribute minLengthAttr = command.getAttribute("MinLength");
			if (minLengthAttr != null)
			{
				try
				{
					minLength = minLengthAttr.getValueAsInt();
				}
				catch (Exception e)
				{
					log.error("invalid setting for <MinLength>");
				}
			}
			
			//check for a max length
			XMLAttribute maxLengthAttr = command.getAttribute("MaxLength");
			if (maxLengthAttr != null)
			{
				try
				{
					maxLength = maxLengthAttr.getValueAsInt();
				}
				catch (Exception e)
				{
					log.error("invalid setting for <MaxLength>");
				}
			}
			
			//check for decimal places
			XMLAttribute decimalPlacesAttr = command.getAttribute("Decimals");
			if (decimalPlacesAttr != null)
			{
				try
				{
					decimalPlaces = decimalPlacesAttr.getValueAsInt();
				}
				catch (Exception e)
				{
					log.error("invalid setting for <Decimals>");
				}
			}
			else if (command.getText().equals("GetAmount"))
			{
				decimalPlaces = EFTLink.getMonetaryDP();
			}
			
			//check for manager
			XMLAttribute managerAttr = command.getAttribute("Manager");
			if (managerAttr != null)
			{
				try
				{
					manager = managerAttr.getValueAsBoolean();
				}
				catch (Exception e)
				{
					log.error("invalid setting for <Manager>");
				}
			}
			
			//check for mask log
			XMLAttribute maskLogAttr = command.getAttribute("MaskLog");
			if (maskLogAttr != null)
			{
				try
				{
					maskLog = maskLogAttr.getValueAsBoolean();
				}
				catch (Exception e)
				{
					log.error("invalid setting for <MaskLog>");
				}
			}
			
			//check for forced
			XMLAttribute forcedAttr = command.getAttribute("Forced");
			// Forced is a Boolean so that an absent attribute (null) can be told apart from an
			// explicit false.
			if (forcedAttr != null)
			{
				try
				{
					forced = new Boolean(forcedAttr.getValueAsBoolean());
				}
				catch (Exception e)
				{
					log.error("invalid setting for <Forced>");
				}
			}
			
			//check for authority level
			authorityLevel = command.getAttributeValue("AuthorityLevel");
			
			//check for auto fill
			autofill = command.getAttributeValue("Autofill");
			
			
			return;
			
		}
		
	}
	
	private boolean isValidPath(String path) {
		// A new EPSFileProperties is created on every call, so the whitelist is looked up once per
		// image file.
		EPSProperties prop = new EPSFileProperties("EftlinkConfig.properties");
		String whitelist = (String)prop.get("ImagePathWhitelist");
		
		// An absent, blank or "Any" whitelist accepts every path without looking at it.
		if (whitelist == null || whitelist.trim().length()==0 || whitelist.trim().equalsIgnoreCase("Any"))
			return true;
			
		boolean ret = false;
		// Each whitelist entry must equal the whole parent directory after trimming, ignoring
		// case. A subdirectory of a listed directory does not match: with "C:\img, D:\media", a
		// parent of "d:\MEDIA" passes and "D:\media\promo" does not.
		String [] whitelistEntries = whitelist .split(",");
		for (int i = 0; i < whitelistEntries.length; i++)
			if (path.trim().equalsIgnoreCase(whitelistEntries[i].trim()))
				return true;
		
		return ret;
	}
	
	/**
	 * Constructor.
	 * <p>
	 * This constructor accepts an already-parsed <DeviceRequest>
	 * XMLElement, from which a DeviceRequest object will be built.<br>
	 * An empty DeviceResponse object is created, which should be
	 * populated with the processing results (from either a
	 * successful or non-successful operation).
	 * <p>
	 * The IFSF device request is encapsulated within the root document
	 * element for the request.<br>
	 * It is decoded in terms of the OPI request/response fields.
	 * 
	 * @param root         populated request document root element
	 * @param socket       open socket to which the response will be written
	 */
	protected OPIDeviceSession(XMLElement root, Socket socket)
	{
		
		//initialise super class
		super(root, socket);
		
		//processing data
		XMLElement event;
		XMLElement eventData;
		XMLElement output;
		XMLElement input;
		XMLElement command;
		XMLElement admin;
		XMLElement control;
		
		//check for event
		event = root.getChild("Event");
		if (event != null)
		{
			//create the device event
			deviceRequest = new DeviceEvent();
			//determine the event type
		    String eventType = event.getAttributeValue("EventType");
		    // Without EventType the request is still an event, just with no type set.
		    if (eventType == null)
		    {
		    	log.error("event type not set");
		    }
		    else
		    {
		    	log.info("event type: " + eventType);
		    	((DeviceEvent)deviceRequest).setEventType(eventType);
		    }
		    //check for event data
		    eventData = event.getChild("EventData");
		    if (eventData != null)
		    {
		    	List<XMLElement> children = eventData.getChildren();
		    	//temporary store for event properties
		    	Properties eventProperties = new Properties();
		    	for (int i = 0; i < children.size(); i++)
		    	{
		    		XMLElement child = children.get(i);
		    		if ("CardIdent".equals(child.getName()))
		    		{
		    			try
		    			{
		    				// A card that fails to parse is logged and left unset, which the
		    				// CardInserted check below then reports.
		    				deviceRequest.setCard(parseCardData(child));
		    				log.info("card data: " + deviceRequest.getCard());
		    			}
		    			catch (Exception e)
		    			{
		    				log.warn("Exception parsing event card data - " + e);
		    			}
		    		}
		    		else
		    		{
		    			//add as event property
		    			String key = child.getName();
		    			String value = child.getText();
		    			String entry = (String) eventProperties.get(key);
		    			// Repeated child names are joined with commas, e.g. two Language children
		    			// "en" and "fr" give "en,fr". buildXMLRequest splits them back into
		    			// separate elements.
		    			if (entry != null)
		    			{
		    				//append values for keys having multiple values
		    				value = entry + "," + value;
		    			}
		    			eventProperties.put(key, value);
		    		}
		    	}
		    	// Properties are attached only when at least one non-card child exists.
		    	if (eventProperties.size() > 0)
		    	{
		    		((DeviceEvent)deviceRequest).setEventProperties(eventProperties);
		    	}
		    }
		    else
		    {
		    	log.debug("no event data");
		    }
		    if ("CardInserted".equals(eventType) && deviceRequest.getCard() == null)
		    {
		    	log.warn("no card data in CardInserted event");
		    }
		}
		
		//check for output
		output = root.getChild("Output");
		if (output != null)
		{
		    // An Output element always starts a fresh DeviceRequest, replacing any event request
		    // built above.
		    deviceRequest = new DeviceRequest();
		    deviceRequest.setBackground(isBackground());
		    //determine the request target and action
		    String outDeviceTarget = output.getAttributeValue("OutDeviceTarget");
		    // A case-insensitive "printer" substring anywhere selects the printer, e.g.
		    // "ReceiptPrinter". The other targets must match exactly, and any unmatched value
		    // falls back to the operator display.
		    if (outDeviceTarget.toLowerCase().indexOf("printer") != -1)
		    {
		    	//printer - print
		    	deviceRequest.setTarget(DeviceRequest.PRINTER);
		    	deviceRequest.setAction(DeviceRequest.PRINT);
		    }
		    else if (outDeviceTarget.equalsIgnoreCase("cardreader"))
		    {
		    	//card reader - read card
		    	deviceRequest.setTarget(DeviceRequest.CARD_READER);
		    	deviceRequest.setAction(DeviceRequest.READ_CARD);
		    }
		    else if (outDeviceTarget.equalsIgnoreCase("chequereader"))
		    {
		    	//cheque reader - read cheque
		    	deviceRequest.setTarget(DeviceRequest.CHEQUE_READER);
		    	deviceRequest.setAction(DeviceRequest.READ_CHEQUE);
		    }
		    else if (outDeviceTarget.equalsIgnoreCase("pinpad"))
		    {
		    	//pin pad output
		    	deviceRequest.setTarget(DeviceRequest.TERMINAL);
		    	deviceRequest.setAction(DeviceRequest.TERMINAL_DISPLAY);
		    }
		    else
		    {
		    	//operator display
		    	deviceRequest.setTarget(DeviceRequest.POS);
		    	deviceRequest.setAction(DeviceRequest.DISPLAY);
		    }
		    //check for beep
		    String beep = output.getAttributeValue("Beep");
		    if (beep != null)
		    {
		    	// An unrecognised beep name leaves the beep unset.
		    	if (beep.toLowerCase().equalsIgnoreCase("NormalBeep"))
		    	{
		    		deviceRequest.setBeep(DeviceRequest.NORMAL_BEEP);
		    	}
		    	else if (beep.toLowerCase().equalsIgnoreCase("ErrorBeep"))
		    	{
		    		deviceRequest.setBeep(DeviceRequest.ERROR_BEEP);
		    	}
		    	else if (beep.toLowerCase().equalsIgnoreCase("RequestBeep"))
		    	{
		    		deviceRequest.setBeep(DeviceRequest.REQUEST_BEEP);
		    	}
		    	else if (beep.toLowerCase().equalsIgnoreCase("SuccessBeep"))
		    	{
		    		deviceRequest.setBeep(DeviceRequest.SUCCESS_BEEP);
		    	}
		    	else if (beep.toLowerCase().equalsIgnoreCase("FailureBeep"))
		    	{
		    		deviceRequest.setBeep(DeviceRequest.FAILURE_BEEP);
		    	}
		    }
		    //check for timeout
			if (output.getAttribute("TimeOut") != null)
			{
				try
				{
					deviceRequest.setTimeout(output.getAttribute("TimeOut").getValueAsInt());
				}
				catch (Exception e)
				{
					log.error("invalid setting for <TimeOut>");
				}
		    }
		    //get the text lines
		    List<XMLElement> textLines = output.getChildren("TextLine");
		    if (deviceRequest.getAction() == DeviceRequest.PRINT)
		    {
		    	AttributedText[] attributedText = new AttributedText[textLines.size()];
			    for (int i = 0; i < textLines.size(); i++)
			    {
			    	//decode the print line
			    	XMLElement textLine = textLines.get(i);
			    	attributedText[i] = parsePrintLine(textLine);
			    }
		    	deviceRequest.setText(attributedText);
			    // A print request with no lines, or with one line of empty text, becomes a printer
			    // status request (31).
			    if (attributedText.length == 0 || (attributedText.length == 1 && attributedText[0].getText().equals("")))
			    {
			    	log.info("print request with no text - interpreting as printer status request");
			    	deviceRequest.setAction(DeviceRequest.PRINTER_STATUS);
			    }
		    }
		    else
		    {
			    String[] plainText = new String[textLines.size()];
			    for (int i = 0; i < textLines.size(); i++)
			    {
			    	XMLElement textLine = textLines.get(i);
			    	plainText[i] = textLine.getText();
			    	//check for timeout
			    	if ( deviceRequest.getTimeout() == 0 && textLine.getAttribute("TimeOut") != null)
			    	{
			    		try
			    		{
			    			deviceRequest.setTimeout(textLine.getAttribute("TimeOut").getValueAsInt());
			    		}
			    		catch (Exception e)
			    		{
			    			log.error("invalid setting for <TimeOut>");
			    		}
			    	}
			    }
			    deviceRequest.setText(plainText);
		    }
		    
		    //check for image files
		    try
		    {
			    List<XMLElement> imageList = output.getChildren("ImageFile");
			    File[] imageFiles = new File[imageList.size()];
			    for (int i = 0; i < imageList.size(); i++)
			    {
			    	String imgPath = imageList.get(i).getText();
			    	File f = new File(imgPath);
			    	File canonicalFile = null;
			    	// The whitelist check runs on the canonical parent directory, so ".." segments
			    	// and symbolic links are resolved before comparison. The File stored for the
			    	// request is still the one built from the text as given.
			    	canonicalFile = new File(f.getCanonicalPath());
			    	//only accept images from whitelisted directories
			    	if (isValidPath(canonicalFile.getParent()))
					    imageFiles[i] = f;
			    	else
			    		log.error("Invalid image file path in deviceRequest");
			    }

			    deviceRequest.setImageFiles(imageFiles);
		    }
		    catch (Exception e)
		    {
		    	log.error("invalid setting for <ImageFile>");
		    }
		    //check for signature
		    deviceRequest.setSignature(decodeSignature((output.getChild("Signature")!=null?output.getChild("Signature").getText():"")));

		}
		
		//check for input
		input = root.getChild("Input");
		if (input != null)
		{
			// Input and Admin reuse the request built so far, so their settings merge into an
			// Output request.
			if (deviceRequest == null)
			{
				//create request if it doesn't already exist
				deviceRequest = new DeviceRequest();
			}
			//indevice target - only PinPad changes the target
			String inDeviceTarget = input.getAttributeValue("InDeviceTarget");
			if ("PinPad".equalsIgnoreCase(inDeviceTarget))
			{
				deviceRequest.setTarget(DeviceRequest.TERMINAL);
			}
			// An absent or unparsable MultiInput attribute is ignored and leaves the request's own
			// default.
			try
			{
				//check for multi input
				deviceRequest.setMultiInput(input.getAttribute("MultiInput").getValueAsBoolean());
			}
			catch (Exception e) {}
			//get the input command
			command = input.getChild("Command");
			if (command != null)
			{
				String commandText = command.getText();
				//determine the request target and action
				if (deviceRequest.getTarget() == DeviceRequest.POS)
				{
					//supported operator messages
					if (commandText.equals("GetAnyKey"))
					{
						//get acknowledgement
						deviceRequest.setAction(DeviceRequest.DISPLAY_ACKNOWLEDGE);
					}
					else if (commandText.equals("GetConfirmation"))
					{
						//get confirmation
						deviceRequest.setAction(DeviceRequest.DISPLAY_YES_NO);
					}
					else if (commandText.equals("GetCustomizedConfirmation"))
					{
						//get customised confirmation
						deviceRequest.setAction(DeviceRequest.DISPLAY_YES_NO);
						//custom button captions should be set as a list of text lines
						//(i.e. text line 1 => button 1 caption, text line 2 => button 2 caption)
						String[] text = deviceRequest.getText();
						// This relies on the Output block above having already stored the
						// TextLines. The first line carries the prompt and is split on CRLF into
						// display lines. Exactly three lines are needed to supply the two button
						// captions.
						String prompt = text[0];
						//split the prompt into multiple prompt lines
						deviceRequest.setText(prompt.split("\r\n"));
						if (text.length == 3)
						{
							deviceRequest.setLabels(new String[] {text[1], text[2]});
						}
						else
						{
							log.error("invalid TextLines text for customised confirmation");
						}
					}
					else if (commandText.equals("GetDecimals") || commandText.equals("GetAmount"))
					{
						//get decimal input
						deviceRequest.setAction(DeviceRequest.DISPLAY_NUMERIC);
					}
					else if (commandText.equals("GetChar"))
					{
						//get alpha input
						deviceRequest.setAction(DeviceRequest.DISPLAY_ALPHA);
					}
					else if (commandText.equals("GetMenu"))
					{
						//get menu selection
						deviceRequest.setAction(DeviceRequest.DISPLAY_MENU);
						// Menu entries come straight from the Output TextLines: line 1 is the
						// prompt and every further line is one entry.
						if (output != null)
						{
							List<XMLElement> textLines = output.getChildren("TextLine");
							if (textLines.size() > 0)
							{
								//split the prompt into multiple prompt lines
								deviceRequest.setText(textLines.get(0).getText().split("\r\n"));
								String[] labels = new String[textLines.size()-1];
								for (int i = 0; i < labels.length; i++)
								{
									XMLElement textLine = textLines.get(i+1);
									labels[i] = textLine.getText();
									//prefix the label with its menu item id
									try
									{
										// Each label gets a "{id}" prefix, e.g. MenuItem="2" with
										// text "Cash" becomes "{2}Cash". buildXMLRequest strips
										// this prefix again when the labels are written back out.
										labels[i] = "{" + textLine.getAttributeValue("MenuItem") + "}" + labels[i];
									}
									catch (Exception e) {}
								}
								deviceRequest.setLabels(labels);
							}
						}
					}
					else if (commandText.equals("ReadCard"))
					{
						//read card
						deviceRequest.setAction(DeviceRequest.READ_CARD);
					}
					else if (commandText.equals("EjectCard"))
					{
						//eject card
						deviceRequest.setAction(DeviceRequest.EJECT_CARD);
					}
					else if (commandText.equals("ReadCheque"))
					{
						//read cheque
						deviceRequest.setAction(DeviceRequest.READ_CHEQUE);
					}
					else if (commandText.equals("GetPrinterStatus"))
					{
						//get printer status
						deviceRequest.setAction(DeviceRequest.PRINTER_STATUS);
					}
					else if (commandText.equals("GetAuthority"))
					{
						//get authority
						deviceRequest.setAction(DeviceRequest.AUTHORITY_CHECK);
					}
					else
					{
						log.error("unsupported command - " + commandText);
					}
				}
				else
				{
					//supported pinpad messages
					if (commandText.equals("GetAnyKey"))
					{
						//get acknowledgement via pinpad
						deviceRequest.setAction(DeviceRequest.TERMINAL_ACKNOWLEDGE);
					}
					else if (commandText.equals("GetConfirmation"))
					{
						//get confirmation via pinpad
						deviceRequest.setAction(DeviceRequest.TERMINAL_YES_NO);
					}
					else if (commandText.equals("GetMenu") || commandText.equals("GetOptionKey"))
					{
						//get menu selection via pinpad
						deviceRequest.setAction(DeviceRequest.TERMINAL_MENU);
						//the first text line is the prompt, the remaining lines are the option captions
						AttributedText[] attributedText = deviceRequest.getAttributedText();
						String prompt = attributedText[0].getText();
						deviceRequest.setText(prompt.split("\r\n"));
						String[] labels = new String[attributedText.length-1];
						for (int i = 0; i < labels.length; i++)
						{
							labels[i] = attributedText[i+1].getText();
						}
						deviceRequest.setLabels(labels);
					}
					else if (commandText.trim().equals("GetPinpadInput"))
					{
						deviceRequest.setAction(DeviceRequest.PINPAD_INPUT);
						
						List<XMLElement> commandList = input.getChildren("Command");
						// CustomerOptions belongs to the Input element, not to a Command, so one
						// option list is shared by all commands in the request.
						XMLElement customerOptionsElement = input.getChild("CustomerOptions");
						List<XMLElement> optionList = null;
						
						if (customerOptionsElement != null)
						{	
							optionList = customerOptionsElement.getChildren("Option");
							if (optionList == null)
							{
								log.warn("A PINPAD_INPUT with CustomerOptions requires a list of options and is missing.");
							}
						}
						
						String piiAttribute;
						// There is one PinpadInput per Command child, in document order. An Id
						// matching none of the constants leaves its slot null and skips attribute
						// parsing.
						PinpadInput[] pinpadInputList = new PinpadInput[commandList.size()];
						for (int i=0;i<commandList.size();i++)
						{
							pinpadInputList[i] = null;
							String value = commandList.get(i).getAttributeValue("Id");
							if (MILEAGE_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.MILEAGE);
							}
							else if (VRN_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.VRN);
							}
							else if (PIN_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.PIN);
								//store the block
								XMLElement icc = commandList.get(i).getChild("ICC");
								//we'll need to detach it in order to create an XMLDocument object from it
								icc.detach();
								try
								{
									XMLElement doc = XMLFactory.createXMLElement(icc);
									// The ICC element is kept as encoded XML text; buildXMLRequest
									// and buildXMLResponse parse it back into an element.
									String pinText = encodeXML(doc).getText();
									pinpadInputList[i].setPinVerificationBlock(pinText);
								}
								catch (Exception e)
								{
									log.error("failed to store ICC block - " + e.getClass() + ": " + e.getMessage());
								}
							}
							else if (OPEN_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.OPEN);
							}
							else if (PHONE_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.PHONE);
							}
							else if (EMAIL_ADDRESS_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.EMAIL_ADDRESS);
							}
							else if (SIGNATURE_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.SIGNATURE);
							}
							else if (SURVEY_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.SURVEY);
							}
							else if (DONATION_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.DONATION);
							}
							else if (CUSTOMER_BUTTONS_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.CUSTOMER_BUTTONS);
							}
							else if (CUSTOMER_RADIO_BUTTONS_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.CUSTOMER_RADIO_BUTTONS);
							}
							else if (GENERIC_NUMERIC_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.GET_NUMERIC_FIELD);
							}
							else if (GENERIC_ALPHA_NUMERIC_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.GET_ALPHA_NUMERIC_FIELD);
							}
							else if (DATE_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.GET_DATE);
							}
							else if (SSN_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.SSN);
							}
							else if (DRIVER_LICENSE_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.DRIVER_LICENSE);
							}
							else if (QR_CODE_INPUT_ID.equalsIgnoreCase(value))
							{
								pinpadInputList[i] = new PinpadInput(PinpadInput.QR_CODE);
								pinpadInputList[i].setValue(commandList.get(i).getAttributeValue("Value"));
							}
							

							if (pinpadInputList[i] != null) {
								// Each command uses its own MinLength and MaxLength; only TimeOut
								// falls back to the Input element.
								InputAttributes inputAttributes = new InputAttributes(input, commandList.get(i));
								//get min/max length
								pinpadInputList[i].setMinLength(inputAttributes.minLength);
								pinpadInputList[i].setMaxLength(inputAttributes.maxLength);
								
							
								boolean isPIIData = false;
								piiAttribute = commandList.get(i).getAttributeValue("PII");
								// PII is true only for the text "true" in any case. An absent or
								// other value gives false.
								if (piiAttribute != null && piiAttribute.equalsIgnoreCase("true"))
									isPIIData = true;
								
								pinpadInputList[i].setPIIData(isPIIData);
							}

							if (optionList != null && pinpadInputList[i] != null) {
								pinpadInputList[i].setChoices(toStringList(optionList));
							}
							
						}
						deviceRequest.setPinpadInputList(pinpadInputList);
					}
					else
					{
						log.error("unsupported command - " + commandText);
					}
				}

				// This runs after the action has been chosen, for recognised and unrecognised
				// commands alike. Its timeout replaces any TimeOut taken from the Output element.
				// A request carrying both Output and Input therefore ends with the Input timeout,
				// or 0 when neither Input nor its Command has one. For GetPinpadInput, only the
				// Command returned by getChild feeds these request-level fields.
				InputAttributes inputAttributes = new InputAttributes(input, command);
				deviceRequest.setTimeout(inputAttributes.timeout);
				deviceRequest.setMinLength(inputAttributes.minLength);
				deviceRequest.setMaxLength(inputAttributes.maxLength);
				deviceRequest.setDecimalPlaces(inputAttributes.decimalPlaces);
				deviceRequest.setMaskLog(inputAttributes.maskLog);
				// AuthorityLevel takes precedence over Manager. Manager="true" alone maps to the
				// level "Manager".
				if (inputAttributes.authorityLevel != null)
				{
					deviceRequest.setAuthorityLevel(inputAttributes.authorityLevel);
				}
				else if (inputAttributes.manager)
				{
					//<Manager> supported for backwards compatibility
					deviceRequest.setAuthorityLevel("Manager");
				}
				deviceRequest.setAutofill(inputAttributes.autofill);
				if (inputAttributes.forced != null)
				{
					//only set when the Forced attribute was present
					deviceRequest.setForced(inputAttributes.forced.booleanValue());
				}
				
			}
			
		}
		
		//check for admin
		admin = root.getChild("Admin");
		if (admin != null)
		{
			// The target is set only when Admin creates the request. After an Output or Input
			// element the existing target is kept, and Select or Release is honoured only when
			// that target is the printer (3).
			if (deviceRequest == null)
			{
				//create request if it doesn't already exist
				deviceRequest = new DeviceRequest();
				//admin target is always printer
				String deviceTarget = admin.getAttributeValue("DeviceTarget");
				if ("Printer".equalsIgnoreCase(deviceTarget))
				{
					deviceRequest.setTarget(DeviceRequest.PRINTER);
				}
				else
				{
					log.error("unsupported DeviceTarget <" + deviceTarget + ">");
				}
			}
			//get the admin command
			command = admin.getChild("Command");
			if (command != null)
			{
				String commandText = command.getText();
				//determine the request target and action
				if (deviceRequest.getTarget() == DeviceRequest.PRINTER)
				{
					//supported printer admin messages
					if (commandText.equals("Select"))
					{
						//select printer
						deviceRequest.setAction(DeviceRequest.PRINTER_SELECT);
					}
					else if (commandText.equals("Release"))
					{
						//release printer
						deviceRequest.setAction(DeviceRequest.PRINTER_RELEASE);
					}
					else
					{
						log.error("unsupported command - " + commandText);
					}
				}
			}
			
		}

		//check for control
		control = root.getChild("Control");
		if (control != null)
		{
			// Codes are AbortTransaction true=1/false=2, CancelDialog true=3/false=4, CancelBack
			// true=5 and CancelForward true=6. False for the last two adds nothing, and an
			// unparsable value is logged and omitted. buildXMLRequest writes the same codes back
			// as attributes.
			List<Integer> controlOptionList = new ArrayList<Integer>();
			//transaction abort?
			XMLAttribute transactionAbort = control.getAttribute("AbortTransaction");
			if (transactionAbort != null)
			{
				try
				{
					//map boolean value to corresponding control options
					controlOptionList.add(new Integer((transactionAbort.getValueAsBoolean() ? DeviceRequest.ABORT_TRANSACTION : DeviceRequest.NO_ABORT_TRANSACTION)));
				}
				catch (Exception e)
				{
					log.error("invalid setting for AbortTransaction");
				}
			}
			//cancel dialog?
			XMLAttribute cancelDialog = control.getAttribute("CancelDialog");
			if (cancelDialog != null)
			{
				try
				{
					//map boolean value to corresponding control options
					controlOptionList.add(new Integer((cancelDialog.getValueAsBoolean() ? DeviceRequest.CANCEL_DIALOG : DeviceRequest.NO_CANCEL_DIALOG)));
				}
				catch (Exception e)
				{
					log.error("invalid setting for CancelDialog");
				}
			}
			//cancel back?
			XMLAttribute cancelBack = control.getAttribute("CancelBack");
			if (cancelBack != null)
			{
				try
				{
					if (cancelBack.getValueAsBoolean())
					{
						controlOptionList.add(new Integer(DeviceRequest.CANCEL_BACK));
					}
				}
				catch (Exception e)
				{
					log.error("invalid setting for CancelBack");
				}
			}
			//cancel forward?
			XMLAttribute cancelForward = control.getAttribute("CancelForward");
			if (cancelForward != null)
			{
				try
				{
					if (cancelForward.getValueAsBoolean())
					{
						controlOptionList.add(new Integer(DeviceRequest.CANCEL_FORWARD));
					}
				}
				catch (Exception e)
				{
					log.error("invalid setting for CancelForward");
				}
			}
			
			if (controlOptionList.size() > 0)
			{
				//get an int[] array out of our list      
				int[] controlOptions = new int[controlOptionList.size()];
				for (int i = 0; i < controlOptionList.size(); i++)
				{
					controlOptions[i] = controlOptionList.get(i).intValue();
				}
				deviceRequest.setControlOptions(controlOptions);
			}
						
		}
		
		// This is checked after all elements are parsed, so a RequestType starting with "Abort"
		// replaces whatever action the elements chose with -1.
		if (root.getAttributeValue("RequestType").startsWith("Abort"))
		{
			deviceRequest.setAction(DeviceRequest.ABORT);
		}
		
		//check for STOREID attribute
		XMLAttribute storeIDAttribute = root.getAttribute("StoreID");
		if (storeIDAttribute != null)
		{
			deviceRequest.setStoreID(storeIDAttribute.getValue());
		}
		
		//construct the response
		deviceResponse = new DeviceResponse();
		
		return;
		
	}


	private List<String> toStringList(List<XMLElement> optionList) {
		List<String> result = new ArrayList<String>();

		for (XMLElement e : optionList) {
			// Option texts are normalised and kept in document order.
			result.add(XMLUtils.normalizeValue(e.getText()));
		}

		return result;
	}


	/**
	 * Constructor.
	 * <p>
	 * This constructor accepts a DeviceRequest object as an input to the
	 * OPI/IFSF message.
	 * <p>
	 * The DeviceResponse object will be constructed internally so that
	 * this session object can set the results of processing in it.<br>
	 * Similarly, the request and response XMLElements will be built
	 * internally from the encapsulated request/response objects.
	 * 
	 * @param workstationID  workstation ID
	 * @param    request        device request
	 * @param    host           host
	 * @param    port           port
	 */
	public OPIDeviceSession(String workstationID, DeviceRequest request, String host, int port)
	{
		
		//initialise super class
		super(workstationID, host, port);
		
		//store request
		deviceRequest = request;
		//construct an empty response
		deviceResponse = new DeviceResponse();
		
		//set the request type according to the action
		if ((request.getAction() == DeviceRequest.DISPLAY) ||
			(request.getAction() == DeviceRequest.PRINT) ||
			(request.getAction() == DeviceRequest.TERMINAL_DISPLAY))
			{
			// Display text (1), print (30) and pinpad output (40) are Output requests, 50 is an
			// Event, and every other action is Input, including printer status and admin.
			// buildXMLRequest still sets the RequestType attribute itself from the action.
			setRequestType("Output");
			}
		else if (request.getAction() == DeviceRequest.EVENT)
		{
			setRequestType("Event");
		}
		else
		{
			setRequestType("Input");
		}
		
		//provide the background flag from the request
		setBackground(request.isBackground());
		
		return;
		
	}
	
	/**
	 * Constructor.
	 * <p>
	 * This constructor accepts a DeviceRequest object as an input to the
	 * OPI/IFSF message.
	 * <p>
	 * Also, it accepts a storeID to be set in the request.
	 * <p>
	 * The DeviceResponse object will be constructed internally so that
	 * this session object can set the results of processing in it.<br>
	 * Similarly, the request and response XMLElements will be built
	 * internally from the encapsulated request/response objects.
	 * 
	 * @param workstationID  workstation ID
	 * @param    request        device request
	 * @param    host           host
	 * @param    port           port
	 * @param    storeID        The store ID
	 */
	public OPIDeviceSession(String workstationID, DeviceRequest request, String host, int port, String storeID)
	{
		
		//initialise super class
	    super(workstationID, host, port, storeID);
	    
		//store request
		deviceRequest = request;
		//construct an empty response
		deviceResponse = new DeviceResponse();
		
		//set the request type according to the action
		if ((request.getAction() == DeviceRequest.DISPLAY) ||
			(request.getAction() == DeviceRequest.PRINT) ||
			(request.getAction() == DeviceRequest.TERMINAL_DISPLAY))
		{
			// This uses the same action-to-request-type mapping as the constructor without a store
			// ID.
			setRequestType("Output");
		}
		else if (request.getAction() == DeviceRequest.EVENT)
		{
			setRequestType("Event");
		}
		else
		{
			setRequestType("Input");
		}
		
		//provide the background flag from the request
		setBackground(request.isBackground());
		
		return;
		
	}

	/**
	 * Obtain the request name.
	 * <p>
	 * The caller requires the request name to build the correct
	 * XML document structure for the request object.
	 * 
	 * @return    request name
	 */
	@Override
	public String getRequestName()
	{
		return REQUEST_NAME;
	}
	
	/**
	 * Obtain the response name.
	 * <p>
	 * The caller requires the response name to parse the correct
	 * XML document structure for the response object.
	 * 
	 * @return    response name
	 */
	@Override
	public String getResponseName()
	{
		return RESPONSE_NAME;
	}
	
	/**
	 * Query result.
	 * 
	 * @return    OK flag (true if the response is marked as successful)
	 */
	public boolean isSuccessful()
	{
		return deviceResponse.isSuccessful();
	}
	
	/**
	 * Set a request as successful.
	 *
	 * The request is declared as successful based on the success or failure of the
	 * corresponding action from the peripheral device.
	 *
	 * @param successful success flag for the request - true if the request was successful, false otherwise
	 */
	public void setSuccessful(boolean successful)
	{
		deviceResponse.setSuccessful(successful);
	}

	/**
	 * Obtain the device request.
	 * 
	 * @return    device request
	 */
	public DeviceRequest getDeviceRequest()
	{
		return this.deviceRequest;
	}
	
	/**
	 * Obtain the device event.
	 *
	 * @return    device event, or null if the request is not an event
	 */
	public DeviceEvent getDeviceEvent()
	{
		if (deviceRequest instanceof DeviceEvent)
			return (DeviceEvent)deviceRequest;

		// A plain DeviceRequest with action 50 is copied into a new DeviceEvent carrying only its
		// event type, properties, card and timeout. Each call builds a new object.
		if (deviceRequest.getAction() == DeviceRequest.EVENT)
		{
			log.warn("DeviceRequest is of type EVENT, but not a DeviceEvent instance");
			DeviceEvent deviceEvent = new DeviceEvent(deviceRequest.getEventType());
			deviceEvent.setEventProperties(deviceRequest.getEventProperties());
			deviceEvent.setCard(deviceRequest.getCard());
			deviceEvent.setTimeout(deviceRequest.getTimeout());
			return deviceEvent;
		}
		
		// Non-event requests give null.
		return null;
	}

	/**
	 * Obtain the response object.
	 * 
	 * @return    response
	 */
	public DeviceResponse getDeviceResponse()
	{
		return deviceResponse;
	}

	/**
	 * Set the response object.
	 * 
	 * @param deviceResponse	the response
	 */
	public void setDeviceResponse(DeviceResponse deviceResponse)
	{
		this.deviceResponse = deviceResponse;
	}
	
	/**
	 * Determines if 'outdevice' values should be in the request/response.
	 * 
	 * @return	'outdevice' attribute name
	 */
	private String determineOutDeviceTarget()
	{
		switch (deviceRequest.getTarget())
		{
			case DeviceRequest.POS:
			{
				return "CashierDisplay";
			}
			case DeviceRequest.TERMINAL:
			{
				return "PinPad";
			}
			case DeviceRequest.PRINTER:
			{
				String attributeValue = null;
				// For the printer, the OutDeviceTarget text of the incoming request is echoed
				// back, since parsing accepted any value containing "printer". A missing link in
				// this chain, or an empty value, gives "Printer".
				if(getRequestDocument() != null && getRequestDocument().getRootElement() != null && getRequestDocument().getRootElement().getChild("Output") != null && getRequestDocument().getRootElement().getChild("Output").getAttributeValue("OutDeviceTarget") != null )
				{ 
					attributeValue = getRequestDocument().getRootElement().getChild("Output").getAttributeValue("OutDeviceTarget");
				}
				if( attributeValue == null || attributeValue.isEmpty())
				{
					attributeValue = "Printer";
				}
				return attributeValue;
			}
			// Card and cheque readers have no output target; determineInDeviceTarget gives them
			// their input target.
			case DeviceRequest.CARD_READER:
			{
				return null;
			}
			case DeviceRequest.CHEQUE_READER:
			{
				return null;
			}
			default:
			{
				return null;
			}
		}
	}
	
	/**
	 * Determines if 'indevice' values should be in the request/response.
	 * 
	 * @return	'indevice' attribute name
	 */
	private String determineInDeviceTarget()
	{
		switch (deviceRequest.getTarget())
		{
			case DeviceRequest.CARD_READER:
			{
				return "CardReader";
			}
			case DeviceRequest.CHEQUE_READER:
			{
				return "ChequeReader";
			}
			case DeviceRequest.POS:
			{
				//plain display text needs no input
				if (deviceRequest.getAction() == DeviceRequest.DISPLAY)
				{
					return null;
				}
				else
				{
					return "CashierKeyboard";
				}
			}
			case DeviceRequest.TERMINAL:
			{
				//pin pad output needs no input
				if (deviceRequest.getAction() == DeviceRequest.TERMINAL_DISPLAY)
				{
					return null;
				}
				else
				{
					return "PinPad";
				}
			}
			// The printer has no in-device target here. Printer status input is built and analysed
			// by its own branches.
			case DeviceRequest.PRINTER:
			{
				return null;
			}
			default:
			{
				return null;
			}
		}
	}
	
	/**
	 * All IFSF messages are request/response.
	 * 
	 * @return   receive only = false
	 */
	@Override
	public boolean isReceiveOnly()
	{
		
		return false;
		
	}
	
	/**
	 * Create the IFSF XML request.
	 * <p>
	 * Every time this is called, a fresh request document is created.
	 * 
	 * @return   OPI request XML document root element
	 * 
	 * @exception Exception if there is an XML building problem
	 */
	@Override
	public XMLElement buildXMLRequest() throws Exception
	{
		
		//document structure elements
		log.debug("building device request");
		requestDocument = XMLFactory.createXMLElement();
		XMLElement root = initialiseRequestDocument(requestDocument);
		
		// Each later section that applies overwrites RequestType, so the last one wins. For
		// example, a prompt with a confirmation gets "Output" and then "Input".
		if (deviceRequest.getAction() == DeviceRequest.EVENT)
		{
			root.setAttribute("RequestType", "Event");
			XMLElement event = addChild(root, "Event");
			event.setAttribute("EventType", deviceRequest.getEventType());
			//event data
			XMLElement eventData = null;
			if (deviceRequest.getCard() != null)
			{
				eventData = addChild(event, "EventData");
				XMLElement cardIdent = addChild(eventData, "CardIdent");
				encodeCardData(cardIdent, deviceRequest.getCard());
			}
			if (deviceRequest.getEventProperties() != null)
			{
				//if event data doesn't already exist, construct it
				if (eventData == null)
				{
					eventData = addChild(event, "EventData");
				}
				for (Enumeration<?> keys = deviceRequest.getEventProperties().propertyNames(); keys.hasMoreElements();)
				{
					String key = (String) keys.nextElement();
					//we need to handle possible multiple entries for the one key
					String[] values = deviceRequest.getEventProperties().getProperty(key).split(",");
					for (int i = 0; i < values.length; i++)
					{
						String value = values[i];
						if ((value != null) && (value.trim().length() != 0))
						{
							XMLElement keyValue = addChild(eventData, key);
							keyValue.setText(value.trim());
						}
					}
				}
			}
		}
		
		// Control is written from the same codes the parsing constructor produces; unknown codes
		// are logged and skipped.
		if (deviceRequest.getControlOptions() != null)
		{
			XMLElement control = addChild(root, "Control");
			for (int i = 0; i < deviceRequest.getControlOptions().length; i++)
			{
				//handle each control option
				switch (deviceRequest.getControlOptions()[i])
				{
					case DeviceRequest.ABORT_TRANSACTION:
					{
						control.setAttribute("AbortTransaction", "true");
						break;
					}
					case DeviceRequest.NO_ABORT_TRANSACTION:
					{
						control.setAttribute("AbortTransaction", "false");
						break;
					}
					case DeviceRequest.CANCEL_DIALOG:
					{
						control.setAttribute("CancelDialog", "true");
						break;
					}
					case DeviceRequest.NO_CANCEL_DIALOG:
					{
						control.setAttribute("CancelDialog", "false");
						break;
					}
					case DeviceRequest.CANCEL_BACK:
					{
						control.setAttribute("CancelBack", "true");
						break;
					}
					case DeviceRequest.CANCEL_FORWARD:
					{
						control.setAttribute("CancelForward", "true");
						break;
					}
					default:
					{
						log.error("invalid control option " + deviceRequest.getControlOptions()[i]);
					}
				}
			}
		}
		
		String[] text = deviceRequest.getText();
		AttributedText[] attributedText = deviceRequest.getAttributedText();
		String[] labels = deviceRequest.getLabels();
		
		//check for printer status action
		if (deviceRequest.getAction() == DeviceRequest.PRINTER_STATUS)
		{
			root.setAttribute("RequestType", "Input");
			XMLElement input = addChild(root, "Input");
			input.setAttribute("InDeviceTarget", "Printer");
			XMLElement command = addChild(input, "Command");
			command.setText("GetPrinterStatus");
		}
		//check for printer select/release
		else if ((deviceRequest.getAction() == DeviceRequest.PRINTER_SELECT) || (deviceRequest.getAction() == DeviceRequest.PRINTER_RELEASE))
		{
			root.setAttribute("RequestType", "Admin");
			XMLElement admin = addChild(root, "Admin");
			admin.setAttribute("DeviceTarget", "Printer");
			XMLElement command = addChild(admin, "Command");
			if (deviceRequest.getAction() == DeviceRequest.PRINTER_SELECT)
			{
				command.setText("Select");
			}
			else
			{
				command.setText("Release");
			}
		}
		else if (determineOutDeviceTarget() != null)
		{
			//add output element
			log.debug("adding output element");
		    root.setAttribute("RequestType", "Output");
		    XMLElement output = addChild(root, "Output");
		    output.setAttribute("OutDeviceTarget", determineOutDeviceTarget());
		    //beep?
		    switch (deviceRequest.getBeep())
		    {
				case DeviceRequest.NORMAL_BEEP:
				{
					output.setAttribute("Beep", "NormalBeep");
					break;
				}
				case DeviceRequest.ERROR_BEEP:
				{
					output.setAttribute("Beep", "ErrorBeep");
					break;
				}
				case DeviceRequest.REQUEST_BEEP:
				{
					output.setAttribute("Beep", "RequestBeep");
					break;
				}
				case DeviceRequest.SUCCESS_BEEP:
				{
					output.setAttribute("Beep", "SuccessBeep");
					break;
				}
				case DeviceRequest.FAILURE_BEEP:
				{
					output.setAttribute("Beep", "FailureBeep");
					break;
				}
		    }
		    if (text != null)
		    {
		    	//if we've got action labels, the whole prompt goes into the first TextLine...
		    	//... and each label gets its own TextLine
		    	if (labels != null)
		    	{
		    		// Prompt lines are joined with "\n" into the first TextLine, and each label
		    		// follows in its own TextLine. For example, text {"Pay by", "card?"} with
		    		// labels {"{1}Yes", "No"} gives "Pay by\ncard?", "Yes", "No".
		    		String prompt = "";
		    		if (text.length > 0)
		    		{
		    			prompt = text[0];
		    			for (int i = 1; i < text.length; i++)
		    			{
		    				prompt = prompt + "\n" + text[i];
		    			}
		    		}
		    		//prompt first, then the labels
		    		text = new String[labels.length+1];
		    		text[0] = prompt;
		    		for (int i = 0; i < labels.length; i++)
		    		{
		    			//strip out the menu item id if it exists (i.e. {menuitem}menuitemtext -> only store menuitemtext)
		    			int openBrace = labels[i].indexOf('{');
		    			int closeBrace = labels[i].indexOf('}');
		    			// Only a "{" at position 0 followed later by "}" counts as a menu id
		    			// prefix. A label such as "Size {L}" is kept whole.
		    			if ((openBrace == 0) && (closeBrace > 0))
		    			{
		    				text[i+1] = labels[i].substring(closeBrace+1);
		    			}
		    			else
		    			{
		    				text[i+1] = labels[i];
		    			}
		    		}
		    	}
		    	for (int i = 0; i < text.length; i++)
		    	{
		    		XMLElement textLine = addChild(output, "TextLine");
		    		// Print lines are taken from attributedText at the same index as text.
		    		if (deviceRequest.getAction() == DeviceRequest.PRINT)
		    		{
		    			//encode formatted text
		    			encodePrintLine(textLine, attributedText[i]);
		    		}
		    		else
		    		{
		    			//plain text
		    			textLine.setText(text[i]);
		    			if (deviceRequest.getAction() == DeviceRequest.DISPLAY_MENU)
		    			{
		    				// MenuItem numbers follow the TextLine position, so the prompt is item
		    				// 0 and the first label item 1. Ids parsed from incoming "{id}"
		    				// prefixes are not reused.
		    				textLine.setAttribute("MenuItem", "" + i);
		    			}
		    		}
		    	}
		    }
		    else
		    {
		    	log.warn("no text");
		    }
		    //store any images to be sent to the peripheral
		    if (deviceRequest.getImageFiles() != null)
		    {
		    	for (int i = 0; i < deviceRequest.getImageFiles().length; i++)
		    	{
		    		XMLElement imageFile = addChild(output, "ImageFile");
		    		// Images are sent with their canonical path.
		    		imageFile.setText(deviceRequest.getImageFiles()[i].getCanonicalPath());
		    	}
		    }
		    //store signature
		    if (deviceRequest.getSignature() != null)
		    {
		    	String encodedSignature = encodeSignature(deviceRequest.getSignature());
		    	if (encodedSignature != null)
		    	{
		    		XMLElement signature = addChild(output, "Signature");
		    		signature.setText(encodedSignature);
		    	}
		    }
		}
		
		//add input element?
		if (determineInDeviceTarget() != null)
		{
			//construct the input element
			log.debug("adding input element");
		    root.setAttribute("RequestType", "Input");
			XMLElement input = addChild(root, "Input");
			input.setAttribute("InDeviceTarget", determineInDeviceTarget());
			//multi-input?
			if ((enhancedIfsfEnabled) && (deviceRequest.isMultiInput()))
			{
				input.setAttribute("MultiInput", "true");
			}
			XMLElement command = addChild(input, "Command");
			switch (deviceRequest.getAction())
			{
				case DeviceRequest.DISPLAY_ACKNOWLEDGE:
				case DeviceRequest.TERMINAL_ACKNOWLEDGE:
				{
					command.setText("GetAnyKey");
					break;
				}
				case DeviceRequest.DISPLAY_YES_NO:
				{
					if (deviceRequest.getLabels() != null)
					{
						command.setText("GetCustomizedConfirmation");
					}
					else
					{
						command.setText("GetConfirmation");
					}
					break;
				}
				case DeviceRequest.TERMINAL_YES_NO:
				{
					command.setText("GetConfirmation");
					break;
				}
				case DeviceRequest.DISPLAY_MENU:
				{
					command.setText("GetMenu");
					break;
				}
				case DeviceRequest.TERMINAL_MENU:
				{
					command.setText("GetOptionKey");
					break;
				}
				case DeviceRequest.PINPAD_INPUT:
				{
					PinpadInput[] pinpadInputList = deviceRequest.getPinpadInputList();
					
					if (pinpadInputList != null)
					{
						for (int i=0;i<pinpadInputList.length;i++)
						{
							// The first entry reuses the Command element already created. Each
							// further pinpad input gets its own Command under the same Input.
							if (i>0)
							{
								command = addChild(input, "Command");
							}
							
							int inputID = pinpadInputList[i].getId(); 
							if (inputID == PinpadInput.PIN)
							{
								//ICC block first
								if (pinpadInputList[i].getPinVerificationBlock() != null)
								{
									FormattedXML xml = new FormattedXML(pinpadInputList[i].getPinVerificationBlock(), encoding);
									XMLElement doc = parseXML(xml);
									command.addChild(doc.detachRootElement());
								}
								else
								{
									log.warn("empty PIN verification block");
								}
							}
							//wrapper text
							command.appendText("GetPinpadInput");
							
							XMLElement customerOptions = null;
							
							switch (inputID)
							{
								case PinpadInput.MILEAGE:
									command.setAttribute("Id", "MILEAGE");
									break;
								case PinpadInput.VRN:
									command.setAttribute("Id", "VRN");
									break;
								case PinpadInput.PIN:
									command.setAttribute("Id", "PIN");
									break;
								case PinpadInput.PHONE:
									command.setAttribute("Id", "PHONE");
									break;
								case PinpadInput.EMAIL_ADDRESS:
									command.setAttribute("Id", "EMAIL_ADDRESS");
									break;
								case PinpadInput.SIGNATURE:
									command.setAttribute("Id", "SIGNATURE");
									break;
								case PinpadInput.SURVEY:
									command.setAttribute("Id", "SURVEY");
									break;
								case PinpadInput.DONATION:
									command.setAttribute("Id", "DONATION");
									break;
								case PinpadInput.CUSTOMER_BUTTONS:
									command.setAttribute("Id", "CUSTOMER_BUTTONS");
									break;
								case PinpadInput.CUSTOMER_RADIO_BUTTONS:
									command.setAttribute("Id", "CUSTOMER_RADIO_BUTTONS");
									break;
								case PinpadInput.OPEN:
									command.setAttribute("Id", "OPEN");
									break;
								case PinpadInput.GET_NUMERIC_FIELD:
									command.setAttribute("Id", "GET_NUMERIC_FIELD");
									break;
								case PinpadInput.GET_ALPHA_NUMERIC_FIELD:
									command.setAttribute("Id", "GET_ALPHA_NUMERIC_FIELD");
									break;
								case PinpadInput.GET_DATE:
									command.setAttribute("Id", "GET_DATE");
									break;
								case PinpadInput.SSN:
									command.setAttribute("Id", "SSN");
									break;
								case PinpadInput.DRIVER_LICENSE:
									command.setAttribute("Id", "DRIVER_LICENSE");
									break;
								case PinpadInput.QR_CODE:
									command.setAttribute("Id", "QR_CODE");
									String qrCodeData = pinpadInputList[i].getValue();
									if (qrCodeData == null) {
										log.error("Received a display QR code request but the QR code data is missing.");
									} else {
										command.setAttribute("Value", qrCodeData);										
									}
									break;
								default:
									log.error("unrecognised pinpad input id - " + inputID);
							}
							

							
							command.setAttribute("PII", String.valueOf(pinpadInputList[i].isPIIData()));
							//survey, donation, customer buttons and customer radio buttons carry options
							if ((inputID == PinpadInput.SURVEY) || (inputID == PinpadInput.DONATION) || (inputID == PinpadInput.CUSTOMER_BUTTONS) || (inputID == PinpadInput.CUSTOMER_RADIO_BUTTONS))
							{
								//create dedicated options list
								customerOptions = addChild(input, "CustomerOptions");
								addChoices(customerOptions);
							}

							//command attributes
							if (pinpadInputList[i].getMaxLength() > 0)
							{
								command.setAttribute("MinLength", "" + pinpadInputList[i].getMinLength());
								command.setAttribute("MaxLength", "" + pinpadInputList[i].getMaxLength());
							}
							else if (pinpadInputList[i].getMinLength() > 0)
							{
								command.setAttribute("MinLength", "" + pinpadInputList[i].getMinLength());
							}
						}
					}
					break;
				}
				case DeviceRequest.AUTHORITY_CHECK:
				{
					command.setText("GetAuthority");
					break;
				}
				case DeviceRequest.DISPLAY_NUMERIC:
				{
					command.setText("GetDecimals");
					break;
				}
				case DeviceRequest.DISPLAY_ALPHA:
				{
					command.setText("GetChar");
					break;
				}
				case DeviceRequest.READ_CARD:
				{
					command.setText("ReadCard");
					break;
				}
				case DeviceRequest.EJECT_CARD:
				{
					command.setText("EjectCard");
					break;
				}
				case DeviceRequest.READ_CHEQUE:
				{
					command.setText("ReadCheque");
					break;
				}
				default:
				{
					log.error("invalid input request");
					command.setText("GetAnyKey");
				}
			}
			
			
			//timeout?
			if (deviceRequest.getTimeout() != 0)
			{
				command.setAttribute("TimeOut", "" + deviceRequest.getTimeout());
			}
			
			//min length?
			if (deviceRequest.getMinLength() != 0)
			{
				command.setAttribute("MinLength", "" + deviceRequest.getMinLength());
			}
			
			//max length?
			if (deviceRequest.getMaxLength() != 0)
			{
				command.setAttribute("MaxLength", "" + deviceRequest.getMaxLength());
			}
			
			//decimal places?
			if (deviceRequest.getAction() == DeviceRequest.DISPLAY_NUMERIC)
			{
				command.setAttribute("Decimals", "" + deviceRequest.getDecimalPlaces());
			}
			
			//enhanced features
			if (enhancedIfsfEnabled)
			{
				//mask log?
				if (deviceRequest.isMaskLog())
				{
					command.setAttribute("MaskLog", "true");
				}
				
				//forced?
				if (deviceRequest.isForced())
				{
					command.setAttribute("Forced", "true");
				}

				//authority level?
				if (deviceRequest.getAuthorityLevel() != null)
				{
					command.setAttribute("AuthorityLevel", deviceRequest.getAuthorityLevel());
					
					//<Manager> supported for backwards compatibility
					if ("Manager".equalsIgnoreCase(deviceRequest.getAuthorityLevel()))
					{
						command.setAttribute("Manager", "true");
					}
				}
				
				//autofill?
				if (deviceRequest.getAutofill() != null)
				{
					command.setAttribute("Autofill", deviceRequest.getAutofill());
				}
				
			}
			
		}

		if (!Utils.isNullOrEmpty(deviceRequest.getStoreID()))
		{
			root.setAttribute("StoreID", deviceRequest.getStoreID());
		}
		
		return requestDocument.getRootElement();
		
	}

	/**
	 * Add the custom list of options for the pinpad input to the customerOptions XMLElement
	 * @param customerOptions
	 */
	private void addChoices(XMLElement customerOptions)
	{
		// Options always come from the first entry of the pinpad input list. The parsing
		// constructor gives every entry the same option list.
		for (String choice : deviceRequest.getPinpadInputList()[0].getChoices())
		{
			addChild(customerOptions, "Option", choice);
		}

	}
	
	/**
	 * Create the IFSF XML response.
	 * <p>
	 * Every time this is called, a fresh response document is created.
	 * 
	 * @return   IFSF response XML document root element
	 * 
	 * @exception Exception if there is an XML building problem
	 */
	@Override
	public XMLElement buildXMLResponse() throws Exception
	{
		
		//document structure elements
		log.debug("building device response");
		
		//guts of constructing a response
		responseDocument = XMLFactory.createXMLElement();
		XMLElement root = initialiseResponseDocument(responseDocument);
		
		root.setAttribute("OverallResult", (deviceResponse.isSuccessful() ? "Success" : "Failure"));
		
		//control result?
		if ((enhancedIfsfEnabled) && (deviceResponse.getControlOption() != DeviceRequest.DEFAULT))
		{
			String controlResult = null;
			switch (deviceResponse.getControlOption())
			{
				case DeviceRequest.CANCEL_DIALOG:
				{
					controlResult = "CancelDialog";
					break;
				}
				case DeviceRequest.CANCEL_BACK:
				{
					controlResult = "CancelBack";
					break;
				}
				case DeviceRequest.CANCEL_FORWARD:
				{
					controlResult = "CancelForward";
					break;
				}
				default:
				{
					log.error("invalid control option " + deviceResponse.getControlOption());
				}
			}
			if (controlResult != null)
			{
				XMLElement control = addChild(root, "Control");
				control.setAttribute("ControlResult", controlResult);
			}
		}

		//device properties
		if ((enhancedIfsfEnabled) && (deviceResponse.getDeviceProperties() != null))
		{
			XMLElement deviceProperties = addChild(root, "DeviceProperties");
			//store properties
			for (Enumeration<?> keys = deviceResponse.getDeviceProperties().keys(); keys.hasMoreElements();)
        	{
        		String key = (String)keys.nextElement();
        		String value = (String)deviceResponse.getDeviceProperties().get(key);
        		deviceProperties.setAttribute(key, value);
        	}
		}
		
		//select/release?
		if ((deviceRequest.getAction() == DeviceRequest.PRINTER_SELECT) || (deviceRequest.getAction() == DeviceRequest.PRINTER_RELEASE))
		{
			XMLElement admin = addChild(root, "Admin");
			admin.setAttribute("DeviceTarget", "Printer");
			admin.setAttribute("AdminResult", (deviceResponse.isSuccessful() ? "Success" : "Failure"));
		}
		
		//add output element?
		if (determineOutDeviceTarget() != null)
		{
		    XMLElement output = addChild(root, "Output");
		    output.setAttribute("OutDeviceTarget", determineOutDeviceTarget());
		    output.setAttribute("OutResult", (deviceResponse.isSuccessful() ? "Success" : "Failure"));
		}
		
		//add input element?
		if (determineInDeviceTarget() != null)
		{
			XMLElement input = addChild(root, "Input");
			input.setAttribute("InDeviceTarget", determineInDeviceTarget());
			input.setAttribute("InResult", (deviceResponse.isSuccessful() ? "Success" : "Failure"));
			// The input value is filled only on success. A failed response carries InResult
			// Failure with no InputValue.
			if (deviceResponse.isSuccessful())
			{
				//if successful, then include the input value
				XMLElement inputValue = addChild(input, "InputValue");
				//indevice
				if ("CashierKeyboard".equals(determineInDeviceTarget()))
				{
					//what kind of data to include?
					boolean useInString = false;
					boolean useInBoolean = false;
					boolean useInNumber = false;
					// The action picks the value elements. 5 gives InString, and 6 gives InNumber
					// plus InString with enhanced IFSF. 3 and 2 give InString plus InBoolean with
					// enhanced IFSF. 4 gives InNumber and 31 gives InString.
					switch (deviceRequest.getAction())
					{
						case DeviceRequest.DISPLAY_ALPHA:
						{
							useInString = true;
							break;
						}
						case DeviceRequest.DISPLAY_NUMERIC:
						{
							useInNumber = true;
							if (enhancedIfsfEnabled)
							{
								useInString = true;
							}
							break;
						}
						case DeviceRequest.DISPLAY_YES_NO:
						{
							useInString = true;
							if (enhancedIfsfEnabled)
							{
								useInBoolean = true;
							}
							break;
						}
						case DeviceRequest.DISPLAY_ACKNOWLEDGE:
						{
							//<InString>, plus <InBoolean> with enhanced ifsf features
							if (enhancedIfsfEnabled)
							{
								useInBoolean = true;
							}
							useInString = true;
							break;
						}
						case DeviceRequest.DISPLAY_MENU:
						{
							useInNumber = true;
							break;
						}
						case DeviceRequest.PRINTER_STATUS:
						{
							useInString = true;
							break;
						}
						default:
						{
							log.error("invalid input");
						}
					}
					//add the input value
					if (useInString)
					{
						if (deviceResponse.getOperatorInput() != null)
						{
							XMLElement inString = addChild(inputValue, "InString");
							if (deviceRequest.isMaskLog())
							{
								inString.setAttribute("MaskLog", "true");
							}
							inString.setText(deviceResponse.getOperatorInput());
						}
						else
						{
							log.error("null operator input");
						}
					}
					if (useInNumber)
					{
						//insert the InNumber element in IFSF
						if ((deviceResponse.getOperatorInput() != null) && (!deviceResponse.getOperatorInput().equals("")))
						{
							XMLElement inNumber = addChild(inputValue, "InNumber");
							String text = deviceResponse.getOperatorInput();
							if (deviceRequest.isMaskLog())
							{
								inNumber.setAttribute("MaskLog", "true");
							}
							inNumber.setText(text);
						}
						else
						{
							log.error("null operator input");
						}
					}
					if (useInBoolean)
					{
						if (deviceResponse.getOperatorInput() != null)
						{
							XMLElement inBoolean = addChild(inputValue, "InBoolean");
							if (deviceRequest.isMaskLog())
							{
								inBoolean.setAttribute("MaskLog", "true");
							}
							// InBoolean is "true" only for the exact input "Y", which is what
							// analyseResponse stores for an acknowledgement or a confirmed
							// question.
							inBoolean.setText("" + "Y".equals(deviceResponse.getOperatorInput()));
						}
						else
						{
							log.error("null operator input");
						}
					}
				}
				else if ("PinPad".equals(determineInDeviceTarget()))
				{	
					if (deviceRequest.getAction() == DeviceRequest.PINPAD_INPUT)
					{
						//multi input response
						PinpadInput[] pinpadInputList = deviceResponse.getPinpadInputList();
						if (pinpadInputList != null)
						{
							for (int i=0;i<pinpadInputList.length;i++)
							{
								// The first pinpad value reuses the InputValue created above; each
								// further value gets a new one.
								if (i>0)
								{
									//create a new input value element for each subsequent one
									inputValue = addChild(input, "InputValue");
								}
								if (pinpadInputList[i].getId() == PinpadInput.PIN)
								{
									//the PIN value is the ICC in this instance
									if (pinpadInputList[i].getPinVerificationBlock() != null)
									{
										FormattedXML xml = new FormattedXML(pinpadInputList[i].getPinVerificationBlock(), encoding);
										XMLElement doc = parseXML(xml);
										inputValue.addChild(doc.detachRootElement());
									}
									else
									{
										log.warn("empty PIN verification block");
									}
								}
								switch (pinpadInputList[i].getId())
								{
								case PinpadInput.MILEAGE:
									inputValue.setAttribute("Id", "MILEAGE");
									break;
								case PinpadInput.VRN:
									inputValue.setAttribute("Id", "VRN");
									break;
								case PinpadInput.PIN:
									inputValue.setAttribute("Id", "PIN");
									break;
								case PinpadInput.PHONE:
									inputValue.setAttribute("Id", "PHONE");
									break;
								case PinpadInput.EMAIL_ADDRESS:
									inputValue.setAttribute("Id", "EMAIL_ADDRESS");
									break;
								case PinpadInput.SIGNATURE:
									inputValue.setAttribute("Id", "SIGNATURE");
									break;
								case PinpadInput.SURVEY:
									inputValue.setAttribute("Id", "SURVEY");
									break;
								case PinpadInput.DONATION:
									inputValue.setAttribute("Id", "DONATION");
									break;
								case PinpadInput.CUSTOMER_BUTTONS:
									inputValue.setAttribute("Id", "CUSTOMER_BUTTONS");
									break;
								case PinpadInput.CUSTOMER_RADIO_BUTTONS:
									inputValue.setAttribute("Id", "CUSTOMER_RADIO_BUTTONS");
									break;
								case PinpadInput.OPEN:
									inputValue.setAttribute("Id", "OPEN");
									break;
								case PinpadInput.GET_NUMERIC_FIELD:
									inputValue.setAttribute("Id", "GET_NUMERIC_FIELD");
									break;
								case PinpadInput.GET_ALPHA_NUMERIC_FIELD:
									inputValue.setAttribute("Id", "GET_ALPHA_NUMERIC_FIELD");
									break;
								case PinpadInput.GET_DATE:
									inputValue.setAttribute("Id", "GET_DATE");
									break;
								case PinpadInput.SSN:
									inputValue.setAttribute("Id", "SSN");
									break;
								case PinpadInput.DRIVER_LICENSE:
									inputValue.setAttribute("Id", "DRIVER_LICENSE");
									break;
								case PinpadInput.QR_CODE:
									inputValue.setAttribute("Id", "QR_CODE");
									break;
								default:
									log.error("unrecognised pinpad input id - " + pinpadInputList[i].getId());
								}
								if (pinpadInputList[i].getValue() != null)
								{
									XMLElement inString = addChild(inputValue, "InString");
									inString.setText(pinpadInputList[i].getValue());
								}
							}
						}
					}
					else
					{
						//single input response
						boolean useInString = false;
						boolean useInBoolean = false;
						boolean useInNumber = false;
						switch (deviceRequest.getAction())
						{
						case DeviceRequest.TERMINAL_ACKNOWLEDGE:
							useInString = true;
							if (enhancedIfsfEnabled)
							{
								useInBoolean = true;
							}
							break;
						case DeviceRequest.TERMINAL_YES_NO:
							useInString = true;
							if (enhancedIfsfEnabled)
							{
								useInBoolean = true;
							}
							break;
						case DeviceRequest.TERMINAL_MENU:
							useInNumber = true;
							break;
						default:
							log.error("invalid input");
						}
						//add the input value
						if (useInString)
						{
							if (deviceResponse.getOperatorInput() != null)
							{
								XMLElement inString = addChild(inputValue, "InString");
								if (deviceRequest.isMaskLog())
								{
									inString.setAttribute("MaskLog", "true");
								}
								inString.setText(deviceResponse.getOperatorInput());
							}
							else
							{
								log.error("null operator input");
							}
						}
						if (useInNumber)
						{
							try
							{
								//insert the InNumber element in IFSF
								String text = "" + deviceResponse.getOperatorInputDecimal();
								// The element is created only after getOperatorInputDecimal
								// succeeds, so non-decimal input leaves InputValue without an
								// InNumber.
								XMLElement inNumber = addChild(inputValue, "InNumber");
								if (deviceRequest.isMaskLog())
								{
									inNumber.setAttribute("MaskLog", "true");
								}
								inNumber.setText(text);
							}
							catch (Exception e)
							{
								log.error("non-decimal operator input");
							}
						}
						if (useInBoolean)
						{
							XMLElement inBoolean = addChild(inputValue, "InBoolean");
							// This block runs only for a successful response, so InBoolean is
							// always "true" here.
							inBoolean.setText("" + deviceResponse.isSuccessful());
						}
					}
				}
				else if ("CardReader".equals(determineInDeviceTarget()))
				{
					//card reader data
					EPSCard card = deviceResponse.getCard();
					if (card != null)
					{
						if (card.isHeld())
						{
							inputValue.setAttribute("CardHeld", "true");
						}
						if (card.getPan() != null)
						{
							XMLElement cardPAN = addChild(inputValue, "CardPAN");
							cardPAN.setText(card.getPan());
						}
						if (card.getName() != null)
						{
							XMLElement cardCircuit = addChild(inputValue, "CardCircuit");
							cardCircuit.setText(card.getName());
						}
						//expiry date or end date?
						if (card.hasExpirydate())
						{
							XMLElement endDate = addChild(inputValue, "EndDate");
							endDate.setText(card.getExpiryMMYY());
						}
						//IFSF Lite compliance puts the track data directly into the track element
						if (card.getTrack1() != null)
						{
							XMLElement track1 = addChild(inputValue, "Track1");
							if (ifsfCompliance == OPIParser.IFSF_LITE)
							{
								track1.setText(card.getTrack1());
							}
							else
							{
								XMLElement ascii = addChild(track1, "Ascii");
								ascii.setText(card.getTrack1());
							}
						}
						if (card.getTrack2() != null)
						{
							XMLElement track2 = addChild(inputValue, "Track2");
							if (ifsfCompliance == OPIParser.IFSF_LITE)
							{
								track2.setText(card.getTrack2());
							}
							else
							{
								XMLElement ascii = addChild(track2, "Ascii");
								ascii.setText(card.getTrack2());
							}
						}
						if (card.getTrack3() != null)
						{
							XMLElement track3 = addChild(inputValue, "Track3");
							if (ifsfCompliance == OPIParser.IFSF_LITE)
							{
								track3.setText(card.getTrack3());
							}
							else
							{
								XMLElement ascii = addChild(track3, "Ascii");
								ascii.setText(card.getTrack3());
							}
						}
					}
					else
					{
						log.error("card details missing");
					}
					//InString (for Socket Interface)
					if (deviceResponse.getOperatorInput() != null)
					{
						XMLElement inString = addChild(inputValue, "InString");
						inString.setText(deviceResponse.getOperatorInput());
					}
				}
				else if ("ChequeReader".equals(determineInDeviceTarget()))
				{
					//cheque reader data
					if (deviceResponse.getCheque() != null)
					{
						encodeChequeData(inputValue, deviceResponse.getCheque());
					}
					else
					{
						log.error("cheque details missing");
					}
					//InString (for Socket Interface)
					if (deviceResponse.getOperatorInput() != null)
					{
						XMLElement inString = addChild(inputValue, "InString");
						inString.setText(deviceResponse.getOperatorInput());
					}
				}
				else if ("Printer".equals(determineInDeviceTarget()))
				{
					//printer unsupported as input device
				}
			}
		}
		
		
		if (deviceRequest.getAction() == DeviceRequest.EVENT)
		{
			XMLElement eventResult = null;
			//handle event response?
			if (deviceResponse.getModifiedRequest() != null)
			{
				log.info("Event response has modified channel 0 request: " + deviceResponse.getModifiedRequest().toString());
				//utilise modified request object
				EPSRequest modifiedRequest = deviceResponse.getModifiedRequest();
				eventResult = addChild(root, "EventResult");
				//store the modified request type
				if (modifiedRequest.getAction() != 0)
				{
					XMLElement eModifiedRequest = addChild(eventResult, "ModifiedRequest");
					eModifiedRequest.setText(OPICardServiceSession.encodeRequestType(modifiedRequest.getAction()));
				}
				//store the total
				if (modifiedRequest.getValue() != EPSRequest.NOT_SET)
				{
					XMLElement totalAmount = addChild(eventResult, "TotalAmount");
					encodeTotalAmount(totalAmount, modifiedRequest);
				}
				//store the product list
				if (modifiedRequest.getProducts().size() > 0)
				{
					encodeSaleItems(eventResult, modifiedRequest.getProducts());
				}
			}
			//check for event response properties
			if (deviceResponse.getEventProperties() != null)
			{
				//if event result doesn't already exist, construct it
				if (eventResult == null)
				{
					eventResult = addChild(root, "EventResult");				
				}
				// Comma-joined property values are split back into one element per value. Blank
				// parts are dropped, and a single value that itself contains a comma also comes
				// out as several elements.
				for (Enumeration<?> keys = deviceResponse.getEventProperties().keys(); keys.hasMoreElements();)
				{
					String key = (String)keys.nextElement();
					//we need to handle possible multiple entries for the one key
					String[] values = deviceResponse.getEventProperties().getProperty(key).split(",");
					for (int i = 0; i < values.length; i++)
					{
						String value = values[i];
						if ((value != null) && (value.trim().length() != 0))
						{
							XMLElement keyValue = addChild(eventResult, key);
							keyValue.setText(value.trim());
						}
					}
				}
			}
		}
		else if (deviceResponse.getModifiedRequest() != null || deviceResponse.getEventProperties() != null || deviceResponse.getEventProperties() != null)
		{
			log.warn("Event properties not valid for this message type");
		}
		
		return responseDocument.getRootElement();
		
	}


	
	/**
	 * Analyse the IFSF XML response.
	 * <p>
	 * Before this is called, the response XML will already have been parsed.
	 * The response components are decoded into the DeviceResponse object.
	 *
	 * @param responseRoot the root element of the parsed response received from the
	 * EPS (PARSED). Will be passed a null if an unsuccessful send has occurred
	 * 
	 * @return the DeviceResponse object associated with analysing the
	 * response
	 */
	@Override
	public DeviceResponse analyseResponse(XMLElement responseRoot)
	{
		
		//process response components common to all OPI messages
		super.analyseResponseDocumentCommonData(responseRoot);
		
		
		//determine success
		if (responseRoot != null)
	    {
			// A null root from a failed send skips everything below and returns the response as it
			// stands.
			String result = responseRoot.getAttributeValue("OverallResult");
			
			//get the device properties
			XMLElement deviceProperties = responseRoot.getChild("DeviceProperties");
			if (deviceProperties != null)
			{
				List<XMLAttribute> attributes = deviceProperties.getAttributes();
				//if we got some...
				if (attributes.size() > 0)
				{
					// A DeviceProperties element without attributes leaves the device properties
					// null, which lets the printer status branch below fill them in.
					this.deviceResponse.setDeviceProperties(new Properties());
					//...then save them
					for (int j = 0; j < attributes.size(); j++)
					{
						this.deviceResponse.getDeviceProperties().setProperty(attributes.get(j).getName(), attributes.get(j).getValue());
					}
				}
			}
			
			//control option?
			XMLElement control = responseRoot.getChild("Control");
			if (control != null)
			{
				String controlResult = control.getAttributeValue("ControlResult");
				if ("CancelDialog".equals(controlResult))
				{
					deviceResponse.setControlOption(DeviceRequest.CANCEL_DIALOG);
				}
				else if ("CancelBack".equals(controlResult))
				{
					deviceResponse.setControlOption(DeviceRequest.CANCEL_BACK);
				}
				else if ("CancelForward".equals(controlResult))
				{
					deviceResponse.setControlOption(DeviceRequest.CANCEL_FORWARD);
					deviceResponse.setCancelled(true);
				}
				else
				{
					log.error("invalid ControlResult " + controlResult);
				}
				//any cancellation?
				if (controlResult.startsWith("Cancel"))
				{
					// Any result starting with "Cancel" marks the response cancelled, including
					// ones not recognised above.
					deviceResponse.setCancelled(true);
				}
			}
			
			if (result.equals("Success"))
			{
				//successful device interaction
				log.info("device request was successful");
				deviceResponse.setSuccessful(true);
				//pull out any peripheral data (note that 'no peripheral data' can still count as success)
				if ((deviceRequest.getAction() == DeviceRequest.PRINT) || (deviceRequest.getAction() == DeviceRequest.PRINTER_STATUS))
				{
					//printer status goes into the device properties, unless they were supplied already
					if (deviceResponse.getDeviceProperties() == null)
					{
						deviceResponse.setDeviceProperties(new Properties());
						try
						{
							XMLElement input = responseRoot.getChild("Input");
							XMLElement inputValue = input.getChild("InputValue");
							XMLElement inString = inputValue.getChild("InString");
							String inText = inString.getText();
							// Prefixes are compared in lower case with Locale.ENGLISH, so the
							// result does not depend on the default locale. For example, "Offline
							// - cover open" and "UNAVAILABLE" both give Offline.
							if (inText.toLowerCase(Locale.ENGLISH).startsWith("online") || inText.toLowerCase(Locale.ENGLISH).startsWith("available"))
							{
								deviceResponse.getDeviceProperties().setProperty("Status", "Online");
							}
							else if (inText.toLowerCase(Locale.ENGLISH).startsWith("offline") || inText.toLowerCase(Locale.ENGLISH).startsWith("unavailable"))
							{
								deviceResponse.getDeviceProperties().setProperty("Status", "Offline");
							}
							else if (inText.toLowerCase(Locale.ENGLISH).startsWith("paperout"))
							{
								deviceResponse.getDeviceProperties().setProperty("Status", "PaperOut");
							}
							else
							{
								log.warn("unrecognised printer status <" + inText + "> - assuming online");
								deviceResponse.getDeviceProperties().setProperty("Status", "Online");
							}
						}
						catch (Exception e)
						{
							//no status text in the response
							if (deviceRequest.getAction() == DeviceRequest.PRINTER_STATUS)
							{
								log.warn("unspecified printer status, but message was successful, so assuming online");
							}
							deviceResponse.getDeviceProperties().setProperty("Status", "Online");
						}
					}
				}
				else if ((deviceRequest.getAction() == DeviceRequest.PRINTER_SELECT) || (deviceRequest.getAction() == DeviceRequest.PRINTER_RELEASE))
				{
					//no admin content to extract
					XMLElement admin = responseRoot.getChild("Admin");
					if (admin.getAttributeValue("AdminResult").equals("Success"))
					{
					}
				}
				else if (deviceRequest.getAction() == DeviceRequest.AUTHORITY_CHECK)
				{
					//authority data will be parsed by the GetAuthority methods
				}
				else if (deviceRequest.getAction() == DeviceRequest.EVENT)
				{
					XMLElement eventResult = responseRoot.getChild("EventResult");
					if (eventResult != null)
					{
						// A modified request is built only when at least one of its three elements
						// is present.
						if (eventResult.getChild("TotalAmount") != null || eventResult.getChild("SaleItem") != null || eventResult.getChild("ModifiedRequest") != null)
						{
							EPSRequest modifiedRequest = new EPSRequest();
							deviceResponse.setModifiedRequest(modifiedRequest);
							
							//get any modified request type
							XMLElement modifiedRequestType = eventResult.getChild("ModifiedRequest");
							if (modifiedRequestType != null)
							{
								modifiedRequest.setAction(OPICardServiceSession.decodeRequestType(modifiedRequestType.getText()));
							}
							
							//get any modified amount
							XMLElement totalAmount = eventResult.getChild("TotalAmount");
							if (totalAmount != null)
							{
								parseTotalAmount(totalAmount, modifiedRequest);
							}
							
							//get any modified product
							List<EPSProduct> products = parseSaleItems(eventResult);
							if (products.size() > 0)
							{
								modifiedRequest.setProducts(products);
							}
							log.info("Event response has modified channel 0 request: " + modifiedRequest.toString());
						}
						
						List<XMLElement> children = eventResult.getChildren();
						//temporary store for event properties
						Properties eventProperties = new Properties();
						for (int i = 0; i < children.size(); i++)
						{
							XMLElement child = children.get(i);
							//totalAmount, SaleItems and ModifiedRequest is handled above
							if ("TotalAmount".equals(child.getName()) || "SaleItem".equals(child.getName()) || "ModifiedRequest".equals(child.getName()))
							{
								continue;
							}
							
							//add as event property
							String key = child.getName();
							String value = child.getText();
							String entry = (String) eventProperties.get(key);
							if (entry != null)
							{
								//append values for keys having multiple values
								value = entry + "," + value;
							}
							eventProperties.put(key, value);
						}
						if (eventProperties.size() > 0)
						{
							deviceResponse.setEventProperties(eventProperties);
						}
						
					}
					else
					{
						log.error("EventResult missing");
					}
				}
				else if (determineInDeviceTarget() != null)
				{
					//look at input
					XMLElement input = responseRoot.getChild("Input");
					// InResult must also be Success; otherwise the response is turned unsuccessful
					// despite OverallResult.
					if (input.getAttributeValue("InResult").equals("Success"))
					{
						//get the input value
						XMLElement inputValue = input.getChild("InputValue");
						if (inputValue != null)
						{
							//cashier keyboard input
							if ("CashierKeyboard".equals(determineInDeviceTarget()))
							{
								//get operator input
								try
								{
									XMLElement inData = inputValue.getChild("InString");
									if (inData == null)
									{
										inData = inputValue.getChild("InNumber");
										if (inData == null)
										{
											inData = inputValue.getChild("InBoolean");
										}
									}
									if (inData != null)
									{
										String inText = inData.getText();
										// An acknowledgement is always recorded as "Y", whatever
										// text came back.
										if (deviceRequest.getAction() == DeviceRequest.DISPLAY_ACKNOWLEDGE)
										{
											//dealing with acknowledgement
											deviceResponse.setOperatorInput("Y");
										}
										else if (deviceRequest.getAction() == DeviceRequest.DISPLAY_YES_NO)
										{
											//dealing with confirmation
											if ((deviceRequest.getLabels() != null && inText.equals(deviceRequest.getLabels()[0])) || inText.equalsIgnoreCase("y") || inText.equalsIgnoreCase("yes")  || inText.equalsIgnoreCase("true"))
											{
												deviceResponse.setOperatorInput("Y");
											}
											else
											{
												deviceResponse.setOperatorInput("N");
											}
										}
										else if ("null".equals(inText) && ifsfCompliance == OPIParser.LUCAS)
										{
											//with Lucas compliance, a "null" text is taken as empty input
											deviceResponse.setOperatorInput("");
										}
										else
										{
											//another operator input
											deviceResponse.setOperatorInput(inText);
										}
									}
									else
									{
										//no operator input (just <InputValue>, no output value like <InString>)
										if (deviceRequest.getAction() == DeviceRequest.PRINTER_STATUS)
										{
											//assume online
											deviceResponse.setOperatorInput("ONLINE");
										}
										else
										{
											log.warn("missing input field");
											deviceResponse.setSuccessful(false);
										}
									}
								}
								catch (Exception e)
								{
									log.warn("Exception parsing operator input response - " + e);
									deviceResponse.setSuccessful(false);
								}
							}
							else if ("CardReader".equals(determineInDeviceTarget()))
							{
								//get card data
								try
								{
									EPSCard card = new EPSCard();
									XMLAttribute cardHeld = inputValue.getAttribute("CardHeld");
									if (cardHeld != null)
									{
										try
										{
											card.setHeld(cardHeld.getValueAsBoolean());
										}
										catch (Exception e)
										{
											log.error("invalid setting for <CardHeld>");
										}
									}
									XMLElement cardPAN = inputValue.getChild("CardPAN");
									// The expiry is read only when a PAN is present, from EndDate
									// or else ExpiryDate.
									if (cardPAN != null)
									{
										card.setPan(cardPAN.getText());
										XMLElement endDate = inputValue.getChild("EndDate");
										if (endDate == null)
										{
											endDate = inputValue.getChild("ExpiryDate");
										}
										if (endDate != null)
										{
											card.setExpiryMMYY(endDate.getText());
										}
									}
									XMLElement cardCircuit = inputValue.getChild("CardCircuit");
									if (cardCircuit != null)
									{
										card.setName(cardCircuit.getText());
									}
									XMLElement track1 = inputValue.getChild("Track1");
									if (track1 != null)
									{
										// Both the Ascii-wrapped and the plain track forms written
										// by buildXMLResponse are accepted.
										XMLElement ascii = track1.getChild("Ascii");
										if (ascii != null)
										{
											card.setTrack1(ascii.getText());
										}
										else
										{
											card.setTrack1(track1.getText());
										}
									}
									XMLElement track2 = inputValue.getChild("Track2");
									if (track2 != null)
									{
										XMLElement ascii = track2.getChild("Ascii");
										if (ascii != null)
										{
											card.setTrack2(ascii.getText());
										}
										else
										{
											card.setTrack2(track2.getText());
										}
									}
									
									XMLElement track3 = inputValue.getChild("Track3");
									if (track3 != null)
									{
										XMLElement ascii = track3.getChild("Ascii");
										if (ascii != null)
										{
											card.setTrack3(ascii.getText());
										}
										else
										{
											card.setTrack3(track3.getText());
										}
									}
									
									deviceResponse.setCard(card);
								}
								catch (Exception e)
								{
									log.warn("Exception parsing card reader input response - " + e);
									deviceResponse.setSuccessful(false);
								}
							}
							else if ("ChequeReader".equals(determineInDeviceTarget()))
							{
								//get cheque data
								try
								{
									deviceResponse.setCheque(parseChequeData(inputValue));
								}
								catch (Exception e)
								{
									log.warn("Exception parsing cheque reader input response - " + e);
									deviceResponse.setSuccessful(false);
								}
							}
							else if ("PinPad".equals(determineInDeviceTarget()))
							{
								//get multi input data
								if (deviceRequest.getAction() == DeviceRequest.PINPAD_INPUT)
								{
									// Every InputValue child is read here, not only the one
									// checked above.
									List<XMLElement> inputValueList =  input.getChildren("InputValue");
									// Values are written into the PinpadInput objects of the
									// request's own list, matched by Id, and that same array is
									// then set on the response.
									PinpadInput[] pinpadInputList = deviceRequest.getPinpadInputList();
									for (int i = 0; i < inputValueList.size(); i++) {
										
										inputValue = inputValueList.get(i);

										String id = inputValue.getAttributeValue("Id");
										// An Id matching none of the constants stays 0.
										int inputType = PinpadInput.UNKNOWN;
										
										if ( MILEAGE_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.MILEAGE;
										else if ( VRN_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.VRN;
										else if ( PIN_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.PIN;	
										else if ( OPEN_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.OPEN;
										else if ( PHONE_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.PHONE;	
										else if ( EMAIL_ADDRESS_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.EMAIL_ADDRESS;
										else if ( SURVEY_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.SURVEY;	
										else if ( SIGNATURE_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.SIGNATURE;										
										else if ( CUSTOMER_BUTTONS_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.CUSTOMER_BUTTONS;
										else if ( DONATION_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.DONATION;	
										else if ( CUSTOMER_RADIO_BUTTONS_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.CUSTOMER_RADIO_BUTTONS;	
										else if ( DATE_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.GET_DATE;	
										else if ( GENERIC_NUMERIC_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.GET_NUMERIC_FIELD;
										else if ( GENERIC_ALPHA_NUMERIC_INPUT_ID.equalsIgnoreCase(id)) 
											inputType = PinpadInput.GET_ALPHA_NUMERIC_FIELD;
										else if ( SSN_INPUT_ID.equalsIgnoreCase(id))
											inputType = PinpadInput.SSN;
										else if ( DRIVER_LICENSE_INPUT_ID.equalsIgnoreCase(id))
											inputType = PinpadInput.DRIVER_LICENSE;
										else if ( QR_CODE_INPUT_ID.equalsIgnoreCase(id))
											inputType = PinpadInput.QR_CODE;
										
										for (int j=0;j<pinpadInputList.length;j++)
										{
											if (inputType == pinpadInputList[j].getId())
											{
												if (inputType == PinpadInput.PIN)
												{
													//this is an ICC
													XMLElement icc = inputValueList.get(i).getChild("ICC");
													//we'll need to detach it in order to create an XMLDocument object from it
													icc.detach();
													try
													{
														XMLElement doc = XMLFactory.createXMLElement(icc);
														String text = encodeXML(doc).getText();
														pinpadInputList[j].setPinVerificationBlock(text);
													}
													catch (Exception e)
													{
														log.error("failed to store ICC block - " + e.getClass() + ": " + e.getMessage());
													}
												}
												else
												{
													XMLElement value = inputValue.getChild("InString");
													if (value != null)
													{
														pinpadInputList[j].setValue(value.getText());
													}
													else
													{
														log.error("missing InString for " + id + " pinpad input");
													}
													break;
												}
											}
										}
									}
									deviceResponse.setPinpadInputList(pinpadInputList);
								}
								else
								{
									//single input data
									try
									{
										XMLElement inData = inputValue.getChild("InString");
										if (inData == null)
										{
											inData = inputValue.getChild("InNumber");
											if (inData == null)
											{
												inData = inputValue.getChild("InBoolean");
											}
										}
										if (inData != null)
										{
											String inText = inData.getText();
											if (deviceRequest.getAction() == DeviceRequest.TERMINAL_ACKNOWLEDGE)
											{
												//dealing with acknowledgement
												deviceResponse.setOperatorInput("Y");
											}
											else if (deviceRequest.getAction() == DeviceRequest.TERMINAL_YES_NO)
											{
												//dealing with confirmation
												if ((deviceRequest.getLabels() != null && inText.equals(deviceRequest.getLabels()[0])) || inText.equalsIgnoreCase("y") || inText.equalsIgnoreCase("yes")  || inText.equalsIgnoreCase("true"))
												{
													deviceResponse.setOperatorInput("Y");
												}
												else
												{
													deviceResponse.setOperatorInput("N");
												}
											}
											else
											{
												//another operator input
												deviceResponse.setOperatorInput(inText);
											}
										}
										else
										{
											//no operator input (just <InputValue>, no output value like <InString>)
											//this is NOT valid for the pin pad
											log.warn("missing input field");
											deviceResponse.setSuccessful(false);
										}
									}
									catch (Exception e)
									{
										log.warn("Exception parsing operator input response - " + e);
										deviceResponse.setSuccessful(false);
									}
								}
							}
							else
							{
								//invalid device
								log.error("invalid indevice");
							}
						}
						else
						{
							//no input value, despite InResult = Success
							log.error("response supposedly successful, but no InputValue");
							deviceResponse.setSuccessful(false);
						}
					}
					else
					{
						//overall success, but InResult is not Success
						log.error("response supposedly successful, but InResult shows failure");
						deviceResponse.setSuccessful(false);
					}
					
				}
			}
			else
			{
				//not successful
				log.warn("device access message failed");
				//was there a non-success because of a timeout (e.g. user didn't select from menu, no printer, something broke)
				if (result.equals("Timeout"))
				{
					log.debug("request timed out");
					deviceResponse.setTimeout(true);
				}
				//the user may have cancelled the operation (e.g. hit the NO button in response to a question)
				if (result.equals("Aborted"))
				{
					log.debug("request was cancelled");
					deviceResponse.setCancelled(true);
				}
			}
	    }

		//done
		return deviceResponse;
		
	}
	
}
