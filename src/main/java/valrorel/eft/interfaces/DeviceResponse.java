package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.Properties;

import valrorel.eft.common.Utils;

/**
 * Class Description : This Class is used to return the information in response to a
 * device processes.
 */
public class DeviceResponse implements Cloneable{
	/** Was request successful**/
	private boolean successful;
	/** Was request timeout**/
	private boolean timeout;
	/** Was request cancelled**/
	private boolean cancelled;
	// The text provided by the operator in response
	private String operatorInput;
	// The EPSCard details
	private EPSCard card;
	// The EPSCheque details
	private EPSCheque cheque;
	// A modified version of the request, updated by the interface to indicate something about the action that was taken if applicable.
	private EPSRequest modifiedRequest;
	/** Properties returned for an event **/
	private Properties eventProperties;
	/** Events may return DeviceProperties to modify the device behaviour **/
	private Properties deviceProperties;
	/** The Pinpad input list for Pinpad input enquiry response **/
	private PinpadInput[] pinpadInputList;
	/** Control/navigation Option from actual event**/
	private int controlOption;
	/** Was the request unsupported**/
	private boolean unsupported;
	/**
	 * Constructor
	 */
	public DeviceResponse()
	{
		// Do nothing
	}
	/**
	 * Constructor
	 * @param i_successful 
	 */
	public DeviceResponse(boolean i_successful)
	{
		successful = i_successful;
	}
	/**
	 * @return boolean - Was the action successful
	 */
	public boolean isSuccessful() {
		return successful;
	}
	/**
	 * @param i_successful The value to set as to whether the action was successful
	 */
	public void setSuccessful(boolean i_successful) {
		successful = i_successful;
	}
	/**
	 * @return boolean - Did the request timeout prior to completion
	 */
	public boolean isTimeout() {
		return timeout;
	}
	/**
	 * @param i_timeout The value to set as to whether the action timed out
	 */
	public void setTimeout(boolean i_timeout) {
		timeout = i_timeout;
	}
	/**
	 * @return boolean - Did the request get cancelled by the operator
	 */
	public boolean isCancelled() {
		return cancelled;
	}
	/**
	 * @param i_cancelled The value to set as to whether the action was cancelled by the operator
	 */
	public void setCancelled(boolean i_cancelled) {
		cancelled = i_cancelled;
	}
	/**
         * @return String
         */
        public String getOperatorInput() {
                return operatorInput;
        }

        /**
         * @param i_operatorInput The operator input to set
         */
        public void setOperatorInput(String i_operatorInput) {
                operatorInput = i_operatorInput;
        }
		/**
		 * Returns the operator input value as a boolean. Code checks for Y.
		 * @return true if matches Y
		 */
		public boolean getOperatorInputBoolean()
		{
			// This is an exact, case-sensitive match. Only "Y" gives true; "y", "Yes" and null all
			// give false.
			return "Y".equals(operatorInput);
		}
		/**
		 * Returns the operator input value as a integer.
		 * @return int 
		 * @throws NumberFormatException
		 */
		public int getOperatorInputInt()
			throws NumberFormatException
		{
			// Integer.parseInt rejects null, blanks and surrounding spaces with
			// NumberFormatException. For example, " 5" fails while "5" gives 5.
			return Integer.parseInt(operatorInput);
		}
		/**
		 * Returns the operator input value as a BigDecimal
		 * @return BigDecimal
		 * @throws NumberFormatException
		 */
		public BigDecimal getOperatorInputDecimal()
			throws NumberFormatException
		{
			// The result keeps the scale as typed, so "12.5" and "12.50" differ in scale. A null
			// input throws NullPointerException from the BigDecimal constructor, not
			// NumberFormatException.
			return new BigDecimal(operatorInput);
		}
		/**
         * @return EPSCard
         */
        public EPSCard getCard() {
                return card;
        }

        /**
         * @param i_card The cardholder details to set
         */
        public void setCard(EPSCard i_card) {
                card = i_card;
        }
 
		/**
         * @return EPSCheque
         */
        public EPSCheque getCheque() {
                return cheque;
        }

