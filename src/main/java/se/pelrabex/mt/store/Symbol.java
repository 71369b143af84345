package se.pelrabex.mt.store;

import java.util.LinkedHashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extender.ExtensionFramework;

public class Symbol implements MTCompleteSymbol {

    private long id;
    private String uuid;
    private String type;
    private String variant;
    private Map<String, String> titles = new LinkedHashMap<>();

    private transient Workspace workspace;

    void link(Workspace workspace) {
        this.workspace = workspace;
    }

    long getID() {
        return id;
    }

    SymbolType getType() {
        return ExtensionFramework.getExtensionsHelper().getSymbolType(type);
    }

    @Override
    public String getTitle(MTLanguage language) {
        return titles.get(((Language) language).getID());
    }
}
