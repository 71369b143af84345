package se.pelrabex.extensions.activation;

/**
 * The licence the program runs on.
 */
public interface Activation {

    boolean isDemoLicense();
}
