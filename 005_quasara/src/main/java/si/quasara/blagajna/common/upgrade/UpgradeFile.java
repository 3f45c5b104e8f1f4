package si.quasara.blagajna.common.upgrade;

import java.io.File;

import si.quasara.common.util.FileUtils;

/**
 * One file of an upgrade part, with the checksum and size announced for it.
 */
public class UpgradeFile
{
    /**
     * Name and path of a file.
     */
    private File file;
    /**
     * MD5 sum.
     */
    private String md5sum;
    /**
     * Size of a file.
     */
    private Long size;

    /**
     * Create class instance.
     *
     * @param file   Name of a file.
     * @param md5sum MD5 sum of a file.
     * @param size   Size of a file.
     */
    public UpgradeFile( final File file, final String md5sum, final Long size )
    {
        this.file = file;
        this.md5sum = md5sum;
        this.size = size;
    }

    /**
     * File name.
     *
     * @return File name.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * MD5 sum.
     *
     * @return MD5 sum.
     */
    public String getMD5sum()
    {
        return md5sum;
    }

    /**
     * Size of a file.
     *
     * @return Size of a file.
     */
    public Long getSize()
    {
        return size;
    }

    /**
     * Name of the file.
     *
     * @return Name of the file.
     */
    public String getFileName()
    {
        return file.getName();
    }

    /**
     * Is local copy of a file available.
     *
     * @return Is local copy of a file available.
     */
    public boolean isLocalCopyAvailable()
    {
        // Existence is checked first so no checksum is computed for a missing file. A relative
        // path resolves against the working directory, and the sums are compared as exact strings.
        return getFile().exists() && getMD5sum().equals( FileUtils.getMD5SumHex( getFile() ) );
    }
}
