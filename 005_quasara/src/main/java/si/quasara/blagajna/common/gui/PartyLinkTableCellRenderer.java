/*
 * When a hyperlink cell is activated, this class opens a standalone party form. Subclasses look up
 * the row's Party inside a Hibernate session that is opened for that one click.
 */
package si.quasara.blagajna.common.gui;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.gui.PartyForm;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class PartyLinkTableCellRenderer<ROWDATA> extends HyperlinkTableCellRenderer<ROWDATA> {

	public void actionPerformed(JSuperTable superTable, ROWDATA value, int row, int col, Object valueAt) {
		Session session = HibernateUtils.createSession();
		try {
			Party party = getParty(value, session);
			// A null party opens nothing. The finally block still closes the session.
			if (party == null) return;
			PartyForm.showStandaloneForm(superTable, party);
		} finally {
			// Closing in finally releases the session on every path, including when getParty or
			// showing the form throws. The form is shown while the session is still open.
			session.close();
		}
	}

	protected abstract Party getParty(ROWDATA rowData, Session session);
}
