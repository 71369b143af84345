package se.pelrabex.extensions.datasources;

/**
 * A service that plug-ins offering data sources register.
 */
public interface DataSourceFactory {
}
