/*
 * Builds a points-to graph by traversing the program from all static initializers and then the
 * main class's static entry method, using a context-sensitive AST visitor. The visitor propagates
 * allocation sets through assignments, declarations, casts, conditionals, returns, enhanced-for
 * loops and parameter passing. Every pass adds to the same graph, so facts found late in one pass
 * reach earlier code in the next. Calls to methods without source are delegated to custom handlers
 * keyed by class name. setAstMapping and setMainClass must be called before build, which
 * dereferences both.
 */
package sdr.analysis.pointsto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import sdr.analysis.CONFIG;
import sdr.analysis.pointsto.models.ArrayListHandler;
import sdr.analysis.pointsto.models.ClassHandler;
import sdr.analysis.pointsto.models.CustomClassHandler;
import sdr.analysis.pointsto.models.HashMapHandler;
import sdr.analysis.pointsto.models.HashSetHandler;
import sdr.analysis.pointsto.models.LinkedListHandler;
import sdr.analysis.pointsto.models.ObjectHandler;
import sdr.analysis.pointsto.models.VectorHandler;
import sdr.analysis.pointsto.sampling.PointsToSetSamplingStrategy;
import sdr.analysis.util.ASTMapping;
import sdr.analysis.util.AllocationContext;
import sdr.analysis.util.ContextSensitiveProgramTraversal;
import sdr.analysis.util.ObjectAllocation;
import sdr.analysis.util.ObjectAllocationFactory;

public class PointsToGraphBuilderImpl implements PointsToGraphBuilder {
	

	private PointsToGraph graph;
	private MethodDeclaration entryMethod;
	private ASTMapping astMapping;
	private String mainClassName;
	PointsToSetSamplingStrategy samplingStrategy;
	
	private class PointsToGraphBuilderImplVisitor extends ContextSensitiveProgramTraversal {

		/**
		 * Holds the invocation currently being handled, so that a return statement in the callee
		 * knows which expression receives its values.
		 */
		private Stack<Expression> methodStack = new Stack<>();
		
		@Override
		protected void onObjectCreation(ClassInstanceCreation node,
				ObjectAllocation object, AllocationContext context) {
			graph.addToPointsToSet(node, context, object);
		}
		
		/**
		 * Uses one abstract object per creation site and context. For exactly two dimensions, such
		 * as new String[2][3], a second object of the component type String[] is stored as the
		 * outer object's COLLECTION_ELEMENT. Arrays with three or more dimensions get only the
		 * outer object.
		 */
		public void endVisit(ArrayCreation node) {
			AllocationContext context = contextStack.peek();
			ObjectAllocation newObj = graph.getInstanceObject(new ObjectAllocationFactory.ObjectCreation(node), context);
			// deal with 2-dimensional array
			if (node.dimensions().size() == 2) {
				ObjectAllocation containedObject = graph.getInstanceObject(new ObjectAllocationFactory.ObjectCreation(node, 
						node.resolveTypeBinding().getComponentType()), context);
				newObj.addFieldValue(ObjectAllocation.COLLECTION_ELEMENT, containedObject);
			}
			graph.addToPointsToSet(node, context, newObj);
		}

		public void endVisit(ReturnStatement node) {
			// points-to set of node is merged into points-to set of the invoking expression
			if (node.getExpression() != null) {
				// Pops the callee context to read the caller context beneath it, then pushes it
				// back, so the stack is unchanged. The returned expression's set, taken in the
				// callee context, is added to the invocation in the caller context.
				AllocationContext calleeContext = contextStack.pop();
				// exit from callee context
				AllocationContext callerContext = contextStack.peek();
				contextStack.push(calleeContext);
				graph.addToPointsToSet(methodStack.peek(), callerContext, graph.getPointsToSet(node.getExpression(), calleeContext));
			}
		}
		
		public void endVisit(CastExpression node) {
			if (node.toString().contains("MicrocontrollerFactory")) {
			}
			AllocationContext context = contextStack.peek();
			// castFilter returns its input unchanged, so every object passes through a cast
			// regardless of type.
			graph.addToPointsToSet(node, context, castFilter(graph.getPointsToSet(node.getExpression(), context), node.getType().resolveBinding()));
		}
		
		public void endVisit(ConditionalExpression node) {
			AllocationContext context = contextStack.peek();
			// A conditional may yield either branch, so it gets the union of both sets.
			graph.addToPointsToSet(node, context, graph.getPointsToSet(node.getThenExpression(), context));
			graph.addToPointsToSet(node, context, graph.getPointsToSet(node.getElseExpression(), context));
		}
		
		@Override
		public void endVisit(SuperMethodInvocation node) {
			// Keeps this invocation on methodStack while the inherited handling runs, because
			// endVisit(ReturnStatement) looks there for its target.
			methodStack.push(node);
			super.endVisit(node);
			methodStack.pop();
		}

		@Override
		public void endVisit(MethodInvocation node) {
			methodStack.push(node);
			super.endVisit(node);
			methodStack.pop();
		}
				
		@Override
		public boolean visit(EnhancedForStatement node) {
			// The iterated expression is visited first so its set exists before the loop variable
			// is bound. The variable then receives the COLLECTION_ELEMENT value of each object,
			// and the body is visited last.
			node.getExpression().accept(this);
			loopCounter++;
			AllocationContext context = contextStack.peek();
			for (ObjectAllocation object: graph.getPointsToSet(node.getExpression(), context)) {
				graph.addToPointsToSet(node.getParameter().getName(), context, object.getFieldValue(ObjectAllocation.COLLECTION_ELEMENT));
			}						
			node.getBody().accept(this);
			return false; // we have already visited the children of this node
		}
		
