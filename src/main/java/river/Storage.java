package river;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** permanent user state */

public final class Storage {

  /**
   * Each field is saved as one record "tag|value" with tags 1 to 15. bonus, hasher, hs,
   * difficulty, userGames and startStage are kept only while the stored checksum matches.
   */
  private static int           count;
  private static int           hs;
  /**
   * True until load has run, so save writes nothing before then. Each exit path of the constructor
   * shown here sets it to false.
   */
  private static boolean       isReady = true;
  private static GameCanvas2   canvas;
  private static int           kills;
  private static int           runs;
  private static int           bonus;
  private static int           lightLevel;
  private static int           techDone;
  private static int           helpShown;
  private static int           lastCheck;
  private static int           shelf;
  private static int           difficulty;
  private static int           startStage;

  private static String        hasher;
  private static String        hofName;
  private static String        userGames;

  private Storage(GameCanvas2 _canvas) {
    RecordStore store = null;
    RecordEnumeration blobSlave = null;
    byte segment[];
    canvas = _canvas;
    // "default values"
    hs = 0;
    count = 0;
    kills = 0;
    runs = 0;
    hofName = "";
    hasher = "";
    bonus = 0;
    lightLevel = 1;
    techDone = 1;
    helpShown = 1;
    shelf = 1;
    startStage = 1;
    difficulty = 0;
    userGames = " 2";
    // This is the checksum of the defaults and is kept when no tag 4 record is read. Tag 2 or 3
    // records without a tag 4 record then fail the check below.
    lastCheck = computeChecksum();

    try {
      try {
        // Opens without creating; only save creates this store.
        store = RecordStore.openRecordStore("riverraider", false);
      } catch (Exception e) {
        try {
          // Falls back to another suite's store, named by vendor and suite. save never writes to
          // it.
          store = RecordStore.openRecordStore("riverlite", "ThreeDCell",
              "RiverLite");
        } catch (Exception e2) {
          isReady = false;
          return;
        }
      }

      try {
        // With no comparator the record order is unspecified, so each record carries its tag.
        blobSlave = store.enumerateRecords(null, null, false);
      } catch (Exception e) {
        isReady = false;
        return;
      }

      while (blobSlave.hasNextElement()) {
        try {
          segment = blobSlave.nextRecord();
        } catch (Exception e) {
          isReady = false;
          return;
        }
        String dataStr;
        try {
          dataStr = new String(segment, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          dataStr = new String(segment);
        }
        // Splits at the first '|', so values may contain '|' themselves. The switch ignores
        // unknown tags.
        int p = dataStr.indexOf("|");
        String sm_tag = dataStr.substring(0, p);
        String data = dataStr.substring(p + 1);
        int tag = Integer.valueOf(sm_tag);
        switch (tag) {
          case 1:
            hofName = data;
            break;
          case 2:
            hasher = data;
            break;
          case 3:
            userGames = data;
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
            runs = Integer.valueOf(data);
            break;
          case 8:
            hs = Integer.valueOf(data);
            break;
          case 9:
            bonus = Integer.valueOf(data);
            break;
          case 10:
            lightLevel = Integer.valueOf(data);
            break;
          case 11:
            techDone = Integer.valueOf(data);
            break;
          case 12:
            helpShown = Integer.valueOf(data);
            break;
          case 13:
            shelf = Integer.valueOf(data);
            break;
          case 14:
            difficulty = Integer.valueOf(data);
            break;
          case 15:
            startStage = Integer.valueOf(data);
            break;
        }
      }

    } finally {
      if (blobSlave != null)
        blobSlave.destroy();
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {}
      }
      // These defaults also cover the early returns above.
      if (hasher == null)
        hasher = "";
      if (hofName == null)
        hofName = "";
      if (userGames == null || userGames.length() == 0)
        userGames = " 2";
      // With no saved value, the seed comes from the clock and is made positive.
      if (runs == 0)
        runs = (int) System.currentTimeMillis();
      if (runs < 0)
        runs = -runs;
    }

    // A mismatch, for example after a tag 2 or 3 record is changed, resets every checksum-guarded
    // field.
    if (lastCheck != computeChecksum()) {
      bonus = 0;
      hasher = "";
      hs = 0;
      difficulty = 0;
      userGames = " 2";
      startStage = 1;
    }
    isReady = false;
  }

  /** save the user data to disk */

