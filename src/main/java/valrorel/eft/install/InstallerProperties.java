/*
 * Reads the answer file and turns it into validated settings for the installer. The constructor
 * calls the setters in an order that later ones rely on: coreSetup before the active-core check,
 * installationMode before NumServers, and installDir before the standalone-template check. Some
 * setters rewrite values in the in-memory answer file, such as the singlecore reset or NumServers
 * forced to 0, which Install later writes into the config. A missing or invalid mandatory field
 * throws out of the constructor.
 */
package valrorel.eft.install;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

public class InstallerProperties {
    protected static final EPSLogger log = EPSLogger.getEPSLogger(InstallerProperties.class);

    /**
     * Per-mode templates; getInstallationFile copies the one chosen by installationMode to
     * EFTLINK_CONFIG_FILE.
     */
    protected static final String EFTLINK_STANDALONE = "EftlinkConfig_standalone.properties";
    protected static final String EFTLINK_SERVER = "EftlinkConfig_Static_Server.properties";
    protected static final String EFTLINK_PEDPOOLING = "EftlinkConfig_PED_Pool.properties";
    protected static final String EFTLINK_CONFIG_FILE = "EftlinkConfig.properties";

    private EPSFileProperties answerFile;

    private String installationRoot;
    /**
     * Filled by setActiveCores in EPSCore0..EPSCore5 order; Install uses its size for NumEPSCores.
     */
    private List<String> activeCores = new ArrayList<String>();
    private String installationMode;
    private String coreSetup;
    private int serverChannel0;
    private int serverChannel1;
    private int numServers;
    /**
     * Both flags default to true, are overwritten at the end of the constructor, and are read
     * directly by Install.
     */
    protected boolean generateKeys = true;
    protected boolean installAsService = true;

    public InstallerProperties(File file) throws Exception {
        if (file == null) {
            throw new Exception("failed reading answer file");
        }
        setAnswerFile(file.getName(), file.getParent());
        setCoreSetup();
        setInstallationRoot();
        setInstallationMode();
        setServerChannel0();
        setServerChannel1();
        setNumServers();
        setActiveCores();
        validateEftlinkStandalone();
        setGenerateKeys();
        setInstallAsService();
    }

    /**
     * Throws only when both the name and the path are empty; one empty part still goes on to load.
     */
    protected void setAnswerFile(String fileName, String path) throws Exception {
        log.info("reading answer file: " + path + File.separator + fileName);
        if (Utils.isNullOrEmpty(fileName) && Utils.isNullOrEmpty(path)) {
            throw new Exception("failed reading answer file");
        }
        answerFile = new EPSFileProperties(fileName, path);
    }

    protected EPSProperties getAnswerFile() {
        return answerFile;
    }

    protected void setInstallationRoot() throws Exception {
        String val = getAnswerFile().getProperty("installDir");
        if (Utils.isNullOrEmpty(val)) {
            throw new Exception("Mandatory field not set: installDir");
        }
        installationRoot = val.trim();
        log.info("installDir = " + installationRoot);
    }

    protected String getInstallationRoot() {
        return installationRoot;
    }

    protected void setCoreSetup() throws Exception {
        String val = getAnswerFile().getProperty("coreSetup");
        if (Utils.isNullOrEmpty(val)) {
            throw new Exception("Mandatory field not set: coreSetup");
        }
        coreSetup = val.trim();
    }

    protected String getCoreSetup() throws Exception {
        return coreSetup;
    }

    /**
     * The singlecore check runs first so its resets apply. EPSCore0 must be set, and slots 0 to 5
     * are added trimmed unless empty or "notSelected". An EPSCore0 of "notSelected" passes this
     * check but adds nothing, and copyCoreFiles then throws.
     */
    protected void setActiveCores() throws Exception {
        validateActiveCores();
        log.debug("getting active cores");
        if (Utils.isNullOrEmpty(getAnswerFile().getProperty("EPSCore0"))) {
            throw new Exception("Mandatory field not set: EPSCore0");
        }
        for (int n = 0; n < 6; n++) {
            String core = getAnswerFile().getProperty("EPSCore" + n);
            if (!Utils.isNullOrEmpty(core) && !core.equals("notSelected")) {
                activeCores.add(core.trim());
            }
        }
        log.debug("active cores: " + activeCores, EPSLogger.NO_MASK);
    }

    protected List<String> getActiveCores() {
        return activeCores;
    }

    protected void setInstallationMode() throws Exception {
        String val = getAnswerFile().getProperty("installationMode");
        if (Utils.isNullOrEmpty(val)) {
            throw new Exception("Mandatory field not set: installationMode");
        }
        installationMode = val.trim();
    }

    protected String getInstallationMode() throws Exception {
        return installationMode;
    }

    protected void setServerChannel0() throws Exception {
        String val = getAnswerFile().getProperty("ServerChannel0");
        // The value is trimmed before both the numeric check and the parse.
        if (Utils.isNullOrEmpty(val) || !Utils.isNumeric(val.trim())) {
            throw new Exception("Mandatory field not set or not numeric: ServerChannel0");
        }
        serverChannel0 = Integer.parseInt(val.trim());
    }

