/*
 * Common base for file and email results, holding dictionary version, status, scan time, recorded
 * failures, both search results and word tokens. Each record method appends an ExceptionInfo;
 * recordException and recordErrorMessage also overwrite the status, so the last recorded failure
 * decides it, while recordError leaves the status as it was. The constructor leaves status unset,
 * so each subclass constructor assigns it.
 */
package ai.torlavio.solutions.file.scanner.result.general;

import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.file.scanner.result.exception.ExceptionInfo;
import ai.torlavio.solutions.file.scanner.result.exception.ExtensionException;
import ai.torlavio.solutions.file.scanner.result.scan.SensitiveDataSearch;
import ai.torlavio.solutions.file.scanner.result.search.PersonalSearch;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import java.io.FileNotFoundException;
import java.io.Serial;
import java.io.Serializable;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScanResult implements Serializable {

	@Serial
	private static final long serialVersionUID = -2839623732359268197L;

	protected String dictionaryVersion;
	protected Status status;
	protected long scanTime;
	private List<ExceptionInfo> exceptionInfos = new ArrayList<>();
	protected SensitiveDataSearch sensitiveDataSearch = new SensitiveDataSearch();
	protected PersonalSearch personalSearch = new PersonalSearch();
	/**
	 * Transient, so it is not serialized; after Java deserialization it is null rather than empty,
	 * because field initializers do not run then.
	 */
	private transient List<WordToken> words = new ArrayList<>();

	protected ScanResult(final String dictionaryVersion) {
		this.dictionaryVersion = dictionaryVersion;
	}

	public void recordException(final Exception e) {
		final ExceptionInfo info = ExceptionInfo.builder()
			.exceptionClass(e.getClass().getName())
			.exceptionMessage(e.getMessage())
			.exceptionCause((e.getCause() != null) ? e.getCause().toString() : null)
			.build();
		exceptionInfos.add(info);
		// Missing or unreadable files become NO_ACCESS, an ExtensionException becomes
		// EXTENSION_NOT_FOUND, and any other exception becomes ERROR.
		if (e instanceof FileNotFoundException || e instanceof AccessDeniedException) {
			this.status = Status.NO_ACCESS;
		} else if (e instanceof ExtensionException) {
			this.status = Status.EXTENSION_NOT_FOUND;
		} else {
			this.status = Status.ERROR;
		}
	}

	public void recordError(final Error e) {
		final ExceptionInfo info = ExceptionInfo.builder()
			.exceptionClass(e.getClass().getName())
			.exceptionMessage(e.getMessage())
			.exceptionCause((e.getCause() != null) ? e.getCause().toString() : null)
			.build();
		exceptionInfos.add(info);
	}

	/**
	 * Message-only entry: class and cause stay null.
	 */
	public void recordErrorMessage(final String message) {
		final ExceptionInfo info = ExceptionInfo.builder()
				.exceptionMessage(message)
				.build();
		exceptionInfos.add(info);
		this.status = Status.ERROR;
	}
}
