/*
 * Turns a nexo diagnosis response into a Diagnosis for the service ID given at construction. The
 * additional-response string is parsed once into a key/value map and passed to one of two paths: a
 * SUCCESS result fills printer, global and communication status plus optional battery, store,
 * terminal, merchant and connection-test fields, while any other result records a failure with its
 * error condition and an optional message.
 */
package si.quasara.adyen.terminal.transaction.converters;

import com.adyen.model.nexo.DiagnosisResponse;
import com.adyen.model.nexo.POIStatus;
import com.adyen.model.nexo.PrinterStatusType;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.ResultType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.common.StringUtils;
import si.quasara.adyen.terminal.transaction.Diagnosis;
import si.quasara.adyen.terminal.transaction.ErrorCondition;
import si.quasara.adyen.terminal.transaction.GlobalStatus;
import si.quasara.adyen.terminal.transaction.PrinterStatus;
import si.quasara.adyen.terminal.transaction.TerminalApiConnectionTest;

public class DiagnosisResponseToDiagnosisConverter implements
		ResponseToResultConverter<DiagnosisResponse, Diagnosis> {

	private String serviceId;

	public DiagnosisResponseToDiagnosisConverter(String serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public Diagnosis convert(DiagnosisResponse diagnosisResponse) {
		Diagnosis diagnosis = new Diagnosis(serviceId);
		Response response = diagnosisResponse.getResponse();
		Map<String, String> additionalResponse =
				StringUtils.getKeyValueMap(response.getAdditionalResponse());

		ResultType result = response.getResult();
		// Unlike AbstractResponseToResultConverter, only SUCCESS counts as success here; every
		// other result, not just FAILURE, goes to handleFailure.
		if (result == ResultType.SUCCESS) {
			handleSuccessfulResponse(diagnosisResponse, diagnosis,
					additionalResponse);
		}
		else {
			handleFailure(diagnosis, response, additionalResponse);
		}

		return diagnosis;
	}

	private void handleSuccessfulResponse(DiagnosisResponse diagnosisResponse,
										  Diagnosis diagnosis,
										  Map<String, String> additionalResponse) {
		diagnosis.setResponseStatus(Status.OK);

		POIStatus poiStatus = diagnosisResponse.getPOIStatus();
		PrinterStatusType printerStatus = poiStatus.getPrinterStatus();
		// A terminal that reports no printer status is recorded as NO_PRINTER so the field is
		// never left empty on success.
		if (printerStatus == null) {
			diagnosis.setPrinterStatus(PrinterStatus.NO_PRINTER);
		}
		else {
			// Mapping by constant name needs each nexo printer and global status to have a
			// same-named constant in the local enums; an unmatched name makes valueOf throw
			// IllegalArgumentException.
			diagnosis.setPrinterStatus(PrinterStatus.valueOf(printerStatus
					.name()));
		}
		com.adyen.model.nexo.GlobalStatusType globalStatus =
				poiStatus.getGlobalStatus();
		diagnosis.setGlobalStatus(GlobalStatus.valueOf(globalStatus.name()));
		diagnosis.setCommunicationOk(poiStatus.isCommunicationOKFlag());

		// Digits are extracted before parsing, and if the result still can't be parsed as an int
		// the battery level is left unset.
		if (additionalResponse.containsKey("batteryLevel")) {
			String batteryLevel = StringUtils.extractDigits(
					additionalResponse.get("batteryLevel"));
			try {
				int batteryPctg = Integer.parseInt(batteryLevel);
				diagnosis.setBatteryLevelPercentage(batteryPctg);
			}
			catch (Exception e) {
			}
		}
		// Each key is copied only when present, so absent keys leave the matching Diagnosis fields
		// untouched.
		if (additionalResponse.containsKey("storeId")) {
			diagnosis.setStoreId(additionalResponse.get("storeId"));
		}
		if (additionalResponse.containsKey("terminalId")) {
			diagnosis.setTerminalId(additionalResponse.get("terminalId"));
		}
		if (additionalResponse.containsKey("merchantAccount")) {
			diagnosis.setMerchantAccount(
					additionalResponse.get("merchantAccount"));
		}
		if (additionalResponse.containsKey("TerminalAPiConnectionTest")) {
			String terminalAPiConnectionTest =
					additionalResponse.get("TerminalAPiConnectionTest");
			// Empty values are skipped, and JSON that Jackson cannot read into
			// TerminalApiConnectionTest leaves the connection test unset.
			if (!StringUtils.isEmptyOrNull(terminalAPiConnectionTest)) {
				// the value is Base64-encoded JSON
				try {
					TerminalApiConnectionTest connectionTest =
							new ObjectMapper().readValue(
									Base64.getDecoder()
											.decode(terminalAPiConnectionTest),
									TerminalApiConnectionTest.class);
					diagnosis.setConnectionTest(connectionTest);
				}
				catch (IOException e) {
				}
			}
		}
	}

	private void handleFailure(Diagnosis diagnosis, Response response,
							   Map<String, String> additionalResponse) {
		diagnosis.setResponseStatus(Status.FAILURE);
		// Four nexo error conditions map to their local equivalents and every other condition
		// becomes UNDEFINED.
		switch (response.getErrorCondition()) {
		case BUSY:
			diagnosis.setErrorCondition(ErrorCondition.BUSY);
			break;
		case UNAVAILABLE_DEVICE:
			diagnosis.setErrorCondition(ErrorCondition.UNAVAILABLE_DEVICE);
			break;
		case UNREACHABLE_HOST:
			diagnosis.setErrorCondition(ErrorCondition.UNREACHABLE_HOST);
			break;
		case UNAVAILABLE_SERVICE:
			diagnosis.setErrorCondition(ErrorCondition.UNAVAILABLE_SERVICE);
			break;
		default:
			diagnosis.setErrorCondition(ErrorCondition.UNDEFINED);
			break;
		}
		// The terminal's error text, when sent, comes from the message key of the additional
		// response.
		if (additionalResponse.containsKey("message")) {
			diagnosis.setErrorMessage(additionalResponse.get("message"));
		}
	}
}
