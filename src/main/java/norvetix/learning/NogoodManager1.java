/*
 * Records nogoods as clauses of decision literals and propagates them with two watched literals
 * per clause. For each literal, a singly linked list of cells, built from watches, access and
 * nexts and fed by a free list, names the nogoods watching it. When checkWatchesOf is given a
 * literal, each nogood on its list either moves that watch to another literal that the current
 * domains do not falsify, or enforces its other watched literal on the domains. It reports
 * failure, optionally raising variable weights, when that enforcement contradicts or empties a
 * domain. Nogoods come either from the whole decision stack or, in the two Peigne configurations,
 * from each negative decision of the branch together with the positive decisions before it.
 */
package norvetix.learning;

import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.solvers.systematic.DecisionManager;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

public class NogoodManager1 extends NogoodManager {
	
	
	/**
	 * Slots 0 and 1 of each array hold positions (2 or more) inside the same array, naming the two
	 * watched literals; the literals themselves sit from slot 2 onward, and entries past nbNogoods
	 * stay null.
	 */
	private int[][] nogoods; // (the clauses representing the) nogoods
	
	/**
	 * Count of stored nogoods; each new one goes at this index, so ids are dense from 0.
	 */
	private int nbNogoods;
	
	@Override
	public int getNbNogoods() {
		return nbNogoods;
	}

	/**************************************************************************
	 *            Management of clauses by means of watched literals          * 
	 **************************************************************************/
	
	
	private int[] offsets;
	
	/**
	 * Head cell of the watch list for each literal index, or -1 when no nogood watches that
	 * literal.
	 */
	private int[] watches;
	
	/**
	 * Nogood id held by each cell.
	 */
	private int[] access;
	
	/**
	 * Next cell in the same watch list or in the free list, with -1 ending either.
	 */
	private int[] nexts;
	
	/**
	 * Head of the free list of cells; the constructor chains cells 0, 1, 2 and so on into it.
	 */
	private int free;
		
	/**
	 * Each variable owns 2 * maximum domain size slots from its offset, two per value index: the
	 * even one for the positive literal, the odd one for the negative. For example, offset 6,
	 * value index 1 and a negative decision give 6 + 2 + 1 = 9.
	 */
	private int getLiteralIndexInWatchesFor(int decision) {
		Variable variable = decisionManager.getVariableIn(decision);		
		return offsets[variable.getId()] + decisionManager.getIndexIn(decision) * 2 + (decision < 0 ? 1 : 0);
	}
	
	/**
	 * Makes slot watchPosition watch the literal at decisionPosition and pushes a cell from the
	 * free list onto the front of that literal's list. The cell the slot used before is not
	 * unlinked here; checkWatchesOf releases it after a move.
	 */
	private void addWatch(int decisionPosition, int watchPosition, int nogoodId) {
		int[] nogood = nogoods[nogoodId];
		nogood[watchPosition] = decisionPosition;
		int literal = getLiteralIndexInWatchesFor(nogood[decisionPosition]);
		int nextFree = nexts[free];
		access[free] = nogoodId;
		nexts[free] = watches[literal];			
		watches[literal] = free;
		free = nextFree;		
	}
	
	private boolean canBeWatched(int decision) { // a decision can be watched as long as it is not falsified by the current domain
		Variable variable = decisionManager.getVariableIn(decision);
		int index = decisionManager.getIndexIn(decision);		
		Elements elements = variable.getDomain().getElements();		
		assert(decision != 0);
		if (decision > 0) // we are interested by the variable only
			return elements.isPresent(index);
		// A negative literal x != a is falsified only when x is reduced to exactly a.
		if (elements.getNbPresentElements() > 1)
			return true;
		return !elements.isPresent(index); // the variable is singleton at this moment
	}
	
	/**
	 * Scans the unwatched literals for one that is not falsified. On success it moves the watch
	 * held by decision there and returns 0; otherwise it returns the other watched literal, the
	 * only one left that can satisfy the clause.
	 */
	private int canFindAnotherWatch(int nogoodId, int decision) {
		int[] nogood = nogoods[nogoodId];
		for(int i = 2; i < nogood.length; i++) {
			int otherDecision = nogood[i];
			if (otherDecision != nogood[nogood[0]] && otherDecision != nogood[nogood[1]]) {
				if (canBeWatched(otherDecision)) {
					addWatch(i, nogood[nogood[0]] == decision ? 0 : 1, nogoodId);
					return 0;
				}
			}
		}
		return nogood[nogood[0]] == decision ? nogood[nogood[1]] : nogood[nogood[0]];
	}
	
