/*
 * Keeps a page list parallel to the tabs, so that tab i shows pages.get(i). Tab selection changes
 * become BinderEvents for the registered listeners, and each page's title and icon changes update
 * its tab.
 */
package se.pelrabex.mt.osgi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;

/**
 * The pages of the shell as tabs; selecting a tab selects its page.
 */
public class BinderImpl extends JTabbedPane implements Binder {

    private static final int ICON_SIZE = 24;

    /**
     * Index-aligned with the tabs and with pageListeners.
     */
    private final List<Page<?>> pages = new ArrayList<>();
    private final List<BinderListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ChangeListener> pageListeners = new ArrayList<>();
    /**
     * Set during a removal so that the intermediate selection change fires nothing.
     */
    private boolean removing;

    public BinderImpl() {
        addChangeListener(e -> {
            if (!removing) {
                firePageSelected();
            }
        });
    }

    private void firePageSelected() {
        BinderEvent event = new BinderEvent(this, getSelectedPage());
        for (BinderListener listener : listeners) {
            listener.pageSelected(event);
        }
    }

    public void addPage(Page<?> page) {
        ChangeListener titleListener = e -> {
            // Looked up on each change because earlier removals shift the indices.
            int index = pages.indexOf(page);
            setTitleAt(index, page.getTitle());
            setIconAt(index, page.getIcon(ICON_SIZE));
        };
        // The page is listed before addTab because adding the first tab selects it, and the
        // resulting event reads pages.get(0).
        pages.add(page);
        pageListeners.add(titleListener);
        page.addChangeListener(titleListener);
        addTab(page.getTitle(), page.getIcon(ICON_SIZE), page.getComponent());
    }

    public void removePage(Page<?> page) {
        int index = pages.indexOf(page);
        // The page must be present; an index of -1 makes this remove throw.
        page.removeChangeListener(pageListeners.remove(index));
        removing = true;
        removeTabAt(index);
        pages.remove(index);
        removing = false;
        // Fires once, after the tabs and the lists agree again.
        firePageSelected();
    }

    public List<Page<?>> getPages() {
        // A copy, so callers cannot break the alignment.
        return new ArrayList<>(pages);
    }

    public void select(Page<?> page) {
        setSelectedIndex(pages.indexOf(page));
    }

    @Override
    public Page getSelectedPage() {
        int index = getSelectedIndex();
        return index < 0 ? null : pages.get(index);
    }

    @Override
    public void addBinderListener(BinderListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeBinderListener(BinderListener listener) {
        listeners.remove(listener);
    }
}
