package si.quasara.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A Java version as the java.version property gives it, such as "1.8.0_221" or "17.0.15". The
 * numbers in it are compared in order, so "1.8.0_200" is less than "1.8.0_221" and "17.0.15".
 */
public class JavaVersion implements Comparable<JavaVersion> {

    private final String version;
    private final List<Integer> numbers = new ArrayList<Integer>();

    public JavaVersion(String version) {
        this.version = version.trim();
        for (String part : this.version.split("[^0-9]+")) {
            if (!part.isEmpty()) {
                numbers.add(Integer.valueOf(part));
            }
        }
    }

    public int compareTo(JavaVersion other) {
        for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
            int a = i < numbers.size() ? numbers.get(i) : 0;
            int b = i < other.numbers.size() ? other.numbers.get(i) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean isLessThan(JavaVersion other) {
        return compareTo(other) < 0;
    }

    public boolean isGreaterThan(JavaVersion other) {
        return compareTo(other) > 0;
    }

    @Override
    public String toString() {
        return version;
    }
}
