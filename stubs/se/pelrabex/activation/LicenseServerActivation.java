package se.pelrabex.activation;

import se.pelrabex.extensions.activation.Activation;

/**
 * Stand-in for the licence server that activates the program. The server is
 * the maker's own and can't be had: this stand-in refuses every activation, so
 * the program always runs on the demo licence.
 */
public class LicenseServerActivation implements Activation {

    @Override
    public boolean isDemoLicense() {
        return true;
    }
}
