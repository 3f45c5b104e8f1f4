/*
 * Chooses the application-wide document number format once, when the class initializes. It uses
 * the default format if no class name is configured, and otherwise creates an instance of the
 * named class reflectively.
 */
package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.Mediator;

public class DocumentNumberFormatFactory {
    public static DocumentNumberFormat format;

    static {
        String className = Mediator.getInstance().getDocumentNumberFormatClassName();
        if(className == null) {
            format = new DefaultDocumentNumberFormat();
        }else{
            try{
                // A failure here escapes the static initializer, so the class cannot be used.
                format = (DocumentNumberFormat) Class.forName(className).newInstance();
            }catch (Exception e){
                throw new IllegalArgumentException("Invalid DocumentNumberFormat class name: " + className, e);
            }
        }
    }

    public static DocumentNumberFormat getFormat() {
        return format;
    }
}
