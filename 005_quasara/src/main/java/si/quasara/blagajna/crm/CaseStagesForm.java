/*
 * Shows every case stage from CaseStage.getAllCaseStages() in one table and lets the user add
 * stages of five concrete kinds, all edited through CaseStageForm. The polymorphic base class gets
 * the title, the table and the rows from the constructor. It then calls back createEditForm for an
 * editor and getSupportedClassList for the stage kinds offered when adding.
 */
package si.quasara.blagajna.crm;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.PolymorphicJTableAndEditForm;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.claims.PaymentClaimStage;
import si.quasara.crm.data.common.CaseStage;
import si.quasara.crm.data.internal.InternalCaseStage;
import si.quasara.crm.data.marketing.CampaignStage;
import si.quasara.crm.data.sales.OpportunityStage;
import si.quasara.crm.data.support.SupportCaseStage;

public class CaseStagesForm extends PolymorphicJTableAndEditForm<CaseStageForm,CaseStage> {
    public CaseStagesForm() {
        // The three column strings are property paths read from each row; targetClassName sits
        // beside name so rows of different stage kinds can be told apart.
        super(I18n.i18n("SupportCaseStage.Plural"),
                new JSuperTable(SupportCaseStage.class,
                        Arrays.asList("targetClassName", "name", "description")),
                CaseStage.getAllCaseStages());
    }
    @Override
    protected CaseStageForm createEditForm() {
        return new CaseStageForm();
    }

    /**
     * Each wrapper pairs a stage subclass with an add label, given as a message key plus English
     * text. Offering a new stage kind means adding one wrapper here.
     */
    @Override
    protected List<LocalizedClassWrapper> getSupportedClassList() {
        return Arrays.asList(new LocalizedClassWrapper(SupportCaseStage.class,
                        I18n.widgetI18n("CaseStagesForm.AddSupportCaseStage", "Add support case stage")),
                new LocalizedClassWrapper(OpportunityStage.class,
                        I18n.widgetI18n("CaseStagesForm.AddOpportunityStage", "Add opportunity stage")),
                new LocalizedClassWrapper(CampaignStage.class,
                        I18n.widgetI18n("CaseStagesForm.AddCampaignStage", "Add campaign stage")),
                new LocalizedClassWrapper(PaymentClaimStage.class,
                        I18n.widgetI18n("CaseStagesForm.AddPaymentClaimStage", "Add payment claim stage")),
                new LocalizedClassWrapper(InternalCaseStage.class,
                        I18n.widgetI18n("CaseStagesForm.AddInternalCaseStage", "Add internal case stage"))
        );
    }
}
