/*
 * Wraps host display, print, operator input, card and cheque reading into DeviceRequest objects
 * and turns the DeviceResponse back into simple results. Each main method sets an action code plus
 * any text, labels, length limits and timeout, hands the request to deviceAccess, and reads
 * success flags or operator input from the response. The shorter overloads only fill in defaults,
 * mostly a timeout of 0, and delegate to the fullest form. Nothing is shared between calls apart
 * from the logger.
 */
package valrorel.eft.interfaces;

import java.util.Locale;

import valrorel.eft.common.log.EPSLogger;

public abstract class AbstractEPSHost implements EPSHost {
    /**
     * Only getPrinterStatus writes to this logger, for status strings it cannot map.
     */
    EPSLogger log = EPSLogger.getEPSLogger(AbstractEPSHost.class);

    /**
     * The prompt flag only chooses between the acknowledge and plain display actions; the text
     * goes out as a one-line array and only the response's success flag is returned.
     */
    public boolean display(String displayText, boolean prompt, int timeout) {
	DeviceRequest request = new DeviceRequest();
	if (prompt) {
	    // display requiring acknowledgement
	    request.setAction(DeviceRequest.DISPLAY_ACKNOWLEDGE);
	} else {
	    // plain display
	    request.setAction(DeviceRequest.DISPLAY);
	}
	request.setText(new String[] { displayText });
	request.setTimeout(timeout);
	return deviceAccess(request).isSuccessful();
    }

    public boolean display(String displayText, boolean prompt) {
	return display(displayText, prompt, 0);
    }

    public boolean display(String displayText) {
	return display(displayText, false, 0);
    }

    public boolean print(String[] printText) {
	DeviceRequest request = new DeviceRequest();
	request.setAction(DeviceRequest.PRINT);
	request.setText(printText);
	return deviceAccess(request).isSuccessful();
    }

    // 0 = offline/unknown, 1 = online, 2 = paper out
    public int getPrinterStatus() {
	// Starts as offline, so a response without properties or with an unmatched status still yields
	// PRINTER_OFFLINE.
	int result = EPSHost.PRINTER_OFFLINE;
	DeviceRequest request = new DeviceRequest();
	request.setAction(DeviceRequest.PRINTER_STATUS);
	DeviceResponse deviceResult = deviceAccess(request);
	// Without device properties nothing is logged and the offline default is returned.
	if (deviceResult.getDeviceProperties() != null) {
	    String status = deviceResult.getDeviceProperties().getProperty("Status");
	    if (status != null) {
		// Lowercasing with a fixed English locale keeps the prefix match independent of the JVM
		// default locale; for example "PaperOut" becomes "paperout" and maps to PRINTER_PAPER_OUT,
		// while "Online-ready" matches the online branch.
		if (status.toLowerCase(Locale.ENGLISH).startsWith("online") || status.toLowerCase(Locale.ENGLISH).startsWith("available")) {
		    result = EPSHost.PRINTER_ONLINE;
		} else if (status.toLowerCase(Locale.ENGLISH).startsWith("offline") || status.toLowerCase(Locale.ENGLISH).startsWith("unavailable")) {
		    result = EPSHost.PRINTER_OFFLINE;
		} else if (status.toLowerCase(Locale.ENGLISH).startsWith("paperout")) {
		    result = EPSHost.PRINTER_PAPER_OUT;
		} else {
		    log.error("unrecognised printer status <" + status + ">");
		}
	    } else {
		log.error("unknown printer status");
	    }
	}
	return result;
    }

    public boolean print(String printText) {
	return print(new String[] { printText });
    }

    // 0 = failed, 1 = confirmed, 2 = declined
    public int getOperatorConfirmation(String prompt, String[] options, int timeout) {
        // Stays 0 when the device call fails; on success a true operator answer gives 1 and false
        // gives 2.
        int result = 0;
	DeviceRequest request = new DeviceRequest();
	request.setAction(DeviceRequest.DISPLAY_YES_NO);
	request.setText(new String[] { prompt });
	// Options become the button labels and are null when coming from the prompt-only overload.
	request.setLabels(options);
	request.setTimeout(timeout);
	DeviceResponse deviceResponse = deviceAccess(request);
	if (deviceResponse.isSuccessful()) {
	    result = (deviceResponse.getOperatorInputBoolean() ? 1 : 2);
	}
	return result;
    }

