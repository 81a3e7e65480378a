/*
 * Runs the whole diff-and-patch path once, on a repository in a temporary folder. Two subtrees are
 * built and saved, then wrapped as MatcherItemInfos and matched. PatchFactory turns the match into
 * a Patch, and a Patcher applies it to the left subtree, reporting each operation as it goes. The
 * tests use the same openRepository, createTrees and print, but build their trees without saving
 * them.
 */
package org.talvovia.cms7.jcrdiff.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.talvovia.cms7.jcrdiff.content.Item;
import org.talvovia.cms7.jcrdiff.content.Property;
import org.talvovia.cms7.jcrdiff.content.jcr.JcrTreeNode;
import org.talvovia.cms7.jcrdiff.delta.Patch;
import org.talvovia.cms7.jcrdiff.match.Matcher;
import org.talvovia.cms7.jcrdiff.match.MatcherContext;
import org.talvovia.cms7.jcrdiff.match.MatcherItemInfo;
import org.talvovia.cms7.jcrdiff.match.PatchFactory;
import org.talvovia.cms7.jcrdiff.patch.Patcher;

/**
 * Diffs two subtrees of a Jackrabbit repository held in memory and patches the first into the
 * second, printing each operation with its outcome and both subtrees afterwards.
 */
public final class PatchExample {

    public static void main(String[] args) throws Exception {
        // The home folder is deleted in the finally block after shutdown, whether or not the run
        // fails.
        File home = Files.createTempDirectory("jcrdiff").toFile();
        RepositoryImpl repository = openRepository(home);
        try {
            Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
            Node example = session.getRootNode().addNode("example");
            Node left = example.addNode("left").addNode("root");
            Node right = example.addNode("right").addNode("root");
            createTrees(left, right);
            session.save();

            MatcherContext context = new MatcherContext(0, 1000);
            MatcherItemInfo src = new MatcherItemInfo(context, new JcrTreeNode(left));
            MatcherItemInfo res = new MatcherItemInfo(context, new JcrTreeNode(right));
            // match must run before createPatch, because the patch is built from the pairs that
            // match has set on both trees.
            new Matcher().match(src, res);
            Patch patch = new PatchFactory().createPatch(src, res);

            Patcher patcher = new Patcher(new JcrTreeNode(left), new JcrTreeNode(example.addNode("attic")));
            // The listener prints each operation as applied or failed; the overall flag is printed
            // after the session is saved.
            boolean success = patcher.applyPatch(patch,
                    (operation, applied) -> System.out.println(operation + ": " + (applied ? "applied" : "failed")));
            session.save();

            System.out.println("patch applied: " + success);
            System.out.println("patched " + left.getPath() + ":");
            // New infos read left again, so the listing shows its patched state next to the
            // unchanged right.
            System.out.print(print(new MatcherItemInfo(context, new JcrTreeNode(left)), "  "));
            System.out.println("result " + right.getPath() + ":");
            System.out.print(print(new MatcherItemInfo(context, new JcrTreeNode(right)), "  "));
            session.logout();
        } finally {
            repository.shutdown();
            FileUtils.deleteDirectory(home);
        }
    }

    /**
     * Opens a repository in memory from the repository.xml on the class path.
     */
    public static RepositoryImpl openRepository(File home) throws Exception {
        // Try-with-resources closes the configuration stream once the repository has been created.
        try (InputStream config = PatchExample.class.getResourceAsStream("/repository.xml")) {
            return RepositoryImpl.create(RepositoryConfig.create(config, home.getAbsolutePath()));
        }
    }

    /**
     * Fills two subtrees that differ by an edited property, a node moved to another parent, a
     * new node and a removed one.
     */
    public static void createTrees(Node left, Node right) throws RepositoryException {
        // Both roots get the same tags and folder, so these pair by equal ChildId.
        for (Node root : new Node[] {left, right}) {
            root.setProperty("tags", new String[] {"a", "b"});
            root.addNode("folder");
        }
        left.setProperty("title", "Old title");
        left.getNode("folder").addNode("doc").setProperty("text", "moved content");
        left.addNode("obsolete").setProperty("note", "gone");
        // Left's child nodes are folder[0], obsolete[1] and archive[2]; right's are folder[0],
        // archive[1] and fresh[2]. archive's ChildId therefore differs between the trees, and only
        // Matcher's second pass, which pairs by name and kind, can pair it.
        left.addNode("archive");

        right.setProperty("title", "New title");
        // doc sits under folder on the left and under archive on the right, with the same text in
        // both.
        right.addNode("archive").addNode("doc").setProperty("text", "moved content");
        Node fresh = right.addNode("fresh");
        fresh.addMixin("mix:title");
        ValueFactory factory = right.getSession().getValueFactory();
        // fresh carries a mixin and a binary, a long and a multi-valued property, so its insert
        // brings values of several types.
        fresh.setProperty("data", factory.createValue(factory.createBinary(
                new ByteArrayInputStream(new byte[] {0, 1, 2, (byte) 255}))));
        fresh.setProperty("count", 3L);
        fresh.setProperty("tags", new String[] {"x", "y"});
    }

    /**
     * One line an item, children indented: its ChildId, type, and mixins or values.
     */
    public static String print(MatcherItemInfo info, String indent) {
        // Recurses with two more spaces of indent per level; a property line adds "multiple" when
        // it is multi-valued, then its values, as in tags[-1] String multiple [a, b].
        Item item = info.getItem();
        StringBuilder out = new StringBuilder(indent).append(info.getChildId()).append(' ').append(item.getType());
        if (item instanceof Property) {
            Property property = (Property) item;
            out.append(property.isMultiple() ? " multiple " : " ").append(Arrays.toString(property.getValues()));
        } else {
            // Any item that is not a Property is read as a Node, to print its mixins.
            out.append(' ').append(((org.talvovia.cms7.jcrdiff.content.Node) item).getMixins());
        }
        out.append('\n');
        for (MatcherItemInfo child : info.getChildren()) {
            out.append(print(child, indent + "  "));
        }
        return out.toString();
    }
}
