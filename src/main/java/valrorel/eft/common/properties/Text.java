/*
 * Keeps a static table of TXT_ and CURRENCY_ texts built from language property files and
 * configuration properties. initialise splits a code such as "en_gb" into a base and an extended
 * suffix. It loads Lang<BASE>.properties, then Lang<EXTENDED>.properties, so later entries
 * override earlier ones, and then copies matching configuration keys. add layers supplementary
 * files on top. translate and currency look keys up and cache a fallback for any key that is
 * missing.
 */
package valrorel.eft.common.properties;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;

public class Text {

	private static EPSLogger log = EPSLogger.getEPSLogger(Text.class);

	private static Properties textStore = new Properties();
	private static String baseSuffix = null;
	private static String extendedSuffix = null;

	private static void loadFile(String suffix)
	{
		loadFile(suffix, null);
	}

	private static void loadFile(String suffix, String localFolderPath)
	{
		try {

			File path;
			// Null or "." means the instance root. Paths starting "./" or "../" are resolved under
			// that root with '/' turned into the platform separator. Any other path is used as
			// given.
			if ((localFolderPath != null) && !localFolderPath.equals("."))
			{
				if ((localFolderPath.startsWith("../")) || (localFolderPath.startsWith("./")))
				{
					String subFolder = File.separator + localFolderPath.replace('/', File.separatorChar);
					path = new File(EFTLink.INSTANCE_ROOT() + subFolder);
				}
				else
					path = new File(localFolderPath);
			}
			else
				path = EFTLink.INSTANCE_ROOT();

			if (EFTLink.isValidFolder(path))
			{
				String filename = "Lang" + suffix + ".properties";
				File localFile = new File(path, filename);
				if (localFile.exists()) // Local language file exists (any suffix)
				{
					log.info("found local translation file " + localFile.getCanonicalPath());
					textStore.putAll(new EPSFileProperties(filename, localFolderPath));
				}
				else if (textStore.isEmpty() || (suffix.length() > 2)) // No base file or this is extended suffix
				{
					URL url = new Text().getClass().getResource("/" + filename);
					if (url != null)
					{
						log.info("found stored translation file " + url.getPath());
						textStore.putAll(new EPSFileProperties(url));
					}
				}
			}
			else
				log.info("local translation file not in valid location: " + localFolderPath);
		} catch (Exception e) {
			log.info("could not load translation file for suffix " + suffix + ": " + e);
		}
	}

	public static void initialise(boolean reset, String suffix, Properties configProperties)
	{
		if (reset) textStore.clear();
		// Example: "en_gb" gives base "EN" and extended "EN_GB"; "fr" gives base "FR" and no
		// extended suffix.
		int bar = suffix.indexOf('_');
		if (bar != -1)
		{
			baseSuffix = suffix.substring(0, bar).toUpperCase();
			extendedSuffix = suffix.toUpperCase();
			log.info(extendedSuffix + " taken as extending " + baseSuffix);
		}
		else
		{
			baseSuffix = suffix.toUpperCase();
			extendedSuffix = null;
		}
		loadFile(baseSuffix, configProperties.getProperty("LanguageFolder"));
		if (extendedSuffix != null) loadFile(extendedSuffix, configProperties.getProperty("LanguageSubFolderName"));
		add(configProperties);
	}
	public static void add(String supplementarySuffix, Properties properties)
	{
		add(supplementarySuffix, properties, properties.getProperty("LanguageFolder", null));
	}
	public static void add(String supplementarySuffix, Properties properties, String languageFolder)
	{
		log.info("extending translation for " + supplementarySuffix);
		// Relies on initialise having set baseSuffix. Example: supplementary "POS" with base EN
		// and extended EN_GB loads LangEN_POS, then LangEN_GB_POS; both are longer than two
		// characters, so either can come from the classpath.
		loadFile(baseSuffix + "_" + supplementarySuffix, languageFolder);
		if (extendedSuffix != null) loadFile(extendedSuffix + "_" + supplementarySuffix, languageFolder);
		add(properties);
	}
	public static void add(Properties properties)
	{
		if (properties != null)
		{
			Enumeration<?> propertyList = properties.propertyNames();
			while (propertyList.hasMoreElements())
			{
				String property = (String)propertyList.nextElement();
				// Only TXT_ and CURRENCY_ keys are copied, and they replace entries loaded from
				// files.
				if (property.matches("TXT_.+|CURRENCY_.+"))
					textStore.put(property, properties.getProperty(property));
			}
		}
	}

	public static String translate(String original)
	{
		if (original == null) return "";
		// Example: "Card declined" becomes key "TXT_Card_declined"; newlines are stored as '|'.
		String key = original.replace(' ', '_').replace('\n','|');
		if (!key.startsWith("TXT_")) key = "TXT_" + key;
		String result = textStore.getProperty(key);
		if (result == null)
		{
			// A missing key falls back to the text without "TXT_" and is cached, so "Card
			// declined" comes back unchanged. Underscores in the input also come back as spaces.
			result = key.substring(4);
			textStore.put(key, result);
		}
		return result.replace('_',' ').replace('|','\n');
	}

	public static boolean isSet(String key)
	{
		return textStore.getProperty(key) != null;
	}

	public static String currency(int currencySymbol)
	{
		String key = "CURRENCY_" + currencySymbol;
		String result = textStore.getProperty(key);
		// A missing currency symbol is cached as "???", so the same number then always returns
		// "???" unless a later add supplies a value.
		if (result == null)
		{
			result = "???";
			textStore.put(key, result);
		}
		return result;
	}

}
