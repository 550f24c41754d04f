package valrorel.eft.interfaces;

import java.util.List;

/**
 * This class contains information about an input to be performed on a PIN pad with a touch screen display+menu.
 */
public class PinpadInput implements Cloneable {
	//Variable Ids
	public static final int UNKNOWN 				        = 0;
	
	//Gets
	public static final int MILEAGE					        = 1;
	/**
	 * Ids must stay unique, because toString selects its label by this value. A new id needs a
	 * matching case there, or it prints as UNKNOWN(n).
	 */
	public static final int VRN						        = 2;
	public static final int PIN						        = 3;
	public static final int PHONE					        = 4;
	public static final int EMAIL_ADDRESS			        = 5;
	public static final int SIGNATURE				        = 6;
	
	//Displays
	public static final int SURVEY					        = 7;
	public static final int DONATION				        = 8;
	public static final int CUSTOMER_BUTTONS		        = 9;
	public static final int CUSTOMER_RADIO_BUTTONS	        = 10;
	public static final int OPEN					        = 11;
	
	public static final int GET_NUMERIC_FIELD		        = 12;
	public static final int GET_ALPHA_NUMERIC_FIELD	        = 13;
	public static final int GET_DATE                        = 14;
	public static final int SSN                             = 15;
	public static final int DRIVER_LICENSE                  = 16;
	public static final int QR_CODE                         = 17;
	
	//Input Identifier
	private int id;
	
	//Input timeout
	private int timeout;
	
	//Input validation
	private int minLength;
	private int maxLength;
	private int decimalPlaces;
	
	//Input request
	private String value;
	
	//Pin Verification Block (not logged)
	private String pinVerificationBlock;
	
	//Customer Choices (non-logged)
	private List<String> choices;
	
	/**
	 * Defaults to false unless it is set through the two-argument constructor or setPIIData.
	 */
	private boolean isPIIData;

	
	
	
	/**
	 * Leaves id at 0 (UNKNOWN), every length, timeout and decimal count at 0, and value,
	 * pinVerificationBlock and choices at null.
	 */
	public PinpadInput() {
	}
	
	/**
	 * The type is not checked against the constants. Any int is accepted, and one with no case in
	 * toString prints as UNKNOWN(n).
	 */
	public PinpadInput(int type) {
		this.id = type;
	}
	
	public PinpadInput(int type, boolean isPIIdata) {
		this.id = type;
		this.isPIIData = isPIIdata;
	}
	
	/**
	 * Gets the Pinpad Input Type.  Can be MILEAGE, VRN, PIN, PHONE, EMAIL_ADDRESS, SIGNATURE, SURVEY,
	 * DONATION.
	 * <br>Defaults to UNKNOWN.
	 */
	public int getId() {return id;}
	
	/**
	 * Gets the Timeout value for this input
	 * <br>Defaults to 0.
	 * @see PinpadInput#setTimeout
	 */
	public int getTimeout() {return timeout;}
	
	/**
	 * Sets the Timeout value for this input
	 * <br>Defaults to 0.
	 * @see PinpadInput#getTimeout
	 */
	public void setTimeout(int timeout) {this.timeout = timeout;}
	
	/**
	 * Gets the Minimum length value for this input
	 * <br>Defaults to 0.
	 * @see PinpadInput#setMinLength
	 */
	public int getMinLength() {return minLength;}
	
	/**
	 * Sets the Minimum length value for this input
	 * <br>Defaults to 0.
	 * @see PinpadInput#getMinLength
	 */
	public void setMinLength(int minLength) {this.minLength = minLength;}
	
	/**
	 * Gets the Maximum length value for this input
	 * <br>Defaults to 0.
	 * @see PinpadInput#setMaxLength
	 */
	public int getMaxLength() {return maxLength;}
	
	/**
	 * Sets the Maximum length value for this input
	 * <br>Defaults to 0.
	 * @see PinpadInput#getMaxLength
	 */
	public void setMaxLength(int maxLength) {this.maxLength = maxLength;}
	
	/**
	 * Gets the Decimal Places value for this input
	 * <br>Defaults to 0.
	 * @see PinpadInput#setDecimalPlaces
	 */
	public int getDecimalPlaces() {return decimalPlaces;}
	
	/**
	 * Sets the Decimal Places value for this input
	 * <br>Defaults to 0.
	 * @see PinpadInput#getDecimalPlaces
	 */
	public void setDecimalPlaces(int decimalPlaces) {this.decimalPlaces = decimalPlaces;}
	