		public void endVisit(Assignment node) {
			AllocationContext context = contextStack.peek();
			Expression lhs = node.getLeftHandSide();
			Expression rhs = node.getRightHandSide();
			// The right-hand set flows to the assignment expression too, so in a = b = x the set
			// of x reaches a.
			graph.addToPointsToSet(lhs, context, graph.getPointsToSet(rhs, context));
			graph.addToPointsToSet(node, context, graph.getPointsToSet(rhs, context));
		}
		
		public void endVisit(VariableDeclarationFragment node) {
			AllocationContext context = contextStack.peek();
			Expression lhs = node.getName();
			Expression rhs = node.getInitializer();
			// A declaration without an initializer adds nothing.
			if (rhs != null) {
				graph.addToPointsToSet(lhs, context, graph.getPointsToSet(rhs, context));
			}
		}
		
		@Override
		protected void onMethodWithoutAST(IMethodBinding targetMethod, 
				AllocationContext formalsContext, AllocationContext actualsContext,
				MethodInvocation methodInvocation, List<Expression> arguments) {
			// getTypeDeclaration drops type arguments, so a call on ArrayList<String> is looked up
			// under the generic class's name. Calls with no handler, or that the handler cannot
			// handle, add nothing to the graph.
			CustomClassHandler handler = customClassHandlers.get(targetMethod.getDeclaringClass().getTypeDeclaration().getQualifiedName());
			if (handler != null) {
				if (handler.canHandle(targetMethod)) {
					handler.handle(targetMethod, arguments, formalsContext, actualsContext, methodInvocation, graph);
				}
			}
		}
		
		@Override
		protected void onParameterTransfer(IMethodBinding binding, 
				List<SimpleName> formals, List<Expression> actuals,
				AllocationContext formalsContext, AllocationContext actualsContext) {
			if (binding.getName().equals("getObjectOfClass")) {
			}
			// For varargs, the last formal is skipped and so are the actuals from its position on.
			// For formals (a, rest...) with three actuals, only a receives a set.
			for (int i = 0; i < formals.size() - (binding.isVarargs()?1:0); i++) {
				graph.addToPointsToSet(formals.get(i), formalsContext, graph.getPointsToSet(actuals.get(i), actualsContext));
			}
		}
		
		
	}
	
	private Set<ObjectAllocation> castFilter(Set<ObjectAllocation> objs, ITypeBinding cast) {
		return objs;
	}

	@Override
	public PointsToGraph build() {
		// Each build creates a fresh graph and wires it and the mapping into the shared visitor.
		entryMethod = astMapping.getStaticEntryPoint(mainClassName);
		graph = new PointsToGraphImpl(samplingStrategy);
		visitor.astMapping = astMapping;
		visitor.graph = graph;
		// Runs a fixed number of passes with no convergence check. Each pass resets the recursion
		// guard and the context stack to just the default context, and visits static initializers
		// before the entry method so that static fields are filled first.
		for (int i = 0; i < CONFIG.andersonAnalysisIterationLimit; i++) {
			long startTime = System.currentTimeMillis();
			visitor.recursionGuard.reset();
			visitor.contextStack.clear();
			visitor.contextStack.push(graph.getDefaultContext());
			for (BodyDeclaration bodyDecl: astMapping.getAllStaticInitializers()) {
				bodyDecl.accept(visitor);
			}
			entryMethod.accept(visitor);
			System.out.println("Iteration " + i + " took " + (System.currentTimeMillis() - startTime) + "ms");
		}
		
		return graph;
	}


	@Override
	public PointsToGraph addOption(String opt, Object value) {
		// Ignores both arguments and returns null.
		return null;
	}
	
	/**
	 * A single visitor instance is reused for every pass and every build.
	 */
	private PointsToGraphBuilderImplVisitor visitor = new PointsToGraphBuilderImplVisitor();
	/**
	 * Static, so it is shared by all builders; the static block registers seven handlers when the
	 * class loads.
	 */
	private static Map<String, CustomClassHandler> customClassHandlers = new HashMap<String, CustomClassHandler>();
	static {
		registerCustomClassHandler(new ClassHandler());
		registerCustomClassHandler(new LinkedListHandler());
		registerCustomClassHandler(new ArrayListHandler());
		registerCustomClassHandler(new HashSetHandler());
		registerCustomClassHandler(new HashMapHandler());
		registerCustomClassHandler(new VectorHandler());
		registerCustomClassHandler(new ObjectHandler());
	}
	

	public static void registerCustomClassHandler(CustomClassHandler handler) {
		// Keyed by handled class name, so a later handler for the same name replaces the earlier
		// one for every builder.
		customClassHandlers.put(handler.getHandledClassName(), handler);
	}



	@Override
	public PointsToGraphBuilder setAstMapping(ASTMapping astMapping) {
		this.astMapping = astMapping;
		// Returns this so the setters can be chained before build.
		return this;
	}



	@Override
	public PointsToGraphBuilder setMainClass(String mainClassName) {
		this.mainClassName = mainClassName;
		return this;
	}

	@Override
	public PointsToGraphBuilder setSamplingStrategy(
			PointsToSetSamplingStrategy samplingStrategy) {
		this.samplingStrategy = samplingStrategy;
		return this;
	}


}
