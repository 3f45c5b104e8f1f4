/*
 * Implements both decorator hooks as empty methods, so a subclass overrides only the hook it
 * needs.
 */
package si.quasara.blagajna.common.gui;

public class EditFormDecoratorAdapter<FORM extends AbstractEditForm>
                implements EditFormDecorator<FORM> {

        public void decorateBeforeUpdateForm(FORM form) {}
        public void decorateAfterUpdateForm(FORM form) {}

}
