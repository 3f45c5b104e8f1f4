/*
 * Static helpers that change both ends of a bidirectional link between objects, found by field or
 * property names, and check that the two ends agree. Single references are written with
 * setPropertyValue, and collections are fetched with getNonBiDirAssocCollection. That method
 * unwraps a BiDirAssocCollection so that the raw collection is changed and the wrapper does not
 * call back into these methods. The one-to-many and many-to-many remove methods take flags to skip
 * one side, which the wrapper's iterator uses.
 */
package si.quasara.common.data;

import java.util.Collection;
import java.util.List;

import si.quasara.common.util.ReflectionUtils;

/**
 * Keeps both sides of bidirectional one-to-one, one-to-many and many-to-many associations in sync.
 */
public class BiDirAssocUtils {

    /*
    * ONE-TO-ONE
    *
    * leftSide          rightSide
    * ---------         ---------
    *    A    ---------->    B
    *     1  <----------  1
    */
    public static void addOrRemoveOneToOne(Object leftObject, Object rightObject, String leftToRightName, String rightToLeftName) {
        // Works as a relink: each object's old partner first loses its back reference, then the
        // new link is set. With A↔B linked, calling with (A, C) sets B's reference to null and A's
        // to C, clears C's old left partner if it had one, and points C at A. A null right object
        // just detaches A.
        if (leftObject == null && rightObject == null) {
            throw new NullPointerException("both leftObject and rightObject should not be null at the same time!");
        }
        if (leftObject != null) {
            Object currentRightObject = getPropertyValue(leftObject, leftToRightName);
            if (currentRightObject != null) {
                setPropertyValue(currentRightObject, rightToLeftName, null);
            }
            setPropertyValue(leftObject, leftToRightName, rightObject);
        }
        if (rightObject != null) {
            Object currentLeftObject = getPropertyValue(rightObject, rightToLeftName);
            if (currentLeftObject != null) {
                setPropertyValue(currentLeftObject, leftToRightName, null);
            }
            setPropertyValue(rightObject, rightToLeftName, leftObject);
        }
    }

    private static void setPropertyValue(Object owner, String propertyName, Object propertyValue) {
        // prefer the "...Internal" setter if present, otherwise set the field directly
        if (ReflectionUtils.setterExists(owner, propertyName + "Internal", propertyValue)) {
            ReflectionUtils.setValueWithSetter(owner, propertyName + "Internal", propertyValue, true);
        } else {
            ReflectionUtils.setFieldValue(owner, propertyName, propertyValue);
        }
    }

    /**
     * Reads through the getter, while the one-to-many and many-to-many methods read fields
     * directly.
     */
    private static Object getPropertyValue(Object owner, String propertyName) {
        return ReflectionUtils.getValueFromGetter(owner, propertyName);
    }

    /**
     * Nulls both references without checking that the two objects point at each other.
     */
    public static void removeOneToOne(Object leftObject, Object rightObject, String leftToRightName, String rightToLeftName) {
        if (leftObject == null) {
            throw new NullPointerException("leftObject should not be null!");
        }
        if (rightObject == null) {
            throw new NullPointerException("rightObject should not be null!");
        }

        setPropertyValue(leftObject, leftToRightName, null);
        setPropertyValue(rightObject, rightToLeftName, null);
    }

    /*
     * ONE-TO-MANY
     *
     * oneSide           manySide
     * ---------         ---------
     *    1    ------------->   A
     *      <-------------   1
     */
    public static void addOrRemoveOneToMany(Object oneSideObject, Object manySideObject, String oneToManyName, String manyToOneName) {
        // A null one side means detach the many-side object from whatever parent it has now.
        // Otherwise it is appended to the new parent, and addOneToMany itself removes it from any
        // old parent.
        if (oneSideObject == null) {
            Object currentOneSideObject = ReflectionUtils.getFieldValue(manySideObject, manyToOneName);
            if (currentOneSideObject != null) {
                removeOneToMany(currentOneSideObject, manySideObject, oneToManyName, manyToOneName, true, true);
            }
        } else {
            addOneToMany(oneSideObject, manySideObject, -1, oneToManyName, manyToOneName);
        }
    }

