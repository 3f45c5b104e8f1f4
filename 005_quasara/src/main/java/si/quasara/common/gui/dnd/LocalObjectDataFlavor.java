/*
 * Defines data flavors that carry object references within one JVM, with the class name in the
 * MIME type and its simple name as label.
 */
package si.quasara.common.gui.dnd;

import java.awt.datatransfer.DataFlavor;

public class LocalObjectDataFlavor<E> extends DataFlavor {

  public static final LocalObjectDataFlavor GENERIC = new LocalObjectDataFlavor(Object.class);

  public LocalObjectDataFlavor(Class<E> clazz) {
    super("application/x-java-jvm-local-objectref"+";class="+clazz.getName(), clazz.getSimpleName());
  }
}
