import javax.microedition.lcdui.Graphics;

/**
 * Holds a pool of falling or bursting sprites in parallel arrays indexed by particle slot. init
 * sizes the pool for one of three modes and picks the shared sprite. update spawns, recycles and
 * moves slots in start..end-1, and draw renders that same range. Mode, count, tick, wave and
 * renderer are static, so all instances share them, and init must run before update or draw. Modes
 * 0 and 1 rain sprites down from above the top edge. Mode 2 launches bursts of 28 particles in
 * waves.
 */
public final class ParticleSystem {
   short[] xs;
   short[] ys;
   short[] velX;
   short[] velY;
   /**
    * Per-slot animation state passed to setAnimation and advanceFrame; index 0 is read as the
    * animation and index 1 as the sub-frame.
    */
   byte[][] frames;
   /**
    * Set only in mode 1; it is used as the sprite palette in draw, so other modes use palette 0.
    */
   byte[] flips;
   int start;
   int end;
   int capacity;
   static int mode;
   static Sprite renderer;
   static int count;
   static int tick;
   static int wave;
   static int groupSize;

   private static int randomIndex(int bound) {
      // The mask keeps the value in 0..4095 and non-negative before the modulo, so the result lies
      // in 0..bound-1. A bound of 0 returns 0 instead of dividing by zero.
      return bound == 0 ? 0 : (QuestionState.rng.nextInt() & 4095) % bound;
   }

   public final void init(int newMode, int newCount) {
      mode = newMode;
      count = newCount;
      switch(mode) {
      case 0:
         this.capacity = 48;
         renderer = GameCanvas.moneySprite;
         break;
      case 1:
         this.capacity = 32;
         renderer = GameCanvas.flySprite;
         break;
      case 2:
         renderer = GameCanvas.fireworkSprite;
         this.capacity = 168;
         // 168 slots hold six bursts of 28, so a count of 9 is clamped to 6.
         if (count * 28 > this.capacity) {
            count = this.capacity / 28;
         }
      }

      this.xs = new short[this.capacity];
      this.ys = new short[this.capacity];
      this.velX = new short[this.capacity];
      this.velY = new short[this.capacity];
      this.frames = new byte[this.capacity][3];
      this.flips = new byte[this.capacity];
      // With 8, each burst velocity component is randomIndex(8) minus 4, giving -4..3.
      groupSize = 8;
      this.end = 0;
      this.start = 0;
      tick = 0;
      wave = 1;
   }

