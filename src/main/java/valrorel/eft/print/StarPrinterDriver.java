package valrorel.eft.print;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

import valrorel.eft.common.log.EPSLogger;

public class StarPrinterDriver implements PrinterDriver {
	
	private final static int PRINT_WIDTH = 42;
	
	@Override
	public int getPrintWidth() {
		return PRINT_WIDTH;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	// useful ASCII char constants
	private final static char SOH =  0x01;
	private final static char ACK =  0x06;
	private final static char SO  =  0x0E;
	private final static char DC4 =  0x14;
	private final static char ESC =  0x1B;
	private final static char FS  =  0x1C;
	private final static char GS  =  0x1D;
	private final static char RS  =  0x1E;
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	// printer attribute constants
	private final static String BOLD_ON    = new String(new byte[] { ESC, 'E' });
	private final static String BOLD_OFF   = new String(new byte[] { ESC, 'F' });
	private final static String WIDE_ON    = new String(new byte[] { SO });
	private final static String WIDE_OFF   = new String(new byte[] { DC4 });
	private final static String HIGH_ON    = new String(new byte[] { ESC, SO });
	private final static String HIGH_OFF   = new String(new byte[] { ESC, DC4 });
	
	private EPSLogger log = EPSLogger.getEPSLogger(StarPrinterDriver.class);
	
	private String description;
	
	/**
	 * IP address of the printer
	 */
	private String ip;
	
	/**
	 * default printer port
	 */
	private final static int DEFAULT_PORT = 9100;
	
	/**
	 * printer port
	 * <br>See {@link #DEFAULT_PORT DEFAULT}
	 */
	private int port             = DEFAULT_PORT;
	
	/**
	 * logo to print at the top of the receipt (0 for none)
	 */
	private int logoNumber;
	
	/**
	 * default printer connect frequency (if the connection drops it will be reconnected within this number of seconds)
	 */
	private final static int CONNECTION_FREQUENCY   = 10;
	
	/**
	 * printer connect frequency (if the connection drops it will be reconnected within this number of seconds)
	 */
	private int connectionFrequency = CONNECTION_FREQUENCY;
	
	/**
	 * default printer connect timeout in seconds
	 */
	private final static int CONNECTION_TIMEOUT   = 5;

	/**
	 * printer connect timeout in seconds
	 */
	private int connectionTimeout = CONNECTION_TIMEOUT;
		
	/**
	 * default status check timeout in seconds - i.e. how long to wait for the status monitor to return status information in response to a synchronous status check.
	 */
	private final static int STATUS_CHECK_TIMEOUT   = 3;

	/**
	 * status check timeout in seconds - i.e. how long to wait for the status monitor to return status information in response to a synchronous status check.
	 */
	private int statusCheckTimeout = STATUS_CHECK_TIMEOUT;
	
	/**
	 * default printer socket keepalive timeout (if we don't send data for X seconds, we need to send a ping to make sure the socket is still open)
	 */
	private final static int KEEPALIVE_TIMEOUT      = 4 * 60;
	
	/**
	 * printer socket keepalive timeout (if we don't send data for X seconds, we need to send a ping to make sure the socket is still open)
	 */
	private int keepaliveTimeout = KEEPALIVE_TIMEOUT;
	
	/**
	 * last time we talked to the printer - used to detect sockets which have been silently dropped by the printer without our noticing
	 */
	private long lastCommunicationTimestamp;
	
	
	/**
	 * the last status received from the printer - each of the values returned by {@link #getState() getState()} can be used to represent a different error state
	 * returning an error here means that the printer is currently unable to print
	 */
	private int errorState = OFFLINE; // offline
	
	
	/**
	 * printer TCP/IP socket - null when not connected
	 */
	private Socket printerSocket = null;
	
	/**
	 * utility method to guard against Socket.close() throwing unneccessary exceptions
	 * 
	 * @param closeable
	 * @param ref the name of the resource, to diagnose missbehaving resources, and track which resources are and aren't being closed
	 */
	private void closeResource(Socket closeable, String ref) {
		// Null or already closed sockets are skipped. Close errors are logged rather than thrown,
		// so the caller's own error handling carries on.
		if (closeable != null && !closeable.isClosed()) {
			try {
				closeable.close();
			}
			catch (IOException e) {
				log.info("error closing <" + ref + "> - " + e);
			}
		}
	}
	

	
	private ConnectionManager connectionManager;
	private StatusMonitor     statusMonitor;
	
	/**
	 * printer command to enable centred text
	 */
	private String centreOn  = new String(new byte[] { ESC, GS, 0x61, 0x01 });

	/**
	 * printer command to disable centred text
	 */
	private String centreOff = new String(new byte[] { ESC, GS, 0x61, 0x00 });

	
	
	
	/**
	 * constructor
	 * 
	 * @param description only used to identify the printer in the log file
	 * @param ip the IP and optional port of the printer - in the absence of a port the default will be used
	 */
	public StarPrinterDriver(String description, String ip) {
		this(description, ip, 0);
	}
		
	/**
	 * constructor
	 * 
	 * @param description only used to identify the printer in the log file
	 * @param ipAndPort the IP and optional port of the printer - in the absence of a port the default will be used
	 * @param logoNumber 0 for no logo, otherwise a logo stored in the printer is printed at the top of each receipt
	 */
	public StarPrinterDriver(String description, String ipAndPort, int logoNumber) {
		this.description = description;
		// Splits at the first colon: "host:9101" gives ip "host" and port 9101. An unparsable port
		// leaves port at its field default, DEFAULT_PORT. ipAndPort must not be null.
		int colonPos = ipAndPort.indexOf(':');
		if (colonPos >= 0) {
			ip   = ipAndPort.substring(0, colonPos);
			try {
				port = Integer.parseInt(ipAndPort.substring(colonPos + 1));
			}
			catch (Exception e) {
				// something went wrong - use default
				log.error("invalid port number - sticking with default " + DEFAULT_PORT);
			}
		}
		else {
			// nothing forced - use default
			ip   = ipAndPort;
			port = DEFAULT_PORT;
		}
		this.logoNumber = logoNumber;
		// The printer stays offline until the background connection manager connects and a status
		// message arrives.
		this.errorState = OFFLINE; // offline

		// start thread to monitor connection status
		connectionManager = new ConnectionManager();
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	// printer interface
	
	@Override
	public void close() {
		// close ethernet socket
		dropConnection();
		// close() must be called at most once, since connectionManager is nulled here.
		connectionManager.terminate();
		connectionManager = null;
	}
	
	private void dropConnection() {
		try {
			// The monitor is terminated before the socket is closed. Its read then fails with
			// terminated already set, so it does not call dropConnection() again.
			statusMonitor.terminate();
			statusMonitor = null;
			printerSocket.close();
		}
		catch (Exception e) {
			// unusual - log
			log.info("PrinterDriver: " + e);
		}
		finally {
			// done with the resources - discard
			printerSocket  = null;
		
			// mark printer offline immediately, rather than waiting for the printer socket monitoring thread to notice that it's 
			// dropped (it might never notice since we might have dropped it immediately after opening it, before the status
			// monitor has even started)
			errorState = OFFLINE; // offline
		}
	}
	
	@Override
	public String bold(String text) {
		return BOLD_ON + text + BOLD_OFF;
	}

	@Override
	public String doubleWidth(String text) {
		return WIDE_ON + text + WIDE_OFF;
	}

	@Override
	public String doubleHeight(String text) {
		return HIGH_ON + text + HIGH_OFF;
	}

	@Override
	public String doubleBoth(String text) {
		// Attributes are closed in the reverse order they were opened, so they nest.
		return WIDE_ON + HIGH_ON + text + HIGH_OFF + WIDE_OFF;
	}

	@Override
	public String barcode(String barcodeAttribute, String text) {
		byte type;
		
		// trim the text (the length is used to choose the barcode type when none is given)
		text = text.trim();
		
		if ("Barcode128".equals(barcodeAttribute)) {
			type = 0x06;
		}
		else if ("BarcodeEAN13".equals(barcodeAttribute)) {
			type = 0x03;
		}
		else if ("BarcodeEAN8".equals(barcodeAttribute)) {
			type = 0x02;
		}
		else if ("BarcodeITF".equals(barcodeAttribute)) {
			type = 0x05;
		}
		else {
			// With no recognised attribute, the trimmed length picks the type. Length 8 gives the
			// same code as BarcodeEAN8, length 13 the same as BarcodeEAN13, and any other length
			// the same as BarcodeITF.
			switch (text.length()) {
			case 8:
				type = 0x02;
				break;
			
			case 13:
				type = 0x03;
				break;
			
			default : // including 12!
				type = 0x05;
				break;
			}
		}
		
		byte barcodeHRIPos  = 2;
		byte barcodeWidth   = 1;
		byte barcodeHeight  = 64;

		// The command is ESC 'b', then type, HRI position, width and height, then the data ended
		// by RS. All of it is wrapped in centring on and off.
		String barcodeLeadin  = new String(new byte[] { ESC, (char) 0x62, type, barcodeHRIPos, barcodeWidth, barcodeHeight });
		String barcodeLeadout = new String(new byte[] { RS });

		text = centreOn + barcodeLeadin + text + barcodeLeadout + centreOff;
		
		return text;
	}
	
	private String cut() {
		return
			// ESC a (n) feed (n) lines
			feed(7) +
			// ESC d 1 cut
			new String(new byte[] { ESC, 'd', 1 });
	}
	
	/**
	 * lines should stay between 0 and 127. The byte passes through a String, and only values in
	 * the ASCII range survive getBytes() in an ASCII-compatible default charset.
	 */
	private String feed(int lines) {
		// ESC a (n) feed (n) lines
		return new String(new byte[] { ESC, 'a', (byte) lines });
	}
	
	private String logo() {
		// Any non-zero logoNumber turns the logo on.
		if (logoNumber == 0) {
			// no logo for this location
			return "";
		}
		else {
			// print logo 1 from the printer's memory
			String logo = new String(new byte[] { ESC, FS, 'p', 
				1,
				0 });
			
			return centreOn + logo + centreOff;
		}
	}
	
	@Override
	public boolean print(String receipt) {
		try {
			// Logo, receipt and cut go out in a single write. With no connection printerSocket is
			// null, the write throws, and false is returned.
			writeData(printerSocket, (logo() + receipt + cut()).getBytes());
			return true;
		}
		catch (Exception e) {
			log.error("failed to print - " + e);
			return false;
		}
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	// state checking
	
	@Override
	public int getState() {
		// Codes: 0 online, 1 offline, 2 paper out, 4 cover open, 5 status check failed.
		int result = COMMS_FAULT;
		if (printerSocket != null) {
			try {
				// Stays -1 unless the status monitor interrupts the sleep. A stale interrupt flag
				// would end the sleep early, which is why the flag is cleared before the callback
				// is registered.
				int synchronousStatus = -1;

				// clear interrupt (if any)
				Thread.interrupted();
				// tell status thread who to respond to
				statusMonitor.setCallback(Thread.currentThread());
				// send request
				writeData(printerSocket, new byte[] { ESC, ACK, SOH });
				log.debug("thread " + Thread.currentThread().hashCode() % 10000 + " waiting for status response");
				try {
					// wait for status message to be received (otherwise interrupted)
					Thread.sleep(statusCheckTimeout * 1000);
				}
				catch (InterruptedException ie) {
					// interrupted - we expect the statusMessage to have been updated
					log.debug("thread " + Thread.currentThread().hashCode() % 10000 + " interrupted");
					synchronousStatus = errorState;
				}
				if (statusMonitor != null) {
					// we might have dropped the printer by now if we've interrupted setting everything up!
					statusMonitor.setCallback(null);
				}
				// clear any interrupt that arrived after the wait ended
				Thread.interrupted();
				// A full statusCheckTimeout sleep with no interrupt counts as a dead link. The
				// connection is dropped and 5 is returned so the manager reconnects.
				if (synchronousStatus == -1) {
					log.error("status check failed - dropping printer to trigger reconnection");
					// timed out or some other problem reading status buff
					dropConnection();
				}
				else {
					result = synchronousStatus;
				}
			}
			catch (Exception e) {
				log.error("failed to send status check", e);
				// timed out or some other problem sending status request - probably printer is offline - drop to trigger reconnection
				log.error("dropping printer to trigger reconnection");
				dropConnection();
			}
		}
		else {
			result = OFFLINE; // offline
		}
		return result;
	}
	
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	// status monitor (Star printers send out spontaneous status messages when the printer goes online or offline, or when a DLE request
	// is received)
	
	
	private class StatusMonitor implements Runnable {
		private Thread thread;
		private boolean terminated = false;
		private Thread callbackThread;
		
		private StatusMonitor() {
			thread = new Thread(this);
			thread.start();
		}
		
		private void terminate() {
			try {
				terminated = true;
				// interrupt sleep if any (it's OK if we miss this, because the next step is to close the socket!)
				thread.interrupt();
			}
			catch (Exception e) {}
		}
		
		private synchronized void setCallback(Thread callbackThread) {
			this.callbackThread = callbackThread;
		}
		
		@Override
		public void run() {
			log.info("StatusMonitor running");
			byte[] statusBuff; 
			try {
				while (!terminated) {
					statusBuff = readData(printerSocket);
					if (statusBuff == null) {
						throw new SocketException("null data");
					}
					else {
						int i = 0;
						boolean invalidData = false;
						while (i < statusBuff.length && !invalidData) {
							// Each header byte is classified by bit tests. Bit 0 set with 0x02,
							// 0x10, 0x40 and 0x80 clear is a single byte. Bit 0 and 0x02 set with
							// 0x10, 0x40 and 0x80 clear starts a status message. Anything else
							// stops the scan.
							if (statusBuff[i] == 0x00) {
								// spacer - ignore silently and continue
								i ++;
							}
							else if ((statusBuff[i] & (SOH | 0xD2)) == SOH) {
								// single byte message - ignore silently and continue
								i ++;
							}
							else if ((statusBuff[i] & (SOH | 0xD0)) == SOH) {
								// printer status message - the header byte gives the message length
								int statusLength    = (statusBuff[i] & 0x0E) / 2;
								// Length is (header & 0x0E) / 2, plus 8 when bit 0x20 is set.
								// Header 0x0F gives 7 and header 0x2F gives 15.
								if ((statusBuff[i] & 0x20) == 0x20) {
									statusLength += 8;
								}
								// A message shorter than 7 bytes, or one running past the end of
								// the buffer, is rejected. Passing this test guarantees that
								// indices i+1 to i+5 exist.
								if (statusLength < 7 || i > (statusBuff.length - statusLength)) {
									invalidData = true;
								}
								else {
									// valid packet - what follows is all sanity checks
									if ((statusBuff[i+1] & 0x11) != 0x00) {
										invalidData = true;
									}
									else if ((statusBuff[i+2] & 0x91) != 0x00) {
										invalidData = true;
									}
									else if ((statusBuff[i+3] & 0x91) != 0x00) {
										invalidData = true;
									}
									else {
										boolean offline      = (statusBuff[i + 2] & 0x08) != 0;	
										boolean coverOpen    = (statusBuff[i + 2] & 0x20) != 0;	
										boolean paperOut     = (statusBuff[i + 5] & 0x08) != 0;	
										boolean paperLow     = (statusBuff[i + 5] & 0x04) != 0;	
										int newErrorState; 
										
										log.info("printer status change Offline=" + offline + " CoverOpen=" + coverOpen + " PaperLow=" + paperLow + " PaperOut=" + paperOut);
										
										// Priority is cover open (4), then paper out (2), then
										// offline (1). Paper low alone still counts as online (0).
										if (coverOpen) {
											newErrorState   = COVER_OPEN; // cover open
										}
										else if (paperOut) {
											newErrorState   = PAPER_OUT; // paper out
										}
										else {
											if (offline) {
												newErrorState   = OFFLINE; // offline
											}
											else {
												// printer online
												newErrorState   = ONLINE;
												if (paperLow) {
													log.warn("paper low, but still online");
												}
											}
										}
										if (newErrorState != errorState) {
											// error state changed - record it
											errorState = newErrorState;
										}
										// Wakes a getState() caller sleeping for this reply. That
										// caller reads errorState, so the state is stored before
										// the interrupt.
										synchronized (this) {
											if (callbackThread != null) {
												log.debug("interrupting thread " + callbackThread.hashCode() % 10000);
												callbackThread.interrupt();
											}
										}
										i += statusLength;
									}
								}
							}
							else {
								invalidData = true;
							}
						} // all messages scanned
						if (invalidData) {
							if (i == 0) {
								log.error("invalid status buffer\n" + EPSLogger.hexBuff(statusBuff));
							}
							else {
								log.error("invalid status buffer at #" + i + "\n" + EPSLogger.hexBuff(statusBuff));
							}
							// Backs off before the next read, so a stream of unparseable data
							// cannot spin this loop and flood the log.
							Thread.sleep(5000);
						}
					}
				}
			}
			catch (SocketException e) {
				if (!terminated) {
					if (e.getMessage().equals("null data")) {
						log.error("StatusMonitor failed - socket closed at other end");
					}
					else if (e.getMessage().equals("Connection reset")) {
						log.error("StatusMonitor failed - socket closed at other end");
					}
					else {
						log.error("StatusMonitor failed - " + e);
					}
				}
			}
			catch (Exception e) {
				log.error("StatusMonitor failed", e);
			}
			finally {
				log.info("StatusMonitor stopped");
			}
			if (!terminated) {
				// this thread has stopped but we were not anticipating it! Drop the printer and force reconnection
				log.info("dropping printer to trigger reconnection");
				dropConnection();
			}
			// This runs after dropConnection(), which sets 1, so a stopped monitor always leaves
			// the state at 5.
			errorState = COMMS_FAULT;
			// Releases any getState() caller still waiting, so it returns 5 instead of sleeping
			// out the whole timeout.
			synchronized (this) {
				if (callbackThread != null) {
					log.debug("interrupting thread " + callbackThread.hashCode() % 10000);
					callbackThread.interrupt();
				}
			}
		}
	}
	
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	// connection manager (makes sure our printer connections stay open, reopening them whenever they're broken)
	
	
	private class ConnectionManager implements Runnable {
		private Thread thread;
		private boolean terminated = false;
		
		private ConnectionManager() {
			thread = new Thread(this);
			thread.start();
		}
		
		private void terminate() {
			try {
				terminated = true;
				// interrupt sleep if any (it's OK if we miss this, because the next step is to close the socket!)
				thread.interrupt();
			}
			catch (Exception e) {}
		}
		
		@Override
		public void run() {
			log.info("ConnectionManager running");
			try {
				// The loop waits connectionFrequency seconds between passes. terminate()
				// interrupts that sleep, which ends the loop through the outer catch.
				while (!terminated) {
					if (printerSocket == null) {
						// socket is not open - try to reopen
						Socket socket = null;
						try {
							log.info("connecting to printer <" + description + "> on " + ip + ":" + port);
							socket = new Socket(); // we need a reference here, otherwise when the socket times out we have no way of closing the socket
							socket.connect(new InetSocketAddress(ip, port), connectionTimeout * 1000);
							// printerSocket is assigned before the setup writes, because both
							// writeData() calls and the status monitor read from that field.
							log.info("printer <" + description + "> connected");
							// assume success
							printerSocket = socket;
							
							// ESC GS t n: select code page
							writeData(printerSocket, new byte[] { ESC, GS, 0x74, 0x20 });
							// ESC R n: select international character set
							writeData(printerSocket, new byte[] { ESC, 0x52, 0x00 });
							
							// set up the status monitor
							if (statusMonitor != null) {
								// Any leftover monitor is stopped before a new one starts, so only
								// one thread reads the socket.
								log.error("StatusMonitor " + statusMonitor.thread.hashCode() % 10000 + " still active");
								statusMonitor.terminate();
							}
							statusMonitor = new StatusMonitor();
							
							// ESC RS a n: set status transmission conditions
							writeData(printerSocket, new byte[] { ESC, RS, 0x61, 0x01 });
							
							// send sign-on print
							try {
								writeData(printerSocket, (description + cut()).getBytes());
							}
							catch (Exception e) {
								// this isn't such a big issue - the printer is connected OK
								log.warn("sigon print failed - " + e);
							}
						}
						catch (Exception e) {
							// Any setup failure closes the new socket and marks the printer
							// offline. The next attempt follows after connectionFrequency seconds.
							log.error("Failed to open printer  <" + description + "> on " + ip + ":" + port + " - " + e);
							errorState = OFFLINE; // offline
							printerSocket = null;
							closeResource(socket, "printer socket");
						}
					}
					else {
						long timeNow = new Date().getTime() / 1000;
						// This is checked every connectionFrequency seconds. With the defaults of
						// 240 and 10, a keepalive goes out about 241 to 250 seconds after the last
						// write.
						if (timeNow - lastCommunicationTimestamp > keepaliveTimeout) {
							log.debug("sending keepalive status check");
							// Only a SocketException drops the connection. Other failures are
							// logged, and the keepalive is retried on the next pass.
							try {
								// send a keepalive status request (DLE EOT 1) - the printer will either be up, or is dead!
								writeData(printerSocket, new byte[] { 16, 4, 0x01 });
							}
							catch (SocketException e) {
								if (e.getMessage().equals("Connection reset")) {
									log.error("keepalive failed - socket closed at other end");
								}
								else {
									log.error("keepalive failed - " + e);
								}
								log.info("dropping printer to trigger reconnection");
								dropConnection();
							}
							catch (Exception e) {
								log.error("keepalive failed", e);
							}
						}
					}
					
					// sleep until connection re-check timeout
					Thread.sleep(connectionFrequency * 1000);
				}
			}
			catch (Exception e) {
				// The interrupt sent by terminate() lands here, so the error is only logged when
				// not terminating.
				if (!terminated) {
					log.error("ConnectionManager failed", e);
				}
			}
			finally {
				log.info("ConnectionManager stopped");
			}
		}
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	// communication utilities
	
	/**
	 * write to printer stream and record the comms activity (if recording)
	 */
	private void writeData(Socket socket, byte[] data) throws IOException {
		log.comms("sending", data);

		// The buffer is sized to the data, so BufferedOutputStream passes the array straight
		// through and no flush is needed. Empty data throws IllegalArgumentException, because a
		// buffer size of zero is rejected. Only writes update the timestamp, in seconds.
		BufferedOutputStream stream = new BufferedOutputStream(socket.getOutputStream(), data.length);
		stream.write(data);
		// record the time so that when the time since the last comms transaction exceeds a certain threshold we can check the line is still alive
		lastCommunicationTimestamp = new Date().getTime() / 1000;
	}
	
	/**
	 * read from printer stream and record the comms activity
	 */
	private byte[] readData(Socket socket) throws IOException {
		return readData(socket.getInputStream());
	}
	
	private byte[] readData(InputStream is) throws IOException {
		// if we read 0 bytes (or -1) the connection has dropped - this might be an explicit termination
		// of a TCP/IP connection, or a timeout on the printer - whatever has been read so far is returned
		// (null if nothing), without logging

		byte[] buffSoFar = null;
		// Reads in chunks of up to 1024 bytes, growing buffSoFar by copying on every chunk. Null
		// is returned if the stream ends before any data arrives.
		byte[] buff = new byte[1024];
		int buffLength, bytesSoFar = 0;
		
		// return when no more data arrives after a short pause - thus prevents us from stopping
		// before the full response has been supplied
		while ((buffLength = is.read(buff)) > 0) {
			if (buffSoFar == null) {
				// first data
				buffSoFar = new byte[buffLength];
			}
			else  {
				byte[] temp = buffSoFar;
				buffSoFar = new byte[bytesSoFar + buffLength];
				for (int i = 0; i < bytesSoFar; i ++) {
					buffSoFar[i] = temp[i];
				}
			}
			// append to main buffer
			for (int i = 0; i < buffLength; i ++) {
				buffSoFar[bytesSoFar + i] = buff[i];
			}
			bytesSoFar += buffLength;
			
			// A chunk ends the message only if nothing is pending both now and 50 ms later. For
			// example, 10 bytes followed by 5 more arriving within the pause are returned together
			// as 15.
			if (is.available() == 0) {
				// small pause to allow any more bytes to arrive - a subsequent byte may
				// still be in transit when the available test is first made
				try {
					Thread.sleep(50);
				}
				catch (Exception e) {
				}
				if (is.available() == 0)  {
					log.comms("received", buffSoFar);
					return buffSoFar;
				}
			}
		}

		return buffSoFar;
	}
}
