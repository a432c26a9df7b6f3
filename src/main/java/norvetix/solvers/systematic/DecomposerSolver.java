package norvetix.solvers.systematic;

import norvetix.Resolution;
import norvetix.instance.ReflectionManager;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.decomposers.Decomposer;
import norvetix.tools.elements.Elements;

/**
 * A systematic solver that decomposes each run into pieces built by a decomposer (configured by
 * search/decomposition@class, solvers.systematic.decomposers.NoDecomposer when absent). The pieces
 * are explored one after the other: each one is built (by domain reductions made at the current depth)
 * from the state of the beginning of the run, which is restored afterwards.
 */
public class DecomposerSolver extends SystematicSolver {

	protected Decomposer decomposer;

	/** The number of pieces built (and explored) since the solver has been built. */
	protected long nbBuiltPieces;

	public long getNbBuiltPieces() {
		return nbBuiltPieces;
	}

	@Override
	public void attachTo(Resolution resolution, int levelInResolution) {
		super.attachTo(resolution, levelInResolution);
		// The decomposer is created and attached here, because every run starts by asking it to
		// split.
		String className = getString(levelInResolution, "search/decomposition", "class", "solvers.systematic.decomposers.NoDecomposer");
		decomposer = (Decomposer) ReflectionManager.getInstanceOf(className, Decomposer.class);
		decomposer.attachTo(this);
	}

	/** The nogoods of a branch explored in a piece only hold for this piece. */
	@Override
	protected boolean isStartingStateTheRoot() {
		// With a single piece, runs start from the unchanged state, so the nogoods of a branch
		// hold for the whole problem.
		return decomposer.getNbPieces() == 1;
	}

	@Override
	public void doRun() {
		decomposer.initialize(null);
		decomposer.split();
		int nbPieces = decomposer.getNbPieces();
		// A single piece adds no reduction, so the run is a plain run and keeps the
		// fullExploration value it sets itself.
		if (nbPieces == 1) {
			nbBuiltPieces++;
			super.doRun();
			return;
		}
		boolean allPiecesExplored = true;
		// For each variable (indexed by id), frontiers holds its last absent element before the
		// piece is built. Everything removed after that element belongs to the piece and is given
		// back.
		int[] frontiers = new int[variables.length];
		for (int num = 0; num < nbPieces && !resolution.isFinished(); num++) {
			int top = getTopStack();
			for (Variable variable : variables)
				frontiers[variable.getId()] = variable.getDomain().getElements().getLastAbsent();
			// Reset for each piece, so that each piece reports its own exploration.
			fullExploration = false;
			nbBuiltPieces++;
			// Any result other than 1 is handled as a piece with nothing to explore: pending
			// propagation is dropped and the piece counts as entirely explored.
			if (decomposer.buildPiece(num) == 1)
				super.doRun();
			else {
				searchPropagationTechnique.getPropagationSet().clear();
				fullExploration = true;
			}
			allPiecesExplored = allPiecesExplored && fullExploration;
			for (Variable variable : variables) {
				Elements elements = variable.getDomain().getElements();
				if (variable.getDomain().getExplanations() != null) // the explanations of the removals that are undone are forgotten
					for (int a = elements.getLastAbsent(); a != frontiers[variable.getId()]; a = elements.getPrevAbsent(a))
						variable.getDomain().getExplanations().clearExplanationOf(a);
				elements.restoreElementsRemovedStrictlyAfter(frontiers[variable.getId()]);
			}
			// The elements were restored directly above, so the trail is cut back to its height
			// before the piece.
			setTopStack(top);
			if (!fullExploration)
				break; // the run has been stopped (cutoff or end of resolution)
		}
		// The run counts as fully explored only if every piece was. After a break, this is false.
		fullExploration = allPiecesExplored;
	}
}
