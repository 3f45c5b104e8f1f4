/*
 * Uses reflection on the static Dialog.modalDialogs field to remove a hidden JDialog from that
 * list. The field is looked up once in the static initializer and left null if the lookup or
 * setAccessible fails, in which case cleanupAfterHide does nothing. Vector and other List values
 * are both handled; any other value is only logged, and exceptions during removal are swallowed.
 */
package si.quasara.common.util;

import java.awt.Dialog;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;

import org.apache.log4j.Logger;

/** Workaround for a {@link javax.swing.JDialog} memory problem (JDK bug 6568965). */
public class JdkModalDialogBug6568965Fixer {

	private static Field modalDialogsFieldFromDialogClass;

	static { // retrieve modalDialogs field
		try {
			modalDialogsFieldFromDialogClass = Dialog.class.getDeclaredField("modalDialogs");
			modalDialogsFieldFromDialogClass.setAccessible(true);
		} catch (Exception ex) {
			modalDialogsFieldFromDialogClass = null;
		}
	}

	public static final Logger LOG = Logger.getLogger(JdkModalDialogBug6568965Fixer.class);

	@SuppressWarnings("unchecked")
	public static void cleanupAfterHide(JDialog dialog) {
		if (modalDialogsFieldFromDialogClass != null) { // fix for the bug
			try {  // remove dialog from the internal list
				Object fieldValue = modalDialogsFieldFromDialogClass.get(null);
				if (fieldValue instanceof Vector) {
					Vector modalDialogs = (Vector) fieldValue;
					// remove(Object) drops only the first occurrence, so the loop repeats until
					// the dialog appears nowhere in the list.
					while (modalDialogs.contains(dialog)) {
						modalDialogs.remove(dialog);
					}
				} else if (fieldValue instanceof List) {
					List modalDialogs = (List) fieldValue;
					while (modalDialogs.contains(dialog)) {
						modalDialogs.remove(dialog);
					}
				} else { // Unknown type.
					LOG.warn("Not cleaning up Dialog.modalDialogs, because it's " +
							(fieldValue == null ? null : fieldValue.getClass()) + ")");
				}
			} catch (Exception ex) {
				// cleanup is best effort
			}
		}
	}
}
