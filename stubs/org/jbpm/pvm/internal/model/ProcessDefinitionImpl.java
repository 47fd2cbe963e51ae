// Stand-in for the jBPM 4 internals (org.jbpm.pvm.internal.model.ProcessDefinitionImpl): only the members ss calls;
// a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jbpm.api.ProcessDefinition;

/** One deployed version of a jPDL process; immutable once parsed (JpdlParser), shared between threads. */
public class ProcessDefinitionImpl implements ProcessDefinition {
	final String key;
	final String name;
	final int version;
	final String deploymentId;
	final Map<String, ActivityImpl> activities = new LinkedHashMap<>();
	/** process-level <on event="start|end"> listeners */
	final Map<String, List<HandlerDef>> listeners = new HashMap<>();
	ActivityImpl initial;

	ProcessDefinitionImpl(String key, String name, int version, String deploymentId) {
		this.key = key;
		this.name = name;
		this.version = version;
		this.deploymentId = deploymentId;
	}

	@Override
	public String getId() {
		return key + "-" + version;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public String getDeploymentId() {
		return deploymentId;
	}

	/** Activities by name. */
	public Map<String, ActivityImpl> getActivitiesMap() {
		return Collections.unmodifiableMap(activities);
	}

	/** Engine-internal: the root element's key attribute. */
	public String getKey() {
		return key;
	}

	List<HandlerDef> listeners(String event) {
		return listeners.getOrDefault(event, Collections.emptyList());
	}
}
