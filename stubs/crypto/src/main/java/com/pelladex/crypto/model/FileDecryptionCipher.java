// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// decrypts one file's content piece by piece with AES-256-GCM; doFinal checks the key's tag.
package com.pelladex.crypto.model;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class FileDecryptionCipher {

    private final Cipher mCipher;
    private final byte[] mTag;
    private int mLastOutputLength;

    FileDecryptionCipher(Cipher cipher, byte[] tag) {
        mCipher = cipher;
        mTag = tag;
    }

    /** Returns the decrypted bytes ready so far (maybe none); see getLastOutputLength. */
    public byte[] processBytes(byte[] data, int offset, int length) {
        byte[] out = mCipher.update(data, offset, length);
        if (out == null) {
            out = new byte[0];
        }
        mLastOutputLength = out.length;
        return out;
    }

    public int getLastOutputLength() {
        return mLastOutputLength;
    }

    /** Returns the last decrypted bytes; fails if the content does not match the tag. */
    public byte[] doFinal() throws CryptoException {
        try {
            byte[] out = mCipher.doFinal(mTag);
            mLastOutputLength = out.length;
            return out;
        } catch (GeneralSecurityException e) {
            throw new CryptoException("File decryption failed!", e);
        }
    }
}
