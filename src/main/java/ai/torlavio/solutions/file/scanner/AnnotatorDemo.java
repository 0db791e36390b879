/*
 * Loads a sample PDF, renders its first page at 150 DPI into an image, closes the document and
 * shows that image in a window of the same size; closing the window ends the program.
 */
package ai.torlavio.solutions.file.scanner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class AnnotatorDemo {

  private static String samplePath =
      "src/test/resources/report/magic_test/umowa-zbycia-udzialow.pdf";

  public static void main(String[] args) throws Exception {
    PDDocument document = PDDocument.load(new File(samplePath));
    BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, 150);
    // Closing only after rendering matters, since the renderer reads from the open document.
    document.close();

    JFrame frame = new JFrame("PDF Annotator");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(image.getWidth(), image.getHeight());
    frame.add(new DrawingPanel(image));
    frame.setVisible(true);
  }
}
