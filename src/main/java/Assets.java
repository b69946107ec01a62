import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Images and sprite frames, the sine table, the loading bar that GameCanvas.paint draws while
 * images load, and the particles drawn over every screen.
 */
public final class Assets
{
	/**
	 * Slot n holds the image loaded from "/n.png", so image numbers, including the first column of
	 * frames, must stay below 45.
	 */
	static Image[] images = new Image[45];
	/**
	 * Width and height of each loaded image, cut to short; left as they were when a load fails.
	 */
	static short[][] imageSizes = new short[45][2];

	/**
	 * One row per sprite: image, x and y in the image, width, height, and the anchor x and y that
	 * drawSprite subtracts from the position.
	 */
	static final short[][] frames = {
		{ 15, 0, 0, 16, 16, 8, 8 }, { 15, 16, 0, 16, 16, 8, 8 }, { 15, 32, 0, 16, 16, 8, 8 }, { 15, 48, 0, 16, 16, 8, 8 },
		{ 15, 64, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 },
		{ 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 },
		{ 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 },
		{ 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 },
		{ 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 },
		{ 15, 0, 0, 16, 16, 8, 8 }, { 15, 0, 0, 16, 16, 8, 8 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 },
		{ 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 },
		{ 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 },
		{ 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 },
		{ 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 },
		{ 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 28, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 },
		{ 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 },
		{ 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 },
		{ 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 },
		{ 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 },
		{ 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 }, { 29, 0, 0, 16, 20, 8, 20 },
		{ 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 },
		{ 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 },
		{ 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 },
		{ 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 },
		{ 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 }, { 30, 0, 0, 16, 20, 8, 20 },
		{ 30, 0, 0, 16, 20, 8, 20 }, { 23, 0, 0, 12, 12, 6, 6 }, { 23, 0, 0, 12, 12, 6, 6 }, { 23, 0, 0, 12, 12, 6, 6 },
		{ 23, 0, 0, 12, 12, 6, 6 }, { 23, 0, 0, 12, 12, 6, 6 }, { 23, 0, 0, 12, 12, 6, 6 }, { 32, 0, 0, 24, 40, 12, 20 },
		{ 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 },
		{ 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 },
		{ 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 },
		{ 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 }, { 32, 0, 0, 12, 12, 0, 0 },
		{ 23, 0, 0, 8, 8, 4, 4 }, { 23, 0, 0, 8, 8, 4, 4 }, { 23, 0, 0, 8, 8, 4, 4 }, { 31, 0, 0, 14, 14, 7, 7 },
		{ 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 33, 0, 0, 16, 16, 8, 8 }, { 33, 0, 0, 16, 16, 8, 8 },
		{ 33, 0, 0, 16, 16, 8, 8 }, { 33, 0, 0, 16, 16, 8, 8 }, { 33, 0, 0, 16, 16, 8, 8 }, { 33, 0, 0, 16, 16, 8, 8 },
		{ 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 },
		{ 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 },
		{ 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 },
		{ 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 },
		{ 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 }, { 31, 0, 0, 14, 14, 7, 7 },
		{ 31, 0, 0, 14, 14, 7, 7 }, { 42, 0, 0, 48, 32, 24, 16 }, { 42, 0, 0, 20, 12, 10, 6 }, { 42, 0, 0, 20, 12, 10, 6 },
		{ 42, 0, 0, 20, 12, 10, 6 }, { 42, 0, 0, 12, 12, 6, 6 }, { 42, 0, 0, 12, 12, 6, 6 }, { 42, 0, 0, 12, 12, 6, 6 },
		{ 42, 0, 0, 12, 12, 6, 6 }, { 42, 0, 0, 12, 12, 6, 6 }, { 42, 0, 0, 12, 12, 6, 6 }, { 42, 0, 0, 12, 12, 6, 6 },
		{ 42, 0, 0, 12, 12, 6, 6 }, { 42, 0, 0, 16, 20, 8, 10 }, { 42, 0, 0, 16, 20, 8, 10 }, { 42, 0, 0, 32, 32, 16, 16 },
		{ 42, 0, 0, 32, 32, 16, 16 }, { 37, 0, 0, 8, 8, 4, 4 }, { 37, 0, 0, 8, 8, 4, 4 }, { 37, 0, 0, 16, 8, 8, 4 },
		{ 37, 0, 0, 8, 8, 4, 4 }, { 37, 0, 0, 8, 8, 4, 4 }, { 37, 0, 0, 8, 8, 4, 4 }
	};

