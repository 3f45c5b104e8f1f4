/*
 * Key that carries only an id string, exposed read-only through getId.
 */
package si.quasara.common.gui.keyboard;

public class ComponentFrameKey implements Key {

    private String id;

    public ComponentFrameKey(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
