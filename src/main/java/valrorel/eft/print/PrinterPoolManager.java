package valrorel.eft.print;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.DeviceAccessHandler;
import valrorel.eft.opi.messages.OPIDeviceSession;

/**
 * Class responsible for mapping printer device requests to printer devices
 *
 */
public class PrinterPoolManager {

	// logging
	private EPSLogger log = EPSLogger.getEPSLogger(PrinterPoolManager.class);
	
	/**
	 * Default port for channel 1.
	 */
	public static final int DEFAULT_CHANNEL1_PORT = 10101;
	
	private static final String PRINTER_FILE = "printer.properties";
	private long printerFileTimestamp = 0; // set when file read
	
	// frequency (in seconds) by which we check if printer.properties has changed
	private static final int PRINTER_FILE_CHECK_FREQUENCY = 60;
	private int printerFileCheckFrequency = PRINTER_FILE_CHECK_FREQUENCY;

	//
	// one entry for each printer in printer pool
	//
	private List<Printer> printerList = new ArrayList<Printer>();
	
	//
	// element of printerList
	//
	private class Printer {
		int index;
		
		//
		// description used when referenced externally
		//
		String description;
		
		//
		// if null, printer is available
		//
		String errorState;

		// 0 = not significant, +ve = reserved by workstation number
		int reservation;

		// specialised implementation class
		PrinterDriver printerDriver;
		
		Printer(int index, String description) {
			this.index = index;
			this.description = description;
		}
		
		private String getAvailability() {
			return getAvailability(0);
		}

		private String getAvailability(int workstation) {
			String text = null;

			// A printer is checked for its real state only when unreserved or reserved by the
			// given workstation; the no-argument form passes 0, so a printer reserved by any POS
			// reports "In use by POS n".
			if (reservation == 0 || reservation == workstation) {
				if (errorState != null) {
					text = errorState;
				} else if (printerDriver == null) {
					text = "Offline";
				} else {
					try {
						log.setTag("P" + index);
						int state = printerDriver.getState();
						log.revertTag();
						
						switch(state) {
						case(PrinterDriver.ONLINE):
							// ok
							break;
						case(PrinterDriver.PAPER_OUT):
							text = "Paper Out";
							break;
						case(PrinterDriver.PAPER_LOW):
							text = "Paper Low";
							break;
						case(PrinterDriver.COVER_OPEN):
							text = "Cover Open";
							break;
						default:
							text = "Error";
							break;
						}
					} catch(Exception e) {
						log.revertTag();
						log.error("failed to get printer state", e);
						text = "Error";
					}
				}
			} else if (reservation != workstation) {
				text = "In use by POS " + reservation;
			}
			
			return text;
		}
	}
	
	//
	// returns existing Printer object for specified name or null if not found
	//
	private Printer printerLookup(String description) {
		for(int i = 0; i < printerList.size(); i++) {
			Printer printer = printerList.get(i);
			// Exact, case-sensitive match; with duplicate descriptions the first printer wins.
			if(printer.description.equals(description)) {
				return printer;
			}
		}
		return null;
	}
	

	//
	// Specifies a sub-set of the printers that can be used by a particular POS.
	//
	private class PosSubPool {
		//
		// printers that form the POS sub-pool
		//
		List<Printer> printerList = new ArrayList<Printer>();
		
		//
		// default printer selected - or null if no default
		//
		Printer defaultSelection = null;
		
		public String toString() {
			// An empty pool gives an empty string.
			String text = printerList.isEmpty() ? "" : printerList.get(0).description;
			for(int i = 1; i < printerList.size(); i++) {
				text += ", " + printerList.get(i).description;
			}
			return text;
		}
	}
			
	//
	// entry for each workstation number, if not present, uses all printers
	//
	private Map<Integer,PosSubPool> subPoolList = new Hashtable<Integer,PosSubPool>();
		
	private static String spaces(int length) {
		// Length must not be negative, or array creation throws.
		byte[] buff = new byte[length];
		for(int i = 0; i < length; i++) {
			buff[i] = ' ';
		}
		return new String(buff);
	}
	
	/**
	 * Constructor for PrinterPoolManager.
	 * 
	 * @param configProperties contains configuration properties for this application
	 */	
	public PrinterPoolManager(EPSProperties configProperties) {
		//
		// add printers to printerList
		//

		initialisePrinters();

		//
		// kick off thread to monitor printer.properties file and reload as required
		//
		new PrinterListManager();
	}
	
