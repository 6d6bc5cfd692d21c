// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// decrypts one file's content piece by piece with AES-256-GCM; doFinal checks the key's tag.
package com.pelladex.crypto.model;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class FileDecryptionCipher {

    private final Cipher mCipher;
    private final byte[] mTag;

    FileDecryptionCipher(Cipher cipher, byte[] tag) {
        mCipher = cipher;
        mTag = tag;
    }

    /** Returns the decrypted bytes ready so far (maybe none). */
    public byte[] processBytes(byte[] data, int offset, int length) {
        byte[] out = mCipher.update(data, offset, length);
        return out != null ? out : new byte[0];
    }

    /** Returns the last decrypted bytes; fails if the content does not match the tag. */
    public byte[] doFinal() throws CryptoException {
        try {
            return mCipher.doFinal(mTag);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("File decryption failed!", e);
        }
    }
}
