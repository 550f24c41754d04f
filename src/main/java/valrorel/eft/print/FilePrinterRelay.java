/*
 * Watches a folder for text files and relays each one as a print request through a
 * DeviceAccessHandler session that the constructor opens. After start, one thread sleeps, lists
 * the folder and handles at most one regular file per pass. Expired, printed and unreadable files
 * are deleted, while a failed print leaves the file for a later pass. Each file is split on "<br>"
 * into lines, and each line is marked as barcode or big text from its font tag and then stripped
 * of tags. The class also acts as the session's customisation callback, stamping outgoing requests
 * with a sender and a workstation ID.
 */
package valrorel.eft.print;

import java.io.File;
import java.util.Date;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.DeviceAccessHandler;
import valrorel.eft.opi.messages.OPICustomisationCallback;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class FilePrinterRelay implements Runnable,OPICustomisationCallback
//========================================================================
{
    private EPSLogger log = EPSLogger.getEPSLogger(FilePrinterRelay.class);

    
    private Thread filePrinterRelayThread;
    
    /**
     * Set by stop and polled by the run loop and by pause; volatile so the relay thread sees a
     * write made on another thread.
     */
    private volatile boolean terminated=false;
    
    
    private File sourceFolder;
    
    private String printerPoolIP;
    
    private int printerPoolPort;
    
    
    private static final int FOLDER_SCAN_TIME = 1;
    
    private int folderScanTime=FOLDER_SCAN_TIME;

    
    private static final int BETWEEN_PRINT_TIME = 2;
    
    private int betweenPrintTime=BETWEEN_PRINT_TIME;
    
    
    private static final int ERROR_RETRY_TIME = 10;
    
    private int errorRetryTime=ERROR_RETRY_TIME;

    
    private static final int VALIDITY_TIME=60;
    
    /**
     * Files older than this many seconds, counted from their last-modified time, are deleted
     * without being printed.
     */
    private int validityTime=VALIDITY_TIME;
    
    
    private static final int PRINT_TIMEOUT=20;
    
    private int printTimeout=PRINT_TIMEOUT;
    
    
    private int posID;
    
    
    DeviceAccessHandler deviceAccessHandler;

    
    
    /**
     * Every timing setting is read in seconds and falls back to the defaults above; the session is
     * started here, so it exists before start launches the scan thread.
     */
    public FilePrinterRelay(EPSProperties properties)
    //---------------------------------------------------
    {
        sourceFolder=new File(properties.getProperty("FilePrinterRelayFolder","C:/Programme/Acme/PosApp/fileprinter"));
        printerPoolIP=properties.getProperty("FilePrinterRelayServerIP","localhost");
        printerPoolPort=properties.getInteger("FilePrinterRelayServerPort",10100);
        posID=properties.getInteger("FilePrinterRelayClientID",0);
        printTimeout=properties.getInteger("FilePrinterRelayPrintTimeout",PRINT_TIMEOUT);
        folderScanTime=properties.getInteger("FilePrinterRelayScanTime",FOLDER_SCAN_TIME);
        betweenPrintTime=properties.getInteger("FilePrinterRelayBetweenPrintTime",BETWEEN_PRINT_TIME);
        errorRetryTime=properties.getInteger("FilePrinterRelayErrorRetryTime",ERROR_RETRY_TIME);
        validityTime=properties.getInteger("FilePrinterRelayValidityTime",VALIDITY_TIME);
        deviceAccessHandler=new DeviceAccessHandler(printerPoolIP,printerPoolPort,properties);
        deviceAccessHandler.setCustomisationCallback(this);
        deviceAccessHandler.startSession(null,"0","UTF-8",OPIParser.IFSF,null);
    }

    
    public void start()
    //---------------------
    {
        filePrinterRelayThread = new Thread(this);
        filePrinterRelayThread.start();
    }

    
    /**
     * Does not interrupt the thread: the loop only sees the flag at its next check, so a pass
     * already under way can still process one file.
     */
    public void stop()
    //----------------
    {
        terminated=true;
    }
    
    
    /**
     * Sleeps in one-second steps and checks the flag between them, so stop ends a long pause
     * within about a second; an interrupt ends the rest of the pause at once.
     */
    private void pause(int seconds)
    //-------------------------------
    {
        // ultra-responsive pause with 1 sec granularity
        try
        {
            for (int i=0;i<seconds && !terminated;i++) Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            
        }
    }
    
    
    @Override
    public void run() 
    //----------------//
    {
        // main monitor loop
        while (!terminated)
        {
            // Every pass, including the first, begins with this sleep.
            try {Thread.sleep(folderScanTime*1000);} catch (Exception e) {}
            // scan the folder
            File[] files = sourceFolder.listFiles();
            // listFiles returns null when the folder is missing or is not a directory; the loop
            // then tries again on the next pass.
            if (files==null) continue;
            for (int i=0;i<files.length;i++)
            {
                if (!files[i].isFile()) continue;
                // check file modified dateto see whether it is valid
                long timeNow = new Date().getTime();
                // Age in whole seconds: a file modified 61.5 s ago gives 61, which exceeds the
                // default 60, so it is deleted; at 60.9 s it gives 60 and is kept.
                if ((timeNow-files[i].lastModified())/1000>validityTime)
                {
                    log.warn("dropping <"+files[i].getName()+"> - file is past validity time");
                    files[i].delete();
                    // Every branch that handles a file ends with break, so each pass deals with at
                    // most one file and the next file waits for the next sleep.
                    break;
                }
                log.info("processing "+files[i].getName());
                try
                {
                    // read the file
                    String[] lines = EFTLink.readTextFile(files[i]).split("<br>");
                    // Lines come from splitting the file on "<br>"; tags are stripped and "&amp;"
                    // is decoded.
                    AttributedText[] text = new AttributedText[lines.length];
                    // process line by line
                    for (int j=0;j<lines.length;j++)
                    {
                        String line = lines[j];
                        String[] attributes=null;
                        if (line.startsWith("   ")) line=line.substring(1); // workaround for extra leading space in source file
                        line=line.replaceAll("\\&amp\\;","&");
                        // A Code-128 font tag marks a barcode line, but the line is sent with the
                        // BarcodeITF attribute; its text is taken without tags or surrounding
                        // spaces.
                        if (line.indexOf("font face='Code-128'")>0)
                        {
                            // barcode
                            attributes=new String[] {"BarcodeITF"};
                            line=line.replaceAll("<[^>]+>","").trim();
                            // The next line is blanked when it contains the barcode text, e.g.
                            // barcode 12345 followed by a large-type line showing 12345.
                            if (j<lines.length-1 && lines[j+1].indexOf(line)>=0)
                            {
                                // ignore following dup line written out in big type
                                lines[j+1]="";
                            }
                        }
                        else
                        if (line.indexOf("font size='6'")>0) 
                        {
                            // big text
                            attributes=new String[] {"DoubleWidth","DoubleHeight"};
                            if (line.startsWith("  ")) line=line.substring(1); // workaround for extra leading space in source file
                        }    
                        // Tags are stripped from every line; plain lines keep null attributes.
                        line=line.replaceAll("<[^>]+>","");
                        text[j] = new AttributedText(line,attributes);
                    }
                    // build output request
                    DeviceRequest printRequest = new DeviceRequest(DeviceRequest.PRINT);
                    printRequest.setText(text);
                    printRequest.setTimeout(printTimeout);
                    printRequest.setBackground(true);
                    // send to printer
                    DeviceResponse printResponse = deviceAccessHandler.deviceOutput(printRequest);
                    if (printResponse.isSuccessful())
                    {
                        // print OK - delete file and pause
                        log.info("<"+files[i].getName()+"> printed OK");
                        files[i].delete();
                        // With the defaults the extra pause is 2-1=1 s, which together with the
                        // scan sleep spaces successful prints about 2 s apart.
                        if (betweenPrintTime>folderScanTime) pause(betweenPrintTime-folderScanTime);
                        break;
                    }   
                    else 
                    {
                        // print failed, pause if necessary
                        if (errorRetryTime>folderScanTime)
                        {
                            log.warn("<"+files[i].getName()+"> print failed - retry in "+errorRetryTime+"s");
                            pause(errorRetryTime-folderScanTime);
                        }
                        else log.warn("<"+files[i].getName()+"> print failed - retry in "+folderScanTime+"s");
                        break;
                    }   
                }
                catch (Exception e)
                {
                    // Any exception while reading or sending deletes the file, so that file is not
                    // retried.
                    log.error("failed to process <"+files[i].getName()+"> - dropping file",e);
                    files[i].delete();
                    break;
                }
            }
        }
    }

    
    
    /**
     * Stamps the root element of each outgoing request, e.g. posID 3 gives WorkstationID POS3; any
     * exception is ignored.
     */
    @Override
    public void sendingXMLRequestCallback(XMLElement doc,OPISession session) 
    //----------------------------------------------------------------------
    {
        try
        {
            doc.getRootElement().setAttribute("ApplicationSender","FilePrinterRelay");
            doc.getRootElement().setAttribute("WorkstationID","POS"+posID);
        }
        catch (Exception e)
        {
            
        }
    }

    /**
     * The remaining callbacks leave messages unchanged.
     */
    @Override
    public void sendingXMLResponseCallback(XMLElement doc, OPISession session) {}

    @Override
    public void receivedXMLRequestCallback(XMLElement doc) {}

    @Override
    public void receivedXMLResponseCallback(XMLElement doc, OPISession session) {}
    


}
// end class FilePrinterRelay .........
