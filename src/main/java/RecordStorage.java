/*
 * Saves and restores settings and profile data in five MIDP record stores, picked by a part number
 * from 0 to 4, each holding one record. saveData packs fields into the shared static buffer.
 * writeRecord then deletes the store and recreates it with that one record. loadData reads the
 * record back through readRecord and unpacks it in the same byte order. An unreadable or empty
 * store is deleted and yields null, so the fields keep their current values. loadStrings
 * separately reads one page of a language resource into a caller's string array.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Class to handle LocalStore/ RMS management in MIDP.
 * It provides methods for saving and loading data from the RMS.
 */
public final class RecordStorage
{
   static boolean saving = false;

   /**
    * The size of the part 3 record. 36 covers the nine 4-byte ints. 120 + 60 = 180 covers the 15
    * high-score entries, each a 4-byte score plus 8 name bytes. The final 1 covers the unlocked
    * stage. If the written fields outgrow this size, the index exception is caught in saveData and
    * nothing is stored.
    */
   private static int recordSize = 36 + Profile.achievements.length + 120 + 60 + 8 + 1;

   /**
    * Filled by saveData before it calls writeRecord, which reads it without taking a parameter. It
    * is set back to null after each save.
    */
   private static byte[] buffer;

   private static RecordStore store = null;

   private static int readInt(byte[] buffer, int offset)
   {
      // Big-endian decode. Masking each byte with 255 stops sign extension, so the bytes 00 00 01
      // 2C give 300.
      return (255 & buffer[offset]) << 24 | (255 & buffer[offset + 1]) << 16 | (255 & buffer[offset + 2]) << 8 | (255 & buffer[offset + 3]);
   }

   private static int writeInt(int value, byte[] data, int offset)
   {
      // Stores the value most significant byte first, matching readInt. The fixed return of 4 lets
      // callers advance their offset by the bytes written.
      data[offset++] = (byte) (value >>> 24);
      data[offset++] = (byte) (value >> 16);
      data[offset++] = (byte) (value >> 8);
      data[offset] = (byte) (value >> 0);

      return 4;
   }

   /**
    * Opens with create=true so the delete cannot fail because the store is missing, and closes it
    * again before the delete, which an open store refuses. A RecordStoreException still counts as
    * success.
    */
   private static boolean deleteStore(String name)
   {
      store = null;
      try
      {
         store = RecordStore.openRecordStore(name, true);

         if (store != null)
         {
            store.closeRecordStore();
            RecordStore.deleteRecordStore(name);
            store = null;
         }
      }
      catch (RecordStoreException e) { return true; }
      catch (Exception e) { return false; }

      return true;
   }

   private static byte[] readRecord(String name)
   {
      byte[] data = null;
      store = null;

      try
      {
         // Opening without create makes a missing store throw. The catch below then deletes it
         // through deleteStore and returns null.
         store = RecordStore.openRecordStore(name, false);

         int num = store.getNumRecords();

         // An empty store is removed so that the next load takes the same null path.
         if (num == 0) { store.closeRecordStore(); deleteStore(name); return null; }

         // Only the last record survives the loop. writeRecord always leaves a freshly created
         // store with a single record, so this reads record 1.
         for (int i = 0; i < num; i++)
         {
            data = store.getRecord(i + 1);
         }

         store.closeRecordStore();
      }
      catch (Exception e)
      {
         // Closes the store where it was opened, since an open store cannot be deleted.
         try { if (store != null) store.closeRecordStore(); } catch (Exception f) { }
         deleteStore(name);
         return null;
      }
      return data;
   }

   private static void writeRecord(String name, int size)
   {
      // The old store is dropped first, so the new store holds only the record added here.
      if (deleteStore(name))
      {
         store = null;
         try
         {
            store = RecordStore.openRecordStore(name, true);
            // If the record does not fit, the store is left created but empty. The next readRecord
            // then sees zero records and deletes it.
            if (size > store.getSizeAvailable()) { store.closeRecordStore(); return; }

            store.addRecord(buffer, 0, size);

            store.closeRecordStore();
         }
         catch (Exception e)
         {
            try { if (store != null) store.closeRecordStore(); } catch (Exception f) { }
            // A failed write removes the partial store, so a later load returns null instead of
            // bad bytes.
            deleteStore(name);
         }
      }
   }

