/*
 * Builds the "Printers" settings panel: three global checkboxes plus per-workstation editors for
 * order preparation printers, A4/POS printers, the cash drawer, and label and ticket printers.
 * updateForm copies values from the shared data bundle into new widgets. updateData writes them
 * back, and isModified compares the widgets with the bundle, each passing the same property names
 * or providers. allOrderPreparationPoints is filled in updateForm, and its order fixes the
 * position numbers shared by createProviders and OrderPrintersEditor. updateForm must therefore
 * run before the other two methods. Each SettingsItemComponent builds its per-entity editor
 * through the createGuiField override.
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
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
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
	 * Every order preparation point read from the database. An element's index is its position in
	 * the arrays exchanged with OrderPrintersEditor and in the provider array. It stays empty when
	 * the order preparation module is off.
	 */
	private List<OrderPreparationPoint> allOrderPreparationPoints;

	public PrintersSettingsForm() {
		super(I18n.i18n("PrintersSettingsForm.Title", "Printers"));
	}

	/**
	 * Recreates every widget and the list of preparation points on each call. Rows are added in
	 * the order of the add calls, so reordering these blocks reorders the panel.
	 */
	@Override
	protected void updateForm() {
		printBarcodeLabelsCheckBox = new MgCheckBox(I18n.widgetI18n("PrintersSettingsForm.PrintBarcodeLabelsLong",
				"Printing labels with bar codes should be enabled"));
		printBarcodeLabelsCheckBox.setData(data.getGlobalSettings().isPrintBarcodeLabels());
		add(I18n.widgetI18n("PrintersSettingsForm.PrintBarcodeLabels", "Printing labels with bar codes: "),
				printBarcodeLabelsCheckBox, true);

		printA4LabelsCheckBox = new MgCheckBox(I18n.widgetI18n("PrintersSettingsForm.PrintA4LabelsLong",
				"Labels should be printed on A4"));
		printA4LabelsCheckBox.setData(data.getGlobalSettings().isPrintA4Labels());
		add(I18n.widgetI18n("PrintersSettingsForm.PrintA4Labels", "Printing labels on A4: "), printA4LabelsCheckBox,
				true);

		isTogglingOrderPrintersInPosCheckBox = new MgCheckBox(I18n.widgetI18n(
				"PrintersSettingsForm.TogglingOrderPrintersInPosCheckBox", "Toggling order printers in POS"));
		isTogglingOrderPrintersInPosCheckBox.setData(data.getGlobalSettings().isTogglingOrderPrintersInPos());
		add(I18n.widgetI18n("PrintersSettingsForm.TogglingOrderPrintersInPos", "Toggling order printers:"),
				isTogglingOrderPrintersInPosCheckBox, true);

		// The editor is built per entity. OrderPrintersEditor accepts a null workstation and then
		// shows only a note that order printers are set per workstation.
		printerSettingsInOrgUnitField = new SettingsItemComponent() {

			@Override
			protected GuiField createGuiField(Entity entity) {
				return new OrderPrintersEditor((Workstation) entity);
			}
		};

		// Assigning a new list before filling it means a repeated updateForm does not add
		// duplicate points.
		allOrderPreparationPoints = new ArrayList<OrderPreparationPoint>();
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
			List<OrderPreparationPoint> orderPreparationPoints = new ArrayList<OrderPreparationPoint>();
			List<Workstation> workstations = new ArrayList<Workstation>();
			// One session serves all lookups below and is closed in the finally block, even if a
			// DAO call throws.
			Session session = HibernateUtils.createSession();
            try {
                // Hibernate Load Many - Force load from database
                for (OrderPreparationPoint orderPreparationPoint: OrderPreparationPointDAO.getInstance(session)
                        .findAll()) {
                    // The points stay in use after the session closes at the finally block.
                    // createProviders reads them, and OrderPrintersEditor compares them with
                    // indexOf.
                    Hibernate.initialize(orderPreparationPoint);
                    allOrderPreparationPoints.add(orderPreparationPoint);
                }
                // Keeps only workstations whose organization unit has at least one preparation
                // point.
                for (Workstation workstation: ((SettingsBundle) data).getWorkstations()) {
                        Party orgUnit = workstation.getOrganizationUnit();
                        if (!(OrderPreparationPointDAO.getInstance(session)
                                .find(orgUnit).isEmpty())) {
                        workstations.add(workstation);
                    }
                }

                // This list exists only for the emptiness test below, so duplicates do not matter.
                // For example, two kept workstations in one organization unit with 3 points give 6
                // entries.
                for (Workstation workstation : workstations) {
                    Party orgUnit = workstation.getOrganizationUnit();
                    for (OrderPreparationPoint orderPreparationPoint : OrderPreparationPointDAO.getInstance(session)
                            .find(orgUnit)) {
                        orderPreparationPoints.add(orderPreparationPoint);
                    }
                }
            } finally {
                session.close();
            }

            // The order printers row is set up and shown only if some kept workstation's
            // organization unit has a preparation point.
            if (!orderPreparationPoints.isEmpty()) {
                printerSettingsInOrgUnitField.setData(workstations, createProviders());
                add(I18n.widgetI18n("PrintersSettingsForm.PrinterSettingsInOrgUnitField", "Order printers: "),
                        printerSettingsInOrgUnitField, false);
			}
		}

		workstationA4AndPOSPrinter = new SettingsItemComponent() {

			@Override
			protected GuiField createGuiField(Entity entity) {
				return new WorkstationA4AndPOSPrinterEditor();
			}
		};
		// The property names passed here must match those in updateData and isModified, or the
		// editor reads one property and writes or compares another.
		workstationA4AndPOSPrinter.setData(((SettingsBundle) data).getWorkstations(), "a4Printer", "posPrinter");
		add(I18n.widgetI18n("PrintersSettingsForm.WorkstationA4AndPOSPrinter", "A4 and POS printing: "),
				workstationA4AndPOSPrinter, false);

		workstationCashdrawerEditor = new SettingsItemComponent() {

			@Override
			protected GuiField createGuiField(Entity entity) {
				return new WorkstationCashdrawerEditor();
			}
		};
		// Three property names are bound to one cash drawer editor. They are repeated in
		// updateData and isModified.
		workstationCashdrawerEditor.setData(((SettingsBundle) data).getWorkstations(), "cashDrawerConnection",
				"autoOpenCashDrawer", "cashDrawerPrinter");
		add(I18n.widgetI18n("PrintersSettingsForm.WorkstationCashdrawerEditor", "Cash drawer: "),
				workstationCashdrawerEditor, false);

		labelPrinterField = new SettingsItemComponent() {

			@Override
			protected GuiField createGuiField(Entity entity) {
				return new PrinterEditor();
			}
		};
		// The label printer and ticket printer rows use the same PrinterEditor type. They differ
		// only in the property name given to setData, updateData and isModified.
		labelPrinterField.setData(((SettingsBundle) data).getWorkstations(), "labelPrinter");
		add(I18n.widgetI18n("PrintersSettingsForm.LabelPrinter", "Label printer:"), labelPrinterField, true);

		ticketPrinterField = new SettingsItemComponent() {

			@Override
			protected GuiField createGuiField(Entity entity) {
				return new PrinterEditor();
			}
		};
		ticketPrinterField.setData(((SettingsBundle) data).getWorkstations(), "ticketPrinter");
		add(I18n.widgetI18n("PrintersSettingsForm.TicketPrinter", "Ticket printer:"), ticketPrinterField, true);

		// The text is wrapped in html so that the <br /> tag breaks the line. Placeholder {0}
		// receives the supported models joined with ", ", and {1} and {2} both receive the default
		// model.
		JLabel instructionsLabel = new JLabel("<html>"
				+ I18n.i18n(
						"PrintersSettingsForm.InstructionsText",
						"Available MODELs: {0} <br />Syntax: LINUX - /dev/usb/lp0:MODEL (Sample: /dev/usb/lp0:{1}), WIN - LPT1:MODEL (Sample: LPT1:{2})",
						StringUtils.build(", ", DraftPrinterModel.SUPPORTED_MODELS), DraftPrinterModel.DEFAULT_MODEL, DraftPrinterModel.DEFAULT_MODEL)
				+ "</html>");
		add(I18n.widgetI18n("PrintersSettingsForm.Instructions", "Instructions: "), instructionsLabel, false);
	}

    /**
     * Builds a new array on each call. Element i handles allOrderPreparationPoints.get(i),
     * matching the positions used by OrderPrintersEditor.getPartialData and setPartialData. With
     * no points loaded, the array is empty.
     */
    public DataProvider[] createProviders() {
        List<DataProvider> list = new ArrayList<>();
        for (OrderPreparationPoint orderPreparationPoint : allOrderPreparationPoints) {
            list.add(new OrderPreparationPointTypeProvider(orderPreparationPoint));
        }
        return list.toArray(new DataProvider[0]);
    }

	/**
	 * Adapts one preparation point to the DataProvider interface. It reads and writes the entry
	 * for that point in a workstation's order preparation collection.
	 */
	private static class OrderPreparationPointTypeProvider implements DataProvider
	{

		private OrderPreparationPoint orderPreparationPoint;

		public OrderPreparationPointTypeProvider(OrderPreparationPoint orderPreparationPoint)
		{
			this.orderPreparationPoint = orderPreparationPoint;
		}

		@Override
		public Object getData(Object object)
		{
			// The object must be a Workstation, otherwise the cast throws ClassCastException.
			Workstation workstation = (Workstation) object;
			return workstation.getOrderPreparationPoints().get(orderPreparationPoint);
		}

		@Override
		public void setData(Object object, Object data)
		{
			Workstation workstation = (Workstation) object;
			// The value must be an OrderPreparationPrinter or null. A null from the editor (blank
			// printer name) is stored as is.
			workstation.getOrderPreparationPoints().put(orderPreparationPoint, (OrderPreparationPrinter)data);
		}

	}

	@Override
	protected void updateData() {
		GlobalSettings globalSettings = data.getGlobalSettings();
		globalSettings.setPrintBarcodeLabels(printBarcodeLabelsCheckBox.isSelected());
		globalSettings.setPrintA4Labels(printA4LabelsCheckBox.isSelected());
		globalSettings.setTogglingOrderPrintersInPos(isTogglingOrderPrintersInPosCheckBox.isSelected());

		printerSettingsInOrgUnitField.updateData(((SettingsBundle) data).getWorkstations(), createProviders());
		workstationA4AndPOSPrinter.updateData(((SettingsBundle) data).getWorkstations(), "a4Printer", "posPrinter");
		workstationCashdrawerEditor.updateData(((SettingsBundle) data).getWorkstations(), "cashDrawerConnection",
				"autoOpenCashDrawer", "cashDrawerPrinter");
		labelPrinterField.updateData(((SettingsBundle) data).getWorkstations(), "labelPrinter");
		ticketPrinterField.updateData(((SettingsBundle) data).getWorkstations(), "ticketPrinter");

		data.setGlobalSettingsModified(true);
		data.setWorkstationsModified(true);
	}

	@Override
	public boolean isModified() {
		return printerSettingsInOrgUnitField.isModified(((SettingsBundle) data).getWorkstations(), createProviders())
				|| ObjectUtils.isDifferent(printBarcodeLabelsCheckBox.isSelected(), data.getGlobalSettings()
						.isPrintBarcodeLabels())
				|| ObjectUtils.isDifferent(printA4LabelsCheckBox.isSelected(), data.getGlobalSettings().isPrintA4Labels())
				|| ObjectUtils.isDifferent(isTogglingOrderPrintersInPosCheckBox.isSelected(), data.getGlobalSettings()
						.isTogglingOrderPrintersInPos())
				|| workstationA4AndPOSPrinter.isModified(((SettingsBundle) data).getWorkstations(), "a4Printer",
						"posPrinter")
				|| workstationCashdrawerEditor.isModified(((SettingsBundle) data).getWorkstations(),
						"cashDrawerConnection", "autoOpenCashDrawer", "cashDrawerPrinter")
				|| labelPrinterField.isModified(((SettingsBundle) data).getWorkstations(), "labelPrinter")
				|| ticketPrinterField.isModified(((SettingsBundle) data).getWorkstations(), "ticketPrinter");
	}

	/**
	 * Single-part editor holding one printer combo box. Partial position 0 is the combo box, so
	 * the helper calls work with a count of 1.
	 */
	private static class PrinterEditor extends JPartialGuiFieldsPanel implements PartialGuiField, EntityAwareGuiField {

		private MgComboBox printerComboBox;
		private List<? extends GuiField> components;

		public PrinterEditor() {
			setLayout(new FlowLayout(FlowLayout.LEFT));
			printerComboBox = new MgComboBox();
			add(printerComboBox);
			components = Arrays.asList(printerComboBox);
		}

		@Override
		public void setEntity(Entity entity) {
			Workstation workstation = (Workstation) entity;
			// A null entity leaves the combo box contents unchanged.
			if (workstation == null) {
				return;
			}
			// Clearing first stops items from piling up when the editor is reused for another
			// workstation.
			printerComboBox.removeAllItems();
			if (workstation.equals(Workstation.currentWorkstation())) {
				printerComboBox.addItem(null);
				for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
					printerComboBox.addItem(printService.getName());
				}
				printerComboBox.setEditable(false);
			} else {
				printerComboBox.setEditable(true);
			}
			printerComboBox.setSelectedItem(workstation.getLabelPrinter());
		}

		public void setData(Object data) {
			// Splits the value across the components through the helper, with a component count of
			// 1.
			PartialGuiFieldHelper.setData(this, data, components.size());
		}

		public void setPartialData(Object data, int i) {
			components.get(i).setData(data);
		}

		public Object getPartialData(int i) {
			return components.get(i).getData();
		}

		public Object getData() {
			return PartialGuiFieldHelper.getData(this, components.size());
		}

	}

	/**
	 * Inner class, so it can read allOrderPreparationPoints of the enclosing form. It shows one
	 * three-column row per preparation point of the workstation's organization unit: a name label,
	 * a printer name component and a buzzer checkbox. The map translates the form-wide position of
	 * a point into its row index.
	 */
	private class OrderPrintersEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

		private List<JComponent> printerNameComponents = new ArrayList<JComponent>();
		private List<MgCheckBox> buzzerCheckBoxes = new ArrayList<MgCheckBox>();
		/**
		 * Example: all points are [A, B, C] and the workstation's unit has B and C. Rows are then
		 * B=0 and C=1, and the map is {1→0, 2→1}.
		 */
		private Map<Integer, Integer> globalToLocalPositionMap = new HashMap<Integer, Integer>();

		public OrderPrintersEditor(Workstation workstation) {
			setLayout(new GridLayout(0, 3, 5, 5));
			if (workstation == null) {
				add(new MgLabel(I18n.widgetI18n("PrinterSettingsForm.OrderPrintersEditor.CommonEditorLabel",
								"(Order printers must be set individually for each workstation.)")));
			} else {
				Session session = HibernateUtils.createSession();
				try {
					List<OrderPreparationPoint> preparationPoints = OrderPreparationPointDAO.getInstance(session)
							.find(workstation.getOrganizationUnit());

					for (OrderPreparationPoint orderPreparationPoint: preparationPoints) {
						add(new MgLabel(orderPreparationPoint.getName() + ":"));
						// For the current workstation, the combo box lists local print services
						// but remains editable. Other workstations get a plain text field.
						if (Workstation.currentWorkstation().equals(workstation)) {
							MgComboBox comboBox = new MgComboBox();
							// The prototype value only sets the combo box width. The text field
							// below uses the length of a similar string as its column count.
							comboBox.setPrototypeDisplayValue("MMMMMMMMMMMMMMMM");
							comboBox.putClientProperty(OrderPreparationPoint.class, orderPreparationPoint);
							comboBox.setEditable(true);
							// Change events are forwarded with the point's form-wide position, not
							// its row index.
							comboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this,
									allOrderPreparationPoints.indexOf(orderPreparationPoint)));
							comboBox.addItem(null);
							for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
								comboBox.addItem(printService.getName());
							}
							printerNameComponents.add(comboBox);
							add(comboBox);
						} else {
							MgTextField textField = new MgTextField(null, "MMMMMMMMMMMMMMMMM".length());
							textField.putClientProperty(OrderPreparationPoint.class, orderPreparationPoint);
							printerNameComponents.add(textField);
							add(textField);
						}
						MgCheckBox checkBox = new MgCheckBox(I18n.widgetI18n("OrderPrinter.Buzzer", "Buzzer attached"));
						buzzerCheckBoxes.add(checkBox);
						add(checkBox);

						// indexOf returns -1 for a point missing from allOrderPreparationPoints.
						// That row is then never reached by position lookups, since positions
						// start at 0.
						globalToLocalPositionMap.put(allOrderPreparationPoints.indexOf(orderPreparationPoint),
								printerNameComponents.size() - 1);
					}
				} finally {
					session.close();
				}
			}
		}

		/**
		 * Expects an Object[] indexed by form-wide position. Each element is null,
		 * GuiField.UNDEFINED or an OrderPreparationPrinter.
		 */
		public void setData(Object data) {
			Object[] objects = (Object[]) data;
			for (int i = 0; i < objects.length; i++) {
				setPartialData(objects[i], i);
			}
		}

		public void setPartialData(Object data, int position) {
			Integer comboBoxIndex = globalToLocalPositionMap.get(position);
			// Positions with no row on this workstation are ignored.
			if (comboBoxIndex == null) {
				// nothing to do
			} else {
				MgCheckBox checkBox = buzzerCheckBoxes.get(comboBoxIndex);
				// Null clears the printer name and unticks the buzzer.
				if (data == null) {
					setComponentValue(comboBoxIndex, null);
					checkBox.setSelected(false);
				} else if (data == GuiField.UNDEFINED) {
					setComponentValue(comboBoxIndex, null);
					checkBox.setData(data);
				} else {
					OrderPreparationPrinter printer = (OrderPreparationPrinter) data;
					setComponentValue(comboBoxIndex, printer.getSystemPrinter());
					checkBox.setSelected(printer.isBuzzerAttached());
				}
			}
		}

		/**
		 * Writes a printer name into either a text field or a combo box, depending on which kind
		 * the row was built with.
		 */
		private void setComponentValue(int componentIndex, String value) {
			JComponent component = printerNameComponents.get(componentIndex);
			if (component instanceof MgTextField) {
				MgTextField textField = (MgTextField) component;
				textField.setText(value);
			} else {
				MgComboBox comboBox = (MgComboBox) component;
				comboBox.setData(value);
			}
		}

		/**
		 * Returns null for a position with no row, or when the name is blank. Otherwise it returns
		 * a printer built from the name and the buzzer checkbox.
		 */
		public Object getPartialData(int position) {
			Integer comboBoxIndex = globalToLocalPositionMap.get(position);
			if (comboBoxIndex == null) {
				return null;
			} else {
				String printerName;
				JComponent component = printerNameComponents.get(comboBoxIndex);
				if (component instanceof MgTextField) {
					MgTextField textField = (MgTextField) component;
					printerName = textField.getText();
				} else {
					printerName = (String) ((MgComboBox) component).getData();
				}
				// A whitespace-only name such as "  " also yields null, so a ticked buzzer is
				// dropped when no printer name is set.
				if (printerName == null || printerName.trim().length() == 0) {
					return null;
				} else {
					return new OrderPreparationPrinter(printerName, buzzerCheckBoxes.get(comboBoxIndex).isSelected());
				}
			}
		}

		/**
		 * The array length equals the number of all points. Positions outside this workstation
		 * stay null; for the example above the result is [null, printer B, printer C].
		 */
		public Object getData() {
			OrderPreparationPrinter[] printers = new OrderPreparationPrinter[allOrderPreparationPoints.size()];
			for (int i = 0; i < allOrderPreparationPoints.size(); i++) {
				printers[i] = (OrderPreparationPrinter) getPartialData(i);
			}
			return printers;
		}
	}
}
