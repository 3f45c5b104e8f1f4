/*
 * Lists supplement weights in a table with name and weight columns, next to an edit form for the
 * selected entry. The constructor builds the table from two property-path column providers and
 * fills it with every weight the DAO finds through the list session. createEditForm supplies the
 * editor the base class uses.
 */
package si.quasara.blagajna.common.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.SupplementWeightDAO;
import si.quasara.blagajna.common.data.SupplementWeight;

public class SupplementWeightsForm extends JTableAndEditForm<SupplementWeightForm, SupplementWeight> {

    public SupplementWeightsForm() {
        super(I18n.i18n("SupplementWeightsForm.Title", "Supplement weight"),
                new JSuperTable(getTableColumnProviders()));
        updateTable(SupplementWeightDAO.getInstance(getListSession()).findAll());
    }

    protected SupplementWeightForm createEditForm() {
        return new SupplementWeightForm();
    }

    /**
     * This must be static because it is called inside the super(...) arguments, before the
     * instance exists.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("SupplementWeightsForm.NNmeColumn", "Name"),
                        String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("SupplementWeightsForm.WeightColumn", "Weight"),
                        Integer.class, "weight")
        );
    }

}