   static void loadData(int part)
   {
      byte[] data;

      int offset = 0;

      // Each part reads its own store. A null record leaves every field of that part unchanged.
      if (part == 0)
      {
         data = readRecord("JBZP");
         if (data != null)
         {
            // Skips the saved version prefix using the length of the current version string. The
            // layout assumes both versions have the same length. With version "1.0.2", the
            // language is at byte 5, music at 6 and hints at 7.
            offset += JumpBoy.ms_zMIDletVersion.length();
            HighScores.language = data[offset++];
            MusicPlayer.enabled = data[offset++] == 1;
            HighScores.hintsOn = data[offset] == 1;
         }
      }
      else if (part == 1)
      {
         data = readRecord("JBZS");
         if (data != null)
         {
            GameCanvas.vibrationEnabled = data[0] == 1;
            GameCanvas.pendingAction = data[1];
         }
      }
      else if (part == 2)
      {
         data = readRecord("JBZH");
         if (data != null)
         {
            Profile.endingSeen = data[offset++] == 1;
            Profile.secretUnlocked = data[offset++] == 1;

            // JBZH layout: ending flag, secret flag, 4-byte coin bank from byte 2, then one byte
            // per item count from byte 6.
            Profile.coinBank = readInt(data, offset);
            offset += 4;

            for (int i = 0; i < Profile.itemCounts.length; i++)
            {
               Profile.itemCounts[i] = data[offset++];
            }
         }
      }
      else if (part == 3)
      {
         data = readRecord("JBZR");
         if (data != null)
         {
            // The nine ints come in the same order saveData writes them. The player name bytes and
            // achievement bytes follow from byte 36.
            Profile.bestDistance = readInt(data, offset);
            offset += 4;

            Profile.bestCoins = readInt(data, offset);
            offset += 4;

            Profile.lifetimeCoins = readInt(data, offset);
            offset += 4;

            Profile.gamesPlayed = readInt(data, offset);
            offset += 4;

            Profile.totalDistance = readInt(data, offset);
            offset += 4;

            Profile.kills = readInt(data, offset);
            offset += 4;

            Profile.killsAsCharacter1 = readInt(data, offset);
            offset += 4;

            Profile.bestCombo = readInt(data, offset);
            offset += 4;

            Profile.killsAsCharacter2 = readInt(data, offset);
            offset += 4;

            for (int i = 0; i < HighScores.playerName.length; i++)
            {
               HighScores.playerName[i] = (char) data[offset++];
            }

            for (int i = 0; i < Profile.achievements.length; i++)
            {
               Profile.achievements[i] = data[offset++];
            }

            // Each stored name is read back as exactly 8 characters. saveData writes the name's
            // real length, so names must be 8 characters long for the later offsets to line up.
            int len = 8;
            char[] charBuffer = new char[len];

            for (int i = 0; i < 3; i++)
            {
               for (int j = 0; j < 5; j++)
               {
                  Profile.highScores[i][j] = readInt(data, offset);
                  offset += 4;
                  for (int k = 0; k < charBuffer.length; k++)
                  {
                     charBuffer[k] = (char) data[offset++];
                  }
                  HighScores.names[i][j] = String.valueOf(charBuffer);
               }
            }

            Profile.unlockedStage = data[offset++];
         }
      }
      else if (part == 4)
      {
         data = readRecord("JBZI");

         if (data != null)
         {
            // the record holds exactly the characters of the saved id
            char[] zBytes = new char[data.length];

            for (int i = 0; i < zBytes.length; i++)
            {
               // Each byte becomes one char in the range -128 to 127, mirroring the byte cast in
               // saveData.
               zBytes[i] = (char) data[offset++];
            }

            JumpBoy.ms_zPhoneID = String.valueOf(zBytes);
         }
      }
      // The record bytes are dropped before the collection request, so they can be reclaimed.
      data = null;
      System.gc();
   }

