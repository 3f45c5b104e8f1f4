/*
 * Base for rows read from Gastrodat DBF files. The constructor stores the record's deleted flag,
 * then converts each column named in the subclass's getFieldNameToDbfColumnMap through a
 * DbfColumnManager and writes the result into the matching field by reflection. getGastrodatFolder
 * resolves the configured folder in which the subclasses open their files.
 */
package si.quasara.blagajna.common.util.gastrodat;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.dbfreader.DBFRecord;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public abstract class GastrodatDbfEntity {
    private boolean deleted;

    @SuppressWarnings("unchecked")
	public GastrodatDbfEntity(DBFRecord dbfRecord) {
        this.deleted = dbfRecord.isDeleted();
        for(Map.Entry<String, DbfColumnManager> columnEntry : getFieldNameToDbfColumnMap().entrySet()) {
            DbfColumnManager value = columnEntry.getValue();
            ReflectionUtils.setFieldValue(this, columnEntry.getKey(), value.getFieldObject(dbfRecord));
        }
    }

    /**
     * A folder that does not exist gives a UserException. A missing property makes new File throw
     * NullPointerException, which is also turned into a UserException.
     */
    public static File getGastrodatFolder() {
        try {
            File gastrodatFolder = new File(Configuration.getProperty("GastrodatFolder"));
            if(!gastrodatFolder.exists()) throw new UserException(I18n.i18n("ExportGastrodatInvoiceDataSource", "Please enter valid Gastrodat folder"));
            return gastrodatFolder;
        } catch (NullPointerException e) {
            throw new UserException(I18n.i18n("ExportGastrodatInvoiceDataSource"));
        }
    }

    abstract public Map<String, DbfColumnManager> getFieldNameToDbfColumnMap();

    @SuppressWarnings("unchecked")
	public class DbfColumnManager {
        private String name;
        private Class targetType;
        public final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

        public DbfColumnManager(String name, Class targetType) {
            this.name = name;
            this.targetType = targetType;
        }

        @SuppressWarnings("deprecation")
		public Object getFieldObject(DBFRecord dbfRecord) {
            Object dbfColumn = dbfRecord.getAttribute(name);
            if(dbfColumn instanceof Double && !targetType.equals(Double.class)) {
                if(targetType.equals(Long.class)) {
                    return ((Double) dbfColumn).longValue();
                } else if(targetType.equals(Integer.class)) {
                    return ((Double) dbfColumn).intValue();
                }
            }
            if(!(dbfColumn instanceof String) && targetType.equals(String.class)) {
                return String.valueOf(dbfColumn);
            }
            if (dbfColumn instanceof String && !targetType.equals(String.class)) {
                String dbfStringValue = (String) dbfColumn;
                String trimmedValue = StringUtils.removeSpaces(dbfStringValue);
                try {
                if(targetType.equals(Long.class)) {
                    return Long.parseLong(trimmedValue);
                }
                if(targetType.equals(BigDecimal.class)) {
                    return new BigDecimal(trimmedValue);
                }
                if(targetType.equals(Integer.class)) {
                    return Integer.parseInt(trimmedValue);
                }
                } catch (NumberFormatException e) {
                    return null;
                }
                if (targetType.equals(Date.class)) {
                    try {
                        return DATE_FORMAT.parse(trimmedValue);
                    } catch (ParseException e) {
                        return null;
                    }
                }
            }
            if (!dbfColumn.getClass().equals(targetType)) {
                throw new UnsupportedOperationException("Cast operation not supported!");
            } else {
                return dbfColumn;
            }
        }
    }

    public boolean isDeleted() {
        return deleted;
    }
}
