/*
 * Money input built on a combo box: a decimal text field, used as the editor, holds the amount and
 * shows the currency as its suffix. The popup lists any predefined Money options, then one entry
 * per currency that reuses the amount currently typed. When the currency is fixed and there are no
 * predefined options, the combo's children are replaced by the bare text field. setSelectedItem
 * pushes a value into the field and the model with document handling switched off. Typing updates
 * the model's base amount through a document listener. getMoney reads the amount back and maps the
 * field's suffix to a currency.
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
	private Money defaultValue;
	private Currency defaultCurrency;
	private boolean currencyChangeable;
	private ArrayList<Component> savedComponents;
	private LayoutManager savedLayout;
	private MyComboBoxModel model;
	/**
	 * Stays false until the first setSelectedItem finishes, and is false again during each later
	 * one, so programmatic value changes do not reach the document listener.
	 */
	private boolean handleDocumentChange;

	public JMoneyField() {
		// When Application.isRunning() is false, the only currency is Currency.DUMMY and settings
		// are not consulted.
		this(Application.isRunning() ? null : Collections.singleton(Currency.DUMMY));
	}

	public JMoneyField(Collection<Currency> currencies) {
		this(currencies, true);
	}

	public JMoneyField(Collection<Currency> currencies, boolean editable) {
		this(currencies, editable, null);
	}

	public JMoneyField(Money money) {
		this(null, true, money);
	}

	public JMoneyField(Collection<Currency> currencies, boolean editable, Money money) {
		if (currencies == null) {
			try {
				// Any failure while reading settings leaves an empty currency list, so the popup
				// can only show predefined options.
				currencies = OrganizationUnitSettings.getInstance().getVisibleCurrencies();
			} catch (Exception e) {
				currencies = new ArrayList<Currency>();
			}
		}
		// The collection is copied into a new list, so later changes to the caller's collection do
		// not affect the model.
		model = new MyComboBoxModel(new ArrayList<Currency>(currencies));
		setModel(model);
		// The editor must be installed before setMoney or getNumberField run, since getNumberField
		// casts the editor component to MgDecimalField.
		setEditor(new MyComboBoxEditor());
		setEditable(editable);
		setRenderer(new MyListCellRenderer());
		// This first layout update always runs in plain-field mode, because the flag is false and
		// predefined options start empty. It therefore records savedComponents and savedLayout
		// before combo mode ever needs to restore them.
		setCurrencyChangeable(false);
		setMoney(null);
		getNumberField().getDocument().addDocumentListener(new MgSimpleDocumentListener() {
			public void documentChanged(DocumentEvent e) {
				if (!handleDocumentChange) {
					return;
				}
				BigDecimal baseAmount = null;
				try {
					// Text that does not parse leaves null, which the model turns into zero, so
					// currency rows then show 0.
					baseAmount = getNumberField().getValue();
				} catch (FieldValidationException e1) {
					// ignore
				}
				model.setBaseAmount(baseAmount);
			}
		});
		updateLookAndFeel();
		setMoney(money);
	}

	@Override
	public void setEditable(boolean aFlag) {
		// Only true reaches the combo's own editable flag. false instead disables the whole
		// component, and true also re-enables it.
		if (aFlag) {
			super.setEditable(aFlag);
		}
		setEnabled(aFlag);
	}

	public int getColumns() {
		return getNumberField().getColumns();
	}

	public void setColumns(int columns) {
		getNumberField().setColumns(columns);
	}

	public Collection<Money> getPredefinedOptions() {
		return model.getPredefinedOptions();
	}

	public void setPredefinedOptions(List<Money> predefinedOptions) {
		model.setPredefinedOptions(predefinedOptions);
		updateLookAndFeel();
	}

	public void setCurrencyChangeable(boolean currencyChangeable) {
		this.currencyChangeable = currencyChangeable;
		updateLookAndFeel();
	}


	private void updateLookAndFeel() {
		// Combo mode puts back the children and layout captured the first time plain mode ran,
		// including the arrow button.
		if (isComboBoxMode()) {
			removeAll();
			setLayout(savedLayout);
			for (Component savedComponent : savedComponents) {
				add(savedComponent);
			}
			((MyComboBoxEditor) getEditor()).setInsideComboBox(true);
		} else {
			// The original children are captured only once, so switching modes repeatedly does not
			// overwrite them with the single text field.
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
		// The null check covers calls made before the constructor has assigned the model.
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


	protected void fireActionEvent() {
		// Every ActionListener in listenerList receives the same event, with id 0 and command
		// "MoneyChanged".
		ActionEvent event = new ActionEvent(this, 0, "MoneyChanged");
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(event);
		}
	}

	public Object getBoundPropertyValue() {
		return getMoney();
	}

	public void setBoundPropertyValue(Object value) {
		setMoney((Money) value);
	}

	public boolean isModified(Object value) {
		return ObjectUtils.isDifferent(value, getMoney());
	}

	public Money getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Money defaultValue) {
		this.defaultValue = defaultValue;
		// Setting a default also displays it at once.
		setMoney(defaultValue);
	}

	public void setDefaultCurrency(Currency currency) {
		this.defaultCurrency = currency;
		setMoney(defaultValue);
		// With no default value the editor item stays null, and setItem returns early on null to
		// null, so the new currency's suffix is applied here directly.
		if (getEditor().getItem() == null) {
			((MyComboBoxEditor) getEditor()).setCurrency(currency);
		}
	}

	public void reset() {
		if (isResettable()) {
			setMoney(getDefaultValue());
		}
	}

	public Money getMoney() {
		BigDecimal value = getNumberField().getValue();
		// If the suffix matches no currency's symbol or code, the Money carries a null currency.
		return value == null ? null : new Money(value, findCurrency(getNumberField().getDefaultSuffix()));
	}

	public void setMoney(@Nullable Money money) {
		setSelectedItem(money);
	}

	public void setSelectedItem(Object anObject) {
		// Off here, so setValue's document events do not rewrite the base amount halfway through
		// the update.
		handleDocumentChange = false;
		if (anObject == null) {
			getNumberField().setValue(null);
		} else if (anObject instanceof Money) {
			Money money = (Money) anObject;
			getNumberField().setValue(money.getAmount());
		}

		// The field is written before super.setSelectedItem. The combo's own update then hands the
		// same Money to the editor, which returns early for an equal item.
		super.setSelectedItem(anObject);
		// The base amount is left alone while the popup is open, so the rows do not change under
		// the user. For example, setMoney(12.50 in some currency) with the popup closed makes
		// every currency row show 12.50.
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
		// The field's dimension is cloned so that adding the arrow width does not alter the
		// field's own size object.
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

	public boolean isModified() {
		try {
			Money money = getMoney();
			// With no default, any non-null amount counts as modified. Input that fails validation
			// also counts as modified.
			return getDefaultValue() == null ? money != null : !getDefaultValue().equals(money);
		} catch (ValidationException e) {
			return true;
		}
	}

	public void setMaxNumberOfFractionDigits(int maxNumber) {
		getNumberField().setMaxNumberOfFractionDigits(maxNumber);
	}

	public MgDecimalField getNumberField() {
		return (MgDecimalField) getEditor().getEditorComponent();
	}

	public int getMaxNumberOfFractionDigits() {
		return getNumberField().getMaxNumberOfFractionDigits();
	}

	public void addChangeListener(JMoneyFieldChangeListener listener) {
		// One listener receives both keystroke-level document changes and combo action events.
		getDocument().addDocumentListener(listener);
		addActionListener(listener);
	}

	public void removeChangeListener(JMoneyFieldChangeListener listener) {
		getDocument().removeDocumentListener(listener);
		removeActionListener(listener);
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
					// Setting identical text is skipped, so no remove and insert document events
					// fire when the value does not change.
					if (getText().equals(s)) {
						return;
					}
					super.setText(s);
				}

				@Override
				public Dimension getPreferredSize() {
					Dimension pref = super.getPreferredSize();
					return pref;
				}
			};
			// Up to 8 fraction digits are kept in the value, whatever the number of digits shown.
			numberField.setMaxNumberOfStoredFractionDigits(8);
			// The initial suffix is the organisation unit's currency symbol or code, or the euro
			// sign when settings or their currency are missing.
			numberField.setSuffix(OrganizationUnitSettings.getInstance() == null || OrganizationUnitSettings.getInstance().getCurrency() == null ? "\u20ac" : OrganizationUnitSettings.getInstance().getCurrency().getSymbolOrCode());
			numberField.setHorizontalAlignment(JTextField.RIGHT);
			numberField.setDisabledTextColor(Color.BLACK);
			numberField.putClientProperty("Touchable", Boolean.TRUE);
			originalBorder = numberField.getBorder();
			// Uses the border of the text field that the Metal editor creates, plus one pixel of
			// right padding. This border is used inside the combo, and the field's own border is
			// used when it stands alone.
			editorBorder = BorderFactory.createCompoundBorder(((JTextField) super.getEditorComponent()).getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 1));
			setInsideComboBox(true);
		}

		public void setInsideComboBox(boolean insideComboBox) {
			numberField.setBorder(insideComboBox ? editorBorder : originalBorder);
		}

		public Component getEditorComponent() {
			return numberField;
		}

		protected JTextField createEditorComponent() {
			return numberField;
		}

		public void selectAll() {
			numberField.selectAll();
			// Selecting also moves keyboard focus to the amount field.
			numberField.requestFocus();
		}

		public void setItem(Object anObject) {
			// An equal item, or null followed by null, is ignored, so repeated selection does not
			// reset the text or suffix.
			if (ObjectUtils.equalOrBothNull(getItem(), anObject)) {
				return;
			}
			money = (Money) anObject;
			BigDecimal value = money == null ? null : money.getAmount();
			// A null money shows the default currency's suffix on an empty field.
			Currency currency = money == null ? defaultCurrency : money.getCurrency();
			numberField.setValue(value);
			setCurrency(currency);
		}

		private void setCurrency(Currency currency) {
			if (currency == null) {
				// With no currency the suffix is removed and at least 2 fraction digits are shown.
				numberField.setSuffix(null);
				numberField.setMinNumberOfFractionDigits(2);
			} else {
				// Every known symbol and code is passed as a possible suffix, and this currency's
				// symbol or code is the active one. The currency also decides the minimum number
				// of fraction digits shown.
				numberField.setSuffix(getPossibleSuffixes(), currency.getSymbolOrCode());
				numberField.setMinNumberOfFractionDigits(currency.getMinDigits());
			}
		}

		public Object getItem() {
			return money;
		}


	}

	private Currency findCurrency(String symbol) {
		if (symbol == null) {
			return null;
		}
		for (Currency currency : model.currencies) {
			// The first currency in model order whose symbol or code matches wins.
			if (symbol.equals(currency.getSymbol()) || symbol.equals(currency.getCode())) {
				return currency;
			}
		}
		return null;
	}

	private String[] getPossibleSuffixes() {
		List<String> list = new ArrayList<String>();
		for (Currency currency : model.currencies) {
			// Each currency contributes its symbol and its code, skipping null or empty ones, so
			// one currency can add up to two suffixes.
			if (currency.getSymbol() != null && currency.getSymbol().length() != 0) {
				list.add(currency.getSymbol());
			}
			if (currency.getCode() != null && currency.getCode().length() != 0) {
				list.add(currency.getCode());
			}
		}
		return list.toArray(new String[list.size()]);
	}

	private static class MyListCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value != null) {
				Money money = (Money) value;
				String text = money.getDescription();
				// A non-empty description is appended in parentheses after the Money's own text.
				value = value + ((text == null || text.length() == 0) ? "" : " (" + text + ")");
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Rows 0 to p-1 are the predefined options, and rows p onward hold one Money per currency at
	 * baseAmount. With 2 options and 3 currencies the size is 5, and row 3 is baseAmount in
	 * currencies.get(1), built anew on each call.
	 */
	private static class MyComboBoxModel extends AbstractListModel implements ComboBoxModel {
		private Money selectedObject;
		private List<Money> predefinedOptions = Collections.emptyList();
		private BigDecimal baseAmount = BigDecimal.ZERO;
		private List<Currency> currencies;

		public MyComboBoxModel(ArrayList<Currency> currencies) {
			this.currencies = currencies;
		}

		public void setSelectedItem(Object anObject) {
			if (ObjectUtils.isDifferent(selectedObject, anObject)) {
				selectedObject = (Money) anObject;
				// A change event with index -1 to -1 is fired only when the selection really
				// differs.
				fireContentsChanged(this, -1, -1);
			}
		}

		public Object getSelectedItem() {
			return selectedObject;
		}

		public int getSize() {
			return predefinedOptions.size() + currencies.size();
		}

		public Object getElementAt(int index) {
			if (index >= 0 && index < predefinedOptions.size()) {
				return predefinedOptions.get(index);
			}
			index -= predefinedOptions.size();
			return new Money(baseAmount, currencies.get(index));
		}

		public int getIndexOf(Object anObject) {
			if (anObject == null) {
				return -1;
			}
			Money money = (Money) anObject;

			// A predefined option is matched first. Otherwise the row is found by currency alone,
			// whatever the amount.
			int index = predefinedOptions.indexOf(money);
			if (index != -1) {
				return index;
			}
			index = currencies.indexOf(money.getCurrency());
			return index == -1 ? -1 : predefinedOptions.size() + index;
		}

		public void setBaseAmount(BigDecimal amount) {
			// null is stored as zero, and an unchanged amount fires nothing. Otherwise only the
			// currency rows are reported as changed.
			if (amount == null) {
				amount = BigDecimal.ZERO;
			}
			if (ObjectUtils.equalOrBothNull(baseAmount, amount)) {
				return;
			}
			baseAmount = amount;
			fireContentsChanged(this, predefinedOptions.size(), getSize() - 1);
		}

		public List<Money> getPredefinedOptions() {
			return predefinedOptions;
		}

		public void setPredefinedOptions(List<Money> predefinedOptions) {
			if (!this.predefinedOptions.isEmpty()) {
				// Old options are reported as removed before the new ones are reported as added,
				// so the list never sees both at once.
				fireIntervalRemoved(this, 0, this.predefinedOptions.size() - 1);
			}
			this.predefinedOptions = predefinedOptions;
			if (!predefinedOptions.isEmpty()) {
				fireIntervalAdded(this, 0, predefinedOptions.size() - 1);
			}
		}
	}
}
