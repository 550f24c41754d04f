package valrorel.eft.print;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

import valrorel.eft.common.log.EPSLogger;

/**
 * Driver for network printers using the ESC/POS protocol
 */
public class EscPosPrinterDriver implements PrinterDriver
//--------------------------------------------------
{
    /**
     * Status fields below are written by the monitor and connection threads and read by callers
     * without locking.
     */
    private EPSLogger log = EPSLogger.getEPSLogger(EscPosPrinterDriver.class);

    private static final int PRINT_WIDTH = 40;

    private String description;

    private String ip;

    private static final int DEFAULT_PORT = 9100;

    private int port = DEFAULT_PORT;

    private int logoNumber;

    private static final int CONNECTION_FREQUENCY = 10;

    private int connectionFrequency = CONNECTION_FREQUENCY;

    private static final int CONNECTION_TIMEOUT = 5;

    private int connectionTimeout = CONNECTION_TIMEOUT;

    private static final int STATUS_CHECK_TIMEOUT = 3;

    private int statusCheckTimeout = STATUS_CHECK_TIMEOUT;
    
    /**
     * Seconds without a write before the connection thread sends a status query to keep the link
     * alive.
     */
    private static final int KEEPALIVE_TIMEOUT = 240;

    private int keepaliveTimeout = KEEPALIVE_TIMEOUT;

    private int errorState = OFFLINE;

    private Socket printerSocket = null;

    private ConnectionManager connectionManager;

    private StatusMonitor statusMonitor;

    /**
     * Whole seconds since the epoch, set on every write; the keepalive check compares against it.
     */
    private long lastCommunicationTimestamp;


    @Override
    public int getPrintWidth() {return PRINT_WIDTH;}

    
    private void closeResource(Socket resource,String ref)
    //----------------------------------------------------
    {
        if (resource!=null && !resource.isClosed()) try
        {
            resource.close();
        }
        catch (IOException e)
        {
            log.info("error closing <"+ref+"> - "+e);
        }
    }

    
    public EscPosPrinterDriver(String description,String ip) {this(description,ip,0);}
    
    /**
     * The ip argument may carry a port as "host:port", e.g. "host:9101" connects to port 9101; an
     * unparsable port is logged and the default 9100 is kept. Starts the connection thread at
     * once, so the state is OFFLINE until it connects.
     */
    public EscPosPrinterDriver(String description,String ip,int logoNumber)
    //---------------------------------------------------------------------
    {
        this.description=description;
        int colonPos = ip.indexOf(':');
        if (colonPos>=0)
        {
            this.ip=ip.substring(0,colonPos);
            try
            {
                port=Integer.parseInt(ip.substring(colonPos+1));
            }
            catch (Exception e)
            {
                log.error("invalid port number - sticking with default "+DEFAULT_PORT);
            }
        }
        else
        {
            this.ip=ip;
            port=DEFAULT_PORT;
        }
        this.logoNumber=logoNumber;
        errorState=OFFLINE;
        // The connection attempt runs on its own thread; this constructor never blocks on the
        // network.
        connectionManager = new ConnectionManager();
        
    }


    /**
     * Drops the socket first, then stops the connection thread so it cannot reconnect.
     */
    @Override
    public void close() {
        dropConnection();
        connectionManager.terminate();
        connectionManager=null;
    }


    /**
     * Leaves printerSocket null, which makes the connection thread reconnect on its next pass, and
     * always sets the state to OFFLINE.
     */
    private void dropConnection() 
    //---------------------------
    {
        try
        {
            // The monitor is marked terminated before the socket is closed, so its failing read is
            // treated as a deliberate stop and is not logged as an error.
            statusMonitor.terminate();
            statusMonitor=null;
            printerSocket.close();
        }
        catch (Exception e)
        {
            log.info("PrinterDriver: "+e);
        }
        finally
        {
            printerSocket=null;
            errorState=OFFLINE;
        }
    }

    
    @Override
    public String bold(String text)
    //-----------------------------
    {
        return "\u001bE1"+text+"\u001bE0";
    }

    
    @Override
    public String doubleWidth(String text)
    //------------------------------------
    {
        return "\u001d!\u0010"+text+"\u001d!\0";
    }

    
    @Override
    public String doubleHeight(String text)
    //-------------------------------------
    {
        return "\u001d!\u0001"+text+"\u001d!\0";
    }

    
    @Override
    public String doubleBoth(String text)
    //-----------------------------------
    {
        return "\u001d!\u0011"+text+"\u001d!\0";
    }

    
    /**
     * Explicit attributes pick the symbology; otherwise the trimmed length decides: 8 gives EAN8,
     * 13 gives EAN13, anything else ITF. The text is trimmed first so surrounding spaces do not
     * change that choice.
     */
    @Override
    public String barcode(String barcodeAttribute,String text)
    //--------------------------------------------------------
    {
        text=text.trim();
        byte mode;
        if ("Barcode128".equals(barcodeAttribute))
        {
            mode=0x49;
            text="{B"+text;
            log.warn("CODE128 barcodes not fully supported");
        }
        else if ("BarcodeEAN13".equals(barcodeAttribute)) mode=0x43;
        else if ("BarcodeEAN8".equals(barcodeAttribute)) mode=0x44;
        else if ("BarcodeITF".equals(barcodeAttribute)) mode=0x46;
        else switch (text.length())
        {
        case 8:
            mode=0x44;
            break;
        case 13:    
            mode=0x43;
            break;
        default:
            mode=0x46;
        }
        String centreOn = new String(new byte[]{0x1B,0x61,0x01});
        String centreOff = new String(new byte[]{0x1B,0x61,0x00});
        String barcodeHeight = new String(new byte[]{0x1D,0x68,0x40});
        String barcodeWidth = new String(new byte[]{0x1D,0x77,0x02});
        String barcodeHRIPos = new String(new byte[]{0x1D,0x48,0x02});
        // The last byte carries the data length, counting the CODE128 prefix, so text must fit in
        // 255 bytes.
        String barcodeLeadin = new String(new byte[]{0x1D,0x6B,mode,(byte)(text.length())});
        text=centreOn+barcodeHeight+barcodeWidth+barcodeHRIPos+barcodeLeadin+text+centreOff;
        return text;
    }


    /**
     * Every print and the sign-on text end with this feed followed by the cut command.
     */
    private String cut() 
    //------------------
    {
        return feed(7)+new String(new byte[]{0x1D,0x56,0x01});
    }
    
    
    private String feed(int lines) 
    //----------------------------
    {
        return new String(new byte[]{0x1B,0x64,(byte)lines});
    }
    
    
    /**
     * A logoNumber of 0 means no logo; otherwise the stored logo with that number is printed
     * centred at the top of each receipt.
     */
    private String logo() 
    //-------------------
    {
        if (logoNumber==0) return "";
        String centreOn = new String(new byte[]{0x1B,0x61,0x01});
        String centreOff = new String(new byte[]{0x1B,0x61,0x00});
        return centreOn+new String(new byte[]{0x1C,0x70,(byte)logoNumber,0})+centreOff;
    }
    
    
    /**
     * Returns false when not connected, because the write on a null socket throws and is caught.
     */
    @Override
    public boolean print(String text) 
    //--------------------------------
    {
        try
        {
            writeData(printerSocket,(logo()+text+cut()).getBytes());
            return true;
        }
        catch (Exception e)
        {
            log.error("failed to print - "+e);
            return false;
        }
    }


    /**
     * synchronous state check
     */
    @Override
    public int getState()
    //-------------------
    {
        // Callers must not run this on the monitor thread; the reply is signalled by interrupting
        // the waiting thread.
        int result=COMMS_FAULT;
        if (printerSocket!=null)
        {
            try
            {
                int synchronousStatus=-1;
                // Clears a stale interrupt flag so an old interrupt cannot end the wait below and
                // be mistaken for a reply.
                Thread.interrupted();   // clear any debris
                // The callback must be registered before the query goes out, or a fast reply would
                // find no thread to wake.
                statusMonitor.setCallback(Thread.currentThread());
                writeData(printerSocket,new byte[]{0x10,0x04,0x01});
                log.debug("thread "+Thread.currentThread().hashCode()%10000+" waiting for status response");
                try
                {
                    // Being interrupted here means the monitor has parsed a reply; sleeping the
                    // full 3 seconds means no reply arrived.
                    Thread.sleep(statusCheckTimeout * 1000);
                }
                catch (InterruptedException e)
                {
                    // expected
                    log.debug("thread "+Thread.currentThread().hashCode()%10000+" interrupted");
                    // The monitor updates errorState before it interrupts, so this reads the fresh
                    // value; after a monitor failure it reads COMMS_FAULT.
                    synchronousStatus=errorState;
                }
                // The monitor may already have been removed by dropConnection while this thread
                // slept.
                if (statusMonitor!=null) statusMonitor.setCallback(null);
                // clear any interrupt that arrived after the wait ended
                Thread.interrupted();
                // No reply within the timeout is treated as a dead link and forces a reconnect.
                if (synchronousStatus==-1)
                {
                    log.error("status check failed - dropping printer to trigger reconnection");
                    dropConnection();
                }
                else result=synchronousStatus;
            }
            catch (Exception e)
            {
                log.error("failed to send status check",e);
                log.error("dropping printer to trigger reconnection");
                dropConnection();
            }
        }
        else result=OFFLINE;
        return result;
    }



    private void writeData(Socket socket,byte[] data) 
    //-------------------------------------------------------------
            throws IOException
    {
        log.comms("sending",data);
        BufferedOutputStream stream = new BufferedOutputStream(socket.getOutputStream(),data.length);
        stream.write(data);
        // Stamped after the write, so a failed write does not postpone the next keepalive.
        lastCommunicationTimestamp=new Date().getTime()/1000;
    }

    
    private byte[] readData(Socket socket) 
    //------------------------------------------
            throws IOException
    {
        return readData(socket.getInputStream());
    }

    
    /**
     * Blocks until data arrives, then keeps reading while more is available, allowing one 50 ms
     * grace wait. Returns null only when the stream ends before any data is read. E.g. 100 bytes,
     * then nothing after 50 ms, returns those 100 bytes.
     */
    private byte[] readData(InputStream stream) 
    //-----------------------------------------------
            throws IOException
    {
        byte[] buff = new byte[1024];
        int bytesSoFar=0;
        byte[] buffSoFar=null;
        while (true)
        {
            int bytesRead = stream.read(buff);
            // If the stream ends after data has been collected, the partial data is returned.
            if (bytesRead<=0) return buffSoFar;
            if (buffSoFar==null) buffSoFar = new byte[bytesRead];
            else
            {
                byte[] temp = buffSoFar;
                buffSoFar = new byte[bytesSoFar+bytesRead];
                for (int i=0;i<bytesSoFar;i++) 
                {
                    buffSoFar[i] = temp[i];
                }
            }
            for (int i=0;i<bytesRead;i++) 
            {
                buffSoFar[bytesSoFar+i] = buff[i];
            }
            bytesSoFar+=bytesRead;
            // once we have data, we need to continue until no more data is available
            if (stream.available()!=0) continue;
            // nothing available - wait for 50ms in case more is coming because
            // the TCP stack doesn't guarantee to send the whole message as one packet
            try {Thread.sleep(50);} catch (Exception e) {}
            // if still nothing, we have read the lot
            if (stream.available()==0) break;
            // otherwise resume read loop
        }
        log.comms("received",buffSoFar);
        return buffSoFar;
    }



    /**
     * Reads the printer's status channel on its own thread and keeps errorState current. Started
     * anew for each connection.
     */
    private class StatusMonitor implements Runnable
    //---------------------------------------------
    {
        private Thread thread;
        
        private boolean terminated = false;
        
        private Thread callbackThread;

        
        private StatusMonitor()
        //---------------------
        {
            thread = new Thread(this);
            thread.start();
        }
        // End constructor .................

        
        
        
        private void terminate()
        //----------------------
        {
            try
            {
                // The flag is set before the interrupt so the loop and its catch blocks see it.
                terminated=true;
                thread.interrupt();
            }
            catch (Exception e)
            {
                
            }
        }
        // End terminate ...................
        
        
        private synchronized void setCallback(Thread callbackThread)
        //--------------------------------------------
        {
            this.callbackThread=callbackThread;
        }
        // End setCallback .................

        
        /**
         * a thread to monitor the status channel and update fields in the parent
         * and notify via callbacks if necessary
         */
        @Override
        public void run() 
        //----------------
        {
            log.info("StatusMonitor running");
            try
            {
                while (!terminated)
                {
                    // A null result means the printer closed the socket; it is turned into the
                    // "null data" exception handled below.
                    byte[] statusBuff = readData(printerSocket);
                    if (statusBuff==null) throw new SocketException("null data");
                    boolean invalidData=false;
                    int i=0;
                    // One read may hold several status messages back to back; an unknown byte
                    // stops parsing and the rest of the buffer is discarded.
                    while (i<statusBuff.length && !invalidData)
                    {
                        // A byte whose bits under mask 0x93 equal 0x12 is taken as the one-byte
                        // reply to the 0x10,0x04,0x01 query sent by getState and the keepalive.
                        if ((statusBuff[i]&0x93)==0x12)
                        {
                            // synchronous state check response
                            boolean offline = (statusBuff[i]&0x08)!=0;
                            if (offline)
                            {
                                if (errorState!=ONLINE) log.debug("synchronous status check - <"+description+"> still offline");
                                else
                                {
                                    log.error("synchronous state check shows <"+description+"> OFFLINE, but no broadcast received");
                                    errorState=OFFLINE;
                                }
                            }
                            else
                            {
                                if (errorState!=ONLINE) 
                                {
                                    log.error("synchronous state shows <"+description+"> ONLINE, but no broadcast received");
                                    errorState=ONLINE;
                                }
                                else log.debug("synchronous status check - <"+description+"> still OK");
                            }
                            synchronized (this)
                            {
                                if (callbackThread!=null)
                                {
                                    log.debug("interrupting thread "+callbackThread.hashCode()%10000);
                                    callbackThread.interrupt();
                                }
                            }
                            i+=1;
                        }
                        else
                        if ((statusBuff[i]&0x93)==0x10)
                        {
                            // A byte masking to 0x10 starts a four-byte broadcast, so three more
                            // bytes must follow; the three trailing bytes must have bits 0x90
                            // clear.
                            if (i<statusBuff.length-3)
                            {
                                // broadcast of device change status
                                if ((statusBuff[i+1]&0x90)!=0 || (statusBuff[i+2]&0x90)!=0 || (statusBuff[i+3]&0x90)!=0) invalidData=true;
                                else
                                {
                                    boolean coverOpen = (statusBuff[i]&0x20)!=0;
                                    boolean offline = (statusBuff[i]&0x08)!=0;
                                    boolean paperOut = (statusBuff[i+2]&0x0C)!=0;
                                    boolean paperLow = (statusBuff[i+2]&0x03)!=0;
                                    log.info("printer status change Offline="+offline+" CoverOpen="+coverOpen+" PaperLow="+paperLow+" PaperOut="+paperOut);
                                    int newErrorState;
                                    // Priority: cover open, then paper out, then offline. Paper
                                    // low alone keeps the printer ONLINE and is only logged.
                                    if (coverOpen) newErrorState=COVER_OPEN;
                                    else
                                    if (paperOut) newErrorState=PAPER_OUT;
                                    else
                                    if (offline) newErrorState=OFFLINE;
                                    else 
                                    {
                                        newErrorState=ONLINE;
                                        if (paperLow) log.warn("paper low, but still online");
                                    }
                                    if (newErrorState!=errorState) 
                                    {
                                        // state has changed
                                        errorState=newErrorState;
                                    }
                                    i+=4; // skip ahead + next read cycle
                                }
                            }
                            else invalidData=true;
                        }
                        else invalidData=true;
                    }
                    if (invalidData)
                    {
                        if (i==0) log.error("invalid status buffer - "+EPSLogger.hexBuff(statusBuff));
                        else log.error("invalid status buffer at #"+i+" - "+EPSLogger.hexBuff(statusBuff));
                        // Backs off 5 seconds before the next read after unreadable data.
                        Thread.sleep(5000);
                    }
                }
            }
            catch (SocketException e)
            {
                if (!terminated)
                {
                    if (e.getMessage().equals("null data"))
                    {
                        log.error("StatusMonitor failed - socket closed at other end");
                    }
                    else
                    if (e.getMessage().equals("Connection reset"))
                    {
                        log.error("StatusMonitor failed - socket closed at other end");
                    }
                    else log.error("StatusMonitor failed - "+e);
                }
            }
            catch (Exception e)
            {
                log.error("StatusMonitor failed",e);
            }
            finally
            {
                log.info("StatusMonitor stopped");
            }
            // Every exit path ends at COMMS_FAULT, set after dropConnection so it overrides the
            // OFFLINE that dropConnection sets. A waiting getState is woken so it returns that
            // state.
            if (!terminated)
            {
                log.info("dropping printer to trigger reconnection");
                dropConnection();
            }
            // if we didn't make it as far as setting OFFLINE, set
            // to 'Comms Fault'
            errorState = COMMS_FAULT;
            synchronized (this)
            {
                if (callbackThread!=null)
                {
                    log.debug("interrupting thread "+callbackThread.hashCode()%10000);
                    callbackThread.interrupt();
                }
            }
        }
        // end run .........................

        
    }
    // end class StatusMonitor .............
    
    

    private class ConnectionManager implements Runnable
    //-------------------------------------------------
    {
        /**
         * Keeps one connection open: reconnects whenever printerSocket is null and sends
         * keepalives otherwise, checking every connectionFrequency seconds.
         */
        private Thread thread;
        
        private boolean terminated = false;
        
        
        private ConnectionManager()
        //-------------------------
        {
            thread = new Thread(this);
            thread.start();
        }
        // End constructor .................

        
        private void terminate()
        //----------------------
        {
            try
            {
                terminated=true;
                thread.interrupt();
            }
            catch (Exception e)
            {
                
            }
        }
        // End terminate ...................
        
        
        /**
         * maintains a printer connection
         */
        @Override
        public void run() 
        //----------------
        {
            log.info("ConnectionManager running");
            try
            {
                // The first attempt happens before the first sleep, so a new driver tries to
                // connect at once.
                while (!terminated)
                {
                    if (printerSocket==null)
                    {
                        Socket socket=null;
                        try
                        {
                            log.info("connecting to printer <"+description+"> on "+ip+":"+port);
                            socket = new Socket();
                            // Fails after connectionTimeout seconds if the printer does not
                            // answer.
                            socket.connect(new InetSocketAddress(ip,port),connectionTimeout*1000);
                            log.info("printer <"+description+"> connected");
                            // Published before the setup writes, because writeData and the status
                            // monitor both use printerSocket.
                            printerSocket=socket;
                            // select character set
                            writeData(printerSocket,new byte[] {0x1B,0x74,(byte)16});
                            // set printing area width
                            writeData(printerSocket,new byte[] {0x1D,0x57,(byte)0x80,0x02});
                            // set left margin
                            writeData(printerSocket,new byte[] {0x1D,0x4C,0x00,0x00});
                            // set character right-side spacing
                            writeData(printerSocket,new byte[] {0x1B,0x20,0x00});
                            // kill any old status monitor
                            if (statusMonitor!=null) 
                            {
                                // An old monitor here means a previous connection was not torn
                                // down through dropConnection.
                                log.error("StatusMonitor "+statusMonitor.thread.hashCode()%10000+" still active");
                                statusMonitor.terminate();
                            }
                            // The monitor is started before automatic status broadcasts are
                            // enabled, so it is already reading when the first broadcast arrives.
                            statusMonitor=new StatusMonitor();
                            // start automatic status change monitor
                            writeData(printerSocket,new byte[] {0x1D,0x61,0x02});
                            // A failed sign-on print is only logged; the connection stays up.
                            try
                            {
                                writeData(printerSocket,(description+cut()).getBytes());
                            }
                            catch (Exception e)
                            {
                                log.warn("sigon print failed - "+e);
                            }
                        }
                        catch (Exception e)
                        {
                            // On failure the state is OFFLINE and the half-open socket is closed;
                            // the next attempt comes after connectionFrequency seconds.
                            log.error("Failed to open printer  <"+description+"> on "+ip+":"+port+" - "+e);
                            if (printerSocket==socket) printerSocket=null;
                            errorState=OFFLINE;
                            closeResource(socket,"printer socket");
                        }
                    }
                    else
                    {
                        // printer alread open, check to see whether we need to send a
                        // keepalive status signal..
                        long timeNow = new Date().getTime()/1000;
                        // With a 240 s limit checked every 10 s, a keepalive goes out between 240
                        // and about 250 s after the last write. Its reply is consumed by the
                        // status monitor.
                        if (timeNow - lastCommunicationTimestamp > keepaliveTimeout)
                        {
                            log.debug("sending keepalive status check");
                            try
                            {
                                writeData(printerSocket,new byte[]{0x10,0x04,0x01});
                            }
                            catch (SocketException e)
                            {
                                if (e.getMessage().equals("Connection reset"))
                                {
                                    log.error("keepalive failed - socket closed at other end");
                                }
                                else log.error("keepalive failed - "+e);
                                log.info("dropping printer to trigger reconnection");
                                dropConnection();
                            }
                            catch (Exception e)
                            {
                                log.error("keepalive failed",e);
                            }
                        }
                    }
                    // terminate() interrupts this sleep, which ends the loop through the catch
                    // below without an error log.
                    Thread.sleep(connectionFrequency*1000);
                }
            }
            catch (Exception e)
            {
                if (!terminated) log.error("ConnectionManager failed",e);
            }
            finally
            {
                log.info("ConnectionManager stopped");
            }
        }
        // end run .........................

        
    }
    // end class ConnectionManager .........
    
    
    
    
    
}
// end class EscPosPrinterDriver ......
