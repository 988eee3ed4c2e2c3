package com.zentevo.SecurityAuditor.db;

import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.secrets.Plaintext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Optional;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.ChangeFileEncryption;
import org.slf4j.Logger;

/**
 * The encrypted H2 database that holds the audit rows. It lives in the module's folder under the
 * gateway data directory, is encrypted with AES, and its secret is kept there encrypted by the
 * gateway's system encryption service.
 */
public class DatabaseManager implements ConnectionSource {

    private static final String MODULE_FOLDER = "com.zentevo.securityauditor";
    private static final String DATABASE_NAME = "securityauditor";
    private static final String SECRET_FILE_NAME = "db-secret.json";
    private static final String USER = "sa";

    /**
     * NONE until initialize has opened the store; close sets it back to NONE.
     */
    public enum SecretSource {
        NONE,
        GATEWAY_MANAGED
    }

    /**
     * source is the SecretSource name at rotation time; rotatedAt is in epoch milliseconds.
     */
    public record RotationResult(boolean rotated, String message, String source, long rotatedAt) {
    }

    private final GatewayContext context;
    private final Logger log;
    /**
     * Volatile so getConnection, which is not synchronized, sees the pool that initialize or
     * rotatePassword publishes; null means closed.
     */
    private volatile JdbcConnectionPool pool;
    private volatile SecretSource secretSource = SecretSource.NONE;
    private Path folder;
    private String secret;

    public DatabaseManager(GatewayContext context, Logger log) {
        this.context = context;
        this.log = log;
    }

    /**
     * Reads the stored secret or creates and stores a new one, opens the pool and migrates the
     * schema. The pool is published only after migration succeeds, so a failed migration leaves
     * the manager uninitialized.
     */
    public synchronized void initialize() throws Exception {
        folder = moduleFolder(context);
        Files.createDirectories(folder);
        Path secretFile = folder.resolve(SECRET_FILE_NAME);
        if (Files.exists(secretFile)) {
            try (Plaintext plaintext = context.getSystemEncryptionService()
                    .decryptFromJson(JsonParser.parseString(Files.readString(secretFile, StandardCharsets.UTF_8)))) {
                secret = plaintext.getAsString();
            }
        } else {
            // On first start the secret is stored before the database file exists; H2 then creates
            // the file encrypted with it on the first connection below.
            secret = generatePassword();
            storeSecret(secret);
        }
        JdbcConnectionPool opened = openPool(secret);
        try (Connection connection = opened.getConnection()) {
            SchemaMigrator.migrate(connection);
        } catch (Exception e) {
            // Disposes the half-opened pool so its connections do not outlive the failure.
            opened.dispose();
            throw e;
        }
        pool = opened;
        secretSource = SecretSource.GATEWAY_MANAGED;
        log.info("SecurityAuditor database ready at {}", folder.resolve(DATABASE_NAME + ".mv.db"));
    }

    /** The module's folder under the gateway data directory: the database, its secret and the exports. */
    public static Path moduleFolder(GatewayContext context) {
        return context.getSystemManager().getDataDir().toPath().resolve("modules").resolve(MODULE_FOLDER);
    }

    @Override
    public Connection getConnection() throws SQLException {
        JdbcConnectionPool current = pool;
        if (current == null) {
            throw new SQLException("SecurityAuditor database is not initialized.");
        }
        return current.getConnection();
    }

    public boolean isInitialized() {
        return pool != null;
    }

    public Optional<Path> getDatabasePath() {
        // folder is set by initialize, so the path is only offered once the pool is open.
        return isInitialized() ? Optional.of(folder.resolve(DATABASE_NAME + ".mv.db")) : Optional.empty();
    }

    public SecretSource getSecretSource() {
        return secretSource;
    }

    public boolean isGatewayManagedSecret() {
        return secretSource == SecretSource.GATEWAY_MANAGED;
    }

    /**
     * URL-safe Base64 of 32 random bytes: 43 characters and never white space, which H2 would read
     * as the separator between the file password and the user password.
     */
    public String generatePassword() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Re-keys the database: the user password is changed, the file is re-encrypted with the new
     * password while closed, the new secret is stored and the pool is opened again.
     */
    public synchronized RotationResult rotatePassword(String newPassword) throws Exception {
        // White space would split the value where H2 splits the file password from the user
        // password.
        if (newPassword == null || newPassword.isBlank() || newPassword.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("The database password must not be blank or contain white space.");
        }
        if (!isGatewayManagedSecret()) {
            throw new IllegalStateException("Password rotation needs a gateway-managed database secret.");
        }
        // The user password is changed first, while the pool still opens with the old secret.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("ALTER USER " + USER + " SET PASSWORD ?")) {
            statement.setString(1, newPassword);
            statement.execute();
        }
        // ChangeFileEncryption needs the database closed, so the pool is disposed first;
        // getConnection throws until the pool is reopened below.
        pool.dispose();
        pool = null;
        ChangeFileEncryption.execute(folder.toString(), DATABASE_NAME, "AES",
                secret.toCharArray(), newPassword.toCharArray(), true);
        // Stored only after the file is re-encrypted, so the stored secret and the file key move
        // together.
        storeSecret(newPassword);
        secret = newPassword;
        pool = openPool(secret);
        log.info("SecurityAuditor database password rotated.");
        return new RotationResult(true, "Database password rotated.", secretSource.name(), System.currentTimeMillis());
    }

    public synchronized void close() {
        if (pool != null) {
            pool.dispose();
            pool = null;
        }
        secretSource = SecretSource.NONE;
    }

    private JdbcConnectionPool openPool(String password) {
        String url = "jdbc:h2:file:" + folder.resolve(DATABASE_NAME) + ";CIPHER=AES";
        // H2 takes the file password and the user password in one string, separated by a space.
        return JdbcConnectionPool.create(url, USER, password + " " + password);
    }

    private void storeSecret(String value) throws Exception {
        // The secret file holds the encryption service's JSON form, not the password itself.
        String json = context.getSystemEncryptionService().encryptToJson(Plaintext.fromString(value)).toString();
        Files.writeString(folder.resolve(SECRET_FILE_NAME), json, StandardCharsets.UTF_8);
    }
}
