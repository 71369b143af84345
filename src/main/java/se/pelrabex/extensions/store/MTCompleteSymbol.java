package se.pelrabex.extensions.store;

public interface MTCompleteSymbol {

    String getTitle(MTLanguage language);
}
