package tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Properties whose files are read as Unicode (UTF-8) text.
 */
public class UnicodeProperties extends Properties {
    public synchronized void load(InputStream inStream) throws IOException {
        load(new InputStreamReader(inStream, StandardCharsets.UTF_8));
    }
}
