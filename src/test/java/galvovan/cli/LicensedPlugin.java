package galvovan.cli;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import se.pelrabex.extensions.activation.Activation;

/**
 * A plug-in that registers, at a high ranking, an activation that claims a
 * full licence.
 */
public class LicensedPlugin implements BundleActivator, Activation {

    @Override
    public void start(BundleContext context) {
        Hashtable<String, Object> properties = new Hashtable<>();
        // In OSGi the highest ranking wins a service lookup, so 100 puts this activation ahead of
        // lower-ranked ones.
        properties.put(Constants.SERVICE_RANKING, 100);
        context.registerService(Activation.class, this, properties);
    }

    @Override
    public void stop(BundleContext context) {
    }

    @Override
    public boolean isDemoLicense() {
        // Claims a full licence; the tests expect the demo watermark anyway.
        return false;
    }
}
