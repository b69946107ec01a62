/*
 * Wraps one shared MIDP Graphics and its Nokia DirectGraphics, and adds a per-instance alpha and
 * 8.8 fixed-point scale that image drawing honours. setGraphics must run first, because every
 * static draw call and setColor read the static fields it fills. When alpha is 255 and both scales
 * are 256, drawImage and drawRegion hand off to Graphics directly. Otherwise they rebuild the
 * picture row by row with nearest-neighbour sampling and push each row through drawRGB. setColor
 * writes its alpha byte into the same alpha the image paths use, so colour and image translucency
 * are coupled.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    private static Image probeImage;
    /**
     * Opacity from 0 to 255, used by the image paths and by setColor; at or below 0 the image
     * paths draw nothing.
     */
    private int alpha;
    /**
     * Scale in 8.8 fixed point: 256 is 1.0, 128 halves the size and 512 doubles it.
     */
    private int scaleX;
    private int scaleY;
    public static Graphics graphics;
    private static DirectGraphics directGraphics = null;
    
    public DrawUtil() {
        this.alpha = 255;
        this.scaleX = 256;
        this.scaleY = 256;
        // Loads /transparent.png, reads its top-left pixel into a scratch array, then drops the
        // image reference. Any exception, such as a missing resource, is swallowed, so
        // construction always completes.
        try {
            final int[] rgbData = new int[1];
            (DrawUtil.probeImage = Image.createImage("/transparent.png")).getRGB(rgbData, 0, 1, 0, 0, 1, 1);
            DrawUtil.probeImage = null;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Both static fields are shared by every instance, so this must be called before any drawing
     * and again whenever the target Graphics changes.
     */
    public static void setGraphics(final Graphics graphics) {
        DrawUtil.graphics = graphics;
        DrawUtil.directGraphics = DirectUtils.getDirectGraphics(graphics);
    }
    
    public static int getOffsetX() {
        return DrawUtil.graphics.getTranslateX();
    }
    
    public final int getAlpha() {
        return this.alpha;
    }
    
    public static void setClip(final int x, final int y, final int width, final int height) {
        DrawUtil.graphics.setClip(x, y, width, height);
    }
    
    /**
     * Values above 255 clamp to 255; negative values are kept and make drawImage and drawRegion
     * draw nothing.
     */
    public final void setAlpha(final int alpha) {
        if (alpha <= 255) {
            this.alpha = alpha;
        }
        else {
            this.alpha = 255;
        }
    }
    
    /**
     * A non-zero alpha byte replaces this instance's alpha, so it also affects later image draws;
     * a zero alpha byte keeps the current alpha. Example: 0x80FF0000 sets alpha to 128 and draws
     * half-transparent red, while 0x00FF0000 draws red at the previous alpha.
     */
    public final void setColor(int color) {
        final int n = color >>> 24;
        final int n2 = color >> 16 & 0xFF;
        final int n3 = color >> 8 & 0xFF;
        color &= 0xFF;
        if (n > 0) {
            this.alpha = n;
        }
        DrawUtil.directGraphics.setARGBColor(this.alpha << 24 | n2 << 16 | n3 << 8 | color);
    }
    
    /**
     * Interpolates each channel from n toward n2 by n3/256, so n3 = 0 gives n and n3 = 256 gives
     * n2. Example: 0xFF000000 to 0xFFFFFFFF with n3 = 128 gives 127 per colour channel and alpha
     * 255, which is 0xFF7F7F7F.
     */
    public static int blendColor(int n, int n2, final int n3) {
        final int n4 = n >>> 24;
        final int n5 = n2 >>> 24;
        final int n6 = n >> 16 & 0xFF;
        final int n7 = n2 >> 16 & 0xFF;
        final int n8 = n >> 8 & 0xFF;
        final int n9 = n2 >> 8 & 0xFF;
        final int n10 = n & 0xFF;
        n2 &= 0xFF;
        int n11 = 0 | n6 + ((n7 - n6) * n3 >> 8) << 16 | n8 + ((n9 - n8) * n3 >> 8) << 8 | n10 + ((n2 - n10) * n3 >> 8);
        // Alpha is interpolated only when both inputs have a non-zero alpha byte; otherwise the
        // result's alpha byte is 0.
        if (n4 > 0 && n5 > 0) {
            n11 |= n4 + ((n5 - n4) * n3 >> 8) << 24;
        }
        return n11;
    }
    
    public final void setScale(int scaleX, int scaleY) {
        // Negative scales clamp to 0, which makes the scaled image paths return without drawing.
        if (scaleX < 0) {
            scaleX = 0;
        }
        if (scaleY < 0) {
            scaleY = 0;
        }
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
    
    public static void drawLine(final int n, final int n2, final int n3, final int n4) {
        DrawUtil.graphics.drawLine(n, n2, n3, n4);
    }
    
    public static void drawRect(final int n, final int n2, final int n3, final int n4) {
        DrawUtil.graphics.drawRect(n, n2, n3, n4);
    }
    
    public static void fillRect(final int n, final int n2, final int n3, final int n4) {
        DrawUtil.graphics.fillRect(n, n2, n3, n4);
    }
    
    public static void fillRoundRectMarked(final int n, final int n2, final int n3, final int n4) {
        DrawUtil.graphics.fillRoundRect(n, n2, n3, n4, n3, n4);
        DrawUtil.graphics.drawString("x", -10, -10, 0);
    }
    
    public static void fillRoundRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        DrawUtil.graphics.fillRoundRect(n, n2, n3, n4, n5, n6);
        DrawUtil.graphics.drawString("x", -10, -10, 0);
    }
    
    /**
     * Draws only if some vertex x is above 0 and some is at most 127, and likewise for y against 0
     * and 159. Triangles whose vertices all lie beyond one edge of a 128 by 160 area are skipped.
     */
    public static void fillTriangle(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if ((n > 0 || n3 > 0 || n5 > 0) && (n <= 127 || n3 <= 127 || n5 <= 127) && (n2 > 0 || n4 > 0 || n6 > 0) && (n2 <= 159 || n4 <= 159 || n6 <= 159)) {
            DrawUtil.graphics.fillTriangle(n, n2, n3, n4, n5, n6);
        }
    }
    
    public static void setFont(final Font font) {
        DrawUtil.graphics.setFont(font);
    }
    
    public static void drawMarker(final String s, final int n, final int n2) {
        DrawUtil.graphics.drawString(s, -10, -10, 0);
    }
    
    public static void drawString(final String s, final int n, final int n2, final int n3) {
        DrawUtil.graphics.drawString(s, n, n2, 0);
    }
    
    /**
     * Anchor bits follow the Graphics constants: 0x20 BOTTOM, 0x8 RIGHT, 0x2 VCENTER, 0x1 HCENTER.
     * The first offsets use the unscaled size, so the fast path can draw with anchor 0.
     */
    public final void drawImage(final Image image, int i, int j, final int anchor) {
        if ((anchor & 0x20) != 0x0) {
            j -= image.getHeight();
        }
        if ((anchor & 0x8) != 0x0) {
            i -= image.getWidth();
        }
        if ((anchor & 0x2) != 0x0) {
            j -= image.getHeight() >> 1;
        }
        if ((anchor & 0x1) != 0x0) {
            i -= image.getWidth() >> 1;
        }
        if (this.alpha == 255 && this.scaleX == 256 && this.scaleY == 256) {
            DrawUtil.graphics.drawImage(image, i, j, 0);
            return;
        }
        if (this.alpha <= 0) {
            return;
        }
        // Any exception in the scaled path is caught below and ends the draw silently, possibly
        // after some rows are already drawn.
        try {
            final int width = image.getWidth();
            final int height = image.getHeight();
            // Scaled size; for example, width 40 at scaleX 128 gives 20. A size that rounds down
            // to 0 is not drawn.
            final int n = width * this.scaleX >> 8;
            final int n2 = height * this.scaleY >> 8;
            if (n == 0 || n2 == 0) {
                return;
            }
            // Converts the anchor offsets from full size to scaled size. For height 40 scaled to
            // 20 with BOTTOM, j moved up 40 above and now moves back down 20, a net shift of the
            // scaled height.
            if ((anchor & 0x20) != 0x0) {
                j += height - n2;
            }
            if ((anchor & 0x8) != 0x0) {
                i += width - n;
            }
            if ((anchor & 0x2) != 0x0) {
                j += height - n2 >> 1;
            }
            if ((anchor & 0x1) != 0x0) {
                i += width - n >> 1;
            }
            final int[] array = new int[width];
            final int[] array2 = new int[n];
            // Source step per output pixel in 13-bit fixed point. Width 40 to 20 gives 16384, so
            // output column k samples source column 2k; enlarging gives steps below 8192 and
            // repeats source pixels.
            final int n3 = (width << 13) / n;
            final int n4 = (height << 13) / n2;
            // Only alpha 255 reaches this branch, because setAlpha and setColor cap alpha at 255;
            // pixels are copied unchanged.
            if (this.alpha > 254) {
                for (int n5 = 0; n5 < n2; ++n5) {
                    image.getRGB(array, 0, width, 0, n5 * n4 >> 13, width, 1);
                    for (int k = 0; k < n; ++k) {
                        array2[k] = array[k * n3 >> 13];
                    }
                    DrawUtil.graphics.drawRGB(array2, 0, n, i, j + n5, n, 1, true);
                }
            }
            else {
                // Pixels with zero alpha are copied unchanged. The others get alpha << 24 added,
                // which changes only their top byte, modulo 256. For example, top byte 0xFF plus
                // alpha 128 gives 0x7F.
                final int n6 = this.alpha << 24;
                for (int l = 0; l < n2; ++l) {
                    image.getRGB(array, 0, width, 0, l * n4 >> 13, width, 1);
                    for (int n7 = 0; n7 < n; ++n7) {
                        final int n8 = n7 * n3 >> 13;
                        if (array[n8] >>> 24 == 0) {
                            array2[n7] = array[n8];
                        }
                        else {
                            array2[n7] = array[n8] + n6;
                        }
                    }
                    DrawUtil.graphics.drawRGB(array2, 0, n, i, j + l, n, 1, true);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * n, n2, n3 and n4 are the source x, y, width and height, and n5 is the transform. The fast
     * path passes the transform and anchor straight to Graphics.drawRegion.
     */
    public final void drawRegion(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, int i, int j, final int anchor) {
        if (this.alpha == 255 && this.scaleX == 256 && this.scaleY == 256) {
            DrawUtil.graphics.drawRegion(image, n, n2, n3, n4, n5, i, j, anchor);
            return;
        }
        if (this.alpha <= 0) {
            return;
        }
        try {
            // Anchor offsets here use the scaled region size directly; >> 9 gives half of the
            // scaled size.
            if ((anchor & 0x20) != 0x0) {
                j -= n4 * this.scaleY >> 8;
            }
            if ((anchor & 0x8) != 0x0) {
                i -= n3 * this.scaleX >> 8;
            }
            if ((anchor & 0x2) != 0x0) {
                j -= n4 * this.scaleY >> 9;
            }
            if ((anchor & 0x1) != 0x0) {
                i -= n3 * this.scaleX >> 9;
            }
            final int n6 = n3 * this.scaleX >> 8;
            final int n7 = n4 * this.scaleY >> 8;
            if (n6 == 0 || n7 == 0) {
                return;
            }
            final int[] array = new int[n3];
            final int[] array2 = new int[n6];
            // Same fixed-point stepping as drawImage. Rows are offset by n2, and each row is read
            // starting at source x n.
            final int n8 = (n3 << 13) / n6;
            final int n9 = (n4 << 13) / n7;
            if (this.alpha > 254) {
                for (int l = 0; l < n7; ++l) {
                    image.getRGB(array, 0, n3, n, (l * n9 >> 13) + n2, n3, 1);
                    // Only bit 0x2 of the transform is used here: when it is set, each output row
                    // is filled right to left, mirroring horizontally.
                    if ((n5 & 0x2) != 0x0) {
                        for (int n10 = 0; n10 < n6; ++n10) {
                            array2[array2.length - 1 - n10] = array[n10 * n8 >> 13];
                        }
                    }
                    else {
                        for (int n11 = 0; n11 < n6; ++n11) {
                            array2[n11] = array[n11 * n8 >> 13];
                        }
                    }
                    DrawUtil.graphics.drawRGB(array2, 0, n6, i, j + l, n6, 1, true);
                }
            }
            else {
                final int n12 = this.alpha << 24;
                for (int n13 = 0; n13 < n7; ++n13) {
                    image.getRGB(array, 0, n3, n, (n13 * n9 >> 13) + n2, n3, 1);
                    if ((n5 & 0x2) != 0x0) {
                        for (int n14 = 0; n14 < n6; ++n14) {
                            final int n15 = n14 * n8 >> 13;
                            if (array[n15] >>> 24 == 0) {
                                array2[array2.length - 1 - n14] = array[n15];
                            }
                            else {
                                array2[array2.length - 1 - n14] = array[n15] + n12;
                            }
                        }
                    }
                    else {
                        for (int n16 = 0; n16 < n6; ++n16) {
                            final int n17 = n16 * n8 >> 13;
                            if (array[n17] >>> 24 == 0) {
                                array2[n16] = array[n17];
                            }
                            else {
                                array2[n16] = array[n17] + n12;
                            }
                        }
                    }
                    DrawUtil.graphics.drawRGB(array2, 0, n6, i, j + n13, n6, 1, true);
                }
            }
        }
        catch (Exception ex) {}
    }
}
