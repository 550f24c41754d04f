package valrorel.eft.interfaces;

import java.awt.Point;
import java.io.File;
import java.util.Properties;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;

/**
 * Class Description : This Class is used to store the information required to request a
 * device processes. It has a number of attributes which are used depending on the type of
 * operation.
 */
public class DeviceRequest implements Cloneable{
	protected EPSLogger log = EPSLogger.getEPSLogger( DeviceRequest.class );
	// Type of Request
	public static final int ABORT                = -1; // Internal use only
	public static final int UNKNOWN              = 0;
	public static final int DISPLAY              = 1;
	public static final int DISPLAY_ACKNOWLEDGE  = 2;
	public static final int DISPLAY_YES_NO       = 3;
	public static final int DISPLAY_MENU         = 4;
	public static final int DISPLAY_KEYBOARD     = 5;
	/**
	 * DISPLAY_ALPHA is an alias with the same value 5 as DISPLAY_KEYBOARD. The two cannot be told
	 * apart, and toString reports either one as DISPLAY_KEYBOARD.
	 */
	public static final int DISPLAY_ALPHA        = 5;
	public static final int DISPLAY_KEYPAD       = 6;
	/**
	 * DISPLAY_NUMERIC is an alias with the same value 6 as DISPLAY_KEYPAD, and toString reports it
	 * as DISPLAY_KEYPAD.
	 */
	public static final int DISPLAY_NUMERIC      = 6;
	public static final int READ_CARD            = 20;
	public static final int EJECT_CARD           = 22;
	public static final int READ_CHEQUE          = 21;
	public static final int PRINT                = 30;
	public static final int PRINTER_STATUS       = 31;
	public static final int PRINTER_SELECT       = 32;
	public static final int PRINTER_RELEASE      = 33;
	public static final int TERMINAL_DISPLAY     = 40;
	public static final int TERMINAL_ACKNOWLEDGE = 41;
	public static final int TERMINAL_YES_NO      = 42;
	public static final int TERMINAL_MENU        = 43;
	public static final int PINPAD_INPUT         = 44;
	public static final int EVENT                = 50;
	public static final int AUTHORITY_CHECK      = 60;
	/** Target for Request*/
	public static final int NONE                 = 0; // Internal use only
	public static final int POS                  = 1;
	public static final int TERMINAL             = 2;
	public static final int PRINTER              = 3;
	public static final int CARD_READER          = 4;
	public static final int CHEQUE_READER        = 5;
	/** The Beep to do */
	public static final int NO_BEEP              = 0;
	public static final int NORMAL_BEEP          = 1;
	public static final int ERROR_BEEP           = 2;
	public static final int REQUEST_BEEP         = 3;
	public static final int SUCCESS_BEEP         = 4;
	public static final int FAILURE_BEEP         = 5;
	/** The control option required by the <code>DeviceResponse</code>*/
	public static final int DEFAULT                 = 0;
	public static final int ABORT_TRANSACTION       = 1;
	public static final int NO_ABORT_TRANSACTION    = 2;
	public static final int CANCEL_DIALOG           = 3;
	public static final int NO_CANCEL_DIALOG        = 4;
	public static final int CANCEL_BACK             = 5;
	public static final int CANCEL_FORWARD          = 6;


	/** Type of Request to send to the Device*/
	private int action = UNKNOWN;
	/** Whether the interface should return as soon as the request is presented **/
	private boolean background;
	/** Control option returned by <code>DeviceResponse</code> for send requests*/
	private int[] controlOptions;
	/** The Pinpad input list for Pinpad input enquiry **/
	private PinpadInput[] pinpadInputList;
	/** Target for Request*/
	private int target = POS;
	/** Options for handling multiple inputs to a display. defaults to <code>false</code> **/
	private boolean multiInput = false;

	// Display/print lines, text string array 
	private AttributedText[] text;
	// Document labels array
	private String[] labels;

