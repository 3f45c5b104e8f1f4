package si.quasara.blagajna.common.upgrade;

import java.util.List;

public class UpgradeUtils
{
    /**
     * Calculate content length of upgrade parts.
     * @param upgradeParts Upgrade parts on the server.
     * @return Sum of the sizes of the upgrade parts.
     */
    public static long calculateContentLength( final List<UpgradePart> upgradeParts )
    {
        // An empty list gives 0. Each part's getSize may compute checksums of local files.
        long contentLength = 0l;

        for ( final UpgradePart upgradePart : upgradeParts )
        {
            contentLength += upgradePart.getSize();
        }
        return contentLength;
    }
}
