/*
 * Builds the settings page for workstation printers and cash drawers, fills it from the shared
 * settings data and writes changes back. updateForm creates every widget and reads the current
 * values into them, but adds only the widgets that the organization unit type and the enabled
 * modules call for. updateData and isModified then read those same widgets, so updateForm must run
 * first. Order printers are edited per workstation and per order preparation point.
 * allOrderPreparationPoints gives each point one global position, createProviders makes one
 * DataProvider per position, and OrderPrintersEditor maps each position to its own row, so all
 * three must keep the same order.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.settingseditors.EntityAwareGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JPartialGuiFieldsPanel;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiFieldHelper;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.common.workstation.gui.settingseditors.WorkstationA4AndPOSPrinterEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.WorkstationCashdrawerEditor;
import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.data.OrderPreparationPrinter;
import si.quasara.common.data.DataProvider;
import si.quasara.common.data.Entity;
import si.quasara.common.draftprint.DraftPrinterModel;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class PrintersSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(PrintersSettingsForm.class);

    private MgCheckBox printBarcodeLabelsCheckBox;
    private MgCheckBox printA4LabelsCheckBox;
    private MgCheckBox isTogglingOrderPrintersInPosCheckBox;

    private SettingsItemComponent labelPrinterField;
    private SettingsItemComponent ticketPrinterField;

    private SettingsItemComponent printerSettingsInOrgUnitField;

    private SettingsItemComponent workstationA4AndPOSPrinter;
    private SettingsItemComponent workstationCashdrawerEditor;

    /**
     * Every order preparation point, in the order findAll returns them, refilled on each
     * updateForm call. A point's index in this list is its position in the provider array and in
     * OrderPrintersEditor data.
     */
    private List<OrderPreparationPoint> allOrderPreparationPoints;

    public PrintersSettingsForm() {
        super(I18n.i18n("PrintersSettingsForm.Title", "Printers and Cash drawers"));
    }

    @Override
    protected void updateForm() {
        // Each SettingsItemComponent builds a GuiField per entity through createGuiField and binds
        // it to the named Workstation properties. The same property names must be passed again to
        // updateData and isModified.
        workstationA4AndPOSPrinter = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new WorkstationA4AndPOSPrinterEditor();
            }
        };
        workstationA4AndPOSPrinter.setData(data.getWorkstations(), "a4Printer", "posPrinter");
        add(I18n.widgetI18n("PrintersSettingsForm.WorkstationA4AndPOSPrinter", "A4 and POS printing: "),
                workstationA4AndPOSPrinter, false);

        workstationCashdrawerEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new WorkstationCashdrawerEditor();
            }
        };
        workstationCashdrawerEditor.setData(data.getWorkstations(), "cashDrawerConnection", "autoOpenCashDrawer", "cashDrawerPrinter");
        add(I18n.widgetI18n("PrintersSettingsForm.WorkstationCashdrawerEditor", "Cash drawer: "),
                workstationCashdrawerEditor, false);

        // The checkboxes are created and loaded even when they are not added to the page, so
        // updateData and isModified can read them without checks. A hidden checkbox keeps its
        // loaded value and writes it back unchanged.
        printBarcodeLabelsCheckBox = new MgCheckBox(
                I18n.widgetI18n("PrintersSettingsForm.PrintBarcodeLabelsLong", "Printing labels with bar codes should be enabled"));
        printBarcodeLabelsCheckBox.setData(data.getGlobalSettings().isPrintBarcodeLabels());

        if (OrganizationUnitSettings.getInstance().isStore()) {
            add(I18n.widgetI18n("PrintersSettingsForm.PrintBarcodeLabels", "Printing labels with bar codes: "), printBarcodeLabelsCheckBox, true);
        }

        printA4LabelsCheckBox = new MgCheckBox(I18n.widgetI18n("PrintersSettingsForm.PrintA4LabelsLong", "Labels should be printed on A4"));
        printA4LabelsCheckBox.setData(data.getGlobalSettings().isPrintA4Labels());

        if (OrganizationUnitSettings.getInstance().isStore()) {
            add(I18n.widgetI18n("PrintersSettingsForm.PrintA4Labels", "Printing labels on A4: "), printA4LabelsCheckBox, true);
        }

        isTogglingOrderPrintersInPosCheckBox = new MgCheckBox(
                I18n.widgetI18n("PrintersSettingsForm.TogglingOrderPrintersInPosCheckBox", "Toggling order printers in POS"));
        isTogglingOrderPrintersInPosCheckBox.setData(data.getGlobalSettings().isTogglingOrderPrintersInPos());
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
            add(I18n.widgetI18n("PrintersSettingsForm.TogglingOrderPrintersInPos", "Toggling order printers:"), isTogglingOrderPrintersInPosCheckBox, true);
        }

        // Created even when the order preparation module is off. It only gets data and is only
        // shown when at least one workstation's organization unit has preparation points.
        printerSettingsInOrgUnitField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new OrderPrintersEditor((Workstation) entity);
            }
        };

        allOrderPreparationPoints = new ArrayList<OrderPreparationPoint>();

        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
            List<OrderPreparationPoint> orderPreparationPoints = new ArrayList<OrderPreparationPoint>();
            List<Workstation> workstations = new ArrayList<Workstation>();
            {
                // One session serves every lookup below and is closed in the finally block even if
                // a query throws.
                Session session = HibernateUtils.createSession();
                try {
                    // Points are initialized while the session is still open because they are kept
                    // in allOrderPreparationPoints and used after session.close().
                    for (OrderPreparationPoint orderPreparationPoint : OrderPreparationPointDAO.getInstance(session).findAll()) {
                        // initialize lazy properties
                        Hibernate.initialize(orderPreparationPoint);
                        allOrderPreparationPoints.add(orderPreparationPoint);
                    }
                    // only workstations whose organization unit has preparation points
                    for (Workstation workstation : data.getWorkstations()) {
                        Party orgUnit = workstation.getOrganizationUnit();
                        if (!OrderPreparationPointDAO.getInstance(session).find(orgUnit).isEmpty()) {
                            workstations.add(workstation);
                        }
                    }
                    // Points are collected once per workstation, so a unit shared by several
                    // workstations adds its points more than once. The list only serves the
                    // emptiness check below.
                    for (Workstation workstation : workstations) {
                        Party orgUnit = workstation.getOrganizationUnit();
                        for (OrderPreparationPoint orderPreparationPoint : OrderPreparationPointDAO.getInstance(session).find(orgUnit)) {

                            orderPreparationPoints.add(orderPreparationPoint);
                        }
                    }
                } finally {
                    session.close();
                }
            }

            if (!orderPreparationPoints.isEmpty()) {
                // The providers come from allOrderPreparationPoints, filled just above, so
                // provider i matches point i.
                printerSettingsInOrgUnitField.setData(workstations, createProviders());
                add(I18n.widgetI18n("PrintersSettingsForm.PrinterSettingsInOrgUnitField", "Order printers: "), printerSettingsInOrgUnitField, false);
            }
        }

        // The label and ticket printer editors are bound to all workstations whether or not they
        // are shown, so updateData and isModified can use them unconditionally, as with the
        // checkboxes.
        labelPrinterField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new PrinterEditor();
            }
        };
        labelPrinterField.setData(data.getWorkstations(), "labelPrinter");
        if (OrganizationUnitSettings.getInstance().isStore()) {
            add(I18n.widgetI18n("PrintersSettingsForm.LabelPrinter", "Label printer:"), labelPrinterField, true);
        }

        ticketPrinterField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new PrinterEditor();
            }
        };
        ticketPrinterField.setData(data.getWorkstations(), "ticketPrinter");
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TICKETS)) {
            add(I18n.widgetI18n("PrintersSettingsForm.TicketPrinter", "Ticket printer:"), ticketPrinterField, true);
        }

        // The message's {0} receives the supported models joined by ", ", and {1} and {2} both
        // receive the default model, giving sample device:MODEL strings for each platform.
        JLabel instructionsLabel = new JLabel("<html>"
                + I18n.i18n("PrintersSettingsForm.InstructionsText",
                "Available MODELs: {0} <br />Syntax: LINUX - /dev/usb/lp0:MODEL (Sample: /dev/usb/lp0:{1}), WIN - LPT1:MODEL (Sample: LPT1:{2})",
                new Object[]{StringUtils.build(", ", DraftPrinterModel.SUPPORTED_MODELS), DraftPrinterModel.DEFAULT_MODEL, DraftPrinterModel.DEFAULT_MODEL}) + "</html>");
        add(I18n.widgetI18n("PrintersSettingsForm.Instructions", "Instructions: "), instructionsLabel, false);
    }

    /**
     * Returns a new array on each call, with one provider per point in allOrderPreparationPoints
     * order. It is empty when the module is off or no points exist, because updateForm leaves the
     * list empty then.
     */
    public DataProvider[] createProviders() {
        List<DataProvider> list = new ArrayList<DataProvider>();
        for (OrderPreparationPoint orderPreparationPoint : this.allOrderPreparationPoints) {
            list.add(new OrderPreparationPointTypeProvider(orderPreparationPoint));
        }
        return list.toArray(new DataProvider[0]);
    }

    /**
     * Reads and writes one preparation point's entry in a Workstation's collection from points to
     * OrderPreparationPrinter values. The object passed in must be a Workstation.
     */
    private static class OrderPreparationPointTypeProvider implements DataProvider {
        private OrderPreparationPoint orderPreparationPoint;

        public OrderPreparationPointTypeProvider(OrderPreparationPoint orderPreparationPoint) {
            this.orderPreparationPoint = orderPreparationPoint;
        }

        @Override
        public Object getData(Object object) {
            Workstation workstation = (Workstation) object;
            return workstation.getOrderPreparationPoints().get(orderPreparationPoint);
        }

        @Override
        public void setData(Object object, Object data) {
            Workstation workstation = (Workstation) object;
            // data is cast to OrderPreparationPrinter, so it must be that type or null.
            // OrderPrintersEditor.getPartialData yields null for a blank printer name, and that
            // null is passed to put as is.
            workstation.getOrderPreparationPoints().put(orderPreparationPoint, (OrderPreparationPrinter) data);
        }
    }

    @Override
    protected void updateData() {
        // Copies each widget's value back into the settings, then marks both global settings and
        // workstations as modified on every call, whether or not anything changed.
        GlobalSettings globalSettings = data.getGlobalSettings();
        globalSettings.setPrintBarcodeLabels(printBarcodeLabelsCheckBox.isSelected());
        globalSettings.setPrintA4Labels(printA4LabelsCheckBox.isSelected());
        globalSettings.setTogglingOrderPrintersInPos(isTogglingOrderPrintersInPosCheckBox.isSelected());
        // createProviders rebuilds the providers from the list fixed by the last updateForm, so
        // their positions match the ones the OrderPrintersEditor rows were built with.
        printerSettingsInOrgUnitField.updateData(data.getWorkstations(), createProviders());

        workstationA4AndPOSPrinter.updateData(data.getWorkstations(), "a4Printer", "posPrinter");
        workstationCashdrawerEditor.updateData(data.getWorkstations(), "cashDrawerConnection", "autoOpenCashDrawer", "cashDrawerPrinter");

        labelPrinterField.updateData(data.getWorkstations(), "labelPrinter");
        ticketPrinterField.updateData(data.getWorkstations(), "ticketPrinter");

        data.setGlobalSettingsModified(true);
        data.setWorkstationsModified(true);
    }

    @Override
    public boolean isModified() {
        // The OR short-circuits at the first component that reports a change. The order-printer
        // field is checked first.
        return printerSettingsInOrgUnitField.isModified(data.getWorkstations(), createProviders()) ||
                ObjectUtils.isDifferent(printBarcodeLabelsCheckBox.isSelected(), data.getGlobalSettings().isPrintBarcodeLabels()) ||
                ObjectUtils.isDifferent(printA4LabelsCheckBox.isSelected(), data.getGlobalSettings().isPrintA4Labels()) ||
                ObjectUtils.isDifferent(isTogglingOrderPrintersInPosCheckBox.isSelected(), data.getGlobalSettings().isTogglingOrderPrintersInPos()) ||
                workstationA4AndPOSPrinter.isModified(data.getWorkstations(), "a4Printer", "posPrinter") ||
                workstationCashdrawerEditor.isModified(data.getWorkstations(), "cashDrawerConnection", "autoOpenCashDrawer", "cashDrawerPrinter") ||
                labelPrinterField.isModified(data.getWorkstations(), "labelPrinter") ||
                ticketPrinterField.isModified(data.getWorkstations(), "ticketPrinter");
    }

    /**
     * Single-combo editor for one printer-name property of a workstation. It gets its Workstation
     * through setEntity and exposes its value through the partial-data methods, with the combo as
     * partial index 0.
     */
    private static class PrinterEditor extends JPartialGuiFieldsPanel implements PartialGuiField, EntityAwareGuiField {

        private MgComboBox printerComboBox;

        private List<? extends GuiField> components;

        public PrinterEditor() {
            super();

            setLayout(new FlowLayout(FlowLayout.LEFT));

            printerComboBox = new MgComboBox();
            add(printerComboBox);

            // Holds the partial fields in index order. Its size, one, is what the helper calls
            // receive.
            components = Arrays.asList(printerComboBox);
        }

        @Override
        public void setEntity(Entity entity) {
            Workstation workstation = (Workstation) entity;
            // With no entity the combo keeps its previous items and editability.
            if (workstation == null) {
                return;
            }
            printerComboBox.removeAllItems();
            // local printers can only be listed on the current workstation
            if (workstation.equals(Workstation.currentWorkstation())) {
                // The leading null item lets the user pick no printer. The rest are the names the
                // local print system reports, and editing is off so only listed names can be
                // chosen.
                printerComboBox.addItem(null);
                for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
                    printerComboBox.addItem(printService.getName());
                }
                printerComboBox.setEditable(false);

            } else {
                // Another machine's printers can't be listed here, so the name is typed by hand.
                printerComboBox.setEditable(true);
            }
            // The initial selection is taken from the workstation's label printer value.
            printerComboBox.setSelectedItem(workstation.getLabelPrinter());
        }

        @Override
        public void setData(Object data) {
            // Splitting the value across the partial fields is left to PartialGuiFieldHelper,
            // given the field count.
            PartialGuiFieldHelper.setData(this, data, components.size());
        }

        @Override
        public void setPartialData(Object data, int i) {
            components.get(i).setData(data);
        }

        @Override
        public Object getPartialData(int i) {
            return components.get(i).getData();
        }

        @Override
        public Object getData() {
            return PartialGuiFieldHelper.getData(this, components.size());
        }
    }

    /**
     * Per-workstation table of order printers: one row per preparation point of the workstation's
     * organization unit, holding a label, a printer-name field and a buzzer checkbox. It is an
     * inner class because positions come from the enclosing form's allOrderPreparationPoints.
     * Example: if allOrderPreparationPoints is [Kitchen, Bar, Grill] and the unit has [Bar,
     * Grill], globalToLocalPositionMap maps 1 to 0 and 2 to 1, and getData returns [null, Bar's
     * printer, Grill's printer].
     */
    private class OrderPrintersEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

        /**
         * Row k has its name field at index k here and its buzzer checkbox at index k in
         * buzzerCheckBoxes.
         */
        private List<JComponent> printerNameComponents = new ArrayList<JComponent>();
        private List<MgCheckBox> buzzerCheckBoxes = new ArrayList<MgCheckBox>();

        // index in allOrderPreparationPoints -> index in printerNameComponents
        private Map<Integer, Integer> globalToLocalPositionMap = new HashMap<Integer, Integer>();

        public OrderPrintersEditor(Workstation workstation) {
            // Zero rows and three columns, so the grid adds one row for each label, name field and
            // checkbox triple.
            setLayout(new GridLayout(0, 3, 5, 5));

            // Without a workstation no rows are built and the map stays empty. setPartialData then
            // ignores every position, and getData returns an all-null array of the global size.
            if (workstation == null) {
                add(new MgLabel(
                        I18n.widgetI18n("PrinterSettingsForm.OrderPrintersEditor.CommonEditorLabel", "(Order printers must be set individually for each workstation.)")));

            } else {
                Session session = HibernateUtils.createSession();
                try {
                    // The points are loaded again in this editor's own session.
                    // globalToLocalPositionMap depends on indexOf finding them in
                    // allOrderPreparationPoints through equals. A point not found there gets the
                    // key -1, which no non-negative position reaches.
                    List<OrderPreparationPoint> preparationPoints = OrderPreparationPointDAO.getInstance(session)
                            .find(workstation.getOrganizationUnit());
                    for (OrderPreparationPoint orderPreparationPoint : preparationPoints) {
                        add(new MgLabel(orderPreparationPoint.getName() + ":"));
                        // Only the current workstation can list its local print services. Other
                        // workstations get a plain text field.
                        if (Workstation.currentWorkstation().equals(workstation)) {
                            MgComboBox comboBox = new MgComboBox();
                            // The prototype value sets the combo's width from sixteen wide
                            // characters rather than from its longest printer name.
                            comboBox.setPrototypeDisplayValue("MMMMMMMMMMMMMMMM");
                            comboBox.putClientProperty(OrderPreparationPoint.class, orderPreparationPoint);
                            comboBox.setEditable(true);
                            // The position is the point's index in allOrderPreparationPoints, as in
                            // globalToLocalPositionMap.
                            comboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, allOrderPreparationPoints.indexOf(orderPreparationPoint)));

                            // The null first item lets the printer be cleared. The combo stays
                            // editable, so a name the print system doesn't report can still be
                            // typed.
                            comboBox.addItem(null);
                            for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
                                comboBox.addItem(printService.getName());
                            }

                            printerNameComponents.add(comboBox);
                            add(comboBox);
                        } else {
                            // Sized to seventeen columns, about the width of the combo's
                            // prototype.
                            MgTextField textField = new MgTextField(null, "MMMMMMMMMMMMMMMMM".length());
                            textField.putClientProperty(OrderPreparationPoint.class, orderPreparationPoint);
                            printerNameComponents.add(textField);
                            add(textField);
                        }
                        MgCheckBox checkBox = new MgCheckBox(I18n.widgetI18n("OrderPrinter.Buzzer", "Buzzer attached"));
                        buzzerCheckBoxes.add(checkBox);
                        add(checkBox);

                        // Recorded after the name field is added, so size() - 1 is this row's
                        // local index.
                        globalToLocalPositionMap.put(allOrderPreparationPoints.indexOf(orderPreparationPoint), printerNameComponents.size() - 1);
                    }
                } finally {
                    session.close();
                }
            }
        }

        @Override
        public void setData(Object data) {
            // data must be an Object[] whose index i is global position i, as getData produces.
            // setPartialData skips positions that have no local row.
            Object[] objects = (Object[]) data;
            for (int i = 0; i < objects.length; i++) {
                setPartialData(objects[i], i);
            }
        }

        @Override
        public void setPartialData(Object data, int i) {
            final Integer j = globalToLocalPositionMap.get(i);
            if (j != null) {
                final MgCheckBox checkBox = buzzerCheckBoxes.get(j);
                // null means no printer: an empty name and an unticked buzzer. GuiField.UNDEFINED
                // also empties the name but is handed to the checkbox's own setData, which decides
                // how to show it.
                if (data == null) {
                    setComponentValue(j, null);
                    checkBox.setSelected(false);
                } else if (data == GuiField.UNDEFINED) {
                    setComponentValue(j, null);
                    checkBox.setData(data);
                } else {
                    OrderPreparationPrinter printer = (OrderPreparationPrinter) data;
                    setComponentValue(j, printer.getSystemPrinter());
                    checkBox.setSelected(printer.isBuzzerAttached());
                }
            }
        }

        /**
         * Any component that is not an MgTextField is taken to be the MgComboBox built for the
         * current workstation.
         */
        private void setComponentValue(int index, String value) {
            JComponent component = printerNameComponents.get(index);
            if (component instanceof MgTextField) {
                MgTextField textField = (MgTextField) component;
                textField.setText(value);
            } else {
                MgComboBox comboBox = (MgComboBox) component;
                comboBox.setData(value);
            }
        }

        @Override
        public Object getPartialData(int i) {
            final Integer j = globalToLocalPositionMap.get(i);
            if (j == null) {
                return null;
            }

            final JComponent component = printerNameComponents.get(j);
            String printerName;
            if (component instanceof MgTextField) {
                MgTextField textField = (MgTextField) component;
                printerName = textField.getText();
            } else {
                MgComboBox comboBox = (MgComboBox) component;
                printerName = (String) comboBox.getData();
            }
            // A blank or whitespace-only name yields null and drops the buzzer flag. Otherwise the
            // name is kept untrimmed, so " P1 " stays " P1 ".
            if (printerName == null || printerName.trim().length() == 0) {
                return null;
            } else {
                return new OrderPreparationPrinter(printerName, buzzerCheckBoxes.get(j).isSelected());
            }
        }

        @Override
        public Object getData() {
            // The array length equals allOrderPreparationPoints.size(), as in createProviders, so
            // element i pairs with provider i.
            OrderPreparationPrinter[] printers = new OrderPreparationPrinter[allOrderPreparationPoints.size()];
            for (int i = 0; i < allOrderPreparationPoints.size(); i++) {
                printers[i] = (OrderPreparationPrinter) getPartialData(i);
            }
            return printers;
        }
    }
}
