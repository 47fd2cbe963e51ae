// Stand-in for the jBPM 4 API (org.jbpm.api.listener.EventListenerExecution): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api.listener;

import org.jbpm.api.model.OpenExecution;

public interface EventListenerExecution extends OpenExecution {
}
