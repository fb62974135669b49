/*
 * Queries the Eclipse workspace for the GUI: which projects are open Java projects, and which
 * source types in a project declare a main method. Errors are printed, and the scan either goes on
 * or stops with what it has already found, returning an array that may be empty.
 */
package sdr.gui;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

import sdr.util.JDTUtils;

public class Utils {
	public static IJavaProject[] getJavaProjects() {
		/* Get all workspace projects */
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();

		/* Convert to valid Java projects: open ones with the Java nature */
		List<IJavaProject> javaProjects = new LinkedList<IJavaProject>();
		for (int i = 0; i < projects.length; i++) {
			try {
				// A project whose open or nature check throws is printed and skipped, and the
				// other projects are still returned.
				if (projects[i].isOpen() && projects[i].hasNature(JavaCore.NATURE_ID)) {
					javaProjects.add(JavaCore.create(projects[i]));
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		return javaProjects.toArray(new IJavaProject[0]);
	}


	public static IType[] getTypesWithEntryMethod(IJavaProject project) {
		List<IType> typesWithEntryMethods = new LinkedList<IType>();
		try {
			for (IPackageFragment packageFragment : project.getPackageFragments()) {
				/* Package is not from source -> ignore */
				if (!JDTUtils.isSourcePackage(packageFragment)) {
					continue;
				}

				for (ICompilationUnit compilationUnit : packageFragment.getCompilationUnits()) {
					// Only the types the compilation unit returns directly are searched, and the
					// break adds each type at most once even if several of its methods count as
					// main.
					for (IType type : compilationUnit.getTypes()) {
						for (IMethod method : type.getMethods()) {
							if (method.isMainMethod()) {
								typesWithEntryMethods.add(type);

								break;
							}
						}
					}
				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}

		IType[] types = new IType[typesWithEntryMethods.size()];
		int i = 0;
		for (IType type : typesWithEntryMethods) {
			types[i++] = type;
		}
		return types;
	}
}
