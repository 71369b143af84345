/*
 * Adds a file handler to the root logger so that every logger's records go to a file in the
 * application folder as well as to the existing handlers; a failure to open the file is logged and
 * leaves logging as it was.
 */
package galvovan.logg;

import galvovan.AppData;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends the application's log to 2conciliate.log in the application folder,
 * besides the console.
 */
public class LoggZookeeper {

    public static final String LOG_FILE = "2conciliate.log";

    public static void init() {
        File file = new File(AppData.getFolder(), LOG_FILE);
        try {
            // The true argument appends to an existing log file, so each run adds to the records
            // of earlier runs.
            FileHandler handler = new FileHandler(file.getPath(), true);
            handler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(handler);
        } catch (IOException ex) {
            Logger.getLogger(LoggZookeeper.class.getName()).log(Level.SEVERE, "Could not log to " + file, ex);
        }
    }
}
