/*
 * Holds a level's room numbers in insertion order, duplicates allowed, and hands them out as a
 * read-only view that still reflects later addRoom calls.
 */
package si.quasara.roomster.model.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Level {

    private List<RoomNumber> rooms = new ArrayList<>();

    public void addRoom(RoomNumber roomNumber) {
        rooms.add(roomNumber);
    }

    public List<RoomNumber> getRooms() {
        return Collections.unmodifiableList(rooms);
    }
}
