package si.quasara.blagajna.common.message.gui;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.common.util.StringUtils;

public class UnreadMessagesForm extends JPanel {
    public UnreadMessagesForm(List<String> messages) {
        super(new BorderLayout());

        // JLabel renders text starting with html as HTML; a blank line separates messages, and an
        // empty list gives an empty label.
        String message = "<html>" + StringUtils.build(messages, "<br/><br/>") + "</html>";

        add(new JLabel(message));
    }
}
