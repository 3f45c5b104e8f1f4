/*
 * Checks a username and password sent as root element attributes and writes a single CSV record of
 * true or false. Nothing is written when selling is not in progress, or when the found user must
 * clock in first and has not; the error is then in the response attributes instead.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class AuthenticateAction extends WriteAction {
	private String request;
	private Map<String, String> attributes;

	public AuthenticateAction(final CsvWriter csv, final String request,
			final Map<String, String> attributes) throws IOException {
		super(csv);
		this.request = request;
		this.attributes = attributes;
	}

	/**
	 * Request body:
	 * 1. root element with username and password attributes
	 * Response: login result
	 */
	@Override
	public void execute() throws IOException {
		StringReader stringReader = new StringReader(request);
		// Request attributes are kept apart from the response map that receives errors.
		Map<String, String> requestAttributes = parseAttributes(getRootElement(stringReader));
		if (!checkSellingInProgress(attributes)) {
			return;
		}
		Session session = HibernateUtils.createSession();
		try {
			User user = null;
			user = UserDAO.getInstance(session).find(
					requestAttributes.get("username"),
					requestAttributes.get("password"), true, true);
			if (!checkUserClockedIn(session, user, attributes)) {
				return;
			}
			// An unknown login gives a null user, which passes the clock-in check, so false is
			// written.
			csv.write(Boolean.valueOf((user != null)).toString());
			csv.endRecord();
		} finally {
			session.close();
		}
	}
}
