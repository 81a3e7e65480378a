/*
 * Callback told each applied operation and whether it succeeded.
 */
package org.talvovia.cms7.jcrdiff.patch;

import org.talvovia.cms7.jcrdiff.delta.Operation;

public interface PatchLog {
	void logOperation(Operation operation,boolean success);
}
