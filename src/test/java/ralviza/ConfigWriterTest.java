package ralviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Config and text files are written and read back as UTF-8; failures give false or null. */
public class ConfigWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void textRoundTripsAsUtf8AndReplacesTheFile() throws Exception {
        File file = new File(folder.getRoot(), "details.json");
        assertTrue(ConfigWriter.writeToFile("[{\"key\":\"tips\",\"zh_CN\":[\"多喝水\"]}]", file));
        assertEquals("[{\"key\":\"tips\",\"zh_CN\":[\"多喝水\"]}]", ConfigWriter.readText(file));
        assertTrue(ConfigWriter.writeToFile("[]", file));
        assertEquals("[]", ConfigWriter.readFile(file));
    }

    @Test
    public void streamIsCopiedWholeAndClosed() throws Exception {
        final boolean[] closed = {false};
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        InputStream in = new ByteArrayInputStream(data) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
                super.close();
            }
        };
        File file = new File(folder.getRoot(), "download.bin");
        assertTrue(ConfigWriter.writeToFile(in, file));
        assertTrue(closed[0]);
        assertArrayEquals(data, ConfigWriter.readBytes(new java.io.FileInputStream(file)));
    }

    @Test
    public void missingFilesGiveNullAndFalse() {
        File missing = new File(folder.getRoot(), "no/such/dir/file.txt");
        assertNull(ConfigWriter.readText(missing));
        assertFalse(ConfigWriter.writeToFile("x", missing));
        ConfigWriter.close(null);
    }
}
