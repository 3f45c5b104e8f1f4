/*
 * Wraps the production registry client to look parties up by free text or by tax number. Each
 * returned party becomes the application's register data, including its bank accounts and a VAT
 * number that is prefixed for VAT-liable parties.
 */
package si.quasara.blagajna.party.register;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.advantik.cloud.party.registry.ecr.client.Environment;
import si.quasara.advantik.cloud.party.registry.ecr.client.PartyRegistryEcrResourceClientImpl;
import si.quasara.advantik.cloud.party.registry.ecr.dto.v1.Party;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.blagajna.party.registry.PartyRegistryBankAccountData;
import si.quasara.common.UserException;

public class PartyRegistryService {
    private static final Logger LOG = Logger.getLogger(PartyRegistryService.class);
    private final PartyRegistryEcrResourceClientImpl resourceClient;
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static PartyRegistryService instance;

    private PartyRegistryService() {
        this.resourceClient = new PartyRegistryEcrResourceClientImpl(Environment.PRODUCTION);
    }

    public static PartyRegistryService getInstance() {
        if (instance == null) {
            instance = new PartyRegistryService();
        }
        return instance;
    }

    /**
     * A not-found response yields an empty list rather than an error; any other failure is logged
     * and rethrown wrapped in a UserException.
     */
    public List<PartyRegisterData> findParties(String searchValue) {
        try {
            List<Party> parties = resourceClient.getApi().search(searchValue);
            return parties.stream().map(this::toPartyRegisterData).collect(Collectors.toList());
        } catch (NotFoundException e) {
            LOG.warn("No parties found for string " + searchValue);
            return Collections.emptyList();
        } catch (Exception e) {
            LOG.error("Error while searching for parties", e);
            throw new UserException(e);
        }
    }

    /**
     * Returns null when the registry reports the tax number as unknown, so callers must handle a
     * null result; other failures become a UserException.
     */
    public PartyRegisterData findPartyByVat(String vatNumber) {
        try {
            Party party = resourceClient.getApi().getByTaxNumber(vatNumber);
            return toPartyRegisterData(party);
        } catch (NotFoundException e) {
            LOG.warn("Party with tax number " + vatNumber + " not found");
            return null;
        } catch (Exception e) {
            LOG.error("Error while searching for party with tax number " + vatNumber, e);
            throw new UserException(e);
        }
    }

    @NotNull
    private PartyRegisterData toPartyRegisterData(Party party) {
        boolean vatLiable = party.isVatLiable();
        PartyRegisterData data = new PartyRegisterData(
            null,
            party.getShortName(),
            party.getAddress(),
            party.getZipCode(),
            party.getCity(),
            vatLiable,
            party.getEmso(),
            toVatNumber(party.getTaxNumber(), vatLiable),
            party.getLongName()
        );
        // Each registry bank account is appended, in registry order, to the list the data object
        // already holds.
        party.getBankAccounts().forEach(bankAccount ->
            data.getBankAccountsData().add(new PartyRegistryBankAccountData(
                bankAccount.getBankName(),
                bankAccount.getAccountNumber(),
                bankAccount.getIbanCountry(),
                bankAccount.getSwift()
            ))
        );
        return data;
    }

    /**
     * Only VAT-liable parties get the prefix: tax number 12345678 becomes SI12345678 when liable
     * and stays 12345678 otherwise.
     */
    private String toVatNumber(String taxNumber, boolean vatLiable) {
        if (!vatLiable) {
            return taxNumber;
        }
        return "SI" + taxNumber;
    }

}
