// Stand-in for the jBPM 4 API (org.jbpm.api.listener.EventListener): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api.listener;

/** Class named by <event-listener class="..."/>; a new instance per event, fields injected. */
public interface EventListener {
	void notify(EventListenerExecution execution) throws Exception;
}
