/*
 * Wraps one ExtensionSet so files can be tested against it and its extensions listed as sorted
 * *.ext globs, each call delegating to the set.
 */
package ai.torlavio.solutions.torlavio.sweeper.profile;

import java.io.File;

/**
 * A file filter backed by an {@link ExtensionSet}.
 */
public class ProfileFilter {

    private final ExtensionSet filter;

    public ProfileFilter(ExtensionSet filter) {
        this.filter = filter;
    }

    public boolean accepts(File file) {
        return filter.matches(file);
    }

    public String[] extensions() {
        return filter.toGlobs();
    }

    public ExtensionSet getFilter() {
        return filter;
    }
}
