package se.pelrabex.mt.shell.renderutil;

import java.awt.Graphics2D;

import se.pelrabex.extensions.renderer.DrawableRenderer;

/**
 * The drawable renderer while no renderer service is registered: it draws
 * nothing.
 */
public class MissingRendererDrawableRenderer implements DrawableRenderer<Graphics2D> {
}
