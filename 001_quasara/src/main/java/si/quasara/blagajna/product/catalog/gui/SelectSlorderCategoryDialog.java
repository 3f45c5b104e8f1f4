/*
 * Modal dialog that loads the categories for the configured venue from the sync service before the
 * dialog exists, and shows them in a form. On the form's action, the chosen category goes to the
 * caller's callback and the dialog closes.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.slorder.SlorderServiceException;
import si.quasara.blagajna.common.cashregister.slorder.SlorderSyncService;
import si.quasara.blagajna.common.cashregister.slorder.gui.SlorderCategoriesForm;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.slorder.ecr.v1.SlorderCategory;

public class SelectSlorderCategoryDialog extends MgDialog {
    /**
     * This initialiser runs after the super call. The cast expects the content pane to be the form
     * built by getForm.
     */
    private SlorderCategoriesForm form = (SlorderCategoriesForm) getContentPane();

    public SelectSlorderCategoryDialog(JComponent owner, Callback callback) throws SlorderServiceException {
        // getForm has to be static because it runs before any field is set. If listCategories
        // fails, the constructor throws SlorderServiceException.
        super(owner, "Slorder categories", true, getForm());

        form.addActionListener((e) -> {
                    SlorderCategory selectedSlorderCategory = form.getSelectedCategory();
                    // With nothing selected, the UserException leaves the dialog open and skips
                    // the callback.
                    if (selectedSlorderCategory == null) {
                        throw new UserException("Slorder kategorijo je potrebno izbrati");
                    }
                    callback.onCategorySelected(selectedSlorderCategory);
                    dispose();
                }
        );
    }

    @NotNull
    private static SlorderCategoriesForm getForm() throws SlorderServiceException {
        List<SlorderCategory> slorderCategories = SlorderSyncService.getInstance().listCategories(
                OrganizationUnitSettings.getInstance().getSlorderVenueId()
        );
        return new SlorderCategoriesForm(slorderCategories);
    }

    public interface Callback {
        void onCategorySelected(SlorderCategory category);
    }
}
