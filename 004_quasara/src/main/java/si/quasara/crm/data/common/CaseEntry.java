/*
 * Common read-only view that Task and Communication both implement, giving each entry of a case a
 * type label, time, author, assignee and description.
 */
package si.quasara.crm.data.common;

import java.util.Date;

import si.quasara.blagajna.common.data.DataClassProvider;
import si.quasara.blagajna.party.data.common.Party;

public interface CaseEntry extends DataClassProvider {
    String getEntryType();

    Date getEntryTimestamp();

    Party getEntryUserParty();

    Party getAssigneeParty();

    String getEntryDescription();
}
