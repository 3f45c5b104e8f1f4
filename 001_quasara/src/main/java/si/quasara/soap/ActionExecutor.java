package si.quasara.soap;

import java.io.IOException;

import javax.xml.bind.JAXBException;
import javax.xml.soap.SOAPException;

import si.quasara.common.UserException;

/**
 * Runs one call to a SOAP service. A communication failure reaches the user as a UserException,
 * any other failure as a RuntimeException.
 */
public abstract class ActionExecutor<T> {

    public abstract T doWork() throws IOException, JAXBException, SOAPException;

    public T execute() {
        try {
            return doWork();
        } catch (IOException e) {
            throw new UserException(e, "Communication error while sending the request - " + e.getMessage());
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (SOAPException e) {
            throw new RuntimeException(e);
        }
    }
}
