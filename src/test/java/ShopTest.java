/*
 * Opens the shop and records screens from the main menu with key presses and checks what a
 * purchase does to the coin bank, the item counts, the store and the next run, then drives
 * ListMenu directly. open presses DOWN row times, then FIRE, and waits for the given state, so it
 * assumes the cursor starts at the top of the main menu in state 2. The tests run in name order,
 * and the records screen in b expects the run that ended in a.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop and the records screen, as a player reaches them from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	private static void open(int row, int state) throws Exception
	{
		for (int i = 0; i < row; i++)
		{
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(state);
	}

	@Test
	public void a_aPurchaseTheBankPaysForIsInTheNextRunAndOneItCannotIsNot() throws Exception
	{
		// 150 coins cannot buy the first item at 300, but they buy the second at 100, leaving 50.
		Profile.coinBank = 150;
		open(1, 4);
		// the first item, an extra life at 300, is more than the bank holds
		Phone.press(Phone.FIRE);
		assertEquals(150, Profile.coinBank);
		assertEquals(0, Profile.itemCounts[0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(50, Profile.coinBank);
		assertEquals(1, Profile.itemCounts[1]);
		Profile.coinBank = 0;
		// Zeroing the bank and reloading part 2 shows the purchase was saved straight away.
		RecordStorage.loadData(2);
		assertEquals(50, Profile.coinBank);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
		Phone.startRun();
		// the weapon bar holds the shield: a tap on its slot uses it
		GameCanvas.instance.pointerPressed(4, 155);
		Phone.waitUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Profile.itemCounts[1] == 0;
			}
		}, "the shield used");
		GameCanvas.instance.pointerReleased(4, 155);
		Phone.quitRun();
		Phone.finishResults();
	}

	@Test
	public void b_theRecordsScreenListsTheRunWithThePlayersName() throws Exception
	{
		open(2, 5);
		// The first row shows rank 1 and the player name padded to eight characters.
		assertEquals("1. TESTER  ", HighScores.list.getSelectedText());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
	}

	@Test
	public void c_listMenuMovesOneCellAKeyPressThenEveryTenthFrameItIsHeld()
	{
		GameCanvas.paused = true;
		// Paused so only the test's own update calls move the list. A cell's value is its second
		// string read as a number, so "100{" gives 100.
		ListMenu menu = new ListMenu(4, 20, 120, 124, 0);
		menu.addItem("A", new String[][] { { "one", "100{" }, { "two", "200{" } }, -1);
		menu.addItem("B", new String[][] { { "three", "300{" } }, -1);
		assertEquals(100, menu.getSelectedValue());
		// The first update after the press moves one cell. Nine more held frames leave it in
		// place, and the tenth moves to the first cell of item B.
		GameCanvas.instance.keyPressed(Phone.DOWN);
		menu.update();
		assertEquals(200, menu.getSelectedValue());
		for (int frame = 1; frame < 10; frame++)
		{
			menu.update();
			assertEquals("two", menu.getSelectedText());
		}
		menu.update();
		assertEquals("three", menu.getSelectedText());
		// Twenty more held frames find no further cell, so the selection stays on the last one,
		// 300.
		for (int frame = 0; frame < 20; frame++)
		{
			menu.update();
		}
		GameCanvas.instance.keyReleased(Phone.DOWN);
		assertEquals(300, menu.getSelectedValue());
		// Holding DOWN never sets confirmed.
		assertTrue(!menu.confirmed);
		GameCanvas.paused = false;
	}

	/**
	 * Reads an int field of ListMenu by reflection; passing null for the list reads a static
	 * field.
	 */
	private static int listField(Object list, String name) throws Exception
	{
		Field field = ListMenu.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(list);
	}

	@Test
	public void d_aShortListStaysAtTheTopAndDrawsEachCellAtItsOwnIndent() throws Exception
	{
		GameCanvas.paused = true;
		Thread.sleep(200);
		// an item with the shop's icon and two cells, then one without an icon
		ListMenu menu = new ListMenu(4, 20, 120, 124, 1);
		// Icon 0 on the first item and -1 on the second; three rows fit, so scrollY stays 0 after
		// an update.
		menu.addItem(null, new String[][] { { "", "" }, { "", "" } }, 0);
		menu.addItem(null, new String[][] { { "", "" } }, -1);
		menu.update();
		assertEquals(0, listField(menu, "scrollY"));

		Image screen = Image.createImage(128, 160);
		DrawUtil.setGraphics(screen.getGraphics());
		menu.paint(GameCanvas.graphics, 0);
		int[] pixel = new int[1];
		int section = listField(null, "sectionHeight");
		int padding = listField(null, "padding");
		// Samples a pixel in the first item's second row: the left edge plus innerPadding, and the
		// top plus two paddings, one section height and 2. Any colour but the new image's white
		// shows something was drawn there.
		screen.getRGB(pixel, 0, 1, 4 + listField(null, "innerPadding"), 20 + 2 * padding + section + 2, 1, 1);
		assertTrue(pixel[0] != 0xFFFFFFFF);
		GameCanvas.paused = false;
	}
}