	/**
	 * Called to close all printer devices
	 */
	public void shutdown() {
		log.info("PrinterPoolManager - shutting down");

		for(int i = 0; i < printerList.size(); i++) {
			try {
				Printer printer = printerList.get(i);
				if(printer.printerDriver != null) {
					log.info("closing printer <" + printer.description + ">");
					printer.printerDriver.close();
				}
			} catch(Exception e) { }
		}
		
		log.info("PrinterPoolManager - shutdown done");
	}
	
	//
	// load printer definitions from printer.properties
	//
	private void initialisePrinters() {
		log.info("initialising printers from " + PRINTER_FILE);
		EPSFileProperties printerProperties = new EPSFileProperties(PRINTER_FILE);

		// load all printers
		for(int i = 1; i <= 99; i++) {
			String printerSetup = printerProperties.getProperty("Printer" + i, null);
			if(printerSetup == null) {
				printerSetup = printerProperties.getProperty("Printer0" + i, null);	
			}

			if(printerSetup != null) {
				log.info("processing printer #" + i + " <" + printerSetup + ">");

				// Format is description,id[,type[,logo]]; two fields default to ESC/POS, and the
				// type is matched case-insensitively as a substring.
				String[] args = printerSetup.split(",");
				
				if(args.length < 2) {
					log.error("invalid printer config <" + printerSetup + ">");
				} else {
					String description = args[0].trim();

					// either comport no or raw printer name
					String id = args[1].trim();

					Printer printer = new Printer(i, description);
					
					if(args.length == 2) {
						// default to ESC/POS if only 2 params
						log.info("loading EscPos printer on " + id);
						log.setTag("P" + i);
						printer.printerDriver = new EscPosPrinterDriver(description, id);
						log.revertTag();
					} else {
						//
						// logo number is optional and defaults to 0 if missing
						//
						int logoNumber = 0;
						if(args.length >= 4) {
							try {
								// An invalid logo number is logged and 0 is used.
								logoNumber = Integer.parseInt(args[3].trim());
							} catch(NumberFormatException e) {
								log.error("invalid logo number <" + args[3] + ">");
							}
						}

						if(args[2].toLowerCase().indexOf("escpos") >= 0) {
							log.info("loading EscPos printer on " + id);
							log.setTag("P" + i);
							printer.printerDriver = new EscPosPrinterDriver(description, id, logoNumber);
							log.revertTag();
						} else if(args[2].toLowerCase().indexOf("star") >= 0) {
							log.info("loading Star printer on " + id);
							log.setTag("P" + i);
							printer.printerDriver = new StarPrinterDriver(description, id, logoNumber);
							log.revertTag();
						} else {
							log.error("unrecognised printer type");
						}
					}

					// Printers without a driver are not listed, so sub-pools cannot name them.
					if(printer.printerDriver != null) {
						printerList.add(printer);
					}
				}
			}
		}
		
		// process POS sub pools
		for(int i = 1; i <= 99; i++) {
			String subPoolArg = printerProperties.getProperty("POS" + i + "Pool", null);
			if(subPoolArg == null) {
				subPoolArg = printerProperties.getProperty("POS0" + i + "Pool", null);
			}

			if(subPoolArg != null) {
				PosSubPool subPool = new PosSubPool();
				log.info("processing POS #" + i + " sub-pool <" + subPoolArg + ">");
				String[] subPoolArgs = subPoolArg.split(",");
				for(int j = 0; j < subPoolArgs.length; j++) {
					boolean autoSelect = false;
					String arg = subPoolArgs[j].trim();
					//
					// if name has leading *, treat as default selection
					//
					if(arg.startsWith("*")) {
						autoSelect = true;
						arg = arg.substring(1).trim();
					}
					
					// lookup printer based on name
					Printer printer = printerLookup(arg);
					if(printer != null) {
						subPool.printerList.add(printer);
						if(autoSelect) {
							// If several names carry a leading *, the last one becomes the
							// default.
							subPool.defaultSelection = printer;
							log.info("printer <" + arg + "> will be used by default");
						}
					} else {
						log.error("invalid printer name <" + subPoolArgs[j]);
					}
				}
				
				// A pool is stored even if none of its names matched, leaving it empty.
				subPoolList.put(new Integer(i), subPool);
			}
		}
		
		// Recorded after loading; the monitor thread reloads when the file time differs from this.
		printerFileTimestamp = new File(EFTLink.PRIMARY_ROOT,PRINTER_FILE).lastModified();
	}
	
