/*
 * Builds the starting records of an empty database by running a fixed chain of create steps from
 * the constructor. Each step keeps its result in a field that later steps read: the cash payment
 * method feeds the global settings, and the default organization feeds the organization unit
 * settings, inventory and workstation, which in turn receive the catalog and inventory. Every save
 * goes through the one session the caller passes in, so committing or rolling back is left to the
 * caller. After that commit, setDefaultWorkstationNumberPrefix and createFirstUser reuse the
 * stored workstation, roles and organization. The random, code and barcode helpers never touch the
 * database.
 */
package si.quasara.blagajna.common.util.schema;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.ExchangeRate;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.workstation.data.ActionPerformedAfterIssuingDocument;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryGroup;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.party.dao.PartyRoleTypeDAO;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.data.Language;
import si.quasara.common.util.StringUtils;

/**
 * Fills a new schema with the minimal default data: exchange rates, taxes, relationship types,
 * cash payment, settings, default organization, inventory, workstation, metrics, catalog, party
 * role types and two roles. Everything is written through the session passed to the constructor;
 * createFirstUser adds the first user once these are committed.
 */
public class SchemaCreator {

    public static final Logger LOG = Logger.getLogger(SchemaCreator.class);
    /**
     * One shared generator serves the static random helpers and generateBarcode, so their values
     * come from a single sequence across all instances.
     */
    private static final Random RANDOM = new Random();

    /**
     * Filled by createRoles; createFirstUser later gives roleAdministrator to the first user.
     */
    private Role roleManager;
    private Role roleAdministrator;

    private Metric metricPiece;
    private Metric metricService;

    private PartyRelationshipType relationshipRelative;
    private PartyRelationshipType relationshipEmployment;
    private PartyRelationshipType relationshipOrganizationUnit;
    private PartyRelationshipType relationshipRelatedParty;
    private PartyRelationshipType relationshipCostCenter;

    /**
     * Both currencies are existing constants rather than saved entities; the exchange rates pair
     * them, and the organization unit settings use only the euro.
     */
    private Currency currencyTolar = Currency.SIT;
    private Currency currencyEuro = Currency.EUR;

    private TaxType taxType20;
    private TaxType taxType85;
    private TaxType taxType0;

    private ExchangeRate exchangeRateSitEur;
    private ExchangeRate exchangeRateEurSit;

    private PaymentMethod cashPaymentMethod;

    private Workstation defaultWorkstation;

    private Organization defaultParty;

    private Session session;

    private OrganizationUnitSettings organizationUnitSettings;

    private GlobalSettings globalSettings;

    private Inventory inventory;

    /**
     * All default entities are created during construction, but nothing is committed here; the
     * caller must commit before calling createFirstUser or setDefaultWorkstationNumberPrefix.
     */
    public SchemaCreator(final Session session) {
        this.session = session;

        createEntities();
    }

    /**
     * Because the constructor runs this, a subclass override executes before that subclass's own
     * field initializers. The order matters: each step reads fields set by earlier ones, and a
     * reordering would pass nulls.
     */
    protected void createEntities() {
        createExchangeRates();
        createTaxTypes();
        createPartyRelationshipTypes();
        createPaymentMethods();
        createGlobalSettings();
        createDefaultParty();
        createInventory();
        createWorkstations();
        createMetrics();
        createCatalog();

        addMissingHardcodedPartyRoleTypes(session);

        createRoles();
    }

    private void createCatalog() {
        final Catalog catalog = new Catalog("DEFAULT", "This is the default catalog.", true);
        save(catalog);
        // organizationUnitSettings is set by createDefaultParty, so the catalog step must come
        // after it.
        organizationUnitSettings.setCatalog(catalog);
    }

