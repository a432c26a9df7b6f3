package norvetix.abstraction;

import norvetix.problem.domains.Domain;

/**
 * This class allows to represent an approximation relation between exactly one
 * concrete domain and one abstract domain. The specificity of this
 * approximation relation is that the different relations between the two
 * domains are directly given into a matrix.
 * 
 */
public class SimpleApproximationRelation extends ApproximationRelation {

	/**
	 * mappings[a] lists the concrete indices that concretize abstract index a.
	 */
	private int[][] mappings;

	public SimpleApproximationRelation(AbstractionManager abstractionManager,
			Domain concreteDomain, Domain abstractDomain, int[][] mappings) {
		super(abstractionManager, concreteDomain, abstractDomain);
		this.mappings = mappings;
	}

	@Override
	protected void concretize(Concretizator domainConcretization) {
		// Only the first valid abstract index is used. For example, if mappings[2] = {0, 3},
		// concrete elements 0 and 3 become present.
		int abstractIndex = getAbstractDomain(0).getFirstValidIndex();
		for (int i = 0; i < mappings[abstractIndex].length; i++)
			domainConcretization.setElementTo(mappings[abstractIndex][i], true);
	}
}
