/*
 * Names the kinds of object a label template prints for, each tied to a class. A static HashMap,
 * filled in a static block, maps a class back to its type. getTypeForClass matches the exact class
 * object only, so a subclass or an unlisted class gives null.
 */
package si.quasara.blagajna.common.data;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.i18n.Localized;

public enum LabelTemplateType implements Localized {

  PRODUCT(CatalogProduct.class),
  PARTY(Party.class),
  /**
   * ORDER_LINE is the only type not printable from the GUI. The other two use the one-argument
   * constructor, which defaults that flag to true.
   */
  ORDER_LINE(OrderLine.class, false);

  private Class associatedClass;
  private boolean printableFromGUI;

  /**
   * Must be kept in step with the constants above, because it is filled by hand rather than from
   * associatedClass.
   */
  private static Map<Class, LabelTemplateType> typeToClassMap = new HashMap<>();
  static {
    typeToClassMap.put(CatalogProduct.class, PRODUCT);
    typeToClassMap.put(Party.class, PARTY);
    typeToClassMap.put(OrderLine.class, ORDER_LINE);
  }

  public static LabelTemplateType getTypeForClass(Class clazz) {
    return typeToClassMap.get(clazz);
  }

  LabelTemplateType(Class associatedClass) {
    this(associatedClass, true);
  }

  LabelTemplateType(Class associatedClass, boolean printableFromGUI) {
    this.associatedClass = associatedClass;
    this.printableFromGUI = printableFromGUI;
  }

  public Class getAssociatedClass() {
    return associatedClass;
  }

  public boolean isPrintableFromGUI() {
    return printableFromGUI;
  }

  @Override
  public String toLocalizedString() {
    return I18n.i18n("LabelTemplateType." + name());
  }
}
