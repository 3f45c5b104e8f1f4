/*
 * Shows a Swing form with six file fields, for components, products, bills of materials,
 * organizations, customers and users, each prefilled with a default CSV path. Pressing OK runs
 * every import in turn on the thread that delivered the event, then shows a completion message and
 * fires "Close" to this form's listeners; any other command only fires "Close". Each step reads
 * its field's path and skips itself when the path does not end in "csv"; otherwise it runs the
 * matching importer with the windows-1250 charset. The components and products importers are
 * handed to the bills of materials importer, so those two always run before it.
 */
package si.quasara.blagajna.common.util.mcimport;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;

/**
 * Keeps its own ActionListener list in the listenerList inherited from JComponent, so callers
 * using ActionComponent learn of "Close" through fireActionPerformed.
 */
public class McImportForm extends JPanel implements ActionComponent {
	/**
	 * The fields are created and placed by $$$setupUI$$$, not by their declarations.
	 */
	private MgFileBrowseField componentsFileField;
	private MgFileBrowseField productFileField;
	private MgFileBrowseField billsOfMaterialsFileField;
	private JOkCancel okCancel;
	private JPanel mainPanel;
	private MgFileBrowseField organizationsFileField;
	private MgFileBrowseField customersFileField;
	private MgFileBrowseField usersFileField;
	private MgLabel progressStatusLabel;

