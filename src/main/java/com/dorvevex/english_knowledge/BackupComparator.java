/*
 * Sorts backups by descending lastModified; a null lastModified on either side throws
 * NullPointerException.
 */
package com.dorvevex.english_knowledge;

import java.util.Comparator;

// Newest backup first.
public final class BackupComparator implements Comparator<BackupEntry> {

    @Override
    public final int compare(BackupEntry first, BackupEntry second) {
        return second.lastModified.compareTo(first.lastModified);
    }
}
