/*
 * Runs the game loop on its own thread and serves as the one full-screen canvas for drawing and
 * input. run loads fonts and music. Each iteration then initializes any pending state, updates
 * HighScores for states below 30 or Game for the rest, updates music, repaints, and paces itself
 * to frameDelayMs. paint uses the same split, or draws a loading bar while Assets.active. Key and
 * pointer callbacks only record input into static fields, which update code later reads through
 * pollKey, isPointerInRect and the soft-key tap checks.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	static GameCanvas instance;
	static int currentState;
	static int nextState;
	static int previousState;
	private static int tickAccumulator;
	static int frameCount;
	private static boolean stateChangePending;
	static boolean initializing = true;
	public static int timeTicks;
	private static int elapsedFrames;
	private static long frameStartMillis;
	private static long lastFrameMillis;
	static int frameRate = 30;
	private static int frameDelayMs = 33;
	public static boolean paused;
	static boolean exitRequested = false;
	static boolean musicHold;
	static byte pendingAction = -1;
	private static int[] stringCounts = { 123, 41, 17 };
	static String[] languageDirs = { "/lng_en", "/lng_sp", "/lng_br" };
	static String[] menuStrings = new String[stringCounts[0]];
	static String[] helpStrings = new String[stringCounts[1]];
	static String[] labelStrings = new String[stringCounts[2]];
	static String[] languageNames = { "ENGLISH", "ESPAÑOL", "PORTUGUÊS (BR)" };
	static Class selfClass;
	private static Font smallFont;
	/**
	 * MIDP system face, bold style, small size; its height, less 2, sets the loading bar's height.
	 */
	private static int fontHeight = (smallFont = Font.getFont(0, 1, 8)).getHeight() - 2;
	private static int barY = 80 - (fontHeight >> 1);
	static boolean vibrationEnabled = true;
	static boolean vibrating = false;
	/**
	 * A fixed seed gives the same random sequence on every run.
	 */
	private static Random random = new Random(0L);
	static DrawUtil graphics = new DrawUtil();
	/**
	 * One bit per input: game actions UP, DOWN, LEFT, RIGHT and FIRE in bits 0 to 4, key codes -6,
	 * -7, '#', '*' and -8 in bits 5 to 9, and digits '0' to '9' in bits 10 to 19.
	 */
	private static int keyMask;
	static boolean pointerEnabled = false;
	static int pointerX;
	static int pointerY;
	static int pressX;
	static int pressY;
	/**
	 * 0 when released, 1 after a press, 2 while dragging.
	 */
	static int pointerState = 0;
	/**
	 * Counts drag events since the last press; isPointerInRect sets it to 5 so that a consumed
	 * press stops counting as held.
	 */
	private static int dragCount = 0;
	private static boolean softLeftHeld;
	private static boolean softRightHeld;
	private static boolean softMidHeld;

	public GameCanvas()
	{
		selfClass = this.getClass();
		paused = false;
		timeTicks = 0;
		System.gc();
		setFullScreenMode(true);
		setTitle(null);
	}

	/**
	 * fps must be nonzero because the delay is 1000 / fps; integer division truncates, so 15 fps
	 * gives 66 ms rather than 66.7.
	 */
	static void setFps(int fps)
	{
		frameRate = fps;
		frameDelayMs = 1000 / frameRate;
	}

	public final void run()
	{
		instance = this;
		System.gc();
		pointerEnabled = hasPointerEvents() && hasPointerMotionEvents();
		TextRenderer.buildGlyphTable();
		TextRenderer.loadFirstImage(0, "/fnt_small.png");
		TextRenderer.loadImage(1, "/fnt_big1.png", 0);
		TextRenderer.loadImage(1, "/fnt_big2.png", 1);
		elapsedFrames = 1;
		lastFrameMillis = System.currentTimeMillis();
		MusicPlayer.init();
		setFps(15);
		setState(1);

		while(!exitRequested)
		{
			if(!paused)
			{
				// Exceptions from initialization or update are swallowed, so one failing tick does
				// not end the loop.
				try
				{
					if(stateChangePending || currentState != nextState)
					{
						initState(nextState);
						// Restarting the clock keeps the time spent initializing from being
						// counted as elapsed frames.
						lastFrameMillis = System.currentTimeMillis();
					}

					if(currentState < 30)
					{
						HighScores.update();
					}
					else
					{
						Game.update();
					}

					MusicPlayer.update();
				}
				catch (Exception e)
				{
				}

				// Adds whole frame periods rather than 1, so it runs ahead of frameCount when
				// frames are late; initState resets both.
				tickAccumulator += elapsedFrames;
				++frameCount;
				++timeTicks;
				instance.repaint();
			}

			frameStartMillis = System.currentTimeMillis();
			// Counts whole frame periods since lastFrameMillis: at 15 fps (66 ms), 150 ms gives 2,
			// and the spare 18 ms carries over because lastFrameMillis advances by only 132.
			elapsedFrames = (int)((frameStartMillis - lastFrameMillis) / frameDelayMs);
			// After a long stall the value stays capped at 5 on each iteration until
			// lastFrameMillis catches up.
			if(elapsedFrames > 5)
			{
				elapsedFrames = 5;
			}

			// When running ahead of schedule, the thread yields until one full period has passed,
			// then counts it as one frame.
			if(elapsedFrames == 0)
			{
				elapsedFrames = 1;

				while(System.currentTimeMillis() - lastFrameMillis < frameDelayMs)
				{
					Thread.yield();
				}
			}

			try
			{
				Thread.sleep(5L);
			}
			catch (InterruptedException e)
			{
			}

			lastFrameMillis += elapsedFrames * frameDelayMs;
		}

		try
		{
			MusicPlayer.release();
			JumpBoy.ms_vInstance.destroyApp(true);
			JumpBoy.ms_vInstance.notifyDestroyed();
			JumpBoy.ms_vMain = null;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Requests a state change by storing the next state and
	 * marking that initialization should run on the next tick.
	 *
	 * @param state next state
	 */
	static void setState(int state)
	{
		nextState = state;
		stateChangePending = true;
	}

	/**
	 * Performs any initialization the given state requires.
	 * Runs on the game loop thread.
	 *
	 * @param state state to be initialized
	 */
	private static void initState(int state)
	{
		try
		{
			System.gc();
			// While this is true, paint draws nothing for the state; it is cleared afterwards even
			// if initialization throws.
			initializing = true;
			previousState = currentState;
			nextState = state;
			currentState = state;
			frameCount = 0;
			tickAccumulator = 0;
			stateChangePending = false;
			System.gc();
			if(state < 30)
			{
				HighScores.init();
			}
			else
			{
				Game.enterState();
			}
		}
		catch (Exception e)
		{
		}

		initializing = false;
	}

	/**
	 * Labels are menuStrings indexes, and -1 skips a side. The left label is placed at x 1 and the
	 * right at x 125, both less DrawUtil.getOffsetX(), at y 159. A side whose soft key is held by
	 * touch ORs 256 into its style.
	 */
	static void drawSoftKeys(int leftLabel, int middleLabel, int rightLabel)
	{
		int offsetX = DrawUtil.getOffsetX();
		int pressedStyle;
		if(leftLabel != -1)
		{
			pressedStyle = softLeftHeld ? 256 : 0;
			TextRenderer.drawText(graphics, 1, menuStrings[leftLabel], 1 - offsetX, 159, -1, 68 | pressedStyle, -1);
		}

		if(rightLabel != -1)
		{
			pressedStyle = softRightHeld ? 256 : 0;
			TextRenderer.drawText(graphics, 1, menuStrings[rightLabel], 128 - offsetX - 3, 159, -1, 72 | pressedStyle, -1);
		}

	}

	/**
	 * nextInt may be negative and Java's % keeps the sign of the dividend, so the remainder is
	 * made positive: randomRange(-273, -136) gives -273 plus a value between 0 and 137.
	 */
	static int randomRange(int min, int max)
	{
		// When max is below min, the divisor's absolute value is used: randomRange(-136, -273)
		// divides by 136 and gives -136 to -1. A max equal to min - 1 divides by zero.
		return min + Math.abs(random.nextInt() % Math.abs(max + 1 - min));
	}

	/**
	 * A bound of 8 gives 0 to 7; a negative bound keeps nextInt's sign, so -8 gives -7 to 7; a
	 * bound of 0 divides by zero.
	 */
	static int randomBelow(int bound)
	{
		return bound < 0 ? random.nextInt() % -bound : Math.abs(random.nextInt()) % bound;
	}

	public final void paint(Graphics g)
	{
		try
		{
			DrawUtil.setGraphics(g);
			DrawUtil draw = graphics;
			if(Assets.active)
			{
				if(++Assets.paintCount == 1)
				{
					draw.setColor(0);
					draw.setAlpha(200);
					DrawUtil.fillRect(0, 70, 128, 20);
					draw.setAlpha(255);
				}

				draw.setColor(16777215);
				DrawUtil.fillRect(0, 70, 128, 1);
				DrawUtil.fillRect(0, 90, 128, 1);
				DrawUtil.drawRect(41, barY - 2, 46, fontHeight + 3);
				draw.setColor(0);
				DrawUtil.fillRect(43, barY, 43, fontHeight);
				draw.setColor(16746496);
				// Fills the 43-pixel interior in proportion to loaded/total: 30 of 60 assets fills
				// 21 pixels. A total of 0 throws, and the catch below drops the rest of the frame.
				DrawUtil.fillRect(43, barY, 43 * Assets.loaded / Assets.total, fontHeight);
				// Uses a 0 to 360 scale first: 1 of 3 gives 120, then 120 * 100 / 360 = 33
				// percent.
				int progress = Assets.loaded * 360 / Assets.total;
				String percent = (new StringBuffer()).append(progress * 100 / 360).append("%").toString();
				DrawUtil.setFont(smallFont);
				draw.setColor(16746496);
				DrawUtil.drawString(percent, 85 - smallFont.stringWidth(percent), 80 - (smallFont.getBaselinePosition() >> 1) - 1, 0);
				// redraw the text in black over the filled part of the bar
				DrawUtil.setClip(43, barY, 43 * Assets.loaded / Assets.total, fontHeight);
				draw.setColor(0);
				DrawUtil.drawString(percent, 85 - smallFont.stringWidth(percent), 80 - (smallFont.getBaselinePosition() >> 1) - 1, 0);
				DrawUtil.setClip(0, 0, 160, 160);
			}
			else if(!initializing)
			{
				if(currentState < 30)
				{
					HighScores.paint(draw);
				}
				else
				{
					Game.paint(draw);
				}
			}
		}
		catch (Exception e)
		{
		}

	}

	static void repaintView()
	{
		instance.repaint();
	}

	public final void keyPressed(int keyCode)
	{
		int gameAction = 0;

		try
		{
			gameAction = this.getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		// Explicit key codes are tested before game actions, so a digit such as '2' sets only its
		// digit bit, even where the device also maps it to UP.
		if(keyCode == -6)
		{
			keyMask |= 32;
		}
		else if(keyCode == -7)
		{
			keyMask |= 64;
		}
		else if(keyCode == 35)
		{
			keyMask |= 128;
		}
		else if(keyCode == 42)
		{
			keyMask |= 256;
		}
		else if(keyCode == -8)
		{
			keyMask |= 512;
		}
		else if(keyCode == 48)
		{
			keyMask |= 1024;
		}
		else if(keyCode == 49)
		{
			keyMask |= 2048;
		}
		else if(keyCode == 50)
		{
			keyMask |= 4096;
		}
		else if(keyCode == 51)
		{
			keyMask |= 8192;
		}
		else if(keyCode == 52)
		{
			keyMask |= 16384;
		}
		else if(keyCode == 53)
		{
			keyMask |= 32768;
		}
		else if(keyCode == 54)
		{
			keyMask |= 65536;
		}
		else if(keyCode == 55)
		{
			keyMask |= 131072;
		}
		else if(keyCode == 56)
		{
			keyMask |= 262144;
		}
		else if(keyCode == 57)
		{
			keyMask |= 524288;
		}
		else if(gameAction == 1)
		{
			keyMask |= 1;
		}
		else if(gameAction == 6)
		{
			keyMask |= 2;
		}
		else if(gameAction == 2)
		{
			keyMask |= 4;
		}
		else if(gameAction == 5)
		{
			keyMask |= 8;
		}
		else if(gameAction == 8)
		{
			keyMask |= 16;
		}

	}

	public final void keyReleased(int keyCode)
	{
		int gameAction = 0;

		try
		{
			gameAction = this.getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		if(keyCode == -6)
		{
			keyMask &= -33;
		}
		else if(keyCode == -7)
		{
			keyMask &= -65;
		}
		else if(keyCode == 35)
		{
			keyMask &= -129;
		}
		else if(keyCode == 42)
		{
			keyMask &= -257;
		}
		else if(keyCode == -8)
		{
			keyMask &= -513;
		}
		else if(keyCode == 48)
		{
			keyMask &= -1025;
		}
		else if(keyCode == 49)
		{
			keyMask &= -2049;
		}
		else if(keyCode == 50)
		{
			keyMask &= -4097;
		}
		else if(keyCode == 51)
		{
			keyMask &= -8193;
		}
		else if(keyCode == 52)
		{
			keyMask &= -16385;
		}
		else if(keyCode == 53)
		{
			keyMask &= -32769;
		}
		else if(keyCode == 54)
		{
			keyMask &= -65537;
		}
		else if(keyCode == 55)
		{
			keyMask &= -131073;
		}
		else if(keyCode == 56)
		{
			keyMask &= -262145;
		}
		else if(keyCode == 57)
		{
			keyMask &= -524289;
		}
		else if(gameAction == 1)
		{
			keyMask &= -2;
		}
		else if(gameAction == 6)
		{
			keyMask &= -3;
		}
		else if(gameAction == 2)
		{
			keyMask &= -5;
		}
		else if(gameAction == 5)
		{
			keyMask &= -9;
		}
		else if(gameAction == 8)
		{
			keyMask &= -17;
		}

	}

	/**
	 * With consume, the bit is cleared after reading, so one press reads true once and then false
	 * until keyPressed sets the bit again.
	 */
	static boolean pollKey(byte bit, boolean consume)
	{
		boolean down;
		if((down = (keyMask & 1 << bit) != 0) && consume)
		{
			keyMask &= ~(1 << bit);
		}

		return down;
	}

	protected final void hideNotify()
	{
		if(!paused)
		{
			paused = true;
			long start = System.currentTimeMillis();

			// Waits up to 1500 ms, checking every 150 ms, for MusicPlayer.busy to clear before
			// pausing the music.
			while(MusicPlayer.busy && System.currentTimeMillis() - start < 1500L)
			{
				try
				{
					Thread.sleep(150L);
				}
				catch (Exception e)
				{
				}
			}

			MusicPlayer.pause();
			if(Game.transitioning && Game.menuMode == 0)
			{
				Game.requestMode(1);
			}

		}
	}

	protected final void showNotify()
	{
		if(paused)
		{
			MusicPlayer.resume();
			paused = false;
		}

	}

	protected final void pointerPressed(int x, int y)
	{
		pointerState = 1;
		pointerX = x;
		pointerY = y;
		dragCount = 0;
		pressX = pointerX;
		pressY = pointerY;
	}

	protected final void pointerDragged(int x, int y)
	{
		pointerState = 2;
		pointerX = x;
		pointerY = y;
		++dragCount;
	}

	protected final void pointerReleased(int x, int y)
	{
		pointerState = 0;
		pointerX = x;
		pointerY = y;
		dragCount = 0;
	}

	static boolean isPointerHeld(boolean consume, boolean allowDrag)
	{
		// True after a press, or while dragging if fewer than 5 drag events have arrived or
		// allowDrag is set; always false without pointer support.
		return (pointerState == 1 || pointerState == 2 && dragCount < 5 || pointerState == 2 && allowDrag) && pointerEnabled;
	}

	static boolean isPointerInRect(int left, int top, int right, int bottom, boolean consume, boolean allowDrag)
	{
		boolean inside;
		if((inside = (pointerState == 1 || pointerState == 2 && dragCount < 5 || pointerState == 2 && allowDrag) && pointerEnabled && pointerX > left && pointerX < right && pointerY > top && pointerY < bottom) && consume && !allowDrag)
		{
			// Consuming a press ends it, so later checks fail until the next pointerPressed. Edges
			// are exclusive: a point exactly on a bound is outside.
			pointerState = 0;
			dragCount = 5;
		}

		return inside;
	}

	/**
	 * Key 0 is the left zone, 1 the right and 2 the middle, all in the strip below y 147. While
	 * touching, the asked key's held flag tracks whether the pointer is in its zone. After
	 * release, the first call for that key returns true once and clears the flag. An x of exactly
	 * 42 or 86 falls in no zone.
	 */
	static boolean wasSoftKeyTapped(int key)
	{
		boolean tapped = false;
		if(pointerState != 1 && pointerState != 2)
		{
			if(pointerState == 0)
			{
				if(key == 2 && softMidHeld)
				{
					softMidHeld = false;
					tapped = true;
				}
				else if(key == 0 && softLeftHeld)
				{
					softLeftHeld = false;
					tapped = true;
				}
				else if(key == 1 && softRightHeld)
				{
					softRightHeld = false;
					tapped = true;
				}
			}
		}
		else if(key == 2)
		{
			softMidHeld = pointerX > 42 && pointerX < 86 && pointerY > 147;
		}
		else if(key == 0)
		{
			softLeftHeld = pointerX < 42 && pointerY > 147;
		}
		else if(key == 1)
		{
			softRightHeld = pointerX > 86 && pointerY > 147;
		}

		return tapped;
	}

	static boolean wasRightSoftKeyTapped(int key)
	{
		boolean tapped = false;
		if(pointerState != 1 && pointerState != 2)
		{
			if(pointerState == 0 && softRightHeld)
			{
				tapped = true;
				softRightHeld = false;
			}
		}
		else
		{
			// Needs both the press origin and the current point in the right zone, so a drag that
			// began elsewhere does not arm the key.
			softRightHeld = pointerX > 86 && pointerY > 147 && pressX > 86 && pressY > 147;
		}

		return tapped;
	}

	/**
	 * Starts and stops a 1 ms vibration. vibrating becomes true only if startVibra did not throw,
	 * and vibrate does nothing until then; once it is true, later calls skip the test.
	 */
	static void pulseVibration()
	{
		if(!vibrating)
		{
			try
			{
				vibrating = false;
				DeviceControl.startVibra(1, 1L);
				vibrating = true;
				DeviceControl.stopVibra();
			}
			catch (Exception e)
			{
			}

		}
	}

	static void vibrate(int duration)
	{
		try
		{
			if(vibrating && vibrationEnabled)
			{
				DeviceControl.startVibra(50, duration);
			}
		}
		catch (Exception e)
		{
		}

	}
}
