package si.quasara.blagajna.device.multireader;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.CardReaderType;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The NFC reader is set up for a workstation whose card reader is ACR122, as the start leaves it
 * when it moves the conf file's Acr122NfcReader.Present into the workstation.
 */
public class Acr122NfcReaderTest {

    @After
    public void dropDatabase() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void aWorkstationWithAnAcr122ReaderLooksForItsTerminal() throws Exception {
        ProgramDatabase.start("t_acr122_" + System.currentTimeMillis());
        Workstation.currentWorkstation().setCardReaderType(CardReaderType.ACR122);

        Field reader = Acr122NfcReader.class.getDeclaredField("reader");
        reader.setAccessible(true);
        assertNotNull(reader.get(Acr122NfcReader.getInstance()));
    }
}
