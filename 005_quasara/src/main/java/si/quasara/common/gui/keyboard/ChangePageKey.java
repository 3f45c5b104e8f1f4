/*
 * Key that carries only a text string, exposed through getText.
 */
package si.quasara.common.gui.keyboard;

public class ChangePageKey implements Key {

    private String text;

    public ChangePageKey(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
