/*
 * Plays one sound at a time from clips loaded out of a single resource file, on a polling
 * background thread. request and requestStop only set flags under the class lock; run turns them
 * into pending flags and calls stopPlayback or startPlayback at most once per
 * GameCanvas.stateTimer value. startPlayback first drops repeated or clashing requests, then
 * closes any current Player and builds a new one from the clip's bytes. Every member is static, so
 * all instances share one Player and one clip table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer
  implements Runnable
{
  static Player player;
  static int[] offsets;
  static int sfxId;
  static int musicId;
  static Object[] clips;
  static int currentTrack = -1;

  static int requested;
  static boolean started;
  static boolean pendingPlay = false;
  static boolean pendingStop = false;
  static boolean playRequested = false;
  static boolean stopRequested = false;
  static long lastFrame;

  SoundPlayer()
  {
    pendingStop = false;
    pendingPlay = false;
    new Thread(this).start();
    // This lowers the priority of the thread running the constructor, not the new sound thread.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
  }

  /**
   * A later request before the thread picks this one up replaces it.
   */
  static final synchronized void request(int idx) {
    requested = idx;
    playRequested = true;
  }

  private static synchronized void startPlayback() {
    try {
      // Returns leave pendingPlay set, so run calls again each new frame; with requested at -1
      // these calls stop at the next check until a new request arrives.
      if (GameCanvas.muted && GameCanvas.mutedSaved) {
        return;
      }
      if (requested < 0) {
        return;
      }
      // Every request is dropped while music 5 plays.
      if ((player != null) && (musicId == 5) && 
        (player.getState() == Player.STARTED)) {
        requested = -1;
        return;
      }

      if ((sfxId == 26) && (requested == 2) && 
        (player != null) && (player.getState() == Player.STARTED)) {
        requested = -1;
        return;
      }

      // musicId is -1 after loadClips, so sound 2 is also refused before any music has played
      // since loading.
      if (((musicId == 2) || (musicId == -1)) && (requested == 2))
      {
        requested = -1;
        return;
      }

      // Music 4 loops, so it is not restarted while it plays.
      if ((musicId == 4) && (requested == 4) &&
        (player != null) && (player.getState() == Player.STARTED)) {
        requested = -1;
        return;
      }

      if ((musicId == 8) && (requested == 8)) {
        requested = -1;
        return;
      }

      if ((sfxId == 31) && (requested == 31)) {
        requested = -1;
        return;
      }

      // Clips are loaded on the first request that passes the filters.
      if (clips == null) {
        loadClips();
      }
      // ids below 22 are MIDI music, the rest are AMR effects
      if (requested < 22) {
        musicId = requested;
        GameCanvas.lastSound = musicId;
      } else {
        sfxId = requested;
        GameCanvas.currentSfx = sfxId;
      }

      if (player != null) {
        player.stop();
        player.close();
        player = null;
      }
      // A failure to build or start the Player is swallowed, yet currentTrack and pendingPlay are
      // still updated, so the request is not tried again.
      try {
        byte[] buffer = (byte[])clips[requested];
        if (requested < 22) {
          player = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/midi");
        }
        else {
          player = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/amr");
        }
        player.realize();
        // The loop count can only be set before the player starts.
        if (requested == 4)
          player.setLoopCount(-1);
        player.start();
        Thread.yield();
      }
      catch (Exception e)
      {
      }
      currentTrack = requested;
      pendingPlay = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static synchronized void requestStop() {
    stopRequested = true;
  }

  private static synchronized void stopPlayback() {
    try {
      if (player != null) {
        try {
          if ((player.getState() == Player.STARTED) && 
            (currentTrack < 22))
          {
            // pendingSound is set only when a music id was still playing when stopped.
            GameCanvas.pendingSound = true;
          }
          player.stop();
        } catch (Exception e) {
          e.printStackTrace();
        }
        player.close();
        player = null;
      }
      currentTrack = -1;
      pendingStop = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void loadClips() {
    try {
      // The String class is used only to resolve the absolute resource path.
      DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/DSound.bin"));

      // header: clip count, then the end offset of every clip
      short count = dataInputStream.readShort();
      clips = new Object[count];
      offsets = new int[count + 1];
      offsets[0] = 0;
      for (int i = 1; i < count + 1; i++) {
        offsets[i] = dataInputStream.readInt();
      }
      for (int i = 0; i < count; i++) {
        // Lengths come from adjacent offsets: end offsets 100 and 250 give clips of 100 and 150
        // bytes.
        int j = offsets[(i + 1)] - offsets[i];
        clips[i] = new byte[j];
        // readFully fills all j bytes, however many reads the stream needs.
        dataInputStream.readFully((byte[])clips[i]);
        System.out.println(i + ":" + j);
      }
      dataInputStream.close();
      System.gc();
      sfxId = -1;
      musicId = -1;
    }
    catch (Exception e)
    {
    }
  }

  public final void run()
  {
    // Only the first call loops; threads of later instances return here.
    if (started) {
      return;
    }
    started = true;
    do
    {
      try {
        Thread.sleep(10L);
      } catch (Exception e) {
      }
      // Nothing happens until stateTimer moves past the value of the last action.
      if (lastFrame == GameCanvas.stateTimer) continue;
      if (stopRequested) {
        pendingStop = true;
        stopRequested = false;
      }
      if (playRequested) {
        pendingPlay = true;
        playRequested = false;
      }
      // A stop is handled before a play; setting lastFrame makes a play requested in the same
      // frame wait until the next one.
      if (pendingStop) {
        lastFrame = GameCanvas.stateTimer;
        stopPlayback();
        try {
          Thread.sleep(10L);
          continue;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (lastFrame == GameCanvas.stateTimer) continue;
      if (pendingPlay) {
        startPlayback();
        lastFrame = GameCanvas.stateTimer;
      }
      try {
        // After each pass that gets this far the loop rests 300 ms, which bounds how quickly a new
        // request can start.
        Thread.sleep(300L);
      }
      catch (Exception e)
      {
      }
    }
    while (true);
  }
}
