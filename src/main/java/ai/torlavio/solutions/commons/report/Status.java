/*
 * Outcome codes for processing a file, covering success, cancellation, general and specific
 * errors, size limits and states such as partial scan, scanning as image or waiting for OCR.
 */
package ai.torlavio.solutions.commons.report;

public enum Status {
    
    OK,
    CANCEL,
    ERROR,
    ERROR_OUT_OF_MEMORY,
    EXTENSION_NOT_FOUND,
    ERROR_OCR,
    ERROR_OCR_SENDING,
    ERROR_WEB,
    ERROR_TIMEOUT,
    ERROR_INPUT_STREAM,
    NO_ACCESS,
    NOT_AVAILABLE_CLOUD,
    NOT_FOUND,
    BIG_FILE,
    SMALL_FILE,
    IMAGE_NOT_READABLE,
    ZERO_BYTES_FILE,
    PARTIAL_SCAN,
    SCANNED_AS_IMAGE,
    WAITING_FOR_OCR,
    PART_SCANNED_AS_IMAGE,
    IMAGE_NOT_PROCESSED_OCR_DISABLED;

}
