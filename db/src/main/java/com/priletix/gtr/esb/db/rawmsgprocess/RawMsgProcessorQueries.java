/*
 * Lists raw messages waiting for dispatch and sets a message's extract status. Setting that status
 * moves the message between the pending and delayed lists.
 */
package com.priletix.gtr.esb.db.rawmsgprocess;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.List;

public class RawMsgProcessorQueries {

	/** Raw messages waiting for dispatch */
	public List<Row> processRawMsg(Session session) {
		// Reads only the columns a dispatch needs and leaves out the rawmessage body.
		return session.execute("SELECT source,recordlocator,txndtl,bookingpcc,pnrmodifieddate,enrichmentdate"
				+ " FROM rawmessages WHERE extractstatus='PENDING'").all();
	}

	public void updateRawMessageExtractStatus(Session session, String status, String GDS, String recordLocator) {
		// IF EXISTS makes this a conditional update, so an unknown source and locator create no
		// row.
		session.execute("UPDATE rawmessages SET extractstatus=? WHERE source=? AND recordlocator=? IF EXISTS", status, GDS, recordLocator);
	}
}
