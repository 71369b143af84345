package se.pelrabex.extender.update.gui;

import java.io.File;

import se.pelrabex.extender.update.Extension;

/**
 * Is told each step of installing or updating an extension.
 */
public interface InstallCallback {

    /**
     * @param totalBytes the size of the download, or -1 if it is not known
     */
    void extensionDownloading(Extension extension, long bytesRead, long totalBytes);

    void extensionDownloaded(Extension extension, File jar);

    void extensionBackuped(Extension extension, File backup);

    void extensionUpdated(Extension extension, File jar);

    void extensionInstalled(Extension extension, File jar);

    void extensionUninstalled(Extension extension);
}
