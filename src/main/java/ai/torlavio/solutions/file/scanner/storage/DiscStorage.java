/*
 * Serializable record of one resource's scan results for one organization handle and user id,
 * keyed by file path, with a count of changes not yet written; ComputerStorage encrypts it to disk
 * and prunes it after loading.
 */
package ai.torlavio.solutions.file.scanner.storage;

import ai.torlavio.solutions.commons.file.storage.FileProcessingOutcome;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DiscStorage implements Serializable {

    /**
     * Files saved under this value deserialize only while it stays unchanged.
     */
    private static final long serialVersionUID = 2355600963267421935L;

    public DiscStorage(String scannedResource, String handle, String userId) {
        this.resource = scannedResource;
        this.handle = handle;
        this.userId = userId;
        this.results = new HashMap<>();
        this.amountToSave = 0;
    }

    public void pruneMissingFiles() {
        Iterator<Map.Entry<String, Map<Integer, FileProcessingOutcome>>> iterator = results.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<Integer, FileProcessingOutcome>> entry = iterator.next();

            String filePath = entry.getKey();
            if (!Files.exists(Paths.get(filePath))) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over the map.
                iterator.remove();
            }
        }
    }

    private String resource;
    private String handle;
    private String userId;
    private int amountToSave;
    private Map<String, Map<Integer, FileProcessingOutcome>> results;
}
