/*
 * Holds a list of records and serializes them, through a renderer, into the record set file format
 * uploaded to the device. The file is a header (magic, version, record count, one type byte per
 * column, name, sort orders) followed by each record's length, a zero byte and its rendered cells.
 * Its id comes from its key through RecordSetIdMapper, and two sets count as equal when their
 * serialized bytes match.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.quasara.common.util.ByteUtils;
import si.quasara.mobile.orderman.sol.gui.Icon;
import si.quasara.mobile.orderman.sol.table.DefaultRenderer;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordRenderer;
import si.quasara.mobile.orderman.sol.table.RecordSetRenderer;
import si.quasara.mobile.orderman.util.ArrayUtils;

public class RecordSet<E> {

    private String key;
    private List<E> records = new ArrayList<>();
    private RecordSetRenderer<E> renderer = new DefaultRenderer<E>();
    
    private boolean preloaded = true; 
    
    private RecordDefinition recordDefinition;

    public RecordSet(String key) {
        // Leaves records, renderer and definition null, so a subclass must call init before the
        // set is serialized.
        this(key, null, null, null);
    }

    public RecordSet(String key, List<E> records, RecordSetRenderer<E> renderer, RecordDefinition recordDefinition) {
        this.key = key;
        init(records, renderer, recordDefinition);
    }

    protected void init(List<E> records, RecordSetRenderer<E> renderer, RecordDefinition recordDefinition) {
        this.records = records;
        this.renderer = renderer;
        this.recordDefinition = recordDefinition;
    }
    
    public int getId() {
        return RecordSetIdMapper.getInstance().getId(key);
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    public void setPreloaded(boolean preloaded) {
        this.preloaded = preloaded;
    }

    public List<E> getRecords() {
        // Read-only view over the list passed to init, so changes to that list still show through.
        return Collections.unmodifiableList(records);
    }
    
    public byte[] getRecordSetFileContents() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RecordSetOutputStream out = new RecordSetOutputStream(baos);
        try {
            out.writeMagic();
            out.writeVersion();
            out.writeWord(records.size());

            // One RecordDataType code byte per entry of the renderer's list, in order.
            out.writeArray(createArray(getRecordDataTypes()));
            out.writeString(getName());

            out.writeByte(2); // order
            out.writeString("default"); // order 0
            out.writeString("marked"); // order 1
            out.writeString("desc");

            for (E record : records) {
                Object[] cellStrings = renderer.render(record);
                // The length byte is 1 plus each cell's encoded size, computed with the same rules
                // as the writes below, so getCellDataLength and the writing branches must change
                // together.
                int recordLength = 1;
                for (Object cell : cellStrings) {
                    recordLength += getCellDataLength(out, cell);
                }
                out.writeByte(recordLength);
                out.writeByte(0);
                for (Object cell : cellStrings) {
                    if (cell instanceof String) {
                        String cellString = (String) cell;
                        out.writeString(cellString);
                    } else if (cell instanceof Icon) {
                        Icon icon = (Icon) cell;
                        out.writeWord(icon.getImageId());
                    } else {
                        // Any cell that is neither String nor Icon is cast to Integer, so other
                        // types throw ClassCastException.
                        int imageId = (Integer) cell;
                        out.writeWord(imageId);
                    }
                }
            }

            baos.flush();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private int getCellDataLength(RecordSetOutputStream out, Object cell) {
        if (cell instanceof String) {
            return out.getStringLength((String) cell);
        } else if (cell instanceof Icon) {
            return 2; // icon references are written as words
        } else {
            return 2; // image ids are written as words
        }
    }
    
    protected List<RecordDataType> getRecordDataTypes() {
        return renderer.getRecordDataTypes();
    }

    private byte[] createArray(List<RecordDataType> recordDataTypes) {
        byte[] res = new byte[recordDataTypes.size()];
        int i = 0;
        for (RecordDataType recordDataType : recordDataTypes) {
            res[i++] = recordDataType.getByte();
        }
        return res;
    }

    protected String getName() {
        // Defaults to the subclass's simple name, so renaming a subclass changes the file bytes
        // and with them the result of hasSameContentsAs.
        return getClass().getSimpleName();
    }

    public RecordRenderer<E> getRenderer() {
        return renderer;
    }

    public RecordDefinition getRecordDefinition() {
        return recordDefinition;
    }
    
    public String getHexNumber() {
        // Uppercase hex of the id's high byte followed by its low byte; Preloader builds the
        // upload path from it.
        return (ByteUtils.toHex(ByteUtils.highByte(getId())) + ByteUtils.toHex(ByteUtils.lowByte(getId()))).toUpperCase();
    }

    public boolean hasSameContentsAs(RecordSet recordSet) {
        // Serializes both sets fully, so the comparison covers name, column types, record count
        // and every rendered cell.
        return ArrayUtils.arrayEquals(getRecordSetFileContents(), recordSet.getRecordSetFileContents());
    }
}
