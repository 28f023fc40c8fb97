/*
 * Tests Updater and UpdateChecker against a local HTTP server that serves version.txt, the jar and
 * latest.json under /actualizaciones. The server's address reaches the code through the
 * actualizaciones.url property. Each test gets a fresh server and afterwards deletes the files the
 * code writes to the working directory.
 */
package Modelo;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ActualizacionTest {
    private static int puerto;
    private static String url;
    private HttpServer servidor;
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    // Las clases leen la dirección una vez: todos los servidores usan el primer puerto libre
    @Before
    public void iniciarServidor() throws Exception {
        // puerto is 0 on the first run, so the OS picks a free port; after that, the same port is
        // bound again.
        servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        puerto = servidor.getAddress().getPort();
        url = "http://localhost:" + puerto + "/actualizaciones";
        System.setProperty("actualizaciones.url", url);
        servir("version.txt", "2.0.0\n");
        servir("GestorDeNegocio_Base.jar", "nuevo");
        servir("latest.json", "{\"version\": \"2.0.0\", \"url\": \"" + url + "/GestorDeNegocio_Base.jar\"}");
        servidor.start();
    }

    private void servir(String archivo, String cuerpo) {
        servidor.createContext("/actualizaciones/" + archivo, intercambio -> {
            // Length is counted in chars, which equals the byte count only because every body is
            // ASCII.
            intercambio.sendResponseHeaders(200, cuerpo.length());
            intercambio.getResponseBody().write(cuerpo.getBytes());
            intercambio.close();
        });
    }

    @After
    public void limpiar() throws Exception {
        servidor.stop(0);
        // config comes last because deleteIfExists fails on a non-empty directory.
        for (String archivo : new String[] {"GestorDeNegocio_Base.jar.tmp", "update.jar", "config/ver.txt", "config"}) {
            Files.deleteIfExists(Path.of(archivo));
        }
    }

    @Test
    public void versionInstalada() throws Exception {
        // With no config/ver.txt, both classes fall back to 1.0.0.
        assertEquals("1.0.0", Updater.readLocalVersion());
        assertEquals("1.0.0", UpdateChecker.getLocalVersion());
        // The trailing newline is expected to be trimmed when the file is read.
        Files.writeString(Files.createDirectory(Path.of("config")).resolve("ver.txt"), "1.5.0\n");
        assertEquals("1.5.0", Updater.readLocalVersion());
    }

    @Test
    public void servidorCaido() {
        assertTrue(Updater.hayActualizacion());
        servidor.stop(0);
        // A stopped server must give false or null, not an exception.
        assertFalse(Updater.hayActualizacion());
        assertNull(UpdateChecker.getRemoteInfo());
    }

    @Test
    public void descargas() throws Exception {
        Updater.descargarJar();
        assertEquals("nuevo", Files.readString(Path.of("GestorDeNegocio_Base.jar.tmp")));
        assertEquals("2.0.0", UpdateChecker.getRemoteInfo().get("version").getAsString());
        assertTrue(UpdateChecker.downloadUpdate(url + "/GestorDeNegocio_Base.jar"));
        assertEquals("nuevo", Files.readString(Path.of("update.jar")));
        // No context is registered for this path, so the server answers 404 and the download
        // reports false.
        assertFalse(UpdateChecker.downloadUpdate(url + "/no-existe.jar"));
    }

    // applyUpdateAndRestart termina la JVM: corre en otro proceso
    public static class Reinicio {
        public static void main(String[] args) throws Exception {
            Updater.applyUpdateAndRestart();
        }
    }

    @Test
    public void applyUpdateAndRestart() throws Exception {
        Path dir = carpeta.getRoot().toPath();
        Files.writeString(dir.resolve("GestorDeNegocio_Base.jar"), "viejo");
        Files.writeString(dir.resolve("GestorDeNegocio_Base.jar.tmp"), "nuevo");
        // The child gets the same JVM and classpath, and receives the url through -D because
        // System.setProperty does not reach another process.
        ProcessBuilder proceso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dactualizaciones.url=" + url, Reinicio.class.getName());
        // Puts the stubs directory first on the child's PATH, so executables there shadow the
        // system ones.
        proceso.environment().put("PATH", Path.of("stubs").toAbsolutePath() + ":" + System.getenv("PATH"));
        servidor.stop(0);
        // The child runs in the temporary folder, and with the server stopped it is expected to
        // exit with 1.
        assertEquals(1, proceso.directory(dir.toFile()).inheritIO().start().waitFor());
        // Restarts the server on the same port, since the url is fixed.
        iniciarServidor();
        // The builder keeps its directory and environment, so this second run uses the same
        // folder.
        assertEquals(0, proceso.start().waitFor());
        assertEquals("nuevo", Files.readString(dir.resolve("GestorDeNegocio_Base.jar")));
        // The old jar is expected to be kept as a backup under a different name.
        assertEquals("viejo", Files.readString(dir.resolve("MiSistema.bak.jar")));
        // The version is stored without the newline that version.txt carries.
        assertEquals("2.0.0", Files.readString(dir.resolve("config/ver.txt")));
    }

    @Test
    public void isNewerVersionComparaNumeros() {
        // Components compare as numbers: 10 > 9, although the text "1.9.0" sorts after "1.10.0".
        assertTrue(UpdateChecker.isNewerVersion("1.9.0", "1.10.0"));
        assertFalse(UpdateChecker.isNewerVersion("1.10.0", "1.9.0"));
        assertFalse(UpdateChecker.isNewerVersion("1.2.0", "1.2.0"));
    }
}
