/*
 * Builds a table column for one entity property from a spec string such as "price::summable". The
 * part before "::" is the property path; it serves as the column id and sort path, and it is used
 * to look up the header text and the value type. The part after "::" picks a renderer or makes the
 * column summable. The header comes from I18n, falling back to a human-readable form of the path.
 * The type comes from a declared or inherited field, or else from the last getter along the path.
 * The nested text-area renderer wraps long text and resizes each row to fit its content.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Method;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class EntityFieldTableColumnProvider extends PropertyPathTableColumnProvider {


  /** Create a table column from an entity field */
  public EntityFieldTableColumnProvider(Class entityClass, String field) {
    // Delegates with no sort order.
    this(entityClass, field, null);
  }


  /** Create a table column from an entity field; an optional "::cast" suffix selects rendering */
  public EntityFieldTableColumnProvider(Class entityClass, String field, SortOrder sortOrder) {
    // Each argument parses field again because super(...) must come first and no local variable
    // can hold the result. For example, "note::multiline" yields "note" for the id, the header
    // lookup, the type and the path.
    super(
          getFieldName(field),
          getFieldOrMethodI18nName(entityClass, getFieldName(field)),
          getFieldOrMethodClass(entityClass, getFieldName(field)),
          getFieldName(field),
          sortOrder);
    String cast = getCast(field);
    // Any cast other than these three is ignored, and the column keeps the parent's default
    // rendering.
    if (cast != null) {
      if (cast.equals("date")) {
        setRenderer(new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE)));
      } else if (cast.equals("multiline")) {
        setRenderer(new MultiLineTableCellRenderer());
      } else if (cast.equals("summable")) {
        makeSummable();
      }
    }
  }


  private static String getCast(String field) {
    int index = field.indexOf("::");
    // index + 2 skips both colons, so "a::b::c" gives "b::c". "a::" gives an empty string, which
    // matches no cast.
    return index == -1 ? null : field.substring(index + 2);
  }


  private static String getFieldName(String field) {
    // Only the first "::" counts, so "a::b" gives "a".
    int index = field.indexOf("::");
    if (index == -1) {
      return field;
    } else {
      field.substring(index + 1);
      return field.substring(0, index);
    }
  }


  private static String getFieldOrMethodI18nName(Class entityClass, String fieldOrMethod) {
    // A trailing ".name" is cut before the lookup, so "company.name" is looked up as "company".
    // The fallback still converts the full path.
    String i18n = I18n.i18n(entityClass,
                            fieldOrMethod.endsWith(".name") ? fieldOrMethod.substring(0, fieldOrMethod.length() - ".name".length()) : fieldOrMethod);
    if (i18n == null) {
      i18n = StringUtils.convertVariableNameToHumanReadableName(fieldOrMethod);
    }
    return i18n;
  }


  /** Extract first field name, e.g. task.company.name gives task */
  private static String extractFirstFieldNameFromPropertyPath(String field) {
    StringTokenizer tokenizer = new StringTokenizer(field, ".");
    return tokenizer.nextToken();
  }


  /**
   * The direct field is tried first. A dotted path or a getter-only property throws
   * NoSuchFieldException, and then the return type of the last getter in the chain is used. That
   * chain must be non-empty for get(size - 1) to succeed.
   */
  private static Class getFieldOrMethodClass(Class entityClass, String fieldOrMethod) {
    try {
      return ReflectionUtils.getDeclaredOrInheritedField(entityClass, fieldOrMethod).getType();
    } catch (NoSuchFieldException e) {
      List<Method> getters = ReflectionUtils.getGettersFromPropertyPath(entityClass, fieldOrMethod);
      return getters.get(getters.size() - 1).getReturnType();
    }
  }


  /**
   * A JTextArea wraps at word boundaries. A DefaultTableCellRenderer is asked for each cell so
   * that this renderer copies the colours, font, enabled state and border the table would use for
   * the current selection and focus.
   */
  private class MultiLineTableCellRenderer extends JTextArea implements TableCellRenderer {

    /**
     * Only consulted for its look; its component is never returned.
     */
    private DefaultTableCellRenderer piggyRenderer = new DefaultTableCellRenderer();


    public MultiLineTableCellRenderer() {
      setLineWrap(true);
      setWrapStyleWord(true);
      // Opaque so that the copied background is actually painted.
      setOpaque(true);
    }


    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
      // DefaultTableCellRenderer is a JLabel, so the cast to JComponent holds and gives access to
      // its border.
      JComponent piggyComponent = (JComponent) piggyRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      System.out.println("piggyComponent.getBorder() = " + piggyComponent.getBorder());
      // Transfer background and foreground color from piggy
      setForeground(piggyComponent.getForeground());
      setBackground(piggyComponent.getBackground());
      // Transfer enabled state
      setEnabled(piggyComponent.isEnabled());
      // Transfer fonts
      setFont(piggyComponent.getFont());
      // Transfer border
      if (isSelected) {
        // An outer light-gray MgLineBorder is composed around whatever border the default renderer
        // chose.
        setBorder(BorderFactory.createCompoundBorder(new MgLineBorder(Color.lightGray, false, true, true, false), piggyComponent.getBorder()));
      } else {
        setBorder(BorderFactory.createCompoundBorder(new MgLineBorder(Color.lightGray, false, true, true, false), piggyComponent.getBorder()));
      }
      // Set text
      setText(value == null ? "" : value.toString());
      // Set size
      setSize(table.getColumnModel().getColumn(column).getWidth(), getPreferredSize().height);
      // Row height follows the content, capped at 50
      table.setRowHeight(row, Math.min(50, getPreferredSize().height));

      // One text area instance serves every cell, so each call resets all of its state. The width
      // is taken from the column before the second preferred-size read, so the wrapped height fits
      // that column and the row height, capped at 50, follows it.
      return this;
    }
  }


}
