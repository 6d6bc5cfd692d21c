/*
 * Runs as a started Android service that, for one node id passed in an intent, gives each user who
 * lacks a file key an encrypted copy of that key. onStartCommand checks the action and hands the
 * id to a new background thread, so the network and crypto work stays off the main thread. The
 * thread checks the local provider that the node is encrypted and that encryption and a password
 * are set up. It then fetches the current user's key pair and the server's list of missing file
 * keys, decrypts the first listed file's key with the private key, re-encrypts it with each listed
 * user's public key, and uploads all results in one request. A failed step logs and ends the
 * thread without retry, and the static convert overloads map between REST container models and
 * crypto model objects.
 */
package com.pelladex.client.service.upload;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.crypto.model.CryptoException;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.crypto.model.model.UserPublicKey;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.FileFileKeyContainer;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.MissingFileKeys;
import com.pelladex.rest.model.SetFileKeysRequest;
import com.pelladex.rest.model.SetFileKeysRequestItem;
import com.pelladex.rest.model.UserFileKeyContainer;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.model.UserPublicKeyContainer;
import com.pelladex.rest.model.UserUserPublicKeyContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Service for creating the file keys of an encrypted file.
 */
public class FileKeyCreatorService extends Service {

    private static final String LOG_TAG = FileKeyCreatorService.class.getSimpleName();

