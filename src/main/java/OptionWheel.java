/**
 * Shows a vertical menu whose rows each display one label chosen from a row of options. init lays
 * the rows out around baseY and starts them off-screen. updateState, called each tick, moves
 * cursor and changes selections from keys or touch, then raises moved, changed and done for the
 * caller. paint slides the rows in, lifts and decorates the cursor row and spawns sparks beside
 * it. Each row shows labels[options[row][selections[row]]], and a row with a single option cannot
 * be cycled.
 */
public final class OptionWheel
{
	private static int centerX;
	private static int startY;
	private static int[] itemOffsets;
	static byte[] selections;
	static byte itemCount;
	static byte cursor;
	static boolean done;
	private static int tick;
	private static int idleTicks;
	private static short textStyle;
	private static byte fontId;
	private static byte rowColor;
	private static byte cursorColor;
	private static byte letterSpacing;
	static boolean wrap;
	private static boolean moved;
	static boolean changed;
	private static byte[][] options;
	private static byte rowHeight;
	private static int totalHeight;
	private static byte visibleCount;
	private static int scrollTop;
	private static byte titleIndex;
	private static String[] labels;
	private static boolean pressing;
	private static int pressStart;
	private static int pressCurrent;
	private static int holdTicks;
	private static int cursorLift;
	private static int animStep;
	public static int sparkMinimum = 136;
	public static int sparkRange = 273;
	public static int sparkSpread = 682;

	public static void init(String[] labelTable, byte[][] optionTable, byte title, short reservedY, short baseY, int initialCursor, int count, int reserved1, int reserved2, int reserved3, int reserved4, int reserved5, int reserved6)
	{
		labels = labelTable;
		options = optionTable;
		titleIndex = title;
		centerX = 64;
		startY = baseY;
		rowHeight = 16;
		itemCount = (byte)count;
		totalHeight = itemCount * rowHeight;
		cursor = (byte)initialCursor;
		visibleCount = itemCount;
		// Centers the block on baseY: four rows of 16 make 64, so baseY 80 moves up by 32 - 8 = 24
		// to 56, giving rows at 56, 72, 88 and 104.
		startY -= (totalHeight >> 1) - (rowHeight >> 1);
		scrollTop = 0;
		done = false;
		moved = false;
		changed = false;
		textStyle = 3;
		fontId = 1;
		rowColor = 0;
		cursorColor = 0;
		letterSpacing = -1;
		selections = new byte[itemCount];

		for(int i = 0; i < itemCount; ++i)
		{
			if(optionTable[i] != null)
			{
				selections[i] = 0;
			}
		}

		itemOffsets = new int[itemCount];

		// rows start off-screen and slide in, alternating sides
		for(int i = 0;i < itemCount; ++i)
		{
			// Later rows start further out, at 128, 256, 384 and so on, so they arrive after
			// earlier ones.
			itemOffsets[i] = 128 + (i << 7);
		}

		tick = 0;
	}

	private OptionWheel()
	{

	}

	public static void updateState()
	{
		moved = false;
		changed = false;
		if(pressing)
		{
			++holdTicks;
		}

		int row;
		for(row = 0; row < itemCount; ++row)
		{
			// Each row's hit band is one row tall and centered on its text line; allowDrag keeps
			// it active while dragging, so sliding a finger moves the cursor.
			if (GameCanvas.isPointerInRect(0, startY + row * rowHeight - (rowHeight >> 1), 128, startY + row * rowHeight + (rowHeight >> 1), false, true))
			{
				if (!pressing)
				{
					pressCurrent = pressStart = row;
					pressing = true;
				}

				if(cursor != row)
				{
					pressCurrent = cursor = (byte)row;
					moved = true;
					break;
				}
				break;
			}
		}

		if(!GameCanvas.isPointerHeld(false, true) && pressing)
		{
			// A release counts as a tap only if the touch stayed on the row where it began and
			// lasted fewer than frameRate ticks.
			if(pressStart == pressCurrent && holdTicks < GameCanvas.frameRate)
			{
				if(wrap && options[cursor].length != 1)
				{
					selections[cursor] = (byte)((options[cursor].length + selections[cursor] + 1) % options[cursor].length);
					changed = true;
				}
				else
				{
					done = true;
				}
			}

			pressing = false;
			holdTicks = 0;
		}

		if(!done)
		{
			// Up (bit 0 or key '2') is checked first, then down (bit 1 or '8'), then left (2 or
			// '4') and right (3 or '6'), the last two only on rows with several options. Once one
			// matches, later bits are not polled this tick and stay set.
			if(!GameCanvas.pollKey((byte)0, true) && !GameCanvas.pollKey((byte)12, true))
			{
				if(!GameCanvas.pollKey((byte)1, true) && !GameCanvas.pollKey((byte)18, true))
				{
					if(options[cursor].length > 1)
					{
						if(!GameCanvas.pollKey((byte)2, true) && !GameCanvas.pollKey((byte)14, true))
						{
							if(GameCanvas.pollKey((byte)3, true) || GameCanvas.pollKey((byte)16, true))
							{
								// Steps wrap: with 3 options, right from 2 gives (3 + 2 + 1) % 3 =
								// 0, and left from 0 gives 2.
								selections[cursor] = (byte)((options[cursor].length + selections[cursor] + 1) % options[cursor].length);
								changed = true;
							}
						}
						else if(selections[cursor] != (selections[cursor] = (byte)((options[cursor].length + selections[cursor] - 1) % options[cursor].length)))
						{
							changed = true;
						}
					}
				}
				else
				{
					// The cursor wraps as well: with 5 rows, down from row 4 gives row 0.
					cursor = (byte)((itemCount + cursor + 1) % itemCount);
					if(visibleCount < itemCount)
					{
						if(cursor == 0)
						{
							scrollTop = 0;
						}
						else if(cursor - scrollTop >= visibleCount - 1 && scrollTop < itemCount - visibleCount)
						{
							++scrollTop;
						}
					}

					moved = true;
				}
			}
			else
			{
				cursor = (byte)((itemCount + cursor - 1) % itemCount);
				if(visibleCount < itemCount)
				{
					if(cursor == itemCount - 1)
					{
						scrollTop = itemCount - visibleCount;
					}
					else if(cursor - scrollTop <= 0 && scrollTop > 0)
					{
						--scrollTop;
					}
				}

				moved = true;
			}

			// Confirm comes from bit 5, FIRE, key '5' or a tap on the left soft key, and is
			// checked even on a tick when the cursor moved.
			if(GameCanvas.pollKey((byte)5, true) || GameCanvas.pollKey((byte)4, true) || GameCanvas.pollKey((byte)15, true) || GameCanvas.wasSoftKeyTapped(0))
			{
				if(wrap && options[cursor].length != 1)
				{
					selections[cursor] = (byte)((options[cursor].length + selections[cursor] + 1) % options[cursor].length);
					changed = true;
				}
				else
				{
					done = true;
				}
			}
		}

		// Any change restarts idleTicks, so the cursor row's lift in paint starts over.
		if(moved || changed)
		{
			idleTicks = 0;
		}

		++idleTicks;
		++tick;
	}

