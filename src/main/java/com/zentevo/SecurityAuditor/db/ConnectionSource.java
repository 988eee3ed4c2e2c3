package com.zentevo.SecurityAuditor.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out JDBC connections to the audit store; each caller closes the connection it gets.
 */
public interface ConnectionSource {

    /**
     * May throw while the store is not open yet, or while it is being re-keyed and its pool is
     * closed.
     */
    Connection getConnection() throws SQLException;
}
