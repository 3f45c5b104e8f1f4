/*
 * Edits printer and cash-drawer settings. Per-workstation A4/POS printers and cash-drawer options
 * use SettingsItemComponents keyed by property names. A global flag toggles order printers in the
 * POS. When the ORDER_PREPARATION module is enabled, per-workstation printers are assigned to each
 * order preparation point. updateForm loads every preparation point into
 * allOrderPreparationPoints, and a point's index in that list becomes its position.
 * createProviders builds one DataProvider per position, and OrderPrintersEditor maps positions to
 * its own rows. updateForm must run before createProviders, updateData and isModified, since all
 * three depend on that list and on the widgets.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.GridLayout;
import java.util.ArrayList;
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
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JPartialGuiFieldsPanel;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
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

    private MgCheckBox isTogglingOrderPrintersInPosCheckBox;
	private SettingsItemComponent printerSettingsInOrgUnitField;

	private SettingsItemComponent workstationA4AndPOSPrinter;
	private SettingsItemComponent workstationCashdrawerEditor;
    /**
     * Every preparation point from findAll, in that order; an index into this list is the position
     * used by the providers, setPartialData, getPartialData and getData.
     */
    private List<OrderPreparationPoint> allOrderPreparationPoints;

	public PrintersSettingsForm () {
		super(I18n.i18n ("PrintersSettingsForm.Title", "Printers and Cash drawers"));
	}

	@Override
	protected void updateForm() {
		workstationA4AndPOSPrinter = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity forEdit) {
				return new WorkstationA4AndPOSPrinterEditor();
			}
		};
		workstationA4AndPOSPrinter.setData(((SettingsBundle)data).getWorkstations(), "a4Printer", "posPrinter");
		add(I18n.widgetI18n("PrintersSettingsForm.WorkstationA4AndPOSPrinter", "A4 and POS printing: "), workstationA4AndPOSPrinter, false);
		workstationCashdrawerEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity forEdit) {
				return new WorkstationCashdrawerEditor();
			}
		};
		workstationCashdrawerEditor.setData(((SettingsBundle)data).getWorkstations(), "cashDrawerConnection", "autoOpenCashDrawer", "cashDrawerPrinter");
		add(I18n.widgetI18n("PrintersSettingsForm.WorkstationCashdrawerEditor", "Cash drawer: "), workstationCashdrawerEditor, false);

		// The checkbox is always created and filled, so updateData and isModified can read it, but
		// it is only placed on the form when the module is enabled.
		isTogglingOrderPrintersInPosCheckBox = new MgCheckBox(I18n.widgetI18n("PrintersSettingsForm.TogglingOrderPrintersInPosCheckBox", "Toggling order printers in POS"));
		isTogglingOrderPrintersInPosCheckBox.setData(data.getGlobalSettings().isTogglingOrderPrintersInPos());
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
			add(I18n.widgetI18n("PrintersSettingsForm.TogglingOrderPrintersInPos", "Toggling order printers:"), isTogglingOrderPrintersInPosCheckBox, true);
		}

        // The editor's constructor also accepts a null workstation and then shows only a note.
        printerSettingsInOrgUnitField = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity forEdit) {
				return new OrderPrintersEditor((Workstation)forEdit);
			}
		};
        // Rebuilt on every updateForm, so positions always refer to the freshly loaded list; it
        // stays empty when the module is off.
        allOrderPreparationPoints = new ArrayList<>();
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
            List<OrderPreparationPoint> orderPreparationPoints = new ArrayList<>();
            List<Workstation> workstations = new ArrayList<>();
            // One Hibernate session serves all lookups, and the finally block closes it even if a
            // query throws.
            Session session = HibernateUtils.createSession();
            try {
                for (OrderPreparationPoint orderPreparationPoint : OrderPreparationPointDAO.getInstance(session)
                        .findAll()) {
                    // Forces the point to load while the session is open, so it can still be used
                    // after session.close().
                    Hibernate.initialize (orderPreparationPoint);
                    allOrderPreparationPoints.add(orderPreparationPoint);
                }
                // Keeps only workstations whose organization unit has at least one preparation
                // point; with three workstations where one unit has none, two are kept.
                for (Workstation workstation : ((SettingsBundle)data).getWorkstations()) {
                    Party orgUnit = workstation.getOrganizationUnit();
                    if (!OrderPreparationPointDAO.getInstance(session).find(orgUnit).isEmpty()) {
                        workstations.add(workstation);
                    }
                }
                // These points are collected only to test for emptiness below, so duplicates from
                // workstations sharing a unit do no harm.
                for (Workstation workstation : workstations) {
                    Party orgUnit = workstation.getOrganizationUnit();
                    for (OrderPreparationPoint orderPreparationPoint : OrderPreparationPointDAO.getInstance(session).find(orgUnit)) {
                        orderPreparationPoints.add(orderPreparationPoint);
                    }
                }
            } finally {
                session.close();
            }
            // The editor gets data and is shown only when points were found; it then receives only
            // the filtered workstations.
            if (!orderPreparationPoints.isEmpty()) {
                printerSettingsInOrgUnitField.setData(workstations, createProviders());
                add(I18n.widgetI18n("PrintersSettingsForm.PrinterSettingsInOrgUnitField", "Order printers: "), printerSettingsInOrgUnitField, false);
            }
        }

		// {0} is the comma-separated list of supported models, {1} and {2} the default model, and
		// {3} the literal ADYENAPI. The html wrapper lets the JLabel render the <br /> breaks.
		JLabel instructionsLabel = new JLabel ("<html>" + 
		     I18n.i18n ("PrintersSettingsForm.InstructionsText",
		    		 "Available MODELs: {0} <br />Syntax: "
		    		 + "LINUX - /dev/usb/lp0:MODEL (Sample: /dev/usb/lp0:{1}), "
		    		 + "WIN - LPT1:MODEL (Sample: LPT1:{2})<br /> "
		    		 + "If graphical printer name contains \"ozek\", \"rongta\", \"epson\" or \"partner\", print is a little bit more narrow.<br />"
		    		 + "For printing on Adyen terminal build in printer enter \"{3}\"",
		    		 StringUtils.build(", ", DraftPrinterModel.SUPPORTED_MODELS),
	    			 DraftPrinterModel.DEFAULT_MODEL, DraftPrinterModel.DEFAULT_MODEL, "ADYENAPI")
	    		    + "</html>");
		add(I18n.widgetI18n("PrintersSettingsForm.Instructions", "Instructions: "), instructionsLabel, false);
	}
	
    /**
     * Provider i wraps allOrderPreparationPoints.get(i), so provider order matches editor
     * positions; with no points the array is empty. A new array is built on every updateData and
     * isModified call.
     */
    public DataProvider[] createProviders() {
        List<DataProvider> list = new ArrayList<DataProvider>();
        for (OrderPreparationPoint orderPreparationPoint : allOrderPreparationPoints) {
            list.add(new OrderPreparationPointTypeProvider(orderPreparationPoint));
        }
        return list.toArray(new DataProvider[0]);
    }
	
    /**
     * Binds one preparation point to a workstation's orderPreparationPoints map, which is keyed by
     * point, so each provider reads and writes only that point's printer.
     */
    private static class OrderPreparationPointTypeProvider implements DataProvider {
        private OrderPreparationPoint orderPreparationPoint;
        public OrderPreparationPointTypeProvider(OrderPreparationPoint orderPreparationPoint) {
            this.orderPreparationPoint = orderPreparationPoint;
        }
        @Override
        public Object getData(Object object) {
            Workstation workstation = (Workstation) object;
            return workstation.getOrderPreparationPoints ().get(orderPreparationPoint);
        }
        @Override
        public void setData(Object object, Object data) {
            Workstation workstation = (Workstation) object;
            // Stores whatever value the editor produced for this point, including null when no
            // printer name was entered.
            workstation.getOrderPreparationPoints().put (orderPreparationPoint, (OrderPreparationPrinter)data);
            }
    }

	@Override
	protected void updateData() {
		GlobalSettings globalSettings = data.getGlobalSettings();
		globalSettings.setTogglingOrderPrintersInPos(isTogglingOrderPrintersInPosCheckBox.isSelected());
		// Each editor writes its values into the bundle's workstations, after which the global and
		// workstation flags are set unconditionally.
		printerSettingsInOrgUnitField.updateData(((SettingsBundle)data).getWorkstations(), createProviders());
		workstationA4AndPOSPrinter.updateData(((SettingsBundle)data).getWorkstations(), "a4Printer", "posPrinter");
		workstationCashdrawerEditor.updateData(((SettingsBundle)data).getWorkstations(), "cashDrawerConnection", "autoOpenCashDrawer", "cashDrawerPrinter");
		data.setGlobalSettingsModified(true);
		data.setWorkstationsModified(true);
	}

	@Override
	public boolean isModified() {
		// Short-circuit check: order printers, then the toggle flag, then A4/POS printers, then
		// cash-drawer settings.
		return printerSettingsInOrgUnitField.isModified(
					((SettingsBundle)data).getWorkstations(), createProviders())
			   || ObjectUtils.isDifferent(isTogglingOrderPrintersInPosCheckBox.isSelected(), data.getGlobalSettings().isTogglingOrderPrintersInPos())
			   || workstationA4AndPOSPrinter.isModified(((SettingsBundle)data).getWorkstations(), "a4Printer", "posPrinter")
			   || workstationCashdrawerEditor.isModified(((SettingsBundle)data).getWorkstations(), "cashDrawerConnection", "autoOpenCashDrawer", "cashDrawerPrinter");
	}

	/**
	 * Per-workstation editor with one row per preparation point of the workstation's organization
	 * unit. printerNameComponents and buzzerCheckBoxes are parallel lists indexed by row.
	 * globalToLocalPositionMap turns a global position into that row index.
	 */
	private class OrderPrintersEditor extends JPartialGuiFieldsPanel implements PartialGuiField {
		private List<JComponent> printerNameComponents = new ArrayList<JComponent>();
        private List<MgCheckBox> buzzerCheckBoxes = new ArrayList<MgCheckBox>();
		private Map<Integer,Integer> globalToLocalPositionMap = new HashMap<Integer,Integer>();
		
		public OrderPrintersEditor (Workstation workstation) {
			// Zero rows with three columns lets the grid grow one row at a time: label,
			// printer-name component, buzzer checkbox.
			this.setLayout(new GridLayout(0, 3, 5, 5));
			if (workstation == null) {
				add(new MgLabel (I18n.widgetI18n("PrinterSettingsForm.OrderPrintersEditor.CommonEditorLabel",
						"(Order printers must be set individually for each workstation.)")));
			} else {
				Session session = HibernateUtils.createSession();
				try {
					int i = 0;
					List<OrderPreparationPoint> preparationPoints = 
	                        OrderPreparationPointDAO.getInstance(session).find(workstation.getOrganizationUnit());
					for (OrderPreparationPoint orderPreparationPoint : preparationPoints) {
						add(new MgLabel (orderPreparationPoint.getName() + ":"));
						// Only the current workstation gets a combo box of the print services
						// known to this JVM; other workstations get a free text field.
						if (Workstation.currentWorkstation().equals(workstation)) {
							MgComboBox comboBox = new MgComboBox();
							// The prototype string only sets the combo's display width.
							comboBox.setPrototypeDisplayValue("MMMMMMMMMMMMMMMM");
							comboBox.putClientProperty(OrderPreparationPoint.class, orderPreparationPoint);
							// Editable, so a printer name that is not in the list can be typed in.
							comboBox.setEditable(true);
                            // Changes are forwarded with the point's global position, not its row
                            // index.
                            comboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, allOrderPreparationPoints.indexOf(orderPreparationPoint)));
							// The leading null entry lets the user pick no printer, and
							// getPartialData turns that into null.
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
                        
						// Example: with global points [Bar, Kitchen, Pizza] and a workstation unit
						// holding [Kitchen, Pizza], the map becomes {1→0, 2→1}.
						globalToLocalPositionMap.put(allOrderPreparationPoints.indexOf(orderPreparationPoint),
								printerNameComponents.size()-1);
					}
				} finally {
					session.close();
				}
			}
		}
		
		@Override
		public void setData(Object data) {
			// The array is indexed by global position, and entries for points that have no row
			// here are ignored by setPartialData.
			Object[] objects = (Object[]) data;
			for (int i = 0; i < objects.length; i++) {
				setPartialData(objects[i], i);
			}
		}

		@Override
		public void setPartialData(Object data, int position) {
    		// A null row means the point does not belong to this workstation's unit, so the value
    		// is dropped.
    		Integer comboBoxIndex = globalToLocalPositionMap.get(position);
    		if (comboBoxIndex != null) {
    		    MgCheckBox checkBox = buzzerCheckBoxes.get(comboBoxIndex);
    		    // Null clears the name and unticks the buzzer. UNDEFINED clears the name and
    		    // passes the marker to the checkbox's setData. Any other value is an
    		    // OrderPreparationPrinter whose values fill the row.
    		    if (data == null) {
    		        setComponentValue(comboBoxIndex, null);
    		        checkBox.setSelected (false);
    		    } else if (data == GuiField.UNDEFINED) {
                    setComponentValue(comboBoxIndex, null);
                    checkBox.setData (data);
    		    } else {
    		        OrderPreparationPrinter printer = (OrderPreparationPrinter) data;
    		        setComponentValue (comboBoxIndex, printer.getSystemPrinter());
    		        checkBox.setSelected (printer.isBuzzerAttached());
    		    }
			}
		}

		private void setComponentValue(int componentIndex, String value) {
			// The row holds either a text field or a combo box, depending on whether it belongs to
			// the current workstation.
			JComponent component = printerNameComponents.get(componentIndex);
			if (component instanceof MgTextField) {
				MgTextField textField = (MgTextField) component;
				textField.setText (value);
            } else {
				MgComboBox comboBox = (MgComboBox) component;
                comboBox.setData (value);
			}
		}
		
		@Override
		public Object getPartialData(int position) {
			// Positions without a row on this workstation yield null.
			Integer comboBoxIndex = globalToLocalPositionMap.get(position);
			if (comboBoxIndex == null) {
				return null;
			}
			JComponent component = printerNameComponents.get(comboBoxIndex);
            String printerName;
            if (component instanceof MgTextField) {
                MgTextField textField = (MgTextField) component;
                printerName = textField.getText();
            } else {
    			printerName = (String) ((MgComboBox) component).getData();
            }
			// An empty or whitespace-only name such as "  " gives null (no printer), and the
			// buzzer state is then ignored.
			if (printerName == null || printerName.trim().length() == 0) {
				return null;
			} else {
				return new OrderPreparationPrinter (printerName, buzzerCheckBoxes.get(comboBoxIndex).isSelected());
			}
		}

		@Override
		public Object getData() {
			// One slot per global point; with the example map above, slot 0 (Bar) is always null
			// and slots 1 and 2 hold the row values.
			OrderPreparationPrinter [] printers = new OrderPreparationPrinter[allOrderPreparationPoints.size()];
			for (int i = 0; i < allOrderPreparationPoints.size(); i++) {
				printers[i] = (OrderPreparationPrinter) getPartialData(i);
			}
			return printers;
		}
	}
}
