/*
 * Renders an enum constant as its declared name; a null constant throws NullPointerException.
 */
package si.quasara.blagajna.common.gui;

public class EnumNameTextRenderer implements TextRenderer<Enum> {

    @Override
    public String render(Enum obj) {
        return obj.name();
    }
}
