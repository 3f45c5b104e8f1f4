/*
 * Decorator that forwards both hooks to its decorators in the order given, dropping null arguments
 * first so that several optional decorators can be passed as one and the loops need no null
 * checks.
 */
package si.quasara.blagajna.common.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.common.collection.CollectionUtils;

public class ChainedEditFormDecorator<FORM extends AbstractEditForm> implements EditFormDecorator<FORM> {
    private List<EditFormDecorator<FORM>> decorators;


    public ChainedEditFormDecorator(EditFormDecorator<FORM>... decorators) {
        this.decorators = CollectionUtils.removeNullElements(Arrays.asList(decorators));
    }

    public void decorateBeforeUpdateForm(FORM form) {
        for(EditFormDecorator<FORM> decorator: decorators) {
            decorator.decorateBeforeUpdateForm(form);
        }
    }

    public void decorateAfterUpdateForm(FORM form) {
        for(EditFormDecorator<FORM> decorator: decorators) {
            decorator.decorateAfterUpdateForm(form);
        }
    }
}
