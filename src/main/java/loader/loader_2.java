/*
 * Runs a TLS server socket and accepts clients whose address matches a configured allow list,
 * passing each accepted socket together with this object to processRequest. The configuration is
 * read once into a static resource bundle, and the constructor copies it into fields. Per-request
 * state (command, WAR name, common lib and class file names) is held in instance fields. Callers
 * set it through the setters before invoking the synchronized operations, which read it. File
 * operations either run external commands (mv, rm, mkdir, cp, jar) with webappsDir as the working
 * directory or rename files with File.renameTo, after checking that every resolved path stays
 * under its base directory. Deployment actions are sent as authenticated HTTP GETs to a manager
 * application on the local host.
 */
package loader;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import loader.process.processRequest;
import loader.util.StreamGobbler;

public class loader_2 {

    // ready SSLServerSocket variables
    static String keystore = "LicenseKey";
    /**
     * Static, so every instance shares these arrays; each constructor call overwrites them with
     * values from the bundle, and getServer reads them to open the keystore and its key.
     */
    static char[] keystorepass;
    static char[] keypassword;
    /**
     * Replaces '\n' in multi-line results (the manager list and the server XML text) so the whole
     * result travels as a single line.
     */
    private char nextLine = '|';

    // loader configuration
    static ResourceBundle config;
    String password;
    String tomcatAdmin;
    String tomcatRealm;
    String tomcatPassword;
    /**
     * Whitespace-separated entries from allowFrom; isAllowed tests each entry, trimmed, as a
     * substring of the client address text.
     */
    String[] allowIP;
    String loaderHome;
    /**
     * Names compared case-insensitively by canDeleteJar and canDeleteClass; an empty configuration
     * value gives a zero-length array, so nothing is protected.
     */
    String protectedJar[];
    String protectedClass[];
    String webappsDir;
    String commonLib;
    String commonClasses;
    String logDir;
    String resourceFactory;
    /**
     * Request state written by the setters and read by later calls. The fields stay null until
     * set, and warFile is used as a bare name, with ".war" appended only where an archive file is
     * meant.
     */
    String command;
    String warFile;
    String commonLibFile;
    String commonClassFile;
    int port;
    String fs;
    /**
     * Host and port for the manager HTTP calls are fixed here rather than taken from the bundle.
     */
    String domain;
    int tomcatPort;
    /**
     * Same value as webappsDir; installArchive joins it to the archive name with '/' to form the
     * war=file: URL.
     */
    String installPath;

    static {
        try {
            // Loads conf/server.properties (or a locale variant) from the classpath. If it is
            // missing the process exits at once, because every config.getString in the constructor
            // would otherwise fail on a null bundle.
            config = ResourceBundle.getBundle("conf.server", Locale.getDefault());
        } catch (MissingResourceException mre) {
            System.err.println(mre.toString());
            System.exit(1);
        }
    }

    public loader_2() {

        // Each getString throws MissingResourceException when a key is absent; nothing here
        // catches it, so one missing key makes construction fail.
        password = config.getString("password");
        keystorepass = config.getString("keystorePassword").toCharArray();
        keypassword = config.getString("keyPassword").toCharArray();
        tomcatAdmin = config.getString("tomcatAdmin");
        tomcatRealm = config.getString("tomcatRealm");
        tomcatPassword = config.getString("tomcatPassword");
        allowIP = tokenize(config.getString("allowFrom"));
        protectedJar = tokenize(config.getString("protectedLibs"));
        protectedClass = tokenize(config.getString("protectedClasses"));
        loaderHome = config.getString("loaderHome");
        webappsDir = config.getString("webappsDir");
        commonLib = config.getString("commonLibsDir");
        commonClasses = config.getString("commonClassesDir");
        logDir = config.getString("logDir");
        resourceFactory = config.getString("resourceFactory");
        // Integer.parseInt throws NumberFormatException if the configured port is not a plain
        // decimal integer.
        port = Integer.parseInt(config.getString("port"));
        fs = System.getProperty("file.separator");
        domain = "127.0.0.1";
        tomcatPort = 8080;
        installPath = webappsDir;
    }