	// The Beep to do
	private int beep;
	// Timeout period in seconds
	private int timeout;
	// minimum length of data to return for example '4' for a pin
	private int minLength;
	// maximum length of data to return
	private int maxLength;
	// The number of decimal places to return. For example '2' for monetary field.
	private int decimalPlaces;
	/** Autofill value **/
	private String autofill;
	/** Image file array **/
	private File[] imageFiles;
	/** Signature data **/
	private Point[] signature;
	/** The EPSCard details **/
	private EPSCard card;
	/** Set to true if the request should be displayed in the logs as masked. **/
	private boolean maskLog;
	/** Controls whether a forced authority has been used rather than seeking authority **/
	private Boolean forced;
	/** The authority level required to complete authorisation **/
	private String authorityLevel;
	/** The type of event **/
	private String eventType;
	/** Any properties attached to an event**/
	private Properties eventProperties;
	private String storeID;
	/**
	 * No arg Constructor
	 */
	public DeviceRequest()
	{
		// Do nothing
	}
	/**
	 * Constructor
	 * @param i_action Type of request to send to the UI Device
	 */
	public DeviceRequest(int i_action)
	{
		setAction(i_action);
	}
	/**
	 * Constructor
	 * @param i_action Type of request to send to the UI Device
	 * @param i_text Text to display, or the event type for an EVENT request
	 */
	public DeviceRequest(int i_action, String i_text)
	{
		this(i_action);
		// For EVENT the string is stored as the event type and the text stays null. Every other
		// action treats it as a single display line.
		if (i_action == EVENT)
			setEventType(i_text);
		else
			setText(i_text);
	}

	/**
	 * Constructor
	 * @param i_action Type of request to send to the UI Device
	 * @param i_text Array of Text to display
	 */
	public DeviceRequest(int i_action, String[] i_text)
	{
		this(i_action);
		setText(i_text);
	}
	/**
	 * Constructor
	 * @param i_action Type of request to send to the UI Device
	 * @param i_text Text to display, or the event type for an EVENT request
	 * @param i_storeID StoreID of the calling POS
	 */
	public DeviceRequest(int i_action, String i_text, String i_storeID)
	{
		this(i_action, i_text);
		setStoreID(i_storeID);
	}
	/**
	 * Constructor
	 * @param i_action Type of request to send to the UI Device
	 * @param i_text Array of Text to display
	 * @param i_storeID StoreID of the calling POS
	 */
	public DeviceRequest(int i_action, String[] i_text, String i_storeID)
	{
		this(i_action, i_text);
		setStoreID(i_storeID);
	}
	/**
	 * Get the request action
	 * @return <code>int</code> Type of request
	 */
	public int getAction() {
		return action;
	}
	/**
	 * Set the request action
	 * @param i_action The type of action to perform
	 */
	public void setAction(int i_action) {
		// Setting the action always resets the target from the action type, so a setTarget call
		// must come after setAction or its value is overwritten. Display, authority check, unknown
		// and abort actions all fall through to POS.
		action = i_action;
		// Establish the request target based on the action type
		switch (action)
		{
			case READ_CARD :
			case EJECT_CARD :
				setTarget(CARD_READER);
				break;
			case READ_CHEQUE :
				setTarget(CHEQUE_READER);
				break;
			case PRINT :
			case PRINTER_STATUS :
			case PRINTER_SELECT :
			case PRINTER_RELEASE :
				setTarget(PRINTER);
				break;
			case TERMINAL_DISPLAY :
			case TERMINAL_ACKNOWLEDGE :
			case TERMINAL_YES_NO :
			case TERMINAL_MENU :
			case PINPAD_INPUT :
				setTarget(TERMINAL);
				break;
			case EVENT :
                // Events have no device target.
                setTarget(NONE);
                break;
			default :
				setTarget(POS);
		}
	}
	/**
	 * Get the background attribute
	 * @return boolean True if the interface should return as soon as it's presented, False otherwise
	 */
	public boolean isBackground() 
	{
		return background;
	}
	/**
	 * Set the background attribute
	 * @param i_background True if the interface should return as soon as it's presented, False otherwise
	 */
	public void setBackground(boolean i_background) 
	{
		background = i_background;
	}
	/**
	 * @return Returns the pinpadInputList.
	 */
	public PinpadInput[] getPinpadInputList() {
		return pinpadInputList;
	}
	/**
	 * @param i_pinpadInputList	The pinpadInputList to set.
	 */
	public void setPinpadInputList(PinpadInput[] i_pinpadInputList) {
		pinpadInputList = i_pinpadInputList;
	}
	/**
	 * @return Return the control option returned by <code>DeviceReponse</code> for send requests
	 */
	public int[] getControlOptions() {
		return controlOptions;
	}
	/**
	 * @param i_controlOptions The control option returned by <code>DeviceReponse</code> for send requests
	 */
	public void setControlOptions(int[] i_controlOptions) {
		controlOptions = i_controlOptions;
	}
	/**
	 * @return int Target for Request or response
	 */
	public int getTarget() {
		return target;
	}
	/**
	 * @param i_target Target for Request or response
	 */
	public void setTarget(int i_target) {
		target = i_target;
	}
	/**
	 * @return multiInput Should the request display a dialog which allows for multiple inputs
	 */
	public boolean isMultiInput()
	{
		return multiInput;
	}
	/**
	 * @param i_multiInput Should the request display a dialog which allows for multiple inputs
	 */
	public void setMultiInput(boolean i_multiInput)
	{
		multiInput = i_multiInput;
	}
	/**
	 * @return AttributedText[] 
	 */
	public AttributedText[] getAttributedText() {
		return text;
	}
       /**
         * @return String[] 
         */
        public String[] getText() {
				// A new String array is built on each call; null when no text has been set.
				String[] l_text = null;
				if (text != null)
				{
						l_text = new String[text.length];
						for (int i=0; i < text.length; i++)
								l_text[i] = text[i].getText();
				}
				return l_text;
        }
        /**
         * Get an attributed text object as a string
         * @return String
         */
        public String getTextAsString()
        {
                // Lines are joined with "\n", e.g. {"Total", "12.50"} gives "Total\n12.50". No
                // text or an empty array gives "".
                StringBuilder sb = new StringBuilder(150);
                String[] l_text = getText();
                if (l_text != null && l_text.length > 0)
                {
                        sb.append(l_text[0]);
                        for (int i=1; i < l_text.length; i++)
                                sb.append("\n").append(l_text[i]);
                }
                return sb.toString();
        }

