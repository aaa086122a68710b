/*
 * Runs a small particle effect kept in parallel arrays, one slot per particle for position,
 * velocity, a three-byte animation state and a palette byte, all drawn with one shared static
 * Sprite. setup picks the effect (0 money, 1 flies, 2 firework bursts), sizes the arrays and
 * resets counters. update is called each frame to spawn, recycle or reveal particles and then move
 * and animate them. render draws only slots from firstVisible up to count. The static fields are
 * shared by every instance, so two live instances would disturb each other.
 */
import javax.microedition.lcdui.Graphics;

public final class FallingSprites
{
  static int spread;
  static int mode;
  static int columns;
  static int tick;
  static int wave;
  int capacity;
  int count;
  int firstVisible;
  short[] xs;
  short[] ys;
  short[] vxs;
  short[] vys;
  byte[][] data;
  byte[] flags;
  static Sprite renderer;

  /**
   * Masks to 0..4095 before the modulo, so the result is 0..bound-1; bound 0 returns 0 to avoid
   * dividing by zero.
   */
  private static int randomIndex(int bound)
  {
    if (bound == 0) {
      return 0;
    }
    return (QuestionState.rng.nextInt() & 0xFFF) % bound;
  }

  public final void setup(int mode, int columns) {
    FallingSprites.mode = mode; FallingSprites.columns = columns;
    // For any other mode, capacity keeps its old value and renderer is left unchanged.
    switch (FallingSprites.mode) {
    case 0:
      capacity = 28;
      renderer = GameCanvas.moneySprite;
      break;
    case 1:
      capacity = 16;
      renderer = GameCanvas.flySprite;
      break;
    case 2:
      renderer = GameCanvas.fireworkSprite;
      capacity = 84;
      // each burst takes 14 particles; limit bursts to the buffer size
      if (FallingSprites.columns * 14 > capacity) {
        // For example, 10 bursts would need 140 slots, so columns drops to 84 / 14 = 6.
        FallingSprites.columns = (capacity / 14);
      }
      break;
    }
    xs = new short[capacity];
    ys = new short[capacity];
    vxs = new short[capacity];
    vys = new short[capacity];
    data = new byte[capacity][3];
    flags = new byte[capacity];

    // With spread 8, burst velocities are randomIndex(8) - 4, which is -4 to 3 pixels per frame on
    // each axis.
    spread = 8;
    count = (this.firstVisible = 0);
    // wave 1 means the first mode 2 pass shows only the first burst of 14.
    tick = 0; wave = 1;
  }

