package org.braledex.openam.sm.file;

import com.google.common.util.concurrent.Striped;
import com.iplanet.am.util.SystemProperties;

import java.nio.file.Path;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Centralised handling for file locks.
 * Using striping to manage shared locks, as it is simpler than individually counting usages.
 */
public class FileLocks {

    /**
     * Paths that hash to the same stripe share one lock, so unrelated files can block each other;
     * the stripe count is read once, when the class loads.
     */
    private static Striped<ReadWriteLock> striped = Striped.readWriteLock(SystemProperties.getAsInt("com.sun.identity" +
            ".sm.sms_file_lock_stripes", 10));

    /**
     * The key is the path's string form, so two spellings of the same file (relative vs absolute)
     * get different stripes.
     */
    private static ReadWriteLock getReadWriteLock(Path path) {
        return striped.get(path.toString());
    }

    public static Lock getReadLock(Path path) {
        return getReadWriteLock(path).readLock();
    }

    public static Lock getWriteLock(Path path) {
        return getReadWriteLock(path).writeLock();
    }

}
