/*
 * Keeps the user's settings and progress in static fields. load reads them from a record store and
 * save writes them back as fifteen records. load runs the private constructor, which sets
 * defaults, reads whichever store opens, and resets the progress fields when the stored checksum
 * over serverTag and doneLevels no longer matches. save does nothing until a load has finished,
 * and it takes the high score and completed levels from the canvas given to load. Other classes
 * read and change the fields through the static accessors between these calls.
 */
package river;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** permanent user state */

public final class Storage {

  /**
   * Each field is saved as one record "tag|value" with tags 1 to 15. scoresSent, serverTag,
   * highScore, shipType, doneLevels and startStage are kept only while the stored checksum matches.
   */
  private static int           count;
  private static int           highScore;
  /**
   * Cleared at every exit of the constructor, including failed reads, so save works after any load
   * but never before one.
   */
  private static boolean       notLoaded = true;
  private static GameCanvas2   canvas;
  private static int           kills;
  private static int           seed;
  private static int           scoresSent;
  private static int           soundEnabled;
  private static int           tutorialDone;
  private static int           helpShown;
  private static int           lastCheck;
  private static int           tipShown;
  private static int           shipType;
  private static int           startStage;

  private static String        serverTag;
  private static String        login;
  private static String        doneLevels;

  private Storage(GameCanvas2 _canvas) {
    RecordStore store = null;
    RecordEnumeration records = null;
    byte record[];
    canvas = _canvas;
    // "default values"
    highScore = 0;
    count = 0;
    kills = 0;
    seed = 0;
    login = "";
    serverTag = "";
    scoresSent = 0;
    soundEnabled = 1;
    tutorialDone = 1;
    helpShown = 1;
    tipShown = 1;
    startStage = 1;
    shipType = 0;
    doneLevels = " 2";
    // Kept when no record 4 is read; the final test then compares the loaded serverTag and
    // doneLevels against the checksum of the defaults.
    lastCheck = computeChecksum();

    try {
      try {
        // Opened without creating it; if it is missing, a store of another MIDlet suite is tried,
        // and if that fails too the defaults stay.
        store = RecordStore.openRecordStore("riverraider", false);
      } catch (Exception e) {
        try {
          store = RecordStore.openRecordStore("riverlite", "ThreeDCell",
              "RiverLite");
        } catch (Exception e2) {
          // An early return still runs the finally block but skips the checksum test below.
          notLoaded = false;
          return;
        }
      }

      try {
        records = store.enumerateRecords(null, null, false);
      } catch (Exception e) {
        notLoaded = false;
        return;
      }

      while (records.hasNextElement()) {
        try {
          record = records.nextRecord();
        } catch (Exception e) {
          notLoaded = false;
          return;
        }
        String dataStr;
        try {
          dataStr = new String(record, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          dataStr = new String(record);
        }
        // Splits at the first '|', so a value may itself contain '|'; example: "1|a|b" gives tag 1
        // and login "a|b".
        int p = dataStr.indexOf("|");
        String tagText = dataStr.substring(0, p);
        String data = dataStr.substring(p + 1);
        int tag = Integer.valueOf(tagText);
        // Unknown tags are skipped, and a later record with the same tag overwrites an earlier
        // one.
        switch (tag) {
          case 1:
            login = data;
            break;
          case 2:
            serverTag = data;
            break;
          case 3:
            doneLevels = data;
            break;
          case 4:
            lastCheck = Integer.valueOf(data);
            break;
          case 5:
            count = Integer.valueOf(data);
            break;
          case 6:
            kills = Integer.valueOf(data);
            break;
          case 7:
            seed = Integer.valueOf(data);
            break;
          case 8:
            highScore = Integer.valueOf(data);
            break;
          case 9:
            scoresSent = Integer.valueOf(data);
            break;
          case 10:
            soundEnabled = Integer.valueOf(data);
            break;
          case 11:
            tutorialDone = Integer.valueOf(data);
            break;
          case 12:
            helpShown = Integer.valueOf(data);
            break;
          case 13:
            tipShown = Integer.valueOf(data);
            break;
          case 14:
            shipType = Integer.valueOf(data);
            break;
          case 15:
            startStage = Integer.valueOf(data);
            break;
        }
      }

    } finally {
      if (records != null)
        records.destroy();
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {}
      }
      // Replaces null strings and an empty level list with the defaults, takes a seed from the
      // clock when none was stored, and makes a negative seed positive.
      if (serverTag == null)
        serverTag = "";
      if (login == null)
        login = "";
      if (doneLevels == null || doneLevels.length() == 0)
        doneLevels = " 2";
      if (seed == 0)
        seed = (int) System.currentTimeMillis();
      if (seed < 0)
        seed = -seed;
    }

    // A mismatch resets only the guarded progress fields; login, counters and settings keep their
    // loaded values.
    if (lastCheck != computeChecksum()) {
      scoresSent = 0;
      serverTag = "";
      highScore = 0;
      shipType = 0;
      doneLevels = " 2";
      startStage = 1;
    }
    notLoaded = false;
  }

  /** save the user data to disk */

