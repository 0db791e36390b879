/*
 * Builds a FileSystemHitReportItem for one file scan result and checks whether a file on disk
 * still matches a stored outcome. Scan jobs take score, risk and PI-type counts from the sensitive
 * data search. Other job types take score, risk and word-type labels from the personal search.
 * Labels come from the static maps in LabelledFileHitReportBuilder.
 */
package ai.torlavio.solutions.file.scanner.result.report;

import ai.torlavio.solutions.commons.file.storage.FileProcessingOutcome;
import ai.torlavio.solutions.commons.job.JobType;
import ai.torlavio.solutions.commons.report.HitScale;
import ai.torlavio.solutions.commons.report.RiskLevel;
import ai.torlavio.solutions.commons.report.file.FileSystemHitReportItem;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.settings.search.SearchWordType;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FileHitReportBuilder {

    public FileSystemHitReportItem toHitReportItem(FileScanResult fileScanResult, JobType type, ResourceType resourceType) {
        // The id is a name-based UUID hashed from the file name plus the creation date's string
        // form, so equal inputs always give the same id. A null creation date is concatenated as
        // the text null.
        UUID id = UUID.nameUUIDFromBytes((fileScanResult.getFileName() + fileScanResult.getDateOfCreation())
                .getBytes(StandardCharsets.UTF_8));

        // Scan jobs carry each PI type's count under its display label. When two types share a
        // label, the merge function adds their counts, so 2 and 3 become 5.
        if(type == JobType.SCAN) {
            return FileSystemHitReportItem.builder().setType(resourceType.name())
                    .setUuid(id.toString())
                    .setPath(fileScanResult.getFileName())
                    .setScore(fileScanResult.getSensitiveDataSearch().maxParagraphScore())
                    .setRisk(RiskLevel.fromValue(fileScanResult.getSensitiveDataSearch().getResultClass()))
                    .setStatus(fileScanResult.getStatus()).setElapsedTime(fileScanResult.getScanTime())
                    .setStructure(fileScanResult.getSensitiveDataSearch().getDocumentStructure())
                    .setScale(HitScale.fromBoolean(fileScanResult.isMultiplePeople()))
                    .setCreatedAt(fileScanResult.getDateOfCreation())
                    .setModifiedAt(fileScanResult.getDateOfModification())
                    .setPiTypes(fileScanResult.getSensitiveDataSearch().getPiTypeCounter().entrySet()
                            .stream()
                            .map(map -> Map.entry(LabelledFileHitReportBuilder.piTypeLabels.getOrDefault(map.getKey(), map.getKey().name()), map.getValue()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a + b)))
                    .build();
        }

        // Non-scan jobs take score and risk from the personal search, but the structure still
        // comes from the sensitive data search.
        return FileSystemHitReportItem.builder().setType(resourceType.name())
                .setUuid(id.toString())
                .setPath(fileScanResult.getFileName())
                .setScore(fileScanResult.getPersonalSearch().maxParagraphScore())
                .setRisk(RiskLevel.fromValue(fileScanResult.getPersonalSearch().getResultClass()))
                .setStatus(fileScanResult.getStatus())
                .setElapsedTime(fileScanResult.getScanTime())
                .setStructure(fileScanResult.getSensitiveDataSearch().getDocumentStructure())
                .setScale(HitScale.fromBoolean(fileScanResult.isMultiplePeople()))
                .setCreatedAt(fileScanResult.getDateOfCreation())
                .setModifiedAt(fileScanResult.getDateOfModification())
                .setPiTypes(fileScanResult.getPersonalSearch().getWords().keySet()
                .stream()
                .map(searchWord -> {
                    SearchWordType type1 = searchWord.getWordType();
                    // A word type without a label falls back to its enum name. distinct must run
                    // first, because toMap without a merge function throws on duplicate keys. Each
                    // label then maps to 1, which marks presence rather than a count.
                    return LabelledFileHitReportBuilder.searchWordLabels.getOrDefault(type1, type1.name());
                })
                .distinct()
                .collect(Collectors.toMap(Function.identity(), s -> 1)))
                .build();
    }

    /**
     * Returns true only when an outcome exists, the path is non-null, the attributes can be read
     * and both timestamps match the outcome's hit item. Every other case returns false, so the
     * file counts as changed.
     */
    public boolean isFileUnchanged(Path filePath, FileProcessingOutcome previousOutcome) {
        if(previousOutcome == null) {
            // Not processed yet
            return false;
        }

        if(filePath == null) {
            return false;
        }

        try {
            BasicFileAttributes fileAttributes = Files.readAttributes(filePath, BasicFileAttributes.class);
            // Timestamps are converted to UTC and truncated to whole seconds, so a modification at
            // 10.750 s compares as 10 s. ZonedDateTime.equals also checks offset and zone, so a
            // stored value matches only if it is held in the same form.
            ZonedDateTime createdAt = ZonedDateTime.ofInstant(fileAttributes.creationTime().toInstant(), ZoneOffset.UTC).withNano(0);
            ZonedDateTime modifiedAt = ZonedDateTime.ofInstant(fileAttributes.lastModifiedTime().toInstant(), ZoneOffset.UTC).withNano(0);

            return createdAt.equals(previousOutcome.getHitItem().getCreatedAt()) && modifiedAt.equals(previousOutcome.getHitItem().getModifiedAt());
        } catch (IOException e) {
            // Unable to read attributes
            return false;
        }
    }
}
