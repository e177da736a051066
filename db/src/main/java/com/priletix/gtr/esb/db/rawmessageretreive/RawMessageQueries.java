/*
 * Looks up the default configuration and the raw messages used when a failed message is retrieved
 * again. A raw message is returned only for the data center the caller asks for.
 */
package com.priletix.gtr.esb.db.rawmessageretreive;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.ArrayList;
import java.util.List;

public class RawMessageQueries {

	/**
	 * Runs the caller's query string as given and returns its first row, or null when the query
	 * returns no rows.
	 */
	public Row getClientIDProperties(Session session, String query) {
		return session.execute(query).one();
	}

	/** The default configuration: the data center first, then the GTR pilot scope. */
	public List<Row> getClientIDProperties(Session session) {
		List<Row> rows = new ArrayList<Row>();
		for (String configname : new String[] { "datacenter", "scope" }) {
			// An entry is null when its config name has no row, so the list always has two
			// entries, with datacenter at index 0.
			rows.add(session.execute("SELECT configvalue FROM defaultconfigdata WHERE configname=?", configname).one());
		}
		return rows;
	}

	public Row getrawMessage(Session session, String source, String recordLocator, String datacenter) {
		Row row = session.execute("SELECT rawmessage,txndtl,datacenter FROM rawmessages WHERE source=? AND recordlocator=?",
				source, recordLocator).one();
		// A message held for another data center counts as absent; a null datacenter argument
		// throws NullPointerException.
		return (row != null && datacenter.equals(row.getString("datacenter"))) ? row : null;
	}
}
