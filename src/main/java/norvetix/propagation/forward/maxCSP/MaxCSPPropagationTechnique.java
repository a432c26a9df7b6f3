package norvetix.propagation.forward.maxCSP;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.SoftExtensionConstraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.problem.Variable;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.Solver;
import norvetix.tools.Stopwatch;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

import problems.wcsp.Problem0;

/**
 * We consider that propagation is made with forward checking technique in order to be able 
 * to compute relevant aic values. 
 */
public abstract class MaxCSPPropagationTechnique extends ForwardPropagationTechnique {

	
	/*******************************************************************************************
	 * PROPAGATION
	 ******************************************************************************************/

	protected long upperBound;
	protected long upperBoundWckTime;
	protected long upperBoundCpuTime;
	
	public long getUpperBound() {
		return upperBound;
	}
	
	public void setUpperBound(long upperBound) {
		this.upperBound = upperBound;
	}
	
	public long getUpperBoundWckTime() {
		return upperBoundWckTime;
	}
	
	public long getUpperBoundCpuTime() {
		return upperBoundCpuTime;
	}
	
	/**
	 * inconsistent[cId][vId][aId] is true iff the value aId of the variable vId is involved in cId
	 * and has no support because of it.
	 */
	protected boolean[][][] inconsistent;
	
	/**
	 * aic[vId][aId] is the number of constraints that are not consistent when the value aId of the variable vId
	 * is assigned
	 */
	protected int[][] aic; 
	
	public PartitionOfConstraints partitionOfConstraints;
	
	/**
	 * the sum of the weights of the constraints whose all variables are assigned
	 */
	protected int nbPastConstraints; 	
	
	/**
	 * the sum of the weights of the violated constraints whose all variables are assigned (the cost of its tuple for a soft
	 * constraint), plus the zero-ary cost of a wcsp instance
	 */
	protected int distance;
	
	/**
	 * nbInconsistencies[vId][aId] is the weighted number of constraints that are not consistent when the value aId of the variable vId
	 * is assigned. So nbInconsistencies may be seen as a kind of cache of aic. It
	 * is only updated when it is intensively used (e.g. for variable ordering). This is not necessarily
	 * the case when just a value is assigned.
	 */
	protected int[][] nbInconsistencies;
	
	protected int[] minNbInconsistenciesIndex;
	
	protected int[] maxNbInconsistenciesIndex;
	
	protected int sumMnis;
	
	public boolean[][][] getInconsistent() {
		return inconsistent;
	}
	
	public int getNbInconsistenciesOf(Variable variable, int index) {
		return nbInconsistencies[variable.getId()][index];
	}
	
	public int[] getAicOf(Variable variable) {
		return aic[variable.getId()];
	}
	
	public int getAicOf(Variable variable, int index) {
		return aic[variable.getId()][index];
	}
	
	public int getMinNbInconsistenciesFor(Variable variable) {
		return nbInconsistencies[variable.getId()][minNbInconsistenciesIndex[variable.getId()]];
	}
	
	/**
	 * Returns the smallest gap between the aic value of the best present value and the aic value of any other present value.
	 */
	public int getAicOffsetOf(Variable variable) {
		int[] t = aic[variable.getId()];
		int offset = Integer.MAX_VALUE;
		Elements elements = variable.getDomain().getElements();
		int bestIndex = elements.getFirstPresent();
		for(int index = elements.getNextPresent(bestIndex); index != -1; index = elements.getNextPresent(index)) {
			if(t[index] < t[bestIndex]) {
				// A new strict minimum makes the gap to the old best the new offset, since every
				// other value already sits at or above the old best. Example: aic 3, 5, 1 gives
				// offset 2 after index 1, then offset 2 again when 1 replaces 3. Ties give offset
				// 0; a domain with one present value leaves Integer.MAX_VALUE.
				offset = t[bestIndex] - t[index];
				bestIndex = index;
			} else offset = Math.min(offset, t[index] - t[bestIndex]);
		}
		return offset;
	}
	
