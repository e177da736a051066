/*
 * Turns Cassandra driver rows into Axiom XML trees that the processor mediator stores as
 * message-context properties. convertToXML maps failed-exception rows into a list under
 * ErrorRecords. The two getClientPropertiesMsg overloads build a ClientIDProperties element,
 * either from one client or PCC configuration row or from a list of default configuration rows. No
 * state is kept between calls; each method gets the Axiom factory and returns a new, unattached
 * element.
 */
package com.priletix.gtr.esb.rawmsgexceptionprocessor;

import com.datastax.driver.core.Row;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * Instances hold no fields, so one shared instance can serve any number of calls.
 */
public class FailedMessages {
	
	/**
	 * Builds an ErrorRecords element holding one record per failed message row.
	 * @param rows failed message rows, may be null
	 * @return OMElement
	 */
	public OMElement convertToXML(List<Row> rows){
	    
		OMFactory factory = OMAbstractFactory.getOMFactory();
		// The root is returned even when rows is null or empty, which gives an ErrorRecords
		// element with no children.
		OMElement errorRecords = factory.createOMElement("ErrorRecords", null);
		if(rows != null){
		    for(Row row:rows){
    	        	OMElement record = factory.createOMElement("record", null);
					OMElement pnrlocator = factory.createOMElement("pnrlocator", null);
					OMElement gds = factory.createOMElement("gds", null);
					OMElement componentname = factory.createOMElement("componentname", null);
					OMElement errorcode = factory.createOMElement("errorcode", null);
					OMElement restartpoint = factory.createOMElement("restartpoint", null);
					OMElement bookingpcc = factory.createOMElement("bookingpcc", null);
					OMElement clientdtl = factory.createOMElement("clientdtl", null);
					OMElement errorcategory = factory.createOMElement("errorcategory", null);
					OMElement errormessage = factory.createOMElement("errormessage", null);
					OMElement reporteddate = factory.createOMElement("reporteddate", null);
					OMElement retrycount = factory.createOMElement("retrycount", null);
					
					// Column names and element names differ here: the exceptionrecid column fills
					// pnrlocator and the source column fills gds, while every other element copies
					// the column of the same name.
					factory.createOMText(pnrlocator, row.getString("exceptionrecid"));
    		    	factory.createOMText(gds, row.getString("source"));
    		    	factory.createOMText(componentname, row.getString("componentname"));
    		    	factory.createOMText(errorcode, row.getString("errorcode"));
    		    	factory.createOMText(restartpoint, row.getString("restartpoint"));
    		    	factory.createOMText(bookingpcc, row.getString("bookingpcc"));
    		    	factory.createOMText(clientdtl, row.getString("clientdtl"));
    		    	factory.createOMText(errorcategory, row.getString("errorcategory"));
    		    	factory.createOMText(errormessage, row.getString("errormessage"));
    		    	// The formatter is created inside the loop, so it stays local to this call,
    		    	// which matters because SimpleDateFormat instances are not thread-safe; the
    		    	// pattern keeps millisecond precision.
    		    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    		    	String datestring = dateFormat.format(row.getDate("reporteddate"));
    		    	factory.createOMText( reporteddate, datestring );
    		    	// retrycount is read as an int column and written as its decimal text.
    		    	factory.createOMText(retrycount, String.valueOf(row.getInt("retrycount")));
    		    	
    				// Children are appended in a fixed order, and that is the order readers of
    				// each record see.
    				record.addChild(pnrlocator);
    				record.addChild(gds);
    				record.addChild(componentname);
    				record.addChild(errorcode);
    				record.addChild(restartpoint);
    				record.addChild(bookingpcc);
    				record.addChild(clientdtl);
    				record.addChild(errorcategory);
    				record.addChild(errormessage);
    				record.addChild(reporteddate);
    				record.addChild(retrycount);
    				errorRecords.addChild(record);
		    }
		}
		return errorRecords;
	}

	
	
	
	/**
	 * Builds ClientIDProperties from a single configuration row; a null row yields a bare element
	 * with neither the Id attribute nor any children.
	 */
	public OMElement getClientPropertiesMsg(Row row, String clientId){
	    
	    OMFactory factory = OMAbstractFactory.getOMFactory();
	    OMElement clientIDProperties = factory.createOMElement("ClientIDProperties", null);
	    
	    if(row != null){
	        if(clientId != null){
	            clientIDProperties.addAttribute(factory.createOMAttribute("Id", null, clientId));
	        }
	        
	    	OMElement dataCenterCode = factory.createOMElement("DataCenterCode", null);
	        factory.createOMText(dataCenterCode, row.getString("datacenter"));
        
	        clientIDProperties.addChild(dataCenterCode);
	        
	        // The column check lets this method accept rows whose result set has no emaildomain
	        // column; an empty value also leaves Domains out.
	        if(row.getColumnDefinitions().contains("emaildomain") && !(row.getString("emaildomain").equals(""))){
	        	OMElement domains = factory.createOMElement("Domains", null);
	        	
	        	// At most two Domain children are made: for a.com,b.com,c.com only a.com and b.com
	        	// are added, and a value without a comma becomes one Domain.
	        	if(row.getString("emaildomain").contains(",")){
	        		String[] parts = row.getString("emaildomain").split(",");
	        		OMElement domain = factory.createOMElement("Domain", null);
		        	factory.createOMText(domain, parts[0]);
		        	domains.addChild(domain);
		        	domain = factory.createOMElement("Domain", null);
		        	factory.createOMText(domain, parts[1]);
		        	domains.addChild(domain);
	        	}
	        	else{
	        		OMElement domain = factory.createOMElement("Domain", null);
	        		factory.createOMText(domain, row.getString("emaildomain"));
	        		domains.addChild(domain);
	        	}
	        	
	        	clientIDProperties.addChild(domains);
	        }
	        
	        // The resulting child order is DataCenterCode, then the optional Domains, then
	        // GTRPilot, then the optional country codes and Name.
	        OMElement gtrPilot = factory.createOMElement("GTRPilot", null);
	        factory.createOMText(gtrPilot, row.getString("scope"));
	        
	        clientIDProperties.addChild(gtrPilot);
	        
	        // An empty isocountrycode or diallingcode leaves its element out entirely rather than
	        // writing an empty one.
	        if(!row.getString("isocountrycode").equals("")){
	        	OMElement isoCountryCode = factory.createOMElement("ISOCountryCode", null);
		        factory.createOMText(isoCountryCode, row.getString("isocountrycode"));
		        
		        clientIDProperties.addChild(isoCountryCode);
	        }
	        if(!row.getString("diallingcode").equals("")){
	        	OMElement phoneCountryCode = factory.createOMElement("PhoneCountryCode", null);
		        factory.createOMText(phoneCountryCode, row.getString("diallingcode"));
		        
		        clientIDProperties.addChild(phoneCountryCode);
	        }
	        
	        // Name needs both the clientname column and a non-null value; an empty string is still
	        // written as an empty Name.
	        if(row.getColumnDefinitions().contains("clientname") && (row.getString("clientname") != null) ){
	        	
        		OMElement name = factory.createOMElement("Name", null);
		        factory.createOMText(name, row.getString("clientname"));
		        
		    	clientIDProperties.addChild(name);
		    }
	        
	        
	    }
	    
	    return clientIDProperties;
	}
	
/**
 * In this default-configuration variant, the first row's configvalue is taken as the data center
 * and the second row's as GTRPilot, so rows must hold at least two entries in that order; a null
 * list yields a bare element.
 */
public OMElement getClientPropertiesMsg(List<Row> rows, String clientId){
	    
	    OMFactory factory = OMAbstractFactory.getOMFactory();
	    OMElement clientIDProperties = factory.createOMElement("ClientIDProperties", null);
	    
	    if(rows != null){
	        if(clientId != null){
	            clientIDProperties.addAttribute(factory.createOMAttribute("Id", null, clientId));
	        }
	        
	    	OMElement dataCenterCode = factory.createOMElement("DataCenterCode", null);
	        factory.createOMText(dataCenterCode, rows.get(0).getString("configvalue"));
	        
	        OMElement gtrPilot = factory.createOMElement("GTRPilot", null);
	        factory.createOMText(gtrPilot, rows.get(1).getString("configvalue"));
	        
	        clientIDProperties.addChild(dataCenterCode);
		    clientIDProperties.addChild(gtrPilot);

	    }
	    
	    return clientIDProperties;
	}
}