    /**
     * Static and bound to the session argument rather than the field, so it can also be run on an
     * existing database. For each hardcoded enum value it scans all persisted role types; only
     * values with no match are saved, under their localized name, so values already found are not
     * added twice.
     */
    public static void addMissingHardcodedPartyRoleTypes(Session session) {
        List<PartyRoleType> persistentPartRoleTypes = PartyRoleTypeDAO.getInstance(session).findAll();

        for (HardcodedPartyRoleType.HardcodedPartyRoleTypeType type :
                HardcodedPartyRoleType.HardcodedPartyRoleTypeType.values()) {

            boolean isPersistent = false;
            for (PartyRoleType partyRoleType : persistentPartRoleTypes) {
                // The OR keeps a match once found; the loop still visits the remaining types.
                isPersistent = isPersistent || partyRoleType.isHardcodedType(type);
            }

            if (!isPersistent) {
                HardcodedPartyRoleType newPartyRoleType = new HardcodedPartyRoleType(type.toLocalizedString(), type);
                session.save(newPartyRoleType);
            }
        }
    }

    private void createGlobalSettings() {
        globalSettings = new GlobalSettings();
        globalSettings.setMaxNumberOfCatalogs(1);
        globalSettings.setUsePoints(false);
        // cashPaymentMethod is already set because createPaymentMethods runs earlier in
        // createEntities.
        globalSettings.setDefaultPaymentMethod(cashPaymentMethod);
        globalSettings.setPrintBarcodeLabels(false);
        globalSettings.setPointsCalculatorClass("StandardPointsCalculator");
        globalSettings.setDefaultLanguage(Language.SLOVENIAN);
        globalSettings.getLanguages().addAll(Arrays.asList(Language.SLOVENIAN));
        globalSettings.setZdavp2fTimestamp(new Date());
        globalSettings.save(session);
    }

    private void createDefaultParty() {
        defaultParty = new Organization("default", "Default party", "");
        defaultParty.save(session);

        // The default organization does not exist yet when the global settings are first saved, so
        // they are linked to it here and saved a second time.
        globalSettings.setDefaultParty(defaultParty);
        globalSettings.save(session);

        // Init organization unit settings
        organizationUnitSettings = new OrganizationUnitSettings(defaultParty, currencyEuro);
        final Set<Currency> visibleCurrencies = new HashSet<>();
        visibleCurrencies.add(currencyEuro);
        organizationUnitSettings.setVisibleCurrencies(visibleCurrencies);
        organizationUnitSettings.getPaymentCurrencies().add(currencyEuro);
        organizationUnitSettings.setPrintPaymentMethodOnPos(true);
        organizationUnitSettings.getLanguages().add(Language.SLOVENIAN);
        organizationUnitSettings.setDefaultLanguage(Language.SLOVENIAN);
        // The receipt header takes the organization's name, "Default party".
        organizationUnitSettings.setReceiptHeader(defaultParty.getName());
        organizationUnitSettings.save(session);
    }

    private void createExchangeRates() {
        // The two rates are near reciprocals: 239.64 × 0.00417293 ≈ 1.000001.
        exchangeRateEurSit = new ExchangeRate(new BigDecimal("239.64"), null, currencyEuro, currencyTolar);
        exchangeRateSitEur = new ExchangeRate(new BigDecimal("0.00417293"), null, currencyTolar, currencyEuro);

        save(exchangeRateEurSit, exchangeRateSitEur);
    }

    private void createTaxTypes() {
        taxType20 = new TaxType(TaxTypeGroup.VAT, "20", "DDV 20%", "", new BigDecimal("20"), true, true);
        taxType85 = new TaxType(TaxTypeGroup.VAT, "8.5", "DDV 8.5%", "", new BigDecimal("8.5"), true, true);
        taxType0 = new TaxType(TaxTypeGroup.VAT, "0", "Oproščeno", "", new BigDecimal("0"), false, true);

        save(taxType0, taxType20, taxType85);
    }

