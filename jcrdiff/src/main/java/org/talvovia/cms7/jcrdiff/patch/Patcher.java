package org.talvovia.cms7.jcrdiff.patch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.talvovia.cms7.jcrdiff.JcrDiffException;
import org.talvovia.cms7.jcrdiff.content.ChildId;
import org.talvovia.cms7.jcrdiff.content.Item;
import org.talvovia.cms7.jcrdiff.content.Node;
import org.talvovia.cms7.jcrdiff.content.Property;
import org.talvovia.cms7.jcrdiff.content.TreeItem;
import org.talvovia.cms7.jcrdiff.content.TreeNode;
import org.talvovia.cms7.jcrdiff.content.TreeProperty;
import org.talvovia.cms7.jcrdiff.delta.Delete;
import org.talvovia.cms7.jcrdiff.delta.Insert;
import org.talvovia.cms7.jcrdiff.delta.Move;
import org.talvovia.cms7.jcrdiff.delta.Operation;
import org.talvovia.cms7.jcrdiff.delta.Patch;
import org.talvovia.cms7.jcrdiff.delta.PatchItem;
import org.talvovia.cms7.jcrdiff.delta.Update;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a Patch to a TreeNode tree. The order is: deletes are parked, then operations are
 * grouped by parent path, then deletes are removed, then child positions are restored.
 */
public class Patcher {

    static final Logger log = LoggerFactory.getLogger(Patcher.class);

    /**
     * Handling of operations.
     */
    abstract class Action<T extends Operation> {

        private final T operation;
        private JcrDiffException jde;

        Action(T operation) {
            this.operation = operation;
            try {
                init(operation);
            }
            catch (JcrDiffException e) {
                jde = e;
            }
        }

        public final T getOperation() {
            return operation;
        }

        /**
         * Never throws JcrDiffException. Every outcome goes to the PatchLog, and the boolean
         * result lets the caller combine successes.
         */
        public final boolean apply(List<ChildId> path, TreeItem target, PatchLog logger) {
            if (jde != null) {
                logger.logOperation(operation,false);
                return false;
            } else {
                try {
                    apply(path, target);
                    logger.logOperation(operation,true);
                    return true;
                }
                catch (JcrDiffException e) {
                    logger.logOperation(operation,false);
                    log.error("Failed to execute operation",e);
                    return false;
                }
            }
        }

        protected abstract void init(T operation) throws JcrDiffException;

        protected abstract void apply(List<ChildId> path, TreeItem target) throws JcrDiffException;
    }

    class DeleteAction extends Action<Delete> {
        private TreeItem item;
        private List<ChildId> replacePath;
        private InsertAction replaceWith;

        DeleteAction(Delete delete) {
            super(delete);
        }

        @Override
        protected void init(Delete delete) throws JcrDiffException {
            // source path contains all ancestors, including root, so no need to append root here
            item = getTreeItem(delete.getSource().getPath());
        }

        @Override
        protected void apply(List<ChildId> path, TreeItem target) throws JcrDiffException {
            item.remove();
        }

        /**
         * Prepares a deletion. If attic is configured, the item will be moved to the attic. If an insert
         * replacing it was registered, that insert is applied.
         */
        boolean prepare(PatchLog logger) {
            if (item != null) {
                if (attic != null) {
                    try {
                        TreeNode parent = attic.addNode(UUID.randomUUID().toString());
                        item.moveTo(parent);
                    } catch (JcrDiffException e) {
                        log.warn("Could not move deleted node to attic", e);
                    }
                } else {
                    log.warn("No attic available to park deleted item " + getOperation().getSource().getPath());
                }
            }
            if (replaceWith != null) {
                TreeItem treeItem;
                try {
                    treeItem = getTreeItem(replacePath);
                } catch (JcrDiffException jde) {
                    logger.logOperation(replaceWith.getOperation(),false);
                    return false;
                }
                // The insert reports its own outcome to the logger, and its failure fails the
                // preparation.
                // defer notification of success to the replace action
                return replaceWith.apply(replacePath,treeItem,logger);
            }
            return true;
        }

