/*
 * Stores and queries security-audit data in relational tables through JDBC: login sessions,
 * project events, resource changes, key/value config, per-user profiles and pruning runs. Each
 * public method gets its own connection from the ConnectionSource and closes it before returning,
 * so no connection or transaction spans two calls. Writes with several statements turn auto-commit
 * off, then commit or roll back, then turn it back on. Read methods turn rows into ordered maps
 * with camelCase keys and timestamps rendered as text. User profiles are keyed by a trimmed,
 * lower-cased username, and pseudonyms come from an optional pseudonymizer set after construction,
 * with a fixed placeholder when none is set.
 */
package com.zentevo.SecurityAuditor.db;

import com.zentevo.SecurityAuditor.audit.UserIdentityResolver;
import com.zentevo.SecurityAuditor.audit.UsernamePseudonymizer;
import com.zentevo.SecurityAuditor.db.model.AuditEntry;
import com.zentevo.SecurityAuditor.db.model.AuditEventRecord;
import com.zentevo.SecurityAuditor.db.model.PruningRun;
import com.zentevo.SecurityAuditor.db.model.ResourceChangeEvent;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class AuditRepository {

	/**
	 * Local date-time pattern to the millisecond, with no zone in the output. formatTimestamp
	 * applies it in the JVM default zone, so the same stored instant prints differently on hosts
	 * with different zone settings. DateTimeFormatter is immutable, so one static instance is
	 * shared by all calls.
	 */
	private static final DateTimeFormatter timestampFormatter =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Supplies a fresh connection to each method, which closes it through try-with-resources.
	 */
	private final ConnectionSource connectionSource;

	/**
	 * Set after construction through setPseudonymizer. While it is null, pseudonymFor returns the
	 * fixed "user_redacted" value and backfillPseudonyms returns at once.
	 */
	private UsernamePseudonymizer pseudonymizer;

	public AuditRepository(ConnectionSource connectionSource) {
		this.connectionSource = connectionSource;
	}

	public void setPseudonymizer(UsernamePseudonymizer pseudonymizer) {
		this.pseudonymizer = pseudonymizer;
	}

	/**
	 * List.of rejects a null element, so a null record throws NullPointerException here, while
	 * saveSessions skips null entries found inside a list.
	 */
	public void saveSession(AuditEventRecord record) throws Exception {
		saveSessions(List.of(record));
	}

	public void saveSessions(List<AuditEventRecord> records) throws Exception {
	// A null or empty list returns before any connection is opened.
	if (records == null || records.isEmpty()) {
		return;
	}
	try (Connection connection = connectionSource.getConnection()) {
			String sql = "INSERT INTO audit_sessions " +
					"(event_time, session_id, actor, project, remote_host, remote_addr, scope, action, max_mem, prev_project, raw_message)" +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				// All rows go into one transaction. The whole batch commits, or on any failure it
				// is rolled back and the exception rethrown, so a failed call stores none of the
				// list. The finally block turns auto-commit back on before the connection closes.
				connection.setAutoCommit(false);
				try {
					for (AuditEventRecord record : records) {
						// Null entries are skipped instead of failing the batch. A list holding
						// only nulls still runs an empty executeBatch and commits nothing.
						if (record == null) {
							continue;
						}
						// A missing event time is stored as the current time by toTimestamp, not
						// as SQL NULL.
						statement.setTimestamp(1, toTimestamp(record.getEventTime()));
						statement.setString(2, record.getSessionId());
						statement.setString(3, record.getActor());
						statement.setString(4, record.getProject());
						statement.setString(5, record.getRemoteHost());
						statement.setString(6, record.getRemoteAddr());
						statement.setString(7, record.getScope());
						statement.setString(8, record.getAction());
						statement.setString(9, record.getMaxMem());
						statement.setString(10, record.getPrevProject());
						statement.setString(11, record.getRawMessage());
						statement.addBatch();
					}
					statement.executeBatch();
					connection.commit();
				} catch (Exception e) {
					connection.rollback();
					throw e;
				} finally {
					connection.setAutoCommit(true);
				}
			}
		}
	}

	public void saveProjectEvent(AuditEntry event) throws Exception {
		// Writes a single row with one executeUpdate and no explicit transaction handling.
		Objects.requireNonNull(event, "event");
		try (Connection connection = connectionSource.getConnection()) {

			String sql = "INSERT INTO audit_project_events "
			+ "(event_time, project, actor, action, res_created, res_modified, res_deleted, raw_message) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setTimestamp(1, toTimestamp(event.getEventTime()));
				statement.setString(2, event.getProject());
				statement.setString(3, event.getActor());
				statement.setString(4, event.getAction());
				// The counts are boxed, so a missing count is stored as SQL NULL rather than 0.
				// listProjectEvents reads these columns with getInt, which turns NULL back into 0.
				if (event.getResCreated() != null) {
					statement.setInt(5, event.getResCreated());
				} else {
					statement.setNull(5, java.sql.Types.INTEGER);
				}
				if (event.getResModified() != null) {
					statement.setInt(6, event.getResModified());
				} else {
					statement.setNull(6, java.sql.Types.INTEGER);
				}
				if (event.getResDeleted() != null) {
					statement.setInt(7, event.getResDeleted());
				} else {
					statement.setNull(7, java.sql.Types.INTEGER);
				}
				statement.setString(8, event.getRawMessage());
				statement.executeUpdate();
			}
		}
	}

	public void saveResourceChange(ResourceChangeEvent event) throws Exception {
		// A missing event time is written as the current time by toTimestamp.
		Objects.requireNonNull(event, "event");
		try (Connection connection = connectionSource.getConnection()) {

			String sql = "INSERT INTO audit_resource_changes "
					+ "(event_time, project, actor, action, resource_path, raw_message) "
					+ "VALUES (?, ?, ?, ?, ?, ?)";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setTimestamp(1, toTimestamp(event.getEventTime()));
				statement.setString(2, event.getProject());
				statement.setString(3, event.getActor());
				statement.setString(4, event.getAction());
				statement.setString(5, event.getResourcePath());
				statement.setString(6, event.getRawMessage());
				statement.executeUpdate();
			}
		}
	}

	public void saveConfig(String key, String value) throws Exception {
		Objects.requireNonNull(key, "key");
		try (Connection connection = connectionSource.getConnection()) {

			// MERGE with KEY(config_key) updates the row whose key matches or inserts a new one.
			// Saving the same key twice therefore leaves one row holding the latest value and
			// updated_at. Only the key is required; the value may be null.
			String sql = "MERGE INTO audit_config (config_key, config_value, updated_at) KEY(config_key) VALUES (?, ?, ?)";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setString(1, key);
				statement.setString(2, value);
				statement.setTimestamp(3, Timestamp.from(Instant.now()));
				statement.executeUpdate();
			}
		}
	}

	public Map<String, String> loadConfig() throws Exception {
		// No ORDER BY, so the map keeps whatever row order the database returns. An empty table
		// gives an empty map.
		Map<String, String> values = new LinkedHashMap<>();
		try (Connection connection = connectionSource.getConnection()) {

			String sql = "SELECT config_key, config_value FROM audit_config";
			try (PreparedStatement statement = connection.prepareStatement(sql);
				 ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					values.put(
							resultSet.getString("config_key"),
							resultSet.getString("config_value")
					);
				}
			}
		}
		return values;
	}

    public List<Map<String, Object>> listSessions(int limit) throws Exception {
        // Clamps limit into 0..500, and 0 means no LIMIT clause at all. For example, limit -5
        // becomes 0 and returns every row, 900 becomes 500, and 20 stays 20. The placeholder is
        // appended and bound only when used, so parameter 1 exists exactly when safeLimit > 0.
        int safeLimit = Math.min(Math.max(limit, 0), 500);
        List<Map<String, Object>> sessions = new ArrayList<>();
        try (Connection connection = connectionSource.getConnection()) {

            String sql = "SELECT id, event_time, session_id, actor, project, remote_addr, scope, action, prev_project "
                    + "FROM audit_sessions ORDER BY event_time DESC";
            if (safeLimit > 0) {
                sql += " LIMIT ?";
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                if (safeLimit > 0) {
                    statement.setInt(1, safeLimit);
                }
                try (ResultSet resultSet = statement.executeQuery()) {

						while (resultSet.next()) {
							Map<String, Object> row = new LinkedHashMap<>();
							row.put("id", resultSet.getLong("id"));
							row.put("eventTime", formatTimestamp(resultSet.getTimestamp("event_time")));
							row.put("sessionId", resultSet.getString("session_id"));
							row.put("actor", resultSet.getString("actor"));
							row.put("project", resultSet.getString("project"));
							row.put("remoteAddr", resultSet.getString("remote_addr"));
							String scope = resultSet.getString("scope");
							row.put("scope", scope);
							// systemType is not stored; it is derived on each read from the stored
							// scope text.
							row.put("systemType", classifySystemType(scope));
							row.put("action", resultSet.getString("action"));
							row.put("prevProject", resultSet.getString("prev_project"));
							sessions.add(row);
						}
					}
				}
			}
		return sessions;
	}

	/**
	 * Matches keywords in the trimmed, lower-cased scope in a fixed order, and the first hit wins.
	 * "Designer Session" contains both "designer" and "session" and returns Designer, and "Gateway
	 * Designer" returns Gateway. Null, empty or unmatched scopes give "Unknown".
	 */
	private String classifySystemType(String scope) {
		if (scope == null) {
			return "Unknown";
		}
		String normalized = scope.trim().toLowerCase();
		if (normalized.contains("gateway")) {
			return "Gateway";
		}
		if (normalized.contains("designer")) {
			return "Designer";
		}
		if (normalized.contains("perspective") || normalized.contains("session") || normalized.contains("browser")) {
			return "Perspective";
		}
		if (normalized.contains("client") || normalized.contains("vision")) {
			return "Client";
		}
		return "Unknown";
	}

	public List<Map<String, Object>> listProjectEvents(int limit) throws Exception {
		// Unlike listSessions, the clamp here is 1..500 and LIMIT is always present. A limit of 0
		// or -3 returns at most one row, and 800 becomes 500.
		int safeLimit = Math.max(1, Math.min(limit, 500));
		List<Map<String, Object>> events = new ArrayList<>();
		try (Connection connection = connectionSource.getConnection()) {

			String sql = "SELECT id, event_time, project, actor, action, res_created, res_modified, res_deleted "
							+ "FROM audit_project_events ORDER BY event_time DESC LIMIT ?";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setInt(1, safeLimit);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						Map<String, Object> row = new LinkedHashMap<>();
						row.put("id", resultSet.getLong("id"));
						row.put("eventTime", formatTimestamp(resultSet.getTimestamp("event_time")));
						row.put("project", resultSet.getString("project"));
						row.put("actor", resultSet.getString("actor"));
						row.put("action", resultSet.getString("action"));
						// getInt returns 0 for SQL NULL, so counts that saveProjectEvent stored as
						// NULL come back as 0 in these three fields.
						row.put("resCreated", resultSet.getInt("res_created"));
						row.put("resModified", resultSet.getInt("res_modified"));
						row.put("resDeleted", resultSet.getInt("res_deleted"));
						events.add(row);
					}
				}
			}
		}
		return events;
	}

