/*
 * Declares a user by user name, and the privileges a repository can grant.
 */
package se.pelrabex.extensions.store;

public interface MTUserHeader {

    enum RepositoryPrivilege {
        EDIT_APPROVED
    }

    String getUserName();
}
