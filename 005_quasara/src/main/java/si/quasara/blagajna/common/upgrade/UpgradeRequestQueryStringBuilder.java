package si.quasara.blagajna.common.upgrade;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;
import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Builder for upgrade requests.
 */
public class UpgradeRequestQueryStringBuilder
{
    private final URIBuilder uriBuilder;


    public UpgradeRequestQueryStringBuilder( final URI baseUri )
    {
        // Every request carries version, workstation and database identification. The session is
        // needed only for the two SQL lookups.
        this.uriBuilder = new URIBuilder( baseUri );

        final Session session = HibernateUtils.createSession();

        try
        {
            final String workstationCode = Configuration.getProperty( "workstation.code" );

            uriBuilder.addParameter( "currentAdvantikVersion", Application.VERSION.toString() )
                    .addParameter( "workstationCode", workstationCode )
                    .addParameter( "dbname", Configuration.getProperty( HibernateUtils.databaseProperty + ".name" ) )
                    .addParameter( "workstationUuid", Workstation.getWorkstationUuidThroughSql( session, workstationCode ) )
                    .addParameter( "vatnumber", Party.getDefaultPartyVatNumberThroughSql( session ) );
        }
        finally
        {
            // Closed in finally so a failed lookup does not leave the session open.
            session.close();
        }
    }


    /**
     * Set current version of the database.
     * @param version Version of a database.
     */
    public void setDatabaseVersion( final int version )
    {
        // addParameter appends, so calling a setter twice sends the parameter twice.
        uriBuilder.addParameter( "dbversion", String.valueOf( version ) );
    }

    /**
     * Location on a server where upgrade file is located.
     *
     * @param directory Name of downloadDir on a server.
     */
    public void setDownloadDir( final String directory )
    {
        uriBuilder.addParameter( "dir", directory );
    }


    /**
     * Name of the file on a server that should be downloaded.
     *
     * @param filename Upgrade file name.
     */
    public void setDownloadFileName( final String filename )
    {
        uriBuilder.addParameter( "file", filename );
    }

    /**
     * Build complete query URI.
     *
     * @return Complete upgrade query URI.
     */
    public URI build()
    {
        try
        {
            return uriBuilder.build();
        }
        catch ( URISyntaxException e )
        {
            // URISyntaxException is rethrown unchecked, so callers see a RuntimeException.
            throw new RuntimeException( e );
        }

    }
}