  final boolean update()
  {
    if (mode == 0)
    {
      int i;
      // A batch of 8 is added every 10th stateTimer tick while it fits; with capacity 28 this
      // stops at 24 particles (0, 8, 16 pass; 24 < 20 fails).
      if ((GameCanvas.stateTimer % 10 == 0) && count < capacity - 8)
      {
        for (i = count; i < count + 8; i++) {
          // Each of the 8 new particles gets its own 20-pixel column across a 160-pixel width; j =
          // 3 gives x between 60 and 80.
          int j = i % 8;
          xs[i] = ((short)QuestionState.randomRange(j * 160 / 8, 
            (j + 1) * 160 / 8));
          ys[i] = ((short)-QuestionState.randomRange(0, 10));

          vxs[i] = 0;
          GameCanvas.setAnimation(data[i], randomIndex(8));

          // data[i][0] holds the animation index given to setAnimation; indices below 4 fall at 3
          // pixels per frame, the rest at 5.
          if (data[i][0] < 4)
            vys[i] = 3;
          else {
            vys[i] = 5;
          }
        }
        count += 8;
      }
      for (i = 0; i < count; i++) {
        // A particle past y 160 is recycled to a random column just above the top, keeping its
        // animation.
        if (ys[i] > 160)
        {
          int k;
          xs[i] = ((short)QuestionState.randomRange((k = randomIndex(8)) * 160 / 8, 
            (k + 1) * 160 / 8));
          ys[i] = ((short)-QuestionState.randomRange(0, 10));
          if (data[i][0] < 4)
            vys[i] = 3;
          else {
            vys[i] = 5;
          }
        }
      }
    }
    else if (mode == 1)
    {
      int i;
      // Capacity 16 allows just one batch, since after the first 8, 8 < 8 fails.
      if ((GameCanvas.stateTimer % 10 == 0) && count < capacity - 8)
      {
        int k = 0;
        for (i = count; i < count + 8; i++) {
          int l = i % 8;
          xs[i] = ((short)QuestionState.randomRange(l * 160 / 8, 
            (l + 1) * 160 / 8));
          ys[i] = ((short)-QuestionState.randomRange(0, 10));

          vxs[i] = 0;
          flags[i] = 
            ((byte)QuestionState.randomRange(0, 2));
          // k counts particles that got an animation below 4; once two have, the rest of the batch
          // is limited to indices 4 to 6.
          if (k < 2) {
            GameCanvas.setAnimation(data[i], randomIndex(7));
          }
          else {
            GameCanvas.setAnimation(data[i], 
              QuestionState.randomRange(4, 6));
          }
          if (data[i][0] < 4) {
            vys[i] = ((short)QuestionState.randomRange(1, 3));
            k++;
          } else {
            vys[i] = ((short)QuestionState.randomRange(1, 4));
          }
        }
        count += 8;
      }
      for (i = 0; i < count; i++) {
        if (ys[i] > 160)
        {
          int j;
          xs[i] = ((short)QuestionState.randomRange((j = randomIndex(8)) * 160 / 8, 
            (j + 1) * 160 / 8));
          ys[i] = ((short)-QuestionState.randomRange(0, 10));
          if (data[i][0] < 4)
            vys[i] = ((short)QuestionState.randomRange(1, 3));
          else
            vys[i] = ((short)QuestionState.randomRange(1, 4));
        }
      }
    }
    else if (mode == 2)
    {
      // count is 0 only right after setup; every burst is placed at once, but count = wave * 14
      // exposes only the first.
      if (count == 0)
      {
        for (int l = 0; l < columns; l++) {
          int x = QuestionState.randomRange(44, 84);
          int y = QuestionState.randomRange(29, 47);
          int colour = QuestionState.randomRange(0, 6);
          // all 14 particles of a burst start at the same point
          for (int p = 0; p < 14; p++) {
            xs[l * 14 + p] = 
              ((short)x);
            ys[l * 14 + p] = 
              ((short)y);
            vxs[l * 14 + p] = 
              ((short)(randomIndex(spread) - (spread >> 1)));
            vys[l * 14 + p] = 
              ((short)(randomIndex(spread) - (spread >> 1)));
            // Each colour starts on an even animation; the odd one after it is switched on later.
            GameCanvas.setAnimation(data[(l * 14 + p)], colour * 2);
          }
        }
        count = (wave * 14);
      }
      tick++;

      // Every 20th tick the bursts before the previous one are hidden by moving firstVisible;
      // every other 12th tick the visible bursts switch to their odd animation and one more burst
      // is revealed. E.g. tick 12 gives wave 2 and count 28, tick 20 gives firstVisible 14.
      if (tick % 20 == 0) {
        if (wave < columns)
          firstVisible = ((wave - 1) * 14);
      }
      else if (tick % 12 == 0) {
        for (int i = firstVisible; i < count; i++) {
          if (data[i][0] % 2 == 0) {
            GameCanvas.setAnimation(data[i], data[i][0] + 1);
          }
        }
        wave += 1;
        // false here ends the effect once every burst has been shown.
        if (wave > columns)
        {
          return false;
        }
        count = (wave * 14);
      }
    }

    // Returns true only when the last active particle is on an odd animation and advanceFrame
    // reports true for it.
    for (int i = firstVisible; i < count; i++) {
      // Velocities are added each frame and the sum is cut to a short.
      xs[i] = ((short)(xs[i] + vxs[i]));
      ys[i] = ((short)(ys[i] + vys[i]));
      boolean done;
      if (done = GameCanvas.advanceFrame(renderer, data[i], true))
        if ((i == count - 1) && 
          (data[i][0] % 2 == 1) && 
          (done)) {
          return true;
        }
    }
    return false;
  }

  final void render(Graphics g) {
    for (int i = firstVisible; i < count; i++) {
      // flags stays 0 in modes 0 and 2, since only mode 1 sets it.
      renderer.currentPalette = flags[i];
      renderer.draw(g, data[i][0], 
        data[i][1], xs[i], ys[i], 0, 
        0, 0);
    }
  }
}