    /**
     * Only action accepted by onStartCommand; any other action throws.
     */
    public static final String ACTION_CREATE = "de.ima.sharev4.action.CREATE";
    /**
     * Extra carrying the node id as a long; when it is absent, onStartCommand reads 0.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";

    /**
     * Set in onCreate and read by each worker thread for the REST service, auth tokens, user data,
     * encryption password and content resolver.
     */
    private PelladexApplication mApplication;

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (PelladexApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * A null action and an unknown action both throw rather than being ignored. Each ACTION_CREATE
     * start gets its own thread, so two starts for the same node run two threads at the same time.
     * START_NOT_STICKY means the system does not recreate the service to redeliver this work if
     * its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        switch (action) {
            case ACTION_CREATE:
                startCreation(nodeId);
                return Service.START_NOT_STICKY;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
    }

    /**
     * Returns at once; all work for the node happens on the started thread.
     */
    private void startCreation(long nodeId) {
        new FileKeyCreatorThread(nodeId).start();
    }

    /* Private classes */

    private class FileKeyCreatorThread extends Thread {

        private long mNodeId;

        private PelladexService mService;

        /**
         * The REST service is fetched here, on the calling thread before start, so run uses that
         * one instance for every request.
         */
        public FileKeyCreatorThread(long nodeId) {
            mNodeId = nodeId;

            mService = mApplication.getPelladexService();
        }

        /**
         * Steps run in a fixed order and each guard returns early. Later steps can therefore
         * assume an encrypted node, encryption enabled with a password, a key pair, and non-empty
         * files and users arrays.
         */
        @Override
        public void run() {
            if (!isNodeEncrypted(mNodeId)) {
                return;
            }

            Log.d(LOG_TAG, String.format("Started creation of file keys for file '%d'", mNodeId));

            if (!isEncryptionSetUp()) {
                return;
            }

            UserKeyPair userKeyPair = getUserKeyPair();
            if (userKeyPair == null) {
                return;
            }

            MissingFileKeys missingFileKeysContainer = getMissingFileKeys(mNodeId);
            // Covers a null body and empty arrays alike. Only files[0] is processed, so any
            // further entries in files are ignored, while every entry in users is handled.
            if (missingFileKeysContainer == null || missingFileKeysContainer.files == null ||
                    missingFileKeysContainer.files.length == 0 ||
                    missingFileKeysContainer.users == null ||
                    missingFileKeysContainer.users.length == 0) {
                return;
            }
            FileFileKeyContainer fileKeyContainer = missingFileKeysContainer.files[0];

            UserUserPublicKeyContainer[] userPublicKeyContainers =
                    missingFileKeysContainer.users;

            // Decrypt file key
            EncryptedFileKey encryptedFileKey;
            PlainFileKey plainFileKey;
            // The private key is unwrapped with the application's encryption password inside
            // decryptEncryptedFileKey. A failure surfaces as CryptoException and ends the thread
            // before anything is uploaded.
            try {
                encryptedFileKey = convert(fileKeyContainer.fileKeyContainer);
                plainFileKey =
                        decryptEncryptedFileKey(encryptedFileKey, userKeyPair.getUserPrivateKey());
            } catch (CryptoException e) {
                Log.e(LOG_TAG, String.format(
                        "Decryption of file key for file '%d' failed.", mNodeId), e);
                return;
            }

            // Encrypt file key for participants
            ArrayList<UserFileKeyContainer> encryptedFileKeyContainers = new ArrayList<>();
            try {
                // The same plain key is encrypted once per user. One CryptoException for any user
                // abandons the whole batch, so no partial set of keys is uploaded. Example: users
                // with ids 4 and 7 give a list of two containers, in the order the server listed
                // them.
                for (UserUserPublicKeyContainer userPublicKeyContainer : userPublicKeyContainers) {
                    UserPublicKey userPublicKey =
                            convert(userPublicKeyContainer.publicKeyContainer);
                    Log.d(LOG_TAG, String.format(
                            "Started encryption of file key for file '%d' and user '%d'",
                            mNodeId, userPublicKeyContainer.id));
                    encryptedFileKey = createEncryptedFileKey(plainFileKey, userPublicKey);
                    Log.d(LOG_TAG, String.format(
                            "Finished encryption of file key for file '%d' and user '%d'",
                            mNodeId, userPublicKeyContainer.id));
                    FileKeyContainer newFileKeyContainer = convert(encryptedFileKey);

                    UserFileKeyContainer encryptedFileKeyContainer = new UserFileKeyContainer();
                    encryptedFileKeyContainer.userId = userPublicKeyContainer.id;
                    encryptedFileKeyContainer.fileKey = newFileKeyContainer;
                    encryptedFileKeyContainers.add(encryptedFileKeyContainer);
                }
            } catch (CryptoException e) {
                Log.e(LOG_TAG, String.format(
                        "Encryption of file key for file '%d' failed.", mNodeId), e);
                return;
            }

            // Upload new file keys
            boolean wasSetFileKeysSuccessful = setFileKeys(mNodeId, encryptedFileKeyContainers);
            // A failed upload is already logged inside setFileKeys, so only success is logged
            // here.
            if (wasSetFileKeysSuccessful) {
                Log.d(LOG_TAG, String.format(
                        "Creation of file keys for file '%d' was successful.", mNodeId));
            }
        }

        /**
         * Reads the node row through the basic projection. A null cursor or an empty result yields
         * false, so unknown nodes are skipped. Any value above zero counts as encrypted: 1 gives
         * true and 0 gives false.
         */
        private boolean isNodeEncrypted(long fileId) {
            boolean isEncrypted = false;

            Cursor cursor = mApplication.getContentResolver().query(
                    PelladexProviderContract.Nodes.buildUri(fileId),
                    PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                // Column 9 of the basic projection holds the encryption flag
                int isEncryptedValue = cursor.getInt(9);
                isEncrypted = isEncryptedValue > 0 ? true : false;
            }
            // Closed whenever the cursor exists, including when it had no row.
            if (cursor != null) {
                cursor.close();
            }

            return isEncrypted;
        }

        /**
         * Both checks are needed because decryption later needs the stored password.
         */
        private boolean isEncryptionSetUp() {
            return mApplication.getUserData().hasEncryptionEnabled() &&
                    mApplication.getEncryptionPassword() != null;
        }

        /**
         * Runs the request synchronously on this worker thread via HttpUtils. Cancellation, I/O
         * failure and error responses all log and return null. A successful body is converted into
         * crypto model keys.
         */
        private UserKeyPair getUserKeyPair() {
            UserKeyPair userKeyPair = null;

            String authToken = mApplication.getCurrentAuthToken();
            Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);

            Response<UserKeyPairContainer> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "Query of user key pair was canceled.", e);
                return userKeyPair;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Server communication failed at query of user key pair!", e);
                return userKeyPair;
            }

            // isSuccessful is true only for 2xx codes; otherwise the error body is parsed into a
            // response code for the log.
            if (!response.isSuccessful()) {
                PelladexResponseCode errorCode = PelladexErrorParser.parseUserKeyPairQueryError(response);
                Log.e(LOG_TAG, String.format("Query of user key pair failed with '%d'!",
                        errorCode.getNumber()));
            } else {
                UserKeyPairContainer userKeyPairContainer = response.body();
                userKeyPair = convert(userKeyPairContainer);
            }

