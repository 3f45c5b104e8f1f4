package si.quasara.blagajna.product.catalog.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.attachment.gui.AttachmentsForm;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.card.plugin.vecer.VecerCardPlugin;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.OnTaxRateMissMatchHandler;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelValidator;
import si.quasara.blagajna.common.dao.LabelTemplateDAO;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.CustomPropertiesForm;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.SalesButtonField;
import si.quasara.blagajna.common.gui.StandaloneEditFormListener;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.dao.OrganizationUnitSettingsDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.common.workstation.data.VendingMachineSettingsHelper;
import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.gui.touchscreen.CreateProductDialogEditForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.AddOnProductsForm;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.blagajna.product.gui.ProductTypeStatisticsForm;
import si.quasara.blagajna.product.selector.gui.CatalogCategoryTreeSelectorDialog;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.Pair;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.ValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DateInterval;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.JMoneyLabel;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.InternationalizedFieldHelper;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;

public class CatalogProductForm extends ObjectAbstractEditForm<CatalogProduct> implements CreateProductDialogEditForm
{
    private static final String CODE_FIELD_FORM_CUSTOMIZER_KEY = "codeField";
    private static final String FORM_FORM_CUSTOMIZER_KEY = CatalogProductForm.class.getName();
    public static final String TAX_TYPE_FIELD = "TaxTypeField";
    private final AddOnProductsForm addOnProductsForm;
    private JPanel generalTabPanel;
    private MgCheckBox isProductTypeRemovedFromSellingCheckBox;
    private MgLabel productTypeGroupLabel;
    private MgCheckBox keepInventoryCheckBox;
    private JProductTypeField productTypeField;
    private MgTextField codeTextField;
    private MgTextField nameTextField;
    private SalesButtonField productButtonField;
    private JPanel pricesPanel;
    private MgLabel typeLabel;
    private JProgrammableKeyField globalProgrammableKeyField;
    private JProgrammableKeyField localProgrammableKeyField;
    private MgTextField nameForMobileDeviceTextField;
    private MgLabel barcodeLabel;
    private MgLabel metricsLabel;
    private JSelectListField orderPreparationPointsList;
    private MgTextArea descriptionTextArea;
    private MgLabel inputTaxRateLabel;
    private MgComboBox outputTaxRateComboBox;
    private JDiscountField maxDiscountField;
    private MgDecimalField salesAgentAwardPointsDecimalField;
    private MgCheckBox costFreeProductCheckBox;
    private MgTextField categoryTextField;
    private MgButton selectCategoryButton;
    private MgLabel categorySelectionLabel;
    private MgLabel defaultBookKeepingPlansLabel;
    private MgLabel commentLabel;
    private MgLabel productTypeNameLabel;
    private MgTextField preparationNameField;
    private MgButton drinkomaticIndexButton;
    private JSuperTabbedPane tabbedPane;
    private MgCheckBox printTicketCheckBox;
    private MgComboBox templateComboBox;
    private MgDecimalField purchaserAwardPointsDecimalField;
    private MgDecimalField priceInPointsDecimalField;
    private JPanel descriptionLabelPanel;
    private MgLabel commentFinePrintLabel;
    private JPanel customPropertiesTabPanel;
    private JPanel statisticsTabPanel;
    private JPanel pointsTabPanel;
    private JPanel ticketTabPanel;
    private JLabel posStatisticsPlaceholder;
    private JLabel quantitySetAtSalePlaceholder;
    private JLabel typePlaceHolder;
    private JLabel inputTaxRatePlaceHolder;
    private JLabel groupPlaceHolder;
    private JLabel barcodePlaceHolder;
    private JLabel metricPlaceHolder;
    private JLabel densityLabelPlaceHolder;
    private JLabel densityFieldPlaceHolder;
    private JLabel productTypeNamePlaceHolder;
    private JLabel bookKeepingPlansPlaceHolder;
    private JLabel commentPlaceHolder;
    private MgButton priceHistoryButton;
    private MgLabel priceLabel;
    private JLabel criticalQuantityAmountPlaceHolder;
    private MgLabel criticalQuantityLabel;
    private JPanel mainPanel;
    private JLabel multiCatalogComboBoxPlaceHolder;
    private MgLabel organizationUnitsLabel;
    private MgLabel maximumQuantityLabel;
    private MgLabel optimalQuantityLabel;
    private JLabel maximumQuantityAmountPlaceHolder;
    private JLabel optimalQuantityAmountPlaceHolder;
    private JScrollPane descriptionScrollPane;
    private MgLabel salesAgentAwardLabel;
    private JPanel commentsTabPanel;
    private MgTextArea commentsField;
    private JPanel addOnsTabPanel;
    private MgLabel courseLabel;
    private MgComboBox courseField;
    private JDiscountField vecerDiscountField;
    private MgLabel vecerDiscountLabel;

    private MgLabel defaultPaymentMethodLabel;
    private MgComboBox defaultPaymentMethodComboBox;
    private MgCheckBox pointsExceptionCheckBox;

    private TaxType lastSelectedOutputTaxType;
    private CatalogCategoryTreeSelectorDialog treeSelectorDialog;
    private SelectCategoryButtonActionListener selectCategoryButtonActionListener;
    private HashMap<Integer, Integer> indicesCopy;
    private Catalog catalog;
    private ProductType selectedProductType;
    private TaxType outputTaxType;
    private CatalogCategory catalogCategory;
    private CustomPropertiesForm customPropertiesForm;
    private CommonProductForm commonProductForm;
    private InternationalizedFieldHelper nameI18nFieldHelper;
    private InternationalizedFieldHelper descriptionI18nFieldHelper;
    private ProductTypeStatisticsForm statisticsForm;
    private AttachmentsForm attachmentsForm;
    private boolean showPreparationPointsFromMyOrgUnitOnly;
    private boolean recalculatingNetPrice;
    private boolean recalculatingGrossPrice;
    private OutputTaxRateToInputTaxRateCopier outputTaxRateToInputTaxRateCopier = new OutputTaxRateToInputTaxRateCopier();
    private boolean isCategorySelectionVisible;
    private List<MgComboBox> taxTypeFields = new ArrayList<MgComboBox>();
    private boolean updateInOwnTransaction = true;

    final boolean vecerPluginEnabled = CardPluginFactory.getCardPlugin() instanceof VecerCardPlugin;

