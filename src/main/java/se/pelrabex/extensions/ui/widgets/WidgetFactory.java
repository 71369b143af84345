package se.pelrabex.extensions.ui.widgets;

/**
 * Makes the widgets of modeling views.
 */
public interface WidgetFactory {
}
