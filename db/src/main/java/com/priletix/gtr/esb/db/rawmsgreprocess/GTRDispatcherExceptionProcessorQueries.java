/*
 * Lists raw messages whose extract status is DELAYED, the ones a redispatch picks up, with the
 * same columns the pending query returns.
 */
package com.priletix.gtr.esb.db.rawmsgreprocess;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.List;

public class GTRDispatcherExceptionProcessorQueries {

	/** Raw messages whose dispatch was delayed */
	public List<Row> getDelayedrecords(Session session) {
		return session.execute("SELECT source,recordlocator,txndtl,bookingpcc,pnrmodifieddate,enrichmentdate"
				+ " FROM rawmessages WHERE extractstatus='DELAYED'").all();
	}
}
