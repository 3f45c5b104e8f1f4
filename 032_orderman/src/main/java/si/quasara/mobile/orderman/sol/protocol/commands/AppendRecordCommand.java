/*
 * Appends a root record to a list: the encoded record is prefixed with its byte length and sent
 * under APPEND_ROOT_RECORD.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import si.quasara.common.util.ByteUtils;

public class AppendRecordCommand extends RecordCommand {

    public AppendRecordCommand(int address, int templateId, Object... cellObjects) {
        super(address, HermesCommandByte.APPEND_ROOT_RECORD, createData(templateId, cellObjects));
    }

    private static String createData(int templateId, Object[] cellObjects) {
        String hexRecord = encodeRecord(templateId, cellObjects);
        // Two hex characters make one byte, so a 10-character record gives a length of 5.
        int recordLength = hexRecord.length() / 2;
        return ByteUtils.intToHex(recordLength) + hexRecord;
    }

}
