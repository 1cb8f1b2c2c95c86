// Stand-in for the system's storage provider behind Android's document pickers: each document is
// a file known by its path, a folder's tree holding its files.
package storage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FolderDocumentsProvider extends DocumentsProvider {

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor queryRoots(String[] projection) {
        // Reports no roots, whereas the system storage provider lists its storage roots.
        return new MatrixCursor(new String[] { Root.COLUMN_ROOT_ID });
    }

    @Override
    public final Cursor queryDocument(String documentId, String[] projection) {
        return rows(projection, new File(documentId));
    }

    @Override
    public final Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        return rows(projection, new File(parentDocumentId).listFiles());
    }

    @Override
    public final ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public final String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        // Ignores mimeType and reuses an existing file of that name, whereas the system storage
        // provider makes a folder for the folder type and renames a clashing file.
        File file = new File(parentDocumentId, displayName);
        try {
            file.createNewFile();
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
        return file.getPath();
    }

    @Override
    public final void deleteDocument(String documentId) throws FileNotFoundException {
        if (!new File(documentId).delete()) {
            throw new FileNotFoundException(documentId);
        }
    }

    @Override
    public final boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    public final Cursor rows(String[] projection, File... files) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, file.getPath())
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        }
        return cursor;
    }
}
