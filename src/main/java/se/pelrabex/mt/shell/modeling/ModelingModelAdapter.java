/*
 * ModelingModelListener with an empty modelChanged, for subclasses to override.
 */
package se.pelrabex.mt.shell.modeling;

public class ModelingModelAdapter implements ModelingModelListener {

    @Override
    public void modelChanged(ModelingModelEvent event) {
    }
}
