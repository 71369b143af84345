package se.pelrabex.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Part of the renderer stand-in (see SimpleRendererService): draws on a
 * Graphics2D, with shadows when the attribute "use.shadows" is true.
 */
class GraphicsModelRenderer extends SimpleModelRenderer<Graphics2D> {

    private static final Color SHADOW = new Color(0xBBBBBB);

    @Override
    public void render(Graphics2D g) {
        g.setStroke(new BasicStroke(1f));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        for (MTCompleteEdge edge : getVisibleEdges()) {
            List<Point> points = getPoints(edge);
            Polygon line = new Polygon();
            points.forEach(p -> line.addPoint(p.x, p.y));
            g.setColor(Color.BLACK);
            g.drawPolyline(line.xpoints, line.ypoints, line.npoints);
            Polygon arrow = new Polygon();
            for (Point p : getArrow(points)) {
                arrow.addPoint(p.x, p.y);
            }
            g.fillPolygon(arrow);
        }
        FontMetrics metrics = g.getFontMetrics();
        for (MTCompleteVertex vertex : getVisibleVertices()) {
            Rectangle bounds = vertex.getBounds();
            if (isSet("use.shadows")) {
                g.setColor(SHADOW);
                g.fillRect(bounds.x + 3, bounds.y + 3, bounds.width, bounds.height);
            }
            g.setColor(getFill(vertex));
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
            String title = getTitle(vertex);
            Rectangle label = vertex.getLabelBounds();
            g.setColor(Color.BLACK);
            g.drawString(title, label.x + (label.width - metrics.stringWidth(title)) / 2,
                    label.y + metrics.getAscent());
        }
    }
}
