/*
 * Maps each report Status to a display label by reading a fixed status.* key from the Properties
 * the caller passes in. Every listed status is a lookup with no literal fallback, so the caller's
 * bundle alone decides the text, and a status with no case here throws.
 */
package ai.torlavio.solutions.commons.labels;

import ai.torlavio.solutions.commons.report.Status;

import java.util.Properties;

public class StatusLabels {
    /**
     * Keys read from the caller's bundle; a key missing there makes getStatusLabel return null for
     * that status.
     */
    private static final String OK_PROPERTY = "status.ok";
    private static final String CANCEL_PROPERTY = "status.cancel";
    private static final String ERROR_PROPERTY = "status.error";
    private static final String NO_ACCESS_PROPERTY = "status.no.access";
    private static final String NOT_FOUND_PROPERTY = "status.not.found";
    private static final String BIG_FILE_PROPERTY = "status.big.file";
    private static final String ZERO_BYTES_FILE_PROPERTY = "status.zero.bytes.file";
    private static final String PARTIAL_SCAN_PROPERTY = "status.partial.scan";
    private static final String SCANNED_AS_IMAGE_PROPERTY = "status.scanned.as.image";
    private static final String SMALL_FILE_PROPERTY = "status.small.file";
    private static final String IMAGE_NOT_READABLE_PROPERTY = "status.image.not.readable";
    private static final String ERROR_INPUT_STREAM_PROPERTY = "status.error.input.stream";
    private static final String WAITING_FOR_OCR_PROPERTY = "status.waiting.for.ocr";
    private static final String ERROR_WEB_PROPERTY = "status.error.web";
    private static final String ERROR_OUT_OF_MEMORY_PROPERTY = "status.error.out.of.memory";
    private static final String ERROR_OCR_SENDING_PROPERTY = "status.error.ocr.sending";
    private static final String PART_SCANNED_AS_IMAGE_PROPERTY = "status.part.scanned.as.image";
    private static final String ERROR_TIMEOUT_PROPERTY = "status.error.timeout";
    private static final String ERROR_OCR_PROPERTY = "status.error.ocr";
    private static final String NOT_AVAILABLE_CLOUD_PROPERTY = "status.not.available.cloud";
    private static final String IMAGE_NOT_PROCESSED_OCR_DISABLED_PROPERTY = "status.image.not.processed.ocr.disabled";

    public StatusLabels() {
    }

    /**
     * properties must be non-null for every listed case. A null status fails at the switch with
     * NullPointerException. For OK the result is the bundle's value under status.ok.
     */
    public String getStatusLabel(Properties properties, Status status) {
        String label;
        switch (status) {
            case OK:
                label = properties.getProperty(OK_PROPERTY);
                break;
                case NOT_AVAILABLE_CLOUD:
                label = properties.getProperty(NOT_AVAILABLE_CLOUD_PROPERTY);
                break;
                case CANCEL:
                label = properties.getProperty(CANCEL_PROPERTY);
                break;
                case ERROR:
                label = properties.getProperty(ERROR_PROPERTY);
                break;
                case ERROR_OUT_OF_MEMORY:
                label = properties.getProperty(ERROR_OUT_OF_MEMORY_PROPERTY);
                break;
                case ERROR_OCR:
                label = properties.getProperty(ERROR_OCR_PROPERTY);
                break;
                case ERROR_OCR_SENDING:
                label = properties.getProperty(ERROR_OCR_SENDING_PROPERTY);
                break;
                case ERROR_WEB:
                label = properties.getProperty(ERROR_WEB_PROPERTY);
                break;
                case ERROR_TIMEOUT:
                label = properties.getProperty(ERROR_TIMEOUT_PROPERTY);
                break;
                case ERROR_INPUT_STREAM:
                label = properties.getProperty(ERROR_INPUT_STREAM_PROPERTY);
                break;
                case NO_ACCESS:
                label = properties.getProperty(NO_ACCESS_PROPERTY);
                break;
                // EXTENSION_NOT_FOUND has no key of its own and falls through to the not-found
                // key, so both statuses show the same text.
                case NOT_FOUND:
                case EXTENSION_NOT_FOUND:
                label = properties.getProperty(NOT_FOUND_PROPERTY);
                break;
                case BIG_FILE:
                label = properties.getProperty(BIG_FILE_PROPERTY);
                break;
                case SMALL_FILE:
                label = properties.getProperty(SMALL_FILE_PROPERTY);
                break;
                case IMAGE_NOT_READABLE:
                label = properties.getProperty(IMAGE_NOT_READABLE_PROPERTY);
                break;
                case ZERO_BYTES_FILE:
                label = properties.getProperty(ZERO_BYTES_FILE_PROPERTY);
                break;
                case PARTIAL_SCAN:
                label = properties.getProperty(PARTIAL_SCAN_PROPERTY);
                break;
                case SCANNED_AS_IMAGE:
                label = properties.getProperty(SCANNED_AS_IMAGE_PROPERTY);
                break;
                case WAITING_FOR_OCR:
                label = properties.getProperty(WAITING_FOR_OCR_PROPERTY);
                break;
                case PART_SCANNED_AS_IMAGE:
                label = properties.getProperty(PART_SCANNED_AS_IMAGE_PROPERTY);
                break;
            case IMAGE_NOT_PROCESSED_OCR_DISABLED:
                label = properties.getProperty(IMAGE_NOT_PROCESSED_OCR_DISABLED_PROPERTY);
                break;
            default:
                // Reached only by a Status constant with no case above; it fails loudly instead of
                // returning null.
                throw new IncompatibleClassChangeError();
        }

        // Null when the bundle lacks the key for this status.
        return label;
    }
}
