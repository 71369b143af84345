/*
 * Models an installable extension and its versions, built either from direct values or from an XML
 * catalog element. XML parsing first reads fields through DOM tag lookups; if anything there
 * throws, it logs a warning and re-reads every field with XPath queries relative to the node. Both
 * paths end the same way: the versions are sorted ascending and the last one becomes the current
 * version. Versions are ordered by comparing dot-separated fields numerically, with the shorter
 * one padded with zeros. makeCompatible returns a copy that keeps only the versions whose declared
 * range contains the version of a package exported in the OSGi framework, which it finds through a
 * PackageAdmin service tracker.
 */
package se.pelrabex.extender.update;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extender.ExtensionFramework;

/**
 * Two extensions are equal when their names match and their current versions compare equal, so the
 * same name with two different newest versions counts as two extensions.
 */
public class Extension {

    /**
     * Shared by all instances; within this class it is read only to build the error message in
     * Version.getDownloadUrl.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private String name;
    private String id;
    private boolean licenseRequired;
    private boolean showWithoutLicense;
    private String url;
    private String infoURL;
    private String releaseNotesURL;
    private String description;
    private String vendor;
    /**
     * Kept sorted ascending after each constructor and after makeCompatible, so thisVersion can
     * simply take the last element.
     */
    private List<Version> versions;
    /**
     * The newest version in versions, or null when the list is empty.
     */
    private Version thisVersion;
    /**
     * Only the value constructor can set this to false; both XML paths leave it true.
     */
    private boolean visible = true;
    private boolean isAutoInstallable;

    /**
     * Used only by makeCompatible, which fills every field itself; here only the version list is
     * created so that copies can be appended to it.
     */
    private Extension() {
        versions = new ArrayList<Version>();
    }

    /**
     * Builds an extension with exactly one non-downloadable version. Text fields get empty strings
     * and the two info URLs get null, matching what XML parsing yields when those elements are
     * missing.
     */
    Extension(String id, String name, boolean licenseRequired, boolean showWithoutLicense, boolean isAutoInstallable, String version, boolean visible) {
        this.id = id;
        this.name = name;
        this.isAutoInstallable = isAutoInstallable;
        this.licenseRequired = licenseRequired;
        this.showWithoutLicense = showWithoutLicense;
        this.versions = new ArrayList<Extension.Version>();
        this.versions.add(new Version(version));
        thisVersion = versions.get(0);
        description = "";
        vendor = "";
        url = "";
        infoURL = null;
        releaseNotesURL = null;
        this.visible = visible;
    }

