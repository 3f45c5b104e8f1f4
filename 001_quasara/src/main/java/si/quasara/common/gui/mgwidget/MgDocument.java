package si.quasara.common.gui.mgwidget;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document with an optional maximum length and an upper-case mode. A max length of zero
 * or less means no limit. Inserted text that does not fit is cut off.
 */
public class MgDocument extends PlainDocument {

    private int maxLength;
    private boolean upperCase;

    public MgDocument(int maxLength) {
        this(maxLength, MgTextField.DEFAULT_UPPERCASE_SETTING);
    }

    public MgDocument(int maxLength, boolean upperCase) {
        this.maxLength = maxLength;
        this.upperCase = upperCase;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null) {
            return;
        }
        if (upperCase) {
            str = str.toUpperCase();
        }
        if (maxLength > 0 && getLength() + str.length() > maxLength) {
            Toolkit.getDefaultToolkit().beep();
            str = str.substring(0, Math.max(0, maxLength - getLength()));
        }
        if (str.length() > 0) {
            super.insertString(offset, str, attr);
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isUpperCase() {
        return upperCase;
    }

    public void setUpperCase(boolean upperCase) {
        this.upperCase = upperCase;
    }
}
