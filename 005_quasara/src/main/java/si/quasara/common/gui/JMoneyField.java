/*
 * Edits a money amount in a decimal text field whose suffix shows the currency, inside a combo box
 * whose popup lists predefined Money options and then one entry per currency. When currency
 * changing is off and no options are set, the combo's children are swapped for the bare number
 * field. Combo mode restores them. As the user types, a document listener pushes the parsed amount
 * into the model, so each currency row offers the typed amount. setSelectedItem switches that
 * listener off while it writes the field itself. The selected Money is rebuilt from the field's
 * amount and the currency that matches its suffix.
 */
package si.quasara.common.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.text.Document;

import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.ui.JMoneyFieldChangeListener;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.util.ObjectUtils;

public class JMoneyField extends MgComboBox implements NewBoundComponent {

    /**
     * The value restored by reset and compared against by isModified(). It is set only through
     * setDefaultValue.
     */
    private Money defaultValue;
    private Currency defaultCurrency;
    /**
     * Together with a non-empty predefined-options list, this switches the widget into combo-box
     * mode (see isComboBoxMode).
     */
    private boolean currencyChangeable;
    /**
     * The combo box's original children and layout, captured the first time plain mode is entered.
     * Combo mode puts them back.
     */
    private ArrayList<Component> savedComponents;
    private LayoutManager savedLayout;
    private MyComboBoxModel model;
    /**
     * While false, edits to the number field's document do not change the model's base amount.
     * setSelectedItem clears it while it writes the field.
     */
    private boolean handleDocumentChange;

    public JMoneyField() {
        // While the application is running, null makes the main constructor load the visible
        // currencies from the organization unit settings. Otherwise only Currency.DUMMY is
        // offered.
        this(Application.isRunning() ? null : Collections.singleton(Currency.DUMMY));
    }

    /**
     *
     * @param currencies when null, currencies are copied from workstation properties
     */
    public JMoneyField(Collection<Currency> currencies) {
        this(currencies, true);
    }

    /**
     *
     * @param currencies when null, currencies are copied from workstation properties
     */
    public JMoneyField(Collection<Currency> currencies, boolean editable) {
        this(currencies, editable, null);
    }

    public JMoneyField(Money defaultValue) {
        this(null, true, defaultValue);
    }

