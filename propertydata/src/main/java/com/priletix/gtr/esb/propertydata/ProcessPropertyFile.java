/*
 * Stores a property file in Cassandra: mediate takes the file text from the "DATA" property and
 * the file name from "fileName", and inserts each key=value line as a propertydata row under a
 * list name cut from the file name. The session opens on first insert, is reused, and is closed in
 * destroy; init must run first to create the connector.
 */
package com.priletix.gtr.esb.propertydata;

import com.priletix.gtr.esb.db.connection.CassandraDBConnector;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;

import java.util.Date;

import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.mediators.AbstractMediator;

public class ProcessPropertyFile extends AbstractMediator implements Mediator, ManagedLifecycle
{
	Session session = null;
	CassandraDBConnector dbConnect;
	
	
	public void destroy() {
		
		if (session != null) {
			session.close();
		}
	}

	
	public void init(SynapseEnvironment synapseEnvironment) {
		
		
		dbConnect 				= 	new CassandraDBConnector();
		
	}
	
	
	

	public boolean mediate(MessageContext mc) 
	{
		String payload 			= 			(String) mc.getProperty("DATA");
		
		String filename  			= 			(String) mc.getProperty("fileName");
		
		insertpropertyData(filename, payload);
		
		
		return true;
	}

		public void insertpropertyData(String propertyfilename,String propertypayload)
		{  
			
			// One timestamp per call, so all rows from one file share a refreshdate.
			Date date = new Date();
			
			String propertylist=null;
			String propertykey=null;
			String propertyvalue=null; 
			try 
			{
				if (session == null) session= dbConnect.getConnection(); // closed in destroy
				
				// property list name is the file name up to "Decode"
				propertylist=propertyfilename.substring(0, propertyfilename.indexOf("Decode"));
				
				// Splits on "\n" only, so with "\r\n" endings each value keeps a trailing "\r".
				String[] lines = propertypayload.split("\\n");

				System.out.println("InsertQuery");
				
				PreparedStatement statement = session.prepare(
												"INSERT INTO propertydata (propertylist,propertykey,propertyvalue,refreshdate) VALUES (?,?,?,?)");
					
				for(int i=0; i<lines.length; i++)
				{
					if(!lines[i].equals("") && !lines[i].startsWith("#") && lines[i].contains("=")) // comments and lines without "=" hold no property
					{
							// Splits at the first "=" without trimming, so "a=b=c" gives key "a"
							// and value "b=c".
							propertykey 	=lines[i].substring(0, lines[i].indexOf("="));
						
							propertyvalue	=lines[i].substring(lines[i].indexOf("=")+1);
					
							BoundStatement bind = statement.bind(propertylist,propertykey,propertyvalue,date);
							
							session.execute(bind);
				     }
              } 
		} catch (Exception e) {
			e.printStackTrace();
			// A name without "Decode" also fails here, since substring gets an end index of -1;
			// rows inserted before a failure remain.
			throw new SynapseException("Property file " + propertyfilename + " not stored", e);
		}
		
		

	}
    
	
}
