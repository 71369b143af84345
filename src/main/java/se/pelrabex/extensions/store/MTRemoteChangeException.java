package se.pelrabex.extensions.store;

/**
 * Someone else changed what was to be changed.
 */
public class MTRemoteChangeException extends RuntimeException {

    public MTRemoteChangeException(String message) {
        super(message);
    }
}
