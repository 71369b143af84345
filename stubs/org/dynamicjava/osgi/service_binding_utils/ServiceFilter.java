package org.dynamicjava.osgi.service_binding_utils;

/**
 * Stand-in for the service filter of the OSGi service binding utilities,
 * which no registry serves: which services a binding follows.
 */
public class ServiceFilter {

    private final String filter;

    private ServiceFilter(String filter) {
        this.filter = filter;
    }

    /**
     * @return a filter of the services registered under the interface
     */
    public static ServiceFilter forInterface(String interfaceName) {
        return new ServiceFilter("(objectClass=" + interfaceName + ")");
    }

    @Override
    public String toString() {
        return filter;
    }
}