public List<Map<String, Object>> listUserProfiles(int limit) throws Exception {
	// Uses the same 0..500 clamp as listSessions, with 0 meaning no LIMIT.
	int safeLimit = Math.min(Math.max(limit, 0), 500);
	List<Map<String, Object>> profiles = new ArrayList<>();
	try (Connection connection = connectionSource.getConnection()) {

		// Orders by last_login_at, falling back to first_login_at when it is NULL, so the profiles
		// active most recently come first.
		String sql = "SELECT username, pseudonym, source_type, user_source, provider_type, roles_csv, ips_csv, "
				+ "first_login_at, last_login_at, login_count FROM audit_user_profiles "
				+ "ORDER BY COALESCE(last_login_at, first_login_at) DESC";
		if (safeLimit > 0) {
			sql += " LIMIT ?";
		}
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			if (safeLimit > 0) {
				statement.setInt(1, safeLimit);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("username", resultSet.getString("username"));
					row.put("pseudonym", resultSet.getString("pseudonym"));
					row.put("sourceType", resultSet.getString("source_type"));
					row.put("userSource", resultSet.getString("user_source"));
					row.put("providerType", resultSet.getString("provider_type"));
					// Roles and IPs come back as trimmed, de-duplicated lists split from the
					// comma-joined columns. A NULL or blank column becomes an empty list.
					row.put("roles", splitCsv(resultSet.getString("roles_csv")));
					row.put("ips", splitCsv(resultSet.getString("ips_csv")));
					row.put("firstLoginAt", formatTimestamp(resultSet.getTimestamp("first_login_at")));
					row.put("lastLoginAt", formatTimestamp(resultSet.getTimestamp("last_login_at")));
					row.put("loginCount", resultSet.getInt("login_count"));
					profiles.add(row);
				}
			}
		}
	}
	return profiles;
}

	public List<Map<String, Object>> listResourceChanges(int limit) throws Exception {
		// Uses the same 0..500 clamp, with 0 meaning no LIMIT.
		int safeLimit = Math.min(Math.max(limit, 0), 500);
		List<Map<String, Object>> changes = new ArrayList<>();
		try (Connection connection = connectionSource.getConnection()) {

			String sql = "SELECT id, event_time, project, actor, action, resource_path "
					+ "FROM audit_resource_changes ORDER BY event_time DESC";
			if (safeLimit > 0) {
				sql += " LIMIT ?";
			}
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				if (safeLimit > 0) {
					statement.setInt(1, safeLimit);
				}
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						Map<String, Object> row = new LinkedHashMap<>();
						row.put("id", resultSet.getLong("id"));
						row.put("eventTime", formatTimestamp(resultSet.getTimestamp("event_time")));
						row.put("project", resultSet.getString("project"));
						row.put("actor", resultSet.getString("actor"));
						row.put("action", resultSet.getString("action"));
						row.put("resourcePath", resultSet.getString("resource_path"));
						changes.add(row);
					}
				}
			}
		}
		return changes;
	}

	/**
	 * Upserts the profile for one login inside one transaction, merging the new identity data into
	 * what is stored. synchronized serializes calls on this instance only. It does not coordinate
	 * with other instances or processes that write the same table.
	 */
	public synchronized void recordLogin(Instant eventTime,
							String username,
							String remoteAddr,
							String sessionId,
							String scope,
							UserIdentityResolver.ResolvedUser resolvedUser) throws Exception {
		// Blank names and the literal values "unknown" and "unauthenticated" (in any case, after
		// trimming) get no profile. The method returns without touching the database.
		String normalizedUser = normalizeUsername(username);
		if (normalizedUser.isBlank() || "unknown".equalsIgnoreCase(normalizedUser)
				|| "unauthenticated".equalsIgnoreCase(normalizedUser)) {
			return;
		}
		// firstSeen is the event time, or now when none is given. On insert it fills
		// first_seen_at, first_login_at and last_login_at; on update it fills last_login_at and,
		// only when empty, first_login_at.
		Instant firstSeen = eventTime != null ? eventTime : Instant.now();
		// Roles are trimmed, nulls and blanks are dropped, and duplicates are removed in
		// first-seen order. For example, [" admin", "ops", "admin", null] becomes "admin,ops".
		String rolesCsv = resolvedUser != null && resolvedUser.roles != null
				? resolvedUser.roles.stream()
				.filter(Objects::nonNull)
				.map(String::trim)
				.filter(role -> !role.isEmpty())
				.distinct()
				.collect(Collectors.joining(","))
				: "";
		String userSource = resolvedUser != null ? trimOrEmpty(resolvedUser.profileName) : "";
		String providerType = resolvedUser != null ? trimOrEmpty(resolvedUser.profileType) : "";
		// With no resolved user, sourceType is "UNKNOWN". With a resolved user whose authSource is
		// null, it is "". The merge below treats both as carrying no information.
		String sourceType = resolvedUser != null ? trimOrEmpty(resolvedUser.authSource) : "UNKNOWN";

		try (Connection connection = connectionSource.getConnection()) {
			connection.setAutoCommit(false);
			try {
				// Lookup is by exact lower-cased username, matching how rows are written below.
				// recordLogin is synchronized, so two concurrent first logins cannot both see no row.
				UserProfileRow existing = findUserProfile(connection, normalizedUser);
				if (existing == null) {
					// A new profile gets a pseudonym at once, a login count of 1, and the current
					// address as its only stored IP.
					String pseudonym = pseudonymFor(normalizedUser);
					String insertSql = "INSERT INTO audit_user_profiles "
							+ "(username, pseudonym, user_source, provider_type, source_type, roles_csv, ips_csv, "
							+ "first_seen_at, first_login_at, last_login_at, last_remote_addr, last_session_id, "
							+ "last_scope, login_count, updated_at) "
							+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					try (PreparedStatement insert = connection.prepareStatement(insertSql)) {
						insert.setString(1, normalizedUser);
						insert.setString(2, pseudonym);
						insert.setString(3, userSource);
						insert.setString(4, providerType);
						insert.setString(5, sourceType);
						insert.setString(6, rolesCsv);
						insert.setString(7, trimOrEmpty(remoteAddr));
						insert.setTimestamp(8, toTimestamp(firstSeen));
						insert.setTimestamp(9, toTimestamp(firstSeen));
						insert.setTimestamp(10, toTimestamp(firstSeen));
						insert.setString(11, trimOrEmpty(remoteAddr));
						insert.setString(12, trimOrEmpty(sessionId));
						insert.setString(13, trimOrEmpty(scope));
						insert.setInt(14, 1);
						insert.setTimestamp(15, toTimestamp(Instant.now()));
						insert.executeUpdate();
					}
				} else {
					// Addresses build up as a de-duplicated list, oldest first, capped at 50. Once
					// the list is full, new addresses are dropped rather than replacing old ones.
					// For example, stored "a,b" with incoming "b" stays "a,b", and incoming "c"
					// gives "a,b,c".
					String mergedIps = mergeCsvValues(existing.ipsCsv, remoteAddr, 50);
					// A login that carries no roles keeps the stored roles. Otherwise the two sets
					// are joined, capped at 256 entries.
					String mergedRoles = rolesCsv.isBlank() ? existing.rolesCsv : mergeCsvValues(existing.rolesCsv, rolesCsv, 256);
					// Blank incoming identity fields keep the stored value, so a login resolved
					// with less detail does not erase earlier detail. For sourceType, "UNKNOWN"
					// also counts as no information.
					String mergedUserSource = userSource.isBlank() ? existing.userSource : userSource;
					String mergedProviderType = providerType.isBlank() ? existing.providerType : providerType;
					String mergedSourceType = sourceType.isBlank() || "UNKNOWN".equalsIgnoreCase(sourceType)
							? existing.sourceType : sourceType;
					String existingPseudonym = existing.pseudonym != null ? existing.pseudonym : "";
					// The stored pseudonym is kept unless it is blank or has the "user" plus
					// digits form. In those cases a new one is generated and saved.
					String pseudonym = existingPseudonym.isBlank() || isGenericUserId(existingPseudonym)
							? pseudonymFor(normalizedUser) : existingPseudonym;

					String updateSql = "UPDATE audit_user_profiles SET "
							+ "pseudonym=?, user_source=?, provider_type=?, source_type=?, roles_csv=?, ips_csv=?, "
							+ "first_login_at=COALESCE(first_login_at, ?), last_login_at=?, last_remote_addr=?, "
							+ "last_session_id=?, last_scope=?, login_count=?, updated_at=? "
							+ "WHERE username=?";
					try (PreparedStatement update = connection.prepareStatement(updateSql)) {
						update.setString(1, pseudonym);
						update.setString(2, mergedUserSource);
						update.setString(3, mergedProviderType);
						update.setString(4, mergedSourceType);
						update.setString(5, mergedRoles);
						update.setString(6, mergedIps);
						update.setTimestamp(7, toTimestamp(firstSeen));
						update.setTimestamp(8, toTimestamp(firstSeen));
						update.setString(9, trimOrEmpty(remoteAddr));
						update.setString(10, trimOrEmpty(sessionId));
						update.setString(11, trimOrEmpty(scope));
						// Math.max clamps a negative stored count to 0 before adding one, so a
						// stored -4 is saved as 1.
						update.setInt(12, Math.max(0, existing.loginCount) + 1);
						update.setTimestamp(13, toTimestamp(Instant.now()));
						update.setString(14, normalizedUser);
						update.executeUpdate();
					}
				}
				// The commit covers the single insert or update. Any failure rolls back and
				// rethrows, and finally turns auto-commit back on before the connection closes.
				connection.commit();
			} catch (Exception e) {
				connection.rollback();
				throw e;
			} finally {
				connection.setAutoCommit(true);
			}
		}
	}

	/**
	 * Looks up the profile by exact match on the normalized name and returns all of its columns as
	 * a map. Returns an empty map, never null, when the name is blank or no row matches. The exact
	 * match finds rows written by recordLogin, which stores lower-cased names.
	 */
	public Map<String, Object> loadUserProfile(String username) throws Exception {
		String normalizedUser = normalizeUsername(username);
		if (normalizedUser.isBlank()) {
			return new LinkedHashMap<>();
		}
		try (Connection connection = connectionSource.getConnection()) {
			String sql = "SELECT username, pseudonym, user_source, provider_type, source_type, roles_csv, ips_csv, "
					+ "first_seen_at, first_login_at, last_login_at, last_remote_addr, last_session_id, "
					+ "last_scope, login_count, updated_at FROM audit_user_profiles WHERE username = ?";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setString(1, normalizedUser);
				try (ResultSet resultSet = statement.executeQuery()) {
					if (!resultSet.next()) {
						return new LinkedHashMap<>();
					}
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("username", resultSet.getString("username"));
					row.put("pseudonym", resultSet.getString("pseudonym"));
					row.put("userSource", resultSet.getString("user_source"));
					row.put("providerType", resultSet.getString("provider_type"));
					row.put("sourceType", resultSet.getString("source_type"));
					row.put("roles", splitCsv(resultSet.getString("roles_csv")));
					row.put("ips", splitCsv(resultSet.getString("ips_csv")));
					row.put("firstSeenAt", formatTimestamp(resultSet.getTimestamp("first_seen_at")));
					row.put("firstLoginAt", formatTimestamp(resultSet.getTimestamp("first_login_at")));
					row.put("lastLoginAt", formatTimestamp(resultSet.getTimestamp("last_login_at")));
					row.put("lastRemoteAddr", resultSet.getString("last_remote_addr"));
					row.put("lastSessionId", resultSet.getString("last_session_id"));
					row.put("lastScope", resultSet.getString("last_scope"));
					row.put("loginCount", resultSet.getInt("login_count"));
					row.put("updatedAt", formatTimestamp(resultSet.getTimestamp("updated_at")));
					return row;
				}
			}
		}
	}

	public List<Map<String, Object>> listSessionsByActor(String actor, int limit) throws Exception {
		// Clamps limit into 1..250, and LIMIT is always applied. The actor is compared with LOWER
		// on both sides, so rows stored as "Admin" and "admin" both match. A null actor matches no
		// rows, since comparing with NULL is never true in SQL.
		int safeLimit = Math.max(1, Math.min(limit, 250));
		List<Map<String, Object>> sessions = new ArrayList<>();
		try (Connection connection = connectionSource.getConnection()) {
			String sql = "SELECT id, event_time, session_id, actor, project, remote_addr, scope, action "
					+ "FROM audit_sessions WHERE LOWER(actor)=LOWER(?) ORDER BY event_time DESC LIMIT ?";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setString(1, actor);
				statement.setInt(2, safeLimit);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						Map<String, Object> row = new LinkedHashMap<>();
						row.put("id", resultSet.getLong("id"));
						row.put("eventTime", formatTimestamp(resultSet.getTimestamp("event_time")));
						row.put("sessionId", resultSet.getString("session_id"));
						row.put("actor", resultSet.getString("actor"));
						row.put("project", resultSet.getString("project"));
						row.put("remoteAddr", resultSet.getString("remote_addr"));
						row.put("scope", resultSet.getString("scope"));
						row.put("action", resultSet.getString("action"));
						sessions.add(row);
					}
				}
			}
		}
		return sessions;
	}

	public List<Map<String, Object>> listResourceChangesByActor(String actor, int limit) throws Exception {
		// Uses the same 1..250 clamp and case-insensitive actor match as listSessionsByActor,
		// applied to resource changes.
		int safeLimit = Math.max(1, Math.min(limit, 250));
		List<Map<String, Object>> changes = new ArrayList<>();
		try (Connection connection = connectionSource.getConnection()) {
			String sql = "SELECT id, event_time, project, actor, action, resource_path "
					+ "FROM audit_resource_changes WHERE LOWER(actor)=LOWER(?) ORDER BY event_time DESC LIMIT ?";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setString(1, actor);
				statement.setInt(2, safeLimit);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						Map<String, Object> row = new LinkedHashMap<>();
						row.put("id", resultSet.getLong("id"));
						row.put("eventTime", formatTimestamp(resultSet.getTimestamp("event_time")));
						row.put("project", resultSet.getString("project"));
						row.put("actor", resultSet.getString("actor"));
						row.put("action", resultSet.getString("action"));
						row.put("resourcePath", resultSet.getString("resource_path"));
						changes.add(row);
					}
				}
			}
		}
		return changes;
	}

	public void savePruningRun(PruningRun run) throws Exception {
		// Records one pruning pass. A missing start or finish time is stored as the current time
		// by toTimestamp.
		Objects.requireNonNull(run, "pruningRun");
		try (Connection connection = connectionSource.getConnection()) {
			String sql = "INSERT INTO audit_pruning_runs "
							+ "(started_at, finished_at, deleted_sessions, deleted_project_events, "
							+ "deleted_resource_changes, status, message) "
							+ "VALUES (?, ?, ?, ?, ?, ?, ?)";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setTimestamp(1, toTimestamp(run.getStartedAt()));
				statement.setTimestamp(2, toTimestamp(run.getFinishedAt()));
				statement.setInt(3, run.getDeletedSessions());
				statement.setInt(4, run.getDeletedProjectEvents());
				statement.setInt(5, run.getDeletedResourceChanges());
				statement.setString(6, run.getStatus());
				statement.setString(7, run.getMessage());
				statement.executeUpdate();
			}
		}
	}

	/**
	 * Deletes sessions and resource changes strictly older than the cutoff, so a row exactly at
	 * the cutoff stays, and returns the two delete counts. A null cutoff means now. Project events
	 * are not deleted by this method.
	 */
	public PruningResult pruneOldRecords(Instant cutoff) throws Exception {
		Instant cutoffTime = cutoff != null ? cutoff : Instant.now();
		try (Connection connection = connectionSource.getConnection()) {

			// Auto-commit is turned off before the flag is set, so the flag and both deletes run
			// on this one connection inside one transaction.
			connection.setAutoCommit(false);
			try {
				// Session flag marking this connection as running a pruning pass
				try (PreparedStatement bypass = connection.prepareStatement(
						"SET @SEC_AUDITOR_PRUNING TRUE")) {
					bypass.execute();
				}
				int sessions;
				try (PreparedStatement statement = connection.prepareStatement(
						"DELETE FROM audit_sessions WHERE event_time < ?")) {
					statement.setTimestamp(1, toTimestamp(cutoffTime));
					sessions = statement.executeUpdate();
				}
				int resourceChanges;
				try (PreparedStatement statement = connection.prepareStatement(
						"DELETE FROM audit_resource_changes WHERE event_time < ?")) {
					statement.setTimestamp(1, toTimestamp(cutoffTime));
					resourceChanges = statement.executeUpdate();
				}
				// Both deletes commit together; if either fails, neither takes effect.
				connection.commit();
				return new PruningResult(sessions, resourceChanges);
			} catch (Exception e) {
				connection.rollback();
				throw e;
			} finally {
				// The flag is cleared on both success and failure. An error while clearing it is
				// swallowed, so it cannot replace the original exception or the return value.
				// Auto-commit is turned back on afterwards.
				try (PreparedStatement bypass = connection.prepareStatement(
						"SET @SEC_AUDITOR_PRUNING FALSE")) {
					bypass.execute();
				} catch (Exception ignored) {
				}
				connection.setAutoCommit(true);
			}
		}
	}

	/**
	 * Writes the rows matching the same event_time < cutoff test as pruneOldRecords into two UTF-8
	 * CSV files, deletes nothing, and returns the exported row counts. Files.newBufferedWriter
	 * with default options creates each file or truncates an existing one. The two queries run one
	 * after the other with no shared transaction.
	 */
	public PruningResult exportOldRecords(Instant cutoff, Path sessionsCsvPath, Path resourceChangesCsvPath) throws Exception {
		Instant cutoffTime = cutoff != null ? cutoff : Instant.now();
		Objects.requireNonNull(sessionsCsvPath, "sessionsCsv");
		Objects.requireNonNull(resourceChangesCsvPath, "resourceChangesCsv");
		try (Connection connection = connectionSource.getConnection()) {
			// Rows come out oldest first, with id breaking ties between equal timestamps, so the
			// order is stable from one export to the next.
			int sessions = exportTable(
					connection,
					"SELECT id, event_time, session_id, actor, project, remote_host, remote_addr, scope, action, max_mem, prev_project, raw_message "
							+ "FROM audit_sessions WHERE event_time < ? ORDER BY event_time, id",
					cutoffTime,
					sessionsCsvPath);
			int resourceChanges = exportTable(
					connection,
					"SELECT id, event_time, project, actor, action, resource_path, raw_message "
							+ "FROM audit_resource_changes WHERE event_time < ? ORDER BY event_time, id",
					cutoffTime,
					resourceChangesCsvPath);
			return new PruningResult(sessions, resourceChanges);
		}
	}

	/**
	 * Binds the cutoff as the query's only parameter, writes a header of column labels, then
	 * writes one line per row. Every column is read with getString, so timestamps appear in the
	 * driver's string form, not formatTimestamp's. The header is written even when no rows match,
	 * and the returned count includes data rows only. newLine writes the platform line separator.
	 */
	private int exportTable(Connection connection, String query, Instant cutoffTime, Path outputPath) throws Exception {
		try (PreparedStatement statement = connection.prepareStatement(query);
			 BufferedWriter writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
			statement.setTimestamp(1, toTimestamp(cutoffTime));
			try (ResultSet resultSet = statement.executeQuery()) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				int columnCount = metaData.getColumnCount();
				for (int i = 1; i <= columnCount; i++) {
					if (i > 1) {
						writer.write(',');
					}
					writer.write(escapeCsv(metaData.getColumnLabel(i)));
				}
				writer.newLine();
				int rows = 0;
				while (resultSet.next()) {
					for (int i = 1; i <= columnCount; i++) {
						if (i > 1) {
							writer.write(',');
						}
						writer.write(escapeCsv(resultSet.getString(i)));
					}
					writer.newLine();
					rows++;
				}
				return rows;
			}
		}
	}

	/**
	 * Quotes a field only when it contains a comma, a double quote, CR or LF, and doubles any
	 * embedded quotes. For example, a,b becomes "a,b" and say "hi" becomes "say ""hi""". Null
	 * becomes an empty field, so NULL and empty strings look the same in the output.
	 */
	private String escapeCsv(String value) {
		if (value == null) {
			return "";
		}
		boolean needsQuotes = value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
		if (!needsQuotes) {
			return value;
		}
		String escaped = value.replace("\"", "\"\"");
		return "\"" + escaped + "\"";
	}

	/**
	 * Returns the run with the latest started_at, or an empty map when there are none. Each time
	 * is given both as formatted text and as epoch milliseconds. A NULL time yields "" and 0.
	 * deleted_project_events is not read into the map.
	 */
	public Map<String, Object> loadLastPruningRun() throws Exception {
		try (Connection connection = connectionSource.getConnection()) {
			String sql = "SELECT started_at, finished_at, deleted_sessions, deleted_resource_changes, status, message "
					+ "FROM audit_pruning_runs ORDER BY started_at DESC LIMIT 1";
			try (PreparedStatement statement = connection.prepareStatement(sql);
				 ResultSet resultSet = statement.executeQuery()) {
				if (!resultSet.next()) {
					return new LinkedHashMap<>();
				}
				Map<String, Object> row = new LinkedHashMap<>();
				Timestamp started = resultSet.getTimestamp("started_at");
				Timestamp finished = resultSet.getTimestamp("finished_at");
				row.put("startedAt", formatTimestamp(started));
				row.put("startedAtMs", started != null ? started.toInstant().toEpochMilli() : 0L);
				row.put("finishedAt", formatTimestamp(finished));
				row.put("finishedAtMs", finished != null ? finished.toInstant().toEpochMilli() : 0L);
				row.put("deletedSessions", resultSet.getInt("deleted_sessions"));
				row.put("deletedResourceChanges", resultSet.getInt("deleted_resource_changes"));
				row.put("status", resultSet.getString("status"));
				row.put("message", resultSet.getString("message"));
				return row;
			}
		}
	}

	/**
	 * Finds the stored pseudonym with a case-insensitive match. When no row exists, or the stored
	 * value is blank or has the "user" plus digits form, it returns a pseudonym generated by
	 * pseudonymFor without saving it. Blank input returns "".
	 */
	public String lookupPseudonym(String username) throws Exception {
		String normalized = normalizeUsername(username);
		if (normalized.isBlank()) {
			return "";
		}
		try (Connection connection = connectionSource.getConnection()) {
			String sql = "SELECT pseudonym FROM audit_user_profiles WHERE LOWER(username)=LOWER(?)";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setString(1, normalized);
				try (ResultSet resultSet = statement.executeQuery()) {
					if (!resultSet.next()) {
						return pseudonymFor(normalized);
					}
					String pseudonym = resultSet.getString("pseudonym");
					if (pseudonym != null && !pseudonym.isBlank() && !isGenericUserId(pseudonym)) {
						return pseudonym;
					}
				}
			}
		}
		return pseudonymFor(normalized);
	}

	/**
	 * Gives generated pseudonyms to profiles whose stored value is NULL, blank or of the "user"
	 * plus digits form. Does nothing without a pseudonymizer. All candidates are collected before
	 * any update runs, then written as one batch in a single transaction, so either every listed
	 * profile is updated or none is.
	 */
	public void backfillPseudonyms() throws Exception {
		if (pseudonymizer == null) {
			return;
		}
		try (Connection connection = connectionSource.getConnection()) {
			String select = "SELECT username, pseudonym FROM audit_user_profiles WHERE username IS NOT NULL AND username <> ''";
			try (PreparedStatement query = connection.prepareStatement(select);
				 ResultSet resultSet = query.executeQuery()) {
				List<String[]> updates = new ArrayList<>();
				while (resultSet.next()) {
					String username = resultSet.getString("username");
					String pseudonym = resultSet.getString("pseudonym");
					if (pseudonym != null && !pseudonym.isBlank() && !isGenericUserId(pseudonym)) {
						continue;
					}
					// The stored username is passed to pseudonymFor as it is, without the trimming
					// and lower-casing that recordLogin applies.
					updates.add(new String[]{username, pseudonymFor(username)});
				}
				if (updates.isEmpty()) {
					return;
				}
				String update = "UPDATE audit_user_profiles SET pseudonym=?, updated_at=? WHERE username=?";
				try (PreparedStatement statement = connection.prepareStatement(update)) {
					connection.setAutoCommit(false);
					try {
						for (String[] pair : updates) {
							statement.setString(1, pair[1]);
							statement.setTimestamp(2, toTimestamp(Instant.now()));
							statement.setString(3, pair[0]);
							statement.addBatch();
						}
						statement.executeBatch();
						connection.commit();
					} catch (Exception e) {
						connection.rollback();
						throw e;
					} finally {
						connection.setAutoCommit(true);
					}
				}
			}
		}
	}

	/**
	 * Reverse lookup by pseudonym, trimmed and compared case-insensitively. Blank input or no
	 * match gives "". If several rows match, the first one returned is used, and with no ORDER BY,
	 * which row that is depends on the database.
	 */
	public String lookupUsernameByPseudonym(String pseudonym) throws Exception {
		String normalized = pseudonym == null ? "" : pseudonym.trim();
		if (normalized.isBlank()) {
			return "";
		}
		try (Connection connection = connectionSource.getConnection()) {
			String sql = "SELECT username FROM audit_user_profiles WHERE LOWER(pseudonym)=LOWER(?)";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setString(1, normalized);
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						String username = resultSet.getString("username");
						return username != null ? username : "";
					}
				}
			}
		}
		return "";
	}

	private Timestamp toTimestamp(Instant instant) {
		// A missing instant becomes the current time, so no write method here stores a NULL
		// timestamp for a missing value.
		return Timestamp.from(instant != null ? instant : Instant.now());
	}

	private String formatTimestamp(Timestamp timestamp) {
		// Returns "" for NULL. Otherwise it renders in the JVM default zone using the shared
		// millisecond pattern.
		if (timestamp == null) {
			return "";
		}
		return timestampFormatter.format(timestamp.toInstant().atZone(ZoneId.systemDefault()));
	}

	private String normalizeUsername(String username) {
		// Trims and then lower-cases with the default locale; null becomes "". Profile writes and
		// username lookups go through this method, so " Admin " and "admin" refer to the same
		// profile.
		return username == null ? "" : username.trim().toLowerCase();
	}

	private String trimOrEmpty(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Joins both lists, existing items first, removes duplicates while keeping insertion order,
	 * then keeps only the first maxItems. For example, "a,b,c" merged with "c,d" under maxItems 3
	 * gives "a,b,c", so the incoming "d" is dropped.
	 */
	private String mergeCsvValues(String existing, String incoming, int maxItems) {
		LinkedHashSet<String> values = new LinkedHashSet<>();
		values.addAll(splitCsv(existing));
		values.addAll(splitCsv(incoming));
		if (values.size() > maxItems) {
			List<String> capped = new ArrayList<>(values).subList(0, maxItems);
			return String.join(",", capped);
		}
		return String.join(",", values);
	}

	private List<String> splitCsv(String csv) {
		// Splits on commas, trims each item, and drops empty items and duplicates, keeping the
		// first occurrence. For example, " x, ,y,x" gives [x, y]. Null or blank input gives an
		// empty list.
		if (csv == null || csv.isBlank()) {
			return new ArrayList<>();
		}
		return Arrays.stream(csv.split(","))
			.map(String::trim)
			.filter(value -> !value.isEmpty())
			.distinct()
			.collect(Collectors.toList());
	}

	/**
	 * Reads the fields recordLogin needs for merging. It uses the caller's connection, so the read
	 * runs inside that call's open transaction. Returns null when no row matches exactly.
	 */
	private UserProfileRow findUserProfile(Connection connection, String username) throws Exception {
		String sql = "SELECT username, user_source, provider_type, source_type, roles_csv, ips_csv, "
			+ "login_count, pseudonym FROM audit_user_profiles WHERE username = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, username);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (!resultSet.next()) {
					return null;
				}
				// A NULL login_count reads as 0, so the next login stores 1.
				return new UserProfileRow(
					resultSet.getString("username"),
					resultSet.getString("user_source"),
					resultSet.getString("provider_type"),
					resultSet.getString("source_type"),
					resultSet.getString("roles_csv"),
					resultSet.getString("ips_csv"),
					resultSet.getInt("login_count"),
					resultSet.getString("pseudonym")
				);
			}
		}
	}

	private String pseudonymFor(String username) {
		// Delegates to the pseudonymizer when one is set. Otherwise every user gets the same
		// "user_redacted" value. That value starts with "user_", so isGenericUserId rejects it,
		// and recordLogin and backfillPseudonyms keep it rather than generating a new one.
		if (pseudonymizer != null) {
			return pseudonymizer.pseudonymize(username);
		}
		return "user_redacted";
	}

	// True for placeholder pseudonyms made of "user" followed only by digits
	private boolean isGenericUserId(String pseudonym) {
		// Traced examples: "User42" lower-cases to "user42", leaving "42", so it returns true.
		// "user 7" leaves "7" after trimming, so it returns true. "user" leaves nothing and
		// returns false. "user_9" fails the "user_" check, and "user4a" fails on the letter.
		if (pseudonym == null) {
			return false;
		}
		String normalized = pseudonym.trim().toLowerCase();
		if (!normalized.startsWith("user")) {
			return false;
		}
		if (normalized.startsWith("user_")) {
			return false;
		}
		String rest = normalized.substring("user".length()).trim();
		if (rest.isBlank()) {
			return false;
		}
		for (int i = 0; i < rest.length(); i++) {
			if (!Character.isDigit(rest.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Immutable snapshot of one stored profile, built by findUserProfile and read by recordLogin
	 * when merging.
	 */
	private static class UserProfileRow {
		final String username;
		final String userSource;
		final String providerType;
		final String sourceType;
		final String rolesCsv;
		final String ipsCsv;
		final int loginCount;
		final String pseudonym;

		private UserProfileRow(String username,
							  String userSource,
							  String providerType,
							  String sourceType,
							  String rolesCsv,
							  String ipsCsv,
							  int loginCount,
							  String pseudonym) {
			this.username = username;
			this.userSource = userSource;
			this.providerType = providerType;
			this.sourceType = sourceType;
			this.rolesCsv = rolesCsv;
			this.ipsCsv = ipsCsv;
			this.loginCount = loginCount;
			this.pseudonym = pseudonym;
		}
	}

	/**
	 * Pair of row counts shared by pruneOldRecords, where they are rows deleted, and
	 * exportOldRecords, where they are rows written. It carries no project-event count.
	 */
	public static class PruningResult {
		private final int deletedSessions;
		private final int deletedResourceChanges;

		public PruningResult(int deletedSessions, int deletedResourceChanges) {
			this.deletedSessions = deletedSessions;
			this.deletedResourceChanges = deletedResourceChanges;
		}

		public int getDeletedSessions() {
			return deletedSessions;
		}

		public int getDeletedResourceChanges() {
			return deletedResourceChanges;
		}
	}
}
