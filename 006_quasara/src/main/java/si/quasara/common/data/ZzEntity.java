/*
 * Adds nullable extra columns to every entity mapped from this superclass: seven strings, seven
 * longs and seven booleans, numbered 3 to 9.
 */
package si.quasara.common.data;

import javax.persistence.Basic;
import javax.persistence.MappedSuperclass;

/**
 * As a mapped superclass it has no table of its own; each concrete subclass maps these fields as
 * columns of its own table.
 */
@MappedSuperclass
public abstract class ZzEntity extends Entity {

    @Basic
    protected String zzString3;
    @Basic
    protected String zzString4;
    @Basic
    protected String zzString5;
    @Basic
    protected String zzString6;
    @Basic
    protected String zzString7;
    @Basic
    protected String zzString8;
    @Basic
    protected String zzString9;

    @Basic
    protected Long zzLong3;
    @Basic
    protected Long zzLong4;
    @Basic
    protected Long zzLong5;
    @Basic
    protected Long zzLong6;
    @Basic
    protected Long zzLong7;
    @Basic
    protected Long zzLong8;
    @Basic
    protected Long zzLong9;

    @Basic
    protected Boolean zzBool3;
    @Basic
    protected Boolean zzBool4;
    @Basic
    protected Boolean zzBool5;
    @Basic
    protected Boolean zzBool6;
    @Basic
    protected Boolean zzBool7;
    @Basic
    protected Boolean zzBool8;
    @Basic
    protected Boolean zzBool9;

}
