package com.priletix.gtr.esb.db.connection;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

/**
 * Hands out Sessions on the GTR keyspace, all from one Cluster.
 * Settings (system properties): gtr.cassandra.host, gtr.cassandra.port, gtr.cassandra.keyspace.
 */
public class CassandraDBConnector {

	/**
	 * Built per connector instance, so each mediator's init gets its own Cluster. Every
	 * getConnection call opens a new Session on it.
	 */
	Cluster cluster = Cluster.builder()
			.addContactPoint(System.getProperty("gtr.cassandra.host", "127.0.0.1"))
			.withPort(Integer.parseInt(System.getProperty("gtr.cassandra.port", "9042")))
			.build();

	public Session getConnection() {
		return cluster.connect(System.getProperty("gtr.cassandra.keyspace", "gtr"));
	}
}
