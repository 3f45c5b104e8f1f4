/*
 * A scheduled job: its due time, its work, and whether it repeats.
 */
package si.quasara.blagajna.common.util.csvimport.service;

import java.util.Date;

public interface ImportTask {

    Date getAtTime();

    boolean reschedule();

    void execute();

}
