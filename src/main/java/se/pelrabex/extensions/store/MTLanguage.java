package se.pelrabex.extensions.store;

/**
 * One of the languages a repository holds its titles in.
 */
public interface MTLanguage {
}
