/*
 * Walks an Eclipse JDT project as streams, from project to package fragments to compilation units
 * or class files, and parses each into an AST with resolved bindings. Model errors are printed and
 * turn into an empty stream or false, so callers see missing data rather than exceptions.
 */
package sdr.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class JDTUtils {

    /**
     * Holds path substrings; a fragment whose OS path contains any of them is not treated as
     * source.
     */
    private static Set<String> excludedPackages = new HashSet<>();

    public static boolean isSourcePackage(IPackageFragment fragment) {
        try {
            // Only fragments in source roots pass, and matching is by substring, so an exclusion
            // "gen" would also reject a path containing "generated".
            if (fragment.getKind() == IPackageFragmentRoot.K_SOURCE && excludedPackages.stream().noneMatch(excludedPackage -> fragment.getPath().toOSString().contains(excludedPackage))) {
                return true;
            }
        } catch (JavaModelException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static Stream<ICompilationUnit> getCompilationUnits(IPackageFragment pf) {
        try {
            return Arrays.stream(pf.getCompilationUnits());
        } catch (JavaModelException e) {
            e.printStackTrace();
        }
        return Stream.empty();
    }

    public static Stream<IClassFile> getClassFiles(IPackageFragment pf) {
        try {
            return Arrays.stream(pf.getAllClassFiles());
        } catch (JavaModelException e) {
            e.printStackTrace();
        }
        return Stream.empty();
    }

    public static CompilationUnit createAST(ICompilationUnit cu) {
        ASTParser parser = ASTParser.newParser(AST.JLS11);
        parser.setProject(cu.getJavaProject());
        parser.setSource(cu);
        // Binding resolution needs the project set above to find referenced types.
        parser.setResolveBindings(true);

        // No progress monitor is passed, and the default parser kind yields a CompilationUnit, so
        // the cast holds.
        return (CompilationUnit) parser.createAST(null);
    }

    public static CompilationUnit createAST(IClassFile cf) {
        try {
            ASTParser parser = ASTParser.newParser(AST.JLS11);
            parser.setProject(cf.getJavaProject());
            parser.setSource(cf);
            parser.setResolveBindings(true);

            return (CompilationUnit) parser.createAST(null);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public static Stream<IPackageFragment> getPackageFragments(IJavaProject jp) {
        try {
            return Arrays.stream(jp.getPackageFragments());
        } catch (JavaModelException e) {
            e.printStackTrace();
        }
        return Stream.empty();
    }
}
