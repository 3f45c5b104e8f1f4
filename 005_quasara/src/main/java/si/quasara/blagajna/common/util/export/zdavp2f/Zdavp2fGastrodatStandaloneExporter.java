package si.quasara.blagajna.common.util.export.zdavp2f;

import java.io.IOException;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.exception.DefaultExceptionHandler;

public class Zdavp2fGastrodatStandaloneExporter {

    public Zdavp2fGastrodatStandaloneExporter() {

        // Installed before the configuration is loaded, so a failed load, rethrown below, goes to
        // this handler.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());

        try {
            // Configuration must be loaded before the form is created.
            Configuration.load(null);
        } catch (IOException e) {
            throw new RuntimeException("Can not read config file.", e);
        }

        new Zdavp2fGastrodatStandaloneForm();

    }

    public static void main(String[] args) {
        new Zdavp2fGastrodatStandaloneExporter();
    }
}
