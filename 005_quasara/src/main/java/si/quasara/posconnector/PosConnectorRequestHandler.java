/*
 * Declares an empty public class with no fields or methods.
 */
package si.quasara.posconnector;

public class PosConnectorRequestHandler {
}
