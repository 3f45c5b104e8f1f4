/*
 * Holds the process-wide key/value settings read from a properties file and offers typed getters
 * over them, applying database host and name overrides as the file is loaded. Every getter goes
 * through getProperties, so reads before load see an empty set and return their defaults.
 * writePropertiesToDatabaseIfNeeded moves device, service and integration settings into
 * workstation, organization-unit and global settings entities in one Hibernate transaction, drops
 * obsolete keys, then rewrites the file so it keeps only the remaining keys and starts with a
 * StoredInDatabase marker. That marker makes the migration run once per file.
 */
package si.quasara.blagajna.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.data.CardReaderType;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.IButtonReaderType;
import si.quasara.blagajna.common.workstation.data.LogLevelSetting;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PosDisplayType;
import si.quasara.blagajna.common.workstation.data.VendingMachineType;
import si.quasara.blagajna.common.workstation.data.Workstation;

public class Configuration {

    /**
     * Key whose value getWorkstationCode reads and caches on first use.
     */
    public static final String WORKSTATION_CODE_KEY = "workstation.code";

    /**
     * Absolute path of the file last loaded; writeProperty and updateConfFile write back to it,
     * and setConfFile replaces it without reloading anything.
     */
    public static File confFile;
    /**
     * Null until load runs; each load replaces it with a new instance, and a failed migration
     * swaps it for a backup copy.
     */
    private static Properties props;
    private static StartupProperties startupProperties;

    /**
     * Cached on the first getWorkstationCode call, so later loads or writes of workstation.code do
     * not change it unless setWorkstationCode is called.
     */
    private static String workstationCode;
    /**
     * Overrides applied at the end of load, so they must be set before load to take effect.
     */
    private static String databaseHost;
    private static String databaseName;

    /**
     * When nothing is loaded a fresh empty Properties is returned on each call, so a setProperty
     * or remove made before load is not kept.
     */
    @NotNull
    public static Properties getProperties() {
        return props == null ? new Properties() : props;
    }

    /**
     * A null file means advantik.conf resolved against the working directory. If opening the file
     * fails, the previous properties stay; if reading fails part way, props already holds the new,
     * partly filled object.
     */
    public static void load(File file) throws IOException {
        if (file == null) {
            file = new File("advantik.conf");
        }

        confFile = file.getAbsoluteFile();

        FileInputStream in = new FileInputStream(confFile);
        props = new Properties();
        try {
            props.load(in);
        } finally {
            in.close();
        }

        // Copies the locking-test flag into the JVM system properties, where System.getProperty
        // can see it.
        if (getProperty("DatabaseLockingTest") != null) {
            System.setProperty("DatabaseLockingTest", getProperty("DatabaseLockingTest"));
        }

        // A host override removes database.name first, so the name then comes only from
        // setDatabaseName; with a host but no name override, the name is absent afterwards.
        if (databaseHost != null) {
            props.setProperty("database.hostname", databaseHost);
            props.remove("database.name");
        }

        if (databaseName != null) {
            props.setProperty("database.name", databaseName);
        }
    }

    public static File getConfFile() {
        return confFile;
    }

    public static void setConfFile(File confFile) {
        Configuration.confFile = confFile;
    }

    public static boolean isPropertiesLoaded() {
        return props != null;
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        return getProperties().getProperty(key, defaultValue);
    }

