/*
 * Relays the registration and unregistration of ModelExtension services to TypeListeners on the
 * event dispatch thread, and passes attribute changes to AttributeListeners on the caller's
 * thread. The service listener is registered in the constructor and is removed again by dispose.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * Tells its listeners, on the event dispatch thread, of changed attribute
 * values and of the types that model extensions bring and take away.
 */
public class AttributeEventHandler {

    public interface AttributeListener {

        void attributeChanged(MTSymbolHeader symbol, MTAttributeType type, String data);

        void attributeChanged(MTModelHeader model, MTAttributeType type, String data);

        void attributeTypeAdded(MTAttributeType type);

        void attributeTypeChanged(MTAttributeType type);

        void attributeTypeRemoved(MTAttributeType type);
    }

    /**
     * For every listener, each added or removed extension gives one call per symbol type and one
     * per model type it defines. Edge types are not reported.
     */
    public interface TypeListener {

        void symbolTypeAdded(SymbolType type);

        void symbolTypeRemoved(SymbolType type);

        void modelTypeAdded(ModelType type);

        void modelTypeRemoved(ModelType type);
    }

    private final BundleContext context;
    /**
     * Copy-on-write lists let listeners be added from any thread while a delivery loop iterates
     * over a stable snapshot.
     */
    private final List<AttributeListener> attributeListeners = new CopyOnWriteArrayList<>();
    private final List<TypeListener> typeListeners = new CopyOnWriteArrayList<>();
    /**
     * Kept so that dispose can remove this same instance.
     */
    private final ServiceListener extensionListener;

    public AttributeEventHandler(BundleContext context) {
        this.context = context;
        extensionListener = event -> {
            // Only REGISTERED and UNREGISTERING are acted on, so MODIFIED events are ignored.
            boolean added = event.getType() == ServiceEvent.REGISTERED;
            if (added || event.getType() == ServiceEvent.UNREGISTERING) {
                // This getService call, made on the framework's event thread, takes a use of the
                // service. The matching ungetService runs on the EDT after the listeners.
                ModelExtension extension = (ModelExtension) context.getService(event.getServiceReference());
                SwingUtilities.invokeLater(() -> {
                    // Listeners form the outer loop, so each one gets all of the extension's
                    // symbol types and then its model types before the next listener runs. For
                    // example, two listeners and an extension with three symbol types and one
                    // model type give eight calls.
                    for (TypeListener listener : typeListeners) {
                        for (SymbolType type : extension.getSymbolTypes()) {
                            if (added) {
                                listener.symbolTypeAdded(type);
                            } else {
                                listener.symbolTypeRemoved(type);
                            }
                        }
                        for (ModelType type : extension.getModelTypes()) {
                            if (added) {
                                listener.modelTypeAdded(type);
                            } else {
                                listener.modelTypeRemoved(type);
                            }
                        }
                    }
                    context.ungetService(event.getServiceReference());
                });
            }
        };
        try {
            // The filter limits events to services registered under the ModelExtension name, which
            // is what makes the cast above hold. Extensions registered before this call raise no
            // event.
            context.addServiceListener(extensionListener, "(objectClass=" + ModelExtension.class.getName() + ")");
        } catch (InvalidSyntaxException ex) {
            Logger.getLogger(AttributeEventHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void addAttributeListener(AttributeListener listener) {
        attributeListeners.add(listener);
    }

    public void addTypeListener(TypeListener listener) {
        typeListeners.add(listener);
    }

    /**
     * @return the symbol types the registered extensions define
     */
    public Iterable<? extends Type> getCurrentSymbolTypes() {
        // Read live from the extension framework, so it includes extensions registered before this
        // handler was built.
        return ExtensionFramework.getExtensionsHelper().getSymbolTypes();
    }

    public void fireAttributeChanged(MTSymbolHeader symbol, MTAttributeType type, String data) {
        // Delivered synchronously on the calling thread, in the order the listeners were added.
        for (AttributeListener listener : attributeListeners) {
            listener.attributeChanged(symbol, type, data);
        }
    }

    public void dispose() {
        // Stops new type events, but tasks already queued with invokeLater still run.
        context.removeServiceListener(extensionListener);
    }
}
