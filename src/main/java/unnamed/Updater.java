/*
 * Keeps the local data archives and the client jar in step with an update server, reporting
 * progress through the client's loading screen. update() compares the per-file version lists from
 * the server and the local fileversions.dat. It downloads and extracts newer archives into the
 * DataPaths directory. A newer jar is extracted next to the running one and launched; that
 * launched copy copies itself over the fixed jar name. When the jar is current, update() instead
 * compares its MD5 with the value the server reports. The run ends with a rewritten version file
 * and, where needed, a restart.
 */
package unnamed;

import com.creativescape.client;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public final class Updater {
    private final client client;
    private static byte flag = 0;
    /**
     * Appended to the jar's directory to name a file that is deleted while the jar is replaced.
     */
    public static String version = "";
    /**
     * Order matches the first three lines of fileversions.dat; the fourth line is the client
     * jar's.
     */
    private final String[] archiveNames = {"main.zip", "sprites.zip", "raw.zip"};
    // UPDATE_SERVER points the updates at another server; a restarted client inherits it
    private static final String updates = System.getenv().getOrDefault("UPDATE_SERVER", "https://downloads.example/updates/");

    public Updater(final client client) {
        this.client = client;
    }

    public static String getHost() {
        return "game.example";
    }
    
    /**
     * Each line's first three characters are parsed as a double, so "1.5" yields 1.5. Any failure
     * gives four zeros, which never count as newer.
     */
    private static Double[] fetchRemoteVersions() {
        try {
            final BufferedReader br = new BufferedReader(new InputStreamReader(new URL(updates + "fileversions.dat").openStream()));
            final List<Double> arr = new ArrayList<Double>();
            String x;
            while ((x = br.readLine()) != null) {
                arr.add(Double.parseDouble(x.substring(0, 3)));
            }
            br.close();

            return arr.toArray(new Double[arr.size()]);
        } catch (Exception e) {
        }
        return new Double[] { 0.0D, 0.0D, 0.0D, 0.0D };
    }

    /**
     * Uses the same parsing, but keeps the result only when exactly four lines are read. Otherwise
     * it returns zeros, so every positive remote version downloads again.
     */
    private Double[] loadLocalVersions() {
        try {
            final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(DataPaths.getDirectory() + "fileversions.dat")));
            final List<Double> arr = new ArrayList<Double>();
            String x;
            while ((x = br.readLine()) != null) {
                arr.add(Double.parseDouble(x.substring(0, 3)));
            }
            br.close();
            if (arr.size() == 4) {
                return arr.toArray(new Double[arr.size()]);
            }
        } catch (Exception e) {
        }
        return new Double[] { 0.0D, 0.0D, 0.0D, 0.0D };
    }

    /**
     * Steps depend on order: the jar swap happens first, then archive updates, then the jar check,
     * version rewrite, restart and cleanup. Several branches end the JVM instead of returning.
     */
    public Updater update() throws IOException, URISyntaxException, NoSuchAlgorithmException {
        UpdateState state = UpdateState.CURRENT;
        final File dataDir = new File(DataPaths.getDirectory());
        final File tempDir = new File(DataPaths.getDirectory() + File.separator + "download" + File.separator);
        // Filesystem path of the jar or directory this client class was loaded from, with slashes
        // replaced by the platform separator.
        String applicationPath = client.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().replace("/", File.separator);
        String clientJarName = applicationPath.substring(applicationPath.lastIndexOf(File.separator) + 1);

        if (applicationPath.endsWith("webclient.jar")) {
        	state = UpdateState.WEBCLIENT;
        }
        
        if (state != UpdateState.WEBCLIENT) { 
            // Running from the freshly downloaded jar means the previous client is being replaced
            if (applicationPath.contains("newclient")) {
                applicationPath = applicationPath.substring(0, applicationPath.indexOf("newclient"));
                state = UpdateState.UPDATING;
            } else if (applicationPath.contains("Client") && !applicationPath.contains("newclient") && !applicationPath.contains("webclient")) {
                applicationPath = applicationPath.substring(0, applicationPath.lastIndexOf(clientJarName));
                state = UpdateState.CURRENT;
            }
            if (!dataDir.exists()) {
                dataDir.mkdir();
            }
            final File newClient = new File(applicationPath + "newclient.jar");
            final File oldFiles = new File(applicationPath + version);
            final File runningFile = new File(applicationPath + "Client V22.2" + ".jar");
            // Running from newclient.jar: the old fixed-name jar is deleted, then the new jar's
            // bytes are copied into a fresh file with that name.
            if (state == UpdateState.UPDATING) {
                if (newClient.exists()) {
                    if (oldFiles.exists()) {
                        oldFiles.delete();
                    }
                    if (runningFile.exists()) {
                        runningFile.delete();
                    }
                    final File destination = runningFile;
                    final File source = newClient;

                    if (!destination.exists()) {
                        destination.createNewFile();
                    }
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        src = new FileInputStream(source).getChannel();
                        dst = new FileOutputStream(destination).getChannel();
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        if (src != null) {
                            src.close();
                        }
                        if (dst != null) {
                            dst.close();
                        }
                    }
                    reportProgress(100, "Updating Client");

                }
            }
            // Otherwise a leftover newclient.jar is removed; the loop retries until the delete
            // succeeds and reports the elapsed time.
            final long timeStart = System.currentTimeMillis();
            if (state != UpdateState.UPDATING) {
                while (newClient.exists()) {
                    newClient.delete();
                    reportProgress(100, "Cleaning up " + (System.currentTimeMillis() - timeStart) + "ms");
                }
            }
        }
        final Double[] remoteVersions = fetchRemoteVersions();
        final Double[] localVersions = loadLocalVersions();
        int updatedFiles = 0;

        // The last version entry belongs to the client jar, the others to the data archives
        for (int i = 0; i < remoteVersions.length - 1; i++) {
            if (remoteVersions[i] > localVersions[i]) {
                if (!tempDir.exists()) {
                    tempDir.mkdir();
                }
                downloadFile(updates + archiveNames[i], tempDir.getAbsolutePath() + File.separator + archiveNames[i]);
                unzip(tempDir.getAbsolutePath() + File.separator + archiveNames[i], DataPaths.getDirectory());
                updatedFiles++;
            }
        }
        boolean clientUpdated = false;
        // Only the CURRENT state checks the jar version; jar.zip is extracted into the jar's
        // directory, and the restart below launches newclient.jar from there.
        if (state == UpdateState.CURRENT) {
            if (remoteVersions[remoteVersions.length - 1] > localVersions[remoteVersions.length - 1]) {
                if (!tempDir.exists()) {
                    tempDir.mkdir();
                }
                clientUpdated = true;
                state = UpdateState.UPDATING;
                downloadFile(updates + "jar.zip", tempDir.getAbsolutePath() + File.separator + "jar.zip");
                unzip(tempDir.getAbsolutePath() + File.separator + "jar.zip", new File(applicationPath + File.separator).getAbsolutePath() + File.separator);
                updatedFiles++;
            } else {
                // The version matched, so the running jar's MD5 is checked against the first line
                // the server returns. On a mismatch, choosing no exits; choosing yes opens the
                // download page and exits, but only when Desktop is supported.
                final String currentClientMD5 = computeMd5(applicationPath + clientJarName);
                final BufferedReader md5 = new BufferedReader(new InputStreamReader(new URL(updates + "getMD5.php").openStream()));
                final String serverMd5 = md5.readLine();
                md5.close();

                if (!serverMd5.equals(currentClientMD5)) {
                    final int option = JOptionPane.showConfirmDialog(null, "Security settings on your computer are preventing the client from updating, would you like to download manually?", "Error while updating...", JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        if (Desktop.isDesktopSupported()) {
                            Desktop.getDesktop().browse(new URI("http://website.example/client/index.php?page=downloadjar"));
                            System.exit(0);
                        }
                    } else {
                        System.exit(0);
                    }
                }
            }
        }
        // The remote versions are written locally so the next start treats them as current;
        // String.valueOf gives forms like "1.2" that read back through the first-three-character
        // parse.
        if (updatedFiles > 0 || state == UpdateState.UPDATING) {
            final File versions = new File(DataPaths.getDirectory() +"fileversions.dat");
            versions.delete();

            versions.createNewFile();
            try (final BufferedWriter bw = new BufferedWriter(new FileWriter(versions))) {
                for (Double remoteVersion : remoteVersions) {
                    bw.append(String.valueOf(remoteVersion));
                    bw.newLine();
                }
            }

            if (state != UpdateState.WEBCLIENT) {
                // Starts a new JVM on newclient.jar if the jar was just downloaded, otherwise on
                // the fixed-name jar, passing this jar's name while updating; this process then
                // exits.
                final ProcessBuilder pb = new ProcessBuilder("java", "-jar", new File(applicationPath + File.separator).getAbsolutePath() + File.separator + (clientUpdated ? "newclient" : "Client V22.2") + ".jar", (state == UpdateState.UPDATING || clientJarName.contains("newclient")) ? "jarName=" + clientJarName : "");
                pb.start();
                System.exit(0);
            }
        }
        // Temporary downloads are deleted only when no restart happened above.
        if (tempDir.exists()) {
            for (final File file : tempDir.listFiles()) {
                file.delete();
            }
            tempDir.delete();
        }

        // An applet-hosted client reloads its page so the new archives are used, then exits.
        if (state == UpdateState.WEBCLIENT && updatedFiles > 0) {
            client.applet.getAppletContext().showDocument(client.applet.getDocumentBase(), "_self");
            System.exit(0);
        }

        return this;
    }
    
    /**
     * Streams the URL to dest in 1 KB chunks, reporting the percent read; 512 of 2048 bytes gives
     * 25. An unknown content length reports 0 throughout.
     */
    private void downloadFile(final String path, final String dest) throws IOException {
        InputStream inputStream = null;
        OutputStream os = null;
        String fileName = dest.substring(dest.lastIndexOf(File.separator) + 1);
        final File file = new File(dest);
        if (!file.exists()) {
            file.createNewFile();
        }
        try {
            final URL url = new URL(path);
            long totalRead = 0;
            os = new BufferedOutputStream(new FileOutputStream(file));
            final URLConnection urlConnection = url.openConnection();
            inputStream = urlConnection.getInputStream();
            final byte data[] = new byte[1024];
            int count;
            final int fileLength = urlConnection.getContentLength();

            while ((count = inputStream.read(data)) != -1) {
                os.write(data, 0, count);
                totalRead += count;
                final int progressPercent = fileLength > 0 ? (int) (((double) totalRead / fileLength) * 100.0) : 0;
                reportProgress(progressPercent, "Downloading " + fileName + " - " + progressPercent + "%");
            }

            reportProgress(100, "Finished downloading " + fileName + "!");
        } catch (final Exception e) {
            e.printStackTrace();
            // The exception is printed and rethrown, so update() stops with it.
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (final IOException e) {
            }
        }
    }

    private void reportProgress(int progressPercent, String message) {
        client.setLoadingProgress(progressPercent, message);
    }

    /**
     * Copies only the current entry, because ZipInputStream.read returns -1 at that entry's end.
     */
    private static void writeEntry(final ZipInputStream in, final String filename) throws IOException {
        // Open the output file
        try (final FileOutputStream out = new FileOutputStream(filename)) {
            // Transfer bytes from the ZIP file to the output file
            final byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * dest must end with a separator, since entry names are appended to it directly. Entries that
     * would resolve outside dest are skipped, and directory entries are created one level at a
     * time.
     */
    private void unzip(final String path, final String dest) throws IOException {
        try (final ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (!isInside(dest, dest + e.getName())) {
                    continue;
                }
                if (e.isDirectory()) {
                    (new File(dest + e.getName())).mkdir();
                    continue;
                }
                if (e.getName().equals(path)) {
                    writeEntry(in, path);
                    break;
                }
                writeEntry(in, dest + e.getName());
            }
        }
    }

    /**
     * Canonical paths resolve .. and symlinks. Path.startsWith compares whole name elements, so
     * /data2 is not inside /data.
     */
    private static boolean isInside(final String base, final String target) throws IOException {
        final File baseDir = new File(base).getCanonicalFile();
        final File file = new File(target).getCanonicalFile();
        return file.toPath().startsWith(baseDir.toPath());
    }

    /**
     * Returns 32 lowercase hex digits. Adding 0x100 and dropping the first digit zero-pads each
     * byte; 0x0a becomes "10a" and then "0a".
     */
    private static String computeMd5(String filename) throws IOException, NoSuchAlgorithmException {
        final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        try (final InputStream inputStream = new FileInputStream(filename)) {
            final byte[] buffer = new byte[1024];
            int x = 0;
            do {
                if ((x = inputStream.read(buffer)) > 0) {
                    messageDigest.update(buffer, 0, x);
                }
            } while (x != -1);
        }

        final byte[] result = messageDigest.digest();
        String valString = "";
        for (int i = 0; i < result.length; i++) {
            valString += Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1);
        }

        return valString;
    }
}
