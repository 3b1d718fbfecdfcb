/*
 * Gzip-compresses a string's UTF-8 bytes into an in-memory byte array. HttpClient uses it for POST
 * bodies sent with a gzip Content-Encoding.
 */
package ralviza;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

   public static byte[] compress(String string) throws IOException { 
      ByteArrayOutputStream out = new ByteArrayOutputStream(); 
      GZIPOutputStream gzip = new GZIPOutputStream(out);
      
      BufferedWriter bw= new BufferedWriter( new OutputStreamWriter(gzip, "UTF-8"));
      bw.write(string);   
      bw.flush();
      // Closing the writer also closes the gzip stream beneath it, so the gzip trailer is written
      // before the bytes are copied out.
      bw.close();
      gzip.finish(); 

      return out.toByteArray();
   }

}
