/*
 * Loads a firmware update ZIP fully into memory at construction and then serves the selected
 * images as one concatenated byte stream. The constructor walks every entry, keeps .dat entries
 * raw as init data, keeps update.delta raw along with its CRC, and decodes the .hex entries
 * through HexDecoder, then closes the underlying ZIP. Per-type lengths are kept twice: the *Length
 * fields record what was loaded, while the *HexLength fields are the working copy that
 * setContentTypes zeroes to drop a type from reading. read copies from the current image and moves
 * on to the next kept image in the order delta, softdevice, bootloader, application.
 */
package ralviza;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DfuZipInputStream extends ZipInputStream {

    /**
     * Bytes handed out by read since the last selectCurrent; available subtracts it from the
     * summed kept lengths.
     */
    private int readCount = 0;
    /**
     * Offset of the next unread byte inside current.
     */
    private int position = 0;
    private byte[] current;

    private int softdeviceHexLength;
    private int bootloaderHexLength;
    private int applicationHexLength;
    private int deltaHexLength;

    private int softdeviceLength;
    private int bootloaderLength;
    private int applicationLength;
    private int deltaLength;

    private long deltaCrc;

    private byte[] softdeviceInit;
    private byte[] bootloaderInit;
    private byte[] applicationInit;

    private byte[] softdeviceImage;
    private byte[] bootloaderImage;
    private byte[] applicationImage;
    private byte[] deltaImage;

    public DfuZipInputStream(InputStream in, int hexflags, int filter) throws IOException {
        super(in);
        try {
            ZipEntry entry;
            while ((entry = getNextEntry()) != null) {
                final String name = entry.getName();
                // Names starting with a dot are skipped before any other check.
                if (name.startsWith(".")) continue;
                final boolean softdevice = "softdevice.hex".matches(name);
                final boolean bootloader = "bootloader.hex".matches(name);
                final boolean application = "application.hex".matches(name);
                final boolean softdeviceDat = "softdevice.dat".matches(name);
                final boolean bootloaderDat = "bootloader.dat".matches(name);
                final boolean applicationDat = "application.dat".matches(name);
                final boolean delta = "update.delta".matches(name);
                // Any directory or any name outside the seven known ones aborts the whole load
                // with an IOException.
                if (entry.isDirectory() || (!softdevice && !bootloader && !application && !delta && !softdeviceDat && !bootloaderDat && !applicationDat)) {
                    throw new IOException("ZIP content not supported. Only softdevice.hex, bootloader.hex, application.hex, update.delta are allowed.");
                }
                // Filter 0 keeps everything; otherwise bit 1 softdevice, 2 bootloader, 4
                // application and 8 delta must be set for that image to be loaded, e.g. filter 5
                // loads softdevice and application and skips the other two. The .dat entries are
                // never filtered.
                if (filter != 0) {
                    if ((softdevice && ((filter & 1) == 0)) ||
                            (bootloader && ((filter & 2) == 0)) ||
                            (delta && ((filter & 8) == 0)) ||
                            (application && ((filter & 4) == 0))) continue;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // ZipInputStream's read returns -1 at the end of the current entry, not of the
                // archive, so this loop copies exactly one entry.
                while ((count = super.read(buffer)) != -1)
                    stream.write(buffer, 0, count);
                byte[] image = stream.toByteArray();
                if (delta) {
                    // Fetched after the entry's data has been consumed, when ZipInputStream has
                    // filled in the CRC even for entries that store it after the data.
                    deltaCrc = entry.getCrc();
                    deltaLength = image.length;
                    deltaImage = image;
                    continue;
                } else if (softdeviceDat) {
                    softdeviceInit = image;
                    continue;
                } else if (bootloaderDat) {
                    bootloaderInit = image;
                    continue;
                } else if (applicationDat) {
                    applicationInit = image;
                    continue;
                }
                // Only the .hex entries reach here; the decoder's available() sizes the array and
                // the same value becomes the loaded length.
                HexDecoder decoder = new HexDecoder(image, hexflags);
                if (softdevice) {
                    softdeviceImage = new byte[softdeviceLength = decoder.available()];
                    decoder.read(softdeviceImage);
                } else if (bootloader) {
                    bootloaderImage = new byte[bootloaderLength = decoder.available()];
                    decoder.read(bootloaderImage);
                } else { // application
                    applicationImage = new byte[applicationLength = decoder.available()];
                    decoder.read(applicationImage);
                }
                decoder.close();
            }
        } finally {
            // Runs on success and on failure, so the source stream is closed either way; all later
            // reads are served from the in-memory arrays.
            super.close();
        }
        // Copies loaded lengths into the kept lengths so every loaded type starts selected, then
        // points current at the first one.
        restoreLengths();
        selectCurrent();
    }

    private void selectCurrent() {
        position = readCount = 0;
        // Picks the first kept type in the same order nextStream walks; if none has a length it
        // falls back to the application image, which may be null.
        if (deltaHexLength > 0) {
            current = deltaImage;
        } else if (softdeviceHexLength > 0) {
            current = softdeviceImage;
        } else if (bootloaderHexLength > 0) {
            current = bootloaderImage;
        } else {
            current = applicationImage;
        }
    }

    private void restoreLengths() {
        applicationHexLength = applicationLength;
        bootloaderHexLength = bootloaderLength;
        softdeviceHexLength = softdeviceLength;
        deltaHexLength = deltaLength;
    }

    @Override
    public void close() throws IOException {
        softdeviceImage = bootloaderImage = softdeviceImage = deltaImage = current = null;
        deltaLength = applicationLength = bootloaderLength = softdeviceLength = deltaHexLength = applicationHexLength = bootloaderHexLength = softdeviceHexLength = readCount = position = 0;
        deltaCrc = 0;
        super.close();
    }

    @Override
    public int read(@NonNull byte[] buffer) {
        if (current == null) {
            return 0;
        }
        // Example: current holds 10 bytes, position 6, buffer 8. len becomes 4 and those bytes are
        // copied; the next kept image then supplies 4 more at buffer offset 4, position ends at 4
        // inside the new image, and the call returns 8.
        int len = current.length - position;
        if (buffer.length <= len) {
            len = buffer.length;
        }
        System.arraycopy(current, position, buffer, 0, len);
        position += len;
        // At most one switch to the next image happens per call, so a buffer longer than the rest
        // of two images comes back partly filled.
        if (buffer.length > len && nextStream() != null) {
            int l = current.length;
            if (buffer.length - len <= l) {
                l = buffer.length - len;
            }
            System.arraycopy(current, 0, buffer, len, l);
            position += l;
            len += l;
        }
        readCount += len;
        return len;
    }

    /**
     * Returns bitfield of included content types
     * (1 softdevice, 2 bootloader, 4 application, 8 delta)
     *
     * @return types
     */
    public int getContentTypes() {
        // Built from loaded lengths, not kept ones, so setContentTypes never changes what this
        // reports.
        int types = 0;
        if (softdeviceLength > 0) types |= 1;
        if (bootloaderLength > 0) types |= 2;
        if (applicationLength > 0) types |= 4;
        if (deltaLength > 0) types |= 8;
        return types;
    }

    /**
     * Set filter for content types that must be included to internal read stream.
     *
     * @param filter Bitfield of content types (1 softdevice, 2 bootloader, 4 application, 8 delta)
     * @return Bitfield of actual included types
     */
    public int setContentTypes(int filter) {
        // Changing the selection is refused only while reading is under way; before the first
        // read, or once available reaches 0, it is allowed.
        if (readCount > 0 && available() > 0)
            throw new UnsupportedOperationException("Content type must not be change after reading content");
        // Types absent from the archive are dropped, so the return value is what will actually be
        // streamed; e.g. with softdevice and application loaded (5), a filter of 6 returns 4.
        filter = filter & getContentTypes();
        restoreLengths(); // restore values set to zero if filter had changed
        if ((filter & 1) == 0)
            softdeviceHexLength = 0;
        if ((filter & 2) == 0)
            bootloaderHexLength = 0;
        if ((filter & 4) == 0)
            applicationHexLength = 0;
        if ((filter & 8) == 0)
            deltaHexLength = 0;
        // Resets position and readCount, so reading restarts from the first kept image.
        selectCurrent();
        return filter;
    }

    /**
     * Moves current to the first image after it in the fixed order that is loaded and still kept;
     * if none remains, current becomes null and null is returned, with position reset in both
     * cases.
     */
    private byte[] nextStream() {
        byte[] stream = null;
        byte[][] streams = {deltaImage, softdeviceImage, bootloaderImage, applicationImage};
        int[] len = {deltaHexLength, softdeviceHexLength, bootloaderHexLength, applicationHexLength};
        boolean select = false;
        for (int i = 0; i < streams.length; i++) {
            byte[] s = streams[i];
            if (s == current) {
                select = true;
                continue;
            }
            if (select && s != null && len[i] > 0) {
                current = stream = s;
                break;
            }
        }
        current = stream;
        position = 0;
        System.out.println("current file === " + getContentTypes());
        return stream;
    }

    @Override
    public int available() {
        // Counts only kept types, so it follows the setContentTypes selection rather than
        // everything loaded.
        return applicationHexLength + bootloaderHexLength + softdeviceHexLength + deltaHexLength - readCount;
    }

    public int getSoftdeviceLength() {
        return softdeviceLength;
    }

    public int getBootloaderLength() {
        return bootloaderLength;
    }

    public int getApplicationLength() {
        return applicationLength;
    }

    public int getDeltaLength() {
        return deltaLength;
    }

    public long getDeltaCrc() {
        return deltaCrc;
    }

    public byte[] getSoftdeviceInit() {
        return softdeviceInit;
    }

    public byte[] getBootloaderInit() {
        return bootloaderInit;
    }

    public byte[] getApplicationInit() {
        return applicationInit;
    }

}
