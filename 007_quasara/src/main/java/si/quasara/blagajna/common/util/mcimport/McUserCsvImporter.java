/*
 * Imports cash-register users from CSV rows. Each row becomes a saved Person and a User with
 * password login enabled, the "Natakar" role, privileges chosen by 0/1 flag columns, and a max
 * discount of 0 or 100. The base CsvImporter calls importRow once per row with a Hibernate
 * session. On the first call the role list is loaded and the "Natakar" role is looked up, and that
 * role is kept in a field for every later row. If no such role exists, the first row creates and
 * saves it, so later rows reuse that same instance.
 */
package si.quasara.blagajna.common.util.mcimport;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.util.csvimport.AbstractPersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.dao.RoleDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;

public class McUserCsvImporter extends CsvImporter {

    /**
     * Null until the first row is imported; this null is the only signal that the lazy lookup in
     * importRow still has to run.
     */
    private List<Role> roles;
    /**
     * Role given to every imported user. It is null after the lookup only when no role named
     * "Natakar" exists, and then createRoleIfNecessary fills it in on the first row.
     */
    private Role role;

    public McUserCsvImporter(String csvFile, Charset filesCharset) {
        super(csvFile, filesCharset);
    }

    @Override
    protected void importRow(Session session, String[] row) {
        // The lookup is done lazily on the first row because the session is first available inside
        // importRow.
        if (roles == null) {
            roles = findRoles(session);
            role = getRoleNatakar();
        }
        // Column 0 is not read. The row must have at least 22 cells (indices 1 to 21), or array
        // access throws ArrayIndexOutOfBoundsException.
        String naziv = row[1];
        String sifra = row[2];
        String kljucavnica = row[3];
        // A flag is true when the cell contains the character 1 anywhere, so "1", "01" and "10"
        // are all true, while "0", "" or "x" are false.
        boolean flag = row[4].contains("1");
        boolean delavecJeNatakar = row[5].contains("1");
        boolean nastavitveBlagajne = row[6].contains("1");
        boolean prenosMize = row[7].contains("1");
        boolean prenosMiz = row[8].contains("1");
        boolean izpisZakljucka = row[9].contains("1");
        boolean prepovejPopust = row[10].contains("1");
        boolean stariRacuniVidiZneske = row[11].contains("1");
        boolean brisanjeZeBoniranegaArtikla = row[12].contains("1");
        boolean negativnaProdaja = row[13].contains("1");
        boolean tiskanjeKopijeRacuna = row[14].contains("1");
        boolean menjavaNacinaPlacila = row[15].contains("1");
        boolean stornoRacuna = row[16].contains("1");
        boolean izdajaFaktureNaBlagajni = row[17].contains("1");
        boolean svojPregledPoArtiklih = row[18].contains("1");
        boolean skupniPregledPoArtiklih = row[19].contains("1");
        boolean svojiPregledi = row[20].contains("1");
        boolean vsiPregledi = row[21].contains("1");
        User user = createUser(naziv, sifra, kljucavnica, flag, session);
        // Returns the cached role, creating and saving it only when the lookup found nothing, and
        // stores the result back into the field.
        role = createRoleIfNecessary(user, session);
        user.getRoles().add(role);
        user.setLoginWithPasswordEnabled(true);
        setUserPrivileges(user, delavecJeNatakar, nastavitveBlagajne, prenosMize,
                prenosMiz, izpisZakljucka, stariRacuniVidiZneske,
                brisanjeZeBoniranegaArtikla, negativnaProdaja, tiskanjeKopijeRacuna,
                menjavaNacinaPlacila, stornoRacuna, izdajaFaktureNaBlagajni,
                svojPregledPoArtiklih, skupniPregledPoArtiklih, svojiPregledi, vsiPregledi);
        // The max discount is all-or-nothing: a set flag caps it at 0, otherwise it is 100.
        if (prepovejPopust) {
            user.setMaxDiscount(new Discount(BigDecimal.valueOf(0.0)));
        } else {
            user.setMaxDiscount(new Discount(BigDecimal.valueOf(100.0)));
        }
        // Saved last so that the role, privileges and discount are all in place; the Person was
        // already saved in createUser.
        user.save(session);
    }

    /**
     * A linear scan with an exact, case-sensitive name match. It returns the first match or null,
     * and importRow handles null through createRoleIfNecessary.
     */
    private Role getRoleNatakar() {
        for (Role role : roles) {
            if (role.getName().equals("Natakar")) {
                return role;
            }
        }
        return null;
    }

    private List<Role> findRoles(Session session) {
        return RoleDAO.getInstance(session).findAll();
    }

