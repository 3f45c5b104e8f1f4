package si.quasara.blagajna.common.util.export.mferac;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.util.export.mferac.data.MferacExportSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.invoice.DocumentPrintLine;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.BatchedEntityProcess;
import si.quasara.common.util.TextExporter;

/**
 * Panel for exporting data to Mferac via a text file.
 */
public class ExportToMferac extends JPanel implements ActionComponent {
	
	private static final String OUTPUT_FILE_ENCODING =	"cp1250";
	
	private MgFileBrowseField invoicesFileField;
	private JPanel mainPanel;
	private JOkCancel okCancel;
	private JDateIntervalChooser invoicesIssuedDateIntervalField;
	private MgTextField personResponsibleField;
	private MgTextField budgetAccountField;
	private MgTextField accountField;
	private MgTextField subAccountField;
	private MgTextField costCenterField;
	private MgTextField missingCodeField;
	private MgTextField preparedByPersonField;
	private MgTextField preparedByPhoneNumberField;
	private MgTextField preparedByFaxNumberField;
	private String minorText;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		
	/**
	 * Create a panel for performing export to Mferac
	 */
	public ExportToMferac() {
		super(new BorderLayout(5, 5));
		$$$setupUI$$$();
		putClientProperty("title", I18n.i18n("ExportToMferac.Title", "Export data to MFERAC"));
		
		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("OK".equals(e.getActionCommand())) {
					saveSettings();
				
					File file = invoicesFileField.getFile();
					verifyFile(file);
					User.currentUser().getInternalProperties().setMferacExportFilename(file.getAbsolutePath());
					handleExport();
				}
				
				fireActionPerformed("Close");
			}
		});
		
		invoicesIssuedDateIntervalField.setPredefinedDateInterval(JDateIntervalChooser.Interval.LAST_MONTH);
		invoicesIssuedDateIntervalField.setStorageKey("ExportToMferac");
		invoicesFileField.setFilenameWithPath(User.currentUser().getInternalProperties().getMferacExportFilename());
		
		add(mainPanel);
		loadSettings();
	}
	
	private void saveSettings() {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			
			MferacExportSettings settings = 
					(MferacExportSettings)session.createQuery("FROM MferacExportSettings").uniqueResult();
			if (settings == null) {
				settings = new MferacExportSettings();
				session.persist(settings);
			}
			
			settings.setPersonResponsible(personResponsibleField.getText());
			settings.setBudgetAccount(budgetAccountField.getText());
			settings.setAccount(accountField.getText());
			settings.setSubAccount(subAccountField.getText());
			settings.setCostCenter(costCenterField.getText());
			settings.setMissingCode(missingCodeField.getText());
			
			tx.commit();
		} finally {
			session.close();
		}
	}

	private void loadSettings() {
		Session session = HibernateUtils.createSession();
		try {
			MferacExportSettings settings = 
					(MferacExportSettings)session.createQuery("FROM MferacExportSettings").uniqueResult();
			if (settings != null) {
				personResponsibleField.setText(settings.getPersonResponsible());
				budgetAccountField.setText(settings.getBudgetAccount());
				accountField.setText(settings.getAccount());
				subAccountField.setText(settings.getSubAccount());
				costCenterField.setText(settings.getCostCenter());
				missingCodeField.setText(settings.getMissingCode());
			}
		} finally {
			session.close();
		}
	}

	private void verifyFile(File file) {
		if (file.isDirectory()) {
			throw new UserException(I18n.i18n("ExportToMferac.OutputFileIsDirectoryException", "Please choose a valid file and not a directory!"));
		}
	}

	/**
	 * Handles the export of data to Mferac.
	 */
	public void handleExport() {
		LongRunningTaskUtils.runTask(this, new LongRunningTask() {
			@Override
			public void run(ProgressCallBack progressCallBack) {
				try {
					minorText = I18n.i18n("ExportToMferac.ExportingInvoicesMessage", "Exporting invoices");
					try {
						exportInvoices(invoicesFileField.getFile(), invoicesIssuedDateIntervalField.getDateTimeInterval(), progressCallBack);
					} catch (FileNotFoundException e) {
						throw new UserException(e, I18n.i18n("ExportToMferac.FileNotFoundException", 
								"File {0} not found!", new Object[]{invoicesFileField.getFile().getAbsolutePath()}));
					}
				} catch (UnsupportedEncodingException e) {
					throw new UserException(e, I18n.i18n("ExportToMferac.UnsupportedEncoding", "Encoding CP1250 is not supported!"));
				}
			}
			
			@Override
			public String getTitle() {
				return I18n.i18n("ExportToMferac.ExportingTitle", "Exporting...");
			}
			
			@Override
			public String getMajorText() {
				return I18n.i18n("ExportToMferac.ExportingMajorText", "Exporting data to Mferac");
			}
			
			@Override
			public String getMinorText() {
				return minorText;
			}
			
			@Override
			public boolean isMinorTextVisible() {
				return true;
			}
			
			@Override
			public void performAfterCompletion() {
				MgOptionPane.showMessageDialog(ExportToMferac.this, 
						I18n.i18n("ExportToMferac.ExportCompleteMessage", "Export of files for Mferac complete!"), 
						I18n.i18n("ExportToMferac.ExportCompleteTitle", "Export complete"), 
						MgOptionPane.MessageType.INFORMATION_MESSAGE);
			}
		});
	}
	
	private void exportInvoices(File file, 
			DateTimeInterval dateInterval, 
			final ProgressCallBack progressCallBack) throws FileNotFoundException, UnsupportedEncodingException {
		progressCallBack.updateProgress(0);
		
		final PrintWriter writer = new PrintWriter(file, OUTPUT_FILE_ENCODING);
		final Session session = HibernateUtils.createSession();
		
		try {
			Query q = session.createQuery("SELECT id FROM Invoice " +
					"WHERE vatInvoice = true " + 
					DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "documentTimestamp") + 
					" ORDER BY documentTimestamp");
			DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
			final List<Long> ids = q.list();
			final TextExporter exporter = new TextExporter();
			
			BatchedEntityProcess<Invoice> process = new BatchedEntityProcess<Invoice>(ids, 1000, session, Invoice.class) {
				@Override
				public void run(Invoice invoice, Session session) {
					progressCallBack.updateProgress((int)((float)count * 100.0 / ids.size()));
					
					Order order = invoice.getOrder();
					
					String code = (order.getVendor().getParty().getCode());
					if (code == null || code.trim().isEmpty()) {
						code = missingCodeField.getText();
					}
					exporter.add(code, 10);
					exporter.add(order.isVendorVatLiable() ? "D" : "N");	
					
					exporter.add(invoice.getNumber().toString(), 20);
					if (code != null && code.length() >= 5) {
						exporter.add(code.substring(0, 4), 10);
					} else {
						exporter.add(code, 10);
					}
					exporter.add(invoice.isVatInvoice() ? "T4" : "T9");
					
					PartySummary purchaserSummary = order.getPurchaser();
					if (purchaserSummary == null) {
						exporter.add("", 10);
					} else {
						String vatNumber = purchaserSummary.getParty().getVatNumber();
						if (vatNumber != null && vatNumber.toUpperCase().startsWith("SI")) {
							vatNumber = vatNumber.substring(2);
						}
						
						exporter.add(vatNumber, 10);
					}
					exporter.add("", 10);
					
					if (purchaserSummary == null) {
						exporter.add("N");
					} else {
						exporter.add(purchaserSummary.getParty().getVatLiableType() == VatLiableType.YES ? "D" : "N");
					}
					
					exporter.add("", 255);
					exporter.add("", 35);
					
					exporter.add(dateFormat.format(invoice.getDocumentTimestamp()));
					exporter.add(dateFormat.format(invoice.getDispatchDate()));
					exporter.add(dateFormat.format(invoice.getPaymentDueDate()));
					exporter.add("", 10);
					exporter.add(dateFormat.format(invoice.getVatTimestamp()));
					exporter.add("", 2);
					exporter.add("", 22);
					exporter.add("", 15);
					exporter.add("", 15);
					
					exporter.add("", 35);
					exporter.add(preparedByPersonField.getText(), 35);
					exporter.add(preparedByPhoneNumberField.getText(), 20);
					exporter.add(preparedByFaxNumberField.getText(), 20);
					exporter.add(personResponsibleField.getText(), 35);
					exporter.add("", 2000);
					exporter.add(invoice.getComment(), 2000);
					
					// columns up to here are shared by all lines of the invoice
					int columns = exporter.getColumnCount();
					
					for (DocumentPrintLine line : Order.getDocumentPrintLines(invoice.getOrderLines(), true)) {
						exporter.add(line.getProductName(), 140);
						exporter.add(formatDecimal(line.getAmount(), 26));
						exporter.add(line.getMetric().getName(), 35);
						exporter.add(formatDecimal(line.getNetUnitPrice().getAmount(), 26));
						exporter.add(formatDecimal(line.getDiscount() == null ? null : line.getDiscount().getPercentage(), 26));
						exporter.add(formatDecimal(line.getTaxOnLine() == null ? null : line.getTaxOnLine().getPercentage(), 26));
						exporter.add(formatDecimal(line.getTotalNetPrice().getAmount(), 26));
						exporter.add(formatDecimal(line.getTotalGrossPrice().getAmount(), 26));
						exporter.add(budgetAccountField.getText(), 6);
						exporter.add(accountField.getText(), 4);
						exporter.add(subAccountField.getText(), 6);
						exporter.add(costCenterField.getText(), 10);
						exporter.add(line.getDescription(), 2000);
						exporter.add("", 2);
						writer.write(exporter.getRowAsTabDelimited() + "\t\r\n");
						exporter.clearFrom(columns);
					}
					exporter.clear();
				}
			};
			process.start();
			
			if (writer.checkError()) {
				throw new UserException(I18n.i18n("ExportToMferac.WriteErrorException", 
						"Error writing file {0}!", new Object[]{file.getAbsolutePath()}));
			}
		} finally {
			writer.close();
			session.close();
		}
	}

	private static String formatDecimal(BigDecimal value, int numberOfPlaces) {
		return String.format("%.2f", value == null ? BigDecimal.ZERO : value.setScale(2, BigDecimal.ROUND_HALF_UP));
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(12, 2, new Insets(0, 0, 0, 0), -1, -1));
		okCancel = new JOkCancel();
		mainPanel.add(okCancel, new GridConstraints(11, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		invoicesIssuedDateIntervalField = new JDateIntervalChooser();
		mainPanel.add(invoicesIssuedDateIntervalField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Issued from:");
		mgLabel1.setZz_i18n("ExportToMferac.IssuedLabel");
		mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Invoices export file:");
		mgLabel2.setZz_i18n("ExportToMferac.InvoicesExportFileLabel");
		mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		invoicesFileField = new MgFileBrowseField();
		mainPanel.add(invoicesFileField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Person responsible:");
		mgLabel3.setZz_i18n("ExportToMferac.PersonResponsibleLabel");
		mainPanel.add(mgLabel3, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		personResponsibleField = new MgTextField();
		personResponsibleField.setColumns(30);
		personResponsibleField.setMaxLength(30);
		mainPanel.add(personResponsibleField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Budget account:");
		mgLabel4.setZz_i18n("ExportToMferac.BudgetAccountLabel");
		mainPanel.add(mgLabel4, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		budgetAccountField = new MgTextField();
		budgetAccountField.setColumns(6);
		budgetAccountField.setMaxLength(6);
		mainPanel.add(budgetAccountField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Account:");
		mgLabel5.setZz_i18n("ExportToMferac.AccountLabel");
		mainPanel.add(mgLabel5, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		accountField = new MgTextField();
		accountField.setColumns(4);
		accountField.setMaxLength(4);
		mainPanel.add(accountField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("Subaccount:");
		mgLabel6.setZz_i18n("ExportToMferac.SubaccountLabel");
		mainPanel.add(mgLabel6, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		subAccountField = new MgTextField();
		subAccountField.setColumns(6);
		subAccountField.setMaxLength(6);
		mainPanel.add(subAccountField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel7 = new MgLabel();
		mgLabel7.setText("Cost center:");
		mgLabel7.setZz_i18n("ExportToMferac.CostCenterLabel");
		mainPanel.add(mgLabel7, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		costCenterField = new MgTextField();
		mainPanel.add(costCenterField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel8 = new MgLabel();
		mgLabel8.setText("When OU code is empy use:");
		mgLabel8.setZz_i18n("ExportToMferac.MissingCodeLabel");
		mainPanel.add(mgLabel8, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		missingCodeField = new MgTextField();
		mainPanel.add(missingCodeField, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel9 = new MgLabel();
		mgLabel9.setText("Prepared by person:");
		mgLabel9.setZz_i18n("ExportToMferac.PreparedByPersonLabel");
		mainPanel.add(mgLabel9, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		preparedByPersonField = new MgTextField();
		preparedByPersonField.setColumns(30);
		preparedByPersonField.setMaxLength(30);
		mainPanel.add(preparedByPersonField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel10 = new MgLabel();
		mgLabel10.setText("Phone number:");
		mgLabel10.setZz_i18n("ExportToMferac.PreparedByPhoneLabel");
		mainPanel.add(mgLabel10, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		preparedByPhoneNumberField = new MgTextField();
		preparedByPhoneNumberField.setColumns(30);
		preparedByPhoneNumberField.setMaxLength(30);
		mainPanel.add(preparedByPhoneNumberField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		preparedByFaxNumberField = new MgTextField();
		preparedByFaxNumberField.setColumns(30);
		preparedByFaxNumberField.setMaxLength(30);
		mainPanel.add(preparedByFaxNumberField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel11 = new MgLabel();
		mgLabel11.setText("FAX number:");
		mgLabel11.setZz_i18n("ExportToMferac.PreparedByFaxLabel");
		mainPanel.add(mgLabel11, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		mgLabel1.setLabelFor(invoicesIssuedDateIntervalField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
