package se.pelrabex.renderer;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Part of the renderer stand-in (see SimpleRendererService): writes an SVG
 * document of the size the attributes "width" and "height" give, with
 * shadows when the attribute "useShadow" is true.
 */
class SVGModelRenderer extends SimpleModelRenderer<XMLStreamWriter> {

    private static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";

    @Override
    public void render(XMLStreamWriter w) {
        try {
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("svg");
            w.writeDefaultNamespace(SVG_NAMESPACE);
            w.writeAttribute("width", String.valueOf(attributes.get("width")));
            w.writeAttribute("height", String.valueOf(attributes.get("height")));
            for (MTCompleteEdge edge : getVisibleEdges()) {
                List<Point> points = getPoints(edge);
                element(w, "polyline", "points", toString(points.toArray(new Point[0])),
                        "fill", "none", "stroke", "black");
                element(w, "polygon", "points", toString(getArrow(points)), "fill", "black");
            }
            for (MTCompleteVertex vertex : getVisibleVertices()) {
                Rectangle bounds = vertex.getBounds();
                if (isSet("useShadow")) {
                    element(w, "rect", "x", bounds.x + 3, "y", bounds.y + 3, "width", bounds.width,
                            "height", bounds.height, "fill", "#bbbbbb");
                }
                element(w, "rect", "x", bounds.x, "y", bounds.y, "width", bounds.width, "height", bounds.height,
                        "fill", toString(getFill(vertex)), "stroke", "#404040");
                Rectangle label = vertex.getLabelBounds();
                w.writeStartElement("text");
                attributes(w, "x", label.x + label.width / 2, "y", label.y + 12, "text-anchor", "middle",
                        "font-family", "sans-serif", "font-size", 11);
                w.writeCharacters(getTitle(vertex));
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndDocument();
        } catch (XMLStreamException ex) {
            throw new IllegalStateException("Could not write SVG", ex);
        }
    }

    private static void element(XMLStreamWriter w, String name, Object... attributes) throws XMLStreamException {
        w.writeEmptyElement(name);
        attributes(w, attributes);
    }

    private static void attributes(XMLStreamWriter w, Object... attributes) throws XMLStreamException {
        for (int i = 0; i < attributes.length; i += 2) {
            w.writeAttribute((String) attributes[i], String.valueOf(attributes[i + 1]));
        }
    }

    private static String toString(Point... points) {
        StringBuilder result = new StringBuilder();
        for (Point p : points) {
            result.append(result.length() == 0 ? "" : " ").append(p.x).append(',').append(p.y);
        }
        return result.toString();
    }

    private static String toString(Color color) {
        return String.format("#%06x", color.getRGB() & 0xFFFFFF);
    }
}
