/*
 * Lets a privilege tree ask whether a privilege may be unchecked while a descendant is still
 * checked.
 */
package si.quasara.blagajna.user.gui;

/**
 * @see {si.quasara.blagajna.user.gui.role.RolePrivilegeTreeForm}
 */
public interface UncheckWithDescendantSelectedListener {
    boolean uncheckOK();
}
