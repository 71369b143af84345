/*
 * Callback that a selection model calls with the new selection after each change.
 */
package se.pelrabex.mt.shell.modeling.selection;

import se.pelrabex.extensions.ui.modeling.Selection;

public interface SelectionListener {

    void selectionChanged(Selection selection);
}
