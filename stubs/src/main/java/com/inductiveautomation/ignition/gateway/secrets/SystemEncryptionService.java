/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.secrets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts secrets with AES-GCM under a key created once in the gateway's data folder. */
public class SystemEncryptionService {
    private final Path keyFile;
    private byte[] key;

    public SystemEncryptionService(Path keyFile) {
        this.keyFile = keyFile;
    }

    public JsonElement encryptToJson(Plaintext plaintext) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, iv));
        JsonObject json = new JsonObject();
        json.addProperty("alg", "A256GCM");
        json.addProperty("iv", Base64.getEncoder().encodeToString(iv));
        json.addProperty("data", Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.getBytes())));
        return json;
    }

    public Plaintext decryptFromJson(JsonElement element) throws Exception {
        JsonObject json = element.getAsJsonObject();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"),
                new GCMParameterSpec(128, Base64.getDecoder().decode(json.get("iv").getAsString())));
        return Plaintext.fromBytes(cipher.doFinal(Base64.getDecoder().decode(json.get("data").getAsString())));
    }

    private synchronized byte[] key() throws Exception {
        if (key == null) {
            if (Files.exists(keyFile)) {
                key = Base64.getDecoder().decode(Files.readString(keyFile).trim());
            } else {
                key = new byte[32];
                new SecureRandom().nextBytes(key);
                Files.createDirectories(keyFile.getParent());
                Files.writeString(keyFile, Base64.getEncoder().encodeToString(key));
            }
        }
        return key;
    }
}
