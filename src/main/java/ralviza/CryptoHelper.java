/*
 * Encrypts and decrypts strings with JNCryptor AES-256 keys derived on first use. getCryptor
 * builds two key pairs, each from a password read from a raw resource and salted with the first
 * and last 8 bytes of the user id, and caches them in the static fields. encrypt uses only the
 * primary pair and returns Base64 without padding or line wraps. decrypt reads the same Base64
 * form, tries the primary pair, and on any failure retries with the sandbox pair, returning null
 * if both fail.
 */
package ralviza;

import android.util.Base64;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.InputStream;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public final class CryptoHelper {

    private static JNCryptor cryptor;

    private static SecretKey keyHead;

    private static SecretKey keyTail;

    private static SecretKey sandboxKeyHead;

    private static SecretKey sandboxKeyTail;

    /**
     * type 0 takes the first 8 decoded uid bytes and any other value takes the last 8. With a
     * 16-byte uid these are bytes 0-7 and 8-15; with exactly 8 bytes both parts are equal. A
     * missing uid, or fewer than 8 bytes, throws.
     */
    private static byte[] getUidKeyPart(int type) {
        String uid = LightApplication.getUid();
        if(uid == null) {
            throw new RuntimeException("uid not exists");
        } else {
            byte[] uIdBtyes = HexUtil.hexToBytes(uid);
            if(uIdBtyes == null || uIdBtyes.length < 8) {
                throw new RuntimeException("uid not exists");
            } else {
                byte[] result = new byte[8];
                if(type == 0) {
                    System.arraycopy(uIdBtyes, 0, result, 0, 8);
                } else {
                    System.arraycopy(uIdBtyes, uIdBtyes.length - 8, result, 0, 8);
                }

                return result;
            }
        }
    }

    public static String encrypt(String str) {
        String result = null;
        if(str != null) {
            try {
                // getCryptor() is evaluated before keyHead and keyTail are read, so the keys are
                // already set when they are passed. A null input or a CryptorException yields
                // null.
                byte[] secretString = getCryptor().encryptData(str.getBytes(), keyHead, keyTail);
                result = Base64.encodeToString(secretString, Base64.NO_PADDING | Base64.NO_WRAP);
            } catch (CryptorException e) {
            }
        }

        return result;
    }

    private synchronized static JNCryptor getCryptor() throws CryptorException {
        // All keys are assigned before cryptor is published. If any step throws, cryptor stays
        // null and the next call retries the whole setup.
        if(cryptor == null) {
            AES256JNCryptor cryptor = new AES256JNCryptor();

            try {
                // The same password is paired with each uid half, giving two distinct keys that
                // are always passed together to encryptData and decryptData.
                char[] password = readCertKey();
                SecretKey key1 = cryptor.keyForPassword(password, getUidKeyPart(0));
                SecretKey key2 = cryptor.keyForPassword(password, getUidKeyPart(1));
                keyHead = key1;
                keyTail = key2;

                password = readSandboxCertKey();
                key1 = cryptor.keyForPassword(password, getUidKeyPart(0));
                key2 = cryptor.keyForPassword(password, getUidKeyPart(1));
                sandboxKeyHead = key1;
                sandboxKeyTail = key2;

                CryptoHelper.cryptor = cryptor;
            } catch (Exception e) {
                e.printStackTrace();
                throw new CryptorException("initial cryptor error!");
            }
        }

        return cryptor;
    }

    private static char[] readCertKey() {
        InputStream inputStream = LightApplication.getInstance().getResources().openRawResource(R.raw.store);

        try {
            byte[] bytes = ConfigWriter.readBytes(inputStream);
            char[] buffer = new char[bytes.length];

            for (int i = 0; i < bytes.length; ++i) {
                buffer[i] = (char) bytes[i];
            }

            // Characters 7 and 8 are replaced with fixed values after reading, so the resource
            // must hold at least 9 bytes. A shorter one throws an index error that is rethrown as
            // the generic cert key error.
            buffer[7] = 51;
            buffer[8] = 55;
            return buffer;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new RuntimeException("error open cert key file");
        }
    }

    private static char[] readSandboxCertKey() {
        InputStream inputStream = LightApplication.getInstance().getResources().openRawResource(R.raw.store4sandbox);

        try {
            byte[] bytes = ConfigWriter.readBytes(inputStream);
            char[] buffer = new char[bytes.length];

            for (int i = 0; i < bytes.length; ++i) {
                buffer[i] = (char) bytes[i];
            }

            // Same fixed overwrite as readCertKey, applied to the sandbox resource.
            buffer[7] = 51;
            buffer[8] = 55;
            return buffer;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new RuntimeException("error open cert key file");
        }
    }

    public static String decrypt(String decryStr) {
        String result = null;
        // Null or empty input returns null without touching the cryptor.
        if(decryStr != null && decryStr.length() != 0) {
            byte[] inBuffer = null;

            try {
                inBuffer = Base64.decode(decryStr, Base64.NO_PADDING | Base64.NO_WRAP);
                // An empty decode result leaves result null and skips the sandbox retry, since no
                // exception is thrown.
                if(inBuffer != null && inBuffer.length != 0) {
                    result = new String(getCryptor().decryptData(inBuffer, keyHead, keyTail), "UTF-8");
                }
            } catch (Exception ignored) {
                // fall back to the sandbox keys
                try {
                    // Failures here are swallowed too, so a string that neither key pair can open
                    // yields null.
                    result = new String(getCryptor().decryptData(inBuffer, sandboxKeyHead, sandboxKeyTail), "UTF-8");
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }
}