  public static boolean save() {
    // canvas is set only by load, so returning here also keeps canvas from being used before then.
    if (notLoaded)
      return false;
    RecordStore store = null;
    RecordEnumeration records = null;
    int runScore;
    boolean written;

    // update high score from last run if necessary
    if ((runScore = canvas.getHighScore()) > highScore)
      highScore = runScore;
    // The checksum is computed after doneLevels is updated; otherwise the next load would reset the
    // guarded fields.
    doneLevels = canvas.collectDoneLevels();

    // Counts save attempts, including ones whose writes later fail.
    count++;

    lastCheck = computeChecksum();

    try {
      // open or create the record store
      try {
        // Created if missing; saving always writes to this store, even when load read the other
        // one.
        store = RecordStore.openRecordStore("riverraider", true);
      } catch (Exception e) {
        System.out.println("error writing RR");
        return false;
      }

      // delete old records
      try {
        records = store.enumerateRecords(null, null, false);
      } catch (Exception e) {
        return false;
      }
      // Every old record is deleted before the new ones are added; a delete that throws is
      // skipped.
      while (records.hasNextElement()) {
        try {
          store.deleteRecord(records.nextRecordId());
        } catch (Exception e) {}
      }

      // store new records; every record is tried, and save fails if one was not written
      written = writeRecord("1|" + login, store)
          & writeRecord("2|" + serverTag, store)
          & writeRecord("3|" + doneLevels, store)
          & writeRecord("4|" + lastCheck, store)
          & writeRecord("5|" + count, store)
          & writeRecord("6|" + kills, store)
          & writeRecord("7|" + seed, store)
          & writeRecord("8|" + highScore, store)
          & writeRecord("9|" + scoresSent, store)
          & writeRecord("10|" + soundEnabled, store)
          & writeRecord("11|" + tutorialDone, store)
          & writeRecord("12|" + helpShown, store)
          & writeRecord("13|" + tipShown, store)
          & writeRecord("14|" + shipType, store)
          & writeRecord("15|" + startStage, store);
    } finally {
      if (records != null)
        records.destroy();
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {}
      }
    }
    return written;
  }

  /**
   * Stores s as UTF-8 bytes, falling back to the platform encoding, and reports a refused record
   * as false instead of throwing.
   */
  private static boolean writeRecord(String s, RecordStore store) {
    byte[] dataStrBuf;
    try {
      dataStrBuf = s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      dataStrBuf = s.getBytes();
    }
    try {
      store.addRecord(dataStrBuf, 0, dataStrBuf.length);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * serverTag characters are weighted by position from 0 and doneLevels characters by distance
   * from the end. Example: serverTag "ab" gives 1*98 = 98, doneLevels " 2" gives 2*32 + 1*50 = 114,
   * and 212 % 527 = 212.
   */
  private static int computeChecksum() {
    // simple checksum over the tag and the game list
    int s = 0;
    int l = serverTag == null ? 0 : serverTag.length();
    for (int i = 0; i < l; i++)
      s += i * serverTag.charAt(i);
    l = doneLevels == null ? 0 : doneLevels.length();
    for (int i = 0; i < l; i++)
      s += (l - i) * doneLevels.charAt(i);
    // For a non-negative sum the result lies between 0 and 526.
    return (s % 527);
  }

  /** read the user data from disk */

  public static void load(GameCanvas2 _canvas) {
    // The new object is discarded, since only the static fields it fills matter; calling load
    // again rereads the store and resets any field it does not find.
    new Storage(_canvas);
  }

  /** number of saves */

  public static int getCount() {
    return count;
  }

  public static int getSeed() {
    return seed;
  }

  public static int getKills() {
    return kills;
  }

  /**
   * Only changes memory; the value persists once save runs.
   */
  public static void incrementKills() {
    kills++;
  }

  public static void setLogin(String name) {
    login = name;
  }

  public static String getLogin() {
    return login;
  }

  /**
   * serverTag feeds the checksum, which save recomputes before writing, so a changed tag survives
   * the next load.
   */
  public static void setTag(String tag) {
    serverTag = tag;
  }

  public static String getTag() {
    return serverTag;
  }

  public static int getScoresSent() {
    return scoresSent;
  }

  public static void setScoresSent(int newVal) {
    scoresSent = newVal;
  }

  public static int getSoundEnabled() {
    return soundEnabled;
  }

  public static void setSoundEnabled(int newVal) {
    soundEnabled = newVal;
  }

  public static int getTutorialDone() {
    return tutorialDone;
  }

  /**
   * The argument is ignored and the flag always becomes 0; clearHelp and clearTip below behave the
   * same way.
   */
  public static void clearTutorial(int dummyFlag) {
    tutorialDone = 0;
  }

  public static int getHelpShown() {
    return helpShown;
  }

  public static void clearHelp(int dummyFlag) {
    helpShown = 0;
  }

  public static int getTipShown() {
    return tipShown;
  }

  public static void clearTip(int dummyFlag) {
    tipShown = 0;
  }

  public static String getDoneLevels() {
    return doneLevels;
  }

  public static int getBest() {
    return highScore;
  }

  public static int getShipType() {
    return shipType;
  }

  public static void setShipType(int type) {
    shipType = type;
  }

  public static int getStage() {
    return startStage;
  }

  public static void setStage(int stage) {
    startStage = stage;
  }

}
