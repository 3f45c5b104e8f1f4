/*
 * Describes the product library upgrade part. It has no version attribute, so its version is the
 * number in the first listed file name that matches the localised zip pattern. That version feeds
 * the displayed name and the comparison with the installed library's epoch. Deploy is inherited.
 */
package si.quasara.blagajna.common.upgrade;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.ProductLibraryLocalisationProvider;
import si.quasara.blagajna.common.util.ProductLibraryUtils;
import si.quasara.common.i18n.DateFormatKey;

public class ProductLibraryUpgradePart extends ZipedFileUpgradePart
{
    private Long version;


    public ProductLibraryUpgradePart( final Element partElement )
    {
        super( partElement );
        // This runs after the superclass constructor has filled files, which getVersion scans. The
        // version is null when no file name matches.
        this.version = getVersion();
    }

    private Long getVersion()
    {
        for ( final UpgradeFile file : files )
        {
            final Pattern pattern_to_match_address_and_post = Pattern.compile( getZipFileMatcherRegex() );
            final Matcher match_address_and_post = pattern_to_match_address_and_post.matcher( file.getFileName() );

            if ( match_address_and_post.matches() )
            {
                // For a file named with the localised name followed by 42 and .xml.zip, group 1 is
                // 42. When several names match, the set's iteration order decides which one is
                // used.
                return Long.parseLong( match_address_and_post.group( 1 ) );
            }
        }
        return null;
    }

    @Override
    String getZipFileMatcherRegex()
    {
        return "^" + ProductLibraryLocalisationProvider.getLocalisedName() + "(\\d+)\\.xml\\.zip$";
    }

    @Override
    File getDeployFolder()
    {
        return AdvantikConstants.PRODUCT_LIBRARY_DIR;
    }

    @Override
    String getFileExtension()
    {
        return ".xml";
    }

    @Override
    public String getName()
    {
        return I18n.i18n( "ProductLibraryUpgradePart.name", "Product library - {0}", I18n.i18n( new Date( version * 60 * 100 ), DateFormatKey.SHORT_DATE_ZEROPAD ) );
    }

    @Override
    public String getDirName()
    {
        return AdvantikConstants.PRODUCT_LIBRARY_DIR.getName();
    }


    @Override
    public boolean isNewer()
    {
        if ( version == null )
        {
            // Without a version found in the file list, the part is never offered as newer.
            return false;
        }
        final Long epoch = ProductLibraryUtils.getEpochVersion();
        return epoch == null || version > epoch;
    }
}
