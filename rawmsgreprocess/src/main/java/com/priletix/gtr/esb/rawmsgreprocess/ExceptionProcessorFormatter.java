/*
 * Turns rows read from Cassandra into an Axiom XML tree whose root holds request elements, each
 * wrapping a rawmessages list of rawmsg entries. Each row becomes a rawmsg with gds and
 * recordlocator attributes plus bookingpcc, datacentercode, txndtl and two UTC date children. Rows
 * are grouped by position: up to 100 rows go into a single request, while larger lists are cut
 * into four requests of a quarter each, with the last request taking the remainder.
 */
package com.priletix.gtr.esb.rawmsgreprocess;

import com.datastax.driver.core.Row;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

public class ExceptionProcessorFormatter {
	
	
	/**
	 * Builds the tree in one pass; an empty list yields a root with no request children, since the
	 * chunk-closing checks run only inside the loop.
	 */
	public OMElement ConvertToXML(List<Row> rows){
		
		// i is the 1-based position of the current row and j the number of the chunk being filled.
		int i = 0,j=1;
		System.out.println(rows.size());
		// Chunk size for the split case; for 103 rows count is 25, so chunks close after rows 25,
		// 50 and 75, and the fourth holds rows 76 to 103.
		int count = (rows.size() / 4);
		//form the input xml
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // the dates carry the UTC marker Z
		OMFactory factory = OMAbstractFactory.getOMFactory();
        OMNamespace nsSequence = factory.createOMNamespace("http://ws.apache.org/ns/synapse", "");
        OMElement PnrEnricherProcessorRequests = factory.createOMElement("PnrEnricherProcessorRequests", nsSequence);
        OMElement rawmessages = factory.createOMElement("rawmessages",nsSequence);
        for (Row row : rows) {
				i++;
				OMElement rawmsg = factory.createOMElement("rawmsg",nsSequence);
				OMElement bookingpcc = factory.createOMElement("bookingpcc",nsSequence);
				OMElement datacentercode = factory.createOMElement("datacentercode",nsSequence);
				OMElement txndtl = factory.createOMElement("txndtl",nsSequence);
				OMElement receiveddate = factory.createOMElement("receiveddate",nsSequence);
				OMElement enrichmentdate = factory.createOMElement("enrichmentdate",nsSequence);
				
				if(row.getColumnDefinitions().contains("bookingpcc")){
					factory.createOMText(bookingpcc, row.getString("bookingpcc"));
				} else{
					// Used when the result set has no bookingpcc column.
					factory.createOMText(bookingpcc, "123456");
				}
				factory.createOMText(datacentercode, "01");
				factory.createOMText(txndtl, row.getString("txndtl"));
				
				// Without this column the receiveddate element is still added, but empty; the same
				// holds for enrichmentdate below.
				if (row.getColumnDefinitions().contains("pnrmodifieddate")) {
					String datestring = dateFormat.format(row.getDate("pnrmodifieddate"));
					factory.createOMText(receiveddate, datestring);
				}
				if (row.getColumnDefinitions().contains("enrichmentdate")) {
					String datestring = dateFormat.format(row.getDate("enrichmentdate"));
					factory.createOMText(enrichmentdate, datestring);
				}
				
				rawmsg.addAttribute(factory.createOMAttribute("gds", null,  row.getString("source")));
	            rawmsg.addAttribute(factory.createOMAttribute("recordlocator", null, row.getString("recordlocator")));

				rawmsg.addChild(bookingpcc);
				rawmsg.addChild(datacentercode);
				rawmsg.addChild(txndtl);
				rawmsg.addChild(receiveddate);
				rawmsg.addChild(enrichmentdate);
				
				rawmessages.addChild(rawmsg);
				
				// more than 100 rows are split into four requests; otherwise a single request holds all rows
				if (rows.size() > 100) {
	    			
	    			if ((i == (count*j)) && (j < 4)) {
	    				OMElement PnrEnricherProcessorRequest = factory.createOMElement("PnrEnricherProcessorRequest",nsSequence);
	    				PnrEnricherProcessorRequest.addChild(rawmessages);
	    				PnrEnricherProcessorRequests.addChild(PnrEnricherProcessorRequest);
	    				j++;
	    				// A fresh list starts the next chunk, so later rows are not appended to
	    				// the one already attached.
	    				rawmessages = factory.createOMElement("rawmessages",nsSequence);
	    			}
	    			
	    			// Closes the fourth chunk on the last row; since 3*count is below the size
	    			// whenever the size exceeds 100, this never falls on the same row as the third
	    			// split.
	    			if (j==4 && (i==rows.size())) {
	    				OMElement PnrEnricherProcessorRequest = factory.createOMElement("PnrEnricherProcessorRequest",nsSequence);
	    				PnrEnricherProcessorRequest.addChild(rawmessages);
	    				PnrEnricherProcessorRequests.addChild(PnrEnricherProcessorRequest);
	    				rawmessages = factory.createOMElement("rawmessages",nsSequence);
	    			}
	    		} else {
	    			
		    		if (i == rows.size()) {
		    			OMElement PnrEnricherProcessorRequest = factory.createOMElement("PnrEnricherProcessorRequest",nsSequence);
	    				PnrEnricherProcessorRequest.addChild(rawmessages);
	    				PnrEnricherProcessorRequests.addChild(PnrEnricherProcessorRequest);
		    		}
	    			
	    		}
			}
		
		return PnrEnricherProcessorRequests;
	}

}