        /**
         * Stores the parent path, since inserts apply to the parent node.
         */
        public void updateWith(List<ChildId> path, InsertAction action) {
            this.replacePath = path.subList(0,path.size()-1);
            this.replaceWith = action;
        }
    }

    class MoveAction extends Action<Move> {
        private TreeItem sourceItem;
        private List<ChildId> replacePath;
        private InsertAction replaceWith;

        MoveAction(Move move) {
            super(move);
        }

        @Override
        protected void init(Move move) throws JcrDiffException {
            // this path contains all ancestors, including root, so no need to append here.
            this.sourceItem = getTreeItem(move.getSource().getPath());
        }

        @Override
        protected void apply(List<ChildId> path, TreeItem targetItem) throws JcrDiffException {
            Move move = getOperation();
            sourceItem.moveTo(targetItem);

            // ensure target tree is updated as well
            target.put(move.getTarget().getPath(), sourceItem);

            // if an insert was planned at this path, apply it
            if (replaceWith != null) {
                // Unlike Action.apply, this call can throw. An insert failure therefore fails the
                // move as well.
                replaceWith.apply(replacePath,getTreeItem(replacePath));
            }

            if (log.isDebugEnabled()) {
                log.debug("Moving " + sourceItem + " to " + move.getTarget().getPath());
            }
        }

        public void updateWith(List<ChildId> path, InsertAction action) {
            this.replacePath = path.subList(0,path.size()-1);
            this.replaceWith = action;
        }
    }

    class InsertAction extends Action<Insert> {
        InsertAction(Insert insert) {
            super(insert);
        }

        @Override
        protected void init(Insert insert) {
        }

        @Override
        protected void apply(List<ChildId> path, TreeItem treeItem) throws JcrDiffException  {
            Insert insert = getOperation();
            insertInfo(insert.getTarget().getPath(),(TreeNode)treeItem, insert.getNodeInfo());
        }

        /**
         * Creates nodes recursively and records each under its target path. A node type of
         * "undefined" creates the node without an explicit type or mixins. A single-valued
         * property takes only values[0], so it must have at least one value.
         */
        private void insertInfo(List<ChildId> path, TreeNode node, PatchItem info) throws JcrDiffException {
            Item item = info.getItem();
            if (item instanceof Node) {
                Node childNode = (Node) item;
                TreeNode child;
                if (!"undefined".equals(item.getType())) {
                    child = node.addNode(item.getName(), childNode.getType(), childNode.getMixins());
                } else {
                    child = node.addNode(item.getName());
                }

                if (log.isDebugEnabled()) {
                    log.debug("Inserting " + child + " at " + path);
                }

                target.put(path, child);

                for (PatchItem childInfo : info.getChildren()) {

                    // childInfo.getPath() should always be size 1
                    ChildId childId = childInfo.getPath().get(0);
                    List<ChildId> childPath = new LinkedList<ChildId>(path);
                    childPath.add(childId);

                    insertInfo(childPath,child, childInfo);
                }
            } else {
                Property property = (Property) item;
                if (property.isMultiple()) {
                    node.setProperty(property.getName(), property.getType(), property.getValues());
                } else {
                    node.setProperty(property.getName(), property.getType(), property.getValues()[0]);
                }
            }
        }
    }

    class UpdateAction extends Action<Update> {

        private TreeItem treeItem;

        UpdateAction(Update update) {
            super(update);
        }

        @Override
        protected void init(Update update) throws JcrDiffException {
            // path already contains all ancestors, including root
            treeItem = getTreeItem(update.getSource().getPath());
        }

