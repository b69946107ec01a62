import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in MicroEmulator, in this JVM, and drives it through its keys.
 */
final class Phone
{
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	/**
	 * Headless.main runs once per JVM. Every test class shares that MIDlet and finds it where the
	 * previous class left it.
	 */
	private static boolean started;

	/**
	 * Starts the MIDlet once and waits for the main menu.
	 */
	static void start() throws Exception
	{
		if (!started)
		{
			started = true;
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "JumpBoy" });
		}
		waitForState(2);
	}

	static void press(int keyCode) throws InterruptedException
	{
		GameCanvas.instance.keyPressed(keyCode);
		// The pauses let the MIDlet's own thread see the key go down and then up before the next
		// key.
		Thread.sleep(150);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(100);
	}

	static void waitForState(final int state) throws Exception
	{
		waitUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return JumpBoy.ms_bStarted && GameCanvas.instance != null && GameCanvas.currentState == state && !GameCanvas.initializing;
			}
		}, "state " + state);
		Thread.sleep(300);
	}

	static void waitUntil(Callable<Boolean> condition, String what) throws Exception
	{
		// Each wait gets twenty seconds, and the failure message shows the state reached.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * From the main menu: PLAY, then START on the new-game screen, and waits for play.
	 */
	static void startRun() throws Exception
	{
		// Forces the first row, PLAY, whatever row an earlier test left selected.
		OptionWheel.cursor = 0;
		press(FIRE);
		waitForState(3);
		press(FIRE);
		waitForState(32);
	}

	/**
	 * In play: the pause menu's last row, QUIT, then YES.
	 */
	static void quitRun() throws Exception
	{
		press(RIGHT_SOFT);
		waitUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Game.menuMode == 1;
			}
		}, "the pause menu");
		// UP from the first row wraps to QUIT.
		press(UP);
		press(FIRE);
		waitUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Game.menuMode == 2;
			}
		}, "the quit question");
		press(DOWN);
		press(FIRE);
	}

	/**
	 * On the results screen: OK to every message, then back on the main menu. The player has a
	 * name already, so none is asked for.
	 */
	static void finishResults() throws Exception
	{
		"TESTER  ".getChars(0, 8, HighScores.playerName, 0);
		waitForState(9);
		// One FIRE per queued message, until the screen leaves state 9.
		while (GameCanvas.currentState == 9)
		{
			press(FIRE);
		}
		waitForState(2);
	}

	/**
	 * Waits for the lcdui name box, types the name and presses its OK.
	 */
	static void enterName(String name) throws Exception
	{
		waitUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return HighScores.nameBox != null && JumpBoy.ms_vDisplay.getCurrent() == HighScores.nameBox;
			}
		}, "the name box");
		HighScores.nameBox.setString(name);
		// Called directly with a null Command, so the listener must not depend on which command
		// fired.
		HighScores.listener.commandAction(null, HighScores.nameBox);
	}
}
