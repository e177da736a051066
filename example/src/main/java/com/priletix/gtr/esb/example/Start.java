package com.priletix.gtr.esb.example;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.priletix.gtr.esb.task.ScheduleTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.apache.synapse.mediators.AbstractMediator;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Does the Synapse host's part for one run, as the ESB does from its configuration:
 * Start [FILE.cql ...] CLASS [name=value ...] [MEDIATOR-CLASS [name=value ...]]
 * The schema of the db module is applied first, then each CQL file, printing the rows it returns.
 * A name=value pair sets the bean property of the class before it, or else a message context property.
 * A mediator is initialised, mediates one message and is destroyed; ScheduleTask executes once,
 * injecting its message into the sequence named by sequenceName, which holds the mediator after it.
 * Every property of the mediated message is printed.
 */
public class Start {

	public static void main(String[] args) {
		try {
			run(args);
			System.exit(0); // the driver's threads would keep the JVM alive, as in a running ESB
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	static MessageContext run(String... args) throws Exception {
		Cluster cluster = Cluster.builder()
				.addContactPoint(System.getProperty("gtr.cassandra.host", "127.0.0.1"))
				.withPort(Integer.parseInt(System.getProperty("gtr.cassandra.port", "9042")))
				.build();
		Session session = cluster.connect();
		// The schema goes in before any CQL file, so the files can rely on its tables.
		applyCql(session, new Scanner(Start.class.getResourceAsStream("/gtr-schema.cql"), "UTF-8"));
		SynapseEnvironment se = new Axis2SynapseEnvironment(null, new SynapseConfiguration());
		MessageContext mc = se.createMessageContext();
		List<Object> parts = new ArrayList<Object>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// A bare argument ending in .cql is read as a file. Any other bare argument is a class
			// name, built with its no-arg constructor.
			if (eq < 0 && arg.endsWith(".cql")) {
				applyCql(session, new Scanner(new File(arg), "UTF-8"));
			} else if (eq < 0) {
				parts.add(Class.forName(arg).newInstance());
			} else {
				String name = arg.substring(0, eq), value = arg.substring(eq + 1);
				// A name=value pair given before any class throws IndexOutOfBoundsException.
				Object part = parts.get(parts.size() - 1);
				try {
					// A pair like status=DELAYED calls setStatus(String). Without such a setter it
					// becomes a message context property.
					part.getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class)
							.invoke(part, value);
				} catch (NoSuchMethodException e) {
					mc.setProperty(name, value);
				}
			}
		}
		// The setup cluster is closed before any part runs, because parts open their own
		// connections.
		cluster.close();
		// With only CQL files or no arguments, nothing is mediated and null is returned.
		if (parts.isEmpty()) {
			return null;
		}
		for (Object part : parts) {
			((ManagedLifecycle) part).init(se);
		}
		PrintProperties print = new PrintProperties();
		// When ScheduleTask comes first, the second class is the mediator its sequence wraps. The
		// print step follows it so the injected message is printed.
		if (parts.get(0) instanceof ScheduleTask) {
			ScheduleTask task = (ScheduleTask) parts.get(0);
			if (task.getSequenceName() != null) {
				SequenceMediator sequence = new SequenceMediator();
				sequence.addChild((Mediator) parts.get(1));
				sequence.addChild(print);
				se.getSynapseConfiguration().addSequence(task.getSequenceName(), sequence);
			}
			task.execute();
			// Waits up to a minute for work on the environment's executor, so parts are destroyed
			// only after it ends.
			ExecutorService workers = se.getExecutorService();
			workers.shutdown();
			workers.awaitTermination(1, TimeUnit.MINUTES);
		} else {
			((Mediator) parts.get(0)).mediate(mc);
			print.mediate(mc);
		}
		for (Object part : parts) {
			((ManagedLifecycle) part).destroy();
		}
		return print.printed;
	}

	/** Runs each statement of a CQL file, in the keyspace that is set, and prints the rows it returns. */
	static void applyCql(Session session, Scanner file) {
		// The \A delimiter reads the whole file as one token. Every whole word gtr is renamed to
		// the configured keyspace.
		String cql = file.useDelimiter("\\A").next().replaceAll("\\bgtr\\b", System.getProperty("gtr.cassandra.keyspace", "gtr"));
		for (String statement : cql.split(";")) {
			if (!statement.trim().isEmpty()) {
				for (Row row : session.execute(statement)) {
					System.out.println(row);
				}
			}
		}
	}

	/** Prints every property of the message, by name; OMElement values print as XML. */
	static class PrintProperties extends AbstractMediator {
		MessageContext printed;

		public boolean mediate(MessageContext mc) {
			for (Object name : mc.getPropertyKeySet()) {
				System.out.println(name + " = " + mc.getProperty((String) name));
			}
			// Keeps the last printed message so run can return it to the tests.
			printed = mc;
			return true;
		}
	}
}
