package org.hippoecm.repository.api;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Stand-in for the repository's own node interface, which no registry serves. It holds only the
 * member that JcrTreeNode calls: a node that is its own canonical node is stored content, any
 * other is virtual.
 */
public interface HippoNode extends Node {

    /**
     * @return the stored node behind this one, or null when there is none
     */
    Node getCanonicalNode() throws RepositoryException;
}
