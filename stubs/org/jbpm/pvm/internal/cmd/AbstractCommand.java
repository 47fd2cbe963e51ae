// Stand-in for the jBPM 4 internals (org.jbpm.pvm.internal.cmd.AbstractCommand): only what ss uses
// (a base class for its commands); a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.cmd;

import org.jbpm.api.cmd.Command;

/** Base class of commands run through ProcessEngine.execute. */
public abstract class AbstractCommand<T> implements Command<T> {
}
