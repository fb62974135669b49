/*
 * Collects the shared-memory accesses made by one thread allocation and pairs them against another
 * thread's collection to find conflicts. Accesses are keyed by their field binding's key, and
 * array or collection-element accesses are keyed under ObjectAllocation.COLLECTION_ELEMENT.
 * mapping keeps the binding for each key, so analyseConflicts can walk every field this thread
 * touched and look up the same field in the other set. needsAnalysis first decides whether the two
 * threads are compared at all. Each access pair the given condition flags may then be dropped by a
 * happens-before check around thread creation, and the rest are merged into ConflictGroups keyed
 * by field and base objects.
 */
package sdr.analysis.conflict;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.WhileStatement;

import sdr.analysis.CONFIG;
import sdr.analysis.util.ASTUtils;
import sdr.analysis.util.CallGraphPathNode;
import sdr.analysis.util.ObjectAllocation;

public class SharedAccessesSet {
	
	/**
	 * Immutable shared empties returned when there is nothing to report; callers cannot add to
	 * them.
	 */
	private static final Set<SharedAccess> EMPTY_SET = Set.of();
	private static final List<ConflictGroup> EMPTY_LIST = List.of();

	/**
	 * Thread allocation whose accesses this set holds; comparisons use it to decide ordering and
	 * grouping.
	 */
	private ObjectAllocation thread;
	
	/**
	 * Counts distinct accesses: add raises it only when the access was not already in its field's
	 * set.
	 */
	private int size = 0;
	
	Map<String, Set<SharedAccess>> container = new HashMap<>();
	/**
	 * Field key to binding, with null stored under COLLECTION_ELEMENT; its values drive the field
	 * loop in analyseConflicts.
	 */
	Map<String, IVariableBinding> mapping = new HashMap<>();

	/**
	 * Property name under which a Statement node carries a Set of Statements it is known to
	 * precede; read by happensBefore.
	 */
	public static final String HAPPENS_BEFORE_RELATION_ATTRIBUTE_NAME = "happensBeforeSet";
	
	public SharedAccessesSet(ObjectAllocation thread) {
		this.thread = thread;
	}
	
	public int getSize() {
		return size;
	}
	
	/**
	 * Returns true only when both allocations are global; every other combination, including two
	 * allocations in the same thread context, yields false.
	 */
	private static boolean exclusiveThreads(ObjectAllocation t1, ObjectAllocation t2) {
		
		if (t1.isGlobal() && t2.isGlobal()) {
			return true;
		}
		
		if (t1.isGlobal() || t2.isGlobal()) {
			return false;
		}
		
		if (t1.getContext().getThreadContext() == t2.getContext().getThreadContext()) {
			for (CallGraphPathNode pathNode : t1.getPath()) {
				if (ASTUtils.isInLoop(pathNode.callingNode))
					return false;
			}
			return false;
		}
		
		return false;
	}
	
	/**
	 * Without context differentiation, two global threads are skipped, as is the same allocation
	 * id when it is not a loop allocation. With differentiation, a thread and its shadow
	 * counterpart are always compared. Otherwise both threads must be real, must be different
	 * objects, and must not both be global.
	 */
	public boolean needsAnalysis(SharedAccessesSet other) {
		if (!CONFIG.differentiateObjectAllocationsByContext) {
			return (this.thread.isGlobal() && other.thread.isGlobal()) || (this.getThread().getId() == other.getThread().getId() && this.getThread().isLoopAllocation() == false) ? false : true ;
		} else {
			// True when neither is global, both come from the same creation AST node and exactly
			// one of them is a shadow thread.
			boolean matchingShadowThread = !this.thread.isGlobal() && !other.thread.isGlobal() && this.thread.getCreation().getCorrespondingASTNode() == other.thread.getCreation().getCorrespondingASTNode() && this.thread.isShadowThread() == !other.thread.isShadowThread();
		
			if (matchingShadowThread)
				return true;
			
			boolean bothRealThreads = (thread.isShadowThread() == false && other.thread.isShadowThread() == false);
		
			if (!bothRealThreads)
				return false;
		
			boolean differentIds = (this.thread != other.thread);
		
			boolean exclusive = exclusiveThreads(this.thread,other.thread);
		
			if (bothRealThreads && differentIds && exclusive == false)
				return true;
		
			return false;
		}
	}
	
