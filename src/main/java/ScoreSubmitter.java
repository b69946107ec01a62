/*
 * Sends the player's scores to an online score service and reads back the rankings into the
 * HighScores tables. The URL carries the name and three scores when sending, plus any stored id. A
 * connection is tried with a wifi interface suffix and then without it, and the whole response is
 * read as text. A bracket-nesting parser fills one rank table per second-level list and one entry
 * per third-level list. Any text after the tables gives a new id, which is saved through
 * RecordStorage part 4. connectionStatus reports the outcome, and the raw response is returned on
 * both the normal and failure paths.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Helper class for submitting scores online and reading the online rankings
 */

public final class ScoreSubmitter
{
   public static String keyframes[] = new String[] { "0,99", "1,79", "2,99", "5,99" };

   /**
    * 0 while a request runs, 1 when a connection was opened, 2 when none was or the tables were
    * never filled.
    */
   public static int connectionStatus = 2;

   public static String submitScore(boolean send, String pName, String score1, String score2, String score3)
   {
      String url;
      StreamConnection stream;
      InputStream in;
      StringBuffer buffer;
      int ch;
      String scoreString;
      String levelString;

      connectionStatus = 0;
      stream = null;
      in = null;
      buffer = new StringBuffer();
      scoreString = "";
      levelString = "";
      try
      {
         url = "http://www.scores.example/jumpboy/score.php?num=5";
         if (send)
         {
            int len = pName.length();
            // Trims trailing spaces but never the first character, so "BOB   " becomes "BOB" and
            // an all-space name keeps one space.
            for (int i = len - 1; i > 0; i--)
            {
               if (pName.charAt(i) != ' ')
               {
                  break;
               }
               len--;
            }
            pName = pName.substring(0, len);
            // Percent-encodes the name, so a space or a separator in it stays part of the name.
            StringBuffer name = new StringBuffer();
            for (int i = 0; i < pName.length(); i++)
            {
               char c = pName.charAt(i);
               if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
               {
                  name.append(c);
               }
               else
               {
                  // A space (0x20) gives 0x120, hex "120", and dropping the leading 1 leaves
                  // "%20". Only the low byte of each char is encoded.
                  name.append('%').append(Integer.toHexString(0x100 | c & 0xFF).substring(1));
               }
            }
            url = new StringBuffer().append(url).append("&name=").append(name).append("&score1=").append(score1).append("&score2=").append(score2).append("&score3=").append(score3).toString();
         }
         if (JumpBoy.ms_zPhoneID != null)
         {
            url = new StringBuffer().append(url).append("&id=").append(JumpBoy.ms_zPhoneID).toString();
         }

         try
         {
            // Mode 3 is read-write for sending and 1 is read-only, with timeouts requested. If the
            // suffixed URL throws, the plain URL is tried next.
            stream = (StreamConnection) Connector.open(new StringBuffer().append(url).append(";interface=wifi").toString(), send ? 3 : 1, true);
         }
         catch (Exception e1)
         {
            stream = null;
         }
         try
         {
            if (stream == null)
            {
               stream = (StreamConnection) Connector.open(url, send ? 3 : 1, true);
            }
         }
         catch (Exception e2)
         {
            // If both opens fail, the stream stays null and openInputStream throws. The Throwable
            // handler then sets status 2.
            stream = null;
         }
         in = stream.openInputStream();
         while ((ch = in.read()) != -1)
         {
            buffer.append((char) ch);
         }
         // Slots not filled by the response keep a zero score and a row of dashes.
         for (int i = 0; i < HighScores.rankScores.length; i++)
         {
            for (int j = 0; j < HighScores.rankScores[i].length; j++)
            {
               HighScores.rankScores[i][j] = 0;
               HighScores.rankTags[i][j] = "--------";
            }
         }
         // h is the table, k the entry within it, mode the comma-separated field, and open the
         // bracket depth.
         int h = 0;
         int k = 0;
         int mode = 0;
         int open = 0;
         int i = 0;
         while (i < buffer.length())
         {
            char c;
            // Depth 2 starts a table and resets k. Depth 3 starts an entry and clears its fields.
            if ((c = buffer.charAt(i)) == '[')
            {
               if (++open == 2)
               {
                  k = 0;
               }
               else if (open == 3)
               {
                  // Entries past the array capacity are skipped; their closing bracket only
                  // advances k.
                  if (k < HighScores.rankTags[h].length)
                  {
                     HighScores.rankNames[h][k] = "";
                     HighScores.rankTags[h][k] = "";
                     HighScores.rankScores[h][k] = 0;
                     mode = 0;
                  }
               }
            }
            else if (c == ',')
            {
               // Field order inside an entry: name, tag, score, an ignored field, level. A comma
               // between entries also counts here, but the next '[' resets mode.
               mode++;
            }
            else if (c == ']')
            {
               // Closing a table advances h, and parsing stops once every table is filled.
               if (open == 2)
               {
                  h++;
                  if (h >= HighScores.rankTags.length)
                  {
                     break;
                  }
               }
               if (open == 3)
               {
                  if (k < HighScores.rankTags[h].length)
                  {
                     // An entry such as ["ANA","XY",1500,0,4] gives score 1500 and level 4. An
                     // empty or non-numeric field throws into the Throwable handler.
                     HighScores.rankScores[h][k] = Integer.parseInt(scoreString);
                     HighScores.rankLevels[h][k] = (byte) Integer.parseInt(levelString);
                  }
                  scoreString = "";
                  levelString = "";
                  k++;
               }
               open--;
            }
            else if (c != '"' && k < HighScores.rankTags[h].length)
            {
               // Quotes are skipped. The remaining characters build the field selected by mode,
               // one character at a time.
               if (mode == 0)
               {
                  HighScores.rankNames[h][k] = new StringBuffer().append(HighScores.rankNames[h][k]).append(String.valueOf(c)).toString();
               }
               if (mode == 1)
               {
                  HighScores.rankTags[h][k] = new StringBuffer().append(HighScores.rankTags[h][k]).append(String.valueOf(c)).toString();
               }
               if (mode == 2)
               {
                  scoreString = new StringBuffer().append(scoreString).append(String.valueOf(c)).toString();
               }
               if (mode == 4)
               {
                  levelString = new StringBuffer().append(levelString).append(String.valueOf(c)).toString();
               }
            }
            i++;
         }
         // Parsing resumes where the ranking loop stopped. The text after the next '[', minus its
         // last character, becomes the id, so "[abc123]" yields "abc123".
         if (JumpBoy.ms_zPhoneID == null)
         {
            while (i < buffer.length())
            {
               char c;
               if ((c = buffer.charAt(i)) == '[')
               {
                  JumpBoy.ms_zPhoneID = buffer.toString().substring(i + 1, buffer.length() - 1);
                  RecordStorage.saveData(4);
                  break;
               }
               i++;
            }
         }
      }
      catch (Throwable e)
      {
         // Failures close what was opened and report status 1 only if a stream was obtained.
         connectionStatus = stream != null ? 1 : 2;

         // A null first tag means the failure came before the tables were reset, so the status
         // becomes 2.
         if (HighScores.rankTags[0][0] == null)
         {
            connectionStatus = 2;
         }
         if (stream != null)
         {
            try
            {
               stream.close();
            }
            catch (IOException ioe)
            {
               throw ScoreSubmitter.<RuntimeException>rethrow(ioe);
            }
         }
         if (in != null)
         {
            try
            {
               in.close();
            }
            catch (IOException ioe)
            {
               throw ScoreSubmitter.<RuntimeException>rethrow(ioe);
            }
         }
         return buffer.toString();
      }
      // The normal path applies the same status rules and cleanup as the failure path.
      connectionStatus = stream != null ? 1 : 2;

      if (HighScores.rankTags[0][0] == null)
      {
         connectionStatus = 2;
      }
      if (stream != null)
      {
         try
         {
            stream.close();
         }
         catch (IOException ioe)
         {
            throw ScoreSubmitter.<RuntimeException>rethrow(ioe);
         }
      }
      if (in != null)
      {
         try
         {
            in.close();
         }
         catch (IOException ioe)
         {
            throw ScoreSubmitter.<RuntimeException>rethrow(ioe);
         }
      }
      return buffer.toString();
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      // The unchecked cast is erased, so the original IOException itself is thrown. The
      // RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }
}
