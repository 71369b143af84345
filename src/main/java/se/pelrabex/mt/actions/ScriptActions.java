/*
 * Evaluates a JavaScript file, read as UTF-8, in a new Nashorn engine on each call, with the
 * extension framework's store bound to the global name store.
 */
package se.pelrabex.mt.actions;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;

/**
 * Runs JavaScript files with the store bound as "store".
 */
public class ScriptActions implements Actions {

    @Override
    public void execute(File script) throws Exception {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        // The lookup yields null where no Nashorn engine is installed.
        if (engine == null) {
            throw new IllegalStateException("No JavaScript engine is available");
        }
        engine.put("store", ExtensionFramework.getStore());
        // The reader is closed even when the script throws, and script errors propagate to the
        // caller.
        try (Reader reader = Files.newBufferedReader(script.toPath(), StandardCharsets.UTF_8)) {
            engine.eval(reader);
        }
    }
}
