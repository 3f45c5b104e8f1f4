/*
 * Edits global language and currency settings as four parts: default language, available
 * languages, default currency and visible currencies, at indices 0 to 3. The constructor fills
 * both language widgets from GlobalSettings and both currency widgets from
 * Currency.getCurrenciesList, then wires each widget's change events to its part index. It shows
 * the default currency combo box only when the current user is hardcoded. setData and the partial
 * accessors work through the components list. getData validates the two multi-selection lists and
 * builds the four-element result itself.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.ForwardingPartialGuiFieldListener;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class CurrencySettingsEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    private MgComboBox defaultCurrencyComboBox;
    private JSelectListField visibleCurrenciesList;
    private JPanel mainPanel;
    private JSelectListField availableLanguagesList;
    private MgComboBox defaultLanguageComboBox;
    private List<? extends GuiField> components;

    public CurrencySettingsEditor() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());

        defaultCurrencyComboBox.setRenderer(new MgListCellRenderer<Currency>());
        defaultLanguageComboBox.setRenderer(new MgListCellRenderer<Language>());
        // The finally block closes the session even if loading currencies or languages throws.
        Session session = HibernateUtils.createSession();
        try {
            // One currency list feeds both the default-currency choices and the visible-currency
            // options, so the two widgets offer the same currencies.
            List<Currency> allCurrencies = Currency.getCurrenciesList();
            defaultCurrencyComboBox.addItems(allCurrencies);
            visibleCurrenciesList.setOptions(allCurrencies);

            defaultLanguageComboBox.addItems(GlobalSettings.getInstance().getLanguages());
            availableLanguagesList.setOptions(GlobalSettings.getInstance().getLanguages());
        } finally {
            session.close();
        }
        // Listener indices follow the components list order (language, languages, currency,
        // currencies), not the order the fields are declared in. Changing one without the other
        // misroutes change events.
        defaultLanguageComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
        availableLanguagesList.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
        defaultCurrencyComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 2));
        visibleCurrenciesList.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 3));

        // Only the combo box is hidden when User.currentUser().isHardcoded() is false. Its label
        // stays in the grid, and the combo box still takes part at index 2 in setData and getData.
        defaultCurrencyComboBox.setVisible(User.currentUser().isHardcoded());

        SettingsGuiUtils.decorateServiceItem(defaultCurrencyComboBox);
        // Position in this list is the part index, and it matches both the listener indices and
        // the grid rows 0 to 3.
        components = Arrays.asList(defaultLanguageComboBox, availableLanguagesList, defaultCurrencyComboBox, visibleCurrenciesList);
        add(mainPanel);
    }

    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public void setPartialData(Object data, int pos) {
        components.get(pos).setData(data);
    }

    @Override
    public Object getPartialData(int pos) {
        return components.get(pos).getData();
    }

    @Override
    public Object getData() {
        // Visible currencies are checked first, so when both lists are empty the currency error is
        // the one thrown. The last BusinessException argument names the offending field.
        List<Currency> visibleCurrencies = (List<Currency>) visibleCurrenciesList.getData();
        if (visibleCurrencies.isEmpty()) {
            throw new BusinessException(I18n.i18n("CurrencySettingsEditor.NoCurrenciesSelectedError", "At least one currency needs to be selected!"), null, "visibleCurrenciesList");
        }
        List<Language> availableLanguages = (List<Language>) availableLanguagesList.getData();
        if (availableLanguages.isEmpty()) {
            throw new BusinessException(I18n.i18n("CurrencySettingsEditor.NoLanguagesSelectedError", "At least one language needs to be selected!"), null, "availableLanguagesList");
        }
        // The lists are copied into HashSets, which drops their order and any duplicates. Array
        // order matches the part indices: for example, index 1 holds the language set and index 3
        // the currency set.
        return new Object[]{
                defaultLanguageComboBox.getData(),
                new HashSet<Language>(availableLanguages),
                defaultCurrencyComboBox.getData(),
                new HashSet<Currency>(visibleCurrencies)
        };
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Four rows by two columns, with labels in column 0 and widgets in column 1. From top to
        // bottom the rows are default language, available languages, default currency and visible
        // currencies.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel defaultCurrencyLabel = new MgLabel();
        defaultCurrencyLabel.setText("Default currency:");
        defaultCurrencyLabel.setZz_i18n("SellingGeneralSettingsForm.DefaultCurrencyLabel");
        mainPanel.add(defaultCurrencyLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        defaultCurrencyComboBox = new MgComboBox();
        mainPanel.add(defaultCurrencyComboBox, new GridConstraints(2, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel visibleCurrenciesLabel = new MgLabel();
        visibleCurrenciesLabel.setText("Visible currencies:");
        visibleCurrenciesLabel.setZz_i18n("SellingGeneralSettingsForm.VisibleCurrenciesLabel");
        mainPanel.add(visibleCurrenciesLabel, new GridConstraints(3, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        visibleCurrenciesList = new JSelectListField();
        visibleCurrenciesList.setVisibleRowCount(2);
        mainPanel.add(visibleCurrenciesList, new GridConstraints(3, 1, 1, 1, 8, 2, 0, 0, null, null, null, 0, false));
        MgLabel defaultLanguageLabel = new MgLabel();
        defaultLanguageLabel.setText("Default language:");
        defaultLanguageLabel.setZz_i18n("SellingGeneralSettingsForm.DefaultLanguageLabel");
        mainPanel.add(defaultLanguageLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        defaultLanguageComboBox = new MgComboBox();
        mainPanel.add(defaultLanguageComboBox, new GridConstraints(0, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        availableLanguagesList = new JSelectListField();
        availableLanguagesList.setVisibleRowCount(2);
        mainPanel.add(availableLanguagesList, new GridConstraints(1, 1, 1, 1, 8, 2, 0, 0, null, null, null, 0, false));
        MgLabel availableLanguagesLabel = new MgLabel();
        availableLanguagesLabel.setText("Available languages:");
        availableLanguagesLabel.setZz_i18n("SellingGeneralSettingsForm.AvailableLanguagesLabel");
        mainPanel.add(availableLanguagesLabel, new GridConstraints(1, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        defaultCurrencyLabel.setLabelFor(defaultCurrencyComboBox);
        defaultLanguageLabel.setLabelFor(defaultLanguageComboBox);
        availableLanguagesLabel.setLabelFor(availableLanguagesList);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
