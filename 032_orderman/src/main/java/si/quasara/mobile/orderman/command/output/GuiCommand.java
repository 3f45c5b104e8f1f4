/*
 * Builds a screen-instruction command from a list of escape sequences instead of the base text
 * buffer. addEscape collects the non-empty pieces, getArg joins them, and getDatagrams packs them
 * whole into datagrams no longer than CommandQueue.MAX_DATAGRAM_LENGTH.
 */
package si.quasara.mobile.orderman.command.output;

import java.util.ArrayList;
import java.util.List;

import si.quasara.common.util.StringUtils;
import si.quasara.mobile.orderman.command.CommandQueue;

/**
 * Napisno besedilo sporočila.
 */
public class GuiCommand extends OutputCommand {

    private List<String> escapeList = new ArrayList<>();

    public GuiCommand(int orderman) {
        super(Integer.valueOf(orderman), OutputCommandType.ASCII_SCREEN_INSTR);
    }

    /**
     * GUI rabimo razbiti na datagrame.
     */
    @Override
    public List<String> getDatagrams() {
        List<String> list = new ArrayList<>();
        // največ 476 znakov na datagram
        StringBuilder sbuf = new StringBuilder();
        for (String escape : escapeList) {
            // An escape is never split. It starts a new datagram when it would overflow the
            // current one, and an escape longer than the limit still goes out alone as one
            // oversized datagram; with a limit of 476, escapes of 300, 150 and 100 characters give
            // datagrams of 450 and 100.
            if (sbuf.length() > 0 && sbuf.length() + escape.length() > CommandQueue.MAX_DATAGRAM_LENGTH) {
                list.add(sbuf.toString());
                sbuf.setLength(0);
            }
            sbuf.append(escape);
        }
        if (sbuf.length() > 0) {
            list.add(sbuf.toString());
        }
        return list;
    }
    
    @Override
    public String getArg() {
        return StringUtils.build(escapeList, "");
    }

    /**
     * Doda escape zaporedje.
     * @param escape 
     */
    public void addEscape(String escape) {
        if (!escape.isEmpty()) {
            escapeList.add(escape);
        }
    }

    /**
     * Počisti seznam escape zaporedij.
     */
    public void clearEscapes() {
        escapeList.clear();
    }

    /**
     * Vrne seznam escape zaporedij.
     */
    @Override
    public List<String> getEscapes() {
        return escapeList;
    }

    @Override
    public void addText(String arg) {
        // tega ne smemo klicati!
        throw new IllegalStateException("DO NOT CALL THIS METHOD, use addEscape() instead.");
    }

}
