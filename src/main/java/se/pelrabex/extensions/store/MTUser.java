/*
 * Declares a full user who can be asked whether they hold a repository privilege.
 */
package se.pelrabex.extensions.store;

public interface MTUser extends MTUserHeader {

    boolean hasPrivileges(RepositoryPrivilege privilege);
}
