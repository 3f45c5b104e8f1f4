/*
 * Builds a file's contents in memory. Each HermesCommand appended is sent through a private
 * HermesOutputStream subclass that collects the packets into a string. The string starts with the
 * file type's magic value. getData flushes the stream before reading the collected text.
 */
package si.quasara.mobile.orderman.sol;

import si.quasara.mobile.orderman.sol.protocol.HermesOutputStream;
import si.quasara.mobile.orderman.sol.protocol.commands.HermesCommand;
import si.quasara.mobile.orderman.sol.protocol.types.FileType;

public class File {
    private String name;
    private FileHermesOutputStream stream;

    public File(FileType type, String name) {
        this.name = name;
        this.stream = new FileHermesOutputStream(type);
    }

    public void append(HermesCommand command) {
        stream.send(command);
    }

    public String getData() {
        return stream.getData();
    }

    public HermesOutputStream getStream() {
        return stream;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getClass().getSimpleName() + " " + name;
    }

    private static class FileHermesOutputStream extends HermesOutputStream {
        private StringBuilder data = new StringBuilder();

        public FileHermesOutputStream(FileType type) {
            // The builder starts empty; the first thing added to it is the magic value.
            super(0);
            // The magic value is appended before any packet, so it always heads the data.
            data.append(type.getMagic());
        }

        /**
         * Collects each packet in the order sendPacket is called rather than passing it anywhere
         * else.
         */
        protected void sendPacket(String packet) {
            data.append(packet);
        }

        public String getData() {
            flush();           
            return data.toString();
        }
    }
}
