/*
 * Imports users from CSV rows that the base CsvImporter hands to importRow, one at a time, with a
 * session. Each row creates a Person and a User built from columns 1 to 3, and reads columns 4 to
 * 21 as flags that are true when the cell contains "1". The role list is loaded on the first row,
 * and the role named "Natakar" is reused for every user; if none is found it is created and saved
 * once. The flags add fixed groups of privileges, and one flag sets the maximum discount to 0 or
 * 100.
 */
package si.quasara.blagajna.common.util.mcimport;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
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
     * Stays null until the first row, so it also marks whether roles have been loaded.
     */
    private List<Role> roles;
    /**
     * Shared across rows so that a role created for the first user is reused for all later users
     * instead of being created again.
     */
    private Role role;

    public McUserCsvImporter(String csvFile, Charset filesCharset) {
        super(csvFile, filesCharset);
    }

    @Override
    protected void importRow(Session session, String[] row) {
        // The lookup runs once per importer instance; later rows reuse the loaded list and role.
        if (roles == null) {
            roles = findRoles(session);
            role = getRoleNatakar();
        }
        String naziv = row[1];
        String sifra = row[2];
        String kljucavnica = row[3];
        // contains("1") makes cells such as "1" or "10" true and an empty cell false; column 0 is
        // not read.
        boolean aktiven = row[4].contains("1");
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
        
        User user = createUser(naziv, sifra, kljucavnica, aktiven, session);
        // Returns the stored role, creating and saving it only when no role named "Natakar" was
        // found.
        role = createRoleIfNecessary(user, session);
        user.getRoles().add(role);
        user.setLoginWithPasswordEnabled(true);
        setUserPrivileges(user, delavecJeNatakar, nastavitveBlagajne, prenosMize, prenosMiz, izpisZakljucka, stariRacuniVidiZneske, brisanjeZeBoniranegaArtikla, negativnaProdaja, tiskanjeKopijeRacuna, menjavaNacinaPlacila, stornoRacuna, izdajaFaktureNaBlagajni, svojPregledPoArtiklih, skupniPregledPoArtiklih, svojiPregledi, vsiPregledi);
        // Example: a row with "1" in column 10 sets a 0 percent maximum discount; any other value
        // allows up to 100 percent.
        if (prepovejPopust) {
            user.setMaxDiscount(new Discount(BigDecimal.valueOf(0.0)));
        } else {
            user.setMaxDiscount(new Discount(BigDecimal.valueOf(100.0)));
        }
        user.save(session);
    }
    
    /**
     * Matches the role name exactly and case-sensitively; null means no such role exists, which
     * makes createRoleIfNecessary create it.
     */
    private Role getRoleNatakar(){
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
     * Each flag adds its own fixed group of privileges, and the groups overlap; for example,
     * EDITING_ORDERS comes from four different flags.
     */
    private void setUserPrivileges(User user, boolean delavecJeNatakar, boolean nastavitveBlagajne, boolean prenosMize, boolean prenosMiz, boolean izpisZakljucka, boolean stariRacuniVidiZneske, boolean brisanjeZeBoniranegaArtikla, boolean negativnaProdaja, boolean tiskanjeKopijeRacuna, boolean menjavaNacinaPlacila, boolean stornoRacuna, boolean izdajaFatureNaBlagajni, boolean svojPregledPoArtiklih, boolean skupniPregledPoArtiklih, boolean svojiPregledi, boolean vsiPregledi) {
        if (delavecJeNatakar) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.APPLICATION,
                Privilege.POS,
                Privilege.SALE,
                Privilege.EDITING_ORDERS,
                Privilege.SAVE_ORDER,
                Privilege.ISSUE_DOCUMENTS,
                Privilege.ISSUE_INVOICE,
                Privilege.ISSUE_WRITE_OFF,
                Privilege.ISSUE_DISPATCH_DOCUMENT,
                Privilege.ISSUE_REPRESENTATION,
                Privilege.BEGIN_END_SELLING,
                Privilege.BEGIN_SALE
            }));
        }
        if (nastavitveBlagajne) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.MANAGER_MENU,
                Privilege.SETTINGS_MENU
            }));
        }
        // Either of the two table-transfer columns grants the same group of privileges.
        if (prenosMize || prenosMiz) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.EDITING_ORDERS,
                Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS,
                Privilege.EDIT_OTHER_USERS_ORDERS
            }));
        }
        if (izpisZakljucka) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.PRINT_Z_REPORT
            }));
        }
        if (stariRacuniVidiZneske) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.EDITING_ORDERS,
                Privilege.VIEW_QUANTITIES_OF_PUBLISHED_DOCS
            }));
        }
        if (brisanjeZeBoniranegaArtikla) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.EDITING_ORDERLINES,
                Privilege.CHANGE_LINES_OF_OPEN_ORDER
            }));
        }
        if (negativnaProdaja) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.EDITING_ORDERLINES,
                Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE
            }));
        }
        if (tiskanjeKopijeRacuna) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.REPRINT_DOCUMENTS,
                Privilege.REPRINT_RECEIPT,
                Privilege.REPRINT_WRITE_OFF,
                Privilege.REPRINT_CONSUMPTION,
                Privilege.REPRINT_ORIGINAL_RECEIPT,
                Privilege.REPRINT_DISPATCH_DOCUMENT,
                Privilege.REPRINT_REPRESENTATION,
                Privilege.REPRINT_LAST_OWN_DOCUMENT
            }));
        }
        if (menjavaNacinaPlacila) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.EDITING_ORDERS,
                Privilege.EDIT_OTHER_USERS_ORDERS
            }));
        }
        // Voiding grants every void privilege at once, both for own documents and for all
        // documents and orders.
        if (stornoRacuna) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.VOIDING,
                Privilege.VOID_ALL_ORDERS,
                Privilege.VOID_OWN_ORDERS,
                Privilege.VOID_ALL_DOCUMENTS,
                Privilege.VOID_ALL_OWN_DOCUMENTS,
                Privilege.VOID_LAST_OWN_DOCUMENT
            }));
        }
        if (izdajaFatureNaBlagajni) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.SELECT_DELAYED_PAYMENT
            }));
        }
        if (svojPregledPoArtiklih) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.STATISTICS_BY_USER,
                Privilege.STATISTICS_BY_USER_CURRENT_SALES_INTERVAL,
                Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_SALES_INTERVAL
            }));
        }
        // This flag grants only the product-type statistics; the own-overview flag above also adds
        // the per-user statistics.
        if (skupniPregledPoArtiklih) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_SALES_INTERVAL
            }));
        }
        if (svojiPregledi) {
            user.getPrivileges().addAll(Arrays.asList(new Privilege[]{
                Privilege.STATISTICS_BY_USER,
                Privilege.STATISTICS_BY_USER_CURRENT_SALES_INTERVAL
            }));
        }
        if (vsiPregledi) {
            user.getPrivileges().addAll(Collections.emptyList());
        }
    }

    private Role createRoleIfNecessary(User user, Session session) {
        if (role == null) {
            role = new Role("Natakar");
            role.save(session);
            return role;
        } else {
            return role;
        }
    }

    /**
     * The person's name is the display name lower-cased and then title-cased word by word. The
     * login name is the display name with spaces removed, in lower case, so "ANA NOVAK" becomes
     * "ananovak". The person is saved before the User that refers to it is built.
     */
    private User createUser(String naziv, String sifra, String kljucavnica, Boolean aktiven, Session session) {

        Person person = AbstractPersonCsvImporter.createPerson(StringUtils.toTitleCaseAllWords(naziv.toLowerCase()), "Natakar");
        person.save(session);

        return new User(StringUtils.removeSpaces(naziv).toLowerCase(), sifra, aktiven, new DateTimeInterval(), person);
    }
}
