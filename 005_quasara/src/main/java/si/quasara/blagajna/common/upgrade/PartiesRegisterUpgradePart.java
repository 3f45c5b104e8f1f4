/*
 * Describes the parties register upgrade part, whose version is read from the part element's
 * version attribute. It supplies the zip name pattern, extension and deploy folder used by the
 * inherited deploy, and compares its version with the installed register's epoch.
 */
package si.quasara.blagajna.common.upgrade;

import java.io.File;
import java.util.Date;

import org.dom4j.Element;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.registry.PartiesRegisterUtils;
import si.quasara.common.i18n.DateFormatKey;

public class PartiesRegisterUpgradePart extends ZipedFileUpgradePart
{
    private Long version;


    public PartiesRegisterUpgradePart( final Element partElement )
    {
        super( partElement );
        // A missing version attribute fails with NullPointerException and a non-numeric one with
        // NumberFormatException, so the part cannot be built.
        this.version = Long.parseLong( partElement.attribute( "version" ).getValue() );
    }


    @Override
    String getFileExtension()
    {
        return ".data.db";
    }

    @Override
    String getZipFileMatcherRegex()
    {
        return "^partiesregister(\\d+)\\.data\\.db\\.zip$";
    }

    @Override
    File getDeployFolder()
    {
        return AdvantikModelConstants.PARTIES_REGISTER_DIR;
    }


    @Override
    public String getName()
    {
        // The version is multiplied by 6000 and used as milliseconds since 1970, so version 10
        // becomes 60000 ms.
        return I18n.i18n( "PartiesRegisterUpgradePart.name", "Parties register database - {0}", I18n.i18n( new Date( version * 60 * 100 ), DateFormatKey.SHORT_DATE_ZEROPAD ) );
    }

    @Override
    public String getDirName()
    {
        return AdvantikModelConstants.PARTIES_REGISTER_DIR.getName();
    }

    @Override
    public boolean isNewer()
    {
        final Long epoch = PartiesRegisterUtils.getEpochVersion();
        // When no installed epoch exists, the part counts as newer.
        return epoch == null || version > epoch;
    }
}
