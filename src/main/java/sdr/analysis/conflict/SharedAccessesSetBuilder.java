/*
 * Walks the program from a main class's static entry method with a context-sensitive traversal.
 * Per thread allocation, it records each read or write of memory reachable by more than one
 * thread, together with the locks held at that point. setGraph and setAstMapping must be called
 * before build. Visitor callbacks push and pop lock sets around synchronized blocks and
 * synchronized calls, and open a fresh lock frame when a thread starts. Access nodes are routed to
 * handleExpression, which resolves base objects through the points-to graph and adds a
 * SharedAccess to the current thread context's set.
 */
package sdr.analysis.conflict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import sdr.analysis.CONFIG;
import sdr.analysis.pointsto.PointsToGraph;
import sdr.analysis.util.ASTMapping;
import sdr.analysis.util.AllocationContext;
import sdr.analysis.util.ContextSensitiveProgramTraversal;
import sdr.analysis.util.FieldAccessUtils;
import sdr.analysis.util.ObjectAllocation;

public class SharedAccessesSetBuilder {

    private PointsToGraph graph;
    private ASTMapping astMapping;
    /**
     * One frame per thread being traversed; each frame is a stack of lock sets with an empty set
     * at the bottom and one more per lock entered. Every push needs a matching pop.
     */
    private Stack<Stack<Set<ObjectAllocation>>> locks = new Stack<>();

    /**
     * Parallel to the lock stacks: one LockSituation per push, and the top one is attached to each
     * new access.
     */
    private Stack<LockSituation> lockSituations = new Stack<>();

    /**
     * One access set per thread allocation; handleExpression expects the current thread context's
     * set to exist already.
     */
    private Map<ObjectAllocation, SharedAccessesSet> sharedAccessesMap = new HashMap<>();
    private SharedAccessesSetBuilderVisitor visitor = new SharedAccessesSetBuilderVisitor();

    public void setGraph(PointsToGraph graph) {
        this.graph = graph;
    }

    public void setAstMapping(ASTMapping astMapping) {
        this.astMapping = astMapping;
    }

    /**
     * Resets the lock stacks, seeds the main thread's frame and set, traverses from the entry
     * method, and returns the sets of every thread met.
     */
    public List<SharedAccessesSet> build(String mainClassName) {
        //
        // prepare lock sets
        //
        locks.clear();
        lockSituations.clear();
        locks.push(new Stack<>());
        // start with an empty lock set
        locks.peek().push(Set.of());
        lockSituations.push(new LockSituation(locks.peek()));

        //
        // find entry method for the analyzed class
        //
        MethodDeclaration entryMethod = astMapping.getStaticEntryPoint(mainClassName);

        //
        // build shared accesses sets starting at entry
        //
        sharedAccessesMap.computeIfAbsent(graph.getDefaultContext().getThreadContext(), t -> new SharedAccessesSet(t));
        // The main thread's set is created before traversal so its accesses have somewhere to go;
        // the default context is where traversal starts.
        visitor.contextStack.push(graph.getDefaultContext());
        visitor.graph = graph;
        visitor.astMapping = astMapping;

        entryMethod.accept(visitor);

        return new ArrayList<SharedAccessesSet>(sharedAccessesMap.values());
    }

    private class SharedAccessesSetBuilderVisitor extends ContextSensitiveProgramTraversal {

    	/**
    	 * The lock set is everything the block's expression may point to in the current context,
    	 * held while its children are visited.
    	 */
    	@Override
    	public boolean visit(SynchronizedStatement node) {
    		AllocationContext context = contextStack.peek();
    		locks.peek().push(graph.getPointsToSet(node.getExpression(), context));
    		lockSituations.push(new LockSituation(locks.peek()));
    		return true;
    	}

    	@Override
    	public void endVisit(SynchronizedStatement node) {
    		// Pops in step with visit.
    		locks.peek().pop();
    		lockSituations.pop();
    	}

        @Override
        public void endVisit(SimpleName node) {
            // Names that are part of a qualified name or field access are skipped, because the
            // enclosing node is recorded as a whole.
            if (node.getParent() instanceof QualifiedName || node.getParent() instanceof FieldAccess) {
            } else {
                handleExpression(node, SharedAccess.ACCESS_TYPE.READ);
            }
        }

        @Override
        public void endVisit(QualifiedName node) {
            handleExpression(node, SharedAccess.ACCESS_TYPE.READ);
        }

