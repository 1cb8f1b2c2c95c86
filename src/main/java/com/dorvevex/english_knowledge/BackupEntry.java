/*
 * Holds one backup document's provider id, display name and last-modified time, fixed at
 * construction; BackupComparator sorts these newest first.
 */
package com.dorvevex.english_knowledge;

public final class BackupEntry {

    public final String documentId;
    public final String displayName;
    public final Long lastModified;

    public BackupEntry(String documentId, String displayName, Long lastModified) {
        this.documentId = documentId;
        this.displayName = displayName;
        this.lastModified = lastModified;
    }
}
