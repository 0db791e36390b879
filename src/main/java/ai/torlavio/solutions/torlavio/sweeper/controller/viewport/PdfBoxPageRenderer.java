package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders pages of the open document through PDFBox as JavaFX images.
 *
 * <p>It renders one page at a time at the scale it is asked for and caches nothing.
 */
@Slf4j
final class PdfBoxPageRenderer implements PageRenderer<Image> {

  /** A page that takes at least this long to draw is reported in the log. */
  private static final long SLOW_RENDER_MILLIS = 2000;

  /** How many bytes each pixel takes in a page image (red, green, blue and transparency). */
  private static final int BYTES_PER_PIXEL = 4;

  /** The alpha bits of a fully opaque pixel. */
  private static final int OPAQUE = 0xFF000000;

  /**
   * How far the image PDFBox draws may be from the size the layout promised, in whole pixels.
   */
  private static final long SHAPE_TOLERANCE_PX = 1;

  /** The session holding the document the pages are drawn from. */
  private final PdfPageRenderer session;
  /** Draws the pages; reused for every page. */
  private final PDFRenderer renderer;
  /**
   * The size every page of the open document has at 100%.
   *
   * <p>Held so a page that comes out at any other size can be reported.
   */
  private final List<DocumentLayout.PageSize> sizes;
  /** The name of the open document, for a message that identifies it. */
  private final String documentName;

  /**
   * Opens a renderer over a session that has a document open.
   *
   * @param session a session holding an open document
   * @param sizes   the size every page has at 100%; a page drawn at another size is logged
   * @throws IllegalStateException when no document is open
   */
  PdfBoxPageRenderer(final PdfPageRenderer session, final List<DocumentLayout.PageSize> sizes) {
    if (session.getDocument() == null) {
      throw new IllegalStateException("No document is open to render");
    }
    this.session = session;
    this.renderer = session.newRenderer();
    this.sizes = sizes;
    final File file = session.getFile();
    this.documentName = file == null ? "the open document" : file.getName();
  }

  /**
   * Draws one page from the document at the requested scale.
   *
   * @param page        zero-based page to render
   * @param renderScale scale of the page relative to its reported size at 100%
   * @return the page image and the memory it holds
   * @throws IOException when the page cannot be rendered
   */
  @Override
  public Rendered<Image> render(final int page, final double renderScale) throws IOException {
    final long start = System.nanoTime();
    // The measured time covers drawing, the size check and the conversion, so a slow conversion
    // also counts toward the slow-page report.
    final BufferedImage image = session.renderPageScaled(renderer, page, renderScale);
    warnIfShapeDiffers(page, renderScale, image);
    final Image fxImage = toFxImage(image);
    reportIfSlow(page, (System.nanoTime() - start) / 1_000_000);
    // Measured from the image actually drawn, not the promised size; a 600 by 800 page gives 600 *
    // 800 * 4 = 1,920,000 bytes. The long cast keeps large pages from overflowing int.
    final long bytes = (long) image.getWidth() * image.getHeight() * BYTES_PER_PIXEL;
    return new Rendered<>(fxImage, bytes);
  }

  /**
   * Reports how much memory a page at this scale would hold, without drawing it.
   *
   * <p>Computed from the reported page size rather than measured.
   *
   * @param page        zero-based page
   * @param renderScale scale of the page relative to 100%
   * @return the number of bytes a page at this scale will hold
   */
  @Override
  public long bytes(final int page, final double renderScale) {
    // Throws IndexOutOfBoundsException for a page outside the list given at construction.
    final DocumentLayout.PageSize size = sizes.get(page);
    return pixels(size.width(), renderScale) * pixels(size.height(), renderScale)
        * BYTES_PER_PIXEL;
  }

