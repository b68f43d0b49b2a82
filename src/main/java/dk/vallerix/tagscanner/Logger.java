/*
 * Keeps one shared, append-only text log in the public Downloads folder. Each line holds a short
 * date and time, the milliseconds since the logger was created, the milliseconds since the
 * previous line, a tag and a message, separated by semicolons. setContext must be called before
 * close(), because close() asks the media scanner to index the file through that context.
 */
package dk.vallerix.tagscanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class Logger {

    /**
     * Created lazily by the synchronized getInstance, so there is at most one logger for the whole
     * process.
     */
    static private Logger _instance;

    static public synchronized Logger getInstance() {
        if (_instance == null) {
            _instance = new Logger();
        }
        return _instance;
    }

    private Context mAppContext;
    private DateFormat mDf;
    private File mLogFile;
    /**
     * Time the logger was created, used for the running total in each line.
     */
    private long t0;
    /**
     * Time of the previous line; 0 means nothing has been logged yet.
     */
    private long tLast;

    Logger() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the Downloads folder if it is missing, so the first append has somewhere to go.
        dir.mkdirs();

        mDf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        mLogFile = new File(dir, "ITS-log.txt");
        t0 = System.currentTimeMillis();
    }

    void setContext(Context c) {
        // Keeps the application context rather than the activity, so the logger does not hold on
        // to an activity after it is destroyed.
        mAppContext = c.getApplicationContext();
    }

    /**
     * Example: with lines at 1000 ms and 1250 ms after creation, the second line records 1250;250,
     * while the first line records 1000;0.
     */
    void Log(String tag, String msg) {
        long t = System.currentTimeMillis();
        long dt1 = t - t0;
        long dt2 = 0;
        if (tLast > 0) {
            dt2 = t - tLast;
        }
        tLast = t;
        // The file is opened in append mode and closed again on every call, so earlier lines are
        // kept and each line is written out at once.
        try (FileWriter fw = new FileWriter(mLogFile, true)) {
            fw.write(mDf.format(new Date(t)));
            fw.write(";" + dt1 + ";" + dt2 + ";");
            fw.write(tag);
            fw.write(";");
            fw.write(msg);
            fw.write("\r\n");
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void close() {
        try {
            // Lets the media scanner index the file so it can be seen from outside the device.
            MediaScannerConnection.scanFile(mAppContext, new String[]{mLogFile.getCanonicalPath()}, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
