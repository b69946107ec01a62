import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	//==========================================================================
	//	defines
	//==========================================================================
	private static final int	DEFAULT_FONT_STYLE				= Font.STYLE_PLAIN;
	private static final int	DEFAULT_FONT_SIZE				= Font.SIZE_SMALL;
	private static final int	DEFAULT_LARGE_FONT_STYLE		= Font.STYLE_BOLD;
	private static final int	DEFAULT_LARGE_FONT_SIZE			= Font.SIZE_MEDIUM;

	// fields of one entry in the glyph table
	private static final int	FONT_GLYPH_X						= 0x0000;
	private static final int	FONT_GLYPH_WIDTH					= 0x0001;
	private static final int	FONT_GLYPH_Y						= 0x0002;
	private static final int	FONT_GLYPH_HEIGHT					= 0x0003;
	private static final int	FONT_GLYPH_BASELINE					= 0x0004;
	private static final int	FONT_GLYPH_INFO_END					= 0x0005;

	//==========================================================================
	//	variables global to the class
	//==========================================================================
	// height and baseline of each image page of the small and large font
	private static byte[][][] gl_bFontDimensions = {
			{ { 7, 6 }, { 9, 6 }, { 12, 9 }, { 10, 8 } },
			{ { 10, 8 }, { 10, 8 }, { 12, 10 }, { 11, 9 } } };

	// x, y offsets of each accent mark relative to its base letter
	private static short[][][] gl_cAccentOffsets = {
			{ { 1, 0 }, { 0, 0 }, { -1, 0 }, { 1, 0 }, { 1, 0 }, { 0, 2 }, { 0, 2 }, { -2, 0 }, { 0, 2 }, { 0, 2 },
					{ 0, -3 }, { -1, -1 }, { 0, -3 }, { -1, -1 }, { 0, -3 }, { -1, -1 }, { 0, -3 }, { -1, -1 },
					{ 0, -3 }, { -1, -1 }, { 0, -3 }, { -1, -1 } },
			{ { 1, -3 }, { 1, -3 }, { 0, -3 }, { 2, -3 }, { 1, -3 }, { 0, -1 }, { 0, -1 }, { -3, -1 }, { 0, -1 },
					{ 0, -1 } } };

	// first dimension is font type, second is the image page, third holds the
	// x offsets of the glyphs on that page (two neighbours bound one glyph)
	private static short[][][] gl_cFontCharInfo = {
			{
					{ 0, 5, 10, 15, 20, 24, 28, 33, 38, 40, 43, 48, 52, 58, 63, 68, 73, 79, 84, 89, 93,
							98, 104, 110, 115 },
					{ 0, 6, 11, 15, 19, 23, 27, 31, 35, 39, 43, 45, 48, 52, 55, 61, 65, 69, 73, 77,
							80, 83, 87, 91, 97, 103, 107, 111 },
					{ 0, 5, 10, 13, 18, 23, 29, 34, 39, 44, 49, 54, 59, 63, 68, 73, 78, 80, 84, 87,
							90, 92, 94, 99, 101, 103, 107, 112 },
					{ 0, 2, 6, 12, 14, 21, 24, 29, 34, 40, 45, 48, 53, 57, 61, 67, 72, 78, 84, 91, 97,
							105, 114, 117 }
			},
			{
					{ 0, 8, 15, 22, 30, 37, 43, 51, 59, 63, 69, 77, 84, 93, 101, 109 },
					{ 0, 8, 16, 23, 29, 37, 45, 52, 63, 72, 79, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87,
							87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 95, 99,
							107, 113 },
					{ 0, 7, 13, 20, 28, 35, 42, 50, 50, 57, 57, 63, 67, 74, 80, 85, 89, 93, 99, 103,
							107, 114 },
					{ 0, 6, 11, 18, 23, 26, 32, 36, 40, 46, 52, 58, 61, 64, 68, 74, 80, 85, 92, 99,
							106, 113, 113, 113, 118 } } };

	private static short[][][] gl_cFontCharData;

	private static Font[] gl_Fonts = {
			Font.getFont( Font.FACE_SYSTEM, DEFAULT_FONT_STYLE, DEFAULT_FONT_SIZE ),
			Font.getFont( Font.FACE_SYSTEM, DEFAULT_LARGE_FONT_STYLE, DEFAULT_LARGE_FONT_SIZE ) };

	private static byte[] gl_bFontSpace = null;
	private static byte[] gl_bFontBaseline = null;
	private static byte[] gl_bFontCharHeight = null;

	static final byte[] fontHeights;
	static final byte[] maxFontHeights;

	private static Image[][] gl_FontImages = new Image[2][5];

	private static int gl_nAccentRow = 0;

	private static String[] g_szLineArray = new String[32];

	private static byte g_bTextLineCount = 0;

	static short g_nCharCount = 0;

	private static int gl_nShownCharCount;

	private static int gl_nTop;

	public static byte[] g_bWaveOffsets;

	//==========================================================================
	//	implementation
	//==========================================================================

	// ============================================================
	// Method : buildGlyphTable
	//
	// Function : Precalculates all of the glyph data.
	// ============================================================
	static void buildGlyphTable() {

		try {
			// Each font gets 255 glyph slots of FONT_GLYPH_INFO_END shorts, indexed by the low
			// byte from charToGlyphIndex, so any glyph index up to 254 has a slot.
			gl_cFontCharData = new short[gl_bFontDimensions.length][255][FONT_GLYPH_INFO_END];

			// create all the glyphs and save the data into an ordered array
			for (int nFontType = 0; nFontType < 2; nFontType++) {
				try {
					for (int i = 0; i < 255; i++) {
						// Only the low byte is kept, so for accented letters this fills the slot
						// of the accent mark, not the base letter; the same slot may be written
						// more than once with identical data. The euro sign, the one character
						// above 255 with a glyph, is built in place of 164, which has none.
						int nGlyph = charToGlyphIndex( i == 164 ? 8364 : i ) & 0xff;
						int nPageStart = 0, nPageY = 0, nPage;
						// find the image page that holds the glyph
						for (nPage = 0; nPage < gl_cFontCharInfo[nFontType].length
								&& nGlyph >= nPageStart + gl_cFontCharInfo[nFontType][nPage].length - 1; nPage++) {
							nPageStart += gl_cFontCharInfo[nFontType][nPage].length - 1;
							// Pages are stacked vertically in the font image, so the glyph's y is
							// the sum of the heights of all earlier pages.
							nPageY += gl_bFontDimensions[nFontType][nPage][0];
						}

						// A glyph's x is its left offset on the page; its width is the gap to the
						// next offset. For example, small font page 0 gives glyph 1 x = 5, width
						// 10 - 5 = 5.
						gl_cFontCharData[nFontType][nGlyph][FONT_GLYPH_X] = gl_cFontCharInfo[nFontType][nPage][(nGlyph & 0xFF)
								- nPageStart];

						gl_cFontCharData[nFontType][nGlyph][FONT_GLYPH_WIDTH] = (short) (
								gl_cFontCharInfo[nFontType][nPage][(nGlyph & 0xFF) - nPageStart + 1]
										- gl_cFontCharInfo[nFontType][nPage][(nGlyph & 0xFF) - nPageStart]);
						gl_cFontCharData[nFontType][nGlyph][FONT_GLYPH_Y] = (short) nPageY;
						gl_cFontCharData[nFontType][nGlyph][FONT_GLYPH_HEIGHT] = (short) gl_bFontDimensions[nFontType][nPage][0];
						// Baseline shift lines up pages with a shorter baseline. For example,
						// small font page 2 has baseline 9 against the font's 6, giving -3, which
						// moves the glyph up 3 pixels.
						gl_cFontCharData[nFontType][nGlyph][FONT_GLYPH_BASELINE] = (short) (gl_bFontBaseline[ nFontType ] - gl_bFontDimensions[nFontType][nPage][1]);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	// ============================================================
	// Method : measureWidth
	//
	// Inputs: nFont : the font to use
	// szString : the string to measure
	// nCharSpace : extra space after each character
	//
	// Output: int : returns the width of the string
	// ============================================================
	static int measureWidth( int nFont, String szString, int nCharSpace ) {

		int nWidth = 0;
		int nLength;
		if ((nLength = szString.length()) == 0) {
			return 0;
		} else {
			for (int i = 0; i < nLength; i++) {

				int nGlyph = szString.charAt( i );
				// Masking keeps only the base letter, so accent marks add no width to the measure.
				nGlyph = charToGlyphIndex( nGlyph ) & 0xff;

				// nCharSpace is added after every character, including the last.
				nWidth += gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_WIDTH] + nCharSpace;
			}

			return nWidth;
		}
	}

	// ============================================================
	// Method : drawText
	//
	// Function : Draw the string at x,y with the given anchor and font.
	// The upper byte of the anchor selects the font image. A non
	// negative nMaxSize limits the number of characters drawn.
	//
	// Inputs: nFont : the font to use
	// szString : the String to draw
	// nMaxSize : the max length of the string
	//
	// Output: void
	// ============================================================
	static void drawText( DrawUtil g, int nFont, String szString, int x, int y, int nCharSpace,
			int nAnchor, int nMaxSize ) {
		// use the x, y and alignment to get the proper starting location.
		int nCharIndex = 0;
		int nLeftX = x;
		int nLeftY = y;
		int nOldX = 0;
		int nOldY = 0;
		// Bits 8 and up of the anchor choose which of the font's images to draw from; the low byte
		// holds the alignment flags tested below.
		int nImageIndex = nAnchor >> 8;
		int nCharCount = nMaxSize >= 0 ? Math.min( nMaxSize, szString.length() ) : szString.length();
		int x_Dest, y_Dest;
		boolean bAccent = false;
		int nAdvance = 0, nGlyphCode = 0;
		int nGlyph = 0;

		if ((nAnchor & 0x01) != 0) // horizontal center
			nLeftX = x - (measureWidth( nFont, szString, nCharSpace ) >> 1);
		else if ((nAnchor & 0x08) != 0) // right
			nLeftX = x - measureWidth( nFont, szString, nCharSpace );

		if ((nAnchor & 0x40) != 0) // bottom
			nLeftY = y - gl_bFontSpace[nFont];
		else if ((nAnchor & 0x02) != 0) // vertical center
			nLeftY = y - (gl_bFontSpace[nFont] >> 1);

		if ((nAnchor & 0x80) != 0) { // wavy text
			// Adding the string length shifts the wave phase per string. The start is below 64 and
			// g_bWaveOffsets holds 128 entries, so strings drawn with the wave flag must be
			// shorter than 64 characters or the lookup overruns.
			int nWaveStart = (GameCanvas.timeTicks + szString.length()) % 64;
			while (nCharIndex < nCharCount) {

				if (!bAccent) {
					// charToGlyphIndex also sets gl_nAccentRow for accented letters, which
					// picks the accent offset row used on the next pass.
					nGlyphCode = charToGlyphIndex( szString.charAt( nCharIndex ) );
				}

				if (bAccent) {
					// On the accent pass the pen moves by the accent's offset from the base
					// letter; nOldX and nOldY hold where the next character must start.
					nLeftX += gl_cAccentOffsets[nFont][gl_nAccentRow][0];
					nLeftY += gl_cAccentOffsets[nFont][gl_nAccentRow][1];
				}

				byte b = g_bWaveOffsets[nWaveStart + nCharIndex];

				// Characters starting at or past x = 128 are skipped, but the pen still advances.
				if (nLeftX < 128) {
					nGlyph = nGlyphCode & 0xff;

					// Render the character to the screen.
					DrawUtil.setClip( nLeftX, (nLeftY + (gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_BASELINE])) + b,
							gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_WIDTH], gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_HEIGHT] );
					g.drawImage( gl_FontImages[nFont][nImageIndex],
							(nLeftX - gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_X]),
							(nLeftY - gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_Y])
									+ (gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_BASELINE]) + b,
									20 ); // top | left
				}

				// A code above 0xff means an accent mark remains in the high byte; nCharIndex is
				// not advanced until the accent pass has run.
				if (nGlyphCode <= 0xff) {
					if (bAccent) {
						bAccent = false;
						nLeftX = nOldX;
						nLeftY = nOldY;
					} else
						nLeftX += gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_WIDTH] + nCharSpace;
					nCharIndex++;
				} else {
					// base letter drawn, draw its accent mark next
					nAdvance = gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_WIDTH] + nCharSpace;
					// The next character starts after the base letter, not after the accent mark.
					nOldX = nLeftX + nAdvance;
					nOldY = nLeftY;
					// The accent glyph index moves into the low byte for the next pass.
					nGlyphCode >>= 8;
					bAccent = true;
				}
			} // Next index
		}
		else {
			while (nCharIndex < nCharCount) {
				if (!bAccent) {
					nGlyphCode = charToGlyphIndex( szString.charAt( nCharIndex ) );
				}

				if (bAccent) {
					nLeftX += gl_cAccentOffsets[nFont][gl_nAccentRow][0];
					nLeftY += gl_cAccentOffsets[nFont][gl_nAccentRow][1];
				}

				if (nLeftX < 128) {
					nGlyph = nGlyphCode & 0xff;

					DrawUtil.setClip( nLeftX, nLeftY + gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_BASELINE],
							gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_WIDTH], gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_HEIGHT] );

					x_Dest = (nLeftX - gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_X]);
					y_Dest = (nLeftY - gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_Y])
							+ (gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_BASELINE]);
					// Render the character to the screen.
					g.drawImage( gl_FontImages[nFont][nImageIndex], x_Dest, y_Dest, 20 ); // top | left
				}

				if (nGlyphCode <= 0xff) {
					if (bAccent) {
						bAccent = false;
						nLeftX = nOldX;
						nLeftY = nOldY;
					} else
						nLeftX += gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_WIDTH] + nCharSpace;
					nCharIndex++;
				} else {
					// base letter drawn, draw its accent mark next
					nAdvance = gl_cFontCharData[nFont][nGlyph][FONT_GLYPH_WIDTH] + nCharSpace;
					nOldX = nLeftX + nAdvance;
					nOldY = nLeftY;
					nGlyphCode >>= 8;
					bAccent = true;
				}
			}// Next index
		}
		// The clip is reset to the full 128x160 screen, since each glyph narrowed it.
		DrawUtil.setClip( 0, 0, 128, 160 ); // restore clip

	}

	// ============================================================
	// Method : charToGlyphIndex
	//
	// Function : converts a standard character into an index in the
	// prerendered glyph array. Accented letters return the base letter
	// in the low byte and the accent mark in the next byte, and select
	// the accent offsets. Unknown characters map to glyph 100.
	//
	// Inputs: c : the character to convert
	//
	// Output: int : the index of the character
	// ============================================================
	private static int charToGlyphIndex( int c ) {
		int i;

		// Glyph order is A-Z at 0-25, a-z at 26-51, and digits at 52-61; the remaining symbols
		// follow from 62.
		if ((c >= 65) && (c <= 90))
			i = c - 65;
		else if ((c >= 97) && (c <= 122))
			i = (c - 97) + 26;
		else if ((c >= 48) && (c <= 57))
			i = (c - 48) + 52;
		else if ((c >= 192) && (c <= 196)) {
			i = (c - 192) + 83;
			// Accented letters put the accent mark glyph (83 and up) in the high byte and the base
			// letter in the low byte. For example, 193 gives 84 << 8 = 0x5400 with base letter 0,
			// so 'A'.
			i <<= 8;
			// This is a shared static that selects the row of gl_cAccentOffsets; drawText reads
			// it right after the call for the same character.
			gl_nAccentRow = 0;
		} else if ((c >= 200) && (c <= 202)) {
			i = (c - 200) + 83;
			i <<= 8;
			i |= 0x04;
			gl_nAccentRow = 1;
		} else if (c == 203) {
			i = 0x5704;
			gl_nAccentRow = 1;
		} else if ((c >= 204) && (c <= 206)) {
			i = (c - 204) + 83;
			i <<= 8;
			i |= 0x08;
			gl_nAccentRow = 2;
		} else if (c == 207) {
			i = 0x5708;
			gl_nAccentRow = 2;
		} else if ((c >= 210) && (c <= 214)) {
			i = (c - 210) + 83;
			i <<= 8;
			i |= 0x0E;
			gl_nAccentRow = 3;
		} else if ((c >= 217) && (c <= 219)) {
			i = (c - 217) + 83;
			i <<= 8;
			i |= 0x14;
			gl_nAccentRow = 4;
		} else if (c == 220) {
			i = 0x5714;
			gl_nAccentRow = 4;
		} else if ((c >= 224) && (c <= 228)) {
			i = (c - 224) + 83;
			i <<= 8;
			i |= 0x1A;
			gl_nAccentRow = 5;
		} else if ((c >= 232) && (c <= 234)) {
			i = (c - 232) + 83;
			i <<= 8;
			i |= 0x1E;
			gl_nAccentRow = 6;
		} else if (c == 235) {
			i = 0x571E;
			gl_nAccentRow = 6;
		} else if ((c >= 236) && (c <= 238)) {
			i = (c - 236) + 83;
			i <<= 8;
			i |= 0x51;
			gl_nAccentRow = 7;
		} else if (c == 239) {
			i = 0x5751;
			gl_nAccentRow = 7;
		}

		else if ((c >= 242) && (c <= 246)) {
			i = (c - 242) + 83;
			i <<= 8;
			i |= 0x28;
			gl_nAccentRow = 8;
		} else if ((c >= 249) && (c <= 251)) {
			i = (c - 249) + 83;
			i <<= 8;
			i |= 0x2E;
			gl_nAccentRow = 9;
		} else if (c == 252) {
			i = 0x572E;
			gl_nAccentRow = 9;
		} else if (c == 209)
			i = 62;
		else if (c == 241)
			i = 63;
		else if (c == 199)
			i = 64;
		else if (c == 231)
			i = 65;
		else if (c == 223)
			i = 66;
		else if (c == 33)
			i = 67;
		else if (c == 34)
			i = 68;
		else if (c == 40)
			i = 69;
		else if (c == 41)
			i = 70;
		else if (c == 46)
			i = 71;
		else if (c == 44)
			i = 72;
		else if (c == 47)
			i = 73;
		else if (c == 58)
			i = 74;
		else if (c == 59)
			i = 75;
		else if (c == 63)
			i = 76;
		else if (c == 95)
			i = 77;
		else if (c == 161)
			i = 78;
		else if (c == 191)
			i = 79;
		else if (c == 45)
			i = 80;
		else if (c == 43)
			i = 82;
		else if (c == 96)
			i = 83;
		else if (c == 180)
			i = 84;
		else if (c == 94)
			i = 85;
		else if (c == 126)
			i = 86;
		else if (c == 168)
			i = 87;
		else if (c == 39)
			i = 88;
		else if (c == 185)
			i = 89;
		else if (c == 176)
			i = 90;
		else if (c == 42)
			i = 91;
		else if (c == 35)
			i = 92;
		else if (c == 8364)
			i = 93;
		else if (c == 36)
			i = 94;
		else if (c == 163)
			i = 95;
		else if (c == 37)
			i = 96;
		else if (c == 38)
			i = 97;
		else if (c == 64)
			i = 98;
		else if (c == 123)
			i = 99;
		else
			i = 100;

		return i;
	} // charToGlyphIndex()

	//==========================================================================
	//	Static block
	//==========================================================================
	static {
		gl_bFontSpace = new byte[gl_Fonts.length];
		gl_bFontBaseline = new byte[gl_Fonts.length];
		gl_bFontCharHeight = new byte[gl_Fonts.length];
		for (int i = 0; i < gl_Fonts.length; i++) {
			// Line spacing and baseline come from page 0 of each font's dimension table, not from
			// the device Font metrics.
			gl_bFontSpace[i] = gl_bFontDimensions[i][0][0];
			gl_bFontBaseline[i] = gl_bFontDimensions[i][0][1];
			gl_bFontCharHeight[i] = 0;

			// tallest page of the font
			for (int j = 0; j < gl_bFontDimensions[i].length; j++) {
				// gl_bFontCharHeight ends up as the tallest page height of the font; for the small
				// font that is 12.
				if (gl_bFontDimensions[i][j][0] > gl_bFontCharHeight[i])
					gl_bFontCharHeight[i] = gl_bFontDimensions[i][j][0];
			}
		}

		fontHeights = gl_bFontSpace;
		maxFontHeights = gl_bFontCharHeight;

		// vertical offsets for wavy text
		g_bWaveOffsets = new byte[128];
		// Both halves hold the same 64 samples, so reading at start + index wraps the wave without
		// a modulo for up to 64 characters.
		for (int i = 0; i < 64; i++) {
			// Every 16th entry of the 512-entry sine table is taken; it is scaled by 3 and shifted
			// down 16 bits, which assumes 16.16 fixed point, giving offsets of a few pixels.
			g_bWaveOffsets[i] = (byte) (3 * Assets.sine[(i << 4) % 512] >> 16);
			g_bWaveOffsets[i + 64] = (byte) (3 * Assets.sine[(i << 4) % 512] >> 16);
		}
	}

	static void drawLines( DrawUtil g, int nFontType, String[] szStrings, int x, int y, int nLineWidth, int nLetterSpace, int nLineSpace, int nAnchor, int nLinesAnchor, int nMaxChars, boolean BreakLines ) {
		int y_Cord;

		gl_nShownCharCount = 0;

		// A negative nMaxChars means no limit: 999 characters shows all text.
		if (nMaxChars < 0)
			nMaxChars = 999;

		gl_nTop = y;

		if (BreakLines == true) {
			// Without breaking, the lines kept from an earlier wrapLines call are drawn again.
			g_bTextLineCount = wrapLines( szStrings, nLineWidth, 0, nLetterSpace );
		}

		// move the block up by its height (0x10) or half of it (0x02)
		if ((nLinesAnchor & 0x10) != 0)
			gl_nTop -= (nLineSpace * g_bTextLineCount);
		else if ((nLinesAnchor & 0x02) != 0)
			gl_nTop -= (nLineSpace * g_bTextLineCount) >> 1;

		// nMaxChars of 0 positions the block but draws nothing.
		if (g_szLineArray == null || nMaxChars == 0) {
			return;
		}

		y_Cord = gl_nTop;

		for (int i = 0; i < g_szLineArray.length; i++) {

			if (g_szLineArray[i] == null)
				break;

			// check if length reached
			gl_nShownCharCount += g_szLineArray[i].length() - 1;
			if (nMaxChars < gl_nShownCharCount) {
				// This is the line where the reveal stops: only the part of it up to nMaxChars is
				// drawn.
				drawText( g, 0, g_szLineArray[i], x, y_Cord, nLetterSpace, nAnchor,
						g_szLineArray[i].length() - 1 - (gl_nShownCharCount - nMaxChars) );
				return;
			}

			// Lines are always drawn with font 0, whatever nFontType is.
			drawText( g, 0, g_szLineArray[i], x, y_Cord, nLetterSpace, nAnchor, -1 );

			y_Cord += nLineSpace;
		}
	}

	// return : number of lines
	static byte wrapLines( String[] szStrings, int nLineWidth, int nType, int nCharSpace ) {
		int line = 0;
		int nSt = 0;
		int nEnd = 0;
		int nRemLineWidth = 0;
		int i = 0;
		int ch = 0;
		byte nLineCount = 0;

		// Old lines are cleared so that drawLines, which stops at the first null, does not show
		// leftovers.
		for (int j = 0; j < g_szLineArray.length; j++) {
			g_szLineArray[j] = null;
		}

		g_nCharCount = 0;

		// loop through each string
		while (i < szStrings.length) {

			// if word length + remaining line length > linewidth, fold line
			String str = szStrings[i];

			while (line < str.length()) {

				// Keep track of starting and ending word loc:
				if (((str.charAt( line ) == ' ') || (line + 1 == str.length()))
						&& (nRemLineWidth < nLineWidth)) {
					nEnd = line + 1;
				}

				// line is full or string ends: store the line
				if (((str.charAt( line ) == ' ') && (nRemLineWidth >= nLineWidth))
						|| (line + 1 == str.length())) {
					// The line keeps its trailing space, since nEnd is one past the space.
					final String szLine = str.substring( nSt, nEnd );
					// g_szLineArray holds 32 entries, so more than 32 lines throws out of range.
					g_szLineArray[nLineCount] = szLine;
					g_nCharCount += (nEnd - nSt);

					nSt = nEnd;
					nRemLineWidth = 0;

					// width of the characters carried over to the next line:
					for (int j = nEnd; j < line; j++) {
						ch = charToGlyphIndex( str.charAt( j ) ) & 0xff;
						nRemLineWidth += (gl_cFontCharData[nType][ch][FONT_GLYPH_WIDTH] + nCharSpace);

					}
					nLineCount++;
					nEnd = line + 1;
				}

				// Increase character count
				if (line < str.length()) {
					ch = charToGlyphIndex( str.charAt( line ) ) & 0xff;
					nRemLineWidth += (gl_cFontCharData[nType][ch][FONT_GLYPH_WIDTH] + nCharSpace);
				}

				// Increase last line
				line++;
				if (line >= str.length()) {
					// This stores the rest of the string as a last line when no break stored it.
					if (nSt < line) {
						final String szLine = str.substring( nSt, line );
						g_szLineArray[nLineCount] = szLine;
						g_nCharCount += (line - nSt);
						nLineCount++;
					}
				}

			} // END WHILE

			// Each string starts a new line; all positions and widths reset.
			i++;
			line = 0;
			nSt = 0;
			nEnd = 0;
			nRemLineWidth = 0;
		} // End While

		g_bTextLineCount = nLineCount;
		return nLineCount;
	}

	static void loadFirstImage( int bDynamic, String strName ) {
		try {
			gl_FontImages[0][0] = Image.createImage( strName );
		} catch (Exception e) {
		}
		// A load failure leaves the image null; the gc call tries to free memory after a large
		// image load.
		System.gc();
	}

	static void loadImage( int bDynamic, String strName, int arrayIndex ) {

		try {
			gl_FontImages[1][arrayIndex] = Image.createImage( strName );
		} catch (Exception e) {
		}
	}
}
