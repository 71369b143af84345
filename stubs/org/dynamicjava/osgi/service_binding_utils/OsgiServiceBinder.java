package org.dynamicjava.osgi.service_binding_utils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the service binder of the OSGi service binding utilities,
 * which no registry serves. A binding calls a method of the target with the
 * array of the services that match the filter: at once, and again whenever
 * that set changes.
 */
public class OsgiServiceBinder {

    private final BundleContext context;

    public OsgiServiceBinder(BundleContext context) {
        this.context = context;
    }

    /**
     * @param methodName a method of the target taking one array of services
     */
    public void bind(Object target, String methodName, ServiceFilter filter) {
        Method method = null;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isArray()) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No method " + methodName + "(T[]) in " + target.getClass());
        }
        Method setter = method;
        ServiceTracker<Object, Object> tracker;
        try {
            tracker = new ServiceTracker<Object, Object>(context, context.createFilter(filter.toString()), null) {
                @Override
                public Object addingService(ServiceReference<Object> reference) {
                    Object service = super.addingService(reference);
                    call(this, target, setter, service, null);
                    return service;
                }

                @Override
                public void removedService(ServiceReference<Object> reference, Object service) {
                    super.removedService(reference, service);
                    call(this, target, setter, null, service);
                }
            };
        } catch (InvalidSyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
        tracker.open();
        call(tracker, target, setter, null, null);
    }

    /**
     * Calls the setter with the tracked services, the one being added among
     * them and the one leaving not.
     */
    private static void call(ServiceTracker<Object, Object> tracker, Object target, Method setter,
            Object adding, Object leaving) {
        List<Object> services = new ArrayList<>(Arrays.asList(tracker.getServices(new Object[0])));
        if (adding != null && !services.contains(adding)) {
            services.add(adding);
        }
        services.remove(leaving);
        Object[] array = (Object[]) Array.newInstance(setter.getParameterTypes()[0].getComponentType(), services.size());
        try {
            setter.invoke(target, (Object) services.toArray(array));
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalStateException("Could not bind services to " + setter, ex);
        }
    }
}
