/*
 * Static helpers for Android storage paths and plain file I/O. They locate app directories, test
 * and create paths, delete trees, copy a byte range into a new file, append one file onto another,
 * and read or write whole byte arrays. Failures come back as null, false or 0 rather than as
 * exceptions, because nearly every I/O call sits in a catch that discards the exception.
 * appendFile is built on fileExists, fileSize and renameFile, and copyFileRange checks its range
 * with fileSize; both stream through a 100 KiB buffer. readStream and readFile share one read loop
 * and take an optional FloatRange to read only a slice.
 */
package jp.co.telteno.kakooyo.lib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import jp.co.telteno.kakooyo.model.FloatRange;

public class FileUtil {

    /**
     * Returns null when getExternalFilesDir gives no directory, for instance when shared storage
     * is unavailable, or when the call throws.
     */
    public static String getExternalFilesDirPath(Context context) {
        String path = null;
        try {
            File extFilesDir = context.getExternalFilesDir(null);
            if (null != extFilesDir) {
                path = extFilesDir.getAbsolutePath();
            }
        } catch (Exception ignored) {
        }
        return path;
    }

    public static String getCacheDirPath(Context context) {
        String path;
        // From Android N (API 24) on, the app's internal cache directory is used. On older
        // versions the external files directory is returned instead, and that may be null.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            File cacheFilesDir = context.getCacheDir();
            if (null != cacheFilesDir) {
                path = cacheFilesDir.toString();
            } else {
                path = null;
            }
        } else {
            path = getExternalFilesDirPath(context);
        }
        return path;
    }

    public static String getParentPath(String filePath) {
        String path = null;
        if (null != filePath) {
            File file = new File(filePath);
            // File.getParent gives null for a path with no separator, such as "a.txt", so callers
            // must handle null even for non-null input.
            path = file.getParent();
        }
        return path;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; a read-only mount reports a different state and
        // yields false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean fileExists(String filePath) {
        if (null == filePath) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    public static boolean makeDirectory(String dirPath) {
        if (null == dirPath) {
            return false;
        }
        // mkdir creates only the last path element, so it returns false when a parent is missing
        // or the directory already exists.
        return (new File(dirPath)).mkdir();
    }

    public static int fileSize(String filePath) {
        if (null == filePath) {
            return 0;
        }
        File file = new File(filePath);
        // File.length returns 0 for a missing file, so a missing file and an empty file look the
        // same here.
        return (int)file.length();
    }

    public static void deleteRecursive(final String filePath) {
        if (null == filePath) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        // Children are removed first because File.delete fails on a non-empty directory. listFiles
        // can return null on an I/O error, which the loop condition guards.
        if (!file.isFile()) {
            File[] list = file.listFiles();
            for (int i = 0; null != list && i < list.length; i++) {
                deleteRecursive(list[i].getPath());
            }
        }
        file.delete();
    }

    public static boolean copyFileRange(String srcFilePath, int position, int length, String destFilePath) {
        int srcSize = fileSize(srcFilePath);
        // The range must lie inside the source: position 10 with length 5 needs a source of at
        // least 15 bytes. A missing source has size 0, so any request fails here.
        if (position >= 0 && length > 0 && (position + length) <= srcSize) {
            boolean result = true;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(srcFilePath);
                fis.skip(position);

                // Opened without append, so an existing destination is truncated and ends up
                // holding only the copied range.
                fos = new FileOutputStream(destFilePath);

                byte[] buf = new byte[100 * 1024];
                for (int i = 0; i < length; ) {
                    int bytesToReadLength = buf.length;
                    // The final chunk is cut to what is left, so copying 250 KiB reads 100, 100
                    // and then 50 KiB. read may return fewer bytes than asked, and i advances by
                    // the actual count.
                    if (length < (i + buf.length)) {
                        bytesToReadLength = length - i;
                    }
                    bytesToReadLength = fis.read(buf, 0, bytesToReadLength);
                    if (bytesToReadLength < 0) {
                        // Reaching end of file before length bytes are copied becomes an
                        // exception, so the method returns false.
                        throw new EOFException();
                    }
                    fos.write(buf, 0, bytesToReadLength);
                    i += bytesToReadLength;
                }
                fos.flush();
            } catch (Exception ignored) {
                result = false;
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return result;
        } else {
            return false;
        }
    }

    public static boolean appendFile(String baseFilePath, String appendFilePath) {
        boolean baseFileExists = FileUtil.fileExists(baseFilePath);
        boolean appendFileExists = FileUtil.fileExists(appendFilePath);
        // Outcomes depend on which files exist. Neither file, or only the base file, gives false.
        // Only the append file renames it to the base path. Both files copies the append file's
        // bytes onto the end of the base file and leaves the append file in place.
        if (false == baseFileExists && false == appendFileExists) {
            return false;
        }
        if (true == baseFileExists && false == appendFileExists) {
            return false;
        }
        if (false == baseFileExists && true == appendFileExists) {
            return FileUtil.renameFile(appendFilePath, baseFilePath);
        }
        boolean result = true;
        int appendFileSize = FileUtil.fileSize(appendFilePath);
        byte[] buf = new byte[100 * 1024];
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(appendFilePath);
            fos = new FileOutputStream(baseFilePath, true);

            int readSize;
            for (int i = 0; i < appendFileSize; i += readSize) {
                // Same chunking as copyFileRange: each read asks for at most 100 KiB or the bytes
                // left, and the loop adds the count actually read.
                if ((i + buf.length) > appendFileSize) {
                    readSize = appendFileSize - i;
                } else {
                    readSize = buf.length;
                }
                readSize = fis.read(buf, 0, readSize);
                if (readSize < 0) {
                    throw new EOFException();
                }
                fos.write(buf, 0, readSize);
            }
            fos.flush();
        } catch (Exception ignored) {
            result = false;
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    public static boolean writeFile(String filePath, byte[] data, boolean append) {
        if (null == filePath || null == data) {
            return false;
        }
        boolean result = false;
        FileOutputStream fos = null;
        try {
            File file = new File(filePath);
            // In overwrite mode an existing file is deleted before opening, so the file holds
            // exactly data; in append mode data goes after the current contents. An empty array
            // still creates the file and returns true.
            if (!append) {
                if (true == file.exists()) {
                    file.delete();
                }
            }
            fos = new FileOutputStream(file, append);

            fos.write(data);
            fos.flush();
            // The stream is closed here on success; the catch below closes it only when an
            // exception cut the sequence short.
            fos.close();

            result = true;
        } catch (Exception ignored) {
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception ignored2) {
                }
            }
        }
        return result;
    }

    public static boolean renameFile(String baseFilePath, String newFilePath) {
        boolean result = false;
        if (null != baseFilePath && null != newFilePath) {
            File file = new File(baseFilePath);
            if (file.exists()) {
                // renameTo's own result is returned; it can be false, for example when moving
                // across file systems.
                result = file.renameTo(new File(newFilePath));
            }
        }
        return result;
    }

    public static byte[] readStream(InputStream is, FloatRange range) {
        byte[] result = null;
        try {
            // The total size comes from available(), so a stream reporting 0 yields null even when
            // a range is given.
            int length = is.available();
            if (length > 0) {
                byte[] buf;
                int offset;
                if (range == null) {
                    buf = new byte[length];
                    offset = 0;
                } else {
                    // With a range, start bytes are skipped and exactly range.length bytes are
                    // read, both narrowed to int. For example, start 8 and length 16 skip 8 bytes
                    // and return a 16-byte array.
                    is.skip((int)range.start);
                    offset = 0;
                    length = (int)range.length;
                    buf = new byte[length];
                }
                // read may return fewer bytes than asked, so the loop moves offset forward and
                // lowers length by each count until the array is full.
                while (0 != length) {
                    int readLen = is.read(buf, offset, length);
                    length -= readLen;
                    offset += readLen;
                }
                result = buf;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static byte[] readFile(String filePath, FloatRange range) {
        FileInputStream fis = null;
        try {
            // Same logic as readStream, but the stream is opened from the path and closed before
            // returning; an empty file gives null.
            fis = new FileInputStream(filePath);
            byte[] result = null;
            int length = fis.available();
            if (length > 0) {
                byte[] buf;
                int offset;
                if (range == null) {
                    buf = new byte[length];
                    offset = 0;
                } else {
                    fis.skip((int)range.start);
                    offset = 0;
                    length = (int)range.length;
                    buf = new byte[length];
                }
                while (0 != length) {
                    int readLen = fis.read(buf, offset, length);
                    length -= readLen;
                    offset += readLen;
                }
                result = buf;
            }
            fis.close();
            return result;
        } catch (Exception ignored) {
            try {
                if (null != fis) {
                    fis.close();
                    fis = null;
                }
            } catch (Exception ignored2) {
            }
        }
        return null;
    }
}
