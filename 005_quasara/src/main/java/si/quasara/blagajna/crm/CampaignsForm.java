/*
 * Registers Campaign as the only case type this inherited cases form offers for adding, under a
 * localized "Add campaign" label; all other behaviour comes from CasesForm.
 */
package si.quasara.blagajna.crm;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.gui.PolymorphicJTableAndEditForm;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.marketing.Campaign;

public class CampaignsForm extends CasesForm {
    @Override
    protected List<PolymorphicJTableAndEditForm.LocalizedClassWrapper> getSupportedClassList() {
        return Arrays.asList(new PolymorphicJTableAndEditForm.LocalizedClassWrapper(Campaign.class,
                I18n.widgetI18n("CasesForm.AddCampaign", "Add campaign")));
    }
}
