/*
 * Extracts zip archives into folders and packs folders into zip archives, optionally reporting
 * per-entry progress to a RequestInfo.MessageListener. Extraction reads entries in order through
 * ZipInputStream, checks each target path with validateEntryPath, then creates directories or
 * copies the entry bytes with writeStreamToFile. Packing gathers the folder tree with collectFiles
 * and writes each file as an entry named relative to the folder, adding empty folders as
 * separator-terminated entries. Instance fields hold the archive path, the folder path, the
 * listener and a cancel flag that several methods read or overwrite, so calls on one instance
 * should not overlap. Failures are reported to MXPReportHandler, and each method then rethrows
 * them, wraps them or returns normally.
 */
package com.solvador.util;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Only the no-argument constructor is public, so outside callers pass paths per call through
 * decompress or unzipStream rather than through the constructors.
 */
public final class ZipUtil {
    private int total;
    /**
     * Every method shown that sets this field stores the archive path in it: the file read when
     * extracting and the file written when packing.
     */
    private String srcPath = null;
    /**
     * Holds the folder side of an operation: where entries are extracted to, or the tree that is
     * packed.
     */
    private String destPath = null;
    /**
     * Checked before each entry by the cancellable loops; a set flag ends the loop after the
     * current entry and is cleared again.
     */
    private boolean isCancel = false;
    private RequestInfo.MessageListener progressListener = null;

    /**
     * Stores both paths and the listener in the instance fields before extracting, so a null
     * listener also clears any listener left from an earlier call. Any failure reaches the caller
     * as an IOException, including a rejected entry path.
     */
    public final void decompress(File zipFile, File destFolder, RequestInfo.MessageListener listener) throws IOException {
        this.srcPath = zipFile.toString();
        this.destPath = destFolder.toString();
        this.progressListener = listener;
        unzipAll();
    }

    /**
     * Only sets the flag; an entry already being written is finished before the loop notices it.
     */
    private void cancel() {
        isCancel = true;
    }

    private ZipUtil(final String srcPath, final String desPath) {
        this.srcPath = srcPath;
        this.destPath = desPath;
    }

    private ZipUtil(final String srcPath, final String desPath, final RequestInfo.MessageListener listener) {
        this.srcPath = srcPath;
        this.destPath = desPath;
        this.progressListener = listener;
    }

    public ZipUtil() {}

    private void unzipAll() throws IOException {
        final String levelPath = this.srcPath;
        final String savePath = this.destPath;
        final RequestInfo.MessageListener listener = this.progressListener;
        ZipInputStream zis = null;

        try {
            // A missing archive fails here, before the destination folder is created.
            zis = new ZipInputStream(new FileInputStream(new File(levelPath)));
            ZipEntry entry;
            int totalSize = -1;
            // Clears a flag left set by an earlier run, so that run's cancel does not stop this
            // extraction at its first entry.
            isCancel = false;
            boolean needCallback = false;

            if (listener != null) {
                this.progressListener = listener;
                // ZipInputStream cannot know the entry count in advance, so the central directory
                // is read through a separate ZipFile, but only when progress is wanted; otherwise
                // totalSize stays -1 and is never passed on.
                final ZipFile countZip = new ZipFile(levelPath);
                totalSize = countZip.size();
                countZip.close();
                needCallback = true;
            }

            final File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }

            entry = zis.getNextEntry();
            int currentSize = 0;
            while (null != entry) {
                if (isCancel) {
                    isCancel = false;
                    break;
                }
                final String name = entry.getName();
                // Every entry is counted, directories included, so the last callback reports
                // currentSize equal to totalSize. Example: entries "a/" and "a/b.txt" give
                // onResult(1, 2, "a/") and then onResult(2, 2, "a/b.txt").
                ++currentSize;
                final File subFile = new File(savePath, name);

                // Protect against Zip Path Traversal Vulnerability
                validateEntryPath(subFile, file);

                if (entry.isDirectory()) {
                    final File dir = new File(subFile.getAbsolutePath());
                    dir.mkdirs();
                } else {
                    // Parents are created for each file because an archive may list a file without
                    // a preceding entry for its directory.
                    final File dirNew = new File(subFile.getParent());
                    dirNew.mkdirs();
                    // Copies only the current entry and leaves zis open, so getNextEntry can
                    // continue with the next one.
                    writeStreamToFile(zis, subFile);
                }

                if (needCallback) {
                    this.progressListener.onResult(currentSize, totalSize, name);
                }
                entry = zis.getNextEntry();
            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("Decompress", "unzipAll: " + e.getMessage());
            // IOExceptions pass through unchanged. Anything else, such as the SecurityException
            // from validateEntryPath, is wrapped, so callers only have to catch IOException.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        } finally {
            if (zis != null) {
                // Closing the ZipInputStream also closes the FileInputStream it wraps.
                zis.close();
            }
        }
    }

