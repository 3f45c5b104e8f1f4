/*
 * Opens a demo window with three lookup fields that share one in-memory model of people, so
 * searching, preselection and the required flag can be tried by hand. The model filters its fixed
 * array by case-insensitive name prefix. The table-based field shows Name and Number columns, and
 * a button puts a known person back into its selection. Person defines equality on name and
 * number, so separate instances with the same fields count as the same option.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;

public class JLookupFieldTest extends JPanel {
  public static void main(String[] args) {
    final JFrame frame = new JFrame();
    JPanel panel = new JPanel(new GridLayout(0, 3));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panel.add(new JLabel("Customer: "));
    final JLookupField lookupField = new JLookupField();

    final JLookupTableField<Person> lookupTableField = new JLookupTableField<Person>();
    // The same provider list configures the table field's columns before its model is set.
    final List<? extends TableColumnProvider> providers = getTableColumnProviders();
    lookupTableField.setTableColumnProviders(providers);

    // Kept in a variable so it can be preselected now and reselected later by the button; a new
    // Person("Tina Berk", 2) would be equal to it anyway.
    final Person tina2  = new Person("Tina Berk", 2);
    LookupFieldModel model = new LookupFieldModel() {
      // The many identical entries make a prefix such as "E" or "Eva" return a long result, giving
      // the popup enough rows to scroll; all of them are equal under Person.equals.
      private Person[] options = new Person[] {
          new Person("Tomo Berk"),
          new Person("Tina Berk", 1),
          tina2,
          new Person("Tanja Oven"),
          new Person("Tea Kolar"),
          new Person("Ula Zorec"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Eva Petek"),
          new Person("Iva Petek")
      };

      @Override
      public List findOptions(String searchString) {
        List list = new ArrayList();
        for (Person option : options) {
          // Both sides are uppercased, so "eva" and "EVA" both match "Eva Petek" and "Iva Petek"
          // matches neither. An empty search string matches every option.
          if (option.name.toUpperCase().startsWith(searchString.toUpperCase())) {
            list.add(option);
          }
        }
        return list;
      }

      // Nothing to reload, because the options are a fixed array.
      public void refresh() {
      }
    };
    lookupTableField.setLookupFieldModel(model);
    // This person is not among the model's options, so findOptions will never return it, yet it is
    // set as the table field's selection.
    Person intruder = new Person("Intruder", 0);
    lookupTableField.setSelectedItem(intruder);

    lookupField.setLookupFieldModel(model);
    lookupField.setSelectedItem(tina2);

    // A second list field on the same model, with no preselection and marked as required.
    JLookupField lookupField2 = new JLookupField();
    lookupField2.setLookupFieldModel(model);
    lookupField2.setRequired(true);

    panel.add(lookupTableField);
    panel.add(lookupField);
    panel.add(new JLabel("Address: "));
    panel.add(lookupField2);

    // Thirteen empty labels pad the three-column grid: the five cells already added plus 13 make
    // 18, six full rows, so the button starts a seventh row.
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());
    panel.add(new JLabel());

    JButton button = new JButton("TEST");
    // Not focusable, so clicking it leaves keyboard focus where it was.
    button.setFocusable(false);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Restores the table field's selection to tina2, whatever the user has chosen there in the
        // meantime.
        lookupTableField.setSelectedItem(tina2);
      }
    });

    // Set after setSelectedItem(tina2), so this is the last text applied to the field.
    lookupField.setText("LIST Tralala");

    panel.add(button);
    // The width is fixed at 400 while the height is kept as computed from the contents.
    panel.setPreferredSize(new Dimension(400, panel.getPreferredSize().height));
    frame.setContentPane(panel);
    frame.pack();
    frame.setVisible(true);
  }


  private static List<? extends TableColumnProvider> getTableColumnProviders() {
    // Two columns, for the Person properties name (String) and number (Integer).
    return Arrays.asList(
        new PropertyPathTableColumnProvider("Name", "Ime", String.class, "name"),
        new PropertyPathTableColumnProvider("Number", "Število", Integer.class, "number")
    );
  }

  private static class Person {
    private String name;
    private int number;

    /**
     * number stays 0, which toString treats as no number.
     */
    public Person(String name) {
      this.name = name;
    }

    public Person(String name, int number) {
      this.name = name;
      this.number = number;
    }

    @Override
    public String toString() {
      // A number of 0 or less is omitted: Person("Tina Berk", 1) shows "Tina Berk 1", while
      // Person("Tomo Berk") shows "Tomo Berk".
      return name + (number > 0 ? " " + number: "");
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public int getNumber() {
      return number;
    }

    public void setNumber(int number) {
      this.number = number;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Comparing classes rather than using instanceof means an instance of a subclass is never
      // equal to a Person.
      if (o == null || getClass() != o.getClass()) return false;

      Person person = (Person) o;

      if (number != person.number) return false;
      // The name comparison is null-safe: two null names are equal, and a null name never equals a
      // non-null one.
      if (name != null ? !name.equals(person.name) : person.name != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = name != null ? name.hashCode() : 0;
      // The hash combines the same two fields that equals compares, so equal persons always get
      // equal hashes.
      result = 31 * result + number;
      return result;
    }
  }
}
