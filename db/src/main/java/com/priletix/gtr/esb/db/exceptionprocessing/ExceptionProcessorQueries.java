/*
 * Reads and rewrites exceptioneventlog, the table of failed messages awaiting a retry. A
 * successful retry deletes the message's row. A failed retry writes the row again with its retry
 * count raised by one.
 */
package com.priletix.gtr.esb.db.exceptionprocessing;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ExceptionProcessorQueries {

	public List<Row> getFailedMessages(Session session) {
		// Returns every row of the table with no filter or paging, so the whole log is read in one
		// call.
		return session.execute("SELECT * FROM exceptioneventlog").all();
	}

	/**
	 * Records one retry of a failed message. exceDet holds, in order: gds, success, restartpoint, errorcode,
	 * recordLoc, bookingpcc, clientdtl, componentname, errorcategory, errormessage, reporteddate, retrycount.
	 */
	public void updateExceptionLog(Session session, ArrayList<String> exceDet) throws ParseException {
		// Only the exact string "true" counts as success; "TRUE", null or any other value takes
		// the insert branch.
		if ("true".equals(exceDet.get(1))) {
			session.execute("DELETE FROM exceptioneventlog WHERE source=? AND exceptionrecid=?", exceDet.get(0), exceDet.get(4));
		} else {
			// A Cassandra INSERT on an existing key overwrites that row, so this works as an
			// update; for example, retrycount "2" is stored as 3. reporteddate must match the
			// pattern, read in the JVM default zone, or ParseException is thrown.
			session.execute("INSERT INTO exceptioneventlog (source,exceptionrecid,restartpoint,errorcode,bookingpcc,clientdtl,"
					+ "componentname,errorcategory,errormessage,reporteddate,retrycount) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
					exceDet.get(0), exceDet.get(4), exceDet.get(2), exceDet.get(3), exceDet.get(5), exceDet.get(6),
					exceDet.get(7), exceDet.get(8), exceDet.get(9),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(exceDet.get(10)),
					Integer.parseInt(exceDet.get(11)) + 1);
		}
	}
}
