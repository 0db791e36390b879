/*
 * Gathers host, machine and OS details about the running system from environment variables, JVM
 * system properties, the default file system's stores and the output of a WMIC command. Each
 * collect method builds a fresh details object on every call and keeps no state between calls. The
 * drive-specific variants take the first character of the given drive string as its letter and add
 * volume or file-store data for that letter. A lookup that fails or finds nothing falls back to
 * the literal "default", or for system properties to the property name itself.
 */
package ai.torlavio.solutions.commons.scanner.resource.collector;

import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.OsInformation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SystemInfoCollector {

    private static final String USER_DOMAIN_ENV_KEY = "USERDOMAIN";
    private static final String USER_NAME_PROPERTY = "user.name";

    private static final String OS_NAME_PROPERTY = "os.name";
    private static final String OS_VERSION_PROPERTY = "os.version";
    private static final String OS_ARCH_PROPERTY = "os.arch";

    private static final String VOLUME_SERIAL_ATTRIBUTE = "volume:vsn";

    private static final String WMIC_SERIAL_NUMBER_COMMAND = "wmic bios get serialnumber";
    private static final String SERIAL_NUMBER_HEADER = "SerialNumber";

    private static final String EMPTY_STRING = "";
    private static final String DEFAULT_VALUE = "default";

    public HostInformation collectHostInformation() {
        Map<String, String> env = System.getenv();
        // If USERDOMAIN is not set, the domain stays the key name itself, "USERDOMAIN", rather
        // than null.
        String domain = USER_DOMAIN_ENV_KEY;
        for (String key : env.keySet()) {
            if (key.equals(USER_DOMAIN_ENV_KEY)) {
                domain = env.get(USER_DOMAIN_ENV_KEY);
            }
        }

        String user = System.getProperty(USER_NAME_PROPERTY, USER_NAME_PROPERTY);

        return new HostInformation(domain, user);
    }

    public MachineInformation collectMachineInformation() {
        String deviceId = readSerialNumber().orElse(DEFAULT_VALUE);
        // No drive is known here, so the hard-drive serial is always "default".
        return new MachineInformation(deviceId, DEFAULT_VALUE);
    }

    public MachineInformation collectMachineInformationForDrive(String drive) {
        // Only the first character is used, e.g. "C:\" gives "C"; an empty string throws
        // StringIndexOutOfBoundsException.
        String driveLetter = drive.substring(0, 1);

        String deviceId = readSerialNumber().orElse(DEFAULT_VALUE);
        String hardDriveSerial = findVolumeSerial(driveLetter).orElse(DEFAULT_VALUE);

        return new MachineInformation(deviceId, hardDriveSerial);
    }

    public OsInformation collectOsInformation() {
        String name = System.getProperty(OS_NAME_PROPERTY, OS_NAME_PROPERTY);
        String version = System.getProperty(OS_VERSION_PROPERTY, OS_VERSION_PROPERTY);
        String arch = System.getProperty(OS_ARCH_PROPERTY, OS_ARCH_PROPERTY);

        return new OsInformation(name, version, arch, DEFAULT_VALUE);
    }

    public OsInformation collectOsInformationForDrive(String drive) {
        String driveLetter = drive.substring(0, 1);
        String name = System.getProperty(OS_NAME_PROPERTY, OS_NAME_PROPERTY);
        String version = System.getProperty(OS_VERSION_PROPERTY, OS_VERSION_PROPERTY);
        String arch = System.getProperty(OS_ARCH_PROPERTY, OS_ARCH_PROPERTY);

        // "default" when no file store's description ends with that drive's root, e.g. "(C:)".
        String fileStore = findFileStore(driveLetter).orElse(DEFAULT_VALUE);

        return new OsInformation(name, version, arch, fileStore);
    }

    private Optional<String> findFileStore(String drive) {
        for (FileStore store: FileSystems.getDefault().getFileStores()) {
            // Matches the root shown at the end of the store description, e.g. "(C:)".
            if (store.toString().endsWith("(" + drive.toUpperCase() + ":)")) {
                return Optional.of(store.toString());
            }
        }
        return Optional.empty();
    }

    /**
     * Uses the first store whose description contains the upper-cased letter anywhere, and returns
     * that description with the volume:vsn attribute appended. If reading the attribute fails, the
     * error is logged and the loop moves on to later stores.
     */
    private Optional<String> findVolumeSerial(String drive) {
        for (FileStore store: FileSystems.getDefault().getFileStores()) {
            if (store.toString().contains(drive.toUpperCase())) {
                try {
                    return Optional.of(store.toString() + store.getAttribute(VOLUME_SERIAL_ATTRIBUTE));
                } catch (IOException e) {
                    log.error("Problem with getting vsn " + e.getMessage(), e);
                }
            }
        }
        return Optional.empty();
    }

    // Reads the BIOS serial number via WMIC (Windows only)
    private Optional<String> readSerialNumber() {
        try {
            Process process = Runtime.getRuntime().exec(WMIC_SERIAL_NUMBER_COMMAND);
            try (InputStreamReader r = new InputStreamReader(process.getInputStream());
                 BufferedReader br = new BufferedReader(r)) {

                // All output lines are joined with no separator, the header word is removed and
                // the rest is trimmed, so a header line plus one value line yields just the value.
                // An empty result is still returned as present.
                String serial = br.lines()
                        .collect(Collectors.joining(EMPTY_STRING))
                        .replace(SERIAL_NUMBER_HEADER, EMPTY_STRING)
                        .trim();

                // The output is read to the end before waiting, so the child cannot stall on a
                // full output pipe while this thread waits for it to exit.
                process.waitFor();
                return Optional.of(serial);
            }
        } catch (IOException | InterruptedException e) {
            log.error("Get serial number failed", e);
            // Restores the interrupt flag cleared by the InterruptedException so callers can still
            // see it; the method then returns empty.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return Optional.empty();
    }

}
