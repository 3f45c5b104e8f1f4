/*
 * A labelled operation: the constructor fixes the display text shown to the user, and each
 * subclass implements perform to run the operation.
 */
package si.quasara.mobile.orderman.sol.gui;

public abstract class Action {

    private String text;

    public Action(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
    
    public abstract void perform();
}
