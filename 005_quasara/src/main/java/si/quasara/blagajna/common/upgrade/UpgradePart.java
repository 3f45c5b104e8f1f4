package si.quasara.blagajna.common.upgrade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;

import si.quasara.blagajna.AdvantikConstants;

/**
 * A downloadable unit of an upgrade, built from one part element whose dir and file children list
 * its files.
 */
public abstract class UpgradePart
{
    protected Set<UpgradeFile> files = new HashSet<>();

    protected UpgradePart( final Element partElement )
    {
        //noinspection unchecked
        parse( partElement.elements(), "" );
    }

    /**
     * Nested dir elements extend the path with "/". A file element's text is its name, and its md5
     * and size attributes are required. Other elements are ignored.
     */
    private void parse( final List<Element> elements, final String path )
    {
        for ( final Element e : elements )
        {
            if ( "dir".equals( e.getQualifiedName() ) )
            {
                //noinspection unchecked
                parse( e.elements(), ( path.length() == 0 ? "" : path + "/" ) + e.attribute( "name" ).getValue() );
            }
            else if ( "file".equals( e.getQualifiedName() ) )
            {
                // UpgradeFile does not override equals, so repeated entries are all kept in the
                // set.
                files.add( new UpgradeFile( toRelativeFile( ( path.length() == 0 ? "" : path + "/" ) + e.getData() ), e.attribute( "md5" ).getValue(), Long.parseLong( e.attribute( "size" ).getValue() ) ) );
            }
        }
    }

    private static File toRelativeFile( final String path )
    {
        final Path normalized = Paths.get( path ).normalize();
        // Normalising first lets "a/../b.zip" through as "b.zip", while "../b.zip" or an absolute
        // path is rejected, so no entry points above the relative root.
        if ( normalized.isAbsolute() || normalized.getRoot() != null || normalized.startsWith( ".." ) )
        {
            throw new IllegalArgumentException( "Invalid upgrade file path: " + path );
        }
        return new File( normalized.toString() );
    }

    /**
     * Calculate the size of a part.
     *
     * @return Size of a part.
     */
    public long getSize()
    {
        long sumSize = 0;
        // Only files without a matching local copy are counted, so the size shrinks as files
        // arrive. Subclasses may override which files count.
        for ( final UpgradeFile upgradeFile : getNecessaryFilesForUpgrade() )
        {
                sumSize += upgradeFile.getSize();
        }
        return sumSize;
    }

    public Set<UpgradeFile> getFiles()
    {
        // Returns the live set, not a copy.
        return files;
    }

    /**
     * Upgrade only files with different MD5 sum from local files.
     *
     * @return Files that have to be downloaded for the upgrade.
     */
    public Set<UpgradeFile> getNecessaryFilesForUpgrade()
    {
        final Set<UpgradeFile> set = new HashSet<>();
        for ( final UpgradeFile upgradeFile : files )
        {
            if ( !upgradeFile.isLocalCopyAvailable() )
            {
                set.add( upgradeFile );
            }
        }
        return set;
    }

    /**
     * User visible name of upgrade part.
     *
     * @return User visible name of upgrade part.
     */
    public abstract String getName();

    /**
     * Name of directory to which related files should be stored.
     *
     * @return Directory that relates to this upgrade part.
     */
    public abstract String getDirName();

    /**
     * Is this part newer that existing data.
     *
     * @return Is this part newer that existing data.
     */
    public abstract boolean isNewer();

    /**
     * Deploy upgrade part.
     *
     * @param LOG           Logger.
     * @param deployCallBack Progress callback.
     * @param checkOnly      Only check deploy options.
     * @throws IOException If deploying goes wrong.
     */
    public abstract void deploy( Logger LOG, DeployCallBack deployCallBack, boolean checkOnly ) throws IOException;

    /**
     * Does this part require restart of application?
     *
     * @return Does this part require restart of application?
     */
    public abstract boolean isRestartRequired();


    /**
     * Resolve sub-directory of the {@link UpgradeFile} that it should be placed into.
     *
     * @param upgradeFile Upgrade file.
     * @return Path relative to part root directory.
     */
    public String getDirName( final UpgradeFile upgradeFile )
    {
        final StringBuilder sbuf = new StringBuilder();
        sbuf.append( getDirName() );
        final int base = sbuf.length();
        File dirPart = upgradeFile.getFile().getParentFile();
        while ( dirPart != null )
        {
            sbuf.insert( base, "/" + dirPart.getName() );
            dirPart = dirPart.getParentFile();
        }
        return sbuf.toString();
    }


    public File getPartDownloadDir()
    {
        return new File( AdvantikConstants.DOWNLOAD_DIR, getDirName() );
    }
}
