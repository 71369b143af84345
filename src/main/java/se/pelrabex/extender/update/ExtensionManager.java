/*
 * Reads the update site's extensions.xml once per manager and caches it as a list of extensions
 * cut down to the versions that suit this program, then matches installed bundles to that list by
 * name to find newer versions. Installing downloads the jar through a temp file into the
 * extensions folder, copies its resources beside it, and installs and starts the bundle. Updating
 * moves the old jar to extensions-backup, feeds the downloaded jar to the bundle, moves the backup
 * back if that fails, and then refreshes the bundle's wiring. Progress goes to an InstallCallback,
 * and failures surface as displayable ExtensionManagerExceptions.
 */
package se.pelrabex.extender.update;

import galvovan.AppData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.wiring.FrameworkWiring;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.InstallCallback;

/**
 * Installs and updates the plug-ins of the extensions folder from an update
 * site: a folder or web address holding extensions.xml, a list of extension
 * elements, and the jars it names (relative to the site). An extension's
 * name is the Bundle-Name of its jar.
 */
public class ExtensionManager {

    /**
     * Base that extensions.xml, download URLs and resources are resolved against; runGUI ends it
     * with a slash, so new URL(site, path) appends the path instead of replacing the site's last
     * path segment.
     */
    private final URL site;
    /**
     * Null until getCompatible reads the site successfully, then the cached list; it is only
     * touched under getCompatible's lock.
     */
    private List<Extension> extensions;

    /**
     * What the site offers for an installed extension.
     */
    public static class UpdateInfo {

        /**
         * The extension built from the installed bundle, paired with the site's entry of the same
         * name.
         */
        private final Extension installed;
        private final Extension available;

        UpdateInfo(Extension installed, Extension available) {
            this.installed = installed;
            this.available = available;
        }

        public Extension getInstalled() {
            return installed;
        }

        /**
         * @return the site's extension, with the versions that suit this
         *         program
         */
        public Extension getAvailable() {
            return available;
        }
    }

    public ExtensionManager(URL site) {
        this.site = site;
    }