	private boolean dealWithInference(int inferenceDecision) { // WARNING: here, the decision specified is an INFERENCE (i.e. negative literal of a variable, or a positive literal associated with a singleton variable)
		Variable variable = decisionManager.getVariableIn(inferenceDecision);
		int index = decisionManager.getIndexIn(inferenceDecision);
		Domain domain = variable.getDomain();
		Elements elements = domain.getElements();
		
		int nbRemovals = 0;
		// Enforcing x = a removes every other value, and fails if a is already gone.
		if (inferenceDecision > 0) { // assigned variable
			if (!elements.isPresent(index))
				return false;			
			for (int currentIndex = elements.getFirstPresent(); currentIndex != -1; currentIndex = elements.getNextPresent(currentIndex))
				if (currentIndex != index) {
					domain.removeElementAt(currentIndex);
					nbRemovals++;
				}
		}
		else { // literal to be refuted 
			// Enforcing x != a fails when a is the last value; if a is already absent, nothing
			// changes.
			if (elements.getNbPresentElements() == 1 && elements.isPresent(index)) 
				return false;
			if (elements.isPresent(index)) {
				nbRemovals++;
				domain.removeElementAt(index);
			}
		}
			
		if (variable.getDomain().getElements().getNbPresentElements() == 0)
			return false;
		
		// Only effective removals are reported to set, with their count.
		if (nbRemovals > 0)
			set.updateAfterEffectiveRevisionOf(null, variable, nbRemovals);
		
		return true;
	}
	
	/**
	 * Raises the weighted degree of the variable of each literal, once per literal, so a variable
	 * appearing twice is raised twice.
	 */
	private void updateWeightsFromNogood(int[] nogood) {
		for(int i = 2; i < nogood.length; i++) {
			Variable variable = decisionManager.getVariableIn(nogood[i]);
			variable.incrementWeightedDegree();
		}
	}
	
	/**
	 * Walks the nogoods watching this literal. A cell whose watch moved is unlinked, leaving
	 * previous unchanged, and returned to the free list; its next is read first because pushing it
	 * overwrites nexts[current]. Otherwise the other watch is enforced, and the walk stops at the
	 * first failure, leaving later cells unvisited.
	 */
	public boolean checkWatchesOf(int decision) {
		int literal = getLiteralIndexInWatchesFor(decision);
		
		int previous = -1, current = watches[literal];
		while (current != -1) {
			int inferenceDecision = canFindAnotherWatch(access[current], decision);
			if (inferenceDecision == 0) { // delete the watch
				if (previous == -1)
					watches[literal] = nexts[current];
				else
					nexts[previous] = nexts[current];
				
				int nextCurrent = nexts[current];
				nexts[current] = free;
				free = current;				
				current = nextCurrent;				
			}
			else {
				if (!dealWithInference(inferenceDecision)) { 
					if (incrementWeight) 
						updateWeightsFromNogood(nogoods[access[current]]);
					return false;
				}
				previous = current;
				current = nexts[current];
			}
		}
		
		assert(controlWatches());
		return true;
	}

	
	/**
	 * Maps a variable, value index and sign to the encoded decision and checks its watches.
	 */
	@Override	
	public boolean checkWatchesOf(Variable variable, int index, boolean positive) {
		if (positive) {
			return checkWatchesOf(decisionManager.getPositiveDecisionFor(variable, index));
		} else {
			return checkWatchesOf(decisionManager.getNegativeDecisionFor(variable, index));
		}
	}
	
    /**
     * With no search propagation technique, the constructor stops after the superclass call and
     * allocates none of these arrays. Cells number twice the nogood capacity, two per nogood;
     * domains of maximum size 3 and 2, for example, give offsets 0 and 6 and 10 watch lists.
     */
    public NogoodManager1(SystematicSolver solver, DecisionManager decisionManager, int nbMaxNogoods, int nogoodSizeLimit) {
        super(solver, decisionManager, nbMaxNogoods, nogoodSizeLimit);

        if (solver.getSearchPropagationTechnique() == null)
            return;

        this.nogoods = new int[nbMaxNogoods][];
        
        // Initialize watches, access, next and free
        int capacity = 0;
        this.offsets = new int[solver.getNbVariables()];
        for(int i = 0; i < offsets.length; i++) {
        	offsets[i] = capacity;
        	capacity += 2 * solver.getVariable(i).getDomain().getMaximumSize();
        }
        this.watches = new int[capacity];
        this.access = new int[nbMaxNogoods * 2];
        this.nexts = new int[nbMaxNogoods * 2];
        
        Arrays.fill(watches, -1);
        for(int i = 0; i < nexts.length - 1; i++) 
        	nexts[i] = i + 1;
        nexts[nexts.length - 1] = -1;        
        free = 0;
    	
    }
	
    
    /**************************************************************************
	 *                      Management of nogoods                             * 
	 **************************************************************************/

	@Override	
	public void addNogoodFrom(int[] decisions) {
		addNogood(decisions);
	}
	
