/*
 * Turns a terminal result code into a readable message through the library's ErrorMessages, using
 * the terminal the resolver was built with.
 */
package si.quasara.six;

import com.velneria.timapi.ErrorMessages;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.constants.ResultCode;

class ErrorCodeResolver {
    private Terminal terminal;

    public ErrorCodeResolver(Terminal terminal) {
        this.terminal = terminal;
    }

    public String getMessage(final ResultCode resultCode) {
        return ErrorMessages.getErrorMessage(resultCode, terminal);
    }
}
