/*
 * Categories under which actions are grouped; AddAction belongs to EDIT.
 */
package si.quasara.blagajna.common.gui;

public enum ActionGroup {
    FILE,
    EDIT, VIEW, HELP
}
