package com.priletix.gtr.esb.example;

import com.datastax.driver.core.Session;
import com.priletix.gtr.esb.db.connection.CassandraDBConnector;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.MessageContext;
import org.junit.Before;
import org.junit.BeforeClass;

/** The tests' one harness: the schema applied through Start, empty tables, and a Session to put rows in and read them. */
public abstract class CassandraTestCase {

	static final String PACKAGE = "com.priletix.gtr.esb.";
	static Session session;

	@BeforeClass
	public static void connect() throws Exception {
		// The static session means setup runs once for all subclasses, not once per test class.
		if (session == null) {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // as on a server outside UTC
			// With no arguments this only applies the schema.
			Start.run();
			session = new CassandraDBConnector().getConnection();
		}
	}

	@Before
	public void emptyTables() {
		// Every table is truncated before each test, so no test sees rows from another.
		for (String table : new String[] { "propertydata", "clientconfigdata", "pccconfigdata", "defaultconfigdata",
				"exceptioneventlog", "rawmessages" }) {
			session.execute("TRUNCATE " + table);
		}
	}

	/** A raw message of source 1S, held for a data center, with its extract status, modified and enriched at 2026-12-10T15:04:05Z */
	static void rawMessage(String recordLocator, String datacenter, String status) {
		session.execute("INSERT INTO rawmessages (source,recordlocator,datacenter,rawmessage,txndtl,bookingpcc,pnrmodifieddate,"
				+ "enrichmentdate,extractstatus) VALUES ('1S',?,?,?,?,'PCC9',?,?,?)", recordLocator, datacenter,
				"<pnr>" + recordLocator + "</pnr>", "TX-" + recordLocator + "|DEBUG", new Date(1796915045000L), new Date(1796915045000L), status);
	}

	/** The record locators of each PnrEnricherProcessorRequest that a dispatch set */
	static List<List<String>> dispatched(MessageContext mc) {
		List<List<String>> requests = new ArrayList<List<String>>();
		// Throws NullPointerException when no dispatch set this property. Each request wraps one
		// element whose children carry a recordlocator.
		Iterator<?> request = ((OMElement) mc.getProperty("PnrEnricherProcessorRequests")).getChildElements();
		while (request.hasNext()) {
			List<String> locators = new ArrayList<String>();
			Iterator<?> rawmsg = ((OMElement) request.next()).getFirstElement().getChildElements();
			while (rawmsg.hasNext()) {
				locators.add(((OMElement) rawmsg.next()).getAttributeValue(new QName("recordlocator")));
			}
			requests.add(locators);
		}
		return requests;
	}
}
