/*
 * Stand-in for the object repository, a separate product that no registry serves. It keeps
 * only what augment/AugmentedRepositoryListener and valid/RepositoryValidateListener use:
 * a transaction on one JDBC connection of the repository.
 */
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.repository.Transaction;

import java.sql.Connection;

public class JDBCTransaction implements Transaction {
	public final Connection conn;

	JDBCTransaction(Connection conn) {
		this.conn = conn;
	}
}
