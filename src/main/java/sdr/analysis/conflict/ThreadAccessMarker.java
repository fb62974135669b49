/*
 * Records, for each allocated object reached through a field access, which thread contexts touch
 * it. perform finds the static entry method of the named class, hands the points-to graph and AST
 * mapping to a context-sensitive visitor and walks that method. After each name or field-access
 * node, the visitor resolves its base objects under the current allocation context and adds that
 * context's thread to each one.
 */
package sdr.analysis.conflict;

import java.util.Set;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;

import sdr.analysis.pointsto.PointsToGraph;
import sdr.analysis.util.ASTMapping;
import sdr.analysis.util.AllocationContext;
import sdr.analysis.util.ContextSensitiveProgramTraversal;
import sdr.analysis.util.FieldAccessUtils;
import sdr.analysis.util.ObjectAllocation;

public class ThreadAccessMarker {

    private PointsToGraph graph;
    private ASTMapping astMapping;
    private ThreadAccessMarkerVisitor visitor = new ThreadAccessMarkerVisitor();

    public ThreadAccessMarker(PointsToGraph graph, ASTMapping astMapping) {
        this.graph = graph;
        this.astMapping = astMapping;
    }

    public void perform(String mainClassName) {
        //
        // find entry method for the analyzed class
        //
        MethodDeclaration entryMethod = astMapping.getStaticEntryPoint(mainClassName);

        //
        // traverse ast
        //
        visitor.astMapping = astMapping;
        visitor.graph = graph;
        // The stack is seeded before traversal so handleExpression always has a context to peek.
        visitor.contextStack.push(graph.getDefaultContext());
        entryMethod.accept(visitor);
    }

    private class ThreadAccessMarkerVisitor extends ContextSensitiveProgramTraversal {

        @Override
        public void endVisit(SimpleName node) {
            // Names that form part of a qualified name or field access are handled once, through
            // the enclosing node.
            if (node.getParent() instanceof QualifiedName || node.getParent() instanceof FieldAccess) {
            } else {
                handleExpression(node);
            }
        }

        @Override
        public void endVisit(QualifiedName node) {
            handleExpression(node);
        }

        @Override
        public void endVisit(FieldAccess node) {
            handleExpression(node);
        }

        private void handleExpression(Expression node) {
            AllocationContext context = contextStack.peek();

            Set<ObjectAllocation> baseObjects = FieldAccessUtils
                    .getBaseObjectsOfFieldAccess(node, context, graph);
            // An empty result, such as for a local variable, marks nothing.
            for (ObjectAllocation baseObject : baseObjects) {
                baseObject.addAccessingThread(context.getThreadContext());
            }
        }
    }
}
