/*
 * Parses a PostgreSQL server version string into major, minor and patch numbers once, in the
 * constructor, then answers minimum-version checks and prints the numbers with dots.
 */
package si.quasara.blagajna.common.util.schema.upgrade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresVersion {

    /**
     * Requires the "PostgreSQL " prefix and two or three numeric parts, so "PostgreSQL 9.6.3 on x86_64"
     * parses to 9, 6, 3 and "PostgreSQL 10.4" (the form of version 10 on) to 10, 4, 0.
     */
    public static final Pattern PATTERN = Pattern.compile("^PostgreSQL (\\d+)\\.(\\d+)(?:\\.(\\d+))?.*");

    private int majorVersion;
    private int minorVersion;
    private int patchVersion;

    public PostgresVersion(String version) {
        Matcher matcher = PATTERN.matcher(version);
        // The pattern starts with ^, so find only matches at the start of the string, and a string
        // that does not match throws instead of leaving the fields at zero.
        if (matcher.find()) {
            majorVersion = Integer.parseInt(matcher.group(1));
            minorVersion = Integer.parseInt(matcher.group(2));
            patchVersion = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        } else {
            throw new IllegalArgumentException("Cannot parse PostgreSQL version: " + version);
        }
    }

    /**
     * Compares the major number first and then the minor number, ignoring patch: for 9.6.3,
     * isAtLeast(9, 6) is true and isAtLeast(10, 0) is false.
     */
    public boolean isAtLeast(int majorVersion, int minorVersion) {
        return this.majorVersion > majorVersion || (this.majorVersion == majorVersion && this.minorVersion >= minorVersion);
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion + "." + patchVersion;
    }
}
