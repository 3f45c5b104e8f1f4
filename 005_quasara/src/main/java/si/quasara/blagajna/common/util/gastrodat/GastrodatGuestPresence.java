/*
 * One guest stay row from Anw.dbf, holding party number, address index and from/to dates, which
 * the base constructor fills through the column map. findAll reads every record of the file into a
 * list without filtering deleted ones. getIdent joins the four values into one string key.
 */
package si.quasara.blagajna.common.util.gastrodat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFReader;
import si.quasara.common.dbfreader.DBFRecord;

public class GastrodatGuestPresence extends GastrodatDbfEntity {
    public static final String GUEST_PRESENCES_FILE_NAME = "Anw.dbf";

    /**
     * Shared by all instances and used only to format the dates inside getIdent.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
    private Long partyId;
    private Integer partyIndex;
    private Date dateFrom;
    private Date dateTo;

    public GastrodatGuestPresence(DBFRecord dbfRecord) {
        super(dbfRecord);
    }

    @Override
    public Map<String, DbfColumnManager> getFieldNameToDbfColumnMap() {
        Map<String, DbfColumnManager> fieldNameToDbfColumnMap = new HashMap<>();
        fieldNameToDbfColumnMap.put("partyId", new DbfColumnManager("PERS_NR", Long.class));
        fieldNameToDbfColumnMap.put("partyIndex", new DbfColumnManager("ADDR_NR", Integer.class));
        fieldNameToDbfColumnMap.put("dateFrom", new DbfColumnManager("VON", Date.class));
        fieldNameToDbfColumnMap.put("dateTo", new DbfColumnManager("BIS", Date.class));
        return fieldNameToDbfColumnMap;
    }

    /**
     * Builds a key such as party 42 with index 1 giving "42_1_" followed by the from and to dates
     * in ddMMyyyy form, joined by underscores. A null id or index appears as "null".
     */
    public String getIdent() {
        return partyId + "_" + partyIndex +
                "_" + SIMPLE_DATE_FORMAT.format(dateFrom) + "_" + SIMPLE_DATE_FORMAT.format(dateTo);
    }

    public Long getPartyId() {
        return partyId;
    }

    public void setPartyId(Long partyId) {
        this.partyId = partyId;
    }

    public Integer getPartyIndex() {
        return partyIndex;
    }

    public void setPartyIndex(Integer partyIndex) {
        this.partyIndex = partyIndex;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    /**
     * getGastrodatFolder may throw UserException before the file is opened. Reader errors are
     * wrapped in RuntimeException, and the reader is closed in the finally block even when a
     * record fails to convert.
     */
    public static List<GastrodatGuestPresence> findAll() {
        List<GastrodatGuestPresence> guestPresences = new ArrayList<>();
        try {
            DBFReader dbfReader = new DBFReader(new File(getGastrodatFolder(), GUEST_PRESENCES_FILE_NAME));
            try {
                while (dbfReader.hasNextRecord())
                {
                    GastrodatGuestPresence guestPresence = new GastrodatGuestPresence(dbfReader.nextRecord());
                    guestPresences.add(guestPresence);
                }
            } finally {
                dbfReader.close();
            }
            return guestPresences;
        } catch (DBFException e) {
            throw new RuntimeException(e);
        }
    }
}
