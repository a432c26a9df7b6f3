/*
 * Links some concrete domains to some abstract domains and, before each concrete solve, narrows
 * every linked concrete domain to the elements its abstract side allows. AbstractionManager
 * numbers each relation through setId as it is added. In runConcreteSolver it first resets every
 * Concretizator to not started, then calls updateConcreteProblem on each relation in id order. For
 * each concrete domain it accepts, a relation clears the domain's Concretizator and lets the
 * subclass's concretize mark the allowed elements present. The first relation to touch a domain
 * sets its content, and later ones intersect with it; a guiding constraint, if set, is refreshed
 * afterwards.
 */
package norvetix.abstraction;

import norvetix.constraints.Constraint;
import norvetix.exceptions.MissingImplementationException;
import norvetix.problem.domains.Domain;

/**
 * This class represents an approximation relation between a set of concrete
 * domains and a set of abstract domains.
 */
public abstract class ApproximationRelation {

	// ****************************************************************************
	// Manager
	// ***************************************************************************/

	protected AbstractionManager abstractionManager;

	public AbstractionManager getManager() {
		return abstractionManager;
	}

	// ****************************************************************************
	// Id
	// ***************************************************************************/

	protected int id;

	/**
	 * Set by AbstractionManager.addApproximationRelation to the number of relations collected
	 * before this one, so the first relation added gets 0 and the second gets 1; the id then
	 * equals the relation's index in the manager's array.
	 */
	public int getId() {
		return id;
	}

	// ****************************************************************************
	// Relation with domains
	// ***************************************************************************/

	/** The array for the concrete domains involved in this relation */
	protected Domain[] concreteDomains;

	/** The array for the abstract domains involved in this relation */
	protected Domain[] abstractDomains;

	protected Domain[] getConcreteDomains() {
		return concreteDomains;
	}

	protected Domain[] getAbstractDomains() {
		return abstractDomains;
	}

	protected Domain getConcreteDomain(int i) {
		return concreteDomains[i];
	}

	protected Domain getAbstractDomain(int i) {
		return abstractDomains[i];
	}

	// ****************************************************************************
	// Guiding constraint
	// ***************************************************************************/

	/** The guiding constraint between concrete and abstract domains */
	protected Constraint guidingConstraint;

	public Constraint getGuidingConstraint() {
		return guidingConstraint;
	}

	/**
	 * Package-private, so only code in this package can assign the id; in the shown code that is
	 * the manager's addApproximationRelation.
	 */
	void setId(int id) {
		this.id = id;
	}

	public void setGuidingConstraint(Constraint guidingConstraint) {
		this.guidingConstraint = guidingConstraint;
	}

	// ****************************************************************************
	// Constructor
	// ***************************************************************************/

	protected ApproximationRelation(AbstractionManager abstractionManager, Domain[] concreteDomains,
			Domain[] abstractDomains) {
		// The arrays are stored by reference, not copied, so a caller that changes an array
		// afterwards also changes this relation's domains.
		this.abstractionManager = abstractionManager;
		this.concreteDomains = concreteDomains;
		this.abstractDomains = abstractDomains;
	}

	protected ApproximationRelation(AbstractionManager abstractionManager, Domain concreteDomain,
			Domain abstractDomain) {
		// Single domains are wrapped in one-element arrays, which is why single-domain subclasses
		// reach them as getConcreteDomain(0) and getAbstractDomain(0).
		this(abstractionManager, new Domain[] { concreteDomain }, new Domain[] { abstractDomain });
	}

	protected ApproximationRelation(AbstractionManager abstractionManager, Domain concreteDomain,
			Domain[] abstractDomains) {
		this(abstractionManager, new Domain[] { concreteDomain }, abstractDomains);
	}

	protected ApproximationRelation(AbstractionManager abstractionManager, Domain[] concreteDomains,
			Domain abstractDomain) {
		this(abstractionManager, concreteDomains, new Domain[] { abstractDomain });
	}

	// ****************************************************************************
	// Concretization
	// ***************************************************************************/

	protected boolean canApplyConcretizationTo(Domain concreteDomain) {
		// by default, we can always apply a concretization
		return true;
	}

	/**
	 * Called with every element of the domain already marked absent; an override marks the allowed
	 * ones present with setElementTo. Because canApplyConcretizationTo accepts every domain by
	 * default, a subclass that overrides neither method makes updateConcreteDomains throw
	 * MissingImplementationException.
	 */
	protected void concretize(Concretizator domainConcretization) {
		throw new MissingImplementationException();
	}

	private void updateConcreteDomains() {
		for (int i = 0; i < concreteDomains.length; i++) {
			// A domain rejected here keeps whatever earlier relations set; if no relation touched
			// it, runConcreteSolver later marks all its elements present.
			if (canApplyConcretizationTo(concreteDomains[i])) {
				// The domain id is used directly as the index into the manager's concretizator
				// array, which is built in concrete variable order.
				Concretizator domainConcretization = abstractionManager
						.getConcretizator(concreteDomains[i].getId());

				// This is the first relation on this domain in the current run, so its result
				// becomes the domain's content, and the started flag makes later relations
				// intersect with it instead of overwriting it.
				if (!domainConcretization.isStartedConcretization()) {
					domainConcretization.setElementsTo(false);
					concretize(domainConcretization);
					// Checked only when assertions are enabled: at least one element must have
					// been marked present.
					assert domainConcretization.controlNotEmptyDomain();
					domainConcretization.setStartedConcretization(true);
				} else {
					// A later relation saves the current presence, computes its own set from
					// empty, then keeps only the elements present in both. With four elements, if
					// an earlier relation kept 0, 1 and 2 and this one keeps 1, 2 and 3, only 1
					// and 2 remain.
					domainConcretization.save();
					domainConcretization.setElementsTo(false);
					concretize(domainConcretization);

					assert domainConcretization.controlNotEmptyDomain();

					domainConcretization.doLogicalAndWithSaving();
				}
			}
		}
	}

	/**
	 * The default throws, so a subclass that sets a guiding constraint must override this.
	 */
	protected void updateGuidingConstraint() {
		throw new MissingImplementationException();
	}

	/**
	 * Domains are narrowed before the guiding constraint is refreshed; runConcreteSolver calls
	 * this only after resetting every concretizator's started flag.
	 */
	void updateConcreteProblem() {
		updateConcreteDomains();

		// With no guiding constraint set, the throwing default above is never reached.
		if (guidingConstraint != null)
			updateGuidingConstraint();
	}

	// ****************************************************************************
	// Display
	// ***************************************************************************/

	public void display() {
		// Prints a blank line, the id and both domain counts, then each concrete domain followed
		// by each abstract domain.
		System.out.println();
		System.out.println("Approximation relation with index = " + id);
		System.out.print("  linking " + concreteDomains.length + " concrete domains with ");
		System.out.println(abstractDomains.length + " abstract domains");
		for (int i = 0; i < concreteDomains.length; i++)
			concreteDomains[i].display();
		for (int i = 0; i < abstractDomains.length; i++)
			abstractDomains[i].display();
	}
}
