/*
 * Drives the started MIDlet with key presses and checks the static state it leaves behind: the
 * loaded strings and images, the profile counters and record tables after a run, and the pause
 * menu's sound and vibration rows. The tests run in name order on one phone and each relies on
 * where the one before left it. Test d expects the name entered in b in its tables without
 * entering it again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet as a player runs it: start, a run from the main menu to the results, and the pause
 * menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/**
	 * Starts the phone once for the whole class, so every test shares one running MIDlet and its
	 * static fields.
	 */
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	@Test
	public void a_startsToTheMainMenuWithItsStrings()
	{
		// The English text at these indexes shows the strings of language 0 were read at start,
		// along with image 15.
		assertEquals("PLAY", GameCanvas.menuStrings[1]);
		assertEquals("VERSION 1.0.0", GameCanvas.helpStrings[2]);
		assertEquals("ACHIEVEMENTS", GameCanvas.labelStrings[16]);
		assertTrue(Assets.images[15] != null);
	}

	@Test
	public void b_aRunFromTheMainMenuEndsInTheResultsAndIsRecorded() throws Exception
	{
		// Read before the run so the count can be compared with the one the run's end records.
		int played = Profile.gamesPlayed;
		Phone.startRun();
		assertEquals(0, Profile.character);
		// A second of play gives the run a distance above zero, which the first distance record is
		// then checked against.
		Thread.sleep(1000);
		Phone.quitRun();
		// The profile checks come after waiting for state 9, so they read counters the run's end
		// has already updated.
		Phone.waitForState(9);
		assertEquals(played + 1, Profile.gamesPlayed);
		assertTrue(Profile.highScores[0][0] > 0);

		// one OK per queued message, then the name box for the new records
		while (!Profile.messages.isEmpty())
		{
			Phone.press(Phone.FIRE);
		}
		// The name comes back upper-cased and padded with spaces to eight characters, as the
		// assertion shows.
		Phone.enterName("tester");
		Phone.waitForState(2);
		assertEquals("TESTER  ", HighScores.names[0][0]);
	}

	@Test
	public void c_thePauseMenuSetsSoundAndVibration() throws Exception
	{
		Phone.startRun();
		Phone.press(Phone.RIGHT_SOFT);
		// Polls until menuMode is 1, the pause menu, before its rows are read.
		Phone.waitUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Game.menuMode == 1;
			}
		}, "the pause menu");
		// rows: continue, sound, vibration, quit
		assertEquals(4, OptionWheel.itemCount);
		// DOWN moves to the sound row; the first RIGHT turns music off at volume 0 and the second
		// turns it back on at volume 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertFalse(MusicPlayer.enabled);
		assertEquals(0, MusicPlayer.volume);
		Phone.press(Phone.RIGHT);
		assertTrue(MusicPlayer.enabled);
		assertEquals(1, MusicPlayer.volume);
		// The next row is vibration, and one RIGHT turns it off.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertFalse(GameCanvas.vibrationEnabled);
		// the last row quits the run
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// FIRE on the quit row sets menuMode to 2; DOWN then FIRE in that menu is what ends the
		// run before finishResults.
		assertEquals(2, Game.menuMode);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.finishResults();
	}

	@Test
	public void d_aResultGoesBelowStrictlyBetterScoresAndMovesTheLowerScoresAndNamesDown() throws Exception
	{
		// Seeds distance table 0 and combo table 2 so the run lands between known values: a
		// one-second run beats 5 but not 50000, and its combo of 0 ties rows 1 to 4 and goes above
		// them, to row 1.
		int[] distances = { 100000, 50000, 5, 4, 3 };
		int[] combos = { 3, 0, 0, 0, 0 };
		String[] before = { "AAAAAAAA", "BBBBBBBB", "CCCCCCCC", "DDDDDDDD", "EEEEEEEE" };
		System.arraycopy(distances, 0, Profile.highScores[0], 0, 5);
		System.arraycopy(combos, 0, Profile.highScores[2], 0, 5);
		System.arraycopy(before, 0, HighScores.names[0], 0, 5);
		System.arraycopy(before, 0, HighScores.names[2], 0, 5);
		Phone.startRun();
		Thread.sleep(1000);
		Phone.quitRun();
		Phone.waitForState(9);
		Phone.finishResults();

		// recordRank holds the zero-based row the new distance took: 2, below 100000 and 50000.
		// The old 5 and 4 move down one place, and 3 drops off the end.
		assertEquals(2, Profile.recordRank[0]);
		assertTrue(Profile.highScores[0][2] > 5);
		assertEquals(5, Profile.highScores[0][3]);
		assertEquals(4, Profile.highScores[0][4]);
		assertArrayEquals(new String[] { "AAAAAAAA", "BBBBBBBB", "TESTER  ", "CCCCCCCC", "DDDDDDDD" }, HighScores.names[0]);
		// a tie goes above the older equal scores
		assertArrayEquals(new String[] { "AAAAAAAA", "TESTER  ", "BBBBBBBB", "CCCCCCCC", "DDDDDDDD" }, HighScores.names[2]);
	}
}