    /**
     * Creates an Extension object from a w3c node element. Reads the element
     * directly and falls back to XPath if that fails.
     *
     * @param n
     */
    Extension(Node n) throws ExtensionManagerException {
        // Created before the try so that the DOM path and the XPath fallback both append to the
        // same list.
        versions = new ArrayList<Extension.Version>();

        try {
            // Only Element nodes take the DOM path; any other node type goes straight to the XPath
            // reads below.
            if (n instanceof Element) {
                Element element = (Element) n;
                // Optional lookups return null when the tag is missing. Note that
                // getElementsByTagName searches descendants at any depth, not just direct
                // children.
                String id = getTextContentByTagName(element, "id", true);
                this.id = ((id == null) ? "n/a" : id);
                // Name is the one required field here: a missing name throws
                // NoSuchElementException, which is caught below and sends parsing to the XPath
                // path.
                name = getTextContentByTagName(element, "name", false);
                // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                // missing tag (null) or any other text gives false.
                licenseRequired = Boolean.parseBoolean(getTextContentByTagName(element, "licenseRequired", true));
                showWithoutLicense = Boolean.parseBoolean(getTextContentByTagName(element, "showWithoutLicense", true));
                String url = getTextContentByTagName(element, "url", true);
                this.url = ((url == null) ? "" : url);
                infoURL = getTextContentByTagName(element, "infoUrl", true);
                releaseNotesURL = getTextContentByTagName(element, "releaseNotesUrl", true);
                String description = getTextContentByTagName(element, "description", true);
                this.description = ((description == null) ? "" : description);
                String vendor = getTextContentByTagName(element, "vendor", true);
                this.vendor = ((vendor == null) ? "" : vendor);
                String isAutoInstallable = getTextContentByTagName(element, "autoinstallable", true);
                this.isAutoInstallable = Boolean.parseBoolean(isAutoInstallable);
                // Only the first versions element is used; item(0) returns null when there is
                // none.
                NodeList versionsNodeList = element.getElementsByTagName("versions");
                Element versionsElement = (Element) versionsNodeList.item(0);
                if (versionsElement == null) {
                    versions = new ArrayList<Version>();
                } else {
                    NodeList versionNodeList = versionsElement.getElementsByTagName("version");
                    for (int vi = 0; vi < versionNodeList.getLength(); ++vi) {
                        // Any exception thrown while building a Version leaves this DOM path and
                        // is caught at the catch below, so the whole extension is then parsed
                        // again with XPath.
                        Version v = new Version(versionNodeList.item(vi));
                        versions.add(v);
                    }
                }
                // Sort versions in ascending order and use the latest for this extension.
                Collections.sort(versions);
                // Example: versions 1.2, 1.10 and 1.9 sort numerically as 1.2, 1.9, 1.10, so
                // thisVersion is 1.10 rather than the string-wise largest, 1.9.
                thisVersion = versions.isEmpty() ? null : versions.get(versions.size() - 1);
                // Returns early so that a successful DOM parse never runs the XPath fallback.
                return;
            }
        } catch (Exception ex) {
            // The failure is logged and swallowed; control then falls through to the XPath reads.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Fast parse path failed, trying XPath", ex);
        }

        // Each helper below sets one field. Some fall back to a default when their element is
        // absent, and the others wrap XPathExpressionException in ExtensionManagerException.
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        // Any failure here, including a missing id element, leaves id as "n/a", the same default
        // the DOM path uses.
        id(xpath, n);
        name(xpath, n);
        licenseRequired(xpath, n);
        // Here a missing element gives true, while the DOM path gives false for the same missing
        // element.
        showWithoutLicense(xpath, n);
        url(xpath, n);
        infoUrl(xpath, n);
        releaseNotesUrl(xpath, n);
        desc(xpath, n);
        vendor(xpath, n);
        // Appends one Version per versions/version element; the versions are sorted afterwards.
        version(xpath, n);
        autoInstallable(xpath, n);
        // Sort versions in ascending order and use the latest for this extension.
        Collections.sort(versions);
        thisVersion = versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    public String getId() {
        return id;
    }

    public boolean isLicenseRequired() {
        return licenseRequired;
    }

    public boolean isAutoInstallable() {
        return isAutoInstallable;
    }

    public boolean isShowWithoutLicense() {
        return showWithoutLicense;
    }

    /**
     * Null when the XML declared no versions, or when makeCompatible filtered all of them out.
     */
    public Version getVersion() {
        return thisVersion;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The description is stored raw and cleaned on every call, so the whitespace rules are applied
     * at read time.
     */
    public String getDescription() {
        return removeWhitespaces(description);
    }

    public String getUrl() {
        return url;
    }

    public String getInfoURL() {
        return infoURL;
    }

    public String getReleaseNotesURL() {
        return releaseNotesURL;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * A read-only view over the live list, not a snapshot.
     */
    public List<Version> getVersions() {
        return Collections.unmodifiableList(versions);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Extension) {
            Extension other = (Extension) o;
            // Version.equals delegates to compareTo, so an extension at "3.0" equals one with the
            // same name at "3.0.0".
            return other.name.equals(this.name) && Objects.equals(other.getVersion(), this.getVersion());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The name and the current version are the same fields equals compares, so equal
        // extensions hash alike.
        hash = 89 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = hash + Objects.hashCode(this.getVersion());
        return hash;
    }

    /**
     * Returns a copy of Extension. Versions which are not compatible with this
     * framework are removed from the copy. If no compatible versions are left,
     * the version of the copy is null.
     * @return 
     */
    public Extension makeCompatible() {
        // The copy starts from the private constructor and gets each field copied explicitly; any
        // new field must be added here too.
        Extension copy = new Extension();
        copy.description = description;
        copy.id = id;
        copy.licenseRequired = licenseRequired;
        copy.isAutoInstallable = isAutoInstallable;
        copy.showWithoutLicense = showWithoutLicense;
        copy.name = name;
        copy.url = url;
        copy.infoURL = infoURL;
        copy.releaseNotesURL = releaseNotesURL;
        copy.vendor = vendor;
        copy.visible = visible;
        // Each Version is re-created so that removing versions from the copy leaves this object's
        // list untouched.
        for (Version v : versions) {
            Version copyVersion = new Version();
            copyVersion.downloadUrl = v.downloadUrl;
            copyVersion.downloadable = v.downloadable;
            copyVersion.extFromVersion = v.extFromVersion;
            copyVersion.extToVersion = v.extToVersion;
            copyVersion.openFrom = v.openFrom;
            copyVersion.openTo = v.openTo;
            copyVersion.updateInfo = v.updateInfo;
            copyVersion.versionNumber = v.versionNumber;
            // The resource list is copied so the original and the copy do not share a mutable
            // list.
            copyVersion.resources = v.resources == null ? null : new ArrayList<String>(v.resources);
            copy.versions.add(copyVersion);
        }

        List<Version> toRemove = new ArrayList<Version>();
        // The tracker must be opened before its service is queried, and the finally block closes
        // it even if the lookup throws.
        ServiceTracker st = ExtensionFramework.createServiceTracker(PackageAdmin.class.getName());
        st.open();
        try {
            // With no PackageAdmin service registered, nothing is added to toRemove, so every
            // version is kept.
            if (st.getServiceReference() != null) {
                PackageAdmin padmin = (PackageAdmin) st.getService();
                ExportedPackage exportPackage = padmin.getExportedPackage("se.pelrabex.extensions");
                for (Version version : copy.versions) {
                    // Incompatible versions are collected first and removed after the loop,
                    // because removing from a list while iterating it with for-each throws
                    // ConcurrentModificationException.
                    if (!version.isCompatibleWith(exportPackage.getVersion())) {
                        toRemove.add(version);
                    }
                }
            }
        } finally {
            st.close();
        }

        for (Version version : toRemove) {
            // List.remove relies on Version.equals, which is compareTo, so it removes the first
            // version whose number compares equal.
            copy.versions.remove(version);
        }

        // Compute the version used.
        Collections.sort(copy.versions);
        // After filtering, the last element is the newest compatible version; it is null if none
        // survived.
        copy.thisVersion = copy.versions.isEmpty() ? null : copy.versions.get(copy.versions.size() - 1);
        return copy;
    }

    /*
     * ----------------------------------------------------------------------------------
     * -------------------------------- VARIOUS OBJECT METHODS --------------------------
     * ----------------------------------------------------------------------------------
     */
    /**
     * Reads the text content of the first element inside parent with the tag
     * name childTagName. If none is found, null is returned when returnNull
     * is set, otherwise a NoSuchElementException is thrown.
     *
     * @param parent
     * @param childTagName
     * @param returnNull
     * @return
     */
    private static String getTextContentByTagName(Element parent, String childTagName, boolean returnNull) {
        // Matches descendants at any depth and takes the first one in document order.
        NodeList nl = parent.getElementsByTagName(childTagName);
        Element child = (Element) nl.item(0);
        // A missing optional tag returns null; a missing required tag falls through to the
        // exception below.
        if (child == null && returnNull) {
            return null;
        }
        if (child == null) {
            throw new NoSuchElementException(parent.getTagName() + " has no child element " + childTagName);
        }
        // getTextContent concatenates all descendant text, including text inside nested elements.
        return child.getTextContent();
    }

    /**
     * Return the first element with the tagName from parent, if none is found,
     * a NoSuchElementException is thrown.
     *
     * @param parent
     * @param childTagName
     * @return
     */
    private static Element getElementByTagName(Element parent, String childTagName) {
        // Same lookup as getTextContentByTagName, but it returns the element itself so that
        // callers can also read its attributes.
        NodeList nl = parent.getElementsByTagName(childTagName);
        Element child = (Element) nl.item(0);
        if (child == null) {
            throw new NoSuchElementException(parent.getTagName() + " has no child element " + childTagName);
        }
        return child;
    }

    /*
     * ----------------------------------------------------------------------------------
     * ----------------------------------- XPATH -----------------------------------------
     * ----------------------------------------------------------------------------------
     */
    /**
     * ID
     */
    private void id(XPath xpath, Node node) {
        try {
            // The leading "./" keeps the query relative to the given node rather than to the whole
            // document.
            XPathExpression expr = xpath.compile("./id");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // A missing element makes result null, and the NullPointerException from the cast and
            // call is caught by the broad catch below.
            id = ((Node) result).getTextContent();
        } catch (Exception ex) {
            id = "n/a";
        }
    }

    /**
     * licenseRequired
     */
    private void licenseRequired(XPath xpath, Node node) {
        try {
            XPathExpression expr = xpath.compile("./licenseRequired");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // A missing element lands in the catch, giving false; unrecognized text also parses to
            // false.
            licenseRequired = Boolean.parseBoolean(((Node) result).getTextContent());
        } catch (Exception ex) {
            licenseRequired = false;
        }
    }

    /**
     * showWithoutLicense
     */
    private void showWithoutLicense(XPath xpath, Node node) {
        try {
            XPathExpression expr = xpath.compile("./showWithoutLicense");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            showWithoutLicense = Boolean.parseBoolean(((Node) result).getTextContent());
        } catch (Exception ex) {
            // Unlike licenseRequired, the default after any failure is true.
            showWithoutLicense = true;
        }
    }

    /**
     * Name
     *
     * @param xpath
     * @param node
     * @throws se.pelrabex.extender.update.ExtensionManagerException
     */
    private void name(XPath xpath, Node node) throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./name");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // Only XPathExpressionException is converted into ExtensionManagerException here.
            name = ((Node) result).getTextContent();
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    /**
     * Url
     *
     * @param xpath
     * @param node
     * @throws se.pelrabex.extender.update.ExtensionManagerException
     */
    private void url(XPath xpath, Node node) throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./url");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // NODE evaluation yields null when nothing matches, so this check supplies the
            // empty-string default.
            if (result != null) {
                url = ((Node) result).getTextContent();
            } else {
                url = "";
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    /**
     * infoUrl
     *
     * @param xpath
     * @param node
     * @throws se.pelrabex.extender.update.ExtensionManagerException
     */
    private void infoUrl(XPath xpath, Node node) throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./infoUrl");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            if (result != null) {
                infoURL = ((Node) result).getTextContent();
            } else {
                // Null rather than empty means no info link, which matches the value constructor.
                infoURL = null;
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    /**
     * releaseNotesUrl
     *
     * @param xpath
     * @param node
     * @throws se.pelrabex.extender.update.ExtensionManagerException
     */
    private void releaseNotesUrl(XPath xpath, Node node) throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./releaseNotesUrl");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            if (result != null) {
                releaseNotesURL = ((Node) result).getTextContent();
            } else {
                releaseNotesURL = null;
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    /**
     * Description
     *
     * @param xpath
     * @param node
     * @throws se.pelrabex.extender.update.ExtensionManagerException
     */
    private void desc(XPath xpath, Node node) throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./description");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            if (result != null) {
                description = ((Node) result).getTextContent();
            } else {
                description = "";
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    /**
     * Vendor
     *
     * @param xpath
     * @param node
     * @throws se.pelrabex.extender.update.ExtensionManagerException
     */
    private void vendor(XPath xpath, Node node) throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./vendor");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            if (result != null) {
                vendor = ((Node) result).getTextContent();
            } else {
                vendor = "";
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    /**
     * Version
     *
     * @param xpath
     * @param node
     * @throws se.pelrabex.extender.update.ExtensionManagerException
     */
    private void version(XPath xpath, Node node) throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./versions/version");
            // NODESET returns every match in document order; an empty result adds no versions.
            Object result = expr.evaluate(node, XPathConstants.NODESET);
            NodeList versionNodes = (NodeList) result;
            for (int vi = 0; vi < versionNodes.getLength(); ++vi) {
                Version v = new Version(versionNodes.item(vi));
                versions.add(v);
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    private void autoInstallable(XPath xpath, Node node) throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./autoinstallable");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            if (result != null) {
                isAutoInstallable = Boolean.parseBoolean(((Node) result).getTextContent());
            } else {
                // A missing element means the extension is not auto-installable.
                isAutoInstallable = false;
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }

    /*
     * ----------------------------------------------------------------------------------
     * ---------------------------------------- MISC -------------------------------------
     * ----------------------------------------------------------------------------------
     */
    /**
     * A method that makes descriptions more readable. It replaces every series
     * of whitespaces such as tabs, breaks, spaces etc. with only one space and
     * removes leading and trailing whitespace.
     *
     * @param string The text to clean up
     * @return
     */
    private String removeWhitespaces(String string) {
        // Nothing to do for an empty string.
        if (string.length() == 0) {
            return string;
        }
        // Replace any series of whitespaces to only one space.
        String[] fixingWhiteSpace = string.split("\\s");
        // Splitting on single whitespace characters leaves empty pieces wherever whitespace runs
        // or leads the string; for example, "  a\t\nb " becomes "", "", "a", "", "b".
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : fixingWhiteSpace) {
            // Skipping the empty pieces collapses each run of whitespace into the single space
            // appended after each word, so the example builds "a b ".
            if (s.length() != 0) {
                stringBuilder.append(s).append(" ");
            }
        }
        string = stringBuilder.toString();
        // An input made only of whitespace leaves the builder empty, and this guard keeps the
        // substring below from getting a negative end index.
        if (string.length() == 0) {
            return string;
        }

        // Remove the last space
        return string.substring(0, string.length() - 1);
    }

    /**
     * True only when there is a current version and it lists at least one resource download.
     */
    boolean hasResources() {
        return thisVersion != null && !thisVersion.resources().isEmpty();
    }

    Iterable<String> getResources() {
        // Returns an empty list instead of null when there is no current version; otherwise a
        // fresh copy from resources().
        return thisVersion == null ? new ArrayList<String>() : thisVersion.resources();
    }

    /**
     * One release of an extension: its download location, the framework version range it supports,
     * and any extra resource downloads.
     */
    public static class Version implements Comparable<Version> {

        private String downloadUrl;
        private String versionNumber;
        private String updateInfo;
        /**
         * When false, getDownloadUrl throws instead of returning a URL.
         */
        private boolean downloadable = false;
        private String extFromVersion;
        private String extToVersion;
        /**
         * True makes the lower bound of the compatible range exclusive; openTo does the same for
         * the upper bound.
         */
        private boolean openFrom;
        private boolean openTo;
        /**
         * Stays null for versions built from a plain number; resources() turns null into an empty
         * list.
         */
        private List<String> resources;

        /**
         * Creates a version that cannot be downloaded (i.e. no download and no
         * updateinfo and no fromVersion and toVersion).
         *
         * @param versionNumber
         */
        Version(String versionNumber) {
            // This is the only constructor that leaves downloadable false, so versions made by the
            // value constructor of Extension cannot be downloaded.
            this.downloadable = false;
            this.versionNumber = versionNumber;
        }

        /**
         * Used by makeCompatible, which sets every field afterwards, including downloadable.
         */
        Version() {
            this.downloadable = true;
        }

        /**
         * Follows the same two-step parse as the Extension node constructor: DOM lookups first,
         * then XPath if they throw.
         */
        Version(Node n) throws ExtensionManagerException {
            downloadable = true;
            try {
                if (n instanceof Element) {
                    Element element = (Element) n;
                    // download, fromVersion and toVersion are required, and a missing one throws
                    // to trigger the XPath path. The version number comes from an attribute, which
                    // getAttribute returns as an empty string when it is absent.
                    downloadUrl = getTextContentByTagName(element, "download", false);
                    versionNumber = element.getAttribute("version");
                    updateInfo = getTextContentByTagName(element, "updateinfo", true);
                    Element fromVersion = getElementByTagName(element, "fromVersion");
                    extFromVersion = fromVersion.getTextContent();
                    // An absent open attribute reads as "", which parses to false, so the bound is
                    // inclusive.
                    openFrom = Boolean.parseBoolean(fromVersion.getAttribute("open"));
                    Element toVersion = getElementByTagName(element, "toVersion");
                    extToVersion = toVersion.getTextContent();
                    openTo = Boolean.parseBoolean(toVersion.getAttribute("open"));
                    NodeList resourcesNodeList = element.getElementsByTagName("resources");
                    Element resourcesElement = (Element) resourcesNodeList.item(0);
                    resources = new ArrayList<String>();
                    if (resourcesElement != null) {
                        NodeList downloadNodeList = resourcesElement.getElementsByTagName("download");
                        for (int i = 0; i < downloadNodeList.getLength(); ++i) {
                            // Each resource URL is trimmed, so surrounding whitespace or line
                            // breaks in the XML are not kept.
                            resources.add(downloadNodeList.item(i).getTextContent().trim());
                        }
                    }
                    // Returns early so a successful DOM parse never runs the XPath reads.
                    return;
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Fast parse path failed, trying XPath.", ex);
            }

            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            download(xpath, n);
            version(xpath, n);
            updateDesc(xpath, n);
            extFromVersion(xpath, n);
            extToVersion(xpath, n);

            try {
                XPathExpression resourcesXpath = xpath.compile("./resources/download");
                NodeList downloadNodes = (NodeList) resourcesXpath.evaluate(n, XPathConstants.NODESET);
                // Created before the loop so resources is non-null once this path completes, even
                // with no resource elements.
                resources = new ArrayList<String>();
                for (int i = 0; i < downloadNodes.getLength(); i++) {
                    resources.add(downloadNodes.item(i).getTextContent().trim());
                }
            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        public String getDownloadUrl() throws ExtensionManagerException {
            if (downloadable) {
                return downloadUrl;
            } else {
                // The final true argument is passed only on this path, where the version itself
                // has no download; the XPath wrappers pass false.
                throw new ExtensionManagerException(langBundle.getString("[Could_not_find_anywhere_to_download_extension/update_from]"), null, true);
            }
        }

        public String getUpdateInfo() {
            return updateInfo;
        }

        public String getVersionNumber() {
            return versionNumber;
        }

        /**
         * Renders the range in interval notation; for example, from "1.0" inclusive to "2.0"
         * exclusive gives "[1.0,2.0)".
         */
        String getCompatibleFrameworkVersion() {
            StringBuilder version = new StringBuilder();
            version.append(openFrom ? "(" : "[");
            version.append(extFromVersion);
            version.append(",");
            version.append(extToVersion);
            version.append(openTo ? ")" : "]");
            return version.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Version) {
                Version other = (Version) obj;
                // Equality is numeric per field after padding, so "3.0" equals "3.0.0" and "1.05"
                // equals "1.5".
                return compareTo(other) == 0;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Generates a hashCode by extracting the first digit of each field, leading zeros aside, and adding them together.
            // Each digit is weighted by multiplying it with the index of its field.
            int hashCode = 0;
            // Example: "2.05.3" splits into 2, 05 and 3. Leading zeros are stripped, but the
            // lookahead keeps at least one character, so "05" becomes "5". The sum is 3*2 + 5*1 +
            // 2*0 = 11, and the first field always has weight zero.
            String[] versionFields = versionNumber.split("\\.");
            for (int i = versionFields.length - 1; i >= 0; --i) {
                // Padding zeros add nothing to the sum, so "3.0" and "3.0.0", which compare equal,
                // get the same hash.
                hashCode += (versionFields[i].replaceFirst("^0+(?=.)", "").charAt(0) - '0') * i;
            }
            return hashCode;
        }

        @Override
        public int compareTo(Version v) {
            String[] versionFields = versionNumber.split("\\.");
            String[] otherVersionFields = v.versionNumber.split("\\.");

            // In case the versions have different length (e.g. compare 3.0 with 3.0.1)
            if (versionFields.length < otherVersionFields.length) {
                String[] tmp = new String[otherVersionFields.length];
                int i;
                for (i = 0; i < versionFields.length; ++i) {
                    tmp[i] = versionFields[i];
                }
                for (; i < tmp.length; ++i) {
                    tmp[i] = "0";
                }
                versionFields = tmp;
            } else if (otherVersionFields.length < versionFields.length) {
                String[] tmp = new String[versionFields.length];
                int i;
                for (i = 0; i < otherVersionFields.length; ++i) {
                    tmp[i] = otherVersionFields[i];
                }
                for (; i < tmp.length; ++i) {
                    tmp[i] = "0";
                }
                otherVersionFields = tmp;
            }
            for (int i = 0; i < versionFields.length; ++i) {
                // Identical strings skip parsing, so non-numeric fields that match exactly count
                // as equal.
                if (!versionFields[i].equals(otherVersionFields[i])) {
                    try {
                        // Numeric comparison makes "10" greater than "9", which a plain string
                        // comparison would reverse.
                        int ver = Integer.parseInt(versionFields[i]);
                        int otherVer = Integer.parseInt(otherVersionFields[i]);
                        if (ver != otherVer) {
                            return ver > otherVer ? 1 : -1;
                        }
                    } catch (NumberFormatException ex) {
                        // If either field is not a number, the fields are compared as strings; for
                        // example, "beta" against "alpha" returns 1.
                        return (versionFields[i].compareTo(otherVersionFields[i]) > 0 ? 1 : -1);
                    }
                }
            }
            // Reached only when every padded field matched textually or numerically.
            return 0;
        }

        private void download(XPath xpath, Node node) throws ExtensionManagerException {
            try {
                XPathExpression expr = xpath.compile("./download");
                Object result = expr.evaluate(node, XPathConstants.NODE);
                // The download element is required here; its absence is not turned into a default.
                downloadUrl = ((Node) result).getTextContent();
            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        private void extFromVersion(XPath xpath, Node node) throws ExtensionManagerException {
            try {
                XPathExpression expr = xpath.compile("./fromVersion");
                // The attribute is read as a STRING, which evaluates to an empty string when
                // absent, so parseBoolean gives false and the bound is inclusive.
                XPathExpression attr = xpath.compile("./fromVersion/@open");

                Object result = expr.evaluate(node, XPathConstants.NODE);
                extFromVersion = ((Node) result).getTextContent();
                result = attr.evaluate(node, XPathConstants.STRING);
                try {
                    openFrom = Boolean.parseBoolean((String) result);
                } catch (Exception ex) {
                    openFrom = false;
                }

            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        private void extToVersion(XPath xpath, Node node) throws ExtensionManagerException {
            try {
                XPathExpression expr = xpath.compile("./toVersion");
                XPathExpression attr = xpath.compile("./toVersion/@open");

                Object result = expr.evaluate(node, XPathConstants.NODE);
                // The toVersion element is required on this path just like fromVersion.
                extToVersion = ((Node) result).getTextContent();
                result = attr.evaluate(node, XPathConstants.STRING);
                try {
                    openTo = Boolean.parseBoolean((String) result);
                } catch (Exception ex) {
                    openTo = false;
                }
            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        /**
         * Checks if this object is compatible with its argument, the
         * se.pelrabex.extensions bundle.
         *
         * @param version The version number of the exported
         * se.pelrabex.extensions package
         * @return
         */
        private boolean isCompatibleWith(org.osgi.framework.Version version) {
            // Example: with range [1.0,2.0) and an exported package at 2.0.0, the lower check
            // passes, but 2.0.0 is not below an exclusive 2.0, so the version is rejected.
            boolean aboveFromVersion, belowToVersion;
            try {
                org.osgi.framework.Version from = org.osgi.framework.Version.parseVersion(extFromVersion);
                org.osgi.framework.Version to = org.osgi.framework.Version.parseVersion(extToVersion);
                if (openFrom) {
                    aboveFromVersion = version.compareTo(from) > 0;
                } else {
                    aboveFromVersion = version.compareTo(from) >= 0;
                }
                if (openTo) {
                    belowToVersion = version.compareTo(to) < 0;
                } else {
                    belowToVersion = version.compareTo(to) <= 0;
                }
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return aboveFromVersion && belowToVersion;
        }

        private void version(XPath xpath, Node node) {
            // Reads the version attribute straight from the node's attribute map.
            versionNumber = node.getAttributes().getNamedItem("version").getTextContent();
        }

        /**
         * UpdateDesc :)
         *
         * @param xpath
         * @param node
         * @throws se.pelrabex.extender.update.ExtensionManagerException
         */
        private void updateDesc(XPath xpath, Node node) throws ExtensionManagerException {
            try {
                XPathExpression expr = xpath.compile("./updateinfo");
                Object result = expr.evaluate(node, XPathConstants.NODE);
                if (result != null) {
                    // An update description is optional; null means none was provided.
                    updateInfo = ((Node) result).getTextContent();
                } else {
                    updateInfo = null;
                }
            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        public List<String> resources() {
            // Hands out a new list on every call, so callers cannot change the stored resources.
            return resources == null ? new ArrayList<String>() : new ArrayList<String>(resources);
        }
    }
}
