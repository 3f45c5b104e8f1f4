/*
 * Finds occupancy records (Belegung) in a text file whose name comes from the organization unit
 * settings. The public entry points build a SearchConditions, either from a room number or from a
 * guest and termin id pair. findBelegungs first checks that a filename is configured.
 * tryToSearchBelegungFile then makes up to ten attempts, and searchBelegungFile parses each
 * non-blank line into a GastrodatBelegung and keeps the ones that match. File, interruption and
 * remote-file-manager failures reach the caller as localized UserExceptions.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public class BelegungsManager
{
   /**
    * Returns false without reading the file when either id is null. Otherwise it returns true if
    * at least one line matches both ids.
    */
   public static boolean isGuestPresent(Integer guestId, Integer terminId) throws IOException
   {
      return guestId == null || terminId == null
         ? false
         : !findBelegungs(new SearchConditions(guestId, terminId)).isEmpty();
   }

   public static List<Belegung> findBelegungs(String roomNumber) throws IOException
   {
      return findBelegungs(new SearchConditions(roomNumber));
   }

   /**
    * Both public lookups run through this method, so the filename check and the exception
    * translation apply to each of them.
    */
   private static List<Belegung> findBelegungs(SearchConditions searchConditions) throws IOException
   {
      String filename = OrganizationUnitSettings.getInstance().getPmsServiceGastrodatBelegungFilename();
      // A missing filename is reported before any file access or retry.
      if (filename == null)
      {
         throw new UserException(
            I18n.i18n("BelegungsManager.BelegungFilenameNotSet", "Belegung filename is not set in advantik.conf"));
      }
      try
      {
         return tryToSearchBelegungFile(searchConditions, filename);
      }
      catch(FileNotFoundException e)
      {
         // FileNotFoundException is an IOException, so it reaches this point only after all ten
         // attempts have failed.
         throw new UserException(I18n.i18n("BelegungsManager.BelegungFileNotFound", "Belegung file {0} not found.", new Object[]{filename}));
      }
      catch(InterruptedException e)
      {
         throw new UserException(I18n.i18n("BelegungsManager.ErrorWhileRetryingToAccessBelegungFile",
            "Error while retrying to access Belegung file {0}.", new Object[]{filename}));
      }
      catch (RemoteFileManagerException_Exception e)
      {
         throw new UserException(I18n.i18n("BelegungsManager.ErrorWhileReadingWithRemoteFileManager", "Unable to read from remote file manager.") + "\n" + e.getLocalizedMessage());
      }
   }

   private static List<Belegung> tryToSearchBelegungFile(SearchConditions searchConditions, String filename)
      throws IOException, InterruptedException, RemoteFileManagerException_Exception
   {
      // Ten attempts in total. The first call plus nine retries, because the tenth failure takes
      // the counter to 0 and rethrows that last exception. An InterruptedException from delayRetry
      // is not caught here and ends the loop at once.
      int retries = 10;
      while (true)
      {
         try
         {
            return searchBelegungFile(searchConditions, filename);
         }
         catch (IOException e)
         {
            if (--retries == 0) throw e;
            LeistungsManager.delayRetry(300);
         }
         catch (RemoteFileManagerException_Exception e)
         {
            if (--retries == 0) throw e;
            LeistungsManager.delayRetry(300);
         }
      }
   }

   private static List<Belegung> searchBelegungFile(SearchConditions searchConditions, String filename)
      throws IOException, RemoteFileManagerException_Exception
   {
      // The reader comes from GastrodatPlugin's adapter, a new FileReaderAdapter on each call,
      // decoded with the plugin's Cp1250 encoding.
      BufferedReader in = GastrodatPlugin.getReaderAdapter().getBufferedReader(filename, GastrodatPlugin.getFileEncoding());
      try
      {
         List<Belegung> roomBelegungs = new ArrayList<Belegung>();
         String txtLine;
         while ((txtLine = in.readLine()) != null)
         {
            // Blank or whitespace-only lines are skipped so they are never handed to the
            // GastrodatBelegung parser.
            if (!txtLine.trim().isEmpty())
            {
               Belegung belegung = new GastrodatBelegung(txtLine);
               if (searchConditions.matches(belegung))
               {
                  roomBelegungs.add(belegung);
               }
            }
         }
         return roomBelegungs;
      }
      finally
      {
         // The reader is closed in finally, so it is released even when parsing a line or matching
         // it throws.
         in.close();
      }
   }

   /**
    * A null field means no constraint. Each constructor sets only its own fields, so a room search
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
         // Every condition that is set must hold. For example, guestId 5 with terminId 7 matches a
         // line whose getters return 5 and 7, whatever its room number is.
         return (roomNumber == null || belegung.getRoomNumber().equals(roomNumber))
            && (guestId == null || belegung.getGuestId().equals(guestId))
            && (terminId == null || belegung.getTerminId().equals(terminId));
      }
   }
}
