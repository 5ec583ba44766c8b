package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with AES-GCM. The text form is Base64 of the 12-byte random IV followed by
 * the ciphertext. The 256-bit key is kept, Base64-encoded, in ed.key beside the auth key file and
 * is made on first use.
 */
public class AgEd {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgEd.class.getName());
    private static final AgEd INSTANCE = new AgEd();
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final SecureRandom random = new SecureRandom();
    private SecretKey key;

    public static AgEd getInstance() {
        return INSTANCE;
    }

    /**
     * Status false, with no data, when the encryption fails.
     */
    public ResultObject<String> encryptString(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] ivAndCipherText = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
            return new ResultObject<>(true, Base64.getEncoder().encodeToString(ivAndCipherText));
        } catch (Exception exception) {
            LOGGER.exception(exception, "Unable to encrypt");
            return new ResultObject<>(false, null);
        }
    }

    /**
     * Status false, with no data, when the text is not one encryptString gave with this key.
     */
    public ResultObject<String> decryptString(String encryptedText) {
        try {
            byte[] ivAndCipherText = Base64.getDecoder().decode(encryptedText.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, ivAndCipherText, 0, IV_LENGTH));
            byte[] plainText = cipher.doFinal(ivAndCipherText, IV_LENGTH, ivAndCipherText.length - IV_LENGTH);
            return new ResultObject<>(true, new String(plainText, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            LOGGER.exception(exception, "Unable to decrypt");
            return new ResultObject<>(false, null);
        }
    }

    /**
     * Reads the key file, or makes a new key and writes it when there is none.
     */
    private synchronized SecretKey getKey() throws Exception {
        if (key != null) {
            return key;
        }
        File keyFile = new File(new File(AgProps.AUTH_KEY_FILE_PATH).getParentFile(), "ed.key");
        if (keyFile.exists()) {
            key = new SecretKeySpec(Base64.getDecoder().decode(FileUtils.nio.fileReader(keyFile).trim()), "AES");
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey newKey = generator.generateKey();
        FileUtils.io.fileWriter(keyFile, false, writeStream -> {
            try {
                writeStream.write(Base64.getEncoder().encode(newKey.getEncoded()));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
        key = newKey;
        return key;
    }
}
