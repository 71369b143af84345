/*
 * Shows a small bar of action icons under the vertex beneath the mouse pointer and runs the chosen
 * action when an icon is pressed. mouseMoved hit-tests the model and drives a three-state machine.
 * setVertex builds the available actions through createActions and wraps them in a HoverBar, which
 * lays out one icon cell per action. paint, mousePressed and getCursor pass through to the
 * HoverBar only while isActive holds. Actions open breakdown models through a background
 * BreakdownWorker, open the shell's symbol editor on a tab, or start a revision of a locked symbol
 * through editLockedSymbol, which may end in a RevisionTransitionPopup.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.BreakdownsPopup;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.LockedSymbolEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ActionDecorator implements ViewDecorator
{
  /**
   * Layout in view pixels, used by HoverBar.calculateBounds: square icon cells of ICON_SIZE, a gap
   * of SPACE_FROM_SYMBOL between the vertex bottom and the bar, SPACE_BETWEEN_ICONS between cells
   * and PADDING on every side of the bar.
   */
  private static final int ICON_SIZE = 16;
  private static final int SPACE_FROM_SYMBOL = 5;
  private static final int SPACE_BETWEEN_ICONS = 5;
  private static final int PADDING = 3;

  private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

  private DefaultModelingController controller;
  private DefaultModelingView view;
  private DrawableIconFactory iconFactory;

  /**
   * Vertex bounds grown to include the bar, so the pointer can travel from the vertex down to the
   * icons without the bar turning off.
   */
  private Rectangle hoverBounds;
  private MTCompleteVertex vertex;
  /**
   * Taken when the vertex is chosen; in HIDDEN state only leaving this rectangle lets the bar come
   * back.
   */
  private Rectangle vertexBounds;
  /**
   * Null when the vertex has no actions, which keeps isActive false even though state may be
   * ACTIVE.
   */
  private HoverBar hoverBar;
  /**
   * Optional; while it hovers the same vertex, its hover area also keeps this bar alive.
   */
  private QuickDrawDecorator quickDrawDecorator;
  private final Icon unapprove;

  private Icon getUnapproveImage()
  {
    return new HiDpiIcon(URLS.createURL("icon:t16/wf_small_maintenance.png"));
  }

  /**
   * INACTIVE waits for a vertex, ACTIVE shows the bar, HIDDEN suppresses it after stopHover until
   * the pointer leaves the vertex.
   */
  private enum State { INACTIVE, ACTIVE, HIDDEN }
  private State state = State.INACTIVE;

  public ActionDecorator(DefaultModelingController controller, DefaultModelingView view)
  {
    this.controller = controller;
    this.view = view;
    this.unapprove = getUnapproveImage();
  }

  public void setQuickDrawDecorator(QuickDrawDecorator quickDrawDecorator)
  {
    this.quickDrawDecorator = quickDrawDecorator;
  }

  public Rectangle getHoverBounds()
  {
    return hoverBar == null ? null : hoverBar.getBounds();
  }

  /**
   * Does nothing unless the symbol is revision locked and the model grants write permission. The
   * revision is created off the event thread while the shell shows busy; if it has locks but no
   * models, it is performed at once and null is returned, so no popup appears.
   */
  public void editLockedSymbol(MTCompleteVertex vertex)
  {
    if (vertex.getSymbol().isRevisionLocked() && controller.getModel().getEditState().hasWritePermission())
    {
      controller.getShell().setBusy(true);
      new SwingWorker<MTRevisionOperation, Void>()
      {
        @Override
        protected MTRevisionOperation doInBackground() throws Exception
        {
          MTRevisionOperation op = vertex.getSymbol().createRevision();
          if (op.hasLocks() && op.getModels().isEmpty())
          {
            op.performOperation("");
            return null;
          }
          return op;
        }

        @Override
        protected void done()
        {
          try
          {
            // Busy is cleared before get(), so it is reset even when the background work failed
            // and get() throws.
            controller.getShell().setBusy(false);
            MTRevisionOperation op = get();
            if (op != null)
            {
              // The popup is anchored at the vertex centre in view coordinates.
              RevisionTransitionPopup ui = new RevisionTransitionPopup((Window) view.getTopLevelAncestor(), vertex.getSymbol(), op);
              Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
              ui.show(view.getViewComponent(), p.x, p.y);
            }
          }
          catch (InterruptedException | ExecutionException ex)
          {
            throw new RuntimeException(ex);
          }
        }
      }.execute();
    }
  }

  @Override
  public UUID getUUID()
  {
    return UUID.fromString("fa15492e-b582-455f-b59c-6d25ef905fb9");
  }

  @Override
  public String getName()
  {
    return langBundle.getString("ActionDecorator.name");
  }

  @Override
  public Icon getIcon()
  {
    return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_right.png"));
  }

  @Override
  public void setLookAndFeels(List<ModelingLookAndFeel> lafs)
  {
  }

  @Override
  public void setIconFactory(DrawableIconFactory iconFactory)
  {
    this.iconFactory = iconFactory;
  }

  @Override
  public void setModelingRules(List<ModelingRules> modelingRules)
  {
  }

  /**
   * Painting happens on a copy of the graphics, so the bar's composite and colour changes cannot
   * leak to later painters.
   */
  @Override
  public void paint(Graphics2D g)
  {
    if (isActive())
    {
      g = (Graphics2D) g.create();
      hoverBar.paint(g);
      g.dispose();
    }
  }

  @Override
  public boolean isActive()
  {
    return state == State.ACTIVE && hoverBar != null;
  }

  @Override
  public boolean isHovering(MTCompleteVertex vertex)
  {
    return isActive() && this.vertex == vertex;
  }

  /**
   * Only ACTIVE moves to HIDDEN; the repaint runs in every state.
   */
  @Override
  public void stopHover()
  {
    if (state == State.ACTIVE)
    {
      state = State.HIDDEN;
    }
    view.repaint();
  }

  @Override
  public boolean mousePressed(Point p)
  {
    // True only when a press lands on an icon cell and its action ran.
    if (isActive())
    {
      return hoverBar.mousePressed(p);
    }
    return false;
  }

  @Override
  public void mouseReleased(Point p)
  {
  }

  @Override
  public boolean keyPressed(KeyEvent e)
  {
    return false;
  }

  /**
   * Runs on every move. INACTIVE activates for any vertex under p. ACTIVE switches only when p
   * lies on another vertex inside the current vertex's bounds (overlapping shapes); otherwise it
   * deactivates once p is outside hoverBounds and not in the quick-draw area for the same vertex.
   * HIDDEN turns INACTIVE when p leaves vertexBounds, and the bar reappears on a later move.
   */
  @Override
  public void mouseMoved(Point p)
  {
    MTCompleteVertex v = findVertex(p);
    switch (state)
    {
      case INACTIVE:
        if (v != null)
        {
          setVertex(v);
          setState(State.ACTIVE);
        }
        break;
      case ACTIVE:
        if (v == null || v == vertex || !vertex.getBounds().contains(p))
        {
          // Example: moving straight down from the vertex onto the bar gives v null, but
          // hoverBounds contains p, so the bar stays.
          if (!hoverBounds.contains(p) && (quickDrawDecorator == null || !quickDrawDecorator.isHovering(vertex) || !quickDrawDecorator.getHoverBounds().contains(p)))
          {
            setState(State.INACTIVE);
          }
        }
        else
        {
          setVertex(v);
          setState(State.ACTIVE);
        }
        break;
      case HIDDEN:
        if (!vertexBounds.contains(p))
        {
          setState(State.INACTIVE);
        }
        break;
    }

    // Forwarded after the state change so the icon highlight follows the pointer.
    if (isActive())
    {
      hoverBar.mouseMoved(p);
    }

    view.repaint();
  }

  @Override
  public Cursor getCursor(Point p)
  {
    if (isActive())
    {
      return hoverBar.getCursor(p);
    }
    return null;
  }

  /**
   * Assigns this.vertex before building the HoverBar because calculateBounds reads it for
   * positioning.
   */
  private void setVertex(final MTCompleteVertex vertex)
  {
    this.vertex = vertex;
    this.vertexBounds = vertex.getBounds();
    List<HoverAction> actions = createActions(vertex);
    hoverBounds = vertex.getBounds();
    if (actions.isEmpty())
    {
      hoverBar = null;
    }
    else
    {
      hoverBar = new HoverBar(actions);
      hoverBounds.add(hoverBar.getBounds());
    }
  }

  private void setState(State state)
  {
    this.state = state;
    view.repaint();
  }

  private MTCompleteVertex findVertex(Point p)
  {
    // mouseMoved treats a null result as no vertex under the pointer.
    return controller.getModel().getVertex(p, false, new ArrayList<>());
  }

  /**
   * Icons appear in this order: breakdowns, description, attributes, documents, unlock. Each
   * action captures the vertex it was built for; the list is empty when no test passes.
   */
  private List<HoverAction> createActions(final MTCompleteVertex vertex)
  {
    List<HoverAction> actions = new ArrayList<>();

    if (hasBreakdowns(vertex))
    {
      HoverAction action = new HoverAction()
      {
        @Override
        public void actionPerformed(ActionEvent e, Point p)
        {
          new BreakdownWorker(vertex, p).execute();
        }
      };
      // HoverBar paints whatever icon is stored under SMALL_ICON.
      action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/nav_down.png")));
      actions.add(action);
    }
    if (hasDescriptions(vertex))
    {
      HoverAction action = new HoverAction()
      {
        @Override
        public void actionPerformed(ActionEvent e, Point p)
        {
          controller.getShell().edit(vertex.getSymbol(), "description");
        }
      };
      action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/text.png")));
      actions.add(action);
    }
    if (hasFields(vertex))
    {
      HoverAction action = new HoverAction()
      {
        @Override
        public void actionPerformed(ActionEvent e, Point p)
        {
          controller.getShell().edit(vertex.getSymbol(), "attributes");
        }
      };
      action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/document_text.png")));
      actions.add(action);
    }
    if (hasDocuments(vertex))
    {
      HoverAction action = new HoverAction()
      {
        @Override
        public void actionPerformed(ActionEvent e, Point p)
        {
          controller.getShell().edit(vertex.getSymbol(), "documents");
        }
      };
      action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png")));
      actions.add(action);
    }
    // Same guard as editLockedSymbol, but checked against the vertex's own model.
    if (vertex.getSymbol().isRevisionLocked() &&
            vertex.getModel().getEditState().hasWritePermission())
    {
      HoverAction action = new HoverAction()
      {
        @Override
        public void actionPerformed(ActionEvent e, Point p)
        {
          editLockedSymbol(vertex);
        }
      };
      action.putValue(Action.SMALL_ICON, unapprove);
      actions.add(action);
    }
    return actions;
  }

  /**
   * Breakdown-symbol vertices never show the icon. A single breakdown equal to the vertex's own
   * model is ignored: {A} in model A gives false, while {A, B} gives true.
   */
  private boolean hasBreakdowns(MTCompleteVertex vertex)
  {
    if (vertex.isBreakdownSymbol())
    {
      return false;
    }
    Collection<String> breakdownUUIDs = vertex.getSymbol().getBreakdownUUIDs();
    if (breakdownUUIDs.size() == 1)
    {
      return !breakdownUUIDs.iterator().next().equals(vertex.getModel().getUUID());
    }
    return !breakdownUUIDs.isEmpty();
  }

  /**
   * True when any extension provider has documents for the symbol or the symbol has connected
   * documents.
   */
  private boolean hasDocuments(MTCompleteVertex vertex)
  {
    for (String string : vertex.getSymbol().getExtensionDocumentProviders())
    {
      if (!vertex.getSymbol().getExtensionDocuments(string).isEmpty())
        return true;
    }
    if (!vertex.getSymbol().getConnectedDocuments().isEmpty())
      return true;
    return false;
  }

  /**
   * Non-empty rich-text attributes count as descriptions; hasFields counts every other non-empty
   * attribute, so both can hold at once.
   */
  private boolean hasDescriptions(MTCompleteVertex vertex)
  {
    return !vertex.getSymbol().getAttributes(attr -> !attr.isEmpty() && attr.getType().getDataType().equals("se.pelrabex.rich.text")).isEmpty();
  }

  private boolean hasFields(MTCompleteVertex vertex)
  {
    return !vertex.getSymbol().getAttributes(attr -> !attr.isEmpty() && !attr.getType().getDataType().equals("se.pelrabex.rich.text")).isEmpty();
  }

  /**
   * Adds a variant that takes the press point; the standard Swing entry passes a null point.
   */
  private static abstract class HoverAction extends AbstractAction
  {
    public abstract void actionPerformed(ActionEvent e, Point p);

    @Override
    public void actionPerformed(ActionEvent e)
    {
      actionPerformed(e, null);
    }
  }

  private class HoverBar
  {
    private Rectangle bounds;
    private Point mouseMovePoint = new Point(0, 0);
    private List<HoverAction> actions;
    /**
     * Cell rectangle to action. Hash order is not list order, but the cells never overlap, so hit
     * tests find the same action.
     */
    private Map<Rectangle, HoverAction> actionMap = new HashMap<>();

    public HoverBar(List<HoverAction> actions)
    {
      this.actions = actions;
      calculateBounds();
    }

    public Rectangle getBounds()
    {
      return bounds;
    }

    /**
     * Fills a light rounded background, draws the icons, then the outline, and finally restores
     * the caller's composite.
     */
    public void paint(Graphics2D g)
    {
      Composite oldComposite = g.getComposite();

      g.setComposite(getDefaultComposite());
      RoundRectangle2D outline = new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 4.0, 4.0);
      g.setColor(new Color(240, 240, 240));
      g.fill(outline);
      for (Map.Entry<Rectangle, HoverAction> entry : actionMap.entrySet())
      {
        Rectangle r = entry.getKey();
        Action action = entry.getValue();
        Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
        if (icon != null)
        {
          // The hovered cell is painted opaque; the others at 70% alpha.
          g.setComposite(getIconComposite(r));
          // Centres the icon in its cell; an icon wider than the cell gets a negative offset and
          // overflows it.
          int x = r.x + (r.width - icon.getIconWidth()) / 2;
          int y = r.y + (r.height - icon.getIconHeight()) / 2;
          icon.paintIcon(null, g, x, y);
        }
      }
      g.setComposite(getDefaultComposite());
      g.setColor(new Color(220, 220, 220));
      g.draw(outline);
      g.setComposite(oldComposite);
    }

    public void mouseMoved(Point p)
    {
      mouseMovePoint = p;
    }

    /**
     * Fires the first cell containing p with the press point, then consumes the press.
     */
    public boolean mousePressed(Point p)
    {
      for (Map.Entry<Rectangle, HoverAction> entry : actionMap.entrySet())
      {
        if (entry.getKey().contains(p))
        {
          entry.getValue().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null), p);
          return true;
        }
      }
      return false;
    }

    public Cursor getCursor(Point p)
    {
      for (Map.Entry<Rectangle, HoverAction> entry : actionMap.entrySet())
      {
        if (entry.getKey().contains(p))
        {
          return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
      }
      return null;
    }

    /**
     * Needs at least one action; setVertex never builds a bar without one. Example with 3 actions
     * and vertex x 100, width 80: length is 3*16+2*5=58, bar x is 100+(80-58)/2-3=108, size 64 by
     * 22, and cells start at x 111, 132 and 153.
     */
    private void calculateBounds()
    {
      int length = actions.size() * ICON_SIZE + (actions.size() - 1) * SPACE_BETWEEN_ICONS;
      Rectangle vb = vertex.getBounds();
      bounds = new Rectangle(vb.x + (vb.width - length) / 2 - PADDING, vb.y + vb.height + SPACE_FROM_SYMBOL,
              length + PADDING * 2, ICON_SIZE + PADDING * 2);
      for (int i = 0; i < actions.size(); i++)
      {
        int x = bounds.x + PADDING + i * (ICON_SIZE + SPACE_BETWEEN_ICONS);
        int y = bounds.y + PADDING;
        actionMap.put(new Rectangle(x, y, ICON_SIZE, ICON_SIZE), actions.get(i));
      }
    }

    private Composite getDefaultComposite()
    {
      return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    }

    private Composite getIconComposite(Rectangle rect)
    {
      if (rect.contains(mouseMovePoint))
      {
        return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
      }
      else
      {
        return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
      }
    }
  }

  /**
   * Looks up breakdown headers in the background. done drops the vertex's own model, opens a
   * single remaining header directly, shows a choice popup at p for several, and does nothing for
   * none.
   */
  private class BreakdownWorker extends SwingWorker<List<MTModelHeader>, Void>
  {
    private Point p;
    private MTCompleteVertex vertex;
    private MTCompleteEdge edge;

    public BreakdownWorker(MTCompleteVertex vertex, Point p)
    {
      this.vertex = vertex;
      this.p = p;
    }

    public BreakdownWorker(MTCompleteEdge edge, Point p)
    {
      this.edge = edge;
      this.p = p;
    }

    @Override
    protected List<MTModelHeader> doInBackground() throws Exception
    {
      if (vertex != null)
      {
        return vertex.getSymbol().findBreakdownHeaders();
      }
      else if (edge != null)
      {
        return edge.findBreakdownHeaders();
      }
      return new ArrayList<>();
    }

    @Override
    protected void done()
    {
      try
      {
        List<MTModelHeader> models = get();
        models.remove(vertex.getModel());
        if (models.size() == 1)
        {
          controller.getShell().open(models.get(0));
        }
        else if (models.size() > 1)
        {
          view.showPopup(new BreakdownsPopup(controller.getShell(), models), p);
        }
      }
      catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Hosts a LockedSymbolEditor whose completion callback closes the popup with true; its default
   * button becomes the root pane default so Enter triggers it.
   */
  private static class RevisionTransitionPopup extends UIPopup
  {
    private MTRevisionOperation operation = null;

    RevisionTransitionPopup(Window parent, MTCompleteSymbol symbol, MTRevisionOperation op)
    {
      super(parent, false, true);
      setPreferredArrowDirection(ShapeTools.Direction.LEFT);

      setLayout(new BorderLayout());
      LockedSymbolEditor editor = new LockedSymbolEditor(symbol, op, () -> close(true));
      add(editor);
      getRootPane().setDefaultButton(editor.getDefaultButton());
    }

    @Override
    protected void onConfirm()
    {
    }

    protected void onCancel()
    {
    }

    /**
     * Hiding is treated as cancelling.
     */
    protected void onHide()
    {
      onCancel();
    }
  }
}
