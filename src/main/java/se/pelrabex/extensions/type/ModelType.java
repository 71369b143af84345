package se.pelrabex.extensions.type;

public interface ModelType extends Type {

    /**
     * @return the extension that defines the type
     */
    ModelExtension definedBy();
}