    public CatalogProductForm()
    {
        super(I18n.i18n("CatalogProductForm.Title", "Catalog product"), true);

        $$$setupUI$$$();

        setInternationalized(true);
        add(mainPanel);

        commonProductForm = new CommonProductForm(typeLabel,
                                                  productTypeGroupLabel,
                                                  barcodeLabel,
                                                  metricsLabel,
                                                  criticalQuantityLabel,
                                                  optimalQuantityLabel,
                                                  maximumQuantityLabel,
                                                  inputTaxRateLabel,
                                                  defaultBookKeepingPlansLabel,
                                                  commentLabel,
                                                  commentFinePrintLabel,
                                                  productTypeNameLabel,
                                                  organizationUnitsLabel,
                                                  false,
                                                  this);
        commonProductForm.getProductTypeGroupComboBox().addItemListener(new ProductTypeGroupComboBoxItemListener());

        initI18nFieldHelpers();
        nameTextField.getDocument().addDocumentListener(new ProductNameWindowTitleUpdatingDocumentListener());
        nameTextField.getDocument().addDocumentListener(new ProductTypeNameUpdateListener());

        MgWidgetUtils.registerTextCopier(nameI18nFieldHelper,
                                         nameForMobileDeviceTextField,
                                         productButtonField,
                                         preparationNameField);


        tabbedPane.setTitleAt(tabbedPane.indexOfComponent(generalTabPanel), I18n.i18n("CatalogProductForm.GeneralTabTitle", "General"));
        tabbedPane.setTitleAt(tabbedPane.indexOfComponent(commentsTabPanel), I18n.i18n("CatalogProductForm.CommentsTabTitle", "Comments"));
        tabbedPane.setTitleAt(tabbedPane.indexOfComponent(addOnsTabPanel), I18n.i18n("CatalogProductForm.AddOnsTabTitle", "Add-ons"));

        salesAgentAwardLabel.setText(OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("Catalog.ProductForm.WaiterAwardPointsLabel", "Waiter award points")
                                                                                           : I18n.i18n("Catalog.ProductForm.SalesAgentAwardPointsLabel", "Sales agent award points"));

        addOnProductsForm = new AddOnProductsForm();
        if (GlobalSettings.getInstance().getCourses().isEmpty())
        {
            courseField.addItem(null);
        }
        else
        {
            courseField.addItems(GlobalSettings.getInstance().getCourses());
        }

        initCustomPropertiesForm();
        initStatisticsForm();
        initPointsTab();
        initAttachmentsForm();
        initTicketsTab();
        initCommentsTab();
        initAddOnsTab();

        initProductTypeField();
        initOutputTaxRateComboBox();
        initOrderPreparationPointsList();
        initMetricComboBox();
        initKeepInventoryCheckBox();
        initCostFreeProductCheckBox();
        initProgrammableKeyFields();
        replacePlaceHolders();
        hideInventoryKeepingRelatedIfNecessary();

        priceHistoryButton.addActionListener(new PriceHistoryButtonActionListener());

        nameForMobileDeviceTextField.setVisible(Application.isUsingMobileDevices());
        salesAgentAwardPointsDecimalField.setVisible(GlobalSettings.getInstance().isUsePoints());

        selectCategoryButtonActionListener = new SelectCategoryButtonActionListener();
        selectCategoryButton.addActionListener(selectCategoryButtonActionListener);

        setCategoryFieldVisible(isCategorySelectionVisible);

        initDrinkomaticIndexButton();
        initTemplateComboBox();

        isProductTypeRemovedFromSellingCheckBox.setPrivilege(Privilege.REMOVE_PRODUCTS_FROM_SALES);

        boolean codeOnProductTypeOptionVisible = GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible();
        boolean descriptionOnProductTypeOptionVisible = GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible();
        codeTextField.setVisible(codeOnProductTypeOptionVisible);
        descriptionTextArea.setVisible(descriptionOnProductTypeOptionVisible);
        descriptionLabelPanel.setVisible(descriptionOnProductTypeOptionVisible);
        descriptionScrollPane.setVisible(descriptionOnProductTypeOptionVisible);

        courseField.setVisible(RestaurantUtils.isUsingCourses());
        vecerDiscountField.setVisible(vecerPluginEnabled);

        pointsExceptionCheckBox.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN));

        defaultPaymentMethodComboBox.addItem(null);
        Session session = HibernateUtils.createSession();
        try
        {
            List<PaymentMethod> fixValuePaymentMethods = PaymentMethodDAO.getInstance(session).findAllWithFixValue(false);
            defaultPaymentMethodComboBox.addItems(fixValuePaymentMethods);
            defaultPaymentMethodComboBox.setRenderer(MgListCellRenderer.createNameRenderer(" / "));
            defaultPaymentMethodComboBox.setVisible(!fixValuePaymentMethods.isEmpty());
            defaultPaymentMethodLabel.setVisible(!fixValuePaymentMethods.isEmpty());
        }
        finally
        {
            session.close();
        }

    }

    private void hideInventoryKeepingRelatedIfNecessary()
    {
        optimalQuantityAmountPlaceHolder.setVisible(false);
        optimalQuantityLabel.setVisible(false);
        maximumQuantityAmountPlaceHolder.setVisible(false);
        maximumQuantityLabel.setVisible(false);

        if (!GlobalSettings.getInstance().isInventoryKeepingEnabled())
        {
            criticalQuantityAmountPlaceHolder.setVisible(false);
            criticalQuantityLabel.setVisible(false);
            densityFieldPlaceHolder.setVisible(false);
            densityLabelPlaceHolder.setVisible(false);
            inputTaxRatePlaceHolder.setVisible(false);
            inputTaxRateLabel.setVisible(false);
        }
        else
        {
            criticalQuantityAmountPlaceHolder.setVisible(GlobalSettings.getInstance().isUseCriticalStock());
            criticalQuantityLabel.setVisible(GlobalSettings.getInstance().isUseCriticalStock());
        }
    }

    private void initI18nFieldHelpers()
    {
        nameI18nFieldHelper = new InternationalizedFieldHelper(nameTextField);
        descriptionI18nFieldHelper = new InternationalizedFieldHelper(descriptionTextArea);
    }

    private void initProgrammableKeyFields()
    {
        boolean useProgrammableKeyboard = false;
        globalProgrammableKeyField.setVisible(useProgrammableKeyboard);
        localProgrammableKeyField.setVisible(useProgrammableKeyboard);
    }

    private void initTemplateComboBox()
    {
        Session session = HibernateUtils.createSession();
        try
        {
            templateComboBox.addItems(LabelTemplateDAO.getInstance(session).findAll());
        }
        finally
        {
            session.close();
        }

        templateComboBox.setRenderer(MgListCellRenderer.createNameRenderer());

        printTicketCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                enableOrDisableTemplateComboBox();
            }
        });

        enableOrDisableTemplateComboBox();
    }

    private void initDrinkomaticIndexButton()
    {
        drinkomaticIndexButton.setVisible(VendingMachineSettingsHelper.isDrinkomaticInUse());
        drinkomaticIndexButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                final List<Pair<Integer, Integer>> list = new ArrayList<Pair<Integer, Integer>>();
                for (Integer index : indicesCopy.keySet())
                {
                    list.add(new Pair<Integer, Integer>(index, indicesCopy.get(index)));
                }
                // extend the list to be at least ten rows long
                for (int i = list.size(); i < 10; i++)
                {
                    list.add(new Pair<Integer, Integer>(null, null));
                }

                final DrinkomaticIndexForm form = new DrinkomaticIndexForm(list);
                final MgDialog dialog = new MgDialog(CatalogProductForm.this, I18n.i18n("DrinkomaticIndexForm.Title", "Drinkomatic drink indexes"), true, form);
                form.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        indicesCopy.clear();
                        for (Pair<Integer, Integer> pair : list)
                        {
                            if (pair.getFirst() != null
                                    && pair.getSecond() != null)
                            {
                                indicesCopy.put(pair.getFirst(), pair.getSecond());
                            }
                        }

                        dialog.dispose();
                    }
                });
                dialog.pack();
                dialog.setVisible(true);
            }
        });
    }

    private void replacePlaceHolders()
    {
        MgWidgetUtils.replacePlaceholder(typePlaceHolder, commonProductForm.getTypeSelectField());
        MgWidgetUtils.replacePlaceholder(groupPlaceHolder, commonProductForm.getProductTypeGroupComboBox());
        MgWidgetUtils.replacePlaceholder(productTypeNamePlaceHolder, commonProductForm.getProductTypeNameTextField());
        MgWidgetUtils.replacePlaceholder(barcodePlaceHolder, commonProductForm.getBarcodePanel());
        MgWidgetUtils.replacePlaceholder(metricPlaceHolder, commonProductForm.getMetricPanel());
        MgWidgetUtils.replacePlaceholder(bookKeepingPlansPlaceHolder, commonProductForm.getBookKeepingPlansPanel());
        MgWidgetUtils.replacePlaceholder(commentPlaceHolder, commonProductForm.getCommentScrollPane());
        MgWidgetUtils.replacePlaceholder(multiCatalogComboBoxPlaceHolder, commonProductForm.getMultiOrganizationUnitComboBox());
        if (GlobalSettings.getInstance().isInventoryKeepingEnabled())
        {
            MgWidgetUtils.replacePlaceholder(inputTaxRatePlaceHolder, commonProductForm.getInputTaxRateComboBox());
            MgWidgetUtils.replacePlaceholder(densityLabelPlaceHolder, commonProductForm.getDensityLabel());
            MgWidgetUtils.replacePlaceholder(densityFieldPlaceHolder, commonProductForm.getDensityFieldPanel());
            if (GlobalSettings.getInstance().isUseCriticalStock())
            {
                MgWidgetUtils.replacePlaceholder(criticalQuantityAmountPlaceHolder, commonProductForm.getMinimumQuantityField());
            }
        }
        MgWidgetUtils.replacePlaceholder(posStatisticsPlaceholder, commonProductForm.getVisibleInPOSStatisticsCheckBox());
        MgWidgetUtils.replacePlaceholder(quantitySetAtSalePlaceholder, commonProductForm.getQuantitySetAtSaleCheckBox());
    }

    private void initCommentsTab()
    {
        if (!GlobalSettings.getInstance().isCommentOnCatalogProductVisible())
        {
            tabbedPane.remove(commentsTabPanel);
        }
    }

    private void initAddOnsTab()
    {
        // The add-ons tab is never shown.
        tabbedPane.remove(addOnsTabPanel);
    }

    private void initTicketsTab()
    {
        if (GlobalSettings.getInstance().getAdvantikModules().contains(AdvantikModule.TICKETS))
        {
            tabbedPane.setTitleAt(tabbedPane.indexOfComponent(ticketTabPanel), I18n.i18n("CatalogProductForm.TickettabTitle", "Ticket"));
        }
        else
        {
            tabbedPane.remove(ticketTabPanel);
        }
    }

    private void initAttachmentsForm()
    {
        attachmentsForm = new AttachmentsForm(AttachmentTarget.PRODUCT);
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ATTACHMENTS))
        {
            tabbedPane.addTab(attachmentsForm.getTitle(), attachmentsForm);
        }
    }

    private void initPointsTab()
    {
        if (GlobalSettings.getInstance().isUsePoints())
        {
            tabbedPane.setTitleAt(tabbedPane.indexOfComponent(pointsTabPanel), I18n.i18n("CatalogProductForm.PointsTabTitle", "Points"));
        }
        else
        {
            tabbedPane.remove(pointsTabPanel);
        }
    }

    private void initStatisticsForm()
    {
        statisticsForm = new ProductTypeStatisticsForm();
        statisticsTabPanel.add(statisticsForm);
        tabbedPane.setTitleAt(tabbedPane.indexOfComponent(statisticsTabPanel), statisticsForm.getTitle());
    }

    private void initCustomPropertiesForm()
    {
        customPropertiesForm = new CustomPropertiesForm(CustomPropertyTargetType.PRODUCT_TYPE);
        customPropertiesTabPanel.add(customPropertiesForm);
        tabbedPane.setTitleAt(tabbedPane.indexOfComponent(customPropertiesTabPanel), customPropertiesForm.getTitle());
    }

    private void initKeepInventoryCheckBox()
    {
        keepInventoryCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                boolean editable = e.getStateChange() == ItemEvent.SELECTED;
                commonProductForm.getMinimumQuantityField().setEditable(editable);
                commonProductForm.getOptimumQuantityField().setEditable(editable);
                commonProductForm.getMaximumQuantityField().setEditable(editable);
            }
        });
    }

    private void initCostFreeProductCheckBox()
    {
        costFreeProductCheckBox.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION) ||
                                           Party.defaultParty().isQuasara());

        costFreeProductCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                for (Component component : pricesPanel.getComponents())
                {
                    if (component instanceof JMoneyField)
                    {
                        JMoneyField priceField = (JMoneyField) component;
                        priceField.setEnabled(!costFreeProductCheckBox.isSelected());
                        if (!priceField.isEnabled())
                        {
                            priceField.setMoney(null);
                        }
                    }
                }
                priceHistoryButton.setEnabled(!costFreeProductCheckBox.isSelected());
                maxDiscountField.setEnabled(!costFreeProductCheckBox.isSelected());
            }
        });
    }

    private void initMetricComboBox()
    {
        MgComboBox metricComboBox = commonProductForm.getMetricComboBox();
        metricComboBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                Metric selectedMetric = (Metric) e.getItem();
                if (selectedMetric.isServiceMetric())
                {
                    keepInventoryCheckBox.setSelected(false);
                }
                keepInventoryCheckBox.setEnabled(selectedMetric.isProductMetric());
            }
        });
    }

    private void initProductTypeField()
    {
        productTypeField.setProductRole(ProductRole.SOLD);
        productTypeField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if ("ProductTypeSelected".equals(e.getActionCommand()))
                {
                    productTypeSelected();
                }
            }
        });
        productTypeField.setShowCreateOption(false);
    }

    private void initOutputTaxRateComboBox()
    {
        boolean useNonTaxableRate = GlobalSettings.getInstance().isUseNonTaxableSellingTaxRate();
        outputTaxRateComboBox.setRenderer(MgListCellRenderer.createNameRenderer(useNonTaxableRate ? I18n.i18n("TaxType.NoVAT") : " "));
        outputTaxRateComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                TaxType previousTaxType = (TaxType) outputTaxRateComboBox.getPreviousSelectedItem();
                TaxType newTaxType = (TaxType) outputTaxRateComboBox.getSelectedItem();
                if (ObjectUtils.equalOrBothNull(outputTaxType, newTaxType))
                {
                    //No change; do nothing.
                    return;
                }
                syncPriceListTaxTypeFieldsWithMainTaxTypeField(previousTaxType, newTaxType);
                recalculateNetPrices();
                outputTaxType = newTaxType;
            }
        });
    }

    private void syncPriceListTaxTypeFieldsWithMainTaxTypeField(TaxType previousTaxType, TaxType newTaxType)
    {
        for (MgComboBox field : getTaxTypeFields())
        {
            if (ObjectUtils.equalOrBothNull(field.getSelectedItem(), previousTaxType))
            {
                field.setSelectedItem(newTaxType);
            }
        }
    }

    private void initOrderPreparationPointsList()
    {
        Session session = HibernateUtils.createSession();
        try
        {
            showPreparationPointsFromMyOrgUnitOnly = !User.currentUser().hasPrivilege(Privilege.ADMINISTER_OTHER_BUSINESS_UNITS_CATALOG_PRODUCT_PREPARATION_POINTS) ||
                                                     OrganizationUnitSettingsDAO.getInstance(session).findAll().size() == 1;
            orderPreparationPointsList.setRenderer(new TextRenderer()
            {
                public String render(Object obj)
                {
                    OrderPreparationPoint orderPreparationPoint = (OrderPreparationPoint) obj;
                    return showPreparationPointsFromMyOrgUnitOnly ? orderPreparationPoint.getName()
                                                                  : orderPreparationPoint.getName() + " (" + orderPreparationPoint.getOrganizationUnit().getName() + ")";
                }
            });
        }
        finally
        {
            session.close();
        }
    }

    private void enableOrDisableTemplateComboBox()
    {
        templateComboBox.setEnabled(printTicketCheckBox.isSelected());
    }

    private void setCategoryFieldVisible(boolean isCategorySelectionVisible)
    {
        categorySelectionLabel.setVisible(isCategorySelectionVisible);
        categoryTextField.setVisible(isCategorySelectionVisible);
        selectCategoryButton.setVisible(isCategorySelectionVisible);
    }

    public void setUpdateInOwnTransaction(boolean ownTransaction)
    {
        updateInOwnTransaction = ownTransaction;
    }

    public void setCategorySelectionVisible(boolean categorySelectionVisible)
    {
        isCategorySelectionVisible = categorySelectionVisible;
    }

    private String getText(String oldText, String oldDataValue, String newDataValue)
    {
        return oldText.trim().length() == 0 || oldText.trim().equals(oldDataValue) ? newDataValue : oldText;
    }

    private void productTypeSelected()
    {
        ProductType newSelectedProductType = productTypeField.getProductType();
        if (newSelectedProductType != null)
        {
            codeTextField.setText(getText(codeTextField.getText(), selectedProductType == null ? null : selectedProductType.getCode(), newSelectedProductType.getCode()));
            nameTextField.setText(getText(nameTextField.getText(), selectedProductType == null ? null : selectedProductType.getName(), newSelectedProductType.getName()));
            productButtonField.setText(getText(productButtonField.getText(), selectedProductType == null ? null : selectedProductType.getName(), newSelectedProductType.getName()));
            descriptionTextArea.setText(getText(descriptionTextArea.getText(), selectedProductType == null ? null : selectedProductType.getDescription(), newSelectedProductType.getDescription()));
            selectedProductType = newSelectedProductType;
        }
    }

    private void setProductTypesVisible(boolean productTypesVisible)
    {
        boolean commonFieldsVisible = !productTypesVisible;
        commonProductForm.setVisible(commonFieldsVisible);

        if (commonFieldsVisible)
        {
            outputTaxRateComboBox.addItemListener(outputTaxRateToInputTaxRateCopier);
        }
        else
        {
            outputTaxRateComboBox.removeItemListener(outputTaxRateToInputTaxRateCopier);
        }

        keepInventoryCheckBox.setVisible(!productTypesVisible && GlobalSettings.getInstance().isInventoryKeepingEnabled());

        if (productTypesVisible)
        {
            tabbedPane.remove(customPropertiesTabPanel);
            tabbedPane.remove(statisticsTabPanel);
        }

        validate();
    }

    public void addNotify()
    {
        super.addNotify();
        commonProductForm.addNotify();
    }

    public void removeNotify()
    {
        super.removeNotify();
        commonProductForm.removeNotify();
    }

    public void updateForm(boolean isClone)
    {
        final boolean isProductTypesVisible = catalog.isProductTypesVisible();

        reloadCatalogInCurrentSession();
        updateOrderPreparationPointsList();
        loadOutputTaxRateComboBoxTaxRatesInCurrentSession();
        setupProductButtonFieldNullColor();

        Color productButtonColor;
        if (data == null)
        {
            setOutputTaxRateComboBoxState(null);
            commonProductForm.updateForm(null, session, isClone);
            statisticsForm.setData(null);
            selectedProductType = null;
            maxDiscountField.setDiscount(OrganizationUnitSettings.getInstance().getDefaultDiscount());
            outputTaxRateComboBox.setSelectedItem(lastSelectedOutputTaxType);
            orderPreparationPointsList.setSelectedOptions(Collections.EMPTY_SET);
            keepInventoryCheckBox.setSelected(true);
            isProductTypeRemovedFromSellingCheckBox.setSelected(false);
            costFreeProductCheckBox.setSelected(false);
            pointsExceptionCheckBox.setSelected(false);
            productButtonField.setButtonColor(null);
            productButtonColor = null;
            indicesCopy = new HashMap<Integer, Integer>();
            commentsField.setText("");
            courseField.setSelectedIndex(0);
            if (vecerPluginEnabled)
            {
                vecerDiscountField.setDiscount(Discount.NO_DISCOUNT);
            }
        }
        else
        {
            outputTaxRateComboBox.setSelectedItem(data.getTaxType());
            setOutputTaxRateComboBoxState(data.getTaxType());

            commonProductForm.updateForm(data.getProductType(), session, isClone);
            statisticsForm.setData(data.getProductType());
            selectedProductType = data.getProductType();
            productTypeField.setProductType(selectedProductType);
            outputTaxType = data.getTaxType();
            keepInventoryCheckBox.setSelected(data.getProductType().getInventoryKeepingMethod() != InventoryKeepingMethod.NO_INVENTORY);

            codeTextField.setText(isClone ? null : isProductTypesVisible ? data.getCode() : data.getProductType().getCode());
            nameI18nFieldHelper.setTexts(data.getNames());
            productButtonField.setText(data.getButtonText());
            productButtonField.setButtonColor(data.getDisplayColor());
            nameForMobileDeviceTextField.setText(data.getMobileName());
            descriptionI18nFieldHelper.setTexts(data.getDescriptions());
            productTypeField.setProductType(selectedProductType);
            globalProgrammableKeyField.setKey(data.getGlobalProgrammableKey());
            maxDiscountField.setDiscount(data.getMaxDiscount());
            salesAgentAwardPointsDecimalField.setValue(data.getSalesAgentAwardPoints());
            purchaserAwardPointsDecimalField.setValue(data.getPurchaserAwardPoints());
            priceInPointsDecimalField.setValue(data.getPriceInPoints());
            isProductTypeRemovedFromSellingCheckBox.setSelected(!data.isActive());
            costFreeProductCheckBox.setSelected(!data.isVisibleOnReceipt());
            pointsExceptionCheckBox.setSelected(data.isPointsException());
            orderPreparationPointsList.setSelectedOptions(data.getOrderPreparationPoints());
            productButtonColor = data.getDisplayColor();
            preparationNameField.setText(data.getPreparationName());
            preparationNameField.setVisible(OrganizationUnitSettings.getInstance().isUsingSpecialNamesForPreparationPrints());
            indicesCopy = new HashMap<Integer, Integer>(data.getDrinkomaticButtonIndices());
            printTicketCheckBox.setSelected(data.isPrintTicket());
            templateComboBox.setSelectedItem(data.getTicketTemplate());
            commentsField.setText(StringUtils.build(data.getComments(), "\n"));
            courseField.setSelectedIndex(Math.min(ObjectUtils.coalesce(data.getCourse(), 0), courseField.getItemCount() - 1));
            if (vecerPluginEnabled)
            {
                vecerDiscountField.setDiscount(data.getVecerDiscount());
            }
        }

        addOnProductsForm.updateForm(data);

        productTypeField.setVisible(isProductTypesVisible);
        productButtonField.setButtonColor(productButtonColor);

        commonProductForm.getBookKeepingPlansPanel().setVisible(GlobalSettings.getInstance().isBookKeepingEnabled() && !isProductTypesVisible);

        updatePriceFields();
        updatePriceOnProductButtonField();
        updateCustomPropertiesForm(isClone);
        updateAttachmentsForm();
        setCategoryFieldVisible(isCategorySelectionVisible);

        updateDefaultPaymentMethodComboBox();
    }

    private void updateDefaultPaymentMethodComboBox()
    {
        PaymentMethodDAO paymentMethodDAO = PaymentMethodDAO.getInstance(session);
        defaultPaymentMethodComboBox.setSelectedItem((data == null || data.getDefaultPaymentMethod() == null) ? null : paymentMethodDAO.findById(data.getDefaultPaymentMethod().getId(), false));
    }

    private void setOutputTaxRateComboBoxState(TaxType taxType)
    {
        outputTaxRateComboBox.setEnabled(Party.defaultParty().isVatLiable() || taxType != null);
    }

    private void updateAttachmentsForm()
    {
        attachmentsForm.updateForm((HasAttachments) data);
    }

    private void updatePriceOnProductButtonField()
    {
        if (OrganizationUnitSettings.getInstance().isPriceOnProductButtonVisible())
        {
            CatalogProductPrice productPrice = (data == null || data.getPrices().isEmpty()) ? null : data.getPrices().get(0);
            JMoneyLabel priceLabel = new JMoneyLabel();
            priceLabel.setMoney(productPrice == null ? null : productPrice.getGrossPrice());

            productButtonField.setBottomRightLabel(priceLabel);
        }
    }

    private void updatePriceFields()
    {
        List<TaxType> taxTypes = TaxTypeDAO.getInstance(session).findSelling();

        for (MgComboBox taxTypeComboBox : getTaxTypeFields())
        {
            PriceList priceList = (PriceList) taxTypeComboBox.getClientProperty(PriceList.class);
            CatalogProductPrice productPrice = data == null ? null : data.getPrice(priceList);
            taxTypeComboBox.removeAllItems();
            taxTypeComboBox.addItem(null);
            taxTypeComboBox.addItems(taxTypes);
            taxTypeComboBox.setSelectedItem(CatalogProductPrice.getActualTaxType(data, productPrice));
        }

        for (JMoneyField priceField : getPriceFields())
        {
            PriceList priceList = (PriceList) priceField.getClientProperty(PriceList.class);
            boolean isNetPriceField = (Boolean) priceField.getClientProperty("IsNetPriceField");
            CatalogProductPrice productPrice = data == null ? null : data.getPrice(priceList);
            priceField.setMoney(productPrice == null ? null : productPrice.getPrice(isNetPriceField));
        }
    }

    private void setupProductButtonFieldNullColor()
    {
        if (catalogCategory != null)
        {
            productButtonField.setNullColor(catalogCategory.getDisplayColor(true));
        }
    }

    private void loadOutputTaxRateComboBoxTaxRatesInCurrentSession()
    {
        outputTaxRateComboBox.removeAllItems();

        if (GlobalSettings.getInstance().isUseNonTaxableSellingTaxRate())
        {
            outputTaxRateComboBox.addItem(null);
        }
        outputTaxRateComboBox.addItems(TaxTypeDAO.getInstance(session).findSelling());
    }

    private void reloadCatalogInCurrentSession()
    {
        if (!session.contains(catalog))
        {
            catalog = HibernateUtils.loadInSession(session, catalog);
        }
    }

    private void updateOrderPreparationPointsList()
    {
        boolean useOrderPreparationPoints = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION);
        if (useOrderPreparationPoints)
        {
            List<OrderPreparationPoint> orderPreparationPoints = new ArrayList<OrderPreparationPoint>();
            for (OrganizationUnitSettings organizationUnitSettings : OrganizationUnitSettingsDAO.getInstance(session).findAll())
            {
                if (catalog.equals(organizationUnitSettings.getCatalog()))
                {
                    Party orgUnit = organizationUnitSettings.getOrganizationUnit();
                    if (!showPreparationPointsFromMyOrgUnitOnly || User.currentUser().canViewDataFrom(orgUnit))
                    {
                        orderPreparationPoints.addAll(OrderPreparationPointDAO.getInstance(session).find(orgUnit));
                    }
                    else
                    {
                        continue;
                    }
                }
            }
            Collections.sort(orderPreparationPoints, new OrderPreparationPoint.NameComparator());
            orderPreparationPointsList.reset();
            orderPreparationPointsList.setOptions(orderPreparationPoints);
            orderPreparationPointsList.setVisible(orderPreparationPointsList.getOptionCount() > 0);
            preparationNameField.setVisible(orderPreparationPointsList.getOptionCount() > 0);
        }
        else
        {
            orderPreparationPointsList.setVisible(false);
            preparationNameField.setVisible(false);
        }
    }

    private void updateCustomPropertiesForm(boolean isClone)
    {
        Set<CustomProperty> customProperties = null;
        if (data != null)
        {
            if (isClone)
            {
                customProperties = data.getProductType().getCopyOfCustomProperties();
            }
            else
            {
                customProperties = data.getProductType().getCustomProperties();
            }
        }
        customPropertiesForm.setDataAndUpdateForm(customProperties);
        if (!customPropertiesForm.containsProperties())
        {
            customPropertiesForm.closeSession();
            tabbedPane.remove(customPropertiesTabPanel);
        }
    }

    public void setProductType(ProductType productType)
    {
        productTypeField.setProductType(productType);
        productTypeField.setEnabled(false);
        productTypeSelected();
    }

    public void showCategories(final CatalogCategory preSelectedCategory)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (selectCategoryButtonActionListener != null)
                {
                    selectCategoryButtonActionListener.showCatalogCategorySelector(preSelectedCategory);
                }
            }
        });
    }

    private List<JMoneyField> getPriceFields()
    {
        List<JMoneyField> list = new ArrayList<JMoneyField>();
        for (Component component : pricesPanel.getComponents())
        {
            if (component instanceof JMoneyField)
            {
                list.add((JMoneyField) component);
            }
        }
        return list;
    }

    private List<MgComboBox> getTaxTypeFields()
    {
        return taxTypeFields;
    }

    private void recalculateNetPrices()
    {
        if (GlobalSettings.getInstance().getPriceInputOption() != PriceInputOption.GROSS_AND_NET)
        {
            return;
        }

        for (JMoneyField priceField : getPriceFields())
        {
            boolean isNetPriceField = (Boolean) priceField.getClientProperty("IsNetPriceField");
            if (isNetPriceField)
            {
                JMoneyField grossPriceField = (JMoneyField) priceField.getClientProperty("OtherField");
                recalculateNetPrice(priceField, grossPriceField, getTaxType(priceField));
            }
        }
    }

    private TaxType getTaxType(JMoneyField priceField)
    {
        MgComboBox taxTypeField = (MgComboBox) priceField.getClientProperty(TAX_TYPE_FIELD);
        TaxType taxType = (TaxType) taxTypeField.getSelectedItem();
        return taxType == null ? getMainTaxType() : taxType;
    }

    private void recalculateNetPrice(JMoneyField netPriceField, JMoneyField grossPriceField, TaxType taxType)
    {
        netPriceField.setMoney(PriceUtils.convertToNet(grossPriceField.getMoney(), taxType));
    }

    private void assertCodeIsUnused(String code, Long id, Catalog catalog)
    {
        if (code != null && !code.isEmpty())
        {
            Session session = HibernateUtils.createSession();
            try
            {
                Query q = session.createQuery("SELECT 1 FROM CatalogProduct cp JOIN cp.parentCatalogCategory.catalog cat " +
                                                  "WHERE cp.code = :code AND cat = :catalog" +
                                                  (id == null ? "" : " AND cp.id <> :id"));
                q.setParameter("code", code);
                q.setParameter("catalog", catalog);
                if (id != null)
                {
                    q.setParameter("id", id);
                }
                q.setMaxResults(1);
                Integer exists = (Integer) q.uniqueResult();
                if (exists != null && exists == 1)
                {
                    //Report error
                    throw new FieldValidationException(I18n.i18n("CatalogProductForm.CodeIsUsed",
                                                                 "The entered code is already assigned to some other catalog product!"),
                                                       codeTextField);
                }

            }
            finally
            {
                session.close();
            }
        }
    }

    private boolean isCategorySelectable()
    {
        return categoryTextField.isVisible();
    }

    private String getCode()
    {
        return codeTextField.getText();
    }

    private LabelTemplate getTicketTemplate()
    {
        return (LabelTemplate) templateComboBox.getSelectedItem();
    }

    public void updateData()
    {
        Transaction tx = updateInOwnTransaction ? session.beginTransaction() : null;
        ProductType productType = productTypeField.getProductType();
        if (productType != null && HibernateUtils.isPersistent(productType))
        {
            productType = HibernateUtils.loadInSession(session, productType);
        }
        validateInput(productType, updateInOwnTransaction ? tx : null);

        String code = getCode();
        String name = nameI18nFieldHelper.getDefaultText();

        String productTypeName;
        if (commonProductForm.getProductTypeName().isEmpty())
        {
            productTypeName = name;
            commonProductForm.setProductTypeName(name);
        }
        else
        {
            productTypeName = commonProductForm.getProductTypeName();
        }

        String description = descriptionI18nFieldHelper.getDefaultText();
        String nameforButton = productButtonField.isVisible() ? productButtonField.getText() : nameI18nFieldHelper.getDefaultText();
        TaxType outputTaxType = getMainTaxType();

        boolean changeAffectsInventory = false;
        InventoryKeepingMethod inventoryKeepingMethod = getSelectedInventoryKeepingMethod();

        if (data == null)
        {
            if (catalog.isOneToOneCatalogProductToProductTypeMapping())
            {
                productType = commonProductForm.updateData(this, null, session);
                productType.setSelling(true);
                productType.setPurchasing(!inventoryKeepingMethod.equals(InventoryKeepingMethod.NO_INVENTORY));
                updateProductType(productType, code, productTypeName, description, inventoryKeepingMethod);
                productType.save(session);
                productTypeField.setProductType(productType);
            }
            data = new CatalogProduct(productType, code, name);
        }
        else
        {
            data.setProductType(productType);
            if (catalog.isOneToOneCatalogProductToProductTypeMapping())
            {
                commonProductForm.updateData(this, productType, session);

                if (ObjectUtils.isDifferent(productType.getInventoryKeepingMethod(), inventoryKeepingMethod))
                {
                    changeAffectsInventory = true;
                }
                updateProductType(productType, code, productTypeName, description, inventoryKeepingMethod);
            }
            data.setCode(code);
            boolean nameChanged = !data.getName().equals(name);
            data.setName(name);
            if (nameChanged)
            {
                updateNamesInOrderLines(data);
            }
        }

        data.setNames(nameI18nFieldHelper.getTexts());
        data.setDescriptions(descriptionI18nFieldHelper.getTexts());
        data.setButtonText(nameforButton);
        data.setDescription(descriptionI18nFieldHelper.getDefaultText());
        data.setDisplayColor(productButtonField.getButtonColor());
        data.setMaxDiscount(maxDiscountField.getDiscount());
        if (vecerPluginEnabled)
        {
            data.setVecerDiscount(vecerDiscountField.getDiscount());
        }
        data.setSalesAgentAwardPoints(salesAgentAwardPointsDecimalField.getValue());
        data.setPurchaserAwardPoints(purchaserAwardPointsDecimalField.getValue());
        data.setPriceInPoints(priceInPointsDecimalField.getValue());
        data.setActive(!isProductTypeRemovedFromSellingCheckBox.isSelected());
        data.setVisibleInPOSStatistics(commonProductForm.getVisibleInPOSStatisticsCheckBox().isSelected());
        data.setQuantitySetAtSale(commonProductForm.getQuantitySetAtSaleCheckBox().isSelected());
        data.setQuantityDecimal(commonProductForm.getDecimalQuantityCheckBox().isSelected());
        data.setVisibleOnReceipt(!costFreeProductCheckBox.isSelected());
        data.setTaxType(outputTaxType);
        data.setGlobalProgrammableKey(globalProgrammableKeyField.getKey());
        data.setPointsException(pointsExceptionCheckBox.isSelected());
        data.setCourse(courseField.getSelectedIndex());

        if (preparationNameField.isVisible())
        {
            data.setPreparationName(preparationNameField.getText());
        }
        else
        {
            data.setPreparationName(null);
        }
        data.setComments(StringUtils.splitMultiLineString(commentsField.getText()));

        addOnProductsForm.updateData(data);

        updatePrices(data);
        if (orderPreparationPointsList.isVisible())
        {
            CollectionUtils.updateCollection(orderPreparationPointsList.getSelectedOptions(),
                                             data.getOrderPreparationPoints(),
                                             orderPreparationPointsList.getOptions());
        }

        lastSelectedOutputTaxType = getMainTaxType();
        if (nameForMobileDeviceTextField.isVisible())
        {
            data.setMobileName(nameForMobileDeviceTextField.getText());
        }

        data.getDrinkomaticButtonIndices().clear();
        data.getDrinkomaticButtonIndices().putAll(indicesCopy);

        PaymentMethod defaultPaymentMethod = (PaymentMethod) defaultPaymentMethodComboBox.getSelectedItem();
        if (defaultPaymentMethod != null)
        {
            for (CatalogProductPrice catalogProductPrice : data.getPrices())
            {
                Money grossPrice = catalogProductPrice.getGrossPrice();
                if (grossPrice == null || grossPrice.lessThan(defaultPaymentMethod.getValue()))
                {
                    throw new ValidationException(I18n.i18n("CatalogProductForm.DefaultPaymentMethodValueGreaterThanProductPrice",
                                                            "Default payment method value is greater than product price."));
                }
            }
        }
        data.setDefaultPaymentMethod(defaultPaymentMethod);

        attachmentsForm.updateData((HasAttachments) data);

        data.save(session);


        if (isCategorySelectable())
        {
            catalogCategory.getProducts().add(data);
        }

        if (updateInOwnTransaction)
        {
            if (tx.isActive())
            {
                tx.commit();
            }
            session.refresh(data);
        }
    }

    private void validateInput(ProductType productType, Transaction tx)
    {
        if (!catalog.isOneToOneCatalogProductToProductTypeMapping() && productType == null)
        {
            throw new BusinessException(I18n.i18n("CatalogProductsForm.ProductTypeException", "Please select a product type"), getClass(), "productType");
        }
        if (ExternalInvoicingPluginFactory.isProtelPluginEnabled() || ExternalInvoicingPluginFactory.isFidelityPluginEnabled())
        {
            ExternalInvoicingValidator.validateTaxRate(productType,
                                                       (TaxType) outputTaxRateComboBox.getSelectedItem(),
                                                       data,
                                                       getSession(),
                                                       new OnTaxRateMissMatchHandler()
                                                       {
                                                           public void onConfirm(CatalogProduct catalogProduct, TaxType otherProductsTaxType)
                                                           {
                                                               outputTaxRateComboBox.setSelectedItem(otherProductsTaxType);
                                                           }

                                                           public void onAbort()
                                                           {
                                                               throw new AbortActionException();
                                                           }

                                                           public JComponent getParent()
                                                           {
                                                               return CatalogProductForm.this;
                                                           }
                                                       });
        }

        TaxType selectedTaxType = (TaxType) outputTaxRateComboBox.getSelectedItem();
        if (selectedTaxType == null && !GlobalSettings.getInstance().isUseNonTaxableSellingTaxRate())
        {
            throw new FieldValidationException(I18n.i18n("CatalogProductForm.OutputTaxTypeError", "Output tax type is not selected!"),
                                               outputTaxRateComboBox);
        }
        if (selectedTaxType == null && Party.defaultParty().isVatLiable())
        {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                                                                       I18n.i18n("CatalogProductForm.OutputTaxTypeWarning", "Output tax type is not selected. Are you sure you want to proceed?"),
                                                                       null,
                                                                       MgOptionPane.OptionType.YES_NO_OPTION,
                                                                       MgOptionPane.MessageType.WARNING_MESSAGE,
                                                                       MgOptionPaneAnswer.NO,
                                                                       false);
            if (MgOptionPaneAnswer.YES != answer)
            {
                throw new AbortActionException();
            }
        }
        if (isCategorySelectable() && catalogCategory == null)
        {
            throw new BusinessException(I18n.i18n("CatalogProductsForm.CategoryException", "Please select a category!"));
        }
        if (ExternalInvoicingPluginFactory.isProtelPluginEnabled())
        {
            ProtelValidator.getAndValidateProductTypeCode(productType.getCode(), productType.getName());
        }
        assertCodeIsUnused(getCode(), data == null ? null : data.getId(), catalog);
        if (printTicketCheckBox.isSelected() && getTicketTemplate() == null)
        {
            throw new FieldValidationException(I18n.i18n("CatalogProductForm.NoTcketTemplateSelected",
                                                         "You must select a ticket template!"),
                                               templateComboBox);
        }
    }

    private void updateProductType(ProductType productType, String code, String productTypeName, String description, InventoryKeepingMethod inventoryKeepingMethod)
    {
        if (productType.getInventoryKeepingMethod() != inventoryKeepingMethod)
        {
            productType.replaceCurrentBillOfMaterial(new BillOfMaterial(productType, DateInterval.always(), inventoryKeepingMethod));
        }
        productType.setIncludedInInventoryRevision(inventoryKeepingMethod != InventoryKeepingMethod.NO_INVENTORY);
        productType.setCode(code);
        productType.setName(productTypeName);
        productType.setDescription(description);

        CollectionUtils.updateCollection((Collection) customPropertiesForm.getUpdatedData(), productType.getCustomProperties());
    }

    public ProductType getSelectedProductType()
    {
        return selectedProductType;
    }

    private void updateNamesInOrderLines(final CatalogProduct data)
    {
        Integer hasOrderLine = (Integer) session.createQuery("SELECT 1 FROM OrderLine WHERE catalogProduct = :cp")
                .setParameter("cp", data)
                .setMaxResults(1)
                .uniqueResult();
        if (hasOrderLine != null && hasOrderLine == 1)
        {
            if (MgOptionPane.showConfirmDialog(this,
                                               I18n.i18n("CatalogProductForm.NameChangedMessage",
                                                         "Product name has changed, would you like to update all existing invoices?\nNote that this might take a little while."),
                                               I18n.i18n("CatalogProductForm.NameChangedTitle", "Name Changed"),
                                               MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES)
            {
                final CatalogProduct cp = data;
                LongRunningTaskUtils.runTask(CatalogProductForm.this, new LongRunningTask()
                {
                    public void run(ProgressCallBack progressCallBack)
                    {
                        progressCallBack.updateProgress(null);
                        session.createQuery("UPDATE OrderLine SET productName = :name WHERE catalogProduct = :cp AND productName <> :name")
                                .setParameter("cp", cp)
                                .setParameter("name", cp.getName())
                                .executeUpdate();
                    }

                    public String getTitle()
                    {
                        return I18n.i18n("CatalogProductForm.ChangingNamesTitle", "Changing Names");
                    }

                    public String getMajorText()
                    {
                        return I18n.i18n("CatalogProductForm.ChangingNamesMessage", "Names in orders are being changed, please wait...");
                    }

                    public String getMinorText()
                    {
                        return null;
                    }

                    public boolean isMinorTextVisible()
                    {
                        return false;
                    }

                    public void performAfterCompletion()
                    {
                    }
                });
            }
        }

    }

    private InventoryKeepingMethod getSelectedInventoryKeepingMethod()
    {
        return keepInventoryCheckBox.isSelected() ? InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE : InventoryKeepingMethod.NO_INVENTORY;
    }

    private void updatePrices(CatalogProduct data)
    {
        for (JMoneyField priceField : getPriceFields())
        {
            PriceList priceList = (PriceList) priceField.getClientProperty(PriceList.class);
            boolean isNetPriceField = (Boolean) priceField.getClientProperty("IsNetPriceField");
            CatalogProductPrice productPrice = data.getPrice(priceList);
            Money previousGrossPrice = productPrice == null ? null : productPrice.getGrossPrice();
            TaxType previousTaxType = productPrice == null ? null : productPrice.getTaxType();

            TaxType taxType = getTaxType(priceField);
            Money newGrossPrice;
            switch (GlobalSettings.getInstance().getPriceInputOption())
            {
                case NET:
                {
                    newGrossPrice = PriceUtils.convertToGross(priceField.getMoney(), taxType);
                    if (newGrossPrice != null)
                    {
                        newGrossPrice = newGrossPrice.round(8);
                    }
                    break;
                }
                case GROSS:
                    newGrossPrice = priceField.getMoney();
                    break;
                default:
                    // Gross and net are both entered; only the gross field is stored.
                    if (isNetPriceField)
                    {
                        continue;
                    }
                    newGrossPrice = priceField.getMoney();
                    break;
            }

            TaxType newTaxType = isSameAsMainTaxType(taxType) ? null : taxType;
            if (ObjectUtils.isDifferent(newGrossPrice, previousGrossPrice)
                || ObjectUtils.isDifferent(newTaxType, previousTaxType))
            {
                productPrice = new CatalogProductPrice(data, newGrossPrice, priceList);
                productPrice.setTaxType(newTaxType);
                data.getPriceHistory().add(productPrice);
            }
        }
    }

    private boolean isSameAsMainTaxType(TaxType taxType)
    {
        return ObjectUtils.equalOrBothNull(taxType, getMainTaxType());
    }

    private TaxType getMainTaxType()
    {
        return (TaxType) outputTaxRateComboBox.getSelectedItem();
    }

    public boolean isModified()
    {

        if (data == null)
        {
            if (!commonProductForm.isModified(null, null) &&
                !codeTextField.isEntered() &&
                !nameTextField.isEntered() &&
                !productButtonField.isEntered() &&
                !descriptionTextArea.isEntered() &&
                productTypeField.getProductType() == null &&
                maxDiscountField.getDiscount().equals(OrganizationUnitSettings.getInstance().getDefaultDiscount()) &&
                (outputTaxRateComboBox.getSelectedItem() == null || outputTaxRateComboBox.getSelectedItem().equals(lastSelectedOutputTaxType)) &&
                !salesAgentAwardPointsDecimalField.isEntered() &&
                !purchaserAwardPointsDecimalField.isEntered() &&
                !priceInPointsDecimalField.isEntered() &&
                !isProductTypeRemovedFromSellingCheckBox.isEntered() &&
                !costFreeProductCheckBox.isSelected() &&
                !commentsField.isEntered() &&
                !nameForMobileDeviceTextField.isEntered() &&
                !pointsExceptionCheckBox.isSelected() &&
                (!preparationNameField.isVisible() || !preparationNameField.isEntered()) &&
                !orderPreparationPointsList.isModified(null))
            {
                for (JMoneyField priceField : getPriceFields())
                {
                    if (priceField.getMoney() != null)
                    {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        else
        {
            try
            {
                if (commonProductForm.isModified(data.getProductType(), nameTextField.getText()) ||
                    ObjectUtils.isDifferent(codeTextField.getText(), data.getCode()) ||
                    ObjectUtils.isDifferent(nameI18nFieldHelper.getDefaultText(), data.getName()) ||
                    ObjectUtils.isDifferent(productButtonField.getText(), data.getButtonText()) ||
                    ObjectUtils.isDifferent(productButtonField.getButtonColor(), data.getDisplayColor()) ||
                    ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription()) ||
                    ObjectUtils.isDifferent(productTypeField.getProductType(), data.getProductType()) ||
                    ObjectUtils.isDifferent(maxDiscountField.getDiscount(), data.getMaxDiscount()) ||
                    ObjectUtils.isDifferent(outputTaxRateComboBox.getSelectedItem(), data.getTaxType()) ||
                    ObjectUtils.isDifferent(salesAgentAwardPointsDecimalField.getValue(), data.getSalesAgentAwardPoints()) ||
                    ObjectUtils.isDifferent(purchaserAwardPointsDecimalField.getValue(), data.getPurchaserAwardPoints()) ||
                    ObjectUtils.isDifferent(priceInPointsDecimalField.getValue(), data.getPriceInPoints()) ||
                    ObjectUtils.isDifferent(isProductTypeRemovedFromSellingCheckBox.isSelected(), !data.isActive()) ||
                    ObjectUtils.isDifferent(!costFreeProductCheckBox.isSelected(), data.isVisibleOnReceipt()) ||
                    ObjectUtils.isDifferent(pointsExceptionCheckBox.isSelected(), data.isPointsException()) ||
                    ObjectUtils.isDifferent(nameForMobileDeviceTextField.getText(), data.getMobileName()) ||
                    ObjectUtils.isDifferent(commentsField.getText(), StringUtils.build(data.getComments(), "\n")) ||
                    (preparationNameField.isVisible() && ObjectUtils.isDifferent(preparationNameField.getText(), data.getPreparationName())) ||
                    orderPreparationPointsList.isModified(data.getOrderPreparationPoints()))
                {
                    return true;
                }
                for (JMoneyField priceField : getPriceFields())
                {
                    PriceList priceList = (PriceList) priceField.getClientProperty(PriceList.class);
                    boolean isNetPriceField = (Boolean) priceField.getClientProperty("IsNetPriceField");
                    CatalogProductPrice productPrice = data.getPrice(priceList);
                    Money previousPrice = productPrice == null ? null : productPrice.getPrice(isNetPriceField);
                    if (ObjectUtils.isDifferent(priceField.getMoney(), previousPrice))
                    {
                        return true;
                    }
                }
                return false;
            }
            catch (ValidationException e)
            {
                // Input that fails validation counts as modified.
                return true;
            }
        }
    }

    public void setCatalog(Catalog catalog)
    {
        if (ObjectUtils.equalOrBothNull(this.catalog, catalog))
        {
            return;
        }
        this.catalog = catalog;
        this.catalogCategory = catalog.getRootCatalogCategory();

        setProductTypesVisible(catalog.isProductTypesVisible());
        new PricePanelBuilder(catalog).recreatePricesPanel();
        productTypeField.setCatalogs(Collections.singleton(catalog));
        addOnProductsForm.setCatalog(catalog);
    }

    public void setCatalogCategory(CatalogCategory catalogCategory)
    {
        setCatalogCategory(catalogCategory, false);
    }

    public void setCatalogCategory(CatalogCategory catalogCategory, boolean setButtonColor)
    {
        if (session != null)
        {
            catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);
        }
        this.catalogCategory = catalogCategory;
        if (setButtonColor)
        {
            productButtonField.setNullColor(catalogCategory == null ? null : catalogCategory.getDisplayColor(true));
            productButtonField.setButtonColor(null);
        }
        categoryTextField.setText(catalogCategory == null ? null : catalogCategory.getPath());
    }

    public CatalogProduct createCatalogProduct()
    {
        return getUpdatedData(false, true);
    }

    public void setSalesGrossPrice(Money salesGrossPrice)
    {
        for (JMoneyField field : getPriceFields())
        {
            if (!((Boolean) field.getClientProperty("IsNetPriceField")))
            {
                field.setMoney(salesGrossPrice);
            }
        }
        recalculateNetPrices();
    }

    public void setSalesTaxType(TaxType salesTaxType)
    {
        outputTaxRateComboBox.setSelectedItem(salesTaxType);
    }

    public void setEanCode(String eanCode)
    {
        commonProductForm.setEanCode(eanCode);
    }

    public void setProductName(String name)
    {
        nameTextField.setText(name);
    }

    public void setMetric(Metric metric)
    {
        commonProductForm.setMetric(metric);
    }

    public void setCode(String code)
    {
        codeTextField.setText(code);
    }

    public void setTaxType(TaxType taxType)
    {
        commonProductForm.setTaxType(taxType);
    }

    public static void showStandaloneEditForm(JComponent owner, CatalogProduct catalogProduct, StandaloneEditFormListener<CatalogProduct> listener)
    {
        showStandaloneEditForm(owner, catalogProduct.getParentCategory().getCatalog(), catalogProduct, listener);
    }

    public static void showStandaloneEditForm(JComponent owner, final Catalog catalog, final CatalogProduct catalogProduct, StandaloneEditFormListener<CatalogProduct> listener)
    {
        AbstractStandaloneEditForm<CatalogProductForm, CatalogProduct> standaloneEditForm = new AbstractStandaloneEditForm<CatalogProductForm, CatalogProduct>(catalogProduct, true)
        {
            @Override
            protected CatalogProductForm createForm()
            {
                CatalogProductForm form = new CatalogProductForm();
                form.setCatalog(catalog);
                if (catalogProduct == null)
                {
                    form.setCategorySelectionVisible(true);
                    form.setCatalogCategory(catalog.getRootCatalogCategory());
                }
                return form;
            }
        };
        standaloneEditForm.addStandaloneEditFormListener(listener);
        standaloneEditForm.showDialog(owner, true, null);
    }

    public static boolean isCodeFieldVisible()
    {
        return GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible();
    }

    public MgComboBox getOutputTaxField()
    {
        return outputTaxRateComboBox;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(6, 4, new Insets(0, 0, 0, 0), -1, -1));
        tabbedPane = new JSuperTabbedPane();
        tabbedPane.setInheritsPopupMenu(true);
        mainPanel.add(tabbedPane, new GridConstraints(5, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        generalTabPanel = new JPanel();
        generalTabPanel.setLayout(new GridLayoutManager(24, 4, new Insets(5, 5, 5, 5), -1, -1));
        generalTabPanel.setInheritsPopupMenu(true);
        tabbedPane.addTab("General", generalTabPanel);
        final MgLabel orderPreparationPointsLabel = new MgLabel();
        orderPreparationPointsLabel.setText("Order preparation points:");
        orderPreparationPointsLabel.setVisible(true);
        orderPreparationPointsLabel.setZz_i18n("Catalog.ProductForm.PrintersLabel");
        generalTabPanel.add(orderPreparationPointsLabel, new GridConstraints(18, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orderPreparationPointsList = new JSelectListField();
        orderPreparationPointsList.setVisibleRowCount(3);
        generalTabPanel.add(orderPreparationPointsList, new GridConstraints(18, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final MgLabel preparationNameLabel = new MgLabel();
        preparationNameLabel.setText("Preparation name:");
        preparationNameLabel.setZz_i18n("CatalogProductForm.PreparationNameLabel");
        generalTabPanel.add(preparationNameLabel, new GridConstraints(17, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        preparationNameField = new MgTextField();
        generalTabPanel.add(preparationNameField, new GridConstraints(17, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        typeLabel.setZz_i18n("Catalog.ProductForm.TypeLabel");
        generalTabPanel.add(typeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        generalTabPanel.add(panel1, new GridConstraints(16, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        commentFinePrintLabel = new MgLabel();
        commentFinePrintLabel.setFont(new Font(commentFinePrintLabel.getFont().getName(), commentFinePrintLabel.getFont().getStyle(), 9));
        commentFinePrintLabel.setText("(not shown on any documents)");
        commentFinePrintLabel.setVerticalAlignment(1);
        commentFinePrintLabel.setZz_i18n("CatalogProductForm.NotShownOnAnyDocumentsLabel");
        panel1.add(commentFinePrintLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        commentLabel = new MgLabel();
        commentLabel.setText("Comment:");
        commentLabel.setZz_i18n("CatalogProductForm.CommentLabel");
        panel1.add(commentLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultBookKeepingPlansLabel = new MgLabel();
        defaultBookKeepingPlansLabel.setText("Default bookkeeping plans:");
        defaultBookKeepingPlansLabel.setZz_i18n("CatalogProductForm.DefaultBookKeepingPlansLabel");
        generalTabPanel.add(defaultBookKeepingPlansLabel, new GridConstraints(22, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel outputTaxRateLabel = new MgLabel();
        outputTaxRateLabel.setText("Output tax rate:");
        outputTaxRateLabel.setZz_i18n("CatalogProductForm.OutputTaxLabel");
        generalTabPanel.add(outputTaxRateLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        generalTabPanel.add(separator1, new GridConstraints(10, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 4), null, 0, false));
        drinkomaticIndexButton = new MgButton();
        drinkomaticIndexButton.setText("Drinkomatic");
        drinkomaticIndexButton.setZz_i18n("CatalogProductForm.DrinkomaticIndexButton");
        generalTabPanel.add(drinkomaticIndexButton, new GridConstraints(20, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator2 = new JSeparator();
        generalTabPanel.add(separator2, new GridConstraints(21, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 4), null, 0, false));
        metricsLabel = new MgLabel();
        metricsLabel.setText("Metric:");
        metricsLabel.setZz_i18n("CatalogProductEditForm.MetricsLabel");
        generalTabPanel.add(metricsLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(43, 22), null, 0, false));
        inputTaxRateLabel = new MgLabel();
        inputTaxRateLabel.setText("Input Tax Rate:");
        inputTaxRateLabel.setZz_i18n("CatalogProductForm.TaxRateLabel");
        generalTabPanel.add(inputTaxRateLabel, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel quickButtonLabel = new MgLabel();
        quickButtonLabel.setText("Quick Button:");
        quickButtonLabel.setZz_i18n("CatalogProductForm.QuickButtonLabel");
        generalTabPanel.add(quickButtonLabel, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productButtonField = new SalesButtonField();
        generalTabPanel.add(productButtonField, new GridConstraints(13, 1, 3, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel nameForMobileDeviceLabel = new MgLabel();
        nameForMobileDeviceLabel.setText("Name for mobile device:");
        nameForMobileDeviceLabel.setZz_i18n("CatalogProductForm.ProductNameForMobileDeviceLabel");
        generalTabPanel.add(nameForMobileDeviceLabel, new GridConstraints(13, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameForMobileDeviceTextField = new MgTextField();
        nameForMobileDeviceTextField.setEditable(true);
        generalTabPanel.add(nameForMobileDeviceTextField, new GridConstraints(13, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        generalTabPanel.add(spacer1, new GridConstraints(15, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 2, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        generalTabPanel.add(panel2, new GridConstraints(11, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        isProductTypeRemovedFromSellingCheckBox = new MgCheckBox();
        isProductTypeRemovedFromSellingCheckBox.setSelected(false);
        isProductTypeRemovedFromSellingCheckBox.setSelectedDefault(false);
        isProductTypeRemovedFromSellingCheckBox.setText("currently not being sold");
        isProductTypeRemovedFromSellingCheckBox.setZz_i18n("Catalog.ProductForm.IsActiveLabel");
        panel2.add(isProductTypeRemovedFromSellingCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        costFreeProductCheckBox = new MgCheckBox();
        costFreeProductCheckBox.setText("cost-free and is not shown on receipts");
        costFreeProductCheckBox.setZz_i18n("Catalog.ProductForm.VisibleOnReceiptCheckBox");
        panel2.add(costFreeProductCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        quantitySetAtSalePlaceholder = new JLabel();
        quantitySetAtSalePlaceholder.setBackground(new Color(-256));
        quantitySetAtSalePlaceholder.setHorizontalAlignment(0);
        quantitySetAtSalePlaceholder.setHorizontalTextPosition(0);
        quantitySetAtSalePlaceholder.setOpaque(true);
        quantitySetAtSalePlaceholder.setText("Quantity set at sale placeholder");
        panel2.add(quantitySetAtSalePlaceholder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        posStatisticsPlaceholder = new JLabel();
        posStatisticsPlaceholder.setBackground(new Color(-256));
        posStatisticsPlaceholder.setHorizontalAlignment(0);
        posStatisticsPlaceholder.setHorizontalTextPosition(0);
        posStatisticsPlaceholder.setOpaque(true);
        posStatisticsPlaceholder.setText("POS statistics placeholder");
        panel2.add(posStatisticsPlaceholder, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pointsExceptionCheckBox = new MgCheckBox();
        pointsExceptionCheckBox.setText("Don't collect points for this product");
        pointsExceptionCheckBox.setZz_i18n("CatalogProductForm.PointsExceptionCheckBox");
        panel2.add(pointsExceptionCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel thisProductIsLabel = new MgLabel();
        thisProductIsLabel.setText("This product is:");
        thisProductIsLabel.setZz_i18n("CatalogProductForm.ThisProductIsLabel");
        generalTabPanel.add(thisProductIsLabel, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator3 = new JSeparator();
        generalTabPanel.add(separator3, new GridConstraints(12, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 4), null, 0, false));
        productTypeNameLabel = new MgLabel();
        productTypeNameLabel.setText("Product type name:");
        productTypeNameLabel.setZz_i18n("CatalogProductForm.ProductTypeNameLabel");
        generalTabPanel.add(productTypeNameLabel, new GridConstraints(14, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inputTaxRatePlaceHolder = new JLabel();
        inputTaxRatePlaceHolder.setBackground(new Color(-256));
        inputTaxRatePlaceHolder.setHorizontalAlignment(0);
        inputTaxRatePlaceHolder.setHorizontalTextPosition(0);
        inputTaxRatePlaceHolder.setOpaque(true);
        inputTaxRatePlaceHolder.setText("inputTaxRatePlaceHolder");
        generalTabPanel.add(inputTaxRatePlaceHolder, new GridConstraints(5, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        metricPlaceHolder = new JLabel();
        metricPlaceHolder.setBackground(new Color(-256));
        metricPlaceHolder.setHorizontalAlignment(0);
        metricPlaceHolder.setHorizontalTextPosition(0);
        metricPlaceHolder.setOpaque(true);
        metricPlaceHolder.setText("metricPlaceHolder");
        generalTabPanel.add(metricPlaceHolder, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        densityLabelPlaceHolder = new JLabel();
        densityLabelPlaceHolder.setText("densityLabelPlaceHolder");
        generalTabPanel.add(densityLabelPlaceHolder, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        densityFieldPlaceHolder = new JLabel();
        densityFieldPlaceHolder.setBackground(new Color(-256));
        densityFieldPlaceHolder.setHorizontalAlignment(0);
        densityFieldPlaceHolder.setHorizontalTextPosition(0);
        densityFieldPlaceHolder.setOpaque(true);
        densityFieldPlaceHolder.setText("densityFieldPlaceHolder");
        generalTabPanel.add(densityFieldPlaceHolder, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeNamePlaceHolder = new JLabel();
        productTypeNamePlaceHolder.setBackground(new Color(-256));
        productTypeNamePlaceHolder.setHorizontalAlignment(0);
        productTypeNamePlaceHolder.setHorizontalTextPosition(0);
        productTypeNamePlaceHolder.setOpaque(true);
        productTypeNamePlaceHolder.setText("productTypeNamePlaceHolder");
        generalTabPanel.add(productTypeNamePlaceHolder, new GridConstraints(14, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bookKeepingPlansPlaceHolder = new JLabel();
        bookKeepingPlansPlaceHolder.setBackground(new Color(-256));
        bookKeepingPlansPlaceHolder.setHorizontalAlignment(0);
        bookKeepingPlansPlaceHolder.setHorizontalTextPosition(0);
        bookKeepingPlansPlaceHolder.setOpaque(true);
        bookKeepingPlansPlaceHolder.setText("placeHolder");
        generalTabPanel.add(bookKeepingPlansPlaceHolder, new GridConstraints(22, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        commentPlaceHolder = new JLabel();
        commentPlaceHolder.setBackground(new Color(-256));
        commentPlaceHolder.setEnabled(false);
        commentPlaceHolder.setHorizontalAlignment(0);
        commentPlaceHolder.setHorizontalTextPosition(0);
        commentPlaceHolder.setOpaque(true);
        commentPlaceHolder.setText("placeHolder");
        generalTabPanel.add(commentPlaceHolder, new GridConstraints(16, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        typePlaceHolder = new JLabel();
        typePlaceHolder.setBackground(new Color(-256));
        typePlaceHolder.setHorizontalAlignment(0);
        typePlaceHolder.setHorizontalTextPosition(0);
        typePlaceHolder.setOpaque(true);
        typePlaceHolder.setText("typePlaceholder");
        generalTabPanel.add(typePlaceHolder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel maxDiscountLabel = new MgLabel();
        maxDiscountLabel.setText("Maximum Discount:");
        maxDiscountLabel.setZz_i18n("Catalog.ProductForm.MaxDiscountLabel");
        generalTabPanel.add(maxDiscountLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maxDiscountField = new JDiscountField();
        generalTabPanel.add(maxDiscountField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator4 = new JSeparator();
        generalTabPanel.add(separator4, new GridConstraints(6, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 4), null, 0, false));
        final MgLabel globalProgrammableKeyLabel = new MgLabel();
        globalProgrammableKeyLabel.setText("Global programmable key:");
        globalProgrammableKeyLabel.setVisible(true);
        globalProgrammableKeyLabel.setZz_i18n("Catalog.ProductForm.GlobalQuickButtonLabel");
        generalTabPanel.add(globalProgrammableKeyLabel, new GridConstraints(19, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        globalProgrammableKeyField = new JProgrammableKeyField();
        generalTabPanel.add(globalProgrammableKeyField, new GridConstraints(19, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel localProgrammableKeyLabel = new MgLabel();
        localProgrammableKeyLabel.setText("Local programmable key:");
        localProgrammableKeyLabel.setVisible(true);
        localProgrammableKeyLabel.setZz_i18n("Catalog.ProductForm.LocalQuickButtonLabel");
        generalTabPanel.add(localProgrammableKeyLabel, new GridConstraints(19, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        localProgrammableKeyField = new JProgrammableKeyField();
        generalTabPanel.add(localProgrammableKeyField, new GridConstraints(19, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        outputTaxRateComboBox = new MgComboBox();
        generalTabPanel.add(outputTaxRateComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel inventoryLabel = new MgLabel();
        inventoryLabel.setText("Inventory:");
        inventoryLabel.setZz_i18n("Catalog.ProductForm.InventoryLabel");
        generalTabPanel.add(inventoryLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        keepInventoryCheckBox = new MgCheckBox();
        keepInventoryCheckBox.setText("Keep inventory");
        keepInventoryCheckBox.setZz_i18n("Catalog.ProductForm.KeepInventoryCheckBox");
        generalTabPanel.add(keepInventoryCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        criticalQuantityLabel = new MgLabel();
        criticalQuantityLabel.setText("Critical amount:");
        criticalQuantityLabel.setZz_i18n("Catalog.ProductForm.CriticalStockAmountLabel");
        generalTabPanel.add(criticalQuantityLabel, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        criticalQuantityAmountPlaceHolder = new JLabel();
        criticalQuantityAmountPlaceHolder.setBackground(new Color(-256));
        criticalQuantityAmountPlaceHolder.setHorizontalAlignment(0);
        criticalQuantityAmountPlaceHolder.setHorizontalTextPosition(0);
        criticalQuantityAmountPlaceHolder.setOpaque(true);
        criticalQuantityAmountPlaceHolder.setText("criticalQuantityAmountPlaceHolder");
        generalTabPanel.add(criticalQuantityAmountPlaceHolder, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        barcodeLabel = new MgLabel();
        barcodeLabel.setText("Barcode:");
        barcodeLabel.setZz_i18n("CatalogProductForm.BarcodeLabel");
        generalTabPanel.add(barcodeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        barcodePlaceHolder = new JLabel();
        barcodePlaceHolder.setBackground(new Color(-256));
        barcodePlaceHolder.setHorizontalAlignment(0);
        barcodePlaceHolder.setHorizontalTextPosition(0);
        barcodePlaceHolder.setOpaque(true);
        barcodePlaceHolder.setText("barcodePlaceHolder");
        generalTabPanel.add(barcodePlaceHolder, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeGroupLabel = new MgLabel();
        productTypeGroupLabel.setText("Group:");
        productTypeGroupLabel.setZz_i18n("Catalog.ProductForm.ProductTypeGroupLabel");
        generalTabPanel.add(productTypeGroupLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupPlaceHolder = new JLabel();
        groupPlaceHolder.setBackground(new Color(-256));
        groupPlaceHolder.setHorizontalAlignment(0);
        groupPlaceHolder.setHorizontalTextPosition(0);
        groupPlaceHolder.setOpaque(true);
        groupPlaceHolder.setText("groupPlaceHolder");
        generalTabPanel.add(groupPlaceHolder, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        organizationUnitsLabel = new MgLabel();
        organizationUnitsLabel.setText("Organization units:");
        organizationUnitsLabel.setZz_i18n("ProductTypeForm.OrganizationUnitsLabel");
        generalTabPanel.add(organizationUnitsLabel, new GridConstraints(23, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        multiCatalogComboBoxPlaceHolder = new JLabel();
        multiCatalogComboBoxPlaceHolder.setBackground(new Color(-256));
        multiCatalogComboBoxPlaceHolder.setHorizontalAlignment(0);
        multiCatalogComboBoxPlaceHolder.setHorizontalTextPosition(0);
        multiCatalogComboBoxPlaceHolder.setOpaque(true);
        multiCatalogComboBoxPlaceHolder.setText("multiCatalogComboBox");
        generalTabPanel.add(multiCatalogComboBoxPlaceHolder, new GridConstraints(23, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        optimalQuantityLabel = new MgLabel();
        optimalQuantityLabel.setText("Optimal amount:");
        optimalQuantityLabel.setZz_i18n("Catalog.ProductForm.OptimalStockAmountLabel");
        generalTabPanel.add(optimalQuantityLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        optimalQuantityAmountPlaceHolder = new JLabel();
        optimalQuantityAmountPlaceHolder.setBackground(new Color(-256));
        optimalQuantityAmountPlaceHolder.setHorizontalAlignment(0);
        optimalQuantityAmountPlaceHolder.setHorizontalTextPosition(0);
        optimalQuantityAmountPlaceHolder.setOpaque(true);
        optimalQuantityAmountPlaceHolder.setText("optimalQuantityAmountPlaceHolder");
        generalTabPanel.add(optimalQuantityAmountPlaceHolder, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maximumQuantityAmountPlaceHolder = new JLabel();
        maximumQuantityAmountPlaceHolder.setBackground(new Color(-256));
        maximumQuantityAmountPlaceHolder.setHorizontalAlignment(0);
        maximumQuantityAmountPlaceHolder.setHorizontalTextPosition(0);
        maximumQuantityAmountPlaceHolder.setOpaque(true);
        maximumQuantityAmountPlaceHolder.setText("maximumQuantityAmountPlaceHolder");
        generalTabPanel.add(maximumQuantityAmountPlaceHolder, new GridConstraints(4, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maximumQuantityLabel = new MgLabel();
        maximumQuantityLabel.setText("Maximum amount:");
        maximumQuantityLabel.setZz_i18n("Catalog.ProductForm.MaximumStockAmountLabel");
        generalTabPanel.add(maximumQuantityLabel, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        courseLabel = new MgLabel();
        courseLabel.setText("Course:");
        courseLabel.setZz_i18n("Catalog.ProductForm.CourseLabel");
        generalTabPanel.add(courseLabel, new GridConstraints(8, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        courseField = new MgComboBox();
        generalTabPanel.add(courseField, new GridConstraints(8, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vecerDiscountLabel = new MgLabel();
        vecerDiscountLabel.setText("Vecer Discount:");
        vecerDiscountLabel.setZz_i18n("Catalog.ProductForm.VecerDiscountLabel");
        generalTabPanel.add(vecerDiscountLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vecerDiscountField = new JDiscountField();
        generalTabPanel.add(vecerDiscountField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultPaymentMethodLabel = new MgLabel();
        defaultPaymentMethodLabel.setText("Default payment method:");
        defaultPaymentMethodLabel.setZz_i18n("Catalog.ProductForm.DefaultPaymentMethodLabel");
        generalTabPanel.add(defaultPaymentMethodLabel, new GridConstraints(9, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultPaymentMethodComboBox = new MgComboBox();
        generalTabPanel.add(defaultPaymentMethodComboBox, new GridConstraints(9, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pricesPanel = new JPanel();
        pricesPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        generalTabPanel.add(pricesPanel, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        priceLabel = new MgLabel();
        priceLabel.setText("Price:");
        priceLabel.setZz_i18n("Catalog.ProductForm.PriceLabel");
        generalTabPanel.add(priceLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priceHistoryButton = new MgButton();
        priceHistoryButton.setText("Price history");
        priceHistoryButton.setZz_i18n("CatalogProductForm.ShowPriceHistory");
        generalTabPanel.add(priceHistoryButton, new GridConstraints(7, 2, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customPropertiesTabPanel = new JPanel();
        customPropertiesTabPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Custom properties", customPropertiesTabPanel);
        ticketTabPanel = new JPanel();
        ticketTabPanel.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, -1));
        tabbedPane.addTab("Tickets", ticketTabPanel);
        final MgLabel ticketLabel = new MgLabel();
        ticketLabel.setText("Ticket:");
        ticketLabel.setZz_i18n("CatalogProductForm.TicketLabel");
        ticketTabPanel.add(ticketLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printTicketCheckBox = new MgCheckBox();
        printTicketCheckBox.setText("Print ticket");
        printTicketCheckBox.setZz_i18n("CatalogProductForm.TicketCheckBox");
        ticketTabPanel.add(printTicketCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        templateComboBox = new MgComboBox();
        ticketTabPanel.add(templateComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        ticketTabPanel.add(spacer2, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 4, null, null, null, 0, false));
        final MgLabel ticketTemplateLabel = new MgLabel();
        ticketTemplateLabel.setText("Ticket template:");
        ticketTemplateLabel.setZz_i18n("CatalogProductForm.TicketTemplateLabel");
        ticketTabPanel.add(ticketTemplateLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        statisticsTabPanel = new JPanel();
        statisticsTabPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Statistics", statisticsTabPanel);
        pointsTabPanel = new JPanel();
        pointsTabPanel.setLayout(new GridLayoutManager(4, 2, new Insets(5, 5, 5, 5), -1, -1));
        tabbedPane.addTab("Points", pointsTabPanel);
        salesAgentAwardLabel = new MgLabel();
        salesAgentAwardLabel.setText("Sales agent award points:");
        pointsTabPanel.add(salesAgentAwardLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer3 = new Spacer();
        pointsTabPanel.add(spacer3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 4, null, null, null, 0, false));
        salesAgentAwardPointsDecimalField = new MgDecimalField();
        salesAgentAwardPointsDecimalField.setColumns(5);
        salesAgentAwardPointsDecimalField.setEditable(true);
        pointsTabPanel.add(salesAgentAwardPointsDecimalField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel purchaserAwardPointsLabel = new MgLabel();
        purchaserAwardPointsLabel.setText("Purchaser award points:");
        purchaserAwardPointsLabel.setZz_i18n("Catalog.ProductForm.PurchaserAwardPointsLabel");
        pointsTabPanel.add(purchaserAwardPointsLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel priceInPointsLabel = new MgLabel();
        priceInPointsLabel.setText("Price in points:");
        priceInPointsLabel.setZz_i18n("Catalog.ProductForm.PriceInPointsLabel");
        pointsTabPanel.add(priceInPointsLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchaserAwardPointsDecimalField = new MgDecimalField();
        purchaserAwardPointsDecimalField.setColumns(5);
        purchaserAwardPointsDecimalField.setEditable(true);
        pointsTabPanel.add(purchaserAwardPointsDecimalField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        priceInPointsDecimalField = new MgDecimalField();
        priceInPointsDecimalField.setColumns(5);
        priceInPointsDecimalField.setEditable(true);
        pointsTabPanel.add(priceInPointsDecimalField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        commentsTabPanel = new JPanel();
        commentsTabPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        tabbedPane.addTab("Comments", commentsTabPanel);
        final MgLabel commentsLabel = new MgLabel();
        commentsLabel.setText("When this product is selected in the POS, the user will be able to add the following comments to the order line (each row represents one comment):");
        commentsLabel.setZz_i18n("Catalog.ProductForm.CommentsLabel");
        commentsTabPanel.add(commentsLabel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        commentsTabPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        commentsField = new MgTextArea();
        commentsField.setColumns(20);
        commentsField.setLineWrap(false);
        commentsField.setRows(10);
        scrollPane1.setViewportView(commentsField);
        final MgLabel commentsHelperLabel = new MgLabel();
        commentsHelperLabel.setText("<html>Example:  If this product is \"Coffee\" and you want the user to be able<br> to select either \"No sugar\", \"No milk\", \"Extra milk\", you should enter<br> the following into the box on the left: <br><br> No sugar<br> No milk<br> Extra milk");
        commentsHelperLabel.setZz_i18n("Catalog.ProductForm.CommentsHelperText");
        commentsTabPanel.add(commentsHelperLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        addOnsTabPanel = new JPanel();
        addOnsTabPanel.setLayout(new BorderLayout(0, 0));
        tabbedPane.addTab("Add-Ons", addOnsTabPanel);
        final MgLabel productTypeLabel = new MgLabel();
        productTypeLabel.setText("Product type:");
        productTypeLabel.setZz_i18n("Catalog.ProductForm.ProductTypeLabel");
        mainPanel.add(productTypeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeField = new JProductTypeField();
        mainPanel.add(productTypeField, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        nameLabel.setZz_i18n("CatalogProductForm.ProductNameLabel");
        mainPanel.add(nameLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        descriptionLabelPanel = new JPanel();
        descriptionLabelPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(descriptionLabelPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        descriptionLabel.setZz_i18n("CatalogProductForm.ProductDescriptionLabel");
        descriptionLabelPanel.add(descriptionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel shownOnAllDocumentsLabel = new MgLabel();
        shownOnAllDocumentsLabel.setFont(new Font(shownOnAllDocumentsLabel.getFont().getName(), shownOnAllDocumentsLabel.getFont().getStyle(), 9));
        shownOnAllDocumentsLabel.setText("(shown on all documents)");
        shownOnAllDocumentsLabel.setVerticalAlignment(1);
        shownOnAllDocumentsLabel.setZz_i18n("CatalogProductForm.ShownOnAllDocumentsLabel");
        descriptionLabelPanel.add(shownOnAllDocumentsLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        descriptionScrollPane = new JScrollPane();
        mainPanel.add(descriptionScrollPane, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(15);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(2);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        nameTextField = new MgTextField();
        nameTextField.setColumns(40);
        nameTextField.setRequired(true);
        mainPanel.add(nameTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeTextField = new MgTextField();
        codeTextField.setColumns(10);
        mainPanel.add(codeTextField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel codeLabel = new MgLabel();
        codeLabel.setText("Code:");
        codeLabel.setZz_i18n("CatalogProductForm.ProductCodeLabel");
        mainPanel.add(codeLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        categoryTextField = new MgTextField();
        categoryTextField.setColumns(40);
        categoryTextField.setEditable(false);
        categoryTextField.setRequired(true);
        mainPanel.add(categoryTextField, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectCategoryButton = new MgButton();
        selectCategoryButton.setText("Select Category...");
        selectCategoryButton.setZz_i18n("CatalogProductForm.CategorySelectionButton");
        mainPanel.add(selectCategoryButton, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        categorySelectionLabel = new MgLabel();
        categorySelectionLabel.setText("Category:");
        categorySelectionLabel.setZz_i18n("CatalogProductForm.CategoryLabel");
        mainPanel.add(categorySelectionLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer4 = new Spacer();
        mainPanel.add(spacer4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 5), null, 0, false));
        orderPreparationPointsLabel.setLabelFor(orderPreparationPointsList);
        preparationNameLabel.setLabelFor(preparationNameField);
        quickButtonLabel.setLabelFor(productButtonField);
        nameForMobileDeviceLabel.setLabelFor(nameForMobileDeviceTextField);
        maxDiscountLabel.setLabelFor(maxDiscountField);
        globalProgrammableKeyLabel.setLabelFor(globalProgrammableKeyField);
        localProgrammableKeyLabel.setLabelFor(localProgrammableKeyField);
        inventoryLabel.setLabelFor(keepInventoryCheckBox);
        courseLabel.setLabelFor(courseField);
        vecerDiscountLabel.setLabelFor(vecerDiscountField);
        defaultPaymentMethodLabel.setLabelFor(defaultPaymentMethodComboBox);
        priceLabel.setLabelFor(maxDiscountField);
        salesAgentAwardLabel.setLabelFor(salesAgentAwardPointsDecimalField);
        purchaserAwardPointsLabel.setLabelFor(purchaserAwardPointsDecimalField);
        priceInPointsLabel.setLabelFor(priceInPointsDecimalField);
        commentsLabel.setLabelFor(productTypeField);
        productTypeLabel.setLabelFor(productTypeField);
        nameLabel.setLabelFor(nameTextField);
        descriptionLabel.setLabelFor(descriptionTextArea);
        codeLabel.setLabelFor(codeTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$()
    {
        return mainPanel;
    }

    private class OutputTaxRateToInputTaxRateCopier implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                commonProductForm.setTaxType((TaxType) outputTaxRateComboBox.getSelectedItem());
            }
        }
    }

    private class PriceHistoryButtonActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            PriceHistoryForm priceHistoryForm = new PriceHistoryForm(data, catalog.getPriceLists());
            priceHistoryForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            final MgDialog dialog = new MgDialog(CatalogProductForm.this,
                                                 I18n.i18n("CatalogProductPriceHistory.Title", "Price history"),
                                                 true,
                                                 priceHistoryForm);
            priceHistoryForm.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if ("Close".equals(e.getActionCommand()))
                    {
                        dialog.dispose();
                    }
                }
            });
            dialog.setSize(new Dimension(600, 400));
            dialog.setVisible(true);
        }
    }

    private class SelectCategoryButtonActionListener implements ActionListener
    {
        private CatalogCategory selectedCatalogCategory;

        public void actionPerformed(ActionEvent e)
        {
            showCatalogCategorySelector(null);
        }

        public void showCatalogCategorySelector(CatalogCategory preSelectedCategory)
        {

            treeSelectorDialog = new CatalogCategoryTreeSelectorDialog(catalog, CatalogProductForm.this);
            treeSelectorDialog.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if ("OK".equals(e.getActionCommand()))
                    {
                        selectedCatalogCategory = treeSelectorDialog.getSelectedCatalogCategory();
                        setCatalogCategory(selectedCatalogCategory, true);
                    }
                    treeSelectorDialog.dispose();
                }
            });
            if (preSelectedCategory == null)
            {
                treeSelectorDialog.setSelectedCatalogCategory(selectedCatalogCategory);
            }
            else
            {
                treeSelectorDialog.setSelectedCatalogCategory(preSelectedCategory);
            }
            treeSelectorDialog.setVisible(true);
        }
    }

    private class ProductNameWindowTitleUpdatingDocumentListener extends MgSimpleDocumentListener
    {
        public void documentChanged(DocumentEvent e)
        {
            String productName = nameI18nFieldHelper.getDefaultText();
            setTitle(I18n.i18n("CatalogProductForm.Title", "Catalog product") + (productName.isEmpty() ? "" : ": " + productName));
        }
    }

    private class ProductTypeGroupComboBoxItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                ProductTypeGroup group = HibernateUtils.loadInSession(session, (ProductTypeGroup) e.getItem());
                customPropertiesForm.setAdditionalCustomPropertyTypes(group == null ? Collections.emptySet()
                                                                                    : group.getCustomPropertyTypes());
            }
        }
    }

    private class ProductTypeNameUpdateListener extends MgSimpleDocumentListener
    {
        public void documentChanged(DocumentEvent e)
        {
            commonProductForm.setProductTypeName(nameI18nFieldHelper.getDefaultText());
        }
    }

    private class PricePanelBuilder
    {
        private Catalog catalog;
        private boolean onlyGross = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS);
        private boolean onlyNet = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.NET);
        private boolean both = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS_AND_NET);
        private boolean catalogHasMultiplePriceLists;
        private final boolean taxTypesOnPriceLists;
        private int colCount;
        private int col;
        private PriceInputOption priceInputOption;

        public PricePanelBuilder(Catalog catalog)
        {
            this.priceInputOption = GlobalSettings.getInstance().getPriceInputOption();
            this.catalog = catalog;
            this.catalogHasMultiplePriceLists = catalog.getPriceLists().size() > 1;
            this.taxTypesOnPriceLists = true;
            this.colCount = (catalogHasMultiplePriceLists ? 1 : 0) + (both ? 4 : 1) + (taxTypesOnPriceLists ? 2 : 0);
        }

        public void recreatePricesPanel()
        {
            taxTypeFields.clear();
            pricesPanel.removeAll();
            pricesPanel.setLayout(new GridLayoutManager(catalog.getPriceLists().size(), colCount, new Insets(0, 0, 0, 0), 10, 5));

            updatePriceLabelText();

            int row = 0;
            for (PriceList priceList : catalog.getPriceLists())
            {
                addRow(row, priceList);
                row++;
            }
        }

        private void addRow(int row, PriceList priceList)
        {
            col = 0;
            MgLabel priceListNameLabel = catalogHasMultiplePriceLists ? addPriceListNameLabel(row, priceList) : null;
            JMoneyField netPriceField = priceInputOption.containsNet()
                                        ? addPriceLabelAndField(row, priceList, I18n.widgetI18n("Catalog.ProductAddPriceForm.NetPriceValueLabel", "Price without VAT:"), true)
                                        : null;
            JMoneyField grossPriceField = priceInputOption.containsGross()
                                          ? addPriceLabelAndField(row, priceList, I18n.widgetI18n("Catalog.ProductAddPriceForm.GrossPriceValueLabel", "Price including VAT:"), false)
                                          : null;
            MgComboBox taxField = addTaxLabelAndField(row, priceList, netPriceField, grossPriceField);

            if (netPriceField != null)
            {
                netPriceField.putClientProperty(TAX_TYPE_FIELD, taxField);
            }
            if (grossPriceField != null)
            {
                grossPriceField.putClientProperty(TAX_TYPE_FIELD, taxField);
            }
            if (priceListNameLabel != null)
            {
                priceListNameLabel.setLabelFor((Component) ObjectUtils.coalesce(netPriceField, grossPriceField));
            }
            if (netPriceField != null && grossPriceField != null)
            {
                //Used for listeners:
                netPriceField.putClientProperty("OtherField", grossPriceField);
                grossPriceField.putClientProperty("OtherField", netPriceField);
                grossPriceField.getDocument().addDocumentListener(new GrossPriceFieldListener(netPriceField, grossPriceField));
                netPriceField.getDocument().addDocumentListener(new NetPriceFieldListener(grossPriceField, netPriceField));
            }
        }

        private MgComboBox addTaxLabelAndField(int row, PriceList priceList, final JMoneyField netPriceField, final JMoneyField grossPriceField)
        {
            final MgComboBox field = new MgComboBox();
            field.putClientProperty(PriceList.class, priceList);
            field.setRenderer(MgListCellRenderer.createNameRenderer(I18n.i18n("TaxType.NoVAT")));
            if (netPriceField != null
                && grossPriceField != null)
            {
                field.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        TaxType lastSelectedTaxType = (TaxType) field.getClientProperty("LastSelectedTaxType");
                        TaxType selectedTaxType = (TaxType) field.getSelectedItem();
                        if (ObjectUtils.equalOrBothNull(lastSelectedTaxType, selectedTaxType))
                        {
                            //No change; do nothing.
                            return;
                        }
                        recalculateNetPrice(netPriceField, grossPriceField, selectedTaxType);
                        field.putClientProperty("LastSelectedTaxType", selectedTaxType);
                    }
                });
            }

            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TAX_TYPES_ON_PRICELISTS))
            {
                MgLabel label = new MgLabel(I18n.widgetI18n("CatalogProductForm.OutputTaxLabel", "Output tax rate:"));
                label.setLabelFor(field);
                pricesPanel.add(label, new GridConstraints(row, col++, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
                pricesPanel.add(field, new GridConstraints(row, col++, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
            }
            taxTypeFields.add(field);
            return field;
        }

        private JMoneyField addPriceLabelAndField(int row, PriceList priceList, WidgetI18n labelI18n, boolean isNetPriceField)
        {
            JMoneyField netPriceField = createPriceField(priceList, isNetPriceField);
            if (both)
            {
                MgLabel label = new MgLabel(labelI18n);
                label.setLabelFor(netPriceField);
                pricesPanel.add(label, new GridConstraints(row, col++, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
            }
            pricesPanel.add(netPriceField, new GridConstraints(row, col++, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
            return netPriceField;
        }

        private MgLabel addPriceListNameLabel(int row, PriceList priceList)
        {
            MgLabel priceListNameLabel = new MgLabel(priceList.getName() + ":");
            pricesPanel.add(priceListNameLabel, new GridConstraints(row, col++, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
            return priceListNameLabel;
        }

        private void updatePriceLabelText()
        {
            if (onlyGross)
            {
                priceLabel.setWidgetI18n(I18n.widgetI18n("Catalog.ProductAddPriceForm.GrossPriceValueLabel", "Price including VAT:"));
            }
            else if (onlyNet)
            {
                priceLabel.setWidgetI18n(I18n.widgetI18n("Catalog.ProductAddPriceForm.NetPriceValueLabel", "Price without VAT:"));
            }
            else
            {
                priceLabel.setWidgetI18n(I18n.widgetI18n("Catalog.ProductForm.PriceLabel", "Price:"));
            }
        }

        private JMoneyField createPriceField(PriceList priceList, boolean isNetPriceField)
        {
            JMoneyField priceField = new JMoneyField();
            priceField.setMaxNumberOfFractionDigits(4);
            priceField.putClientProperty(PriceList.class, priceList);
            priceField.putClientProperty("IsNetPriceField", isNetPriceField);
            return priceField;
        }

        private class GrossPriceFieldListener extends MgSimpleDocumentListener
        {
            private final JMoneyField netPriceField;
            private final JMoneyField grossPriceField;

            public GrossPriceFieldListener(JMoneyField netPriceField, JMoneyField grossPriceField)
            {
                this.netPriceField = netPriceField;
                this.grossPriceField = grossPriceField;
            }

            public void documentChanged(DocumentEvent e)
            {
                if (recalculatingGrossPrice)
                {
                    return;
                }
                recalculatingNetPrice = true;
                recalculateNetPrice(netPriceField, grossPriceField, getTaxType(grossPriceField));
                recalculatingNetPrice = false;
            }
        }

        private class NetPriceFieldListener extends MgSimpleDocumentListener
        {
            private final JMoneyField grossPriceField;
            private final JMoneyField netPriceField;

            public NetPriceFieldListener(JMoneyField grossPriceField, JMoneyField netPriceField)
            {
                this.grossPriceField = grossPriceField;
                this.netPriceField = netPriceField;
            }

            public void documentChanged(DocumentEvent e)
            {
                if (recalculatingNetPrice)
                {
                    return;
                }

                recalculatingGrossPrice = true;
                grossPriceField.setMoney(PriceUtils.convertToGross(netPriceField.getMoney(), getTaxType(netPriceField)));
                recalculatingGrossPrice = false;
            }
        }
    }
}
