/*
 * Tests the three processes of RawmsgExceptionProcessor. They list failed messages as ErrorRecords
 * XML, record a retry outcome in exceptioneventlog, and retrieve a raw message along with the
 * configuration of its client, PCC or default. Most runs go through Start.run, with arguments set
 * as mediator properties or message properties. The last check drives one initialised mediator
 * over two messages to show that no client id is carried over from one message to the next.
 */
package com.priletix.gtr.esb.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.priletix.gtr.esb.rawmsgexceptionprocessor.RawmsgExceptionProcessor;

import java.text.SimpleDateFormat;

import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.junit.Test;

/** RawmsgExceptionProcessor (rawmsgexceptionprocessor) */
public class ExceptionProcessorTest extends CassandraTestCase {

	static final String MEDIATOR = PACKAGE + "rawmsgexceptionprocessor.RawmsgExceptionProcessor";

	/**
	 * Lists every failed message and returns the errorRecords property as an XML string.
	 */
	static String errorRecords() throws Exception {
		return Start.run(MEDIATOR, "processName=GET-ERROR-RECORDS").getProperty("errorRecords").toString();
	}

	/**
	 * The XML that one exceptioneventlog row produces; reporteddate prints back in its stored
	 * pattern, so the string round-trips.
	 */
	static String record(int retrycount) {
		return "<ErrorRecords><record><pnrlocator>ABC123</pnrlocator><gds>1S</gds><componentname>enricher</componentname>"
				+ "<errorcode>E42</errorcode><restartpoint>ENRICH</restartpoint><bookingpcc>PCC9</bookingpcc>"
				+ "<clientdtl>C100|DK1</clientdtl><errorcategory>GDS</errorcategory><errormessage>GDS timed out</errormessage>"
				+ "<reporteddate>2026-12-10 15:04:05.123</reporteddate><retrycount>" + retrycount + "</retrycount></record></ErrorRecords>";
	}

