/*
 * Builds a settings page for cash-register selling that edits global flags, a course list, and
 * per-workstation and per-organization-unit properties, all held in the inherited data bundle.
 * updateForm creates every widget from the current data and must run before updateData or
 * isModified, because both read those widgets. updateData writes the widget values back into
 * GlobalSettings, a static flag on DocumentType and the two entity lists, then marks all three
 * data sections modified. isModified compares each widget with its stored value, except the course
 * text, which is compared with the text first shown.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SellingInCashRegisterOnOrgUnitsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SellingInCashRegisterOnWorkstationsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.util.ObjectUtils;

public class SellingInCashRegisterSettingsForm extends SettingsPanel {
	public static final Logger LOG = Logger.getLogger(SellingInCashRegisterSettingsForm.class);

	//Global settings
	private MgCheckBox coursesEnabledCheckbox;
	/**
	 * Holds one course name per line; its whole text is saved through setCoursesAsString.
	 */
	private MgTextArea coursesTextArea;
	/**
	 * Text placed in the course area by updateForm, kept so isModified compares against what the
	 * user first saw, which may be the example list rather than the stored value.
	 */
	private String initialCoursesText;
	/**
	 * Backed by static state on DocumentType rather than by GlobalSettings.
	 */
	private MgCheckBox allowSellingProductTypes;
	private MgCheckBox highlightOccupiedServicePointsCheckBox;
	private MgCheckBox limitOrderPrintingCheckBox;
	private MgCheckBox usePurchasePriceForRepresentation;
	
	/**
	 * Offers the two Boolean values; the selected one is stored through setPosButtonsAlignedToTop,
	 * so true means aligned to top.
	 */
	private JSelectField posButtonAlignmentField;

	//Workstation and Organization unit settings
	private SettingsItemComponent sellingInCashRegisterOnWorkstationsEditor;
	private SettingsItemComponent sellingInCashRegisterOnOrgUnitsEditor;

	/**
	 * Property names edited for each organization unit; the same array is given to setData,
	 * updateData and isModified so all three work on the same set of properties.
	 */
	private static final String[] ORG_UNIT_PROPERTY_NAMES = new String[] {
        "numberOfServicePointLines", "numberOfServicePointColumns", "numberOfGuestsButtonVisible", "salesCodeVisible", "useBarcode",
        "customerEntryInPosOption", "usePayerPartyRelationship", "representationAuthoriserSetAsPurchaser", "printInternalDocument", "showRootCategoryOnEnteringCatalogInPos",
        "useCourses", "productReturnAllowed", "defaultCatalogProduct", "orderHighlightMinutes", "DoNotAllowDispatchDocumentByDefault", 
        "mealRegistrationsAutoOrderCreation", "mealRegistrationsExposeButtonOnPosform", "mealRegistrationsSeparatePrints", "showRegistrationsOnMealDispatchingForm", "salesOrderTransferWithoutConfirmation"
    };
	
	/**
	 * Property names edited for each workstation, passed the same way to setData, updateData and
	 * isModified.
	 */
	private static final String[] WORKSTATION_PROPERTY_NAMES = new String[] {
        "enableCatalog", "enableSearch", "useCommentOnOrderlineInSales", "useDescriptionOnOrderlineInSales", "catalogShortcutPages",
        "savingOrdersEnabled", "topCloseOrderButton", "bottomCloseOrderButton", "showIconsInPos", "actionPerformedAfterIssuingDocument",
        "useCashRegister", "recurringChargesEnabled", "categoryRows", "showUnpaidInvoicesButton", "showRemoveFromSalesButton"
	};
	
	public SellingInCashRegisterSettingsForm() {
		super(I18n.i18n("SellingInCashRegisterSettingsForm.Title", "Selling in cash register"));
	}
	
	@Override
	protected void updateForm() {
		coursesEnabledCheckbox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.CoursesEnabledCheckbox", "Courses are enabled"));
		coursesEnabledCheckbox.setData(data.getGlobalSettings().isCoursesEnabled());
		add(I18n.widgetI18n("ApplicationSettingsForm.CoursesEnabledLabel", "Courses: "), coursesEnabledCheckbox, true);
		coursesTextArea = new MgTextArea("", 10, 25);
		
		// The stored course list is shown when courses are enabled or a non-empty list is stored;
		// otherwise, for example with courses disabled and a null or empty string, the localized
		// example list is shown instead.
		if (data.getGlobalSettings().isCoursesEnabled() || (data.getGlobalSettings().getCoursesAsString() != null && !data.getGlobalSettings().getCoursesAsString().isEmpty())) {
			coursesTextArea.setText(data.getGlobalSettings().getCoursesAsString());
		} else {
			coursesTextArea.setText(I18n.i18n("ApplicationSettingsForm.CoursesExample", "Immediately\nAppetizer\nMain Course\nDessert"));
		}
		// Taken after the example substitution, so an untouched example list does not count as a
		// change.
		initialCoursesText = coursesTextArea.getText();
		
		// The area is editable only while courses are enabled; the listener below repeats this
		// check on every toggle of the checkbox.
		coursesTextArea.setEnabled(coursesEnabledCheckbox.isSelected());
		add(I18n.widgetI18n("ApplicationSettingsForm.CoursesLabel", "Courses: "), new JScrollPane(coursesTextArea, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), true);
		
		coursesEnabledCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				coursesTextArea.setEnabled(coursesEnabledCheckbox.isSelected());
			}
		});
		
		allowSellingProductTypes = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.AllowSellingProductTypes", "Allow selling purchase products (valid only until restart)"));
		allowSellingProductTypes.setSelected(DocumentType.isSellingProductTypesEnabled());
		add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.AllowSellingProductTypesLabel", "Selling"), allowSellingProductTypes, false);
		
		highlightOccupiedServicePointsCheckBox = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.HighlightOccupiedServicePoints", "Highlight occupied service points"));
		highlightOccupiedServicePointsCheckBox.setSelected(data.getGlobalSettings().isHighlightOccupiedServicePoints());
		add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.HighlightOccupiedServicePointsLabel", "Occupied service points"), highlightOccupiedServicePointsCheckBox, false);
		
		limitOrderPrintingCheckBox = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.LimitOrderPrinting", "Limit order printing to 1"));
		limitOrderPrintingCheckBox.setSelected(data.getGlobalSettings().isLimitOrderPrinting());
		add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.OrderPrintingLabel", "Order printing"), limitOrderPrintingCheckBox, false);
		
		usePurchasePriceForRepresentation = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePurchasePriceForRepresentation", "Use purchase price for representation"));
		usePurchasePriceForRepresentation.setSelected(data.getGlobalSettings().isUsePurchasePriceForRepresentation());
		add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePurchasePriceForRepresentationLabel", "Representation"), usePurchasePriceForRepresentation, false);

		posButtonAlignmentField = new JSelectField();
		// The options are the Boolean values themselves, so the renderer and updateData cast the
		// selected option back to Boolean.
		posButtonAlignmentField.setOptions(Arrays.asList(true, false));
		posButtonAlignmentField.setSelectedOption(data.getGlobalSettings().isPosButtonsAlignedToTop());
		posButtonAlignmentField.setRenderer(new TextRenderer() {
			@Override
			public String render(Object obj) {
				boolean alignedToTop = (Boolean)obj;
				// Renders one of two fixed labels for top and bottom alignment; these labels are
				// not passed through I18n.
				return alignedToTop ? "Navzgor" : "Navzdol";
			}
		});
		add(I18n.i18n("SellingInCashRegisterSettingsForm.AlignPosButtons", "Alignment of POS buttons"), posButtonAlignmentField, true);
		
		//Workstation and Organization unit settings
		sellingInCashRegisterOnWorkstationsEditor = new SettingsItemComponent() {
			
			// Each workstation entity gets its own SellingInCashRegisterOnWorkstationsEditor built
			// from that entity.
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new SellingInCashRegisterOnWorkstationsEditor(entity);
			}
		};
		// The cast relies on the inherited data being a SettingsBundle, which is what supplies the
		// workstation and organization unit lists.
		sellingInCashRegisterOnWorkstationsEditor.setData(((SettingsBundle<?>)data).getWorkstations(), WORKSTATION_PROPERTY_NAMES);
		add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.SellingInCashRegisterOnWorkstationsEditor", "Workstations: "), sellingInCashRegisterOnWorkstationsEditor, false);
		
		sellingInCashRegisterOnOrgUnitsEditor = new SettingsItemComponent() {
			
			// The organization-unit field ignores its entity and receives the global courses
			// checkbox instead, which is why that checkbox is created earlier in this method.
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new SellingInCashRegisterOnOrgUnitsEditor(coursesEnabledCheckbox);
			}
		};
		sellingInCashRegisterOnOrgUnitsEditor.setData(((SettingsBundle<?>)data).getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
		add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.SellingInCashRegisterOnOrgUnitsEditor", "Organizations: "), sellingInCashRegisterOnOrgUnitsEditor, false);
	}

	@Override
	protected void updateData() {
		GlobalSettings globalSettings = data.getGlobalSettings();
		
		globalSettings.setCoursesEnabled(coursesEnabledCheckbox.isSelected());
		// The course text is stored as shown, regardless of the checkbox state.
		globalSettings.setCoursesAsString(coursesTextArea.getText());
		
		// Written to DocumentType's static setting, not to GlobalSettings.
		DocumentType.setAllowSellingProductTypes(allowSellingProductTypes.isSelected());
		globalSettings.setHighlightOccupiedServicePoints(highlightOccupiedServicePointsCheckBox.isSelected());
		globalSettings.setLimitOrderPrinting(limitOrderPrintingCheckBox.isSelected());
		globalSettings.setUsePurchasePriceForRepresentation(usePurchasePriceForRepresentation.isSelected());
		data.getGlobalSettings().setPosButtonsAlignedToTop((Boolean)posButtonAlignmentField.getSelectedOption());
		sellingInCashRegisterOnWorkstationsEditor.updateData(((SettingsBundle<?>)data).getWorkstations(), WORKSTATION_PROPERTY_NAMES);
		sellingInCashRegisterOnOrgUnitsEditor.updateData(((SettingsBundle<?>)data).getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
		
		// All three sections are flagged on every call, whether or not any value changed.
		data.setOrganizationUnitSettingsModified(true);
		data.setGlobalSettingsModified(true);
		data.setWorkstationsModified(true);
	}

	@Override
	public boolean isModified() {
		// Returns true at the first differing value; the per-entity editors are checked last, with
		// the same lists and property names used by setData.
		return ObjectUtils.isDifferent(coursesEnabledCheckbox.isSelected(), data.getGlobalSettings().isCoursesEnabled())
				|| ObjectUtils.isDifferent(coursesTextArea.getText(), initialCoursesText)
				|| allowSellingProductTypes.isModified(DocumentType.isSellingProductTypesEnabled())
				|| highlightOccupiedServicePointsCheckBox.isModified(data.getGlobalSettings().isHighlightOccupiedServicePoints())
				|| limitOrderPrintingCheckBox.isModified(data.getGlobalSettings().isLimitOrderPrinting())
				|| usePurchasePriceForRepresentation.isModified(data.getGlobalSettings().isUsePurchasePriceForRepresentation())
				|| ObjectUtils.isDifferent(posButtonAlignmentField.getSelectedOption(), data.getGlobalSettings().isPosButtonsAlignedToTop())
				|| sellingInCashRegisterOnWorkstationsEditor.isModified(((SettingsBundle<?>)data).getWorkstations(), WORKSTATION_PROPERTY_NAMES)
				|| sellingInCashRegisterOnOrgUnitsEditor.isModified(((SettingsBundle<?>)data).getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
	}
}