    /**
     * Writes the archive to sourceFilePath and packs the folder at zipFilePath, storing both in
     * the fields in the same roles that decompress uses.
     */
    private void zipTo(String sourceFilePath, String zipFilePath, RequestInfo.MessageListener listener) throws IOException {
        this.srcPath = sourceFilePath;
        this.destPath = zipFilePath;
        this.progressListener = listener;

        isCancel = false;
        FileInputStream fis = null;
        ZipOutputStream zipOutStream = null;
        final File zipFile = new File(zipFilePath);
        List<File> fileList;
        FileOutputStream fileOutputStream = null;
        int count = 0;

        try {
            // Opening the output truncates any existing file at that path, before the folder has
            // been listed.
            fileOutputStream = new FileOutputStream(sourceFilePath);
            zipOutStream = new ZipOutputStream(fileOutputStream);
            fileList = new ArrayList<File>();

            // get File List
            collectFiles(zipFile, fileList);

            boolean needCallback = false;
            int totalSize = -1;
            if (listener != null) {
                this.progressListener = listener;
                // The total counts directories as well as files, while progress callbacks fire
                // only for files.
                totalSize = fileList.size();
                needCallback = true;
            }

            // Check each file and process to zip
            for (File file : fileList) {
                if (isCancel) {
                    isCancel = false;
                    break;
                }
                if (!file.isDirectory()) {
                    fis = new FileInputStream(file);
                    // The entry name is the file's canonical path with the folder's canonical path
                    // and one separator removed. Example: folder /data/f and file /data/f/a/b.txt
                    // give "a/b.txt", using the platform separator.
                    final String filePath = file.getCanonicalPath().substring(zipFile.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
                    zipOutStream.putNextEntry(new ZipEntry(filePath));
                    byte[] buffer = new byte[4096];
                    int r = fis.read(buffer);
                    // read returns -1 at end of file, so a zero-length file produces an entry with
                    // no data.
                    while (r >= 0) {
                        zipOutStream.write(buffer, 0, r);
                        r = fis.read(buffer);
                    }
                    zipOutStream.closeEntry();
                    try {
                        fis.close();
                    } catch (Exception e) {
                        MXPReportHandler.getInstance().reportThrowable(e);
                        e.printStackTrace();
                    }
                    if (needCallback) {
                        // count++ passes the value before the increment, so the first file reports
                        // 0 and the last reports the number of files minus one.
                        this.progressListener.onResult(count++, totalSize, file.toString());
                    }
                } else {
                    // handle empty folders
                    if (file.list().length == 0) {
                        // Only empty folders get their own entry, marked by a trailing separator
                        // so they are recreated on extraction; non-empty folders are implied by
                        // their files' names.
                        String filePath = file.getCanonicalPath().substring(zipFile.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
                        filePath += File.separator;
                        zipOutStream.putNextEntry(new ZipEntry(filePath));
                        zipOutStream.closeEntry();
                    }
                }
            }
        } catch (IOException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            throw e;
        } finally {
            // close failures are ignored
            try {
                if (zipOutStream != null) {
                    try {
                        // Closing the ZipOutputStream writes the archive's central directory and
                        // closes the underlying file stream; without it the archive cannot be
                        // read.
                        zipOutStream.close();
                    } catch (IOException e) {
                    }
                }
                if (fileOutputStream != null) {
                    // Closes the file stream even when the zip stream's close threw before
                    // reaching it.
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
            try {
                // fis still refers to the last opened input, which stays open if copying threw
                // before the in-loop close.
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sums the folder tree in destPath and divides by 1.3, truncating: 13,000 bytes gives an
     * estimate of 10,000.
     */
    private long estimateCompressedSize() {
        final long unzippedSize = getTotalSize(new File(destPath));
        return (long) (unzippedSize / 1.3);
    }

    private long estimateUnzipSize() {
        // File.length gives 0 for a missing archive, so the estimate is then 0; otherwise 2,000
        // bytes gives 3,000.
        final long zippedSize = new File(srcPath).length();
        return (long) (zippedSize * 1.5);
    }

    /**
     * Recurses through subfolders and adds file lengths. The argument must be an existing file or
     * a listable directory, because the listFiles result is iterated without a check.
     */
    private long getTotalSize(File dir) {
        long size = 0;
        if (dir.isFile()) {
            size = dir.length();
        } else {
            final File[] subFiles = dir.listFiles();

            for (final File file : subFiles) {
                if (file.isFile()) {
                    size += file.length();
                } else {
                    size += getTotalSize(file);
                }
            }
        }
        return size;
    }

    /**
     * Extracts every entry below file with no cancel check and no progress. Every failure,
     * including a rejected path, is reported and logged and then swallowed, so a normal return
     * does not mean all entries were written. Closing zis also closes the caller's inputStream.
     */
    private void unzipStream(final FileInputStream inputStream, final File file) {
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(inputStream);
            ZipEntry entry = zis.getNextEntry();

            while (null != entry) {
                final String name = entry.getName();
                final File subFile = new File(file, name);

                // Protect against Zip Path Traversal Vulnerability
                validateEntryPath(subFile, file);

                if (entry.isDirectory()) {
                    final File dir = new File(subFile.getAbsolutePath());
                    dir.mkdirs();
                } else {
                    final File dirNew = new File(subFile.getParent());
                    dirNew.mkdirs();
                    writeStreamToFile(zis, subFile);

                }

                entry = zis.getNextEntry();
            }
        } catch (final Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("Decompress", "unzip: " + e.getMessage());
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With a null listener, behaves like the private overload but wraps any failure in a
     * RuntimeException. With a listener, also reports progress for file entries only. totalSize is
     * taken from the caller rather than from the archive, and is cast to int. Both branches ignore
     * the cancel flag and close the caller's stream.
     */
    public final void unzipStream(final FileInputStream inputStream, final File file, RequestInfo.MessageListener listener, long totalSize) {
        ZipInputStream zis = null;

        if (listener == null) {
            try {
                zis = new ZipInputStream(inputStream);
                ZipEntry entry = zis.getNextEntry();

                while (null != entry) {
                    final String name = entry.getName();
                    final File subFile = new File(file, name);

                    // Protect against Zip Path Traversal Vulnerability
                    validateEntryPath(subFile, file);

                    if (entry.isDirectory()) {
                        final File dir = new File(subFile.getAbsolutePath());
                        dir.mkdirs();
                    } else {
                        final File dirNew = new File(subFile.getParent());
                        dirNew.mkdirs();
                        writeStreamToFile(zis, subFile);
                    }

                    entry = zis.getNextEntry();
                }
            } catch (final Exception e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("Decompress", "unzip: " + e.getMessage());
                // The method declares no checked exceptions, so failures, a rejected entry path
                // among them, leave as unchecked exceptions.
                throw new RuntimeException(e);
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            try {
                zis = new ZipInputStream(inputStream);
                ZipEntry entry = zis.getNextEntry();
                // Counts only file entries, so directory entries never advance the progress.
                long currentIndex = 0;

                while (null != entry) {
                    final String name = entry.getName();
                    final File subFile = new File(file, name);

                    // Protect against Zip Path Traversal Vulnerability
                    validateEntryPath(subFile, file);

                    if (entry.isDirectory()) {
                        final File dir = new File(subFile.getAbsolutePath());
                        dir.mkdirs();
                    } else {
                        final File dirNew = new File(subFile.getParent());
                        dirNew.mkdirs();
                        writeStreamToFile(zis, subFile);
                        currentIndex += 1;
                        // The index is incremented before the call, so it runs from 1. Example:
                        // three files with totalSize 3 give (1, 3), (2, 3) and (3, 3).
                        listener.onResult((int) currentIndex, (int) totalSize, entry.getName());
                    }

                    entry = zis.getNextEntry();
                }
            } catch (final Exception e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("Decompress", "unzip: " + e.getMessage());
                throw new RuntimeException(e);
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Extracts like unzipAll but takes its paths as arguments and leaves the path fields
     * unchanged. Failures during extraction are reported and logged but not rethrown, so the
     * method returns normally; only a failing close in the finally block reaches the caller as an
     * IOException.
     */
    private void unzipFile(String sourceFilePath, String destFolder, RequestInfo.MessageListener listener) throws IOException {
        final String levelPath = sourceFilePath;
        final String savePath = destFolder;
        final RequestInfo.MessageListener callback = listener;
        ZipInputStream zis = null;
        int currentSize = 0;

        try {
            zis = new ZipInputStream(new FileInputStream(new File(levelPath)));
            ZipEntry entry;
            int totalSize = -1;
            isCancel = false;
            boolean needCallback = false;

            if (callback != null) {
                this.progressListener = callback;
                // Counts entries from the central directory, as unzipAll does, only when a
                // listener is given.
                totalSize = new ZipFile(levelPath).size();
                needCallback = true;
            }

            final File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }

            entry = zis.getNextEntry();
            while (null != entry) {
                if (isCancel) {
                    isCancel = false;
                    break;
                }
                final String name = entry.getName();
                ++currentSize;
                final File subFile = new File(savePath, name);

                // Protect against Zip Path Traversal Vulnerability
                validateEntryPath(subFile, file);

                if (entry.isDirectory()) {
                    final File dir = new File(subFile.getAbsolutePath());
                    dir.mkdirs();
                } else {
                    final File dirNew = new File(subFile.getParent());
                    dirNew.mkdirs();
                    writeStreamToFile(zis, subFile);

                }

                if (needCallback) {
                    this.progressListener.onResult(currentSize, totalSize, name);
                }
                entry = zis.getNextEntry();

            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("Decompress", "unzipAll: " + e.getMessage());
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * ZipInputStream.read returns -1 at the end of the current entry rather than the whole
     * archive, so the loop copies exactly one entry. An existing file at toFile is overwritten.
     * Only the writer is closed, because the caller keeps reading zis.
     */
    private static File writeStreamToFile(ZipInputStream zis, File toFile) throws IOException {
        FileOutputStream writer = null;
        int bytesRead;
        byte buf[] = new byte[4 * 1024];
        try {
            writer = new FileOutputStream(toFile);
            while ((bytesRead = zis.read(buf)) != -1) {
                writer.write(buf, 0, bytesRead);
            }
        } catch (IOException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            throw e;
        } finally {
            if (null != writer) {
                writer.close();
            }
        }

        return toFile;
    }

    /**
     * Reads the archive path, folder path and listener from the fields, so they must be set before
     * the call; as in zipTo, the archive is written to srcPath and the folder in destPath is
     * packed.
     */
    private void zipDirectory() throws IOException {
        final String srcPath = this.srcPath;
        final String zipFilePath = this.destPath;
        final RequestInfo.MessageListener listener = this.progressListener;
        isCancel = false;

        final File zipFile = new File(zipFilePath);
        FileInputStream fis = null;
        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutStream = null;
        int count = 0;

        try {
            // Truncates or creates the archive before the folder is listed, so a failing listing
            // still leaves an empty or partial file behind.
            fileOutputStream = new FileOutputStream(srcPath);
            zipOutStream = new ZipOutputStream(fileOutputStream);
            final List<File> fileList = new ArrayList<File>();

            // get File List
            collectFiles(zipFile, fileList);

            boolean needCallback = false;
            int totalSize = -1;
            if (listener != null) {
                this.progressListener = listener;
                totalSize = fileList.size();
                needCallback = true;
            }
            // Check each file and process to zip
            for (final File file : fileList) {
                if (isCancel) {
                    isCancel = false;
                    break;
                }
                if (!file.isDirectory()) {
                    fis = new FileInputStream(file);
                    // Same relative naming as in zipTo: the folder's canonical path plus one
                    // separator is cut from the front.
                    final String filePath = file.getCanonicalPath().substring(zipFile.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
                    zipOutStream.putNextEntry(new ZipEntry(filePath));
                    byte buffer[] = new byte[4096];
                    int r = fis.read(buffer);
                    while (r >= 0) {
                        zipOutStream.write(buffer, 0, r);
                        r = fis.read(buffer);
                    }
                    zipOutStream.closeEntry();
                    try {
                        fis.close();
                    } catch (Exception e) {
                        MXPReportHandler.getInstance().reportThrowable(e);
                        e.printStackTrace();
                    }
                    if (needCallback) {
                        // Reports counts starting from 0, as zipTo does, with a total that
                        // includes directories.
                        this.progressListener.onResult(count++, totalSize, file.toString());
                    }
                } else {
                    // handle empty folders
                    if (file.list().length == 0) {
                        String filePath = file.getCanonicalPath().substring(zipFile.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
                        filePath += File.separator;
                        zipOutStream.putNextEntry(new ZipEntry(filePath));
                        zipOutStream.closeEntry();
                    }
                }
            }
        } catch (IOException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            throw e;
        } finally {
            // close failures are ignored
            try {
                if (zipOutStream != null) {
                    try {
                        // Closing finishes the archive; the outer close then covers the file
                        // stream if this one failed.
                        zipOutStream.close();
                    } catch (IOException e) {
                    }
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * Takes its paths as arguments and leaves the path fields unchanged; only a non-null listener
     * is stored, replacing the current progressListener.
     */
    private void zipFolder(final String srcPath, final String zipFilePath, final RequestInfo.MessageListener listener) throws IOException {
        isCancel = false;

        final File zipFile = new File(zipFilePath);
        FileInputStream fis = null;
        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutStream = null;

        int count = 0;

        try {
            fileOutputStream = new FileOutputStream(srcPath);
            zipOutStream = new ZipOutputStream(fileOutputStream);
            final List<File> fileList = new ArrayList<File>();

            // get File List
            collectFiles(zipFile, fileList);

            boolean needCallback = false;
            int totalSize = -1;
            if (listener != null) {
                this.progressListener = listener;
                totalSize = fileList.size();
                needCallback = true;
            }
            // Check each file and process to zip
            for (final File file : fileList) {
                if (isCancel) {
                    isCancel = false;
                    break;
                }
                if (!file.isDirectory()) {
                    fis = new FileInputStream(file);
                    // Assumes each collected path lies under the folder's canonical path, which
                    // holds for the entries collectFiles returns.
                    final String filePath = file.getCanonicalPath().substring(zipFile.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
                    zipOutStream.putNextEntry(new ZipEntry(filePath));
                    byte buffer[] = new byte[4096];
                    int r = fis.read(buffer);
                    while (r >= 0) {
                        zipOutStream.write(buffer, 0, r);
                        r = fis.read(buffer);
                    }
                    zipOutStream.closeEntry();
                    try {
                        fis.close();
                    } catch (Exception e) {
                        MXPReportHandler.getInstance().reportThrowable(e);
                        e.printStackTrace();
                    }
                    if (needCallback) {
                        this.progressListener.onResult(count++, totalSize, file.toString());
                    }
                } else {
                    // handle empty folders
                    if (file.list().length == 0) {
                        // The trailing separator marks the entry as a directory, so extraction
                        // takes the isDirectory branch for it.
                        String filePath = file.getCanonicalPath().substring(zipFile.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
                        filePath += File.separator;
                        zipOutStream.putNextEntry(new ZipEntry(filePath));
                        zipOutStream.closeEntry();
                    }
                }
            }

        } catch (IOException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            throw e;
        } finally {
            // close failures are ignored
            try {
                if (zipOutStream != null) {
                    try {
                        zipOutStream.close();
                    } catch (IOException e) {
                    }
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Depth-first pre-order: each folder is added before its contents. Example: a root holding
     * a/b.txt and c.txt yields [a, a/b.txt, c.txt], with siblings in whatever order listFiles
     * returns. The argument must be a listable directory, because the listFiles result is iterated
     * without a check.
     */
    private void collectFiles(final File file, final List<File> fileList) {
        final File[] subFiles = file.listFiles();
        for (final File subFile : subFiles) {
            fileList.add(subFile);
            if (subFile.isDirectory()) {
                collectFiles(subFile, fileList);
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. Example:
     * with parent /data/out, "a/../b" resolves to /data/out/b and passes, while "../x" resolves to
     * /data/x and is rejected.
     */
    private static void validateEntryPath(File entryFile, File parentFile) throws Exception {
        final String parentAbsPath = parentFile.getCanonicalPath();
        final String entryAbsPath = entryFile.getCanonicalPath();
        // the entry must be the folder itself or lie below it, not in a sibling sharing its name prefix
        final String parentPrefix = parentAbsPath.endsWith(File.separator) ? parentAbsPath : parentAbsPath + File.separator;
        // Equality allows an entry that resolves to the folder itself, such as "./".
        if (!entryAbsPath.equals(parentAbsPath) && !entryAbsPath.startsWith(parentPrefix)) {
            // SecurityException is unchecked, so each caller's catch block decides the outcome:
            // unzipAll wraps it in an IOException, the public unzipStream in a RuntimeException,
            // and unzipFile and the private unzipStream swallow it.
            throw new SecurityException(String.format("Found Zip Path Traversal Vulnerability with %s", entryAbsPath));
        }
    }

}
