/*
 * Builds the pre-prune export. The repository writes rows older than the cutoff into two CSV files
 * in a fresh temporary folder. zip4j packs them into one AES-256 archive under the module's
 * exports folder, and the archive's path, SHA-256 and size are returned. The CSVs and the
 * temporary folder are removed whether packing succeeds or fails, so only the archive stays on
 * disk.
 */
package com.zentevo.SecurityAuditor.pruning;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.db.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.slf4j.Logger;

/**
 * Writes the rows a pruning pass is about to delete into one AES-256 encrypted ZIP under the
 * module's exports folder, before anything is deleted.
 */
public class PruningExporter {

    private final AuditRepository repository;
    private final Logger log;
    private final GatewayContext context;

    public PruningExporter(AuditRepository repository, Logger log, GatewayContext context) {
        this.repository = repository;
        this.log = log;
        this.context = context;
    }

    /**
     * A blank password throws, so the caller records a failed run and deletes nothing. The CSVs
     * are written next to the archive in a temporary folder that is removed afterwards.
     */
    public ExportArchive exportArchive(Instant cutoff, String password) throws Exception {
        if (password == null || password.isBlank()) {
            throw new IllegalStateException("A ZIP export password is required before pruning with export enabled.");
        }
        // Exports sit beside the database in the module folder under the gateway data directory.
        // createDirectories does nothing if the folder already exists.
        Path exports = DatabaseManager.moduleFolder(context).resolve("exports");
        Files.createDirectories(exports);
        // A uniquely named temporary folder for each call keeps two exports from writing over each
        // other's CSV files.
        Path work = Files.createTempDirectory(exports, "export-");
        Path sessionsCsv = work.resolve("audit_sessions.csv");
        Path resourceChangesCsv = work.resolve("audit_resource_changes.csv");
        try {
            repository.exportOldRecords(cutoff, sessionsCsv, resourceChangesCsv);
            // The archive is named by the current time in epoch milliseconds.
            Path archive = exports.resolve("audit-export-" + System.currentTimeMillis() + ".zip");
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            // The password given becomes the ZIP password. Try-with-resources closes the ZipFile,
            // so the archive is complete on disk before it is hashed below.
            try (ZipFile zip = new ZipFile(archive.toFile(), password.toCharArray())) {
                zip.addFiles(List.of(sessionsCsv.toFile(), resourceChangesCsv.toFile()), parameters);
            }
            // The whole archive is read into memory and hashed. HexFormat.of() gives 64 lowercase
            // hex characters that the caller can keep to check the file later.
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive)));
            log.info("Pre-prune export written to {}", archive);
            return new ExportArchive(archive, sha256, Files.size(archive));
        } finally {
            Files.deleteIfExists(sessionsCsv);
            Files.deleteIfExists(resourceChangesCsv);
            Files.deleteIfExists(work);
        }
    }

    /**
     * Result of one export: where the archive is, its SHA-256 in hex and its size in bytes.
     */
    public static class ExportArchive {
        private final Path path;
        private final String sha256;
        private final long bytes;

        public ExportArchive(Path path, String sha256, long bytes) {
            this.path = path;
            this.sha256 = sha256;
            this.bytes = bytes;
        }

        public Path getPath() {
            return path;
        }

        public String getSha256() {
            return sha256;
        }

        public long getBytes() {
            return bytes;
        }
    }
}
