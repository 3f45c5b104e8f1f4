/*
 * Checks a username and password taken from the request's root attributes and answers with one CSV
 * record, "true" when a matching user is found. The request is parsed before the selling check
 * runs. A failed selling check or clock-in check ends the action early with no record written, and
 * the clock-in check leaves its message in the attributes map.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.transform.Source;

import org.hibernate.Session;

import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class AuthenticateAction extends WriteAction {

    private Source request;
    private Map<String, String> attributes;

    public AuthenticateAction(CsvWriter csv, Source request, Map<String, String> attributes) throws IOException {
        super(csv);
        this.request = request;
        this.attributes = attributes;
    }

    @Override
    public void execute() throws IOException {
        StringReader stringReader = new StringReader(getData(request));
        // requestAttributes holds the incoming credentials, while attributes is the separate map
        // passed to the constructor, where the checks put their messages.
        Map<String, String> requestAttributes = parseAttributes(getRootElement(stringReader));
        if (!SaleConstraintsHelper.checkSellingInProgress(attributes)) return;
        Session session = HibernateUtils.createSession();
        try {
            UserDAO dao = UserDAO.getInstance(session);
            User user = null;
            user = dao.find(requestAttributes.get("username"), requestAttributes.get("password"), true, true);
            if (!checkUserClockedIn(session, user, attributes)) return;
            csv.write(new Boolean(user != null).toString());
            csv.endRecord();
        } finally {
            session.close();
        }
    }
}
