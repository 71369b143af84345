/*
 * For one modeling model, lays out a label, a header and a JTable per symbol type, each with a
 * title column and one column per attribute type the filter gives for that type. rebuild discards
 * all tables and regenerates them from the model's vertices. It runs on setFilter, on model events
 * other than SYMBOL_CHANGED, and later on the event thread when the filter notifies. A header
 * right-click opens a menu whose items add or remove filter entries. A cell edit writes the
 * attribute to the symbol, saves it and reports the change to the event handler.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;

/**
 * The attribute table: a table for each symbol type of the model, a row for
 * each of its symbols and a column for each attribute type the filter shows
 * for the type. An edited cell is saved to the symbol; a column header's menu
 * hides the column or shows a hidden one.
 */
public class AttributeView extends JPanel {

    private final DefaultModelingModel model;
    private final AttributeEventHandler eventHandler;
    private final ResourceBundle bundle;
    private final Box tables = Box.createVerticalBox();
    /**
     * A saved symbol changes only cell values, so a repaint re-reads them; any other event may
     * change which symbols and types exist, so the tables are rebuilt.
     */
    private final ModelingModelListener modelListener = event -> {
        if (event.getID() == ModelingModelEvent.SYMBOL_CHANGED) {
            repaint();
        } else {
            rebuild();
        }
    };
    /**
     * Defers the rebuild to the event dispatch thread, after the filter's notifying call returns.
     */
    private final AttributeFilter.FilterListener filterListener = () -> SwingUtilities.invokeLater(this::rebuild);
    /**
     * Registered presenters, editors, data types and aggregators; the view only stores them.
     */
    private final List<Object> plugins = new ArrayList<>();
    private AttributeFilter filter;

    public AttributeView(DefaultModelingModel model, AttributeEventHandler eventHandler, DefaultSelectionModel selectionModel,
            DrawableIconFactory iconFactory, ResourceBundle bundle) {
        super(new BorderLayout());
        this.model = model;
        this.eventHandler = eventHandler;
        this.bundle = bundle;
        add(new JScrollPane(tables));
        model.addModelingModelListener(modelListener);
    }

    /**
     * The old filter's listener is removed first so that it stops rebuilding this view; the new
     * filter must not be null.
     */
    public void setFilter(AttributeFilter filter) {
        if (this.filter != null) {
            this.filter.removeFilterListener(filterListener);
        }
        this.filter = filter;
        filter.addFilterListener(filterListener);
        rebuild();
    }

    private void rebuild() {
        tables.removeAll();
        // Insertion-ordered, so the tables appear in the order in which each type's first vertex
        // comes.
        Map<SymbolType, List<MTCompleteSymbol>> symbols = new LinkedHashMap<>();
        for (MTCompleteVertex vertex : model.getModelData().getVertices()) {
            List<MTCompleteSymbol> ofType = symbols.computeIfAbsent(vertex.getType(), type -> new ArrayList<>());
            // Vertices sharing a symbol give one row: two vertices of one symbol yield a single
            // row.
            if (!ofType.contains(vertex.getSymbol())) {
                ofType.add(vertex.getSymbol());
            }
        }
        symbols.forEach((type, rows) -> {
            // rebuild dereferences filter here, so setFilter must come before any model event that
            // reaches rebuild.
            JTable table = new JTable(new SymbolTableModel(type, rows, filter.getConnections(type)));
            table.getTableHeader().addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Popup triggers come on press on some platforms and on release on others, so
                    // a right-button press is also accepted.
                    if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
                        columnMenu(type, table.columnAtPoint(e.getPoint())).show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
            tables.add(new JLabel(type.getName()));
            // The header is added by hand because the table is not the viewport of its own scroll
            // pane.
            tables.add(table.getTableHeader());
            tables.add(table);
        });
        revalidate();
        repaint();
    }

    /**
     * @return a menu to hide the column and show the hidden ones
     */
    private JPopupMenu columnMenu(SymbolType type, int column) {
        JPopupMenu menu = new JPopupMenu();
        List<MTAttributeType> shown = filter.getConnections(type);
        // Column 0 is the title and -1 means no column, so neither gets a hide item; column 2 maps
        // to shown.get(1).
        if (column > 0) {
            MTAttributeType hide = shown.get(column - 1);
            JMenuItem item = menu.add(bundle.getString("AttributeView.hide") + " " + hide.getName());
            item.addActionListener(e -> filter.addFilter(type, hide));
        }
        // Offers each natural attribute type that is not shown: natural A, B and C with A and C
        // shown gives one item, for B.
        for (MTAttributeType hidden : filter.getNaturalConnections(type)) {
            if (!shown.contains(hidden)) {
                JMenuItem item = menu.add(bundle.getString("AttributeView.show") + " " + hidden.getName());
                item.addActionListener(e -> filter.removeFilter(type, hidden));
            }
        }
        return menu;
    }

    /**
     * The symbols of one type: their titles, then their attribute values.
     */
    private class SymbolTableModel extends AbstractTableModel {

        private final List<MTCompleteSymbol> rows;
        private final List<MTAttributeType> columns;

        SymbolTableModel(SymbolType type, List<MTCompleteSymbol> rows, List<MTAttributeType> columns) {
            this.rows = rows;
            this.columns = columns;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            // One extra column for the title.
            return columns.size() + 1;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? bundle.getString("AttributeView.symbol") : columns.get(column - 1).getName();
        }

        @Override
        public Object getValueAt(int row, int column) {
            MTCompleteSymbol symbol = rows.get(row);
            return column == 0 ? symbol.getTitle(ExtensionFramework.getStore().getCurrentLanguage())
                    : symbol.getAttributeValue(columns.get(column - 1));
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Title cells never edit; attribute cells edit only on an unlocked revision with write
            // permission.
            return column > 0 && !rows.get(row).isRevisionLocked() && model.getEditState().hasWritePermission();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            MTCompleteSymbol symbol = rows.get(row);
            // The cast holds for the default editor, which hands back a String for Object-class
            // columns.
            symbol.setAttributeValue(columns.get(column - 1), (String) value);
            // Saved before the handler is told, so its listeners see the stored value.
            symbol.save();
            eventHandler.fireAttributeChanged(symbol, columns.get(column - 1), (String) value);
        }
    }

    public void addPresenter(AttributePresenter<?> presenter) {
        plugins.add(presenter);
    }

    public void removePresenter(AttributePresenter<?> presenter) {
        // Removes only the first equal entry.
        plugins.remove(presenter);
    }

    public void addEditor(AttributeEditor editor) {
        plugins.add(editor);
    }

    public void removeEditor(AttributeEditor editor) {
        plugins.remove(editor);
    }

    public void addAttributeDataType(AttributeDataType dataType) {
        plugins.add(dataType);
    }

    public void removeAttributeDataType(AttributeDataType dataType) {
        plugins.remove(dataType);
    }

    public void addAttributeAggregator(AttributeAggregator aggregator) {
        plugins.add(aggregator);
    }

    public void removeAttributeAggregator(AttributeAggregator aggregator) {
        plugins.remove(aggregator);
    }

    /**
     * Unregisters from the model and from the current filter so that neither keeps calling this
     * view.
     */
    public void dispose() {
        model.removeModelingModelListener(modelListener);
        if (filter != null) {
            filter.removeFilterListener(filterListener);
        }
    }
}
