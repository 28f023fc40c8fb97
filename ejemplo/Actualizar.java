/*
 * Prints the installed version, then checks for updates in two separate ways: UpdateChecker
 * fetches remote info and downloads update.jar when the remote version is newer, while Updater
 * downloads the new jar and installs it with a restart.
 */
import Modelo.UpdateChecker;
import Modelo.Updater;
import com.google.gson.JsonObject;

// Ejemplo: muestra la versión instalada y, si el servidor tiene otra, la descarga, la instala y reinicia.
public class Actualizar {
    public static void main(String[] args) throws Exception {
        System.out.println("Versión instalada: " + Updater.readLocalVersion());
        JsonObject info = UpdateChecker.getRemoteInfo();
        // getRemoteInfo returns null when the server is down, so the null check must come first.
        if (info != null && UpdateChecker.isNewerVersion(UpdateChecker.getLocalVersion(), info.get("version").getAsString())) {
            System.out.println("Descarga en update.jar: " + UpdateChecker.downloadUpdate(info.get("url").getAsString()));
        }
        if (Updater.hayActualizacion()) {
            System.out.println("Instalando la versión " + Updater.readRemoteVersion());
            // The download writes the .tmp jar that applyUpdateAndRestart installs, so it must run
            // first.
            Updater.descargarJar();
            Updater.applyUpdateAndRestart();
        } else {
            System.out.println("No hay actualización");
        }
    }
}
