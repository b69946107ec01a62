/*
 * Runs the game's MIDlet lifecycle. On the first start it creates the game canvas, runs it on its
 * own thread, makes it the current screen and reads the measure-unit and version properties. Later
 * starts, pauses and closes are passed on to the canvas, music player and assets. The static
 * fields hold the shared instances and settings that other classes read, so startApp must have run
 * before convertFromMeters or any reader of the version string is used.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// JumpBoy.java - Main MIDlet class
public class JumpBoy extends MIDlet
{
    public static final String UNIT_METER = "mts";

    public static final String UNIT_FEET = "fts";

    public static final String UNIT_YARDS = "yds";

    public static final String UNIT_MILES = "mis";

    public static JumpBoy ms_vInstance = null;

    public static GameCanvas ms_vMain = null;

    public static Display ms_vDisplay;

    public static Thread ms_vThread;

    public static int mst_Trazas1;

    public static String ms_zMeasureUnits;

    public static String ms_zMIDletVersion;

    public static String ms_zPhoneID = null;

    public static boolean ms_bStarted = false;

    public void startApp()
    {
        // The flag makes setup happen only once. A MIDlet resumed after pauseApp skips setup and
        // only wakes the existing canvas.
        if (!ms_bStarted)
        {
            ms_vInstance = this;
            ms_vMain = new GameCanvas();
            ms_vThread = new Thread(ms_vMain);
            ms_vThread.start(); // start the main canvas thread
            ms_vDisplay = Display.getDisplay(ms_vInstance);
            ms_vDisplay.setCurrent(ms_vMain);
            try
            {
                // A missing or empty Measure-Units property, or any exception while reading it,
                // leaves meters as the unit.
                ms_zMeasureUnits = getAppProperty("Measure-Units");
                ms_zMIDletVersion = getAppProperty("MIDlet-Version");
                if (ms_zMeasureUnits == null || ms_zMeasureUnits.equals(""))
                {
                    ms_zMeasureUnits = UNIT_METER;
                }
            }
            catch (Exception e)
            {
                ms_zMeasureUnits = UNIT_METER;
            }
            Device.colorCount = ms_vDisplay.numColors();

            ms_bStarted = true;
        }
        else
        {
            // game was already running, just showNotify the instance
            GameCanvas.instance.showNotify();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        try
        {
            // Any exception during teardown is swallowed, so destroyApp itself never throws.
            MusicPlayer.release();
            notifyDestroyed();
            ms_vMain = null;
        }
        catch (Exception xe)
        {
        }
    }

    public boolean onClose()
    {
        MusicPlayer.release();
        Assets.unloadImages();
        System.exit(0);
        return true;
    }

    public void pauseApp()
    {
        // notifies the GameCanvas that the MIDlet was paused
        GameCanvas.instance.hideNotify();
    }

    /* Unit converters */
    public static int convertFromMeters(int m)
    {
        // Integer math truncates the result: feet scale by 328/100, so 100 meters gives 328 and 1
        // meter gives 3. Miles scale by 6/100. Any other unit, yards included, returns m
        // unchanged.
        if (ms_zMeasureUnits.equals(UNIT_FEET))
        {
            return (m * 328) / 100;
        }
        else if (ms_zMeasureUnits.equals(UNIT_MILES))
        {
            return ((m * 6) / 100);
        }
        return m;
    }
}
