/*
 * Keeps one text per language for a single text component. The component always shows the current
 * language's text, and the map holds the others. The map's entry for the current language can be
 * stale until setLanguage or getTexts writes the live text back. The helper stores itself as a
 * client property so get() can find it from the component. When more than one language is
 * configured at construction, focus gain opens a popup listing all texts and focus loss hides it.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.data.Language;

/**
 * Keeps the texts of a text component in several languages and, when more than one language is configured, shows
 * them in a popup while the component has focus.
 */
public class InternationalizedFieldHelper implements TextSource {

    private Language language = GlobalSettings.getInstance().getDefaultLanguage();
    /**
     * The live value for the current language is the component's text, not this entry.
     */
    private HashMap<Language, String> texts = new HashMap<Language, String>();
    private InformationPopup otherTextsPopup;
    private JTextComponent component;

    public InternationalizedFieldHelper(JTextComponent component) {
        this.component = component;
        component.putClientProperty(InternationalizedFieldHelper.class, this);

        // Add FocusListener to the input field
        if (GlobalSettings.getInstance().getLanguages().size() > 1) {
            component.addFocusListener(new FocusListener() {

                public void focusGained(FocusEvent e) {
                    showPopup();
                }

                public void focusLost(FocusEvent e) {
                    hidePopup();
                }
            });
        }
    }

    public JTextComponent getComponent() {
        return component;
    }

    private void hidePopup() {
        if (otherTextsPopup != null) {
            otherTextsPopup.setVisible(false);
        }
    }

    private void showPopup() {
        // Each focus gain builds a new popup and replaces the stored reference.
        otherTextsPopup = InternationalizedFieldPopup.show(component, new Point(10, 0), language, texts);
    }

    public void setLanguage(Language language) {
        if (language.equals(this.language)) {
            return;
        }
        // The old language's text is saved before the switch. Example: going from A to B stores
        // the field's text under A and then loads B's stored text into the field.
        texts.put(this.language, component.getText());
        this.language = language;
        component.setText(texts.get(language));
        // The open popup is rebuilt so the bold marker and the tracked label move to the new
        // language.
        if (otherTextsPopup != null && otherTextsPopup.isVisible()) {
            hidePopup();
            showPopup();
        }
    }

    public Language getLanguage() {
        return language;
    }

    public void setTexts(Map<Language, String> texts) {
        this.texts.clear();
        this.texts.putAll(texts);
        // The component gets the given map's entry for the current language, which is the same
        // value now copied into the field map.
        component.setText(texts.get(language));
    }

    public Map<Language, String> getTexts() {
        // The live text is written back first so the returned copy is current; callers get a copy
        // and cannot change the internal map.
        texts.put(language, component.getText());
        return new HashMap<Language, String>(texts);
    }

    public String getDefaultText() {
        Language defaultLanguage = GlobalSettings.getInstance().getDefaultLanguage();
        // If the default language is the one being edited, its value is the live text; otherwise
        // it is the stored entry.
        return defaultLanguage.equals(language) ? component.getText() : texts.get(defaultLanguage);
    }

    public static InternationalizedFieldHelper get(Component component) {
        if (component instanceof JComponent) {
            JComponent jComponent = (JComponent) component;
            return (InternationalizedFieldHelper) jComponent.getClientProperty(InternationalizedFieldHelper.class);
        } else {
            // Components that are not JComponents cannot carry the client property. JComponents
            // without a helper also return null, from the empty property.
            return null;
        }
    }

    public String getText() {
        // As a TextSource, the helper reports the default-language text, which need not be what is
        // currently displayed.
        return getDefaultText();
    }
}
