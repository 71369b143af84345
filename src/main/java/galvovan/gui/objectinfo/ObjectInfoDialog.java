/*
 * Builds a non-modal, tabbed dialog for one symbol. The private Tabs helper creates every tab's
 * content during construction, records each tab's index and builds the save button. The save
 * button writes the edited descriptions and properties back to the symbol. The public constructor
 * decides editability before anything is built, so the editors, the property cells and the save
 * button all follow one flag. Attribute types connected to the symbol's type are split by data
 * type: rich-text types become HTML editors, and all other types become rows of a two-column
 * table.
 */
package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Shows a symbol as the store holds it, a tab for each visible tab type in
 * order. Its descriptions and properties can be edited and saved, unless it
 * is approved and was not opened to edit its locked revision.
 */
public class ObjectInfoDialog extends UIDialog {

    /**
     * Data type id that marks an attribute as rich text; such attributes get an HTML editor
     * instead of a table row.
     */
    private static final String RICH_TEXT = "se.pelrabex.rich.text";

    public ObjectInfoDialog(Frame owner, MTCompleteSymbol symbol, String tab) {
        // A locked revision is editable only when the tab argument is "edit-locked-revision".
        // select does not recognise that name, so it falls back to the Properties tab.
        this(owner, new Tabs(symbol, !symbol.isRevisionLocked() || "edit-locked-revision".equals(tab)), tab);
    }

    private ObjectInfoDialog(Frame owner, Tabs tabs, String tab) {
        // The Tabs helper is built in the arguments of the delegating call because its pane, title
        // and button are needed by the super call, which must come first.
        super(owner, false, tabs.symbol.getTitle(), tabs.pane, tabs.saveButton());
        tabs.select(tab);
    }

    /**
     * @return the tab types, all visible, in their order
     */
    static List<OrderedObjectTabType> getTabTypes() {
        List<OrderedObjectTabType> types = new ArrayList<>();
        for (OrderedObjectTabType.TabType type : OrderedObjectTabType.TabType.values()) {
            // The order is the enum ordinal, so tabs appear in the order TabType declares them.
            types.add(new OrderedObjectTabType(type, true, type.ordinal()));
        }
        return types;
    }

    private static class Tabs {

        private final ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        private final MTStore store = ExtensionFramework.getStore();
        private final MTCompleteSymbol symbol;
        private final boolean editable;
        private final JTabbedPane pane = new JTabbedPane();
        /**
         * Maps each tab type to its index in the pane; types whose tab was not added are absent,
         * and select checks for them.
         */
        private final Map<OrderedObjectTabType.TabType, Integer> indices = new LinkedHashMap<>();
        private final Map<MTAttributeType, JEditorPane> descriptions = new LinkedHashMap<>();
        /**
         * Holds each editor's text just after it was filled. The HTML editor rewrites markup, so
         * comparing against this text, not the stored value, shows whether the user changed
         * anything.
         */
        private final Map<MTAttributeType, String> loadedDescriptions = new LinkedHashMap<>();
        /**
         * Two columns, attribute name and value; row i belongs to propertyTypes.get(i).
         */
        private final DefaultTableModel properties = new DefaultTableModel(0, 2);
        private final List<MTAttributeType> propertyTypes = new ArrayList<>();
        /**
         * Assigned when the Properties tab is built; the save button reads it.
         */
        private JTable propertyTable;

        Tabs(MTCompleteSymbol symbol, boolean editable) {
            this.symbol = symbol;
            this.editable = editable;
            getTabTypes().stream().filter(OrderedObjectTabType::isVisible)
                    .sorted((a, b) -> Integer.compare(a.getOrder(), b.getOrder()))
                    .forEach(type -> {
                        // The tab count before the tab is added equals the index the new tab
                        // receives.
                        indices.put(type.getType(), pane.getTabCount());
                        pane.addTab(bundle.getString(type.getType().getResourceBundleKey()), content(type.getType()));
                    });
        }

