/*
 * Writes one CSV record holding the name of the device whose UUID was given to the constructor,
 * looked up in the AndroidDevicesRegisterImpl singleton.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import si.quasara.android.AndroidDevicesRegisterImpl;

public class WriteDeviceDataAction extends WriteAction {

	private String deviceUUID;

	public WriteDeviceDataAction(CsvWriter csv, String deviceUUID) throws IOException {
		super(csv);
		this.deviceUUID = deviceUUID;
	}

	@Override
	public void execute() throws IOException {
		csv.write(AndroidDevicesRegisterImpl.getInstance().getDevice(deviceUUID).getName());
		csv.endRecord();
	}

}