	/**
	 * 512 steps to the circle, 16.16 fixed point.
	 */
	static int[] sine = new int[512];

	/**
	 * True only inside finishLoading, and only when the bar was asked for and at least one image
	 * is queued.
	 */
	static boolean active;
	static int paintCount;
	static int loaded;
	static int total;
	static boolean reloading;

	private static boolean[] queued = new boolean[45];
	/**
	 * The last tint of each image, applied again when a reload brings the image back.
	 */
	private static int[] tints = new int[45];
	private static boolean[] tinted = new boolean[45];

	private static final int particleCount = 64;
	/**
	 * Each row holds x, y, vx, vy, ax, ay, width, height, life, starting life, colour and kind.
	 */
	private static int[][] particles = new int[particleCount][12];
	private static boolean[] particleActive = new boolean[particleCount];
	private static boolean[] particleShrinks = new boolean[particleCount];
	/**
	 * Kind 3 particles take their colour from this table by index.
	 */
	private static final int[] sparkColors = { -1, -256, -30720, -65536, -16711681, -16711936, -48128, -5592321 };

	static
	{
		for (int i = 0; i < 512; i++)
		{
			// i * PI / 256 puts a quarter turn at index 128, where the value is 65536; index 64
			// gives about 46340.
			sine[i] = (int)(Math.sin(i * Math.PI / 256) * 65536);
		}
	}

	static void loadImage(int n)
	{
		// Only marks the image; nothing is read until finishLoading, and queuing the same image
		// twice loads it once.
		queued[n] = true;
	}

	/**
	 * Loads every queued image. With showBar set the loading bar counts them; a reload also puts
	 * back the tints the images had.
	 */
	static void finishLoading(boolean showBar)
	{
		// The queue is counted before anything loads, so the bar knows its total from the first
		// repaint.
		total = 0;
		loaded = 0;
		for (int n = 0; n < images.length; n++)
		{
			if (queued[n])
			{
				total++;
			}
		}

		paintCount = 0;
		// With nothing queued the bar stays off.
		active = showBar && total > 0;

		for (int n = 0; n < images.length; n++)
		{
			if (queued[n])
			{
				// Cleared before the load, so an image that fails to load is not tried again by
				// the next call.
				queued[n] = false;
				try
				{
					images[n] = Image.createImage(new StringBuffer().append("/").append(n).append(".png").toString());
					imageSizes[n][0] = (short)images[n].getWidth();
					imageSizes[n][1] = (short)images[n].getHeight();
					// Tints come back only when reloading was set before this call; a plain load
					// leaves the image untinted.
					if (reloading && tinted[n])
					{
						tintImage(n, tints[n]);
					}
				}
				catch (IOException e)
				{
				}

				// A failed image still counts, so loaded always ends equal to total.
				loaded++;
				if (active)
				{
					// One repaint per image, so the bar advances as each one finishes.
					GameCanvas.repaintView();
				}
			}
		}

		// reloading lasts for one call only and must be set again before each reload that should
		// restore tints.
		reloading = false;
		active = false;
		System.gc();
	}

	static void unloadImages()
	{
		for (int n = 0; n < images.length; n++)
		{
			// tints and tinted are kept, so a later reload can put the tints back.
			images[n] = null;
		}

		System.gc();
	}

