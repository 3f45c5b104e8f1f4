/*
 * A JDateField built with both constructor flags false and then given an optional starting date.
 */
package si.quasara.common.gui.date;

import java.util.Date;

public class JDateChooser extends JDateField {

	public JDateChooser() {
		this(null);
	}

	public JDateChooser(Date date) {
		super(false, false);
		setDate(date);
	}

}