	@Override
	public void attachTo(Solver solver) {
		// Unary constraints are rejected before any structure is built, so a failed attach leaves
		// the solver untouched.
		if(solver.getProblem().getNbUnaryConstraints() > 0) throw new IncompatiblePropertiesException();
		super.attachTo(solver);
		Constraint[] constraints = solver.getConstraints();
		inconsistent = new boolean[constraints.length][][];
		for(int i = 0; i < inconsistent.length; i++) {
			Variable[] involvedVariables = constraints[i].getInvolvedVariables();
			inconsistent[i] = new boolean[involvedVariables.length][];
			for(int j = 0; j < inconsistent[i].length; j++) 
				inconsistent[i][j] = new boolean[involvedVariables[j].getDomain().getMaximumSize()];
		}
		Variable[] variables = solver.getVariables();
		aic = new int[variables.length][];
		for(int i = 0; i < aic.length; i++) aic[i] = new int[variables[i].getDomain().getMaximumSize()];
		nbInconsistencies = new int[variables.length][];
		for(int i = 0; i < nbInconsistencies.length; i++) nbInconsistencies[i] = new int[variables[i].getDomain().getMaximumSize()];
		minNbInconsistenciesIndex = new int[variables.length];
		maxNbInconsistenciesIndex = new int[variables.length];
		// The partition is rebuilt by fullInitialization or updateAfterAssignment before it is
		// read; here it only gets its arrays.
		partitionOfConstraints = new PartitionOfConstraints(solver.getNbVariables(), solver.getNbConstraints());
	}


	
	
	
	/*******************************************************************************************
	 * PARTITION
	 ******************************************************************************************/
	
	/**
	 * The set of constraints involving only assigned variables is managed through a linked list: the field "pastHead" stores the
	 * first constraints and each constraint stores the next one (through the "next" array). If there is no next constraint,
	 * next[...] is equal to -1. The same method is used for other sets involving constraints: each future variable
	 * vId stores a linked list of constraints: head[vId] where head[vId] stores the first constraint and
	 * next[cId] stores the next constraint from this linked list.
	 */
	public class PartitionOfConstraints {
		
		/**
		 * membership[cId] is -1 iff the constraint cId involves only assigned variables. Otherwise membership[cId] stores vId where vId is 
		 * the variable with the maximal inconsistency rate.
		 */
		protected int[] membership;
		
		/**
		 * See the comment of this class.
		 */
		protected int[] head;
		
		/**
		 * See the comment of this class.
		 */
		protected int[] next;
		
		/**
		 * size[vId] is the number of constraints associated with vId
		 */
		protected int[] size;
		
		/**
		 * See the comment of this class.
		 */
		protected int pastHead; // update at the same time as next
		
		public int getMembershipOf(int constraintId) {
			return membership[constraintId];
		}
		
		 
		protected PartitionOfConstraints(int nbVariables, int nbConstraints) {
			this.membership = new int[nbConstraints];
			// one constraint is added either as a past one or as a future one
			this.next = new int[nbConstraints]; 
			this.head = new int[nbVariables];
			this.size = new int[nbVariables];
		}
		
		private void dealWithPastConstraint(Constraint constraint) {
			nbPastConstraints += constraint.getWeight();  
			int constraintId = constraint.getId();
			membership[constraintId] = -1;
			// Past constraints are pushed at the front of the past list, so pastHead always names
			// the most recently completed constraint.
			next[constraintId] = pastHead;
			pastHead = constraintId;
			
			boolean consistent = constraint.seekSupport();
			// With every variable assigned, seekSupport tells whether the constraint is satisfied;
			// a violated one adds its weight (a soft one the cost of its tuple) to distance.
			if(!consistent) distance += constraint instanceof SoftExtensionConstraint ? (int) ((SoftExtensionConstraint) constraint).getCurrentCost() : constraint.getWeight();   
		}
		
