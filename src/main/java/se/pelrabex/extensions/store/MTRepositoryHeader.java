/*
 * Declares a repository's title and workspace headers, which can be expanded to the full
 * repository.
 */
package se.pelrabex.extensions.store;

public interface MTRepositoryHeader {

    String getTitle();

    Iterable<MTWorkspaceHeader> findWorkspaceHeaders();

    MTRepository expand();
}
