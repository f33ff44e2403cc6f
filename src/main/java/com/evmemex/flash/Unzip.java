/*
 * Extracts a zip archive into a directory on a background thread and reports start, progress,
 * finish and error events to the native object passed to start, through
 * Global.gView.nativeMessage. Progress is rate-limited: per-file reports are batched so they go
 * out about once a second, each carrying the number of files passed over since the last one.
 * stop() clears the volatile zipLoop flag, which the worker checks before each entry and each
 * 1024-byte chunk. Native state is registered in the constructor and released in finalize.
 */
package com.evmemex.flash;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Unzip {

    private static final int UNZIP_START = 350;
    private static final int UNZIP_ERROR = 351;
    private static final int UNZIP_PROGRESS = 352;
    private static final int UNZIP_FINISH = 353;

    public native void UnzipInitJni();

    public native void UnzipUninitJni();

    private int mObject;
    private volatile boolean zipLoop = false;
    /**
     * lastTime is when the last progress report went out; stateMessage counts file entries since
     * then and is -1 after an error.
     */
    private long lastTime;
    private int stateMessage;

    public Unzip(Context context) {
        UnzipInitJni();
    }

    protected void finalize() {
        zipLoop = false;
        UnzipUninitJni();
    }

    private void sendMessage(int event, String str) {
        switch (event) {
            case UNZIP_START:
                lastTime = 0;
                stateMessage = 0;
                break;
            case UNZIP_FINISH:
                // Flushes files counted since the last report as "n;" with no name, before FINISH
                // itself is sent with str null.
                if (stateMessage > 0)
                    Global.gView.nativeMessage(mObject, UNZIP_PROGRESS, stateMessage + ";");
                break;
            case UNZIP_PROGRESS:
                long timeNow = System.currentTimeMillis();
                stateMessage++;
                //限制执行速度
                if (timeNow - lastTime < 1000 || !Global.gView.isRunning)
                    return;
                str = stateMessage - 1 + ";" + str;
                stateMessage = 0;
                lastTime = timeNow;
                break;
            case UNZIP_ERROR:
                stateMessage = -1;
                break;
        }
        Global.gView.nativeMessage(mObject, event, str);
    }

    public void start(final int object, final String zipFile,
                      final String storagePath, final String rootPath) {
        mObject = object;
        // Set before the thread starts, so a stop() right after start() is not undone.
        zipLoop = true;
        Thread t = new Thread() {
            public void run() {
                ZipFile zFile = null;
                OutputStream out = null;
                InputStream input = null;
                try {
                    // Example: rootPath "/data/app/" and storagePath "res" extract into
                    // "/data/app/res/"; with storagePath null, files go straight into rootPath.
                    String storagePathNow = rootPath;
                    if (storagePath != null)
                        storagePathNow = storagePathNow + storagePath;
                    if (!storagePathNow.endsWith("/"))
                        storagePathNow += "/";
                    zFile = new ZipFile(rootPath + zipFile);
                    Enumeration<?> zList = zFile.entries();
                    ZipEntry ze = null;
                    // START carries the total entry count, directories included.
                    sendMessage(UNZIP_START, zFile.size() + "");
                    byte[] buf = new byte[1024];
                    int readLen = 0;
                    // The appended separator stops a sibling such as "/data/app/res2" from
                    // matching the prefix "/data/app/res".
                    String canonicalRoot = new File(storagePathNow).getCanonicalPath() + File.separator;
                    while (zList.hasMoreElements() && zipLoop) {
                        ze = (ZipEntry) zList.nextElement();
                        // 跳过解压到目标目录之外的条目
                        if (!new File(storagePathNow + ze.getName()).getCanonicalPath().startsWith(canonicalRoot))
                            continue;
                        // 为目录,则创建文件夹
                        if (ze.isDirectory()) {
                            // mkdir creates one level only; missing parents of files are made by
                            // the mkdirs below.
                            new File(storagePathNow + ze.getName()).mkdir();
                            continue;
                        }
                        String zeName = ze.getName();
                        // Only file entries are reported, so progress counts can add up to less
                        // than the START total.
                        sendMessage(UNZIP_PROGRESS, zeName);
                        int pos = zeName.lastIndexOf("/");
                        // 文件
                        if (pos >= 0) {
                            // 如果目录不存在
                            File fp = new File(storagePathNow
                                    + zeName.substring(0, pos));
                            if (!fp.exists()) {
                                fp.mkdirs();
                            }
                        }
                        out = new FileOutputStream(storagePathNow + zeName);
                        input = zFile.getInputStream(ze);
                        // A stop() mid-file leaves this file partly written; the outer loop then
                        // ends and FINISH is still sent.
                        while ((readLen = input.read(buf)) != -1 && zipLoop) {
                            out.write(buf, 0, readLen);
                        }
                        input.close();
                        // Streams are nulled once closed so the finally block only closes those
                        // left open by an exception.
                        input = null;
                        out.flush();
                        out.close();
                        out = null;
                    }
                    sendMessage(UNZIP_FINISH, null);
                } catch (IOException | IllegalArgumentException e) {
                    // IllegalArgumentException comes from an entry name that is not valid UTF-8.
                    e.printStackTrace();
                    // Error codes: 1 for no space left, 2 for messages mentioning EOCD or a
                    // ZipException, 0 for anything else; the no-space check comes first.
                    String errorMessage = "0";
                    if (e.getMessage() != null) {
                        if (e.getMessage().toUpperCase().contains("ENOSPC")
                                || e.getMessage().toLowerCase()
                                .contains("no space left on device")) {
                            errorMessage = "1";
                        } else if (e.getMessage().toUpperCase().contains("EOCD")
                                || e.toString().contains("ZipException")) {
                            errorMessage = "2";
                        }
                    }
                    sendMessage(UNZIP_ERROR, errorMessage);
                } finally {
                    try {
                        if (zFile != null) {
                            zFile.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    public void stop() {
        // The worker sees this at its next chunk or entry boundary, not immediately.
        zipLoop = false;
    }


}