        @Override
        protected void apply(List<ChildId> path, TreeItem parent) throws JcrDiffException {
            Update update = getOperation();
            Item item = update.getItem();
            if (item instanceof Node) {
                TreeNode treeNode = (TreeNode)treeItem;
                treeNode.update((Node)item);

                // ensure target tree is updated as well
                target.put(update.getTarget().getPath(), treeNode);
                if (log.isTraceEnabled()) {
                    log.trace("Updating " + treeItem + " at "
                            + update.getTarget().getPath());
                }
            } else {
                treeItem.remove();

                Property property = (Property) item;
                if (property.isMultiple()) {
                    ((TreeNode)parent).setProperty(property.getName(), property.getType(), property.getValues());
                } else {
                    ((TreeNode)parent).setProperty(property.getName(), property.getType(), property.getValues()[0]);
                }
            }
        }
    }

    /**
     * Map of target paths to the tree items that moves, inserts and updates
     * placed there.
     */
    private Map<List<ChildId>, TreeItem> target;

    private TreeNode root;

    /**
     * Null means deleted items are removed without being parked.
     */
    private TreeNode attic;
    
    public Patcher(TreeNode root) {
    	this(root,null);
    }

    /**
     * Creates a Patcher. If deleted items are to be parked instead of lost, use the <code>attic</code>
     * parameter to provide a TreeNode for parking them.
     */
    public Patcher(TreeNode root, TreeNode attic) {
        this.target = new TreeMap<List<ChildId>, TreeItem>(new PathComparator());
        this.root = root;
        this.attic = attic;
    }

    public boolean applyPatch(Patch patch) {
    	return applyPatch(patch,new PatchLog() {
			public void logOperation(Operation operation, boolean success) {
				log.info("Action "+operation+" "+success);
			}
		});
    }
    
