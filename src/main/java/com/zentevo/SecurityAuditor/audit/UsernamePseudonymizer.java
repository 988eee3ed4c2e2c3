/*
 * Replaces usernames with stable pseudonyms. It takes the HMAC-SHA256 of the trimmed, lowercased
 * name under a per-gateway random key and keeps the first 12 hex characters after "user_". The key
 * is created once, encrypted with the gateway's system encryption service and written as JSON
 * under the data directory. Later calls read and decrypt that file once, then cache the key in
 * memory. Names differing only in case or surrounding spaces map to the same pseudonym for as long
 * as the key file is kept.
 */
package com.zentevo.SecurityAuditor.audit;

import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.secrets.Plaintext;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

public class UsernamePseudonymizer {

  private static final String SECRET_FILE_NAME = "pseudonym-secret.json";
  private static final String HMAC_ALGORITHM = "HmacSHA256";
  /**
   * 32 random bytes give a 256-bit HMAC key.
   */
  private static final int KEY_LENGTH = 32;
  /**
   * 12 hex characters cover the first 6 of the digest's 32 bytes.
   */
  private static final int HEX_PREFIX_LENGTH = 12;

  private final GatewayContext gatewayContext;
  private final Logger logger;
  private final Object keyLock = new Object();

  /**
   * volatile so the unlocked read in loadOrCreateKey sees a key fully published by another thread.
   */
  private volatile byte[] cachedKey;

  public UsernamePseudonymizer(GatewayContext gatewayContext, Logger logger) {
    this.gatewayContext = gatewayContext;
    this.logger = logger;
  }

  /**
   * Blank, null and reserved names are returned unchanged. Any failure, including a key that
   * cannot be read or decrypted, yields the fixed "user_redacted" rather than the raw name.
   */
  public String pseudonymize(String username) {
    String normalized = normalizeUsername(username);
    if (normalized.isBlank() || isReservedUsername(normalized)) {
      return username;
    }

    try {
      Mac mac = Mac.getInstance(HMAC_ALGORITHM);
      mac.init(new SecretKeySpec(loadOrCreateKey(), HMAC_ALGORITHM));
      byte[] digest = mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8));
      String hex = HexFormat.of().formatHex(digest);
      return "user_" + hex.substring(0, HEX_PREFIX_LENGTH);
    } catch (Exception e) {
      logger.warn("Failed to pseudonymize username '{}'.", username, e);
      return "user_redacted";
    }
  }

  /**
   * Uses double-checked locking, so only one thread reads or creates the key file. A non-blank
   * file is decrypted and Base64-decoded. If the file is missing or blank, a new key is generated,
   * encrypted and written, replacing any empty file. Exceptions propagate to pseudonymize.
   */
  private byte[] loadOrCreateKey() throws Exception {
    byte[] existing = cachedKey;
    if (existing != null && existing.length > 0) {
      return existing;
    }

    synchronized (keyLock) {
      existing = cachedKey;
      if (existing != null && existing.length > 0) {
        return existing;
      }

      Path keyPath = secretFilePath();
      if (Files.exists(keyPath)) {
        String encryptedJson = Files.readString(keyPath, StandardCharsets.UTF_8).trim();
        if (!encryptedJson.isBlank()) {
          try (Plaintext plaintext =
              gatewayContext
                  .getSystemEncryptionService()
                  .decryptFromJson(JsonParser.parseString(encryptedJson))) {
            cachedKey = Base64.getDecoder().decode(plaintext.getAsString());
            return cachedKey;
          }
        }
      }

      byte[] generated = new byte[KEY_LENGTH];
      new SecureRandom().nextBytes(generated);
      JsonElement encrypted =
          gatewayContext
              .getSystemEncryptionService()
              .encryptToJson(Plaintext.fromString(Base64.getEncoder().encodeToString(generated)));

      // The module folder may not exist yet, and writeString would fail without it.
      Files.createDirectories(keyPath.getParent());
      Files.writeString(keyPath, encrypted.toString(), StandardCharsets.UTF_8);

      cachedKey = generated;
      return cachedKey;
    }
  }

  /**
   * Resolves to <data dir>/modules/com.zentevo.securityauditor/pseudonym-secret.json.
   */
  private Path secretFilePath() {
    Path dataDir = dataDirectory();
    return dataDir
        .resolve("modules")
        .resolve("com.zentevo.securityauditor")
        .resolve(SECRET_FILE_NAME);
  }

  /**
   * First tries getSystemManager().getDataDir(), then getDataDir() on the context, both called
   * reflectively. The last fallback is a "data" folder under the working directory.
   */
  private Path dataDirectory() {
    Object systemManager = invokeNoArgMethod(gatewayContext, "getSystemManager");
    Object dataDir = invokeNoArgMethod(systemManager, "getDataDir");
    Path resolved = toAbsolutePath(dataDir);
    if (resolved != null) {
      return resolved;
    }

    Path contextPath = toAbsolutePath(invokeNoArgMethod(gatewayContext, "getDataDir"));
    if (contextPath != null) {
      return contextPath;
    }

    return Paths.get(System.getProperty("user.dir"), "data").toAbsolutePath().normalize();
  }

  private Object invokeNoArgMethod(Object target, String methodName) {
    if (target == null) {
      return null;
    }

    try {
      Method method = target.getClass().getMethod(methodName);
      return method.invoke(target);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Accepts a Path, a File or a non-blank String and returns it absolute and normalized. Any other
   * value, including null, returns null, which makes dataDirectory try its next source.
   */
  private Path toAbsolutePath(Object value) {
    if (value instanceof Path path) {
      return path.toAbsolutePath().normalize();
    }
    if (value instanceof File file) {
      return file.toPath().toAbsolutePath().normalize();
    }
    if (value instanceof String text && !text.isBlank()) {
      return Paths.get(text).toAbsolutePath().normalize();
    }
    return null;
  }

  private String normalizeUsername(String username) {
    return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * These names are kept readable rather than pseudonymized.
   */
  private boolean isReservedUsername(String normalizedUsername) {
    return "system".equals(normalizedUsername)
        || "unknown".equals(normalizedUsername)
        || "unauthenticated".equals(normalizedUsername);
  }
}