	/**
	 * Process print request.
	 * 
	 * @param messageSession the OPI messageSession
	 * @param posNumber the POS this involves
	 */
	public void processPrintRequest(OPIDeviceSession messageSession, int posNumber) {
		DeviceRequest deviceRequest = messageSession.getDeviceRequest();
		PosSubPool subPool = subPoolList.get(new Integer(posNumber));
		
		// Actions: 32 reserves a printer, 33 releases this POS's reservations, 30 prints; any
		// other action sends a response without setting one here.
		if(deviceRequest.getAction() == DeviceRequest.PRINTER_SELECT) {
			for(int i = 0; i < printerList.size(); i++) {
				// Clear this POS's own reservations first; otherwise getAvailability() would
				// report its previously reserved printer as "In use" and it could not be chosen
				// again.
				if((printerList.get(i)).reservation == posNumber) {
					(printerList.get(i)).reservation = 0;
				}
			}
			
			Printer selectedPrinter = null;
			
			if(subPool != null && subPool.defaultSelection != null && subPool.defaultSelection.getAvailability() == null) {
				// just go with the default
				selectedPrinter = subPool.defaultSelection;
				log.info("POS " + posNumber + " - adopting default selection <" + selectedPrinter.description + ">");
			} else {
				selectedPrinter = selectPrinter(messageSession, subPool);
			}
		
			if(selectedPrinter != null) {
				selectedPrinter.reservation = posNumber;
				log.info("printer <" + selectedPrinter.description + "> selected by workstation " + posNumber);
			}
			
			messageSession.setDeviceResponse(new DeviceResponse(selectedPrinter != null));
		} else if(deviceRequest.getAction() == DeviceRequest.PRINTER_RELEASE) {
			for(int i = 0; i < printerList.size(); i++) {
				if((printerList.get(i)).reservation == posNumber) {
					(printerList.get(i)).reservation = 0;
					log.info("printer <" + (printerList.get(i)).description + "> released");
				}
			}

			// this always succeeds
			messageSession.setDeviceResponse(new DeviceResponse(true));
		} else if(deviceRequest.getAction() == DeviceRequest.PRINT) {
			boolean dynamicSelection = false;
			Printer selectedPrinter = null;
			
			// try to use printer reserved against this POS
			for(int i = 0; i < printerList.size(); i++) {
				// Skip POS 0, since reservation 0 means unreserved and every free printer would
				// match.
				if(posNumber != 0 && (printerList.get(i)).reservation == posNumber) {
					selectedPrinter = printerList.get(i);
					break;
				}
			}
			
			// Fallback order: a printer reserved by this POS, then the pool default, then the sole
			// printer of a one-printer pool, then any free printer (background) or an operator
			// choice.
			if(selectedPrinter == null && subPool != null && 
					subPool.defaultSelection != null && subPool.defaultSelection.getAvailability() == null) {
				selectedPrinter = subPool.defaultSelection;
				dynamicSelection = true;
				log.info("POS " + posNumber + " - adopting default selection <" + selectedPrinter.description + ">");
			}
			
			if(selectedPrinter == null && subPool != null && subPool.printerList.size() == 1 &&
					(subPool.printerList.get(0)).getAvailability() == null) {
				selectedPrinter = subPool.printerList.get(0);
				dynamicSelection = true;
				log.info("POS " + posNumber + " has 1-1 link with " + selectedPrinter.description);
			}

			if(selectedPrinter == null) {
				if(messageSession.isBackground()) {
					// just return first available printer
					log.info("picking first available printer from <" + subPool + ">");
					// Background requests search every printer, not just the POS sub-pool.
					List activePrinterList = printerList;
						
					for(int i = 0; i < activePrinterList.size(); i++) {
						Printer printer = (Printer)activePrinterList.get(i);
						if(printer.getAvailability() == null) {
							selectedPrinter = printer;
							dynamicSelection = true;
							break;
						}
					}
					
					if(selectedPrinter == null) {
						log.info("no printer available");
					}
				} else {
					// we don't have a reservation for this workstation (SELECT was not called)
					// or we have a reservation and it is not available
					//
					// in this case we do an interactive allocation/reservation which is released
					// after the print
					//
					log.info("no printer reserved - invoking dynamic allocation");
					selectedPrinter = selectPrinter(messageSession, subPool);
					dynamicSelection = true;
				}
			}
			
			if(selectedPrinter != null) {
				selectedPrinter.reservation = posNumber;
				log.info("printer <" + selectedPrinter.description + "> selected");
	
				boolean printedOK = false;
				// Repeats until the print succeeds; background requests give up after one failure
				// and interactive ones stop when the operator declines or the prompt fails.
				while(!printedOK) {
					log.info("printing to <" + selectedPrinter.description + ">");
					log.setTag("P" + selectedPrinter.index);
					printedOK = selectedPrinter.printerDriver.print(formatText(selectedPrinter.printerDriver, deviceRequest.getAttributedText()));
					log.revertTag();
					
					if(!printedOK) {
						DeviceAccessHandler deviceAccessHandler = new DeviceAccessHandler(null,-1,null);
						deviceAccessHandler.setHostSession(messageSession.getParentConnectionSession());
						deviceAccessHandler.startSession(messageSession.getRequestID(), messageSession.getWorkstationID(), 
								messageSession.getEncoding(), messageSession.getIfsfCompliance(), null);
						
						if(messageSession.isBackground()) {
							//
							// background requests cannot prompt the operator for a retry
							//
							log.info("background request - no interactive retries possible");
							deviceAccessHandler.endSession();
							break;
						} else {
							// this is interactive so we need to recover from failure and decide on a retry
							DeviceRequest printFailed = new DeviceRequest(DeviceRequest.DISPLAY_YES_NO);
							// Pass posNumber because the printer was reserved for this POS above;
							// the no-argument form would report "In use by POS n" instead of the
							// real fault.
							String statusCheck = selectedPrinter.getAvailability(posNumber);
							if(statusCheck != null) {
								printFailed.setText("Print failed - " + statusCheck + " - Retry?");
							} else {
								printFailed.setText("Print failed - Retry?");
							}
							DeviceResponse printFailedResponse = deviceAccessHandler.deviceAccess(printFailed);
							deviceAccessHandler.endSession();
							if(!printFailedResponse.isSuccessful() || !printFailedResponse.getOperatorInputBoolean()) {
								log.info("abandoning print");
								break;
							}
						}
					}
				}
				
				messageSession.setDeviceResponse(new DeviceResponse(printedOK));
				
				// Reservations made only for this print are dropped; one made by an explicit
				// select is kept until released.
				if(dynamicSelection) {
					log.info("dynamic allocation - releasing reservation");
					selectedPrinter.reservation = 0;
				}
			} else {
				log.error("no printer selected");
				messageSession.setDeviceResponse(new DeviceResponse(false));
			}
		}
		
		messageSession.sendResponse();
	}
	
