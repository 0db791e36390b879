/*
 * Maps a file scan result to a FileSystemHitReportItem, replacing PI types and search word types
 * with display labels from the two static maps here. It also decides from filesystem timestamps
 * whether a file still matches a previously stored outcome. Scan jobs report the sensitive data
 * search, and every other job type reports the personal search. FileHitReportBuilder reads these
 * same static maps.
 */
package ai.torlavio.solutions.file.scanner.result.report;

import ai.torlavio.solutions.commons.file.storage.FileProcessingOutcome;
import ai.torlavio.solutions.commons.job.JobType;
import ai.torlavio.solutions.commons.report.HitScale;
import ai.torlavio.solutions.commons.report.RiskLevel;
import ai.torlavio.solutions.commons.report.file.FileSystemHitReportItem;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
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

public class LabelledFileHitReportBuilder {

	/**
	 * The job type chooses which search supplies the score, risk and PI types. Path, status,
	 * elapsed time, structure, scale and both dates are filled the same way in either branch.
	 */
	public FileSystemHitReportItem toHitReportItem(FileScanResult fileScanResult, JobType type, ResourceType resourceType) {
		// The UUID is derived from the file name concatenated with the creation date's toString.
		// Re-scanning the same file with an unchanged creation date reproduces the same id.
		UUID id = UUID.nameUUIDFromBytes((fileScanResult.getFileName() + fileScanResult.getDateOfCreation())
				.getBytes(StandardCharsets.UTF_8));

		// The PI-type map is keyed by label, not by enum. Types sharing a label, or lacking one
		// and falling back to their name, are summed by the merge function, so counts 1 and 4
		// under one label give 5.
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
						.map(map -> Map.entry(piTypeLabels.getOrDefault(map.getKey(), map.getKey().name()), map.getValue()))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a + b)))
					.build();
		}

		// Other job types score and classify by the personal search, yet still take the document
		// structure from the sensitive data search.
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
				.setPiTypes(fileScanResult.getPersonalSearch().getWords().keySet().stream()
					.map(searchWord -> {
						// Only the word type of each found search word matters here. Several words
						// of the same type collapse into one label, which distinct removes before
						// toMap.
						SearchWordType type1 = searchWord.getWordType();
						// Types missing from searchWordLabels are reported under their enum name.
						return searchWordLabels.getOrDefault(type1, type1.name());
					})
					.distinct()
					.collect(Collectors.toMap(Function.identity(), s -> 1)))
				.build();
	}

	/**
	 * Answers false whenever it cannot prove the file is the same. That covers a missing outcome,
	 * a null path or unreadable attributes.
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
			// Reading the attributes can fail for a missing or inaccessible file. The IOException
			// is caught below and turned into false.
			BasicFileAttributes fileAttributes = Files.readAttributes(filePath, BasicFileAttributes.class);
			// Both instants are placed in UTC and have their nanoseconds cleared. A creation at
			// 5.999 s therefore compares as 5 s, so sub-second differences are ignored.
			ZonedDateTime createdAt = ZonedDateTime.ofInstant(fileAttributes.creationTime().toInstant(), ZoneOffset.UTC).withNano(0);
			ZonedDateTime modifiedAt = ZonedDateTime.ofInstant(fileAttributes.lastModifiedTime().toInstant(), ZoneOffset.UTC).withNano(0);

			// Both creation and modification times must match the stored hit item.
			// ZonedDateTime.equals compares local date-time, offset and zone, so a value stored
			// with another offset never matches even for the same instant.
			return createdAt.equals(previousOutcome.getHitItem().getCreatedAt()) && modifiedAt.equals(previousOutcome.getHitItem().getModifiedAt());
		} catch (IOException e) {
			// Unable to read attributes
			return false;
		}
	}

	/**
	 * Display labels for search word types, used when building PI-type maps for non-scan jobs.
	 * Map.ofEntries gives an immutable map and rejects duplicate keys when the class loads. A type
	 * missing here is reported by its enum name.
	 */
	public static final Map<SearchWordType, String> searchWordLabels = Map.ofEntries(
			Map.entry(SearchWordType.LASTNAME, "Nazwisko"),
			Map.entry(SearchWordType.SECOND_LASTNAME, "Drugie nazwisko"),
			Map.entry(SearchWordType.FIRSTNAME, "Imię"),
			Map.entry(SearchWordType.MIDDLE_NAME, "Drugie imię"),
			Map.entry(SearchWordType.CITY, "Miasto"),
			Map.entry(SearchWordType.STREET, "Ulica"),
			Map.entry(SearchWordType.POSTAL_CODE, "Kod pocztowy"),
			Map.entry(SearchWordType.APARTMENT_NUMBER, "Numer mieszkania"),
			Map.entry(SearchWordType.BUILDING_NUMBER, "Numer budynku"),
			Map.entry(SearchWordType.EMAIL, "Adres e-mail"),
			Map.entry(SearchWordType.NATIONAL_ID, "Pesel"),
			Map.entry(SearchWordType.PHONE_NUMBER, "Numer telefonu"),
			Map.entry(SearchWordType.TAX_ID, "NIP"),
			Map.entry(SearchWordType.DRIVING_LICENSE, "Prawo jazdy"),
			Map.entry(SearchWordType.PASSPORT, "Paszport"),
			Map.entry(SearchWordType.DOCUMENT_ID, "Dowód osobisty"),
			Map.entry(SearchWordType.PAYMENT_CARD, "Karta płatnicza"),
			Map.entry(SearchWordType.IBAN, "IBAN"),
			Map.entry(SearchWordType.NRB, "Konto bankowe"),
			Map.entry(SearchWordType.IP, "Adres IP"),
			Map.entry(SearchWordType.DATE, "Data")
	);

	/**
	 * Display labels for PI types. A type missing here falls back to its enum name. DOCUMENT_ID
	 * and DOCUMENT_NUMBER share one label, so a toMap built over both keys must merge their values.
	 */
	public static final Map<PiType, String> piTypeLabels = Map.ofEntries(
		Map.entry(PiType.ADDRESS, "Adres"),
		Map.entry(PiType.BIRTH_DATE, "Data urodzenia"),
		Map.entry(PiType.DATE, "Data"),
		Map.entry(PiType.DOCUMENT_ID, "Dowód osobisty"),
		Map.entry(PiType.DOCUMENT_NUMBER, "Dowód osobisty"),
		Map.entry(PiType.DRIVING_LICENSE, "Prawo jazdy"),
		Map.entry(PiType.EMAIL_WITH_FULL_NAME, "Email z imieniem"),
		Map.entry(PiType.EMAIL, "Email"),
		Map.entry(PiType.FULL_NAME, "Imię i nazwisko"),
		Map.entry(PiType.IBAN, "IBAN"),
		Map.entry(PiType.IP, "Adres IP"),
		Map.entry(PiType.NATIONAL_ID, "Pesel"),
		Map.entry(PiType.NRB, "Konto bankowe"),
		Map.entry(PiType.NUMBER, "Numer"),
		Map.entry(PiType.PARENT_NAME, "Imię rodzica"),
		Map.entry(PiType.PASSPORT, "Paszport"),
		Map.entry(PiType.PAYMENT_CARD, "Karta płatnicza"),
		Map.entry(PiType.PHONE_NUMBER, "Numer telefonu"),
		Map.entry(PiType.PUBLIC_EMAIL, "Publiczny adres e-mail"),
		Map.entry(PiType.PUBLIC_PHONE_NUMBER, "Publiczny numer telefonu"),
		Map.entry(PiType.PUBLIC_TAX_ID, "Publiczny NIP"),
		Map.entry(PiType.TAX_ID, "NIP"),
		Map.entry(PiType.MORTGAGE_REGISTER, "Numer księgi wieczystej"),
		Map.entry(PiType.VIN, "VIN"),
		Map.entry(PiType.LICENSE_PLATE, "Numer rejestracyjny"),
		Map.entry(PiType.REGON, "REGON"),
		Map.entry(PiType.KRS, "KRS"),
		Map.entry(PiType.NATIONALITY, "Obywatelstwo"),
		Map.entry(PiType.GENDER, "Płeć")
	);

}
