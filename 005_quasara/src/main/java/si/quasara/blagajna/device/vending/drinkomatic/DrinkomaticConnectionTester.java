/*
 * Simulates the vending machine on screen for testing, in place of the serial connection. Each
 * command is parsed, and a credit count is kept per button and optional waiter. The tester replies
 * as the machine would, and the counts are shown in a Swing table that is rebuilt after every
 * command.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import si.quasara.common.Pair;
import si.quasara.common.util.ObjectUtils;

public class DrinkomaticConnectionTester extends DrinkomaticConnection {
    JFrame frame;
    JTable table;
    MyTableModel model;
    /**
     * Groups: command letter, 4-digit count, optional 3-digit waiter, 4-digit button; any other
     * text is rejected.
     */
    Pattern p = Pattern.compile("^([KQSq])(\\d{4})(\\d{3})?(\\d{4})$");
    /**
     * Credits held per (button, waiter) key, with a null waiter when the command carries none; the
     * table model reads and writes this same map.
     */
    Map<Pair<Integer, Integer>, Integer> map = new HashMap<Pair<Integer, Integer>, Integer>();

    public DrinkomaticConnectionTester() {
        // Uses the protected parent constructor, which opens no serial port.
        super(0);
        frame = new JFrame();
        model = new MyTableModel();
        table = new JTable(model);
        frame.add(table);
        frame.pack();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                frame.setVisible(true);
            }
        });
    }

    @Override
    public int sendAndReceive(byte[] buffer, int size, byte[] outputBuffer) {
        String command = new String(buffer, 0, size);
        StringBuilder reply = new StringBuilder();
        char commandLetter;
        int count;
        Integer waiter;
        int button;
        try {
            Matcher m = p.matcher(command);
            if (!m.matches()) {
                throw new Exception("no match");
            }
            commandLetter = m.group(1).charAt(0);
            count = Integer.parseInt(m.group(2));
            try {
                // An absent waiter group is null, so parseInt throws and the waiter stays null.
                waiter = Integer.parseInt(m.group(3));
            } catch (NumberFormatException e) {
                waiter = null;
            }
            button = Integer.parseInt(m.group(4));
        } catch (NumberFormatException e) {
            throw new RuntimeException("Wrong command format: " + command + " (nfe)");
        } catch (Exception e) {
            throw new RuntimeException("Wrong command format: " + command + " (" + e.getMessage() + ")");
        }


        Integer credits = map.get(new Pair<Integer, Integer>(button, waiter));
        if (credits == null)
            credits = 0;

        // K and Q add credit and always answer a single R; S and q consume credit.
        if (commandLetter == 'K' || commandLetter == 'Q') {
            credits += count;
            reply.append("R");
        } else {
            // One R per credit actually consumed, then one f per missing credit: with 2 stored and
            // a count of 3 the reply is "RRf" and the count drops to 0.
            for (int ii = 0; ii < Math.min(count, credits); ii++) {
                reply.append("R");
            }
            for (int ii = 0; ii < Math.max(count - credits, 0); ii++) {
                reply.append("f");
            }
            credits = Math.max(credits - count, 0);
        }
        model.put(new Pair<Integer, Integer>(button, waiter), credits);

        String response = reply.toString();
        byte[] array;
        try {
            array = response.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // The reply overwrites the start of the command buffer, which must be at least as long as
        // the reply; the return value is its length.
        System.arraycopy(array, 0, buffer, 0, response.length());
        return response.length();
    }

    private class MyTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return map.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {

            // Entries are copied and sorted on every cell read, ordered by button, then waiter,
            // then credits.
            List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
            Collections.sort(entries, new Comparator<Map.Entry>() {
                @Override
                public int compare(Map.Entry o1, Map.Entry o2) {
                    if (o1 == null && o2 == null) {
                        return 0;
                    } else if (o1 == null) {
                        return -1;
                    } else if (o2 == null) {
                        return 1;
                    } else {
                        Pair<Integer, Integer> k1 = (Pair<Integer, Integer>) o1.getKey();
                        Pair<Integer, Integer> k2 = (Pair<Integer, Integer>) o2.getKey();
                        if (!k1.getFirst().equals(k2.getFirst())) {
                            return k1.getFirst().compareTo(k2.getFirst());
                        } else if (!ObjectUtils.equalOrBothNull(k1.getSecond(), k2.getSecond())) {
                            // Null waiters sort before numbered ones.
                            return k1.getSecond() == null ? -1 : k2.getSecond() == null ? 1 : k1.getSecond().compareTo(k2.getSecond());
                        } else {
                            Integer v1 = (Integer) o1.getValue();
                            Integer v2 = (Integer) o2.getValue();
                            return v1.compareTo(v2);
                        }
                    }
                }
            });
            Map.Entry e = entries.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return ((Pair<Integer, Integer>) e.getKey()).getFirst();
                case 1:
                    return ((Pair<Integer, Integer>) e.getKey()).getSecond();
                case 2:
                    return e.getValue();
            }
            throw new RuntimeException("Bah");
        }

        /**
         * Announces removal of every row and then insertion of every row, so the table redraws its
         * whole sorted contents after any change.
         */
        public void put(Pair<Integer, Integer> k, Integer v) {
            int rows = getRowCount();
            if (rows > 0) {
                fireTableRowsDeleted(0, rows - 1);
            }
            map.put(k, v);
            fireTableRowsInserted(0, getRowCount() - 1);
        }
    }
}
