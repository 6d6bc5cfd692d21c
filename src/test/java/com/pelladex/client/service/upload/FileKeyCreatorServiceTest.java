package com.pelladex.client.service.upload;

import android.content.ContentValues;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.CompleteFileUploadRequest;
import com.pelladex.rest.model.CreateFileUploadRequest;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.FileUpload;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.model.UserPrivateKeyContainer;
import com.pelladex.rest.model.UserPublicKeyContainer;
import com.pelladex.server.PelladexServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class FileKeyCreatorServiceTest {

    private final PelladexServer mServer = new PelladexServer();
    private final CryptoWrapper mCrypto = CryptoWrapper.getInstance();

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void otherRoomMemberGetsAFileKeyAfterAnEncryptedUpload() throws Exception {
        PelladexApplication app = (PelladexApplication) RuntimeEnvironment.getApplication();
        app.getSettings().setServerName(mServer.start(0));
        app.initRetrofit();

        PelladexServer.User alice = mServer.user("alice");
        PelladexServer.User bob = mServer.user("bob");
        UserKeyPair aliceKeys = mCrypto.generateUserKeyPair("alicepw");
        UserKeyPair bobKeys = mCrypto.generateUserKeyPair("bobpw");
        alice.keyPair = toJson(aliceKeys);
        bob.keyPair = toJson(bobKeys);

        String token = mServer.login("alice");
        app.storeTokenData(new TokenData(token));
        app.storeUserData(new UserData(alice.id, alice.firstName, alice.lastName, null,
                false, false, false, true));
        app.storeEncryptionPassword("alicepw");

        // alice's upload into the encrypted room, with her own file key only
        byte[] plain = "top secret".getBytes(StandardCharsets.UTF_8);
        PlainFileKey fileKey = mCrypto.generateFileKey();
        byte[] cipherText = mCrypto.encryptFile(fileKey, plain);
        PelladexService api = app.getPelladexService();
        CreateFileUploadRequest create = new CreateFileUploadRequest();
        create.parentId = mServer.node("/Secure").id;
        create.name = "secret.txt";
        FileUpload upload = api.createFileUpload(token, create).execute().body();
        api.uploadFileChunk(upload.token, null, RequestBody.create(
                MediaType.parse("application/octet-stream"), cipherText)).execute();
        CompleteFileUploadRequest complete = new CompleteFileUploadRequest();
        complete.fileName = "secret.txt";
        complete.fileKey = toContainer(mCrypto.encryptFileKey(fileKey,
                aliceKeys.getUserPublicKey()));
        final Node node = api.completeFileUpload(upload.token, complete).execute().body();

        // the upload stores the new node locally
        ContentValues values = new ContentValues();
        values.put("_id", node.id);
        values.put("type", "file");
        values.put("name", "secret");
        values.put("parent_id", create.parentId);
        values.put("is_encrypted", 1);
        app.getContentResolver().insert(Nodes.CONTENT_URI, values);

        Intent intent = new Intent(app, FileKeyCreatorService.class)
                .setAction(FileKeyCreatorService.ACTION_CREATE)
                .putExtra(FileKeyCreatorService.EXTRA_NODE_ID, node.id);
        Robolectric.buildService(FileKeyCreatorService.class, intent).create()
                .startCommand(0, 1);

        JsonObject bobKey = null;
        for (int i = 0; i < 200 && bobKey == null; i++) {
            Thread.sleep(50);
            bobKey = mServer.node(node.id).fileKeys.get(bob.id);
        }
        assertNotNull(bobKey);

        FileKeyContainer container = new Gson().fromJson(bobKey, FileKeyContainer.class);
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

    private static JsonObject toJson(UserKeyPair keyPair) {
        UserKeyPairContainer container = new UserKeyPairContainer();
        container.privateKeyContainer = new UserPrivateKeyContainer();
        container.privateKeyContainer.version = keyPair.getUserPrivateKey().getVersion();
        container.privateKeyContainer.privateKey = keyPair.getUserPrivateKey().getPrivateKey();
        container.publicKeyContainer = new UserPublicKeyContainer();
        container.publicKeyContainer.version = keyPair.getUserPublicKey().getVersion();
        container.publicKeyContainer.publicKey = keyPair.getUserPublicKey().getPublicKey();
        return new Gson().toJsonTree(container).getAsJsonObject();
    }
}