	/**
	 * An access with no field binding (an array or collection element) goes under
	 * COLLECTION_ELEMENT. Equal accesses are absorbed by the HashSet, so size is not raised for
	 * them.
	 */
	public void add(SharedAccess sharedAccess) {
		if (sharedAccess.getFieldBinding() == null) {
			if (container.computeIfAbsent(ObjectAllocation.COLLECTION_ELEMENT, f -> new HashSet<>()).add(sharedAccess)) {
				size++;
			}
			mapping.put(ObjectAllocation.COLLECTION_ELEMENT, null);
		}else {
			if (container.computeIfAbsent(sharedAccess.getFieldBinding().getKey(), f -> new HashSet<>()).add(sharedAccess)) {
				size++;
			}
			mapping.put(sharedAccess.getFieldBinding().getKey(), sharedAccess.getFieldBinding());
		}
	}
	
	public Set<SharedAccess> getAccessesForFieldName(IVariableBinding fieldBinding) {
		// A null binding reads the COLLECTION_ELEMENT bucket, matching how add stored it.
		return container.getOrDefault(fieldBinding == null ? ObjectAllocation.COLLECTION_ELEMENT : fieldBinding.getKey(), EMPTY_SET);
	}

	/**
	 * Walks up from the node itself to the nearest Statement, or returns null if there is none.
	 */
	public Statement getEnclosingStatement(ASTNode node) {
		while (node != null && !(node instanceof Statement))
			node = node.getParent();
		
		return node != null ? (Statement) node : null;
	}
	
	/**
	 * Starts at the parent, so a loop passed in is not returned for itself; gives the nearest
	 * enclosing for, do, while or enhanced-for, or null.
	 */
	public static Statement getParentLoopLikeStatement(ASTNode node) {
		node = node.getParent();
		while (node != null &&
				!(node instanceof ForStatement) &&
				!(node instanceof DoStatement) &&
				!(node instanceof WhileStatement) &&
				!(node instanceof EnhancedForStatement))
			node = node.getParent();
		
		return node != null ? (Statement) node : null;
	}
	
	/**
	 * Holds when stmt2 is in stmt1's recorded set, when stmt1 precedes a loop enclosing stmt2, or
	 * when a loop enclosing stmt1 precedes stmt2. Recursion climbs one loop at a time and stops at
	 * null. Example: if stmt2 sits in while loop W and stmt1's set contains W, the first recursive
	 * call returns true.
	 */
	public static boolean happensBefore(Statement stmt1, Statement stmt2) {
		if (stmt1 == null || stmt2 == null)
			return false;
		
		Object propertyValue = stmt1.getProperty(HAPPENS_BEFORE_RELATION_ATTRIBUTE_NAME);
		if (propertyValue != null) {
			Set<Statement> happensBeforeSet = (Set<Statement>) propertyValue;
			if (happensBeforeSet.contains(stmt2)) {
				return true;
			}
		}

		if (happensBefore(stmt1,getParentLoopLikeStatement(stmt2)))
			return true;

		if (happensBefore(getParentLoopLikeStatement(stmt1),stmt2))
			return true;
		
		return false;
	}
	
