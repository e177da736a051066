/*
 * Scheduled Synapse task that, on each run, creates a new message context and injects it
 * asynchronously into a named sequence. init must store the environment before execute runs, and
 * the sequence name comes from the setter.
 */
package com.priletix.gtr.esb.task;

import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.task.Task;

public class ScheduleTask implements Task, ManagedLifecycle {

    private SynapseEnvironment se;

    private String sequenceName;

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    @Override
    public void init(SynapseEnvironment se) {
        this.se = se;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void execute() {

        if (sequenceName != null) {
            MessageContext msgCtx = se.createMessageContext();
            // Marks the injected message as one-way, so no response is expected.
            msgCtx.setProperty("OUT_ONLY", "true");
            SequenceMediator firstSeq = (SequenceMediator) se.getSynapseConfiguration().getSequence(sequenceName);
            se.injectAsync(msgCtx, firstSeq);
        } else {
            // Without a name, nothing is injected and the run only prints to standard output.
            System.out.println("Sequence Name not provided");
        }


    }
}
