/*
 * Maps a local party onto an Opal partner record and sends it through one Opal client. If the
 * service reports an error, the reply is turned into an exception. The singleton gets its client
 * once and reuses it for every export.
 */
package si.quasara.blagajna.externalservices.opal;

import org.apache.log4j.Logger;

import si.quasara.blagajna.externalservices.ExternalERPServicePartyExporter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.common.BusinessException;
import si.quasara.common.util.StringUtils;
import si.quasara.opal.OpalClient;
import si.quasara.opal.dto.Partner;
import si.quasara.opal.dto.PartnerRequest;
import si.quasara.opal.dto.PartnerResponseResult;
import si.quasara.opal.dto.VATStatus;

public class OpalPartyExporter implements ExternalERPServicePartyExporter {

	private static final Logger LOG = org.apache.log4j.Logger.getLogger(OpalPartyExporter.class);

	private final OpalClient client;

	private OpalPartyExporter() {
		client = OpalServiceProvider.getClient();
	}

	/**
	 * Holder idiom: the instance, and with it the client, is created on the first getInstance
	 * call. Class initialization makes sure this happens only once, even with concurrent callers.
	 */
	private static class InstanceHolder {
		private static final OpalPartyExporter instance = new OpalPartyExporter();
	}

	public static OpalPartyExporter getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	public void exportParty(Party party) {
		// The partner is keyed by the party id as text. The VAT number is sent only for VAT-liable
		// parties.
		Partner partner = new Partner(party.getId().toString());
		partner.setCode(party.getCode());
		partner.setInternalName(party.getName());

		// VAT
		if (party.isVatLiable()) {
			partner.setVatStatus(VATStatus.DDV_ZAVEZANEC);
			partner.setVatNumber(party.getVatNumber());
		} else {
			partner.setVatStatus(VATStatus.NI_DDV_ZAVEZANEC);
		}

		// address
		GeographicAddress geographicAddress = party.getMainGeographicAddress();
		// With no main address, the address fields stay unset. A present address must have a post
		// and a country, because both are dereferenced.
		if (geographicAddress != null) {
			partner.setBaAddress(geographicAddress.getAddressLine());
			partner.setBaPostalCode(geographicAddress.getPost().getZipCode());
			partner.setBaCity(geographicAddress.getPost().getCity());
			partner.setBaCountry(geographicAddress.getCountry().getName());
			partner.setCountryCode(geographicAddress.getCountry().getLongAlphaCode());
		}

		// phone
		PhoneNumber phoneNumber = party.getPhoneNumber(PhoneNumberType.PHONE);
		if (phoneNumber != null) {
			partner.setBaTelephone(phoneNumber.getNumber());
		}

		// fax
		PhoneNumber faxNumber = party.getPhoneNumber(PhoneNumberType.FAX);
		if (faxNumber != null) {
			partner.setBaFax(faxNumber.getNumber());
		}

		// email
		ElectronicAddress electronicAddress = party.getMainEmail();
		if (electronicAddress != null) {
			partner.seteMail(party.getMainEmail().getAddress());
		}

		// registration number
		if (!StringUtils.isEmptyOrNull(party.getRegistrationNumber())) {
			partner.setRegistrationNumber(party.getRegistrationNumber());
		}

		// Only the first result is checked. A result other than "0" with at least one error throws
		// a BusinessException carrying the first error message. A non-zero result with no errors
		// returns normally. An empty array throws a RuntimeException.
		PartnerResponseResult[] responseResults = client.sendPartners(new PartnerRequest(partner));
		if (responseResults.length > 0) {
			LOG.info("SenderId: " + responseResults[0].getSenderId() + " Result:" + responseResults[0].getResult());
			if (!responseResults[0].getResult().equals("0") && responseResults[0].getMessages().getErrors().length > 0) {
				throw new BusinessException(responseResults[0].getMessages().getErrors()[0].getMessage());
			}
		} else {
			throw new RuntimeException("No result from service!");
		}
	}
}