	/**
	 * Format the specified attributed text into a formatted print lineText suitable for use
	 * in a print request. The formatting is based on the supported attributes defined in the
	 * OPI specification and implemented using the capabilities of the specified printer.
	 * Attribute types that are not supported are ignored.
	 * 
	 * @param printer the printer specification
	 * @param attributedText the print lineText
	 * @return the formatted print lineText
	 */
	public String formatText(PrinterDriver printer, AttributedText[] attributedText) {
		List printLineList = new ArrayList();
		
		for(int i = 0; i < attributedText.length; i++) {
			String text = attributedText[i].getText();
			String[] attributes = attributedText[i].getAttributes();
			
			if(attributes == null || attributes.length == 0) {
				printLineList.add(attributedText[i].getText());
				continue;
			}
				
			for(int j = 0; j < attributes.length; j++) {
				// A barcode line keeps only its barcode attribute; all others on that line are
				// dropped.
				if(attributes[j].startsWith("Barcode") && attributes.length > 1) {
					log.warn("barcode must be only attribute - ignoring others on line #" + (j + 1));
					// The break ends the scan since the array has been replaced.
					attributes = new String[] {attributes[j]}; 
					break;
				}
			}
			
			boolean doubleHeight = false; 
			boolean doubleWidth = false; 
			boolean bold = false;
			boolean centred = false;
			boolean rightAligned = false;
			boolean split = false;
			String barcode = null;
			
			// scan the attributes of this line
			for(int j = 0; j < attributes.length; j++) {
				if(attributes[j].startsWith("Barcode")) {
					barcode = attributes[j];
				} else if("DoubleHeight".equals(attributes[j])) {
					doubleHeight = true;
				} else if("DoubleWidth".equals(attributes[j])) {
					doubleWidth = true;
				} else if("Bold".equals(attributes[j])) {
					bold = true;
				} else if("Centre".equals(attributes[j])) {
					centred = true;
				} else if("Right".equals(attributes[j])) {
					rightAligned = true;
				} else if("Split".equals(attributes[j])) {
					split = true;
				} else if(!"".equals(attributes[j])) {
					// unknown attribute
					log.warn("attribute <" + attributes[j] + "> not supported");
				}
			}
			
			if(barcode != null) {
				// barcode lineText should be on its own
				if(i < (attributedText.length - 1) && attributedText[i + 1].getText() != null
						&& attributedText[i + 1].getText().trim().equals(text.trim())) {
					// next lineText is just printable equivalent barcode number which we don't want to print
					log.info("skipping explicit barcode HRI text");
					i++;
				}
				text = printer.barcode(barcode, text);
				log.info("barcode print line <" + text + ">");
			} else {
				int printWidth = printer.getPrintWidth();
				if(doubleWidth) {
					// Double width halves the character count, e.g. 42 becomes 21, and alignment
					// below uses the halved width.
					printWidth /= 2;
				}
				
				if(centred) {
					text = text.trim();
					if(text.length() < printWidth) {
						// Example: width 42 and 10 characters give 16 leading spaces; text at or
						// over the width is left as is.
						text = spaces((printWidth - text.length()) / 2) + text;
					}
				} else if(rightAligned) {
					text = text.trim();
					if(text.length() < printWidth) {
						// Example: width 42 and 10 characters give 32 leading spaces.
						text = spaces(printWidth - text.length()) + text;
					}
				} else if(split) {
					text = text.trim();
					int splitPos = text.indexOf("^");
					
					if(splitPos < 0) {
						//
						// fall back to a space as the split char
						//
						splitPos = text.indexOf((int)' ');
					}
					
					if(splitPos >= 0) {
						String left = text.substring(0, splitPos);
						String right = text.substring(splitPos + 1);
						//
						// text needs to be long enough to completely fill line so
						// calculate required space (the split char itself is dropped)
						//
						int gap = Math.max(0, printWidth - (text.length() - 1));
						text = left + spaces(gap) + right;
					} else {
						log.error("invalid/missing split char");
					}
				} 
	
				// Sizing is applied to the already aligned text, and bold wraps the sized result.
				if(doubleWidth && doubleHeight) {
					text = printer.doubleBoth(text);
				} else if(doubleHeight) {
					text = printer.doubleHeight(text);
				} else if(doubleWidth) {
					text = printer.doubleWidth(text);
				}
	
				if(bold) {
					text = printer.bold(text);
				}
			}
	
			printLineList.add(text);
		}
		
		//
		// clear leading empty lines
		//
		while(printLineList.size() > 0 && ((String)printLineList.get(0)).trim().equals("")) {
			printLineList.remove(0);
		}
		
		//
		// clear trailing empty lines
		//
		for(int i = printLineList.size() - 1; i >= 0 && ((String)printLineList.get(i)).trim().equals(""); i--) {
			printLineList.remove(i);
		}

		// At least one non-blank line must remain; if all lines were blank the list is empty and
		// get(0) throws.
		String printString = (String)printLineList.get(0);
		for(int i = 1; i < printLineList.size(); i++) {
			printString += "\n" + (String)printLineList.get(i);
		}
		
		return printString;
	}
	