        /**
         * @param i_cheque The cheque details to set
         */
        public void setCheque(EPSCheque i_cheque) {
                cheque = i_cheque;
        }
		/**
		 * @return Returns the modifiedRequest.
		 */
		public EPSRequest getModifiedRequest()
		{
				return modifiedRequest;
		}
		/**
		 * @param i_modifiedRequest The modifiedRequest to set
		 */
		public void setModifiedRequest(EPSRequest i_modifiedRequest)
		{
				modifiedRequest = i_modifiedRequest;
		}
		 /**
				* @return Returns a properties object
				*/
			   public Properties getEventProperties() {
					  return eventProperties;
			   }
		  
			   /**
				* @param i_eventProperties The eventProperties to set
				*/
			   public void setEventProperties(Properties i_eventProperties) {
					  eventProperties = i_eventProperties;
			   }
		 /**
				* @return Returns a properties object
				*/
			   public Properties getDeviceProperties() {
					  return deviceProperties;
			   }
		  
			   /**
				* @param i_deviceProperties The deviceProperties to set
				*/
			   public void setDeviceProperties(Properties i_deviceProperties) {
					  deviceProperties = i_deviceProperties;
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
		 * @return Controls option from the response
		 */
		public int getControlOption() {
			// An unset control option reads 0, the same value as DeviceRequest.DEFAULT.
			return controlOption;
		}
		/**
		 * @param i_controlOption Control option from the response
		 */
		public void setControlOption(int i_controlOption) {
			controlOption = i_controlOption;
		}
        /**
          * Return a copy of the object
	  * @return DeviceResponse 
         */
        @Override
        public Object clone() throws CloneNotSupportedException
        {
        // super.clone is shallow. Card, cheque and device properties are copied. The modified
        // request, event properties and pinpad inputs stay shared with the original.
        DeviceResponse l_clone = (DeviceResponse)super.clone();
		if (card != null)
				l_clone.card = card.copy();
		if (cheque != null)
				l_clone.cheque = cheque.copy();
		if (deviceProperties != null)
				l_clone.deviceProperties = (Properties)deviceProperties.clone();
		return l_clone;
        }

        /**
          * Return a copy of the DeviceResponse object
	  * @return DeviceResponse 
         */
        public DeviceResponse copy()
        {
        try
        {
                return (DeviceResponse)clone();
        }
        catch (Exception e)
        {
                // If cloning fails, the same instance is returned, so the copy may be the
                // original.
                return this;
        }
        }

		/**
		 * Override of toString to get a printable string<code>String</code> to return
		 * @return String
		 */
		@Override
		public String toString() {
				String out = successful ? "Success" : "Failure";
				String attributes = "";
				if (timeout) attributes += " Timeout";
				if (cancelled) attributes += " Cancelled";
				// Unlike DeviceRequest, a space separates the status from the bracket, e.g.
				// "Failure (Timeout Cancelled)".
				if (!attributes.equals("")) out += " (" + attributes.substring(1) + ")"; // Ignore leading space
				// Operator input goes through Utils.maskString with '#' before it joins the
				// string. Card, cheque and device properties are written through their own
				// toString.
				if (operatorInput != null) out += " \"" + Utils.maskString(operatorInput, '#', 0) + "\"";
				if (card != null) out += " Card {" + card + "}";
				if (cheque != null) out += " Cheque {" + cheque + "}";
				if (deviceProperties != null) out += " Device Properties {" + deviceProperties + "}";
				if (pinpadInputList != null)
				{
					for ( int i=0; i<pinpadInputList.length; i++ )
					{
							out += " Pinpad Input {" + pinpadInputList[i] + "}";
					}
				}
				return out;
		}
		/**
		 * @return Returns whether the response is unsupported.
		 */
		public boolean isUnsupported() {
			return unsupported;
		}
		/**
		 * @param i_unsupported The unsupported value <code>boolean</code> to set.
		 */
		public void setUnsupported(boolean i_unsupported) {
			unsupported = i_unsupported;
		}
}