    /**
     * Opens the JKS file named by keystore, relative to the working directory, with keystorepass,
     * and builds key managers with keypassword. It then creates an SSL server socket bound to the
     * configured port. The trust managers and random source are passed as null, so the context
     * picks its defaults.
     */
    public ServerSocket getServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(keystore);
        ks.load(in, keystorepass);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, keypassword);
        SSLContext sslcontext = SSLContext.getInstance("SSLv3");
        sslcontext.init(kmf.getKeyManagers(), null, null);
        ServerSocketFactory ssf = sslcontext.getServerSocketFactory();
        SSLServerSocket serversocket = (SSLServerSocket) ssf.createServerSocket(port);
        return serversocket;
    }

    /**
     * Prints the configuration and then accepts connections forever. An IOException on one
     * connection is printed and the loop continues, but any other exception ends run. That
     * includes a keystore or TLS setup failure thrown by getServer, so in that case the server
     * never starts listening.
     */
    public void run() {
        displayConfig();
        try {
            // Get SSL Socket Server
            ServerSocket listen = getServer();
            while (true) {
                try {
                    // Accept Client Connection
                    Socket client = listen.accept();
                    // Process received input
                    if (isAllowed(client.getInetAddress())) {
                        // The accept loop cannot take the next client until this constructor
                        // returns.
                        new processRequest(this, client);
                    } else {
                        System.out.println(client.getInetAddress() + " was refused");
                        // Refused clients get no reply; their socket is closed immediately.
                        client.close();
                    }
                } catch (IOException ioe) {
                    System.out.println(ioe.toString());
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public static void main(String[] args) {
        new loader_2().run();
    }

    // This performs a StringTokenization of the given argument and returns
    // String[] array.
    public String[] tokenize(String s) {
        StringTokenizer tokenString = new StringTokenizer(s);
        String[] returnValue = new String[tokenString.countTokens()];
        int i = 0;
        while (tokenString.hasMoreTokens()) {
            returnValue[i++] = tokenString.nextToken();
        }
        return returnValue;
    }

    /**
     * Returns true only if target's canonical path begins with base's canonical path plus a
     * trailing separator, so "..", "." and symbolic links are resolved before comparing. The added
     * separator stops base /srv/web from matching /srv/webapps/x. For example, base /srv/webapps
     * with target /srv/webapps/../conf/x resolves to /srv/conf/x and returns false. If either path
     * cannot be resolved the IOException is treated as outside, so callers reject the name.
     */
    private boolean isWithin(String base, File target) {
        try {
            String basePath = new File(base).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isAllowed(InetAddress ip) {
        boolean rvalue = false;
        String from = ip.toString();
        for (int i = 0; i < allowIP.length; i++) {
            if (from.indexOf(allowIP[i].trim()) != -1) {
                rvalue = true;
                break;
            }
        }
        return rvalue;
    }

    public void setCommand(String cmd) {
        this.command = cmd;
    }

    public String getCommonClassesPath() {
        return commonClasses;
    }

    public String getCommand() {
        return command;
    }

    public String getWebApplicationDir() {
        return webappsDir;
    }

    public void setWarFile(String war) {
        this.warFile = war;
    }

    public String getWarFile() {
        return warFile;
    }

    public String getCommonLibPath() {
        return commonLib;
    }

    public void setCommonLib(String jarFile) {
        this.commonLibFile = jarFile;
    }

    public void setCommonClass(String classFile) {
        this.commonClassFile = classFile;
    }

    /**
     * Moves webappsDir/warFile into logDir under the same name plus a timestamp suffix. The method
     * returns true when mv exits 0 or when there is nothing to move, and false on a rejected path,
     * a non-zero exit or any exception.
     */
    public synchronized boolean backup() {
        boolean rvalue = false;
        File target = new File(webappsDir + fs + warFile);
        String timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis()).toString();
        // Turns the timestamp text into a filename suffix: spaces become underscores, colons
        // become hyphens, and a leading dot separates it from the original name.
        timestamp = '.' + timestamp.replace(' ', '_').replace(':', '-');
        File backupdir = new File(logDir + fs + warFile + timestamp);
        // Both the source and the destination are checked before any command runs, so a warFile
        // containing ".." cannot move files out of webappsDir or into a place outside logDir.
        if (!isWithin(webappsDir, target) || !isWithin(logDir, backupdir)) {
            System.out.println(warFile + " is not a valid archive name");
            return false;
        }
        if (target.exists()) {
            String[] envp = new String[1];
            // Passing envp gives the child exactly this one variable instead of the JVM's
            // environment.
            envp[0] = "dummy=dummy";
            File workDir = new File(webappsDir);
            String[] cmd = { "mv", target.toString(), backupdir.toString() };
            try {
                Runtime rt = Runtime.getRuntime();
                // The command is given as an array, so each path is passed to mv as one argument
                // with no shell splitting or expansion.
                Process proc = rt.exec(cmd, envp, workDir);

                /**
                 * Any error message? they are gobbled up and dumped to ERROR
                 * output
                 */
                StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
                /**
                 * Any output? Any output message is handled here *
                 */
                StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

                /**
                 * Kick them off *
                 */
                errorGobbler.start();
                // Both gobblers are started before waitFor, so any reading they do runs while the
                // child is still alive.
                outputGobbler.start();
                // Blocks until mv ends; because the method is synchronized, every other
                // synchronized operation on this loader waits as well.
                int exit = proc.waitFor();
                System.out.println(warFile + " was moved to logs directory. [exit value = " + exit + "]");
                rvalue = exit == 0;
            } catch (Throwable t) {
                rvalue = false;
                t.printStackTrace();
            }
        } else {
            System.out.println(target.toString() + " does not exist");
            // A missing target counts as success, since there is nothing to back up.
            rvalue = true;
        }
        return rvalue;
    }

    /**
     * Deletes webappsDir/warFile with rm (no ".war" suffix, and no -r flag). A path outside
     * webappsDir returns false, a missing file returns true, and otherwise the result is whether
     * rm exited 0.
     */
    public synchronized boolean removeArchive() {
        boolean rvalue = false;
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        File workDir = new File(webappsDir);
        File file = new File(webappsDir + fs + warFile);
        String[] cmd = { "rm", webappsDir + fs + warFile };
        if (!isWithin(webappsDir, file)) {
            System.out.println(warFile + " is not a valid archive name");
            return false;
        }
        if (file.exists()) {
            try {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(cmd, envp, workDir);

                /**
                 * Any error message? they are gobbled up and dumped to ERROR
                 * output
                 */
                StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
                /**
                 * Any output? Any output message is handled here *
                 */
                StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

                /**
                 * Kick them off *
                 */
                errorGobbler.start();
                outputGobbler.start();
                int exit = proc.waitFor();
                System.out.println(warFile + " was deleted. [exit value = " + exit + "]");
                rvalue = exit == 0;
            } catch (Throwable t) {
                rvalue = false;
                t.printStackTrace();
            }
        } else {
            System.out.println(file.toString() + " does not exist");
            rvalue = true;
        }
        return rvalue;
    }

    /**
     * Runs mkdir with the bare warFile name. The name resolves against workDir, so the directory
     * is created under webappsDir, matching the path that isWithin checks.
     */
    public synchronized boolean createdir() {
        boolean rvalue = false;
        String[] cmd = { "mkdir", warFile };
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        File workDir = new File(webappsDir);
        if (!isWithin(webappsDir, new File(webappsDir + fs + warFile))) {
            System.out.println(warFile + " is not a valid archive name");
            return false;
        }
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmd, envp, workDir);

            /**
             * Any error message? they are gobbled up and dumped to ERROR
             * output
             */
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
            /**
             * Any output? Any output message is handled here *
             */
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

            /**
             * Kick them off *
             */
            errorGobbler.start();
            outputGobbler.start();
            int exit = proc.waitFor();
            System.out.println(warFile + " directory was created. [exit value = " + exit + "]");
            rvalue = true;
        } catch (Throwable t) {
            rvalue = false;
            t.printStackTrace();
        }
        return rvalue;
    }

    /**
     * Copies webappsDir/warFile.war into webappsDir/warFile, the directory that createdir makes.
     * It checks both paths, and returns false when the source archive does not exist.
     */
    public synchronized boolean copywar() {
        boolean rvalue = false;
        String[] cmd = { "cp", webappsDir + fs + warFile + ".war", webappsDir + fs + warFile };
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        File file = new File(webappsDir + fs + warFile + ".war");
        File workDir = new File(webappsDir);
        if (!isWithin(webappsDir, new File(webappsDir + fs + warFile)) || !isWithin(webappsDir, file)) {
            System.out.println(warFile + " is not a valid archive name");
            return false;
        }
        if (file.exists()) {
            try {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(cmd, envp, workDir);

                /**
                 * Any error message? they are gobbled up and dumped to ERROR
                 * output
                 */
                StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
                /**
                 * Any output? Any output message is handled here *
                 */
                StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

                /**
                 * Kick them off *
                 */
                errorGobbler.start();
                outputGobbler.start();
                int exit = proc.waitFor();
                System.out.println(warFile + " was copied. [exit value = " + exit + "]");
                rvalue = true;
            } catch (Throwable t) {
                rvalue = false;
                t.printStackTrace();
            }
        } else {
            System.out.println(file.toString() + " does not exist");
            rvalue = false;
        }
        return rvalue;
    }

    /**
     * Extracts warFile.war with the jar tool inside webappsDir/warFile, which is where copywar
     * places the archive, so createdir, copywar and unwar have to run in that order. The working
     * directory must lie under webappsDir and the archive under the working directory. Success
     * requires the archive to exist and jar to exit 0.
     */
    public synchronized boolean unwar() {
        boolean rvalue = false;
        // The archive name is relative, so it is resolved against workDir when jar runs.
        String[] cmd = { "jar", "xf", warFile + ".war" };
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        File workDir = new File(webappsDir + fs + warFile);
        File file = new File(webappsDir + fs + warFile + fs + warFile + ".war");
        if (!isWithin(webappsDir, workDir) || !isWithin(workDir.toString(), file)) {
            System.out.println(warFile + " is not a valid archive name");
            return false;
        }
        if (file.exists()) {
            try {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(cmd, envp, workDir);

                /**
                 * Any error message? they are gobbled up and dumped to ERROR
                 * output
                 */
                StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
                /**
                 * Any output? Any output message is handled here *
                 */
                StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

                /**
                 * Kick them off *
                 */
                errorGobbler.start();
                outputGobbler.start();
                int exit = proc.waitFor();
                System.out.println(warFile + " file was refreshed. exit value = " + exit + "]");
                rvalue = exit == 0;
            } catch (Throwable t) {
                rvalue = false;
                t.printStackTrace();
            }
        } else {
            System.out.println(file.toString() + " does not exist");
            rvalue = false;
        }
        return rvalue;
    }

    /**
     * Copies the template loaderHome/templates/dummy.war to webappsDir/warFile.war. Only the
     * destination is checked with isWithin, since the source path comes from configuration.
     */
    public synchronized boolean copydummy() {
        String dummyHome = "/templates";
        boolean rvalue = false;
        // Built only for the log line below; the command actually run is the argument array.
        String execStr = "cp " + loaderHome + dummyHome + fs + "dummy.war " + webappsDir + fs + warFile + ".war";
        String[] cmd = { "cp", loaderHome + dummyHome + fs + "dummy.war", webappsDir + fs + warFile + ".war" };
        String[] envp = new String[1];
        envp[0] = "dummy=dummy";
        File workDir = new File(webappsDir);
        if (!isWithin(webappsDir, new File(webappsDir + fs + warFile + ".war"))) {
            System.out.println(warFile + " is not a valid archive name");
            return false;
        }
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmd, envp, workDir);

            /**
             * Any error message? they are gobbled up and dumped to ERROR
             * output
             */
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
            /**
             * Any output? Any output message is handled here *
             */
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

            /**
             * Kick them off *
             */
            errorGobbler.start();
            outputGobbler.start();
            int exit = proc.waitFor();
            System.out.println(execStr);
            System.out.println(warFile + " was copied. [exit value = " + exit + "]");
            rvalue = true;
        } catch (Throwable t) {
            rvalue = false;
            t.printStackTrace();
        }
        return rvalue;
    }

    /**
     * Asks the manager to deploy the archive under context path /warFile. For example, warFile
     * "shop", archive "shop.war" and installPath "/srv/webapps" give
     * "/manager/install?path=/shop&war=file:/srv/webapps/shop.war". Any status of 300 or above,
     * redirects included, counts as not installed. I/O and HTTP module errors are printed and
     * return false.
     */
    public synchronized boolean installArchive(String archive) {
        boolean rvalue = false;
        try {
            HTTPConnection con = new HTTPConnection(domain, tomcatPort);
            con.addBasicAuthorization(tomcatRealm, tomcatAdmin, tomcatPassword);
            con.setAllowUserInteraction(false);
            String URI = "/manager/install?path=/" + warFile + "&war=file:" + installPath + '/' + archive;
            HTTPResponse rsp = con.Get(URI);
            System.out.println(URI);
            if (rsp.getStatusCode() >= 300) {
                System.out.println(warFile + " was not installed");
                rvalue = false;
            } else {
                System.out.println(warFile + " was installed");
                rvalue = true;
            }
            con.stop();
        } catch (IOException ioe) {
            rvalue = false;
            System.out.println(ioe.toString());
        } catch (ModuleException me) {
            rvalue = false;
            System.out.println(me.toString());
        }
        return rvalue;
    }

    /**
     * The context path in the request comes from the archive argument, while the printed messages
     * name warFile.
     */
    public synchronized boolean tomcatRemoveArchive(String archive) {
        boolean rvalue = false;
        try {
            HTTPConnection con = new HTTPConnection(domain, tomcatPort);
            con.addBasicAuthorization(tomcatRealm, tomcatAdmin, tomcatPassword);
            con.setAllowUserInteraction(false);
            String URI = "/manager/remove?path=/" + archive;
            HTTPResponse rsp = con.Get(URI);
            System.out.println(URI);
            if (rsp.getStatusCode() >= 300) {
                System.out.println(warFile + " was not removed");
                rvalue = false;
            } else {
                System.out.println(warFile + " was removed");
                rvalue = true;
            }
            con.stop();
        } catch (IOException ioe) {
            rvalue = false;
            System.out.println(ioe.toString());
        } catch (ModuleException me) {
            rvalue = false;
            System.out.println(me.toString());
        }
        return rvalue;
    }

    /**
     * Sends a manager command and always returns a String rather than throwing. "list" (any case)
     * is sent without a path. Any other action is sent with path=/warFile: for example "reload"
     * with warFile "shop" requests "/manager/reload?path=/shop" and returns "reload - Ok". A
     * status of 300 or above returns the response reason line, and an exception returns its text.
     */
    public synchronized String tomcatManagerAction(String action) {
        String rvalue = new String();
        try {
            HTTPConnection con = new HTTPConnection(domain, tomcatPort);
            con.addBasicAuthorization(tomcatRealm, tomcatAdmin, tomcatPassword);
            con.setAllowUserInteraction(false);
            HTTPResponse rsp;
            if (action.equalsIgnoreCase("list")) {
                rsp = con.Get("/manager/" + action);
                System.out.println("/manager/" + action);
            } else {
                rsp = con.Get("/manager/" + action + "?path=/" + warFile);
                System.out.println("/manager/" + action + "?path=/" + warFile);
            }
            if (rsp.getStatusCode() >= 300) {
                String response = rsp.getReasonLine();
                System.out.println("Received Error: " + response);
                rvalue = response;
            } else if (action.equalsIgnoreCase("list")) {
                // new String(byte[]) decodes the body with the platform default charset.
                String list = new String(rsp.getData());
                System.out.println("OK - Listing current web applications");
                // Every newline in the listing becomes '|', so the multi-line listing is returned
                // as one line.
                rvalue = list.replace('\n', nextLine);
            } else {
                rvalue = action + " - Ok";
            }
        } catch (IOException ioe) {
            System.out.println(ioe.toString());
            rvalue = ioe.toString();
        } catch (ModuleException me) {
            System.out.println("Error handling request: " + me.toString());
            rvalue = me.toString();
        }
        return rvalue;
    }

    /**
     * Joins the entries of commonLib with " | ", leaving a trailing separator: a.jar and b.jar
     * give "a.jar | b.jar | ". A missing or empty directory gives "No files found".
     */
    public String listCommonLib() {
        String rvalue = new String("No files found");
        File lib = new File(commonLib);
        String[] files;
        if (lib.exists()) {
            files = lib.list();
            if (files.length > 0) {
                rvalue = "";
                for (int i = 0; i < files.length; i++) {
                    rvalue = rvalue + files[i] + " | ";
                }
            }
        }
        return rvalue;
    }

    public String listCommonClasses() {
        String rvalue = new String("No files found");
        File lib = new File(commonClasses);
        String[] files;
        if (lib.exists()) {
            files = lib.list();
            if (files.length > 0) {
                rvalue = "";
                for (int i = 0; i < files.length; i++) {
                    rvalue = rvalue + files[i] + " | ";
                }
            }
        }
        return rvalue;
    }

    /**
     * Refuses protected names first, then moves the file to logDir through removeSelectedJar. The
     * returned text is one of three fixed strings, and the success text ends with a space.
     */
    public synchronized String deleteCommonLib() {
        String rvalue = new String("Delete - Ok ");
        if (canDeleteJar(commonLibFile)) {
            if (!removeSelectedJar(commonLibFile)) {
                rvalue = "Delete - Failed";
            }
        } else {
            rvalue = "Not allowed to delete Jar file";
        }
        return rvalue;
    }

    public synchronized String deleteCommonClass() {
        String rvalue = new String("Delete - Ok ");
        if (canDeleteClass(commonClassFile)) {
            if (!removeSelectedClass(commonClassFile)) {
                rvalue = "Delete - Failed";
            }
        } else {
            rvalue = "Not allowed to delete class file";
        }
        return rvalue;
    }

    /**
     * Returns false when any protected entry equals jarFile, ignoring case. The loop does not stop
     * at a match, but the result is the same, and an empty protected list lets every name through.
     */
    public boolean canDeleteJar(String jarFile) {
        boolean rvalue = true;
        int len = protectedJar.length;
        for (int i = 0; i < len; i++) {
            if (protectedJar[i].equalsIgnoreCase(jarFile)) {
                rvalue = false;
            }
        }
        return rvalue;
    }

    public boolean canDeleteClass(String classFile) {
        boolean rvalue = true;
        int len = protectedClass.length;
        for (int i = 0; i < len; i++) {
            if (protectedClass[i].equalsIgnoreCase(classFile)) {
                rvalue = false;
            }
        }
        return rvalue;
    }

    /**
     * Moves commonLib/selectedFile into logDir with a timestamp suffix, so the file is kept rather
     * than erased. Both paths are checked first. renameTo reports failure by returning false
     * rather than throwing, and that result is printed as a backup error. A missing file counts as
     * success.
     */
    public synchronized boolean removeSelectedJar(String selectedFile) {
        boolean rvalue = false;
        File target = new File(commonLib + fs + selectedFile);
        String timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis()).toString();
        timestamp = '.' + timestamp.replace(' ', '_').replace(':', '-');
        File backupdir = new File(logDir + fs + selectedFile + timestamp);
        if (!isWithin(commonLib, target) || !isWithin(logDir, backupdir)) {
            System.out.println(selectedFile + " is not a valid file name");
            return false;
        }
        if (target.exists()) {
            if (target.renameTo(backupdir)) {
                System.out.println("Backed up : " + target.toString());
                rvalue = true;
            } else {
                System.out.println("Backup error : " + target.toString());
                rvalue = false;
            }
        } else {
            System.out.println(target.toString() + " does not exist");
            rvalue = true;
        }
        return rvalue;
    }

    /**
     * Same as removeSelectedJar, but the file is taken from commonClasses.
     */
    public synchronized boolean removeSelectedClass(String selectedFile) {
        boolean rvalue = false;
        File target = new File(commonClasses + fs + selectedFile);
        String timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis()).toString();
        timestamp = '.' + timestamp.replace(' ', '_').replace(':', '-');
        File backupdir = new File(logDir + fs + selectedFile + timestamp);
        if (!isWithin(commonClasses, target) || !isWithin(logDir, backupdir)) {
            System.out.println(selectedFile + " is not a valid file name");
            return false;
        }
        if (target.exists()) {
            if (target.renameTo(backupdir)) {
                System.out.println("Backed up : " + target.toString());
                rvalue = true;
            } else {
                System.out.println("Backup error : " + target.toString());
                rvalue = false;
            }
        } else {
            System.out.println(target.toString() + " does not exist");
            rvalue = true;
        }
        return rvalue;
    }

    /**
     * Reads the file named by resourceFactory line by line and turns the line breaks into '|'. If
     * opening, reading or closing fails, the exception text is appended to what was read so far,
     * so the caller always gets a String, possibly holding partial content followed by an error
     * message.
     */
    public synchronized String getServerXml() {
        String rvalue = new String();
        String s;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(resourceFactory)));
            try {
                while ((s = in.readLine()) != null) {
                    rvalue = rvalue + s + '\n';
                }
                try {
                    in.close();
                } catch (IOException exc) {
                    rvalue = rvalue + exc.toString();
                }
            } catch (IOException exc) {
                rvalue = rvalue + exc.toString();
            }
        } catch (IOException exc) {
            rvalue = rvalue + exc.toString();
        }
        rvalue = rvalue.replace('\n', nextLine);
        return rvalue;
    }

    /**
     * Copies resourceFactory to the same path with a timestamp suffix. A missing file returns
     * true, and once the cp process has finished the method returns true whatever its exit value.
     * Any exception while running it returns false.
     */
    public synchronized boolean backupServerXml() {
        boolean rvalue = false;
        String timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis()).toString();
        timestamp = '.' + timestamp.replace(' ', '_').replace(':', '-');
        if (new File(resourceFactory).exists()) {
            String execStr = "cp " + resourceFactory + " " + resourceFactory + timestamp;
            String[] envp = new String[1];
            envp[0] = "dummy=dummy";
            File workDir = new File(webappsDir);
            try {
                Runtime rt = Runtime.getRuntime();
                // This overload of exec splits execStr on whitespace to form the argument list, so
                // neither path can contain spaces.
                Process proc = rt.exec(execStr, envp, workDir);

                /**
                 * Any error message? they are gobbled up and dumped to ERROR
                 * output
                 */
                StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
                /**
                 * Any output? Any output message is handled here *
                 */
                StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

                /**
                 * Kick them off *
                 */
                errorGobbler.start();
                outputGobbler.start();
                int exit = proc.waitFor();
                System.out.println(execStr);
                System.out.println(warFile + " was copied. [exit value = " + exit + "]");
                rvalue = true;
            } catch (Throwable t) {
                rvalue = false;
                t.printStackTrace();
            }
        } else {
            System.out.println(resourceFactory + " does not exist");
            rvalue = true;
        }
        return rvalue;
    }

    /**
     * Returns everything before the last '/': for example "/opt/tc/conf/server.xml" gives
     * "/opt/tc/conf". If the value contains no '/', lastIndexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public String getServerXmlPath() {
        return resourceFactory.substring(0, resourceFactory.lastIndexOf('/'));
    }

    /**
     * Returns the configured password value exactly as stored in the bundle.
     */
    public String getPasswordDigest() {
        return password;
    }

    /**
     * Both the loader and manager passwords are masked, and the keystore passwords are not printed
     * at all.
     */
    public void displayConfig() {
        System.out.println("\nRALE port: " + port);
        System.out.println("RALE Password: ********");
        System.out.println("Tomcat Realm: " + tomcatRealm);
        System.out.println("Tomcat Password: ********");
        System.out.println("Loader Home: " + loaderHome);
        System.out.println("Web Application Directory: " + webappsDir);
        System.out.println("Tomcat Common Libraries Directory: " + commonLib);
        System.out.println("Tomcat Common Classes Directory: " + commonClasses);
        System.out.println("Loader Log Directory: " + logDir);
    }
}
