/*
 * Builds four JKS keystores for TLS between two ends, eftlink and pos, using keytool: a private
 * store with each end's key pair and a public store with its certificate. The first argument picks
 * the mode: -e makes self-signed keys, -s makes key pairs and signing requests in a new
 * timestamped folder and backs up both private stores, and -i restores those backups and imports
 * the signed replies, the CA root and up to two intermediates. main validates the arguments into
 * static fields, then runs flag-guarded blocks, stopping at the first keytool failure. Each
 * keytool call goes through execute, which drains output on StreamGobbler threads and bounds the
 * wait with TimeoutInterrupt.
 */
package valrorel.eft.tls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import valrorel.eft.common.log.EPSLogger;

public class Keygen
{    
    /**
     * Set at the start of main; logAndPrint and the process and file helpers all write through it,
     * so it must be set before any of them runs.
     */
    private static EPSLogger log = null;
			
    /**
     * Mode flags set only by isValidArgsCount: -e leaves both false, -s sets useCertificates, and
     * -i sets both, so the pair false/true never arises. Nothing resets them, so a second call to
     * main in the same JVM keeps the earlier mode.
     */
    private static boolean useCertificates = false;
    private static boolean importCertificates = false;
    
    /**
     * The -i arguments, trimmed and checked in main, then read by the import and message blocks;
     * the two intermediates keep their empty value when only five or six arguments are given.
     */
    private static String keysFolderName = "";
    private static String caRootCertificate = "";
    private static String eftlinkSignedFile = "";
    private static String posSignedFile = "";
    private static String intermediate1 = "";
    private static String intermediate2 = "";
    
    /**
     * Character sets for the two filters below; a value passes only when filtering removes nothing
     * from it.
     */
    private static final String ALLOWED_NUMERIC_CHARACTERS   = "0123456789";
    private static final String ALLOWED_ALPHA_NUMERIC_CHARACTERS   = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ._";
    /**
     * Prefixes joined to a file, folder or value in the progress and validation messages printed
     * by main.
     */
    private static final String UPDATED_KEYSTORE = "updated keystore ";
    private static final String COPYING = "copying ";
    private static final String COPIED = "copied ";
    private static final String DELETE_OLD = "delete old ";
    private static final String CREATE_NEW = "create new ";
    private static final String CREATED_NEW = "created new ";
    private static final String CLEANING_FILE = "cleaning up ";
    private static final String CLEANED_FILE = "cleaned up ";
    private static final String MOVING_FILE = "moving file ";
    private static final String MOVED_FILE = "moved file ";
    private static final String CREATING_FOLDER = "creating folder ";
    private static final String CREATED_FOLDER = "created folder ";
    private static final String ADDED_CERTIFICATE = "added certificate ";
    private static final String VALID_ALGORITHM = "Algorithm             : ";
    private static final String INVALID_ALGORITHM = "Invalid Algorithm     : ";
    private static final String VALID_BITLENGTH = "BitLength             : ";
    private static final String INVALID_RSA_BITLENGTH = "Invalid RSA BitLength : ";
    private static final String INVALID_DSA_BITLENGTH = "Invalid DSA BitLength : ";
    private static final String INVALID_EC_BITLENGTH = "Invalid EC BitLength  : ";
    private static final String VALID_SIG_ALG = "SignAlgorithm         : ";
    private static final String INVALID_SIG_ALG = "Invalid SignAlgorithm : ";
    private static final String VALID_VALIDITY = "Validity              : ";
    private static final String INVALID_VALIDITY = "Invalid Validity      : ";
    private static final String BAD_IMPORT = "Problem importing certificate";
    private static final String BAD_EXPORT = "Problem exporting certificate";
    /**
     * Appended to the alias "privatekey" to form the name under which each end's key password is
     * requested from TLSSocketManager.getPassword, so the two keys use different lookups.
     */
    private static final String POS_PASSWORD_ADDITION = "POSSecureFile";
    private static final String EFTLINK_PASSWORD_ADDITION = "EFTLinkSecureFile";
    private static final String VALID_FOLDER = "Folder                : ";
    private static final String INVALID_FOLDER = "Invalid Folder        : ";
    private static final String MISSING_FOLDER = "Missing Folder        : ";
    private static final String VALID_ROOT = "Root Certificate      : ";
    private static final String INVALID_ROOT = "Invalid Certificate   : ";
    private static final String MISSING_ROOT = "Missing Certificate   : ";
    private static final String VALID_FILE1 = "Certificate           : ";
    private static final String INVALID_FILE1 = "Invalid Certificate   : ";
    private static final String MISSING_FILE1 = "Missing Certificate   : ";
    private static final String VALID_FILE2 = "Certificate           : ";
    private static final String INVALID_FILE2 = "Invalid Certificate   : ";
    private static final String MISSING_FILE2 = "Missing Certificate   : ";
    private static final String VALID_INTER1 = "Certificate           : ";
    private static final String INVALID_INTER1 = "Invalid Certificate   : ";
    private static final String MISSING_INTER1 = "Missing Certificate   : ";
    private static final String VALID_INTER2 = "Certificate           : ";
    private static final String INVALID_INTER2 = "Invalid Certificate   : ";
    private static final String MISSING_INTER2 = "Missing Certificate   : ";
    
    
    /**
     * Signing request files that -s writes into the timestamped folder, to be sent to the
     * Certificate Authority for signing.
     */
    private static final String EFTLINK_SIGNREQUEST = "eftlink.private.csr";
    private static final String POS_SIGNREQUEST = "pos.private.csr";
    /**
     * Aliases for the CA root and the optional intermediates in every store that -i imports into.
     */
    private static final String CERTIFICATE_ROOT = "root";
    private static final String INTERMEDIATE1 = "Intermediate1";
    private static final String INTERMEDIATE2 = "Intermediate2";
    /**
     * Seconds execute waits for a keytool run before interrupting it.
     */
    private static final int DEFAULT_EXEC_TIMEOUT = 120;

    
    /**
     * Keeps only characters found in ALLOWED_ALPHA_NUMERIC_CHARACTERS, testing one character at a
     * time; e.g. "ca-root.cer" gives "caroot.cer". main compares the result with its input, so any
     * dropped character, such as a hyphen, space or slash, marks the name invalid. An empty input
     * gives an empty result.
     */
    private static String validateAlphaNumericString(String input) 
    {
        String returnString = "";
        for (int j = 0; j < input.length(); j++)
        {
            String c = input.substring(j, j+1);
            if (ALLOWED_ALPHA_NUMERIC_CHARACTERS.contains(c))
            {
                returnString = returnString + c;
            }
        }
        return returnString;        
    }
    /**
     * Same filter over digits only: "36x5" gives "365" and "-5" gives "5", so a sign or letter in
     * the validity makes main's comparison fail before parseInt runs. An empty string passes
     * unchanged, which main checks separately.
     */
    private static String validateNumericString(String input) 
    {
        String returnString = "";
        for (int j = 0; j < input.length(); j++)
        {
            String c = input.substring(j, j+1);
            if (ALLOWED_NUMERIC_CHARACTERS.contains(c))
            {
                returnString = returnString + c;
            }
        }
        return returnString;
    }
    
    /**
     * Writes each message both to standard output and to the log at info level, through the static
     * logger set in main.
     */
    private static void logAndPrint(String s) 
    {
        System.out.println(s);                    
        log.info(s);            
    }
    