    /*
     * ONE-TO-MANY
     *
     * oneSide           manySide
     * ---------         ---------
     *    1    ------------->   A
     *      <-------------   1
     */
    public static boolean addOneToMany(Object oneSideObject, Object manySideObject, String oneToManyName, String manyToOneName) {
        return addOneToMany(oneSideObject, manySideObject, -1, oneToManyName, manyToOneName);
    }

    /*
    * ONE-TO-MANY
    *
    * oneSide           manySide
    * ---------         ---------
    *    1    ------------->   A
    *      <-------------   1
    */
    public static boolean addOneToMany(Object oneSideObject, Object manySideObject, int index, String oneToManyName, String manyToOneName) {

        if (oneSideObject == null) {
            throw new NullPointerException("oneSideObject should not be null!");
        }
        if (manySideObject == null) {
            throw new NullPointerException("manySideObject should not be null!");
        }

        // The many side's field is taken as the truth about the current parent, and the parent's
        // collection is then checked against it.
        Object currentOneSideObject = ReflectionUtils.getFieldValue(manySideObject, manyToOneName);

        if (currentOneSideObject != null) {
            // Returning false when the parent is unchanged keeps the object from being added to
            // the same collection twice.
            if (currentOneSideObject.equals(oneSideObject)) {
                // already present, nothing to do
                return false;
            }
            Collection collection = getNonBiDirAssocCollection(currentOneSideObject, oneToManyName);
            // consistency check
            if (!collection.contains(manySideObject)) {
                throw new IllegalStateException("BiDir inconsistency: manySideObject has a reference to oneSideObject, however oneSideObject doesn't have a reference to manySideObject " +
                        "(manySideObject: " + manySideObject + "; oneSideObject: " + oneSideObject + ")");
            }

            if (currentOneSideObject.equals(oneSideObject)) {
                // already present, nothing to do
                return false;
            }

            // Only the raw collection of the old parent is changed; the back reference is
            // overwritten just below.
            collection.remove(manySideObject);
        }

        // The back reference is set before the collection add, so a failing positional insert
        // leaves the back reference already pointing at the new parent.
        setPropertyValue(manySideObject, manyToOneName, oneSideObject);
        Collection collection = getNonBiDirAssocCollection(oneSideObject, oneToManyName);
        if (index == -1) {
            collection.add(manySideObject);
        } else {
            List list = (List) collection; // will throw an exception if this collection in not a list
            list.add(index, manySideObject);
        }

        return true;
    }

    /**
     * A field holding a BiDirAssocCollection is unwrapped to its source, so add and remove here do
     * not run back through the wrapper into these methods.
     */
    private static Collection getNonBiDirAssocCollection(Object object, String fieldName) {
        Collection collection = (Collection) ReflectionUtils.getFieldValue(object, fieldName);
        if (collection instanceof BiDirAssocCollection) {
            return ((BiDirAssocCollection) collection).getSourceCollection();
        }
        return collection;

    }