    /**
     * The result is false if any operation failed. Every operation is still attempted.
     */
    public boolean applyPatch(Patch patch, PatchLog patchLog) {
        boolean success = true;

        MoveSorter<Move> sorter = new MoveSorter<Move>();
        for (Operation operation : patch.getOperations()) {
            switch (operation.getType()) {
                case MOVE:
                    Move move = (Move) operation;
                    sorter.add(move.getSource().getPath(), move.getTarget().getPath(), move);
                    break;
                default:
            }
        }

        // the above MoveSorter will ensure correct processing order of the moves
        // whereas the moves treemap will hold all corresponding move actions
        TreeMap<List<ChildId>, MoveAction> moves = new TreeMap<List<ChildId>, MoveAction>(new PathComparator());
        // moveRoots has every move action that serves as a root for sub operations, such as updates, inserts and
        // moves of nodes have moved inside them
        TreeMap<List<ChildId>, MoveAction> moveRoots = new TreeMap<List<ChildId>, MoveAction>(new PathComparator());
        // Moves are iterated in MoveSorter order. moveRoots is keyed by each move's rewritten path
        // and moves by its source path. An Insert whose path equals a rewritten move path is
        // attached to that move below.
        for (Map.Entry<List<ChildId>,Move> moveEntry : sorter) {
            Move move = moveEntry.getValue();
            MoveAction action = new MoveAction(move);
            moveRoots.put(moveEntry.getKey(),action);
            moves.put(move.getSource().getPath(), action);
        }
        
        List<DeleteAction> deleteActions = new LinkedList<DeleteAction>();
        TreeMap<List<ChildId>, DeleteAction> deletes = new TreeMap<List<ChildId>, DeleteAction>(new PathComparator());
        for (Operation operation : patch.getOperations()) {
            switch (operation.getType()) {
                case DELETE:
                    Delete delete = (Delete) operation;
                    DeleteAction deleteAction = new DeleteAction(delete);
                    // The delete key is the parent counterpart's path plus the deleted item's last
                    // ChildId. This is the result-tree path where an Insert replacing it would
                    // land.
                    List<ChildId> path = new ArrayList<ChildId>(delete.getTarget().getPath());
                    List<ChildId> sourcePath = delete.getSource().getPath();
                    path.add(sourcePath.get(sourcePath.size()-1));
                    deletes.put(path,deleteAction);
                    deleteActions.add(deleteAction);
                    break;
                default:
            }
        }

        TreeMap<List<ChildId>, List<Action>> operations = new TreeMap<List<ChildId>, List<Action>>(new PathComparator());
        for (Operation operation : patch.getOperations()) {
            switch (operation.getType()) {
                case MOVE:
                    Move move = (Move) operation;
                    MoveAction action = moves.get(move.getSource().getPath());
                    List<ChildId> path = move.getTarget().getPath();
                    // strip last path element, as it is intrinsic to the move operation
                    path = path.subList(0,path.size()-1);
                    if (!operations.containsKey(path)) {
                        operations.put(path, new LinkedList<Action>());
                    }
                    operations.get(path).add(action);
                    break;
                case UPDATE:
                    Update update = (Update) operation;
                    path = update.getTarget().getPath();
                    // strip last path element, as it is intrinsic to the update operation
                    path = path.subList(0,path.size()-1);
                    if (!operations.containsKey(path)) {
                        operations.put(path, new LinkedList<Action>());
                    }
                    operations.get(path).add(new UpdateAction(update));
                    break;
                case INSERT:
                    Insert insert = (Insert)operation;
                    path = insert.getTarget().getPath();
                    InsertAction insertAction = new InsertAction(insert);
                    // An insert at a path taken by a move or a delete is applied by that action.
                    // This keeps the new and old items from colliding at the same path.
                    if (moveRoots.containsKey(path)) {
                        // let the move at this path apply the insert
                        MoveAction moveAction = moveRoots.get(path);
                        moveAction.updateWith(path, insertAction);
                    } else if (deletes.containsKey(path)) {
                        DeleteAction deleteAction = deletes.get(path);
                        deleteAction.updateWith(path, insertAction);
                    } else {
                        // strip last path element, as it is intrinsic to the insert operation
                        path = path.subList(0,path.size()-1);
                        if (!operations.containsKey(path)) {
                            operations.put(path, new LinkedList<Action>());
                        }
                        operations.get(path).add(insertAction);
                    }
                    break;
            }
        }

        // prepare registered delete actions: park the deleted items in the attic and apply
        // inserts that replace them
        for (Map.Entry<List<ChildId>, DeleteAction> deleteEntry : deletes.entrySet()) {
            // Runs before the grouped operations, so replaced items are out of the way first.
            success = deleteEntry.getValue().prepare(patchLog) && success;
        }
        deletes.clear();
        
        // Parents are visited in PathComparator order. If a parent cannot be resolved, all of its
        // actions are logged as failed and skipped.
        for (Map.Entry<List<ChildId>, List<Action>> entry : operations.entrySet()) {
            List<ChildId> path = entry.getKey();
            List<Action> actions = entry.getValue();

            TreeItem item = null;
            try {
                item = getTreeItem(path);
            } catch (JcrDiffException e) {
                log.error("Could not retrieve tree item", e);
                success = false;
            }

            if (item != null) {
                for (Action action : actions) {
                    success = action.apply(path,item,patchLog) && success;
                }
            } else {
                for (Action action : actions) {
                    patchLog.logOperation(action.getOperation(),false);
                }
            }
        }

        // now execute delete operations
        for (DeleteAction deleteAction : deleteActions) {
        	// Deletes run last. By then the items were possibly moved into the attic, so remove()
        	// takes them out of the attic.
        	success = deleteAction.apply(null,null,patchLog) && success;
        }
        
        
        // a Patch could conceivably touch many nodes inside a node not referenced in the Patch
        // in these cases ordering must be established manually by organising the moves, updates and inserts
        Comparator<ChildId> comparator = new Comparator<ChildId>() {
            public int compare(ChildId left, ChildId right) {
                return left.getPosition() - right.getPosition();
            }
        };
        TreeMap<List<ChildId>,Map<ChildId,TreeNode>>tree = new TreeMap<List<ChildId>,Map<ChildId,TreeNode>>(new PathComparator());
        // first sort the tree in a structure useful to quickly target the latest tree after all other operations have run
        // this is useful for nodes a move action moved inside of
        for (Map.Entry<List<ChildId>,TreeItem> entry : target.entrySet()) {
            List<ChildId> path = entry.getKey();
            // Only nodes below the root are repositioned. Properties have no order.
            if (path.size()>1 && entry.getValue() instanceof TreeNode) {
                List<ChildId> parentPath = path.subList(0,path.size()-1);
                if (!tree.containsKey(parentPath)) {
                    tree.put(parentPath, new TreeMap<ChildId, TreeNode>(comparator));
                }
                tree.get(parentPath).put(path.get(path.size()-1), (TreeNode)entry.getValue());
            }
        }
        // then re-apply the path target
        for (Map.Entry<List<ChildId>,Map<ChildId,TreeNode>> entry : tree.entrySet()) {
            // place each child on it's correct location
            for (Map.Entry<ChildId,TreeNode> childEntry : entry.getValue().entrySet()) {
                TreeNode node = childEntry.getValue();
                try {
                    // Siblings are set in ascending position order, so earlier placements are not
                    // shifted by later ones.
                    node.setPosition(childEntry.getKey().getPosition());
                } catch (JcrDiffException e) {
                    log.warn("Unable to position node to it's correct location");
                }
            }
        }
        
        return success;
    }

