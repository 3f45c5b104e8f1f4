package si.quasara.blagajna.inventory.data;

import java.util.List;

/**
 * Puts the entries of a new inventory revision in the order they are counted in.
 */
public interface InventoryRevisionEntrySorter {

	void sort(List<InventoryRevisionEntry> entries);
}
