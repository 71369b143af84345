package se.pelrabex.extensions.imageexport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * A service that writes the image of a model in one format.
 */
public interface ModelImageExporter {

    FileNameExtensionFilter getFilter();

    boolean isVisibleInUI();

    String getMimeType();

    void write(MTCompleteModel model, MTLanguage language, OutputStream out, Properties properties) throws IOException;
}
