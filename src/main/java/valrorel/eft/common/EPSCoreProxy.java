package valrorel.eft.common;

import java.lang.reflect.Method;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCore;
import valrorel.eft.interfaces.EPSCore_1_1;
import valrorel.eft.interfaces.EPSCore_1_2;
import valrorel.eft.interfaces.EPSCore_1_3;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSCore_1_5;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.StoreInformation;

/**
 * Proxy class to handle different core versions.
 * 
 * Differences between version 1.1 and 1.2:
 *		posTransactionInProgress() may take a transaction number
 *
 * Differences between version 1.2 and 1.3:
 *		deviceAccess() method added
 *
 * Differences between version 1.3 and 1.4:
 *		logon() takes store ID
 *
 * Differences between version 1.4 and 1.5:
 *		logon() takes extended configuration info
 */
public class EPSCoreProxy implements EPSCore_1_5 {
    private EPSLogger log = EPSLogger.getEPSLogger(EPSCoreProxy.class);
	
	/**
	 * Typed as EPSCore_1_4 even for older cores, so the calls made directly on it are compiled
	 * against the 1.4 method set. Legacy signatures are reached only through the reflective Method
	 * fields.
	 */
	private EPSCore_1_4 core;			// actual core
	private Class<?> coreVersion;			// version as EPSCore
	/**
	 * 0 means init() calls the core directly. 1 means the two-argument init(EPSHost, String[]) is
	 * invoked reflectively without the properties.
	 */
	private int initVersion;				// supported init() version
	private Method initMethod;			// init() method
	/**
	 * 0 means logon(posID, operatorID) calls the core directly. 1 means the single-argument
	 * logon(String) is invoked reflectively.
	 */
	private int logonVersion;			// supported logon() version
	private Method logonMethod;			// logon() method
	/**
	 * 0 means abort() calls the core directly; -1 means the core has no abort() of its own. Cores
	 * of version 1.1 or later keep 0.
	 */
	private int abortVersion;			// supported abort() version
	private Method abortMethod;			// abort() method
	private Method[] methodList;			// list of declared core methods
	private boolean active;				// set for core active
	private int id;						// cores ID number
	private String alias;				// eps alias
	
	/**
	 * Create proxy class based on the specified class
	 */
	public EPSCoreProxy(Class<?> clazz, int id) throws IllegalAccessException, InstantiationException {
		this.id = id;
		// The tag is set before instantiation so log lines from the core's constructor carry "C"
		// plus the ID.
		log.setTag("C" + id);
		
		// The class needs an accessible no-argument constructor. It must also be assignable to
		// EPSCore_1_4, or the cast throws ClassCastException.
		core = (EPSCore_1_4) clazz.newInstance();
		
		log.revertTag();
	}
	
	/**
	 * Setup proxy class based on the specified EPS Core object
	 */
	public EPSCoreProxy(EPSCore_1_4 core) {
		// The ID stays 0 here, so log lines from this proxy are tagged "C0".
		this.core = core;
	}
	
	/**
	 * Cleanup
	 */
	public void release() {
		// Any later call through this proxy dereferences a null core.
		core = null;
	}

	/**
	 * Get the name of the EPS core this is wrapping
	 */
	public String getName() {
		return core.getClass().getName();
	}

    /**
     * Get the contained EPSCore
     * 
     * @return  contained EPSCore
     */
    public EPSCore_1_4 getCore() {
        return core;
    }
    