	/**
	 * Keeps the array itself, not a copy, and watches its last two literals. Storage stops at
	 * nogoods.length - 1 nogoods, which leaves at least two cells free; a watch move takes a new
	 * cell before its old one is released.
	 */
	private void addNogood(int[] nogood) {
		if (nbNogoods >= nogoods.length - 1) 
			return;
		// Two decisions at least are needed to be watched, and no more than the size limit (storeNoGoods; negative for none).
		if (nogood.length < 4 || (nogoodSizeLimit >= 0 && nogood.length - 2 > nogoodSizeLimit))
			return;
		
		nogoods[nbNogoods] = nogood;
		addWatch(nogood.length - 2, 0, nbNogoods);
		addWatch(nogood.length - 1, 1, nbNogoods);
		nbNogoods++;
	}

	/**
	 * Peigne configurations are left to addNogoodsOfCurrentBranch, and nothing is recorded below
	 * depth 2. Otherwise the clause negates every decision on the stack after two empty header
	 * slots, or, for minimal recording, is the array returned by the auxiliary solver.
	 */
	@Override	
	public void addCurrentNogood() {
		if (nogoodConfiguration == NogoodManager.NogoodConfiguration.PEIGNE_RECORDING || nogoodConfiguration == NogoodManager.NogoodConfiguration.MINIMAL_PEIGNE_RECORDING)
			return;
		if (nbNogoods >= nogoods.length - 1)
			return;
		if (solver.getCurrentDepth() < 2)
			return;		
		
		int nbDecisions = decisionManager.getNbDecisions();
		int[] decisions = decisionManager.getDecisions();
		
		int[] nogood = null;
		if (nogoodConfiguration != NogoodManager.NogoodConfiguration.MINIMAL_NOGOOD_RECORDING) {
			nogood = new int[nbDecisions + 2];
			for(int i = 2; i < nogood.length; i++)
				nogood[i] = -decisions[i - 2];
		}
		else {
			nogood = solver.getResolution().getAuxiliarySolver().extractMinimalFrom(solver, decisions, nbDecisions);			
			assert(solver.getResolution().getAuxiliarySolver().controlMinimalNogood(solver, nogood));			
		}
		
		// Arrays of length 3 or less hold fewer than two literals and cannot take two watches.
		if (nogood != null && nogood.length > 3)
			addNogoodFrom(nogood);			
		
		assert(controlWatches());
	}
	
	/**
	 * Chooses the order of the positive decisions handed to minimal extraction: most recent first
	 * when true.
	 */
	private boolean bottomUp = true;	
	/**
	 * Positive decisions met so far along the branch, reused across calls and sized by the number
	 * of variables.
	 */
	private int[] tmpNRR;
	
	/**
	 * For each negative decision that follows at least one positive one, records that the earlier
	 * positive decisions imply it. Decisions p1, p2, -p3, for example, give at the third the
	 * clause [_, _, -p1, -p2, -p3], which forbids p1, p2 and p3 together.
	 */
	@Override	
	public void addNogoodsOfCurrentBranch() {
		if (nogoodConfiguration != NogoodManager.NogoodConfiguration.PEIGNE_RECORDING && nogoodConfiguration != NogoodManager.NogoodConfiguration.MINIMAL_PEIGNE_RECORDING)
			return;
		
		int nbDecisions = decisionManager.getNbDecisions();
		if (nbDecisions < 2)
			return;
		int[] decisions = decisionManager.getDecisions();
		
		// extracting nogoods of the form NRR -> ~dec using decisionManager
		if (tmpNRR == null) tmpNRR = new int[solver.getProblem().getNbVariables()];
		int nbMetPositiveDecisions = 0;
		for(int i = 0; i < nbDecisions; i++) {
			if (decisions[i] > 0) // new accumulated current positive decision (there may be doubles)
				tmpNRR[nbMetPositiveDecisions++] = decisions[i];
			else if (nbMetPositiveDecisions > 0) {
				// In minimal mode a failed assignment goes through the solver's extraction. The
				// prefix holds the positive decisions, reversed when bottomUp, then the refuted
				// positive decision -decisions[i]; any other negative decision falls to the plain
				// branch below.
				if (nogoodConfiguration == NogoodManager.NogoodConfiguration.MINIMAL_PEIGNE_RECORDING && decisionManager.isFailedAssignment(i)) {		
					int[] prefix = new int[nbMetPositiveDecisions + 1]; // TODO create the array only once with maxSize for efficiency reasons ?
					if (bottomUp) { // bottom-up heuristic
						for(int j = 0; j < nbMetPositiveDecisions; j++)
							prefix[j] = tmpNRR[nbMetPositiveDecisions - j - 1];
					}
					else
						for(int j = 0; j < nbMetPositiveDecisions; j++)
							prefix[j] = tmpNRR[j];
					prefix[prefix.length - 1] = -decisions[i];
					int[] nogoodTmp = solver.extractMinimalFrom(prefix); 					
					// A null result records nothing for this decision, while an empty one ends the
					// whole method at once.
					if (nogoodTmp != null) {
						if (nogoodTmp.length == 0) 
						// stop here, because we have a peeled nogood. for example, if a nogood is 
						//		NRR 1 -> 2  and NRR 1 -> 3   ==> 1 -> 4
						// then a new nogood peeled is
						//		NRR 4 -> 2  and NRR 4 -> 3   ==> dead-end  [of size |NRR| + 2] 
						//		NRR 4 -> 2' and NRR 4 -> 3   ==> NRR -> 4   [of size |NRR| + 1]
						// the first kind can be handled by restarting using NRR U nogoodTmp (i.e. 4).
						// the second kind can be handled by restarting using NRR --> 4.
						// Can we do better ?
							return;
						// Copies the extracted literals after two header slots without changing
						// their signs.
						int[] nogood = new int[nogoodTmp.length + 2];
						for(int j = 2; j < nogood.length; j++)
							nogood[j] = nogoodTmp[j - 2]; 
						addNogood(nogood);						
					}						
				}
				else {
					// Size is m positive decisions, plus the negative decision, plus two header
					// slots.
					int[] nogood = new int[nbMetPositiveDecisions + 3];
					for(int j = 2; j < nogood.length - 1; j++) // n - 3 = m + 1 - 2
						nogood[j] = -tmpNRR[j - 2];
					nogood[nogood.length - 1] = decisions[i];
					addNogood(nogood);
				}
			}
		}
		assert(controlWatches());
	}
	
