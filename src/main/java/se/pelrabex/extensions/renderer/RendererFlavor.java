/*
 * Holds an immutable pair of a mime type and a target class and serves as a value key. Two flavors
 * are equal only when both parts are equal, and the hash agrees with that.
 */
package se.pelrabex.extensions.renderer;

import java.util.Objects;

/**
 * What a renderer produces: a mime type, drawn on a target of a class.
 */
public final class RendererFlavor {

    private final String mimeType;
    private final Class<?> targetClass;

    public RendererFlavor(String mimeType, Class<?> targetClass) {
        this.mimeType = mimeType;
        this.targetClass = targetClass;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails this test, so equals(null) returns false.
        if (!(obj instanceof RendererFlavor)) {
            return false;
        }
        RendererFlavor other = (RendererFlavor) obj;
        return mimeType.equals(other.mimeType) && targetClass.equals(other.targetClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mimeType, targetClass);
    }
}
