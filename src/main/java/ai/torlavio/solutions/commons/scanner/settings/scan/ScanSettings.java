/*
 * Holds the options for one scan: image scanning, incremental and forced rescans, job type, date
 * comparison, file size bounds, two iteration limits, template codes and per-PiType weights. An
 * instance can come from Lombok's builder, from the no-arg constructor plus setters, or from the
 * copy constructor. The explicit setters and the copy constructor store unmodifiable copies of the
 * two collections, and the getters turn a null collection into an empty immutable one. equals and
 * hashCode read the collections through those getters, so a null collection and an empty one count
 * as the same.
 */
package ai.torlavio.solutions.commons.scanner.settings.scan;

import ai.torlavio.solutions.commons.job.JobType;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;

/**
 * Settings for scan
 *
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ScanSettings implements Serializable {

    private static final long serialVersionUID = 983876758043028721L;
    @Builder.Default
    private boolean scanImages = true;
    @Builder.Default
    private boolean incrementalScan = false;
    @Builder.Default
    private boolean forceRescan = false;
    @Builder.Default
    private JobType jobType = JobType.SCAN;
    @Builder.Default
    private boolean compareDates = false;
    @Builder.Default
    private long minFileSizeInBytes = 1L;
    /**
     * 1048576 bytes times 100 gives 104857600 bytes, i.e. 100 MiB.
     */
    @Builder.Default
    private long maxFileSizeInBytes = 1048576L * 100L;
    @Builder.Default
    private int maxIterationToStop = 500;
    @Builder.Default
    private int maxOcrIterationToStop = 100;
    @Singular
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> templateCodes;
    @Singular
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<PiType, Double> weights;

    /**
     * Scalars are copied directly; collections go through the getters, so a null source becomes
     * empty, and then through the copy helpers, so later changes to the source's collections do
     * not reach the new object.
     */
    public ScanSettings(ScanSettings scanSettings) {
        this.scanImages = scanSettings.scanImages;
        this.incrementalScan = scanSettings.incrementalScan;
        this.forceRescan = scanSettings.forceRescan;
        this.jobType = scanSettings.jobType;
        this.compareDates = scanSettings.compareDates;
        this.minFileSizeInBytes = scanSettings.minFileSizeInBytes;
        this.maxFileSizeInBytes = scanSettings.maxFileSizeInBytes;
        this.maxIterationToStop = scanSettings.maxIterationToStop;
        this.maxOcrIterationToStop = scanSettings.maxOcrIterationToStop;
        this.templateCodes = copyTemplateCodes(scanSettings.getTemplateCodes());
        this.weights = copyWeights(scanSettings.getWeights());
    }

    /**
     * Never returns null, e.g. after the no-arg constructor, where the field is still null.
     */
    public List<String> getTemplateCodes() {
        return templateCodes == null ? List.of() : templateCodes;
    }

    public Map<PiType, Double> getWeights() {
        return weights == null ? Map.of() : weights;
    }

    public void setTemplateCodes(List<String> templateCodes) {
        this.templateCodes = copyTemplateCodes(templateCodes);
    }

    public void setWeights(Map<PiType, Double> weights) {
        this.weights = copyWeights(weights);
    }

    /**
     * A null list becomes List.of(); otherwise the elements are snapshotted into a new ArrayList
     * and wrapped as unmodifiable.
     */
    private static List<String> copyTemplateCodes(List<String> templateCodes) {
        return templateCodes == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(templateCodes));
    }

    private static Map<PiType, Double> copyWeights(Map<PiType, Double> weights) {
        return weights == null ? Map.of() : Collections.unmodifiableMap(new HashMap<>(weights));
    }

    /**
     * Compares scanImages, both size bounds, both iteration limits and the two collections;
     * incrementalScan, forceRescan, jobType and compareDates play no part in equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanSettings that = (ScanSettings) o;

        boolean scanImagesEqual = scanImages == that.scanImages;
        boolean minFileSizeInBytesEqual = minFileSizeInBytes == that.minFileSizeInBytes;
        boolean maxFileSizeInBytesEqual = maxFileSizeInBytes == that.maxFileSizeInBytes;
        boolean maxIterationToStopEqual = maxIterationToStop == that.maxIterationToStop;
        boolean maxOcrIterationToStopEqual = maxOcrIterationToStop == that.maxOcrIterationToStop;
        // List equality depends on element order, while Map equality ignores insertion order.
        boolean templateCodesEqual = getTemplateCodes().equals(that.getTemplateCodes());
        boolean weightsEqual = getWeights().equals(that.getWeights());

        return scanImagesEqual &&
                minFileSizeInBytesEqual &&
                maxFileSizeInBytesEqual &&
                maxIterationToStopEqual &&
                maxOcrIterationToStopEqual &&
                templateCodesEqual &&
                weightsEqual;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, each as result = 31 * result + fieldHash;
        // int overflow simply wraps around.
        int result = 7;
        result = 31 * result + (scanImages ? 1 : 0);
        // Folds the 64-bit value into an int by XORing its high and low halves, the same formula
        // Long.hashCode uses; a size of 1 gives 1.
        result = 31 * result + (int) (minFileSizeInBytes ^ (minFileSizeInBytes >>> 32));
        result = 31 * result + (int) (maxFileSizeInBytes ^ (maxFileSizeInBytes >>> 32));
        result = 31 * result + maxIterationToStop;
        result = 31 * result + maxOcrIterationToStop;

        // Empty collections are skipped, so null and empty collections hash the same, matching
        // equals.
        if (!getTemplateCodes().isEmpty()) {
            result = 31 * result + getTemplateCodes().hashCode();
        }

        if (!getWeights().isEmpty()) {
            result = 31 * result + hashWeights();
        }

        return result;
    }

    /**
     * Summing the per-entry hashes makes the result independent of HashMap iteration order; the
     * key's name() is used because an enum's own hashCode is identity-based and changes between
     * JVM runs, and Objects.hashCode turns a null value into 0.
     */
    private int hashWeights() {
        return getWeights()
                .entrySet()
                .stream()
                .mapToInt(entry -> {
                    int keyHash = entry.getKey().name().hashCode();
                    int valueHash = Objects.hashCode(entry.getValue());
                    return keyHash ^ valueHash;
                }).sum();
    }
}
