// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// encrypts one file's content piece by piece with AES-256-GCM under its file key.
package com.pelladex.crypto.model;

import com.pelladex.crypto.model.model.PlainFileKey;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

import okio.ByteString;

public class FileEncryptionCipher {

    private final Cipher mCipher;
    private final PlainFileKey mFileKey;

    FileEncryptionCipher(Cipher cipher, PlainFileKey fileKey) {
        mCipher = cipher;
        mFileKey = fileKey;
    }

    /** Returns the encrypted bytes ready so far (maybe none). */
    public byte[] processBytes(byte[] data, int offset, int length) {
        byte[] out = mCipher.update(data, offset, length);
        return out != null ? out : new byte[0];
    }

    /** Returns the last encrypted bytes and sets the file key's tag. */
    public byte[] doFinal() throws CryptoException {
        try {
            byte[] last = mCipher.doFinal();
            int n = last.length - CryptoWrapper.TAG_LENGTH;
            mFileKey.setTag(ByteString.of(Arrays.copyOfRange(last, n, last.length)).base64());
            return Arrays.copyOf(last, n);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("File encryption failed!", e);
        }
    }
}
