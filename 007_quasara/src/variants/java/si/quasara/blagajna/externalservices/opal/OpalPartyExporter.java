/*
 * Sends one party to the Opal ERP as a partner record. A lazily created single instance keeps the
 * Opal client obtained when it was first built. exportParty copies identity, VAT status, main
 * address, phone, fax, email and registration number onto a Partner, setting optional fields only
 * when the party has them. It then sends the partner and converts a failing reply into an
 * exception.
 */
package si.quasara.blagajna.externalservices.opal;

import org.apache.log4j.Logger;

import si.quasara.blagajna.externalservices.ExternalERPServicePartyExporter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.common.BusinessException;
import si.quasara.opal.OpalClient;
import si.quasara.opal.dto.Partner;
import si.quasara.opal.dto.PartnerRequest;
import si.quasara.opal.dto.PartnerResponseResult;
import si.quasara.opal.dto.VATStatus;

public class OpalPartyExporter implements ExternalERPServicePartyExporter {

	private static final Logger LOG = Logger.getLogger(OpalPartyExporter.class);
	
	private final OpalClient client;
	
	private OpalPartyExporter() {
		this.client = OpalServiceProvider.getClient();
	}
	
	private static class InstanceHolder {
		public static final OpalPartyExporter instance = new OpalPartyExporter();
	}
	
	public static OpalPartyExporter getInstance() {
		return InstanceHolder.instance;
	}
	
	@Override
	public void exportParty(Party party) {
		// The party id is used as the partner key, so the party needs a non-null id, which in
		// practice means it has been saved.
		Partner partner = new Partner(party.getId().toString());
		partner.setCode(party.getCode());
		partner.setTitle(party.getName());
		// The VAT number is sent only for VAT-liable parties; the others get NI_DDV_ZAVEZANEC and
		// no number.
		if (party.isVatLiable()) {
			partner.setVatStatus(VATStatus.DDV_ZAVEZANEC);
			partner.setVatNumber(party.getVatNumber());
		} else {
			partner.setVatStatus(VATStatus.NI_DDV_ZAVEZANEC);
		}
		GeographicAddress geographicAddress = party.getMainGeographicAddress();
		// Post and country are read without null checks once a main address exists.
		if (geographicAddress != null) {
			partner.setAddress(geographicAddress.getAddressLine());
			partner.setPostCode(geographicAddress.getPost().getZipCode());
			partner.setCity(geographicAddress.getPost().getCity());
			partner.setCountry(geographicAddress.getCountry().getName());
		}
		PhoneNumber phoneNumber = party.getPhoneNumber(PhoneNumberType.PHONE);
		if (phoneNumber != null) partner.setPhoneNumber(phoneNumber.getNumber());
		PhoneNumber faxNumber = party.getPhoneNumber(PhoneNumberType.FAX);
		if (faxNumber != null) partner.setFaxNumber(faxNumber.getNumber());
		ElectronicAddress electronicAddress = party.getMainEmail();
		if (electronicAddress != null) partner.seteMail(party.getMainEmail().getAddress());
		RegisteredIdentifier registeredIdentifier = party.getRegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER);
		if (registeredIdentifier != null) partner.setRegistrationNumber(registeredIdentifier.getIdentifier());
		PartnerResponseResult[] responseResults = client.sendPartners(new PartnerRequest(partner));
		// Only the first result is examined and logged; an empty reply is treated as an error.
		if (responseResults.length > 0) {
			LOG.info("SenderId: " + responseResults[0].getSenderId() + " Result:" + responseResults[0].getResult());
			// A result of "0" counts as success. A non-zero result throws only when errors are
			// listed, using the first error's message; with no errors listed it returns normally.
			if (!responseResults[0].getResult().equals("0")) {
				if (responseResults[0].getMessages().getErrors().length > 0)
					throw new BusinessException(responseResults[0].getMessages().getErrors()[0].getMessage());
			}
		} else {
			throw new RuntimeException("No result from service!");
		}
	}

}