    /**
     * Lists the three argument forms with the same algorithms, bit lengths, signature algorithms
     * and validity range that main's checks accept.
     */
    private static void printUsage() 
    {
        logAndPrint("Key generation usage:");
        logAndPrint("");
        logAndPrint("To generate self-signed certificate");
        logAndPrint("-e <algorithm> <bitLength> <signAlgorithm> <daysValidity> ");
        logAndPrint("eg: -e RSA 4096 SHA256withRSA 365 ");
        logAndPrint("");
        logAndPrint(" supported algorithms     : EC,DSA,RSA");
        logAndPrint(" supported bitLengths     : 256 (EC)");  
        logAndPrint("                          : 1024,2048 (DSA)");
        logAndPrint("                          : 1024,2048,3072,4096,7680,8192,15360 (RSA)");
        logAndPrint(" supported signAlgorithms : SHA256withECDSA,SHA384withECDSA,SHA512withECDSA (EC)");
        logAndPrint("                          : SHA256withDSA (DSA)");
        logAndPrint("                          : SHA256withRSA,SHA384withRSA,SHA512withRSA (RSA)");
        logAndPrint(" supported days validity  : 100 to 750");
        logAndPrint("");
        logAndPrint("To generate certificate for Signing by Certificate Authority");
        logAndPrint("-s <algorithm> <bitLength> <signAlgorithm> <daysValidity> ");
        logAndPrint("parameters are the same as per -e ");
        logAndPrint("following this stage, the certificates are to be sent to a Certificate Authority for signing ");
        logAndPrint("");
        logAndPrint("To import certificate for Signed by Certificate Authority");
        logAndPrint("-i <foldername> <ca_root certificate filename> <signed eftlink certificate filename> <signed pos certificate filename> <optional intermediate certificate file1> <optional intermediate certificate file2> ");
        logAndPrint("eg: -i 202007091212 ca_root.cer eftlink.private.cer.der pos.private.cer.der intermediate1.cer intermediate2.cer");
        logAndPrint("");
    }
    