	/**
	 * Validate the core - ensures this adheres to the specified standard of the various versions
	 * 
	 * @return	true if validated and usable
	 */
	public boolean validateCore() {
		// A failed check clears this but checking carries on, so one pass logs every problem with
		// the core.
		boolean valid = true;		// assume success
		
		try {
			// Checked newest first, so a core that matches several versions is recorded as the
			// newest it implements.
			if (EPSCore_1_5.class.isAssignableFrom(core.getClass())) {
				log.info(core.getClass().getName() + " implements EPSCore_1_5");
				coreVersion = EPSCore_1_5.class;
			}
			else if (EPSCore_1_4.class.isAssignableFrom(core.getClass())) {
				log.info(core.getClass().getName() + " implements EPSCore_1_4");
				coreVersion = EPSCore_1_4.class;
			}
			else if (EPSCore_1_3.class.isAssignableFrom(core.getClass())) {
				log.info(core.getClass().getName() + " implements EPSCore_1_3");
				coreVersion = EPSCore_1_3.class;
			}
			else if (EPSCore_1_2.class.isAssignableFrom(core.getClass())) {
				log.info(core.getClass().getName() + " implements EPSCore_1_2");
				coreVersion = EPSCore_1_2.class;
			}
			else if (EPSCore_1_1.class.isAssignableFrom(core.getClass())) {
				log.info(core.getClass().getName() + " implements EPSCore_1_1");
				coreVersion = EPSCore_1_1.class;
			}
			else {
				log.info(core.getClass().getName() + " implements EPSCore");
				coreVersion = EPSCore.class;
			}
		}
		catch (Exception e) {
			log.error("unable to establish EPSCore version number for " + core.getClass().getName() + "");
			valid = false;
		}
		
		// validate all implemented methods - allow out-of-date methods where possible
		if (coreVersion == EPSCore.class) {
			// standard EPSCore_1_0 adapter - do not use this for future versions
			// we accept out-of-date methods
			try {
				// getMethod also finds public inherited methods. The declaring-class test
				// separates a real implementation from the one EPSCore supplies.
				initMethod = core.getClass().getMethod("init", EPSHost.class, String[].class, EPSProperties.class);
				
				// make sure that this is not the method in EPSCore
				// (which superclass will always have)
				if (initMethod.getDeclaringClass() == EPSCore.class)
					initMethod = null;
			}
			catch (Exception e) {
				log.error("invalid <init> method in " + core.getClass().getName() + "");
				valid = false;
			}
			
			if (initMethod == null) {
				// no init method with correct parameters - try out-of-date method
				try {
					initMethod = core.getClass().getMethod("init", EPSHost.class, String[].class);
					// initVersion stays 0 when the three-argument init is implemented, so init()
					// then calls the core directly.
					initVersion = 1;
					
					log.info(core.getClass().getName() + " uses out-of-date version (" + initVersion  + ") init()");
				}
				catch (Exception e) {
					log.error("invalid <init> method in " + core.getClass().getName() + " - " + e);
					valid = false;
				}
			}
			
			try {
				logonMethod = core.getClass().getMethod("logon", String.class, String.class);
				
				// make sure that this is not the method in EPSCore
				// (which superclass will always have)
				if (logonMethod.getDeclaringClass() == EPSCore.class)
					logonMethod = null;
			}
			catch (Exception e) {
				log.error("invalid <logon> method in " + core.getClass().getName() + " - " + e);
				valid = false;
			}
			
			if (logonMethod == null) {
				// no logon method with correct parameters - try out-of-date method
				try {
					logonMethod = core.getClass().getMethod("logon", String.class);
					logonVersion = 1;
					
					log.info(core.getClass().getName() + " uses out-of-date version (" + logonVersion  + ") logon()");
				}
				catch (Exception e) {
					log.error("invalid <logon> method in " + core.getClass().getName() + " - " + e);
					valid = false;
				}
			}
			
			try {
				// A null parameter-type array means the no-argument method.
				if (core.getClass().getMethod("logoff", (Class[]) null).getDeclaringClass() == EPSCore.class) {
					log.error("invalid <logoff> method in " + core.getClass().getName() + ""); valid = false;
				}
			}
			catch (Exception e) {
				log.error("invalid <logoff> method in " + core.getClass().getName() + " - " + e); valid = false;
			}
			try {
				if (core.getClass().getMethod("reconciliation", int.class).getDeclaringClass() == EPSCore.class) {
					log.error("invalid <reconciliation> method in " + core.getClass().getName() + ""); valid = false;
				}
			}
			catch (Exception e) {
				log.error("invalid <reconciliation> method in " + core.getClass().getName() + " - " + e); valid = false;
			}
			try {
				if (core.getClass().getMethod("maintenance", (Class[]) null).getDeclaringClass() == EPSCore.class) {
					log.error("invalid <maintenance> method in " + core.getClass().getName() + ""); valid = false;
				}
			}
			catch (Exception e) {
				log.error("invalid <maintenance> method in " + core.getClass().getName() + " - " + e); valid = false;
			}
			try {
				if (core.getClass().getMethod("authorise", EPSRequest.class).getDeclaringClass() == EPSCore.class) {
					log.error("invalid <authorise> method in " + core.getClass().getName() + ""); valid = false;
				}
			}
			catch (Exception e) {
				log.error("invalid <authorise> method in " + core.getClass().getName() + " - " + e); valid = false;
			}
			try {
				if (core.getClass().getMethod("posTransactionInProgress", boolean.class).getDeclaringClass() == EPSCore.class) {
					log.error("invalid <posTransactionInProgress> method in " + core.getClass().getName() + ""); valid = false;
				}
			}
			catch (Exception e) {
				log.error("invalid <posTransactionInProgress> method in " + core.getClass().getName() + " - " + e); valid = false;
			}
			try {
				if (core.getClass().getMethod("shutdown", (Class[]) null).getDeclaringClass() == EPSCore.class) {
					log.error("invalid <shutdown> method in " + core.getClass().getName() + ""); valid = false;
				}
			}
			catch (Exception e) {
				log.error("invalid <shutdown> method in " + core.getClass().getName() + " - " + e); valid = false;
			}
			
			// optional abort() method
			try {
				// abortVersion stays 0 when the core declares abort(), so abort() calls it
				// directly.
				abortMethod = core.getClass().getMethod("abort", (Class[]) null);
				
				// as this is optional, it's OK if this is not there, but other
				// methods are mandatory, so these should not be in EPSCore
				if (abortMethod.getDeclaringClass() == EPSCore.class) {
					abortMethod = null;
					abortVersion = -1; // not supported
					log.info("<abort> method not supported by " + core.getClass().getName() + "");
				}
			}
			catch (Exception e) {
				log.error("invalid <abort> method in " + core.getClass().getName() + ""); valid = false;
			}
		}
		else {
			// version 1.1 or later adapter - do not allow out-of-date methods
			try {
				// The newest logon signature is tried first, down to two arguments. logonVersion
				// stays 0 either way. The three- and four-argument logon overloads choose their
				// argument count from coreVersion, so the method found here has to match that
				// version.
				this.logonMethod = core.getClass().getMethod("logon", String.class, String.class, String.class, StoreInformation.class);
			}
			catch (Exception e4) {
				try {
					this.logonMethod = core.getClass().getMethod("logon", String.class, String.class, String.class);
				}
				catch (Exception e3) {
					try {
						this.logonMethod = core.getClass().getMethod("logon", String.class, String.class);
					}
					catch (Exception e) {
						log.error("invalid <logon> method in " + core.getClass().getName() + " - " + e); valid = false;
					}
				}
			}
		}
		
		return valid;
	}
	
