/*
 * Registers itself as a HelpActionProvider when its bundle starts, contributing one Help menu item
 * labelled Plug-in help, built anew on each call.
 */
package galvovan.repository.manager;

import java.util.Collection;
import java.util.List;

import javax.swing.JMenuItem;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.ui.HelpActionProvider;

/**
 * A plug-in that adds an item to the Help menu.
 */
public class HelpPlugin implements BundleActivator, HelpActionProvider {

    @Override
    public void start(BundleContext context) {
        // Registered with no service properties, so it gets the default ranking.
        context.registerService(HelpActionProvider.class, this, null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    @Override
    public Collection<? extends JMenuItem> getHelpItems() {
        return List.of(new JMenuItem("Plug-in help"));
    }
}
