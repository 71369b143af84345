/*
 * Runs an embedded Apache Felix OSGi framework as a static singleton shared by the program. start
 * builds the framework with the extension API packages exported at the program's version,
 * registers the program's own services, then installs and starts the plug-in jars; close stops it
 * and clears the static state so the accessors report no framework. The lookup helpers return null
 * while no framework runs. The store is one static object that lives across start and close, so
 * every start registers the same instance.
 */
package se.pelrabex.extender;

import galvovan.AppData;
import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.activation.LicenseServerActivation;
import se.pelrabex.extender.imageexport.EMFImageExporter;
import se.pelrabex.extender.imageexport.EPSImageExporter;
import se.pelrabex.extender.imageexport.PNGImageExporter;
import se.pelrabex.extender.imageexport.SVGImageExporter;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.actions.ScriptActions;
import se.pelrabex.mt.store.Store;
import se.pelrabex.mt.store.StoreConnectionFactory;
import se.pelrabex.mt.types.CoreModelExtension;
import se.pelrabex.renderer.SimpleRendererService;

/**
 * The extension framework: an embedded OSGi framework that exports the
 * extension API, holds the program's own services and runs the plug-ins of
 * the extensions folder.
 */
public class ExtensionFramework {

    private static final Logger LOG = Logger.getLogger(ExtensionFramework.class.getName());

    private static final String[] API_PACKAGES = {
        "se.pelrabex.extensions",
        "se.pelrabex.extensions.actions",
        "se.pelrabex.extensions.activation",
        "se.pelrabex.extensions.attribute",
        "se.pelrabex.extensions.datasources",
        "se.pelrabex.extensions.drawable",
        "se.pelrabex.extensions.imageexport",
        "se.pelrabex.extensions.renderer",
        "se.pelrabex.extensions.repoconfig",
        "se.pelrabex.extensions.router",
        "se.pelrabex.extensions.store",
        "se.pelrabex.extensions.store.connection",
        "se.pelrabex.extensions.store.event",
        "se.pelrabex.extensions.store.query",
        "se.pelrabex.extensions.type",
        "se.pelrabex.extensions.type.rule",
        "se.pelrabex.extensions.ui",
        "se.pelrabex.extensions.ui.modeling",
        "se.pelrabex.extensions.ui.widgets",
        "se.pelrabex.extensions.uploadservice"
    };

    private static final Store STORE = new Store();

    private static Felix felix;
    private static ExtensionsHelperImpl helper;

    /**
     * Starts the framework, registers the program's services and installs and
     * starts every jar of the extensions folder.
     */
    public static synchronized void start() throws BundleException {
        // The program version is parsed and rewritten in OSGi form, so "2.1" becomes "2.1.0"; each
        // API package is joined as "package;version=2.1.0", separated by commas.
        String version = Version.parseVersion(Application.getVersion()).toString();
        StringBuilder exports = new StringBuilder();
        for (String apiPackage : API_PACKAGES) {
            exports.append(exports.length() == 0 ? "" : ",").append(apiPackage).append(";version=").append(version);
        }
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(AppData.getFolder(), "felix-cache").getPath());
        // The bundle cache in the application folder is wiped on the first init of each framework
        // instance, so plug-ins are installed fresh from the jars on every start.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, exports.toString());
        // the program sets the JVM's URL handlers itself
        config.put("felix.service.urlhandlers", "false");
        felix = new Felix(config);
        felix.start();