	/**
	 * @param i_text 
	 */
	public void setText(String[] i_text) {
			if (i_text != null)
			{
					text = new AttributedText[i_text.length];
					for (int i=0; i < i_text.length; i++) 
							text[i] = new AttributedText(i_text[i]);
			}
			else
					text = null;
	}
	/**
	 * @param i_text 
	 */
	public void setText(String i_text) {
			// This always produces a one-element array. A null string gives one element wrapping
			// null rather than clearing the text.
			setText(new String[]{i_text});
	}
	/**
	 * @param i_text 
	 */
	public void setText(AttributedText[] i_text) {
			// The caller's array is kept as given, so later changes to it show through in this
			// request.
			text = i_text;
	}
	/**
	 * @param i_text 
	 */
	public void setText(AttributedText i_text) {
			text = new AttributedText[]{i_text};
	}
	/**
	 * @param i_text 
	 * @param i_attributes 
	 */
	public void setText(String[] i_text, String[] i_attributes) {
			if (i_text != null)
			{
					// Every line gets the same attributes array.
					text = new AttributedText[i_text.length];
					for (int i=0; i < i_text.length; i++) 
							text[i] = new AttributedText(i_text[i], i_attributes);
			}
			else
					text = null;
	}

	/**
	 * @param i_text 
	 * @param i_attribute 
	 */
	public void setText(String[] i_text, String i_attribute) {
			setText(i_text, new String[]{i_attribute});
	}
		   /**
		    * @return String[] labels with any leading {id} prefix removed
		    */
		   public String[] getLabels() {
				   // An id prefix is stripped only when '{' is the first character and a '}'
				   // follows it; the first '}' ends the id. "{7}Refund" gives "Refund", while
				   // "Refund {7}" is returned unchanged. A new array is built on each call.
				   String[] l_text = null;
				   if ( labels != null )
				   {
						   l_text = new String[labels.length];
						   int end = 0;
						   int start = 0;
						   for ( int i = 0; i < labels.length; i++ )
						   {
								   start = labels[i].indexOf('{');
								   end   = labels[i].indexOf('}');
								   if ( start == 0 && end > 0 )
										   l_text[i] = labels[i].substring(end+1);
								   else
										   l_text[i] = labels[i];
						   }
				   }
				   return l_text;
		   }
   
