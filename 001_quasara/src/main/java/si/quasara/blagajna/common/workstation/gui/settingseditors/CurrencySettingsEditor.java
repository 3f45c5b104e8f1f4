/*
 * Builds a settings panel for choosing a default language, a set of available languages and a
 * default currency, and exposes them as one three-part value. The constructor fills the widgets
 * from the currency list and the global settings' languages, ties each widget's state change to a
 * forwarding listener tagged with its position, and stores the widgets in that same position
 * order. setData hands the whole value to PartialGuiFieldHelper together with the part count,
 * while setPartialData and getPartialData index straight into the stored list. getData returns the
 * parts in the same order and refuses an empty language selection.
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
    private JPanel mainPanel;
    private JSelectListField availableLanguagesList;
    private MgComboBox defaultLanguageComboBox;

    private List<? extends GuiField> components;

    public CurrencySettingsEditor() {
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        defaultCurrencyComboBox.setRenderer(new MgListCellRenderer<Currency>());
        defaultLanguageComboBox.setRenderer(new MgListCellRenderer<Language>());
        // A Hibernate session stays open while the currencies and languages are loaded. The
        // finally block closes it even if loading throws.
        Session session = HibernateUtils.createSession();
        try {
            List<Currency> currenciesList = Currency.getCurrenciesList();
            defaultCurrencyComboBox.addItems(currenciesList);
            defaultLanguageComboBox.addItems(GlobalSettings.getInstance().getLanguages());
            availableLanguagesList.setOptions(GlobalSettings.getInstance().getLanguages());
        } finally {
            session.close();
        }
        // Each listener's index must equal the widget's position in the components list built
        // below. Reordering one without the other would send change events to the wrong part.
        defaultLanguageComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
        availableLanguagesList.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
        defaultCurrencyComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 2));

        // Only the currency combo box is hidden for users who are not hardcoded. Its label in grid
        // row 2 stays visible.
        boolean isHardCodedUser = User.currentUser().isHardcoded();
        defaultCurrencyComboBox.setVisible(isHardCodedUser);
        SettingsGuiUtils.decorateServiceItem(defaultCurrencyComboBox);

        // The list order fixes the part positions: 0 is the default language, 1 the available
        // languages, 2 the default currency. setPartialData and getPartialData rely on these
        // positions.
        components = Arrays.asList(defaultLanguageComboBox, availableLanguagesList, defaultCurrencyComboBox);

        add(mainPanel);
    }

    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    @Override
    public Object getData() {
        // The selected options are cast unchecked to a list of languages.
        List<Language> languages = (List) availableLanguagesList.getData();
        // With no language selected, saving fails with a BusinessException that names the
        // availableLanguagesList field.
        if(languages.isEmpty()) {
            throw new BusinessException(I18n.i18n("CurrencySettingsEditor.NoLanguagesSelectedError", "At least one language needs to be selected!"), null, "availableLanguagesList");
        }
        // The array order matches the part positions. Copying the selection into a HashSet drops
        // duplicates and does not keep the selection order.
        return new Object[] {defaultLanguageComboBox.getData(), new HashSet<Language>(languages), defaultCurrencyComboBox.getData()};
    }

    // GUI designer generated layout
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid has 3 rows and 2 columns, with labels in column 0. Rows 0 to 2 hold the default
        // language, the available languages and the default currency, the same order as the parts.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel defaultCurrencyLabel = new MgLabel();
        defaultCurrencyLabel.setText("Default currency:");
        defaultCurrencyLabel.setZz_i18n("SellingGeneralSettingsForm.DefaultCurrencyLabel");
        mainPanel.add(defaultCurrencyLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        defaultCurrencyComboBox = new MgComboBox();
        mainPanel.add(defaultCurrencyComboBox, new GridConstraints(2, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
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
