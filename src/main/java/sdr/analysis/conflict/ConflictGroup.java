/*
 * Groups, for one field binding, the shared accesses of each participating thread, keyed by that
 * thread's object allocation. The thread keys are fixed at construction, and accesses are then
 * added per thread. Iterating yields one participator per thread, and the flattened stream gives
 * the AST locations of all the accesses.
 */
package sdr.analysis.conflict;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.IVariableBinding;

import sdr.analysis.util.ObjectAllocation;

public class ConflictGroup implements Iterable<ConflictGroupParticipator> {
	/**
	 * Each set is created empty in the constructor, so every thread passed there has an entry even
	 * if no access is ever added.
	 */
	Map<ObjectAllocation, Set<SharedAccess>> participatingAccesses = new HashMap<>();
	IVariableBinding fieldBinding;

	public ConflictGroup(IVariableBinding fieldBinding, ObjectAllocation... participatingThreads) {
		this.fieldBinding = fieldBinding;
		for (ObjectAllocation participatingThread : participatingThreads) {
			participatingAccesses.put(participatingThread, new HashSet<>());
		}
	}

	/**
	 * Precondition: the thread must be one given to the constructor. Otherwise get returns null
	 * and add throws a NullPointerException.
	 */
	public void addParticipatingAccesses(SharedAccess access, ObjectAllocation thread) {
		participatingAccesses.get(thread).add(access);
	}

	/**
	 * Builds new participator objects on each call, in HashMap order, over the live sets.
	 */
	@Override
	public Iterator<ConflictGroupParticipator> iterator() {
		return participatingAccesses.entrySet().stream()
				.map(e -> new ConflictGroupParticipator(e.getKey(), e.getValue())).iterator();
	}

	public IVariableBinding getFieldBinding() {
		return fieldBinding;
	}

	public Stream<ASTNode> getParticipatingAccesses() {
		return participatingAccesses.values().stream().flatMap(s -> s.stream()).map(s -> s.getLocation());
	}
}
