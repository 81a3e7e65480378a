package org.talvovia.cms7.jcrdiff.delta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The operations that turn a source tree into a result tree, with the paths of both roots.
 */
public final class Patch {

    private String source;
    private String target;
    private final List<Operation> operations = new ArrayList<Operation>();

    public void setSource(String source) {
        this.source = source;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void addOperation(Operation operation) {
        operations.add(operation);
    }

    public List<Operation> getOperations() {
        // Callers get a read-only view. Operations are added only through addOperation, and they
        // stay in the order given.
        return Collections.unmodifiableList(operations);
    }
}
