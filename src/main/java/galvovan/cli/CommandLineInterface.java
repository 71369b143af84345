/*
 * Runs a headless repository job from command line arguments. startCLI declares the options,
 * parses them, applies -D properties and checks the option combinations; on any problem it prints
 * the help text and exits with 255, otherwise it exits with the status returned by run. run opens
 * a local or remote repository connection, carries out one of custom export, script or task
 * execution, and in a finally block closes the connection and the extension framework. The
 * connection helpers, runScript and executeTask obtain their services from ExtensionFramework.
 */
package galvovan.cli;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.uploadservice.UploadProfile;

public class CommandLineInterface {
    
    static public void startCLI(String[] args) throws Exception {

	Options options = new Options();
	
	options.addOption(new Option("n", "repository", true, "Repository name"));
	options.addOption(new Option("l", "local", false, "Connect to a local repository"));
	options.addOption(new Option("r", "remote", false, "Connect to a remote repository"));
	options.addOption(new Option("u", "username", true, "User name (remote repository)"));
	options.addOption(new Option("p", "password", true, "Password (remote repository)"));
	options.addOption(new Option("h", "host", true, "Server address (remote repository)"));
	options.addOption(new Option("t", "web-port", true, "Server port number for webservice (remote repository)"));
	options.addOption(new Option("ssl", "ssl", true, "SSL enabled for webservice (remote repository)"));
	options.addOption(new Option("w", "workspace", true, "Workspace (remote repository)"));
	options.addOption(new Option("pp", "publish-profile", true, "Export using the given publish profile"));
	options.addOption(new Option("ppf", "publish-profile-file", true, "Export using a custom export profile file"));
	options.addOption(new Option("s", "script", true, "Run script"));
	options.addOption(new Option("e", "export", false, "Run custom export"));
	options.addOption(new Option("ex", "execute", true, "Execute a CLI task"));
	options.addOption(new Option("o", "output", true, "Output directory/file"));
        options.addOption(new Option("D", "property", true, "Sets a java system property"));
	
	// Set by every failed check; most checks are else-if chains, so often only the first missing
	// option is reported before the help is printed.
	boolean failedMisserably = false;
	
	CommandLineParser parser = new PosixParser();
	CommandLine cmd = null;
        // Receives the -D pairs so that CustomExportCLI gets them as well as the system
        // properties.
        Map<String,String> parameters = new HashMap<>();
	try {
	    cmd = parser.parse(options, args);
	    
	    if( cmd.hasOption("property") ) {
		String[] params = cmd.getOptionValues("property");
		for( String paramPair : params ) {
		    // Entries without '=' are skipped; split with limit 2 cuts at the first '=' only, so
		    // "-D a=b=c" sets a to "b=c".
		    int index = paramPair.indexOf("=");
		    if( index > -1 ) {
			String[] kv = paramPair.split("=", 2);
			System.setProperty(kv[0], kv[1]);
                        parameters.put(kv[0], kv[1]);
		    }
		}
	    }
	    
	    if( !cmd.hasOption("local") && !cmd.hasOption("remote") ) {
		System.out.println("Local or remote repository not specified");
		failedMisserably = true;
	    } else if( !cmd.hasOption("export") && !cmd.hasOption("script") && !cmd.hasOption("execute")  ) {
		System.out.println("No action specified. Run a script (-s), custom export (-e) or execute a task (-ex)");
		failedMisserably = true;
	    } else if (!cmd.hasOption("repository")) {
		System.out.println("No repository is specified");
		failedMisserably = true;
	    } else {
		// Without -l the job is remote, so every server detail must be given; -ssl stays optional
		// and defaults to false later.
		if( !cmd.hasOption("local") ) {
		    if( !cmd.hasOption("host") ) {
			System.out.println("No host specified");
			failedMisserably = true;
		    } else if( !cmd.hasOption("web-port") ) {
			System.out.println("No port specified");
			failedMisserably = true;
		    } else if( !cmd.hasOption("username") ) {
			System.out.println("No user name specified");
			failedMisserably = true;
		    } else if( !cmd.hasOption("password") ) {
			System.out.println("No password specified");
			failedMisserably = true;
		    } else if (!cmd.hasOption("repository")) {
			System.out.println("No repository specified");
			failedMisserably = true;
		    } else if( !cmd.hasOption("workspace") ) {
			System.out.println("No workspace specified");
			failedMisserably = true;
		    }
		}
		if( cmd.hasOption("script") ) {
		    if( cmd.getOptionValue("script") == null ) {
			System.out.println("No script specified");
			failedMisserably = true;
		    }
		    // The script file must already exist at parse time, so a wrong path ends with the help
		    // text and exit code 255 rather than a failed run.
		    if( !new File(cmd.getOptionValue("script")).exists() ) {
			System.out.println("Script file not found");
			failedMisserably = true;
		    }
		} else if( cmd.hasOption("export") ) {
		    if( !cmd.hasOption("output") ) {
			System.out.println("No output path specified");
			failedMisserably = true;
		    }
		    if( !cmd.hasOption("publish-profile") && !cmd.hasOption("publish-profile-file") ) {
			System.out.println("No profile specified");
			failedMisserably = true;
		    }
		}
                else if( cmd.hasOption("execute") ) {
                   if( cmd.getOptionValue("execute") == null ) {
                        System.out.println("No task id specified for execution");
                        failedMisserably = true;
                   }
                }
	    }
	} catch(ParseException ex) {
	    System.out.println("Failed to parse command line: " + ex.getMessage());
	    failedMisserably = true;
	}
	
	// Exit codes: 255 for invalid arguments, otherwise run's status, 0 on success and 1 on
	// failure.
	if( failedMisserably ) {
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp( "ModelingToolCli.exe", options );	    
	    System.exit(255);
	} else {
	    CommandLineInterface cli = new CommandLineInterface();
	    int retval = cli.run(cmd, parameters);
	    System.exit(retval);
	}
    }
    
