/*
 * Browses the device file system on a worker thread. execute stores a command entry (a name to
 * enter, or ".." to go up) and starts a new thread. That thread's navigate updates currentPath,
 * calls listDirectory to rebuild entries as name/type pairs, then sets done and wakes the caller
 * through lock. startWorker must run first: it sets up result, the path fields and a first command
 * that opens the root list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/*
 * Runs file system navigation on a separate thread and notifies the waiting caller when the listing is done.
 */

public final class FileBrowser implements Runnable {
    private static String rootPath = "/";
    private static String parentName = "..";
    private static char separator = '/';

    private Vector entries;
    /**
     * Slot 0 holds the last name entered; slot 1 is a Byte, 1 after a folder listing and 2 when
     * the target was not a folder.
     */
    private Object[] result;
    private String currentPath;
    private String previousPath;

    // helper storage

    private Thread worker = null;

    private Object[] command = null;

    private boolean done;

    private Object lock;

    /**
     * Type 1 marks roots, folders and ".."; type 2 marks any other entry.
     */
    private static Object[] makeEntry(String path, int pathType) {
        Object[] entry = new Object[2];

        entry[0] = path;
        entry[1] = new Byte((byte) pathType);

        return entry;
    }

    public FileBrowser() {
        entries = new Vector();

        lock = new Object();
    }


    public final void startWorker() {
        worker = new Thread(this);
        result = makeEntry("", 1);
        currentPath = "";
        previousPath = "";
        // With currentPath "" the command "/" takes the non-root branch of navigate, giving "" +
        // "/" = "/", so the first listing is the list of roots.
        command = makeEntry(rootPath, 1);
        worker.start();
    }


    public final int execute(Object[] command) {
        // Holding this monitor while starting the worker keeps the synchronized navigate from
        // reading command and done before both are set.
        synchronized (this) {
            this.command = command;
            worker = new Thread(this);
            done = false;
            worker.start();
        }

        try {
            synchronized (lock) {
                if (!done) {
                    lock.wait();
                }
            }
        } catch (InterruptedException ie) {
        }

        return 0;
    }


    public final void rerun() {
        execute(command);
    }


    public final Vector waitForResult() {
        for (int reattempt = 5; !done || 0 > reattempt; reattempt++) {
            try {
                Thread.sleep(100);
            } catch (Exception ie) {
            }
        }

        if (done) {
            return entries;
        } else return null;
    }


    // Navigates through the file system

    private synchronized int navigate() {
        // At the roots, ".." returns 1 at once without listing; any other name becomes the whole
        // path.
        if (currentPath.equals(rootPath)) {
            if (((String) command[0]).equals(parentName)) return 1;

            currentPath = (String) command[0];
            result[0] = command[0];
        } else {
            if (((String) command[0]).equals(parentName)) {
                int lastSepIdx;
                // Searching from length - 2 skips the trailing '/': "card/music/" becomes "card/",
                // while "card/" has no earlier '/' and goes back to the roots.
                if ((lastSepIdx = currentPath.lastIndexOf(separator, currentPath.length() - 2)) != -1) {
                    currentPath = currentPath.substring(0, lastSepIdx + 1);
                } else {
                    currentPath = rootPath;
                }
            } else {
                // previousPath lets listDirectory undo this step; "card/" plus "music/" gives
                // "card/music/".
                previousPath = currentPath;
                currentPath = currentPath + ((String) command[0]);
                result[0] = command[0];
            }
        }
        // command processed...

        listDirectory();

        done = true;

        synchronized (lock) {
            lock.notify();
        }

        return 0;
    }


    public final synchronized String getCurrentPath() {
        return currentPath;
    }


    public final synchronized Object[] getResult() {
        return result;
    }

    // Lists the file system directory

    private void listDirectory() {
        Vector dirs;
        Enumeration e;

        FileConnection fc = null;
        dirs = new Vector();

        if (command == null) return;

        try {
            if (rootPath.equals(currentPath)) {
                e = FileSystemRegistry.listRoots();
            } else {
                fc = (FileConnection) Connector.open("file://localhost/" + currentPath);

                // A target that is not a folder is undone: the path reverts, result slot 1 becomes
                // 2, and entries keeps the previous listing.
                if (!fc.isDirectory()) {
                    // Not a directory
                    currentPath = previousPath;
                    result[1] = new Byte((byte) 2);
                    fc.close();
                    return;
                }

                e = fc.list();
                dirs.addElement(makeEntry(parentName, 1));

                result[1] = new Byte((byte) 1);
            }

            while (e.hasMoreElements()) {
                String found = (String) e.nextElement();

                // FileConnection.list ends folder names with '/', so those get type 1 and plain
                // files type 2.
                if (found.indexOf(rootPath) != -1) dirs.addElement(makeEntry(found, 1));
                else dirs.addElement(makeEntry(found, 2));
            }

            if (fc != null) fc.close();
            entries = dirs;
        } catch (Exception ex) {
            // the list shows what could be read of this folder, not the previous one
            entries = dirs;
            try {
                if (fc != null) fc.close();
            } catch (Exception closing) {
            }
        }
    }

    public final void run() {
        navigate();
    }
}
