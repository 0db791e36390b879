/*
 * Result of scanning one email: message metadata, a folder list and per-attachment FileScanResults
 * that ScanResultFilter may replace with a filtered subset. Every constructor passes a null
 * dictionary version to ScanResult and fixes the status, OK for the plain forms and ERROR for the
 * forms taking an error message, which is only logged and never stored in exceptionInfos.
 */
package ai.torlavio.solutions.file.scanner.result.general;

import ai.torlavio.solutions.commons.report.Status;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Slf4j
public class EmailScanResult extends ScanResult {

	@Serial
	private static final long serialVersionUID = 3917124889846723434L;

	@Setter private String title;
	@Setter private String from;
	@Setter private String recipient;
	@Setter private Calendar receivedDate;
	@Setter private List<String> folders;
	@Setter private List<FileScanResult> fileScanResults;
	/**
	 * Starts false and no constructor touches it, so only the setter changes it.
	 */
	@Setter private boolean multiplePeople = false;

	public EmailScanResult(String title, String from, String recipient, Calendar receivedDate, List<String> folders) {
		super(null);
		this.title = title;
		this.from = from;
		this.recipient = recipient;
		this.receivedDate = receivedDate;
		this.folders = folders;
		this.fileScanResults = new ArrayList<>();
        this.status = Status.OK;
	}

	public EmailScanResult(String title, String from, String recipient, Calendar receivedDate, List<String> folders, List<FileScanResult> fileScanResults) {
		super(null);
		this.title = title;
		this.from = from;
		this.recipient = recipient;
		this.receivedDate = receivedDate;
		this.folders = folders;
		this.fileScanResults = fileScanResults;
        this.status = Status.OK;
	}

	/**
	 * Error form: the message goes to the log only, and the email starts with an empty attachment
	 * list.
	 */
	public EmailScanResult(String title, String from, String recipient, Calendar receivedDate, List<String> folders, String localizedErrorMessage) {
		super(null);
		this.title = title;
		this.from = from;
		this.recipient = recipient;
		this.receivedDate = receivedDate;
		this.folders = folders;
		log.error(localizedErrorMessage);
		this.fileScanResults = new ArrayList<>();
        this.status = Status.ERROR;
	}

	public EmailScanResult(String title, String from, String recipient, Calendar receivedDate, List<String> folders, List<FileScanResult> fileScanResults, String localizedErrorMessage) {
		super(null);
		this.title = title;
		this.from = from;
		this.recipient = recipient;
		this.receivedDate = receivedDate;
		this.fileScanResults = fileScanResults;
		this.folders = folders;
		log.error(localizedErrorMessage);
		this.fileScanResults = new ArrayList<>();
		this.status = Status.ERROR;
	}
	/**
	 * Appends to the list given at construction, which must be non-null and mutable; an immutable
	 * list such as List.of throws UnsupportedOperationException.
	 */
	public void addFolder(String folder) {
		folders.add(folder);
	}

	// An asset declaration always counts as a hit, even without matches
	public void ensureSensitiveDataCounted() {
		// The structure must be non-null or equals throws; raising class 0 to 1 lets
		// ScanResultFilter.matchesHit, which needs a class above 0, keep the email when its status
		// is OK-like and its structure is searched.
		if (sensitiveDataSearch.getDocumentStructure().equals("o\u015bwiadczenie maj\u0105tkowe") && sensitiveDataSearch.getResultClass() == 0)
			sensitiveDataSearch.setResultClass(1);
	}
}
