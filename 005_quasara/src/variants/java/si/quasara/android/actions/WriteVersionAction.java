/*
 * Writes a single CSV record: a fixed first value, the instance id from AndroidRequestValidator,
 * and the major, minor and patch numbers of Application.VERSION. No database session is needed.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import si.quasara.android.pos.service.AndroidRequestValidator;
import si.quasara.blagajna.common.Application;

public class WriteVersionAction extends WriteAction {


    public WriteVersionAction(CsvWriter csv) throws IOException {
        super(csv);
    }


    @Override
    public void execute() throws IOException {
        csv.write(String.valueOf(39));
        csv.write(AndroidRequestValidator.getInstance().getInstanceId());
        csv.write(String.valueOf(Application.VERSION.getMajor()));
        csv.write(String.valueOf(Application.VERSION.getMinor()));
        csv.write(String.valueOf(Application.VERSION.getPatch()));
        csv.endRecord();
    }

}