    /*
     * ONE-TO-MANY
     *
     * oneSide           manySide
     * ---------         ---------
     *    1    -------------x>   A
     *      x<-------------   1
     *
     */
    public static boolean removeOneToMany(Object oneSideObject, Object manySideObject, String oneToManyName, String manyToOneName, boolean removeOnOneSide, boolean removeOnManySide) {

        // Throws IllegalArgumentException if the many side does not point at oneSideObject, and
        // IllegalStateException if it does but the parent's collection lacks it. The flags let a
        // caller skip either side; BiDirAssocCollection's iterator passes false for the one side
        // because it removes that itself.
        if (oneSideObject == null) {
            throw new NullPointerException("oneSideObject should not be null!");
        }
        if (manySideObject == null) {
            throw new NullPointerException("manySideObject should not be null!");
        }

        Object currentOneSideObject = ReflectionUtils.getFieldValue(manySideObject, manyToOneName);

        if (oneSideObject.equals(currentOneSideObject)) {
            Collection collection = getNonBiDirAssocCollection(oneSideObject, oneToManyName);
            boolean currentOneSideContainedManySideObject = collection.contains(manySideObject);

            if (!currentOneSideContainedManySideObject) {
                throw new IllegalStateException("BiDir inconsistency: manySideObject has a reference to oneSideObject, however oneSideObject doesn't have a reference to manySideObject " +
                        "(manySideObject: " + manySideObject + "; oneSideObject: " + oneSideObject + ")");
            }

            if (removeOnOneSide) {
                collection.remove(manySideObject);
            }
            if (removeOnManySide) {
                setPropertyValue(manySideObject, manyToOneName, null);
            }

            return true;
        } else {
            throw new IllegalArgumentException("manySideObject does not have a reference to oneSideObject " +
                    "(manySideObject: " + manySideObject + "; oneSideObject: " + oneSideObject + ")");
        }

    }

    /*
     * MANY-TO-MANY
     *
     * leftSide           rightSide
     * ---------         ---------
     *    A    ------------->   B
     *      <-------------   A
     */
    public static boolean addManyToMany(Object leftObject, Object rightObject, String leftToRightName, String rightToLeftName) {
        if (leftObject == null) {
            throw new NullPointerException("leftObject should not be null!");
        }
        if (rightObject == null) {
            throw new NullPointerException("rightObject should not be null!");
        }

        // Adds to both raw collections with no prior check and always returns true. Whether a
        // repeated pair is stored twice depends on the collection type: a List keeps both copies,
        // and a Set keeps one.
        Collection leftToRightCollection = getNonBiDirAssocCollection(leftObject, leftToRightName);
        leftToRightCollection.add(rightObject);
        Collection rightToLeftCollection = getNonBiDirAssocCollection(rightObject, rightToLeftName);
        rightToLeftCollection.add(leftObject);

        return true;
    }

    /*
     * MANY-TO-MANY
     *
     * leftSide           rightSide
     * ---------         ---------
     *    A    -------------x>   B
     *      x<-------------   A
     */
    public static boolean removeManyToMany(Object leftObject, Object rightObject, String leftToRightName, String rightToLeftName, boolean removeOnLeftObject, boolean removeOnRightObject) {
        if (leftObject == null) {
            throw new NullPointerException("leftObject should not be null!");
        }
        if (rightObject == null) {
            throw new NullPointerException("rightObject should not be null!");
        }

        // Both memberships are checked before anything is removed, so a one-sided link throws
        // IllegalArgumentException with both collections left unchanged.
        Collection leftToRightCollection = getNonBiDirAssocCollection(leftObject, leftToRightName);
        boolean leftContainsRight = leftToRightCollection.contains(rightObject);

        if (!leftContainsRight) {
            throw new IllegalArgumentException("leftObject does not contain rightObject in collection " + leftToRightName + " (leftObject: " + leftObject + "; rightObject: " + rightObject + ")");
        }

        Collection rightToLeftCollection = getNonBiDirAssocCollection(rightObject, rightToLeftName);
        boolean rightContainsLeft = rightToLeftCollection.contains(leftObject);

        if (!rightContainsLeft) {
            throw new IllegalArgumentException("rightObject does not contain leftObject in collection " + rightToLeftName + " (leftObject: " + leftObject + "; rightObject: " + rightObject + ")");
        }

        if (removeOnLeftObject) {
            leftToRightCollection.remove(rightObject);
        }

        if (removeOnRightObject) {
            rightToLeftCollection.remove(leftObject);
        }

        return true;
    }

}
