/*
 * Walks the options and help screens with key presses and calls RecordStorage directly: a load
 * from an empty store, a full save and load round trip, and the decoding of a language resource.
 * The tests run in name order on one started phone, and each screen test returns to state 2 so the
 * next one starts from the main menu. saveData and loadData take parts 0 to 4 and move the shared
 * static fields of Profile, HighScores, GameCanvas, MusicPlayer and JumpBoy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options, help and the record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	@Test
	public void a_anEmptyRecordStoreLeavesTheDefaults() throws Exception
	{
		// Creates the JBZR store if it is absent, leaving it without records. Loading part 3 then
		// keeps the game count at 0 and the names at the eight-dash placeholder.
		RecordStore.openRecordStore("JBZR", true).closeRecordStore();
		RecordStorage.loadData(3);
		assertEquals(0, Profile.gamesPlayed);
		assertEquals("--------", HighScores.names[0][0]);
	}

	@Test
	public void b_choosingALanguageReloadsEveryStringAndIsSaved() throws Exception
	{
		// Four DOWN presses reach the options row, which opens as state 7.
		for (int i = 0; i < 4; i++)
		{
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(7);
		// RIGHT moves the language from 0 to 1; the screen stays in state 7 while every string
		// table is reloaded in the new language.
		Phone.press(Phone.RIGHT);
		Phone.waitForState(7);
		assertEquals("JUGAR", GameCanvas.menuStrings[1]);
		assertEquals("VERSIÓN 1.0.0", GameCanvas.helpStrings[2]);
		assertEquals("LOGROS", GameCanvas.labelStrings[16]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
		// Resetting the field and reloading part 0 shows the choice was written to the store when
		// the screen closed.
		HighScores.language = 0;
		RecordStorage.loadData(0);
		assertEquals(1, HighScores.language);
	}

	@Test
	public void c_theHelpPagesTurnWithUpAndDown() throws Exception
	{
		// The row below the start opens help as state 8. With more than one page, DOWN turns to
		// page 1, and two UP presses stop at page 0 rather than going below it.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(8);
		assertTrue(HighScores.helpPages > 1);
		Phone.press(Phone.DOWN);
		assertEquals(1, HighScores.helpPage);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, HighScores.helpPage);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
	}

	@Test
	public void d_aSaveComesBackWholeInAFreshLoad() throws Exception
	{
		// Pausing the loop keeps the game from writing these fields between the save and the
		// reload.
		GameCanvas.paused = true;
		HighScores.language = 2; MusicPlayer.enabled = false; HighScores.hintsOn = false;
		GameCanvas.vibrationEnabled = false; GameCanvas.pendingAction = 3;
		Profile.endingSeen = true; Profile.secretUnlocked = true; Profile.coinBank = 777;
		Profile.itemCounts = new byte[] { 1, 2, 3, 4, 5 };
		Profile.bestDistance = 11; Profile.bestCoins = 12; Profile.lifetimeCoins = 13; Profile.gamesPlayed = 14;
		Profile.totalDistance = 15; Profile.kills = 16; Profile.killsAsCharacter1 = 17; Profile.bestCombo = 18;
		Profile.killsAsCharacter2 = 19; Profile.achievements[12] = 1; Profile.highScores[1][4] = 99;
		Profile.unlockedStage = 6;
		"SAVED   ".getChars(0, 8, HighScores.playerName, 0);
		HighScores.names[2][3] = "NAMED   ";
		JumpBoy.ms_zPhoneID = "phone42";
		// Parts 0 to 4 between them hold every field set above, and each part is saved in turn.
		for (int part = 0; part < 5; part++)
		{
			RecordStorage.saveData(part);
		}
		// a save replaces the store: the options were saved before, and one record is left
		RecordStore saved = RecordStore.openRecordStore("JBZP", false);
		assertEquals(1, saved.getNumRecords());
		saved.closeRecordStore();

		// Every field is set to a different value, so each assertion below can pass only if
		// loadData restored it.
		HighScores.language = 0; MusicPlayer.enabled = true; HighScores.hintsOn = true;
		GameCanvas.vibrationEnabled = true; GameCanvas.pendingAction = -1;
		Profile.endingSeen = false; Profile.secretUnlocked = false; Profile.coinBank = 0;
		Profile.itemCounts = new byte[5];
		Profile.bestDistance = 0; Profile.bestCoins = 0; Profile.lifetimeCoins = 0; Profile.gamesPlayed = 0;
		Profile.totalDistance = 0; Profile.kills = 0; Profile.killsAsCharacter1 = 0; Profile.bestCombo = 0;
		Profile.killsAsCharacter2 = 0; Profile.achievements[12] = 0; Profile.highScores[1][4] = 0;
		Profile.unlockedStage = 0;
		"        ".getChars(0, 8, HighScores.playerName, 0);
		HighScores.names[2][3] = "--------";
		JumpBoy.ms_zPhoneID = null;
		for (int part = 0; part < 5; part++)
		{
			RecordStorage.loadData(part);
		}

		assertEquals(2, HighScores.language);
		assertFalse(MusicPlayer.enabled);
		assertFalse(HighScores.hintsOn);
		assertFalse(GameCanvas.vibrationEnabled);
		assertEquals(3, GameCanvas.pendingAction);
		assertTrue(Profile.endingSeen && Profile.secretUnlocked);
		assertEquals(777, Profile.coinBank);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Profile.itemCounts);
		// The nine counters are compared as one array, so a mismatch shows which position differs.
		assertArrayEquals(new int[] { 11, 12, 13, 14, 15, 16, 17, 18, 19 }, new int[] { Profile.bestDistance, Profile.bestCoins, Profile.lifetimeCoins, Profile.gamesPlayed,
			Profile.totalDistance, Profile.kills, Profile.killsAsCharacter1, Profile.bestCombo, Profile.killsAsCharacter2 });
		assertEquals(1, Profile.achievements[12]);
		assertEquals(99, Profile.highScores[1][4]);
		assertEquals(6, Profile.unlockedStage);
		assertEquals("SAVED   ", new String(HighScores.playerName));
		assertEquals("NAMED   ", HighScores.names[2][3]);
		assertEquals("phone42", JumpBoy.ms_zPhoneID);
		GameCanvas.paused = false;
	}

	@Test
	public void e_loadStringsDecodesEscapedStringsAndTwoByteLengths() throws Exception
	{
		// A word of 130 characters, cycling A to Z, is longer than 127 and so needs the two-byte
		// length form.
		StringBuffer longWord = new StringBuffer();
		for (int i = 0; i < 130; i++)
		{
			longWord.append((char)('A' + i % 26));
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(page);
		out.writeShort(2);
		out.writeShort(130);
		out.writeByte(12);
		out.writeByte(130 & 0x7f | 0x80);
		out.writeByte(130 >> 7);
		out.writeBytes("\\u00e9\\u20ac");
		out.writeBytes(longWord.toString());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(file);
		// Three ints of 12 make a 12-byte header, so the page starts at byte 12, right after them.
		header.writeInt(12);
		header.writeInt(12);
		header.writeInt(12);
		header.write(page.toByteArray());
		// Written into target/test-classes so the resource is found on the test class path as
		// /lng_test.
		FileOutputStream resource = new FileOutputStream("target/test-classes/lng_test");
		resource.write(file.toByteArray());
		resource.close();

		String[] strings = new String[2];
		String english = GameCanvas.languageDirs[0];
		// Points language 0 at the test file and then restores the English directory, so other
		// tests load the real strings.
		GameCanvas.languageDirs[0] = "/lng_test";
		RecordStorage.loadStrings(0, 0, strings, null);
		GameCanvas.languageDirs[0] = english;
		assertEquals("\u00e9\u20ac", strings[0]);
		assertEquals(longWord.toString(), strings[1]);
	}
}
