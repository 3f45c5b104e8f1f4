/*
 * Holds a class whose single private method has an empty body.
 */
package si.quasara.mobile.orderman.sol;

public class TESTCODE {

   private void doSomething() {
   }
}