	/*
	 * EPSCore implementation
	 */
	
	/**
	 * Obtain the core version and name
	 */
	@Override
	public String getId() {
		// Every call tags log output with this core's ID for its duration, then restores the
		// previous tag.
		log.setTag("C" + id);
		
		String result = core.getId();
		
		log.revertTag();
		
		return result;
	}
	
	/**
	 * Initialise core with specified parameters
	 */
	@Override
	public void init(EPSHost host, String[] params, EPSProperties properties) {
		log.setTag("C" + id);
		
		if (initVersion == 0)
			core.init(host, params, properties);
		else {
			Object[] args;
			
			switch (initVersion) {
				case 1:
					args = new Object[] { host, params };
					break;
				default:
					args = new Object[] { host, params, properties };
					break;
			}
			
			// Exceptions from the core are logged and not passed on, so the caller gets no sign
			// that init failed.
			try {
				// call method version supported by core
				initMethod.invoke(core, args);
			}
			catch (Throwable t) {
				log.error("init failed - " + t);
			}
		}
		
		log.revertTag();
	}
	
	/**
	 * Logon to specified terminal
	 */
	@Override
	public EPSResult logon(String posID, String operatorID) {
		log.setTag("C" + id);
		
		// Set for the duration of the core call so isActive() reports an operation in progress.
		active = true;
		EPSResult result;
		if (logonVersion == 0)
			result = core.logon(posID, operatorID);
		else {
			Object[] args;
			
			switch (logonVersion) {
				case 1:
					// The out-of-date logon takes only the terminal, so operatorID is dropped.
					args = new Object[] { posID };
					break;
				default:
					args = new Object[] { posID, operatorID };
					break;
			}
			
			try {
				result = (EPSResult) logonMethod.invoke(core, args);
			}
			catch (Throwable t) {
				log.error("logon failed - " + t);
				result = new EPSResult(false);
			}
		}
		active = false;
		
		log.revertTag();
		
		return result;
	}
	
