/*
 * Builds the content of the multi-language popup and shows it through InformationPopup. A title
 * with an icon sits on top, a hint about switching languages at the bottom, and a two-column grid
 * in the middle pairs each configured language name with its text. The current language's row is
 * bold. Its value label is kept in sync with typing by a document listener on the field. The
 * listener is removed when the popup becomes invisible or is canceled.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.data.Language;

public class InternationalizedFieldPopup extends InformationPopup {

    /**
     * Shows the texts of all languages next to the field, with the current language in bold.
     */
    public static InformationPopup show(final JTextComponent field, Point tooltipLocation, Language language,
            Map<Language, String> texts) {
        final JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JLabel iconLabel = new JLabel(I18n.i18n("InternationalizedFieldPopup.Title", "This is a multi-language field."),
                AdvantikConstants.getIcon("chooseLocale", 16), SwingConstants.LEFT);
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        panel.add(iconLabel, BorderLayout.NORTH);

        // The left and right panels both use one-column grids with one label added per language,
        // so the names and values stay on matching rows.
        JPanel leftPanel = new JPanel(new GridLayout(0, 1));
        leftPanel.setOpaque(false);
        panel.add(leftPanel, BorderLayout.WEST);

        JPanel rightPanel = new JPanel(new GridLayout(0, 1));
        rightPanel.setOpaque(false);
        panel.add(rightPanel, BorderLayout.CENTER);

        JLabel currentValueLabel = null;
        // Rows follow the configured languages, not the keys of the texts map.
        for (Language lang : GlobalSettings.getInstance().getLanguages()) {
            JLabel languageLabel = new JLabel(lang.toLocalizedString() + ":");
            JLabel valueLabel = new JLabel(texts.get(lang));
            if (lang.equals(language)) {
                languageLabel.setFont(languageLabel.getFont().deriveFont(Font.BOLD));
                valueLabel.setFont(valueLabel.getFont().deriveFont(Font.BOLD));
                // Only the current language's value label is kept for live updates; the other
                // values stay as they were when the popup opened.
                currentValueLabel = valueLabel;
            }
            leftPanel.add(languageLabel);
            rightPanel.add(valueLabel);
        }

        // Add a label to indicate key-support
        panel.add(new JLabel(I18n.i18n("InternationalizedFieldPopup.ChangeLanguageLabel", "Press ALT UP or ALT DOWN to change language.", new Object[]{language.toLocalizedString()})), BorderLayout.SOUTH);

        // Add a listener to update the value of the current language, as it is changed
        final JLabel finalCurrentValueLabel = currentValueLabel;
        // The texts map can hold an outdated value for the current language, so this label is
        // refreshed from the field on every document change.
        MgSimpleDocumentListener listener = new MgSimpleDocumentListener() {

            public void documentChanged(DocumentEvent e) {
                finalCurrentValueLabel.setText(field.getText());
            }
        };
        field.getDocument().addDocumentListener(listener);

        // The base class's show wraps the panel in the bubble border and places it relative to the
        // field.
        InformationPopup popup = InformationPopup.show(field, tooltipLocation, panel);

        // When the popup is closed, remove the document listener from the field
        final MgSimpleDocumentListener finalListener = listener;
        popup.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            // InformationPopup and InternationalizedFieldHelper hide the popup with
            // setVisible(false), which fires this event. Removing the listener here stops a hidden
            // popup from still receiving document changes.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                field.getDocument().removeDocumentListener(finalListener);
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                field.getDocument().removeDocumentListener(finalListener);
            }
        });

        return popup;
    }
}
