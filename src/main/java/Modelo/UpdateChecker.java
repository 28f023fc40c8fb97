/*
 * Reads the installed version and fetches update metadata and files over HTTP, turning each
 * failure into a default return value. isNewerVersion compares two dotted version strings, and
 * downloadUpdate saves a given URL to update.jar in the working directory.
 */
package Modelo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class UpdateChecker {
    private static final String REMOTE_JSON = Updater.BASE_URL + "/latest.json";

    public static String getLocalVersion() {
        // A missing resource gives a null stream, so load throws and the catch returns "0.0.0";
        // try-with-resources skips closing a null stream.
        try (InputStream in = UpdateChecker.class.getResourceAsStream("/app.properties")) {
            Properties props = new Properties();
            props.load(in);
            return props.getProperty("version", "0.0.0");
        } catch (Exception ex) {
            return "0.0.0";
        }
    }

    public static JsonObject getRemoteInfo() {
        try {
            URL url = new URL(REMOTE_JSON);
            try (InputStream in = url.openStream()) {
                String json = new String(in.readAllBytes());
                // Any network, I/O or parse error, or a top-level JSON value that is not an
                // object, returns null, so callers must check.
                return JsonParser.parseString(json).getAsJsonObject();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Compara las partes de la versión separadas por puntos como números, de izquierda a derecha; una parte que falta cuenta como 0
    public static boolean isNewerVersion(String local, String remote) {
        String[] partesLocal = local.split("\\."), partesRemota = remote.split("\\.");
        for (int i = 0; i < Math.max(partesLocal.length, partesRemota.length); i++) {
            // A non-numeric part makes parseInt throw, uncaught here. Example: "1.2" against
            // "1.2.1" ties twice, then 0 versus 1 returns true.
            int parteLocal = i < partesLocal.length ? Integer.parseInt(partesLocal[i]) : 0;
            int parteRemota = i < partesRemota.length ? Integer.parseInt(partesRemota[i]) : 0;
            if (parteLocal != parteRemota) {
                return parteRemota > parteLocal;
            }
        }
        return false;
    }

    public static boolean downloadUpdate(String url) {
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, Paths.get("update.jar"), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
