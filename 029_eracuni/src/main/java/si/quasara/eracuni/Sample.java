/*
 * Declares an entry point whose main method does nothing when run.
 */
package si.quasara.eracuni;

public class Sample {

    public static void main( String[] args ) {
    }

}
