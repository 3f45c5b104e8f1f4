/*
 * Hooks an edit form calls before and after it loads data into its fields.
 */
package si.quasara.blagajna.common.gui;

public interface EditFormDecorator <FORM extends AbstractEditForm> {
        public void decorateBeforeUpdateForm(FORM form);
        public void decorateAfterUpdateForm(FORM form);
}
