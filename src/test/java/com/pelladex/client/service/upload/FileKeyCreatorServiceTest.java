/*
 * Checks that the file key service gives another member of an encrypted room access to a file
 * uploaded with only the uploader's key. Two users get key pairs, and the first logs in and
 * uploads content encrypted with a new file key that is wrapped for their own public key only.
 * Starting the service with the node's id should make the server hold a key for the second user.
 * That key is then unwrapped with the second user's private key and password, and it must decrypt
 * the stored content back to the plain text.
 */
package com.pelladex.client.service.upload;

import android.content.Intent;

import com.google.gson.Gson;
import com.pelladex.client.ServerTestBase;
import com.pelladex.client.service.node.FetchNodeTask;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class FileKeyCreatorServiceTest extends ServerTestBase {

    private final CryptoWrapper mCrypto = CryptoWrapper.getInstance();

    @Test
    public void otherRoomMemberGetsAFileKeyAfterAnEncryptedUpload() throws Exception {
        UserKeyPair aliceKeys = setKeyPair("alice", "alicepw");
        UserKeyPair bobKeys = setKeyPair("bob", "bobpw");
        logIn("alice", true);
        mApp.storeEncryptionPassword("alicepw");

        // alice's upload into the encrypted room, with her own file key only
        byte[] plain = "top secret".getBytes(StandardCharsets.UTF_8);
        PlainFileKey fileKey = mCrypto.generateFileKey();
        // The file key is wrapped only for the uploader, so the second user has no key until the
        // service adds one.
        final Node node = upload(mServer.node("/Secure").id, "secret.txt", mCrypto.encryptFile(fileKey, plain),
                toContainer(mCrypto.encryptFileKey(fileKey, aliceKeys.getUserPublicKey())));
        // the upload stores the new node locally
        new FetchNodeTask(mApp).fetch(node.id);

        Intent intent = new Intent(mApp, FileKeyCreatorService.class)
                .setAction(FileKeyCreatorService.ACTION_CREATE)
                .putExtra(FileKeyCreatorService.EXTRA_NODE_ID, node.id);
        // Builds the service with the intent and runs one onStartCommand with start id 1.
        Robolectric.buildService(FileKeyCreatorService.class, intent).create()
                .startCommand(0, 1);

        final long bobId = mServer.user("bob").id;
        // The server keeps file keys per user id; polling waits until an entry for the second user
        // appears.
        waitFor(() -> mServer.node(node.id).fileKeys.get(bobId) != null);

        // Each entry is the JSON text of a file key container; the fields are copied back in the
        // reverse of toContainer.
        FileKeyContainer container = new Gson().fromJson(mServer.node(node.id).fileKeys.get(bobId),
                FileKeyContainer.class);
        EncryptedFileKey encrypted = new EncryptedFileKey();
        encrypted.setKey(container.key);
        encrypted.setIv(container.iv);
        encrypted.setTag(container.tag);
        encrypted.setVersion(container.version);
        PlainFileKey bobFileKey = mCrypto.decryptFileKey(encrypted,
                bobKeys.getUserPrivateKey(), "bobpw");
        assertArrayEquals(plain, mCrypto.decryptFile(bobFileKey,
                mServer.node(node.id).content));
    }

    private static FileKeyContainer toContainer(EncryptedFileKey key) {
        FileKeyContainer container = new FileKeyContainer();
        container.key = key.getKey();
        container.iv = key.getIv();
        container.tag = key.getTag();
        container.version = key.getVersion();
        return container;
    }
}
