/*
 * Wraps one object for drag and drop inside the same JVM. It offers the object only under a local
 * object-reference flavor, so the receiver gets the same reference rather than a serialized copy.
 * extractFrom is the receiving side's counterpart and pulls the object back out of a
 * TransferSupport.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.TransferHandler;

/**
 * Razred za označevanje objekta za selector ob drag and drop premikanju
 *
 */
class ObjectTransferable implements Transferable {
    /**
     * The MIME type names a JVM-local reference, so data of this flavor stays within the running
     * process.
     */
    public static DataFlavor JVM_LOCAL_OBJECT_FLAVOR;

    static {
        try {
            // The constructor loads the representation class, hence the checked exception. It is
            // rethrown unchecked, so a failure stops class initialisation instead of leaving the
            // flavor null.
            JVM_LOCAL_OBJECT_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref");
        } catch (ClassNotFoundException cnfe) {
            //this can never happen!
            throw new RuntimeException(cnfe);
        }
    }

    private Object object;

    /**
     * Ustvari objekt za prenos objekta z drag and drop
     *
     * @param o Objekt za prenos
     */
    public ObjectTransferable(Object o) {
        object = o;
    }

    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
        if (isDataFlavorSupported(df)) return object;
        else throw new UnsupportedFlavorException(df);
    }

    public boolean isDataFlavorSupported(DataFlavor df) {
        return df.equals(JVM_LOCAL_OBJECT_FLAVOR);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{JVM_LOCAL_OBJECT_FLAVOR};
    }

    /**
     * Returns null instead of throwing when the flavor is absent or retrieval fails, so callers
     * need only a null check.
     */
    public static Object extractFrom(TransferHandler.TransferSupport support) {
        try {
            if (!support.isDataFlavorSupported(JVM_LOCAL_OBJECT_FLAVOR)) return null;
            else return support.getTransferable().getTransferData(JVM_LOCAL_OBJECT_FLAVOR);
        } catch (UnsupportedFlavorException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
