/*
 * Room number compared by its string. The constructor turns null into an empty string, so equals
 * and hashCode never see null.
 */
package si.quasara.roomster.model.common;

public class RoomNumber {

    private final String number;

    public RoomNumber(String number) {
        // As a result, new RoomNumber(null) equals new RoomNumber("").
        this.number = number == null ? "" : number;
    }

    @Override
    public String toString() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoomNumber that = (RoomNumber) o;

        return number.equals(that.number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }

    /**
     * Surrounding spaces are dropped, so " 101" and "101" are the same room.
     */
    public static RoomNumber valueOf(String number) {
        return new RoomNumber(number == null ? null : number.trim());
    }
}
