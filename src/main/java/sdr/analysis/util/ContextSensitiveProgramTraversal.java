/*
 * Runs an interprocedural, context-sensitive walk over Eclipse JDT syntax trees. At each method
 * call or object creation it resolves the possible receivers through the points-to graph, pushes
 * an allocation context (receiver object plus thread) and visits the callee's declaration.
 * contextStack, callPathStack and isInLoopStack are shared across nested visits, so every push has
 * a matching pop on the same path. The graph and astMapping must be set, and a context pushed,
 * before traversal starts, since each handler peeks at contextStack. Subclasses observe the walk
 * through the empty protected hooks.
 */
package sdr.analysis.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.WhileStatement;

import sdr.analysis.CONFIG;
import sdr.analysis.pointsto.PointsToGraph;

public class ContextSensitiveProgramTraversal extends ASTVisitor {

	/**
	 * Top entry is the receiver and thread context of the code being visited; the constructor does
	 * not push one.
	 */
	public Stack<AllocationContext> contextStack = new Stack<>();
	/**
	 * Number of loop bodies currently being visited; each loop visit increments it just before its
	 * body and endVisit decrements it.
	 */
	public int loopCounter = 0;
	/**
	 * One entry per call in progress, marking whether that call counts as inside a loop;
	 * endVisit(ClassInstanceCreation) reads the top to decide whether an allocation is a loop
	 * allocation.
	 */
	public Stack<Boolean> isInLoopStack = new Stack<>();
	
	public PointsToGraph graph;
	public ASTMapping astMapping;

	/**
	 * Each list is the call path within one thread: a list is pushed when a thread's run method is
	 * analysed, and each handled call appends a node and removes the last one when it returns.
	 */
	public Stack<List<CallGraphPathNode>> callPathStack = new Stack<>();

	public ContextSensitiveProgramTraversal() {
		callPathStack.push(new LinkedList<CallGraphPathNode>());
		// The initial path starts with a root node that has no object, so getCurrentCallPath never
		// starts empty.
		callPathStack.peek().add(new CallGraphPathNode(null));
		
		// ignoredPackages is declared below, but field initializers run before the constructor
		// body, so the set already exists here.
		this.ignoredPackages.add("edu.ucla.cs.compilers.avrora.avrora.syntax");
		this.ignoredPackages.add("avrora.syntax");
		this.ignoredPackages.add("cck.parser");
		this.ignoredPackages.add("cck.test");
	}
	
	public Set<String> ignoredPackages = new HashSet<>();

