/*
 * Lists bank statements and lets the user import them from a file, lock or unlock selected ones,
 * and delete a statement with its lines. An import picks bank account settings in a dialog, takes
 * the importer for that settings' file format, and lets the user choose a file filtered by that
 * same importer. The file is parsed, then one transaction creates one statement per distinct date
 * and one line per parsed entry. Statements are put into the table only after the commit. Locked
 * statements get black text and an explanatory tooltip. SelectorForm is a separate panel with an
 * account combo and OK/Cancel that records the last action command it receives.
 */
package si.quasara.blagajna.document.gui;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.document.BankStatementImporter;
import si.quasara.blagajna.document.data.BankStatement;
import si.quasara.blagajna.document.data.BankStatementLine;
import si.quasara.blagajna.order.gui.SelectBankAccountDialog;
import si.quasara.blagajna.till.data.BankStatementSettings;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class BankStatementsForm extends JTableAndEditForm<BankStatementForm, BankStatement> {

	public BankStatementsForm() {
		super(I18n.i18n("BankStatementsForm.Title", "Bank statements"),
			new JSuperTable(getTableColumnProviders()), new BankStatementsFilterForm(),
			true, false, true, User.currentUser().isHardcoded()
		);
		// The import action lives in the FILE group. Each stage below returns quietly if the user
		// cancels.
		getSuperTable().addTableAction(new SuperTableAction(ActionGroup.FILE,
			I18n.actionI18n("BankStatmentsForm.ImportStatements", "&Import statements", "",
				"Imports a bank statment from file"),
			true) {
			@Override
			public void performAction(ActionEvent e) {
				BankStatementSettings bankStatementSettings = SelectBankAccountDialog.show(BankStatementsForm.this,
					I18n.i18n("BankStatementsForm.BankAccountSelectorMessage",
						"Select the bank account to import the statment into"),
					getListSession()
				);
				// A null result means the dialog was dismissed, so nothing is imported.
				if (bankStatementSettings == null) {
					return;
				}
				// The same importer instance drives the file filter and the parsing, so the files
				// offered match the format being parsed.
				final BankStatementImporter importer = BankStatementImporter.getInstance(bankStatementSettings.getFileFormat());
				JFileChooser fileChooser = createFileChooser(importer);
				int returnState = fileChooser.showOpenDialog(BankStatementsForm.this);
				// Cancel or error states of the chooser do nothing.
				if (returnState == JFileChooser.APPROVE_OPTION) {
					File file = new File(fileChooser.getSelectedFile().getParent(),
						fileChooser.getSelectedFile().getName()
					);
					importBankStatement(importer, file, bankStatementSettings);
				}
			}

		});
		addRowDecorator();
		addLockActions();
	}

	private void addLockActions() {
		// Lock and unlock differ only in the flag passed to lockSelection; both require the
		// BANK_STATEMENT_LOCKING privilege.
		SuperTableAction lockAction = new SuperTableAction(ActionGroup.EDIT,
			I18n.actionI18n("BankStatementsForm.LockStatement", "Lock statement"), true, false, true, false, true) {
			@Override
			public void performAction(ActionEvent e) {
				lockSelection(true);
			}
		};
		lockAction.setPrivilege(Privilege.BANK_STATEMENT_LOCKING);
		getSuperTable().addRowAction(lockAction);

		SuperTableAction unlockAction = new SuperTableAction(ActionGroup.EDIT,
			I18n.actionI18n("BankStatementsForm.UnlockStatement", "Unlock statement"), true, false, true, false, true) {
			@Override
			public void performAction(ActionEvent e) {
				lockSelection(false);
			}
		};
		unlockAction.setPrivilege(Privilege.BANK_STATEMENT_LOCKING);
		getSuperTable().addRowAction(unlockAction);
	}

	private void addRowDecorator() {
		getSuperTable().setRowDecorator(new TableRowDecorator() {
			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				BankStatement bankStatement = (BankStatement) rowData;
				// Unlocked rows get null instead of a colour, and likewise null for the tooltip
				// below.
				return bankStatement.isLocked() ? Color.BLACK : null;
			}

			@Override
			public String getRowToolTipText(int rowIndex, Object rowData) {
				BankStatement bankStatement = (BankStatement) rowData;
				return bankStatement.isLocked() ? I18n.i18n("BankStatementLinesForm.StatementIsLocked",
					"Statement's structure is locked, only payments and plans can be changed") : null;
			}
		});
	}

	/**
	 * Each selected statement is reloaded by id in a fresh session before its flag is changed. The
	 * transaction is committed only when every statement was saved, otherwise it is rolled back. The
	 * table is then refreshed with the originally selected objects.
	 */
	protected void lockSelection(boolean lock) {
		List<BankStatement> summaries = getSelectedDataObjects();
		HibernateUtils.runWithSession(session -> {
			for (BankStatement summary : summaries) {
				// Hibernate's load works from the id alone; if no row exists for that id, an
				// exception is raised when the object is first used.
				BankStatement bankStatement = (BankStatement) session.load(BankStatement.class, summary.getId());
				bankStatement.setLocked(lock);
				bankStatement.save(session);
			}
		});
		getSuperTable().updateObjects(summaries);
	}

	private JFileChooser createFileChooser(final BankStatementImporter importer) {
		JFileChooser fileChooser = new JFileChooser();
		javax.swing.filechooser.FileFilter filter = new MyFilter() {
			@Override
			public boolean accept(File f) {
				// Directories are accepted so the user can still navigate the folders.
				return f.isDirectory() || importer.fileNameMatches(f.getName());
			}
			@Override
			public String getDescription() {
				return importer.getDescription();
			}
			@Override
			public BankStatementImporter getImporterInstance() {
				return importer;
			}
		};
		// Removing the default filters and the accept-all filter leaves the importer's filter as
		// the only choice, and FILES_ONLY keeps directories from being returned as the selection.
		fileChooser.resetChoosableFileFilters();
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		return fileChooser;
	}

	private void importBankStatement(final BankStatementImporter importer, File file,
		BankStatementSettings bankStatementSettings) {

		try {
			// Parsing finishes before any session is opened, so a file error is reported as a
			// UserException with no database work. FileNotFoundException is caught first because
			// it is a subclass of IOException.
			importer.importStatementFromFile(file);
		} catch (FileNotFoundException ex) {
			throw new UserException(ex, I18n.i18n("BankStatementForm.FileNotFound", "File does not exist"));
		} catch (IOException ex) {
			throw new UserException(ex, I18n.i18n("BankStatementForm.FileReadError", "File read error"));
		}

		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = null;
			try {
				tx = session.beginTransaction();

				// Keyed by Date value, so parsed lines with equal dates share one statement.
				Map<Date, BankStatement> map = new HashMap<Date, BankStatement>();
				DateFormat format = new SimpleDateFormat("dd. MM. yyyy");
				// One statement per date
				for (BankStatementImporter.LineSummary line : importer.getBankStatementLines()) {
					Date date = line.getDate();
					BankStatement statement = map.get(date);
					if (statement == null) {
						// Uses the statement number from the file when present; otherwise the date
						// is formatted with the pattern above.
						String number = line.getStatementNumber();
						if (number == null) {
							number = format.format(date);
						}
						statement = new BankStatement(number, date, bankStatementSettings, true);
						// The statement is saved the first time its date is seen, before any of
						// its lines are attached.
						session.save(statement);
						map.put(date, statement);
					}
					BankStatementLine bankStatementLine = new BankStatementLine(
						line.getPartyName(), line.getPartyAccountNumber(),
						line.getPurposeOfPayment(), line.getOurReference(), line.getTheirReference(), line.getPaymentAmount());
					session.save(bankStatementLine);
					// Each line is saved and then added to its statement's collection within the
					// same transaction.
					statement.getBankStatementLines().add(bankStatementLine);
				}
				tx.commit();
				// Statements are added to the table after the commit.
				for (BankStatement statement : map.values()) {
					superTable.addObject(statement);
				}
			} catch (Exception e) {
				// Rolls back only a transaction that was started and is still active. Checked
				// exceptions are wrapped in RuntimeException, and the session is closed in the
				// finally block on every path.
				if (tx != null && tx.isActive()) {
					tx.rollback();
				}
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				throw new RuntimeException(e);
			}
		} finally {
			session.close();
		}
	}

	@Override
	protected BankStatementForm createEditForm() {
		return new BankStatementForm();
	}

    /**
     * Static because it is called as an argument to the super constructor.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
		List<TableColumnProvider> list = new ArrayList<TableColumnProvider>();
		list.addAll(Arrays.asList(
			new PropertyPathTableColumnProvider(
				"date",
				I18n.i18n("Documents.BankStatementsForm.Date", "Date"),
				Date.class, "date",
				new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
			new PropertyPathTableColumnProvider(
				I18n.i18n("Documents.BankStatementsForm.StatementNumber", "Number"),
				String.class, "statementNumber"),
			new PropertyPathTableColumnProvider(
				I18n.i18n("Documents.BankStatementsForm.BankAccount", "Bank account"),
				String.class, "bankStatementSettings.name"),
			new PropertyPathTableColumnProvider(
				I18n.i18n("Documents.BankStatementsForm.Locked", "Locked"),
				boolean.class, "locked")
		));
		LastModifiedColumns.addTo(list);
		return list;
    }

	@Override
	protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
		// Loads the statement into the session, deletes every line first and the statement itself
		// last, and then reports success.
		HibernateUtils.runWithSession(session -> {
			BankStatement statemement = HibernateUtils.loadInSession(session, (BankStatement) deletable);
			for (BankStatementLine line : statemement.getBankStatementLines()) {
				line.delete(session);
			}
			statemement.delete(session);
		});
		return true;
	}

	/**
	 * A 2x2 grid holding the label and combo on the first row, and an empty placeholder and
	 * OK/Cancel on the second.
	 */
	public static class SelectorForm extends JPanel {
		MgLabel bankAccountLabel = new MgLabel(I18n.widgetI18n("BankStatementsForm$SelectorForm.BankAccount", "Bank account"));
		MgComboBox bankAccountCombo;
		JOkCancel okCancel;
		String actionCommand;

		public SelectorForm(List<BankStatementSettings> bankStatementSettings) {
			bankAccountCombo = new MgComboBox(bankStatementSettings.toArray());
			bankAccountCombo.setRenderer(MgListCellRenderer.createNameRenderer());

			okCancel = new JOkCancel();

			setLayout(new GridLayout(2, 2, 5, 5));

			add(bankAccountLabel);
			add(bankAccountCombo);
			add(new JPanel());
			add(okCancel);

			// Stores the command of the latest event delivered to this panel's own listeners,
			// which getActionCommand later returns.
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionCommand = e.getActionCommand();
				}
			});
			okCancel.addActionListener(new ForwardingActionListener(this));
		}

		/**
		 * The combo items are the BankStatementSettings passed to the constructor, so the cast
		 * holds for any selected item.
		 */
		public BankStatementSettings getBankAccount() {
			return (BankStatementSettings) bankAccountCombo.getSelectedItem();
		}

		/**
		 * Uses the listener list inherited from JComponent, since JPanel has no action listener
		 * methods of its own.
		 */
		public void addActionListener(ActionListener actionListener) {
			listenerList.add(ActionListener.class, actionListener);
		}

		public void removeActionListener(ActionListener actionListener) {
			listenerList.remove(ActionListener.class, actionListener);
		}

		public String getActionCommand() {
			return actionCommand;
		}

	}

	/**
	 * A file filter that also exposes the importer it was built for.
	 */
	private abstract class MyFilter extends javax.swing.filechooser.FileFilter {
		public abstract BankStatementImporter getImporterInstance();
	}
}
