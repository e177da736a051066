/*
 * Synapse mediator that, for each message, reads delayed records from Cassandra, turns them into
 * request XML through ExceptionProcessorFormatter and stores the result on the message context for
 * later mediators. The connector is created once in init, which must run before mediate, and each
 * mediate call opens and closes its own session.
 */
package com.priletix.gtr.esb.rawmsgreprocess;

import com.priletix.gtr.esb.db.connection.CassandraDBConnector;
import com.priletix.gtr.esb.db.rawmsgreprocess.GTRDispatcherExceptionProcessorQueries;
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

public class GTRDispatcherExceptionProcessor extends AbstractMediator implements
Mediator, ManagedLifecycle {
	CassandraDBConnector dbConnect;
public void init(SynapseEnvironment synEnvr) {
	dbConnect = new CassandraDBConnector();		
}

@Override
public boolean mediate(MessageContext context) {
	try {
		Session session = dbConnect.getConnection();
		GTRDispatcherExceptionProcessorQueries reprocessmsgquery = new GTRDispatcherExceptionProcessorQueries();
		List<Row> rows = reprocessmsgquery.getDelayedrecords(session);
		System.out.println("Records="+rows.size());
		ExceptionProcessorFormatter xmlFormat =new ExceptionProcessorFormatter();	
		OMElement om =xmlFormat.ConvertToXML(rows);
		// Later steps read the tree under this property name.
		context.setProperty("PnrEnricherProcessorRequests",om);
		session.close();
	} catch (Exception e) {
	      e.printStackTrace();
	      // Any failure in reading or formatting stops mediation with this exception.
	      throw new SynapseException("Delayed records not read", e);
	}

	return true;
}

@Override
public void destroy() {
	
}
}
