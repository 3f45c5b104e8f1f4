/*
 * Entry point that only constructs an InternalOrdermanServer and calls nothing on it.
 */
package si.quasara.mobile.orderman.driver.internal;

public class OrdermanTest {

    public static void main(String[] args) {
        new InternalOrdermanServer();
    }

}
