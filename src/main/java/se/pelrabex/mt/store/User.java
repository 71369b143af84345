package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTUser;

public class User implements MTUser {

    private String userName;

    @Override
    public String getUserName() {
        return userName;
    }
}
