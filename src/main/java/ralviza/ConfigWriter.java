package ralviza;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the small text and config files the app keeps on storage. Failures are
 * printed and reported through the return value, so callers need no IOException handling.
 */
public final class ConfigWriter {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Object logLock = new Object();

    private ConfigWriter() {
    }

    /**
     * Reads the stream to its end and closes it. A read error is rethrown unchecked.
     */
    public static byte[] readBytes(InputStream stream) {
        try {
            return StreamUtils.readAll(stream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(stream);
        }
    }

    /**
     * Returns the file's text read as UTF-8, or null when it cannot be read.
     */
    public static String readText(File file) {
        try {
            return new String(readBytes(new FileInputStream(file)), UTF8);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readFile(File file) {
        return readText(file);
    }

    /**
     * Writes the text as UTF-8, replacing the file. Returns false when the write fails.
     */
    public static boolean writeToFile(String text, File file) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(text.getBytes(UTF8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(os);
        }
    }

    /**
     * Copies the stream into the file, replacing it, and closes both. Returns false when the copy
     * fails.
     */
    public static boolean writeToFile(InputStream stream, File file) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(os);
            close(stream);
        }
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Keeps the config text the bracelet reported for one config type, one file per type in
     * the log folder.
     */
    public static boolean save(int type, String text) {
        File dir = new File(AppConstants.LOG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return writeToFile(text == null ? "" : text, new File(dir, "device_config_" + type + ".txt"));
    }

    /**
     * Appends a time-stamped line to the app's log file in the log folder.
     */
    public static void log(String message) {
        synchronized (logLock) {
            File dir = new File(AppConstants.LOG_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
            OutputStream os = null;
            try {
                os = new FileOutputStream(new File(dir, "light.log"), true);
                os.write((stamp + " " + message + "\n").getBytes(UTF8));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                close(os);
            }
        }
    }
}
