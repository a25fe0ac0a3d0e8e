/*
 * Handles one loader client per thread. The constructor starts the thread, and run compares the
 * digest of the first line with the loader's password digest. On a match, run hands the stream to
 * serve, which reads a command line and any upload and turns the command into calls on the shared
 * loader_2 object. Many commands first store the command and a name on that object through
 * setters, and the later calls in the same branch read that state. The one answer line is printed,
 * written back, and the socket is then closed in every case.
 */
package loader.process;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;

import loader.loader_2;

// Serves one client of the loader: its password, one command and, for an
// upload, the file's length and bytes; answers in one line and closes.
public class processRequest extends Thread {

    loader_2 loader;
    Socket client;

    /**
     * The thread is started in the constructor, so both fields are assigned before run can see
     * them, and creating the object is all a caller does.
     */
    public processRequest(loader_2 loader, Socket client) {
        this.loader = loader;
        this.client = client;
        start();
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            String rvalue;
            // At end of stream readLine gives null, and digest then throws. The catch below prints
            // the exception, and the client gets no answer line before the close.
            if (!digest(in.readLine()).equals(loader.getPasswordDigest())) {
                rvalue = "Access denied";
            } else {
                rvalue = serve(in);
            }
            System.out.println(rvalue);
            // The newline ends the single line the client reads back.
            out.writeBytes(rvalue + '\n');
            out.flush();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        // This close sits in its own try after the first one, so it runs even when reading,
        // serving or writing threw.
        try {
            client.close();
        } catch (IOException ioe) {
            System.out.println(ioe.toString());
        }
    }

    String serve(DataInputStream in) throws IOException {
        String line = in.readLine();
        // A line such as "deploy shop" splits at its first space into cmd "deploy" and name
        // "shop". With no space, as in "list", the name is empty.
        int space = line.indexOf(' ');
        String cmd = space < 0 ? line : line.substring(0, space);
        String name = space < 0 ? "" : line.substring(space + 1);
        // The command is stored on the shared loader before any command-specific call.
        loader.setCommand(cmd);
        byte[] data = null;
        if (cmd.equals("deploy") || cmd.equals("putlib") || cmd.equals("putclass") || cmd.equals("putxml")) {
            // Upload commands read a length line, then exactly that many bytes: "9" followed by
            // "not a war" gives a 9-byte array. A length that is not a number throws
            // NumberFormatException, which run prints.
            data = new byte[Integer.parseInt(in.readLine().trim())];
            in.readFully(data);
            // Only a bare file name passes. File.getName of "../out.jar" is "out.jar", which
            // differs from the name, so it is refused. putxml skips the check because it always
            // writes server.xml.
            if (!cmd.equals("putxml") && !new File(name).getName().equals(name)) {
                return name + " is not a valid file name";
            }
        }
        String fs = File.separator;
        if (cmd.equals("list")) {
            return loader.tomcatManagerAction(cmd);
        } else if (cmd.equals("start") || cmd.equals("stop") || cmd.equals("reload")) {
            loader.setWarFile(name);
            return loader.tomcatManagerAction(cmd);
        } else if (cmd.equals("deploy")) {
            loader.setWarFile(name);
            // The boolean from this removal is ignored, so a deploy of a name Tomcat doesn't know
            // still goes on.
            loader.tomcatRemoveArchive(name);
            // && stops at the first false, so the steps run in order and each runs only after the
            // previous one succeeded. If backup fails, the upload isn't written.
            return result(cmd, loader.backup() && write(loader.getWebApplicationDir() + fs + name + ".war", data)
                    && loader.createdir() && loader.copywar() && loader.unwar() && loader.installArchive(name));
        } else if (cmd.equals("create")) {
            loader.setWarFile(name);
            return result(cmd, loader.backup() && loader.copydummy() && loader.createdir() && loader.copywar()
                    && loader.unwar() && loader.installArchive(name));
        } else if (cmd.equals("remove")) {
            loader.setWarFile(name);
            // The bare name is used for the Tomcat removal and the backup. removeArchive runs with
            // the .war name, and only if both earlier steps returned true.
            boolean rvalue = loader.tomcatRemoveArchive(name) && loader.backup();
            loader.setWarFile(name + ".war");
            return result(cmd, rvalue && loader.removeArchive());
        } else if (cmd.equals("listlib")) {
            return loader.listCommonLib();
        } else if (cmd.equals("listclasses")) {
            return loader.listCommonClasses();
        } else if (cmd.equals("putlib")) {
            return result(cmd, write(loader.getCommonLibPath() + fs + name, data));
        } else if (cmd.equals("putclass")) {
            return result(cmd, write(loader.getCommonClassesPath() + fs + name, data));
        } else if (cmd.equals("dellib")) {
            loader.setCommonLib(name);
            // Delete commands answer with the loader's own message instead of going through
            // result.
            return loader.deleteCommonLib();
        } else if (cmd.equals("delclass")) {
            loader.setCommonClass(name);
            return loader.deleteCommonClass();
        } else if (cmd.equals("getxml")) {
            return loader.getServerXml();
        } else if (cmd.equals("putxml")) {
            return result(cmd, loader.backupServerXml() && write(loader.getServerXmlPath() + fs + "server.xml", data));
        }
        return "Unknown command";
    }

    /**
     * For example, "deploy" with ok true gives "deploy - Ok".
     */
    String result(String cmd, boolean ok) {
        return cmd + (ok ? " - Ok" : " - Failed");
    }

    /**
     * Any IOException, such as a folder that doesn't exist, is printed and gives false.
     */
    boolean write(String path, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(data);
            out.close();
            System.out.println(path + " was written");
            return true;
        } catch (IOException ioe) {
            System.out.println(ioe.toString());
            return false;
        }
    }

    /**
     * The password is MD5-hashed from its ISO-8859-1 bytes and written as 32 lowercase hex digits.
     * OR-ing a byte with 0x100 forces three digits, so 0x0a gives "10a", and dropping the first
     * keeps the leading zero, "0a".
     */
    String digest(String password) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes("ISO-8859-1"));
        StringBuffer rvalue = new StringBuffer();
        for (int i = 0; i < md5.length; i++) {
            rvalue.append(Integer.toHexString((md5[i] & 0xff) | 0x100).substring(1));
        }
        return rvalue.toString();
    }
}