    private void createPartyRelationshipTypes() {
        relationshipRelative = new PartyRelationshipType("sorodnik", "sorodnik", "relative");
        relationshipEmployment = new PartyRelationshipType("zaposluje", "je zaposlen", "zaposlitev");
        relationshipOrganizationUnit = new PartyRelationshipType("ima organizacijsko enoto", "je organizacijska enota", "podjetje z organizacijsko enoto");
        relationshipOrganizationUnit.setType(PartyRelationshipTypeType.SUB_UNIT);
        relationshipRelatedParty = new PartyRelationshipType("je povezan z", "je povezan z", "povezan partner");
        relationshipCostCenter = new PartyRelationshipType("ima stroškovno mesto", "je stroškovno mesto od", "stroškovno mesto");
        relationshipCostCenter.setType(PartyRelationshipTypeType.SUB_UNIT);

        save(relationshipRelative, relationshipEmployment, relationshipOrganizationUnit, relationshipRelatedParty, relationshipCostCenter);
    }
    private void createPaymentMethods() {
        cashPaymentMethod = new PaymentMethod("Got", "Gotovina", "Gotovina", false, null, true, true);
        cashPaymentMethod.getNames().put(Language.SLOVENIAN, "Gotovina");
        cashPaymentMethod.setType(PaymentMethodType.CASH);
        cashPaymentMethod.save(session);
    }

    private void createInventory() {
        InventoryGroup inventoryGroup = new InventoryGroup("DEFAULT");
        save(inventoryGroup);

        inventory = new Inventory("DEFAULT", InventoryType.GOODS, inventoryGroup);
        // Requires defaultParty, so createDefaultParty must run first.
        inventory.setOrganizationUnit(defaultParty);
        save(inventory);
    }

    private void createWorkstations() {
        // The workstation belongs to defaultParty and, below, takes the inventory built by
        // createInventory, so both steps must precede this one.
        defaultWorkstation = new Workstation("default", "Default workstation", "", true, true, IButtonRemovalAction.LOGOUT, true, null, null, defaultParty);
        defaultWorkstation.setUseCommentOnOrderlineInSales(true);
        defaultWorkstation.setUseDescriptionOnOrderlineInSales(false);
        defaultWorkstation.setUseCashRegister(true);
        defaultWorkstation.setDefaultInventory(inventory);

        defaultWorkstation.save(session);
    }

    /**
     * The default workstation's number prefix, which fiscalised receipts carry. Its check reads the
     * settings in a session of its own, so it runs once the first data is committed.
     */
    public void setDefaultWorkstationNumberPrefix() {
        // Reuses the workstation kept from construction and saves it through the same session.
        defaultWorkstation.setNumberPrefix(1);
        defaultWorkstation.save(session);
    }

    private void createMetrics() {
        metricPiece = new Metric("kos", "kos", "", true, false);
        metricService = new Metric("storitev", "storitev", "eno opravljanje storitve", false, true);
        save(metricPiece, metricService);
    }

    private void createRoles() {
        roleManager = new Role("Direktor", "");
        roleManager.getPrivileges().add(Privilege.APPLICATION);
        roleManager.getPrivileges().addAll(Privilege.ALL_PRIVILEGES);
        roleManager.save(session);

        roleAdministrator = new Role("Administrator", "");
        roleAdministrator.getPrivileges().add(Privilege.APPLICATION);
        roleAdministrator.getPrivileges().addAll(Privilege.ALL_PRIVILEGES);
        roleAdministrator.save(session);
    }

    /**
     * The user who logs in on a new database: admin with the password admin, an Administrator of
     * the default organization unit, with the label on receipt, the action after a document and the
     * max discount that the Users screen requires. The user's role type is read over another connection, so the data
     * above must be committed first.
     */
    public void createFirstUser() {
        Person person = new Person("Administrator", "", Gender.NOTSPECIFIED);
        person.setLabelOnReceipt("Administrator");
        person.save(session);
        User user = new User("admin", "admin", true, null, person);
        // roleAdministrator is only set if the constructor ran createRoles.
        user.getRoles().add(roleAdministrator);
        user.setActionPerformedAfterIssuingDocument(ActionPerformedAfterIssuingDocument.SHOW_ORDERS);
        // An empty Discount object is attached rather than leaving the field null.
        user.setMaxDiscount(new Discount());
        user.setDefaultOrganizationUnit(defaultParty);
        user.save(session);
    }

