package si.quasara.blagajna.common.gui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * The check box and radio button lists of the settings and filter forms.
 */
public class JSelectFieldTest {

	@Test
	public void newOptionsDropTheSelectionOfOptionsNoLongerShown() {
		JSelectField field = new JSelectField();
		field.setMultipleSelection(true);
		field.setOptions(Arrays.asList("Bar", "Terrace"));
		field.setSelectedOptions(new HashSet<Object>(Arrays.asList("Bar")));

		field.setOptions(Arrays.asList("Terrace", "Kitchen"));

		assertEquals(Collections.emptySet(), field.getSelectedOptions());
	}
}
