package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;

import java.io.File;
import java.util.function.Supplier;

/**
 * The policy that gates the licensed anonymization scope. It reads the scope
 * through a supplier on every check, so a changed profile applies without
 * re-wiring the service.
 */
public class ScopePolicy {
    private final Supplier<ExtensionSet> profileSupplier;

    public ScopePolicy(Supplier<ExtensionSet> profileSupplier) {
        this.profileSupplier = profileSupplier;
    }

    /** {@code true} when the export path may anonymize {@code file}. */
    public boolean allows(File file) {
        // The supplier is read on each call, so a changed profile applies at the next check.
        return profileSupplier.get().matches(file);
    }
}
