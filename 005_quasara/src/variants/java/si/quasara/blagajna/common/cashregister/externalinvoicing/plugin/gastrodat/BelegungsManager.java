/*
 * Looks up guest bookings by reading the file named by the GastrodatBelegungFilename configuration
 * property on every call. Each non-blank line is parsed as a ProtelBelegung or a
 * GastrodatBelegung, depending on the plugin's format setting, and kept if it matches the search
 * conditions: a room number, or a guest id with a termin id. Failed reads are retried up to ten
 * times, with delayRetry(300) between attempts. A missing setting, a missing file, an interruption
 * or a remote read failure is reported as a UserException.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

/**
 * A class that searches for current guest bookings.
 * Currently, there are no caching mechanisms.
 * 
 */
public class BelegungsManager
{

  public static boolean isGuestPresent(Integer guestId, Integer terminId)
    throws IOException
  {
    // If either id is null the method returns false without reading the file.
    if (guestId == null || terminId == null)
      return false;
    else
      return !findBelegungs(new SearchConditions(guestId, terminId)).isEmpty();
  }

  public static List<Belegung> findBelegungs(String roomNumber)
    throws IOException
  {
    return findBelegungs(new SearchConditions(roomNumber));
  }

  private static List<Belegung> findBelegungs(
    SearchConditions searchConditions)
    throws IOException
  {
    String filename =
                    Configuration.getProperty(
                      "GastrodatBelegungFilename");
    // The missing-setting check runs before any file access, so no read is attempted without a
    // filename.
    if (filename == null)
      throw new UserException(
        I18n.i18n(
          "BelegungsManager.BelegungFilenameNotSet",
          "Belegung filename is not set in advantik.conf"));
    try
    {
      return tryToSearchBelegungFile(searchConditions, filename);
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is an IOException, so it is retried in tryToSearchBelegungFile and
      // reaches this handler only after the last attempt fails.
      throw new UserException(
        I18n.i18n(
          "BelegungsManager.BelegungFileNotFound",
          "Belegung file {0} not found.",
          new Object[] { filename }));
    }
    catch (InterruptedException e)
    {
      throw new UserException(
        I18n.i18n(
          "BelegungsManager.ErrorWhileRetryingToAccessBelegungFile",
          "Error while retrying to access Belegung file {0}.",
          new Object[] { filename }));
    }
    catch (RemoteFileManagerException_Exception e)
    {
      throw new UserException(
        I18n.i18n(
          "BelegungsManager.ErrorWhileReadingWithRemoteFileManager",
          "Unable to read from remote file manager.")
                  + "\n"
                  + e.getLocalizedMessage());
    }
  }

  private static List<Belegung>
  tryToSearchBelegungFile(
    SearchConditions searchConditions,
    String filename)
    throws IOException,
    InterruptedException,
    RemoteFileManagerException_Exception
  {
    // Allows ten attempts in all: the pre-decrement reaches 0 on the tenth failure, which is
    // rethrown, so there are at most nine delays.
    int retries = 10;
    while (true)
    {
      try
      {
        return searchBelegungFile(searchConditions, filename);
      }
      catch (IOException e)
      {
        if (--retries == 0)
          throw e;
        LeistungsManager.delayRetry(300);
      }
      catch (RemoteFileManagerException_Exception e)
      {
        if (--retries == 0)
          throw e;
        LeistungsManager.delayRetry(300);
      }
    }
  }

  private static List<Belegung> searchBelegungFile(
    SearchConditions searchConditions,
    String filename)
    throws IOException,
    RemoteFileManagerException_Exception
  {
    // The reader comes from the plugin's reader adapter with the configured encoding. The finally
    // block closes it even when a line parser throws a UserException.
    BufferedReader in =
                      GastrodatPlugin.getReaderAdapter().getBufferedReader(
                        filename,
                        GastrodatPlugin.getFileEncoding());
    try
    {
      List<Belegung> roomBelegungs = new ArrayList<>();
      String txtLine;
      while ((txtLine = in.readLine()) != null)
      {
        // Blank lines are skipped so they never reach the fixed-width parsers, which would report
        // them as corrupted.
        if (!txtLine.trim().isEmpty())
        {
          Belegung belegung =
                            GastrodatPlugin.isProtelFormat()
                              ? new ProtelBelegung(txtLine)
                              : new GastrodatBelegung(txtLine);
          if (searchConditions.matches(belegung))
            roomBelegungs.add(belegung);
        }
      }
      return roomBelegungs;
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Null fields act as wildcards. Each constructor sets only its own fields, so a room search
   * ignores ids and an id search ignores the room.
   */
  private static class SearchConditions
  {

    private String roomNumber;

    private Integer guestId;

    private Integer terminId;

    SearchConditions(String roomNumber)
    {
      this.roomNumber = roomNumber;
    }

    SearchConditions(Integer guestId, Integer terminId)
    {
      this.guestId = guestId;
      this.terminId = terminId;
    }

    boolean matches(Belegung belegung)
    {
      // Booking values are compared with equals, so Integer ids match by value. For example, guest
      // id 7 with termin id 3 matches a booking in any room that has those two ids.
      return (roomNumber == null || belegung
        .getRoomNumber()
        .equals(roomNumber))
                      && (guestId == null || belegung
                        .getGuestId()
                        .equals(guestId))
                      && (terminId == null || belegung
                        .getTerminId()
                        .equals(terminId));
    }

  }

}
