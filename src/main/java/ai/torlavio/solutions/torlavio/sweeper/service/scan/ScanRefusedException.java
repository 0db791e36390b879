package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.NoticeTexts;

import lombok.Getter;

/**
 * A scan was refused; carries the message to show and where the scan stopped.
 */
public class ScanRefusedException extends RuntimeException {

	/** Where a refused scan stood when it was turned away. */
	public enum Stop {

		/** Refused before the file reached the engine. */
		BEFORE_THE_ENGINE,

		/** Refused after the file reached the engine. */
		AFTER_THE_ENGINE,

		/** The engine, or the application itself, ran out of memory. */
		OUT_OF_MEMORY
	}

	@Getter
	private final Stop stop;

	/**
	 * Stop tells callers whether the engine saw the file, or whether memory ran out.
	 */
	public ScanRefusedException(final String sentence, final Stop stop) {
		super(sentence);
		this.stop = stop;
	}

	/**
	 * The engine, or the application itself, has run out of memory.
	 */
	public static ScanRefusedException outOfMemory(final String sentence) {
		// The caller's sentence is wrapped in the out-of-memory notice text, not used verbatim.
		return new ScanRefusedException(NoticeTexts.outOfMemory(sentence), Stop.OUT_OF_MEMORY);
	}
}
