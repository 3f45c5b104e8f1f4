/*
 * Writes one CSV record describing this server to the Android POS. It holds the download API
 * version, the instance id from AndroidRequestValidator, and the application's major, minor and
 * patch version. When the action is built with a required version above the server's own, execute
 * first marks the shared upgrade-required state.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import si.quasara.android.UpgradeRequiredState;
import si.quasara.android.pos.service.AndroidRequestValidator;
import si.quasara.blagajna.common.Application;

public class WriteVersionAction extends WriteAction {

    private static final int DOWNLOAD_API_VERSION = 56;

    /**
     * Null when the one-argument constructor is used, and then no upgrade check is made.
     */
    private Integer requiredVersion;

    public WriteVersionAction(CsvWriter csv) throws IOException {
        super(csv);
    }

    /**
     * requiredVersion is the download API version that the Android POS needs; a newer one than
     * this program's marks that an upgrade is required.
     */
    public WriteVersionAction(CsvWriter csv, Integer requiredVersion) throws IOException {
        super(csv);
        this.requiredVersion = requiredVersion;
    }

    @Override
    public void execute() throws IOException {
        // Example: a required version of 57 against 56 sets the flag. A value of 56 or lower, or
        // null, leaves the flag untouched; it is never cleared here.
        if (requiredVersion != null && requiredVersion > DOWNLOAD_API_VERSION) {
            UpgradeRequiredState.getInstance().setRequired();
        }
        this.csv.write(String.valueOf(DOWNLOAD_API_VERSION));
        this.csv.write(AndroidRequestValidator.getInstance().getInstanceId());
        this.csv.write(String.valueOf(Application.VERSION.getMajor()));
        this.csv.write(String.valueOf(Application.VERSION.getMinor()));
        this.csv.write(String.valueOf(Application.VERSION.getPatch()));
        this.csv.endRecord();
    }

}
