package org.talvovia.cms7.jcrdiff;

/**
 * Thrown when a tree item cannot be read, changed or found while diffing or patching.
 */
public class JcrDiffException extends Exception {

    public JcrDiffException(final String message) {
        super(message);
    }

    public JcrDiffException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Takes the cause's own message, as JcrTreeProperty does for IO and repository failures while
     * reading values.
     */
    public JcrDiffException(final Throwable cause) {
        super(cause);
    }
}