    /**
     * Boolean.valueOf is true only for "true" in any case; any other present value, such as "yes"
     * or "1", gives false rather than the default.
     */
    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value);
    }

    public static boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    public static void setProperty(String key, String value) {
        getProperties().setProperty(key, value);
    }

    /**
     * The default goes through a string and back: with the key absent and default 5, "5" is parsed
     * to 5. A present but non-numeric value makes parseInt throw NumberFormatException.
     */
    public static int getIntProperty(String key, int defaultValue) {
        return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)));
    }

    public static String getWorkstationCode() {
        if (workstationCode == null) {
            workstationCode = getProperty(WORKSTATION_CODE_KEY);
        }

        return workstationCode;
    }

    /**
     * Appends a line separator and then key=value to the end of the file, leaving any earlier
     * entry for the key in place; Properties.load keeps the last occurrence, so the appended value
     * wins on the next load. If opening the file throws, the method returns before setProperty, so
     * memory is not updated.
     */
    public static void writeProperty(String key, String value) {
        String line = key + "=" + value;
        String lineSeparator = System.getProperty("line.separator");
        PrintWriter writer = null;

        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(getConfFile(), true)));
            writer.append(lineSeparator);
            writer.println(line);

            setProperty(key, value);
        } catch (Exception e) {
            return;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static void setWorkstationCode(String workstationCode) {
        Configuration.workstationCode = workstationCode;
    }

    public static void setDatabaseHost(String databaseHost) {
        Configuration.databaseHost = databaseHost;
    }

    public static void setDatabaseName(String dbName) {
        Configuration.databaseName = dbName;
    }

    /**
     * Fetched from StartupPropertiesProvider once and cached for the rest of the run.
     */
    public static StartupProperties getStartupProperties() {
        if (startupProperties == null) {
            startupProperties = StartupPropertiesProvider.getStartupProperties();
        }

        return startupProperties;
    }

    /**
     * Returns at once when StoredInDatabase is present. Otherwise each migrated key is copied into
     * its entity and removed from the in-memory properties, the three entities are saved and
     * committed together, and only then are obsolete keys dropped and the file rewritten from what
     * remains. The caller supplies an open session and the three entities to fill.
     */
    public static void writePropertiesToDatabaseIfNeeded(
            Session session, Workstation workstation, OrganizationUnitSettings organizationUnitSettings, GlobalSettings globalSettings) {
        if (Configuration.getProperty("StoredInDatabase") != null) {
            return;
        }

        Transaction transaction = session.beginTransaction();
        // Shallow copy taken before any key is removed, so a rollback can restore the full
        // in-memory set; the values are strings, so sharing them between the two copies changes
        // nothing.
        Properties backup = props == null ? null : (Properties) props.clone();
        try {

        // workstation

        if (Configuration.getProperty("weightscale.type") != null) {
            workstation.setWeightscaleType(Configuration.getProperty("weightscale.type"));
            Configuration.getProperties().remove("weightscale.type");
        }

        // The device key is removed further down, together with the other weightscale serial keys,
        // whether or not it was present.
        if (Configuration.getProperty("weightscale.device") != null) {
            workstation.setWeightscalePort(Configuration.getProperty("weightscale.device"));
        }

        if (Configuration.getProperty("weightscale.DialogAutoCloseSeconds") != null) {
            workstation.setWeightscaleDialogAutoCloseSeconds(Configuration.getIntProperty("weightscale.DialogAutoCloseSeconds", 0));
            Configuration.getProperties().remove("weightscale.DialogAutoCloseSeconds");
        }

        // The weightscale port, baud rate and other serial keys are dropped whether or not any
        // weightscale setting was found.
        getProperties().remove("weightscale.device");
        removeComProperties("weightscale");

        if (Configuration.getProperty("AndroidServiceUrl") != null) {
            workstation.setAndroidServiceUrl(Configuration.getProperty("AndroidServiceUrl"));
            Configuration.getProperties().remove("AndroidServiceUrl");
        }

        if (Configuration.getProperty("AndroidServiceDebug") != null) {
            workstation.setAndroidServiceDebug(Configuration.getBooleanProperty("AndroidServiceDebug"));
            Configuration.getProperties().remove("AndroidServiceDebug");
        }

        // Dropped without being copied anywhere.
        if (getProperty("AndroidServiceMessagingEnabled") != null) {
            getProperties().remove("AndroidServiceMessagingEnabled");
        }

        if (getProperty("EnableManagerReportService") != null) {
            workstation.setEnableManagerReportService(getBooleanProperty("EnableManagerReportService"));
            getProperties().remove("EnableManagerReportService");
        }

        // Reads the entity's flag, which may come from the key just migrated or from the value the
        // entity already held; the interval, 5 when absent, is copied only then, but its key is
        // removed in both cases.
        if (workstation.isEnableManagerReportService()) {
            workstation.setManagerReportServiceInterval(getIntProperty("ManagerReportServiceInterval", 5));
        }

        getProperties().remove("ManagerReportServiceInterval");

        if (getProperty("PostgresPath") != null) {
            getProperties().remove("PostgresPath");
        }

        if (getProperty("MealRegistrationApiService.Hostname") != null) {
            workstation.setMealRegistrationApiServiceHostname(getProperty("MealRegistrationApiService.Hostname"));
            getProperties().remove("MealRegistrationApiService.Hostname");
        }

        if (getProperty("MealRegistrationApiService.Port") != null) {
            workstation.setMealRegistrationApiServicePort(getIntProperty("MealRegistrationApiService.Port", 8688));
            getProperties().remove("MealRegistrationApiService.Port");
        }

        // Checked before the serial device, so a card reader mapped from the serial device below
        // overrides ACR122.
        if (getBooleanProperty("Acr122NfcReader.Present", false)) {
            workstation.setCardReaderType(CardReaderType.ACR122);
        }

        if (getProperty("SerialCardAndIButtonReader.Device") != null) {
            // Matching ignores case. A Columbus or Addimit device sets both readers; the PCR300
            // and TWN4 values set only the card reader; any other value sets only the iButton
            // reader to IMI300 and leaves the card reader type as it was.
            switch (getProperty("SerialCardAndIButtonReader.Device").toUpperCase()) {
                case "ADDIMIT", "COLUMBUS" -> {
                    workstation.setCardReaderType(CardReaderType.COLUMBUS);
                    workstation.setIButtonReaderType(IButtonReaderType.COLUMBUS);
                }
                case "TWN4_DOMEL", "PCR300" ->
                    workstation.setCardReaderType(CardReaderType.PCR300);
                case "TWN4" ->
                    workstation.setCardReaderType(CardReaderType.TWN4);
                default -> workstation.setIButtonReaderType(IButtonReaderType.IMI300);
            }
        }

        // The shared port goes to the card reader whenever a card reader type is set, including
        // ACR122 from above, and otherwise to the iButton reader. Example: Device=TWN4 and
        // ComPort=COM3 give a TWN4 card reader on COM3; an unlisted device without ACR122 puts
        // COM3 on the IMI300 iButton reader.
        if (getProperty("SerialCardAndIButtonReader.ComPort") != null) {
            if (workstation.getCardReaderType() != null) {
                workstation.setCardReaderPort(getProperty("SerialCardAndIButtonReader.ComPort"));
            } else {
                workstation.setIButtonReaderPort(getProperty("SerialCardAndIButtonReader.ComPort"));
            }
        }

        // Runs after the serial reader block, so a Columbus RFID port overrides the card reader
        // type and port set there.
        if (getProperty("ColumbusRfidReader.ComPort") != null) {
            workstation.setCardReaderPort(getProperty("ColumbusRfidReader.ComPort"));
            workstation.setCardReaderType(CardReaderType.COLUMBUS);
            getProperties().remove("ColumbusRfidReader.ComPort");
        }

        // These keys are removed only now because the steps above still read them.
        getProperties().remove("Acr122NfcReader.Present");
        getProperties().remove("SerialCardAndIButtonReader.Device");
        removeComProperties("SerialCardAndIButtonReader");

        if (getProperty("PosDisplay.Class") != null) {
            // Matching ignores case; an unlisted class leaves the display type unchanged, and the
            // key is still removed below.
            switch (getProperty("PosDisplay.Class").toUpperCase()) {
                case "ONSCREEN" -> workstation.setPosDisplayType(PosDisplayType.ONSCREEN);
                case "COLUMBUS" -> workstation.setPosDisplayType(PosDisplayType.COLUMBUS);
                case "TIPRO" -> workstation.setPosDisplayType(PosDisplayType.TIPRO);
                case "CD5220" -> workstation.setPosDisplayType(PosDisplayType.CD5220);
                case "CD7200" -> workstation.setPosDisplayType(PosDisplayType.CD7200);
            }
        }

        if (getProperty("PosDisplay.ComPort") != null) {
            workstation.setPosDisplayPort(getProperty("PosDisplay.ComPort"));
        }

        getProperties().remove("PosDisplay.Class");
        removeComProperties("PosDisplay");

        if (getProperty("EnableDomelImporterService") != null) {
            workstation.setEnableWorkerImporterService(getBooleanProperty("EnableDomelImporterService"));
            getProperties().remove("EnableDomelImporterService");
        }

        if (getProperty("workstation.additionalCodes") != null) {
            workstation.setAdditionalCodes(getProperty("workstation.additionalCodes"));
            getProperties().remove("workstation.additionalCodes");
        }

        getProperties().remove("advantik.command");

        // valueOf is case-sensitive and throws on any unknown name, and the fallback then sets
        // INFO; for example, "info" instead of "INFO" ends up as INFO through the fallback.
        if (getProperty("LogLevel") != null) {
            try {
                workstation.setLogLevel(LogLevelSetting.valueOf(getProperty("LogLevel")));
            } catch (Throwable e) {
                workstation.setLogLevel(LogLevelSetting.INFO);
            }
            getProperties().remove("LogLevel");
        }

        getProperties().remove("PosConnectorServiceEnabled");

        // The count key is only tested for presence, and only the entries of machine 1 are
        // migrated.
        if (getProperty("Nektar.NumberOfVendingMachines") != null) {
            workstation.setVendingMachineType(VendingMachineType.NEKTAR);
            workstation.setVendingMachineAlias(getProperty("Nektar.1.Alias"));
            getProperties().remove("Nektar.1.Alias");
            workstation.setVendingMachinePort(getProperty("Nektar.1.SerialPort.device"));
            getProperties().remove("Nektar.1.SerialPort.device");
            removeComProperties("Nektar.1.SerialPort");
            getProperties().remove("Nektar.NumberOfVendingMachines");
        }

        // Both Drinkomatic blocks set the same type, which replaces a Nektar type set above.
        if (getProperty("Drinkomatic.SerialPort.device") != null) {
            workstation.setVendingMachineType(VendingMachineType.DRINKOMATIC);
            workstation.setVendingMachinePort(getProperty("Drinkomatic.SerialPort.device"));
            getProperties().remove("Drinkomatic.SerialPort.device");
            removeComProperties("Drinkomatic.SerialPort");
        }

        // Host and protocol become null, and the port becomes 0, when their keys are absent.
        if (getProperty("Drinkomatic.IsDaemon") != null) {
            workstation.setVendingMachineType(VendingMachineType.DRINKOMATIC);
            workstation.setVendingMachineIsDaemon(getBooleanProperty("Drinkomatic.IsDaemon"));
            getProperties().remove("Drinkomatic.IsDaemon");
            workstation.setVendingMachineDaemonHost(getProperty("Drinkomatic.Daemon.host"));
            getProperties().remove("Drinkomatic.Daemon.host");
            workstation.setVendingMachineDaemonPort(getIntProperty("Drinkomatic.Daemon.port", 0));
            getProperties().remove("Drinkomatic.Daemon.port");
            workstation.setDrinkomaticProtocol(getProperty("Drinkomatic.Protocol"));
            getProperties().remove("Drinkomatic.Protocol");
        }

        // The product mask is stored in the vending machine field, and ControlLights gives false
        // when absent.
        if (getProperty("Favero.SerialPort.device") != null) {
            workstation.setPoolControllerEnabled(true);
            workstation.setPoolControllerPort(getProperty("Favero.SerialPort.device"));
            getProperties().remove("Favero.SerialPort.device");
            removeComProperties("Favero.SerialPort");
            workstation.setVendingMachineProductMask(getProperty("Favero.ProductMask"));
            getProperties().remove("Favero.ProductMask");
            workstation.setPoolControllerControlLights(getBooleanProperty("Favero.ControlLights"));
            getProperties().remove("Favero.ControlLights");
        }

        if (getProperty("BackupDir") != null) {
            workstation.setBackupDir(getProperty("BackupDir", ""));
            getProperties().remove("BackupDir");
        }

        // The generator's details are copied only when Enabled is present, but all six keys are
        // removed below either way; Days defaults to 7.
        if (getProperty("DailyOffersGenerator.Enabled") != null) {
            workstation.setDailyOffersGeneratorEnabled(getBooleanProperty("DailyOffersGenerator.Enabled"));
            workstation.setDailyOffersGeneratorTemplateDate(getProperty("DailyOffersGenerator.TemplateDate"));
            workstation.setDailyOffersGeneratorDays(getIntProperty("DailyOffersGenerator.Days", 7));
            workstation.setDailyOffersGeneratorCreateOnSaturdays(getBooleanProperty("DailyOffersGenerator.CreateOnSaturdays"));
            workstation.setDailyOffersGeneratorCreateOnSundays(getBooleanProperty("DailyOffersGenerator.CreateOnSundays"));
            workstation.setDailyOffersGeneratorCreateOnHolidays(getBooleanProperty("DailyOffersGenerator.CreateOnHolidays"));
        }

        getProperties().remove("DailyOffersGenerator.Enabled");
        getProperties().remove("DailyOffersGenerator.TemplateDate");
        getProperties().remove("DailyOffersGenerator.Days");
        getProperties().remove("DailyOffersGenerator.CreateOnSaturdays");
        getProperties().remove("DailyOffersGenerator.CreateOnSundays");
        getProperties().remove("DailyOffersGenerator.CreateOnHolidays");

        // Saved before the organization-unit block, but nothing is committed until all three
        // entities are saved.
        workstation.save(session);

        // organization unit settings (pms services)
		
		if (Configuration.getProperty("Fidelity.Ip") != null) {
            organizationUnitSettings.setPmsServiceIp(getProperty("Fidelity.Ip"));
			getProperties().remove("Fidelity.Ip");
		}
		
		if (Configuration.getProperty("Fidelity.Port") != null) {
            // The default is never used here, since the key is known to be present; a non-numeric
            // value throws and rolls the whole migration back.
            organizationUnitSettings.setPmsServicePort(getIntProperty("Fidelity.Port", 8013));
			getProperties().remove("Fidelity.Port");
		}
		
		if (Configuration.getProperty("FidelityTransferProductTypes") != null) {
            organizationUnitSettings.setPmsServiceProductTransfer(getBooleanProperty("FidelityTransferProductTypes"));
			getProperties().remove("FidelityTransferProductTypes");
		}

        if (getProperty("ProtelPmsHostName") != null) {
            organizationUnitSettings.setPmsServiceIp(getProperty("ProtelPmsHostName"));
            getProperties().remove("ProtelPmsHostName");
        }

        if (getProperty("ProtelPmsPort") != null) {
            organizationUnitSettings.setPmsServicePort(getIntProperty("ProtelPmsPort", 0));
            getProperties().remove("ProtelPmsPort");
        }

        if (getProperty("ProtelTransferProductTypes") != null) {
            organizationUnitSettings.setPmsServiceProductTransfer(getBooleanProperty("ProtelTransferProductTypes"));
            getProperties().remove("ProtelTransferProductTypes");
        }

        if (Configuration.getProperty("MirrorAllDocuments") != null) {
            organizationUnitSettings.setPmsServiceMirrorDocuments(getBooleanProperty("MirrorAllDocuments"));
            getProperties().remove("MirrorAllDocuments");
        }

        if (Configuration.getProperty("EnableMirroringService") != null) {
            organizationUnitSettings.setPmsServiceMirrorService(getBooleanProperty("EnableMirroringService"));
            getProperties().remove("EnableMirroringService");
        }

        if (Configuration.getProperty("Unikum.URL") != null) {
            try {
                // getPort returns -1 when the URL has no explicit port, and that -1 is stored as
                // the PMS port. A malformed URL only prints the error and leaves ip and port
                // unchanged, and the key is removed anyway.
                URL url = new URL(Configuration.getProperty("Unikum.URL"));
                organizationUnitSettings.setPmsServiceIp(url.getHost());
                organizationUnitSettings.setPmsServicePort(url.getPort());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            getProperties().remove("Unikum.URL");
        }

        if (Configuration.getProperty("Unikum.Token") != null) {
            organizationUnitSettings.setPmsServiceUnikumToken(Configuration.getProperty("Unikum.Token"));
            getProperties().remove("Unikum.Token");
        }

        if (Configuration.getProperty("Unikum.Object") != null) {
            organizationUnitSettings.setPmsServiceUnikumObject(Configuration.getProperty("Unikum.Object"));
            getProperties().remove("Unikum.Object");
        }

        if (Configuration.getProperty("Unikum.Usercode") != null) {
            organizationUnitSettings.setPmsServiceUnikumUsercode(Configuration.getProperty("Unikum.Usercode"));
            getProperties().remove("Unikum.Usercode");
        }

        if (Configuration.getProperty("Unikum.SellingPoint") != null) {
            organizationUnitSettings.setPmsServiceUnikumSellingPoint(Configuration.getProperty("Unikum.SellingPoint"));
            getProperties().remove("Unikum.SellingPoint");
        }

        if (Configuration.getProperty("GastrodatBelegungFilename") != null) {
            organizationUnitSettings.setPmsServiceGastrodatBelegungFilename(Configuration.getProperty("GastrodatBelegungFilename"));
            getProperties().remove("GastrodatBelegungFilename");
        }

        if (Configuration.getProperty("GastrodatLeistungFilename") != null) {
            organizationUnitSettings.setPmsServiceGastrodatLeistungFilename(Configuration.getProperty("GastrodatLeistungFilename"));
            getProperties().remove("GastrodatLeistungFilename");
        }

        if (Configuration.getProperty("GastrodatLeistungGrouping") != null) {
            organizationUnitSettings.setPmsServiceGastrodatLeistungGrouping(Configuration.getProperty("GastrodatLeistungGrouping"));
            getProperties().remove("GastrodatLeistungGrouping");
        }

        if (Configuration.getProperty("VecerID") != null) {
            organizationUnitSettings.setVecerId(Configuration.getProperty("VecerID"));
            getProperties().remove("VecerID");
        }

        organizationUnitSettings.save(session);

        // global

        if (getProperty("FursConnectionTimeoutMs") != null) {
            globalSettings.setFursConnectionTimeoutMs(getIntProperty("FursConnectionTimeoutMs", 0));
            getProperties().remove("FursConnectionTimeoutMs");
        }

        if (getProperty("FursSocketTimeoutMs") != null) {
            globalSettings.setFursSocketTimeoutMs(getIntProperty("FursSocketTimeoutMs", 0));
            getProperties().remove("FursSocketTimeoutMs");
        }

        if (getProperty("UseQuasaraProxyForDPR") != null) {
            globalSettings.setUseQuasaraProxyForDPR(getBooleanProperty("UseQuasaraProxyForDPR"));
            getProperties().remove("UseQuasaraProxyForDPR");
        }

        globalSettings.save(session);

        // The three saves become permanent together here.
        transaction.commit();
        } catch (RuntimeException e) {
            transaction.rollback();
            props = backup;
            throw e;
        }

        // These keys are dropped without being stored anywhere, and only after a successful
        // commit; removing an absent key does nothing.
        getProperties().remove("EnableManualInventoryCalculation");
        getProperties().remove("Catalog.CategoryRows");
        getProperties().remove("translationMode");
        getProperties().remove("ShowSwitchScreenButton");
        getProperties().remove("EnableBroadcastingSystem");
        getProperties().remove("orderman.logComm");
        getProperties().remove("orderman.logFunc");
        getProperties().remove("IButtonWedgeActivationSequenceVersion");
        getProperties().remove("ProgrammableKeyboardWedgeActivationSequenceVersion");
        getProperties().remove("adjustFontsToDPI");
        getProperties().remove("MinTouchableSize");
        getProperties().remove("RowsOnScreen");
        getProperties().remove("idSuffix");
        getProperties().remove("InternalWorkstationDecoration");
        getProperties().remove("SchemaCreatorClass");
        getProperties().remove("DocumentNumberFormatClass");
        getProperties().remove("OpenOrdersForm.ShowServicePointsButton");
        getProperties().remove("PrintReceiptInSeparateSession");
        getProperties().remove("PrivacyButtonVisible");
        getProperties().remove("KeyboardWedgeClass");
        getProperties().remove("EnableAfterShownActions");
        getProperties().remove("pdfviewer");
        getProperties().remove("replication_master");
        getProperties().remove("replication_slave");
        getProperties().remove("PDAServer");
        getProperties().remove("GuestPresencesOutputFilename");
        getProperties().remove("GuestPresencesCommand");
        getProperties().remove("MaxCourseNumber");
        getProperties().remove("Catalog.CategoryRows");
        getProperties().remove("ComposeMailCommand");
        getProperties().remove("ComposeMailCommandMultipleAttachments");

        // The file is written last, so the StoredInDatabase marker appears only after the data is
        // committed.
        updateConfFile();
    }

    /**
     * Removes the standard serial-port keys under the given prefix, for example
     * weightscale.ComPort and weightscale.BaudRate for the prefix weightscale.
     */
    private static void removeComProperties(String key) {
        getProperties().remove(key + ".ComPort");
        getProperties().remove(key + ".BaudRate");
        getProperties().remove(key + ".DataBits");
        getProperties().remove(key + ".StopBits");
        getProperties().remove(key + ".BaudRate");
        getProperties().remove(key + ".Parity");
        getProperties().remove(key + ".FlowControl");
        getProperties().remove(key + ".Timeout");
    }

    /**
     * Rebuilds the file from its own lines rather than from props, so kept entries stay in their
     * written order and spelling. The marker line is put first, and errors are printed, not
     * rethrown.
     */
    private static void updateConfFile() {
        String lineSeparator = System.getProperty("line.separator");

        try {
            BufferedReader reader = new BufferedReader(new FileReader(confFile));

            String line;
            StringBuilder sbuf = new StringBuilder();

            sbuf.append("StoredInDatabase=true" + lineSeparator);

            while ((line = reader.readLine()) != null) {
                // Only lines with '#' in the very first column count as comments and survive in
                // development mode; an indented comment goes to the key check, where it is
                // dropped.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    if (!Application.isDevelopmentMode()) {
                        continue;
                    }
                } else {
                    // The key is everything before the first '=', ':' or whitespace after trimming. For
                    // example, a line "a=b=c" is kept while key "a" is still loaded.
                    String[] property = line.trim().split("[=:\\s]");

                    // Keys removed during the migration fail this check, which is how migrated and
                    // obsolete entries leave the file.
                    if (!getProperties().containsKey(property[0])) {
                        continue;
                    }
                }
                sbuf.append(line + lineSeparator);
            }
            reader.close();

            confFile.delete();

            BufferedWriter out = new BufferedWriter(new FileWriter(confFile));
            out.write(sbuf.toString());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