   final boolean update() {
      boolean animDone = false;
      int p;
      int slot;
      if (mode == 0) {
         // spawn a row of 8 particles every 10 frames
         if (GameCanvas.stateTimer % 10 == 0 && this.end < this.capacity - 8) {
            // A row is added only while end is below capacity minus 8: mode 0 stops at end 40 of
            // 48, and mode 1 stops at 24 of 32.
            for(p = this.end; p < this.end + 8; ++p) {
               slot = p % 8;
               this.xs[p] = (short)QuestionState.randomRange(slot * 30, (slot + 1) * 30);
               this.ys[p] = (short)(-QuestionState.randomRange(0, 10));
               this.velX[p] = 0;
               GameCanvas.setAnimation(this.frames[p], randomIndex(8));
               // Animations below 4 fall at 6 per frame, the others at 8.
               if (this.frames[p][0] < 4) {
                  this.velY[p] = 6;
               } else {
                  this.velY[p] = 8;
               }
            }

            this.end += 8;
         }

         // recycle particles that fell below the screen
         for(p = 0; p < this.end; ++p) {
            // Recycled slots keep their animation; only position and speed are redrawn.
            if (this.ys[p] > 320) {
               slot = randomIndex(8);
               this.xs[p] = (short)QuestionState.randomRange(slot * 30, (slot + 1) * 30);
               this.ys[p] = (short)(-QuestionState.randomRange(0, 10));
               if (this.frames[p][0] < 4) {
                  this.velY[p] = 6;
               } else {
                  this.velY[p] = 8;
               }
            }
         }
      } else if (mode == 1) {
         if (GameCanvas.stateTimer % 10 == 0 && this.end < this.capacity - 8) {
            slot = 0;

            for(p = this.end; p < this.end + 8; ++p) {
               int column = p % 8;
               this.xs[p] = (short)QuestionState.randomRange(column * 30, (column + 1) * 30);
               this.ys[p] = (short)(-QuestionState.randomRange(0, 10));
               this.velX[p] = 0;
               this.flips[p] = (byte)QuestionState.randomRange(0, 2);
               // slot counts particles in this row that got an animation below 4. After two of
               // them, the rest of the row is forced to animations 4..6.
               if (slot < 2) {
                  GameCanvas.setAnimation(this.frames[p], randomIndex(7));
               } else {
                  GameCanvas.setAnimation(this.frames[p], QuestionState.randomRange(4, 6));
               }

               if (this.frames[p][0] < 4) {
                  this.velY[p] = (short)QuestionState.randomRange(4, 6);
                  ++slot;
               } else {
                  this.velY[p] = (short)QuestionState.randomRange(4, 7);
               }
            }

            this.end += 8;
         }

         for(p = 0; p < this.end; ++p) {
            if (this.ys[p] > 320) {
               slot = randomIndex(8);
               this.xs[p] = (short)QuestionState.randomRange(slot * 30, (slot + 1) * 30);
               this.ys[p] = (short)(-QuestionState.randomRange(0, 10));
               if (this.frames[p][0] < 4) {
                  this.velY[p] = (short)QuestionState.randomRange(4, 6);
               } else {
                  this.velY[p] = (short)QuestionState.randomRange(4, 7);
               }
            }
         }
      } else if (mode == 2) {
         if (this.end == 0) {
            slot = 0;

            // each burst is a group of 28 particles sharing an origin
            for(int burst = 0; burst < count; ++burst) {
               int originX = QuestionState.randomRange(80, 160);
               int originY = QuestionState.randomRange(57, 95);
               int color = QuestionState.randomRange(0, 6);

               for(int k = 0; k < 28; ++k) {
                  this.xs[burst * 28 + k] = (short)originX;
                  this.ys[burst * 28 + k] = (short)originY;
                  this.velX[burst * 28 + k] = (short)(randomIndex(groupSize) - (groupSize >> 1));
                  this.velY[burst * 28 + k] = (short)(randomIndex(groupSize) - (groupSize >> 1));
                  GameCanvas.setAnimation(this.frames[burst * 28 + k], color * 2);
               }
            }

            // Only the first wave, slots 0..27, is active at first.
            this.end = wave * 28;
         }

         ++tick;
         // Every 20th tick the range start moves up to drop the older wave, while more waves
         // remain. Tick 60 is also a multiple of 12 but takes only this branch.
         if (tick % 20 == 0) {
            if (wave < count) {
               this.start = (wave - 1) * 28;
            }
         } else if (tick % 12 == 0) {
            for(p = this.start; p < this.end; ++p) {
               if (this.frames[p][0] % 2 == 0) {
                  GameCanvas.setAnimation(this.frames[p], this.frames[p][0] + 1);
               }
            }

            ++wave;
            if (wave > count) {
               return false;
            }

            this.end = wave * 28;
         }
      }

      for(p = this.start; p < this.end; ++p) {
         slot = p;
         this.xs[p] += this.velX[p];
         this.ys[p] += this.velY[p];
         if (GameCanvas.advanceFrame(renderer, this.frames[p], true)) {
            animDone = true;
         } else {
            animDone = false;
         }

         // Returns true once the last active slot is on an odd animation and advanceFrame reports
         // it finished.
         if (slot == this.end - 1 && this.frames[slot][0] % 2 == 1 && animDone) {
            return true;
         }
      }

      return false;
   }

   final void draw(Graphics g) {
      for(int p = this.start; p < this.end; ++p) {
         // flips doubles as the palette index.
         renderer.currentPalette = this.flips[p];
         byte frame = this.frames[p][0];
         byte subFrame = this.frames[p][1];
         int x = this.xs[p];
         int y = this.ys[p];
         renderer.draw(g, frame, subFrame, x, y, 0, 0, 0);
      }

   }
}
