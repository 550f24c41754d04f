package valrorel.eft.common;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSCoreConfig;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;

/**
 * Builds the list of EPS cores. Core 0 is the primary: if it fails, no cores are returned at all.
 */
public class EPSCoreFactory {
	private static final String EFTLINKCORE_VERSION_FILENAME = "EFTLinkCore?.Version";
	private static EPSLogger log = EPSLogger.getEPSLogger(EPSCoreFactory.class);

	/**
	 * Retrieve a list of EPS Cores as defined in a list of EPSCoreConfig's.
	 * @param coreList an array of EPSCoreConfigs defining the cores to load
	 * @param baseProperties the base properties (e.g. {@code opos.properties})
	 * @param host the EFTlink host running the core
	 * @return an array of EPS cores wrapped up in a proxy - any optional cores that cannot be loaded are not returned (i.e. will not be null)
	 */
	public static EPSCoreProxy[] getCores(EPSCoreConfig[] coreList, EPSProperties baseProperties, EPSHost host) {
		int numCores;
		EPSCoreProxy[] result;
		EPSProperties coreProperties, combinedProperties;
		EPSCoreProxy core;

		if (coreList == null) {
			// With no explicit list, the NumEPSCores and EPSCore<n> keys of the base properties
			// define the cores.
			return getCores(baseProperties, host);	// get core list as defined in opos.properties file
		}

		numCores = coreList.length;
		result = new EPSCoreProxy[numCores];

		for (int i = 0; i < numCores; i++) {
			coreProperties = coreList[i].getProperties();			// retrieve local core-specific properties 
			// Each core gets its own copy, so its overrides touch neither the base nor other
			// cores. Core-specific values win on a clashing key.
			combinedProperties = (EPSProperties)baseProperties.clone();
			if (coreProperties != null) {
				combinedProperties.putAll(coreProperties);			// combine with base default properties
			}

			core = instantiateCore(coreList[i].getCoreSpec(), i, combinedProperties, host);
			if (core != null) {
				result[i] = core;
				if (coreList[i].getAlias() != null) {
					result[i].setAlias(coreList[i].getAlias());
				}
				log.info("Core " + result[i].getAlias() + "/" + core.getId() + " initialised as core " + i);
			}
			else {
				// if the primary core fails, abort initialisation
				if (i == 0) {
					log.error("primary core failed - aborting initialisation");
					// Callers get null here, not an empty array.
					result = null;
					break;
				}
				else {
					// Cores after the first failed one are never tried. With 3 cores and core 1
					// failing, only core 0 is returned, in an array of length 1, so no entry is
					// null.
					log.warn("core " + i + " failed, but primary was successful - truncating core list");
					EPSCoreProxy[] oldResult = result;
					result = new EPSCoreProxy[i]; 
					for (int j = 0; j < i; j++) {
						result[j] = oldResult[j];
					}
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Retrieve a list of EPS Cores as defined in the properties file
	 * @param properties the base properties (e.g. {@code opos.properties})
	 * @param host the EFTlink host running the core
	 * @return an array of EPS cores wrapped up in a proxy - any optional cores that cannot be loaded are not returned (i.e. will not be null)
	 */
	public static EPSCoreProxy[] getCores(EPSProperties properties, EPSHost host) {
		// Defaults to a single core. A value of 0 yields an empty array.
		int numCores = properties.getInteger("NumEPSCores", 1);
		EPSCoreProxy[] result = new EPSCoreProxy[numCores];
		String coreSpec;
		EPSCoreProxy core;

		for (int i = 0; i < numCores; i++) {
			// A missing EPSCore<n> key gives null, which instantiateCore rejects, so a gap ends
			// the list like a failed core.
			coreSpec = properties.getProperty("EPSCore" + i, null);
			core = instantiateCore(coreSpec, i, properties, host);
			if (core != null) {
				result[i] = core;
				if (properties.getProperty("EPSCore" + i + "Alias") != null) {
					result[i].setAlias(properties.getProperty("EPSCore" + i + "Alias"));
				}
				log.info("Core " + result[i].getAlias() + "/" + core.getId() + " initialised as core " + i);
			}
			else {
				// if the primary core fails, abort initialisation
				if (i == 0) {
					log.error("primary core failed - aborting initialisation");
					result = null;
					break;
				}
				else {
					log.warn("core " + i + " failed, but primary was successful - truncating core list");
					EPSCoreProxy[] oldResult = result;
					result = new EPSCoreProxy[i]; 
					for (int j = 0; j < i; j++) {
						result[j] = oldResult[j];
					}
					break;
				}
			}
		} // end for

		return result;
	}

	/**
	 * Instantiate an EPSCore for the given coreName.<br>
	 * <p>
	 * The coreName can identify the core by either a name or a class-path<br>
	 * <p>
	 * For instance to load the OPI client core you can either specify<ul>
	 * <li>the actual class-path: valrorel.eft.opi.client.OPIClient</li>
	 * <li>the alias: OPIClient</li></ul>
	 * 
	 * @param coreName the class-path or alias to determine what core to load
	 * @param id the position of the core being loaded in the list of cores for the system (used to uniquely identify the core instance)
	 * @param properties the properties file that was used to create the Core
	 * @param host the EFTlink host running the core
	 * @return an EPSCoreProxy wrapping the core or {@code null} if the core cannot be loaded
	 */
	public static EPSCoreProxy instantiateCore(String coreName, int id, EPSProperties properties, EPSHost host) {
		EPSCoreProxy result;
		String className;
		String[] params = null;
		int delimiterPos;

		// cannot instantiate 'null' core
		if (coreName == null) {
			log.error("invalid null core");
			return null;
		}
		
		result = null;
		className = null;

		// Check the core string for parameters - the name is followed by a space and a comma-separated
		// parameter list.  For instance "coreName param1,param2"
		delimiterPos = coreName.indexOf(" ");
		if (delimiterPos >= 0) {
			params = coreName.substring(delimiterPos + 1).trim().split(",");
			coreName = coreName.substring(0, delimiterPos).trim();
		}
		else {
			coreName = coreName.trim();
		}

		// first check to see if core is able to be loaded from list of core aliases
		if ("Simulated".equalsIgnoreCase(coreName)) {
			className = "valrorel.eft.test.EPSSimulator";
		}
		else if ("EftDevice".equalsIgnoreCase(coreName) || "ACK".equalsIgnoreCase(coreName)) {
			className = "valrorel.eft.eftdevice.core.EftDeviceCore";
		}
		else if ("OPIClient".equalsIgnoreCase(coreName)) {
			className = "valrorel.eft.opi.client.OPIClient";
		}
		else if ("CardReader".equalsIgnoreCase(coreName)) {
			className = "valrorel.eft.cardreader.CardReader";
		}
		else {
			className = coreName;
		}

		// now attempt to get a handle to the class
		try {
			Class<?> coreClass = Class.forName(className);
			EPSCoreProxy coreProxy = new EPSCoreProxy(coreClass, id);
			log.info(coreName + " class loaded");

			// A class that fails validation is released and yields null.
			if (coreProxy.validateCore()) {
				result = coreProxy;
					
				// initialise the core
				result.init(host, params, properties);

				// set core alias - better naming for logging purposes 
				if (coreName.indexOf('.') > 0) {
					result.setAlias(coreName.substring(coreName.lastIndexOf('.') + 1));
				}
				else {
					result.setAlias(coreName);
				}
			}
			else {
				// gone wrong somewhere along the line...
				log.error("invalid core class");
				coreProxy.release();
				result = null;
			}
		}
		catch (ClassNotFoundException e) {
			log.error(className + " not in classpath");
		}
		// lazy catch - can't really do much to recover
		catch (Throwable t) {
			log.error("failed to instantiate core " + coreName + ": ", t);
			if (result != null) {
				result.release();
			}
			result = null;
		}

		return result;
	}
}
