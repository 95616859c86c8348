/*
 * Stand-in for the program's bridge to the Windows registry and service manager,
 * which can't be had here. It keeps the registry in a properties file, named by the
 * system property "registry.file" (by default registry.properties in the working
 * directory), one line a value: subKey\valueName=value. A service is the key
 * SYSTEM\CurrentControlSet\Services\<name>.
 */
package InforTrend;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class InforTrend_2 {
    static final String SERVICES = "SYSTEM\\CurrentControlSet\\Services\\";

    /** @return the value subKey\valueName, or null when there is none */
    public String GetValue(String subKey, String valueName) {
        return load().getProperty(subKey + "\\" + valueName);
    }

    /** removes the key and every value under it */
    public void DeleteKey(String key) {
        Properties registry = load();
        registry.keySet().removeIf(name -> name.equals(key) || ((String) name).startsWith(key + "\\"));
        store(registry);
    }

    /** marks the service stopped, when it is installed */
    public void DoStopSvc(String service) {
        Properties registry = load();
        String key = SERVICES + service + "\\";
        if (registry.keySet().stream().anyMatch(name -> ((String) name).startsWith(key))) {
            registry.setProperty(key + "Status", "stopped");
            store(registry);
        }
    }

    /** deletes the service's key */
    public void DelSvc(String service) {
        DeleteKey(SERVICES + service);
    }

    static String file() {
        return System.getProperty("registry.file", "registry.properties");
    }

    static Properties load() {
        Properties registry = new Properties();
        try (InputStream in = new FileInputStream(file())) {
            registry.load(in);
        } catch (IOException e) {
            // no registry file yet: an empty registry
        }
        return registry;
    }

    static void store(Properties registry) {
        try (OutputStream out = new FileOutputStream(file())) {
            registry.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
