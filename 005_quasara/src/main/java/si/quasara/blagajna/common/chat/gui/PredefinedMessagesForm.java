/*
 * Shows every stored predefined chat message in a one-column table with an edit form beside it,
 * built on the generic table-and-edit form. The constructor builds the table from the static
 * column list, then loads all messages through the DAO with the list session. Editing goes through
 * the form returned by createEditForm.
 */
package si.quasara.blagajna.common.chat.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.chat.dao.PredefinedMessageDAO;
import si.quasara.blagajna.common.chat.data.PredefinedMessage;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;

public class PredefinedMessagesForm extends JTableAndEditForm<PredefinedMessageForm, PredefinedMessage> {

    public PredefinedMessagesForm() {
        super(I18n.i18n("PredefinedMessagesForm.Title", "Predefined messages"),
                new JSuperTable(getTableColumnProviders()));

        updateTable(PredefinedMessageDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected PredefinedMessageForm createEditForm() {
        return new PredefinedMessageForm();
    }


    /**
     * Static because it is called inside the super(...) argument list, where no instance method
     * may be used yet; the single column shows each message's "message" property as a String.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(new PropertyPathTableColumnProvider(
                I18n.i18n("Chat.PredefinedMessageListForm.Title", "Predefined messages"),
                String.class, "message"));
    }

}
