package ralviza;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Decodes an Intel HEX firmware image into the binary the bracelet's bootloader receives. Data
 * records below mbrSize (the master boot record area, which the device keeps) are left out; the
 * rest is served in file order. Extended segment (02) and linear (04) address records move the
 * base address; the end-of-file record (01) stops decoding; start address records are ignored.
 */
public class HexDecoder extends InputStream {

    private final byte[] binary;

    private int position;

    public HexDecoder(byte[] hex, int mbrSize) throws StreamException {
        binary = decode(hex, mbrSize);
    }

    private static byte[] decode(byte[] hex, int mbrSize) throws StreamException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length / 2);
        long base = 0;
        int i = 0;
        int lineNumber = 0;
        while (i < hex.length) {
            // Line ends and any other whitespace between records are skipped.
            if (hex[i] == '\r' || hex[i] == '\n' || hex[i] == ' ' || hex[i] == '\t') {
                i++;
                continue;
            }
            lineNumber++;
            if (hex[i] != ':') {
                throw new StreamException("HEX line " + lineNumber + " does not start with ':'");
            }
            i++;
            int length = readByte(hex, i, lineNumber);
            int address = (readByte(hex, i + 2, lineNumber) << 8) | readByte(hex, i + 4, lineNumber);
            int type = readByte(hex, i + 6, lineNumber);
            int sum = length + (address >> 8) + (address & 0xFF) + type;
            byte[] data = new byte[length];
            for (int k = 0; k < length; k++) {
                data[k] = (byte) readByte(hex, i + 8 + k * 2, lineNumber);
                sum += data[k] & 0xFF;
            }
            int checksum = readByte(hex, i + 8 + length * 2, lineNumber);
            if (((sum + checksum) & 0xFF) != 0) {
                throw new StreamException("HEX line " + lineNumber + " has a wrong checksum");
            }
            i += 10 + length * 2;
            switch (type) {
                case 0x00:
                    if (base + address >= mbrSize) {
                        out.write(data, 0, length);
                    }
                    break;
                case 0x01:
                    return out.toByteArray();
                case 0x02:
                    base = (long) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) << 4;
                    break;
                case 0x04:
                    base = (long) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) << 16;
                    break;
                default:
                    break;
            }
        }
        return out.toByteArray();
    }

    private static int readByte(byte[] hex, int offset, int lineNumber) throws StreamException {
        if (offset + 1 >= hex.length) {
            throw new StreamException("HEX line " + lineNumber + " is too short");
        }
        int high = Character.digit(hex[offset], 16);
        int low = Character.digit(hex[offset + 1], 16);
        if (high < 0 || low < 0) {
            throw new StreamException("HEX line " + lineNumber + " holds a non-hex character");
        }
        return (high << 4) | low;
    }

    /**
     * The number of binary bytes not read yet; before the first read, the size of the image.
     */
    @Override
    public int available() {
        return binary.length - position;
    }

    @Override
    public int read() {
        return position < binary.length ? binary[position++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        if (position >= binary.length) {
            return -1;
        }
        int n = Math.min(count, binary.length - position);
        System.arraycopy(binary, position, buffer, offset, n);
        position += n;
        return n;
    }

    @Override
    public void close() {
        position = binary.length;
    }
}