    /**
     * @return the site's extensions with the versions that suit this program,
     *         read once
     */
    private synchronized List<Extension> getCompatible() throws ExtensionManagerException {
        // A failed read leaves the field null, so the next call tries the site again.
        if (extensions == null) {
            URL list = resolve("extensions.xml");
            try (InputStream in = list.openStream()) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                NodeList nodes = document.getDocumentElement().getElementsByTagName("extension");
                List<Extension> read = new ArrayList<>();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Extension compatible = new Extension(nodes.item(i)).makeCompatible();
                    // Entries left with no version after makeCompatible offer nothing this program
                    // can use and are dropped.
                    if (compatible.getVersion() != null) {
                        read.add(compatible);
                    }
                }
                extensions = read;
            } catch (ExtensionManagerException ex) {
                // Passed on unchanged so its own message is not wrapped in the generic read
                // failure below.
                throw ex;
            } catch (Exception ex) {
                throw new ExtensionManagerException("Could not read " + list + ": " + ex.getMessage(), ex, true);
            }
        }
        return extensions;
    }

    private URL resolve(String path) throws ExtensionManagerException {
        try {
            // A relative path is resolved against the site, while an absolute address in path is
            // used as it stands; a malformed one raises MalformedURLException, which is an
            // IOException.
            return new URL(site, path);
        } catch (IOException ex) {
            throw new ExtensionManagerException("Bad address " + path + ": " + ex.getMessage(), ex, true);
        }
    }

    /**
     * @return the site's extensions that suit this program and install
     *         themselves
     */
    public List<Extension> getKnownCompatible() throws ExtensionManagerException {
        List<Extension> known = new ArrayList<>();
        for (Extension extension : getCompatible()) {
            // Entries that are not auto-installable are left to the user and are not returned
            // here.
            if (extension.isAutoInstallable()) {
                known.add(extension);
            }
        }
        return known;
    }

    public Extension createExtensionFromBundle(Bundle bundle) {
        String name = bundle.getHeaders().get(Constants.BUNDLE_NAME);
        // Without a Bundle-Name header the symbolic name becomes the name, so such a bundle only
        // matches a site entry with that name.
        return new Extension(bundle.getSymbolicName(), name == null ? bundle.getSymbolicName() : name,
                false, true, false, bundle.getVersion().toString(), true);
    }

    public Optional<UpdateInfo> getUpdateInfo(Extension installed) throws ExtensionManagerException {
        for (Extension extension : getCompatible()) {
            // Matching is by name alone and the first entry wins; later entries with the same name
            // are ignored.
            if (extension.getName().equals(installed.getName())) {
                return Optional.of(new UpdateInfo(installed, extension));
            }
        }
        return Optional.empty();
    }

    /**
     * @return the site's versions of the extension that suit this program and
     *         are newer than the installed one
     */
    public List<Extension.Version> getUpdatable(Extension installed) throws ExtensionManagerException {
        List<Extension.Version> newer = new ArrayList<>();
        Optional<UpdateInfo> info = getUpdateInfo(installed);
        if (info.isPresent()) {
            for (Extension.Version version : info.get().getAvailable().getVersions()) {
                // Strictly newer only: with 2.0 installed and 1.9, 2.0 and 2.1 offered, just 2.1
                // is kept.
                if (version.compareTo(installed.getVersion()) > 0) {
                    newer.add(version);
                }
            }
        }
        return newer;
    }

    /**
     * @return the site's extension that updates the bundle, or null if it has
     *         no newer version
     */
    public Extension findCompatible(Bundle bundle) throws ExtensionManagerException {
        Extension installed = createExtensionFromBundle(bundle);
        List<Extension.Version> newer = getUpdatable(installed);
        // newer is empty whenever getUpdateInfo found no entry, so get() here always has a value.
        return newer.isEmpty() ? null : getUpdateInfo(installed).get().getAvailable();
    }

    /**
     * Downloads the extension's jar and resources into the extensions folder,
     * then installs and starts the bundle.
     */
    public void installExtension(Extension extension, InstallCallback callback) throws ExtensionManagerException {
        File jar = download(extension, callback);
        try {
            // The location is a file: URI, which updateExtension later turns back into the jar's
            // File.
            ExtensionFramework.getContext().installBundle(jar.toURI().toString()).start();
        } catch (BundleException ex) {
            throw new ExtensionManagerException("Could not start " + extension.getName() + ": " + ex.getMessage(), ex, true);
        }
        callback.extensionInstalled(extension, jar);
    }

    /**
     * Backs the bundle's jar up, downloads the extension's newest version in
     * its place and updates the bundle to it.
     */
    public void updateExtension(Bundle bundle, Extension extension, InstallCallback callback) throws ExtensionManagerException {
        try {
            // Needs the bundle's location to be a file: URL, as installExtension sets it.
            File old = new File(new URL(bundle.getLocation()).toURI());
            File backup = new File(new File(AppData.getFolder(), "extensions-backup"), old.getName());
            Files.createDirectories(backup.getParentFile().toPath());
            // The jar is moved rather than copied, which frees its name for the download; an older
            // backup with the same file name is overwritten.
            Files.move(old.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            callback.extensionBackuped(extension, backup);
            File jar = null;
            try {
                jar = download(extension, callback);
                try (InputStream in = Files.newInputStream(jar.toPath())) {
                    bundle.update(in);
                }
            } catch (Exception ex) {
                // the bundle keeps the old version: put its jar back in place of the new one
                if (jar != null) {
                    Files.deleteIfExists(jar.toPath());
                }
                Files.move(backup.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The outer catch wraps this, so a download failure is reported as "Could not
                // update".
                throw ex;
            }
            // refreshBundles returns at once; the listener counts the latch down when the refresh
            // finishes.
            CountDownLatch refreshed = new CountDownLatch(1);
            // Bundle 0 is the framework's system bundle, which adapts to FrameworkWiring.
            ExtensionFramework.getContext().getBundle(0).adapt(FrameworkWiring.class)
                    .refreshBundles(Collections.singleton(bundle), event -> refreshed.countDown());
            // The result of await is ignored, so after a minute the update goes on and is reported
            // whether or not the refresh has finished.
            refreshed.await(1, TimeUnit.MINUTES);
            callback.extensionUpdated(extension, jar);
        } catch (Exception ex) {
            // Any failure, including InterruptedException and an ExtensionManagerException from
            // download, is wrapped again here.
            throw new ExtensionManagerException("Could not update " + extension.getName() + ": " + ex.getMessage(), ex, true);
        }
    }

    /**
     * @return the jar, in the extensions folder
     */
    private File download(Extension extension, InstallCallback callback) throws ExtensionManagerException {
        File folder = AppData.getExtensionsFolder();
        // The jar is named after the last segment of the download path, so "jars/report-2.1.jar"
        // becomes report-2.1.jar in the extensions folder, replacing any file of that name.
        URL url = resolve(extension.getVersion().getDownloadUrl());
        File jar = new File(folder, new File(url.getPath()).getName());
        File temp = null;
        try {
            Files.createDirectories(folder.toPath());
            // Downloading to a temp file keeps a partial jar out of the extensions folder; only a
            // finished download is moved in.
            temp = File.createTempFile("extension", ".jar");
            URLConnection connection = url.openConnection();
            // Is -1 when the server sends no length, as InstallCallback's totalBytes allows.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(temp.toPath())) {
                byte[] buffer = new byte[8192];
                long read = 0;
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    read += n;
                    // Reports the running total after each chunk, so with 20000 bytes the callback
                    // sees 8192, 16384 and 20000.
                    callback.extensionDownloading(extension, read, total);
                }
            }
            callback.extensionDownloaded(extension, temp);
            Files.move(temp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Each resource is resolved against the site and saved under its last path segment,
            // overwriting a file of that name.
            for (String resource : extension.getResources()) {
                URL resourceURL = resolve(resource);
                try (InputStream in = resourceURL.openStream()) {
                    Files.copy(in, new File(folder, new File(resourceURL.getPath()).getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ex) {
            if (temp != null) {
                // Once the jar has been moved in, the temp file no longer exists and this delete
                // does nothing; a failed resource copy leaves the jar in the folder.
                temp.delete();
            }
            throw new ExtensionManagerException("Could not download " + url + ": " + ex.getMessage(), ex, true);
        }
        return jar;
    }
}
