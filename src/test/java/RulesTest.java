/*
 * Calls game methods directly on their static state while GameCanvas.paused holds the started
 * MIDlet's loop, so a check does not race with frames. The tests cover the stage unlock offer,
 * unit conversion, random ranges, text wrapping and measuring, image tints and the announcement
 * queue. gameField reads or writes private static fields of Game by reflection. Tests that queue
 * messages empty Profile.messages again so the queue starts empty elsewhere.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, with the MIDlet started and its loop held still.
 */
public class RulesTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
		// The short sleep lets a frame already under way finish before the tests change the shared
		// fields.
		GameCanvas.paused = true;
		Thread.sleep(200);
	}

	@AfterClass
	public static void release()
	{
		// Lets the loop run again once every test here is done.
		GameCanvas.paused = false;
	}

	/**
	 * Sets the named private static field of Game when value is not null, then returns the field's
	 * current value, so passing null only reads it.
	 */
	private static Object gameField(String name, Object value) throws Exception
	{
		Field field = Game.class.getDeclaredField(name);
		field.setAccessible(true);
		if (value != null)
		{
			field.set(null, value);
		}
		return field.get(null);
	}

	@Test
	public void theUnlockOfferNamesTheHighestStageTheCoinsPayForAndUnlocksThatOne() throws Exception
	{
		// With 260 coins and none from the run, stage 2 at 250 is the highest stage the bank pays
		// for, so it is the one offered.
		Profile.unlockedStage = 0;
		Profile.coinBank = 260;
		gameField("stageIndex", Byte.valueOf((byte)2));
		gameField("runCoins", Integer.valueOf(0));
		// State 36 is where enterState builds the offer text into messageLines.
		GameCanvas.currentState = 36;
		Game.enterState();
		assertEquals("UNLOCK STAGE 2 FOR 250 {?", ((String[])gameField("messageLines", null))[0]);

		// YES spends the price; the run's end unlocks the offered stage, not the one reached
		Game.update();
		assertEquals(4, Game.menuMode);
		// Cursor 0 is the YES row of the menu in mode 4. The press and release around each update
		// give the game exactly one key event.
		OptionWheel.cursor = 0;
		GameCanvas.instance.keyPressed(Phone.FIRE);
		Game.update();
		GameCanvas.instance.keyReleased(Phone.FIRE);
		// State 37 then ends the run and applies the unlock: 260 - 250 leaves 10 coins, and
		// unlockedStage goes from 0 to 1.
		GameCanvas.currentState = 37;
		GameCanvas.instance.keyPressed(Phone.FIRE);
		Game.update();
		GameCanvas.instance.keyReleased(Phone.FIRE);
		assertEquals(1, Profile.unlockedStage);
		assertEquals(10, Profile.coinBank);

		// a bank that pays for no stage is told the price of the stage reached
		Profile.unlockedStage = 0;
		Profile.coinBank = 100;
		GameCanvas.currentState = 36;
		Game.enterState();
		// 100 coins pay for no stage, so the message gives 300, the price of the stage reached.
		assertEquals("COLLECT 300 { TO UNLOCK THE NEXT STAGE.", ((String[])gameField("messageLines", null))[0]);
		// Clears the messages these states queued so later tests see an empty queue.
		Profile.messages.removeAllElements();
	}

	@Test
	public void convertFromMetersScalesToFeetAndMiles()
	{
		JumpBoy.ms_zMeasureUnits = JumpBoy.UNIT_FEET;
		// 100 m truncates to 328 ft. Miles come back in hundredths: 100 m is 0.062 mi, giving 6,
		// while 16 m is under 0.01 mi and gives 0.
		assertEquals(328, JumpBoy.convertFromMeters(100));
		JumpBoy.ms_zMeasureUnits = JumpBoy.UNIT_MILES;
		assertEquals(6, JumpBoy.convertFromMeters(100));
		assertEquals(0, JumpBoy.convertFromMeters(16));
		JumpBoy.ms_zMeasureUnits = JumpBoy.UNIT_METER;
		assertEquals(100, JumpBoy.convertFromMeters(100));
	}

	@Test
	public void randomRangeStaysWithinItsBounds()
	{
		boolean lowSeen = false;
		for (int i = 0; i < 5000; i++)
		{
			// Both bounds are inclusive; 5000 draws make it very likely the low bound shows up at
			// least once.
			int value = GameCanvas.randomRange(-273, -136);
			assertTrue(value >= -273 && value <= -136);
			lowSeen |= value == -273;
		}
		assertTrue(lowSeen);
	}

	@Test
	public void wrapLinesBreaksAtSpacesAndStartsEachStringOnANewLine()
	{
		// Returns a line count: each array element starts its own line, so "GO!" and "OK" take two
		// lines even though both would fit in 112 pixels.
		assertEquals(1, TextRenderer.wrapLines(new String[] { "GO!" }, 112, 0, 0));
		assertEquals(2, TextRenderer.wrapLines(new String[] { "GO!", "OK" }, 112, 0, 0));
		String sentence = "JUMP FROM WALL TO WALL WITH 5, FIRE OR A TAP. LEFT AND RIGHT JUMP TOWARDS THAT SIDE.";
		int lines = TextRenderer.wrapLines(new String[] { sentence }, 112, 0, 0);
		assertTrue(lines >= 3);
		// g_nCharCount ends equal to the sentence's length, so breaking at spaces drops no
		// characters from the count.
		assertEquals(sentence.length(), TextRenderer.g_nCharCount);
	}

	@Test
	public void theEuroSignHasTheWidthOfItsGlyph()
	{
		// In font 0 the euro sign measures 5 pixels, its glyph's width.
		assertEquals(5, TextRenderer.measureWidth(0, "\u20ac", 0));
	}

	@Test
	public void aTintMultipliesTheImageAndABossReloadPutsItBack()
	{
		int[] pixel = new int[1];
		// Image 9 is loaded fresh here. Its top-left pixel is white, as the last check shows, so
		// multiplying by 0x4080C0 gives that colour with full alpha.
		Assets.reset();
		Assets.loadImage(9);
		Assets.finishLoading(false);
		Assets.tintImage(9, 0x4080C0);
		Assets.images[9].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF4080C0, pixel[0]);

		// With reloading set, finishLoading(true) applies the kept tint again to the reloaded
		// image.
		Assets.reloading = true;
		Assets.loadImage(9);
		Assets.finishLoading(true);
		Assets.images[9].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF4080C0, pixel[0]);

		// a new run forgets the tints
		Assets.reset();
		Assets.loadImage(9);
		Assets.finishLoading(false);
		Assets.images[9].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFFFFFFFF, pixel[0]);
	}

	@Test
	public void announceQueuesAchievementsRecordsAndWorldsInOrder()
	{
		Profile.messages.removeAllElements();
		// Arguments are kind, index, value and unit. Kind 0 announces achievement 3, kind 1 a
		// record at rank 2 with 120 mts, and kind 2 a world, and the queue keeps them in call
		// order.
		Profile.announce(0, 3, 0, null);
		Profile.announce(1, 2, 120, "mts");
		Profile.announce(2, 1, 0, null);
		assertEquals("ACHIEVEMENT: COMBO 10", Profile.messages.elementAt(0));
		assertEquals("NEW RECORD #2: 120 mts", Profile.messages.elementAt(1));
		assertEquals("NEW WORLD: NIGHT TOWER", Profile.messages.elementAt(2));
		Profile.messages.removeAllElements();
	}
}