	public boolean isInLoop() {
		if (this.loopCounter > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returning false keeps nested class bodies out of the enclosing traversal; their members are
	 * visited only when a creation or call explicitly reaches them.
	 */
	@Override
	public boolean visit(AnonymousClassDeclaration node) {
		return false;
	}

	@Override
	public boolean visit(TypeDeclaration node) {
		return false; // We should not enter type declarataions from parent. They have to be handled explicitely.
	}

	/**
	 * handleMethodCall visits a callee body only when enter accepts the method and context pair,
	 * and calls leave afterwards.
	 */
	public MethodVisitorGuard recursionGuard = new MethodVisitorGuard();

	/**
	 * Models the implicit super() of a constructor without an explicit super(...) or this(...).
	 * The superclass's instance initializers and its zero-parameter constructors run in the same
	 * context, because the same object is being built. As an endVisit, this runs after the
	 * constructor's own body.
	 */
	@Override
	public void endVisit(MethodDeclaration node) {

		AllocationContext context = contextStack.peek();

		if (isImplicitSuperConstructorInvocation(node)) {

			ITypeBinding superClass = node.resolveBinding().getDeclaringClass().getSuperclass();

			for (IMethodBinding method : superClass.getDeclaredMethods()) {
				if (MethodBindingUtils.isDefaultConstructor(method)) {

					for (BodyDeclaration bodyDecl : astMapping
							.getInstanceInitializers(method.getDeclaringClass().getTypeDeclaration())) {
						bodyDecl.accept(this);
					}

					// handleMethodCall appends no path node for constructors but removes the last
					// node on return, so the caller appends one first.
					callPathStack.peek().add(new CallGraphPathNode(null, node));
					handleMethodCall(method, context, context, null, List.of());
				}

			}

		}

	}

	/**
	 * check if the same object is created in the context chain more then limit of
	 * times
	 */

	private boolean isTooMuchRecursion(AllocationContext context, ITypeBinding binding) {

		// Walks outward through the receivers that created each other, counting those of the
		// requested type. The outermost object, whose context is null, is not checked. With a
		// limit of 2 and the chain T, U, T, root, creating another T counts the first T (1), skips
		// U, and the second T (2) returns true.
		ObjectAllocation objectContext = context.getObjectContext();

		int counter = 0;
		while (objectContext.getContext() != null) {

			if (objectContext.getTypeBinding().isEqualTo(binding)) {
				counter++;

				if (counter == CONFIG.objectCreationRecursionLimit) {
					return true;
				}
			}

			objectContext = objectContext.getContext().getObjectContext();
		}

		return false;
	}

	/**
	 * Initializers, condition and updaters are visited once, outside the loop count; only the body
	 * is counted. Returning false stops the default traversal from visiting the children again,
	 * while endVisit still runs and decrements the counter.
	 */
	@Override
	public boolean visit(ForStatement node) {

		if (node.initializers() != null) {
			for (Expression expr : (List<Expression>) node.initializers()) {
				expr.accept(this);
			}
		}

		if (node.getExpression() != null) {
			node.getExpression().accept(this);
		}

		if (node.updaters() != null) {
			for (Expression expr : (List<Expression>) node.updaters()) {
				expr.accept(this);
			}
		}

		loopCounter++;
		node.getBody().accept(this);

		return false;

	}

	@Override
	public void endVisit(ForStatement node) {
		loopCounter--;
	}

	/**
	 * Follows the same pattern as the for loop: the iterated expression is outside the loop count
	 * and the body is inside it.
	 */
	@Override
	public boolean visit(EnhancedForStatement node) {

		node.getExpression().accept(this);

		loopCounter++;
		node.getBody().accept(this);

		return false;

	}

	@Override
	public void endVisit(EnhancedForStatement node) {
		loopCounter--;
	}

	@Override
	public boolean visit(WhileStatement node) {

		node.getExpression().accept(this);

		loopCounter++;
		node.getBody().accept(this);

		return false;

	}

	@Override
	public void endVisit(WhileStatement node) {
		loopCounter--;
	}

	@Override
	public boolean visit(DoStatement node) {
		// The condition is visited before the body, although it is evaluated after; the visit
		// order does not follow execution order.
		node.getExpression().accept(this);

		loopCounter++;
		node.getBody().accept(this);

		return false;

	}

	@Override
	public void endVisit(DoStatement node) {
		loopCounter--;
	}

	/**
	 * Runs after the arguments have been visited. The creation site and current context select the
	 * allocated object, then its initializers and constructor are visited with that object as
	 * receiver. Creation stops when the same type already appears too often in the chain of
	 * creating objects.
	 */
	@Override
	public void endVisit(ClassInstanceCreation node) {

		AllocationContext context = contextStack.peek();

		if (isTooMuchRecursion(context, node.resolveTypeBinding())) {
			return;
		}

		ObjectAllocationFactory.ObjectCreation creation = new ObjectAllocationFactory.ObjectCreation(node);

		// ---------------------------------------------------------------

		ObjectAllocation newObj = graph.getInstanceObject(creation, context);
		onObjectCreation(node, newObj, context);
		AllocationContext newContext = new AllocationContext(newObj, context.getThreadContext());

		// handle heap allocated anonymous variables
		contextStack.push(newContext);
		for (BodyDeclaration bodyDecl : astMapping
				.getInstanceInitializers(node.resolveTypeBinding().getTypeDeclaration())) {
			bodyDecl.accept(this);
		}
		contextStack.pop();

		callPathStack.peek().add(new CallGraphPathNode(null, node));
		// formalsContext is the new object, while the arguments are evaluated in the creator's
		// context.
		handleMethodCall(node.resolveConstructorBinding(), newContext, context, null, node.arguments());

		// Without context differentiation, a loop allocation is only marked on the object and no
		// second allocation is made.
		if (CONFIG.differentiateObjectAllocationsByContext == false) {
			newObj.isUnderstoodAsLoopAllocation = (isInLoopStack.size() > 0 && isInLoopStack.peek() == true)
					|| newObj.isLoopAllocation();
		}

		// With context differentiation, a loop allocation also gets a second allocation from the
		// shadow creation of the same site, with its own initializer and constructor pass.
		if (CONFIG.differentiateObjectAllocationsByContext
				&& ((isInLoopStack.size() > 0 && isInLoopStack.peek() == true) || newObj.isLoopAllocation())) {

			if (newObj.getCreation().resolveTypeBinding().getName().equals("Thread")) {
			}

			ObjectAllocationFactory.ObjectCreation shadow = newObj.getCreation().getLoopShadowCreation();

			ObjectAllocation shadowObject = graph.getInstanceObject(shadow, context);
			onObjectCreation(node, shadowObject, context);
			AllocationContext newShadowContext = new AllocationContext(shadowObject, context.getThreadContext());

			// handle heap allocated anonymous variables
			contextStack.push(newShadowContext);
			for (BodyDeclaration bodyDecl : astMapping
					.getInstanceInitializers(node.resolveTypeBinding().getTypeDeclaration())) {
				bodyDecl.accept(this);
			}
			contextStack.pop();

			callPathStack.peek().add(new CallGraphPathNode(null, node));
			handleMethodCall(node.resolveConstructorBinding(), newShadowContext, context, null, node.arguments());

		}
	}

	/**
	 * super(...) runs on the same object, so both contexts are the current one; the superclass's
	 * instance initializers are visited before its constructor.
	 */
	@Override
	public void endVisit(SuperConstructorInvocation node) {

		AllocationContext context = contextStack.peek();

		callPathStack.peek().add(new CallGraphPathNode(null, node));

		for (BodyDeclaration bodyDecl : astMapping.getInstanceInitializers(
				node.resolveConstructorBinding().getDeclaringClass().getTypeDeclaration())) {
			bodyDecl.accept(this);
		}

		handleMethodCall(node.resolveConstructorBinding(), context, context, null, node.arguments());

	}

	@Override
	public void endVisit(ConstructorInvocation node) {

		AllocationContext context = contextStack.peek();

		callPathStack.peek().add(new CallGraphPathNode(null, node));

		// Pushing false means allocations inside the delegated constructor are not counted as loop
		// allocations because of an outer loop entry.
		isInLoopStack.push(false);
		handleMethodCall(node.resolveConstructorBinding(), context, context, null, node.arguments());
		isInLoopStack.pop();

	}
	
	/**
	 * For example, a constructor with an empty body returns true, one starting with super(a) or
	 * this() returns false, and any non-constructor returns false.
	 */
	private boolean isImplicitSuperConstructorInvocation(MethodDeclaration node) {

		// a constructor that does not start with an explicit super(...) or this(...)
		// call implicitly invokes the super constructor
		
		if (node.isConstructor()) {
			final List<Statement> statements = node.getBody().statements();
			
			if (statements.size() != 0 &&
				(statements.get(0) instanceof SuperConstructorInvocation || 
				 statements.get(0) instanceof ConstructorInvocation)) {

				return false;
			}

			return true;
		}
		
		return false;
		
	}

	@Override
	public void endVisit(SuperMethodInvocation node) {

		AllocationContext context = contextStack.peek();

		// The receiver of a super call is the current object, and no virtual dispatch is done, so
		// there is exactly one target.
		ObjectAllocation targetObject = context.getObjectContext();
		// a super call is bound statically, to the method above the calling class
		IMethodBinding resolvedMethod = node.resolveMethodBinding();

		if (resolvedMethod == null) {
			return;
		}

		beforeSuperMethodInvocation(node, resolvedMethod, targetObject);

		boolean isInLoop = ASTUtils.isInLoop(node);

		// Pushes only when the call is syntactically in a loop; otherwise calls inside see the
		// caller's top entry unchanged.
		if (isInLoop) {
			isInLoopStack.push(true);
		}

		handleMethodCall(resolvedMethod, new AllocationContext(targetObject, context.getThreadContext(), null), context, null, node.arguments());

		if (isInLoop) {
			isInLoopStack.pop();
		}

		afterSuperMethodInvocation(node, resolvedMethod, targetObject);

		super.endVisit(node);

	}

	@Override
	public void endVisit(MethodInvocation node) {

		AllocationContext context = contextStack.peek();

		Expression expr = node.getExpression();
		IMethodBinding methodBinding = node.resolveMethodBinding();

		if (!Modifier.isStatic(methodBinding.getModifiers())) {

			// Without an explicit receiver, the object in scope that declares the method is the
			// only target; otherwise every object the receiver expression may point to is a
			// target.
			Set<ObjectAllocation> targetObjects = (expr == null ?
				Set.of(graph.findScopeObject(methodBinding, context.getObjectContext())) :
				graph.getPointsToSet(expr, context));

			// Iterates over a copy, so changes to the points-to set made while callees are
			// traversed do not affect this loop.
			for (ObjectAllocation targetObject : new LinkedList<ObjectAllocation>(targetObjects)) {

				// Dispatch is resolved per receiver type; a receiver with no matching method is
				// skipped.
				IMethodBinding resolvedMethod = TypeBindingUtils.resolveVirtualMethod(targetObject.getTypeBinding(), methodBinding);
				if (resolvedMethod == null) {
					continue;
				}

				beforeObjectMethodInvocation(node, resolvedMethod, targetObject);

				// if an a variable is assigned inside a loop and it is the same variable the
				// method is called on we do not push isInLoop.
				// because it is not really inside a loop but it's handled like it
				// isInLoop.peek() already returns true

				boolean isInLoop = ((ASTUtils.isInLoop(node) || (isInLoopStack.size() > 0 && isInLoopStack.peek() == true))
					&& (node.getExpression() == null || node.getExpression().getNodeType() == ASTNode.THIS_EXPRESSION));

				// The loop mark holds only for calls on the implicit or explicit this receiver.
				// For example, this.step() inside a for body pushes true, while other.step() there
				// pushes false. An entry is always pushed here, so it is popped unconditionally
				// after the call.
				if (isInLoop) {
					isInLoopStack.push(true);
				} else {
					isInLoopStack.push(false);
				}

				// For generic methods the invocation node becomes part of the context, so each
				// call site gets its own analysis context.
				handleMethodCall(resolvedMethod, new AllocationContext(targetObject, context.getThreadContext(),
						resolvedMethod.isParameterizedMethod() ? node : null), context, node, node.arguments());

				isInLoopStack.pop();

				afterObjectMethodInvocation(node, resolvedMethod, targetObject);

			}

		} else {

			beforeStaticMethodInvocation(node, methodBinding);

			boolean isInLoop = ASTUtils.isInLoop(node);
			if (isInLoop) {
				isInLoopStack.push(true);
			}

			// Static calls keep the caller's receiver and thread context, adding the call site
			// only for generic methods.
			handleMethodCall(methodBinding,
					methodBinding.isParameterizedMethod() ? new AllocationContext(context.getObjectContext(),
							context.getThreadContext(), node) : context,
					context, node, node.arguments());

			if (isInLoop) {
				isInLoopStack.pop();
			}

			afterStaticMethodInvocation(node, methodBinding);

		}

	}

	/**
	 * Returns a snapshot of the current thread's call path; later appends and removals do not
	 * change the returned array.
	 */
	public CallGraphPathNode[] getCurrentCallPath() {
		return callPathStack.peek().toArray(new CallGraphPathNode[callPathStack.peek().size()]);
	}

	/**
	 * The hooks below are empty and are called at fixed points of the walk for subclasses to
	 * override.
	 */
	protected void beforeStaticMethodInvocation(MethodInvocation node, IMethodBinding binding) {

	}

	protected void afterStaticMethodInvocation(MethodInvocation node, IMethodBinding binding) {

	}

	protected void beforeObjectMethodInvocation(MethodInvocation node, IMethodBinding binding,
			ObjectAllocation target) {

	}

	protected void afterObjectMethodInvocation(MethodInvocation node, IMethodBinding binding, ObjectAllocation target) {

	}

	protected void beforeSuperMethodInvocation(SuperMethodInvocation node, IMethodBinding binding,
			ObjectAllocation target) {

	}

	protected void afterSuperMethodInvocation(SuperMethodInvocation node, IMethodBinding binding,
			ObjectAllocation target) {

	}

	protected void onObjectCreation(ClassInstanceCreation node, ObjectAllocation object, AllocationContext context) {

	}

	protected void beforeThreadStarts(ObjectAllocation thread) {

	}

	protected void afterThreadStarts(ObjectAllocation thread) {

	}

	protected void onParameterTransfer(IMethodBinding binding, List<SimpleName> formals, List<Expression> actuals,
			AllocationContext formalsContext, AllocationContext actualsContext) {

	}

	protected void onMethodWithoutAST(IMethodBinding targetMethod, AllocationContext formalsContext,
			AllocationContext actualsContext, MethodInvocation methodInvocation, List<Expression> arguments) {

	}

	protected void handleMethodCall(IMethodBinding targetMethod, AllocationContext formalsContext,
			AllocationContext actualsContext, MethodInvocation methodInvocation, List<Expression> arguments) {

		for (String ignoredPackage : ignoredPackages) {
			// Package prefixes are matched with startsWith. For constructors the caller has
			// already appended a path node, so it is removed here; other methods have appended
			// nothing yet.
			if (targetMethod.getDeclaringClass().getPackage().getName().startsWith(ignoredPackage)) {

				if (targetMethod.isConstructor()) {
					callPathStack.peek().remove(callPathStack.peek().size() - 1);
				}

				return;
			}
		}

		if (targetMethod.getName().equals("start")) {
		}

		// A thread start is not followed into start itself: each possible run method is visited as
		// the entry of a new thread.
		if (MethodBindingUtils.isThreadStart(targetMethod)) {

			ObjectAllocation thread = formalsContext.getObjectContext();

			// we will analyse the thread entry point by calling the run method of every
			// possible runnable instance
			for (Map.Entry<ObjectAllocation, IMethodBinding> threadEntry : getThreadEntryMethods(thread).entrySet()) {

				// the run method is called on the runnable object, in the new thread
				contextStack.push(new AllocationContext(threadEntry.getKey(), thread));

				// FIXME: Maybe we can ommit one of the callpathStacks?
				callPathStack.peek().add(new CallGraphPathNode(thread, methodInvocation));
				// The thread object records the path that leads to its start; its own path list
				// then begins with the start node.
				thread.setPath(getCurrentCallPath());

				callPathStack.push(new LinkedList<CallGraphPathNode>());
				callPathStack.peek().add(new CallGraphPathNode(thread, methodInvocation));

				beforeThreadStarts(thread);
				MethodDeclaration node = astMapping.getMethodAST(threadEntry.getValue());

				if (node != null) {
					node.accept(this);
				}

				afterThreadStarts(thread);

				// Popping in reverse order restores the starting thread's path and context before
				// the next entry or the return.
				callPathStack.pop();

				callPathStack.peek().remove(callPathStack.peek().size() - 1);
				contextStack.pop();
			}

			return;
		}

		// Static calls get a node without an object and instance calls get their receiver;
		// constructors get none here because their caller appended one.
		if (Modifier.isStatic(targetMethod.getModifiers())) {
			callPathStack.peek().add(new CallGraphPathNode(null, methodInvocation));
		} else if (!targetMethod.isConstructor()) {
			callPathStack.peek().add(new CallGraphPathNode(formalsContext.getObjectContext(), methodInvocation));
		}

		MethodDeclaration methodAST = astMapping.getMethodAST(targetMethod);

		// Methods without a declaration in astMapping are only reported to the hook and are not
		// traversed.
		if (methodAST == null) {
			onMethodWithoutAST(targetMethod, formalsContext, actualsContext, methodInvocation, arguments);
		} else {

			onParameterTransfer(targetMethod, astMapping.getFormalParameters(targetMethod), arguments, formalsContext,
					actualsContext);

			// The callee body is visited with formalsContext on top, so its allocations and calls
			// use that receiver and thread.
			contextStack.push(formalsContext);

			if (recursionGuard.enter(targetMethod, formalsContext)) {
				methodAST.accept(this);
				recursionGuard.leave(targetMethod, formalsContext);
			}

			contextStack.pop();
		}

		// Removes the node appended for this call, either above or by the caller for a
		// constructor.
		callPathStack.peek().remove(callPathStack.peek().size() - 1);

	}

	private Map<ObjectAllocation, IMethodBinding> getThreadEntryMethods(ObjectAllocation threadObj) {

		Expression runnableParameter = threadObj.getRunnableParameter();

		// A thread created without a runnable argument runs its own run method, so the thread
		// object is its only entry.
		if (runnableParameter == null) {
			return Map.of(threadObj, TypeBindingUtils.getRunMethod(threadObj.getTypeBinding()));
		}

		// Otherwise each object the runnable argument may point to, in the thread's creation
		// context, is mapped to the run method of its type.
		return graph.getPointsToSet(runnableParameter, threadObj.getContext()).stream()
				.collect(Collectors.toMap((obj) -> obj, (obj) -> TypeBindingUtils.getRunMethod(obj.getTypeBinding())));

	}

}