	@Test
	public void failedMessagesBecomeErrorRecords() throws Exception {
		// The reporteddate is parsed in the harness's default zone, the same zone the retry path
		// parses in, so both tests expect one printed time.
		session.execute("INSERT INTO exceptioneventlog (source,exceptionrecid,componentname,errorcode,restartpoint,bookingpcc,"
				+ "clientdtl,errorcategory,errormessage,reporteddate,retrycount) VALUES ('1S','ABC123','enricher','E42','ENRICH',"
				+ "'PCC9','C100|DK1','GDS','GDS timed out',?,2)",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2026-12-10 15:04:05.123"));
		assertEquals(record(2), errorRecords());
	}

	@Test
	public void retryOutcomeUpdatesTheExceptionLog() throws Exception {
		// retry[2] holds the success flag that the test flips later; the source and record locator
		// are passed as uri.var.gds and uri.var.recordLoc.
		String[] retry = { MEDIATOR, "processName=UPDATE-EXCEPTION-LOG", "success=false", "uri.var.gds=1S",
				"uri.var.recordLoc=ABC123", "restartpoint=ENRICH", "errorcode=E42", "bookingpcc=PCC9", "clientdtl=C100|DK1",
				"componentname=enricher", "errorcategory=GDS", "errormessage=GDS timed out",
				"reporteddate=2026-12-10 15:04:05.123", "retrycount=2" };
		Start.run(retry);
		// A failed retry rewrites the row with retrycount 2 + 1 = 3.
		assertEquals(record(3), errorRecords());
		retry[2] = "success=true";
		Start.run(retry);
		// A successful retry deletes the row, so the list comes back as an empty element.
		assertEquals("<ErrorRecords />", errorRecords());
	}

	/**
	 * clientdtl has the form client id, pipe, dk, as in "C100|DK1".
	 */
	static MessageContext retrieve(String clientdtl, String bookingpcc, String recordLoc) throws Exception {
		return Start.run(MEDIATOR, "processName=RETRIEVE-RAW-MSG", "clientdtl=" + clientdtl, "bookingpcc=" + bookingpcc,
				"uri.var.gds=1S", "uri.var.recordLoc=" + recordLoc);
	}

	@Test
	public void rawMessageIsReadFromTheDataCenterOfTheClientThePccOrTheDefault() throws Exception {
		// Each source of configuration points to its own data center (default DC1, client C100
		// DC2, PCC9 DC3), with one message held in each. Which message is returned shows which
		// configuration was used.
		session.execute("INSERT INTO defaultconfigdata (configname,configvalue) VALUES ('datacenter','DC1')");
		session.execute("INSERT INTO defaultconfigdata (configname,configvalue) VALUES ('scope','NONE')");
		session.execute("INSERT INTO clientconfigdata (clientid,dk,clientname,datacenter,emaildomain,scope,isocountrycode,"
				+ "diallingcode) VALUES ('C100','DK1','Acme','DC2','acme.com','PILOT','US','1')");
		session.execute("INSERT INTO pccconfigdata (pcc,source,datacenter,scope,isocountrycode,diallingcode)"
				+ " VALUES ('PCC9','1S','DC3','PILOT','GB','44')");
		rawMessage("R1", "DC1", "PENDING");
		rawMessage("R2", "DC2", "PENDING");
		rawMessage("R3", "DC3", "PENDING");

		// A known client wins over the PCC: DC2 is used and the client's domain and name are
		// included.
		MessageContext mc = retrieve("C100|DK1", "PCC9", "R2");
		assertEquals("<ClientIDProperties Id=\"C100\"><DataCenterCode>DC2</DataCenterCode><Domains><Domain>acme.com</Domain>"
				+ "</Domains><GTRPilot>PILOT</GTRPilot><ISOCountryCode>US</ISOCountryCode><PhoneCountryCode>1</PhoneCountryCode>"
				+ "<Name>Acme</Name></ClientIDProperties>", mc.getProperty("clientIDproperties").toString());
		// txndtl "TX-R2|DEBUG" is split at the pipe into txndID and loglevel.
		assertEquals("<pnr>R2</pnr> TX-R2 DEBUG", mc.getProperty("rawmsg") + " " + mc.getProperty("txndID") + " " + mc.getProperty("loglevel"));

		// An unknown client falls back to PCC9's configuration; the Id still comes from clientdtl,
		// but there are no Domains or Name.
		mc = retrieve("C999|DK1", "PCC9", "R3");
		assertEquals("<ClientIDProperties Id=\"C999\"><DataCenterCode>DC3</DataCenterCode><GTRPilot>PILOT</GTRPilot>"
				+ "<ISOCountryCode>GB</ISOCountryCode><PhoneCountryCode>44</PhoneCountryCode></ClientIDProperties>",
				mc.getProperty("clientIDproperties").toString());
		assertEquals("<pnr>R3</pnr>", mc.getProperty("rawmsg"));

		// With no client and an unknown PCC, the default configuration applies and the element has
		// no Id attribute.
		mc = retrieve("", "PCC1", "R1");
		assertEquals("<ClientIDProperties><DataCenterCode>DC1</DataCenterCode><GTRPilot>NONE</GTRPilot></ClientIDProperties>",
				mc.getProperty("clientIDproperties").toString());
		assertEquals("<pnr>R1</pnr>", mc.getProperty("rawmsg"));

		assertNull(retrieve("", "", "R2").getProperty("rawmsg")); // R2 is held for DC2, not the default DC1
		assertThrows(SynapseException.class, () -> retrieve("C100", "", "R1")); // no dk in the client details

		// one mediator for all messages, as in the ESB: a message without client details takes no client id from the one before
		RawmsgExceptionProcessor mediator = new RawmsgExceptionProcessor();
		// Set directly, just as Start would for the processName argument.
		mediator.setProcessName("RETRIEVE-RAW-MSG");
		SynapseEnvironment se = new Axis2SynapseEnvironment(null, new SynapseConfiguration());
		mediator.init(se);
		// The second message has empty client details and an empty PCC, so only the defaults can
		// apply to it.
		for (String clientdtl : new String[] { "C100|DK1", "" }) {
			mc = se.createMessageContext();
			mc.setProperty("clientdtl", clientdtl);
			mc.setProperty("bookingpcc", "");
			mc.setProperty("uri.var.gds", "1S");
			mc.setProperty("uri.var.recordLoc", "R1");
			mediator.mediate(mc);
		}
		mediator.destroy();
		// mc is the second message; it gets the defaults with no Id, so C100 from the first
		// message was not kept.
		assertEquals("<ClientIDProperties><DataCenterCode>DC1</DataCenterCode><GTRPilot>NONE</GTRPilot></ClientIDProperties>",
				mc.getProperty("clientIDproperties").toString());
	}
}
