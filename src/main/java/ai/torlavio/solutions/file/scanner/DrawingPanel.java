package ai.torlavio.solutions.file.scanner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Shows a page image and lets the user draw rectangles over it by dragging the mouse, the way a
 * region is marked on a page.
 */
public class DrawingPanel extends JPanel {

    /**
     * Transient because the panel is serializable and BufferedImage is not.
     */
    private final transient BufferedImage image;
    private final List<Rectangle> rectangles = new ArrayList<>();
    private Point start;
    private Rectangle current;

    public DrawingPanel(BufferedImage image) {
        this.image = image;
        // The image is drawn at the origin at this size, so panel coordinates are image pixels.
        setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                start = e.getPoint();
                // Zero-size rectangle at the press point; released without a drag, it is empty and
                // dropped.
                current = new Rectangle(start);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // The drag may go in any direction, so the frame spans both corners.
                current = new Rectangle(start);
                current.add(e.getPoint());
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Empty rectangles from a plain click are not kept.
                if (current != null && !current.isEmpty()) {
                    rectangles.add(current);
                }
                current = null;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The rectangles drawn so far, in image pixels. */
    public List<Rectangle> getRectangles() {
        // A copy, so callers cannot change the list the panel paints.
        return List.copyOf(rectangles);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        // No observer is needed because a BufferedImage is already fully loaded.
        g2.drawImage(image, 0, 0, null);
        g2.setColor(Color.RED);
        for (Rectangle r : rectangles) {
            g2.draw(r);
        }
        if (current != null) {
            g2.draw(current);
        }
    }
}
