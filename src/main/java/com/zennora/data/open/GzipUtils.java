/*
 * Gzips a byte array in memory and unpacks one back, each through a ByteArrayOutputStream;
 * compress passes IO errors to its caller, while decompress logs them.
 */
package com.zennora.data.open;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // Closing finishes the gzip stream, writing the last compressed bytes and the trailer;
        // reading the output before it would give an incomplete archive.
        gzip.close();
        return out.toByteArray();
    }

    /**
     * Returns null when the data is not gzip.
     */
    public static byte[] decompress(byte[] data) {
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }
}