    /**
     * Starts the application without its GUI and does the work in the callback passed to
     * Application.run; the callback reports failure through status, which is read once
     * Application.run returns.
     */
    private int run(CommandLine cmd, Map<String,String> parameters) throws Exception {
	System.out.println("///////////////////////////////////////////////////");
	System.out.println("// Command line interface");
	System.out.println("///////////////////////////////////////////////////");
	System.out.println(" ");
	// A one-element array, because the lambda below may only capture effectively final locals but
	// must change the status.
	final int[] status = { 0 };
        System.out.println(" ");
        System.out.println("///////////////////////////////////////////////////");
        System.out.println("// Starting extension framework");
        System.out.println("///////////////////////////////////////////////////");
        
        Application.run(false, () -> {
            MTRepositoryConnection conn = null;
            try {
                System.out.println(" ");
                System.out.println("///////////////////////////////////////////////////");
                System.out.println("// Running command line ");
                System.out.println("///////////////////////////////////////////////////");

                // create the connection
                    if( cmd.hasOption("remote") ) {
                        conn = createRemoteConnection(cmd);
                    }
                    else {
                        conn = createLocalConnection(cmd);                        
                        // The version is checked before open; returning here still runs the
                        // finally block, which closes conn and the extension framework.
                        if( !conn.isCurrentVersion() ) {
                            System.out.println("\nThe repository can not be opened with this version of the application.\n\n");
                                System.out.println("///////////////////////////////////////////////////");
                                System.out.println("// Shutting down");
                                System.out.println("///////////////////////////////////////////////////");
                                status[0] = 1;
                                return;
                        }
                    }
                    
                    conn.open();
                    
                    if( cmd.hasOption("export") ) {
                        CustomExportCLI cecli = new CustomExportCLI(parameters);

                        // A profile name wins over a profile file when both options are given.
                        if (cmd.hasOption("publish-profile")) {
                            cecli.setProfileName(cmd.getOptionValue("publish-profile"));
                        } else if (cmd.hasOption("publish-profile-file")) {
                            File profileFile = new File(cmd.getOptionValue("publish-profile-file"));
                            cecli.setProfileFile(profileFile);
                        }
                        
                        File output = new File(cmd.getOptionValue("output"));
                        // Creates the output directory and any missing parents before it is handed
                        // to CliFileUpload as the upload target.
                        output.mkdirs();
                        UploadProfile uploadProfile = new CustomExportCLI.CliFileUpload(output);
                        System.out.println(" ");
                        System.out.println("///////////////////////////////////////////////////");
                        System.out.println("// Running custom export");
                        System.out.println("///////////////////////////////////////////////////");
                        System.out.println(" ");
                        cecli.export(uploadProfile);
                    }
                    else if( cmd.hasOption("script") ) {
                        runScript(new File(cmd.getOptionValue("script")));
                    }
                    else if( cmd.hasOption("execute") ) {
                        executeTask(cmd);
                    }

                    System.out.println(" ");
                    System.out.println(" ");
                    System.out.println("///////////////////////////////////////////////////");
                    System.out.println("// Shutting down");
                    System.out.println("///////////////////////////////////////////////////");
                    System.out.println(" ");
            } catch (Exception ex) {
                // Every failure, such as a non-numeric -t port or a missing repository, is logged
                // at INFO and turns into exit status 1 instead of propagating.
                Logger.getLogger(CommandLineInterface.class.getName()).log(
                    Level.INFO, null, ex);
                status[0] = 1;
            } finally {
                if( conn != null ) {
                    conn.close();
                    // A server repository connection also holds the server connection opened in
                    // createRemoteConnection, so that one is closed here too.
                    if( conn instanceof MTServerRepositoryConnection ) {
                            ((MTServerRepositoryConnection)conn).getServerConnection().close();
                    }
                }
                // Runs on success, failure and the early version return alike, so the framework is
                // shut down before the exit.
                ExtensionFramework.close();
            }
        });
        return status[0];
    }

