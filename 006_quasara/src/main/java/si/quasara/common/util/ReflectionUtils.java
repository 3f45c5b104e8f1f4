/*
 * Reads and writes JavaBean-style properties and fields by reflection, including along dotted
 * property paths. Getter lookup tries get, then is, then optionally to methods. Setter lookup
 * matches on the runtime type of the value, falling back to primitives, the value's superclass and
 * its interfaces. Field access walks the class hierarchy, and Hibernate proxies are read through
 * their generated getter fields. Checked reflection failures become unchecked exceptions, and
 * exceptions thrown inside invoked methods are unwrapped through ExceptionUtils.
 */
package si.quasara.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.hibernate.proxy.HibernateProxy;

public class ReflectionUtils {

    /**
     * Returns false only when no public get or is method exists; to methods are not considered,
     * and a null object throws NullPointerException.
     */
    public static boolean hasGetter(Object object, String propertyName) {
        try {
            getGetter(object.getClass(), propertyName, false);
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    public static Object getValueFromGetter(Object object, String attributeName) {
        return getValueFromGetter(object, attributeName, false);
    }

    public static Object getValueFromGetter(Object object, String attributeName, boolean alsoTryToMethod) {
        if (object == null) {
            // A null target returns null without looking up a getter.
            return null; //TODO: throw IllegalArgumentException?
        }
        return getValueFromGetter(object, getGetter(object.getClass(), attributeName, alsoTryToMethod));
    }

    /**
     * Invokes a no-argument method. Access failures become IllegalStateException, and an exception
     * thrown by the getter itself is unwrapped through ExceptionUtils instead of arriving as
     * InvocationTargetException.
     */
    public static Object getValueFromGetter(Object object, Method getter) {
        try {
            return getter.invoke(object);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot invoke method " + object.getClass() + "." + getter.getName() + "()", ex);
        } catch (InvocationTargetException ex) {
            throw ExceptionUtils.unwrapInvocationTargetException(ex);
        }
    }

    public static Method getGetter(Class clazz, String propertyName, boolean alsoTryToMethod) {
        return getGetter(clazz, propertyName, alsoTryToMethod, null);
    }

    /**
     * Tries "get" plus the title-cased name, then "is" plus it, then "to" plus it only when
     * alsoTryToMethod is set. Each lookup uses no parameters, or parameterClass when one is given.
     * Only public methods are found, inherited ones included. If every lookup fails, the
     * IllegalStateException carries the first failure as its cause. setAccessible lets a public
     * method declared in a non-public class be invoked.
     */
    public static Method getGetter(Class clazz, String propertyName, boolean alsoTryToMethod, Class parameterClass) {
        String titleCaseAttributeName = StringUtils.toTitleCase(propertyName);
        String getterName = "get" + titleCaseAttributeName;
        Method method;
        try {
            method = parameterClass == null ? clazz.getMethod(getterName) : clazz.getMethod(getterName, parameterClass);
        } catch (NoSuchMethodException ex) {
            String booleanGetterName = "is" + titleCaseAttributeName;
            try {
                method = parameterClass == null ? clazz.getMethod(booleanGetterName) : clazz.getMethod(booleanGetterName, parameterClass);
            } catch (NoSuchMethodException ex2) {
                if (!alsoTryToMethod) {
                    throw new IllegalStateException("Class " + clazz + " neither has method " + getterName + " nor " + booleanGetterName, ex);
                }
                String toMethodName = "to" + titleCaseAttributeName;
                try {
                    method = parameterClass == null ? clazz.getMethod(toMethodName) : clazz.getMethod(toMethodName, parameterClass);
                } catch (NoSuchMethodException ex3) {
                    throw new IllegalStateException("Class " + clazz + " neither has method " + getterName + " nor " + booleanGetterName + " nor " + toMethodName, ex);
                }
            }
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * Uses declared methods only, so a setter inherited from a superclass is reported missing,
     * even though setValueWithSetter with its default would find it.
     */
    public static boolean setterExists(Object object, String attributeName, Object attributeValue) {
        String setterName = "set" + StringUtils.toTitleCase(attributeName);
        return methodExists(object, setterName, attributeValue);
    }

    public static void setValueWithSetter(Object object, String attributeName, Object attributeValue) {
        setValueWithSetter(object, attributeName, attributeValue, false);
    }

    /**
     * With evenIfSetterIsPrivate, the search covers this class's own methods of any access and
     * enables access to them; without it, only public methods are searched, inherited ones
     * included. The setter is matched on the value's runtime type.
     */
    public static void setValueWithSetter(Object object, String attributeName, Object attributeValue, boolean evenIfSetterIsPrivate) {
        String setterName = "set" + StringUtils.toTitleCase(attributeName);
        Method method;
        try {
            method = getMethod(object.getClass(), setterName, attributeValue, evenIfSetterIsPrivate);
            if (evenIfSetterIsPrivate) {
                method.setAccessible(true);
            }
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException("Class " + object.getClass() + " doesn't have method " + setterName + "(" + (attributeValue == null ? null : attributeValue.getClass()) + ")", ex);
        }
        try {
            method.invoke(object, attributeValue);
        } catch (IllegalArgumentException ex) {
            throw new RuntimeException("Cannot set value with setter " + method + " on object " + object + " (value: " + attributeValue + ")");
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot invoke method " + setterName + "(" + (attributeValue == null ? null : attributeValue.getClass()) + ") on class " + object.getClass(), ex);
        } catch (InvocationTargetException ex) {
            throw ExceptionUtils.unwrapInvocationTargetException(ex);
        }
    }

    public static Method getDeclaredMethod(Class clazz, String methodName, Object param) throws NoSuchMethodException {
        return getMethod(clazz, methodName, param, true);
    }

    /**
     * With a null param the type is unknown, so exactly one method of that name taking one
     * parameter must exist: two give IllegalArgumentException, and none gives
     * NoSuchMethodException. Otherwise the exact runtime class is tried first.
     */
    public static Method getMethod(Class clazz, String methodName, Object param, boolean declared) throws NoSuchMethodException {
        if (param == null) {
            Method foundMethod = null;
            Method[] methods = declared ? clazz.getDeclaredMethods() : clazz.getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == 1) {
                    if (foundMethod != null) {
                        throw new IllegalArgumentException("Ambiguous method call " + methodName + "(null) - at least two methods match!");
                    } else {
                        foundMethod = method;
                    }
                }
            }
            if (foundMethod == null) {
                throw new NoSuchMethodException("Cannot find method " + methodName + "(any param)");
            }
            return foundMethod;
        }
        Class paramClass = param.getClass();
        try {
            return getMethod(clazz, methodName, paramClass, declared);
        } catch (NoSuchMethodException ex) {
            // For the six wrappers handled here, the primitive type is the only fallback; e.g. an
            // Integer value finds setCount(int), and a failure there propagates its own exception.
            // Other wrappers, such as Short, take the superclass path below.
            if (Boolean.class.equals(paramClass)) {
                return getMethod(clazz, methodName, boolean.class, declared);
            } /*TODO: other primitive types*/ else if (Long.class.equals(paramClass)) {
                return getMethod(clazz, methodName, long.class, declared);
            } else if (Integer.class.equals(paramClass)) {
                return getMethod(clazz, methodName, int.class, declared);
            } else if (Byte.class.equals(paramClass)) {
                return getMethod(clazz, methodName, byte.class, declared);
            } else if (Float.class.equals(paramClass)) {
                return getMethod(clazz, methodName, float.class, declared);
            } else if (Double.class.equals(paramClass)) {
                return getMethod(clazz, methodName, double.class, declared);
            } else {
                // Only the direct superclass is tried, then the interfaces the runtime class
                // declares directly. Example: an ArrayList value misses setItems(ArrayList) and
                // setItems(AbstractList) but matches setItems(List) through ArrayList's
                // interfaces. Object has no superclass, so it skips that step.
                if (!paramClass.equals(Object.class)) {
                    try {
                        return getMethod(clazz, methodName, paramClass.getSuperclass(), declared);
                    } catch (NoSuchMethodException ex2) {
                        //OK, don't give up yet.
                    }
                }
                for (Class interfaceClass : paramClass.getInterfaces()) {
                    try {
                        return getMethod(clazz, methodName, interfaceClass, declared);
                    } catch (NoSuchMethodException ex2) {
                        //OK, don't give up a bit more.
                    }
                }
                // When every fallback fails, the original exact-type failure is rethrown.
                throw ex;
            }
        }
    }

    /**
     * A declared lookup sees only this class's own methods, of any access; the other sees public
     * methods, inherited ones included.
     */
    private static Method getMethod(Class clazz, String methodName, Class paramClass, boolean declared) throws NoSuchMethodException {
        return declared ? clazz.getDeclaredMethod(methodName, paramClass) : clazz.getMethod(methodName, paramClass);
    }

    /**
     * A null param throws NullPointerException, because its class is read.
     */
    public static Method getMethodWithSuperclassParam(Class clazz, String methodName, Object param) throws NoSuchMethodException {
        return getMethodWithSuperclassParam(clazz, methodName, param.getClass());
    }

    /**
     * Walks the whole superclass chain of the parameter type, e.g. Integer, then Number, then
     * Object, among public methods only; interfaces are never tried.
     */
    public static Method getMethodWithSuperclassParam(Class clazz, String methodName, Class paramClass) throws NoSuchMethodException {
        Class requestedParamClass = paramClass;
        while (paramClass != null) {
            try {
                return clazz.getMethod(methodName, paramClass);
            } catch (NoSuchMethodException ex) {
                paramClass = paramClass.getSuperclass();
            }
        }
        throw new NoSuchMethodException("Class " + clazz + " does not implement method " + methodName + "(" + requestedParamClass + " or any superclass of " + requestedParamClass + ")");
    }

    public static boolean methodWithSuperclassParamExists(Class clazz, String methodName, Class paramClass) {
        try {
            getMethodWithSuperclassParam(clazz, methodName, paramClass);
        } catch (NoSuchMethodException e) {
            return false;
        }
        return true;
    }

    /**
     * Checks only the declared methods of the object's class, matching param as getMethod does; an
     * ambiguous null match still throws IllegalArgumentException.
     */
    public static boolean methodExists(Object object, String methodName, Object param) {
        try {
            getDeclaredMethod(object.getClass(), methodName, param);
        } catch (NoSuchMethodException e) {
            return false;
        }
        return true;
    }

    /**
     * The nearest class wins, so a subclass field hides a same-named superclass field; private
     * fields are included.
     */
    public static Field getDeclaredOrInheritedField(Class clazz, String fieldName) throws NoSuchFieldException {
        Class tmpClazz = clazz;
        while (tmpClazz != null) {
            try {
                return tmpClazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                tmpClazz = tmpClazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Class " + clazz + " and none of its ancestors contain field " + fieldName);
    }

    /**
     * Fields come in order from clazz up to Object, own fields first; a name declared in several
     * classes appears once per class.
     */
    public static Field[] getDeclaredOrInheritedFields(Class clazz) {
        List<Field> list = new ArrayList<Field>();
        Class tmpClazz = clazz;
        while (tmpClazz != null) {
            list.addAll(Arrays.asList(tmpClazz.getDeclaredFields()));
            tmpClazz = tmpClazz.getSuperclass();
        }
        return list.toArray(new Field[list.size()]);
    }

    public static Object getFieldValue(Object object, String fieldName) {
        try {
            Class clazz = object.getClass();
            // A Hibernate proxy class is read through its own generated fields whose names contain
            // "CGLIB$" plus the get-prefixed getter name. Each such field holds a Method that is
            // invoked on the proxy. An is-prefixed getter is not searched, so such a property ends
            // in NoSuchFieldException.
            if (isProxy(clazz)) {
                Field[] fields = clazz.getDeclaredFields();
                String getterName = "get" + StringUtils.toTitleCase(fieldName);
                for (Field field : fields) {
                    if (field.getName().contains("CGLIB$" + getterName)) {
                        field.setAccessible(true);
                        Method getMethod = (Method) field.get(object);
                        return getMethod.invoke(object);
                    }
                }
                throw new NoSuchFieldException("Cannot find field " + fieldName + " on object "+ object);
            } else {
                // Non-proxies are read straight from the field, bypassing any getter, even when
                // the field is private.
                Field field = getDeclaredOrInheritedField(clazz, fieldName);
                field.setAccessible(true);
                return field.get(object);
            }
        } catch (Exception ex) {
            // Runtime exceptions pass through unchanged; checked ones, such as
            // NoSuchFieldException, are wrapped in RuntimeException.
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the field directly, without calling a setter. Setting null on a primitive field
     * raises IllegalArgumentException, which passes through unchanged.
     */
    public static void setFieldValue(Object object, String fieldName, Object value) {
        try {
            Field field = getDeclaredOrInheritedField(object.getClass(), fieldName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (Exception ex) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
        }
    }

    private static boolean isProxy(Class dataClass) {
        return HibernateProxy.class.isAssignableFrom(dataClass);
    }

    /**
     * Each dotted step calls a get, is or to method on the previous result. For example,
     * "customer.address.city" reads customer, then address, then city. A null at any step ends the
     * walk and returns null, and an empty path returns the object itself.
     */
    public static Object getValueFromPropertyPath(String propertyPath, Object object) {
        StringTokenizer tokenizer = new StringTokenizer(propertyPath, ".");
        while (object != null && tokenizer.hasMoreTokens()) {
            String attributeName = tokenizer.nextToken();
            object = getValueFromGetter(object, attributeName, true);
        }
        return object;
    }

    public static void setValueThroughPropertyPath(Object object, String propertyPath, Object value) {
        StringTokenizer tokenizer = new StringTokenizer(propertyPath, ".");
        while (tokenizer.hasMoreTokens()) {
            String attributeName = tokenizer.nextToken();
            // Every step but the last is read with getters and must not yield null; the last step
            // is written with a public setter matched on the value's type.
            if (tokenizer.hasMoreTokens()) {
                object = getValueFromGetter(object, attributeName, true);
                if (object == null) {
                    throw new IllegalArgumentException("Could not set " + propertyPath + " because one object (" + attributeName + ") in the path was null!");
                }
            } else {
                setValueWithSetter(object, attributeName, value);
            }
        }
    }

    /**
     * Resolves getters from declared return types, not runtime values, so a getter that exists
     * only on a subtype of a return type is not found. The list can be kept and replayed with
     * getValueFromGetters.
     */
    public static List<Method> getGettersFromPropertyPath(Class clazz, String propertyPath) {
        List<Method> list = new LinkedList<Method>();
        StringTokenizer tokenizer = new StringTokenizer(propertyPath, ".");
        while (tokenizer.hasMoreTokens()) {
            String attributeName = tokenizer.nextToken();
            Method getter = getGetter(clazz, attributeName, true);
            list.add(getter);
            clazz = getter.getReturnType();
        }
        return list;
    }

    /**
     * Stops at the first null and returns it; an empty list returns the object unchanged.
     */
    public static Object getValueFromGetters(Object object, List<Method> getters) {
        for (Method getter : getters) {
            object = getValueFromGetter(object, getter);
            if (object == null) {
                break;
            }
        }
        return object;
    }
}
