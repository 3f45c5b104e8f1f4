/*
 * Immutable holder for a reservation's adult and child counts, guest descriptions and count of
 * eTurizem-registered persons, with one shared all-zero instance.
 */
package si.quasara.blagajna.externalservices;

import java.util.Collections;
import java.util.List;

public class AccommodationReservationGuestbookInfo {

        /**
         * Shared constant with zero adults, children and registered persons and an immutable empty
         * list, so callers must not add guests to its list.
         */
        public static final AccommodationReservationGuestbookInfo NULL_ACCOMMODATION_RESERVATION_GUESTBOOK_INFO = new AccommodationReservationGuestbookInfo(0,0, Collections.emptyList(), 0);

        private final int adults;
        private final int children;
        private final List<String> guestInfoList;
        private final int numberOfETurizemRegisteredPersons;

        public AccommodationReservationGuestbookInfo(int adults, int children, List<String> guestInfoList, int numberOfETurizemRegisteredPersons) {
            this.adults = adults;
            this.children = children;
            // Stores the list reference as given, so later changes made by the caller show through
            // getGuestInfoList.
            this.guestInfoList = guestInfoList;
            this.numberOfETurizemRegisteredPersons = numberOfETurizemRegisteredPersons;
        }

        public int getAdults() {
            return adults;
        }

        public int getChildren() {
            return children;
        }

        public List<String> getGuestInfoList() {
            return guestInfoList;
        }

        public int getNumberOfETurizemRegisteredPersons() {
            return numberOfETurizemRegisteredPersons;
        }

    }