   static void saveData(int part)
   {
      int offset = 0;
      if (part == 0)
      {
         // The version characters are narrowed to single bytes. Only the bytes actually filled,
         // counted by offset, are written.
         buffer = new byte[36];
         try
         {
            char[] mt_zBytes = JumpBoy.ms_zMIDletVersion.toCharArray();
            for (int i = 0; i < mt_zBytes.length; i++)
            {
               buffer[offset++] = (byte) mt_zBytes[i];
            }

            buffer[offset++] = HighScores.language;
            buffer[offset++] = (byte) (MusicPlayer.enabled ? 1 : 0);
            buffer[offset++] = (byte) (HighScores.hintsOn ? 1 : 0);

            writeRecord("JBZP", offset);
         }
         catch (Exception e)
         {
         }
         buffer = null;
      }
      else

      if (part == 1)
      {
         // The buffer has 8 bytes, but only 2 are stored.
         buffer = new byte[8];
         try
         {
            buffer[0] = (byte) (GameCanvas.vibrationEnabled ? 1 : 0);
            buffer[1] = GameCanvas.pendingAction;

            writeRecord("JBZS", 2);
         }
         catch (Exception e)
         {
         }
         buffer = null;
      }
      else

      if (part == 2)
      {
         // Two flag bytes and a 4-byte int leave 10 bytes for item counts. More items would throw,
         // and the exception here is swallowed without writing.
         buffer = new byte[16];
         try
         {
            buffer[0] = (byte) (Profile.endingSeen ? 1 : 0);
            buffer[1] = (byte) (Profile.secretUnlocked ? 1 : 0);

            writeInt(Profile.coinBank, buffer, 2);
            offset = 6;

            for (int i = 0; i < Profile.itemCounts.length; i++)
            {
               buffer[offset++] = Profile.itemCounts[i];
            }

            writeRecord("JBZH", offset);
         }
         catch (Exception e)
         {
         }
         buffer = null;
      }
      else

      if (part == 3)
      {
         buffer = new byte[recordSize];
         try
         {
            offset = writeInt(Profile.bestDistance, buffer, 0);
            offset = writeInt(Profile.bestCoins, buffer, 4);

            offset = writeInt(Profile.lifetimeCoins, buffer, 8);

            offset = writeInt(Profile.gamesPlayed, buffer, 12);
            offset = writeInt(Profile.totalDistance, buffer, 16);
            offset = writeInt(Profile.kills, buffer, 20);
            offset = writeInt(Profile.killsAsCharacter1, buffer, 24);
            offset = writeInt(Profile.bestCombo, buffer, 28);

            offset = writeInt(Profile.killsAsCharacter2, buffer, 32);
            // Each writeInt above returns 4, not a running position, so the offset is set
            // explicitly past the nine ints.
            offset = 36;

            for (int i = 0; i < HighScores.playerName.length; i++)
            {
               buffer[offset++] = (byte) HighScores.playerName[i];
            }

            for (int i = 0; i < Profile.achievements.length; i++)
            {
               buffer[offset++] = Profile.achievements[i];
            }

            for (int i = 0; i < 3; i++)
            {
               for (int j = 0; j < 5; j++)
               {
                  // Each entry is a 4-byte score followed by the name's characters as bytes, in
                  // table-then-slot order, 3 × 5 entries.
                  offset += writeInt(Profile.highScores[i][j], buffer, offset);
                  char[] mt_zBytes = HighScores.names[i][j].toCharArray();
                  for (int k = 0; k < mt_zBytes.length; k++)
                  {
                     buffer[offset++] = (byte) mt_zBytes[k];
                  }
               }
            }

            buffer[offset++] = (byte) Profile.unlockedStage;

            writeRecord("JBZR", offset);
         }
         catch (Exception e)
         {
         }
         buffer = null;
      }
      else if (part == 4)
      {
         // An id longer than 40 characters overflows the buffer. The exception is caught and no
         // record is written.
         buffer = new byte[40];
         try
         {
            char[] mt_zBytes = JumpBoy.ms_zPhoneID.toCharArray();

            for (int i = 0; i < mt_zBytes.length; i++)
            {
               buffer[offset++] = (byte) mt_zBytes[i];
            }

            writeRecord("JBZI", offset);
         }
         catch (Exception e)
         {
         }
         buffer = null;
      }
   }

   /**
    * Loads the String resources for the specified language and page.
    */
   static void loadStrings(int language, int page, String[] strings, short[] indices)
   {
      System.gc();
      try
      {
         DataInputStream is = new DataInputStream(GameCanvas.selfClass.getResourceAsStream(GameCanvas.languageDirs[language]));

         // The resource starts with a table of 4-byte page offsets. For page 2, the code skips 8
         // bytes and reads the int at bytes 8–11. Having consumed 12 bytes, it skips that offset
         // minus 12 to reach the page.
         is.skip(page << 2);

         int wordCount;
         int byteCount;
         {
            byteCount = is.readInt();
            byteCount -= (page << 2) + 4;
            is.skip(byteCount);
         }

         // The page header holds a word count and a character capacity, which sizes the shared
         // char buffer.
         wordCount = is.readShort();
         byteCount = is.readShort();

         int[] wordLengths = new int[wordCount];
         char[] charBuffer = new char[byteCount];

         for (int i = 0; i < wordCount; i++)
         {
            // A length is one byte, or two when the high bit is set: the low 7 bits, plus the next
            // byte shifted by 7. The bytes 85 02 give 5 + 2 × 128 = 261.
            wordLengths[i] = is.readByte();
            if ((wordLengths[i] & 0x80) != 0)
            {
               wordLengths[i] = wordLengths[i] & 0x7f | (is.readByte() << 7);
            }
         }

         for (int i = 0; i < wordCount; i++)
         {
            for (int j = 0; j < wordLengths[i]; j++)
            {
               // readByte is signed, so 256 is added to map each byte into the range 0–255 as a
               // char.
               int c = is.readByte();
               if (c < 0)
               {
                  c += 256;
               }

               charBuffer[j] = (char) c;
            }
            strings[i] = new String(charBuffer, 0, wordLengths[i]);

            if (strings[i].charAt(0) == '\\')
            {
               int len = strings[i].length();
               len /= 6;
               String cad = "";
               for (int j = 0; j < len; j++)
               {
                  String tempo = strings[i].substring(2 + (j * 6), 6 + (j * 6));
                  try
                  {
                     int dm = Integer.parseInt(tempo, 16);
                     cad = new StringBuffer().append(cad).append(String.valueOf((char) dm)).toString();
                  }
                  catch (Exception e)
                  {
                     cad = new StringBuffer().append(cad).append("?").toString();
                     continue;
                  }
               }
               strings[i] = cad;
            }
         }

         // Loading page 1 appends the version string to help entry 2.
         if (page == 1)
         {
            GameCanvas.helpStrings[2] = new StringBuffer().append(GameCanvas.helpStrings[2]).append(JumpBoy.ms_zMIDletVersion).toString();
         }

         is.close();
         is = null;
      }
      catch (Exception e)
      {
      }
      System.gc();
   }
}