	public McImportForm() {
		// This call must come first because it creates mainPanel and every field that the
		// following lines use; without it they would still be null.
		$$$setupUI$$$();
		setLayout(new BorderLayout());
		// With no constraint given, BorderLayout places mainPanel in the center, so it fills this
		// panel.
		add(mainPanel);

		// These defaults only fill the fields; the user can browse to other files before pressing
		// OK.
		productFileField.setFilenameWithPath("c:/mcblag/mcartikl.csv");
		componentsFileField.setFilenameWithPath("c:/mcblag/mcsestav.csv");
		billsOfMaterialsFileField.setFilenameWithPath("c:/mcblag/mcnorm.csv");
		organizationsFileField.setFilenameWithPath("c:/mcblag/mcdobav.csv");
		customersFileField.setFilenameWithPath("c:/mcblag/mcstran.csv");
		usersFileField.setFilenameWithPath("c:/mcblag/mcnatak.csv");

		// Hidden at start; the import steps below still set its text as they run.
		progressStatusLabel.setVisible(false);

		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// handleImport runs to the end before the completion dialog appears. An exception
				// thrown by any importer leaves this listener early and skips both the dialog and
				// "Close".
				if ("OK".equals(e.getActionCommand())) {
					handleImport();
					MgOptionPane.showMessageDialog(mainPanel, I18n.i18n("McImportForm.ImportDone", "Import done!"));
					fireActionPerformed("Close");
				} else {
					fireActionPerformed("Close");
				}
			}
		});
	}

	/**
	 * Products and their bills of materials come first, then organizations, customers and users,
	 * each in a separate importer run.
	 */
	private void handleImport() {
		importCompleteProducts();
		importOrganizations();
		importCustomers();
		importUsers();
	}

	/**
	 * Components and products are imported first so their importers can be handed to the bills of
	 * materials step. Either importer may be null when its file was skipped.
	 */
	private void importCompleteProducts() {
		McComponentsCsvImporter componentsCsvImporter = readComponents();
		McProductCsvImporter productCsvImporter = readProducts();
		readBillsOfMaterials(componentsCsvImporter, productCsvImporter);
	}

	private void importCustomers() {
		progressStatusLabel.setText("Uvažam stranke...");
		String customersFile = customersFileField.getFile().getAbsolutePath();
		// Only paths ending in "csv" go on; any other path ends this step without importing
		// anything and without any message.
		if (customersFile == null || customersFile.isEmpty() || !customersFile.endsWith("csv")) {
			return;
		}

		McCustomerCsvImporter importer = new McCustomerCsvImporter(customersFile, Charset.forName("windows-1250"));
		importer.doImport();
	}

	private void importUsers() {
		progressStatusLabel.setText("Uvažam natakarje...");
		String usersFile = usersFileField.getFile().getAbsolutePath();
		if (usersFile == null || usersFile.isEmpty() || !usersFile.endsWith("csv")) {
			return;
		}

		McUserCsvImporter importer = new McUserCsvImporter(usersFile, Charset.forName("windows-1250"));
		importer.doImport();
	}

	private void importOrganizations() {
		progressStatusLabel.setText("Uvažam dobavitelje...");
		String organizationsFile = organizationsFileField.getFile().getAbsolutePath();
		if (organizationsFile == null || organizationsFile.isEmpty() || !organizationsFile.endsWith("csv")) {
			return;
		}

		McOrganizationCsvImporter importer = new McOrganizationCsvImporter(organizationsFile, Charset.forName("windows-1250"));
		importer.doImport();
	}

	/**
	 * Returns the importer so the bills of materials step can use it, or null when the path does
	 * not end in "csv". Each run creates a new Catalog under the given name for the imported
	 * products.
	 */
	private McProductCsvImporter readProducts() {
		progressStatusLabel.setText("Uvažam artikle...");
		String productsFile = productFileField.getFile().getAbsolutePath();
		if (productsFile == null || productsFile.isEmpty() || !productsFile.endsWith("csv")) {
			return null;
		}

		Catalog catalog = new Catalog("Privzeta prodajna ponudba");
		McProductCsvImporter importer = new McProductCsvImporter(productsFile, catalog, Charset.forName("windows-1250"));
		importer.doImport();
		return importer;
	}

	private McComponentsCsvImporter readComponents() {
		progressStatusLabel.setText("Uvažam sestavine...");
		String componentsFile = componentsFileField.getFile().getAbsolutePath();
		if (componentsFile == null || componentsFile.isEmpty() || !componentsFile.endsWith("csv")) {
			return null;
		}

		McComponentsCsvImporter importer = new McComponentsCsvImporter(componentsFile, Charset.forName("windows-1250"));
		importer.doImport();
		return importer;
	}

	/**
	 * Runs even when one or both earlier importers are null, since their results are passed
	 * through unchecked.
	 */
	private void readBillsOfMaterials(McComponentsCsvImporter componentsCsvImporter, McProductCsvImporter productCsvImporter) {
		progressStatusLabel.setText("Uvažam sestavnice ...");
		String billsOfMaterialFile = billsOfMaterialsFileField.getFile().getAbsolutePath();
		if (billsOfMaterialFile == null || billsOfMaterialFile.isEmpty() || !billsOfMaterialFile.endsWith("csv")) {
			return;
		}

		McBillsOfMaterialCsvImporter importer = new McBillsOfMaterialCsvImporter(billsOfMaterialFile,
				Charset.forName("windows-1250"), componentsCsvImporter, productCsvImporter);
		importer.doImport();

	}


	@Override
	public void addActionListener(ActionListener actionListener) {
		// Stored in JComponent's listenerList under ActionListener.class, the same key that
		// fireActionPerformed reads.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Builds one ACTION_PERFORMED event with this form as its source and hands it to each
	 * registered ActionListener in the order getListeners returns them.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Builds the form layout.
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Eight rows by two columns. Rows 0 to 5 hold the labels in column 0 and the file fields
		// in column 1. Row 6 holds the spacer and the status label, and row 7 holds the OK and
		// Cancel buttons, anchored to the right.
		mainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1));
		final Spacer spacer1 = new Spacer();
		// This spacer wants to grow vertically, so spare height goes to row 6 and the file rows
		// stay packed at the top.
		mainPanel.add(spacer1, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		componentsFileField = new MgFileBrowseField();
		mainPanel.add(componentsFileField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Sestavine:");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		productFileField = new MgFileBrowseField();
		mainPanel.add(productFileField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Artikli:");
		mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		billsOfMaterialsFileField = new MgFileBrowseField();
		mainPanel.add(billsOfMaterialsFileField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		okCancel = new JOkCancel();
		mainPanel.add(okCancel, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Normativi:");
		mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		organizationsFileField = new MgFileBrowseField();
		mainPanel.add(organizationsFileField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Dobavitelji:");
		mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		customersFileField = new MgFileBrowseField();
		mainPanel.add(customersFileField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Stranke:");
		mainPanel.add(mgLabel5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		usersFileField = new MgFileBrowseField();
		mainPanel.add(usersFileField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("Natakarji:");
		mainPanel.add(mgLabel6, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		progressStatusLabel = new MgLabel();
		progressStatusLabel.setText("Status uvoza...");
		mainPanel.add(progressStatusLabel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	/**
	 * Returns mainPanel, the same panel the constructor placed inside this form.
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
