/*
 * Serializable set of instructions for scanning one resource, holding its job type, status,
 * per-source config objects, dictionary keys, languages, document structures, the nbf and exp
 * times and a salt; Lombok supplies accessors, constructors and a builder with withX setters.
 */
package ai.torlavio.solutions.commons.task;

import ai.torlavio.solutions.commons.job.EmailConfig;
import ai.torlavio.solutions.commons.job.FileSystemConfig;
import ai.torlavio.solutions.commons.job.JobType;
import ai.torlavio.solutions.commons.job.Language;
import ai.torlavio.solutions.commons.job.OneDriveConfig;
import ai.torlavio.solutions.commons.job.OutlookConfig;
import ai.torlavio.solutions.commons.scanner.resource.dto2.ResourceDTO;
import ai.torlavio.solutions.commons.scanner.settings.search.DictionaryKey;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(builderMethodName = "builder", buildMethodName = "build", setterPrefix = "with")
@NoArgsConstructor
@AllArgsConstructor
public class ScanTaskInstructions implements Serializable {
    private UUID id;
    private ResourceDTO resource;
    private JobType type;
    private TaskStatus status;
    private EmailConfig emailConfig;
    private FileSystemConfig fileSystemConfig;
    private OneDriveConfig oneDriveConfig;
    private OutlookConfig outlookConfig;
    private List<DictionaryKey> dictionaryKeys;
    private List<Language> languages;
    private List<String> documentStructures;
    private ZonedDateTime nbf;
    private ZonedDateTime exp;
    /**
     * Lombok's generated getter and setter pass this array reference through without copying, so
     * callers share its contents and a change made by one is seen by all.
     */
    private byte[] salt;
}