	/**************************************************************************
	 * 	                         Displays                                     * 
	 **************************************************************************/
	
	protected void display(int[] nogood) {
		// Prints the decoded literals, skipping the two header slots.
		for(int i = 2; i < nogood.length; i++)			
			System.out.print(decisionManager.getDecisionEncodedBy(nogood[i]) + " ");
		System.out.println();
	}
	
	/**
	 * Prints each nogood, then the largest literal count and the mean literal count.
	 */
	@Override	
	public void display() {
		int max = 0, cpt = 0;		
		System.out.println(nbNogoods + " nogoods");
		for(int i = 0; i < nbNogoods; i++) {
			if ((nogoods[i].length - 2) > max) max = nogoods[i].length - 2;
			cpt += (nogoods[i].length - 2);
			display(nogoods[i]);			
		}
		System.out.print("max = " + max + " cpt =" + ( (double) cpt /  nbNogoods ));
	}
	
	/**************************************************************************
	 * 	                         Checks                                       * 
	 **************************************************************************/
	
	
	private boolean seekWatch(int nogoodId, int literalIndex) {
		// Confirms that one of the nogood's two watched literals maps to literalIndex, printing
		// the mismatch otherwise.
		if (nogoods[nogoodId] == null) {
			System.out.println("nogood with id = " + nogoodId + " is null");
			return false;
		}
		int[] nogood = nogoods[nogoodId];
		if (getLiteralIndexInWatchesFor(nogood[nogood[0]]) != literalIndex && getLiteralIndexInWatchesFor(nogood[nogood[1]]) != literalIndex) {
			System.out.println("nogood with id = " + nogoodId + " does not watch " + literalIndex);
			return false;
		}
		return true;
	}
	
	/**
	 * Confirms that the watch list of literalIndex holds a cell for the nogood.
	 */
	private boolean seekNogood(int literalIndex, int nogoodId) {
		for (int current = watches[literalIndex]; current != -1; current = nexts[current])
			if (access[current] == nogoodId)
				return true;
		System.out.println("Literal " + literalIndex + " not found in watches of nogood with id " + nogoodId);
		return false;
	}
	
	/**
	 * Checks the watch structure both ways: each listed cell names a nogood that really watches
	 * that list's literal, and each stored nogood appears in the lists of both its watched
	 * literals. It is called from assertions after each update here.
	 */
	@Override	
	protected boolean controlWatches() {
		for(int i = 0; i < watches.length; i++) 
			for (int current = watches[i]; current != -1; current = nexts[current])
				if (!seekWatch(access[current], i)) 
					return false;
		
		for(int i = 0; i < nogoods.length; i++) {
			if (nogoods[i] != null) {
				int[] nogood = nogoods[i];
				int literal = getLiteralIndexInWatchesFor(nogood[nogood[0]]);
				if (!seekNogood(literal, i))
					return false;
				literal = getLiteralIndexInWatchesFor(nogood[nogood[1]]);
				if (!seekNogood(literal, i))
					return false;
			}			
		}
		return true;
	}
	
}