    /**
     * Retrieve a target tree item, which might not always perfectly map to the original path. This may be because a
     * previous element in the path involved an insert operation for an existing (moved) node. Going back to even earlier
     * paths may be in order.
     */
    private TreeItem getTreeItem(List<ChildId> path) throws JcrDiffException {

        // arrive at highest level of ancestor that exists
        try {
            List<ChildId> clone = new ArrayList<ChildId>(path);
            while (clone.size() > 0) {
                if (target.containsKey(clone)) {
                    return getTreeItem(target.get(clone), path.subList(clone.size(), path.size()));
                }
                clone = clone.subList(0,clone.size() - 1);
            }
            if (path.size() > 0) {
                // remove root
                return getTreeItem(root, path.subList(1, path.size()));
            } else {
                return root;
            }
        }
        catch (JcrDiffException jde) {
            throw new JcrDiffException("Could not find tree item "+path);
        }
    }

    /**
     * Nodes are numbered by order among node children. Properties get position -1. When no exact
     * match exists, the same-named child whose position is closest is used. Example: a node at
     * position 3 with no exact match and same-named siblings at 1 and 4 resolves to the one at 4,
     * distance 1. Ties keep the later child.
     */
    private TreeItem getTreeItem(TreeItem item, List<ChildId> path) throws JcrDiffException {
    	if(path.size()==0) {
    		return item;
    	}
        ChildId head = path.get(0);
        int position = -1;
        TreeMap<Integer,TreeItem> bestMatches = new TreeMap<Integer,TreeItem>();
        for (TreeItem child : item.getChildren()) {
        	ChildId id;
        	if(child instanceof TreeProperty) {
        		id = new ChildId(child.getItem().getName(),-1);
        	} else {
        		id = new ChildId(child.getItem().getName(),++position);
        	}
            if(id.equals(head)) {
                return getTreeItem(child,path.subList(1,path.size()));
            } else if (id.getName().equals(head.getName())) {
            	// candidate
            	bestMatches.put(Math.abs(position-head.getPosition()),child);
            }
        }
        // did not return, so determine whether to try to match on name (as a last resort, but signal a problem)
        if (bestMatches.size()>0) {
        	log.info("Unable to find exact match for " + head + ", closest match is " + bestMatches.keySet().iterator().next()+" entries off.");
        	TreeItem child = bestMatches.values().iterator().next(); 
            return getTreeItem(child,path.subList(1,path.size()));
        }
        throw new JcrDiffException("Tree item " + path + " was not found");
    }

}