    /**
     * Accepts exactly five arguments for -e or -s and five to seven for -i, matching the switch
     * case-insensitively after trimming. As a side effect it sets the mode flags the rest of main
     * reads, so it must run before them. Any other count or switch, such as -e with six arguments,
     * logs the count and returns false.
     */
    private static boolean isValidArgsCount(String[] args)
    {
        if (args.length == 5)
        {
            if ("-E".equalsIgnoreCase(args[0].trim())) 
            {
                return true;
            }
            else if ("-S".equalsIgnoreCase(args[0].trim())) 
            {
                useCertificates = true;
                return true;
            }
        }
      
        if (args.length == 5 || args.length == 6 || args.length == 7)
        {
            if ("-I".equalsIgnoreCase(args[0].trim())) 
            {
                useCertificates = true;
                importCertificates = true;
                return true;
            }
        }
        
        logAndPrint("Incorrect number of arguments (" + args.length + ")");
        
        return false;
    }    
    /**
     * Validates the arguments, then runs generation, signing-request export, import, self-signed
     * export and the final move or copy into "keys", each block guarded by the mode flags so only
     * the chosen mode's steps run. A failed check or keytool run prints usage and returns, leaving
     * the files made so far in place.
     */
    public static void main(String[] args) 
    {       
        try
        {   
            log = EPSLogger.getEPSLogger(TLSSocketManager.class);
        }
        catch (Exception e)
        {
            // With no logger the failure can only be reported on standard output.
            System.out.print("failed to initialise logging\n" + e);
        }

        logAndPrint("");
        logAndPrint("TLS certificate keystore generation");
        
        // Filled only in -e and -s mode; -i leaves them null, and only the generation block, which
        // -i skips, reads them.
        String extractedAlg = null;
        String extractedBits = null;
        String extractedSign = null;
        String extractedValidity = null;
        
        try 
        {
            // Must come first, since it sets useCertificates and importCertificates, which choose
            // the branch below.
            if (!isValidArgsCount(args))
            {
                printUsage();
                return;
            }
            
            logAndPrint("Parameters");        
            logAndPrint(""); 
            
            if (useCertificates && importCertificates)
            {
                // The -I arguments keep their case, so on a case-sensitive file system they name
                // the folder made by -S and the certificate files as they are.
                keysFolderName = args[1].trim();
                caRootCertificate = args[2].trim();  
                eftlinkSignedFile = args[3].trim();  
                posSignedFile = args[4].trim();                  
                
                // With five arguments both intermediates keep their empty value, so their checks
                // here and their imports later are skipped.
                if (args.length > 5)
                {
                    intermediate1 = args[5].trim();  
                }
                
                if (args.length > 6)
                {
                    intermediate2 = args[6].trim();  
                }
                
                // Each name is checked only when non-blank: first for allowed characters, then for
                // existence, returning after usage at the first failure.
                if (keysFolderName != null && keysFolderName.trim().length() > 0)
                {
                    // Uppercasing both sides keeps case from affecting the filter, whose set holds
                    // both cases; e.g. "My_Keys.1" passes, while "my-keys" loses its hyphen and
                    // fails.
                    if (!keysFolderName.toUpperCase(Locale.ENGLISH).equals(validateAlphaNumericString(keysFolderName.toUpperCase(Locale.ENGLISH))))
                    {
                        logAndPrint(INVALID_FOLDER + keysFolderName);
                        printUsage();
                        return;                        
                    }
                    // Resolved against the working directory; it must be an existing directory,
                    // normally the one made by an earlier -s run.
                    if (!new File(keysFolderName).exists() || !new File(keysFolderName).isDirectory())
                    {
                        logAndPrint(MISSING_FOLDER + keysFolderName);
                        printUsage();
                        return;                        
                    }
                    logAndPrint(VALID_FOLDER + keysFolderName);
                }
                
                if (caRootCertificate != null && caRootCertificate.trim().length() > 0)
                {
                    if (!caRootCertificate.toUpperCase(Locale.ENGLISH).equals(validateAlphaNumericString(caRootCertificate.toUpperCase(Locale.ENGLISH))))
                    {
                        logAndPrint(INVALID_ROOT + caRootCertificate);
                        printUsage();
                        return;                        
                    }
                    // Certificate names are resolved inside the folder, so they must be bare file
                    // names of files already copied there.
                    if (!new File(keysFolderName, caRootCertificate).exists())
                    {
                        logAndPrint(MISSING_ROOT + caRootCertificate);
                        printUsage();
                        return;                        
                    }
                    logAndPrint(VALID_ROOT + caRootCertificate);
                }
                
                if (eftlinkSignedFile != null && eftlinkSignedFile.trim().length() > 0)
                {
                    if (!eftlinkSignedFile.toUpperCase(Locale.ENGLISH).equals(validateAlphaNumericString(eftlinkSignedFile.toUpperCase(Locale.ENGLISH))))
                    {
                        logAndPrint(INVALID_FILE1 + eftlinkSignedFile);
                        printUsage();
                        return;                        
                    }
                    if (!new File(keysFolderName, eftlinkSignedFile).exists())
                    {
                        logAndPrint(MISSING_FILE1 + eftlinkSignedFile);
                        printUsage();
                        return;                        
                    }
                    logAndPrint(VALID_FILE1 + eftlinkSignedFile);
                }
                
                if (posSignedFile != null && posSignedFile.trim().length() > 0)
                {
                    if (!posSignedFile.toUpperCase(Locale.ENGLISH).equals(validateAlphaNumericString(posSignedFile.toUpperCase(Locale.ENGLISH))))
                    {
                        logAndPrint(INVALID_FILE2 + posSignedFile);
                        printUsage();
                        return;                        
                    }
                    if (!new File(keysFolderName, posSignedFile).exists())
                    {
                        logAndPrint(MISSING_FILE2 + posSignedFile);
                        printUsage();
                        return;                        
                    }
                    logAndPrint(VALID_FILE2 + posSignedFile);
                }
                
                if (intermediate1 != null && intermediate1.trim().length() > 0)
                {
                    if (!intermediate1.toUpperCase(Locale.ENGLISH).equals(validateAlphaNumericString(intermediate1.toUpperCase(Locale.ENGLISH))))
                    {
                        logAndPrint(INVALID_INTER1 + intermediate1);
                        printUsage();
                        return;                        
                    }
                    if (!new File(keysFolderName, intermediate1).exists())
                    {
                        logAndPrint(MISSING_INTER1 + intermediate1);
                        printUsage();
                        return;                        
                    }
                    logAndPrint(VALID_INTER1 + intermediate1);
                }
                
                if (intermediate2 != null && intermediate2.trim().length() > 0)
                {
                    if (!intermediate2.toUpperCase(Locale.ENGLISH).equals(validateAlphaNumericString(intermediate2.toUpperCase(Locale.ENGLISH))))
                    {
                        logAndPrint(INVALID_INTER2 + intermediate2);
                        printUsage();
                        return;                        
                    }
                    if (!new File(keysFolderName, intermediate2).exists())
                    {
                        logAndPrint(MISSING_INTER2 + intermediate2);
                        printUsage();
                        return;                        
                    }
                    logAndPrint(VALID_INTER2 + intermediate2);
                }
                
            }
            else
            {
                // All four values are uppercased, so "-e rsa 2048 sha256withrsa 365" is accepted
                // and keytool later receives "RSA" and "SHA256WITHRSA".
                extractedAlg = args[1].trim().toUpperCase(Locale.ENGLISH); 
                extractedBits = args[2].trim().toUpperCase(Locale.ENGLISH);
                extractedSign = args[3].trim().toUpperCase(Locale.ENGLISH);
                extractedValidity = args[4].trim().toUpperCase(Locale.ENGLISH);  


                // Rejects anything but RSA, DSA or EC; each per-algorithm block below runs only
                // for its own algorithm, so exactly one set of bit-length and signature checks
                // applies.
                if ("RSA".toUpperCase(Locale.ENGLISH).equals(extractedAlg))
                {
                    logAndPrint(VALID_ALGORITHM + extractedAlg);
                }
                else if ("DSA".toUpperCase(Locale.ENGLISH).equals(extractedAlg))
                {
                    logAndPrint(VALID_ALGORITHM + extractedAlg);
                }
                else if ("EC".toUpperCase(Locale.ENGLISH).equals(extractedAlg))
                {
                    logAndPrint(VALID_ALGORITHM + extractedAlg);
                }
                else
                {
                    logAndPrint(INVALID_ALGORITHM + extractedAlg);
                    printUsage();
                    return;                     
                }


                if ("RSA".toUpperCase(Locale.ENGLISH).equals(extractedAlg))
                {
                    // Bit lengths are compared as strings, so "02048" fails even though it names
                    // the same number as "2048".
                    if ("1024".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }
                    else if ("2048".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }                
                    else if ("3072".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }                
                    else if ("4096".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }                
                    else if ("7680".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }                
                    else if ("8192".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }                
                    else if ("15360".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }                
                    else
                    {
                        logAndPrint(INVALID_RSA_BITLENGTH + extractedBits);
                        printUsage();
                        return;                     
                    }
                }

                // DSA accepts only 1024 and 2048.
                if ("DSA".toUpperCase(Locale.ENGLISH).equals(extractedAlg))
                {
                    if ("1024".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }
                    else if ("2048".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }                
                    else
                    {
                        logAndPrint(INVALID_DSA_BITLENGTH + extractedBits);
                        printUsage();
                        return;                     
                    }
                }
                // EC accepts only 256, which keytool receives as the key size.
                if ("EC".toUpperCase(Locale.ENGLISH).equals(extractedAlg))
                {
                    if ("256".equals(extractedBits))
                    {
                        logAndPrint(VALID_BITLENGTH + extractedBits);
                    }
                    else
                    {
                        logAndPrint(INVALID_EC_BITLENGTH + extractedBits);
                        printUsage();
                        return;                     
                    }
                }

                // Each algorithm accepts only its own signature family, so a mixed pair such as
                // RSA with SHA256WITHECDSA is rejected here instead of by keytool.
                if ("RSA".toUpperCase(Locale.ENGLISH).equals(extractedAlg))
                {
                    if ("SHA256WITHRSA".toUpperCase(Locale.ENGLISH).equals(extractedSign))
                    {
                        logAndPrint(VALID_SIG_ALG + extractedSign);
                    }
                    else if ("SHA384WITHRSA".toUpperCase(Locale.ENGLISH).equals(extractedSign))
                    {
                        logAndPrint(VALID_SIG_ALG + extractedSign);
                    }
                    else if ("SHA512WITHRSA".toUpperCase(Locale.ENGLISH).equals(extractedSign))
                    {
                        logAndPrint(VALID_SIG_ALG + extractedSign);
                    }
                    else
                    {
                        logAndPrint(INVALID_SIG_ALG + extractedSign);
                        printUsage();
                        return;                     
                    }
                }

                if ("DSA".toUpperCase(Locale.ENGLISH).equals(extractedAlg))
                {
                    if ("SHA256WITHDSA".toUpperCase(Locale.ENGLISH).equals(extractedSign))
                    {
                        logAndPrint(VALID_SIG_ALG + extractedSign);
                    }
                    else
                    {
                        logAndPrint(INVALID_SIG_ALG + extractedSign);
                        printUsage();
                        return;                     
                    }
                }            
                if ("EC".toUpperCase(Locale.ENGLISH).equals(extractedAlg))
                {
                    if ("SHA256WITHECDSA".toUpperCase(Locale.ENGLISH).equals(extractedSign))
                    {
                        logAndPrint(VALID_SIG_ALG + extractedSign);
                    }
                    else if ("SHA384WITHECDSA".toUpperCase(Locale.ENGLISH).equals(extractedSign))
                    {
                        logAndPrint(VALID_SIG_ALG + extractedSign);
                    }
                    else if ("SHA512WITHECDSA".toUpperCase(Locale.ENGLISH).equals(extractedSign))
                    {
                        logAndPrint(VALID_SIG_ALG + extractedSign);
                    }
                    else
                    {
                        logAndPrint(INVALID_SIG_ALG + extractedSign);
                        printUsage();
                        return;                     
                    }
                }


                // Rejects any non-digit, which also rules out signs and inner blanks.
                if (!extractedValidity.toUpperCase(Locale.ENGLISH).equals(validateNumericString(extractedValidity.toUpperCase(Locale.ENGLISH))))
                {
                    logAndPrint(INVALID_VALIDITY + extractedValidity);
                    printUsage();
                    return;                                
                }
                // An empty validity passes the digit filter, so this test is what rejects it.
                if (extractedValidity.length() > 0)
                {
                    // Only digits reach here, but a value above 2147483647, such as "9999999999",
                    // makes parseInt throw NumberFormatException, which the catch below reports as
                    // a validation error.
                    int validityDays = Integer.parseInt(extractedValidity);

                    // Inclusive range: 100 and 750 pass, 99 and 751 fail.
                    if (validityDays >= 100 && validityDays <= 750)
                    {
                        logAndPrint(VALID_VALIDITY + extractedValidity);
                    }
                    else
                    {
                        logAndPrint(INVALID_VALIDITY + extractedValidity);
                        printUsage();
                        return;                                                    
                    }
                }
                else
                {
                    logAndPrint(INVALID_VALIDITY + extractedValidity);
                    printUsage();
                    return;                                
                }
            }
        } 
        catch (Exception e) 
        {      
            // Reached for anything thrown during validation, including the parseInt overflow; the
            // run ends before any file is touched.
            logAndPrint("Error validating parameters - " + e.getMessage());
            printUsage();  
            return;                      
        }
	
        // -s only: names the working folder "keys" plus the local time as yyyyMMddHHmmss, i.e.
        // "keys" followed by 14 digits, the name later given to -i. The mkdir result is ignored,
        // so a second run within the same second reuses the folder.
        if (useCertificates && !importCertificates)
        {
            keysFolderName = "keys" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            logAndPrint(CREATING_FOLDER + keysFolderName);
            createFolder(keysFolderName);
            logAndPrint(CREATED_FOLDER + keysFolderName);
        }
        
        // The import paths record the four stores built by -i, for the final copy into "keys".
        int result = 0;
        String importEFTLinkPrivate = "";
        String importEFTLinkPublic = "";        
        String importPOSPrivate = "";
        String importPOSPublic = "";
        
        // Runs for -e and -s; -i skips it, because it works on the keys an earlier -s run
        // generated.
        if (!useCertificates || !importCertificates)
        {
            logAndPrint("");
            logAndPrint("Starting TLS certificate keystore generation");

            String algorithm;
            String keysize;
            String sigalg;        
            String valDays;

            algorithm = extractedAlg;
            keysize = extractedBits;
            sigalg = extractedSign;
            valDays = extractedValidity;
            // The two names differ only in CN, so the two certificates can be told apart by
            // subject.
            String posDistinguishedName = "CN=EFTLink20.0-A,OU=Dev,O=ExampleCorp,L=Sampletown,S=Sampleshire,C=UK";
            String eftlinkDistinguishedName = "CN=EFTLink20.0-B,OU=Dev,O=ExampleCorp,L=Sampletown,S=Sampleshire,C=UK";

            String alias;
            String keystore;
            char[] password;
            char[] keyPassword;    
            StringBuilder genKeyPair;

            alias = "privatekey";
            // The folder name is empty in -e mode, so the store goes to the working directory; in
            // -s mode it goes into the timestamped folder.
            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                keystore = new File(keysFolderName, "eftlink.private.jks").getPath();
            }
            else
            {
                keystore = "eftlink.private.jks";
            }    
            // The store password is looked up by the store's file name and the key password by
            // alias plus suffix; every later step that opens this store asks with the same
            // strings.
            password = TLSSocketManager.getPassword("eftlink.private.jks");
            keyPassword = TLSSocketManager.getPassword(alias + EFTLINK_PASSWORD_ADDITION);
            logAndPrint(DELETE_OLD + keystore);            
            // Removes any earlier store first, so -genkeypair creates a new file with the current
            // password instead of meeting an existing privatekey entry; a missing file is ignored.
            deleteFile(keystore);
            logAndPrint(CREATE_NEW + keystore);

            //Create EFTLink keystore file
            genKeyPair = new StringBuilder();
            genKeyPair.append("-genkeypair -alias " + alias + " ");
            genKeyPair.append("-keystore " + keystore + " ");
            genKeyPair.append("-storetype JKS ");
            genKeyPair.append("-keyalg " + algorithm + " ");
            genKeyPair.append("-sigalg " + sigalg + " ");
            genKeyPair.append("-keysize " + keysize + " ");
            genKeyPair.append("-dname " + eftlinkDistinguishedName + " ");
            genKeyPair.append("-validity " + valDays + " ");
            genKeyPair.append("-storepass " + new String(password) + " ");
            genKeyPair.append("-keypass " + new String(keyPassword));
            // A non-zero result, including the -1 execute returns when keytool cannot start or is
            // interrupted, ends the run.
            result = execute("keytool", genKeyPair.toString());
            if (result != 0)
            {
                logAndPrint("Problem generating keys");
                printUsage();  
                return;                      
            }
            logAndPrint(CREATED_NEW + keystore);

            // Same steps for the pos store, with its own store password, key suffix and
            // distinguished name.
            alias = "privatekey";
            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                keystore = new File(keysFolderName, "pos.private.jks").getPath();
            }
            else
            {
                keystore = "pos.private.jks";
            }    
            password = TLSSocketManager.getPassword("pos.private.jks");
            keyPassword = TLSSocketManager.getPassword(alias + POS_PASSWORD_ADDITION);
            logAndPrint(DELETE_OLD + keystore);            
            deleteFile(keystore);
            logAndPrint(CREATE_NEW + keystore);

