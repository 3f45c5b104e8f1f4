/*
 * Builds the balance-sheet line items for an AJPES report: one AJPESBalanceReportMoneyEntry per
 * key from "001" to "096", all tagged with the BS section. Detail rows use the base class's
 * behaviour as is. Total rows override getValue to add or subtract other rows, which they fetch by
 * key through AJPESBalanceReportEntriesPool.getEntriesValue. A few rows also override validate to
 * cross-check against other rows. Because totals look up their operands in the pool rather than
 * holding references, the pool must be able to return a value for every key they name whenever
 * getValue or validate runs.
 */
package si.quasara.blagajna.accounting.AJPES;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;

/**
 * Package-private holder with a single static factory; it keeps no instance state, so it is only
 * ever used through getAll.
 */
class AJPESReportBSEntries {

    /**
     * Every entry built below receives this same section value, so the whole map belongs to one
     * balance section.
     */
    private final static AJPESBalanceSection SECTION = AJPESBalanceSection.BS;

    /**
     * Returns a new HashMap with new entry objects on each call, keyed by the same code passed as
     * each entry's first constructor argument. HashMap iteration order is not key order, so
     * callers that need rows in report order must sort by key themselves. The second constructor
     * argument is the key of the total row whose getValue includes this row. It is "" for the four
     * rows that no total sums: "001", "054", "055" and "096".
     */
    public static Map<String, AJPESBalanceReportMoneyEntry> getAll() {
        Map<String, AJPESBalanceReportMoneyEntry> entries = new HashMap<>();

        // Top total of the first half, recomputed on every call from the pool values of "002",
        // "032" and "053", matching the formula in its label. Row "055" checks its own total
        // against this value.
        entries.put("001", new AJPESBalanceReportMoneyEntry("001", "", SECTION, "", "SREDSTVA (002+032+053)") {
            @Override
            public Money getValue() {
                // Each operand is fetched from the pool at call time, not captured at
                // construction. Changing a detail row's value therefore changes every total above
                // it on the next getValue.
                return AJPESBalanceReportEntriesPool.getEntriesValue("002")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("032"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("053"));
            }
        });
        // The second argument "001" marks this as an operand of the "001" total. Its own getValue
        // adds six rows, some of them totals themselves, so the sum passes through several levels
        // of the tree.
        entries.put("002", new AJPESBalanceReportMoneyEntry("002", "001", SECTION, "A.", "DOLGOROČNA SREDSTVA (003+010+018+019+027+031)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("003")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("010"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("018"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("019"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("027"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("031"));
            }
        });
        // Two-operand total: the "004" sum plus the single detail row "009".
        entries.put("003", new AJPESBalanceReportMoneyEntry("003", "002", SECTION, "I.", "Neopredmetena sredstva in dolgoročne aktivne časovne razmejitve (004+009)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("004").add(AJPESBalanceReportEntriesPool.getEntriesValue("009"));
            }
        });
        // The label's "005 do 008" is a key range, and the code adds all four keys in it, 005,
        // 006, 007 and 008, one by one.
        entries.put("004", new AJPESBalanceReportMoneyEntry("004", "003", SECTION, "1.", "Neopredmetena sredstva (005 do 008)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("005")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("006"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("007"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("008"));
            }
        });
        // Detail row with no getValue override, so its amount comes from
        // AJPESBalanceReportMoneyEntry itself. Its parent key "004" matches the total that adds
        // it.
        entries.put("005", new AJPESBalanceReportMoneyEntry("005", "004", SECTION, "a)", "Dolgoročne premoženjske pravice"));
        entries.put("006", new AJPESBalanceReportMoneyEntry("006", "004", SECTION, "b)", "Dobro ime"));
        entries.put("007", new AJPESBalanceReportMoneyEntry("007", "004", SECTION, "c)", "Dolgoročno odloženi stroški razvijanja"));
        entries.put("008", new AJPESBalanceReportMoneyEntry("008", "004", SECTION, "č)", "Druga neopredmetena sredstva"));
        // Detail row placed directly under "003", next to the "004" subtotal, rather than under
        // "004".
        entries.put("009", new AJPESBalanceReportMoneyEntry("009", "003", SECTION, "2.", "Dolgoročne aktivne časovne razmejitve"));
        // Adds the seven consecutive keys 011 through 017. Any key added to this group must also
        // be added both here and to the label formula.
        entries.put("010", new AJPESBalanceReportMoneyEntry("010", "002", SECTION, "II.", "Opredmetena osnovna sredstva (011 do 017)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("011")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("012"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("013"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("014"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("015"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("016"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("017"));
            }
        });
        entries.put("011", new AJPESBalanceReportMoneyEntry("011", "010", SECTION, "1.", "Zemljišča"));
        entries.put("012", new AJPESBalanceReportMoneyEntry("012", "010", SECTION, "2.", "Zgradbe"));
        entries.put("013", new AJPESBalanceReportMoneyEntry("013", "010", SECTION, "3.", "Proizvajalne naprave in stroji"));
        entries.put("014", new AJPESBalanceReportMoneyEntry("014", "010", SECTION, "4.", "Druge naprave in oprema, drobni inventar in druga opredmetena osnovna sredstva"));
        entries.put("015", new AJPESBalanceReportMoneyEntry("015", "010", SECTION, "5.", "Biološka sredstva"));
        entries.put("016", new AJPESBalanceReportMoneyEntry("016", "010", SECTION, "6.", "Opredmetena osnovna sredstva v gradnji in izdelavi"));
        entries.put("017", new AJPESBalanceReportMoneyEntry("017", "010", SECTION, "7.", "Predujmi za pridobitev opredmetenih osnovnih sredstev"));
        // Detail row counted directly by "002", with no sub-rows of its own.
        entries.put("018", new AJPESBalanceReportMoneyEntry("018", "002", SECTION, "III.", "Naložbene nepremičnine"));
        // Middle level of a three-level chain: "002" reads this row, which reads "020" and "024",
        // and those in turn sum leaf rows.
        entries.put("019", new AJPESBalanceReportMoneyEntry("019", "002", SECTION, "IV.", "Dolgoročne finančne naložbe (020+024)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("020").add(AJPESBalanceReportEntriesPool.getEntriesValue("024"));
            }
        });
        // Adds leaves 021 to 023. The same labels reappear under 042 to 044 in the short-term
        // block, but they are separate keys.
        entries.put("020", new AJPESBalanceReportMoneyEntry("020", "019", SECTION, "1.", "Dolgoročne finančne naložbe, razen posojil (021 do 023)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("021")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("022"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("023"));
            }
        });
        entries.put("021", new AJPESBalanceReportMoneyEntry("021", "020", SECTION, "a)", "Delnice in deleži v družbah v skupini"));
        entries.put("022", new AJPESBalanceReportMoneyEntry("022", "020", SECTION, "b)", "Druge delnice in deleži"));
        entries.put("023", new AJPESBalanceReportMoneyEntry("023", "020", SECTION, "c)", "Druge dolgoročne finančne naložbe"));
        // Adds the two loan leaves 025 and 026.
        entries.put("024", new AJPESBalanceReportMoneyEntry("024", "019", SECTION, "2.", "Dolgoročna posojila (025+026)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("025").add(AJPESBalanceReportEntriesPool.getEntriesValue("026"));
            }
        });
        entries.put("025", new AJPESBalanceReportMoneyEntry("025", "024", SECTION, "a)", "Dolgoročna posojila družbam v skupini"));
        entries.put("026", new AJPESBalanceReportMoneyEntry("026", "024", SECTION, "b)", "Druga dolgoročna posojila"));
        // Adds leaves 028 to 030, each given "027" as its parent key.
        entries.put("027", new AJPESBalanceReportMoneyEntry("027", "002", SECTION, "V.", "Dolgoročne poslovne terjatve (028 do 030)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("028")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("029"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("030"));
            }
        });
        entries.put("028", new AJPESBalanceReportMoneyEntry("028", "027", SECTION, "1.", "Dolgoročne poslovne terjatve do družb v skupini"));
        entries.put("029", new AJPESBalanceReportMoneyEntry("029", "027", SECTION, "2.", "Dolgoročne poslovne terjatve do kupcev"));
        entries.put("030", new AJPESBalanceReportMoneyEntry("030", "027", SECTION, "3.", "Dolgoročne poslovne terjatve do drugih"));
        // Last operand of "002"; it is a detail row, not a total.
        entries.put("031", new AJPESBalanceReportMoneyEntry("031", "002", SECTION, "VI.", "Odložene terjatve za davek"));
        // Second total feeding "001". It mixes detail rows (033, 052) with subtotals (034, 040,
        // 048).
        entries.put("032", new AJPESBalanceReportMoneyEntry("032", "001", SECTION, "B.", "KRATKOROČNA SREDSTVA (033+034+040+048+052)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("033")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("034"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("040"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("048"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("052"));
            }
        });
        // Detail row summed directly by "032".
        entries.put("033", new AJPESBalanceReportMoneyEntry("033", "032", SECTION, "I.", "Sredstva (skupine za odtujitev) za prodajo"));
        // Five-way sum of leaves 035 to 039.
        entries.put("034", new AJPESBalanceReportMoneyEntry("034", "032", SECTION, "II.", "Zaloge (035 do 039)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("035")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("036"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("037"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("038"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("039"));
            }
        });
        entries.put("035", new AJPESBalanceReportMoneyEntry("035", "034", SECTION, "1.", "Material"));
        entries.put("036", new AJPESBalanceReportMoneyEntry("036", "034", SECTION, "2.", "Nedokončana proizvodnja"));
        entries.put("037", new AJPESBalanceReportMoneyEntry("037", "034", SECTION, "3.", "Proizvodi"));
        entries.put("038", new AJPESBalanceReportMoneyEntry("038", "034", SECTION, "4.", "Trgovsko blago"));
        entries.put("039", new AJPESBalanceReportMoneyEntry("039", "034", SECTION, "5.", "Predujmi za zaloge"));
        // Sum of two subtotals, "041" and "045", built the same way as "019" in the long-term
        // block.
        entries.put("040", new AJPESBalanceReportMoneyEntry("040", "032", SECTION, "III.", "Kratkoročne finančne naložbe (041+045)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("041").add(AJPESBalanceReportEntriesPool.getEntriesValue("045"));
            }
        });
        // Adds leaves 042 to 044.
        entries.put("041", new AJPESBalanceReportMoneyEntry("041", "040", SECTION, "1.", "Kratkoročne finančne naložbe, razen posojil (042 do 044)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("042")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("043"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("044"));
            }
        });
        entries.put("042", new AJPESBalanceReportMoneyEntry("042", "041", SECTION, "a)", "Delnice in deleži v družbah v skupini"));
        entries.put("043", new AJPESBalanceReportMoneyEntry("043", "041", SECTION, "b)", "Druge delnice in deleži"));
        entries.put("044", new AJPESBalanceReportMoneyEntry("044", "041", SECTION, "c)", "Druge kratkoročne finančne naložbe"));
        // Adds leaves 046 and 047.
        entries.put("045", new AJPESBalanceReportMoneyEntry("045", "040", SECTION, "2.", "Kratkoročna posojila (046+047)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("046").add(AJPESBalanceReportEntriesPool.getEntriesValue("047"));
            }
        });
        entries.put("046", new AJPESBalanceReportMoneyEntry("046", "045", SECTION, "a)", "Kratkoročna posojila družbam v skupini"));
        entries.put("047", new AJPESBalanceReportMoneyEntry("047", "045", SECTION, "b)", "Druga kratkoročna posojila"));
        // Adds leaves 049 to 051.
        entries.put("048", new AJPESBalanceReportMoneyEntry("048", "032", SECTION, "IV.", "Kratkoročne poslovne terjatve (049 do 051)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("049")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("050"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("051"));
            }
        });
        entries.put("049", new AJPESBalanceReportMoneyEntry("049", "048", SECTION, "1.", "Kratkoročne poslovne terjatve do družb v skupini"));
        entries.put("050", new AJPESBalanceReportMoneyEntry("050", "048", SECTION, "2.", "Kratkoročne poslovne terjatve do kupcev"));
        entries.put("051", new AJPESBalanceReportMoneyEntry("051", "048", SECTION, "3.", "Kratkoročne poslovne terjatve do drugih"));
        // Final operand of "032"; a detail row.
        entries.put("052", new AJPESBalanceReportMoneyEntry("052", "032", SECTION, "V.", "Denarna sredstva"));
        // Detail row counted directly by "001", with no subtotal level in between.
        entries.put("053", new AJPESBalanceReportMoneyEntry("053", "001", SECTION, "C.", "KRATKOROČNE AKTIVNE ČASOVNE RAZMEJITVE"));
        // Empty parent key and no getValue override: no total includes it. Its only link to other
        // rows is the check in "096".
        entries.put("054", new AJPESBalanceReportMoneyEntry("054", "", SECTION, "", "Zabilančna sredstva"));
        // Top total of the second half, built from five operands. Unlike "001", it also carries a
        // validate check.
        entries.put("055", new AJPESBalanceReportMoneyEntry("055", "", SECTION, "", "OBVEZNOSTI DO VIROV SREDSTEV (056+072+075+085+095)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("056")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("072"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("075"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("085"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("095"));
            }

            // Succeeds only when this recomputed total equals the pool's value for "001", using
            // Money.equals. For example, 001 = 120000 and a total here of 120000 passes; 119999
            // fails.
            @Override
            public boolean validate() {
                return getValue().equals(AJPESBalanceReportEntriesPool.getEntriesValue("001"));
            }
        });
        // First of four rows that pass true as a sixth constructor argument; the others are 057,
        // 061 and 067. The remaining rows use the five-argument form.
        entries.put("056", new AJPESBalanceReportMoneyEntry("056", "055", SECTION, "A.", "KAPITAL (057+060+061+067+068-069+070-071)", true) {
            @Override
            public Money getValue() {
                // Mixes signs: 069 and 071 are subtracted, the rest are added. Example: 057=10000,
                // 060=0, 061=2000, 067=0, 068=3000, 069=500, 070=1500, 071=0 gives
                // 10000+0+2000+0+3000−500+1500−0 = 16000.
                return AJPESBalanceReportEntriesPool.getEntriesValue("057")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("060"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("061"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("067"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("068"))
                        .subtract(AJPESBalanceReportEntriesPool.getEntriesValue("069"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("070"))
                        .subtract(AJPESBalanceReportEntriesPool.getEntriesValue("071"));
            }
        });
        // Difference total rather than a sum, so it can drop below zero when "059" exceeds "058".
        entries.put("057", new AJPESBalanceReportMoneyEntry("057", "056", SECTION, "I.", "Vpoklicani kapital (058-059)", true) {
            @Override
            public Money getValue() {
                // Example: 058=7500 and 059=2500 give 5000, which "056" then adds as its first
                // operand.
                return AJPESBalanceReportEntriesPool.getEntriesValue("058").subtract(AJPESBalanceReportEntriesPool.getEntriesValue("059"));
            }
        });
        entries.put("058", new AJPESBalanceReportMoneyEntry("058", "057", SECTION, "1.", "Osnovni kapital"));
        // Entered as a detail row, but it reduces its parent, because "057" subtracts it.
        entries.put("059", new AJPESBalanceReportMoneyEntry("059", "057", SECTION, "2.", "Nevpoklicani kapital (kot odbitna postavka)"));
        entries.put("060", new AJPESBalanceReportMoneyEntry("060", "056", SECTION, "II.", "Kapitalske  rezerve"));
        // Example: 062=1000, 063=400, 064=400, 065=200, 066=0 give 1000+400−400+200+0 = 1200. Only
        // "064" is subtracted.
        entries.put("061", new AJPESBalanceReportMoneyEntry("061", "056", SECTION, "III.", "Rezerve iz dobička (062+063-064+065+066)", true) {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("062")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("063"))
                        .subtract(AJPESBalanceReportEntriesPool.getEntriesValue("064"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("065"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("066"));
            }
        });
        entries.put("062", new AJPESBalanceReportMoneyEntry("062", "061", SECTION, "1.", "Zakonske rezerve"));
        entries.put("063", new AJPESBalanceReportMoneyEntry("063", "061", SECTION, "2.", "Rezerve za lastne delnice in lastne poslovne deleže"));
        // Subtracted by "061", as its label says.
        entries.put("064", new AJPESBalanceReportMoneyEntry("064", "061", SECTION, "3.", "Lastne delnice in lastni poslovni deleži (kot odbitna postavka)"));
        entries.put("065", new AJPESBalanceReportMoneyEntry("065", "061", SECTION, "4.", "Statutarne rezerve"));
        entries.put("066", new AJPESBalanceReportMoneyEntry("066", "061", SECTION, "5.", "Druge rezerve iz dobička"));
        // Detail row that passes the extra true argument without overriding getValue.
        entries.put("067", new AJPESBalanceReportMoneyEntry("067", "056", SECTION, "IV.", "Presežek iz prevrednotenja", true));
        // Added by "056". Row "069" next to it is subtracted by the same total.
        entries.put("068", new AJPESBalanceReportMoneyEntry("068", "056", SECTION, "V.", "Preneseni čisti dobiček"));
        entries.put("069", new AJPESBalanceReportMoneyEntry("069", "056", SECTION, "VI.", "Prenesena čista izguba"));
        // Validation couples this row with rows 069 and 071.
        entries.put("070", new AJPESBalanceReportMoneyEntry("070", "056", SECTION, "VII.", "Čisti dobiček poslovnega leta") {
            @Override
            public boolean validate() {
                // Passes if this row's value is negative. Otherwise both "069" and "071" must be
                // zero: the sum check and the separate "071" check together rule out one nonzero
                // value hiding another. Example: 069=0, 071=0 passes; 069=500, 071=0 fails unless
                // this row is negative.
                return getValue().isNegative()
                        || (AJPESBalanceReportEntriesPool.getEntriesValue("069").add(AJPESBalanceReportEntriesPool.getEntriesValue("071")).isZero() && AJPESBalanceReportEntriesPool.getEntriesValue("071").isZero());
            }
        });
        // Validation couples this row with row 070.
        entries.put("071", new AJPESBalanceReportMoneyEntry("071", "056", SECTION, "VIII.", "Čista izguba poslovnega leta") {
            @Override
            public boolean validate() {
                // Passes if this row is negative or row "070" is zero. Example: 070=1500 and this
                // row at 300 fails; 070=0 passes whatever this row holds.
                return getValue().isNegative()
                        || AJPESBalanceReportEntriesPool.getEntriesValue("070").isZero();
            }
        });
        // Two-leaf total: 073 plus 074.
        entries.put("072", new AJPESBalanceReportMoneyEntry("072", "055", SECTION, "B.", "REZERVACIJE IN DOLGOROČNE PASIVNE ČASOVNE RAZMEJITVE (073+074)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("073").add(AJPESBalanceReportEntriesPool.getEntriesValue("074"));
            }
        });
        entries.put("073", new AJPESBalanceReportMoneyEntry("073", "072", SECTION, "1.", "Rezervacije"));
        entries.put("074", new AJPESBalanceReportMoneyEntry("074", "072", SECTION, "2.", "Dolgoročne pasivne časovne razmejitve"));
        // Adds two subtotals and one detail row, "084".
        entries.put("075", new AJPESBalanceReportMoneyEntry("075", "055", SECTION, "C.", "DOLGOROČNE OBVEZNOSTI (076+080+084)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("076")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("080"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("084"));
            }
        });
        // Adds leaves 077 to 079.
        entries.put("076", new AJPESBalanceReportMoneyEntry("076", "075", SECTION, "I.", "Dolgoročne finančne obveznosti (077 do 079)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("077")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("078"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("079"));
            }
        });
        entries.put("077", new AJPESBalanceReportMoneyEntry("077", "076", SECTION, "1.", "Dolgoročne finančne obveznosti do družb v skupini"));
        entries.put("078", new AJPESBalanceReportMoneyEntry("078", "076", SECTION, "2.", "Dolgoročne finančne obveznosti do bank"));
        entries.put("079", new AJPESBalanceReportMoneyEntry("079", "076", SECTION, "3.", "Druge dolgoročne finančne obveznosti"));
        // Adds leaves 081 to 083.
        entries.put("080", new AJPESBalanceReportMoneyEntry("080", "075", SECTION, "II.", "Dolgoročne poslovne obveznosti (081 do 083)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("081")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("082"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("083"));
            }
        });
        entries.put("081", new AJPESBalanceReportMoneyEntry("081", "080", SECTION, "1.", "Dolgoročne poslovne obveznosti do družb v skupini"));
        entries.put("082", new AJPESBalanceReportMoneyEntry("082", "080", SECTION, "2.", "Dolgoročne poslovne obveznosti do dobaviteljev"));
        entries.put("083", new AJPESBalanceReportMoneyEntry("083", "080", SECTION, "3.", "Druge dolgoročne poslovne obveznosti"));
        // Detail row counted directly by "075".
        entries.put("084", new AJPESBalanceReportMoneyEntry("084", "075", SECTION, "III.", "Odložene obveznosti za davek"));
        // Adds one detail row, "086", and two subtotals, "087" and "091".
        entries.put("085", new AJPESBalanceReportMoneyEntry("085", "055", SECTION, "Č.", "KRATKOROČNE OBVEZNOSTI (086+087+091)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("086")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("087"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("091"));
            }
        });
        // Detail row summed directly by "085".
        entries.put("086", new AJPESBalanceReportMoneyEntry("086", "085", SECTION, "I.", "Obveznosti, vključene v skupine za odtujitev"));
        // Adds leaves 088 to 090.
        entries.put("087", new AJPESBalanceReportMoneyEntry("087", "085", SECTION, "II.", "Kratkoročne finančne obveznosti (088 do 090)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("088")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("089"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("090"));
            }
        });
        entries.put("088", new AJPESBalanceReportMoneyEntry("088", "087", SECTION, "1.", "Kratkoročne finančne obveznosti do družb v skupini"));
        entries.put("089", new AJPESBalanceReportMoneyEntry("089", "087", SECTION, "2.", "Kratkoročne finančne obveznosti do bank"));
        entries.put("090", new AJPESBalanceReportMoneyEntry("090", "087", SECTION, "3.", "Druge kratkoročne finančne obveznosti "));
        // Adds leaves 092 to 094.
        entries.put("091", new AJPESBalanceReportMoneyEntry("091", "085", SECTION, "III.", "Kratkoročne poslovne obveznosti (092 do 094)") {
            @Override
            public Money getValue() {
                return AJPESBalanceReportEntriesPool.getEntriesValue("092")
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("093"))
                        .add(AJPESBalanceReportEntriesPool.getEntriesValue("094"));
            }
        });
        entries.put("092", new AJPESBalanceReportMoneyEntry("092", "091", SECTION, "1.", "Kratkoročne poslovne obveznosti do družb v skupini"));
        entries.put("093", new AJPESBalanceReportMoneyEntry("093", "091", SECTION, "2.", "Kratkoročne poslovne obveznosti do dobaviteljev"));
        entries.put("094", new AJPESBalanceReportMoneyEntry("094", "091", SECTION, "3.", "Druge kratkoročne poslovne obveznosti"));
        // Last operand of "055"; a detail row.
        entries.put("095", new AJPESBalanceReportMoneyEntry("095", "055", SECTION, "D.", "KRATKOROČNE PASIVNE ČASOVNE RAZMEJITVE"));
        // Top-level detail row outside every total, validated against its counterpart on the other
        // side, "054".
        entries.put("096", new AJPESBalanceReportMoneyEntry("096", "", SECTION, "", "Zabilančne obveznosti") {
            @Override
            public boolean validate() {
                // Compares with Money.equalTo against the pool's "054" value, whereas "055" uses
                // equals. Example: 054=2000 requires this row to be 2000 as well.
                return getValue().equalTo(AJPESBalanceReportEntriesPool.getEntriesValue("054"));
            }
        });

        // Contains exactly the 96 keys put above. Every key that a total passes to getEntriesValue
        // is among them.
        return entries;
    }

}