    /**
     *
     * @param currencies when null, currencies are copied from workstation properties
     */
    public JMoneyField(Collection<Currency> currencies, boolean editable, Money defaultValue) {
        // If the settings lookup throws for any reason, the field has no currencies. findCurrency
        // then never matches, and getMoney returns Money with a null currency.
        if (currencies == null) {
            //use workstation defaults by default
            try {
                currencies = OrganizationUnitSettings.getInstance().getVisibleCurrencies();
            } catch (Exception e) {
                //this can happen when JMoneyField is used outside of running application
                currencies = new ArrayList<>();
            }
        }

        // The model gets its own copy of the currency list, so later changes to the caller's
        // collection do not reach it.
        model = new MyComboBoxModel(new ArrayList<>(currencies));
        setModel(model);
        // The custom editor must be installed before getNumberField, updateLookAndFeel or setMoney
        // run, because they all cast the editor or its component.
        setEditor(new MyComboBoxEditor());
        setEditable(editable);
        setRenderer(new MyListCellRenderer());
        // With no predefined options yet, this puts the widget in plain mode. That first call
        // saves the original combo children, so savedComponents is set before combo mode can ever
        // restore it.
        setCurrencyChangeable(false);
        // The initial setMoney(null) runs before the document listener is added, so clearing the
        // field does not change the base amount.
        setMoney(null);

        getNumberField().getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                // Programmatic writes from setSelectedItem are ignored here. Only user edits reach
                // the model.
                if (!handleDocumentChange) return;
                BigDecimal baseAmount = null;
                // Text that does not parse leaves baseAmount null. The model then treats it as
                // zero, so the currency rows show a zero amount until the text is valid again.
                try {
                    baseAmount = getNumberField().getValue();
                } catch (FieldValidationException x) {
                    //leave null baseAmount
                }
                model.setBaseAmount(baseAmount);
            }
        });

        updateLookAndFeel();

        setMoney(defaultValue);
    }

    @Override
    public void setEditable(boolean aFlag) {
        // Only a true flag is passed to JComboBox.setEditable. Either way the flag becomes the
        // enabled state, so false disables the whole widget.
        if (aFlag) {
            super.setEditable(aFlag);
        }
        setEnabled(aFlag);
    }

    public int getColumns(){
        return getNumberField().getColumns();
    }

    /**
     * Set width of field in columns.
     *
     * @param columns
     */
    public void setColumns(int columns){
        getNumberField().setColumns(columns);
    }

    public Collection<Money> getPredefinedOptions() {
        return model.getPredefinedOptions();
    }

    public void setPredefinedOptions(List<Money> predefinedOptions) {
        // Adding the first option (or clearing the last one) changes isComboBoxMode, so the layout
        // is rebuilt.
        model.setPredefinedOptions(predefinedOptions);
        updateLookAndFeel();
    }

    public void setCurrencyChangeable(boolean currencyChangeable) {
        this.currencyChangeable = currencyChangeable;
        updateLookAndFeel();
    }

    private void updateLookAndFeel() {
        // Combo mode removes the bare number field and re-adds the saved original children with
        // the saved layout. Plain mode shows only the number field in a BorderLayout, which drops
        // the arrow button from view.
        if (isComboBoxMode()) {
            removeAll();
            setLayout(savedLayout);
            for (Component savedComponent : savedComponents) {
                add(savedComponent);
            }
            ((MyComboBoxEditor) getEditor()).setInsideComboBox(true);
        } else {
            if (savedComponents == null) {
                savedComponents = new ArrayList<Component>(Arrays.asList(getComponents()));
                savedLayout = getLayout();
            }
            removeAll();
            setLayout(new BorderLayout());
            add(getNumberField());
            ((MyComboBoxEditor) getEditor()).setInsideComboBox(false);
        }
    }

    private boolean isComboBoxMode() {
        // The model null check covers calls made before the constructor has assigned the model.
        return currencyChangeable || (model != null && !model.getPredefinedOptions().isEmpty());
    }

    public boolean isCurrencyChangeable() {
        return currencyChangeable;
    }

    public void setAmountEditable(boolean editable) {
        getNumberField().setEditable(editable);
    }

    public boolean isAmountEditable() {
        return getNumberField().isEditable();
    }

    /**
     * This replaces JComboBox's own event with one whose command is "MoneyChanged" and whose id is
     * 0. Every registered ActionListener gets the same event object.
     */
    protected void fireActionEvent() {
        ActionEvent e = new ActionEvent(this, 0, "MoneyChanged");

        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(e);
        }
    }

    public Object getBoundPropertyValue() {
        return getMoney();
    }

    public void setBoundPropertyValue(Object value) {
        setMoney((Money)value);
    }

    public boolean isModified(Object value) {
        // The given value counts as different when ObjectUtils.isDifferent reports it differs from
        // the current money, which may be null for an empty field.
        return ObjectUtils.isDifferent(value, getMoney());
    }

    public Money getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Money defaultValue) {
        this.defaultValue = defaultValue;
        setMoney(defaultValue);
    }

    public void setDefaultCurrency(Currency currency) {
        this.defaultCurrency = currency;
        // The default value is applied again first. If that leaves the editor holding no money,
        // the suffix is set directly, because setItem skips a null-to-null change and would never
        // pick up the new currency.
        setMoney(this.defaultValue);
        if (getEditor().getItem() == null) {
            ((MyComboBoxEditor) getEditor()).setCurrency(currency);
        }
    }

    @Override
    public void reset() {
        if (isResettable()) {
            setMoney(getDefaultValue());
        }
    }

    public Money getMoney() {
        BigDecimal value = getNumberField().getValue();
        // The currency is not stored with the amount. It is found again from the field's current
        // suffix, and a suffix matching no known currency gives Money with a null currency.
        return value == null ? null : new Money(value, findCurrency(getNumberField().getDefaultSuffix()));
    }
    public void setMoney(@Nullable Money money) {
        setSelectedItem(money);
    }

    /*
    we need this overridden version. Ordinal JComboBox implementation will set model.selectedObject and the setMoney()
    required for binding won't set that value until after ComboBoxModel.setSelectedObject() call, so there was no difference detected
     */
    @Override
    public void setSelectedItem(Object anObject) {
        // The document listener is switched off while this method writes the number field itself.
        // It is switched back on at the end, after the base amount has been set explicitly.
        handleDocumentChange = false;
        // The amount is written to the field before the model selection changes. The editor's
        // setItem then sees consistent state, and binding sees the new value as soon as the model
        // reports the change. A non-Money, non-null object leaves the field unchanged.
        if (anObject instanceof Money) {
            Money money = (Money) anObject;
            getNumberField().setValue(money.getAmount());
        } else if (anObject == null) {
            getNumberField().setValue(null);
        }

        super.setSelectedItem(anObject);
        // While the popup is open, the rows the user is picking from are left alone. Otherwise
        // every currency row is rebuilt around the newly selected amount.
        if (!isPopupVisible()) {
            Money money = (Money) anObject;
            model.setBaseAmount(money == null ? null : money.getAmount());
        }
        handleDocumentChange = true;
    }

    public Document getDocument() {
        return getNumberField().getDocument();
    }

    public Dimension getPreferredSize() {
        // The size is cloned so that widening it does not change the number field's own Dimension.
        // For example, a field 100 pixels wide plus an arrow 20 pixels wide gives 120 in combo
        // mode.
        Dimension size = (Dimension) getNumberField().getPreferredSize().clone();
        if (isComboBoxMode() && getArrowButton() != null) {
            size.width += getArrowButton().getPreferredSize().width;
        }
        return size;
    }

    public Dimension getMinimumSize() {
	    Dimension size = (Dimension) getNumberField().getMinimumSize().clone();
	    if (isComboBoxMode() && getArrowButton() != null) {
		    size.width += getArrowButton().getMinimumSize().width;
	    }
	    return size;
    }

    @Override
    public boolean isModified() {
        try {
            Money money = getMoney();
            // Input that fails validation counts as modified. With no default value, any non-empty
            // amount counts as modified.
            return getDefaultValue() == null ? money != null : !getDefaultValue().equals(money);
        } catch (ValidationException x) {
            return true;
        }
    }

    public void setMaxNumberOfFractionDigits(int maxNumber) {
        getNumberField().setMaxNumberOfFractionDigits(maxNumber);
    }

    public MgDecimalField getNumberField() {
        // The cast holds because MyComboBoxEditor always returns its MgDecimalField.
        return ((MgDecimalField) getEditor().getEditorComponent());
    }

	public int getMaxNumberOfFractionDigits() {
		return getNumberField().getMaxNumberOfFractionDigits();
	}

	public void addChangeListener(JMoneyFieldChangeListener changeListener) {
		// The listener hears both text edits and the "MoneyChanged" action event from
		// fireActionEvent.
		this.getDocument().addDocumentListener(changeListener);
		this.addActionListener(changeListener);

	}

	public void removeChangeListener(JMoneyFieldChangeListener changeListener) {
		this.getDocument().removeDocumentListener(changeListener);
		this.removeActionListener(changeListener);
	}

	public int getMaxNumberOfStoredFractionDigits() {
		return getNumberField().getMaxNumberOfStoredFractionDigits();
	}

	public void setMaxNumberOfStoredFractionDigits(int maxNumberOfStoredFractionDigits) {
		getNumberField().setMaxNumberOfStoredFractionDigits(maxNumberOfStoredFractionDigits);
	}

	private class MyComboBoxEditor extends MetalComboBoxEditor {

        private MgDecimalField numberField;
        private Money money;
        private Border originalBorder;
        private CompoundBorder editorBorder;

        private MyComboBoxEditor() {
            numberField = new MgDecimalField(null, 8, 2) {
	            @Override
	            public void setText(String s) {
		            // Setting identical text is skipped, so redisplaying the same value fires no
		            // document events and does not disturb the caret.
		            if (getText().equals(s)) {
			            return;
		            }
		            super.setText(s);
	            }

	            @Override
	            public Dimension getPreferredSize() {
		            return super.getPreferredSize();
	            }
            };
            // Up to 8 fraction digits are kept in the stored value, whatever is displayed.
            numberField.setMaxNumberOfStoredFractionDigits(8);
            // The initial suffix comes from the organization unit's currency if one is available.
            // Otherwise the literal symbol is used.
            numberField.setSuffix(OrganizationUnitSettings.getInstance() != null && OrganizationUnitSettings.getInstance().getCurrency() != null ? OrganizationUnitSettings.getInstance().getCurrency().getSymbolOrCode():"€" );
            numberField.setHorizontalAlignment(SwingConstants.RIGHT);
            numberField.setDisabledTextColor(Color.BLACK);
            numberField.putClientProperty("Touchable", Boolean.TRUE);
            originalBorder = numberField.getBorder();
            // The inside-combo border is the border of the superclass's own editor component plus
            // one pixel of empty space on the right.
            editorBorder = BorderFactory.createCompoundBorder(
                    ((JTextField) super.getEditorComponent()).getBorder(), BorderFactory.createEmptyBorder(0,0,0,1));
            setInsideComboBox(true);
        }

        public void setInsideComboBox(boolean insideComboBox) {
            numberField.setBorder(insideComboBox ? editorBorder : originalBorder);
        }

        @Override
        public Component getEditorComponent() {
            return numberField;
        }

        @Override 
        protected JTextField createEditorComponent() {
            return numberField;
        }

        @Override
        public void selectAll() {
            numberField.selectAll();
            numberField.requestFocus();
        }

        @Override
        public void setItem(Object anObject) {
            // Re-setting the same money is ignored, so selecting an equal item does not reformat
            // the number the user is typing.
            if (ObjectUtils.equalOrBothNull(getItem(), anObject)) return;
            money = (Money) anObject;
            BigDecimal value = money == null ? null : money.getAmount();
            // An empty selection falls back to defaultCurrency for the suffix. A null currency
            // removes the suffix.
            Currency currency = money == null ? defaultCurrency : money.getCurrency();
            numberField.setValue(value);
            setCurrency(currency);
        }

        private void setCurrency(Currency currency) {
            if (currency == null) {
                numberField.setSuffix(null);
                // With no currency, a default of 2 minimum fraction digits is used. Otherwise the
                // minimum comes from the currency's own minimum digits.
                numberField.setMinNumberOfFractionDigits(2);
            } else {
                // Every known symbol and code is passed as an allowed suffix, and the currency's
                // symbol-or-code is the one shown.
                numberField.setSuffix(getPossibleSuffixes(), currency.getSymbolOrCode());
                numberField.setMinNumberOfFractionDigits(currency.getMinDigits());
            }
        }

        @Override
        public Object getItem() {
            return money;
        }
    }

    private Currency findCurrency(String symbol) {
        if (symbol == null) return null;

        // The first currency, in model order, whose symbol or code equals the suffix is returned.
        for (Currency currency : model.currencies) {
            if (symbol.equals(currency.getSymbol()) || symbol.equals(currency.getCode())) {
                return currency;
            }
        }

        return null;
    }

    private String[] getPossibleSuffixes() {
        List<String> list = new ArrayList<>();
        // Each currency contributes its symbol and its code, skipping null or empty ones. So two
        // currencies that each have both give four suffixes.
        for (Currency currency : model.currencies) {
            if (currency.getSymbol() != null && !currency.getSymbol().isEmpty()) {
                list.add(currency.getSymbol());
            }

            if (currency.getCode() != null && !currency.getCode().isEmpty()) {
                list.add(currency.getCode());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    private static class MyListCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            if (value != null) {
                Money money = (Money) value;
                String text = money.getDescription();
                // The item's string form is followed by its description in parentheses, and
                // nothing is added when the description is null or empty.
                value = value + (text == null || text.length() == 0 ? "" : " (" + text + ")");
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Rows are the predefined options first, then one row per currency carrying the current base
     * amount. For example, with 2 options and 3 currencies the size is 5, and index 3 yields new
     * Money(baseAmount, currencies.get(1)).
     */
    private static class MyComboBoxModel extends AbstractListModel implements ComboBoxModel {

        private Money selectedObject;
        private List<Money> predefinedOptions = Collections.emptyList();
        private BigDecimal baseAmount = BigDecimal.ZERO;
        private List<Currency> currencies;

        public MyComboBoxModel(ArrayList<Currency> currencies) {
            this.currencies = currencies;
        }

        @Override
        public void setSelectedItem(Object anObject) {
            if (ObjectUtils.isDifferent(selectedObject, anObject)) {
                selectedObject = (Money) anObject;
                // Swing's convention uses the range -1..-1 to announce a selection change rather
                // than a change to row contents.
                fireContentsChanged(this, -1 ,-1);
            }
        }

        @Override
        public Object getSelectedItem() {
            return selectedObject;
        }

        @Override
        public int getSize() {
            return predefinedOptions.size() + currencies.size();
        }

        @Override
        public Object getElementAt(int index) {
            if (index >= 0 && index < predefinedOptions.size()) {
                return predefinedOptions.get(index);
            }
            index = index - predefinedOptions.size();
            // A new Money is built on every call, so currency rows always reflect the latest base
            // amount.
            return new Money(baseAmount, currencies.get(index));
        }

        public int getIndexOf(Object anObject) {
            if (anObject == null) return -1;

            Money money = (Money) anObject;
            // A predefined option is matched by equality. Failing that, the currency row with the
            // same currency is used, whatever the amount.
            int index = predefinedOptions.indexOf(money);
            if (index != -1) return index;

            index = currencies.indexOf(money.getCurrency());
            return index == -1 ? -1 : predefinedOptions.size() + index;
        }

        public void setBaseAmount(BigDecimal amount) {
            // Null is stored as zero, so the currency rows always carry a number.
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }
            if (ObjectUtils.equalOrBothNull(this.baseAmount, amount)) return;

            this.baseAmount = amount;
            // Only the currency rows are reported as changed. With 2 options and 3 currencies,
            // that is indices 2 through 4.
            fireContentsChanged(this, predefinedOptions.size(), getSize() - 1);
        }

        public List<Money> getPredefinedOptions() {
            return predefinedOptions;
        }

        public void setPredefinedOptions(List<Money> predefinedOptions) {
            // Removal of the old rows is announced before the list is replaced, and addition of
            // the new rows after, so the list views stay in step. The given list is stored as is,
            // not copied.
            if (!this.predefinedOptions.isEmpty()) {
                fireIntervalRemoved(this, 0, this.predefinedOptions.size() - 1);
            }
            this.predefinedOptions = predefinedOptions;
            if (!this.predefinedOptions.isEmpty()) {
                fireIntervalAdded(this, 0, predefinedOptions.size() - 1);
            }
        }
    }
}
