/*
 * Starts a set of OPI server instances, one per numbered server folder, and puts one channel-0
 * message server in front of them. That server receives every POS session and relays it to the
 * instance whose number matches the trailing digits of the workstation id. The constructor reads
 * configuration, starts a ServerInstance thread per valid folder, polls for them to become active,
 * then starts the master server; each ServerInstance runs and restarts its server. activeSockets
 * remembers which socket feeds which server so disconnects can be routed back. A JVM shutdown hook
 * stops the instances, then the printer and PED pools, then runs the manual logging callbacks.
 */
package valrorel.eft.opi.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import valrorel.eft.cardrange.CardRangeBuilder;
import valrorel.eft.common.EFTLink;
import valrorel.eft.common.InvalidConfigurationException;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSContextProperties;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.log.ManualShutdownCallbackRegistry;
import valrorel.eft.common.properties.EFTConfigProperties;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPIAdministrationSession;
import valrorel.eft.opi.messages.OPIConnectionSession;
import valrorel.eft.opi.messages.OPIDeviceSession;
import valrorel.eft.opi.messages.OPIExtendedMessageListener;
import valrorel.eft.opi.messages.OPIMessageServer;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.print.PrinterPoolManager;
import valrorel.eft.tls.TLSSocketManager;

public class MultiServerLauncher implements OPIExtendedMessageListener
{
    /**
     * Runs at class load, before the constructor obtains a logger, so logging shutdown waits for
     * ManualShutdownCallbackRegistry.execute in the hook below and the servers can still log while
     * stopping.
     */
    static
    {
        System.setProperty("log4j.shutdownCallbackRegistry", ManualShutdownCallbackRegistry.class.getName());
    }

