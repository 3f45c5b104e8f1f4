package si.quasara.blagajna.common.gui;

/**
 * This listener describes simple edit form listener.
 * When it's implemented we want to know what was edit form doing when dialog closed (cancel or ok button was pressed).
 * Implementor handles every case and updated object references.
 *
 */
public interface EditFormListener {

        /**
         * Called after OK saved and closed. Cancel calls formCancelled; Close and Escape notify
         * neither.
         */
        public void formConfirmed();
        public void formCancelled();
}