    /**
     * Each true flag adds a fixed group of privileges. The groups overlap; for example,
     * EDITING_ORDERS comes from four different flags, so the user ends up with the union of all
     * selected groups. Flags only add and never remove, so privileges already on the user stay.
     */
    private void setUserPrivileges(User user, boolean delavecJeNatakar, boolean nastavitveBlagajne,
                                   boolean prenosMize, boolean prenosMiz, boolean izpisZakljucka,
                                   boolean stariRacuniVidiZneske, boolean brisanjeZeBoniranegaArtikla,
                                   boolean negativnaProdaja, boolean tiskanjeKopijeRacuna,
                                   boolean menjavaNacinaPlacila, boolean stornoRacuna,
                                   boolean izdajaFatureNaBlagajni, boolean svojPregledPoArtiklih,
                                   boolean skupniPregledPoArtiklih, boolean svojiPregledi, boolean vsiPregledi) {
        // delavec je natakar
        if (delavecJeNatakar) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.APPLICATION, Privilege.POS, Privilege.SALE, Privilege.EDITING_ORDERS,
                    Privilege.SAVE_ORDER, Privilege.ISSUE_DOCUMENTS, Privilege.ISSUE_INVOICE,
                    Privilege.ISSUE_WRITE_OFF, Privilege.ISSUE_DISPATCH_DOCUMENT,
                    Privilege.ISSUE_REPRESENTATION, Privilege.BEGIN_END_SELLING, Privilege.BEGIN_SALE
            ));
        }
        // nastavitve blagajne
        if (nastavitveBlagajne) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.MANAGER_MENU, Privilege.SETTINGS_MENU
            ));
        }
        // prenos mize / prenos miz
        if (prenosMize || prenosMiz) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.EDITING_ORDERS, Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS,
                    Privilege.EDIT_OTHER_USERS_ORDERS
            ));
        }
        // izpis zakljucka
        if (izpisZakljucka) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.PRINT_Z_REPORT
            ));
        }
        // ogled kolicin na starih racunih
        if (stariRacuniVidiZneske) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.EDITING_ORDERS, Privilege.VIEW_QUANTITIES_OF_PUBLISHED_DOCS
            ));
        }
        // brisanje ze boniranega artikla
        if (brisanjeZeBoniranegaArtikla) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.EDITING_ORDERLINES, Privilege.CHANGE_LINES_OF_OPEN_ORDER
            ));
        }
        // negativna prodaja
        if (negativnaProdaja) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.EDITING_ORDERLINES, Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE
            ));
        }
        // tiskanje kopije racuna
        if (tiskanjeKopijeRacuna) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.REPRINT_DOCUMENTS, Privilege.REPRINT_RECEIPT, Privilege.REPRINT_WRITE_OFF,
                    Privilege.REPRINT_CONSUMPTION, Privilege.REPRINT_ORIGINAL_RECEIPT,
                    Privilege.REPRINT_DISPATCH_DOCUMENT, Privilege.REPRINT_REPRESENTATION,
                    Privilege.REPRINT_LAST_OWN_DOCUMENT
            ));
        }
        // menjava nacina placila
        if (menjavaNacinaPlacila) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.EDITING_ORDERS, Privilege.EDIT_OTHER_USERS_ORDERS
            ));
        }
        // storno racuna
        if (stornoRacuna) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.VOIDING, Privilege.VOID_ALL_ORDERS, Privilege.VOID_OWN_ORDERS,
                    Privilege.VOID_ALL_DOCUMENTS, Privilege.VOID_ALL_OWN_DOCUMENTS,
                    Privilege.VOID_LAST_OWN_DOCUMENT
            ));
        }
        // izdaja fakture na blagajni
        if (izdajaFatureNaBlagajni) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.SELECT_DELAYED_PAYMENT
            ));
        }
        // svoj pregled po artiklih
        if (svojPregledPoArtiklih) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.STATISTICS_BY_USER, Privilege.STATISTICS_BY_USER_CURRENT_SALES_INTERVAL,
                    Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_SALES_INTERVAL
            ));
        }
        // skupni pregled po artiklih
        if (skupniPregledPoArtiklih) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.STATISTICS_BY_WORKSTATION,
                    Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_SALES_INTERVAL,
                    Privilege.STATISTICS_BY_WORKSTATION_CURRENT_SALES_INTERVAL
            ));
        }
        // svoji pregledi
        if (svojiPregledi) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.STATISTICS_BY_USER,
                    Privilege.STATISTICS_BY_USER_CURRENT_SALES_INTERVAL
            ));
        }
        // vsi pregledi
        if (vsiPregledi) {
            user.getPrivileges().addAll(Arrays.asList(
                    Privilege.STATISTICS_BY_WORKSTATION,
                    Privilege.STATISTICS_BY_WORKSTATION_CURRENT_SALES_INTERVAL
            ));
        }

    }

    /**
     * Reads and writes the shared role field, so the role is created at most once per importer
     * instance; once the field is set, every call returns that same object.
     */
    private Role createRoleIfNecessary(User user, Session session) {
        if (role == null) {
            role = new Role("Natakar");
            role.save(session);
            return role;
        } else {
            return role;
        }
    }

    private User createUser(String naziv, String sifra, String kljucavnica, Boolean flag,
                            Session session) {
        // The name is lowercased before title-casing, so all-caps input does not keep its capitals
        // in the person's name; the person is saved here because the User built next refers to it.
        Person person = AbstractPersonCsvImporter.createPerson(StringUtils.toTitleCaseAllWords(naziv.toLowerCase()), "Natakar");
        person.save(session);
        // The username is the name with spaces removed and lowercased. The password cell and the
        // flag go straight to the User, which also gets a new DateTimeInterval and the saved
        // person.
        return new User(StringUtils.removeSpaces(naziv).toLowerCase(), sifra, flag, new DateTimeInterval(), person);
    }
}