	//
	// modal printer selection routine
	// user choices restricted to printer sub-pool if specified
	//
	private Printer selectPrinter(OPIDeviceSession messageSession, PosSubPool subPool) {
		DeviceAccessHandler deviceAccessHandler = new DeviceAccessHandler(null,-1,null);
		deviceAccessHandler.setHostSession(messageSession.getParentConnectionSession());
		deviceAccessHandler.startSession(messageSession.getRequestID(), messageSession.getWorkstationID(), 
				messageSession.getEncoding(), messageSession.getIfsfCompliance(), null);

		Printer selectedPrinter = null;
		
		while(selectedPrinter == null) {
			List activePrinterList = null;
			
			if(subPool != null) {
				log.info("selecting printer from <" + subPool + ">");
				activePrinterList = subPool.printerList;
			} else {
				log.info("selecting from all printers");
				activePrinterList = printerList;
			}
			
			// build options
			String[] labels = new String[activePrinterList.size() + 2];
			boolean anyPrinterAvailable = false;
			for(int i = 0; i < (labels.length - 2); i++) {
				Printer printer = (Printer)activePrinterList.get(i);
				labels[i] = printer.description;
				String unavailable = printer.getAvailability();
				if(unavailable != null) {
					labels[i] += " - " + unavailable;
				} else {
					anyPrinterAvailable = true;
				}
			}
			labels[labels.length - 2] = "Refresh list";
			labels[labels.length - 1] = "Cancel";

			String prompt;
			if(anyPrinterAvailable) {
				prompt = "Select printer";
			} else {
				prompt = "No printer currently available";
			}
			
			DeviceRequest printerSelection = new DeviceRequest(DeviceRequest.DISPLAY_MENU);
			printerSelection.setText(prompt);
			printerSelection.setLabels(labels);
			DeviceResponse printerSelectionResponse = deviceAccessHandler.deviceAccess(printerSelection);
			if(printerSelectionResponse.isSuccessful()) {
				int selection = printerSelectionResponse.getOperatorInputInt();
				// Operator input is 1-based: with 3 printers there are 5 labels, so 1 to 3 pick a
				// printer, 4 is "Refresh list" and 5 is "Cancel".
				if(selection == labels.length) {
					// cancel - exit loop
					break;
				}
				
				if(selection == (labels.length - 1)) {
					// refresh
					continue;
				}
				
				// Subtract 1 to turn the 1-based choice into a list index; a printer that has
				// become unavailable since the list was drawn is refused and the list is shown
				// again.
				selectedPrinter = (Printer)activePrinterList.get(selection - 1);
				String availabilityCheck = selectedPrinter.getAvailability();
				if(availabilityCheck != null) {
					DeviceRequest notAvailable = new DeviceRequest(DeviceRequest.DISPLAY_ACKNOWLEDGE);
					notAvailable.setText("PrinterDriver not available - " + availabilityCheck);
					deviceAccessHandler.deviceAccess(notAvailable);
					selectedPrinter = null;
				}
			} else {
				// prompt failed - exit loop
				break;
			}
		}
		
		deviceAccessHandler.endSession();
		
		return selectedPrinter;
	}
	
