/*
 * Opens a bank statement for editing when its hyperlink cell in a table is activated. Subclasses
 * only map a row object to a statement id. actionPerformed loads the statement in a new Hibernate
 * session and, if it exists, opens it in a standalone edit window built around a BankStatementForm
 * as an internal frame of the main window.
 */
package si.quasara.blagajna.accounting.gui;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.document.data.BankStatement;
import si.quasara.blagajna.document.gui.BankStatementForm;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class BankStatementLinkTableCellRenderer<ROWDATA> extends HyperlinkTableCellRenderer<ROWDATA> {

    public void actionPerformed(JSuperTable superTable, ROWDATA value, int row, int col, Object valueAt) {
        Session session = HibernateUtils.createSession();
        try {
            // Hibernate's get returns null when no statement has this id, so a stale link opens
            // nothing and shows no message.
            BankStatement bankStatement = (BankStatement)session.get(BankStatement.class, getBankStatementId(value));

            if(bankStatement != null) {
                AbstractStandaloneEditForm standaloneEditForm = new AbstractStandaloneEditForm<BankStatementForm, BankStatement>(bankStatement, true) {
                    protected BankStatementForm createForm() {
                        return new BankStatementForm();
                    }
                };
                Application.getMainWindow().openInternalFrame(standaloneEditForm);
            }
        } finally {
            // Closed in finally, so the session is released even if building or opening the form
            // throws.
            session.close();
        }
    }

    /**
     * The return type is primitive long, so an implementation cannot hand back a null id.
     */
    protected abstract long getBankStatementId(ROWDATA value);
}
