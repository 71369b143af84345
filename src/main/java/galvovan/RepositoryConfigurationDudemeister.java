package galvovan;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.mt.store.Repository;

/**
 * The configuration of the current repository.
 */
public class RepositoryConfigurationDudemeister implements RepositoryConfiguration {

    private static final RepositoryConfigurationDudemeister INSTANCE = new RepositoryConfigurationDudemeister();

    public static RepositoryConfigurationDudemeister instance() {
        return INSTANCE;
    }

    /**
     * @return true if a breakdown's symbol takes the size of the symbol broken
     *         down
     */
    public boolean isCopyBreakdownAttributes() {
        return isSet("copyBreakdownAttributes");
    }

    /**
     * @return true if a breakdown shows the symbol it breaks down
     */
    public boolean isBreakdownSymbols() {
        return isSet("breakdownSymbols");
    }

    /**
     * @return true if users with the privilege may edit approved revisions
     */
    @Override
    public boolean isEditLockedRevisionsEnabled() {
        return isSet("editLockedRevisions");
    }

    private boolean isSet(String key) {
        Repository repository = (Repository) ExtensionFramework.getStore().getCurrentRepository();
        return repository != null && repository.isConfigured(key);
    }
}
