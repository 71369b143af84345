/*
 * Receives modeling model changes; the event's id tells which kind.
 */
package se.pelrabex.mt.shell.modeling;

public interface ModelingModelListener {

    void modelChanged(ModelingModelEvent event);
}
