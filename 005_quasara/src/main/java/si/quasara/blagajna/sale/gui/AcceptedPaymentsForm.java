/*
 * Thin subclass of JTableAndEditForm that passes the data class, the edit class and the short-hand
 * table columns straight to its parent.
 */
package si.quasara.blagajna.sale.gui;

import java.util.List;

import si.quasara.blagajna.common.gui.JTableAndEditForm;

@SuppressWarnings("serial")
public class AcceptedPaymentsForm extends JTableAndEditForm {

    public AcceptedPaymentsForm(Class dataClass, Class editClass, 
            List shortHandTableColumns) {
        super(dataClass, editClass, shortHandTableColumns);
    }
        
    
}
