/*
 * Presents the local node tree to the system document pickers and turns documents that other apps
 * create into uploads. Listings come from the node content provider, and the first listing of each
 * folder also starts a fetch. The cursor's notification Uri makes the picker reload when that
 * fetch writes nodes. Opening a node's file downloads it synchronously when it is not cached.
 * Creating a document only records a NewDocument in memory under an upload: id, and the upload
 * starts from the close listener of the descriptor opened for it.
 */
package com.pelladex.client.data;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.data.PelladexProviderContract.Downloads;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.service.download.DownloadTask;
import com.pelladex.client.service.node.NodeFetchService;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Storage Access Framework view of the local nodes: one root while logged in, rooms and folders
 * as directories, files read from the download cache (downloaded first when missing). A created
 * document is written to files/uploads/&lt;uploadId&gt; and uploaded by DocumentsProviderService
 * once the writer closes it.
 */
public class PelladexDocumentsProvider extends android.provider.DocumentsProvider implements DownloadTask.Callback {

    private static final String LOG_TAG = PelladexDocumentsProvider.class.getSimpleName();

    private static final String ROOT_ID = "pelladex";
    /**
     * parseNodeId turns this back into PelladexConstants.NodeIds.ROOT, so listing the root
     * document queries the nodes whose parent_id is that id.
     */
    private static final String ROOT_DOCUMENT_ID = Long.toString(PelladexConstants.NodeIds.ROOT);
    /**
     * Created documents have no node id before their upload, so they are named by upload id.
     */
    private static final String NEW_DOCUMENT_ID_PREFIX = "upload:";

