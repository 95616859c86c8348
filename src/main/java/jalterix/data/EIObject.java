package jalterix.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import jalterix.Device;

import tool.Tool;

/**
 * EIObject class, a page of data read from a controller
 * <BR>the definition file, a class resource beside the data classes, gives for each key
 * where its field lies: offset (counted from dataIndex) and length in bytes
 */
public class EIObject {
    protected String defFile;
    protected int dataIndex;
    protected byte [] source;
    protected Device dev;
    protected Properties keys = new Properties();

    public EIObject() {
    }
    public EIObject(byte [] source,int dataIndex,String defFile,Device dev)
    {
        this.source = source;
        this.dataIndex = dataIndex;
        this.defFile = defFile;
        this.dev = dev;
        initKeys();
    }

    /**
     * load the keys of the definition file
     */
    protected void initKeys() {
        try (InputStream in = EIObject.class.getResourceAsStream(defFile)) {
            keys.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * get the number in the field of a key
     * @return the unsigned big-endian number in that field
     */
    public int getIntValue(String key) {
        String [] field = keys.getProperty(key).split(",");
        return (int) Tool.getLong(source,dataIndex + Integer.parseInt(field[0].trim()),Integer.parseInt(field[1].trim()));
    }

    /**
     * get the text at a place of the data
     * @return trimmed text
     */
    public String getStringValue(int offset,int length) {
        byte [] value = Tool.getByte(source,offset,length);

        return new String(value).trim();
    }
}
