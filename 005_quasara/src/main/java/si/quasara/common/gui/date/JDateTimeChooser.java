/*
 * Subclass of JDateField that only fixes the constructor flags to true and false.
 */
package si.quasara.common.gui.date;

public class JDateTimeChooser extends JDateField {

    public JDateTimeChooser() {
        super(true, false);
    }
}
