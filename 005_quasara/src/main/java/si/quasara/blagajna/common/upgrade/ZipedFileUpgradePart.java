/*
 * Shared deploy logic for upgrade parts delivered as one numbered zip. Subclasses give the file
 * extension, a regex whose first group is the number, and the target folder. deploy picks the
 * highest-numbered matching zip in the part's download folder and unzips it there. It then moves
 * the extracted files into the target folder and removes target files not among them. Every listed
 * file counts as needed for the upgrade, and no restart is required.
 */
package si.quasara.blagajna.common.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.common.util.FileUtils;

public abstract class ZipedFileUpgradePart extends UpgradePart
{

    public ZipedFileUpgradePart( final Element partElement )
    {
        super( partElement );
    }

    @Override
    public void deploy( final Logger LOG, final DeployCallBack deployCallBack, final boolean checkOnly ) throws IOException
    {
        try
        {
            final File downloadDir = new File( AdvantikConstants.DOWNLOAD_DIR, getDirName() );

            // unzip file to the temporary location:
            final File zipFile = getZipFile( downloadDir );
            // Extraction happens even with checkOnly set, so a check still writes the unpacked
            // files into the download folder.
            final Set<File> unzippedFiles = FileUtils.unzip( new FileInputStream( zipFile ), downloadDir );
            final Set<String> unzippedFileNames = new HashSet<>();
            for ( final File unzippedFile : unzippedFiles )
            {
                // Only bare names are kept, because the later cleanup compares deploy folder
                // entries by name.
                unzippedFileNames.add( unzippedFile.getName() );
            }

            final File deployFolder = getDeployFolder();

            // mkdir creates only the last folder level, so a missing parent folder also ends here.
            if ( ! (deployFolder.exists() || deployFolder.mkdir()) )
            {
                LOG.info( "Can not make dir: " + deployFolder );
                throw new IOException( "Cannot write to directory " + deployFolder + " (the directory is not writable!)" );
            }

            // move unzipped files to the deploy folder:
            if ( !checkOnly )
            {
                for ( final File tempFile : unzippedFiles )
                {
                    // Files are moved by bare name into the flat deploy folder. A failed rename
                    // aborts the deploy and leaves earlier moves in place.
                    if ( !tempFile.renameTo( new File( deployFolder, tempFile.getName() ) ) )
                    {
                        LOG.info( "Rename of " + tempFile + " failed!" );
                        throw new IOException( "Rename of " + tempFile + " failed!" );
                    }
                }
            }

            // delete old files that are no longer needed:
            if ( deployFolder.exists() )
            {
                if ( !deployFolder.canWrite() )
                {
                    throw new IOException( "Cannot write to directory " + deployFolder + " (the directory is not writable!)" );
                }

                // In check mode this loop only verifies that every existing file is writable.
                // Otherwise it also deletes files whose names were not in the archive, and a
                // failed delete is only logged.
                for ( final File file : deployFolder.listFiles() )
                {
                    if ( !file.canWrite() )
                    {
                        throw new IOException( "Cannot write to file " + file + " (the file is not writable!)" );
                    }
                    else
                    {
                        if ( !checkOnly && !unzippedFileNames.contains( file.getName() ) && !file.delete() )
                        {
                            LOG.info( "Can not delete existing file: " + file );
                        }
                    }
                }
            }

            deployCallBack.updateProgress();
        }
        catch ( Exception e )
        {
            // Any failure, including a missing zip or an unreadable folder, reaches the caller as
            // an IOException with the original cause.
            throw new IOException( e.getMessage(), e );
        }
    }

    private File getZipFile( File dbDirectory )
    {
        final File[] files = new File( dbDirectory.getPath() ).listFiles( new FilenameFilter()
        {
            @Override
            public boolean accept( final File dir, final String name )
            {
                // This only pre-filters by suffix; the full pattern is checked below.
                return name.endsWith( ZipedFileUpgradePart.this.getFileExtension() + ".zip" );
            }
        } );

        Long epoch = null;
        File newestZipFile = null;

        for ( final File file : files )
        {
            final String tempFileName = file.getName();

            final Pattern pattern_to_match_address_and_post = Pattern.compile( getZipFileMatcherRegex() );
            final Matcher match_address_and_post = pattern_to_match_address_and_post.matcher( tempFileName );

            if ( match_address_and_post.matches() )
            {
                // Numbers compare as longs, so between name5 and name12 the 12 wins even though it
                // sorts lower as text. On equal numbers, the first file listed is kept.
                final Long tempFileEpoch = Long.parseLong( match_address_and_post.group( 1 ) );

                if ( epoch == null)
                {
                    newestZipFile = file;
                    epoch = tempFileEpoch;
                }
                else
                {
                    if ( tempFileEpoch > epoch )
                    {
                        newestZipFile = file;
                        epoch = tempFileEpoch;
                    }
                }
            }
        }

        // This is null when no name matches.
        return newestZipFile;
    }


    abstract String getFileExtension();

    abstract String getZipFileMatcherRegex();

    abstract File getDeployFolder();

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public boolean isRestartRequired()
    {
        return false;
    }

    @Override
    public Set<UpgradeFile> getNecessaryFilesForUpgrade()
    {
        // Returns all listed files without the base class's MD5 check, so getSize counts every
        // file.
        return files;
    }
}
