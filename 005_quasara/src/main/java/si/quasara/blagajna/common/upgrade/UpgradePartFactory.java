/*
 * Creates an upgrade part by reflection. For example, an element named ProductLibrary yields
 * ProductLibraryUpgradePart in this package, built through its public Element constructor. Any
 * failure becomes a RuntimeException.
 */
package si.quasara.blagajna.common.upgrade;

import org.dom4j.Element;

public class UpgradePartFactory
{
    public static UpgradePart getUpgradePart( final Element partElement )
    {
        try
        {
            return (UpgradePart)Class.forName( UpgradePart.class.getPackage().getName() + "." + partElement.getQualifiedName() + "UpgradePart" ).getConstructor( Element.class ).newInstance( partElement );
        }
        catch ( Exception ex )
        {
            throw new RuntimeException( ex );
        }
    }
}
