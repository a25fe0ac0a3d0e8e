/*
 * Builds the folders, files and keystore named in the settings once per class, then starts the
 * manager process and loader_2.main on a daemon thread, and waits for both ports. Each test opens
 * a fresh TLS connection through talk. talk sends a password line, one command and an optional
 * length-prefixed upload, then reads the single answer line. Tests check that answer and the files
 * left in the webapps, lib, classes, log and server.xml folders. All tests share one loader and
 * one manager, so each uses its own application names to keep state apart.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Talks to the loader over TLS as a client would; the loader runs from main()
// in this JVM (working directory target/) with src/test/resources' settings,
// and drives the Tomcat manager stand-in in stubs/, started here.
public class loaderTest {

    /**
     * The bundle conf.server is read from conf/server.properties on the test classpath, and every
     * path below comes from it.
     */
    static ResourceBundle config = ResourceBundle.getBundle("conf.server");
    static String webapps = config.getString("webappsDir");
    static String lib = config.getString("commonLibsDir");
    static String classes = config.getString("commonClassesDir");
    static String logs = config.getString("logDir");
    static String xml = config.getString("resourceFactory");
    static int port = Integer.parseInt(config.getString("port"));
    static byte[] war;
    static SSLSocketFactory factory;
    static Process tomcat;

    @BeforeClass
    public static void startLoader() throws Exception {
        // home is the folder two levels above server.xml. It is deleted along with the logs and
        // the keystore so each run starts empty.
        String home = new File(xml).getParentFile().getParent();
        String java = System.getProperty("java.home") + "/bin/";
        run(new ProcessBuilder("rm", "-rf", home, logs, "LicenseKey"));
        // mkdirs gives false for a folder that already exists, so this also fails if anything
        // survived the rm.
        assertTrue(new File(webapps).mkdirs() && new File(lib).mkdirs() && new File(classes).mkdirs()
                && new File(logs).mkdirs() && new File(xml).getParentFile().mkdirs());
        // Two lines are written here, which getxml is later expected to return joined by '|'.
        Files.write(new File(xml).toPath(), "<Server>\n</Server>\n".getBytes());
        // The template WAR is reused as upload content for deploy, putlib and putclass.
        war = Files.readAllBytes(new File(config.getString("loaderHome") + "/templates/dummy.war").toPath());
        // keytool writes a fresh RSA key pair, under the passwords from the settings, to a JKS
        // file named LicenseKey in the working directory.
        run(new ProcessBuilder(java + "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "test", "-dname",
                "CN=localhost", "-storetype", "JKS", "-keystore", "LicenseKey", "-storepass",
                config.getString("keystorePassword"), "-keypass", config.getString("keyPassword")));
        // The manager runs as a single-file source program from stubs/, one level above target/,
        // with the copied test settings.
        tomcat = new ProcessBuilder(java + "java", "../stubs/TomcatManager.java", "test-classes/conf/server.properties")
                .inheritIO().start();
        Thread loader = new Thread() {
            public void run() {
                loader_2.main(new String[0]);
            }
        };
        // As a daemon, the loader thread doesn't keep the JVM alive after the tests, even if main
        // never returns.
        loader.setDaemon(true);
        loader.start();
        SSLContext context = SSLContext.getInstance("TLS");
        // This trust manager accepts any certificate chain, which lets the client connect to the
        // just-generated self-signed key.
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        factory = context.getSocketFactory();
        // Both ports are polled so that the first test doesn't connect before the manager and the
        // loader listen.
        waitFor(8080);
        waitFor(port);
    }

    @AfterClass
    public static void stopTomcat() {
        tomcat.destroy();
    }

    static void run(ProcessBuilder command) throws Exception {
        assertEquals(0, command.inheritIO().start().waitFor());
    }

    static void waitFor(int port) throws Exception {
        // 300 tries 100 ms apart give about 30 seconds. If the port never opens, waitFor returns
        // quietly and tests then fail on connect.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    static String ask(String request, byte[] upload) throws Exception {
        // The first line is the password, which run digests. Only wrongPasswordIsDenied sends
        // another.
        return talk("loader\n" + request, upload);
    }

    static String talk(String lines, byte[] upload) throws Exception {
        Socket socket = factory.createSocket("127.0.0.1", port);
        OutputStream out = socket.getOutputStream();
        out.write((lines + "\n").getBytes());
        if (upload != null) {
            // The length goes on its own line ahead of the bytes, as serve reads it: a 9-byte
            // upload sends "9\n" and then the bytes.
            out.write((upload.length + "\n").getBytes());
            out.write(upload);
        }
        out.flush();
        // Only the first line of the answer is read.
        String rvalue = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        socket.close();
        return rvalue;
    }

    /**
     * Any file in dir whose name starts with the name plus a dot counts, so shop.war would count
     * for shop. list gives null for a missing dir, and the loop would then throw.
     */
    static boolean backedUp(String dir, String name) {
        String[] files = new File(dir).list();
        for (int i = 0; i < files.length; i++) {
            if (files[i].startsWith(name + ".")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listAnswersTomcatsApplications() throws Exception {
        // The manager's lines are expected back joined by '|' instead of newlines.
        assertTrue(ask("list", null).startsWith("OK - Listed applications|"));
    }

    @Test
    public void createInstallsTheTemplate() throws Exception {
        assertEquals("create - Ok", ask("create blank", null));
        assertTrue(new File(webapps + "/blank/index.html").exists());
        assertTrue(ask("list", null).contains("|/blank:running:" + webapps + "/blank|"));
    }

    @Test
    public void deployUnpacksTheUploadAndBacksUpTheOldOne() throws Exception {
        assertEquals("deploy - Ok", ask("deploy shop", war));
        assertTrue(new File(webapps + "/shop/WEB-INF/web.xml").exists());
        // The first deploy of shop is expected to leave no backup; only the second deploy, which
        // replaces it, is.
        assertFalse(backedUp(logs, "shop"));
        assertEquals("deploy - Ok", ask("deploy shop", war));
        assertTrue(backedUp(logs, "shop"));
        assertTrue(ask("list", null).contains("|/shop:running:"));
        // Bytes that are not a WAR archive are expected to fail somewhere in the deploy chain.
        assertEquals("deploy - Failed", ask("deploy broken", "not a war".getBytes()));
    }

    @Test
    public void removeDropsTheApplication() throws Exception {
        assertEquals("create - Ok", ask("create gone", null));
        assertEquals("remove - Ok", ask("remove gone", null));
        assertFalse(new File(webapps + "/gone").exists() || new File(webapps + "/gone.war").exists());
        assertTrue(backedUp(logs, "gone"));
        assertFalse(ask("list", null).contains("/gone:"));
    }

    @Test
    public void stopStartAndReloadSetTheState() throws Exception {
        assertEquals("create - Ok", ask("create toggle", null));
        assertEquals("stop - Ok", ask("stop toggle", null));
        assertTrue(ask("list", null).contains("|/toggle:stopped:"));
        assertEquals("start - Ok", ask("start toggle", null));
        assertTrue(ask("list", null).contains("|/toggle:running:"));
        assertEquals("reload - Ok", ask("reload toggle", null));
    }

    @Test
    public void commonLibsArePutListedAndDeleted() throws Exception {
        assertEquals("putlib - Ok", ask("putlib extra.jar", war));
        assertEquals(war.length, new File(lib + "/extra.jar").length());
        assertTrue(ask("listlib", null).contains("extra.jar | "));
        // The expected delete answers end with a space, unlike the answers built by result.
        assertEquals("Delete - Ok ", ask("dellib extra.jar", null));
        assertFalse(new File(lib + "/extra.jar").exists());
        assertTrue(backedUp(logs, "extra.jar"));
    }

    @Test
    public void commonClassesArePutListedAndDeleted() throws Exception {
        assertEquals("putclass - Ok", ask("putclass Extra.class", war));
        assertEquals(war.length, new File(classes + "/Extra.class").length());
        assertTrue(ask("listclasses", null).contains("Extra.class | "));
        assertEquals("Delete - Ok ", ask("delclass Extra.class", null));
        assertFalse(new File(classes + "/Extra.class").exists());
        assertTrue(backedUp(logs, "Extra.class"));
    }

    @Test
    public void failedBackupsAreReportedAndKeepTheFiles() throws Exception {
        assertEquals("create - Ok", ask("create kept", null));
        assertEquals("putlib - Ok", ask("putlib kept.jar", war));
        // Renaming the logs folder away is expected to make backups fail. The finally restores it
        // so later tests still find it.
        File away = new File(logs + ".away");
        assertTrue(new File(logs).renameTo(away));
        try {
            assertEquals("remove - Failed", ask("remove kept", null));
            assertEquals("Delete - Failed", ask("dellib kept.jar", null));
        } finally {
            away.renameTo(new File(logs));
        }
        // A failed backup must leave both the WAR and the jar in place.
        assertTrue(new File(webapps + "/kept.war").exists() && new File(lib + "/kept.jar").exists());
    }

    @Test
    public void serverXmlIsReadAndReplacedKeepingACopy() throws Exception {
        assertEquals("<Server>|</Server>|", ask("getxml", null));
        assertEquals("putxml - Ok", ask("putxml", "<Server/>\n".getBytes()));
        assertEquals("<Server/>\n", new String(Files.readAllBytes(new File(xml).toPath())));
        // The server.xml backup is looked for in server.xml's own folder, not in the logs.
        assertTrue(backedUp(new File(xml).getParent(), "server.xml"));
    }

    @Test
    public void wrongPasswordIsDenied() throws Exception {
        assertEquals("Access denied", talk("wrong\nlist", null));
    }

    @Test
    public void protectedFilesAreNotDeleted() throws Exception {
        // Empty files under these names are expected to be refused by name and kept.
        new FileOutputStream(lib + "/servlet.jar").close();
        new FileOutputStream(classes + "/loader.class").close();
        assertEquals("Not allowed to delete Jar file", ask("dellib servlet.jar", null));
        assertEquals("Not allowed to delete class file", ask("delclass loader.class", null));
        assertTrue(new File(lib + "/servlet.jar").exists() && new File(classes + "/loader.class").exists());
    }

    @Test
    public void namesThatLeaveTheirFolderAreRefused() throws Exception {
        assertEquals("../out.jar is not a valid file name", ask("putlib ../out.jar", war));
        assertEquals("../out is not a valid file name", ask("deploy ../out", war));
        assertFalse(new File(lib + "/../out.jar").exists() || new File(webapps + "/../out.war").exists());
    }

    @Test
    public void unknownAppsAndCommandsAreAnswered() throws Exception {
        // A name the manager doesn't know is expected to answer "Not Found".
        assertEquals("Not Found", ask("start nowhere", null));
        assertEquals("Unknown command", ask("fly", null));
    }

    @Test
    public void clientsFromOtherAddressesAreClosedUnanswered() throws Exception {
        Socket socket = factory.createSocket("127.0.0.1", port,
                InetAddress.getByName("127.0.0.2"), 0);
        try {
            socket.getOutputStream().write("loader\nlist\n".getBytes());
            assertEquals(-1, socket.getInputStream().read());
        } catch (java.io.IOException closed) {
            // the handshake fails: the loader closed the socket
        }
        socket.close();
    }
}