		private void dealWithFutureConstraint(Constraint constraint, boolean init) {
			
			// Determining the relevant variable from the constraint 
			int constraintId = constraint.getId();
			int bestVariableId = -1;
			// Starting at -1 lets a variable with no inconsistent value (evaluation 0) still be
			// picked, so a future constraint always gets an owner as long as it has an unassigned
			// variable.
			double bestEvaluation = -1;
			for(int j = 0; j < constraint.getNbInvolvedVariables(); j++) {
				Variable variable = constraint.getInvolvedVariable(j);
				if(!variable.isAssigned()) {
					int nbInconsistentValues = 0; 
					if(init) {
						if(revisionManager.mustBeRevised(constraint, variable)) {
							Elements elements = variable.getDomain().getElements();
							for(int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
								boolean consistent = supportManager.seekNextSupport(constraintId, j, index);
								// On initialization every present value is recomputed, so stale
								// true entries from an earlier branch are overwritten.
								inconsistent[constraintId][j][index] = !consistent;
								if(!consistent) {
									nbInconsistentValues++;
									aic[variable.getId()][index]++;
								}
							}
						} else Arrays.fill( inconsistent[constraintId][j], false); // no revision is needed
					} else {
						if(revisionManager.mustBeRevised(constraint, variable)) {
							Elements elements = variable.getDomain().getElements();
							for(int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
								// Values already known to be inconsistent are counted without a
								// new support search, and aic is not bumped again.
								if(inconsistent[constraintId][j][index]) nbInconsistentValues++;
								else if(!supportManager.seekNextSupport(constraintId, j, index)) {
									nbInconsistentValues++;
									inconsistent[constraintId][j][index] = true;
									aic[variable.getId()][index]++;
								}
							}
						}
					}
					// Ratio of inconsistent values to current domain size; e.g. 2 of 4 values
					// gives 0.5, which beats 1 of 3 (about 0.33). Only a strictly larger ratio
					// wins, so the first such variable keeps ties.
					double evaluation = (double) nbInconsistentValues / variable.getCurrentDomainSize();
					if(evaluation > bestEvaluation) {
						bestVariableId = variable.getId();
						bestEvaluation = evaluation;
					}
				}
			}
			// Adding the constraint to the set associated with the relevant variable
			membership[constraintId] = bestVariableId;
			// The constraint is pushed onto the front of the list of its chosen variable; it is
			// assumed not to be in any list yet, since next[constraintId] is overwritten.
			next[constraintId] = head[bestVariableId];
			head[bestVariableId] = constraintId;
			size[bestVariableId]++;
		}
		
		public void fullInitialization() {
			Arrays.fill(head, -1);
			Arrays.fill(size, 0);
			pastHead = -1;
			distance = getZeroAryCost();
			nbPastConstraints = 0; 			
			// aic must be zeroed here because dealWithFutureConstraint with init true only ever
			// increments it.
			for(int i = 0; i < aic.length; i++) Arrays.fill(aic[i], 0); 
			Constraint[] constraints = solver.getConstraints();
			for(Constraint constraint : constraints) {
				// Every constraint is placed exactly once, either in the past list or in the list
				// of one future variable.
				if(constraint.getVariableManager().areAllPastVariables()) dealWithPastConstraint(constraint);
				else dealWithFutureConstraint(constraint, true);
			}
			assert(control() && controlPartition());
		}
		

		private void updateAfterAssignment() { 
			// Only the constraints involving the last assigned value are modified. Both aic and inconsistent
			// can be updated as only one row of such matrices is updated. However this row typically contains
			// some true values so an optimization must also use the head field in charge of representing 
			// the partition of constraints.
			Variable assignedVariable = solver.getVariableManager().getLastPastVariable();
			// Only constraints involving the variable just assigned can change membership, so the
			// rest of the partition is kept as it was.
			Constraint[] constraints = assignedVariable.getInvolvingConstraints();

			for(Constraint constraint : constraints) {
				if(constraint.getVariableManager().areAllPastVariables()) dealWithPastConstraint(constraint);
				else {
					// Constraints owned by another future variable keep their owner and only gain
					// new inconsistencies; those owned by the assigned variable must be moved, so
					// they are fully re-evaluated.
					if( membership[constraint.getId()] != assignedVariable.getId()) {
						// we consider revising only constraints that are not changed. Other constraints
						// (i.e. those attached to the variable that has just been assigned) are completely revised with dealWithFutureConstraint()
						int constraintId = constraint.getId();
						for(int j = 0; j < constraint.getNbInvolvedVariables(); j++) {
							Variable variable = constraint.getInvolvedVariable(j);
							if(!variable.isAssigned() && revisionManager.mustBeRevised(constraint, variable)) {
								Elements elements = variable.getDomain().getElements();
								for(int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
									if(!inconsistent[constraintId][j][index] && !supportManager.seekNextSupport(constraintId, j, index)) {
										inconsistent[constraintId][j][index] = true;
										aic[variable.getId()][index]++;
									}
								}
							}
						}
					} else dealWithFutureConstraint(constraint, false);
				}
				
			
			}
			// Every constraint of the assigned variable has just been moved to the past list or to
			// another owner, so its list is dropped as a whole.
			head[assignedVariable.getId()] = -1; 
			assert(control() && controlPartition());
		}
		
