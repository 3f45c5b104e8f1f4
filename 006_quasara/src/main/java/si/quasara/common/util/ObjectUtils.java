/*
 * Null-tolerant comparison and selection helpers. The isDifferent overloads compare by value for
 * each type, while coalesce, greatest, least and the null counters pick from or count their
 * varargs.
 */
package si.quasara.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import si.quasara.common.data.DateTimeInterval;

public class ObjectUtils {

    public static boolean equalOrBothNull(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    public static boolean isDifferent(boolean b1, boolean b2) {
        return b1 != b2;
    }

    public static boolean isDifferent(Object object1, Object object2) {
        // If either side is a byte array, both are cast, so the other side must be a byte array or
        // null, or a ClassCastException is thrown.
        if (object1 instanceof byte[] || object2 instanceof byte[]) {
            return isDifferent((byte[])object1, (byte[])object2);
        } else if (object1 instanceof String && object2 == null || object1 instanceof String && object2 instanceof String || object1 == null && object2 instanceof String) {
            return isDifferent((String)object1, (String)object2);
        } else {
            return !equalOrBothNull(object1, object2);
        }
    }

    public static boolean isDifferent(Date object1, Date object2) {
        // Compares millisecond values, so two Date objects of different classes with the same
        // getTime are equal; a single null side counts as different.
        return (object1 != null && object2 != null) ? object1.getTime() != object2.getTime() : (object1 != null) || (object2 != null);
    }

    public static boolean isDifferent(String str1, String str2) {
        return StringUtils.stringsDiffer(str1, str2);
    }

    public static boolean isDifferent(DateTimeInterval dateInterval1, DateTimeInterval dateInterval2) {
        return DateTimeInterval.dateIntervalsDiffer(dateInterval1, dateInterval2);
    }

    public static boolean isDifferent(BigDecimal number1, BigDecimal number2) {
        if (number1 == null) {
            return number2 != null;
        } else {
            // compareTo ignores scale, so 1.0 and 1.00 are not different, although
            // BigDecimal.equals would call them unequal.
            return (number2 == null) || !(number1.compareTo(number2) == 0);
        }
    }

    public static boolean isDifferent(Object[] array1, Object[] array2) {
        return !Arrays.equals(array1, array2);
    }

    public static boolean isDifferent(byte[] array1, byte[] array2) {
        return !Arrays.equals(array1, array2);
    }

    public static <OBJ> OBJ coalesce(OBJ... objects) {
        for (OBJ object : objects) {
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    /**
     * Nulls are skipped: greatest(null, 3, 5) starts from null, takes 3, then 5, and returns 5.
     * All nulls or no arguments give null.
     */
    public static <OBJ extends Comparable<OBJ>> OBJ greatest(OBJ... objects) {
        if (objects.length == 0) {
            return null; //TODO: exception?
        }
        OBJ greatest = null;
        for (OBJ object : objects) {
            if (greatest == null) {
                greatest = object;
            } else if (object != null && object.compareTo(greatest) > 0) {
                greatest = object;
            }
        }
        return greatest;
    }

    public static <OBJ extends Comparable<OBJ>> OBJ least(OBJ... objects) {
        if (objects.length == 0) {
            return null; //TODO: exception?
        }
        // Because the scan starts from the first element, a leading null is replaced by the next
        // value, so least(null, 4, 2) returns 2.
        OBJ least = objects[0];
        for (OBJ object : objects) {
            if (least == null) {
                least = object;
            } else if (object != null && object.compareTo(least) < 0) {
                least = object;
            }
        }
        return least;
    }

    public static int countNulls(Object... objects) {
        int count = 0;
        for (Object object : objects) {
            if (object == null) {
                count++;
            }
        }
        return count;
    }

    public static int countNonNulls(Object... objects) {
        // Example: countNonNulls(a, null, b) is 3 - 1 = 2.
        return objects.length - countNulls(objects);
    }
}
