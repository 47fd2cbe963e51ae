// Stand-in for Hibernate 3 (org.hibernate.Session): only connection(), the one member ss calls
// (ss/bpm/cmd/MakeDbaCmd.java); handed out by the jBPM stand-in, see stubs/org/jbpm/README.md
package org.hibernate;

import java.sql.Connection;

/** The engine's session: connection() is the JDBC connection of the running engine transaction (do not close it). */
public interface Session {
	Connection connection();
}