    /**
     * Draws a number from 0 to 99 and walks the running sum of the weights, returning the first
     * index whose sum exceeds it; zero weights are skipped, so their index is chosen only as the
     * fallback. Example with (50, 0, 30, 20): draw 60 passes 50, skips index 1, and stops at sum
     * 80, returning 2. Weights summing under 100 send the leftover draws to the last index; an
     * empty array returns -1.
     */
    protected static int getRandomIntWithDistribution(final int... probabilities) {
        final int rand = RANDOM.nextInt(100);
        int sum = 0;
        for (int i = 0; i < probabilities.length; i++) {
            if (probabilities[i] != 0) {
                sum += probabilities[i];
                if (rand < sum) return i;
            }
        }

        return probabilities.length - 1;
    }

    /**
     * Returns a random integer within the given deviation around the average.
     *
     * @param average average value of random integer
     * @param deviation maximum distance from the average
     */
    protected static int getRandomIntWithDeviation(final int average, final int deviation) {
        // Picks a distance from 0 to deviation and a random sign, so average 10 with deviation 3
        // yields 7 to 13; the average itself comes up twice as often as each other value. A
        // negative deviation of -1 or less makes nextInt throw.
        return average + (RANDOM.nextBoolean() ? -1 : 1) * RANDOM.nextInt(deviation + 1);
    }

    /**
     * Saves in argument order; no arguments saves nothing.
     */
    protected void save(final Entity... entities) {
        for (final Entity entity : entities) {
            entity.save(session);
        }
    }

    /**
     * Counters are per instance and per prefix, so codes repeat across separate SchemaCreator
     * objects.
     */
    private Map<String, Integer> codeSequenceMap = new HashMap<>();

    /**
     * Creates one-letter code, which is the first letter of specified name or "X" if no name is given, respecting uniqueness.
     * <p/>
     * Example: if codes were already generated for "Jama" and "Jabolko", the next generated code for "Jog" will be J3.
     */
    public String generateCode(final String name) {
        // A null or blank name falls back to "X", so null then "" give X1 and X2.
        final String codePrefix = (name != null && name.trim().length() != 0)
                ? StringUtils.removeCarons(name.substring(0, 1).toUpperCase())
                : "X";
        Integer integer = codeSequenceMap.get(codePrefix);
        if (integer == null) {
            integer = 0;
        }
        integer++;
        codeSequenceMap.put(codePrefix, integer);
        return codePrefix + integer;
    }

    protected String generateBarcode() {
        // The number is cut to its first 9 digits or left-padded with zeros to 9, then prefixed to
        // 12 digits and finished with a check digit to 13. Example: 12345 becomes 000012345 and
        // then 890000012345.
        String str = String.valueOf(Math.abs(RANDOM.nextInt()));
        if (str.length() > 9) {
            str = str.substring(0, 9);
        } else {
            str = StringUtils.leftPad(str, 9, '0');
        }
        str = "890" + str;
        return str + getChecksum(str);
    }

    /**
     * Checksum computation algorithm for our fake barcode generator
     */
    private int getChecksum(final String barcode) {
        // Weights alternate 1 and 3 from the left, and the check digit brings the weighted sum up
        // to a multiple of 10. Example: 890000012345 sums to 8+27+3+2+9+4+15 = 68, 68 mod 10 is 8,
        // so the digit is 2, giving 8900000123452.
        int checksum = 0;
        for (int i = 0; i < barcode.length(); i++) {
            final int digit = barcode.charAt(i) - '0';
            final int weight = (i % 2 == 0) ? 1 : 3;
            checksum += digit * weight;
        }
        checksum = checksum % 10;
        return (checksum == 0) ? 0 : 10 - checksum;
    }
}
