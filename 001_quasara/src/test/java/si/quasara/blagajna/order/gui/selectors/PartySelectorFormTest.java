package si.quasara.blagajna.order.gui.selectors;

import static org.junit.Assert.assertEquals;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import javax.swing.JTabbedPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The selector that a party field opens holds only the tabs that the field's filter allows. The
 * selector needs a display (as under Xvfb); where there is none, the test does not run.
 */
public class PartySelectorFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_partyselector_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void aSelectorForOneKindOfPartyShowsOnlyItsTab() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            PartySelectorForm persons = new PartySelectorForm(true, false, PartyFilter.PERSONS_ONLY);
            assertEquals(1, ((JTabbedPane) find(persons, c -> c instanceof JTabbedPane)).getTabCount());
            PartySelectorForm organizations = new PartySelectorForm(false, true, PartyFilter.ORGANIZATIONS_ONLY);
            assertEquals(1, ((JTabbedPane) find(organizations, c -> c instanceof JTabbedPane)).getTabCount());
        });
    }
}
