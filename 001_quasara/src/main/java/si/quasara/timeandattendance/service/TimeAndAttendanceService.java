/*
 * Starts the time and attendance service from a configuration file. It initializes the
 * application, then publishes a JAX-WS endpoint at a URL built from the current workstation's
 * Android service URL, initializes the workstation provider and registers the pairing-token
 * broadcast listener. A missing configuration throws an AssertionError, while an IOException
 * during startup is only logged.
 */
package si.quasara.timeandattendance.service;

import java.io.IOException;

import javax.xml.ws.Endpoint;

import org.apache.log4j.Logger;

import si.quasara.blagajna.StandaloneService;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.util.StringUtils;
import si.quasara.timeandattendance.TimeAndAttendanceResource;
import si.quasara.timeandattendance.WorkstationProvider;
import si.quasara.timeandattendance.pairing.PairingManagerBroadcastsHandler;

/**
 * Time and Attendance service.
 */
public class TimeAndAttendanceService extends StandaloneService {

	private static final Logger LOG = Logger.getLogger(TimeAndAttendanceService.class);
	
	public static void main(String[] args) throws Exception {
		String conf = getConfFile(LOG, args);
		if (StringUtils.isEmptyOrNull(conf)) {
			throw new AssertionError("Conf not set.");
		}
		
		try {
			initApplication(conf, true);
			publishEndpoint();
		} catch (IOException e) {
			LOG.error("Startup error. Service not started.", e);
		}
	}
	
	private static void publishEndpoint() {
		Workstation workstation = Workstation.currentWorkstation();
		String timeAndAttendanceServiceUrl = workstation.getAndroidServiceUrl().replace("android", "taa");
		Endpoint.publish(timeAndAttendanceServiceUrl, new TimeAndAttendanceResource(workstation.isAndroidServiceDebug()));
		
		WorkstationProvider.getInstance().init(workstation);
		PairingManagerBroadcastsHandler.getInstance().registerListener();
		
		LOG.info("Time And Attendance service started on " + timeAndAttendanceServiceUrl);
	}
}