		   /**
			* @return String[] containing the menu ids
			*/
		   public String[] getMenuIds() {
				   // Returns ids in the same order as getLabels. A label of the form "{7}Refund"
				   // yields "7". A label without a leading brace yields its 1-based position, so a
				   // plain third label gives "3". A null label array gives null.
				   String[] l_text = null;
				   if ( labels != null )
				   {
						   l_text = new String[labels.length];
						   int end = 0;
						   int start = 0;
						   for ( int i = 0; i < labels.length; i++ )
						   {
								   start = labels[i].indexOf('{');
								   end   = labels[i].indexOf('}');
								   if ( start == 0 && end > 0 )
										   l_text[i] = labels[i].substring(start+1, end);
								   else
										   l_text[i] = "" + (i+1);
						   }
				   }
				   return l_text;
		   }
	/**
	 * @param i_labels 
	 */
	public void setLabels(String[] i_labels) {
		labels = i_labels;
	}
	/**
	 * @return int Beep
	 */
	public int getBeep() {
		return beep;
	}
	/**
	 * @param i_iBeep 
	 */
	public void setBeep(int i_iBeep) {
		beep = i_iBeep;
	}
	/**
	 * @return int - Timeout period in seconds.
	 */
	public int getTimeout() {
		return timeout;
	}
	/**
	 * @param i_timeout Timeout period in seconds.
	 */
	public void setTimeout(int i_timeout) {
		timeout = i_timeout;
	}
	/**
	 * @return int Minimum Length for a field
	 */
	public int getMinLength() {
		return minLength;
	}
	/**
	 * @param i_minLength Minimum Length for a field
	 */
	public void setMinLength(int i_minLength) {
		minLength = i_minLength;
	}
	/**
	 * @return int Maximum Length for a field
	 */
	public int getMaxLength() {
		return maxLength;
	}
	/**
	 * @param i_maxLength Maximum Length for a field
	 */
	public void setMaxLength(int i_maxLength) {
		maxLength = i_maxLength;
	}
	/**
	 * @return int Number of decimal places for a field
	 */
	public int getDecimalPlaces() {
		return decimalPlaces;
	}
	/**
	 * @param i_decimalPlaces Number of decimal places for a field
	 */
	public void setDecimalPlaces(int i_decimalPlaces) {
		decimalPlaces = i_decimalPlaces;
	}
	/**
	 * @return String the value to autofill for the request
	 */
	public String getAutofill() {
		return autofill;
	}
	/**
	 * @param i_autofill the value to autofill for the request
	 */
	public void setAutofill(String i_autofill) {
		autofill = i_autofill;
	}
	/**
	 * @return the image files
	 */
	public File[] getImageFiles()
	{
		return imageFiles;
	}
	/**
	 * @param i_imageFiles image files to set
	 */
	public void setImageFiles(File[] i_imageFiles)
	{
		imageFiles = i_imageFiles;
	}
	/**
	 * @param i_imageFile image file to set
	 */
	public void setImageFile(File i_imageFile)
	{
		imageFiles = new File[] { i_imageFile };
	}
	/** 
	 * @return signature data
	 */
	public Point[] getSignature()
	{
		return signature;
	}

	/**
	 * @param i_signature the signature data
	 */
	public void setSignature(Point[] i_signature)
	{
		signature = i_signature;
	}
	/**
	 * @return Card 
	 */
	public EPSCard getCard()
	{
		return card;
	}

