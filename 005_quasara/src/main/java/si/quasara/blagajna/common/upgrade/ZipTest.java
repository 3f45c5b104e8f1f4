/*
 * Standalone program that extracts every entry of a fixed zip archive into a fixed target
 * directory, copying each file's bytes through a 2048-byte buffer.
 */
package si.quasara.blagajna.common.upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipTest
{
    public static void main( final String[] args ) throws IOException
    {
        final ZipInputStream zis = new ZipInputStream( new BufferedInputStream( new FileInputStream( "c:/temp/test.zip" ) ) );

        try
        {
            ZipEntry entry;
            while ( ( entry = zis.getNextEntry() ) != null )
            {
                final byte[] data = new byte[ 2048 ];

                final File file = new File( "C:/temp/ttttt", entry.getName() );
                if ( entry.isDirectory() )
                {
                    // Directory entries only create the folder, and no output stream is opened for
                    // them.
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created because a file entry may come before its directory
                // entry, or without one.
                file.getParentFile().mkdirs();
                final BufferedOutputStream dest = new BufferedOutputStream( new FileOutputStream( file ), data.length );
                try
                {
                    int count;
                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // the outer loop then moves on to the next entry.
                    while ( ( count = zis.read( data, 0, data.length ) ) != -1 )
                    {
                        dest.write( data, 0, count );
                    }
                }
                finally
                {
                    dest.close();
                }
            }
        }
        finally
        {
            zis.close();
        }
    }
}
