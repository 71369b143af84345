/*
 * Wraps one Graphics2D and passes each call it declares straight to it, returning the answer
 * unchanged. Transform, clip, paint, font and hints therefore all live in the wrapped object, and
 * the proxy keeps no state of its own. Methods that Graphics and Graphics2D implement themselves,
 * such as drawRect, drawPolygon(Polygon) or getFontMetrics(), are not overridden here. They reach
 * the wrapped object through the overridden calls they make, so a subclass that overrides those
 * calls sees them as well. create is the one call that builds something new: a fresh proxy of this
 * base class around the wrapped object's copy.
 */
package se.pelrabex.mt.ui;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that hands every call on to the one it wraps. Subclasses
 * override the calls they change.
 */
public class UIGraphics2DProxy extends Graphics2D {

    /**
     * Protected and not final, so subclasses can read or replace it; every forward reads it at
     * call time, and a null instance makes the first forwarded call throw NullPointerException.
     */
    protected Graphics2D instance;

    public UIGraphics2DProxy(Graphics2D instance) {
        this.instance = instance;
    }

    @Override
    public void scale(double sx, double sy) {
        // Scaling, like rotate, shear, translate and transform, changes the wrapped object's
        // transform, which then applies to everything drawn through it.
        instance.scale(sx, sy);
    }

    @Override
    public void fill(Shape shape) {
        // Fills the shape's interior with the current paint, whereas draw strokes its outline with
        // the current stroke.
        instance.fill(shape);
    }

    @Override
    public void transform(AffineTransform transform) {
        instance.transform(transform);
    }

    @Override
    public void rotate(double theta) {
        instance.rotate(theta);
    }

    @Override
    public void rotate(double theta, double x, double y) {
        instance.rotate(theta, x, y);
    }

    @Override
    public boolean hit(Rectangle rect, Shape shape, boolean onStroke) {
        // Answers from the wrapped object's clip, transform and stroke.
        return instance.hit(rect, shape, onStroke);
    }

    @Override
    public void shear(double shx, double shy) {
        instance.shear(shx, shy);
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        instance.drawImage(img, op, x, y);
    }

    @Override
    public boolean drawImage(Image img, AffineTransform transform, ImageObserver observer) {
        // Returns the wrapped object's answer, so a false for an image not yet fully loaded
        // reaches the caller unchanged.
        return instance.drawImage(img, transform, observer);
    }

    @Override
    public Paint getPaint() {
        return instance.getPaint();
    }

    @Override
    public void setPaint(Paint paint) {
        // Graphics2D's own draw3DRect and fill3DRect read getPaint, set colors and call fillRect,
        // all of which come back through this proxy.
        instance.setPaint(paint);
    }

    @Override
    public void draw(Shape shape) {
        instance.draw(shape);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform transform) {
        instance.drawRenderedImage(img, transform);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform transform) {
        instance.drawRenderableImage(img, transform);
    }

    @Override
    public void drawString(AttributedCharacterIterator str, int x, int y) {
        instance.drawString(str, x, y);
    }

    @Override
    public void drawString(String str, float x, float y) {
        instance.drawString(str, x, y);
    }

