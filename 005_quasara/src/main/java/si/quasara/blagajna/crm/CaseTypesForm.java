/*
 * Lists all case types from CaseType.getAllCaseTypes() in a table of target class, name and
 * description. It offers five concrete type kinds to add, each edited in a fresh CaseTypeForm. The
 * polymorphic base class takes the title, table and rows from the constructor. It calls
 * createEditForm and getSupportedClassList when it needs an editor or the list of addable kinds.
 */
package si.quasara.blagajna.crm;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.PolymorphicJTableAndEditForm;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.claims.PaymentClaimType;
import si.quasara.crm.data.common.CaseType;
import si.quasara.crm.data.internal.InternalCaseType;
import si.quasara.crm.data.marketing.CampaignType;
import si.quasara.crm.data.sales.OpportunityType;
import si.quasara.crm.data.support.SupportCaseType;

public class CaseTypesForm extends PolymorphicJTableAndEditForm<CaseTypeForm,CaseType> {
    public CaseTypesForm() {
        // The column strings are property paths read from each CaseType row.
        super(I18n.i18n("SupportCaseType.Plural"),
                new JSuperTable(CaseType.class,
                        Arrays.asList("targetClassName", "name", "description")),
                CaseType.getAllCaseTypes());
    }
    @Override
    protected CaseTypeForm createEditForm() {
        return new CaseTypeForm();
    }

    /**
     * Each wrapper couples a CaseType subclass with an add label, given as a message key and
     * English text; a new type kind needs an entry here.
     */
    @Override
    protected List<LocalizedClassWrapper> getSupportedClassList() {
        return Arrays.asList(new LocalizedClassWrapper(SupportCaseType.class,
                        I18n.widgetI18n("CaseTypesForm.AddSupportCaseType", "Add support case type")),
                new LocalizedClassWrapper(OpportunityType.class,
                        I18n.widgetI18n("CaseTypesForm.AddOpportunityType", "Add opportunity type")),
                new LocalizedClassWrapper(CampaignType.class,
                        I18n.widgetI18n("CaseTypesForm.AddCampaignType", "Add campaign type")),
                new LocalizedClassWrapper(PaymentClaimType.class,
                        I18n.widgetI18n("CaseTypesForm.AddPaymentClaimType", "Add payment claim type")),
                new LocalizedClassWrapper(InternalCaseType.class,
                        I18n.widgetI18n("CaseTypesForm.AddInternalCaseType", "Add internal case type"))
        );
    }
}
