/*
 * Builds, for each orderman, a key-enable table of menucardMaxLen menucard bytes followed by five
 * toolbar bytes. getInstance keeps one shared instance per ID, menucardData and toolbarData fill
 * the regions, and getData joins them into one array.
 */
package si.quasara.mobile.orderman.command;

import java.util.HashMap;
import java.util.Map;

public class InitKeyboard {

    // length of the menucard region, the toolbar follows it
    public int menucardMaxLen = 70;
    private byte[] menucard = new byte[0];
    private byte[] toolbar = new byte[0];

    /**
     * Keyed by "InitKeyboard-" plus the orderman ID; plain HashMap with no locking.
     */
    protected static Map<String,InitKeyboard> initKeyboardsMap = new HashMap<String,InitKeyboard>();

    public static InitKeyboard getInstance(int orderman) {
        String listname = "InitKeyboard"+"-";
        InitKeyboard instance = initKeyboardsMap.get(listname + orderman);
        if (instance==null) {
            instance = new InitKeyboard();
            initKeyboardsMap.put(listname+orderman, instance);
        }
        return instance;
    }
    
    
    public int getToolbarStartIndex() {
        return menucardMaxLen;
    }
    
    // fills the first length positions of the menucard region with keycode
    public void menucardData(int keycode, int length) {
        // Replaces the whole region; getData zero-pads entries past length and drops any past
        // menucardMaxLen.
        this.menucard = new byte[length];
        for (int i=0; i<length; i++)
            this.menucard[i] = (byte)keycode;
    }

    public void toolbarData(int keycode) {
        this.toolbar = new byte[5];
        for (int i=0; i<5; i++)
            this.toolbar[i] = (byte)keycode;
    }

    public byte[] disableAll() {
        // A zeroed array of the same 75-byte length as getData with the default menucardMaxLen.
        return new byte[menucardMaxLen+5];
    }
    
    /**
     * Example: menucardData(0x41, 3) and toolbarData(1) give bytes 0 to 2 equal to 0x41, bytes 3
     * to 69 zero and bytes 70 to 74 equal to 1.
     */
    public byte[] getData() {
        byte[] data = new byte[menucardMaxLen+5];
        for (int i = 0; i < menucardMaxLen; i++) {
            if (i < menucard.length) {
                data[i]=menucard[i];
            } else {
                data[i]=(byte)0;
            }
        }
        // Copies exactly five bytes, so toolbarData must have been called first; the initial empty
        // toolbar makes arraycopy throw.
        System.arraycopy(toolbar, 0, data, menucardMaxLen, 5);
        return data;
    }

}
