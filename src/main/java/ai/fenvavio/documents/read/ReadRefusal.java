package ai.fenvavio.documents.read;

/**
 * Why a read refused.
 */
public interface ReadRefusal {

	/// The refusal's name.
	String name();
}