	/**
	 * Logon to specified POS terminal
	 */
	@Override
	public EPSResult logon(String posID, String storeID, String operatorID) {
		log.setTag("C" + id);
		
		active = true;
		EPSResult result = new EPSResult(false);
		// A 1.5 core gets null store information. A 1.4 core gets the store ID. Older cores get
		// neither. This relies on validateCore() having set logonMethod. Otherwise the invoke
		// fails and is caught below as a failed result.
		Object[] args;
		
		// use correct number of parameters
		if (coreVersion == EPSCore_1_5.class)
			args = new Object[] { posID, storeID, operatorID, null };
		else if (coreVersion == EPSCore_1_4.class)
			args = new Object[] { posID, storeID, operatorID };
		else
			args = new Object[] { posID, operatorID };
		
		try {
			result = (EPSResult) logonMethod.invoke(core, args);
		}
		catch (Throwable t) {
			log.error("logon failed - " + t);
			result = new EPSResult(false);
		}
		active = false;
		
		log.revertTag();
		
		return result;
	}

	/**
	 * Advanced logon to specified POS terminal
	 * 
	 * @param posID	terminal
	 * @param storeID	store ID
	 * @param operatorID	operator
	 * @param storeInfo	extended configuration
	 */
	@Override
	public EPSResult logon(String posID, String storeID, String operatorID, StoreInformation storeInfo) {
		log.setTag("C" + id);
		
		active = true;
		EPSResult result = new EPSResult(false);
		// The store information reaches only 1.5 cores. A 1.4 core gets the store ID, and older
		// cores get just terminal and operator.
		Object[] args;
		
		// use correct number of parameters
		if (coreVersion == EPSCore_1_5.class)
			args = new Object[] { posID, storeID, operatorID, storeInfo };
		else if (coreVersion == EPSCore_1_4.class)
			args = new Object[] { posID, storeID, operatorID };
		else
			args = new Object[] { posID, operatorID };
		
		try {
			result = (EPSResult) logonMethod.invoke(core, args);
		}
		catch (Throwable t) {
			log.error("logon failed - " + t);
			result = new EPSResult(false);
		}
		active = false;
		
		log.revertTag();
		
		return result;
	}
	
	/**
	 * Logoff
	 */
	@Override
	public EPSResult logoff() {
		log.setTag("C" + id);
		
		active = true;
		EPSResult result = core.logoff();
		active = false;
		
		log.revertTag();
		
		return result;
	}
	
	/**
	 * Perform settlement
	 */
	@Override
	public EPSResult reconciliation(int reconciliationType) {
		log.setTag("C" + id);
		
		active = true;
		EPSResult result = core.reconciliation(reconciliationType);
		active = false;
		
		log.revertTag();
		
		return result;
	}
	
	/**
	 * Maintenance
	 */
	@Override
	public void maintenance() {
		log.setTag("C" + id);
		
		active = true;
		core.maintenance();
		active = false;
		
		log.revertTag();
	}
	
	/**
	 * Authorise transaction
	 */
	@Override
	public EPSResult authorise(EPSRequest request) {
		log.setTag("C" + id);
		
		active = true;
		EPSResult result;
		try {
			result = core.authorise(request);
		}
		finally {
			active = false;
			
			log.revertTag();
		}
		
		return result;
	}
	
	/**
	 * POS transaction in progress
	 */
	@Override
	public void posTransactionInProgress(boolean transactionInProgress) {
		log.setTag("C" + id);
		
		active = true;
		core.posTransactionInProgress(transactionInProgress);
		active = false;
		
		log.revertTag();
	}
	
