package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.fenvavio.documents.look.Images;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

/**
 * The pictures of a sheet as nodes. A picture is decoded for the width it is drawn at, and the
 * latest decodes are kept for reuse.
 */
@Slf4j
final class PictureNodes {

  /**
   * The placeholder a picture JavaFX cannot decode turns into.
   */
  static final String UNREADABLE = "Obraz";

  /**
   * How many decoded rasters are kept.
   */
  private static final int KEPT = 24;

  /** The decoded rasters, per part and width; the least recently used one goes first. */
  private final Map<String, Image> decoded = new LinkedHashMap<>(KEPT, .75f, true) {
    // With access order on, the eldest entry is the least recently used one, so the cache holds at
    // most KEPT rasters.
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
      return size() > KEPT;
    }
  };

  /** Undecodable pictures already reported — one report per picture. */
  private final Set<String> reportedUnreadable = new HashSet<>();

  /**
   * The width a picture's own header gives, per part.
   */
  private final Map<String, OptionalInt> ownWidths = new HashMap<>();

  /**
   * A node for a picture that fits {@code width} — or the placeholder label of a file JavaFX cannot
   * read. Below the width the picture shrinks to its own width times the zoom, never above.
   */
  Node of(Images.Picture picture, double width, double zoom) {
    // The header width is read once per part and kept, including an empty result.
    var own = ownWidths.computeIfAbsent(picture.part(), key -> widthOf(picture.bytes()));
    // The drawn width is the smaller of the width on offer and the picture's own width times the
    // zoom: 400 wide at zoom 1.5 in a 1000 space gives 600; without a known width the space is
    // used.
    var target = Math.round(Math.min(width, own.isPresent() ? own.getAsInt() * zoom : width));
    // at least a pixel
    var fit = (int) Math.max(1, target);
    // each width is its own decode
    var image = decoded.computeIfAbsent(picture.part() + "@" + fit, key -> decode(picture, fit));
    if (unreadable(image)) {
      var result = new Label(UNREADABLE);
      result.getStyleClass().add("doc-view-picture-unread");
      return result;
    }
    var result = new ImageView(image);
    result.setPreserveRatio(true);
    result.setFitWidth(fit);
    result.getStyleClass().add("doc-view-picture");
    return result;
  }

  private Image decode(Images.Picture picture, int fit) {
    // Decoding at the fitted width with the ratio kept avoids holding a full-size raster for a
    // small drawing.
    var image = new Image(new ByteArrayInputStream(picture.bytes()), fit, 0, true, true);
    // The set's add is true only the first time, so each part is logged once even if decoded at
    // many widths.
    if (unreadable(image) && reportedUnreadable.add(picture.part())) {
      log.info("A picture of {} bytes ({}) cannot be decoded for the view; a label stands in its place.",
          picture.bytes().length, picture.contentType());
    }
    return image;
  }

  /**
   * The width a picture's own byte header announces, read by the JDK's image readers; empty when no
   * reader knows the format or the read fails.
   */
  private static OptionalInt widthOf(byte[] bytes) {
    try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
      var readers = input == null ? null : ImageIO.getImageReaders(input);
      if (readers == null || !readers.hasNext()) {
        return OptionalInt.empty();
      }
      var reader = readers.next();
      try {
        // Seek-forward-only and metadata ignored: only the width of the first image is read.
        reader.setInput(input, true, true);
        return OptionalInt.of(reader.getWidth(0));
      } finally {
        reader.dispose();
      }
    } catch (IOException | RuntimeException ex) {
      log.warn("A picture of {} bytes gives no width in its header ({}); it is drawn at the sheet's width.",
          bytes.length, ex.getClass().getSimpleName());
      return OptionalInt.empty();
    }
  }

  private static boolean unreadable(Image image) {
    // A zero width also counts as unreadable, since a decode can finish without an error flag yet
    // yield no pixels.
    return image.isError() || image.getWidth() <= 0;
  }

  /**
   * Drops the rasters and what is known of the pictures.
   */
  void clear() {
    decoded.clear();
    reportedUnreadable.clear();
    ownWidths.clear();
  }
}
