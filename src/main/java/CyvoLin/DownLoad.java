/*
 * Runs one HTTP download on its own thread, writing the response body to a file and keeping
 * progress in a DownLoadInfo record that the view reads and MIDlet saves. run prepares the target
 * file when a name is already known, connects with cookies and an optional byte range, and asks
 * the view for a name when none exists. It then copies the stream in 4096-byte blocks. The
 * stopRequested, restartRequested and running flags are checked after each block is written, so
 * stop, restart and pause take effect between blocks. Failures caught in run end in fail, which
 * moves the record from the active list to the finished list.
 */
package CyvoLin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public class DownLoad extends Thread {  
    /**
     * savepath is the folder that downloads named through the rename box are written to.
     */
    public static String savepath, backupPath;	  	

    /**
     * Flags set from outside the thread and polled inside the copy loop; running false pauses the
     * loop until the thread is interrupted.
     */
    boolean running, stopRequested, restartRequested;
    /**
     * Bytes per second of the most recent block, updated in the copy loop.
     */
    long speed;
    DownLoadInfo info;

    /**
     * A new download registers itself as active at once; run must still be started by the caller.
     */
    public DownLoad(String url) {
        this.info = new DownLoadInfo();
        this.info.url = url;
        DownLoadView.addActive(this);
    }

    /**
     * Reuses an existing record without registering it, so the caller adds it to the active list
     * itself, as the restart path does.
     */
    DownLoad(DownLoadInfo info) {
        this.info = info;
    }

    /**
     * A live thread is only flagged and removes itself after its next block; a thread that is not
     * alive is removed from the view directly.
     */
    final void cancel() {
        if (this.isAlive()) {
            this.stopRequested = true;
        } else {
            DownLoadView.removeActive(this);
        }
    }
    /**
     * Joins with exactly one slash between the parts, e.g. "a" and "/b" give "a/b", and "a/" and
     * "b" give "a/b".
     */
    private static String joinPath(String folder, String fileName) {
        if (!folder.endsWith("/")) {
            folder = folder + "/";
        }

        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }

        return folder + fileName;
    }

    /**
     * Records the error text, marks the record finished and moves it from the active list to the
     * finished list.
     */
    private void fail(String message) {
        this.info.message = message;
        this.info.finished = true;
        DownLoadView.removeActive(this);
        DownLoadView.addFinished(this.info);
    }

    public void run() {
        this.running = true;
        FileConnection fileConn = null;
        // A non-empty name means the target file is already known, as when resuming. An existing
        // file is truncated unless the download is resumable, in which case its size becomes the
        // resume offset.
        if (this.info.fileName.length() > 0) {
            try {
                fileConn = (FileConnection) Connector.open(joinPath(this.info.folder, this.info.fileName), Connector.READ_WRITE);
                if (!fileConn.exists()) {
                    fileConn.create();
                    this.info.downloaded = 0;
                } else if (!this.info.resumable) {
                    fileConn.truncate(0L);
                    this.info.downloaded = 0;
                } else {
                    this.info.downloaded = (int) fileConn.fileSize();
                }
            } catch (Throwable error) {
                if (fileConn != null) {
                    try {
                        fileConn.close();
                    } catch (Throwable e) {
                    }
                }
                this.fail("Failed to write files：" + error.toString());
                return;
            }
        }
        HttpConnection httpConn = null;
        try {
            httpConn = (HttpConnection) Connector.open(info.url);
        	httpConn.setRequestProperty("Accept", "*/*");
			int startIdx = info.url.indexOf("://") + 3, endIdx;
            String host = info.url.substring(startIdx);
            if ((endIdx = host.indexOf('/')) > 0)
                host = host.substring(0, endIdx);
            String cookies = MIDlet.getCookie(host);
            if (cookies != null)
                httpConn.setRequestProperty("Cookie", cookies);
            // Asks only for the missing tail, e.g. with 1000 bytes saved the header is
            // "bytes=1000-".
            if (this.info.resumable && this.info.downloaded > 0) {
                httpConn.setRequestProperty("RANGE", "bytes=" + this.info.downloaded + "-");
            }
            httpConn.setRequestMethod(HttpConnection.GET);
            // On a first attempt, resumability is learned from an Accept-Ranges value of "bytes".
            if (!this.info.resumable) {
                String acceptRanges = httpConn.getHeaderField("Accept-Ranges");
                this.info.resumable = "bytes".equalsIgnoreCase(acceptRanges);
                this.info.totalSize = (int) httpConn.getLength();
            } else {
                // A 200 reply to a ranged request means the server sent the whole body, so the
                // partial file is discarded and counting restarts at zero.
                if (this.info.downloaded > 0 && httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
                    fileConn.truncate(0L);
                    this.info.downloaded = 0;
                }
                // The reply length covers only the remaining bytes, so 1000 saved plus a length of
                // 500 gives a total of 1500.
                this.info.totalSize = this.info.downloaded + (int) httpConn.getLength();
            }
            this.info.message = httpConn.getResponseMessage();
        } catch (Throwable error) {
            closeConnections(fileConn, httpConn);
            this.fail("Failed to connect to the internet " + error.toString());
            return;
        }

        try {
            // An empty name means the file was not opened above. A name is taken from
            // Content-Disposition, else from the URL, then confirmed by the user before the file
            // is created under savepath.
            if (this.info.fileName.length() <= 0) {
                this.info.downloaded = 0;

                int i = 0;
                try {
                // Walks the headers by index until both key and value are null.
                while (true) {
                    String key = httpConn.getHeaderFieldKey(i);
                    String val = httpConn.getHeaderField(i);
                    if (key == null && val == null) {
                        break;
                    }
                    i++;

                    if (key != null && key.toLowerCase().equals("content-disposition")) {
                        int idx = val.indexOf("filename=");
                        if (idx > 0) {
                            // For filename="a.zip" the value starts after the quote and ends
                            // before the trailing quote, giving a.zip, which is stored as a_zip.
                            int spos = idx + ((val.charAt(idx + 9) == '"') ? 10 : 9);
                            int epos = val.endsWith("\"") ? val.length() - 1 : val.length();
                            this.info.fileName = sanitizeFileName(val.substring(spos, epos));
                        }
                    }
                }

                if (this.info.fileName == null || this.info.fileName.length() <= 0) {
                    // derive a file name from the last part of the url
                    String name = this.info.url;
                    if (name != null) {
                        name = name.replace('\\', '/');
                        if (name.length() > 1 && name.endsWith("/")) {
                            name = name.substring(0, name.length() - 1);
                        }
                        int p = name.lastIndexOf('/');
                        if (p == 6 && name.startsWith("http://")) {
                            name = name.substring(7) + ".htm";
                        } else if (p > 0 && p < name.length() - 1) {
                            name = name.substring(p + 1);
                        }
                        // The query is cut only when a dot precedes the '?'; with no '?', p is -1
                        // and nothing is cut.
                        p = name.indexOf('?');
                        if (name.lastIndexOf('.', p) > 0) {
                            name = name.substring(0, p);
                        }

                        // Keeps the last 40 characters, so the extension survives.
                        if (name.length() > 40) {
                            name = name.substring(name.length() - 40, name.length());
                        }

                        name = sanitizeFileName(name);
                    }
                    this.info.fileName = name;
                }
                DownLoadView.showRenameBox(this);
                try {
                    // Blocks until another thread interrupts it, giving the rename box time to
                    // change fileName.
                    this.sleep(Long.MAX_VALUE);
                } catch (Exception ex) {} // wait until interrupted

                this.info.fileName = sanitizeFileName(this.info.fileName);
                this.info.folder = savepath;
                makeDirs(this.info.folder);
                fileConn = (FileConnection) Connector.open(joinPath(savepath, this.info.fileName), Connector.WRITE);
                // Truncation fails when the file does not exist, so the file is created instead.
                try {
                    fileConn.truncate(0L);
                } catch (Throwable e) {
                    fileConn.create();
                }
                } catch(Throwable th){
                	closeConnections(fileConn, httpConn);
                	this.fail("Failed to write files：" + th.toString());
                    return;
                }
            }


            MIDlet.saveDownloads();

            // A positive offset appends after the bytes already on disk, so a resumed file keeps
            // its earlier data.
            OutputStream output = this.info.downloaded > 0 ? fileConn.openOutputStream(this.info.downloaded) : fileConn.openOutputStream();
            byte[] buffer = new byte[4096];
            InputStream input = httpConn.openInputStream();
            int nread;
            long time = System.currentTimeMillis();
            while ((nread = input.read(buffer)) > 0) {
                output.write(buffer, 0, nread);
                output.flush();
                this.info.downloaded += nread;
                // Block size over elapsed milliseconds, plus one to avoid dividing by zero: 4096
                // bytes after 999 ms gives 4096000 / 1000 = 4096.
                speed = (nread * 1000) / (System.currentTimeMillis() - time + 1);
                time = System.currentTimeMillis();
                DownLoadView.refreshPanel();

                if (this.stopRequested) {
                    this.stopRequested = false;
                    try {
                        input.close();
                        output.close();
                        httpConn.close();
                        fileConn.close();
                    } catch (Throwable exception) {
                    }
                    DownLoadView.removeActive(this);
                    MIDlet.saveDownloads();
                    // A restart runs a fresh thread on the same record with the name and count
                    // cleared, so it goes through naming again and starts from byte zero.
                    if (this.restartRequested) {
                        this.restartRequested = false;
                        this.info.fileName = "";
                        this.info.downloaded = 0;
                        DownLoad again = new DownLoad(this.info);
                        DownLoadView.addActive(again);
                        again.start();
                    }

                    return;
                }

                if (!this.running) {
                    MIDlet.saveDownloads();
                    try {
                        this.sleep(Long.MAX_VALUE);
                    } catch (Exception exception) {
                    }
                }
            }

            output.close();
            input.close();
            httpConn.close();
            // Names are stored with dots replaced by '_', so the last underscore is turned back
            // into the extension dot, e.g. "a_com_htm" is renamed "a_com.htm". Rename errors are
            // ignored and the stored name is kept.
            int idx = this.info.fileName.lastIndexOf('_');
            if (idx > 0 && idx < this.info.fileName.length()) {
                try {
                    String newFileName = this.info.fileName.substring(0, idx) + "." + this.info.fileName.substring(idx + 1);
                    fileConn.rename(newFileName);
                    this.info.fileName = newFileName;
                } catch (Throwable exception) {
                }
            }
            fileConn.close();
        } catch (Throwable error) {
            closeConnections(fileConn, httpConn);
            this.fail(error.toString());
            return;
        }
        this.info.finished = true;
        DownLoadView.removeActive(this);
        DownLoadView.addFinished(this.info);
        MIDlet.saveDownloads();
    }

    /**
     * Closes either connection if present, ignoring close errors so that both are attempted.
     */
    private static void closeConnections(Connection c1, Connection c2) {
        if (c1 != null) {
            try {
                c1.close();
            } catch (Throwable e) {
            }
        }

        if (c2 != null) {
            try {
                c2.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Replaces reserved characters, dots and slashes with '_', e.g. "a.b/c" becomes "a_b_c"; null
     * or empty names are returned unchanged.
     */
    private static String sanitizeFileName(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return fileName;
        }

        char[] s = fileName.toCharArray();
        for (int i = s.length - 1; i >= 0; i--) {
            char ch = s[i];
            if (ch == ':' || ch == '?' || ch == '<' || ch == '>'
                    || ch == '*' || ch == '"' || ch == '|'
                    || ch == '.' || ch == '/' || ch == '\\') {
                s[i] = '_';
            }
        }

        return new String(s);
    }

    private static void makeDirs(String folder) throws IOException {
        FileConnection fileConn = (FileConnection) Connector.open(folder, Connector.READ);
        if (!fileConn.isDirectory()) {
            fileConn.close();
            fileConn = (FileConnection) Connector.open(folder, Connector.WRITE);
            try {
                fileConn.mkdir();
                fileConn.close();
                return;
            } catch (Throwable error) {
            }
            if (folder.endsWith("/")) {
                folder = folder.substring(0, folder.length() - 1);
            }

            makeDirs(folder.substring(0, folder.lastIndexOf('/') + 1));
            try {
                fileConn.mkdir();
            } finally {
                fileConn.close();
            }
        }
        // Closes the READ connection when the folder already exists.
        try {
            fileConn.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Removes the saved file of a record; any error is ignored.
     */
    static void deleteFile(DownLoadInfo info) {
        try {
            FileConnection fileConn = (FileConnection) Connector.open(joinPath(info.folder, info.fileName), Connector.WRITE);
            fileConn.delete();
            fileConn.close();
        } catch (Throwable error) {
        }
    }
}
