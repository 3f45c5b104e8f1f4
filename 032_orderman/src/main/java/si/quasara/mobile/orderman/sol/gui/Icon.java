/*
 * Enumerates the 16-pixel icons, each pairing a numeric image id with a classpath resource path.
 * getOrdermanPath derives a second, id-based path from the same id.
 */
package si.quasara.mobile.orderman.sol.gui;

import si.quasara.common.util.ByteUtils;

public enum Icon {

    OK(101, "/icons16/Check_16x16.png"),
    CANCEL(102, "/icons16/Delete_16x16.png"),
    ADD(103, "/icons16/Symbol Add.png"),
    EURO(104, "/icons16/euro.png"),
    STAR(105, "/icons16/star.png"),
    FOLDER(106, "/icons16/Folder_16x16.png"),
    COMMENT(107, "/icons16/Symbol Edit.png"),
    PRODUCT(108, "/icons16/product.png"),
    ORDER(109, "/icons16/Document With Lines.png"),
    USER(110, "/icons16/User Business Male 1.png"),
    CUSTOM_PROPERTY(111, "/icons16/Push Pin.png"),
    REFRESH(112, "/icons16/Download Now.png"),
    DOWN(113, "/icons16/Collapse Down.png");

    private int imageId;
    private String resourcePath;

    private Icon(int imageId, String resourcePath) {
        this.imageId = imageId;
        this.resourcePath = resourcePath;
    }

    public int getImageId() {
        return imageId;
    }
    
    /**
     * Builds the name from the id's high byte followed by its low byte, each as uppercase hex
     * under res/images/. For OK (101), the high byte is 0 and the low byte is 0x65.
     */
    public String getOrdermanPath() {
        return "res/images/" + ByteUtils.toHex(ByteUtils.highByte(getImageId())).toUpperCase()
                + ByteUtils.toHex(ByteUtils.lowByte(getImageId())).toUpperCase();
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
