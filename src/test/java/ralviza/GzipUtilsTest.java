/*
 * Compresses a JSON body holding non-ASCII text with GzipUtils.compress, then inflates it with the
 * JDK's GZIPInputStream and compares the decoded UTF-8 string. One round trip checks both the gzip
 * framing and the character encoding.
 */
package ralviza;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** The cloud receives request bodies as one gzip stream of UTF-8 text. */
public class GzipUtilsTest {

    @Test
    public void compressGivesOneCompleteUtf8GzipStream() throws Exception {
        String body = "{\"CID\":1001,\"PL\":{\"name\":\"张三\"}}";
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(GzipUtils.compress(body)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        assertEquals(body, out.toString("UTF-8"));
    }
}
