/*
 * Declares a workspace known by its title and numeric id.
 */
package se.pelrabex.extensions.store;

public interface MTWorkspaceHeader {

    String getTitle();

    long getID();
}