  public static boolean save() {
    if (isReady)
      return false;
    RecordStore store = null;
    RecordEnumeration blobSlave = null;
    int runScore;
    boolean written;

    // update high score from last run if necessary
    if ((runScore = canvas.getHighScore()) > hs)
      hs = runScore;
    // The checksum is computed after userGames is updated; otherwise the next load would reset the
    // guarded fields.
    userGames = canvas.collectDoneLevels();

    count++;

    lastCheck = computeChecksum();

    try {
      // open or create the record store
      try {
        store = RecordStore.openRecordStore("riverraider", true);
      } catch (Exception e) {
        System.out.println("error writing RR");
        return false;
      }

      // delete old records
      try {
        // All old records are removed before the new set is written, so each tag appears once.
        blobSlave = store.enumerateRecords(null, null, false);
      } catch (Exception e) {
        return false;
      }
      while (blobSlave.hasNextElement()) {
        try {
          store.deleteRecord(blobSlave.nextRecordId());
        } catch (Exception e) {}
      }

      // store new records; every record is tried, and save fails if one was not written
      written = writeRecord("1|" + hofName, store)
          & writeRecord("2|" + hasher, store)
          & writeRecord("3|" + userGames, store)
          & writeRecord("4|" + lastCheck, store)
          & writeRecord("5|" + count, store)
          & writeRecord("6|" + kills, store)
          & writeRecord("7|" + runs, store)
          & writeRecord("8|" + hs, store)
          & writeRecord("9|" + bonus, store)
          & writeRecord("10|" + lightLevel, store)
          & writeRecord("11|" + techDone, store)
          & writeRecord("12|" + helpShown, store)
          & writeRecord("13|" + shelf, store)
          & writeRecord("14|" + difficulty, store)
          & writeRecord("15|" + startStage, store);
    } finally {
      if (blobSlave != null)
        blobSlave.destroy();
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {}
      }
    }
    return written;
  }

  private static boolean writeRecord(String s, RecordStore store) {
    byte[] dataStrBuf;
    try {
      // Falls back to the platform encoding, as the read path does.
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
   * hasher characters are weighted by position from 0 and userGames characters by distance from
   * the end. Example: hasher "ab" gives 1*98 = 98, userGames " 2" gives 2*32 + 1*50 = 114, and 212
   * % 527 = 212.
   */
  private static int computeChecksum() {
    // simple checksum over the tag and the game list
    int s = 0;
    int l = hasher == null ? 0 : hasher.length();
    for (int i = 0; i < l; i++)
      s += i * hasher.charAt(i);
    l = userGames == null ? 0 : userGames.length();
    for (int i = 0; i < l; i++)
      s += (l - i) * userGames.charAt(i);
    return (s % 527);
  }

  /** read the user data from disk */

  public static void load(GameCanvas2 _canvas) {
    // All state is static; the instance exists only to run the load.
    new Storage(_canvas);
  }

  /** number of saves */

  public static int getCount() {
    return count;
  }

  public static int getSeed() {
    return runs;
  }

  public static int getKills() {
    return kills;
  }

  public static void incrementKills() {
    kills++;
  }

  public static void setTitle(String name) {
    hofName = name;
  }

  public static String getTitle() {
    return hofName;
  }

  public static void setTag(String hobits) {
    hasher = hobits;
  }

  public static String getTag() {
    return hasher;
  }

  public static int getBonus() {
    return bonus;
  }

  public static void setBonus(int newVal) {
    bonus = newVal;
  }

  public static int getMusicLevel() {
    return lightLevel;
  }

  public static void setMusicLevel(int newVal) {
    lightLevel = newVal;
  }

  public static int getTutorialDone() {
    return techDone;
  }

  public static void clearTutorial(int dummyFlag) {
    techDone = 0;
  }

  public static int getHelpShown() {
    return helpShown;
  }

  public static void clearHelp(int dummyFlag) {
    helpShown = 0;
  }

  public static int getTipShown() {
    return shelf;
  }

  public static void clearTip(int dummyFlag) {
    shelf = 0;
  }

  public static String getSuffix() {
    return userGames;
  }

  public static int getBest() {
    return hs;
  }

  public static int getDifficulty() {
    return difficulty;
  }

  public static void setDifficulty(int lev) {
    difficulty = lev;
  }

  public static int getStage() {
    return startStage;
  }

  public static void setStage(int stage) {
    startStage = stage;
  }

}
