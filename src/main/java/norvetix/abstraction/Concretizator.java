package norvetix.abstraction;

import norvetix.problem.domains.Domain;

import java.util.Arrays;

/**
 * This class allows to handle all aspects needed when one wants to concretize
 * abstract elements.
 */
public class Concretizator {

	/****************************************************************************
	 * Abstraction manager and domain
	 ***************************************************************************/

	private AbstractionManager abstractionManager;

	private Domain domain;

	/****************************************************************************
	 * Elements used to store
	 ***************************************************************************/

	/** The absent levels for each element of the domain (-1 for a present element) */
	private int absentLevels[];

	/** This stores the absent levels before a concretization */
	private int absentLevelsBackup[];

	/** To indicate if this concretization is already started or not */
	private boolean startedConcretization;

	/**
	 * @param b
	 *            a boolean indicating if we must set all the elements of this
	 *            domain to present (true) or absent (false)
	 */
	public void setElementsTo(boolean b) {
		// -1 marks an element present and 0 marks it absent.
		Arrays.fill(absentLevels, b ? -1 : 0);
	}

	/**
	 * @param index
	 *            the index of an element in the domain of the associated
	 *            variable
	 * @param b
	 *            a boolean indicating if we must set the given element as
	 *            present (true) or as absent (false)
	 */
	public void setElementTo(int index, boolean b) {
		absentLevels[index] = b ? -1 : 0;
	}

	public boolean isStartedConcretization() {
		return startedConcretization;
	}

	public void setStartedConcretization(boolean startedConcretization) {
		this.startedConcretization = startedConcretization;
	}

	/****************************************************************************
	 * Constructor
	 ***************************************************************************/

	public Concretizator(AbstractionManager abstractionManager, Domain domain) {
		this.abstractionManager = abstractionManager;
		this.domain = domain;
		// Holds the array returned by the domain's elements; every presence mark in this class is
		// written into it.
		absentLevels = domain.getElements().getAbsentLevels();
	}

	/****************************************************************************
	 * Some methods
	 ***************************************************************************/

	public void save() {
		// The backup is allocated once, then reused by copying; this assumes the length never
		// changes.
		if (absentLevelsBackup == null)
			absentLevelsBackup = absentLevels.clone();
		else
			System.arraycopy(absentLevels, 0, absentLevelsBackup, 0, absentLevels.length);
	}

	public void doLogicalAndWithSaving() {
		for (int i = 0; i < absentLevels.length; i++) {
			// An element stays present only if it is -1 in both arrays; -1 and 0 gives 0.
			absentLevels[i] = (absentLevels[i] == -1 && absentLevelsBackup[i] == -1) ? -1
					: 0;
			// this is a logical and: only elements present in both
			// concretizations are kept
		}
	}

	/**
	 * Returns the count from initialize(); the manager treats 0 as an empty domain.
	 */
	public int finishInitialization() {
		return domain.getElements().initialize();
	}

	/**
	 * False when no element is -1, including for an empty array.
	 */
	public boolean controlNotEmptyDomain() {
		for (int i = 0; i < absentLevels.length; i++)
			if (absentLevels[i] == -1)
				return true;

		return false;
	}
}
