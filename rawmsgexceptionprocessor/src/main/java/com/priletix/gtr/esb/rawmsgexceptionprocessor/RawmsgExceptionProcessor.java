/*
 * Synapse mediator that runs one of three Cassandra-backed exception-reprocessing steps, chosen by
 * the processName property. The steps are listing failed messages as XML, retrieving a raw message
 * together with its client properties, and updating the exception log from message-context
 * properties. Results go downstream as message-context properties. One session is opened lazily on
 * the first mediate call, reused by later calls on this instance, and closed in destroy; init only
 * creates the connector.
 */
package com.priletix.gtr.esb.rawmsgexceptionprocessor;

import com.priletix.gtr.esb.db.connection.CassandraDBConnector;
import com.priletix.gtr.esb.db.exceptionprocessing.ExceptionProcessorQueries;
import com.priletix.gtr.esb.db.rawmessageretreive.RawMessageQueries;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.mediators.AbstractMediator;

public class RawmsgExceptionProcessor extends AbstractMediator implements Mediator, ManagedLifecycle {

	/**
	 * Stays null until the first mediate call, then is shared by every later call on this
	 * mediator.
	 */
	Session session = null;
	CassandraDBConnector dbConnect;
	/**
	 * Must be set before mediate runs; any value other than the three handled names makes mediate
	 * do nothing and return true.
	 */
	String processName;
	FailedMessages failedMsg = new FailedMessages();
	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	
	public void init(SynapseEnvironment synapseEnv) {
		System.out.println("IN synapse");
		dbConnect = new CassandraDBConnector();	
	}

	// Doubles single quotes so a value cannot break out of a CQL string literal
	private static String escapeCql(String value) {
		// For example a'b becomes a''b, and null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	public boolean mediate(MessageContext mc) {

		try {
			// Because of the null check, a failed getConnection is tried again on the next
			// message.
			if (session == null) session = dbConnect.getConnection(); // -- Connection, closed in destroy
			
			if (processName.equals("GET-ERROR-RECORDS")){
				/********* Querying to get all the failed messages **********/
				ExceptionProcessorQueries expProcessing = new ExceptionProcessorQueries();
				List<Row> rows = expProcessing.getFailedMessages(session);
				OMElement errorRecords = failedMsg.convertToXML(rows);
				mc.setProperty("errorRecords",errorRecords);
			}
			
			else if (processName.equals("RETRIEVE-RAW-MSG")){
				/**************** Retrieves Raw message **********************/

				Row row = null;
				RawMessageQueries rawMsg = new RawMessageQueries();
				
				List<Row> rows = null;
				
				String clientdtl = (String) mc.getProperty("clientdtl");
				String bookingpcc = (String) mc.getProperty("bookingpcc");
				String clientid = null;
				String recordLocator =  (String) mc.getProperty("uri.var.recordLoc");
				String source = (String)mc.getProperty("uri.var.gds");
                System.out.println("IN RETRIEVEMSG"+mc.getProperty("clientdtl"));
                
				// clientdtl must be non-null here, and an empty value skips the client lookup.
				// Pattern.quote is needed because split takes a regex, and a bare | would match
				// between every character; C1|D2 gives clientid C1 and dk D2.
				if(!clientdtl.equals("")){ //-- client details available in exception event log
					String[] parts = clientdtl.split (Pattern.quote ("|"));
					clientid = parts[0];
					String dk = parts[1];
					
					String query = "SELECT * FROM clientconfigdata WHERE clientid='"+escapeCql(clientid)+"' AND dk='"+escapeCql(dk)+"'"; //--get datacenter where these info are available
					row = rawMsg.getClientIDProperties(session,query);
					
					mc.setProperty("clientIDproperties",failedMsg.getClientPropertiesMsg(row,clientid));
				}
				// The lookup falls back in order: client table by clientid and dk, then PCC table
				// by bookingpcc and source, then the default configuration rows. Each later step
				// runs only if no row was found yet, and each overwrites clientIDproperties.
				if(row == null && !bookingpcc.equals("")){
					
					String query = "select * from pccconfigdata  WHERE pcc='"+escapeCql(bookingpcc)+"' AND source='"+escapeCql(source)+"'";
					row = rawMsg.getClientIDProperties(session,query);
					mc.setProperty("clientIDproperties",failedMsg.getClientPropertiesMsg(row,clientid));
				}
				if(row == null){
					rows = rawMsg.getClientIDProperties(session);
					mc.setProperty("clientIDproperties",failedMsg.getClientPropertiesMsg(rows,clientid));
				}
				
				// rows is filled only in the last fallback, which runs exactly when row is null.
				String datacenter = ( row != null)? row.getString("datacenter") : rows.get(0).getString("configvalue"); //-- if row is null then use default datacenter
				
				Row msgRow = rawMsg.getrawMessage(session, source, recordLocator, datacenter); //--get rawmessage from table
				if(msgRow != null){	
					mc.setProperty("rawmsg", msgRow.getString("rawmessage"));
					String txndtl = msgRow.getString("txndtl");
			    	// txndtl holds a transaction id and a log level separated by |, so T1|DEBUG
			    	// sets txndID to T1 and loglevel to DEBUG.
			    	String[] parts = txndtl.split(Pattern.quote("|"));
			    	mc.setProperty("txndID",parts[0]);
			    	mc.setProperty("loglevel",parts[1]);
				}
				else{
					// A null rawmsg tells later mediators that no raw message exists for this
					// source, record locator and data center.
					mc.setProperty("rawmsg",null);
				}
			}
			
			else if (processName.equals("UPDATE-EXCEPTION-LOG")){
				/**************** UPDATE exception log **********************/
				ExceptionProcessorQueries excLog = new ExceptionProcessorQueries();
				// The order of the adds fixes each value's position in the list passed to
				// updateExceptionLog, so it must not be reordered apart from that method.
				ArrayList<String> exceDet = new ArrayList<String>();
				exceDet.add((String) mc.getProperty("uri.var.gds"));
				exceDet.add((String) mc.getProperty("success"));
				exceDet.add((String) mc.getProperty("restartpoint"));
				exceDet.add((String) mc.getProperty("errorcode"));
				exceDet.add((String) mc.getProperty("uri.var.recordLoc"));
				exceDet.add((String) mc.getProperty("bookingpcc"));
				exceDet.add((String) mc.getProperty("clientdtl"));	
				exceDet.add((String) mc.getProperty("componentname"));
				exceDet.add((String) mc.getProperty("errorcategory"));
				exceDet.add((String) mc.getProperty("errormessage"));
				exceDet.add((String) mc.getProperty("reporteddate"));
				exceDet.add((String) mc.getProperty("retrycount"));
				
				excLog.updateExceptionLog(session,exceDet);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed and rethrown as a SynapseException naming the process, so the
			// mediation fault path handles it instead of mediate returning true.
			throw new SynapseException("RawmsgExceptionProcessor " + processName + " failed", e);
		}
		return true;
	}

	/**
	 * Closes the session only if some mediate call opened one.
	 */
	public void destroy() {
		
		if (session != null) {
			session.close();
		}
		failedMsg = null;

	}
	
}
