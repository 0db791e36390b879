package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Optional;

/**
 * Jak zastosować nakładkę; w JSON-ie rozróżniane po właściwości {@code type}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = BatchUsage.class, name = "BATCH"),
		@JsonSubTypes.Type(value = FittedOnceUsage.class, name = "FITTED_ONCE"),
		@JsonSubTypes.Type(value = AssistedUsage.class, name = "ASSISTED")})
public sealed interface MaskSheetUsage permits BatchUsage, FittedOnceUsage, AssistedUsage {

	/** Krótka nazwa w UI. */
	String displayName();

	/** Jednozdaniowe wyjaśnienie. */
	String description();

	/**
	 * Dopasowanie, którego można użyć bez człowieka; puste, gdy go nie ma.
	 */
	Optional<MaskSheetFit> unattendedFit();
}