	/**
	 * @param i_card the cardholder details
	 */
	public void setCard(EPSCard i_card)
	{
		card = i_card;
	}
	/**
	 * @return Returns the maskLog.
	 */
	public boolean isMaskLog()
	{
		return maskLog;
	}
	/**
	 * @param i_maskLog The maskLog to set.
	 */
	public void setMaskLog(boolean i_maskLog)
	{
		maskLog = i_maskLog;
	}
	/**
	 * @return Returns the authorityLevel.
	 */
	public String getAuthorityLevel()
	{
		return authorityLevel;
	}
	/**
	 * @param i_authorityLevel The authorityLevel to set.
	 */
	public void setAuthorityLevel(String i_authorityLevel)
	{
		authorityLevel = i_authorityLevel;
	}
	/**
	 * @return Returns whether the force attribute has been set.
	 */
	public boolean forcedNotSet()
	{
		// forced has three states. Null means not set, which this method reports and isForced
		// reads as false.
		return (forced == null);
	}
	/**
	 * @return Returns the forced state. If it hasn't been set we return false.
	 */
	public boolean isForced()
	{
		boolean l_return;
		if ( forced != null )
		{
			l_return = forced.booleanValue();
		}
		else
		{
			l_return = false;
		}
		return l_return;
	}
	/**
	 * @param i_forced The forced value to set.
	 */
	public void setForced(boolean i_forced)
	{
		// Once set, the forced flag cannot be returned to the unset state through this class.
		forced = new Boolean(i_forced);
	}
	/**
	 * @return Returns the Event type
	 */
	public String getEventType()
	{
		return eventType;
	}
	/**
	 * @param i_eventType The eventType to set
	 */
	public void setEventType(String i_eventType)
	{
		eventType = i_eventType;
	}
	/**
	 * @return Returns the Event properties
	 */
	public Properties getEventProperties()
	{
		return eventProperties;
	}
	/**
	 * @param i_eventProperties The eventProperties to set
	 */
	public void setEventProperties(Properties i_eventProperties)
	{
		eventProperties = i_eventProperties;
	}

        /**
          * Return a copy of the object
	  * @return DeviceRequest 
         */
	@Override
        public Object clone() throws CloneNotSupportedException
        {
			// super.clone is shallow. Text elements are deep copied and labels get a fresh array.
			// Control options, pinpad inputs, image files, signature, card and event properties
			// stay shared with the original.
			DeviceRequest l_clone = (DeviceRequest)super.clone();
			if (text != null)
			{
				// The text elements are mutable objects so they are copied as well
				l_clone.text = new AttributedText[text.length];
				for (int i=0; i < text.length; i++)
					l_clone.text[i] = text[i].copy();
			}
			if (labels != null)
			{
					l_clone.labels = new String[labels.length];
					for (int i=0; i < labels.length; i++)
							l_clone.labels[i] = labels[i];
			}
        return l_clone;
        }
        /**
          * Return a copy of the object
	  * @return DeviceRequest 
         */
        public DeviceRequest copy()
        {
        try
        {
                return (DeviceRequest)clone();
        }
        catch (Exception e)
        {
                // If cloning fails, the same instance is returned, so the caller may end up
                // changing the original.
                return this;
        }
        }