  /**
   * Turns a page length at 100% into a whole pixel count at a scale, rounded down.
   *
   * @param fullResolutionLength one side of the page at 100%
   * @param renderScale          scale of the page relative to 100%
   * @return whole pixels a side will occupy at this scale
   */
  private static long pixels(final double fullResolutionLength, final double renderScale) {
    // Rounding down matches the whole pixels a side can fill: 612 at scale 1.5 is 918, and 595 at
    // 1.25 is 743.75, giving 743.
    return (long) Math.floor(fullResolutionLength * renderScale);
  }

  /**
   * Gives a page image a fully opaque alpha channel so its pixels can be written to a JavaFX
   * image directly.
   *
   * <p>The image's own pixel buffer is changed in place. Only an integer RGB image whose buffer
   * holds exactly its pixels qualifies; anything else has to go through the converter.
   *
   * @param image a page image as PDFBox produced it
   * @return the page's own pixel buffer with alpha filled in, or {@code null} when the image does
   *         not qualify
   */
  static int[] opaqueArgbPixels(final BufferedImage image) {
    // PDFBox pages without transparency come back as TYPE_INT_RGB; any other type or buffer falls
    // back to the converter.
    if (image.getType() != BufferedImage.TYPE_INT_RGB
        || !(image.getRaster().getDataBuffer() instanceof DataBufferInt dataBuffer)) {
      return null;
    }
    final int[] data = dataBuffer.getData();
    // A buffer shared with a larger raster or padded rows would not map one int per pixel, so
    // writing it row by row would shift the picture.
    if (data.length != image.getWidth() * image.getHeight()) {
      return null;
    }
    for (int index = 0; index < data.length; index++) {
      // RGB leaves the top byte zero, which reads as fully transparent ARGB; opaque pixels also
      // make premultiplied and straight alpha the same, so the premultiplied format below is
      // exact.
      data[index] |= OPAQUE;
    }
    return data;
  }

  /**
   * Turns a rendered page into a JavaFX image.
   *
   * @param rendered the page image PDFBox produced
   * @return the same page as a JavaFX image
   */
  private static Image toFxImage(final BufferedImage rendered) {
    final int[] argb = opaqueArgbPixels(rendered);
    if (argb == null) {
      return SwingFXUtils.toFXImage(rendered, null);
    }
    final int width = rendered.getWidth();
    final int height = rendered.getHeight();
    final WritableImage image = new WritableImage(width, height);
    // Scanline stride equals the width because the buffer was checked to hold exactly width *
    // height ints.
    image.getPixelWriter().setPixels(0, 0, width, height,
        PixelFormat.getIntArgbPreInstance(), argb, 0, width);
    return image;
  }

  /**
   * Logs a page that came out at other than the size the layout promised.
   *
   * @param page        zero-based page
   * @param renderScale scale of the page relative to 100%
   * @param rendered    the image PDFBox produced for it
   */
  private void warnIfShapeDiffers(final int page, final double renderScale,
      final BufferedImage rendered) {
    final DocumentLayout.PageSize size = sizes.get(page);
    final long expectedWidth = pixels(size.width(), renderScale);
    final long expectedHeight = pixels(size.height(), renderScale);
    // A difference of one pixel either way is accepted, since PDFBox may round a side differently
    // from the floor used here.
    if (Math.abs(rendered.getWidth() - expectedWidth) > SHAPE_TOLERANCE_PX
        || Math.abs(rendered.getHeight() - expectedHeight) > SHAPE_TOLERANCE_PX) {
      log.warn("Page {} of {} rendered at {}x{} px where its size says {}x{}; it is drawn"
              + " stretched to its size.",
          page + 1, documentName, rendered.getWidth(), rendered.getHeight(),
          expectedWidth, expectedHeight);
    }
  }

  /**
   * Logs a page whose rendering took at least {@link #SLOW_RENDER_MILLIS}.
   *
   * @param page   zero-based page
   * @param millis how long it took to render, in milliseconds
   */
  private void reportIfSlow(final int page, final long millis) {
    if (millis >= SLOW_RENDER_MILLIS) {
      log.info("Rendering page {} of {} took {} ms.", page + 1, documentName, millis);
    }
  }
}
