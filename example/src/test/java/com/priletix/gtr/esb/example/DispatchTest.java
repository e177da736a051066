/*
 * Tests dispatching raw messages by running mediators through Start.run, with name=value
 * arguments, against the shared Cassandra harness. Each test seeds rawmessages rows, runs
 * GTRDispatcher or the redispatcher, and reads back the record locators of every request the run
 * set on the message. Status changes go through the dispatcher's UPDATE_STATUS process. Each
 * change is then checked by which dispatcher picks the message up.
 */
package com.priletix.gtr.esb.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.junit.Test;

/** ProcessPropertyFile (propertydata), GTRDispatcher (rawmsgprocess), GTRDispatcherExceptionProcessor (rawmsgreprocess) and ScheduleTask (task) */
public class DispatchTest extends CassandraTestCase {

	static final String DISPATCHER = PACKAGE + "rawmsgprocess.GTRDispatcher";
	static final String REDISPATCHER = PACKAGE + "rawmsgreprocess.GTRDispatcherExceptionProcessor";

	/**
	 * Runs one GET_ERROR_RECORDS dispatch of the PENDING messages and returns the locators,
	 * grouped by request.
	 */
	static List<List<String>> dispatch() throws Exception {
		return dispatched(Start.run(DISPATCHER, "processName=GET_ERROR_RECORDS"));
	}

	@Test
	public void waitingMessagesAreDispatched() throws Exception {
		rawMessage("R1", "DC1", "PENDING");
		rawMessage("R2", "DC2", "PENDING");
		rawMessage("R3", "DC1", "DELAYED");
		// Both PENDING messages go out in one request, whatever their data center; the DELAYED R3
		// is left for the redispatcher.
		assertEquals(Arrays.asList(Arrays.asList("R1", "R2")), dispatch());
	}

	@Test
	public void updateStatusMovesAMessageBetweenDispatchAndRedispatch() throws Exception {
		rawMessage("R1", "DC1", "PENDING");
		rawMessage("R2", "DC1", "PENDING");
		// Setting R2 to DELAYED takes it off the dispatcher's list and puts it on the
		// redispatcher's.
		Start.run(DISPATCHER, "processName=UPDATE_STATUS", "status=DELAYED", "GDS=1S", "recordLocator=R2");
		assertEquals(Arrays.asList(Arrays.asList("R1")), dispatch());
		assertEquals(Arrays.asList(Arrays.asList("R2")), dispatched(Start.run(REDISPATCHER)));

		// Setting R2 back to PENDING reverses the move.
		Start.run(DISPATCHER, "processName=UPDATE_STATUS", "status=PENDING", "GDS=1S", "recordLocator=R2");
		assertEquals(Collections.emptyList(), dispatched(Start.run(REDISPATCHER)));
		assertEquals(Arrays.asList(Arrays.asList("R1", "R2")), dispatch());
	}

	static List<Integer> sizes(List<List<String>> requests) {
		List<Integer> sizes = new ArrayList<Integer>();
		for (List<String> request : requests) {
			sizes.add(request.size());
		}
		return sizes;
	}

	@Test
	public void moreThan100MessagesAreSplitIntoFourRequests() throws Exception {
		// job[0] is the status to seed and the rest are Start arguments. The second job reuses the
		// locators R000 to R099, which replaces the first job's rows; R100 stays PENDING until the
		// second job inserts it again.
		for (String[] job : new String[][] { { "PENDING", DISPATCHER, "processName=GET_ERROR_RECORDS" }, { "DELAYED", REDISPATCHER } }) {
			String[] args = Arrays.copyOfRange(job, 1, job.length);
			for (int i = 0; i < 100; i++) {
				rawMessage(String.format("R%03d", i), "DC1", job[0]);
			}
			MessageContext mc = Start.run(args);
			// 100 messages fit in a single request.
			assertEquals(Arrays.asList(100), sizes(dispatched(mc)));
			// Dates stored from epoch milliseconds come out in UTC with a Z suffix, even though
			// the harness sets the default zone to Asia/Kolkata.
			assertTrue(mc.getProperty("PnrEnricherProcessorRequests").toString()
					.contains("<receiveddate>2026-12-10T15:04:05Z</receiveddate><enrichmentdate>2026-12-10T15:04:05Z</enrichmentdate>"));
			rawMessage("R100", "DC1", job[0]);
			List<List<String>> requests = dispatched(Start.run(args));
			// 101 messages split into four requests: 3 × 25 + 26, with the remainder in the last
			// one.
			assertEquals(Arrays.asList(25, 25, 25, 26), sizes(requests));
			// The newest message, R100, ends up in the last position of the last request.
			assertEquals("R100", requests.get(3).get(25));
		}
	}

	@Test
	public void propertyFileIsWrittenToPropertydata() throws Exception {
		// The DATA property carries the file content; the comment line and blank line produce no
		// rows, and airlineDecode.properties is stored under the list name airline.
		Start.run(PACKAGE + "propertydata.ProcessPropertyFile", "fileName=airlineDecode.properties",
				"DATA=# airline codes\nAA=American\n\nBA=British Airways");
		List<Row> rows = session.execute("SELECT * FROM propertydata WHERE propertylist='airline'").all();
		assertEquals("AA=American BA=British Airways", rows.get(0).getString("propertykey") + "=" + rows.get(0).getString("propertyvalue")
				+ " " + rows.get(1).getString("propertykey") + "=" + rows.get(1).getString("propertyvalue"));
		// Both entries of a single file share one refresh date.
		assertEquals(rows.get(0).getDate("refreshdate"), rows.get(1).getDate("refreshdate"));
		// A file name without the Decode part, such as airline.properties, makes the mediator
		// throw a SynapseException.
		assertThrows(SynapseException.class, () -> Start.run(PACKAGE + "propertydata.ProcessPropertyFile", "fileName=airline.properties", "DATA=AA=American"));
	}

	@Test
	public void scheduledTaskRunsItsSequenceOnTheInjectedMessage() throws Exception {
		rawMessage("R1", "DC1", "PENDING");
		// ScheduleTask injects its message into the sequence "dispatch", which Start builds from
		// the dispatcher followed by the printing mediator.
		MessageContext mc = Start.run(PACKAGE + "task.ScheduleTask", "sequenceName=dispatch", DISPATCHER, "processName=GET_ERROR_RECORDS");
		// The injected message is marked OUT_ONLY.
		assertEquals("true", mc.getProperty("OUT_ONLY"));
		assertEquals(Arrays.asList(Arrays.asList("R1")), dispatched(mc));
	}
}
