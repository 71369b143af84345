/*
 * Repairs edges in the model of the selected page whose first or last control point has drifted
 * away from its vertex. It searches for one translation that, applied to all such edges, brings
 * their ends closest to the side midpoints of their vertices: first on a coarse grid over the
 * model's extent, then pixel by pixel around the coarse winner. Each broken edge is shifted by
 * that translation and saved, and the model is marked as modified.
 */
package se.pelrabex.mt.shell;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;

public class BrokenEdgesFixer {
    private final static int EXPAND_PX = 5;
    private final static Logger LOG = Logger.getLogger(BrokenEdgesFixer.class.getName());
    private final MTStore store = ExtensionFramework.getStore();
    private final Shell shell;
    private ServiceRegistration sr;

    public BrokenEdgesFixer(Shell shell) {
        this.shell = shell;
    }

    /**
     * When there is no binder, no selected page, or content that is not a complete model, only a
     * message is printed to standard output.
     */
    public void run() {
        Binder binder = ExtensionFramework.getService(Binder.class);
        if (binder != null) {
            Page selected = binder.getSelectedPage();
            if (selected != null) {
                Object content = selected.getContent();
                if (content instanceof MTCompleteModel) {
                    fixModel((MTCompleteModel)content);
                } else {
                    System.out.println("Content is not a model");
                }
            } else {
                System.out.println("Nothing is selected");
            }
        } else {
            System.out.println("Binder is null");
        }
    }

    private void fixModel(MTCompleteModel model) {
        List<BrokenEdge> broken = findBrokenEdges(model);
        Rectangle bounds = model.getBounds();

        // These are the model's right and bottom edges, so offsets from minus to plus that extent
        // are tried; with bounds x=50 and width 950, the coarse pass tries dx from -1000 to 900 in
        // steps of 100.
        int width = bounds.x + bounds.width;
        int height = bounds.y + bounds.height;
        MovementWindow largeWindow = new MovementWindow(-width,-height,width,height);
        Point bestOffset = findBestOffset(broken, largeWindow, STEP_SIZE*10);
        // The fine window spans 110 on each side of the coarse winner, which is one coarse step of
        // 100 plus a margin of 10.
        MovementWindow smallWindow = new MovementWindow(bestOffset.x-STEP_SIZE*11,bestOffset.y-STEP_SIZE*11,bestOffset.x+STEP_SIZE*11,bestOffset.y+STEP_SIZE*11);
        bestOffset = findBestOffset(broken, smallWindow, 1);
        for (BrokenEdge edge : broken) {
            edge.adjust(bestOffset.x, bestOffset.y);
        }
        // Set even when no edge was broken and nothing moved.
        model.setLastModified(new Date());
    }
    /**
     * Scans every offset from the window's minimum (inclusive) to its maximum (exclusive) and
     * keeps the smallest summed distance. The strict comparison keeps the first minimum in scan
     * order, which is lowest dx, then lowest dy. With no edges, every sum is 0 and the window's
     * minimum corner wins. If the window is empty, no offset is tried and the result is (0,0).
     */
    private Point findBestOffset(Collection<BrokenEdge> edges, MovementWindow window, int stepSize) {
        long minDistance = Long.MAX_VALUE;
        Point foundOffset = new Point(0,0);
        for (int dx = window.mindx; dx<window.maxdx; dx=dx+stepSize) {
            for (int dy = window.mindy; dy<window.maxdy; dy=dy+stepSize) {
                long distance = 0;
                for (BrokenEdge edge : edges) {
                    distance += edge.minDistFromOptimal(dx, dy);
                }
                if (distance < minDistance) {
                    foundOffset = new Point(dx,dy);
                    minDistance = distance;
                }
            }
        }
        return foundOffset;
    }
    /**
     * An edge is broken when its first control point lies outside the source vertex's bounds, or
     * its last one outside the target's, with both widened by EXPAND_PX.
     */
    private List<BrokenEdge> findBrokenEdges(MTCompleteModel model) {
        List<BrokenEdge> brokenEdges = new ArrayList<>();
        for (MTCompleteEdge edge : model.getEdges()) {
            MTCompleteVertex from = edge.getFrom();
            MTCompleteVertex to = edge.getTo();
            
            Rectangle fb = expand(from.getBounds());
            Rectangle tb = expand(to.getBounds());
            
            Point first = edge.getPath().getFirstControlPoint();
            Point last  = edge.getPath().getLastControlPoint();
            if (!fb.contains(first) || !tb.contains(last)) {
                brokenEdges.add(new BrokenEdge(edge));
            }
        }
        return brokenEdges;
    }
    /**
     * Grows the rectangle by EXPAND_PX on every side: (10,10,100,50) becomes (5,5,110,60).
     */
    private Rectangle expand(Rectangle rect) {
        return new Rectangle(rect.x - EXPAND_PX, rect.y - EXPAND_PX, rect.width+EXPAND_PX*2, rect.height+EXPAND_PX*2);
    }
    
