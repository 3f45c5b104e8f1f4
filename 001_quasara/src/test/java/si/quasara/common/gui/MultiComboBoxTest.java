package si.quasara.common.gui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;

import org.junit.Test;

/**
 * A box that is set to give every item when all are chosen, as the reservation form's service points are.
 */
public class MultiComboBoxTest {

	@Test
	public void allItemsChosenGiveEveryItem() {
		MultiComboBox box = new MultiComboBox();
		box.setModel(new DefaultComboBoxModel(new Object[] {"Table 1", "Table 2"}));
		box.setReturnEmptyCollectionWhenAllItemsSelected(false);

		box.setSelectedObjects(null);

		assertEquals(Arrays.asList("Table 1", "Table 2"), box.getSelectedObjectsAsList());
	}
}
