package ralviza;

import java.io.IOException;

/**
 * A firmware image that is not valid Intel HEX: a line that does not start with ':', bad hex
 * digits, a wrong length or a wrong checksum.
 */
public class StreamException extends IOException {

    public StreamException(String message) {
        super(message);
    }
}