            //Create POS keystore file
            genKeyPair = new StringBuilder();
            genKeyPair.append("-genkeypair -alias " + alias + " ");
            genKeyPair.append("-keystore " + keystore + " ");
            genKeyPair.append("-storetype JKS ");
            genKeyPair.append("-keyalg " + algorithm + " ");
            genKeyPair.append("-sigalg " + sigalg + " ");
            genKeyPair.append("-keysize " + keysize + " ");
            genKeyPair.append("-dname " + posDistinguishedName + " ");
            genKeyPair.append("-validity " + valDays + " ");
            genKeyPair.append("-storepass " + new String(password) + " ");
            genKeyPair.append("-keypass " + new String(keyPassword));    
            result = execute("keytool", genKeyPair.toString());
            if (result != 0)
            {
                logAndPrint("Problem generating keys");
                printUsage();  
                return;                      
            }
            logAndPrint(CREATED_NEW + keystore);
        }
                
        // -s only; the paths here always use the timestamped folder made above.
        if (useCertificates && !importCertificates)
        {
            String certificateSignRequestFile;

            
            certificateSignRequestFile = new File(keysFolderName, EFTLINK_SIGNREQUEST).getPath();
            String alias = "privatekey";
            String keystore = new File(keysFolderName, "eftlink.private.jks").getPath();
            char[] password = TLSSocketManager.getPassword("eftlink.private.jks");
            char[] keyPassword = TLSSocketManager.getPassword(alias + EFTLINK_PASSWORD_ADDITION);

            // Deleted first, so after a failed keytool run no earlier request remains under this
            // name.
            logAndPrint(DELETE_OLD + certificateSignRequestFile);            
            deleteFile(certificateSignRequestFile);
            logAndPrint(CREATE_NEW + certificateSignRequestFile);
            //Export eftlink.private certificate request
            result = execute("keytool", "-certreq -alias " + alias + " -keystore " + keystore + " -file " + certificateSignRequestFile + " -storepass " + new String(password) + " -keypass " + new String(keyPassword));
            // The request is exported under the key's own alias, so it carries the public key of
            // the privatekey entry just generated.
            if (result != 0)
            {
                logAndPrint(BAD_EXPORT);
                printUsage();
                return;
            }
            logAndPrint(CREATED_NEW + certificateSignRequestFile);            
            logAndPrint(COPYING + keystore + " > " + keystore + ".bak");            
            // Keeps a copy of the store as it stands when the request is made; -i restores it,
            // because the signed reply can only be imported into a store holding the private key
            // the request came from.
            copyFile(keystore, keystore + ".bak", true);
            logAndPrint(COPIED);

            // Same request and backup for the pos store.
            certificateSignRequestFile = new File(keysFolderName, POS_SIGNREQUEST).getPath();
            alias = "privatekey";
            keystore = new File(keysFolderName, "pos.private.jks").getPath();
            password = TLSSocketManager.getPassword("pos.private.jks");
            keyPassword = TLSSocketManager.getPassword(alias + POS_PASSWORD_ADDITION);
            logAndPrint(DELETE_OLD + certificateSignRequestFile);            
            deleteFile(certificateSignRequestFile);
            logAndPrint(CREATE_NEW + certificateSignRequestFile);
            //Export pos.private certificate request
            result = execute("keytool", "-certreq -alias " + alias + " -keystore " + keystore + " -file " + certificateSignRequestFile + " -storepass " + new String(password) + " -keypass " + new String(keyPassword));
            if (result != 0)
            {
                logAndPrint(BAD_EXPORT);
                printUsage();
                return;
            }
            logAndPrint(CREATED_NEW + certificateSignRequestFile);            
            logAndPrint(COPYING + keystore + " > " + keystore + ".bak");            
            copyFile(keystore, keystore + ".bak", true);
            logAndPrint(COPIED);
        }
        
        // -i only: rebuilds all four stores from the backed-up private stores and the certificate
        // files in the folder.
        if (useCertificates && importCertificates)
        {
            String keystore;        
            
            {
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    keystore = new File(keysFolderName, "eftlink.private.jks").getPath();
                }
                else
                {
                    keystore = "eftlink.private.jks";
                }                
                logAndPrint(COPYING + keystore + ".bak > " + keystore);
                // Overwrites the private store with the backup from -s, so each -i run, including
                // a repeat after a failed one, starts from the store as it stood when the request
                // was made.
                copyFile(keystore + ".bak", keystore, true);
                logAndPrint(COPIED);
                
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    keystore = new File(keysFolderName, "pos.private.jks").getPath();
                }
                else
                {
                    keystore = "pos.private.jks";
                }                
                logAndPrint(COPYING + keystore + ".bak > " + keystore);
                copyFile(keystore + ".bak", keystore, true);
                logAndPrint(COPIED);
            }

            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                keystore = new File(keysFolderName, "eftlink.public.jks").getPath();
            }
            else
            {
                keystore = "eftlink.public.jks";
            }                
            // Deleted so the imports below create new public stores, which keytool does when the
            // named store file does not exist.
            logAndPrint(CLEANING_FILE + keystore);            
            deleteFile(keystore);
            logAndPrint(CLEANED_FILE + keystore);
            
            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                keystore = new File(keysFolderName, "pos.public.jks").getPath();
            }
            else
            {
                keystore = "pos.public.jks";
            }                
            logAndPrint(CLEANING_FILE + keystore);            
            deleteFile(keystore);
            logAndPrint(CLEANED_FILE + keystore);
            
            {
                String certificateFile;
                String alias;

                // The root goes in first under alias "root", because keytool, when importing a
                // signed reply under the key's alias, needs a trusted certificate already in the
                // store to build the reply's chain.
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    certificateFile = new File(keysFolderName, caRootCertificate).getPath();
                }
                else
                {
                    certificateFile = caRootCertificate;
                }
                alias = CERTIFICATE_ROOT;
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    keystore = new File(keysFolderName, "eftlink.private.jks").getPath();
                }
                else
                {
                    keystore = "eftlink.private.jks";
                }            
                // Recorded for the copy into "keys" at the end.
                importEFTLinkPrivate = keystore;
                char[] password = TLSSocketManager.getPassword("eftlink.private.jks");

                //Import ca_root into "eftlink.private" keystore
                result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                if (result != 0)
                {
                    logAndPrint(BAD_IMPORT);
                    printUsage();
                    return;
                }
                logAndPrint(UPDATED_KEYSTORE + keystore);

                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    certificateFile = new File(keysFolderName, eftlinkSignedFile).getPath();
                }
                else
                {
                    certificateFile = eftlinkSignedFile;
                }
                // The reply replaces the self-signed certificate of the privatekey entry, so the
                // key password is passed as well as the store password.
                alias = "privatekey";
                char[] keyPassword = TLSSocketManager.getPassword(alias + EFTLINK_PASSWORD_ADDITION);

                //Import eftlink signed certificate into "eftlink.private" keystore
                result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password) +" -keypass " + new String(keyPassword));
                if (result != 0)
                {
                    logAndPrint(BAD_IMPORT);
                    printUsage();
                    return;
                }
                logAndPrint(UPDATED_KEYSTORE + keystore);

                // Each intermediate goes in as a separate trusted entry under its own alias, and
                // is skipped when not given.
                if (intermediate1 != null && intermediate1.length() > 0)
                {
                    if (keysFolderName != null && keysFolderName.length() > 0)
                    {
                        certificateFile = new File(keysFolderName, intermediate1).getPath();
                    }
                    else
                    {
                        certificateFile = intermediate1;
                    }
                    alias = INTERMEDIATE1;

                    //Import intermediate certificate file1 into "eftlink.private" keystore
                    result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                    if (result != 0)
                    {
                        logAndPrint(BAD_IMPORT);
                        printUsage();
                        return;
                    }
                    logAndPrint(ADDED_CERTIFICATE + keystore);
                }

                if (intermediate2 != null && intermediate2.length() > 0)
                {
                    if (keysFolderName != null && keysFolderName.length() > 0)
                    {
                        certificateFile = new File(keysFolderName, intermediate2).getPath();
                    }
                    else
                    {
                        certificateFile = intermediate2;
                    }
                    alias = INTERMEDIATE2;

                    //Import intermediate certificate file2 into "eftlink.private" keystore
                    result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                    if (result != 0)
                    {
                        logAndPrint(BAD_IMPORT);
                        printUsage();
                        return;
                    }
                    logAndPrint(ADDED_CERTIFICATE + keystore);
                }

                // The pos private store follows the same order: root, signed reply, then
                // intermediates.
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    certificateFile = new File(keysFolderName, caRootCertificate).getPath();
                }
                else
                {
                    certificateFile = caRootCertificate;
                }
                alias = CERTIFICATE_ROOT;
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    keystore = new File(keysFolderName, "pos.private.jks").getPath();
                }
                else
                {
                    keystore = "pos.private.jks";
                }            
                // Recorded for the copy into "keys" at the end.
                importPOSPrivate = keystore;
                password = TLSSocketManager.getPassword("pos.private.jks");

                //Import ca_root into "pos.private" keystore
                result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                if (result != 0)
                {
                    logAndPrint(BAD_IMPORT);
                    printUsage();
                    return;
                }
                logAndPrint(UPDATED_KEYSTORE + keystore);

                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    certificateFile = new File(keysFolderName, posSignedFile).getPath();
                }
                else
                {
                    certificateFile = posSignedFile;
                }
                alias = "privatekey";
                keyPassword = TLSSocketManager.getPassword(alias + POS_PASSWORD_ADDITION);

                //Import pos signed certificate into "pos.private" keystore
                result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password) +" -keypass " + new String(keyPassword));
                if (result != 0)
                {
                    logAndPrint(BAD_IMPORT);
                    printUsage();
                    return;
                }
                logAndPrint(UPDATED_KEYSTORE + keystore);

                if (intermediate1 != null && intermediate1.length() > 0)
                {
                    if (keysFolderName != null && keysFolderName.length() > 0)
                    {
                        certificateFile = new File(keysFolderName, intermediate1).getPath();
                    }
                    else
                    {
                        certificateFile = intermediate1;
                    }
                    alias = INTERMEDIATE1;

                    //Import intermediate certificate file1 into "pos.private" keystore
                    result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                    if (result != 0)
                    {
                        logAndPrint(BAD_IMPORT);
                        printUsage();
                        return;
                    }
                    logAndPrint(ADDED_CERTIFICATE + keystore);
                }

                if (intermediate2 != null && intermediate2.length() > 0)
                {
                    if (keysFolderName != null && keysFolderName.length() > 0)
                    {
                        certificateFile = new File(keysFolderName, intermediate2).getPath();
                    }
                    else
                    {
                        certificateFile = intermediate2;
                    }
                    alias = INTERMEDIATE2;

                    //Import intermediate certificate file2 into "pos.private" keystore
                    result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                    if (result != 0)
                    {
                        logAndPrint(BAD_IMPORT);
                        printUsage();
                        return;
                    }
                    logAndPrint(ADDED_CERTIFICATE + keystore);
                }

                // The eftlink public store gets the eftlink signed certificate under alias
                // "certificate", then the root and intermediates, all with the public store's own
                // password; -noprompt lets keytool add each certificate without asking whether to
                // trust it.
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    certificateFile = new File(keysFolderName, eftlinkSignedFile).getPath();
                }
                else
                {
                    certificateFile = eftlinkSignedFile;
                }            
                alias = "certificate";
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    keystore = new File(keysFolderName, "eftlink.public.jks").getPath();
                }
                else
                {
                    keystore = "eftlink.public.jks";
                }            
                // Recorded for the copy into "keys" at the end.
                importEFTLinkPublic = keystore;
                password = TLSSocketManager.getPassword("eftlink.public.jks");                

                //Import eftlink signed certificate into eftlink.public store
                result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                if (result != 0)
                {
                    logAndPrint(BAD_IMPORT);
                    printUsage();
                    return;
                }
                logAndPrint(UPDATED_KEYSTORE + keystore);

                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    certificateFile = new File(keysFolderName, caRootCertificate).getPath();
                }
                else
                {
                    certificateFile = caRootCertificate;
                }
                alias = CERTIFICATE_ROOT;

                //Import ca_root into "eftlink.public" keystore
                result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                if (result != 0)
                {
                    logAndPrint(BAD_IMPORT);
                    printUsage();
                    return;
                }
                logAndPrint(UPDATED_KEYSTORE + keystore);

                if (intermediate1 != null && intermediate1.length() > 0)
                {
                    if (keysFolderName != null && keysFolderName.length() > 0)
                    {
                        certificateFile = new File(keysFolderName, intermediate1).getPath();
                    }
                    else
                    {
                        certificateFile = intermediate1;
                    }
                    alias = INTERMEDIATE1;

                    //Import intermediate certificate file1 into "eftlink.public" keystore
                    result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                    if (result != 0)
                    {
                        logAndPrint(BAD_IMPORT);
                        printUsage();
                        return;
                    }
                    logAndPrint(ADDED_CERTIFICATE + keystore);
                }

                if (intermediate2 != null && intermediate2.length() > 0)
                {
                    if (keysFolderName != null && keysFolderName.length() > 0)
                    {
                        certificateFile = new File(keysFolderName, intermediate2).getPath();
                    }
                    else
                    {
                        certificateFile = intermediate2;
                    }
                    alias = INTERMEDIATE2;

                    //Import intermediate certificate file2 into "eftlink.public" keystore
                    result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                    if (result != 0)
                    {
                        logAndPrint(BAD_IMPORT);
                        printUsage();
                        return;
                    }
                    logAndPrint(ADDED_CERTIFICATE + keystore);
                }

                // Same layout for the pos public store, built from the pos signed certificate.
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    certificateFile = new File(keysFolderName, posSignedFile).getPath();
                }
                else
                {
                    certificateFile = posSignedFile;
                }            
                alias = "certificate";
                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    keystore = new File(keysFolderName, "pos.public.jks").getPath();
                }
                else
                {
                    keystore = "pos.public.jks";
                }            
                // Recorded for the copy into "keys" at the end.
                importPOSPublic = keystore;
                password = TLSSocketManager.getPassword("pos.public.jks");                

                //Import pos signed certificate into pos.public store
                result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                if (result != 0)
                {
                    logAndPrint(BAD_IMPORT);
                    printUsage();
                    return;
                }
                logAndPrint(UPDATED_KEYSTORE + keystore);

                if (keysFolderName != null && keysFolderName.length() > 0)
                {
                    certificateFile = new File(keysFolderName, caRootCertificate).getPath();
                }
                else
                {
                    certificateFile = caRootCertificate;
                }
                alias = CERTIFICATE_ROOT;

                //Import ca_root into "pos.public" keystore
                result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                if (result != 0)
                {
                    logAndPrint(BAD_IMPORT);
                    printUsage();
                    return;
                }
                logAndPrint(UPDATED_KEYSTORE + keystore);

                if (intermediate1 != null && intermediate1.length() > 0)
                {
                    if (keysFolderName != null && keysFolderName.length() > 0)
                    {
                        certificateFile = new File(keysFolderName, intermediate1).getPath();
                    }
                    else
                    {
                        certificateFile = intermediate1;
                    }
                    alias = INTERMEDIATE1;

                    //Import intermediate certificate file1 into "pos.public" keystore
                    result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                    if (result != 0)
                    {
                        logAndPrint(BAD_IMPORT);
                        printUsage();
                        return;
                    }
                    logAndPrint(ADDED_CERTIFICATE + keystore);
                }

                if (intermediate2 != null && intermediate2.length() > 0)
                {
                    if (keysFolderName != null && keysFolderName.length() > 0)
                    {
                        certificateFile = new File(keysFolderName, intermediate2).getPath();
                    }
                    else
                    {
                        certificateFile = intermediate2;
                    }
                    alias = INTERMEDIATE2;

                    //Import intermediate certificate file2 into "pos.public" keystore
                    result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
                    if (result != 0)
                    {
                        logAndPrint(BAD_IMPORT);
                        printUsage();
                        return;
                    }
                    logAndPrint(ADDED_CERTIFICATE + keystore);
                }
            }
        }

        // -e only: exports each self-signed certificate from its private store to a .cer file,
        // then imports that file into a new public store under alias "certificate".
        if (!useCertificates)
        {
            String certificateFile;
            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                certificateFile = new File(keysFolderName, "eftlink.public.cer").getPath();
            }
            else
            {
                certificateFile = "eftlink.public.cer";
            }
            // The folder name is empty in -e mode, so the .cer files and stores all sit in the
            // working directory.
            String alias = "privatekey";
            String keystore;
            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                keystore = new File(keysFolderName, "eftlink.private.jks").getPath();
            }
            else
            {
                keystore = "eftlink.private.jks";
            }
            char[] password = TLSSocketManager.getPassword("eftlink.private.jks");
            char[] keyPassword = TLSSocketManager.getPassword(alias + EFTLINK_PASSWORD_ADDITION);

            logAndPrint(DELETE_OLD + certificateFile);            
            deleteFile(certificateFile);
            logAndPrint(CREATE_NEW + certificateFile);
            //Export eftlink.public certificate into individual file
            result = execute("keytool", "-export -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password) + " -keypass " + new String(keyPassword));
            if (result != 0)
            {
                logAndPrint(BAD_EXPORT);
                printUsage();                
                return;
            }
            logAndPrint(CREATED_NEW + certificateFile);
            
            // The public store is deleted first, so it is created from scratch holding only this
            // certificate.
            alias = "certificate";
            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                keystore = new File(keysFolderName, "eftlink.public.jks").getPath();
            }
            else
            {
                keystore = "eftlink.public.jks";
            }            
            password = TLSSocketManager.getPassword("eftlink.public.jks");
            logAndPrint(DELETE_OLD + keystore);            
            deleteFile(keystore);
            logAndPrint(CREATE_NEW + keystore);
            //Import eftlink public certificate into eftlink.public keystore
            result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
            if (result != 0)
            {
                logAndPrint(BAD_IMPORT);
                printUsage();
                return;
            }
            logAndPrint(CREATED_NEW + keystore);

            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                certificateFile = new File(keysFolderName, "pos.public.cer").getPath();
            }
            else
            {
                certificateFile = "pos.public.cer";
            }
            // Same export and import for pos, using its private store's passwords for the export
            // and the public store's password for the import.
            alias = "privatekey";
            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                keystore = new File(keysFolderName, "pos.private.jks").getPath();
            }
            else
            {
                keystore = "pos.private.jks";
            }            
            password = TLSSocketManager.getPassword("pos.private.jks");
            keyPassword = TLSSocketManager.getPassword(alias + POS_PASSWORD_ADDITION);

            logAndPrint(DELETE_OLD + certificateFile);            
            deleteFile(certificateFile);
            logAndPrint(CREATE_NEW + certificateFile);
            //Export pos.public certificate into individual file
            result = execute("keytool", "-export -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password) + " -keypass " + new String(keyPassword));            
            if (result != 0)
            {
                logAndPrint(BAD_EXPORT);
                printUsage();
                return;
            }
            logAndPrint(CREATED_NEW + certificateFile);
            
            alias = "certificate";
            if (keysFolderName != null && keysFolderName.length() > 0)
            {
                keystore = new File(keysFolderName, "pos.public.jks").getPath();
            }
            else
            {
                keystore = "pos.public.jks";
            }
            password = TLSSocketManager.getPassword("pos.public.jks");
            logAndPrint(DELETE_OLD + keystore);            
            deleteFile(keystore);
            logAndPrint(CREATE_NEW + keystore);
            //Import pos public certificate into pos.public keystore
            result = execute("keytool", "-import -noprompt -alias " + alias + " -keystore " + keystore + " -file " + certificateFile + " -storepass " + new String(password));
            if (result != 0)
            {
                logAndPrint(BAD_IMPORT);
                printUsage();
                return;
            }
            logAndPrint(CREATED_NEW + keystore);
        }
        
        // -e and -i: the .cer names are bare, so this removes them from the working directory; in
        // -e mode they are the exports above, no longer needed once imported. mkdir returns false
        // when "keys" already exists, which is ignored, so an existing folder is reused.
        if (!useCertificates || importCertificates)
        {
            String certificateFile = "pos.public.cer";
            logAndPrint(CLEANING_FILE + certificateFile);            
            deleteFile(certificateFile);
            logAndPrint(CLEANED_FILE + certificateFile);
            
            certificateFile = "eftlink.public.cer";
            logAndPrint(CLEANING_FILE + certificateFile);            
            deleteFile(certificateFile);
            logAndPrint(CLEANED_FILE + certificateFile);
        
            logAndPrint(CREATING_FOLDER + "keys");            
            //create folder to store the files
            createFolder("keys");
            logAndPrint(CREATED_FOLDER + "keys");
        }
                
        // -e only: moves the four stores from the working directory into "keys"; moveFileToFolder
        // deletes any file already there first.
        if (!useCertificates)
        {
            logAndPrint("moving file " + "eftlink.public.jks");            
            moveFileToFolder("eftlink.public.jks", "keys");
            logAndPrint("moved file " + "eftlink.public.jks");

            logAndPrint("moving file " + "eftlink.private.jks");            
            moveFileToFolder("eftlink.private.jks", "keys");
            logAndPrint("moved file " + "eftlink.private.jks");

            logAndPrint("moving file " + "pos.public.jks");            
            moveFileToFolder("pos.public.jks", "keys");
            logAndPrint("moved file " + "pos.public.jks");

            logAndPrint("moving file " + "pos.private.jks");            
            moveFileToFolder("pos.private.jks", "keys");
            logAndPrint("moved file " + "pos.private.jks");
        }
        
        // -i only: copies rather than moves, so the timestamped folder keeps its full set for
        // archiving; copyFile sees that "keys" is a directory and keeps each file's name.
        if (importCertificates)
        {
            logAndPrint(MOVING_FILE + "eftlink.public.jks");            
            copyFile(importEFTLinkPublic, "keys", true);
            logAndPrint(MOVED_FILE + "eftlink.public.jks");
            
            logAndPrint(MOVING_FILE + "eftlink.private.jks");            
            copyFile(importEFTLinkPrivate, "keys", true);
            logAndPrint(MOVED_FILE + "eftlink.private.jks");
            
            logAndPrint(MOVING_FILE + "pos.public.jks");            
            copyFile(importPOSPublic, "keys", true);
            logAndPrint(MOVED_FILE + "pos.public.jks");
                        
            logAndPrint(MOVING_FILE + "pos.private.jks");            
            copyFile(importPOSPrivate, "keys", true);
            logAndPrint(MOVED_FILE + "pos.private.jks");            
        }

        // Tells which stores stay on the server and which go to the clients.
        if (!useCertificates || importCertificates)
        {
            logAndPrint("");
            logAndPrint("Files created in folder - keys");
            logAndPrint("");
            logAndPrint("**** The following files are required to remain on the EFTLink server:");
            logAndPrint(" eftlink.private.jks");
            logAndPrint(" pos.public.jks");
            
            logAndPrint("");
            logAndPrint("**** The following files should be REMOVED from the EFTLink server and placed on the clients in the folder - [PosRoot]\\keys");
            logAndPrint(" pos.private.jks");
            logAndPrint(" eftlink.public.jks");
            
            logAndPrint("");
            logAndPrint("**** For best security, private keys should NOT be stored on all systems.");
            logAndPrint("");
        }
        
        // After -s the next command is printed with the actual folder name; after -i the operator
        // is asked to archive the folder.
        if (useCertificates)
        {
            if (importCertificates)
            {
                logAndPrint("Certificates creation information is retained in the subfolder " + keysFolderName);
                logAndPrint("Please archive this folder in a secure location.");
                logAndPrint("");
            }
            else
            {
                logAndPrint("Certificates creation information is retained in the subfolder " + keysFolderName);
                logAndPrint("Please retain this folder until signing is completed. At which point, copy back into this folder the following files:");
                logAndPrint(" eftlink private signed certificate (may be .der.cer extension");
                logAndPrint(" pos private signed certificate (may be .der.cer extension");
                logAndPrint(" optional intermediate certificates (may be .cer extension");
                logAndPrint("Then run the final stage of reimporting the certificates using the following command line parameters:");
                logAndPrint("-i <foldername> <ca_root certificate filename> <signed eftlink certificate filename> <signed pos certificate filename> <optional intermediate certificate file1> <optional intermediate certificate file2> ");
                logAndPrint("eg: -i " + keysFolderName + " ca_root.cer eftlink.private.cer.der pos.private.cer.der intermediate1.cer intermediate2.cer");
            }
        }
    }

    
    
    /**
     * Timeout in seconds used by the execute overloads that take none; a value of 0 starts no
     * watchdog.
     */
    private static int execTimeout = DEFAULT_EXEC_TIMEOUT;


    /**
     * Reads one process stream to its end on its own thread, so a child writing a lot to stdout or
     * stderr does not stall on a full pipe while the caller waits.
     */
    private static class StreamGobbler extends Thread 
    {
        InputStream is;
        /**
         * Holds the lines read so far joined with "\n"; stays null when the stream yields no line.
         * Callers join the thread first, which also makes the value visible to them.
         */
        String output = null;

        StreamGobbler(InputStream is) 
        {
            this.is = is;
        }

        @Override
        public void run() 
        {
            try 
            {
                // Decodes with the platform default charset.
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) 
                {
                    // The first line is stored as is so the text has no leading newline; e.g.
                    // lines "a" and "b" give "a\nb".
                    if (output == null) 
                    {
                        output = line;
                    } 
                    else 
                    {
                        output += "\n" + line;
                    }
                }
            } catch (Exception e) 
            {
                // A read error is logged and ends the thread; output keeps the lines read before
                // it.
                log.error("StreamGobbler exception - ", e);
            }
        }
    }
    
    /**
     * Output text and exit code of one run, filled by executeProcess and by execute when a holder
     * is passed.
     */
    protected static class ProcessCompletion 
    {
        String consoleOutput;
        String errorOutput;
        int exitCode;
        boolean completed = false;
    }    
    
    /**
     * executes the given command and returns the exit code of the resulting
     * process
     *
     * @param cmd the command to be executed
     * @param params the parameters for the command
     * @return int - the process exit code, or -1 if it could not be obtained
     */
    protected static int execute(String cmd, String params) 
    {
        // Uses the execTimeout default and discards the output.
        return execute(cmd, params, null);
    }

    protected static int execute(String cmd, String params, ProcessCompletion processCompletion) 
    {
        // Uses the execTimeout default and stores the output in the holder when one is given.
        return execute(cmd, params, execTimeout, processCompletion);
    }

    protected static int execute(String cmd, String params, int timeout) 
    {
        // Uses the given timeout in seconds and discards the output.
        return execute(cmd, params, timeout, null);
    }

    /**
     * Builds the command from the Java home and params, moves the passwords into the environment,
     * starts the process, drains both streams, waits with an optional timeout and returns the exit
     * code. The result is -1 when no exit code was obtained because the process did not start, an
     * error was raised or the wait was interrupted.
     */
    protected static int execute(String cmd, String params, int timeout, ProcessCompletion processCompletion) 
    {
        // Stays -1 unless waitFor returns.
        int exitVal = -1;

        String jrePath = System.getProperty("java.home");
        // This whole string is split on whitespace, as Runtime.exec(String) splits it. The
        // java.home path, every file name, the dname and both passwords must therefore contain no
        // spaces, or keytool receives split arguments. The tool always runs from the bin folder of
        // the running Java home, not from the PATH.
        String executable = jrePath + File.separator + "bin" + File.separator + cmd + " " + params;
        // The value after -storepass or -keypass goes to keytool through its environment
        // (-storepass:env storepass), so no password shows in the process list.
        ProcessBuilder builder = new ProcessBuilder();
        // StringTokenizer splits on spaces, tabs and line breaks, with no quoting.
        StringTokenizer tokens = new StringTokenizer(executable);
        while (tokens.hasMoreTokens())
        {
            String token = tokens.nextToken();
            // A flag with no following token is passed through unchanged. Stripping the dash names
            // the variable, so the value lands in "storepass" or "keypass".
            if ((token.equals("-storepass") || token.equals("-keypass")) && tokens.hasMoreTokens())
            {
                // builder.environment() starts as a copy of this process's environment, so the
                // added variable reaches only the child.
                builder.environment().put(token.substring(1), tokens.nextToken());
                builder.command().add(token + ":env");
                token = token.substring(1);
            }
            builder.command().add(token);
        }

        try 
        {
            // An IOException here, as when the tool is missing from the Java home, goes to the
            // outer catch and the result stays -1.
            Process proc = builder.start();

            // any error message?
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream());

            // any output?
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream());

            // kick them off
            errorGobbler.start();
            outputGobbler.start();

            try 
            {
                TimeoutInterrupt timeoutInterrupt = null;

                // With a timeout of 0 no watchdog starts and waitFor may block with no limit.
                if (timeout != 0) 
                {
                    // Process.waitFor does not indicate if a timeout occurs,
                    // so it cannot be used to implement Process.waitFor(timeout),
                    // therefore implement generic timeout based on Thread interrupt
                    timeoutInterrupt = new TimeoutInterrupt(Thread.currentThread(), cmd, timeout);
                }
                // If the watchdog fires first, it interrupts this thread, waitFor throws
                // InterruptedException and the process is destroyed, leaving exitVal at -1.
                exitVal = proc.waitFor();
                if (timeoutInterrupt != null) 
                {
                    // Cancels the watchdog so it cannot interrupt this thread later.
                    timeoutInterrupt.stop();
                }
            } 
            catch (InterruptedException e) 
            {
                // Ends the child, so its streams reach their end and the joins below can return.
                proc.destroy();
            }

            // Waiting for both readers makes their output complete and visible before it is read.
            errorGobbler.join();
            outputGobbler.join();

            // Output is kept only when a holder was passed.
            if (errorGobbler.output != null && processCompletion != null) 
            {
                processCompletion.errorOutput = errorGobbler.output;
            }

            if (outputGobbler.output != null && processCompletion != null) 
            {
                processCompletion.consoleOutput = outputGobbler.output;
            }

            // Non-zero exits, including the -1 of a timed-out run, are logged as warnings.
            if (exitVal != 0) 
            {
                log.warn(cmd + " exit val " + exitVal);
            } 
            else 
            {
                log.info(cmd + " exit val " + exitVal);
            }

            if (processCompletion != null) 
            {
                processCompletion.exitCode = exitVal;
            }
        } catch (Exception e) 
        {
            // Any failure to start or join is logged; the method then returns the current exitVal.
            log.error(cmd + " execution error - " + e);
        }

        return exitVal;
    }    
    
    /**
     * Watchdog: sleeps for the timeout on its own thread, then interrupts the waiting thread
     * unless stop() interrupted the watchdog first.
     */
    private static class TimeoutInterrupt implements Runnable 
    {

        private Thread timeoutThread;
        private Thread callbackThread;
        private String name;
        private int timeout;

        /**
         * wait for timeout amount of seconds before interrupting callback
         * thread, if sooner then specify stop()
         *
         * @param timeout in seconds
         */
        public TimeoutInterrupt(Thread callbackThread, String name, int timeout) 
        {
            // The thread starts at once, so the timer runs from construction; the caller calls
            // stop() once the awaited work ends.
            this.callbackThread = callbackThread;
            this.name = name;
            this.timeout = timeout;

            timeoutThread = new Thread(this);
            timeoutThread.start();
        }

        /**
         * interrupt timeout thread
         */
        public void stop() 
        {
            try 
            {
                // Interrupting the sleeping watchdog makes its sleep throw, so it exits without
                // touching the caller's thread.
                timeoutThread.interrupt();
            } catch (Exception e) 
            {
                // ignore but catch exception
            }
        }

        @Override
        public void run() 
        {
            try 
            {
                // Multiplying by a long keeps large timeouts from overflowing: 120 seconds gives
                // 120000 ms, while any value above 2147483 seconds would overflow in int
                // arithmetic.
                Thread.sleep(timeout * 1000L);
                log.error(name + " timeout");
                // Interrupts the thread blocked in waitFor inside execute.
                callbackThread.interrupt();
            } catch (InterruptedException e) 
            {
                // ignore, thread interrupted according to stop()
            } catch (Exception e) 
            {
                log.error("TimeoutInterrupt failed - " + e);
            }
        }
    }    
    /**
     * Runs a command line, which Runtime.exec splits on whitespace, with no timeout, and returns
     * its trimmed output and exit code. If the process cannot start, the warning is logged and the
     * returned object keeps its defaults: null outputs and exitCode 0.
     */
    protected static ProcessCompletion executeProcess(String executable) 
    {
        ProcessCompletion result = new ProcessCompletion();

        try 
        {
            Process proc = Runtime.getRuntime().exec(executable);

            StreamGobbler errorOutputGobbler = new StreamGobbler(proc.getErrorStream());            
            StreamGobbler consoleOutputGobbler = new StreamGobbler(proc.getInputStream());

            errorOutputGobbler.start();
            consoleOutputGobbler.start();

            try 
            {
                result.exitCode = proc.waitFor();
            } catch (InterruptedException e) 
            {
                // An interrupted wait destroys the process and leaves exitCode at its default 0.
                log.warn("<" + executable + "> process interrupted");
                proc.destroy();
            }

            errorOutputGobbler.join();
            consoleOutputGobbler.join();

            if (consoleOutputGobbler.output != null) 
            {
                result.consoleOutput = consoleOutputGobbler.output.trim();
            }

            if (errorOutputGobbler.output != null) 
            {
                result.errorOutput = errorOutputGobbler.output.trim();
            }
        } catch (Exception e) 
        {
            log.warn("<" + executable + "> execution error - " + e);
        }

        return result;
    }    
    
    /**
     * Checks for a running Windows image with tasklist; ".exe" is appended unless already present
     * in any case, so "keytool" becomes "keytool.exe" while "A.EXE" is kept.
     */
    protected static boolean processIsRunning(String process) 
    {
        boolean result = false;

        if (!process.toLowerCase(Locale.ENGLISH).endsWith(".exe")) 
        {
            process += ".exe";
        }

        // /nh removes headers
        // /fi <filter> image name is eq <image name>
        String executable = "tasklist /nh /fi \"imagename eq " + process + "\"";
        String taskList = executeProcess(executable).consoleOutput;
        if (taskList != null) 
        {
            // Matches by case-insensitive substring over the whole listing; null output, as when
            // tasklist cannot run, gives false.
            result = taskList.toLowerCase(Locale.ENGLISH).contains(process.toLowerCase(Locale.ENGLISH));
        }

        return result;
    }    
    
    /**
     * Forces every process with that image name, and their child processes, to end through
     * taskkill; output and exit code are discarded.
     */
    protected static void killProcess(String process) 
    {
        // /f forces process termination, /t kills all child tasks
        String executable = "taskkill /f /t /im " + process;
        executeProcess(executable);
    }    
    
    /**
     * Copies bytes from source to destination; a directory destination means a file of the
     * source's name inside it. Returns false without writing when overwrite is false and the
     * target exists, and false when any step fails.
     */
    protected static boolean copyFile(File source, File destination, boolean overwrite) 
    {
        InputStream in = null;
        OutputStream out = null;

        try 
        {
            if (destination.isDirectory()) 
            {
                destination = new File(destination, source.getName());
            }

            if (!overwrite && destination.exists()) 
            {
                return false;
            }

            in = new FileInputStream(source);
            out = new FileOutputStream(destination);

            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) 
            {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();

            return true;
        } catch (Exception e) 
        {
            // On failure both streams are closed quietly and the error is logged; a partly written
            // destination is left as it is.
            try 
            {
                if (in != null) 
                {
                    in.close();
                }
            } catch (Exception e1) 
            {
                // close quietly
            }

            try 
            {
                if (out != null) 
                {
                    out.close();
                }
            } catch (Exception e1) 
            {
                // close quietly
            }

            log.error("failed to copy <" + source.getPath() + "> to <" + destination.getPath() + ">\n", e);

            return false;
        }
    }     
    
    /**
     * Renames within the same parent directory; for a bare name getParentFile is null and the new
     * name resolves against the working directory. The result is File.renameTo's, which can be
     * false for platform reasons.
     */
    protected static boolean renameFile(File from, String to) 
    {
        return from.renameTo(new File(from.getParentFile(), to));
    }    
    
    /**
     * Moves by rename; with an existing target it goes ahead only when overwrite is true and the
     * delete succeeds, so overwrite false returns false and leaves both files unchanged.
     */
    protected static boolean moveFile(File source, File destination, boolean overwrite) 
    {
        if (destination.isDirectory()) 
        {
            destination = new File(destination, source.getName());
        }

        if (destination.exists()) 
        {
            return overwrite && destination.delete() && source.renameTo(destination);
        } 
        else 
        {
            return source.renameTo(destination);
        }
    }        
    
    /**
     * The boxed Boolean is unboxed, so a null overwrite throws NullPointerException.
     */
    protected static boolean copyFile(String source, String destination, Boolean overwrite) 
    {
        return copyFile(new File(source), new File(destination), overwrite);
    }
    
    /**
     * Returns false for a missing file; main ignores the result, so deleting something absent is
     * not an error.
     */
    protected static boolean deleteFile(String file) 
    {
        return deleteFile(new File(file));
    }
    
    protected static boolean deleteFile(File file) 
    {
        return file.delete();
    }
    
    /**
     * mkdir creates only the last level and returns false when the folder already exists; main
     * ignores the result.
     */
    protected static boolean createFolder(String folder) 
    {
        return createFolder(new File(folder));
    }
    
    protected static boolean createFolder(File folder) 
    {
        return folder.mkdir();
    }        
    
    /**
     * The target is the folder plus the whole file string, so file should be a bare name:
     * ("eftlink.public.jks", "keys") gives keys/eftlink.public.jks.
     */
    protected static boolean moveFileToFolder(String file, String folder) 
    {
        return moveFileToFolder(new File(file), new File(folder + File.separator + file));
    }
    
    /**
     * Deletes any existing target, then renames; returns true whenever no exception occurs,
     * without consulting the results of delete or renameTo.
     */
    protected static boolean moveFileToFolder(File oldFile, File newFile) 
    {
        try 
        {
            newFile.delete();
            oldFile.renameTo(newFile);
            return true;
        } catch (Exception e) 
        {
            return false;
        }
    }
    
}
