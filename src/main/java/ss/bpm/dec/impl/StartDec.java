/*
 * Builds a fresh BpmDecRunB from the values configured on this node and saves it as an execution
 * variable named by the node id plus "_DecisionDescription", always returning null.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.bpm.Bpm;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.Dec;

/**
 * 流程开始条件
 */
@SuppressWarnings("deprecation")
public class StartDec extends Dec {

    private static final long serialVersionUID = 1L;
    private String chain;
    private String dictName;
    private String scopeParm;
    private String nodeParm;
    private String isEach;
    private String servName;
    private String msgTitle;
    private String msgCont;
    private String rejNode;
    private String handleUrl;
    private String subbpmName;
    private String subbpmServName;
    private String aftServName;

    private String transmit;
    @Override
    public String doDecide(OpenExecution execution, Map<String, String> paramMap,BpmDecRunB descipt) throws Exception {
        BpmDecRunB newdescript = new BpmDecRunB();
        Bpm.fetchBpmDba();
        newdescript.nodeId = BpmU.rdNodeId(execution.getActivity().getName());
        // Values are copied unchanged except where names differ: scopeParm goes to dictParmStr,
        // nodeParm to nodeParmStr, and aftServName to subbpmAftServName.
        newdescript.dictName = dictName;
        newdescript.dictParmStr = scopeParm;
        newdescript.servName = servName;
        newdescript.msgTitle = msgTitle;
        newdescript.msgCont = msgCont;
        newdescript.chain = chain;
        // Only the exact lowercase string "true" turns isEach on; null, "TRUE" or "yes" all give
        // false.
        newdescript.isEach = "true".equals(isEach);
        newdescript.rejNode = rejNode;
        newdescript.subbpmName = subbpmName;
        newdescript.subbpmServName = subbpmServName;
        newdescript.subbpmAftServName = aftServName;
        newdescript.nodeParmStr = nodeParm;
        newdescript.handleUrl = handleUrl;
        newdescript.transmit = transmit;
        execution.setVariable(newdescript.nodeId + "_DecisionDescription", newdescript);
        return null;
    }

}
