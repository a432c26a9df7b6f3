package norvetix.abstraction;

import norvetix.problem.domains.Domain;

/**
 * This class allows to represent a trivial approximation relation between
 * exactly one concrete domain and one abstract domain. The specificity of this
 * approximation relation is that only one concrete value belongs to the
 * concretizing process, the one equal to the abstract value
 */
public class TrivialApproximationRelation extends ApproximationRelation {

	public TrivialApproximationRelation(AbstractionManager abstractionManager,
			Domain concreteDomain, Domain abstractDomain) {
		super(abstractionManager, concreteDomain, abstractDomain);
	}

	@Override
	protected void concretize(Concretizator domainConcretization) {
		//abstract value represents the value of concrete variable
		int abstractValue = getAbstractDomain(0).getUniqueValue();
		// The abstract domain must hold a single value, and that value must exist in the concrete
		// domain. Only its concrete index is marked present.
		int concreteIndex = getConcreteDomain(0).toIndex(abstractValue);
		domainConcretization.setElementTo(concreteIndex, true);
	}
}