		public void initialize(boolean assignmentEvent) {
			// An assignment allows the incremental update; any other event, such as a refutation,
			// needs a full rebuild since removed values may change supports.
			if(assignmentEvent)  updateAfterAssignment();
			else fullInitialization();
		}
				
		
		/**
		 * Only useful when an update of minNbInconsistenciesIndex is needed.
		 * Each inconsistent constraint counts for its weight.
		 */
		protected int computeNbInconsistenciesFor(Variable variable, int index) {
			assert(!variable.isAssigned());
			Constraint[] constraints = solver.getConstraints();
			int cpt = 0;
			// Only the constraints owned by the variable are counted, so each inconsistent
			// constraint contributes to a single variable and the sums stay disjoint.
			for(int current = head[variable.getId()]; current != -1; current = next[current]) {
				if(inconsistent[current][constraints[current].getPositionOf(variable)][index]) cpt+= constraints[current].getWeight();
			}
			return cpt;
		}

		
		protected int computeMinMaxNbInconsistenciesOf(Variable variable, boolean recompute) {
			int[] t = nbInconsistencies[variable.getId()];
			Elements elements = variable.getDomain().getElements();
			int bestMinIndex = -1, bestMaxIndex = -1;
			for(int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
				// Without recompute, the cached counts in nbInconsistencies are reused and only
				// the min and max indexes are refreshed.
				if(recompute) t[index] = computeNbInconsistenciesFor(variable, index);
				if(bestMinIndex == -1) { bestMaxIndex = index; bestMinIndex = index; }	
				else if(t[index] < t[bestMinIndex]) bestMinIndex = index;
				else if(t[index] > t[bestMaxIndex]) bestMaxIndex = index;
			}
			minNbInconsistenciesIndex[variable.getId()] = bestMinIndex;
			maxNbInconsistenciesIndex[variable.getId()] = bestMaxIndex;
			// An empty domain leaves bestMinIndex at -1 and makes this read fail, so the variable
			// must have at least one present value.
			return t[bestMinIndex];
		}

								
		
		/**************************************************************************************
		 * CONTROL FUNCTIONS
		 *************************************************************************************/
		
		private boolean controlPartition() {
			for(int i = 0; i < head.length; i++) {
				for(int current = head[i]; current != -1;  current = next[current]) {
					if(membership[current] != i) {
						System.out.println("pb with "+ membership[current]);
						return false;
					}
				}
			}
			Constraint[] constraints = solver.getConstraints();
			for(int i = 0; i < membership.length; i++) {
				if(membership[i] == -1) {
					if (!constraints[i].getVariableManager().areAllPastVariables()) {
						System.out.println("not all assigned in  " + constraints[i]); 
						return false;
					}
				} else {
					int variableId = membership[i];
					boolean found = false;
					for(int current = head[variableId]; !found && current != -1; current = next[current]) {
						if(current == i) found = true;
					}
					if(!found) { 
						System.out.println("constraint "+constraints[i]+" not found for  " +solver.getVariable(variableId));
						return false;
					}
				}
			}
			return true;
		}
		
		protected void displayPartition() {
			Variable[] variables = solver.getVariables();
			Constraint[] constraints = solver.getConstraints();
			for(int i = 0; i < head.length; i++) {
				System.out.print(variables[i] + " of size "+size[i]+" :");
				for(int current = head[i]; current != -1;  current = next[current]) System.out.print(constraints[current] + " ");
				System.out.println();
			}
		}
		
}
	
	/******************************************************************************
	 * METHODS RELATED TO SOLVING
	 *****************************************************************************/	

	/**
	 * Returns the cost paid by every assignment: the sum of the zero-ary costs of a wcsp instance, 0 otherwise.
	 */
	private int getZeroAryCost() {
		return solver.getProblem() instanceof Problem0 ? (int) ((Problem0) solver.getProblem()).getLowerBound() : 0;
	}