	/**
	 * Override of toString to get a printable string<code>String</code> to return
	 * @return String
	 */
	@Override
	public String toString() {
		String action_info ;
		switch (action) 
		{
			case DISPLAY: action_info  = "DISPLAY"; break;
			case DISPLAY_ACKNOWLEDGE: action_info  = "DISPLAY_ACKNOWLEDGE"; break;
			case DISPLAY_YES_NO: action_info  = "DISPLAY_YES_NO"; break;
			case DISPLAY_MENU: action_info  = "DISPLAY_MENU"; break;
			case DISPLAY_KEYBOARD: action_info  = "DISPLAY_KEYBOARD"; break;
			case DISPLAY_KEYPAD: action_info  = "DISPLAY_KEYPAD"; break;
			case READ_CARD: action_info  = "READ_CARD"; break;
			case EJECT_CARD: action_info  = "EJECT_CARD"; break;
			case READ_CHEQUE: action_info  = "READ_CHEQUE"; break;
			case PRINT: action_info  = "PRINT"; break;
			case PRINTER_STATUS: action_info  = "PRINTER_STATUS"; break;
			case PRINTER_SELECT: action_info  = "PRINT_SELECT"; break;
			case PRINTER_RELEASE: action_info  = "PRINT_RELEASE"; break;
			case TERMINAL_DISPLAY: action_info  = "TERMINAL_DISPLAY"; break;
			case TERMINAL_ACKNOWLEDGE: action_info  = "TERMINAL_ACKNOWLEDGE"; break;
			case TERMINAL_YES_NO: action_info  = "TERMINAL_YES_NO"; break;
			case TERMINAL_MENU: action_info  = "TERMINAL_MENU"; break;
			case PINPAD_INPUT: action_info  = "PINPAD_INPUT"; break;
			// The event type is printed in angle brackets, or "null" when it has not been set.
			case EVENT: action_info  = "EVENT<" + eventType + ">"; break;
			case AUTHORITY_CHECK: action_info  = "AUTHORITY_CHECK"; break;
			default: action_info = "UNKNOWN(" + action + ")"; break;
		} 
		// Each attribute is added with a leading space, which is dropped when the list is wrapped
		// in brackets. For example, multiInput with a 30 second timeout gives "DISPLAY(Multi
		// Timeout 30s)".
		String attributes = "";
		if (multiInput) attributes += " Multi";
		// maskLog is only reported as a flag here; it does not change what this method masks.
		if (maskLog) attributes += " MaskLog";
		if (forced != null) attributes += forced.booleanValue() ? " Forced" : " Not forced";
		// A timeout, length or decimal-place value of zero or less is left out of the output.
		if (timeout > 0) attributes += " Timeout " + timeout + "s";
		if (minLength > 0) attributes += " MinLength " + minLength;
		if (maxLength > 0) attributes += " MaxLength " + maxLength;
		if (decimalPlaces > 0) attributes += " DP " + decimalPlaces;
		if (autofill != null) attributes += " Autofill " + autofill;
		String out = action_info;
		if (!attributes.equals("")) out += "(" + attributes.substring(1) + ")"; // Ignore leading space
		if (action == PINPAD_INPUT)
		{
				// A PINPAD_INPUT request without a list still prints empty braces, so the section
				// always appears for that action.
				if (pinpadInputList != null)
				{
					for ( int i=0; i<pinpadInputList.length; i++ )
					{
							out += " Pinpad Input {" + pinpadInputList[i] + "}";
					}
				}
				else
						out += " Pinpad Input {}";
		}
		if (text != null && text.length > 0)
		{
				out += " Text {";
				for ( int i=0; i<text.length; i++ )
						out += "<" + Utils.maskSensitiveData(text[i].toString(),"Cardholder :", '>') + ">";
				out += "}";
		}
		if (labels != null && labels.length > 0)
		{
				out += " Labels {";
				for ( int i=0; i<labels.length; i++ )
						out += "<" + labels[i] + ">";
				out += "}";
		}
		if (imageFiles != null && imageFiles.length > 0)
		{
				out+= " Image Files {";
				for ( int i=0; i<imageFiles.length; i++ )
				{
					try
					{
					// getCanonicalPath can throw IOException. Catching per file writes "<invalid
					// file>" for that entry and keeps the rest of the list; a null entry is caught
					// the same way.
					out+= "<" + imageFiles[i].getCanonicalPath() + ">";
					}
					catch(Exception e) { out+= "<invalid file>"; }
				}
				out+= "}";
		}
		if (signature != null)
		{
				// Only the presence of a signature is written, never its points.
				out+= " Signature attached";
		}
		if (card != null)
		{
				out+= " card:{" + card + "}";
		}
		return out;
	}

	/**
	 * Getter for the store id
	 * @return the storeID
	 */
	public String getStoreID()
	{
		return storeID;
	}
	/**
	 * Setter for the store id
	 * @param i_storeID the storeID to set
	 */
	public void setStoreID(String i_storeID)
	{
		storeID = i_storeID;
	}
}