	/**
	 * Gets the Current value for this input - this is not normally needed except
	 * 		for INFORMATION-only inputs that can receive new data
	 * <br>Defaults to null.
	 * @see PinpadInput#setValue
	 */
	public String getValue() {return value;}
	
	/**
	 * Sets the Current value for this input - this is not normally needed except
	 * 		for INFORMATION-only inputs that can receive new data
	 * <br>Defaults to null.
	 * @see PinpadInput#getValue
	 */
	public void setValue(String value) {this.value = value;}
	
	/**
	 * Gets the encrypted PIN value for this input
	 * <br>Defaults to null.
	 * @see PinpadInput#setPinVerificationBlock
	 */
	public String getPinVerificationBlock() {return pinVerificationBlock;}
	
	/**
	 * Sets the encrypted PIN value for this input
	 * <br>Defaults to null.
	 * @see PinpadInput#getPinVerificationBlock
	 */
	public void setPinVerificationBlock(String pinVerificationBlock) {this.pinVerificationBlock = pinVerificationBlock;}
	
	/**
	 * Clones the object
	 * @throws CloneNotSupportedException 
	 * @see copy
	 */	
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy. The choices list is shared, so adding to or removing from it through
		// either object shows in both.
		return (PinpadInput) super.clone();
	}
	
	/**
	 * Creates a copy of the object using <code>clone</code>, or returns the
	 * current object if cloning fails.
	 * @see clone
	 */	
	public PinpadInput copy() {

		// Clone the object
		try {
			return (PinpadInput) clone();

		// Catch any cloning errors to satisfy the compiler but return original object
		} catch (Exception e) { 
			// On failure the same instance is returned, so changes to the "copy" also affect the
			// original.
			return this;
		}
	}
	
	/**
	 * Converts the variables to a String
	 */	
	public String toString(){
		// Only the id and the positive numeric limits are printed. value, pinVerificationBlock,
		// choices and isPIIData never appear in the output.
		String idText = "";
		String attributes = "";
		switch (this.id){
		case MILEAGE: 					idText = "MILEAGE";break;
		case VRN: 						idText = "VRN";break;
		case PIN: 						idText = "PIN";break;
		case PHONE: 					idText = "PHONE";break;
		case EMAIL_ADDRESS: 			idText = "EMAIL_ADDRESS";break;
		case SIGNATURE: 				idText = "SIGNATURE";break;
		case SURVEY: 					idText = "SURVEY";break;
		case DONATION: 					idText = "DONATION";break;
		case CUSTOMER_BUTTONS: 			idText = "CUSTOMER_BUTTONS";break;
		case CUSTOMER_RADIO_BUTTONS: 	idText = "CUSTOMER_RADIO_BUTTONS";break;
		case OPEN: 						idText = "OPEN";break;
		case GET_NUMERIC_FIELD:                 idText = "GET_NUMERIC_FIELD";break;
		case GET_ALPHA_NUMERIC_FIELD:           idText = "GET_ALPHA_NUMERIC_FIELD";break;
		case GET_DATE:                          idText = "GET_DATE";break;
		case SSN:                               idText = "SSN";break;
		case DRIVER_LICENSE:                    idText = "DRIVER_LICENSE";break;
		case QR_CODE: 				idText = "QR_CODE";break;
		// Also catches id 0, which prints as "UNKNOWN(0)" rather than plain "UNKNOWN".
		default:						idText = "UNKNOWN("+this.id+")";break;
		}
		
		//Attributes
		if (timeout > 0) attributes += " Timeout "+timeout+"s";
		if (minLength > 0) attributes += " MinLength "+minLength;
		if (maxLength > 0) attributes += " MaxLength "+maxLength;
		if (decimalPlaces > 0) attributes += " DP "+decimalPlaces;
		
		String result = idText;
		// substring(1) drops the leading space of the first attribute. id PIN with timeout 30 and
		// maxLength 4 gives "PIN(Timeout 30s MaxLength 4)". With no positive attributes the result
		// is just "PIN".
		if (!attributes.equals("")) result += "("+attributes.substring(1)+")";
		return result;
	}

	public List<String> getChoices() {
		return choices;
	}

	public void setChoices(List<String> choices) {
		this.choices = choices;
	}

	public boolean isPIIData() {
		return isPIIData;
	}

	public void setPIIData(boolean isPIIData) {
		this.isPIIData = isPIIData;
	}
}
