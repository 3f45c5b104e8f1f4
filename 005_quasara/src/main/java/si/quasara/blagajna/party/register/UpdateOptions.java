/*
 * Holds the choices for applying one register update: whether the previous value is recorded, and
 * whether the new name comes from the register's full name (off unless set).
 */
package si.quasara.blagajna.party.register;

class UpdateOptions {

    private boolean updateWithFullName = false;

    private boolean savePreviousValue;

    UpdateOptions(boolean savePreviousValue) {
        this.savePreviousValue = savePreviousValue;
    }

    boolean isSavePreviousValue() {
        return savePreviousValue;
    }

    boolean isUpdateWithFullName() {
        return updateWithFullName;
    }

    void setUpdateWithFullName(boolean updateWithFullName) {
        this.updateWithFullName = updateWithFullName;
    }
}