	/**
	 * Forgets the queue, the tints and the particles.
	 */
	static void reset()
	{
		for (int n = 0; n < images.length; n++)
		{
			queued[n] = false;
			// With tinted cleared, later reloads come back untinted.
			tinted[n] = false;
		}

		for (int i = 0; i < particleCount; i++)
		{
			particleActive[i] = false;
		}

		reloading = false;
	}

	/**
	 * Multiplies every visible pixel of image n by the colour.
	 */
	static void tintImage(int n, int color)
	{
		Image image = images[n];
		if (image == null)
		{
			return;
		}

		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		int red = color >> 16 & 0xFF;
		int green = color >> 8 & 0xFF;
		int blue = color & 0xFF;

		for (int i = 0; i < pixels.length; i++)
		{
			int pixel = pixels[i];
			// Alpha is kept, and each channel is scaled by the tint's channel over 255. For
			// example, red 200 under a tint with red 128 becomes 200 * 128 / 255 = 100.
			pixels[i] = pixel & 0xFF000000 | (pixel >> 16 & 0xFF) * red / 255 << 16 | (pixel >> 8 & 0xFF) * green / 255 << 8 | (pixel & 0xFF) * blue / 255;
		}

		// This reads the current image, so tinting an already tinted image multiplies the two
		// tints together.
		images[n] = Image.createRGBImage(pixels, width, height, true);
		tints[n] = color;
		tinted[n] = true;
	}

	/**
	 * Positions, speeds, accelerations and sizes are in 8-bit fixed point; life is in frames. Kind
	 * 3 takes its colour from sparkColors by index. A shrinking particle gets smaller as its life
	 * runs out. When every slot is busy the particle is dropped.
	 */
	static void spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int width, int height, byte life, int color, byte kind, boolean shrinks)
	{
		// The first free slot is taken.
		for (int i = 0; i < particleCount; i++)
		{
			if (particleActive[i])
			{
				continue;
			}

			int[] particle = particles[i];
			particle[0] = x; particle[1] = y;
			particle[2] = vx; particle[3] = vy;
			particle[4] = ax; particle[5] = ay;
			particle[6] = width; particle[7] = height;
			// Life is a byte, so at most 127 frames; the copy in [9] stays fixed as the divisor
			// for shrinking.
			particle[8] = life; particle[9] = life;
			// The & 7 keeps the index inside the eight colours.
			particle[10] = kind == 3 ? sparkColors[color & 7] : color;
			particle[11] = kind;
			particleShrinks[i] = shrinks;
			particleActive[i] = true;
			return;
		}
	}

	/**
	 * Draws the live particles, each at least one pixel; with advance set they also move and age.
	 */
	static void drawParticles(DrawUtil draw, boolean advance)
	{
		DrawUtil.setClip(0, 0, 128, 160);
		draw.setAlpha(255);
		for (int i = 0; i < particleCount; i++)
		{
			if (!particleActive[i])
			{
				continue;
			}

			int[] particle = particles[i];
			int width = particle[6];
			int height = particle[7];
			if (particleShrinks[i])
			{
				// For example, a width of 2048 (8 pixels) at 5 frames left of 10 becomes 1024,
				// which is 4 pixels.
				width = width * particle[8] / particle[9];
				height = height * particle[8] / particle[9];
			}

			width = Math.max(1, width >> 8);
			height = Math.max(1, height >> 8);
			draw.setColor(particle[10]);
			// Centred on the particle's position.
			DrawUtil.fillRect((particle[0] >> 8) - (width >> 1), (particle[1] >> 8) - (height >> 1), width, height);

			if (advance)
			{
				// The position moves by the old velocity before the acceleration changes it.
				particle[0] += particle[2]; particle[1] += particle[3];
				particle[2] += particle[4]; particle[3] += particle[5];
				// The particle is freed after its last frame is drawn; drawing with advance false
				// never ages it.
				if (--particle[8] <= 0)
				{
					particleActive[i] = false;
				}
			}
		}

		draw.setAlpha(255);
	}
}
