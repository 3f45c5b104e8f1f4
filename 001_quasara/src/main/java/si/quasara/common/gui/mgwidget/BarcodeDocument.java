/*
 * Barcode input mask: typing one g, k, q or x at the end of a digits-only entry fills the code
 * with that letter and a closing '#'. The filler is then selected, so further typing overwrites
 * it.
 */
package si.quasara.common.gui.mgwidget;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Input mask with prediction: f.ex. product barcode digits + k => product barcode digits + kkkkkk...#
 */
public class BarcodeDocument extends MgDocument {

    private final MgTextField textField;

    public BarcodeDocument(MgTextField textField) {
        super(30, false);
        this.textField = textField;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        String text = textField.getText();
        String prediction = predictBarcode(text, offset, str);

        super.insertString(offset, str + prediction, attr);

        if (!prediction.isEmpty()) {
            int typedLength = text.length() + str.length();
            // The dot goes after the filler and is then dragged back to the typed end, so '123'
            // plus 'k' selects characters 4 to 13.
            textField.getCaret().setDot(typedLength + prediction.length());
            textField.getCaret().moveDot(typedLength);
        }
    }

    private String predictBarcode(String text, int offset, String diff) {
        if (offset == text.length() && diff.length() == 1) {
            if (diff.matches("^[gGkKqQxX]$") && text.matches("^\\d+" + diff + "*$")) {
                // Pads to 11 characters before the '#', so '123' gets 8 letters; an entry of 11 or
                // more characters gets only '#'.
                int length = 11 - text.length();
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < length; i++) {
                    sb.append(diff);
                }

                sb.append("#");
                return sb.toString();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }
}
