/*
 * Sends notification mails when a CRM case gets a new manager or a new priority, or when a task
 * gets a new assignee. Each public send method opens a Hibernate session and loads the recipient
 * user in it. It reads that user's default e-mail and returns silently if the user or the address
 * is missing. Otherwise it builds an HTML body and passes it to MailUtils. The body names the
 * current user as the one who made the change, and the sender address also comes from the current
 * user, with a fixed CRM address as fallback. Task mails reuse the same case description block as
 * case mails.
 */
package si.quasara.blagajna.crm;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.MailUtils;
import si.quasara.crm.data.common.Case;
import si.quasara.crm.data.common.Task;
import si.quasara.crm.data.common.TaskType;

public class CrmMailer {

    /**
     * Fallback sender, used by getSenderEmail when the current user has no default e-mail or its
     * value is empty.
     */
    private static final String SENDER_EMAIL = "CRM <nobody@mailer.example>";
    /**
     * Despite the name, this is an HTML line break, so every body built here is HTML markup, and
     * the values placed in it go through escapeHtml.
     */
    private static final String CRLF = "<br />";


    /**
     * Mails the case manager. The subject appends the case name as plain text, because the subject
     * is not part of the HTML body.
     */
    public static void sendCaseManagerChangedMail(Case caze) {
        sendCaseChangedMail(caze, "[CRM] Dodeljena ti je bila zadeva: " + caze.getName(), MailReason.CASE_MANAGER);
    }

    public static void sendCasePriorityChangedMail(Case caze) {
        sendCaseChangedMail(caze, "[CRM] Spremenjena je bila prioriteta zadeve: " + caze.getName(), MailReason.PRIORITY);
    }


    /**
     * Shared by both case notifications; the reason only selects the opening sentence of the body.
     */
    private static void sendCaseChangedMail(Case caze, String subject, MailReason reason) {
        // The manager has to be loaded in this session before its party and e-mail are read. The
        // finally block closes the session on both early returns and when sending throws.
        Session session = HibernateUtils.createSession();
        try {
            User caseManager = HibernateUtils.loadInSession(session, caze.getCaseManager());
            // A case without a manager, or a manager without a default e-mail, produces no mail
            // and no error.
            if (caseManager == null)
                return;
            ElectronicAddress recipient = caseManager.getParty().getDefaultEmail();
            if (recipient == null)
                return;
            MailUtils.sendMail(getSenderEmail(), recipient.getAddress(), subject, createMailBody(caze, reason));
        } finally {
            session.close();
        }
    }


    /**
     * Selects the intro text in createMailBody; each constant has its own case there.
     */
    private enum MailReason {

        CASE_MANAGER, PRIORITY,
    }


    /**
     * Both reasons put the current user's escaped name ahead of the full case description. With
     * only two constants in MailReason, the default branch is reached only if a constant is added
     * without its own case here.
     */
    private static String createMailBody(Case caze, MailReason reason) {
        switch (reason) {
            case CASE_MANAGER:
                return "Uporabnik " + escapeHtml(User.currentUser().getParty().getName()) + " ti je dodelil naslednjo zadevo:" +
                        CRLF + CRLF +
                        getCaseDescription(caze);
            case PRIORITY:
                return "Uporabnik " + escapeHtml(User.currentUser().getParty().getName()) + " je spremenil prioriteto zadeve:" +
                        CRLF + CRLF +
                        getCaseDescription(caze);
            default:
                return "Zadeva je bila spremenjena:";
        }
    }


