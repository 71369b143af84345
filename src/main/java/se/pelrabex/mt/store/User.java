/*
 * Holds a user's name and the repository privileges granted to them; a privilege check is
 * membership in that list, compared by equals.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTUser;

public class User implements MTUser {

    private String userName;
    private List<RepositoryPrivilege> privileges = new ArrayList<>();

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public boolean hasPrivileges(RepositoryPrivilege privilege) {
        return privileges.contains(privilege);
    }
}
