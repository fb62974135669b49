/*
 * Counts the files, types and methods of a project's source compilation units. analyze takes the
 * file count from the unit array, then walks each top-level type and its nested member types
 * recursively. A JavaModelException in analyze ends the walk over the remaining units. In
 * visitAllTypes it skips only that type's methods and nested types.
 */
package sdr;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

import sdr.util.ProjectOverview;

public class Statistics {

	int numOfClasses = 0;
	int numOfMethods = 0;
	int numOfFiles = 0;
	
	public static Statistics analyze(ProjectOverview overview) {
		Statistics stats = new Statistics();
		try {
			stats.numOfFiles = overview.sourceCompilationUnits.length;
			for (ICompilationUnit icu : overview.sourceCompilationUnits) {
				for (IType type : icu.getTypes()) {
					visitAllTypes(stats, type);
				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		return stats;
	}
	
	private static void visitAllTypes(Statistics stats, IType type) {
		try {
			// The class is counted before getMethods, so a type whose lookup fails still adds one.
			stats.numOfClasses++;
			stats.numOfMethods += type.getMethods().length;
			for (IType t: type.getTypes()) {
				visitAllTypes(stats, t);
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
	}

	
	public String toString() {
		StringBuilder sb = new StringBuilder("statistics:\n");
		sb.append("  numOfFiles: ").append(numOfFiles).append("\n");
		sb.append("  numOfClasses: ").append(numOfClasses).append("\n");
		sb.append("  numOfMethods: ").append(numOfMethods).append("\n");
		return sb.toString();
	}

	
	
}
