/*
 * Signals an upgrade failure that carries a message already localised for the user.
 */
package si.quasara.blagajna.common.upgrade;

import si.quasara.common.UserException;

public class UpgradeManagerException extends UserException
{
    public UpgradeManagerException( final String localizedMessage )
    {
        super( localizedMessage );
    }
}
