/*
 * Copies a model to the system clipboard as an image. copy renders the model once through
 * ImageRendererUtil and installs a Transferable that offers only the image flavor and returns that
 * same image on every request.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;

/**
 * Puts the image of a model on the system clipboard.
 */
public class ModelingClipboardHandler {

    private final ImageRendererUtil imageRenderer;

    public ModelingClipboardHandler(ImageRendererUtil imageRenderer) {
        this.imageRenderer = imageRenderer;
    }

    public void copy(MTCompleteModel model) {
        // Rendered at copy time, so later edits to the model don't change what is pasted.
        Image image = imageRenderer.render(model);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    // Any other flavor is refused with UnsupportedFlavorException, as the
                    // Transferable contract expects.
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        }, null);
    }
}
