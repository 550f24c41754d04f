/*
 * Configures an installed tree from an answer file when started with the -i switch. main builds
 * the shared InstallerProperties, which reads and normalises the answer file, and then runs the
 * steps in a fixed order. First it copies whitelisted files from each active core's folder into
 * the installation root. It then copies the mode template to EftlinkConfig.properties and rewrites
 * chosen keys in it, builds per-server folders, generates keys, copies the OS-specific wrapper
 * binaries into bin and registers the service. copyFile and updateFile are also called from
 * outside, and copyFile does not touch the shared field.
 */
package valrorel.eft.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.tls.Keygen;

public class Install {
    protected static final EPSLogger log = EPSLogger.getEPSLogger(Install.class);
    /**
     * Assigned only in main's 'i' branch, and every private step reads it, so none of those steps
     * may run before main sets it.
     */
    static InstallerProperties installerProperties = null;

    /**
     * An empty active core list throws; main catches it, logs it and skips every later step,
     * including System.exit(0).
     */
    private static void copyCoreFiles() throws Exception {
        // Each entry is a name and an extension split at the last dot, with '*' as a wildcard;
        // copyFiles explains the matching rules.
        String[] whiteList = { "*.properties", "log4j2.xml", "*.bat", "*.sh" };
        if (!installerProperties.getActiveCores().isEmpty()) {
            for (String activeCore : installerProperties.getActiveCores()) {
                processCore(activeCore, whiteList);
            }
        } else {
            throw new Exception("no activeCores found");
        }
    }

    /**
     * An active core selects every entry of the fixed list that it contains, compared
     * case-insensitively, so one value can match several entries. Each match lists
     * installationRoot/cores/<entry> and copies the accepted files flat into the installation
     * root. An exception such as a missing folder is logged and ends the loop for this core only;
     * the caller then goes on to the next core.
     */
    private static void processCore(String activeCore, String[] whiteList) {
        String[] coresList = { "adyen", "cayan", "fiPay", "ociusSentinel", "opiretail", "paypal", "paybylink", "pointus", "sixpay", "solveconnect", "tenderretail", "worldpay" };
        try {
            for (String core : coresList) {
                if (activeCore.toLowerCase(Locale.ENGLISH).contains(core.toLowerCase(Locale.ENGLISH))) {
                    String dirLocation = installerProperties.getInstallationRoot() + File.separator + "cores" + File.separator + core;
                    List<File> files;
                    // Files.list opens a directory stream, and try-with-resources closes it.
                    try (Stream<Path> paths = Files.list(Paths.get(dirLocation))) {
                        // Subfolders are also collected here, but copyFiles skips anything that is
                        // not a regular file.
                        files = paths.map(Path::toFile).collect(Collectors.toList());
                    }
                    if (!files.isEmpty()) {
                        copyFiles(files, installerProperties.getInstallationRoot(), whiteList);
                    }
                }
            }
        } catch (Exception e) {
            log.error("copyCoreFiles method: " + e.getMessage());
        }
    }

