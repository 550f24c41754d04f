/*
 * Filters TLS protocol and cipher suite names against allow and deny lists read from
 * EftlinkConfig.properties in the working directory. The constructor loads the three lists into
 * static fields, so every later call to Protocol or Cipher in the process uses them. Each list is
 * split on commas, trimmed and stripped of disallowed characters before it is stored. If no
 * instance has been built, or the file was absent, the fields stay null and both filters return
 * their input unchanged. Cipher applies the deny list first and the allow list second; Protocol
 * uses only its allow list.
 */
package valrorel.eft.tls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

public class CryptoAgility
{
    /**
     * Entries are exact protocol names, compared case-insensitively against each offered protocol,
     * not regular expressions.
     */
    protected static final String PROTOCOL_WHITE_LIST_DEFAULT = "SSLv2Hello,TLSv1.2";
    /**
     * Each entry is a regular expression that must match a whole cipher suite name, for example
     * TLS_ECDHE_.*_WITH_AES_128_.* matches TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256.
     */
    protected static final String CIPHER_WHITE_LIST_DEFAULT = "TLS_DHE_.*_WITH_AES_128_.*,TLS_ECDHE_.*_WITH_AES_128_.*,TLS_ECDH_.*_WITH_AES_128_.*,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA";
    /**
     * A cipher matching any of these full-name regular expressions is dropped before the allow
     * list is checked, so TLS_RSA_WITH_AES_128_CBC_SHA is removed by .*_SHA even though the
     * allow-list default names it.
     */
    protected static final String CIPHER_BLACK_LIST_DEFAULT = "SSL_.*,TLS_EMPTY_.*,.*_SHA,.*_3DES_.*,.*_DES_.*,.*_WITH_NULL_.*,.*_anon_.*,.*EXPORT.*,.*LOW.*,.*MD5.*,.*DES.*,.*RC2.*,.*RC4.*,.*PSK.*";

    private static final EPSLogger log = EPSLogger.getEPSLogger(CryptoAgility.class);

    /**
     * Stay null until a constructor call finds the config file; the defaults above only reach
     * these fields through that load, never on their own.
     */
    private static String[] ProtocolWhiteList = null;
    private static String[] CipherWhiteList = null;
    private static String[] CipherBlackList = null;

    /**
     * Only letters, digits, dot, underscore, asterisk and backslash survive cleaning, so entries
     * can use .* and escapes but not brackets, alternation or quantifiers such as +.
     */
    private static String allowedCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ._*\\";

    /**
     * Each construction reloads all three lists and overwrites the shared fields; with no config
     * file the previous values, possibly null, are kept.
     */
    public CryptoAgility()
    {
        File configFile = new File("EftlinkConfig.properties");
        if(configFile.exists())
        {
            EPSProperties properties = new EPSFileProperties("EftlinkConfig.properties");
            LoadProtocolWhiteList(properties);
            LoadCipherWhiteList(properties);
            LoadCipherBlackList(properties);
        }
    }

    // This function takes the output from the config file and removes known invalid characters
    private static String[] ValidateBlackWhiteList(String[] input)
    {
        // Characters are tested one at a time against allowedCharacters and the rest are dropped,
        // so TLS-1.2 becomes TLS1.2. The output has as many entries as the input, and an entry
        // made only of removed characters becomes an empty string.
        String[] cleanedEntries = new String[input.length];
        for(int i = 0; i < input.length; i++)
        {
            String entry = input[i];
            String cleanedEntry = "";
            for(int j = 0; j < entry.length(); j++)
            {
                String c = entry.substring(j, j + 1);  // get 1 char
                if(allowedCharacters.contains(c))  // check approved characters
                {
                    cleanedEntry += c;
                }
            }
            cleanedEntries[i] = cleanedEntry;  // add new string to list
        }

        return cleanedEntries;
    }

