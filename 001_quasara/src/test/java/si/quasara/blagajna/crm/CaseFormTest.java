/*
 * Tests the CRM case form and its entry form against a database that the class creates once, with
 * a display. Each form step runs on the Swing event thread through ProgramDatabase.onEventThread.
 * What a save stored is then read back in a fresh Hibernate session, outside that block. The admin
 * is logged in before any test runs. The database is dropped after the last test.
 */
package si.quasara.blagajna.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;


import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.attachment.data.Attachment;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.crm.data.common.CaseComment;
import si.quasara.crm.data.common.Communication;
import si.quasara.crm.data.common.Task;
import si.quasara.crm.data.internal.InternalCase;
import si.quasara.crm.data.support.SupportCase;

/**
 * A case and its entries, edited in the CRM case form. The form's tables need a display (as under
 * Xvfb); where there is none, the tests do not run.
 */
public class CaseFormTest {

    @BeforeClass
    public static void start() throws Exception {
        // The millisecond suffix gives each run its own database name, so two runs do not share
        // one.
        ProgramDatabase.startWithDisplay("t_caseform_" + System.currentTimeMillis());
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void commentEntryKeepsItsText() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // An entry form is built for a case form; a fresh, empty case form is enough to hold
            // it here.
            CaseEntryForm entryForm = new CaseEntryForm(new CaseForm());
            CaseComment comment = new CaseComment(User.currentUser());
            comment.setText("Stranka je poklicala");
            entryForm.setDataAndUpdateForm(comment, false);
            // getUpdatedData reads the form's fields back into the entry, so the text has to
            // survive the trip from entry to form and back unchanged.
            assertEquals("Stranka je poklicala", ((CaseComment) entryForm.getUpdatedData()).getText());
        });
    }

    @Test
    public void newTaskIsSavedWithTheCase() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            InternalCase caze = new InternalCase();
            caze.setName("Pokvarjen tiskalnik");
            caze.getTasks().add(new Task("Zamenjaj glavo", null));
            CaseForm form = new CaseForm();
            form.setDataAndUpdateForm(caze, false);
            // The returned case is ignored. The query below checks that getUpdatedData stored the
            // case together with the task added to it before the form was filled.
            form.getUpdatedData();
        });
        // A new session, opened after the event-thread block has finished, sees only what was
        // committed to the database.
        Session session = HibernateUtils.createSession();
        try {
            // The task row is found by its name, and the join through case_id ties it to the saved
            // case. uniqueResult throws if more than one task matches.
            assertEquals("Pokvarjen tiskalnik", session.createSQLQuery(
                    "SELECT c.name FROM tasks t JOIN cases c ON c.id = t.case_id WHERE t.name = 'Zamenjaj glavo'").uniqueResult());
        } finally {
            session.close();
        }
    }

    @Test
    public void taskAddedAfterACommunicationIsTheSelectedEntry() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            InternalCase caze = new InternalCase();
            caze.setName("Nov prikljucek");
            caze.getCommunications().add(new Communication());
            CaseForm form = new CaseForm();
            form.setDataAndUpdateForm(caze, false);
            // The entries table is reached by searching the form's component tree for its
            // CaseEntriesForm.
            JSuperTable entries = ((CaseEntriesForm) ProgramDatabase.find(form, c -> c instanceof CaseEntriesForm)).getSuperTable();
            Task task = new Task("Poklici nazaj", null);
            entries.addObject(task);
            // With a communication already listed, the task added after it has to become the
            // selected row, not the earlier one.
            assertSame(task, entries.getSelectedObject());
        });
    }

    @Test
    public void convertedCaseKeepsItsAttachmentAndContact() throws Exception {
        // No form is involved, so this test runs on the calling thread with its own session and
        // its own transactions.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            InternalCase caze = new InternalCase();
            caze.setName("Reklamacija");
            caze.setContactEmail("ana@mail.example");
            Attachment attachment = new Attachment();
            attachment.setName("racun.pdf");
            caze.getAttachments().add(attachment);
            // The case and its attachment are committed first, so the conversion starts from a
            // stored case.
            caze.save(session);
            tx.commit();
            tx = session.beginTransaction();
            // The conversion runs in a second transaction on the same session and is committed
            // before the session closes.
            caze.convertTo(session, SupportCase.class);
            tx.commit();
        } finally {
            session.close();
        }
        session = HibernateUtils.createSession();
        try {
            // A match means the converted entity is queried as a SupportCase, still joined to the
            // attachment and still carrying its contact address.
            assertEquals("ana@mail.example", session.createQuery(
                    "SELECT c.contactEmail FROM SupportCase c JOIN c.attachments a WHERE a.name = 'racun.pdf'").uniqueResult());
        } finally {
            session.close();
        }
    }
}
