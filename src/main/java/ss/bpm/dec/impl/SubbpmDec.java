/*
 * Decision that takes no action and always returns null, whatever the execution, parameters or
 * node description.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.bpm.BpmDecRunB;
import ss.bpm.dec.Dec;

/**
 * ssbpm 看起来没用
 */
@SuppressWarnings("deprecation")
public class SubbpmDec extends Dec {

    private static final long serialVersionUID = 1L;

    @Override
    public String doDecide(OpenExecution execution, Map<String, String> paramMap,BpmDecRunB descipt) throws Exception {
        return null;
    }
}
