/*
 * Checks whether the server's version text differs from the installed one, downloads the new jar
 * to a temporary file, then swaps it in, records the version and relaunches. descargarJar must run
 * before applyUpdateAndRestart, which moves TEMP_JAR into place; config/ver.txt, written by the
 * swap, is what readLocalVersion prefers on later runs. All paths resolve against the working
 * directory.
 */
package Modelo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

public class Updater {
    /**
     * The actualizaciones.url system property overrides the base URL, and UpdateChecker builds its
     * latest.json address from it too.
     */
    static final String BASE_URL = System.getProperty("actualizaciones.url", "https://updates.example/actualizaciones");
    private static final String VERSION_URL = BASE_URL + "/version.txt";
    private static final String JAR_URL = BASE_URL + "/GestorDeNegocio_Base.jar";
    private static final Path LOCAL_JAR = Paths.get("GestorDeNegocio_Base.jar");
    private static final Path TEMP_JAR = Paths.get("GestorDeNegocio_Base.jar.tmp");
    private static final Path LOCAL_VERSION = Paths.get("config/ver.txt");

    public static String readLocalVersion() {
        try {
            if (Files.exists(LOCAL_VERSION)) {
                return Files.readString(LOCAL_VERSION).trim();
            } else {
                try (InputStream inputStream = Updater.class.getResourceAsStream("/app.properties")) {
                    if (inputStream == null) {
                        return "0.0.0";  // Versión por defecto si no se encuentra el archivo
                    }
                    Properties properties = new Properties();
                    properties.load(inputStream);
                    return properties.getProperty("version", "0.0.0").trim();
                }
            }
        } catch (Exception e) {
            return "0.0.0"; 
        }
    }

    public static String readRemoteVersion() throws IOException {
        try (InputStream in = new URL(VERSION_URL).openStream()) {
            return new String(in.readAllBytes()).trim();
        }
    }

    public static boolean hayActualizacion() {
        try {
        	String localVersion = readLocalVersion();
            String remoteVersion = readRemoteVersion();
            // Any difference counts as an update, including a remote version lower than the local
            // one, and a failed fetch reports no update.
            return !localVersion.equals(remoteVersion);
		} catch (Exception e) {
			return false;
		}
    }

    public static void descargarJar() throws IOException {
        try (InputStream in = new URL(JAR_URL).openStream()) {
            Files.copy(in, TEMP_JAR, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void applyUpdateAndRestart() throws IOException, InterruptedException {
        // Read first so a failing fetch throws before any file is moved.
        String remoteVersion = readRemoteVersion(); // Obtener la versión remota
        Files.createDirectories(LOCAL_VERSION.getParent());
        Path backup = Paths.get("MiSistema.bak.jar");
        if (Files.exists(LOCAL_JAR)) {
            // The current jar is kept as MiSistema.bak.jar, replacing any older backup.
            Files.move(LOCAL_JAR, backup, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(TEMP_JAR, LOCAL_JAR, StandardCopyOption.REPLACE_EXISTING);

        Files.writeString(LOCAL_VERSION, remoteVersion, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        String javaCmd = "java -jar \"" + LOCAL_JAR.toAbsolutePath() + "\"";
        // Starts the new jar through Windows cmd start so it runs in its own window after this
        // process exits.
        new ProcessBuilder("cmd", "/c", "start", "cmd", "/c", javaCmd).start();

        System.exit(0);
    }

}
