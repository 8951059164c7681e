/*
 * Encrypts per-provider API keys with AES-256-GCM and keeps them Base64-encoded in the private
 * api_keys preferences under key_<provider>. Each stored value is a fresh 12-byte IV followed by
 * the ciphertext and its 16-byte tag, and getApiKey splits that layout back apart. secretKey
 * creates the AES key on first use and reuses the stored one afterwards, so saving and reading
 * depend on the same preferences file.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 按 provider 保存 API 密钥：AES/GCM 加密后存入应用私有的 SharedPreferences；
 * AES 密钥随机生成，保存在同一私有文件中。
 */
public final class ApiKeyCipher {
    private static final String PREFS = "api_keys";
    private static final String AES_KEY = "aes_key";
    private static final int IV_LENGTH = 12;

    private ApiKeyCipher() {}

    /** 返回该 provider 已保存的密钥（已解密），没有时返回 null。 */
    public static String getApiKey(Context ctx, String provider) throws GeneralSecurityException {
        SharedPreferences prefs = prefs(ctx);
        String stored = prefs.getString("key_" + provider, null);
        if (stored == null) return null;
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV. With a 128-bit tag, an altered value or a different AES
        // key makes doFinal throw AEADBadTagException, a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(prefs), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    public static void saveApiKey(Context ctx, String provider, String key) throws GeneralSecurityException {
        SharedPreferences prefs = prefs(ctx);
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV is drawn on every save, since a GCM IV must not repeat under one key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(prefs), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
        // For example, a 7-byte key seals to 7 + 16 = 23 bytes, and the stored value is 12 + 23 =
        // 35 bytes.
        byte[] data = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, data, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
        // commit writes synchronously, so the value is on disk before saveApiKey returns.
        prefs.edit().putString("key_" + provider, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that two first-time callers can't each generate and store a different key,
     * which would leave a value sealed under the lost key undecryptable.
     */
    private static synchronized SecretKey secretKey(SharedPreferences prefs) throws GeneralSecurityException {
        String stored = prefs.getString(AES_KEY, null);
        if (stored != null) return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        prefs.edit().putString(AES_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }
}
