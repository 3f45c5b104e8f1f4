/*
 * Collects, from the BannedUsers element of an upgrade response, which hardcoded users are to be
 * banned and until what date. Each child's username attribute is compared with the usernames from
 * User.getHardcodedUsers(). Only matches whose validTo attribute parses in the day.month.year
 * pattern below are kept. BannedMgUsersInfoManager later reads the keys and asks for an interval
 * per user.
 */
package si.quasara.blagajna.common.upgrade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;

public class BannedMgUsersInfo {

    private Map<User.HardcodedUserOverrides, Date> bannedUsers = new HashMap<User.HardcodedUserOverrides, Date>();
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    public BannedMgUsersInfo(Element partElement) {

        List<Element> bannedUsersElements = partElement.elements();
        for (Element bannedUserElement : bannedUsersElements) {
            assert "user".equals(bannedUserElement.getQualifiedName()) : "Only invoice elements are allowed at this point of upgrade XML";

            parseBannedUser(bannedUserElement);
        }
    }

    private void parseBannedUser(Element bannedUserElement) {
        String username = bannedUserElement.attribute("username").getValue();
        for (User.HardcodedUserOverrides hardcodedUser : User.getHardcodedUsers()) {
            // Unknown names, and a null or empty username, add nothing to the map.
            if (username == null || username.isEmpty() || !hardcodedUser.getUsername().equals(username)) {
                continue;
            }

            Date validToDate = parseValidToDate(bannedUserElement);
            if (validToDate == null) {
                // An unparsable date skips the user; a repeated username overwrites the date
                // stored for the earlier element.
                continue;
            }

            bannedUsers.put(hardcodedUser, validToDate);
        }
    }

    private Date parseValidToDate(Element bannedUserElement) {
        try {
            return DATE_FORMAT.parse(bannedUserElement.attribute("validTo").getValue());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasUsers() {
        return !bannedUsers.isEmpty();
    }

    public Set<User.HardcodedUserOverrides> getBannedUsers() {
        return bannedUsers.keySet();
    }

    /**
     * The interval is given a null start and ends at the stored date; for a user not in the map,
     * both are null.
     */
    public DateTimeInterval getValidityInterval(User.HardcodedUserOverrides bannedUser) {
        return new DateTimeInterval(null, bannedUsers.get(bannedUser));
    }
}
