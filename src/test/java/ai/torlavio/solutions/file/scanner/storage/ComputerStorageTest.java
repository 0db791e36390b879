/*
 * Runs the storage initialization in a child JVM whose LOCALAPPDATA points at a temp folder, after
 * the child has placed plain text where the storage file for one disk serial is looked for. The
 * parent then requires the child to end within sixty seconds with exit code zero, and the placed
 * file to still hold exactly what was written. Together these show that a storage file that cannot
 * be loaded neither stops the program with an error nor gets replaced during initialization.
 */
package ai.torlavio.solutions.file.scanner.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.commons.scanner.ScannerPaths;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.type.file.FileResource;
import ai.torlavio.solutions.commons.scanner.settings.user.UserSettings;

import com.torlavio.cerbers.resources.SingletonEnumResources;
import com.torlavio.cerbers.scanner.Settings;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComputerStorageTest {

    @TempDir
    Path appData;

    /** Runs in a child JVM, so the storage paths resolve under the test's own LOCALAPPDATA. */
    @Test
    void initializeLeavesAStorageFileThatFailsToLoad() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Start.class.getName())).redirectErrorStream(true);
        builder.environment().put("LOCALAPPDATA", appData.toString());
        builder.environment().put("PREFIX", "");
        Process process = builder.start();
        // Reading all output before waitFor drains the merged stream, so a child that prints a lot
        // cannot stall on a full pipe; the text then serves as the failure message for a non-zero
        // exit.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        // The expected path joins the temp root, the storage folder and a name made of the disk
        // serial and two null parts, the same name Start writes to.
        assertEquals("not a storage", new String(Files.readAllBytes(appData.resolve("Example Vendor/storage/storage_DISK1-null-null.aes"))));
    }

    static final class Start {
        public static void main(String[] args) throws Exception {
            // A fresh UserSettings is put into the Settings singleton by reflection, bypassing the
            // field's access, before any resource is initialized.
            Field userSettings = Settings.class.getDeclaredField("userSettings");
            userSettings.setAccessible(true);
            userSettings.set(Settings.INSTANCE, new UserSettings());
            SingletonEnumResources.INSTANCE.initialize();
            // The one registered resource carries only the hard drive serial DISK1, and the file
            // written next uses that serial in its name.
            SingletonEnumResources.INSTANCE.getUserResources().getResources().add(FileResource.builder()
                    .machine(MachineInformation.builder().hardDriveSerialNumber("DISK1").build()).build());
            Path saved = Path.of(ScannerPaths.STORAGE_FILE + "DISK1-null-null.aes");
            Files.createDirectories(saved.getParent());
            Files.writeString(saved, "not a storage");
            // Initialization runs last, with the unreadable file already in place; an exception
            // thrown here would end main with a non-zero exit and fail the parent's exit check.
            ComputerStorage.INSTANCE.initialize();
        }
    }
}
