/*
 * Multi-select combo box whose options are the constants of one enum. Selection is read and
 * written as sets of those constants. Labels use toLocalizedString when a constant implements
 * Localized, and otherwise the parent's text.
 */
package si.quasara.blagajna.common.gui;

import java.util.Collection;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.i18n.Localized;

/**
 * Combo box where multiple options can be selected and the options are enum constants
 */
public class EnumMultiComboBox<ENUM extends Enum> extends MultiComboBox {


  /**
   * Leaves the model unset, so options must be supplied through setModel before use.
   */
  public EnumMultiComboBox() {
    setTextRenderer(new MyTextRenderer());
  }


  public EnumMultiComboBox(Class<ENUM> myEnum) {
    setTextRenderer(new MyTextRenderer());
    // Options appear in the enum's declaration order.
    setModel(new DefaultComboBoxModel(myEnum.getEnumConstants()));
  }


  public Set<ENUM> getSelectedOptions() {
    // Unchecked: the set from the parent is only typed as ENUM, not verified.
    return getSelectedObjectsAsSet();
  }


  public void setSelectedOptions(Collection<ENUM> enumValues) {
    this.setSelectedObjects(enumValues);
  }


  public class MyTextRenderer extends DefaultTextRenderer {


    public MyTextRenderer() {
      // Empty text when nothing is selected and the second string when all options are, following
      // the (noneText, allText) order of the parent constructor.
      super("", "<Vsi>");
    }


    @Override
    public String render(MultiComboBox comboBox, Object obj) {
      if (obj instanceof Localized) {
        Localized localized = (Localized) obj;
        return localized.toLocalizedString();
      } else {
        return super.render(comboBox, obj);
      }
    }

  }

}
