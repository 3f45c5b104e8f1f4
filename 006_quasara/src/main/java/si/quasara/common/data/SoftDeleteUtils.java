package si.quasara.common.data;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class SoftDeleteUtils {

  /**
   * Determines if the second type argument of the nearest parameterized superclass of the given class
   * is SoftDeletable.
   */
  public static boolean isDataSoftDeletable(Class clazz) {
    Type genericSuperClass = clazz.getGenericSuperclass();
    if (genericSuperClass instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType) genericSuperClass;
      Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
      if (actualTypeArguments.length > 1) {
        // The argument must be a plain class; a type variable or parameterized type here makes the
        // cast fail with ClassCastException.
        Class dataClass = (Class) actualTypeArguments[1];
        return SoftDeletable.class.isAssignableFrom(dataClass);
      }
    }
    else if (genericSuperClass instanceof Class) {
      // Raw superclasses are walked upward until a parameterized one is reached; Object has no
      // superclass, so the walk ends with false.
      return isDataSoftDeletable((Class) genericSuperClass);
    }

    return false;
  }

}
