package ai.torlavio.solutions.torlavio.sweeper.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Every view that builds its own controller loads, and the loading fills each of the controller's
 * {@code @FXML} fields; views handed a prebuilt controller are loaded by the screens that build it.
 */
class FxmlViewsTest {

    private static final Pattern CONTROLLER = Pattern.compile("fx:controller=\"([\\w.$]+)\"");

    @BeforeAll
    static void startFx() {
        FxThread.start();
        FxThread.startEngine();
    }

    @TestFactory
    Stream<DynamicTest> everyViewLoadsWithItsController() throws IOException, URISyntaxException {
        Path root = Path.of(FxmlViewsTest.class.getResource("/fxml").toURI());
        List<DynamicTest> tests = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".fxml")).sorted().toList()) {
                Matcher named = CONTROLLER.matcher(Files.readString(file));
                if (!named.find()) {
                    continue;
                }
                String resource = "/" + root.getParent().relativize(file).toString().replace('\\', '/');
                Class<?> type;
                try {
                    type = Class.forName(named.group(1));
                } catch (ClassNotFoundException e) {
                    tests.add(DynamicTest.dynamicTest(resource, () -> {
                        throw new AssertionError(resource + " names a controller that does not exist", e);
                    }));
                    continue;
                }
                if (hasNoArgConstructor(type)) {
                    tests.add(DynamicTest.dynamicTest(resource, () -> loads(resource, type)));
                }
            }
        }
        return tests.stream();
    }

    private static void loads(String resource, Class<?> type) throws Exception {
        Object controller = FxThread.call(() -> {
            FXMLLoader loader = new FXMLLoader(FxmlViewsTest.class.getResource(resource));
            assertNotNull(loader.load(), resource);
            return loader.getController();
        });
        assertEquals(type, controller.getClass(), resource);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(FXML.class)) {
                    field.setAccessible(true);
                    assertNotNull(field.get(controller), resource + " leaves " + field.getName() + " empty");
                }
            }
        }
    }

    private static boolean hasNoArgConstructor(Class<?> type) {
        try {
            type.getDeclaredConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
