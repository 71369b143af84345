package se.pelrabex.extensions.type;

public interface ModelType extends Type {
}