	/**
	 * For every field this set touched, each this/other access pair that the condition reports as
	 * conflicting is grouped, unless a creation-order check drops it first.
	 */
	public List<ConflictGroup> analyseConflicts(SharedAccessesSet other, SharedAccessConflictCondition conflictCondition) {
		if (!needsAnalysis(other)) {
			return EMPTY_LIST;
		}
		
		// Prints the compared thread ids to standard output for every pair that is analysed.
		System.out.println(this.thread.getId() + " <-> " + other.thread.getId());
		
		Map<String, ConflictGroup> map = new HashMap<>();

		for (IVariableBinding fieldBinding : mapping.values()) {
			if (fieldBinding != null && fieldBinding.getName().equals("running")) {
			}
	
			Set<SharedAccess> thisAccesses = getAccessesForFieldName(fieldBinding);
			Set<SharedAccess> otherAccesses = other.getAccessesForFieldName(fieldBinding);
			for (SharedAccess thisAccess : thisAccesses) {
				nextOtherAccess: for (SharedAccess otherAccess : otherAccesses) {

					if (conflictCondition.conflicting(thisAccess, otherAccess)) {
						// The first block applies when this thread created the other one. The
						// other thread's creator is the thread itself when its id is 0, else its
						// allocation's thread context. The access is skipped if it is shown to
						// happen before the creation, by call paths, statements or enclosing
						// loops.
						if (CONFIG.useNaiveHappensBeforeRelation) {
							// is other thread created after access?
							if (this.thread == (other.thread.getId() == 0 ? other.thread : other.thread.getContext().getThreadContext())) {
								// Any call-path node of the access preceding any node on the path
								// to the thread's allocation orders the access first.
								for (CallGraphPathNode nodeThreadAlloc : other.thread.getPath()) {
									for (CallGraphPathNode nodeAccessStmt : thisAccess.getCallPath()) {
										if (nodeAccessStmt.happensBefore(nodeThreadAlloc)) {
											continue nextOtherAccess;
										}
									}
								}
								Statement enclosingStmt = thisAccess.getEnclosingStatement();
								
								for (CallGraphPathNode nodeThreadAlloc: other.thread.getPath()) {
									// A creation path node that happens after the access's
									// statement also orders the access first.
									if (nodeThreadAlloc.happensAfter(enclosingStmt)) {
										continue nextOtherAccess;
									}
								}
								
								Statement nodeThreadAllocStmt = getEnclosingStatement(other.thread.getCreation().getCorrespondingASTNode());
								
								for (CallGraphPathNode nodeAccessStmt : thisAccess.getCallPath()) {
									if (nodeAccessStmt.happensBefore(nodeThreadAllocStmt)) {
										continue nextOtherAccess;
									}
								}
								
								// Statement-level check, loops included, between the access and
								// the statement creating the thread.
								if (happensBefore(enclosingStmt, nodeThreadAllocStmt)) {
									continue nextOtherAccess;
								}
							}
														
							// is this thread created after other access?
							if (other.thread == (this.thread.getId() == 0 ? this.thread : this.thread.getContext().getThreadContext())) {
								// Mirror of the block above with roles swapped, reached when the
								// other thread created this one.
								for (CallGraphPathNode nodeThreadAlloc : this.thread.getPath()) {
									for (CallGraphPathNode nodeAccessStmt : otherAccess.getCallPath()) {
										if (nodeAccessStmt.happensBefore(nodeThreadAlloc)) {
											continue nextOtherAccess;
										}
									}
								}
								
								Statement enclosingStmt = otherAccess.getEnclosingStatement();

								for (CallGraphPathNode nodeThreadAlloc : this.thread.getPath()) {
									if (nodeThreadAlloc.happensAfter(enclosingStmt)) {
										continue nextOtherAccess;
									}
								}

								Statement nodeThreadAllocStmt = getEnclosingStatement(this.thread.getCreation().getCorrespondingASTNode());
								
								for (CallGraphPathNode nodeAccessStmt : otherAccess.getCallPath()) {
									if (nodeAccessStmt.happensBefore(nodeThreadAllocStmt)) {
										continue nextOtherAccess;
									}
								}
								
								if (happensBefore(enclosingStmt, nodeThreadAllocStmt)) {
									continue nextOtherAccess;
								}
							}
						}
						
						// Accesses to the same field on the same base objects share one group; the
						// first pair creates it with this field and both threads.
						ConflictGroup group = map.computeIfAbsent(generateConflictGroupKey(thisAccess), k -> new ConflictGroup(fieldBinding, this.getThread(), other.getThread()));
						
						group.addParticipatingAccesses(thisAccess, this.getThread());
						group.addParticipatingAccesses(otherAccess, other.getThread());
					}
				}
			}
		}
		return new LinkedList<>(map.values());
	}

	/**
	 * The key is the field key, then the base objects' ids as strings, sorted and joined by |. For
	 * example, ids 12 and 3 on field key K give K|12|3, because "12" sorts before "3" as text.
	 */
	private String generateConflictGroupKey(SharedAccess access) {
		return (access.getFieldBinding() == null ? ObjectAllocation.COLLECTION_ELEMENT : access.getFieldBinding().getKey())
		+ "|" + access.getBaseObjects().stream().map(obj -> obj.getId() + "").sorted().collect(Collectors.joining("|"));
	}
	
	public ObjectAllocation getThread() {
		return this.thread;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Concatenates every access with no separator, in HashMap iteration order.
		for (SharedAccess sac : container.values().stream().flatMap(l -> l.stream()).collect(Collectors.toList())) {
			sb.append(sac);
		}
		return sb.toString();
	}

}
