// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// its entry point, doing the work with the JDK's cryptography. User key pairs are RSA-2048; the
// private key is sealed by the password (PBKDF2 with HMAC-SHA1 -> AES-256-GCM). File contents
// are AES-256-GCM; file keys are wrapped for a user with RSA-OAEP (SHA-256, MGF1 with SHA-256).
package com.pelladex.crypto.model;

import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.crypto.model.model.UserPublicKey;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

public class CryptoWrapper {

    private static final String USER_KEY_VERSION = "RSA-2048";
    private static final String FILE_KEY_VERSION = "AES-256-GCM";

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    static final int TAG_LENGTH = 16;
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private static final CryptoWrapper INSTANCE = new CryptoWrapper();

    private final SecureRandom mRandom = new SecureRandom();

    private CryptoWrapper() {
    }

    public static CryptoWrapper getInstance() {
        return INSTANCE;
    }

    // --- user key pairs ---

    /** Makes an RSA-2048 key pair whose private key is sealed by the password. */
    public UserKeyPair generateUserKeyPair(String password) throws CryptoException {
        if (password == null || password.isEmpty()) {
            throw new CryptoException("Password missing!");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, mRandom);
            KeyPair keyPair = generator.generateKeyPair();

            byte[] salt = random(SALT_LENGTH);
            byte[] iv = random(IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey(password, salt),
                    new GCMParameterSpec(TAG_LENGTH * 8, iv));
            byte[] sealed = cipher.doFinal(keyPair.getPrivate().getEncoded());

            UserPrivateKey privateKey = new UserPrivateKey();
            privateKey.setVersion(USER_KEY_VERSION);
            privateKey.setPrivateKey(base64(concat(salt, iv, sealed)));
            UserPublicKey publicKey = new UserPublicKey();
            publicKey.setVersion(USER_KEY_VERSION);
            publicKey.setPublicKey(base64(keyPair.getPublic().getEncoded()));

            UserKeyPair userKeyPair = new UserKeyPair();
            userKeyPair.setUserPrivateKey(privateKey);
            userKeyPair.setUserPublicKey(publicKey);
            return userKeyPair;
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Key pair generation failed!", e);
        }
    }

    /** True iff the password opens the private key and it belongs to the public key. */
    public boolean checkUserKeyPair(UserKeyPair userKeyPair, String password) {
        try {
            RSAPrivateCrtKey privateKey =
                    (RSAPrivateCrtKey) openPrivateKey(userKeyPair.getUserPrivateKey(), password);
            RSAPublicKey publicKey = (RSAPublicKey) readPublicKey(userKeyPair.getUserPublicKey());
            return privateKey.getModulus().equals(publicKey.getModulus());
        } catch (Exception e) {
            return false;
        }
    }

    // --- file keys ---

    /** Makes a new key for one file's content; the tag is set when the content is encrypted. */
    public PlainFileKey generateFileKey() {
        PlainFileKey fileKey = new PlainFileKey();
        fileKey.setVersion(FILE_KEY_VERSION);
        fileKey.setKey(base64(random(32)));
        fileKey.setIv(base64(random(IV_LENGTH)));
        return fileKey;
    }

    public EncryptedFileKey encryptFileKey(PlainFileKey plainFileKey, UserPublicKey userPublicKey)
            throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, readPublicKey(userPublicKey), OAEP);
            byte[] wrapped = cipher.doFinal(unbase64(plainFileKey.getKey()));

            EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
            encryptedFileKey.setKey(base64(wrapped));
            encryptedFileKey.setIv(plainFileKey.getIv());
            encryptedFileKey.setTag(plainFileKey.getTag());
            encryptedFileKey.setVersion(plainFileKey.getVersion());
            return encryptedFileKey;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("File key encryption failed!", e);
        }
    }

    public PlainFileKey decryptFileKey(EncryptedFileKey encryptedFileKey,
                                       UserPrivateKey userPrivateKey, String password)
            throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, openPrivateKey(userPrivateKey, password), OAEP);
            byte[] key = cipher.doFinal(unbase64(encryptedFileKey.getKey()));

            PlainFileKey plainFileKey = new PlainFileKey();
            plainFileKey.setKey(base64(key));
            plainFileKey.setIv(encryptedFileKey.getIv());
            plainFileKey.setTag(encryptedFileKey.getTag());
            plainFileKey.setVersion(encryptedFileKey.getVersion());
            return plainFileKey;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("File key decryption failed!", e);
        }
    }

    // --- file content ---

    /** Encrypts one file's content; its doFinal sets the file key's tag. */
    public FileEncryptionCipher createFileEncryptionCipher(PlainFileKey fileKey)
            throws CryptoException {
        return new FileEncryptionCipher(fileCipher(Cipher.ENCRYPT_MODE, fileKey), fileKey);
    }

    /** Decrypts one file's content; its doFinal checks the file key's tag. */
    public FileDecryptionCipher createFileDecryptionCipher(PlainFileKey fileKey)
            throws CryptoException {
        byte[] tag;
        try {
            tag = unbase64(fileKey.getTag());
        } catch (RuntimeException e) {
            throw new CryptoException("Invalid file key!", e);
        }
        return new FileDecryptionCipher(fileCipher(Cipher.DECRYPT_MODE, fileKey), tag);
    }

    public byte[] encryptFile(PlainFileKey fileKey, byte[] data) throws CryptoException {
        FileEncryptionCipher cipher = createFileEncryptionCipher(fileKey);
        return concat(cipher.processBytes(data, 0, data.length), cipher.doFinal());
    }

    public byte[] decryptFile(PlainFileKey fileKey, byte[] data) throws CryptoException {
        FileDecryptionCipher cipher = createFileDecryptionCipher(fileKey);
        return concat(cipher.processBytes(data, 0, data.length), cipher.doFinal());
    }

    // --- helpers ---

    private Cipher fileCipher(int mode, PlainFileKey fileKey) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(unbase64(fileKey.getKey()), "AES"),
                    new GCMParameterSpec(TAG_LENGTH * 8, unbase64(fileKey.getIv())));
            return cipher;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("Invalid file key!", e);
        }
    }

    private java.security.PrivateKey openPrivateKey(UserPrivateKey userPrivateKey, String password)
            throws GeneralSecurityException {
        byte[] blob = unbase64(userPrivateKey.getPrivateKey());
        byte[] salt = Arrays.copyOfRange(blob, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(blob, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, passwordKey(password, salt),
                new GCMParameterSpec(TAG_LENGTH * 8, iv));
        byte[] pkcs8 = cipher.doFinal(blob, SALT_LENGTH + IV_LENGTH,
                blob.length - SALT_LENGTH - IV_LENGTH);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    private java.security.PublicKey readPublicKey(UserPublicKey userPublicKey)
            throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(unbase64(userPublicKey.getPublicKey())));
    }

    private SecretKeySpec passwordKey(String password, byte[] salt)
            throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = factory.generateSecret(
                new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private byte[] random(int length) {
        byte[] bytes = new byte[length];
        mRandom.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String base64(byte[] bytes) {
        return ByteString.of(bytes).base64();
    }

    /** Decodes Base64; throws IllegalArgumentException on null or invalid text. */
    private static byte[] unbase64(String text) {
        ByteString bytes = text != null ? ByteString.decodeBase64(text) : null;
        if (bytes == null) {
            throw new IllegalArgumentException("Invalid Base64!");
        }
        return bytes.toByteArray();
    }
}