    private final static int STEP_SIZE = 10;
    /**
     * The candidate attachment points are computed once from the vertex bounds; only the edge's
     * control points ever move.
     */
    private static class BrokenEdge {
        private final MTCompleteEdge edge;
        private final List<Point> optimalStartPositions;
        private final List<Point> optimalEndPositions;
        public BrokenEdge(MTCompleteEdge edge) {
            this.edge = edge;
            this.optimalStartPositions = getOptimalPositions(edge.getFrom().getBounds());
            this.optimalEndPositions = getOptimalPositions(edge.getTo().getBounds());
        }
        /**
         * After shifting the control points, the path recomputes its endpoints against both vertex
         * outlines. A failure from save is rethrown unchecked, which stops the loop in fixModel
         * partway through.
         */
        public void adjust(int dx, int dy) {
            List<Point> points = edge.getPath().getControlPoints();
            points.forEach(p -> p.setLocation(p.x+dx, p.y+dy));
            edge.getPath().setControlPoints(points);
            Drawable fromDrawable = edge.getFrom().getDrawable();
            Shape oldFrom = fromDrawable.getOutline(edge.getFrom().getBounds());
            Drawable toDrawable = edge.getTo().getDrawable();
            Shape oldTo = toDrawable.getOutline(edge.getTo().getBounds());
            edge.getPath().updateEndpoints(edge.getPath().getControlPoints(),oldFrom,oldTo,null);
            try {
                edge.save();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        public int minDistFromOptimal(int dx, int dy) {
            return findClosestDistance(edge.getPath().getFirstControlPoint(),dx,dy,optimalStartPositions) + 
                   findClosestDistance(edge.getPath().getLastControlPoint(),dx,dy,optimalEndPositions); 
        }
        /**
         * Moves from in place by (dx, dy) before measuring.
         */
        private static int findClosestDistance(Point from, int dx, int dy, Collection<Point> to) {
            from.x+=dx;
            from.y+=dy;
            return findClosestDistance(from, to);
        }
        /**
         * Here to always holds four points, so min never stays at Double.MAX_VALUE.
         */
        private static int findClosestDistance(Point from, Collection<Point> to) {
            double min = Double.MAX_VALUE;
            for (Point other : to) {
                min = Math.min(min, from.distance(other));
            }
            return (int)Math.abs(Math.round(min));
        }
        /**
         * Midpoints of the left, top, right and bottom sides, in that order; for (0,0,40,20) these
         * are (0,10), (20,0), (40,10) and (20,20).
         */
        private List<Point> getOptimalPositions(Rectangle bounds) {
            List<Point> positions = new ArrayList<>();
            positions.add(new Point(bounds.x,bounds.y+bounds.height/2));
            positions.add(new Point(bounds.x+bounds.width/2,bounds.y));
            positions.add(new Point(bounds.x+bounds.width,bounds.y+bounds.height/2));
            positions.add(new Point(bounds.x+bounds.width/2,bounds.y+bounds.height));
            return positions;
        }
    }
    /**
     * Offset range for findBestOffset: the minimums are inclusive and the maximums exclusive.
     */
    private static class MovementWindow {
        public final int mindx,mindy,maxdx,maxdy;
        public MovementWindow(int x0, int y0, int x1, int y1) {
            this.mindx = x0;
            this.mindy = y0;
            this.maxdx = x1;
            this.maxdy = y1;
        }
    }
}
