/*
 * Frontend command that can turn a record into payload text: a template id, followed by each cell
 * encoded according to its runtime type.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import si.quasara.common.util.ByteUtils;
import si.quasara.mobile.orderman.sol.gui.Icon;

public class RecordCommand extends FrontendCommand {

    public RecordCommand(int addr, HermesCommandByte command, String ... data) {
        super(addr, command, data);
    }

    public RecordCommand(int addr, HermesCommandByte command, String data) {
        super(addr, command, data);
    }

    static String encodeRecord(int templateId, Object ... cellObjects) {
        StringBuilder sb = new StringBuilder();
        sb.append(ByteUtils.intToHex(templateId));
        // A String cell gets a length prefix. An Icon cell writes its image id as a word. Any
        // other cell is cast to Integer, so other types throw ClassCastException and a null cell
        // throws NullPointerException on unboxing.
        for (Object obj : cellObjects) {
            if (obj instanceof String) {
                sb.append(encodeString((String) obj));
            } else if (obj instanceof Icon) {
                Icon icon = (Icon) obj;
                sb.append(encodeWord(icon.getImageId()));
            } else {
                sb.append(encodeWord((Integer) obj));
            }
        }
        return sb.toString();
    }

}