    protected int getServerChannel0() throws Exception {
        return serverChannel0;
    }

    protected void setServerChannel1() throws Exception {
        String val = getAnswerFile().getProperty("ServerChannel1");
        if (Utils.isNullOrEmpty(val) || !Utils.isNumeric(val.trim())) {
            throw new Exception("Mandatory field not set or not numeric: ServerChannel1");
        }
        serverChannel1 = Integer.parseInt(val.trim());
    }

    protected int getServerChannel1() throws Exception {
        return serverChannel1;
    }

    /**
     * A missing key defaults to "0", and a non-numeric value is logged and treated as 0. For
     * standalone mode any positive count is forced to 0, both here and in the answer file. A
     * NumberFormatException from parseInt is rethrown as a mandatory-field error.
     */
    protected void setNumServers() throws Exception {
        int rval = 0;
        try {
            String numServers = getAnswerFile().getProperty("NumServers", "0").trim();

            if (Utils.isNumeric(numServers)) {
                rval = Integer.parseInt(numServers);
            } else {
                log.debug("Error with property key NumServers: numServers");
            }
            if (getInstallationMode().equals("standalone") && rval > 0) {
                log.debug("NumServers must be 0 for installationMode " + getInstallationMode());
                getAnswerFile().setProperty("NumServers", "0");
                rval = 0;
            }
        } catch (NumberFormatException e) {
            throw new Exception("Mandatory field not numeric: NumServers");
        }
        this.numServers = rval;
    }

    protected int getNumServers() throws Exception {
        return numServers;
    }

    protected File getConfigFile(String eftlinkConfigFile) {
        return new File(getInstallationRoot() + File.separator + eftlinkConfigFile);
    }

    /**
     * Each call copies the mode template over EftlinkConfig.properties, replacing the existing
     * file. An unknown mode leaves the source null: copyFile logs the failure and the existing
     * config path is still returned.
     */
    protected File getInstallationFile() throws Exception {
        File file = null;
        switch (getInstallationMode()) {
            case "server":
                file = new File(getInstallationRoot() + File.separator + EFTLINK_SERVER);
                break;
            case "pedpooling":
                file = new File(getInstallationRoot() + File.separator + EFTLINK_PEDPOOLING);
                break;
            case "standalone":
                file = new File(getInstallationRoot() + File.separator + EFTLINK_STANDALONE);
                break;
            default:
                break;
        }

        Install.copyFile(file, new File(getInstallationRoot() + File.separator + EFTLINK_CONFIG_FILE));
        file = new File(getInstallationRoot() + File.separator + EFTLINK_CONFIG_FILE);
        log.info("installationMode: " + file);
        return file;
    }

    /**
     * The singlecore reset fires only when EPSCore1 holds a real core. It then sets
     * EPSCore1..EPSCore5 to "notSelected" and the five feature-core keys to "0". EPSCore2 and
     * later are not looked at by the trigger.
     */
    private void validateActiveCores() throws Exception {
        log.debug("validating active cores from property file");
        if (getCoreSetup().equals("singlecore") && !Utils.isNullOrEmpty(getAnswerFile().getProperty("EPSCore1")) && !getAnswerFile().getProperty("EPSCore1").equals("notSelected")) {
            log.debug("resetting appropriate properties for a singlecore installation");
            for (int n = 1; n < 6; n++) {
                getAnswerFile().setProperty("EPSCore" + n, "notSelected");
            }
            getAnswerFile().setProperty("CustomFormCore", "0");
            getAnswerFile().setProperty("EwalletCore", "0");
            getAnswerFile().setProperty("GiftCardCore", "0");
            getAnswerFile().setProperty("PayByLinkCore", "0");
            getAnswerFile().setProperty("ReferralCore", "0");
        }
    }

    /**
     * When the standalone template is missing but a config exists, it copies that config to create
     * the template, so standalone mode later has a source to copy from.
     */
    private void validateEftlinkStandalone() {
        File EftlinkStandalone = new File(getInstallationRoot() + File.separator + EFTLINK_STANDALONE);
        File EftlinkConfig = new File(getInstallationRoot() + File.separator + EFTLINK_CONFIG_FILE);

        if (!EftlinkStandalone.exists() && EftlinkConfig.exists()) {
            log.debug(EftlinkStandalone + " doesn't exist");
            log.debug("copying EftlinkConfig.properties to EftlinkConfig_standalone.properties");
            Install.copyFile(EftlinkConfig, EftlinkStandalone);
        }
    }

    protected void setGenerateKeys() {
        // The second argument supplies true as the default, matching the field's initial value.
        generateKeys = getAnswerFile().getBoolean("GenerateKeys", true);
    }

    protected void setInstallAsService() {
        installAsService = getAnswerFile().getBoolean("InstallAsService", true);
    }
}