    /**
     * Keeps each regular file that matches at least one whitelist entry and copies it to dest
     * under its own name, replacing any existing file. Errors are logged rather than thrown, so
     * callers carry on with their next step.
     */
    private static void copyFiles(List<File> files, String dest, String[] whiteList) {
        List<File> approvedFiles = new ArrayList<File>();
        try {
            if (files.isEmpty()) {
                throw new Exception("No files to process");
            }
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    // The lookahead splits only at the last dot. "encrypt-keys.bat" gives
                    // "encrypt-keys" and "bat", "a.b.properties" gives "a.b" and "properties", and
                    // a name with no dot gets the extension "".
                    String[] nameParts = fileName.split("\\.(?=[^\\.]+$)");
                    String name = nameParts[0];
                    String extension = nameParts.length > 1 ? nameParts[1] : "";
                    for (String wListItem : whiteList) {
                        boolean valid = false;
                        // Both whitelists in this class put a dot in every entry, so index 1
                        // always exists for them.
                        String[] wListItemSplit = wListItem.split("\\.(?=[^\\.]+$)");
                        String wListFileName = wListItemSplit[0];
                        String wListFileExtension = wListItemSplit[1];
                        // The position of '*' picks the rule. At 0, only the extension is
                        // compared. Later in the name, the text before '*' must be a prefix. With
                        // no '*', the name must match exactly, ignoring case.
                        int index = wListFileName.indexOf('*');
                        if (index == 0) {
                            if (extension.equalsIgnoreCase(wListFileExtension)) {
                                valid = true;
                            }
                        } else if (index > 0) {
                            String prefix = wListFileName.substring(0, index);
                            // "Lang??_*.properties" yields the prefix "Lang??_", where "??" stands
                            // for a language code, so it is matched by the pattern below instead
                            // of literally.
                            if (prefix.startsWith("Lang??_")) {
                                // lookingAt anchors the pattern at the start of the name and
                                // ignores case. "LangDE_texts" matches, while "LangXX_texts" and
                                // "myLangDE_x" do not.
                                String regEx = "\\W*Lang(?:CN|DE|EN|ES|FR|IT|JP|NL|PT|RU|SV)\\W*_";
                                Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
                                Matcher matcher = pattern.matcher(name);
                                if (matcher.lookingAt() && extension.equalsIgnoreCase(wListFileExtension)) {
                                    valid = true;
                                }
                            } else {
                                // This prefix test is case-sensitive, unlike the other rules:
                                // "encrypt-" accepts "encrypt-keys" but not "Encrypt-keys".
                                if (name.startsWith(prefix) && extension.equalsIgnoreCase(wListFileExtension)) {
                                    valid = true;
                                }
                            }
                        } else {
                            if (name.equalsIgnoreCase(wListFileName) && extension.equalsIgnoreCase(wListFileExtension)) {
                                valid = true;
                            }
                        }
                        // The first matching entry wins, and the break keeps a file from being
                        // added once per matching entry.
                        if (valid) {
                            approvedFiles.add(file);
                            break;
                        }
                    }
                }
            }
            if (approvedFiles.size() > 0) {
                for (File approvedFile : approvedFiles) {
                    copyFile(approvedFile, new File(dest + File.separator + approvedFile.getName()));
                }
            }
        } catch (Exception e) {
            log.error("copyFiles method: " + e.getMessage());
        }
    }

    /**
     * A directory source copies only its direct entries into dest, creating dest first when it is
     * missing. Any other source is copied as a single file. Entries are copied with Files.copy and
     * are not walked recursively, and existing targets are replaced. Any exception, including a
     * null source, is logged and swallowed.
     */
    protected static void copyFile(File source, File dest) {
        String[] files = null;
        try {
            log.info("copy source " + source.toPath() + " to dest " + dest.toPath());
            if (Files.isDirectory(source.toPath()) && !Files.exists(dest.toPath())) {
                log.info("creating folder " + dest.toPath());
                Files.createDirectories(dest.toPath());
            }
            if (Files.isDirectory(source.toPath())) {
                files = source.list();
                if (files != null && files.length > 0) {
                    for(String file : files) {
                        File sourceFile = new File(source.getAbsolutePath() + File.separator + file);
                        File destFile = new File(dest.getAbsolutePath() + File.separator + file);
                        log.debug("copy file " + sourceFile + " to " + destFile);
                        Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } else {
                log.debug("copy file " + source.toPath() + " to " + dest.toPath(), EPSLogger.NO_MASK);
                Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            log.error("copyFile method: " + e.getMessage());
        }
    }

    private static void moveWrapperFiles() {
        log.info("configuring tanuki wrapper", EPSLogger.PCI_MASK);
        // The OS type names a folder under the root, so root/<os>/bin is copied into root/bin; the
        // value "Unknown" skips the copy.
        String osType = Utils.getOSType();
        if (!osType.equals("Unknown")) {
            String sourceDir = installerProperties.getInstallationRoot() + File.separator + osType + File.separator + "bin";
            String destDir = installerProperties.getInstallationRoot() + File.separator + "bin";
            copyFile(new File(sourceDir), new File(destDir));
        } else {
            log.warn("OSType is unknown so cannot copy wrapper files");
        }
    }

    /**
     * Rewrites the file in place. It reads every line first, because opening the FileWriter
     * truncates the file. Every line is written back trimmed. A key=value line, commented or not,
     * whose key is in properties becomes "key = value", uncommented: "#NumServers=0" with
     * NumServers 2 becomes "NumServers = 2". A matched key whose value is "notSelected" or empty
     * leaves the line unchanged.
     */
    public static void updateFile(String file, EPSProperties properties) {
        List<String> lines = null;
        log.info("updateFile: " + file);
        System.out.println("updateFile: " + file);
        try {
            lines = Files.readAllLines(Paths.get(file));
            try (FileWriter writer = new FileWriter(file)) {
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i).trim();
                    if (!line.isEmpty() && line.contains("=")) {
                        // The keys are walked again for each line, and the first one that isLine
                        // accepts decides that line.
                        Enumeration<String> enums = (Enumeration<String>) properties.propertyNames();
                        while (enums.hasMoreElements()) {
                            String key = enums.nextElement().trim();
                            String value = properties.getProperty(key).trim();
                            if (isLine(key, line)) {
                                if (properties.getProperty(key).trim().equals("notSelected")) {
                                    break;
                                }
                                if (!Utils.isNullOrEmpty(value)) {
                                    System.out.println(key + " = " + value);
                                    line = key + " = " + value;
                                    break;
                                }
                            }
                        }
                        writer.write(line + System.lineSeparator());
                    } else {
                        writer.write(line + System.lineSeparator());
                    }
                }
            }
        } catch (Exception e) {
            log.error("updateFile method: " + e.getMessage());
            System.out.println("updateFile method error: " + e.getMessage());
        }
    }

    /**
     * Accepts a line only when the key starts at position 0 or 1, which leaves room for one
     * leading '#'. The text before the first '=', with that '#' removed and trimmed, must then
     * equal the key. With key "EPSCore1", "#EPSCore1 = x" matches, "EPSCore10=x" does not, and "#
     * EPSCore1=x" does not, because the key starts at 2.
     */
    private static boolean isLine(String key, String line) {
        if (line.contains("=") && line.indexOf(key) < 2) {
            if (line.startsWith("#")) {
                line = line.substring(1);
            }
            line = line.substring(0, line.indexOf("=")).trim();
            if (key.equals(line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getInstallationFile first copies the mode template over EftlinkConfig.properties, so the
     * existence check applies to that copy.
     */
    private static File getPropertyFile() throws Exception {
        File file = installerProperties.getInstallationFile();
        if (!file.exists()) {
            throw new Exception("Property File not found");
        }
        return file;
    }

    /**
     * With more than one server, builds server1..serverN under the root. Each folder gets copies
     * of the whitelisted root files and its own channel numbers. With zero or one server, nothing
     * is created.
     */
    private static void setupServersFolders(int numServers) {
        if (numServers > 1) {
            // Apart from the language files and the encrypt scripts, this list names exact files
            // (case ignored). Only these root files reach each server folder.
            String[] whiteList = { "Lang??_*.properties", "EftlinkConfig.properties", "adyen.properties", "cayan.properties", "fipay.properties", "ocius.properties", "opiretail.properties", "paybylink.properties", "paypal.properties", "PointUS.properties", "SixPay.properties",
                    "SolveConnect.properties", "tenderretail.properties", "worldpay.properties", "log4j2.xml", "encrypt-*.bat", "encrypt-*.sh" };
            for (int n = 1; n <= numServers; n++) {
                try {
                    // Only regular files are listed, so earlier serverN folders are not picked up.
                    // The root config was already updated by main before this runs.
                    List<File> files;
                    try (Stream<Path> paths = Files.list(Paths.get(installerProperties.getInstallationRoot()))) {
                        files = paths.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
                    }
                    String dirLocation = installerProperties.getInstallationRoot() + File.separator + "server" + n;
                    // createDirectories does not fail on an existing folder, so a rerun reuses it,
                    // and copyFiles overwrites its contents.
                    Files.createDirectories(Paths.get(dirLocation));
                    copyFiles(files, dirLocation, whiteList);
                    EPSProperties serverProperties = new EPSProperties();
                    // Each server shifts both channels by n * 10. For example, ServerChannel0 =
                    // 5000 gives 5010 for server1 and 5020 for server2.
                    int step = n * 10;
                    int ServerChannel0 = installerProperties.getServerChannel0() + step;
                    int ServerChannel1 = installerProperties.getServerChannel1() + step;
                    serverProperties.setProperty("ServerChannel0", String.valueOf(ServerChannel0));
                    serverProperties.setProperty("ServerChannel1", String.valueOf(ServerChannel1));
                    // This edits only the server's own copy. If that copy is missing, updateFile
                    // logs the read error, and the loop still moves on to the next server.
                    updateFile(installerProperties.getInstallationRoot() + File.separator + "server" + n + File.separator + "EftlinkConfig.properties", serverProperties);
                } catch (IOException e) {
                    log.error("setupServersFolders method: " + e.getMessage());
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Runs key generation with fixed arguments unless GenerateKeys in the answer file turned it
     * off.
     */
    private static void createKeys() {
        if (installerProperties.generateKeys) {
            String[] keysArguments = { "-e", "RSA", "4096", "SHA256withRSA", "750" };
            Keygen.main(keysArguments);
        } else {
            log.info("suppressing generating keys");
        }
    }

    private static boolean isExist(File file) {
        return file.exists();
    }

    /**
     * Exit codes 0 and 1 both count as success, and a timeout (-1) falls to the failure branch.
     * Missing wrapper files make getWrapperProcess throw, which propagates to main and skips its
     * System.exit(0).
     */
    private static void installEFTLinkService() throws Exception {
        log.info("installing EFTLink Service");
        if (installerProperties.installAsService) {
            switch (installWrapper(getWrapperProcess())) {
                case 0:
                case 1:
                    log.info("successfully installed EFTLink Service");
                    break;
                default:
                    log.error("EFTLink Service installation failed");
            }
        } else {
            log.info("suppressing installing eftlink as service");
        }
    }

    /**
     * Runs one command string with both paths in double quotes: "<root>/bin/wrapper.exe" -i
     * "<root>/wrapper/conf/eftlink.conf". It is started only when both files exist, so a null
     * process means one of them is missing.
     */
    private static Process getWrapperProcess() throws Exception {
        String WRAPPER_FILE = installerProperties.getInstallationRoot() + File.separator + "bin" + File.separator + "wrapper.exe";
        String WRAPPER_INSTALL_SWITCH = " -i ";
        String WRAPPER_CONF = installerProperties.getInstallationRoot() + File.separator + "wrapper" + File.separator + "conf" + File.separator + "eftlink.conf";
        Process process = null;

        if (isExist(new File(WRAPPER_FILE)) && isExist(new File(WRAPPER_CONF))) {
            process = Runtime.getRuntime().exec(new StringBuilder().append("\"").append(WRAPPER_FILE).append("\"").append(WRAPPER_INSTALL_SWITCH).append("\"").append(WRAPPER_CONF).append("\"").toString());
        }
        if (process == null) {
            throw new Exception("no process: " + WRAPPER_FILE + WRAPPER_INSTALL_SWITCH + WRAPPER_CONF);
        }
        return process;
    }

    private static ExecutorService getExecutor() {
        int MAX_THREADS = 10;
        return Executors.newFixedThreadPool(MAX_THREADS);
    }

    /**
     * Two pool tasks drain stdout and stderr, so the child cannot stall on a full pipe. The method
     * waits up to 30 seconds and returns the exit code. On a timeout it destroys the process and
     * returns -1.
     */
    private static int installWrapper(Process wrapperProcess) throws Exception {
        ExecutorService executor = getExecutor();
        try {
            int returnCode = -1;

            // Both streams are closed when this block ends after the wait, whatever the reader
            // tasks are doing.
            try (InputStream inputStream = wrapperProcess.getInputStream(); InputStream errorStream = wrapperProcess.getErrorStream()) {
                executor.execute(() -> {
                    try {
                        String inputStreamLog;
                        if ((inputStreamLog = new String(Utils.toByteArray(inputStream))) != null && inputStreamLog.trim().length() > 0) {
                            log.info("wrapper: " + inputStreamLog);
                        }
                    } catch (IOException ex) {
                        log.error(ex.getMessage());
                    }
                });
                executor.execute(() -> {
                    try {
                        String errorStreamLog;
                        // Output from stderr is logged at info level, the same as stdout.
                        if ((errorStreamLog = new String(Utils.toByteArray(errorStream))) != null && errorStreamLog.trim().length() > 0) {
                            log.info("wrapper: " + errorStreamLog);
                        }
                    } catch (IOException ex) {
                        log.error(ex.getMessage());
                    }
                });
                if (wrapperProcess.waitFor(30, TimeUnit.SECONDS)) {
                    returnCode = wrapperProcess.exitValue();
                } else {
                    wrapperProcess.destroy();
                }
            }
            return returnCode;
        } finally {
            // awaitTermination is called before shutdown, then the pool is shut down; any
            // exception from either call is only logged.
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
                executor.shutdown();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Builds the pairs for updateFile. NumEPSCores is the count of active cores, for example 2 for
     * EPSCore0=a and EPSCore2=b. Every other key is copied trimmed from the answer file and left
     * out when absent or empty, so its line in the file stays as it is. These values already
     * include InstallerProperties' resets.
     */
    private static EPSProperties addKeysToUpdate(String[] keys) {
        EPSProperties addKeysToUpdate = new EPSProperties();
        for (String key : keys) {
            if (key.equals("NumEPSCores")) {
                addKeysToUpdate.setProperty(key, String.valueOf(installerProperties.getActiveCores().size()));
            } else {
                if (!Utils.isNullOrEmpty(installerProperties.getAnswerFile().getProperty(key))) {
                    addKeysToUpdate.setProperty(key, installerProperties.getAnswerFile().getProperty(key).trim());
                }
            }
        }
        return addKeysToUpdate;
    }

    /**
     * Only a first argument of exactly two characters starting with '-' is acted on; anything else
     * logs and returns. "-i <answerFile>" runs the full setup. A missing args[1], or any failing
     * step, is caught and logged, and System.exit(0) is then never reached.
     */
    public static void main(String[] args) {
        try {
            log.debug("eftlink args " + Arrays.toString(args));

            if (args.length == 0 || (args[0].length() != 2 || '-' != args[0].charAt(0))) {
                log.info("configuring eftlink using property file" + Arrays.toString(args));
                return;
            }
            // Lowercasing lets "-I" work the same as "-i".
            switch (args[0].toLowerCase(Locale.ENGLISH).charAt(1)) {
                case 'i':
                    log.info("configuring eftlink");
                    installerProperties = new InstallerProperties(new File(args[1]));
                    copyCoreFiles();

                    String[] keys = { "NumServers", "ServerChannel0", "ServerChannel1", "CustomFormCore", "EwalletCore", "GiftCardCore", "PayByLinkCore", "ReferralCore", "EPSCore0", "EPSCore1", "EPSCore2", "EPSCore3", "EPSCore4", "EPSCore5", "NumEPSCores" };
                    // The config must be copied from its template and updated before
                    // setupServersFolders, because each server folder copies the updated root
                    // file.
                    updateFile(getPropertyFile().getAbsolutePath(), addKeysToUpdate(keys));

                    setupServersFolders(installerProperties.getNumServers());
                    createKeys();
                    moveWrapperFiles();
                    installEFTLinkService();
                    log.info("eftlink configuration complete");
                    System.exit(0);
                    break;
                default:
                    log.warn("Unknown syntax: " + args[0].toLowerCase(Locale.ENGLISH).charAt(1));
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }
}