    @Override
    public void drawString(String str, int x, int y) {
        // Graphics.drawChars and drawBytes build a String and call this method, so they are
        // forwarded too.
        instance.drawString(str, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator str, float x, float y) {
        instance.drawString(str, x, y);
    }

    @Override
    public void drawGlyphVector(GlyphVector glyphVector, float x, float y) {
        instance.drawGlyphVector(glyphVector, x, y);
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return instance.getDeviceConfiguration();
    }

    @Override
    public void setComposite(Composite composite) {
        instance.setComposite(composite);
    }

    @Override
    public void setStroke(Stroke stroke) {
        instance.setStroke(stroke);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        // Hints are stored on the wrapped object, so reading them back through getRenderingHint
        // shows the same values.
        instance.setRenderingHint(key, value);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key key) {
        return instance.getRenderingHint(key);
    }

    @Override
    public void setRenderingHints(Map<?, ?> hints) {
        instance.setRenderingHints(hints);
    }

    @Override
    public void addRenderingHints(Map<?, ?> hints) {
        instance.addRenderingHints(hints);
    }

    @Override
    public RenderingHints getRenderingHints() {
        return instance.getRenderingHints();
    }

    @Override
    public void translate(double tx, double ty) {
        instance.translate(tx, ty);
    }

    @Override
    public void translate(int x, int y) {
        instance.translate(x, y);
    }

    @Override
    public void setTransform(AffineTransform transform) {
        instance.setTransform(transform);
    }

    @Override
    public AffineTransform getTransform() {
        return instance.getTransform();
    }

    @Override
    public Composite getComposite() {
        return instance.getComposite();
    }

    @Override
    public void setBackground(Color color) {
        instance.setBackground(color);
    }

    @Override
    public Color getBackground() {
        return instance.getBackground();
    }

    @Override
    public Stroke getStroke() {
        return instance.getStroke();
    }

    @Override
    public void clip(Shape shape) {
        // Intersects the current clip with the shape, as clipRect does for a rectangle.
        instance.clip(shape);
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return instance.getFontRenderContext();
    }

    @Override
    public Graphics create() {
        // The copy is wrapped in a base UIGraphics2DProxy, not in the subclass; Graphics.create(x,
        // y, width, height) calls this and then translates and clips the new proxy.
        return new UIGraphics2DProxy((Graphics2D) instance.create());
    }

    @Override
    public void setColor(Color color) {
        instance.setColor(color);
    }

    @Override
    public void dispose() {
        // Disposes the wrapped object, after which neither it nor this proxy should be drawn on.
        instance.dispose();
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        // Graphics.drawRect ends up here: drawRect(0, 0, 10, 5) makes four drawLine calls, the top
        // edge running from (0, 0) to (9, 0).
        instance.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        instance.copyArea(x, y, width, height, dx, dy);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return instance.drawImage(img, x, y, width, height, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return instance.drawImage(img, x, y, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return instance.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        return instance.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        return instance.drawImage(img, x, y, width, height, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return instance.drawImage(img, x, y, bgcolor, observer);
    }

    @Override
    public Color getColor() {
        return instance.getColor();
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        // Also the target of the 3D rectangle drawing that Graphics2D implements itself.
        instance.fillRect(x, y, width, height);
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        // Intersects with the current clip, whereas setClip replaces it.
        instance.clipRect(x, y, width, height);
    }

    @Override
    public Font getFont() {
        return instance.getFont();
    }

    @Override
    public FontMetrics getFontMetrics(Font font) {
        // Graphics.getFontMetrics() with no argument calls this with getFont(), so it also
        // measures the wrapped object's font.
        return instance.getFontMetrics(font);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        // Graphics.drawPolygon(Polygon) passes its arrays and point count here, as
        // fillPolygon(Polygon) does for fillPolygon below.
        instance.drawPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        instance.fillPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public Rectangle getClipBounds() {
        // Graphics.getClipBounds(Rectangle) and hitClip read this; a null result means no clip is
        // set.
        return instance.getClipBounds();
    }

    @Override
    public void setPaintMode() {
        instance.setPaintMode();
    }

    @Override
    public void setXORMode(Color color) {
        // XOR mode stays in force on the wrapped object until setPaintMode is called on it,
        // through this proxy or directly.
        instance.setXORMode(color);
    }

    @Override
    public void setFont(Font font) {
        instance.setFont(font);
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        instance.setClip(x, y, width, height);
    }

    @Override
    public void setClip(Shape shape) {
        // A null shape clears the wrapped object's clip.
        instance.setClip(shape);
    }

    @Override
    public Shape getClip() {
        return instance.getClip();
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        // Fills with the background color of the wrapped object, as set through setBackground.
        instance.clearRect(x, y, width, height);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        instance.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        instance.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        instance.drawOval(x, y, width, height);
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        instance.fillOval(x, y, width, height);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Angles are in degrees, with positive values turning counterclockwise, as Graphics
        // defines them.
        instance.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        instance.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        // Unlike drawPolygon, the figure is not closed: nPoints points give nPoints - 1 segments.
        instance.drawPolyline(xPoints, yPoints, nPoints);
    }
}
