package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import si.quasara.android.pos.service.AndroidRequestValidator;
import si.quasara.blagajna.common.Application;

/**
 * Writes one record: download API version, instance id, then application major, minor and patch.
 */
public class WriteVersionAction extends WriteAction {

    /**
     * Written first and kept separate from the application version that follows it.
     */
    private static final int DOWNLOAD_API_VERSION = 56;

    public WriteVersionAction(CsvWriter csv) throws IOException {
        super(csv);
    }

    @Override
    public void execute() throws IOException {
        this.csv.write(String.valueOf(DOWNLOAD_API_VERSION));
        this.csv.write(AndroidRequestValidator.getInstance().getInstanceId());
        this.csv.write(String.valueOf(Application.VERSION.getMajor()));
        this.csv.write(String.valueOf(Application.VERSION.getMinor()));
        this.csv.write(String.valueOf(Application.VERSION.getPatch()));
        this.csv.endRecord();
    }

}
