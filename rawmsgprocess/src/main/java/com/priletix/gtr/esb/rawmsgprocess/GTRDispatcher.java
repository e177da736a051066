/*
 * Runs one of two raw-message steps inside a Synapse mediation flow, chosen by the configured
 * processName. For GET_ERROR_RECORDS it reads rows through RawMsgProcessorQueries and converts
 * them with RawMessageFormatter into an XML tree stored on the message. For UPDATE_STATUS it
 * writes the configured status for the record named by the message's GDS and recordLocator
 * properties. init must run first to create the shared connector, and each mediate call opens and
 * closes its own session.
 */
package com.priletix.gtr.esb.rawmsgprocess;

import com.priletix.gtr.esb.db.connection.CassandraDBConnector;
import com.priletix.gtr.esb.db.rawmsgprocess.RawMsgProcessorQueries;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.mediators.AbstractMediator;

public class GTRDispatcher extends AbstractMediator
		implements Mediator, ManagedLifecycle {
	String processName;
	CassandraDBConnector dbConnect;
	String status;
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * The connector is created once here and reused by every later mediate call.
	 */
	public void init(SynapseEnvironment SynEnvr) {
		dbConnect = new CassandraDBConnector();
	}
	public boolean mediate(MessageContext mc) {
		
		RawMsgProcessorQueries rawmsgProcess = new RawMsgProcessorQueries();
		
		try {
			Session session = dbConnect.getConnection();
			// Any other processName value only opens and closes a session; a null one throws
			// inside the try and surfaces as a SynapseException.
			if(processName.equals("GET_ERROR_RECORDS")){
				List<Row> rows = rawmsgProcess.processRawMsg(session);
				RawMessageFormatter xmlFormat = new RawMessageFormatter();
				OMElement om = xmlFormat.ConvertToXML(rows);
				mc.setProperty("PnrEnricherProcessorRequests", om);
			}else if(processName.equals("UPDATE_STATUS")){
				// Both properties must already be Strings on the message, or the cast fails and
				// the call ends in a SynapseException.
				String GDS = (String) mc.getProperty("GDS");
				String recordLocator = (String) mc.getProperty("recordLocator");
				rawmsgProcess.updateRawMessageExtractStatus(session,status,GDS,recordLocator);
			}
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping the cause in a SynapseException hands the failure to Synapse's fault
			// handling.
			throw new SynapseException("GTRDispatcher " + processName + " failed", e);
		}
		return true;

	}

	public void destroy() {
	}

}
