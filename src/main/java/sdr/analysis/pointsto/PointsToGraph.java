/*
 * Describes a context-sensitive points-to graph. It maps an AST expression, qualified by an
 * allocation context, to a set of abstract object allocations, and supplies the abstract objects
 * for creation sites, static stubs, type literals and scope lookups by field, method or class
 * relative to a base object.
 */
package sdr.analysis.pointsto;

import java.util.Set;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;

import sdr.analysis.util.AllocationContext;
import sdr.analysis.util.ObjectAllocation;
import sdr.analysis.util.ObjectAllocationFactory;

public interface PointsToGraph {

	Set<ObjectAllocation> getPointsToSet(Expression node, AllocationContext context);
	boolean addToPointsToSet(Expression node, AllocationContext context, ObjectAllocation target);
	boolean addToPointsToSet(Expression node, AllocationContext context, Set<ObjectAllocation> targets);
	
	/**
	 * The builder pushes this context as the root of the context stack before every traversal
	 * pass.
	 */
	AllocationContext getDefaultContext();
	
	ObjectAllocation findScopeObject(IVariableBinding field, ObjectAllocation base);
	
	ObjectAllocation findScopeObject(IMethodBinding method, ObjectAllocation base);
	
	ObjectAllocation findScopeObject(ITypeBinding clasz, ObjectAllocation base);

	ObjectAllocation getInstanceObject(ObjectAllocationFactory.ObjectCreation alloc, AllocationContext context);
	
	ObjectAllocation getStaticStub(ITypeBinding type);
	
	ObjectAllocation getTypeLiteral(ITypeBinding type);

}
