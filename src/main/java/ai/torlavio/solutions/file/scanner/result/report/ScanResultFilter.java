/*
 * Selects and orders scan results for reports: the select methods sort their input with a
 * comparator and keep only entries that matchesHit accepts from their status, a result class and
 * their document structure. File and outcome lists are filtered entry by entry, while the email
 * methods can also filter each email's attachments and write the reduced list back into the email,
 * so they change the objects passed in. The sensitive-data and personal variants differ only in
 * which result class they test and which comparators order the output. hasHits repeats the status
 * rules without the type check, and isScanned sorts statuses into its own two groups.
 */
package ai.torlavio.solutions.file.scanner.result.report;

import ai.torlavio.solutions.commons.file.storage.FileProcessingOutcome;
import ai.torlavio.solutions.commons.file.storage.FileProcessingOutcomeComparator;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.report.file.FileSystemHitReportItem;
import ai.torlavio.solutions.commons.report.file.FileSystemHitReportItemComparator;
import ai.torlavio.solutions.file.scanner.result.comparators.EmailMaxOutcomeRiskComparator;
import ai.torlavio.solutions.file.scanner.result.comparators.EmailMaxOutcomeScoreComparator;
import ai.torlavio.solutions.file.scanner.result.comparators.EmailMaxRiskComparator;
import ai.torlavio.solutions.file.scanner.result.comparators.EmailMaxScoreComparator;
import ai.torlavio.solutions.file.scanner.result.comparators.OutcomeThenScoreComparator;
import ai.torlavio.solutions.file.scanner.result.comparators.RiskThenScoreComparator;
import ai.torlavio.solutions.file.scanner.result.general.EmailScanResult;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ScanResultFilter {

    /**
     * Builds a new list from each outcome's hit item, so the input keeps its order; sorting
     * happens before filtering and the result is an unmodifiable list from Stream.toList.
     */
    public List<FileSystemHitReportItem> selectReportItems(List<FileProcessingOutcome> outcomes, Set<String> fileTypesForSearch) {
        List<FileSystemHitReportItem> itemList = new ArrayList<>();
        outcomes.forEach(o -> itemList.add(o.getHitItem()));
        itemList.sort(new FileSystemHitReportItemComparator());
        return itemList.stream().filter(
                o -> matchesHit(o.getStatus(), o.getRisk().getValue(), fileTypesForSearch, o.getStructure())
        ).toList();
    }

    /**
     * Sorts the caller's list in place, so it must be mutable and its order changes for the caller
     * too; the filtered result is a separate unmodifiable list.
     */
    public List<FileProcessingOutcome> selectOutcomes(List<FileProcessingOutcome> outcomes, Set<String> fileTypesForSearch) {
        outcomes.sort(new FileProcessingOutcomeComparator());
        return outcomes.stream().filter(
                o -> matchesHit(o.getHitItem().getStatus(), o.getHitItem().getRisk().getValue(), fileTypesForSearch, o.getHitItem().getStructure())
        ).toList();
    }

    /**
     * Every element must be a FileScanResult or the cast throws ClassCastException; filtering uses
     * the sensitive-data result class and structure.
     */
    public List<FileScanResult> selectFileResults(List<ScanResult> raw, Set<String> fileTypesForSearch) {
        List<FileScanResult> fileScanResults = new ArrayList<>();
        raw.forEach(s -> fileScanResults.add(((FileScanResult)s)));
        fileScanResults.sort(new OutcomeThenScoreComparator());
        return fileScanResults.stream().filter(
                o -> matchesHit(o.getStatus(), o.getSensitiveDataSearch().getResultClass(), fileTypesForSearch, o.getSensitiveDataSearch().getDocumentStructure())
        ).toList();
    }

    /**
     * Like selectFileResults but tests the personal-search result class, still paired with the
     * sensitive-data structure, and orders by RiskThenScoreComparator.
     */
    public List<FileScanResult> selectPersonalFileResults(List<ScanResult> raw, Set<String> fileTypesForSearch) {
        List<FileScanResult> fileScanResults = new ArrayList<>();
        raw.forEach(s -> fileScanResults.add(((FileScanResult)s)));
        fileScanResults.sort(new RiskThenScoreComparator());
        return fileScanResults.stream().filter(
                o -> matchesHit(o.getStatus(), o.getPersonalSearch().getResultClass(), fileTypesForSearch, o.getSensitiveDataSearch().getDocumentStructure())
        ).toList();
    }

    /**
     * checkMailBody and checkAttachment pick the mode; with both false nothing is selected and an
     * empty immutable list comes back. Every element must be an EmailScanResult.
     */
    public List<EmailScanResult> selectEmailResults(List<ScanResult> raw, Set<String> fileTypesForSearch, boolean checkMailBody, boolean checkAttachment) {
        List<EmailScanResult> emailScanResults = new ArrayList<>();
        raw.forEach(s -> emailScanResults.add(((EmailScanResult)s)));
        // Combined mode: each email's attachments are filtered and written back into it, and the
        // email stays if any attachment survives or its own status and class pass. Example: an
        // email with status ERROR and no matching attachments stays, since matchesHit returns true
        // for ERROR whatever the class.
        if (checkMailBody && checkAttachment) {
            List<EmailScanResult> emailFilteredScanResults = new ArrayList<>();
            for (EmailScanResult emailScanResult : emailScanResults) {
                List<FileScanResult> fileScanResults = new ArrayList<>();
                for (FileScanResult fileScanResult : emailScanResult.getFileScanResults()) {
                    if (matchesHit(fileScanResult.getStatus(), fileScanResult.getSensitiveDataSearch().getResultClass(), fileTypesForSearch, fileScanResult.getSensitiveDataSearch().getDocumentStructure())) {
                        fileScanResults.add(fileScanResult);
                    }
                }
                emailScanResult.setFileScanResults(fileScanResults);
                if (!fileScanResults.isEmpty() || matchesHit(emailScanResult.getStatus(), emailScanResult.getSensitiveDataSearch().getResultClass(), fileTypesForSearch, emailScanResult.getSensitiveDataSearch().getDocumentStructure())) {
                    emailFilteredScanResults.add(emailScanResult);
                }
            }
            // Sorted after filtering, so only kept emails are ordered, and the returned list stays
            // mutable.
            emailFilteredScanResults.sort(new EmailMaxOutcomeScoreComparator());
            return emailFilteredScanResults;
        } else if (checkMailBody) {
            // Body-only mode: attachments are left as they are and only the email's own status,
            // class and structure decide.
            emailScanResults.sort(new OutcomeThenScoreComparator());
            return emailScanResults.stream().filter(
                    m -> matchesHit(m.getStatus(), m.getSensitiveDataSearch().getResultClass(), fileTypesForSearch, m.getSensitiveDataSearch().getDocumentStructure())
            ).toList();
        } else if (checkAttachment) {
            // Attachment-only mode: the body is ignored, so an email survives only with at least
            // one matching attachment; the ERROR email from the combined example is dropped here.
            List<EmailScanResult> emailFilteredScanResults = new ArrayList<>();
            for (EmailScanResult emailScanResult : emailScanResults) {
                List<FileScanResult> fileScanResults = new ArrayList<>();
                for (FileScanResult fileScanResult : emailScanResult.getFileScanResults()) {
                    if (matchesHit(fileScanResult.getStatus(), fileScanResult.getSensitiveDataSearch().getResultClass(), fileTypesForSearch, fileScanResult.getSensitiveDataSearch().getDocumentStructure())) {
                        fileScanResults.add(fileScanResult);
                    }
                }
                emailScanResult.setFileScanResults(fileScanResults);
                if (!fileScanResults.isEmpty()) {
                    emailFilteredScanResults.add(emailScanResult);
                }
            }
            emailFilteredScanResults.sort(new EmailMaxOutcomeRiskComparator());
            return emailFilteredScanResults;
        }
        return Collections.emptyList();
    }

    /**
     * Mirror of selectEmailResults that tests the personal-search result class, ordering the three
     * modes with EmailMaxScoreComparator, RiskThenScoreComparator and EmailMaxRiskComparator, and
     * returning an empty list when both flags are false.
     */
    public List<EmailScanResult> selectPersonalEmailResults(List<ScanResult> raw, Set<String> fileTypesForSearch, boolean checkMailBody, boolean checkAttachment) {
        List<EmailScanResult> emailScanResults = new ArrayList<>();
        raw.forEach(s -> emailScanResults.add(((EmailScanResult)s)));
        if (checkMailBody && checkAttachment) {
            List<EmailScanResult> emailFilteredScanResults = new ArrayList<>();
            for (EmailScanResult emailScanResult : emailScanResults) {
                List<FileScanResult> fileScanResults = new ArrayList<>();
                for (FileScanResult fileScanResult : emailScanResult.getFileScanResults()) {
                    if (matchesHit(fileScanResult.getStatus(), fileScanResult.getPersonalSearch().getResultClass(), fileTypesForSearch, fileScanResult.getSensitiveDataSearch().getDocumentStructure())) {
                        fileScanResults.add(fileScanResult);
                    }
                }
                emailScanResult.setFileScanResults(fileScanResults);
                if (!fileScanResults.isEmpty() || matchesHit(emailScanResult.getStatus(), emailScanResult.getPersonalSearch().getResultClass(), fileTypesForSearch, emailScanResult.getSensitiveDataSearch().getDocumentStructure())) {
                    emailFilteredScanResults.add(emailScanResult);
                }
            }
            emailFilteredScanResults.sort(new EmailMaxScoreComparator());
            return emailFilteredScanResults;
        } else if (checkMailBody) {
            emailScanResults.sort(new RiskThenScoreComparator());
            return emailScanResults.stream().filter(
                    m -> matchesHit(m.getStatus(), m.getPersonalSearch().getResultClass(), fileTypesForSearch, m.getSensitiveDataSearch().getDocumentStructure())
            ).toList();
        } else if (checkAttachment) {
            List<EmailScanResult> emailFilteredScanResults = new ArrayList<>();
            for (EmailScanResult emailScanResult : emailScanResults) {
                List<FileScanResult> fileScanResults = new ArrayList<>();
                for (FileScanResult fileScanResult : emailScanResult.getFileScanResults()) {
                    if (matchesHit(fileScanResult.getStatus(), fileScanResult.getPersonalSearch().getResultClass(), fileTypesForSearch, fileScanResult.getSensitiveDataSearch().getDocumentStructure())) {
                        fileScanResults.add(fileScanResult);
                    }
                }
                emailScanResult.setFileScanResults(fileScanResults);
                if (!fileScanResults.isEmpty()) {
                    emailFilteredScanResults.add(emailScanResult);
                }
            }
            emailFilteredScanResults.sort(new EmailMaxRiskComparator());
            return emailFilteredScanResults;
        }
        return Collections.emptyList();
    }

    /**
     * Decides whether an entry belongs in a report. Size or readability limits and cancelled,
     * pending or transport failures are dropped; completed scans pass only with a result class
     * above 0 and a structure contained in fileTypesForSearch; hard errors, access problems and
     * unsupported extensions pass regardless of class and type. Example: OK, class 2, structure in
     * the set gives true; OK, class 0 gives false; NO_ACCESS, class 0 gives true.
     */
    private boolean matchesHit(Status s, int resultClass, Set<String> fileTypesForSearch, String structure) {
        // A null status makes the switch throw NullPointerException before any case is tested.
        switch (s) {
            case BIG_FILE:
            case IMAGE_NOT_READABLE:
            case SMALL_FILE:
                return false;
            case OK:
            case SCANNED_AS_IMAGE:
            case PARTIAL_SCAN:
            case PART_SCANNED_AS_IMAGE:
                // Both conditions are required: a hit whose document type is outside the searched
                // set is still excluded.
                return (resultClass > 0 && fileTypesForSearch.contains(structure));
            case CANCEL:
            case NOT_FOUND:
            case ZERO_BYTES_FILE:
            case WAITING_FOR_OCR:
            case ERROR_WEB:
            case ERROR_OCR_SENDING:
            case ERROR_TIMEOUT:
            case ERROR_INPUT_STREAM:
            case ERROR_OCR:
                return false;
            case ERROR:
            case NO_ACCESS:
            case ERROR_OUT_OF_MEMORY:
            case NOT_AVAILABLE_CLOUD:
            case EXTENSION_NOT_FOUND:
            case IMAGE_NOT_PROCESSED_OCR_DISABLED:
                return true;
            // The thrown value is an Error, not an Exception, so catch (Exception) blocks around
            // the select methods will not stop it.
            default:
                // For new statuses default branch will be caused
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Same grouping as matchesHit minus the document-type check: completed scans count only with a
     * class above 0, and hard-error statuses always count as hits.
     */
    public boolean hasHits(Status status, int resultClass) {
        switch (status) {
            case BIG_FILE:
            case IMAGE_NOT_READABLE:
            case SMALL_FILE:
                return false;
            case OK:
            case SCANNED_AS_IMAGE:
            case PARTIAL_SCAN:
            case PART_SCANNED_AS_IMAGE:
                return (resultClass > 0);
            case CANCEL:
            case NOT_FOUND:
            case ZERO_BYTES_FILE:
            case WAITING_FOR_OCR:
            case ERROR_WEB:
            case ERROR_OCR_SENDING:
            case ERROR_TIMEOUT:
            case ERROR_INPUT_STREAM:
            case ERROR_OCR:
                return false;
            case ERROR:
            case NO_ACCESS:
            case ERROR_OUT_OF_MEMORY:
            case NOT_AVAILABLE_CLOUD:
            case EXTENSION_NOT_FOUND:
            case IMAGE_NOT_PROCESSED_OCR_DISABLED:
                return true;
            default:
                // For new statuses default branch will be caused
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Grouped differently from hasHits: size-limited, completed, EXTENSION_NOT_FOUND and
     * IMAGE_NOT_PROCESSED_OCR_DISABLED count as scanned, while cancelled, pending, every ERROR
     * status and NO_ACCESS do not. EXTENSION_NOT_FOUND is thus both scanned and a hit.
     */
    public boolean isScanned(Status status) {
        switch (status) {
            case BIG_FILE:
            case IMAGE_NOT_READABLE:
            case SMALL_FILE:
            case OK:
            case SCANNED_AS_IMAGE:
            case PARTIAL_SCAN:
            case PART_SCANNED_AS_IMAGE:
            case EXTENSION_NOT_FOUND:
            case IMAGE_NOT_PROCESSED_OCR_DISABLED:
                return true;
            case CANCEL:
            case NOT_FOUND:
            case ZERO_BYTES_FILE:
            case WAITING_FOR_OCR:
            case ERROR_WEB:
            case ERROR_OCR_SENDING:
            case ERROR_TIMEOUT:
            case ERROR_INPUT_STREAM:
            case ERROR_OCR:
            case ERROR:
            case NO_ACCESS:
            case ERROR_OUT_OF_MEMORY:
            case NOT_AVAILABLE_CLOUD:
                return false;
            // Unlisted statuses throw IncompatibleClassChangeError here as in matchesHit.
            default:
                // For new statuses default branch will be caused
                throw new IncompatibleClassChangeError();
        }
    }

}
