/*
 * Lets the user call a party by choosing one of its phone numbers: performAction reloads the party
 * from getParty in a new Hibernate session and lists its numbers in a popup menu, and each item
 * passes its raw number to initiateCall.
 */
package si.quasara.blagajna.voip;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class CallPartyAction extends CallAction {

	public void performAction(ActionEvent e) {
		Party party = getParty();
		// With no party there is nothing to list, so no session is opened.
		if (party == null) return;
		Session session = HibernateUtils.createSession();
		try {
			party = HibernateUtils.loadInSession(session, party);
			Set<PhoneNumber> phoneNumbers = party.getPhoneNumbers();
			JPopupMenu popupMenu = new JPopupMenu();
			// An empty set yields one item with no listener, so choosing it does nothing.
			if (phoneNumbers.isEmpty()) {
				JMenuItem menuItem = new JMenuItem("Ni telefonskih številk");
				popupMenu.add(menuItem);
			} else {
				for (final PhoneNumber number : phoneNumbers) {
					JMenuItem menuItem = new JMenuItem(number.toLocalizedString());
					popupMenu.add(menuItem);
					menuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							initiateCall(number.getNumber());
						}
					});
				}
			}
			Component button = (Component) e.getSource();
			// Showing at y equal to the source's height places the menu just below the button.
			popupMenu.show(button, 0, button.getHeight());
		} finally {
			session.close();
		}
	}

	@Override
	protected String getPhoneNumber() {
		// Calls here go through initiateCall with the chosen number, so this lookup throws if
		// reached.
		throw new UnsupportedOperationException("not used");
	}

	protected abstract Party getParty();
}