    private static final String[] DEFAULT_ROOT_PROJECTION = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS,
            Root.COLUMN_TITLE, Root.COLUMN_SUMMARY, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_ICON};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE,
            Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};

    /**
     * Created documents that are not yet nodes, keyed by their upload: id. Binder threads and the
     * main-thread close listener both use the map, which is held only in this process's memory.
     */
    private final Map<String, NewDocument> mNewDocuments = new ConcurrentHashMap<>();
    /**
     * Folders whose children were fetched: the refresh that the fetch's writes cause lists them
     * without fetching again.
     */
    private final Set<Long> mFetchedNodeIds = ConcurrentHashMap.newKeySet();

    @Override
    public boolean onCreate() {
        return true;
    }

    private PelladexApplication getApplication() {
        return (PelladexApplication) getContext().getApplicationContext();
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        // Registering on the roots Uri lets DocumentsProviderHelper.notifyRootChange reload open
        // root cursors after login or logout.
        result.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildRootsUri(DocumentsProviderHelper.AUTHORITY));

        // No root while logged out, so pickers do not show the account.
        PelladexApplication application = getApplication();
        if (application.getCurrentAuthToken() == null) {
            return result;
        }

        // FLAG_SUPPORTS_CREATE lets pickers offer the root as a save target. The summary is the
        // user's e-mail, or null while no user data is loaded.
        result.newRow()
                .add(Root.COLUMN_ROOT_ID, ROOT_ID)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE)
                .add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name))
                .add(Root.COLUMN_SUMMARY, application.getUserData() != null ? application.getUserData().getEMail() : null)
                .add(Root.COLUMN_DOCUMENT_ID, ROOT_DOCUMENT_ID)
                .add(Root.COLUMN_ICON, R.mipmap.ic_launcher);
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);

        // Created documents are checked first, because parseNodeId below would reject their
        // upload: ids.
        NewDocument newDocument = mNewDocuments.get(documentId);
        if (newDocument != null) {
            // The size is the current length of the upload file, so it is 0 before the first write
            // and grows as the writer fills it; only FLAG_SUPPORTS_WRITE is set.
            result.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, documentId)
                    .add(Document.COLUMN_DISPLAY_NAME, newDocument.name)
                    .add(Document.COLUMN_MIME_TYPE, newDocument.mimeType)
                    .add(Document.COLUMN_SIZE, DocumentUploadTask.getUploadFile(getContext(), newDocument.uploadId).length())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE);
        } else if (ROOT_DOCUMENT_ID.equals(documentId)) {
            // The root document has flags 0, so unlike rooms and folders it carries no
            // FLAG_DIR_SUPPORTS_CREATE.
            result.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, documentId)
                    .add(Document.COLUMN_DISPLAY_NAME, getContext().getString(R.string.app_name))
                    .add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR)
                    .add(Document.COLUMN_FLAGS, 0);
        } else {
            // Any other id must be numeric, or parseNodeId throws FileNotFoundException; a missing
            // node row below throws the same way.
            Cursor cursor = getContext().getContentResolver().query(Nodes.buildUri(parseNodeId(documentId)),
                    Nodes.PROJECTION_BASIC, null, null, null);
            try {
                if (cursor == null || !cursor.moveToNext()) {
                    throw new FileNotFoundException("Document '" + documentId + "' not found!");
                }
                addNodeRow(result, cursor);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        // Any change of the local nodes (sync, fetch, upload) refreshes the listing.
        result.setNotificationUri(getContext().getContentResolver(), Nodes.CONTENT_URI);

        long parentNodeId = parseNodeId(parentDocumentId);
        // Set.add returns true only the first time a parent id is seen in this process, so opening
        // folder 17 twice starts only one fetch.
        if (mFetchedNodeIds.add(parentNodeId)) {
            // A folder the app has not opened yet has no local children: fetch them as the picker does
            Intent fetchIntent = new Intent(getContext(), NodeFetchService.class);
            fetchIntent.setAction(NodeFetchService.ACTION_FETCH_CHILDREN);
            fetchIntent.putExtra(NodeFetchService.EXTRA_NODE_ID, parentNodeId);
            getContext().startService(fetchIntent);
        }

        // The first listing of a folder may be empty until the fetch writes rows and the
        // notification Uri reloads it.
        Cursor cursor = getContext().getContentResolver().query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC,
                "parent_id = ?", new String[]{Long.toString(parentNodeId)}, "name ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    addNodeRow(result, cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Adds a row for a node in PROJECTION_BASIC order: rooms and folders are directories that
     * accept new documents, files carry the MIME type of their extension.
     */
    private void addNodeRow(MatrixCursor result, Cursor node) {
        // Position 1 is the type; anything other than FILE, rooms included, is treated as a
        // directory.
        boolean isFile = PelladexConstants.NodeTypes.FILE.equals(node.getString(1));
        String name = node.getString(2);
        String extension = node.getString(3);

        String mimeType = Document.MIME_TYPE_DIR;
        if (isFile) {
            // The MIME type comes from the extension alone, and a missing or unknown extension
            // falls back to application/octet-stream.
            mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
        }

        // The display name is rebuilt as name.extension, the same rule FilesProvider's query uses.
        // Only directories get FLAG_DIR_SUPPORTS_CREATE, and files get no write flag.
        result.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, Long.toString(node.getLong(0)))
                .add(Document.COLUMN_DISPLAY_NAME, extension != null ? name + "." + extension : name)
                .add(Document.COLUMN_MIME_TYPE, mimeType)
                .add(Document.COLUMN_SIZE, node.getLong(4))
                .add(Document.COLUMN_FLAGS, isFile ? 0 : Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        // No file or database row is made here; the document exists only in mNewDocuments until
        // openDocument writes its file.
        NewDocument newDocument = new NewDocument();
        // This id names both the document and its upload file: upload id 42 gives document
        // upload:42 and file files/uploads/42.
        newDocument.uploadId = getApplication().getStates().getUploadId();
        // A parent that is not numeric, such as another created document, is rejected with
        // FileNotFoundException.
        newDocument.parentNodeId = parseNodeId(parentDocumentId);
        newDocument.name = displayName;
        newDocument.mimeType = mimeType;

        String documentId = NEW_DOCUMENT_ID_PREFIX + newDocument.uploadId;
        mNewDocuments.put(documentId, newDocument);
        return documentId;
    }

    @Override
    public ParcelFileDescriptor openDocument(final String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        final NewDocument newDocument = mNewDocuments.get(documentId);
        if (newDocument != null) {
            // The written bytes are uploaded when the writer closes the file.
            try {
                // Opened in the caller's mode so the writer can write. The listener is posted to
                // the main looper, so startUpload runs there and not on the thread that opened the
                // document.
                return ParcelFileDescriptor.open(DocumentUploadTask.getUploadFile(getContext(), newDocument.uploadId), ParcelFileDescriptor.parseMode(mode),
                        new Handler(Looper.getMainLooper()), new ParcelFileDescriptor.OnCloseListener() {
                            @Override
                            public void onClose(IOException e) {
                                // Only a clean close starts the upload; if the writer closed with
                                // an error or died, the file stays and nothing is uploaded.
                                if (e == null) {
                                    startUpload(documentId, newDocument);
                                }
                            }
                        });
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        long nodeId = parseNodeId(documentId);
        File file = new File(new File(getContext().getFilesDir(), PelladexConstants.FilePaths.DOWNLOADS), Long.toString(nodeId));
        // A cached file is opened at once; only a cache miss runs the download below.
        if (!DownloadTask.isCached(getContext(), Downloads.buildUri(nodeId), file)) {
            // Runs on the caller's thread, which the framework keeps off the main thread.
            final DownloadTask task = new DownloadTask(getApplication(), this, nodeId);
            // The cancel listener is set before runWithResult, so a picker cancelling during the
            // transfer reaches cancelTask.
            if (signal != null) {
                signal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        task.cancelTask();
                    }
                });
            }
            PelladexResponseCode code = task.runWithResult();
            // Every non-success code, cancellation included, reaches the opening app as
            // FileNotFoundException.
            if (!code.isSuccess()) {
                throw new FileNotFoundException("Download of node '" + nodeId + "' failed! (" + code.name() + ")");
            }
        }
        // Node documents are always opened read-only, whatever mode was requested.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private void startUpload(String documentId, NewDocument newDocument) {
        Log.d(LOG_TAG, "Document '" + newDocument.name + "' written, starting upload.");
        // The intent carries the document id, upload id, parent node and name; the MIME type is
        // not passed on.
        Intent intent = new Intent(getContext(), DocumentsProviderService.class);
        intent.setAction(DocumentsProviderService.ACTION_UPLOAD);
        intent.putExtra(DocumentsProviderService.EXTRA_DOCUMENT_ID, documentId);
        intent.putExtra(DocumentsProviderService.EXTRA_UPLOAD_ID, newDocument.uploadId);
        intent.putExtra(DocumentsProviderService.EXTRA_PARENT_NODE_ID, newDocument.parentNodeId);
        intent.putExtra(DocumentsProviderService.EXTRA_FILE_NAME, newDocument.name);
        getContext().startService(intent);
    }

    /**
     * Turns an id that is not a decimal long, e.g. upload:42, into FileNotFoundException, an
     * exception the DocumentsProvider methods are declared to throw.
     */
    private static long parseNodeId(String documentId) throws FileNotFoundException {
        try {
            return Long.parseLong(documentId);
        } catch (NumberFormatException e) {
            throw new FileNotFoundException("Unknown document '" + documentId + "'!");
        }
    }

    /*
     * The download in openDocument reports nothing: the caller waits for its result.
     */
    @Override
    public void onTaskCreated(long nodeId) {}

    @Override
    public void onTaskStarted(long nodeId, long bytesTotal) {}

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {}

    @Override
    public void onTaskFinished(long nodeId, long bytesTotal) {}

    @Override
    public void onTaskCanceled(long nodeId) {}

    @Override
    public void onTaskFailed(long nodeId, PelladexResponseCode code) {}

    /**
     * One per created document: uploadId names the upload file, parentNodeId is the target folder,
     * and name and mimeType answer queryDocument.
     */
    private static class NewDocument {
        int uploadId;
        long parentNodeId;
        String name;
        String mimeType;
    }
}