	//
	// Thread responsible for monitoring printer.properties and re-initialising printers as required
	//
   private class PrinterListManager implements Runnable {
		private Thread thread = new Thread(this);

		private PrinterListManager() {
			thread.start();
		}
		
		private boolean checkIdle() {
			boolean idle = true;
			
			for(int i = 0; i < printerList.size() && idle; i++) {
				// Reservation 0 means free; any positive workstation number blocks reloading.
				idle = (printerList.get(i)).reservation <= 0;
				if(!idle) {
					log.info("printer #" + i + " <" + printerList.get(i).description + "> in use");
				}
			}
			
			return idle;
		}
		
		public void run() {
			log.info("PrinterPool PrinterListManager running");
			// The loop sits inside the try, so any exception ends monitoring for good.
			try {
				while(true) {
					Thread.sleep(1000 * printerFileCheckFrequency);
					long lastModified = new File(EFTLink.PRIMARY_ROOT,PRINTER_FILE).lastModified();
					if(lastModified != printerFileTimestamp) {
						log.info("printer file updated - printers need to be re-initialised");
						// Waits up to frequency / 10 rounds (6 with the default 60) of 10 seconds
						// for all reservations to clear; if still busy, the unchanged timestamp
						// makes the next outer pass try again.
						for(int i = 0; i < (printerFileCheckFrequency / 10) ; i++) {
							if(checkIdle()) {
								log.info("all printers idle - reinitialising");
								for(int j = 0; j < printerList.size(); j++) {
									Printer printer = printerList.get(j);
									if(printer.printerDriver != null) {
										try {
											printer.printerDriver.close();
											// The driver is cleared only if close succeeds.
											printer.printerDriver = null;
										} catch(Exception e) {
											log.error("failed to fully close printer #" + j + " <" + printer.description + ">\n", e);
										}
									}
								}

								// The pools are cleared and rebuilt together because sub-pools
								// hold references to Printer objects from the old list.
								printerList.clear();
								subPoolList.clear();
								initialisePrinters();
								//
								// re-read file before next check
								//
								break;
							} else {
								Thread.sleep(10 * 1000);
							}
						}
					}
				}
			} catch(Exception e) {
				log.error("PrinterListManager failed\n", e);
			} finally {
				log.info("PrinterListManager stopped");
			}
		}
	}
}