	/**
	 * Another POS transaction in progress
	 */
	@Override
	public void posTransactionInProgress(long transactionNumber) {
		log.setTag("C" + id);
		
		// A core older than 1.2 is only told that a transaction is in progress; the transaction
		// number is not passed on.
		active = true;
		
		// current core may not support new version, which must be checked for
		if (EPSCore_1_2.class.isAssignableFrom(core.getClass()))
			core.posTransactionInProgress(transactionNumber);
		else
			core.posTransactionInProgress(true);
		
		active = false;
		
		log.revertTag();
	}
	
	/**
	 * Shutdown
	 */
	@Override
	public void shutdown() {
		log.setTag("C" + id);
		
		// Unlike the other operations, shutdown does not mark the core active.
		core.shutdown();
		
		log.revertTag();
	}
	
	/*
	 * EPSCore_1_1 implementation
	 */
	
	private volatile boolean abortInProgress = false;
	
	/**
	 * Abort operation in progress
	 */
	@Override
	public void abort() {
		log.setTag("C" + id);
		
		// A second abort that arrives while the core's abort() is still running is dropped, not
		// queued.
		synchronized (this) {
			if (abortInProgress) {
				log.info("abort already being processed - ignoring new request");
				log.revertTag();
				return;
			}
			
			this.abortInProgress = true;
		}
		
		if (abortVersion == 0)
			// core supports abort() method
			core.abort();
		else
			// core does not support this
			log.info("core " + core.getClass().getName() + " does not support abort()");
		
		this.abortInProgress = false;
		
		log.revertTag();
	}
	
	/*
	 * overrides for EPSCore_1_1 methods that may not be exposed as non-optional
	 */
	
	@Override
	public boolean getCapReversal() {
		// These always report false, whatever the core supports; getCapability() queries the core
		// itself.
		return false;
	}
	
	@Override
	public boolean getCapManualPAN() {
		return false;
	}
	
	@Override
	public boolean getCapCancellation() {
		return false;
	}
	
	/**
	 * Obtain specified capability, returning result as Object. Since this may not
	 * be a standard EPSCore-defined property but exposed by the actual core,
	 * check to see if found.
	 * 
	 * @param property  property to find, ending 'xyz' would reference keyword 'getCapxyz'
	 * @return  "UNKNOWN" if not defined, "ERROR" if unable to obtain, or property
	 */
	public Object getCapability(String property) {
		// "UNKNOWN" is returned when the core has no such method; "ERROR" is returned when the
		// call fails.
		Object result = "UNKNOWN";
		
		// create list of methods from current class once and reuse it
		if (methodList == null)
			methodList = core.getClass().getDeclaredMethods();
		
		boolean found = false;
		
		// Only methods declared by the core's own class are searched, so a getCap method inherited
		// from a superclass gives "UNKNOWN". The first name match is used. If it takes parameters
		// or is not accessible, the invoke fails and the result is "ERROR".
		for (int i = 0; i < methodList.length && !found; i++) {
			if (methodList[i].getName().equals("getCap" + property)) {
				try {
					result = methodList[i].invoke(core, (Object[]) null);
				}
				catch (Exception e) {
					log.error("failed in call to getCap" + property);
					result = "ERROR";
				}
				
				found = true;
			}
		}
		
		if (!found) {
			log.info("core " + core.getClass().getName() + " has no getCap" + property + "() method");
		}
		
		return result;
	}
	
	/**
	 * Determine whether core is currently active?
	 * 
	 * @return  true is an operation is in progress
	 */
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Get alias
	 * 
	 * @return  alias field
	 */
	public String getAlias() {
		return alias;
	}
	
	/**
	 * Set alias
	 * 
	 * @param alias  new value
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * Device access - allow core to handle
	 * 
	 * @param request  device request
	 * @return  device response
	 */
	@Override
	public DeviceResponse deviceAccess(DeviceRequest request) {
		log.setTag("C" + id);
		
		active = true;
		// Cores older than 1.3 get this unsuccessful response without being called.
		DeviceResponse response = new DeviceResponse(false);

		if (EPSCore_1_3.class.isAssignableFrom(core.getClass()))
			response = core.deviceAccess(request);
		else
			// core does not support this
			log.warn("DeviceAccess not supported by this core");
		active = false;

		log.revertTag();

		return response;
	}
}
