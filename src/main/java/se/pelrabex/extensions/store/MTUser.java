package se.pelrabex.extensions.store;

public interface MTUser {

    String getUserName();
}
