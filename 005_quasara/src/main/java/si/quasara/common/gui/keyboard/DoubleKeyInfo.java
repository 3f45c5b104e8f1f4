/*
 * Key pairing two KeyInfo entries; getKeyInfo takes index 0 or 1, and any other index throws.
 */
package si.quasara.common.gui.keyboard;

public class DoubleKeyInfo implements Key {

    private KeyInfo[] keyInfos;

    public DoubleKeyInfo(KeyInfo key1, KeyInfo key2) {
        keyInfos = new KeyInfo[]{key1, key2};
    }

    public KeyInfo getKeyInfo(int index) {
        return keyInfos[index];
    }
}
