/*
 * Wraps a card's number string as a value object, equal only to the same class with the exact same
 * string. The constructor turns null into an empty string, so equals and hashCode never see null,
 * while valueOf turns null or empty input into "no-rfid", so its results are never empty.
 * isAllowAnyCard compares with ANY_CARD_NUMBER ignoring case.
 */
package si.quasara.roomster.model.common;

public class CardNumber {

    public static final String ANY_CARD_NUMBER = "katerakoli";

    private String number;

    public CardNumber(String number){
        this.number = number == null ? "" : number;
    }
    
    @Override
    public String toString(){
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CardNumber that = (CardNumber) o;

        if (!number.equals(that.number)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }

    public static CardNumber valueOf(String number) {
        return new CardNumber(number == null || number.isEmpty() ? "no-rfid" : number);
    }

    public boolean isEmpty() {
        return number.isEmpty();
    }
    
    public boolean isAllowAnyCard(){
        return number.equalsIgnoreCase(ANY_CARD_NUMBER);
    }
}
