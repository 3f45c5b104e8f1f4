/*
 * Parses version strings into major, minor, patch and build numbers and orders versions by those
 * numbers in that priority. The one-argument constructor needs a three-part number followed later
 * by -buildN and throws otherwise; the two-argument form takes two or three dotted parts with no
 * build and leaves unmatched parts at 0. equals, hashCode and compareTo use only the four numbers,
 * so prefixes and dev markers never affect comparison.
 */
package si.quasara.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable {

    private String fullVersion;
    private String versionWithoutBuild;
    private int major;
    private int minor;
    private int patch;
    private int build;
    private boolean isDevelopmentVersion;

    public Version(String version) {

        fullVersion = version;
        // Example: advantik-1.0.0dev-build15 gives group 1 advantik-1.0.0dev, major 1, minor 0,
        // patch 0 and build 15; find allows trailing text after the build digits.
        Matcher matcher = Pattern.compile("([^0-9]*([0-9]+)\\.([0-9]+)\\.([0-9]+)[^0-9]?.*)-build([0-9]+)").matcher(version);
        if (matcher.find()) {
            versionWithoutBuild = matcher.group(1);
            // Groups hold digits only, so values are non-negative, but a digit run too long for
            // int throws NumberFormatException.
            major = Integer.parseInt(matcher.group(2));
            minor = Integer.parseInt(matcher.group(3));
            patch = Integer.parseInt(matcher.group(4));
            build = Integer.parseInt(matcher.group(5));
            // dev anywhere counts, including inside the prefix.
            isDevelopmentVersion = version.contains("dev");
        } else {
            throw new IllegalArgumentException("Cannot parse version " + version);
        }
    }

    public Version(String version, boolean nonQuasaraStandard) {

        // Only true is accepted, which keeps this form apart from the one-argument constructor.
        if (!nonQuasaraStandard)
            throw new RuntimeException("You should call another constructor.");

        // In this form versionWithoutBuild stays null and build stays 0.
        fullVersion = version;

        // Dots are counted across the whole string, including any prefix.
        int dots = 0;

        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            String s = "" + c;
            if (s.equals(".")) {
                dots++;
            }
        }

        Matcher matcher = Pattern.compile("([^0-9]*([0-9]+)\\.([0-9]+))").matcher(version);

        if (dots == 2) {

            matcher = Pattern.compile("([^0-9]*([0-9]+)\\.([0-9]+)\\.([0-9]+)[^0-9]?)").matcher(version);

        }

        // With no match, no exception is thrown and every number stays 0.
        if (matcher.find()) {
            major = Integer.parseInt(matcher.group(2));
            minor = Integer.parseInt(matcher.group(3));
            if (dots == 2) {
                patch = Integer.parseInt(matcher.group(4));
            }
            isDevelopmentVersion = version.contains("dev");
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public int getBuild() {
        return build;
    }

    public String getVersionWithoutBuild() {
        return versionWithoutBuild;
    }

    public String getFullVersion() {
        return fullVersion;
    }

    public boolean isLessThan(Version other) {
        return compareTo(other) < 0;
    }

    public boolean isGreaterThan(Version other) {
        return compareTo(other) > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Version version = (Version) o;

        // Text and the dev marker are ignored, so 1.0.0dev-build15 equals 1.0.0-build15.
        if (build != version.build) return false;
        if (major != version.major) return false;
        if (minor != version.minor) return false;
        if (patch != version.patch) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = major;
        result = 29 * result + minor;
        result = 29 * result + patch;
        result = 29 * result + build;
        return result;
    }

    @Override
    public int compareTo(Object o) {

        // A non-Version argument throws ClassCastException.
        Version otherVersion = (Version) o;

        if (this.major == otherVersion.major) {
            if (this.minor == otherVersion.minor) {
                if (this.patch == otherVersion.patch) {
                    // All four numbers are non-negative, so these differences cannot overflow.
                    // Example: 1.0.0-build15 against 1.0.123-build15 returns 0 - 123 = -123, so
                    // the first is less.
                    return this.build - otherVersion.build;
                } else {
                    return this.patch - otherVersion.patch;
                }
            } else {
                return this.minor - otherVersion.minor;
            }
        } else {
            return this.major - otherVersion.major;
        }
    }

    public String toString() {
        // Returns the string exactly as passed in.
        return fullVersion;
    }

    public static void main(String[] args) {

        String[] versions = new String[]{"advantik-1.0.0-build15", "advantik-1.0.0-build1",
                "advantik-1.0.0-build15", "advantik-1.0.0dev-build15", "advantik-1.0.123-build15",
                "advantik-123.123.123-build123"};

        for (String version : versions) {
            Version v = new Version(version);
            System.out.println(v.fullVersion + ": " + v.major + " " + v.minor + " " + v.patch + " " + v.build
                    + (v.isDevelopmentVersion() ? "DEVEL" : ""));
        }
    }


    public boolean isDevelopmentVersion() {

        return isDevelopmentVersion;
    }
}
