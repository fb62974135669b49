/*
 * Names the context an allocation is analysed in: the receiver object, the thread object and an
 * optional invocation site. Equality and hashing collapse to a single global context when
 * CONFIG.useOnlyGlobalContext is set.
 */
package sdr.analysis.util;

import org.eclipse.jdt.core.dom.MethodInvocation;

import sdr.analysis.CONFIG;

public class AllocationContext {

	private ObjectAllocation objectContext;
	private ObjectAllocation threadContext;
	private MethodInvocation invocationSite;

	public AllocationContext(ObjectAllocation objectContext, ObjectAllocation threadContext,
			MethodInvocation invocationSite) {
		this.objectContext = objectContext;
		this.threadContext = threadContext;
		this.invocationSite = invocationSite;
	}

	public AllocationContext(ObjectAllocation objectContext, ObjectAllocation threadContext) {
		// The invocation site is left null.
		this(objectContext, threadContext, null);
	}

	public ObjectAllocation getObjectContext() {
		return objectContext;
	}

	public ObjectAllocation getThreadContext() {
		return threadContext;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AllocationContext) {

			// In global mode, any two contexts are equal, and hashCode returns a constant to
			// match.
			if (CONFIG.useOnlyGlobalContext) {
				return true;
			}

			AllocationContext other = (AllocationContext) obj;

			// Allocations and the site are compared by reference, not with equals.
			if (this.objectContext == other.objectContext && this.threadContext == other.threadContext
					&& this.invocationSite == other.invocationSite) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (CONFIG.useOnlyGlobalContext) {
			return 12312789;
		}
		// The invocation site is left out of the hash. Contexts that differ only by site collide
		// but still compare unequal, which keeps the hash consistent with equals.
		return (this.objectContext.getId() + "$" + this.threadContext.getId()).hashCode();
	}
}
