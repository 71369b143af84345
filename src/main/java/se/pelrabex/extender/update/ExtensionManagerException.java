package se.pelrabex.extender.update;

/**
 * A failure of installing or updating extensions; a displayable one has a
 * message for the user.
 */
public class ExtensionManagerException extends Exception {

    private final boolean displayable;

    public ExtensionManagerException(String message, Throwable cause, boolean displayable) {
        super(message, cause);
        this.displayable = displayable;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public String getDisplayableError() {
        return getMessage();
    }
}
