package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Optional;

/**
 * Nakładkę ustawia człowiek raz, a potem stosuje się ją na pozostałe pliki automatycznie.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record FittedOnceUsage(@JsonInclude(value = JsonInclude.Include.CUSTOM,
		valueFilter = MaskSheetFit.CutsAtEdges.class) MaskSheetFit fit)
	implements MaskSheetUsage {

	/**
	 * Dopasowanie, o ile tnie przy krawędziach.
	 */
	public Optional<MaskSheetFit> cuttingAim() {
		// Empty both when no fit has been set and when the fit set does not cut at the edges.
		return Optional.ofNullable(fit).filter(MaskSheetFit::cutsAtEdges);
	}

	/**
	 * Czy dopasowanie zostało już ustawione.
	 */
	@JsonIgnore
	public boolean isAimed() {
		// Also true for a fit that does not cut at the edges, unlike cuttingAim.
		return fit != null;
	}

	@Override
	public String displayName() {
		return "Dopasuj raz i zastosuj do całego projektu";
	}

	@Override
	public String description() {
		return "Ustawiasz kadr raz, na pierwszym pliku; reszta idzie tak samo.";
	}

	@Override
	public Optional<MaskSheetFit> unattendedFit() {
		// The fit is returned whether or not it cuts at the edges; empty until it is set.
		return Optional.ofNullable(fit);
	}
}
