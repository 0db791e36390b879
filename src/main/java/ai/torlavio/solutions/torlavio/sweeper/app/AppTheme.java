package ai.torlavio.solutions.torlavio.sweeper.app;

import ai.torlavio.solutions.torlavio.sweeper.profile.EntitlementState;
import ai.torlavio.solutions.torlavio.sweeper.util.AppVersion;

import java.util.Objects;

import javafx.scene.image.Image;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The application's stylesheet, icon and name, with the PRO variants chosen
 * from the given capabilities.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AppTheme {

    /** The application's stylesheet as an external URL. */
    public static final String STYLESHEET =
            Objects.requireNonNull(AppTheme.class.getResource("/css/style.css")).toExternalForm();

    private static final String PLAIN_ICON = "/images/ms_ico.png";
    private static final String PROJECTS_ICON = "/images/sweeper_pro.png";

    private static final String PLAIN_NAME = "Acme Sweeper";
    private static final String PROJECTS_NAME = "Acme Sweeper PRO";

    /**
     * The window icon: the PRO mark when the capabilities grant it, the plain
     * one otherwise.
     */
    public static Image windowIcon(EntitlementState capabilities) {
        // A null capabilities value falls back to the plain icon and name.
        String resource = wearsProjectsMark(capabilities) ? PROJECTS_ICON : PLAIN_ICON;
        // Fails at once with the resource path when the image is missing from the classpath,
        // instead of showing a blank icon.
        return new Image(Objects.requireNonNull(AppTheme.class.getResourceAsStream(resource), resource));
    }

    /**
     * The application name followed by its version, matching the variant of
     * {@link #windowIcon}.
     */
    public static String appName(EntitlementState capabilities) {
        String name = wearsProjectsMark(capabilities) ? PROJECTS_NAME : PLAIN_NAME;
        // For example, with projects granted this reads the PRO name, a space, then the version or
        // its default.
        return name + " " + AppVersion.appVersionOrDefault();
    }

    /**
     * Whether the PRO name and icon apply; {@code false} when
     * {@code capabilities} is {@code null}.
     */
    public static boolean wearsProjectsMark(EntitlementState capabilities) {
        // Only the project-list grant chooses the PRO mark; other capabilities have no effect.
        return capabilities != null && capabilities.projectListGranted();
    }
}