        @Override
        public void endVisit(FieldAccess node) {
        	if (node.toString().contains("red")) {

        	}
            handleExpression(node, SharedAccess.ACCESS_TYPE.READ);
        }

        @Override
        public void endVisit(ArrayAccess node) {
            handleExpression(node, SharedAccess.ACCESS_TYPE.READ);
        }

        @Override
        public void endVisit(PostfixExpression node) {
            // Postfix is only ++ or --, which both store, so it counts as a write.
            handleExpression(node.getOperand(), SharedAccess.ACCESS_TYPE.WRITE);
        }

        /**
         * Only ++ and -- modify the operand; other prefix operators such as ! or - only read it.
         */
        @Override
        public void endVisit(PrefixExpression node) {
            if (node.getOperator() != PrefixExpression.Operator.DECREMENT
                    && node.getOperator() != PrefixExpression.Operator.INCREMENT) {
                handleExpression(node.getOperand(), SharedAccess.ACCESS_TYPE.READ);
            } else {
                handleExpression(node.getOperand(), SharedAccess.ACCESS_TYPE.WRITE);
            }
        }

        @Override
    	protected void beforeStaticMethodInvocation(MethodInvocation node, IMethodBinding binding) {
    		// A static synchronized method locks on its class, represented by the graph's
    		// type-literal object for the declaring class.
    		if (Modifier.isSynchronized(binding.getModifiers())) {
    			locks.peek().push(Set.of(graph.getTypeLiteral(binding.getDeclaringClass())));
    			lockSituations.push(new LockSituation(locks.peek()));
    		}
    	}

        @Override
    	protected void afterStaticMethodInvocation(MethodInvocation node, IMethodBinding binding) {
    		if (Modifier.isSynchronized(binding.getModifiers())) {
    			locks.peek().pop();
    			lockSituations.pop();
    		}
    	}

    	@Override
    	protected void beforeObjectMethodInvocation(MethodInvocation node, IMethodBinding binding, ObjectAllocation target) {
    		// An instance synchronized method locks on the receiver allocation the traversal
    		// resolved.
    		if (Modifier.isSynchronized(binding.getModifiers())) {
    			locks.peek().push(Set.of(target));
    			lockSituations.push(new LockSituation(locks.peek()));
    		}
    	}

    	@Override
    	protected void afterObjectMethodInvocation(MethodInvocation node, IMethodBinding binding, ObjectAllocation target) {
    		if (Modifier.isSynchronized(binding.getModifiers())) {
    			locks.peek().pop();
    			lockSituations.pop();
    		}
    	}

    	@Override
    	protected void beforeSuperMethodInvocation(SuperMethodInvocation node, IMethodBinding binding, ObjectAllocation target) {
    		// Super calls lock on the target object in the same way.
    		if (Modifier.isSynchronized(binding.getModifiers())) {
    			locks.peek().push(Set.of(target));
    			lockSituations.push(new LockSituation(locks.peek()));
    		}
    	}

    	@Override
    	protected void afterSuperMethodInvocation(SuperMethodInvocation node, IMethodBinding binding, ObjectAllocation target) {
    		if (Modifier.isSynchronized(binding.getModifiers())) {
    			locks.peek().pop();
    			lockSituations.pop();
    		}
    	}

        @Override
        public void endVisit(Assignment node) {
        	if (node.toString().contains("+=") && node.toString().contains("red")) {
        	}
            handleExpression(node.getLeftHandSide(), SharedAccess.ACCESS_TYPE.WRITE);
        }

        /**
         * Without an initializer, the fragment's children, name included, are not visited, so a
         * plain declaration records nothing.
         */
        @Override
        public boolean visit(VariableDeclarationFragment node) {
            // only consider fragments with an initializer (declaration + assignment)
            if (node.getInitializer() != null) {
                return true;
            }
            return false;
        }

        @Override
        public void endVisit(VariableDeclarationFragment node) {
            // A declaration with an initializer counts as a write to the declared name.
            if (node.getInitializer() != null) {
                handleExpression(node.getName(), SharedAccess.ACCESS_TYPE.WRITE);
            }
        }