    public int getOperatorConfirmation(String prompt, String[] options) {
	return getOperatorConfirmation(prompt, options, 0);
    }

    public int getOperatorConfirmation(String prompt) {
	String[] options = null;
	return getOperatorConfirmation(prompt, options, 0);
    }

    /**
     * Returns the entered text on success, an empty string when the operator cancelled, and null
     * for any other failure, so callers can tell a cancel from an error.
     */
    public String getOperatorInput(String prompt, int inputMode, int minlength, int maxlength, int timeout) {
	String result = null;
	DeviceRequest request = new DeviceRequest();
	// Any mode other than INPUT_ALPHA is sent as numeric input.
	if (inputMode == EPSHost.INPUT_ALPHA) {
	    // string input
	    request.setAction(DeviceRequest.DISPLAY_ALPHA);
	} else {
	    // value input
	    request.setAction(DeviceRequest.DISPLAY_NUMERIC);
	}
	request.setText(new String[] { prompt });
	request.setMinLength(minlength);
	request.setMaxLength(maxlength);
	request.setTimeout(timeout);
	DeviceResponse deviceResponse = deviceAccess(request);
	if (deviceResponse.isSuccessful()) {
	    result = deviceResponse.getOperatorInput();
	} else {
            if (deviceResponse.isCancelled()) {
                result = "";
            }
        }
	return result;
    }

    public String getOperatorInput(String prompt, int inputMode, int minlength, int maxlength) {
	return getOperatorInput(prompt, inputMode, minlength, maxlength, 0);
    }

    public String getOperatorInput(String prompt, int inputMode) {
	int minlength = 0;
	// Defaults allow any length from 0 to 999 characters with a timeout of 0.
	int maxlength = 999;
	int timeout = 0;
	return getOperatorInput(prompt, inputMode, minlength, maxlength, timeout);
    }

    public String getOperatorInput(String prompt) {
	int inputMode = EPSHost.INPUT_ALPHA;
	int minlength = 0;
	int maxlength = 999;
	int timeout = 0;
	return getOperatorInput(prompt, inputMode, minlength, maxlength, timeout);
    }

    public int getOperatorSelection(String prompt, String[] options, int timeout) {
	// A failed device call leaves 0 as the result.
	int result = 0;
	DeviceRequest request = new DeviceRequest();
	request.setAction(DeviceRequest.DISPLAY_MENU);
	request.setText(new String[] { prompt });
	request.setLabels(options);
	request.setTimeout(timeout);
	DeviceResponse deviceResponse = deviceAccess(request);
	if (deviceResponse.isSuccessful()) {
	    // The decimal input is cut to its integer part by intValue.
	    result = deviceResponse.getOperatorInputDecimal().intValue();
	}
	return result;
    }

    public int getOperatorSelection(String prompt, String[] options) {
	return getOperatorSelection(prompt, options, 0);
    }
    
    /**
     * The card is copied into the result only when the read succeeded; otherwise an unsuccessful
     * EPSResult with no card is returned.
     */
    public EPSResult getCardSwipe(int timeout) {
	EPSResult result = new EPSResult(false);
	DeviceRequest request = new DeviceRequest();
	request.setAction(DeviceRequest.READ_CARD);
	request.setTimeout(timeout);
	DeviceResponse deviceResponse = deviceAccess(request);
	if (deviceResponse.isSuccessful()) {
	    result.setSuccessful(true);
	    result.setCard(deviceResponse.getCard());
	}
	return result;
    }

    public EPSResult getCardSwipe() {
	return getCardSwipe(0);
    }

    /**
     * Unlike getCardSwipe, hands back the full device response so callers can inspect every field
     * of a failed read.
     */
    public DeviceResponse readCard(int timeout) {
	DeviceRequest request = new DeviceRequest();
	request.setAction(DeviceRequest.READ_CARD);
	request.setTimeout(timeout);
	return deviceAccess(request);
    }

    public DeviceResponse readCard() {
	return readCard(0);
    }

    /**
     * Same pattern as readCard but with the cheque-reading action.
     */
    public DeviceResponse readCheque(int timeout) {
	DeviceRequest request = new DeviceRequest();
	request.setAction(DeviceRequest.READ_CHEQUE);
	request.setTimeout(timeout);
	return deviceAccess(request);
    }

    public DeviceResponse readCheque() {
	return readCheque(0);
    }

}
