/*
 * Base for the repository tests. The class rule's temporary folder is the home of one Jackrabbit
 * repository per test class, opened before the class and shut down after it. Each test logs in
 * anew, builds the PatchExample trees under a new test node and logs out again. Nothing is saved,
 * so logging out discards what a test built, and the next test can add test again.
 */
package org.talvovia.cms7.jcrdiff;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.talvovia.cms7.jcrdiff.content.jcr.JcrTreeNode;
import org.talvovia.cms7.jcrdiff.example.PatchExample;
import org.talvovia.cms7.jcrdiff.match.Matcher;
import org.talvovia.cms7.jcrdiff.match.MatcherContext;
import org.talvovia.cms7.jcrdiff.match.MatcherItemInfo;

/**
 * Opens a Jackrabbit repository in memory for each test class, and gives each test a session and
 * the two subtrees of PatchExample, /test/left/root and /test/right/root, left unsaved.
 */
public abstract class RepositoryTestCase {

    /**
     * Keeps items weighing from 0 up to below 1000, the same bounds PatchExample uses.
     */
    protected static final MatcherContext CONTEXT = new MatcherContext(0, 1000);

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    private static RepositoryImpl repository;

    protected Session session;
    protected Node test;
    protected Node left;
    protected Node right;

    @BeforeClass
    public static void openRepository() throws Exception {
        repository = PatchExample.openRepository(HOME.getRoot());
    }

    @AfterClass
    public static void closeRepository() {
        repository.shutdown();
    }

    @Before
    public void login() throws Exception {
        session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
        test = session.getRootNode().addNode("test");
        left = test.addNode("left").addNode("root");
        right = test.addNode("right").addNode("root");
        PatchExample.createTrees(left, right);
    }

    @After
    public void logout() {
        session.logout();
    }

    protected static MatcherItemInfo info(Node node) throws JcrDiffException {
        return new MatcherItemInfo(CONTEXT, new JcrTreeNode(node));
    }

    /** The infos of left and right, matched. */
    protected MatcherItemInfo[] matched() throws JcrDiffException {
        // Matching sets the pairs on the infos themselves; the source comes back at index 0 and
        // the result at index 1.
        MatcherItemInfo src = info(left);
        MatcherItemInfo res = info(right);
        new Matcher().match(src, res);
        return new MatcherItemInfo[] {src, res};
    }

    /**
     * Finds the first child by item name alone, so a node and a property with the same name are
     * not told apart; a missing child fails the test and names the parent's path.
     */
    protected static MatcherItemInfo child(MatcherItemInfo info, String name) {
        for (MatcherItemInfo child : info.getChildren()) {
            if (child.getItem().getName().equals(name)) {
                return child;
            }
        }
        throw new AssertionError("no child " + name + " under " + info.getPath());
    }
}
