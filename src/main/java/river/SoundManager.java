/*
 * Plays game sounds on a background thread that polls two request slots every 100 ms. Its first
 * run builds eleven players in static arrays: five tone sequences at indexes 0 to 4 and six wave
 * files at 5 to 10. requestedSound picks a sound that is restarted each time it stops, except
 * sound 3. pendingSound picks a one-shot sound, or with -1 stops it. create must be called before
 * start, and stop joins the thread before closing the players.
 */
package river;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {
  /**
   * Read by the sound thread on every pass and cleared by stop; volatile so the cleared value is
   * seen across threads.
   */
  private static volatile boolean running;
  private static int           currentSound;
  private static int           requestedSound;

  private static int           playingSound;
  private static int           pendingSound;

  /**
   * Static and built only when null, so a later start reuses the same sequences.
   */
  private static byte[]        tone0          = null;
  private static byte[]        tone1          = null;
  private static byte[]        tone2          = null;
  private static byte[]        tone3          = null;
  private static byte[]        tone4          = null;

  private static Player[]      players;
  private static ToneControl[] toneControls;

  private static SoundManager  instance;
  private static Thread        thread;

  private SoundManager() {
    running = false;
    currentSound = -1;
    // -2 differs from currentSound, so the first pass copies it, and being negative it starts
    // nothing.
    requestedSound = -2;
    playingSound = -1;
    // -2 means no request; the loop handles values from -1 to 10 and sets the slot back to -2 once
    // handled.
    pendingSound = -2;
  }

  public static void create() {
    instance = new SoundManager();
  }

  /**
   * Does nothing while already running; instance must already exist, so create has to be called
   * first.
   */
  public static void start() {
    if (running) return;
    running = true;
    thread = new Thread(instance);
    thread.start();
  }

  /**
   * Waits until the thread has left its loop, on its next check of running, before the players
   * are closed. A later start builds every player again.
   */
  public static void stop() {
    if (running) {
      Thread t = thread;
      running = false;
      try {
        t.join();
      } catch (InterruptedException e) {}
      // After the join, run has finished and has allocated players, so the array is set here;
      // slots that failed to load are null and skipped.
      for (int i = 0; i < 11; i++) {
        if (players[i] != null) {
          players[i].close();
          players[i] = null;
        }
      }
    }
  }

  /**
   * Tries audio/x-wav and, if that is refused with a MediaException, audio/wav on the same stream.
   * It returns null when creation, realize or prefetch fails, so slots 5 to 10 may hold null.
   * level is a volume from 0 to 100.
   */
  private static Player loadPlayer(String f, int level) {
    InputStream sound = instance.getClass().getResourceAsStream(f);
    Player player;
    try {
      player = Manager.createPlayer(sound, "audio/x-wav");
    } catch (MediaException e) {
      try {
        player = Manager.createPlayer(sound, "audio/wav");
      } catch (Exception e2) {
        return null;
      }
    } catch (IOException e) {
      return null;
    }
    try {
      player.realize();
      player.prefetch();
    } catch (MediaException e) {
      player.close();
      return null;
    }
    VolumeControl vc;
    vc = (VolumeControl) player.getControl("VolumeControl");
    vc.setLevel(level);
    return player;
  }

  public static void setPendingSound(int n) { pendingSound = n; }

  public static void setRequestedSound(int n) { requestedSound = n; }

  public final void run() {
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {}
    players = new Player[11];
    toneControls = new ToneControl[5];
    // the sound files are only loaded if all tone players could be created
    loading: {
      try {
        for (int i = 0; i < 5; i++) {
          players[i] = Manager.createPlayer("device://tone");
          players[i].realize();
          toneControls[i] = (ToneControl) players[i].getControl("ToneControl");
          switch (i) {
            case 0:
              if (tone0 == null)
                tone0 = new byte[] {ToneControl.VERSION, 1, ToneControl.SET_VOLUME, 8, 67, 16, ToneControl.SILENCE, 8, 69, 8, ToneControl.SILENCE, 8};
              toneControls[i].setSequence(tone0);
              break;
            case 1:
              if (tone1 == null)
                tone1 = new byte[] {ToneControl.VERSION, 1, ToneControl.SET_VOLUME, 8, 67, 16, ToneControl.SILENCE, 8, 67, 16, ToneControl.SILENCE, 8};
              toneControls[i].setSequence(tone1);
              break;
            case 2:
              if (tone2 == null)
                tone2 = new byte[] {ToneControl.VERSION, 1, ToneControl.SET_VOLUME, 8, 72, 16, ToneControl.SILENCE, 8, 72, 16, ToneControl.SILENCE, 8};
              toneControls[i].setSequence(tone2);
              break;
            case 3:
              if (tone3 == null)
                tone3 = new byte[] {
                    ToneControl.VERSION,
                    1,
                    ToneControl.SET_VOLUME,
                    8,
                    72,
                    8,
                    71,
                    8,
                    70,
                    8,
                    69,
                    8,
                    68,
                    8,
                    67,
                    8,
                    66,
                    8,
                    65,
                    8,
                    64,
                    8,
                    63,
                    8,
                    62,
                    8,
                    61,
                    8,
                    ToneControl.SILENCE,
                    100 };
              toneControls[i].setSequence(tone3);
              break;
            case 4:
              if (tone4 == null)
                tone4 = new byte[] {
                    ToneControl.VERSION,
                    1,
                    ToneControl.SET_VOLUME,
                    8,
                    72,
                    16,
                    ToneControl.SILENCE,
                    8,
                    69,
                    16,
                    ToneControl.SILENCE,
                    8,
                    66,
                    16,
                    ToneControl.SILENCE,
                    8,
                    63,
                    16,
                    ToneControl.SILENCE,
                    8 };
              toneControls[i].setSequence(tone4);
              break;
          }
        }
      } catch (Exception e) {
        System.out.println("Exception creating tone players");
        // Leaves the block, so slots 5 to 10 stay null whenever any tone player fails; tone slots
        // already built are kept.
        break loading;
      }
      try {
        players[5] = loadPlayer("/sounds/sound_head.wav", 50);
        players[6] = loadPlayer("/sounds/sound_clck.wav", 14);
        players[7] = loadPlayer("/sounds/sound_shot1.wav", 40);
        players[8] = loadPlayer("/sounds/sound_shot2.wav", 50);
        players[9] = loadPlayer("/sounds/sound_kill1.wav", 50);
        players[10] = loadPlayer("/sounds/sound_kill2.wav", 60);
      } catch (Exception e) {
        System.out.println("Exception creating sound players");
      }
    }
    // Each pass handles the looping request first, then the one-shot request, then sleeps 100 ms,
    // so a new request can wait about that long.
    while (running) {
      // requests for sounds 9 and 10 do not interrupt each other
      if (running && requestedSound != currentSound
          && (requestedSound != 9 || currentSound != 10)
          && (requestedSound != 10 || currentSound != 9)) {
        // A negative request only records itself: the previous looping sound plays out and is no
        // longer restarted.
        currentSound = requestedSound;
        if (requestedSound >= 0) {
          try {
            players[requestedSound].start();
          } catch (Exception e) {}
        }
      } else if (running && currentSound >= 0 && currentSound != 3 && players[currentSound] != null
          && players[currentSound].getState() != Player.STARTED) {
        try {
          players[currentSound].start();
        } catch (Exception e) {}
      }
      // Values outside -1 to 10, such as the idle -2, are ignored.
      if (running && pendingSound >= -1 && pendingSound < 11) {
        if (pendingSound != -1) {
          // A repeat of the sound already playing starts again only after it has finished. A null
          // slot throws inside the try, but the request is still cleared.
          if (pendingSound != playingSound || players[pendingSound] == null
              || players[pendingSound].getState() != Player.STARTED) {
            try {
              playingSound = pendingSound;
              pendingSound = -2;
              players[playingSound].start();
            } catch (Exception e) {}
          }
        } else if (playingSound != -1) {
          try {
            pendingSound = -2;
            players[playingSound].stop();
            playingSound = -1;
          } catch (Exception e) {}
        }
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {}
    }
    thread = null;
  }
}