    private static void LoadProtocolWhiteList(EPSProperties properties)
    {
        // The second argument is passed as the fallback value, so the default list is used when
        // the key is not set.
        String protocolWhiteListSetting = properties.getProperty("ProtocolsWhiteList", PROTOCOL_WHITE_LIST_DEFAULT);
        // String.split drops trailing empty pieces, so a setting of only commas gives zero entries
        // and turns the filter off, while an empty setting gives one empty entry that no real
        // protocol equals.
        String[] protocolWhiteListEntries = protocolWhiteListSetting.split(",");
        for(int i = 0; i < protocolWhiteListEntries.length; i++)
        {
            protocolWhiteListEntries[i] = protocolWhiteListEntries[i].trim();
        }
        // Trimming happens before cleaning because spaces are not in allowedCharacters and would
        // otherwise be silently removed from inside names as well.
        CryptoAgility.ProtocolWhiteList = ValidateBlackWhiteList(protocolWhiteListEntries);
        StringBuilder builder = new StringBuilder();
        for(String s : CryptoAgility.ProtocolWhiteList)
        {
            builder.append(s);
            builder.append(" ");
        }
        log.debug("Protocols limited to :\n" + builder.toString());
    }
    private static void LoadCipherWhiteList(EPSProperties properties)
    {
        // Same split, trim and clean steps as the protocol list, with the same empty-setting and
        // comma-only outcomes.
        String cipherWhiteListSetting = properties.getProperty("CipherWhiteList", CIPHER_WHITE_LIST_DEFAULT);
        String[] cipherWhiteListEntries = cipherWhiteListSetting.split(",");
        for(int i = 0; i < cipherWhiteListEntries.length; i++)
        {
            cipherWhiteListEntries[i] = cipherWhiteListEntries[i].trim();
        }
        CryptoAgility.CipherWhiteList = ValidateBlackWhiteList(cipherWhiteListEntries);
        StringBuilder builder = new StringBuilder();
        for(String s : CryptoAgility.CipherWhiteList)
        {
            builder.append(s);
            builder.append(" ");
        }
        log.debug("Ciphers limited to :\n" + builder.toString());
    }
    private static void LoadCipherBlackList(EPSProperties properties)
    {
        // The stored entries are later used as regular expressions by FilterCipherBlackList.
        String cipherBlackListSetting = properties.getProperty("CipherBlackList", CIPHER_BLACK_LIST_DEFAULT);
        String[] cipherBlackListEntries = cipherBlackListSetting.split(",");
        for(int i = 0; i < cipherBlackListEntries.length; i++)
        {
            cipherBlackListEntries[i] = cipherBlackListEntries[i].trim();
        }
        CryptoAgility.CipherBlackList = ValidateBlackWhiteList(cipherBlackListEntries);
        StringBuilder builder = new StringBuilder();
        for(String s : CryptoAgility.CipherBlackList)
        {
            builder.append(s);
            builder.append(" ");
        }
        log.debug("Disallowed Ciphers :\n" + builder.toString());
    }

    private static String[] FilterProtocolList(String[] input)
    {
        // A null or zero-length list means no restriction and the caller's array itself is
        // returned.
        if(ProtocolWhiteList != null && ProtocolWhiteList.length > 0)
        {
            List<String> filtered = new ArrayList<String>();
            for(int i = 0; i < input.length; i++)
            {
                String toComp = input[i].trim();
                for(int j = 0; j < ProtocolWhiteList.length; j++)
                {
                    // There is no break, so an offered protocol is added once for every whitelist
                    // entry it equals. Output order follows the input array, and the trimmed input
                    // spelling is kept.
                    if(toComp.equalsIgnoreCase(ProtocolWhiteList[j]))
                    {
                        filtered.add(toComp);
                    }
                }
            }

            String[] result = new String[filtered.size()];
            for(int i = 0; i < filtered.size(); i++)
            {
                result[i] = filtered.get(i);
            }
            return result;
        }
        else
        {
            return input;
        }
    }
    private static String[] FilterCipherWhiteList(String[] input)
    {
        if(CipherWhiteList != null && CipherWhiteList.length > 0)
        {
            List<String> filtered = new ArrayList<String>();
            for(int i = 0; i < input.length; i++)
            {
                String toComp = input[i].trim();
                for(int j = 0; j < CipherWhiteList.length; j++)
                {
                    // String.matches needs the whole name to match; break stops after the first
                    // matching pattern so each input entry is added at most once.
                    if(toComp.matches(CipherWhiteList[j]))
                    {
                        filtered.add(toComp);
                        break;
                    }
                }
            }

            String[] result = new String[filtered.size()];
            for(int i = 0; i < filtered.size(); i++)
            {
                result[i] = filtered.get(i);
            }
            return result;
        }
        else
        {
            return input;
        }
    }
    private static String[] FilterCipherBlackList(String[] input)
    {
        if(CipherBlackList != null && CipherBlackList.length > 0)
        {
            List<String> filtered = new ArrayList<String>();
            for(int i = 0; i < input.length; i++)
            {
                // Example: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 ends in SHA256 rather than _SHA
                // and contains no DES, RC4 or MD5, so no default pattern matches and it is kept.
                Boolean blacklisted = false;
                String toComp = input[i].trim();
                for(int j = 0; j < CipherBlackList.length; j++)
                {
                    if(toComp.matches(CipherBlackList[j]))
                    {
                        blacklisted = true;
                        break;
                    }
                }
                // if it's not in blacklist add to output
                if(!blacklisted)
                    filtered.add(toComp);
            }

            String[] result = new String[filtered.size()];
            for(int i = 0; i < filtered.size(); i++)
            {
                result[i] = filtered.get(i);
            }
            return result;
        }
        else
        {
            return input;
        }
    }


    /**
     * Entry point for protocol filtering; the result can be an empty array when nothing offered is
     * whitelisted.
     */
    public static String[] Protocol(String[] input)
    {
        return FilterProtocolList(input);
    }

    public static String[] Cipher(String[] input)
    {
        // The deny list runs first and its output is passed to the allow list, so a suite must
        // avoid every deny pattern and also match at least one allow pattern.
        String[] notBlacklisted = FilterCipherBlackList(input);
        return FilterCipherWhiteList(notBlacklisted);
    }
}
