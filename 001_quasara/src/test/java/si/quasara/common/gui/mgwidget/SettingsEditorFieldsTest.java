package si.quasara.common.gui.mgwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.IButtonReaderType;
import si.quasara.common.gui.renderer.StringListCellRenderer;

/**
 * Fields of the Tools > Settings pages, as the pages fill them from the stored settings.
 */
public class SettingsEditorFieldsTest {

	@Test
	public void connectedDevicePageListsReaderTypesThatAreNotLocalized() {
		StringListCellRenderer renderer = (StringListCellRenderer) new MgEnumComboBox<IButtonReaderType>().getRenderer();
		assertEquals("COLUMBUS", renderer.getDisplayedText(IButtonReaderType.COLUMBUS, 0));
	}

	@Test
	public void anUnsetCertificatePathLeavesTheApplicationPageUnmodified() {
		// A certificate that was never set has the path "".
		MgFileBrowseField certificateFile = new MgFileBrowseField();
		certificateFile.setData("");
		assertFalse(certificateFile.isEntered());
	}
}