	public static void paint(DrawUtil draw)
	{
		if(titleIndex != -1)
		{
			TextRenderer.drawText(draw, 1, new StringBuffer().append("-").append(GameCanvas.menuStrings[titleIndex]).append("-").toString(), centerX, startY - rowHeight, -1, 65, tick);
		}

		// The lift grows with idle time: 0 px at idleTicks 1, 1 px at 2, and 3 px from 6 on.
		cursorLift = Math.min(3, idleTicks >> 1);
		int y = startY;

		for(int row = 0; row < itemCount; ++row)
		{
			if(itemOffsets[row] > 0)
			{
				// Each paint closes a third of the gap plus one, at most 32 px: 128 becomes 96,
				// 64, 42, 27, 17, 11, 7, 4, 2, 1 and then 0, never going below zero.
				itemOffsets[row] = itemOffsets[row] - Math.min(32, itemOffsets[row] / 3 + 1);
			}

			int x = centerX + (row % 2 == 0 ? itemOffsets[row] : -itemOffsets[row]);
			int rowY = y - (row == cursor ? cursorLift : 0);
			int style = textStyle;
			byte color = rowColor;
			if(row == cursor)
			{
				style |= 384;
				color = cursorColor;
			}

			TextRenderer.drawText(draw, fontId, labels[options[row][selections[row]]], x, rowY, letterSpacing, style + (color << 8), -1);
			int textWidth = TextRenderer.measureWidth(fontId, labels[options[row][selections[row]]], letterSpacing);
			if(options[row].length > 1)
			{
				draw.setColor(-48128);
				// blinking arrows on both sides of a row with several choices
				if(row == cursor && (GameCanvas.timeTicks & 3) > 0)
				{
					// Shown on three ticks of every four; each arrow is 4 px wide and sits 5 px
					// outside the text.
					DrawUtil.fillTriangle(x - (textWidth >> 1) - 5 - 4, rowY, x - (textWidth >> 1) - 5, rowY - 4, x - (textWidth >> 1) - 5, rowY + 4);
					DrawUtil.fillTriangle(x + (textWidth >> 1) + 5, rowY - 4, x + (textWidth >> 1) + 5 + 4, rowY, x + (textWidth >> 1) + 5, rowY + 4);
				}
			}

            if (row == cursor && GameCanvas.timeTicks % 2 == 0)
            {
                spawnCursorSparks(x, rowY, textWidth >> 1);
            }

			y += rowHeight;
		}

	}

	public static void setSelection(int row, int selection)
	{
		// No bounds check is made: row must be below itemCount and selection a valid index into
		// options[row], or paint indexes past the array.
		selections[row] = (byte)selection;
	}

    public static void spawnCursorSparks(int x, int y, int halfWidth)
    {
        // alternates between the left and right edge of the text
        if (animStep % 2 == 0)
        {
            // Shift binds after subtraction, so the position passed is (x - halfWidth) * 256.
            // Horizontal speed is -273 to -136 here and its negation on the right side;
            // randomRange(-136, -273) gives a vertical speed of -136 to -1, and randomBelow(8)
            // gives 0 to 7.
            Assets.spawnParticle(x - halfWidth << 8, y << 8, GameCanvas.randomRange(-sparkRange, -sparkMinimum), GameCanvas.randomRange(-sparkMinimum, -sparkRange), 0, 32, 1, 1, (byte)10, GameCanvas.randomBelow(8), (byte)3, false);
        }
        else
        {
            Assets.spawnParticle(x + halfWidth << 8, y << 8, -GameCanvas.randomRange(-sparkRange, -sparkMinimum), GameCanvas.randomRange(-sparkMinimum, -sparkRange), 0, 32, 1, 1, (byte)10, GameCanvas.randomBelow(8), (byte)3, false);
        }

        ++animStep;
    }

}
