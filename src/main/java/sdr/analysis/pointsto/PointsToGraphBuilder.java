/*
 * Fluent setup for a points-to graph: set the AST mapping, main class and sampling strategy, then
 * call build; create returns the default implementation.
 */
package sdr.analysis.pointsto;

import sdr.analysis.pointsto.sampling.PointsToSetSamplingStrategy;
import sdr.analysis.util.ASTMapping;

public interface PointsToGraphBuilder {
	
	PointsToGraph build();
	
	PointsToGraph addOption(String opt, Object value);

	PointsToGraphBuilder setAstMapping(ASTMapping astMapping);

	PointsToGraphBuilder setMainClass(String mainClassName);

	PointsToGraphBuilder setSamplingStrategy(PointsToSetSamplingStrategy samplingStrategy);
	
	static PointsToGraphBuilder create() {
		return new PointsToGraphBuilderImpl();
	}

}
