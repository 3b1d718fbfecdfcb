/*
 * Loads an image file as a bitmap reduced toward 300 pixels on its longer side, and writes a
 * bitmap to a new file as JPEG. Decoding reads the file twice: once for bounds only, then with a
 * power-of-two sample size computed from those bounds.
 */
package ralviza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    public static Bitmap decodeSampledBitmap(File file) {
        Bitmap bm = null;
        try {
            // A missing file or any decode error returns null.
            if (file.exists()) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;

                FileInputStream fileInputStream = new FileInputStream(file);
                BitmapFactory.decodeStream(fileInputStream, null, o);
                fileInputStream.close();

                int scaleFactor = 1;
                int MAX_SIZE = 300;
                int _max = Math.max(o.outHeight, o.outWidth);
                // The sample size is 2 raised to the rounded log2 of _max/300. For 1200 px:
                // 300/1200 = 0.25, log ratio 2, size 4, giving 300 px. For 500 px the ratio 0.6
                // rounds to 1, giving size 2 and 250 px. For 301 px it rounds to 0, giving size 1.
                if (_max > MAX_SIZE) {
                    scaleFactor = (int) Math
                            .pow(2, (int) Math.round(Math.log(MAX_SIZE / (double) _max) / Math.log(0.5)));
                }

                //decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scaleFactor;
                // A fresh stream is opened because the bounds pass consumed the first one.
                fileInputStream = new FileInputStream(file);
                Bitmap decoded = BitmapFactory.decodeStream(fileInputStream, null, o2);
                fileInputStream.close();
                bm = decoded;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * save Bitmap to file
     */
    public static void saveBitmap(String path, String fileName, Bitmap bitmap) throws IOException {
        File file = new File(path);
        if(!file.exists()) {
            // mkdir creates only the last directory, so the parent path must already exist.
            file.mkdir();
        }

        file = new File(path, fileName);
        // An existing file is left untouched and nothing is written; only a newly created file
        // receives the JPEG at quality 80.
        if(!file.exists()) {
            file.createNewFile();

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
