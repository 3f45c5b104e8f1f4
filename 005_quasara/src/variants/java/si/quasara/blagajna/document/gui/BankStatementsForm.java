/*
 * Lists bank statements in a table with an edit form, and imports, locks, unlocks and deletes
 * them. Import asks for a bank account, picks an importer by the account's file format, and lets
 * the user choose a file that importer accepts. It parses the file, then saves one new statement
 * per distinct line date, with its lines, in a single transaction. Lock, unlock and delete each
 * open their own Hibernate session and transaction, and roll back the whole batch on failure.
 * SelectorForm is a separate account-picker panel that records the last action command it
 * received.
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
import si.quasara.blagajna.till.data.BankAccount;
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

public class BankStatementsForm extends JTableAndEditForm<BankStatementForm, BankStatement>
{
    public BankStatementsForm()
    {
	super(I18n.i18n("BankStatementsForm.Title", "Bank statements"),
	      new JSuperTable(getTableColumnProviders()), new BankStatementsFilterForm(), true, false, true,
	      User.currentUser().isHardcoded());

	getSuperTable().addTableAction(new SuperTableAction(ActionGroup.FILE, I18n.actionI18n(
	    "BankStatmentsForm.ImportStatements", "&Import statements", "", "Imports a bank statment from file"), true)
	{
	    @Override
	    public void performAction(ActionEvent e)
	    {
		BankAccount bankAccount = SelectBankAccountDialog.show(BankStatementsForm.this,
		    I18n.i18n("BankStatementsForm.BankAccountSelectorMessage",
			"Select the bank account to import the statment into"), BankStatementsForm.this.getListSession());
		// A null account means the dialog was left without a choice, so nothing is imported.
		if (bankAccount == null) return;

		// The importer comes from the account's file format, so both the file filter and the
		// parsing match that account.
		BankStatementImporter importer = BankStatementImporter.getInstance(bankAccount.getFileFormat());

		JFileChooser fileChooser = createFileChooser(importer);
		int returnState = fileChooser.showOpenDialog(BankStatementsForm.this);

		if (returnState == JFileChooser.APPROVE_OPTION)
		{
		    File file = new File(fileChooser.getSelectedFile().getParent(), fileChooser.getSelectedFile().getName());
		    importBankStatement(importer, file, bankAccount);
		}
	    }
	});

	addRowDecorator();
	addLockActions();
    }

    private void addLockActions()
    {
	// Lock and unlock are row actions, and both require the BANK_STATEMENT_LOCKING privilege.
	SuperTableAction lockAction = new SuperTableAction(ActionGroup.EDIT,
	    I18n.actionI18n("BankStatementsForm.LockStatement", "Lock statement"), true, false, true, false, true)
	{
	    @Override
	    public void performAction(ActionEvent e)
	    {
		lockSelection(true);
	    }
	};
	lockAction.setPrivilege(Privilege.BANK_STATEMENT_LOCKING);
	getSuperTable().addRowAction(lockAction);

	SuperTableAction unlockAction = new SuperTableAction(ActionGroup.EDIT,
	    I18n.actionI18n("BankStatementsForm.UnlockStatement", "Unlock statement"), true, false, true, false, true)
	{
	    @Override
	    public void performAction(ActionEvent e)
	    {
		lockSelection(false);
	    }
	};
	unlockAction.setPrivilege(Privilege.BANK_STATEMENT_LOCKING);
	getSuperTable().addRowAction(unlockAction);
    }

    private void addRowDecorator()
    {
	getSuperTable().setRowDecorator(new TableRowDecorator()
	{
	    @Override public Color getRowTextColor(int rowIndex, Object rowData)
	    {
		BankStatement bankStatement = (BankStatement) rowData;
		// Locked statements get black text, and unlocked ones return null so the decorator sets no
		// colour for them.
		return bankStatement.isLocked() ? Color.BLACK : null;
	    }

	    @Override public String getRowToolTipText(int rowIndex, Object rowData)
	    {
		BankStatement bankStatement = (BankStatement) rowData;
		return bankStatement.isLocked() ? I18n.i18n("BankStatementLinesForm.StatementIsLocked",
		    "Statement's structure is locked, only payments and plans can be changed") : null;
	    }
	});
    }

    protected void lockSelection(boolean lock)
    {
	// Each selected statement is reloaded by id in a new session, so changes go to an attached
	// instance and not to the table's copy. All changes commit together, and a RuntimeException
	// rolls back every one and skips the table refresh.
	List<BankStatement> summaries = getSelectedDataObjects();

	Session session = HibernateUtils.createSession();

	try
	{
	    Transaction tx = null;
	    try
	    {
		tx = session.beginTransaction();

		for (BankStatement summary : summaries)
		{
		    BankStatement bankStatement = (BankStatement) session.load(BankStatement.class, summary.getId());
		    bankStatement.setLocked(lock);
		    bankStatement.save(session);
		}
		tx.commit();
	    }
	    catch (RuntimeException e)
	    {
		// tx is still null if beginTransaction itself threw, so there is nothing to roll back.
		if (tx != null) tx.rollback();
		throw e;
	    }
	}
	finally
	{
	    session.close();
	}

	getSuperTable().updateObjects(summaries);
    }

    private JFileChooser createFileChooser(BankStatementImporter importer)
    {
	JFileChooser fileChooser = new JFileChooser();
	FileFilter filter = new MyFilter()
	{
	    @Override
	    public boolean accept(File f)
	    {
		// Directories pass the filter so the user can browse folders, while files must match the
		// importer's name rule.
		return f.isDirectory() || importer.fileNameMatches(f.getName());
	    }

	    @Override
	    public String getDescription()
	    {
		return importer.getDescription();
	    }

	    @Override
	    public BankStatementImporter getImporterInstance()
	    {
		return importer;
	    }
	};
	// Removing the default filters and turning off accept-all leaves the importer's filter as the
	// only choice.
	fileChooser.resetChoosableFileFilters();

	fileChooser.addChoosableFileFilter(filter);
	fileChooser.setAcceptAllFileFilterUsed(false);
	fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

	return fileChooser;
    }

    private void importBankStatement(BankStatementImporter importer, File file, BankAccount bankAccount)
    {
	try
	{
	    // The file is parsed before any session opens, so a read failure leaves the database
	    // untouched. FileNotFoundException must be caught before its superclass IOException, which
	    // gives it its own message.
	    importer.importStatementFromFile(file);
	}
	catch (FileNotFoundException ex)
	{
	    throw new UserException(ex, I18n.i18n("BankStatementForm.FileNotFound", "File does not exist"));
	}
	catch (IOException ex)
	{
	    throw new UserException(ex, I18n.i18n("BankStatementForm.FileReadError", "File read error"));
	}

	Session session = HibernateUtils.createSession();

	try
	{
	    Transaction tx = null;

	    try
	    {
		tx = session.beginTransaction();

		// Lines are grouped by Date equality, which compares exact milliseconds. For example,
		// lines dated d1, d1, d2 create two statements, the first holding two lines.
		Map<Date, BankStatement> map = new HashMap<Date, BankStatement>();
		DateFormat format = new SimpleDateFormat("dd. MM. yyyy");
		for (BankStatementImporter.LineSummary line : importer.getBankStatementLines())
		{
		    Date date = line.getDate();
		    BankStatement statement = map.get(date);
		    if (statement == null)
		    {
			String number = line.getStatementNumber();
			// With no statement number from the file, the date is used instead, as a two-digit
			// day, two-digit month and four-digit year separated by ". ".
			if (number == null) number = format.format(date);
			statement = new BankStatement(number, date, bankAccount, true);
			session.save(statement);
			map.put(date, statement);
		    }

		    BankStatementLine bankStatementLine = new BankStatementLine(line.getPartyName(),
			line.getPartyAccountNumber(), line.getPurposeOfPayment(), line.getOurReference(),
			line.getTheirReference(), line.getPaymentAmount());
		    // Each line is saved and added to its statement's collection inside the same
		    // transaction, so a later failure rolls back both.
		    session.save(bankStatementLine);

		    statement.getBankStatementLines().add(bankStatementLine);
		}

		// The table gets the new statements only after a successful commit. An exception rolls
		// back and rethrows before any statement is added.
		tx.commit();

		for (BankStatement statement : map.values())
		{
		    superTable.addObject(statement);
		}
	    }
	    catch (Exception e)
	    {
		if (tx != null) tx.rollback();
		throw e;
	    }
	}
	finally
	{
	    session.close();
	}
    }

    protected BankStatementForm createEditForm()
    {
	return new BankStatementForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders()
    {
	List<TableColumnProvider> list = new ArrayList<TableColumnProvider>();
	// The columns are date (short zero-padded format), statement number, the bank account's name
	// read through the path "bankAccount.name", and the locked flag. LastModifiedColumns then
	// appends its columns after these.
	list.addAll(Arrays.asList(new PropertyPathTableColumnProvider[] { new PropertyPathTableColumnProvider("date",
	    I18n.i18n("Documents.BankStatementsForm.Date", "Date"), Date.class, "date", new MgTableCellRenderer(
		I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))), new PropertyPathTableColumnProvider(
	    I18n.i18n("Documents.BankStatementsForm.StatementNumber", "Number"), String.class, "statementNumber"),
	    new PropertyPathTableColumnProvider(I18n.i18n("Documents.BankStatementsForm.BankAccount", "Bank account"),
		String.class, "bankAccount.name"), new PropertyPathTableColumnProvider(
		I18n.i18n("Documents.BankStatementsForm.Locked", "Locked"), boolean.class, "locked") }));

	LastModifiedColumns.addTo(list);

	return list;
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete)
    {
	Session session = HibernateUtils.createSession();
	Transaction tx = null;
	try
	{
	    // The statement is loaded into this session before the transaction starts. If loading
	    // fails, tx stays null and the rollback is skipped.
	    BankStatement statemement = (BankStatement) HibernateUtils.loadInSession(session, (BankStatement) deletable);
	    tx = session.beginTransaction();
	    // The lines are deleted before their statement, all in one transaction. True is returned
	    // only after the commit succeeds, while a failure rolls back and rethrows.
	    for (BankStatementLine line : statemement.getBankStatementLines())
		line.delete(session);
	    statemement.delete(session);
	    tx.commit();
	}
	catch (RuntimeException e)
	{
	    if (tx != null) tx.rollback();
	    throw e;
	}
	finally
	{
	    session.close();
	}
	return true;
    }

    /**
     * A file filter that also exposes the importer it was built for.
     */
    private abstract class MyFilter extends FileFilter
    {
	public abstract BankStatementImporter getImporterInstance();
    }

    /**
     * A panel for choosing a bank account: a label and combo box above, with OK/Cancel below. It
     * keeps the action command of the last event sent to its own listeners.
     */
    public static class SelectorForm extends JPanel
    {
	MgLabel bankAccountLabel;
	MgComboBox bankAccountCombo;
	JOkCancel okCancel;
	String actionCommand;

	public SelectorForm(List<BankAccount> bankAccounts)
	{
	    bankAccountLabel = new MgLabel(I18n.widgetI18n("BankStatementsForm$SelectorForm.BankAccount", "Bank account"));
	    bankAccountCombo = new MgComboBox(bankAccounts.toArray());
	    bankAccountCombo.setRenderer(MgListCellRenderer.createNameRenderer());
	    okCancel = new JOkCancel();

	    // Grid cells fill row by row, so the empty JPanel sits in the bottom-left cell and puts
	    // OK/Cancel under the combo box.
	    setLayout(new GridLayout(2, 2, 5, 5));
	    add(bankAccountLabel);
	    add(bankAccountCombo);
	    add(new JPanel());
	    add(okCancel);

	    // This listener, added first, stores each event's command so getActionCommand can report
	    // how the panel was closed.
	    addActionListener(new ActionListener()
	    {
		@Override public void actionPerformed(ActionEvent e)
		{
		    actionCommand = e.getActionCommand();
		}
	    });
	    // Events from the OK/Cancel buttons go to a ForwardingActionListener built on this panel.
	    okCancel.addActionListener(new ForwardingActionListener(this));
	}

	public BankAccount getBankAccount()
	{
	    return (BankAccount) bankAccountCombo.getSelectedItem();
	}

	public void addActionListener(ActionListener actionListener)
	{
	    // Listeners are kept in JComponent's listenerList under the ActionListener.class key.
	    listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener)
	{
	    listenerList.remove(ActionListener.class, actionListener);
	}

	public String getActionCommand()
	{
	    // Null until the panel's first action event arrives.
	    return actionCommand;
	}
    }
}