	@Override
	public boolean checkConsistency() {
		
		// Only a distance strictly below the upper bound is accepted. The configured bound (set by the local
		// preprocessing, or by the user) is used; -1 falls back to one more than the worst possible distance (the sum
		// of all weights, the greatest cost for a soft constraint), so that any assignment may be found. The
		// upper bound of a wcsp instance (cost forbidden) caps it.
		upperBound = ConfigurationManager.getInt(getLevel(),getPhase()+"/"+"propagationTechnique","upperBound");
		if(upperBound == -1) {
			long sum = getZeroAryCost() + 1;
			for(Constraint constraint : solver.getConstraints())
				sum+= constraint instanceof SoftExtensionConstraint ? ((SoftExtensionConstraint) constraint).getMaximalCost() : constraint.getWeight();
			upperBound = sum;
		}
		if(solver.getProblem() instanceof Problem0) upperBound = Math.min(upperBound, ((Problem0) solver.getProblem()).getUpperBound());
		return go(false);
	}
	

	
	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {  
		if(!go(true)) return false;
		// A complete assignment that survived propagation is a strictly better solution, so its
		// distance becomes the new upper bound and is reported.
		if(solver.getVariableManager().areAllPastVariables()) {
			upperBound = distance;
			Stopwatch stopwatch = solver.getResolution().getCurrentInstanceStopwatch();
			upperBoundWckTime = stopwatch.getCurrentWallClockTime();
			upperBoundCpuTime = stopwatch.getCurrentCpuTime();
			// The satisfiable line is printed only for the first solution; later ones only print a
			// new "o" bound.
			if (solver.getLastSolution() == null) {
				System.out.println();
				System.out.println("s SATISFIABLE");
			}
			System.out.println("o "+upperBound);
			solver.recordLastSolution();
			System.out.flush();
		}
		return true;
	
	}
 
	/**
	 * After a refutation, the propagation is run again without the assignment event.
	 */
	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		return go(false);
	}
	
	public abstract boolean go(boolean assignmentEvent);
	
	
	/**************************************************************************************************
	 * DISPLAY FUNCTIONS
	 **************************************************************************************************/	
	
	public void displayAIC() {
		System.out.println();
		for(int i = 0; i < aic.length; i++) {
			if(!solver.getVariable(i).isAssigned()) {
				System.out.print("var "+solver.getVariable(i)+" : ");
				Elements elements = solver.getVariable(i).getDomain().getElements();
				for(int index = elements.getFirstPresent(); index != -1;  index = elements.getNextPresent(index)) {
					System.out.print(index+"="+aic[i][index]+" ");
				}
				System.out.println();
			}
		}
	}
	
	
	/**************************************************************************************************
	 * CONTROL FUNCTIONS
	 **************************************************************************************************/
	
	public boolean control() {
		Constraint[] constraints = solver.getConstraints();
		for(int i = 0; i < constraints.length; i++) {
			Variable[] involvedVariables = constraints[i].getInvolvedVariables();
			for(int j = 0; j < involvedVariables.length; j++) {
				if(involvedVariables[j].isAssigned()) continue;
				Elements elements = involvedVariables[j].getDomain().getElements();
				for(int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
					boolean consistent = constraints[i].seekSupport(j, index);
					// Equality means the stored flag disagrees with a fresh support check, since
					// inconsistent must be the negation of consistent.
					if(consistent == inconsistent[i][j][index]) {
						System.out.println("inconsistent badly initialized " + constraints[i]+ " "+involvedVariables[j]+ " "+index);
						return false;
					}
				}
			}
		}
		
		Variable[] variables = solver.getVariables();
		for(int i = 0; i < variables.length; i++) {
			if(variables[i].isAssigned()) continue;
			Elements elements = variables[i].getDomain().getElements();
			for(int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
				int cpt = 0;
				for(Constraint constraint : variables[i].getInvolvingConstraints()) {
					// aic counts constraints, not weights, so each inconsistent constraint adds 1
					// here whatever its weight.
					if(inconsistent[constraint.getId()][constraint.getPositionOf(variables[i])][index]) cpt += 1;
				}
				if(cpt != aic[variables[i].getId()][index]) {
					System.out.println("aic badly initialized " + variables[i]+ " "+index+ " cpt="+cpt+" "+aic[variables[i].getId()][index]);
					return false;
				}
			}
		}
		return true;
	}
	
}
