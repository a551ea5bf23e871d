/*
 * Chooses screen-size-specific data resources and builds one Comix per data entry, using a data
 * directory on external storage. initSizes must run before construction, because the constructor
 * reads the DATA_FILES slots it fills. Each comic gets its full resource when SettingsManager
 * reports it unlocked and its demo resource otherwise. Parsing happens in the Comix constructor,
 * and getComix re-runs init only for a comic not yet initialized.
 */
package cz.galrirex.aloisnebel;

import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

public class ComixManager {

    public static final int COMIX_ALOISNEBEL = 0;
    public static final int INDEX_480_800 = 0;
    public static final int INDEX_320_480 = 1;

    //initialized in initSizes()
    private static int[]      DATA_FILES      = new int[1];
    private static int[]      DATA_FILES_DEMO = new int[1];
    public static int         MATCHED_SIZE;
    public static String[]      DATA_DIRS       = {"/480x800", "/320x480"};


    /**
     * Resolves to the app's folder under Android/data on external storage; the constructor creates
     * it if absent.
     */
    String              rootDir = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator
                    + "Android" + File.separator + "data" + File.separator + MainActivity.instance.getPackageName();
    private Comix[] comixes;
    int                 lastInitializedComix = -1;

    //list of all available data packages
    private static final int[]      DATA_FILES_SRC = {R.raw.cz0_480x800, R.raw.cz0_320x480};
    private static final int[]      DATA_FILES_DEMO_SRC = {R.raw.cz1_480x800, R.raw.cz1_320x480};

    public ComixManager() {
        try {
            File f = new File(rootDir);
            if(!f.exists()) {
                f.mkdirs();
                Log.d(MainActivity.LOG_TAG, "Data directory doesn't exist - created new");
            }
            else {
                Log.d(MainActivity.LOG_TAG, "Data directory already exist");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // create comix instances but don't init them
        comixes = new Comix[DownloadAgent.COMIC_COUNT];
        for(int i = 0; i < DATA_FILES.length; i++) {
            if(SettingsManager.isComixUnlocked(i)) {
                comixes[i] = new Comix(DATA_FILES[i], rootDir, i, false);
            }
            else {
                comixes[i] = new Comix(DATA_FILES_DEMO[i], rootDir, i, false);
            }
        }
        lastInitializedComix = -1;
    }

    /**
     * Uses the longer side as width and the shorter as height, so orientation doesn't matter.
     * Examples: 1280x720 and 800x480 pick 480x800; 640x320 and 480x320 pick 320x480; anything
     * else, such as 400x240, falls back to 320x480.
     */
    static void initSizes(DisplayMetrics metrics) {
        int width  = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        int chosenIndex = -1;

        if(width > 800) {
            chosenIndex = INDEX_480_800;
        }
        else if(width > 600) {
            if(height >= 480) {
                chosenIndex = INDEX_480_800;
            }
            else {
                chosenIndex = INDEX_320_480;
            }
        }
        else if(width > 450) {
            if(height >= 320) {
                chosenIndex = INDEX_320_480;
            }
        }

        if(chosenIndex >= 0) {
            DATA_FILES[0]      = DATA_FILES_SRC[chosenIndex];
            DATA_FILES_DEMO[0] = DATA_FILES_DEMO_SRC[chosenIndex];
            MATCHED_SIZE = chosenIndex;
        }
        else {
            chosenIndex = INDEX_320_480;
            DATA_FILES[0]      = DATA_FILES_SRC[chosenIndex];
            DATA_FILES_DEMO[0] = DATA_FILES_DEMO_SRC[chosenIndex];
            MATCHED_SIZE = chosenIndex;
        }
    }

    /**
     * Afterwards getComix and getComixName throw NullPointerException because the array is gone.
     */
    public void release() {
        comixes = null;
    }

    public Comix getComix(int comicIndex) {
        Comix c = comixes[comicIndex];
        if(!c.isInitialized()) {
            c.init(false);
        }
        return c;
    }

    public String getRootDirectory() {
        return rootDir;
    }

    public String getComixName(int comixIndex) {
        return comixes[comixIndex].getName();
    }

    /**
     * Returns "/480x800" or "/320x480" to match the size chosen in initSizes.
     */
    public static String getDataDir() {
        return DATA_DIRS[MATCHED_SIZE];
    }
}
