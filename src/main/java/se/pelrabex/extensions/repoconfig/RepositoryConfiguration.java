package se.pelrabex.extensions.repoconfig;

/**
 * How the open repository is set up.
 */
public interface RepositoryConfiguration {

    /**
     * @return true if users with the privilege may edit approved revisions
     */
    boolean isEditLockedRevisionsEnabled();
}