    /**
     * Writes one case field per line and escapes every value that is present. A missing value gets
     * a placeholder text instead. The description comes last, after a blank line, and is left out
     * when null. A present address is shown as a link to a maps place page for that same escaped
     * address.
     */
    private static String getCaseDescription(Case caze) {
        Party customer = caze.getCustomer();
        Person contactPerson = caze.getContactPerson();
        return
                "Zadeva: " + escapeHtml(caze.getName()) + CRLF +
                "Prioriteta: " + (caze.getPriority() == null ? "- ni določena -" : escapeHtml(caze.getPriority().toLocalizedString())) + CRLF +
                "Stranka: " + (customer == null ? "- ni določena -" : escapeHtml(customer.getName())) + CRLF +
                "Naslov: " + (customer == null || customer.getDefaultAddress() == null ? "- ni določen -" :
                    "<a href=\"https://www.google.si/maps/place/" + escapeHtml(customer.getDefaultAddress().getFullAddress()) + "\">" +
                            escapeHtml(customer.getDefaultAddress().getFullAddress()) + "</a>") + CRLF +
                "Kontaktna oseba: " + (contactPerson == null ? "- ni določena -" : escapeHtml(contactPerson.getName())) + " (" + (caze.getContactPhoneNumber() == null ? "- ni določena -" : escapeHtml(caze.getContactPhoneNumber())) + ")" + CRLF +
                "Tip zadeve: " + (caze.getType() == null ? "- ni določen -" : escapeHtml(caze.getType().getName())) + CRLF +
                CRLF +
                (caze.getDescription() == null ? "" : escapeHtml(caze.getDescription()));
    }


    /**
     * Escapes the five HTML special characters one by one, so existing entities are escaped again.
     * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Any object is accepted and turned
     * into text with String.valueOf.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Task counterpart of createMailBody. It starts with a header naming the current user, then
     * the task name, the customer of the task's case, the task type, the due date as a short
     * localized date, and the description. A dashed separator follows, then the full case
     * description, or a placeholder when the task has no case.
     */
    private static String createMailBody(Task task) {
        TaskType taskType = task.getType();
        // The customer is looked up through the task's case, so a task with no case shows the
        // placeholder for the customer as well.
        Party customer = task.getCaze() == null ? null : task.getCaze().getCustomer();
        return "Uporabnik " + escapeHtml(User.currentUser().getParty().getName()) + " ti je dodelil naslednjo nalogo:" +
                CRLF + CRLF +
                "Naloga: " + escapeHtml(task.getName()) + CRLF +
                "Stranka: " + (customer == null ? "- ni določena -" : escapeHtml(customer.getName())) + CRLF +
                "Tip naloge: " + (taskType == null ? "- ni določen -" : escapeHtml(taskType.getName())) + CRLF +
                "Rok izvedbe: " + (task.getDueDate() == null ? "- ni določen -" : I18n.i18n(task.getDueDate(), DateFormatKey.SHORT_DATE)) + CRLF +
                CRLF +
                (task.getDescription() == null ? "" : escapeHtml(task.getDescription())) + CRLF +
                CRLF +
                "--------------------------------------------------------------------------------------------" + CRLF +
                CRLF +
                (task.getCaze() == null ? "- zadeva ni določena -" : getCaseDescription(task.getCaze()));
    }


    /**
     * Same flow as sendCaseChangedMail, but the recipient is the task assignee and the body comes
     * from createMailBody(Task).
     */
    public static void sendTaskAssigneeChangedMail(Task task) {
        Session session = HibernateUtils.createSession();
        try {
            User assignee = HibernateUtils.loadInSession(session, task.getAssignee());
            if (assignee == null)
                return;
            ElectronicAddress recipient = assignee.getParty().getDefaultEmail();
            if (recipient == null)
                return;
            MailUtils.sendMail(getSenderEmail(), recipient.getAddress(),
                    "[CRM] Dodeljena ti je bila naloga: " + task.getName(), createMailBody(task));
        } finally {
            session.close();
        }
    }

    /**
     * Returns the value of the current user's default e-mail, or SENDER_EMAIL when there is no
     * such address or its value is empty. The value itself must not be null, since isEmpty is
     * called on it.
     */
    private static String getSenderEmail() {
        ElectronicAddress mail = User.currentUser().getParty().getDefaultEmail();
        if (mail != null && !mail.getValue().isEmpty())
            return mail.getValue();
        return SENDER_EMAIL;
    }
}
