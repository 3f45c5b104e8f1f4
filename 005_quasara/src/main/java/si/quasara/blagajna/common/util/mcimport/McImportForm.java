/*
 * A Swing panel that lets the user pick up to six CSV files and, when OK is pressed, imports them
 * one after another, reading each as windows-1250. handleImport runs the product group first:
 * components, then products, then bills of materials, with the last step receiving the two earlier
 * importers. It then imports organizations, customers and users. Each step runs only when its path
 * is non-null, non-empty and ends with "csv"; otherwise that step is skipped without notice. After
 * the OK path, or after any other command from the button pair, the panel fires "Close" to its own
 * ActionListeners.
 */
package si.quasara.blagajna.common.util.mcimport;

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
 * The panel is a container: its content lives in mainPanel, which is built by the designer method
 * and added here. It also exposes an ActionComponent listener API so the host can react to
 * "Close".
 */
public class McImportForm extends JPanel implements ActionComponent
{
	private MgFileBrowseField					componentsFileField;			// p_mcsestav
	private MgFileBrowseField					productFileField;				// p_mcartikl
	private MgFileBrowseField					billsOfMaterialsFileField;		// p_mcnorm
	private JOkCancel							okCancel;
	/**
	 * The designer-built root that holds every label and field. The constructor adds it to this
	 * panel, so it is nested rather than being the panel itself.
	 */
	private JPanel								mainPanel;
	private MgFileBrowseField					organizationsFileField;			// p_mcdobav
	private MgFileBrowseField					customersFileField;				// p_mcstran
	private MgFileBrowseField					usersFileField;					// p_mcnatak
	/**
	 * It is hidden in the constructor, yet each import step still writes its Slovenian status text
	 * into it.
	 */
	private MgLabel								progressStatusLabel;

	
	/**
	 * Construction order matters here. $$$setupUI$$$ creates every field, so the defaults and the
	 * listener below would throw NullPointerException if they came first.
	 */
	public McImportForm()
	{
		$$$setupUI$$$();
		setLayout(new BorderLayout());
		add(mainPanel);
		
		// Default paths point at one fixed directory, one file per import step. The user can
		// change them in each browse field before pressing OK.
		productFileField.setFilenameWithPath("c:/mcblag/mcartikl.csv");
		componentsFileField.setFilenameWithPath("c:/mcblag/mcsestav.csv");
		billsOfMaterialsFileField.setFilenameWithPath("c:/mcblag/mcnorm.csv");
		organizationsFileField.setFilenameWithPath("c:/mcblag/mcdobav.csv");
		customersFileField.setFilenameWithPath("c:/mcblag/mcstran.csv");
		usersFileField.setFilenameWithPath("c:/mcblag/mcnatak.csv");
		
		progressStatusLabel.setVisible(false);
		
		// The whole import runs synchronously inside this callback. The done dialog appears only
		// after every step has returned, and the form closes right after it.
		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the exact command "OK" triggers an import. Any other command, such as
				// cancel, just closes the form.
				if ("OK".equals(e.getActionCommand()))
				{
					handleImport();
					// The message comes from I18n under the key McImportForm.ImportDone. "Import
					// done!" is passed as the second argument.
					MgOptionPane.showMessageDialog(mainPanel, I18n.i18n("McImportForm.ImportDone", "Import done!"));
					fireActionPerformed("Close");
				}
				else fireActionPerformed("Close");
			}
		});
	}
	
	/**
	 * The product group goes first. Any exception thrown by a step propagates out of handleImport,
	 * so the later steps, the done dialog and the Close event do not run.
	 */
	private void handleImport()
	{
		readCompleteProducts();
		readOrganizations();
		readCustomers();
		readUsers();
	}

	/**
	 * Components and products must be imported before bills of materials, because that step is
	 * handed both importers. Either one is null if its file was skipped.
	 */
	private void readCompleteProducts()
	{
		McComponentsCsvImporter componentsCsvImporter = readComponents();
		McProductCsvImporter productCsvImporter = readProducts();
		readBillsOfMaterials(componentsCsvImporter, productCsvImporter);
	}

	// ---------------------------------------------------slovar
	
	private void readCustomers()
	{
		progressStatusLabel.setText("Uvažam stranke...");
		// stranke
		String customersFile = customersFileField.getFilenameWithPath();
		// The suffix check is case-sensitive and needs no dot. For example, "mcstran.csv" and
		// "xcsv" pass, but "mcstran.CSV" is skipped.
		if ((customersFile != null)&&(!customersFile.isEmpty())&&(customersFile.endsWith("csv")))
		{
			// windows-1250 is the Central European code page, so č, š and ž in the export decode
			// correctly. Every importer in this form uses it.
			McCustomerCsvImporter customerCsvImporter = new McCustomerCsvImporter(customersFile, Charset.forName("windows-1250"));
			customerCsvImporter.doImport();
		}
	}

	private void readUsers()
	{
		progressStatusLabel.setText("Uvažam natakarje...");
		// natakarji
		String usersFile = usersFileField.getFilenameWithPath();
		if ((usersFile != null)&&(!usersFile.isEmpty())&&(usersFile.endsWith("csv")))
		{
			McUserCsvImporter userCsvImporter = new McUserCsvImporter(usersFile, Charset.forName("windows-1250"));
			userCsvImporter.doImport();
		}
	}

	private void readOrganizations() 
	{
		progressStatusLabel.setText("Uvažam dobavitelje...");
		// dobavitelji
		String organizationsFile = organizationsFileField.getFilenameWithPath();
		if ((organizationsFile != null)&&(!organizationsFile.isEmpty())&&(organizationsFile.endsWith("csv")))
		{
			McOrganizationCsvImporter orgCsvImporter = new McOrganizationCsvImporter(organizationsFile, Charset.forName("windows-1250"));
			orgCsvImporter.doImport();
		}
	}

	// ---------------------------------------------------izdelki
	
	private McProductCsvImporter readProducts()
	{
		progressStatusLabel.setText("Uvažam artikle...");
		// artikli
		String productsFile = productFileField.getFilenameWithPath();
		// Every product is placed into a new catalog created on each run, not into an existing
		// one.
		if ((productsFile != null)&&(!productsFile.isEmpty())&&(productsFile.endsWith("csv")))
		{
			// prepare new catalog
			Catalog catalog = new Catalog("Privzeti katalog");

			// The importer keeps a map from the file's product ids to the saved ProductType, which
			// is why it is returned to the caller.
			McProductCsvImporter productCsvImporter = new McProductCsvImporter(productsFile, catalog, Charset.forName("windows-1250"));
			productCsvImporter.doImport();
			return productCsvImporter;
		}
		// A null return tells readBillsOfMaterials that no products were imported in this run.
		return null;
	}

	private McComponentsCsvImporter readComponents() 
	{
		progressStatusLabel.setText("Uvažam sestavine...");
		// sestavine
		String componentsFile = componentsFileField.getFilenameWithPath();
		if ((componentsFile != null)&&(!componentsFile.isEmpty())&&(componentsFile.endsWith("csv")))
		{
			McComponentsCsvImporter componentsCsvImporter = new McComponentsCsvImporter(componentsFile, Charset.forName("windows-1250"));
			componentsCsvImporter.doImport();
			return componentsCsvImporter;
		}
		// A null return tells readBillsOfMaterials that no components were imported in this run.
		return null;
	}

	private void readBillsOfMaterials(McComponentsCsvImporter componentsCsvImporter, McProductCsvImporter productCsvImporter)
	{
		progressStatusLabel.setText("Uvažam normative...");
		// normativi
		String billsOfMaterialFile = billsOfMaterialsFileField.getFilenameWithPath();
		// The importer is built even when componentsCsvImporter or productCsvImporter is null, so
		// it receives whatever the earlier steps returned.
		if ((billsOfMaterialFile != null)&&(!billsOfMaterialFile.isEmpty())&&(billsOfMaterialFile.endsWith("csv")))
		{
			McBillsOfMaterialCsvImporter billsOfMaterialCsvImporter = new McBillsOfMaterialCsvImporter(billsOfMaterialFile, Charset.forName("windows-1250"), 
					componentsCsvImporter, productCsvImporter);
			billsOfMaterialCsvImporter.doImport();
		}
	}
	
	
	/**
	 * The listeners are stored in JComponent's inherited listenerList under the ActionListener
	 * key, beside any other listener types the component holds.
	 */
	@Override
	public void addActionListener(ActionListener actionListener) 
	{
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) 
	{
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	/**
	 * Builds one ActionEvent with this panel as source and hands it to each registered
	 * ActionListener. The form uses it only with "Close".
	 */
	protected void fireActionPerformed(String actionCommand)
	{
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// getListeners returns a snapshot array, so a listener that removes itself during the
		// callback does not disturb this loop.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
		{
			actionListener.actionPerformed(actionEvent);
		}
	}


	/**
	 * Builds an 8-row by 2-column grid. Rows 0–5 hold a label in column 0 and a file field in
	 * column 1, in the order components, products, bills of materials, organizations, customers
	 * and users. Row 6 holds a spacer and the status label, and row 7 holds the OK/cancel pair.
	 */
	private void $$$setupUI$$$() {
	    mainPanel = new JPanel();
	    mainPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1));
	    final Spacer spacer1 = new Spacer();
	    // The vertical spacer in row 6 with WANT_GROW takes any extra height. This keeps the file
	    // rows packed at the top and the buttons at the bottom.
	    mainPanel.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(6, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, 1, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
	    componentsFileField = new MgFileBrowseField();
	    mainPanel.add(componentsFileField, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
	    final MgLabel mgLabel1 = new MgLabel();
	    mgLabel1.setText("Sestavine:");
	    mainPanel.add(mgLabel1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    productFileField = new MgFileBrowseField();
	    mainPanel.add(productFileField, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
	    final MgLabel mgLabel2 = new MgLabel();
	    mgLabel2.setText("Artikli:");
	    mainPanel.add(mgLabel2, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    billsOfMaterialsFileField = new MgFileBrowseField();
	    mainPanel.add(billsOfMaterialsFileField, new com.intellij.uiDesigner.core.GridConstraints(2, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
	    okCancel = new JOkCancel();
	    // The button pair sits alone in the last row, anchored east so it stays in the
	    // bottom-right corner.
	    mainPanel.add(okCancel, new com.intellij.uiDesigner.core.GridConstraints(7, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    final MgLabel mgLabel3 = new MgLabel();
	    mgLabel3.setText("Normativi:");
	    mainPanel.add(mgLabel3, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    organizationsFileField = new MgFileBrowseField();
	    mainPanel.add(organizationsFileField, new com.intellij.uiDesigner.core.GridConstraints(3, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
	    final MgLabel mgLabel4 = new MgLabel();
	    mgLabel4.setText("Dobavitelji:");
	    mainPanel.add(mgLabel4, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    customersFileField = new MgFileBrowseField();
	    mainPanel.add(customersFileField, new com.intellij.uiDesigner.core.GridConstraints(4, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
	    final MgLabel mgLabel5 = new MgLabel();
	    mgLabel5.setText("Stranke:");
	    mainPanel.add(mgLabel5, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    usersFileField = new MgFileBrowseField();
	    mainPanel.add(usersFileField, new com.intellij.uiDesigner.core.GridConstraints(5, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
	    final MgLabel mgLabel6 = new MgLabel();
	    mgLabel6.setText("Natakarji:");
	    mainPanel.add(mgLabel6, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	    progressStatusLabel = new MgLabel();
	    progressStatusLabel.setText("Status uvoza...");
	    mainPanel.add(progressStatusLabel, new com.intellij.uiDesigner.core.GridConstraints(6, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
	    // Returns the designer root, not this panel. The caller gets mainPanel, which is nested
	    // inside the BorderLayout.
	    return mainPanel;
	}
}