            return userKeyPair;
        }

        /**
         * Follows the same pattern as getUserKeyPair: it returns null on cancellation, I/O failure
         * or an error response, and otherwise returns the raw body, whose arrays run then checks.
         */
        private MissingFileKeys getMissingFileKeys(long nodeId) {
            MissingFileKeys missingFileKeysContainer = null;

            String authToken = mApplication.getAuthToken();
            Call<MissingFileKeys> call =
                    mService.getMissingFileKeys(authToken, nodeId);

            Response<MissingFileKeys> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "Query of missing file keys was canceled.", e);
                return missingFileKeysContainer;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Server communication failed at query of missing file keys!", e);
                return missingFileKeysContainer;
            }

            if (!response.isSuccessful()) {
                PelladexResponseCode errorCode = PelladexErrorParser.parseMissingFileKeysQueryError(response);
                Log.e(LOG_TAG, String.format("Query of missing file keys failed with '%d'!",
                        errorCode.getNumber()));
            } else {
                missingFileKeysContainer = response.body();
            }

            return missingFileKeysContainer;
        }

        /**
         * Flattens the per-user containers into request items that all carry the same node id, so
         * one request sets every key. Example: containers for users 4 and 7 give the items (node,
         * 4, key4) and (node, 7, key7). Returns true only on a 2xx response.
         */
        private boolean setFileKeys(long nodeId,
                                    List<UserFileKeyContainer> encryptedFileKeyContainers) {
            String authToken = mApplication.getAuthToken();

            SetFileKeysRequestItem[] requestItems =
                    new SetFileKeysRequestItem[encryptedFileKeyContainers.size()];
            for (int i = 0; i < encryptedFileKeyContainers.size(); i++) {
                SetFileKeysRequestItem requestItem = new SetFileKeysRequestItem();
                requestItem.fileId = nodeId;
                requestItem.userId = encryptedFileKeyContainers.get(i).userId;
                requestItem.fileKey = encryptedFileKeyContainers.get(i).fileKey;
                requestItems[i] = requestItem;
            }
            SetFileKeysRequest requestBody = new SetFileKeysRequest();
            requestBody.items = requestItems;

            Call<Void> call = mService.setFileKeys(authToken, requestBody);

            Response<Void> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "Upload of file keys was canceled.", e);
                return false;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Server communication failed at upload file keys!", e);
                return false;
            }

            boolean wasSetFileKeysSuccessful = true;

            if (!response.isSuccessful()) {
                PelladexResponseCode errorCode = PelladexErrorParser.parseSetFileKeysError(response);
                Log.e(LOG_TAG, String.format("Upload of file keys failed with '%d'!",
                        errorCode.getNumber()));
                wasSetFileKeysSuccessful = false;
            }

            return wasSetFileKeysSuccessful;
        }

        /**
         * Decrypts with the private key and the encryption password, which is read from the
         * application at call time.
         */
        private PlainFileKey decryptEncryptedFileKey(EncryptedFileKey encryptedFileKey,
                                                     UserPrivateKey userPrivateKey)
                throws CryptoException {
            String encPassword = mApplication.getEncryptionPassword();

            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.decryptFileKey(encryptedFileKey, userPrivateKey, encPassword);
        }

        /**
         * Encrypts the shared plain key for one recipient; each call yields a separate encrypted
         * key.
         */
        private EncryptedFileKey createEncryptedFileKey(PlainFileKey plainFileKey,
                                                        UserPublicKey userPublicKey)
                throws CryptoException {
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.encryptFileKey(plainFileKey, userPublicKey);
        }
    }

    /* Private static methods */

    public static UserKeyPair convert(UserKeyPairContainer userKeyPairContainer) {
        // Copies the version and key material field by field from both halves of the pair; a null
        // private or public container throws NullPointerException.
        UserPrivateKey userPrivateKey = new UserPrivateKey();
        userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
        userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);

        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
        userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);

        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(userPrivateKey);
        userKeyPair.setUserPublicKey(userPublicKey);

        return userKeyPair;
    }

    /**
     * The overload is chosen by argument type. This one turns a server public key container into
     * the crypto key used for encryption.
     */
    private static UserPublicKey convert(UserPublicKeyContainer publicKeyContainer) {
        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(publicKeyContainer.version);
        userPublicKey.setPublicKey(publicKeyContainer.publicKey);

        return userPublicKey;
    }

    /**
     * Copies key, iv, tag and version; the reverse mapping below copies the same four fields, so a
     * round trip keeps them all.
     */
    public static EncryptedFileKey convert(FileKeyContainer fileKeyContainer) {
        EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
        encryptedFileKey.setKey(fileKeyContainer.key);
        encryptedFileKey.setIv(fileKeyContainer.iv);
        encryptedFileKey.setTag(fileKeyContainer.tag);
        encryptedFileKey.setVersion(fileKeyContainer.version);

        return encryptedFileKey;
    }

    /**
     * Builds the wire form of a freshly encrypted key for the upload request.
     */
    public static FileKeyContainer convert(EncryptedFileKey encryptedFileKey) {
        FileKeyContainer fileKeyContainer = new FileKeyContainer();
        fileKeyContainer.key = encryptedFileKey.getKey();
        fileKeyContainer.iv = encryptedFileKey.getIv();
        fileKeyContainer.tag = encryptedFileKey.getTag();
        fileKeyContainer.version = encryptedFileKey.getVersion();

        return fileKeyContainer;
    }
}
