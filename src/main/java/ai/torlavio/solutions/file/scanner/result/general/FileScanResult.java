/*
 * Result of scanning one file, adding to ScanResult the file name, a link, three timestamps, a
 * nested group of results and OCR template pages. The plain constructor marks the scan OK, while
 * the exception constructor hands the exception to recordException, which stores it and derives
 * the status from its type.
 */
package ai.torlavio.solutions.file.scanner.result.general;

import ai.torlavio.solutions.commons.report.Status;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.torlavio.filescanner.ocr.DocumentTemplatePage;

import java.io.Serial;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Setter
@Getter
@ToString
@Slf4j
public class FileScanResult extends ScanResult {

	@Serial
	private static final long serialVersionUID = -7010628552993830936L;
	/**
	 * Final, so the class-level setter skips it and only a constructor can set it.
	 */
	private final String fileName;
	private String urlLink;
	/**
	 * Jackson writes this and the next two timestamps as UTC strings with milliseconds and a
	 * literal Z suffix.
	 */
	@JsonFormat(
			shape = JsonFormat.Shape.STRING,
			pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			timezone = "UTC")
	private ZonedDateTime dateOfCreation;
	@JsonFormat(
			shape = JsonFormat.Shape.STRING,
			pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			timezone = "UTC")
	private ZonedDateTime dateOfCreationOriginal;
	@JsonFormat(
			shape = JsonFormat.Shape.STRING,
			pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			timezone = "UTC")
	private ZonedDateTime dateOfModification;
	private String dateOfBeginOfDocument;
	private boolean multiplePeople = false;
	private List<FileScanResult> groupOfResults = new ArrayList<>();
	private List<DocumentTemplatePage> documentTemplatePages = List.of();

	public FileScanResult(final String file, final String dictionaryVersion) {
		super(dictionaryVersion);
		this.fileName = file;
        this.status = Status.OK;
	}

	public FileScanResult(final String file, final String dictionaryVersion, final Exception e) {
		super(dictionaryVersion);
		this.fileName = file;
		recordException(e);
	}

	/**
	 * Turns a null stored through the setter into an empty immutable list, so callers can iterate
	 * without a null check.
	 */
	public List<DocumentTemplatePage> getDocumentTemplatePages() {
		return (documentTemplatePages == null) ? List.of() : documentTemplatePages;
	}

	// An asset declaration always counts as a hit, even without matches
	public void ensureSensitiveDataCounted() {
		// Same rule as in EmailScanResult: the structure must be non-null, and class 0 becomes 1
		// so matchesHit can keep the file.
		if (sensitiveDataSearch.getDocumentStructure().equals("o\u015bwiadczenie maj\u0105tkowe") && sensitiveDataSearch.getResultClass() == 0)
			sensitiveDataSearch.setResultClass(1);
	}
}
