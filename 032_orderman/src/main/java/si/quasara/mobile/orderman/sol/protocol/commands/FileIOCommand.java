/*
 * Builds file-handling commands: open a handle, seek, read, write and close it, plus checksum
 * requests for the strings res and data. openFile uses address 0 and names the handle in its
 * payload, while seek, read, write and close are addressed to the handle id itself. Read and write
 * payloads are capped at MAX_CHUNK_LENGTH bytes per command, so a caller must split larger
 * transfers.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import si.quasara.common.util.ByteUtils;
import si.quasara.mobile.orderman.sol.protocol.types.HermesService;
import si.quasara.mobile.orderman.sol.protocol.types.OffsetType;

public class FileIOCommand extends HermesCommand {

    /**
     * The largest byte count a single read or write may carry; larger requests throw
     * IllegalArgumentException.
     */
    public static final int MAX_CHUNK_LENGTH = 229;

    private FileIOCommand(int addr, HermesCommandByte command, String... data) {
        super(HermesService.FILE_HANDLING, addr, command, concat(data));
    }

    public static FileIOCommand openFile(int id, String path, int mode) {
        // Only handles 1 through 7 are accepted; 0 or 8 throws.
        if (id < 1 || id > 7) {
            throw new IllegalArgumentException("File handle needs to be [1, 7]");
        }
        return new FileIOCommand(0, HermesCommandByte.OPEN_FILE, encodeWord(id), encodeString(path), ByteUtils.intToHex(mode));
    }

    public static FileIOCommand getResCheckSum() {
        return new FileIOCommand(0, HermesCommandByte.GET_CHECK_SUM, encodeString("res"));
    }

    public static FileIOCommand getDataCheckSum() {
        return new FileIOCommand(0, HermesCommandByte.GET_CHECK_SUM, encodeString("data"));
    }

    public static FileIOCommand seek(int id, int offset, OffsetType offsetType) {
        return new FileIOCommand(id, HermesCommandByte.SEEK, encodeDword(offset), ByteUtils.intToHex(offsetType.getCode()));
    }

    public static FileIOCommand read(int id, int length) {
        if (length > MAX_CHUNK_LENGTH) {
            throw new IllegalArgumentException("Attempted to read too much data");
        }
        return new FileIOCommand(id, HermesCommandByte.READ, encodeWord(length));
    }

    public static FileIOCommand write(int id, byte[] data) {
        // Writes the whole array; a null array throws NullPointerException here.
        return write(id, data, data.length);
    }

    public static FileIOCommand write(int id, byte[] data, int count) {
        if (count > MAX_CHUNK_LENGTH) {
            throw new IllegalArgumentException("Data too long");
        }
        return new FileIOCommand(id, HermesCommandByte.WRITE, encodeByteArray(data, count));
    }

    public static FileIOCommand write(int id, String hexData) {
        // Two hex characters make one byte, so 460 characters are 230 bytes and are rejected.
        int numberOfBytes = hexData.length() / 2;
        if (numberOfBytes > MAX_CHUNK_LENGTH) {
            throw new IllegalArgumentException("Data too long");
        }
        return new FileIOCommand(id, HermesCommandByte.WRITE, ByteUtils.intToHex(numberOfBytes), hexData);
    }

    public static FileIOCommand close(int id) {
        return new FileIOCommand(id, HermesCommandByte.CLOSE);
    }

}
