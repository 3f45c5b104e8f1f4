/*
 * One Orderman telegram: serial number, type (always 0 here), telegram number, instruction code
 * and data. toBytes builds the wire frame and fromBytes parses a body that is already unframed.
 * The same class carries both directions: instruction codes are read through InputCommandType and
 * built from OutputCommandType. The server's retry logic keeps its state in the public
 * lastSendAttemptTimestamp.
 */
package si.quasara.mobile.orderman.driver.internal;

import org.apache.log4j.Logger;

import si.quasara.common.util.ByteUtils;
import si.quasara.common.util.CheckSumCalculator;
import si.quasara.mobile.orderman.command.input.InputCommandType;
import si.quasara.mobile.orderman.command.output.OutputCommandType;
import si.quasara.mobile.orderman.util.Escape;

public class OrdermanTelegramPacket {

    private static final Logger LOG = Logger.getLogger(OrdermanTelegramPacket.class);

    public static final byte DLE = 0x10;
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;

    private int serialNumber;
    private byte type = 0;
    private byte telegramNumber;
    private byte instructionCode;
    private byte[] data;

    /**
     * Null means never sent or resend at once; otherwise the time of the last write, used for the
     * one-second resend rule.
     */
    public Long lastSendAttemptTimestamp;

    public OrdermanTelegramPacket(int serialNumber, byte telegramNumber, OutputCommandType instructionCode, byte[] data) {
        this(serialNumber, telegramNumber, instructionCode.getByte(), data);
    }

    public OrdermanTelegramPacket(int serialNumber, byte telegramNumber, byte instructionCode, byte[] data) {
        this.serialNumber = serialNumber;
        this.telegramNumber = telegramNumber;
        this.instructionCode = instructionCode;
        this.data = data;
    }

    /**
     * buf must start at the low serial-number byte, with DLE STX and the trailer already stripped.
     * Bytes 0x34 0x12 give serial 0x1234 (4660), and bytes 5 to length-1 become the data, so
     * length 5 gives empty data. The assert only runs when assertions are enabled.
     */
    public static OrdermanTelegramPacket fromBytes(byte[] buf, int length) {
        int snrl = (int) buf[0] & 0xFF;
        int snrh = (int) buf[1] & 0xFF;
        int serialNumber = snrh << 8 | snrl;
        byte type = buf[2];
        assert type == 0 : "packet type is " + type + ", but this implementation only supports type 0.";
        byte telegramNumber = buf[3];
        byte instructionCode = buf[4];
        byte[] data = new byte[length-5];
        System.arraycopy(buf, 5, data, 0, data.length);
        return new OrdermanTelegramPacket(serialNumber, telegramNumber, instructionCode, data);

    }

    /**
     * Frames the body as DLE STX, body with each DLE doubled, DLE ETX, then the checksum low byte
     * first. The checksum covers the unescaped body plus ETX: a body summing to 0x0100 gives
     * 0x0103 ^ 0xFFFF = 0xFEFC, sent as FC FE. The checksum bytes themselves are never doubled.
     * The whole frame must fit in MyByteArray's 500 bytes, or it throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] toBytes() {
        MyByteArray array = new MyByteArray();
        array.addNonChecksumByte(DLE);
        array.addNonChecksumByte(STX);
        array.addChecksumByte(ByteUtils.lowByte(serialNumber));
        array.addChecksumByte(ByteUtils.highByte(serialNumber));
        array.addChecksumByte(type);
        array.addChecksumByte(telegramNumber);
        array.addChecksumByte(instructionCode);

        for(byte b: data) {
            array.addChecksumByte(b);
        }

        // The closing DLE stays out of the checksum.
        array.addNonChecksumByte(DLE);
        // Added as a checksum byte so ETX is counted. ETX is never doubled.
        array.addChecksumByte(ETX);

        int checksum = array.getChecksum();
        array.addNonChecksumByte(ByteUtils.lowByte(checksum));
        array.addNonChecksumByte(ByteUtils.highByte(checksum));


        return array.getBytes();
    }

    /**
     * Names come from InputCommandType even for outgoing packets; a code it does not know prints
     * as hex.
     */
    public String toString() {
        InputCommandType inputCommandType = InputCommandType.valueFromInstructionCode(instructionCode);
        return serialNumber + " " + ByteUtils.toInt(telegramNumber) + " " + (inputCommandType==null?ByteUtils.toHex(instructionCode):inputCommandType.name()) + " " + Escape.toHex(data, 0, data.length);
    }

    public byte getInstructionCode() {
        return instructionCode;
    }

    public InputCommandType getInputCommandType() {
        return InputCommandType.valueFromInstructionCode(getInstructionCode());
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public byte getTelegramNumber() {
        return telegramNumber;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Keeps the serial and telegram number with empty data, which is exactly what
     * isAckOrNakPacketForYou matches on.
     */
    public OrdermanTelegramPacket createAckPacket() {
        return new OrdermanTelegramPacket(getSerialNumber(), getTelegramNumber(), OutputCommandType.ACK_INSTR, new byte[0]);
    }

    /**
     * The instruction code is ignored, so an ACK and a NAK for the same telegram both match.
     */
    public boolean isAckOrNakPacketForYou(OrdermanTelegramPacket ackPacket) {
        return getSerialNumber()==ackPacket.getSerialNumber() && type==ackPacket.type && getTelegramNumber()==ackPacket.getTelegramNumber();
    }

    boolean isAck() {
        return getInputCommandType() == InputCommandType.ACK_INSTR;
    }

    boolean isNak() {
        return getInputCommandType() == InputCommandType.NAK_INSTR;
    }

    /**
     * Fixed 500-byte buffer that keeps a running checksum of the bytes added as checksum bytes.
     */
    private static class MyByteArray {
        private CheckSumCalculator checksumCalculator = new Inverted16ChecksumCalculator();
        private byte[] buf = new byte[500];
        private int index = 0;

        public void addNonChecksumByte(byte b) {
            buf[index++] = b;
        }

        public void addChecksumByte(byte b) {
            buf[index++] = b;
            checksumCalculator.update(b);

            // a DLE byte is written twice, but counted once in the checksum
            if(b == DLE) {
                buf[index++] = b;
            }
        }

        public int getChecksum() {
            return checksumCalculator.getCheckSum();
        }

        public byte[] getBytes() {
            byte[] bytes = new byte[index];
            System.arraycopy(buf, 0, bytes, 0, bytes.length);
            return bytes;
        }
    }
}