        private JComponent content(OrderedObjectTabType.TabType type) {
            List<String> lines = new ArrayList<>();
            switch (type) {
                case Title:
                    for (MTLanguage language : store.getCurrentLanguages()) {
                        lines.add(language + ": " + symbol.getTitle(language));
                    }
                    break;
                case Documents:
                    lines.addAll(symbol.getConnectedDocuments());
                    symbol.getExtensionDocumentProviders().forEach(provider -> lines.addAll(symbol.getExtensionDocuments(provider)));
                    break;
                case Relationships:
                    // Each edge is expanded to reach both of its ends, giving a line with the
                    // from-symbol's title, an arrow, then the to-symbol's title.
                    for (MTEdgeHeader edge : store.getModelStore().findEdgeHeaders(symbol.findEdgeIDs())) {
                        MTCompleteEdge complete = (MTCompleteEdge) edge.expand();
                        lines.add(complete.getFrom().getSymbol().getTitle() + " \u2192 " + complete.getTo().getSymbol().getTitle());
                    }
                    break;
                case Participates:
                    // Loads every model of the current workspace and lists the ones whose symbols
                    // contain this symbol.
                    for (MTModelHeader model : store.getCurrentWorkspace().findModelHeaders()) {
                        if (((MTCompleteModel) model.load()).getSymbols().contains(symbol)) {
                            lines.add(model.getTitle());
                        }
                    }
                    break;
                case Permissions:
                    // Describes only the current user, with one of two texts chosen by the
                    // edit-approved privilege.
                    lines.add(store.getCurrentUser().getUserName() + ": " + bundle.getString(
                            store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED)
                                    ? "ObjectInfoDialog.editApproved" : "ObjectInfoDialog.editEditable"));
                    break;
                case Properties:
                    return properties();
                case Revision:
                    lines.add(bundle.getString(symbol.isRevisionLocked() ? "ObjectInfoDialog.approved" : "ObjectInfoDialog.editable"));
                    break;
                case Descriptions:
                    return descriptions();
                case Lists:
                    symbol.findBreakdownHeaders().forEach(model -> lines.add(model.getTitle()));
                    break;
            }
            // Every tab built from lines ends as a scrolling list of plain strings.
            return new JScrollPane(new JList<>(lines.toArray(new String[0])));
        }

        private List<MTAttributeType> connected(boolean richText) {
            List<MTAttributeType> types = new ArrayList<>();
            for (MTAttributeType type : store.getCurrentRepository().findAttributeTypes()) {
                // A type qualifies when the symbol's type is among its connected symbol types and
                // its rich-text status equals the flag. Each connected type therefore lands in
                // exactly one of the two tabs.
                if (type.getConnectedSymbolTypes().containsKey(symbol.getType()) && RICH_TEXT.equals(type.getDataType()) == richText) {
                    types.add(type);
                }
            }
            return types;
        }

        private JComponent properties() {
            properties.setColumnIdentifiers(new String[] { bundle.getString("ObjectInfoDialog.attribute"),
                bundle.getString("ObjectInfoDialog.value") });
            for (MTAttributeType type : connected(false)) {
                propertyTypes.add(type);
                properties.addRow(new Object[] { type.getName(), symbol.getAttributeValue(type) });
            }
            // Only the value column is editable, and only when the dialog is editable.
            propertyTable = new JTable(properties) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return editable && column == 1;
                }
            };
            return new JScrollPane(propertyTable);
        }

        private JComponent descriptions() {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            for (MTAttributeType type : connected(true)) {
                String value = symbol.getAttributeValue(type);
                // A missing value shows as an empty document.
                JEditorPane editor = new JEditorPane("text/html", value == null ? "" : value);
                editor.setEditable(editable);
                descriptions.put(type, editor);
                loadedDescriptions.put(type, editor.getText());
                panel.add(new JLabel(type.getName()));
                panel.add(new JScrollPane(editor));
            }
            return panel;
        }

        void select(String tab) {
            // Only "description" and "documents" map to their own tabs; any other non-null name
            // selects Properties. A null name leaves the first tab selected.
            OrderedObjectTabType.TabType type = "description".equals(tab) ? OrderedObjectTabType.TabType.Descriptions
                    : "documents".equals(tab) ? OrderedObjectTabType.TabType.Documents
                    : OrderedObjectTabType.TabType.Properties;
            if (indices.containsKey(type) && tab != null) {
                pane.setSelectedIndex(indices.get(type));
            }
        }

        JButton saveButton() {
            JButton save = new JButton(bundle.getString("ApplicationSettingsDialog.save"));
            save.setEnabled(editable);
            save.addActionListener(e -> {
                // an untouched description keeps its value, an emptied one is empty
                descriptions.forEach((type, editor) -> {
                    if (!editor.getText().equals(loadedDescriptions.get(type))) {
                        // A document length of zero detects an editor with no visible text, whose
                        // getText would still return an HTML skeleton, and stores an empty string
                        // instead.
                        symbol.setAttributeValue(type, editor.getDocument().getLength() == 0 ? "" : editor.getText());
                    }
                });
                // Commits a cell that is still being edited, so its typed value is in the model
                // before the rows are read.
                if (propertyTable.isEditing()) {
                    propertyTable.getCellEditor().stopCellEditing();
                }
                // Every property row is written back, changed or not; an untouched row writes the
                // value it was loaded with.
                for (int row = 0; row < propertyTypes.size(); row++) {
                    symbol.setAttributeValue(propertyTypes.get(row), (String) properties.getValueAt(row, 1));
                }
                // save runs once all attributes are set, and the dialog closes only if it returns
                // without throwing.
                symbol.save();
                SwingUtilities.getWindowAncestor(save).dispose();
            });
            return save;
        }
    }
}
