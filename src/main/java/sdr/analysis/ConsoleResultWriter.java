/*
 * Prints a plain-text summary of conflict groups to standard output: run parameters, then races,
 * then the source ranges involved. Groups with a field binding are reported once per distinct
 * qualified field name. Groups without one are gathered by base object, and each distinct access
 * set adds one "array access" entry.
 */
package sdr.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

import sdr.analysis.conflict.ConflictGroup;
import sdr.analysis.conflict.ConflictGroupParticipator;
import sdr.analysis.conflict.SharedAccess;
import sdr.analysis.util.ObjectAllocation;

public class ConsoleResultWriter {

	public static void printResult(List<ConflictGroup> conflicts, String projectName, String condition, String samplingStrategy, int time, String classWithMainMethod) {
		// detected races (accesses to the same variable)
		List<String> affectedObjectFields = new LinkedList<>();
		// The distinct step comes after mapping to names, so several groups on the same field
		// yield one entry.
		conflicts.stream()
		.map((conflictGroup) -> conflictGroup.getFieldBinding())
		.filter((binding) -> binding != null)
		.map((binding) -> binding.getDeclaringClass().getQualifiedName() + "." + binding.getName())
		.distinct()
		.forEach((value) -> {
			affectedObjectFields.add(value);
		});
		// Each base object of each shared access receives every participating access of its whole
		// group, not only the accesses of that shared access.
		Map<ObjectAllocation, Set<ASTNode>> arrayAccessesByObject = new HashMap<>();
		for(ConflictGroup conflictGroup : conflicts) {
			if(conflictGroup.getFieldBinding() == null) {		
				for(ConflictGroupParticipator p : conflictGroup) {
					for(SharedAccess sa : p.getSharedAccesses()) {
						for(ObjectAllocation baseObj : sa.getBaseObjects()) {
							arrayAccessesByObject.computeIfAbsent(baseObj, (k) -> new HashSet<>())
							.addAll(conflictGroup.getParticipatingAccesses().collect(Collectors.toList()));
						}
					}
				}
			}
		}
		// Sets are compared by content: if objects o1 and o2 both map to {x,y} and o3 maps to {x},
		// two "array access" entries are added.
		Set<Set<ASTNode>> distinctArrayAccesses = new HashSet<>();
		for(Set<ASTNode> accessSet : arrayAccessesByObject.values()) {
			if(distinctArrayAccesses.add(accessSet)) {
				affectedObjectFields.add("array access");
			}
		}

		// involved statements
		long numberOfAccesses = conflicts.stream()
				.flatMap(ConflictGroup::getParticipatingAccesses).distinct()
				.count();

		// Each distinct node prints as package.File[startLine:startColumn,endLine:endColumn],
		// where the end is the offset just past the node. JDT lines count from 1 and columns from
		// 0.
		List<String> affectedStatements = new LinkedList<>();
		conflicts.stream().flatMap(ConflictGroup::getParticipatingAccesses).distinct()
		.forEach((astNode) -> {
			// The casts require that each node's AST was parsed from an ICompilationUnit, which
			// supplies the file name.
			CompilationUnit compilationUnit = (CompilationUnit) astNode.getRoot();
			int lineNumberStart = compilationUnit.getLineNumber(astNode.getStartPosition());
			int columnNumberStart = compilationUnit.getColumnNumber(astNode.getStartPosition());
			int lineNumberEnd = compilationUnit.getLineNumber(astNode.getStartPosition() + astNode.getLength());
			int columnNumberEnd = compilationUnit.getColumnNumber(astNode.getStartPosition() + astNode.getLength());
			ICompilationUnit iCompilationUnit = (ICompilationUnit) compilationUnit.getJavaElement();
			// Nodes in the default package get no package prefix.
			affectedStatements.add((compilationUnit.getPackage() != null ? compilationUnit.getPackage().getName().getFullyQualifiedName() + "." : "") + iCompilationUnit.getElementName() + "["+ lineNumberStart + ":" + columnNumberStart + "," + lineNumberEnd + ":" + columnNumberEnd + "]");
		});

		System.out.println("================================================================================");
		System.out.println("DATA RACE ANALYSIS FOR '" + projectName + "':");
		System.out.println("  CLASS WITH MAIN METHOD: " + classWithMainMethod);
		System.out.println("  SAMPLING STRATEGY: " + samplingStrategy);
		System.out.println("  CONFLICT CONDITION: " + condition);
		System.out.println("  TIME: " + time + "ms");
		System.out.println("  DETECTED RACES: [" + affectedObjectFields.size() + "]");
		if(affectedObjectFields.size() > 0) {
			System.out.println("    " + affectedObjectFields.stream().collect(Collectors.joining("\n    ")));
		}
		// This count equals affectedStatements.size(), since both come from the same distinct
		// stream of nodes.
		System.out.println("  INVOVLED STATEMENTS: [" + numberOfAccesses + "]");
		if(numberOfAccesses > 0) {
			System.out.println("    " + affectedStatements.stream().collect(Collectors.joining("\n    ")));
			// The closing separator is printed only when statements were listed; otherwise the
			// output ends with just the blank line.
			System.out.println("================================================================================");
		}
		System.out.println();
	}
}
