package si.quasara.common.gui.mgwidget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.PosDisplayType;
import si.quasara.common.gui.renderer.StringListCellRenderer;

/**
 * The enum lists of the settings, such as Tools > Settings > Connected devices, whose device
 * types are plain enum constants.
 */
public class MgEnumComboBoxTest {

	@Test
	@SuppressWarnings("unchecked")
	public void aConstantThatIsNotLocalizedShowsByItsName() {
		System.setProperty("java.awt.headless", "true");
		StringListCellRenderer<Object> renderer = (StringListCellRenderer<Object>) new MgEnumComboBox<PosDisplayType>().getRenderer();
		assertEquals("CD5220", renderer.getDisplayedText(PosDisplayType.CD5220, 1));
	}
}