	/**
	 * Arguments are scanned in order: "LogWindow" in any case sets the static flag, an integer is
	 * stored in serverPort while it is still 0 and otherwise in deviceProxyPort while that is 0,
	 * and text that fails to parse is skipped. For example "8000 LogWindow 9000" gives 8000, 9000
	 * and the log window. The flag must be set before construction because the first server
	 * initialized consumes it.
	 */
	public static void main(String args[])
	{
		int serverPort = 0;
		int deviceProxyPort = 0;
		
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equalsIgnoreCase("LogWindow"))
				useLogWindow = true;
			else
				{ try
				{
					int value = Integer.parseInt(args[i]);
					if (serverPort == 0)
						serverPort = value;
					else
					if (deviceProxyPort == 0)
						deviceProxyPort = value;
				}
				catch (Exception e)
				{ } }
		}
	
        new MultiServerLauncher();
	}
	
	
	/**
	 * Closes the stream when present; a close failure is only logged under the given reference
	 * label, so callers need not handle IOException.
	 */
	private static void closeResource(InputStream resource, String ref)
	{
		if (resource != null)
			try
			{
				resource.close();
			}
			catch (IOException e)
			{
				log.info("error closing <" + ref + "> - " + e);
			}
	}

    private MultiServerLauncher()
    {
        // The hook is registered before anything else. The finally makes sure the logging
        // callbacks run even if shutdownHook throws.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                try
                {
                    shutdownHook();
                }
                finally{
                	ManualShutdownCallbackRegistry.execute();
                }
            }
        });
        
        log = EPSLogger.getEPSLogger(MultiServerLauncher.class);
        log.info("EFTLink MultiServerLauncher");
        
        EFTLink.checkExists("EftlinkConfig.properties");
        
        EPSProperties properties = EFTConfigProperties.getInstance();
        Text.initialise(true, properties.getProperty("DisplayLanguage", "EN"), properties);
        
        String cardRangeFile = properties.getProperty("CardRangeFile", EFTLink.PRIMARY_ROOT+File.separator+"CardRange.xml");
        try
        {
           // A relative path is rebased on the primary root: "./ranges/CardRange.xml" has its
           // separators converted and its leading dot dropped, giving "/ranges/CardRange.xml",
           // which is appended to the root's canonical path.
           if (cardRangeFile.startsWith("./") || cardRangeFile.startsWith("." + File.separator))
           {
               String fileLoc = cardRangeFile.replace('/', File.separatorChar).substring(1);
       		   cardRangeFile = EFTLink.PRIMARY_ROOT.getCanonicalPath() + fileLoc;
           }
           // Any exception from path resolution or from the builder is caught and logged, so a bad
           // card range file does not stop the servers from starting.
           if (EFTLink.isValidFolder(new File(cardRangeFile)))
    	      new CardRangeBuilder(new File(cardRangeFile));
           else
        	  log.warn("failed to load card range file");
        }
        catch (Exception e)
        {
           log.error("failed to load card range file - " + e);
        }

        multiJVM = properties.getBoolean("MultiJVM", false);
        singleSocket = properties.getBoolean("SingleSocket", false);
        printerPoolEnabled = properties.getBoolean("PrinterPoolEnabled", false);
        pedPoolEnabled = properties.getBoolean("PEDPoolEnabled", false);
        // The two options are not combined; PED pooling is turned off and single-socket routing is
        // kept.
        if (pedPoolEnabled && singleSocket)
        {
        	log.error("PEDPool operation incompatible with SingleSocket, reverting to standard pos-eftlink mapping");
        	pedPoolEnabled = false;
        }

        boolean tlsEnabled = properties.getBoolean("TLSEnabled", true);
        int channelBase = properties.getInteger("ServerChannel0", OPIServer.DEFAULT_CHANNEL0_PORT);
        // When NumServers is zero, no server is launched, and the launcher only runs as a printer
        // manager if the printer pool is enabled.
        int numServers = properties.getInteger("NumServers", 0);
        int numClients = properties.getInteger("NumClients", 0);
        
        if (numServers > 0)
        {
           // Servers are flagged as multiserver only when they run as classes inside this JVM;
           // with MultiJVM each child process runs its own OPIServer.
           OPIServer.setMultiserver(!multiJVM);

           // Both arrays have numServers+1 slots so that index i is server i and a workstation
           // number can index them directly. Slot 0 stays null, so workstation ids with no
           // trailing digits, which map to 0, find no instance.
           serverList = new ServerInstance[numServers + 1];
           activeSockets = new int[numServers + 1];

           int serversStarted = 0;
           if (pedPoolEnabled)
           	  pedPoolMultiplexer = new PedPoolMultiplexer(properties);

           // Servers are numbered from 1. A folder that is missing, or is a plain file, is logged
           // and its slot stays null; the wait loop and message routing both treat a null slot as
           // absent.
           for (int i = 1; i <= numServers; i++)
           {
              String serverName = "server"+i;
              File serverFolder = new File(EFTLink.PRIMARY_ROOT, serverName);
              if (serverFolder.exists())
              {
                 if (!serverFolder.isDirectory())
                 {
                    log.error("cannot start server #"+i+" - invalid folder "+serverFolder.getPath());
                 }
                 else
                 {
                    // Each server gets a ten-port block above the base: with ServerChannel0 set to
                    // 20000, server 3 uses 20030 for channel 0 and 20031 for channel 1.
                    int channel0 = channelBase + (i*10);
                    int channel1 = channel0+1;
                    // The constructor of ServerInstance starts its thread at once, so the server
                    // begins launching here, in parallel with the rest of this loop.
                    serverList[i] = new ServerInstance(i, serverName, channel0, channel1);
                    serversStarted++;
                 }
              }
              else
              {
            	 log.error("cannot start server #"+i+" - missing folder "+serverFolder.getName());
              }
           }

           
           //wait for servers
           if (numServers > 0 && serversStarted > 0)
           {
        	   log.info("MultiServerLauncher waiting for " + serversStarted + " servers to launch");
           		// Polls at most three times, one second apart. A server counts as done once its
           		// current status is active or its slot is null, and done servers are not checked
           		// again. Servers still inactive after the third poll are only warned about and
           		// keep starting on their own.
           		boolean isRunning[] = new boolean[numServers+1];
        	   int isRunningAttempts = 0;
        	   boolean allRunning = false;
        	   while (!allRunning && isRunningAttempts < 3)
        	   {
        		   allRunning = true;
	        	   isRunningAttempts++;
	        	   for (int i = 1; i <= numServers; i++)
	        	   {
	        		   if (!isRunning[i])
	        		   {
	        			   if ((serverList != null) && (serverList[i] != null) && (serverList[i].processStatus != null) && serverList[i].processStatus.active)
		        		   {
	        				   log.info("MultiServerLauncher server" + i + " started");
	        				   isRunning[i] = true;
		        		   }
	        			   else if ((serverList != null) && (serverList[i] == null) )
	        			   {
	        				   log.info("MultiServerLauncher server" + i + " ignored");
	        				   isRunning[i] = true;
	        			   }
	        			   else
		        		   {
	        				  log.info("MultiServerLauncher server" + i + " not yet started");
	        				  allRunning = false;
		        		   }
	        		   }
	        	   }
	        	   if (allRunning)
	        		   log.info("MultiServerLauncher all servers started");
	        	   else
	        	   if (isRunningAttempts < 3)
	        	   {
	        		   log.info("MultiServerLauncher waiting for remaining servers to start (" + (3-isRunningAttempts) + " attempts remain)");
	        		   try { Thread.sleep(1000); } catch (InterruptedException e) {}
	        	   }
	        	   else
	        	   {
	        		   log.warn("MultiServerLauncher no longer waiting for remaining servers to start");	   
	        	   }
        	   }
           }

           
           //spin-up the master Channel 0 server
           
           if (serversStarted > 0)
           {
              // The master server listens on the base port for all POS connections and has this
              // launcher as its listener, so every message arrives in messageReceived.
              log.info(""+serversStarted+" servers launched - monitoring...");

              // The two branches create the same server; only single-socket mode marks it as
              // multiplexed.
              if (singleSocket)
              {
                 masterChannel0Server = new OPIMessageServer("localhost", channelBase, this);
                 masterChannel0Server.setMultiplexed(true);
              }
              else
                 masterChannel0Server = new OPIMessageServer("localhost", channelBase, this);

              // TLS is registered for the port before start, so it is in place when the server
              // begins listening.
              if (tlsEnabled)
            	 OPIMessageServer.registerTLSPort(channelBase, TLSSocketManager.getEFTLinkServerSocketFactory());

              masterChannel0Server.start();
           }
           else
           	log.error("failed to launch any servers");
        }
        else if (printerPoolEnabled)
        {
           log.info("no servers defined - just running as printer manager");

           masterChannel0Server = new OPIMessageServer("localhost", channelBase, this);

           if (tlsEnabled) 
        	  OPIMessageServer.registerTLSPort(channelBase, TLSSocketManager.getEFTLinkServerSocketFactory());

           masterChannel0Server.start();
        }
        else
           log.error("no servers defined");

        // The printer pool manager is created after the master server has started. A print request
        // that arrives before this point finds it null and gets an empty response in
        // messageReceived.
        if (printerPoolEnabled)
           printerPoolManager = new PrinterPoolManager(properties);
        
        if (pedPoolEnabled)
        {
			try { Thread.sleep(2000); } catch (InterruptedException e) {}
        	List<Integer> registers = Utils.getRegisterNumbers();
        	// Client i is paired with register i-1 from Utils, so the list must have exactly
        	// NumClients entries; a mismatch aborts construction with an exception.
        	if (registers.size() != numClients)
        		throw new InvalidConfigurationException("PED pooling is mis-configured in EFTLinkConfig.properties. The number of clients is not equal to the number of POS description.");
        	for (int i = 1; i <= numClients; i++)
            {
                // Clients use the same ten-port layout as servers. Channel 0 gets the server TLS
                // factory and channel 1 gets the client factory. The context is "pos" plus the
                // register number, so register 5 gives "pos5".
                int channel0 = channelBase + (i*10);
            	int channel1 = channel0+1;
        		String context = "pos" + registers.get(i-1);
        		
                if (tlsEnabled)
                {
                  OPIMessageServer.registerTLSPort(channel0, TLSSocketManager.getEFTLinkServerSocketFactory());
                  OPISession.registerTLSPort(channel1, TLSSocketManager.getEFTLinkClientSocketFactory());
                }
               pedPoolMultiplexer.addPOSInstance(channel0, "dynamic", channel1, context);
            }
        }
    }

    /**
     * Per-launch state written by the ServerInstance thread and read by other threads: the startup
     * poll reads active, and shutdown waits for active to clear and may destroy process. Times are
     * whole seconds since the epoch; startTime is set again once a launch succeeds.
     */
    protected class ProcessStatus
    {
        boolean active = false;
        Process process;
        long startTime = new Date().getTime()/1000;
        String consoleOutput;
        String errorOutput;
        int exitCode;
        boolean completed = false;
    }


    
    /**
     * One managed server slot. Its thread runs the launch-and-restart loop in run, and shutdown
     * stops whatever run launched last. opiServer is set only by in-process launches.
     */
    private class ServerInstance implements Runnable
    {
        private ServerInstance(int serverNumber, String serverName, int channel0, int channel1)
        {
            this.serverNumber = serverNumber;
            this.serverName = serverName;
            this.channel0 = channel0;
            this.channel1 = channel1;

            thread = new Thread(this);
            thread.start();
        }


        /**
         * Relaunches the server until shutdown. restartCount starts at 0, so the first exit always
         * restarts at once and sets it to 1, and any run longer than 60 seconds also restarts at
         * once and resets it to 1. A short run after that waits 10 seconds and raises the count.
         * With every run lasting 5 seconds, the sequence is an immediate restart, a delayed
         * restart (count 2), another delayed restart (count 3), and then the fourth short exit
         * drops the server.
         */
        public void run()
        {
            int restartCount = 0;
            while (!shuttingDown)
            {
               log.info("starting server #"+serverNumber);

               // A fresh status for each launch keeps a previous run's exit code and output from
               // carrying over, and means the poll and shutdown always see the current run.
               processStatus = new ProcessStatus();
               if (multiJVM)
                  runOPIServerInJVM(processStatus, channel0, channel1, serverName);
               else
                  runOPIServerAsClass(processStatus, channel0, channel1, serverName);

               if (processStatus.exitCode == 0)
                  log.info("server #"+serverNumber+" closed");
               else
                  log.error("server #"+serverNumber+" closed, exit code "+processStatus.exitCode);
               if (processStatus.errorOutput != null)
                  log.error("error output:\n"+processStatus.errorOutput);
               if (processStatus.consoleOutput != null)
                  log.info("console output:\n"+processStatus.consoleOutput);

               // The loop condition checks shuttingDown too, so continue ends the loop here.
               if (shuttingDown)
                  continue;

               // Measured from startTime, which the launch methods reset only on success; a failed
               // launch measures from when the status object was created.
               long runTime = new Date().getTime()/1000 - processStatus.startTime;

               if (runTime <= 60 && restartCount != 0)
               {
                  if (restartCount < 3)
                  {
                     log.info("server #"+serverNumber+" auto-restart in 10s");
                     // Waits in one-second steps so a shutdown during the delay is noticed within
                     // a second; an aborted restart leaves the count alone and the loop then
                     // exits.
                     for (int i = 0; i < 10; i++)
                     {
                        if (shuttingDown)
                           break;

                        try { Thread.sleep(1000); } catch (InterruptedException e) {}
                     }

                     if (shuttingDown)
                        log.info("server #"+serverNumber+" auto-restart aborted");
                     else
                        restartCount++;
                  }                       
                  else
                  {
                     log.error("too many restarts - dropping server #"+serverNumber);
                     break;
                  }
               }
               else
               {
                  log.info("server #"+serverNumber+" auto-restart");
                  restartCount = 1;
               }
            }
        }



        /**
         * Runs the server on this thread inside this JVM. It sets the logging context to the
         * server name for initialization, calls run, marks the status active only after run
         * returns, then polls isActive every second. exitCode is never set here, so every stop is
         * logged as a normal close.
         */
        private void runOPIServerAsClass(ProcessStatus processStatus, int channel0, int channel1, String serverName)
        {
           log.info("launching OPIServer in "+serverName+" using channels "+channel0+"/"+channel1);
           try
           {
              MultiServerLauncher.this.setContext(serverName);

              opiServer = new OPIServer();
              // Only in plain mode does the server get its own channel ports. Otherwise both ports
              // are -1, and its traffic comes from the master server or from the PED pool
              // multiplexer it is registered with.
              if (!singleSocket && !pedPoolEnabled)
            	 opiServer.initialize(useLogWindow(), null, channel0, channel1);
              else
              {
            	 opiServer.initialize(useLogWindow(), null, -1, -1);
            	 if (pedPoolEnabled)
            		 pedPoolMultiplexer.addServerInstance(opiServer, serverName);
              }
              opiServer.run();
              
              processStatus.active = true;
              processStatus.startTime = new Date().getTime()/1000;

              // The context is cleared once start-up is done, because this thread then only waits.
              MultiServerLauncher.this.clearContext();

              //wait until the server finishes
              while (opiServer.isActive())
                 Thread.sleep(1000);

              processStatus.active = false;
           }
           catch (Exception e)
           {
              // Any failure ends this run with active false; run then applies the restart policy.
              log.warn("OPIServer launch error", e);
              processStatus.active = false;
           }
        }


        /**
         * Launches OPIServer as a child java process whose working directory is the server folder,
         * so "../eftlink.jar" resolves to the jar in the primary root. Each child gets its own
         * root and log configuration.
         */
        private void runOPIServerInJVM(ProcessStatus processStatus, int channel0, int channel1, String serverName)
        {
           File rootFolder = new File(EFTLink.PRIMARY_ROOT, serverName);
           // The joined string is used only in log messages. The array below is what runs, so
           // spaces in folder paths are not split into extra arguments.
           String executable =   "java -cp ../eftlink.jar -Deftlink.root=" + rootFolder +" "   
        		   			   +  "-Dlog4j.configurationFile=" + rootFolder +File.separator+"log4j2.xml"   
        		               + " valrorel.eft.opi.server.OPIServer "+channel0+" "+channel1;

           log.info("executing <"+executable+"> in "+rootFolder);
           String[] command = { "java", "-cp", "../eftlink.jar", "-Deftlink.root=" + rootFolder,
                                "-Dlog4j.configurationFile=" + rootFolder + File.separator + "log4j2.xml",
                                "valrorel.eft.opi.server.OPIServer", "" + channel0, "" + channel1 };

           try
           {
              Process proc = Runtime.getRuntime().exec(command, null, rootFolder);

              // The status becomes active as soon as the process is spawned, which is what the
              // startup poll waits for.
              processStatus.active = true;
              processStatus.startTime = new Date().getTime()/1000;
              processStatus.process = proc;

              // Both pipes are drained on their own threads while this one waits, since a child
              // writing to an unread pipe can block. The joins after waitFor make sure all output
              // is gathered before it is read.
              StreamGobbler errorOutputGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
              StreamGobbler consoleOutputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

              errorOutputGobbler.start();
              consoleOutputGobbler.start();

              processStatus.exitCode = proc.waitFor();
              processStatus.active = false;
              errorOutputGobbler.join();
              consoleOutputGobbler.join();

              if (processStatus.exitCode != 0)
                 log.debug("exit val "+processStatus.exitCode);

              if (consoleOutputGobbler.output != null)
              {
                 log.debug("output:\n"+consoleOutputGobbler.output.trim());
                 processStatus.consoleOutput = consoleOutputGobbler.output.trim();
              }

              if (errorOutputGobbler.output != null)
              {
                 log.debug("error output:\n"+errorOutputGobbler.output.trim());
                 processStatus.errorOutput = errorOutputGobbler.output.trim();
              }
           }
           catch (Exception e)
           {
              log.warn("<"+executable+"> execution error - "+e);
              processStatus.active = false;
           }
        }


        /**
         * Stops an in-process server directly under its logging context. For a child process it
         * sends an OPI administration shutdown to its channel 0 on localhost, expecting no reply.
         * It then waits up to 1000 × 100 ms, about 100 seconds, for active to clear; only a child
         * process can then be destroyed.
         */
        private void shutdown()
        {
           log.info("shutting down server #"+serverNumber);
           if (processStatus.active)
           {
              if (opiServer != null)
              {
            	 MultiServerLauncher.this.setContext(serverNumber);
                 opiServer.shutdown();
                 MultiServerLauncher.this.clearContext();
              }
              else
              {
                 OPISession shutdownMessage = new OPIAdministrationSession("0", OPIAdministrationSession.SHUTDOWN, "localhost", channel0);
                 shutdownMessage.setApplicationSender("MultiServerLauncher");
                 shutdownMessage.sendRequestNoResponse();
              }

              for (int i = 0; i < 1000; i++)
              {
                 if (!processStatus.active)
                    break;

                 try { Thread.sleep(100); } catch (InterruptedException e) {}
              }

              if (processStatus.active)
              {
                 log.error("server #"+serverNumber+" did not respond to shutdown message - forcing termination");
                 if (processStatus.process != null)
                    processStatus.process.destroy();
              }
           }
        }

        private int serverNumber;
        private String serverName;
        private int channel0;
        private int channel1;
        private Thread thread;
        /**
         * Read by other threads: the startup poll, shutdown, and the routing in messageReceived
         * and disconnected.
         */
        ProcessStatus processStatus;
        OPIServer opiServer;
    }




    /**
     * The single-argument listener callbacks delegate to the two-argument forms with no connection
     * session.
     */
    public void connected(Socket clientSocket)
    {
       connected(clientSocket, null);
    }


    /**
     * No server is bound at connect time; messageReceived binds a socket to a server on its first
     * message.
     */
    public void connected(Socket clientSocket, OPIConnectionSession messageServerSession)
    {
    }


    public void disconnected(Socket clientSocket)
    {
       disconnected(clientSocket, null);
    }


    /**
     * Finds the server whose last recorded socket hash matches, searching from slot 1. A socket
     * that has since been replaced by a newer one for that server is not found and only gets a
     * warning. The recorded entry is left in place.
     */
    public void disconnected(Socket clientSocket, OPIConnectionSession connectionSession)
    {
       int serverNumber = 0;
       for (int i = 1; i < activeSockets.length; i++)
       {
          if (clientSocket.hashCode() == activeSockets[i])
          {
             serverNumber = i;
             break;
          }
       }

       if (serverNumber > 0)
       {
          log.debug("client socket "+OPISession.socketID(clientSocket)+" disconnected - notifying server "+serverNumber);

          setContext(serverNumber);
          serverList[serverNumber].opiServer.disconnected(clientSocket, connectionSession);
          clearContext();
       }
       else
       {
          log.warn("client socket "+OPISession.socketID(clientSocket)+" disconnected - unable to determine associated server");
       }
             
    }


    public void messageReceived(OPISession messageSession)
    {
       messageReceived(messageSession, null);
    }


    /**
     * Uses the longest run of digits at the end of the workstation id: "POS012" gives 12, "Till"
     * gives 0. A digit run too large for an int makes parseInt throw.
     */
    public void messageReceived(OPISession messageSession, OPIConnectionSession connectionSession)
    {
       // obtain workstation number
       String workstationId = messageSession.getWorkstationID();
       if (workstationId != null)
       {
          int digits = 0;
          for (int i = workstationId.length()-1; i >= 0; i--)
          {
             if (Character.isDigit(workstationId.charAt(i)))
                digits++;
             else
                break;
          }

          int workstationNumber = digits > 0 ? Integer.parseInt(workstationId.substring(workstationId.length() - digits)) : 0;
          log.debug("pos number extracted as "+workstationNumber);

          
          // forward the session to the printer pool manager
          if (messageSession instanceof OPIDeviceSession && ((OPIDeviceSession) messageSession).getDeviceRequest().getTarget() == DeviceRequest.PRINTER &&
        	  printerPoolEnabled)
          {
             if (printerPoolManager != null)
             {
                log.info("relaying session to printer pool manager");
                printerPoolManager.processPrintRequest((OPIDeviceSession) messageSession, workstationNumber);
             }
             else
             {
                log.warn("print request, but printer pool manager not (yet) running");
                messageSession.sendResponse();
             }
          }

          // forward session to the assigned OPI server instance
          else if (workstationNumber < serverList.length && serverList[workstationNumber] != null
                   && serverList[workstationNumber].opiServer != null)
          {
             log.info("workstation id <" + workstationId + "> relaying session to server " + workstationNumber);

             setContext(workstationNumber);
             // A socket the server has not seen before is bound to it: the hash is recorded for
             // disconnected, the connection's log appender is named after the server, and the
             // server is told of the connection before it gets the message.
             if (activeSockets[workstationNumber] != messageSession.getSocket().hashCode())
             {
                activeSockets[workstationNumber] = messageSession.getSocket().hashCode();
                if (connectionSession != null)
                   connectionSession.setLogAppender(serverList[workstationNumber].serverName);
                serverList[workstationNumber].opiServer.connected(messageSession.getSocket(), connectionSession);
             }
             
             log.info("received from " + OPISession.socketID(messageSession.getSocket()) + ":\n" +
             FormattedXML.prettyPrint(messageSession.getRqstXML().getText()));
             // The message is handed over under the server's logging context, which is cleared
             // afterwards.
             serverList[workstationNumber].opiServer.messageReceived(messageSession);
             
             clearContext();

             
          }

          else
          {
        	log.error("no OPIServer instance for workstation id <"+workstationId+">");
            messageSession.sendResponse();
          }
       }
       else
       {
          log.error("missing workstation id");
          // With no id to route on, the session is ended without a response.
          messageSession.terminate();
       }
    
    }


    /**
     * Sets shuttingDown first so the restart loops stop relaunching servers as they exit. Servers
     * stop one at a time, each waiting up to about 100 seconds, and then the printer pool and the
     * PED multiplexer stop.
     */
    public void shutdownHook()
    {
       log.info("MultiServerLauncher - shutting down");
       shuttingDown = true;

       if (log instanceof EPSLogger)
          EPSLogger.setLogWindowEnabled(false);

       // An exception while stopping one server is logged so the other servers and the printer
       // and PED pools are still shut down.
       for (int i = 1; i < serverList.length; i++)
       {
          try
          {
	          if (serverList[i] != null)
	             serverList[i].shutdown();
          }
          catch (Exception e)
          {
             log.error("error shutting down server #" + i, e);
          }
       }
       
       
       if (printerPoolManager != null)
          printerPoolManager.shutdown();
       if (pedPoolMultiplexer != null)
    	  pedPoolMultiplexer.shutdown();

       log.info("MultiServerLauncher - shutdown done");
    }


    /**
     * Reads a stream line by line to its end and joins the lines with newlines, so output stays
     * null when nothing was read. A read error is logged and keeps what was read so far.
     */
    private class StreamGobbler extends Thread
    {
        StreamGobbler(InputStream is, String type)
        {
            this.is = is;
        }

        public void run()
        {
           try
           {
              BufferedReader br = new BufferedReader(new InputStreamReader(is));

              String line = null;

              while ((line = br.readLine()) != null)
              {
            	 if (output == null)
            		 output = line;
            	 else
            		 output += ("\n" + line);
              }
           }
           catch (Exception e)
           {
              log.error("StreamGobbler exception - ", e);
           }
        }

        InputStream is;
        String output = null;
    }

    private void clearContext()
    {
       EPSContextProperties.clear();
    }



    /**
     * Needs a non-null serverList entry for the number.
     */
    private void setContext(int serverNumber)
    {
       setContext(serverList[serverNumber].serverName);
    }


    /**
     * Clears earlier context values before setting Instance and pointing the logger's appender at
     * the instance name, so the lines that follow go to that server's log.
     */
    private void setContext(String instance)
    {
       EPSContextProperties.clear();
       EPSContextProperties.put("Instance", instance);
       log.setAppender(instance);
    }
    
    
    /**
     * A synchronized test-and-clear, so only the first OPIServer initialized in this JVM gets the
     * log window even when several instance threads initialize at once.
     */
    private synchronized boolean useLogWindow()
    {
       if (useLogWindow)
       {
          useLogWindow = false;
          return true;
       }
       else
          return false;
    }
	 

    
    /**
     * Static because main sets it before the launcher is constructed.
     */
    private static boolean useLogWindow = false;
    /**
     * Both arrays start empty so shutdownHook and disconnected loop over nothing when no servers
     * are configured.
     */
    private ServerInstance[] serverList = new ServerInstance[0];
    private int[] activeSockets = new int[0];
    /**
     * Written by the shutdown hook thread and read by every instance thread.
     */
    private boolean shuttingDown = false;
    private boolean multiJVM = false;
    private boolean singleSocket = false;
    OPIMessageServer masterChannel0Server;
    protected static EPSLogger log;
    
    private boolean printerPoolEnabled;
    private PrinterPoolManager printerPoolManager;
    private boolean pedPoolEnabled;
    private PedPoolMultiplexer pedPoolMultiplexer;

}
