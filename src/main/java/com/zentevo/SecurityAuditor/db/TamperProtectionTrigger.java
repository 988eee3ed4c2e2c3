package com.zentevo.SecurityAuditor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.api.Trigger;

/**
 * Installed as a BEFORE UPDATE / BEFORE DELETE trigger on the audit tables.
 *
 * <ul>
 *   <li>UPDATE is never allowed.
 *   <li>DELETE is only allowed when the session variable {@code @SEC_AUDITOR_PRUNING} is set to TRUE.
 * </ul>
 */
public class TamperProtectionTrigger implements Trigger {

    /**
     * H2 resolves this session variable per connection, so a pruning flag set on one connection
     * never authorises deletes issued through another.
     */
    private static final String PRUNING_FLAG = "@SEC_AUDITOR_PRUNING";

    private String tableName;
    private int operationMask;

    @Override
    public void init(Connection connection, String schemaName, String triggerName,
                     String tableName, boolean before, int type) {
        this.tableName = tableName;
        // The type bitmask from CREATE TRIGGER tells fire which rule applies, since one class
        // serves both the UPDATE and the DELETE triggers.
        this.operationMask = type;
    }

    @Override
    public void fire(Connection connection, Object[] oldRow, Object[] newRow) throws SQLException {
        // UPDATE is checked first and always throws, so no session flag can unlock an update.
        if ((operationMask & Trigger.UPDATE) != 0) {
            throw new SQLException("Tamper protection: UPDATE is not allowed on " + tableName + ".");
        }
        if ((operationMask & Trigger.DELETE) != 0) {
            if (!isPruningActive(connection)) {
                throw new SQLException("Tamper protection: DELETE is not allowed on " + tableName
                    + " outside controlled pruning.");
            }
        }
    }

    private boolean isPruningActive(Connection connection) {
        // An unset variable reads as NULL, which COALESCE turns into FALSE, so deletes are refused
        // until the flag is set explicitly.
        try (PreparedStatement ps = connection.prepareStatement("SELECT COALESCE(" + PRUNING_FLAG + ", FALSE)");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getBoolean(1);
            }
        } catch (Exception e) {
            // ignored — default deny
        }
        // Reached when the query returns no row or fails; any error counts as "not pruning" and
        // the delete is refused.
        return false;
    }

    @Override
    public void close() {
        // Nothing to clean up per connection.
    }

    @Override
    public void remove() {
        // Called when the trigger is removed.
    }
}