        BundleContext ctx = felix.getBundleContext();
        // The program's services are registered before any plug-in is installed, so plug-ins find
        // them when they start.
        ctx.registerService(MTStore.class, STORE, null);
        ctx.registerService(MTConnectionFactory.class, new StoreConnectionFactory(STORE), null);
        ctx.registerService(ModelExtension.class, new CoreModelExtension(), null);
        for (ModelImageExporter exporter : new ModelImageExporter[] {
                new PNGImageExporter(), new SVGImageExporter(), new EMFImageExporter(), new EPSImageExporter() }) {
            ctx.registerService(ModelImageExporter.class, exporter, null);
        }
        ctx.registerService(Actions.class, new ScriptActions(), null);
        ctx.registerService(RepositoryConfiguration.class, RepositoryConfigurationDudemeister.instance(), null);
        SimpleRendererService renderer = new SimpleRendererService();
        ctx.registerService(RendererService.class, renderer, null);
        // The one renderer object is registered under two service interfaces.
        ctx.registerService(DrawableIconFactory.class, renderer, null);
        // The highest ranking makes this activation the one that getServiceReference picks over
        // any other Activation service, for example one from a plug-in.
        ctx.registerService(Activation.class, new LicenseServerActivation(),
                FrameworkUtil.asDictionary(Map.of(Constants.SERVICE_RANKING, Integer.MAX_VALUE)));
        helper = new ExtensionsHelperImpl(ctx);

        // listFiles gives null when the folder cannot be read, and the loop then installs nothing.
        File[] jars = AppData.getExtensionsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        List<Bundle> plugins = new ArrayList<>();
        // All jars are installed before any is started, so a plug-in can resolve against another
        // plug-in installed later in the list; a jar that fails to install or start is logged and
        // skipped.
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                plugins.add(ctx.installBundle(jar.toURI().toString()));
            } catch (BundleException ex) {
                LOG.log(Level.SEVERE, "Could not install extension " + jar, ex);
            }
        }
        for (Bundle plugin : plugins) {
            try {
                plugin.start();
            } catch (BundleException ex) {
                LOG.log(Level.SEVERE, "Could not start extension " + plugin.getLocation(), ex);
            }
        }
    }

    /**
     * Stops the framework and with it every plug-in.
     */
    public static synchronized void close() {
        // Calling close with no framework running does nothing.
        if (felix == null) {
            return;
        }
        try {
            felix.stop();
            // Waits up to 10000 ms for the stop to finish; the static state is cleared even when
            // stopping fails.
            felix.waitForStop(10000);
        } catch (BundleException | InterruptedException ex) {
            LOG.log(Level.SEVERE, "Could not stop the extension framework", ex);
        }
        felix = null;
        helper = null;
    }

    public static synchronized BundleContext getContext() {
        return felix == null ? null : felix.getBundleContext();
    }

    /**
     * @return the plug-ins: every bundle but the framework's own
     */
    public static Iterable<Bundle> getInstalledPlugins() {
        List<Bundle> plugins = new ArrayList<>(Arrays.asList(getContext().getBundles()));
        // Bundle id 0 is the OSGi system bundle, the framework itself.
        plugins.remove(getContext().getBundle(0));
        return plugins;
    }

    public static ServiceTracker createServiceTracker(String className) {
        return new ServiceTracker(getContext(), className, null);
    }

    public static MTStore getStore() {
        return STORE;
    }

    public static ExtensionsHelper getExtensionsHelper() {
        return helper;
    }

    /**
     * @return a service of the class, or null if none is registered
     */
    public static <T> T getService(Class<T> cls) {
        BundleContext ctx = getContext();
        // Returns null when no framework runs or no service of the class is registered; with
        // several, the framework picks by ranking.
        ServiceReference<T> reference = ctx == null ? null : ctx.getServiceReference(cls);
        return reference == null ? null : ctx.getService(reference);
    }

    /**
     * @return a service registered under the class name that matches the
     *         filter (null for any), or null if there is none
     */
    public static Object getService(String className, String filter) {
        BundleContext ctx = getContext();
        try {
            ServiceReference<?>[] references = ctx == null ? null : ctx.getServiceReferences(className, filter);
            // Of several matches only the first returned reference is used; a filter that fails to
            // parse is logged and gives null.
            return references == null ? null : ctx.getService(references[0]);
        } catch (InvalidSyntaxException ex) {
            LOG.log(Level.SEVERE, "Bad service filter " + filter, ex);
            return null;
        }
    }

    /**
     * @return the services of the class, in a list of the caller's own
     */
    public static <T> List<T> getServices(Class<T> cls) {
        return helper.getServices(cls);
    }
}