		/**
		 * A started thread gets its own frame holding only an empty lock set, so locks held by the
		 * starting code do not carry into its body. Its access set is created before the body is
		 * traversed.
		 */
		@Override
		protected void beforeThreadStarts(ObjectAllocation thread) {
            //
            // prepare lock sets
            //
            SharedAccessesSetBuilder.this.locks.push(new Stack<>());
            // start with an empty lock set
            SharedAccessesSetBuilder.this.locks.peek().push(Set.of());
            SharedAccessesSetBuilder.this.lockSituations.push(new LockSituation(SharedAccessesSetBuilder.this.locks.peek()));

			sharedAccessesMap.computeIfAbsent(thread, t -> new SharedAccessesSet(t));
		}

		@Override
		protected void afterThreadStarts(ObjectAllocation thread) {
			// Drops the thread's frame, restoring the starter's locks.
			SharedAccessesSetBuilder.this.locks.pop();
            SharedAccessesSetBuilder.this.lockSituations.pop();
		}
    }


    /**
     * Records one access of node with the given type in the current context, unless a heuristic
     * excludes it or no shared base object remains.
     */
    private void handleExpression(Expression node, SharedAccess.ACCESS_TYPE accType) {
        AllocationContext context = visitor.contextStack.peek();

		//
		// DEVELOPER HEURISTICS:
		//   developers typically only initialize the threadSafe fields of an object in its constructor
		//
        // ignore field assignments in constructors
		if (CONFIG.ignoreAssignmentsInConstructors) {
			// search for enclosing parent type body declaration
			ASTNode parent = node.getParent();
			Assignment assignment = null;
			// Climbs to the nearest enclosing type, method, initializer or field declaration,
			// remembering the innermost Assignment on the way.
			while (
					parent != null
					&& !(parent instanceof TypeDeclaration)
					&& !(parent instanceof MethodDeclaration)
					&& !(parent instanceof Initializer)
					&& !(parent instanceof FieldDeclaration)
			) {
				if (parent instanceof Assignment && assignment == null) {
					assignment = (Assignment) parent;
				}
				parent = parent.getParent();
			}

			// check if inside method
			if (parent instanceof MethodDeclaration) {
				IMethodBinding binding = ((MethodDeclaration) parent).resolveBinding();
				// if inside constructor
				if (binding.isConstructor() && assignment != null && assignment.getLeftHandSide() == node) {
					// Reached only when the node is exactly that assignment's left side in a
					// constructor. In this.f = g the write to this.f can be dropped, but the read
					// of g is not. The field must be an object field of the constructor's own
					// class, compared on generic declarations.
					IVariableBinding varBinding = FieldAccessUtils.getIVariableBinding(assignment.getLeftHandSide());
					// check if assignment to object field of "this"
					if (varBinding != null
							&& FieldAccessUtils.isObjectField(varBinding)
							&& varBinding.getDeclaringClass().getTypeDeclaration().isEqualTo(binding.getDeclaringClass().getTypeDeclaration())) {
						return;
					}
				}
			}

			// skip initializers and field declarations
			if (parent instanceof Initializer) {
				// Anything inside an initializer block or a field declaration is dropped, reads
				// included.
				return;
			}
            if (parent instanceof FieldDeclaration) {
                return;
            }
		}

        Set<ObjectAllocation> baseObjects;
        IVariableBinding variableBinding;
        // An array element access is attributed to every array object the array expression may
        // point to, unfiltered, and its null binding files it under COLLECTION_ELEMENT. Other
        // accesses keep only base objects seen by more than one thread.
        if (node instanceof ArrayAccess) {
            // for array accesses, the array itself is shared
            baseObjects = graph.getPointsToSet(((ArrayAccess) node).getArray(), context);
            // no variable binding
            variableBinding = null;
        } else {
            // TODO: must also exclude string objects, enums and other notOfInterest ObjectAllocations
            baseObjects = FieldAccessUtils
                    .getBaseObjectsOfFieldAccess(node, context, graph)
                    .stream()
                    .filter(obj -> obj.getAccessingThreads().size() > 1)
                    .collect(Collectors.toSet());
            variableBinding = FieldAccessUtils.getIVariableBinding(node);
        }
        // Nothing is recorded when no base object remains.
        if (baseObjects.size() > 0) {
            final SharedAccess sac = new SharedAccess(
            		variableBinding,
            		baseObjects,
            		accType,
            		lockSituations.peek(),
            		context.getThreadContext(),
            		node
        	);
            // analyseConflicts later uses the call path for its creation-order checks.
            sac.setCallPath(visitor.getCurrentCallPath());
            // get relies on the set having been created by build or beforeThreadStarts.
            sharedAccessesMap.get(context.getThreadContext()).add(sac);
        }
    }
}
