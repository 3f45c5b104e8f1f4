/*
 * Builds every row of one report section as a map from row code to entry object, with codes 110
 * through 189 each added once. Leaf rows are plain entries, while total rows are anonymous
 * subclasses whose getValue adds and subtracts other rows fetched by code through the statically
 * imported getEntriesValue. That lookup runs whenever getValue is called rather than when the map
 * is built, so the order of the puts does not matter. Paired profit and loss rows override
 * validate so that only one side of each pair is non-zero. The last two rows hold a decimal count
 * and a whole number and are checked against money rows.
 */
package si.quasara.blagajna.accounting.AJPES;

import static si.quasara.blagajna.accounting.AJPES.AJPESBalanceReportEntriesPool.getEntriesValue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;

/**
 * Has only the static factory below; callers get a fresh map from getAll rather than shared state.
 */
class AJPESReportIPIZEntries {

    /**
     * Passed to every entry built below, so all rows in the returned map carry the same section.
     */
    private static final AJPESBalanceSection SECTION=AJPESBalanceSection.IPIZ;

    /**
     * Each call creates a new HashMap and new entry objects. The key of every put equals the
     * entry's first constructor argument. A non-empty second argument names the row whose getValue
     * adds this one as a term, as 111 names 110. An empty one marks a row that no formula here
     * adds under a parent.
     */
    public static Map<String, AJPESBalanceReportEntry> getAll() {
        Map<String, AJPESBalanceReportEntry> map = new HashMap<>();

        map.put("110", new AJPESBalanceReportMoneyEntry("110", "", SECTION, "A.", "ČISTI PRIHODKI OD PRODAJE (111+115+118)") {
            @Override
            public Money getValue() {
               // Sums three subtotals that are themselves sums, so a change to any leaf shows up
               // the next time this is read. For example, 112=100, 113=20, 116=50 and all other
               // leaves 0 give 111=120, 115=50, 118=0 and 110=170.
               return getEntriesValue("111").add(getEntriesValue("115")).add(getEntriesValue("118"));
            }
        });

        map.put("111", new AJPESBalanceReportMoneyEntry("111", "110", SECTION, "", "Čisti prihodki od prodaje na domačem trgu (112 do 114)") {
            @Override
            public Money getValue() {
                return getEntriesValue("112").add(getEntriesValue("113")).add(getEntriesValue("114"));
            }
        });
        
        // Leaf rows override nothing, so their value comes from the base entry class. The fourth
        // argument is the ordinal shown beside the description.
        map.put("112", new AJPESBalanceReportMoneyEntry("112", "111", SECTION, "1.", "Čisti prihodki od prodaje proizvodov in storitev razen najemnin"));
        map.put("113", new AJPESBalanceReportMoneyEntry("113", "111", SECTION, "2.", "Čisti prihodki od najemnin"));
        map.put("114", new AJPESBalanceReportMoneyEntry("114", "111", SECTION, "3.", "Čisti prihodki od prodaje blaga in materiala"));
        
        // A subtotal of 110, like 111 and 118, so it is read both on its own and through 110.
        map.put("115", new AJPESBalanceReportMoneyEntry("115", "110", SECTION, "II.", "Čisti prihodki od prodaje na trgu EU (116+117)") {
            @Override
            public Money getValue() {
                return getEntriesValue("116").add(getEntriesValue("117"));
            }
        });
        
        map.put("116", new AJPESBalanceReportMoneyEntry("116", "115", SECTION, "1.", "Čisti prihodki od prodaje proizvodov in storitev"));
        map.put("117", new AJPESBalanceReportMoneyEntry("117", "115", SECTION, "2.", "Čisti prihodki od prodaje blaga in materiala "));
        
        map.put("118", new AJPESBalanceReportMoneyEntry("118", "110", SECTION, "III.", "Čisti prihodki od prodaje na trgu izven EU (119+120)") {
            @Override
            public Money getValue() {
                return getEntriesValue("119").add(getEntriesValue("120"));
            }
        });
        
        map.put("119", new AJPESBalanceReportMoneyEntry("119", "118", SECTION, "1.", "Čisti prihodki od prodaje proizvodov in storitev"));
        map.put("120", new AJPESBalanceReportMoneyEntry("120", "118", SECTION, "2", "Čisti prihodki od prodaje blaga in materiala "));
        
        // The value is not overridden, so it is entered directly. Only validate is replaced, to
        // pair this row with 122.
        map.put("121", new AJPESBalanceReportMoneyEntry("121", "", SECTION, "B.", "POVEČANJE VREDNOSTI ZALOG PROIZVODOV IN NEDOKONČANE PROIZVODNJE") {
            @Override
            public boolean validate() {
                // Increase (121) and decrease (122) are not meant to be filled together. This
                // passes when 122 is zero or when this value is zero.
                return (getValue().isZero() || getEntriesValue("122").isZero());
            }
        });
        
        // The same pairing as 121 seen from the other side. The two validate methods check the
        // same pair of values, so both pass or both fail together.
        map.put("122", new AJPESBalanceReportMoneyEntry("122", "", SECTION, "C.", "ZMANJŠANJE VREDNOSTI ZALOG PROIZVODOV IN NEDOKONČANE PROIZVODNJE") {
            @Override
            public boolean validate() {
                return (getValue().isZero() || getEntriesValue("121").isZero());
            }
        });
        
        // These three top-level leaves feed only 126, each added once.
        map.put("123", new AJPESBalanceReportMoneyEntry("123", "", SECTION, "Č.", "USREDSTVENI LASTNI PROIZVODI IN LASTNE STORITVE"));
        map.put("124", new AJPESBalanceReportMoneyEntry("124", "", SECTION, "D.", "SUBVENCIJE, DOTACIJE, REGRESI, KOMPENZACIJE IN DRUGI PRIHODKI, KI SO POVEZANI S POSLOVNIMI UČINKI"));
        map.put("125", new AJPESBalanceReportMoneyEntry("125", "", SECTION, "E.", "DRUGI POSLOVNI PRIHODKI"));
        
        // This entry and 185 are the only ones built with an extra true argument at the end of the
        // constructor.
        map.put("126", new AJPESBalanceReportMoneyEntry("126", "", SECTION, "F.", "KOSMATI DONOS OD POSLOVANJA  (110+121-122+123+124+125)", true) {
            @Override
            public Money getValue() {
               // Only 122 is subtracted. For example, 110=1000, 121=0, 122=50, 123=0, 124=10 and
               // 125=5 give 965.
               return getEntriesValue("110")
                       .add(getEntriesValue("121"))
                       .subtract(getEntriesValue("122"))
                       .add(getEntriesValue("123"))
                       .add(getEntriesValue("124"))
                       .add(getEntriesValue("125"));
            }
        });
        
        // Top-level total of the four expense groups. 151, 152, 182, 183 and the check on 189 read
        // it directly.
        map.put("127", new AJPESBalanceReportMoneyEntry("127", "", SECTION, "G.", "POSLOVNI ODHODKI (128+139+144+148)") {
            @Override
            public Money getValue() {
               return getEntriesValue("128").add(getEntriesValue("139")).add(getEntriesValue("144")).add(getEntriesValue("148"));
            }
        });
        
        // A mid-level subtotal. One of its terms, 129, is a leaf, and the other two, 130 and 134,
        // are further sums.
        map.put("128", new AJPESBalanceReportMoneyEntry("128", "127", SECTION, "I.", "Stroški blaga, materiala in storitev (129+130+134)") {
            @Override
            public Money getValue() {
               return getEntriesValue("129").add(getEntriesValue("130")).add(getEntriesValue("134"));
            }
        });
        
        // A leaf that sits directly under 128 with no further breakdown.
        map.put("129", new AJPESBalanceReportMoneyEntry("129", "128", SECTION, "1.", "Nabavna vrednost prodanega blaga in materiala"));
        
        map.put("130", new AJPESBalanceReportMoneyEntry("130", "128", SECTION, "2.", "Stroški porabljenega materiala (131 do 133)") {
            @Override
            public Money getValue() {
               // For example, 131=40, 132=10 and 133=0 give 50, which then enters 128 and 127.
               return getEntriesValue("131").add(getEntriesValue("132")).add(getEntriesValue("133"));
            }
        });
        
        map.put("131", new AJPESBalanceReportMoneyEntry("131", "130", SECTION, "a)", "stroški materiala"));
        map.put("132", new AJPESBalanceReportMoneyEntry("132", "130", SECTION, "b)", "stroški energije"));
        map.put("133", new AJPESBalanceReportMoneyEntry("133", "130", SECTION, "c)", "drugi stroški materiala"));
        
        map.put("134", new AJPESBalanceReportMoneyEntry("134", "128", SECTION, "3.", "Stroški storitev (135 do 138)") {
            @Override
            public Money getValue() {
               // Four service leaves, 135 to 138, summed without any sign change.
               return getEntriesValue("135").add(getEntriesValue("136")).add(getEntriesValue("137")).add(getEntriesValue("138"));
            }
        });
        
        map.put("135", new AJPESBalanceReportMoneyEntry("135", "134", SECTION, "a)", "transportne storitve"));
        map.put("136", new AJPESBalanceReportMoneyEntry("136", "134", SECTION, "b)", "najemnine"));
        map.put("137", new AJPESBalanceReportMoneyEntry("137", "134", SECTION, "c)", "povračila stroškov zaposlencem v zvezi z delom"));
        map.put("138", new AJPESBalanceReportMoneyEntry("138", "134", SECTION, "č)", "drugi stroški storitev"));
        
        map.put("139", new AJPESBalanceReportMoneyEntry("139", "127", SECTION, "II.", "Stroški dela  (140 do 143)") {
            @Override
            public Money getValue() {
               // Sums 140 to 143. 140 is also read on its own by the check on 188.
               return getEntriesValue("140").add(getEntriesValue("141")).add(getEntriesValue("142")).add(getEntriesValue("143"));
            }
        });
        
        map.put("140", new AJPESBalanceReportMoneyEntry("140", "139", SECTION, "1.", "Stroški plač"));
        map.put("141", new AJPESBalanceReportMoneyEntry("141", "139", SECTION, "2.", "Stroški pokojninskih zavarovanj"));
        map.put("142", new AJPESBalanceReportMoneyEntry("142", "139", SECTION, "3.", "Stroški drugih socialnih zavarovanj"));
        map.put("143", new AJPESBalanceReportMoneyEntry("143", "139", SECTION, "4.", "Drugi stroški dela"));
        
        map.put("144", new AJPESBalanceReportMoneyEntry("144", "127", SECTION, "III.", "Odpisi vrednosti (145 do 147)") {
            @Override
            public Money getValue() {
               // Sums the three leaves 145 to 147 into the value that 127 adds as its third term.
               return getEntriesValue("145").add(getEntriesValue("146")).add(getEntriesValue("147"));
            }
        });
        
        map.put("145", new AJPESBalanceReportMoneyEntry("145", "144", SECTION, "1.", "Amortizacija "));
        map.put("146", new AJPESBalanceReportMoneyEntry("146", "144", SECTION, "2.", "Prevrednotovalni poslovni odhodki pri neopredmetenih sredstvih in opredmetenih osnovnih sredstvih"));
        map.put("147", new AJPESBalanceReportMoneyEntry("147", "144", SECTION, "3.", "Prevrednotovalni poslovni odhodki pri obratnih sredstvih"));
        
        map.put("148", new AJPESBalanceReportMoneyEntry("148", "127", SECTION, "IV.", "Drugi poslovni odhodki (149+150) ") {
            @Override
            public Money getValue() {
               // The last of the four subtotals that make up 127.
               return getEntriesValue("149").add(getEntriesValue("150"));
            }
        });
        
        map.put("149", new AJPESBalanceReportMoneyEntry("149", "148", SECTION, "1.", "Rezervacije"));
        map.put("150", new AJPESBalanceReportMoneyEntry("150", "148", SECTION, "2.", "Drugi stroški"));
        map.put("151", new AJPESBalanceReportMoneyEntry("151", "", SECTION, "H.", "DOBIČEK IZ POSLOVANJA (126-127)") {
            @Override
            public Money getValue() {
               // Negative differences are clamped to zero and the shortfall appears in 152
               // instead. For example, 126=1000 and 127=1200 give -200 here, so this returns 0
               // while 152 returns 200.
               Money val = getEntriesValue("126").subtract(getEntriesValue("127"));
               if (val.isPositive()) {
                   return val;
               }
               // A new zero Money is returned rather than the negative difference.
               return new Money(new BigDecimal(0));
            }

            @Override
            public boolean validate() {
                // Both this row and 152 are clamped versions of the same difference with opposite
                // signs, so at most one of them can be positive.
                return getValue().isZero() || getEntriesValue("152").isZero();
            }
        });
        map.put("152", new AJPESBalanceReportMoneyEntry("152", "", SECTION, "I.", "IZGUBA IZ POSLOVANJA (127-126)") {
            @Override
            public Money getValue() {
               // Mirror of 151. With 126=1000 and 127=900 this gives -100, so it returns 0.
               Money val = getEntriesValue("127").subtract(getEntriesValue("126"));
               if (val.isPositive()) {
                   return val;
               }
               return new Money(new BigDecimal(0));
            }

            @Override
            public boolean validate() {
                // Passes when this value or 151 is zero.
                return getValue().isZero() || getEntriesValue("151").isZero();
            }
        });
        
        map.put("153", new AJPESBalanceReportMoneyEntry("153", "", SECTION, "J.", "FINANČNI PRIHODKI (155+160+163)") {
            @Override
            public Money getValue() {
               // Adds the three financial revenue groups. Row 154 is not a term, so it is not
               // counted twice.
               return getEntriesValue("155").add(getEntriesValue("160")).add(getEntriesValue("163"));
            }
        });
        
        // Has an empty parent, so no total adds it. Its value repeats 160+163, which 153 already
        // includes.
        map.put("154", new AJPESBalanceReportMoneyEntry("154", "", SECTION, "", "Finančni prihodki od obresti (upoštevano že v II. in III)") {
            @Override
            public Money getValue() {
               return getEntriesValue("160").add(getEntriesValue("163"));
            }

            @Override
            public boolean validate() {
                Money tmp=getEntriesValue("160").add(getEntriesValue("163"));
                // Passes when this value is at most the sum of 160 and 163. For example, with
                // 160=30 and 163=5, a value of 35 passes and 36 fails.
                return (getValue().lessThan(tmp)) || (getValue().equalTo(tmp));
            }
        });
        
        // Sums four leaves, 156 to 159. It is the only term of 153 that 154 leaves out.
        map.put("155", new AJPESBalanceReportMoneyEntry("155", "153", SECTION, "I.", "Finančni prihodki iz deležev (156 do 159)") {
            @Override
            public Money getValue() {
               return getEntriesValue("156").add(getEntriesValue("157")).add(getEntriesValue("158")).add(getEntriesValue("159"));
            }
        });
        
        map.put("156", new AJPESBalanceReportMoneyEntry("156", "155", SECTION, "1.", "Finančni prihodki iz deležev v družbah v skupini"));
        map.put("157", new AJPESBalanceReportMoneyEntry("157", "155", SECTION, "2.", "Finančni prihodki iz deležev v pridruženih družbah"));
        map.put("158", new AJPESBalanceReportMoneyEntry("158", "155", SECTION, "3.", "Finančni prihodki iz deležev v drugih družbah"));
        map.put("159", new AJPESBalanceReportMoneyEntry("159", "155", SECTION, "4.", "Finančni prihodki iz drugih naložb"));
        
        map.put("160", new AJPESBalanceReportMoneyEntry("160", "153", SECTION, "II.", "Finančni prihodki iz danih posojil (161+162)") {
            @Override
            public Money getValue() {
               // A subtotal that is counted in both 153 and 154.
               return getEntriesValue("161").add(getEntriesValue("162"));
            }
        });
        
        map.put("161", new AJPESBalanceReportMoneyEntry("161", "160", SECTION, "1.", "Finančni prihodki iz posojil, danih družbam v skupini"));
        map.put("162", new AJPESBalanceReportMoneyEntry("162", "160", SECTION, "2.", "Finančni prihodki iz posojil, danih drugim"));
        
        map.put("163", new AJPESBalanceReportMoneyEntry("163", "153", SECTION, "III.", "Finančni prihodki iz poslovnih terjatev (164+165)") {
            @Override
            public Money getValue() {
               // Like 160, this subtotal feeds both 153 and 154.
               return getEntriesValue("164").add(getEntriesValue("165"));
            }
        });
        
        map.put("164", new AJPESBalanceReportMoneyEntry("164", "163", SECTION, "1.", "Finančni prihodki iz poslovnih terjatev do družb v skupini"));
        map.put("165", new AJPESBalanceReportMoneyEntry("165", "163", SECTION, "2.", "Finančni prihodki iz poslovnih terjatev do drugih"));
        
        map.put("166", new AJPESBalanceReportMoneyEntry("166", "", SECTION, "K.", "FINANČNI ODHODKI (168+169+174)") {
            @Override
            public Money getValue() {
               // 168 is a leaf, while 169 and 174 are sums. Row 167 is left out here, in the same
               // way 154 is left out of 153.
               return getEntriesValue("168").add(getEntriesValue("169")).add(getEntriesValue("174"));
            }
        });
        
        // Has an empty parent and repeats 169+174. 166 already counts that sum, so this row enters
        // no other total.
        map.put("167", new AJPESBalanceReportMoneyEntry("167", "", SECTION, "", "Finančni odhodki za obresti (upoštevano že v II. in III.)") {
            @Override
            public Money getValue() {
               return getEntriesValue("169").add(getEntriesValue("174"));
            }

            @Override
            public boolean validate() {
             Money tmp=getEntriesValue("169").add(getEntriesValue("174"));
                // Passes when this value is at most 169+174, checked with lessThan or equalTo on
                // Money.
                return (getValue().lessThan(tmp)) || (getValue().equalTo(tmp));
            }
        });
        
        // The only leaf directly under 166. 167 does not include it.
        map.put("168", new AJPESBalanceReportMoneyEntry("168", "166", SECTION, "I.", "Finančni odhodki iz oslabitve in odpisov finančnih naložb"));
        
        map.put("169", new AJPESBalanceReportMoneyEntry("169", "166", SECTION, "II.", "Finančni odhodki iz finančnih obveznosti (170 do 173)") {
            @Override
            public Money getValue() {
               // Sums four leaves, 170 to 173, and is added to both 166 and 167.
               return getEntriesValue("170").add(getEntriesValue("171")).add(getEntriesValue("172")).add(getEntriesValue("173"));
            }
        });
        
        map.put("170", new AJPESBalanceReportMoneyEntry("170", "169", SECTION, "1.", "Finančni odhodki iz posojil, prejetih od družb v skupini"));
        map.put("171", new AJPESBalanceReportMoneyEntry("171", "169", SECTION, "2.", "Finančni odhodki iz posojil, prejetih od bank"));
        map.put("172", new AJPESBalanceReportMoneyEntry("172", "169", SECTION, "3.", "Finančni odhodki iz izdanih obveznic"));
        map.put("173", new AJPESBalanceReportMoneyEntry("173", "169", SECTION, "4.", "Finančni odhodki iz drugih finančnih obveznosti"));
        
        map.put("174", new AJPESBalanceReportMoneyEntry("174", "166", SECTION, "III.", "Finančni odhodki iz poslovnih obveznosti (175 do 177)") {
            @Override
            public Money getValue() {
               // Like 169, this subtotal is added to both 166 and 167.
               return getEntriesValue("175").add(getEntriesValue("176")).add(getEntriesValue("177"));
            }
        });
        
        map.put("175", new AJPESBalanceReportMoneyEntry("175", "174", SECTION, "1.", "Finančni odhodki iz poslovnih obveznosti do družb v skupini"));
        map.put("176", new AJPESBalanceReportMoneyEntry("176", "174", SECTION, "2.", "Finančni odhodki iz obveznosti do dobaviteljev in meničnih obveznosti"));
        map.put("177", new AJPESBalanceReportMoneyEntry("177", "174", SECTION, "3.", "Finančni odhodki iz drugih poslovnih obveznosti"));
        
        map.put("178", new AJPESBalanceReportMoneyEntry("178", "", SECTION, "L.", "DRUGI PRIHODKI (179+180)") {
            @Override
            public Money getValue() {
               // Adds two leaves. 182 adds the result and 183 subtracts it.
               return getEntriesValue("179").add(getEntriesValue("180"));
            }
        });
        
        map.put("179", new AJPESBalanceReportMoneyEntry("179", "178", SECTION, "I.", "Subvencije, dotacije in podobni prihodki, ki niso povezani s poslovnimi učinki"));
        map.put("180", new AJPESBalanceReportMoneyEntry("180", "178", SECTION, "II.", "Drugi finančni prihodki in ostali prihodki"));
        
        // A top-level leaf entered directly. 182 subtracts it, 183 adds it, and the check on 189
        // adds it.
        map.put("181", new AJPESBalanceReportMoneyEntry("181", "", SECTION, "M.", "DRUGI ODHODKI"));
        
        map.put("182", new AJPESBalanceReportMoneyEntry("182", "", SECTION, "N.", "CELOTNI DOBIČEK (151-152+153-166+178-181)") {
            @Override
            public Money getValue() {
               // Clamped at zero like 151; a negative difference shows up in 183 instead. For
               // example, 152=200, 153=50 and the rest 0 give 0.
               Money val = getEntriesValue("151")
                       .subtract(getEntriesValue("152"))
                       .add(getEntriesValue("153"))
                       .subtract(getEntriesValue("166"))
                       .add(getEntriesValue("178"))
                       .subtract(getEntriesValue("181"));
               if (val.isPositive()) {
                   return val;
               }
               return new Money(new BigDecimal(0));
            }

            @Override
            public boolean validate() {
                // Passes only when 182 or 183 is zero. With both clamped at zero from opposite
                // differences, at most one of them is positive.
                return getValue().isZero() || getEntriesValue("183").isZero();
            }
        });
        
        map.put("183", new AJPESBalanceReportMoneyEntry("183", "", SECTION, "O.", "CELOTNA IZGUBA (152-151-153+166-178+181)") {
            @Override
            public Money getValue() {
               // Each term is the negation of the matching term in 182, so for the same inputs
               // the difference is the one in 182 with the sign flipped, and both are clamped at
               // zero. With the numbers used for 182, this gives 150.
               Money val = getEntriesValue("152")
                       .subtract(getEntriesValue("151"))
                       .subtract(getEntriesValue("153"))
                       .add(getEntriesValue("166"))
                       .subtract(getEntriesValue("178"))
                       .add(getEntriesValue("181"));
               if (val.isPositive()) {
                   return val;
               }
               return new Money(new BigDecimal(0));
            }

            @Override
            public boolean validate() {
                // The same pairing check as on 182, seen from the loss side.
                return getValue().isZero() || getEntriesValue("182").isZero();
            }
        });
        
        // A leaf read by both 186 and 187. It is subtracted in the profit formula and added in the
        // loss formula.
        map.put("184", new AJPESBalanceReportMoneyEntry("184", "", SECTION, "P.", "DAVEK IZ DOBIČKA"));
        
        // The second entry built with the trailing true argument, as on 126. Like 184, it is
        // subtracted in 186 and added in 187.
        map.put("185", new AJPESBalanceReportMoneyEntry("185", "", SECTION, "R.", "ODLOŽENI DAVKI", true));
        
        map.put("186", new AJPESBalanceReportMoneyEntry("186", "", SECTION, "S.", "ČISTI DOBIČEK OBRAČUNSKEGA OBDOBJA (182-184-185)") {
            @Override
            public Money getValue() {
               // Follows the label: 182-184-185.
               return getEntriesValue("182")
                       .subtract(getEntriesValue("184"))
                       .subtract(getEntriesValue("185"));
            }

            @Override
            public boolean validate() {
                // Passes when this value or 187 is zero.
                return getValue().isZero() || getEntriesValue("187").isZero();
            }
        });
        
        map.put("187", new AJPESBalanceReportMoneyEntry("187", "", SECTION, "Š.", "ČISTA  IZGUBA OBRAČUNSKEGA OBDOBJA (183+184+185) oz. (184-182+185)") {
            @Override
            public Money getValue() {
               // Not clamped. It uses the first formula in the label, 183+184+185. For example,
               // 183=0, 184=30 and 185=0 give 30.
               return getEntriesValue("183")
                       .add(getEntriesValue("184"))
                       .add(getEntriesValue("185"));
            }

            @Override
            public boolean validate() {
                // Passes when this value or 186 is zero. With the example on 186 (182=100, 184=30,
                // 185=10), 186 is 60 and 187 is 40, so both checks fail.
                return getValue().isZero() || getEntriesValue("186").isZero();
            }
        });
        
        // A numeric entry rather than a money entry, read through getNumericValue as a BigDecimal.
        map.put("188", new AJPESBalanceReportNumericEntry("188", "", SECTION, "", "POVPREČNO ŠTEVILO ZAPOSLENCEV NA PODLAGI DELOVNIH UR V OBRAČUNSKEM OBDOBJU (na dve decimalki)") {

            @Override
            public boolean validate() {
                // Passes when comparing 140 with zero gives the same result as comparing the count
                // with zero. For example, 140=0 needs a count of 0, and 140=1000 with a count of
                // 2.50 passes if both comparisons return 1.
                return ((getEntriesValue("140").compareTo(new Money(new BigDecimal(0)))) == (getNumericValue().compareTo(new BigDecimal(0))));
            }
        });
        
        // An integer entry read through getIntValue. It has no getValue override, so it enters no
        // money formula.
        map.put("189", new AJPESBalanceReportIntEntry("189", "", SECTION, "", "ŠTEVILO MESECEV POSLOVANJA") {
            @Override
            public boolean validate() {
                Money sum=getEntriesValue("126")
                       .add(getEntriesValue("127"))
                       .add(getEntriesValue("153"))
                       .add(getEntriesValue("166"))
                       .add(getEntriesValue("178"))
                       .add(getEntriesValue("181"));
                // With a positive sum, passes for 1 to 12 months. With a zero sum, passes only for
                // 0 months. A negative sum always fails. For example, a sum of 500 with 12 months
                // passes but fails with 13, and a sum of 0 with 3 months fails.
                return ((sum.isPositive() && (0<getIntValue()) && (getIntValue()<13)) || (sum.isZero() && (getIntValue()==0)));
            }
        });
        
        // The caller receives all 80 rows. The derived values are computed only when getValue or
        // validate is called on them.
        return map;
    }
}
