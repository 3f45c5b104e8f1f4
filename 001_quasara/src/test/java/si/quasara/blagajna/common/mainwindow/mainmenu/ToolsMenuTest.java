/*
 * Drives several administrator forms without going through the menu. Most tests build a form on
 * the event thread and fill its widgets, found by type or label. They then read back the entity
 * the form produces or the events it fires. The database and login are set up once for the class
 * and dropped after it, so the tests share state, such as the module list one test adds to. The
 * last test shows a form in a frame, lets it lay out, then presses a button and checks the new
 * field's size.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.CustomPropertyTypeType;
import si.quasara.blagajna.common.data.LabelSheetFormat;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.data.LabelTemplateType;
import si.quasara.blagajna.common.gui.CustomPropertiesForm;
import si.quasara.blagajna.common.gui.CustomPropertyTypeForm;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.util.SetInvoicesNonFiscalized;
import si.quasara.blagajna.common.util.labels.gui.LabelTemplateForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.common.workstation.gui.WorkstationServiceForm;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JImageField;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.JClose;

/**
 * The Tools menu of the manager menu, as the administrator sees it. Its items need a display (as
 * under Xvfb); where there is none, the tests do not run.
 */
public class ToolsMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // The name takes the current time in milliseconds, so each run gets a database name of its
        // own.
        ProgramDatabase.startWithDisplay("t_toolsmenu_" + System.currentTimeMillis());
        // The administrator is logged in once; every test below runs under that login.
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void customPropertyTypesOpenFromToolsWithTheirModule() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // The module is added to the shared global settings and never removed, so later tests
            // in this class run with it too.
            GlobalSettings.getInstance().getAdvantikModules().add(AdvantikModule.CUSTOM_PROPERTIES);
            ToolsMenu menu = new ToolsMenu();
            assertNotNull(ProgramDatabase.find(menu.getPopupMenu(),
                    c -> c instanceof JMenuItem && "Custom properties".equals(((JMenuItem) c).getText())));
        });
    }

    @Test
    public void aWorkstationAddedWithTheDefaultButtonRemovalIsSaved() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // Tools > Workstation > Add: type, name, code and number prefix typed, the rest as the form shows it.
            WorkstationServiceForm form = new WorkstationServiceForm();
            form.setDataAndUpdateForm(null, false);
            ((MgEnumComboBox<?>) find(form, c -> c instanceof MgEnumComboBox
                    && ((MgEnumComboBox<?>) c).getItemAt(0) instanceof WorkstationType)).setSelectedItem(WorkstationType.PC);
            List<MgTextField> fields = new ArrayList<>();
            // find serves as a walker here. The predicate adds each text field that is not an
            // integer field and returns false, since add returns true. The search therefore visits
            // every component and collects them in tree order. Index 0 is the name field and index
            // 1 the code field, as the getCode assertion below shows.
            find(form, c -> c instanceof MgTextField && !(c instanceof MgIntegerField) && !fields.add((MgTextField) c));
            fields.get(0).setText("Blagajna 2");
            fields.get(1).setText("second");
            ((MgIntegerField) find(form, MgIntegerField.class::isInstance)).setValue(2);
            Workstation workstation = form.getUpdatedData();
            // The button removal action is never touched on the form, so its default must reach
            // the workstation as NOTHING.
            assertEquals(IButtonRemovalAction.NOTHING, workstation.getIButtonRemovalAction());
            assertEquals("second", workstation.getCode());
        });
    }

    @Test
    public void aLabelTemplateTakesTheMeasuresOfItsSheet() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // Tools > Label templates > Add: name, type and a preset sheet chosen, its measures not typed.
            LabelTemplateForm form = new LabelTemplateForm();
            form.setDataAndUpdateForm(null, false);
            ((MgTextField) find(form, MgTextField.class::isInstance)).setText("Cenovka");
            ((MgEnumComboBox<?>) find(form, c -> c instanceof MgEnumComboBox
                    && ((MgEnumComboBox<?>) c).getItemAt(0) instanceof LabelTemplateType)).setSelectedItem(LabelTemplateType.PRODUCT);
            ((MgEnumComboBox<?>) find(form, c -> c instanceof MgEnumComboBox
                    && ((MgEnumComboBox<?>) c).getItemAt(0) instanceof LabelSheetFormat)).setSelectedItem(LabelSheetFormat.ZWECK_3x4);
            // Only the preset sheet was chosen, yet it must supply a paper width of 210 and a grid
            // of 3 labels per row by 4 rows.
            LabelTemplate template = form.getUpdatedData();
            assertEquals(210, template.getPaperWidth());
            assertEquals(3, template.getLabelsPerRow());
            assertEquals(4, template.getRowsPerPage());
        });
    }

    @Test
    public void aBatchOrderUpdateClosesOnClose() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // The main window closes a tool's frame on the 'Close' its form fires to its listeners.
            SetInvoicesNonFiscalized form = new SetInvoicesNonFiscalized();
            List<String> commands = new ArrayList<>();
            // Each event the form fires is recorded by its action command; one click on Close must
            // give exactly one "Close".
            form.addActionListener(e -> commands.add(e.getActionCommand()));
            ((JClose) find(form, JClose.class::isInstance)).doClick();
            assertEquals(Arrays.asList("Close"), commands);
        });
    }

    @Test
    public void aRoleShowsACustomPropertyTypeMadeForRoles() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // Tools > Custom properties > Add: 'Oddelek' for roles; the role form then asks its custom properties form whether to show it.
            CustomPropertyTypeForm typeForm = new CustomPropertyTypeForm();
            typeForm.setDataAndUpdateForm(null, false);
            List<MgTextField> fields = new ArrayList<>();
            // This is the same collecting walk, but every text field counts: index 0 is the name
            // and index 1 the code.
            find(typeForm, c -> c instanceof MgTextField && !fields.add((MgTextField) c));
            fields.get(0).setText("Oddelek");
            fields.get(1).setText("ODD");
            ((JSelectField) find(typeForm, JSelectField.class::isInstance)).setSelectedOptions(Collections.singleton(CustomPropertyTargetType.ROLE));
            // No type was chosen, so the data taken from the form must say STRING.
            assertEquals(CustomPropertyTypeType.STRING, typeForm.getUpdatedData().getType());
            // A new custom properties form for roles must then report that it has properties to
            // show.
            assertTrue(new CustomPropertiesForm(CustomPropertyTargetType.ROLE).containsProperties());
        });
    }

    @Test
    public void anImageOptionAddedToAShownTypeIsLaidOut() throws Exception {
        // Tools > Custom properties > Add, type Image, then 'Add option' pressed on the open form.
        JFrame frame = new JFrame();
        try {
            ProgramDatabase.onEventThread(() -> {
                CustomPropertyTypeForm typeForm = new CustomPropertyTypeForm();
                typeForm.setDataAndUpdateForm(null, false);
                ((JComboBox<?>) find(typeForm, JComboBox.class::isInstance)).setSelectedItem(CustomPropertyTypeType.IMAGE);
                frame.add(typeForm);
                frame.setSize(800, 600);
                frame.setVisible(true);
            });
            // The pause lets the frame, once shown, finish its own first layout before the button
            // is pressed.
            Thread.sleep(1000);
            // The click and the reading are separate calls, so the events the click posts can run
            // before the sizes are read.
            ProgramDatabase.onEventThread(() -> ((JButton) find(frame.getContentPane(),
                    c -> c instanceof JButton && "Add option".equals(((JButton) c).getText()))).doClick());
            ProgramDatabase.onEventThread(() -> {
                List<JImageField> fields = new ArrayList<>();
                find(frame.getContentPane(), c -> c instanceof JImageField && !fields.add((JImageField) c));
                // Two image fields are expected after one press. The second must have a height
                // above zero, which means it was laid out and not left at size zero.
                assertEquals(2, fields.size());
                assertTrue(fields.get(1).getHeight() > 0);
            });
        } finally {
            // The frame is disposed in finally, so a failing step leaves no window behind.
            frame.dispose();
        }
    }
}
