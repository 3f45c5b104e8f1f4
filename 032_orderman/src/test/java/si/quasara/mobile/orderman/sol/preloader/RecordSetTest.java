/*
 * Checks that RecordSet.hasSameContentsAs compares records by both content and position, using
 * String records built by a shared helper.
 */
package si.quasara.mobile.orderman.sol.preloader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import si.quasara.mobile.orderman.sol.table.DefaultRenderer;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;

public class RecordSetTest {

    @Test
    public void onlyChangedRecordsMakeARecordSetDifferFromTheLoadedOne() {
        RecordSet<String> loaded = comments("Well done", "No ice");

        assertTrue(loaded.hasSameContentsAs(comments("Well done", "No ice")));
        assertFalse(loaded.hasSameContentsAs(comments("Well done", "With ice")));
        // The same records in another order still count as different.
        assertFalse(loaded.hasSameContentsAs(comments("No ice", "Well done")));
    }

    private static RecordSet<String> comments(String... texts) {
        // Each call builds a new set, so a match can only come from the contents.
        return new RecordSet<String>("Comments", Arrays.asList(texts), new DefaultRenderer<String>(), RecordDefinition.CATALOG_ENTRY);
    }
}
