package se.pelrabex.extensions.renderer;

/**
 * A service that creates renderers of models.
 */
public interface RendererService {

    /**
     * @return the flavor that renders the mime type on a target of the class,
     *         or null if there is none
     */
    RendererFlavor getFlavor(String mimeType, Class<?> targetClass);

    RendererFlavor getDefaultFlavor();

    <C> ModelRenderer<C> createModelRenderer(RendererFlavor flavor);

    DrawableRenderer<?> createDrawableRenderer(RendererFlavor flavor);
}
