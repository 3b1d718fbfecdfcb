/*
 * Reads an input stream to its end in 1 KB chunks and returns all the bytes read as one array; the
 * stream is not closed here.
 */
package ralviza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readAll(InputStream stream) throws IOException {  
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);  
        byte[] buffer = new byte[1024];  
        int count = 0;  
        
        // read returns -1 only at end of stream, and each write copies just the count bytes
        // actually filled.
        while((count = stream.read(buffer, 0, buffer.length)) != -1) {  
            os.write(buffer, 0, count);  
        }
        
        return os.toByteArray();              
    }
}