    /**
     * A relative name is resolved against the configured repositories path; e.g. "-n demo" with
     * repositoriesPath /data/repos opens /data/repos/demo, while an absolute path is used as
     * given.
     */
    private MTRepositoryConnection createLocalConnection(CommandLine cmd) throws IOException {
	String repository = cmd.getOptionValue("repository");
	File myRepository = new File(repository);
	if( !myRepository.isAbsolute() ) {
	    String repositoriesPath = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
	    if( repositoriesPath == null ) {
		throw new IOException("2conciliate.properties does not contain the 'repositoriesPath' key");
	    }
	    File dir = new File(repositoriesPath);
	    myRepository = new File(dir,repository);
	}

	// Fails before the connection factory is called when the directory is missing or unreadable.
	if( !myRepository.canRead() ) {
	    throw new RuntimeException("Can not read from directory: " + myRepository.getAbsolutePath());
	}

	// create the connection
	MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
	return connectionFactory.connectToLocalRepository(null, myRepository);
    }
    
    /**
     * Opens a server connection with the given credentials, finds the repository and workspace by
     * title, then opens and returns a repository connection bound to that workspace.
     */
    private MTRepositoryConnection createRemoteConnection(CommandLine cmd) throws Exception {
	String address = cmd.getOptionValue("host");

        // A non-numeric port throws NumberFormatException here, which run's catch turns into
        // status 1.
        int webPort = Integer.parseInt(cmd.getOptionValue("web-port"));
        // Boolean.parseBoolean accepts only "true", ignoring case; any other -ssl value disables
        // SSL.
        boolean ssl = cmd.hasOption("ssl") ? Boolean.parseBoolean(cmd.getOptionValue("ssl")) : false;
        String username = cmd.getOptionValue("username");
        String password = cmd.getOptionValue("password");

        String repository = cmd.getOptionValue("repository");
        String workspace = cmd.getOptionValue("workspace");
        
        MTStore store = ExtensionFramework.getStore();
        DataSourceFactory factory = ExtensionFramework.getService(DataSourceFactory.class);
        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        
        Server server = new Server();
        
        server.setHostname(address);
        server.setHttpPort(webPort);
        server.setSsl(ssl);
        
        MTServerConnection serverConnection = 
            connectionFactory.connectToServer(server);
        serverConnection.setUsername(username);
        serverConnection.setPassword(password);
        serverConnection.open();
        
        MTServer mtServer = store.getServer();
        
        MTRepositoryHeader myRepository = null;
        // Titles are compared exactly and case-sensitively; the first matching header is used.
        for (MTRepositoryHeader header : mtServer.findRepositoryHeaders()) {
            if (header.getTitle().equals(repository)) {
                myRepository = header;
                break;
            }
        }
        
        if (myRepository == null) {
            // The server connection must be closed here because the caller's conn is still null
            // when this throws, so its finally block cannot reach it.
            serverConnection.close();
            throw new RuntimeException("No such repository: " + repository);
        }
        
        MTWorkspaceHeader myWorkspace = null;
        for (MTWorkspaceHeader header : myRepository.findWorkspaceHeaders()) {
            if (header.getTitle().equals(workspace)) {
                myWorkspace = header;
                break;
            }
        }
        
        if (myWorkspace == null) {
            serverConnection.close();
            throw new RuntimeException("No such workspace: " + workspace);
        }
        
        MTServerRepositoryConnection repConn =
            connectionFactory.connectToServerRepository(myRepository.expand());
        
        // The workspace ID is set before open so the connection opens on the chosen workspace.
        repConn.setWorkspaceID(myWorkspace.getID());
        
        repConn.open();
        
        return repConn;
    }

