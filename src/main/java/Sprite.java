import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A .bsprite: modules cut from a palette image, frames built from modules, animations built from
 * frames. All numbers are big-endian:
 *
 * <pre>
 * u16 moduleCount, then per module: u16 x, u16 y, u8 width, u8 height (its rectangle in the image)
 * u16 frameCount,  then per frame:  u8 partCount, then per part: u16 module, s16 dx, s16 dy, u8 flags
 * u16 animCount,   then per anim:   u8 length, then per step: u16 frame, u8 ticks (above 0)
 * u8 paletteCount, then per palette: u32 size, a PNG image of that many bytes
 * </pre>
 *
 * A sprite whose images live in a second file (the "_1" file of a pair) gets them through
 * buildCache(palette, first, last, imageSource). Flags bit 0 mirrors horizontally and bit 1 flips
 * vertically, both for a part and for a whole draw.
 */
final class Sprite {
   byte[] moduleWidths;
   byte[] moduleHeights;
   short[] moduleX;
   short[] moduleY;
   short[][] frameParts;
   short[][] animSteps;
   int paletteCount;
   int currentPalette;
   byte[][] paletteData;
   Image[] images;
   private static final int[] TRANSFORMS = {0, 2, 1, 3};

   private static int u16(byte[] d, int p) {
      return (d[p] & 255) << 8 | d[p + 1] & 255;
   }

   final void load(byte[] data, int offset) {
      int p = offset;
      int count = u16(data, p);
      p += 2;
      moduleWidths = new byte[count];
      moduleHeights = new byte[count];
      moduleX = new short[count];
      moduleY = new short[count];
      for (int m = 0; m < count; m++) {
         moduleX[m] = (short)u16(data, p);
         moduleY[m] = (short)u16(data, p + 2);
         moduleWidths[m] = data[p + 4];
         moduleHeights[m] = data[p + 5];
         p += 6;
      }
      // Each part is stored as four shorts: module, dx, dy, flags.
      count = u16(data, p);
      p += 2;
      frameParts = new short[count][];
      for (int f = 0; f < count; f++) {
         int parts = data[p++] & 255;
         frameParts[f] = new short[parts * 4];
         for (int i = 0; i < parts; i++) {
            frameParts[f][i * 4] = (short)u16(data, p);
            frameParts[f][i * 4 + 1] = (short)u16(data, p + 2);
            frameParts[f][i * 4 + 2] = (short)u16(data, p + 4);
            frameParts[f][i * 4 + 3] = data[p + 6];
            p += 7;
         }
      }
      // Each step is stored as two shorts: frame, ticks.
      count = u16(data, p);
      p += 2;
      animSteps = new short[count][];
      for (int a = 0; a < count; a++) {
         int steps = data[p++] & 255;
         animSteps[a] = new short[steps * 2];
         for (int i = 0; i < steps; i++) {
            animSteps[a][i * 2] = (short)u16(data, p);
            animSteps[a][i * 2 + 1] = (short)(data[p + 2] & 255);
            p += 3;
         }
      }
      paletteCount = data[p++] & 255;
      paletteData = new byte[paletteCount][];
      images = new Image[Math.max(paletteCount, 1)];
      for (int i = 0; i < paletteCount; i++) {
         int size = u16(data, p) << 16 | u16(data, p + 2);
         p += 4;
         paletteData[i] = new byte[size];
         System.arraycopy(data, p, paletteData[i], 0, size);
         p += size;
      }
   }

   /**
    * Decodes the image of a palette from imageSource's data; modules firstModule to lastModule (-1
    * for the last one) are then drawn from it.
    */
   final void buildCache(int palette, int firstModule, int lastModule, Sprite imageSource) {
      if (images[palette] == null) {
         byte[] png = imageSource.paletteData[palette];
         images[palette] = Image.createImage(png, 0, png.length);
      }
   }

   /** The image data is the sprite's own. */
   final void buildCache(int palette, int firstModule, int lastModule, int none) {
      buildCache(palette, firstModule, lastModule, this);
   }

   /** Drops the raw data; every palette it held is decoded first, so drawing goes on working. */
   final void releaseData() {
      if (paletteData == null) {
         return;
      }
      for (int i = 0; i < paletteData.length; i++) {
         buildCache(i, 0, -1, this);
      }
      paletteData = null;
   }

   int moduleWidth(int m) {
      return moduleWidths[m] & 255;
   }

   int moduleHeight(int m) {
      return moduleHeights[m] & 255;
   }

   int getAnimFrameCount(int anim) {
      return animSteps[anim].length / 2;
   }

   int getAnimFrameTime(int anim, int frame) {
      return animSteps[anim][frame * 2 + 1];
   }

   /** The width of the box from the frame's origin to the right edge of its parts. */
   int getFrameWidth(int f) {
      int w = 0;
      for (int i = 0; i < frameParts[f].length; i += 4) {
         w = Math.max(w, frameParts[f][i + 1] + moduleWidth(frameParts[f][i]));
      }
      return w;
   }

   int getFrameHeight(int f) {
      int h = 0;
      for (int i = 0; i < frameParts[f].length; i += 4) {
         h = Math.max(h, frameParts[f][i + 2] + moduleHeight(frameParts[f][i]));
      }
      return h;
   }

   /** One frame of an animation: step frame of animation anim. A stopped (negative) animation
    * draws nothing. */
   final void draw(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
      if (anim < 0) {
         return;
      }
      drawFrame(g, animSteps[anim][frame * 2], x, y, flags, dx, dy);
   }

   final void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
      short[] parts = frameParts[frame];
      for (int i = 0; i < parts.length; i += 4) {
         int m = parts[i];
         int px = parts[i + 1];
         int py = parts[i + 2];
         // A mirrored frame places each part on the other side of the origin.
         if ((flags & 1) != 0) {
            px = -px - moduleWidth(m);
         }
         if ((flags & 2) != 0) {
            py = -py - moduleHeight(m);
         }
         drawModule(g, m, x + dx + px, y + dy + py, flags ^ parts[i + 3]);
      }
   }

   final void drawModule(Graphics g, int module, int x, int y, int flags) {
      int palette = currentPalette;
      if (palette >= images.length || (images[palette] == null && (paletteData == null || palette >= paletteData.length))) {
         palette = 0;
      }
      if (images[palette] == null) {
         buildCache(palette, 0, -1, this);
      }
      int w = moduleWidth(module);
      int h = moduleHeight(module);
      if (w == 0 || h == 0) {
         return;
      }
      // MIDP transforms: 2 mirrors, 1 flips vertically (mirror plus half turn), 3 does both.
      int transform = TRANSFORMS[flags & 3];
      g.drawRegion(images[palette], moduleX[module], moduleY[module], w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
