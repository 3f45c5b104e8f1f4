/*
 * Resolves the lowest Java version the application accepts, using a one-line text file in the user
 * directory's internal folder or, failing that, a built-in default. saveMinVersionLocally writes
 * that file and getMinVersion reads it back, so a stored value takes effect only after a save. The
 * result may then be raised to a higher floor when the organization unit settings report the extra
 * integration.
 */
package si.quasara.blagajna.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.JavaVersion;
import si.quasara.common.util.ObjectUtils;

/**
 * Singleton handling minimum Java version for this application. Minimum Java
 * version is obtained in the following way:
 * <ol>
 * <li>used MinimumJavaVersion, reported from UpgradeManager</li>
 * <li>default Java version {@value #DEFAULT_MIN_JAVA_VERSION}</li>
 * </ol>
 */
public class MinJavaVersionHandler {

    /**
     * Used whenever no readable version is stored; the second constant is a floor applied only
     * when the integration flag in OrganizationUnitSettings is set.
     */
    private static final JavaVersion DEFAULT_MIN_JAVA_VERSION = new JavaVersion("1.8.0_200");
    private static final JavaVersion ADYEN_MIN_JAVA_VERSION = new JavaVersion("1.8.0_221");

    private final static String LOCAL_FILE_NAME = "minJavaVersion.txt";

    private static MinJavaVersionHandler instance;

    private MinJavaVersionHandler() {

    }

    /**
     * Gets singleton instance.
     *
     * @return singleton instance
     */
    public static MinJavaVersionHandler getInstance() {
        if (instance == null) {
            instance = new MinJavaVersionHandler();
        }
        return instance;
    }

    /**
     * Writer and reader both resolve the file here, so they agree on its location; the path is
     * rebuilt on each call from the Mediator's user directory.
     */
    protected File getPropertiesFile() {
        File dir = new File(Mediator.getInstance().getUserDir(), "internal");
        return new File(dir, LOCAL_FILE_NAME);
    }

    /**
     * Saves provided version as MinJavaVersion in local file.
     *
     * @param version version to be saved
     */
    public synchronized void saveMinVersionLocally(JavaVersion version) {
        try {
            File localFile = getPropertiesFile();
            // Creates the internal folder on the first save; without it, opening the stream would
            // fail.
            localFile.getParentFile().mkdirs();
            // FileOutputStream truncates an existing file, so the file holds only the latest
            // version on one line.
            PrintWriter out = new PrintWriter(new FileOutputStream(localFile));
            try {
                out.println(version.toString());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot store minJavaVersion to local file", e);
        }
    }

    /**
     * Gets minimum version.
     *
     * @return minimum version
     */
    public JavaVersion getMinVersion() {
        JavaVersion minVersion = ObjectUtils.coalesce(new JavaVersion[]{
                getMinVersionReportedFormUpgradeManager(),
                DEFAULT_MIN_JAVA_VERSION});

        // Example: with the flag set, a stored 1.8.0_200 returns 1.8.0_221, while a stored
        // 1.8.0_251 is already higher and is returned unchanged.
        if (OrganizationUnitSettings.getInstance().isIntegratedWithAdyen()
                && ADYEN_MIN_JAVA_VERSION.isGreaterThan(minVersion)) {
            return ADYEN_MIN_JAVA_VERSION;
        }

        return minVersion;
    }

    private JavaVersion getMinVersionReportedFormUpgradeManager() {
        try {
            File localFile = getPropertiesFile();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(localFile)));
            try {
                // Reads only the first line, matching the single line the save writes.
                return new JavaVersion(reader.readLine());
            } finally {
                reader.close();
            }
        } catch (Exception ignored) {
            // Any exception while opening, reading or parsing yields null, so getMinVersion falls
            // back to the default.
            return null;
        }
    }
}