    private void runScript(File script) throws Exception {
	System.out.println(" ");
	System.out.println("///////////////////////////////////////////////////");
	System.out.println("// Running script");
	System.out.println("///////////////////////////////////////////////////");
	System.out.println(" ");

	// A file that vanished after validation is only logged; the method returns normally, so the
	// run still exits with status 0.
	if( !script.exists() ) {
	    Logger.getLogger(CommandLineInterface.class.getName()).log(Level.SEVERE, 
		"File does not exist: {0}", script);
	    return;
	}

	Actions actions = ExtensionFramework.getService(Actions.class);

	// A null Actions service, which is not loaded, becomes an exception and so exit status 1.
	if( actions == null ) {
	    throw new RuntimeException("Actions module not loaded, can not run script");
	}

	actions.execute(script);
    }

    private void executeTask(CommandLine cmd) throws Exception {
	System.out.println(" ");
	System.out.println("///////////////////////////////////////////////////");
	System.out.println("// Executing task");
	System.out.println("///////////////////////////////////////////////////");
	System.out.println(" ");

	String id = cmd.getOptionValue("execute");

	CommandLineTask task = null;
	// Picks the first registered task whose id equals the -ex value exactly; no match raises an
	// exception and status 1.
	for( CommandLineTask t : ExtensionFramework.getServices(CommandLineTask.class) ) {
	    if( t.getId().equals(id) ) {
		task = t;
		break;
	    }
	}

	if( task == null ) {
	    throw new RuntimeException("Could not find task with id: " + id);
	}

	// The adapter gives the task read access to the parsed options, so a task can only see options
	// declared in startCLI.
	task.run(
	    new CommandLineTask.CommandLine() {
		@Override
		public boolean hasOption(String option) {
		    return cmd.hasOption(option);
		}
		@Override
		public String getOptionValue(String option) {
		    return cmd.getOptionValue(option);
		}
	});
    }

}
