/*
 * Models a round robin tournament as a grid of nbTeams/2 periods by nbTeams-1 weeks, one variable
 * per slot, whose value encodes a match as value / nbTeams and value % nbTeams. All variables must
 * differ, each week's slots may involve a team at most once, and each period's slots at most
 * twice. The two inner constraints extend AllMaxOccurrences: they count teams through
 * updateCountersFor and prune in isSpecificIncoherent, acting on future variables after the last
 * assigned one.
 */
package problems.roundRobinV3;

import norvetix.constraints.global.AllDifferent;
import norvetix.constraints.global.AllMaxOccurrences;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.solvers.systematic.SystematicSolver;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.util.Arrays;

public class Problem0 extends Problem {
	
	/**
	 * Shadows the inherited parameters field with the concrete type; setParametersOfInstance
	 * assigns both, so the inner constraints read nbTeams without a cast.
	 */
	private Parameters parameters;
	
	@Override
	protected void setParametersOfInstance(int numInstance) {
		super.parameters = parameters = new Parameters(numInstance);
	}

	/** The parameters of this instance. */
	class Parameters implements IParameters {
		int nbTeams;

		Parameters(int numInstance) {
			// The team count read from the arguments is shifted by numInstance, so successive
			// instances grow by one team each.
			this.nbTeams = ArgumentsManager.getIntParameter("nbTeams", "Nb of teams : ", 6, 20)+numInstance;
		}
	}
	
	/**
	 * the constraint who says there is only one match per week
	 */
	public class OneMatchPerWeek extends AllMaxOccurrences {
		
		public OneMatchPerWeek(Problem p, Variable[] variables) {
			super(p, variables, 1, parameters.nbTeams);
		}
		
		@Override
		protected boolean updateCountersFor(int index) {
			// The index is mapped through the first involved variable's domain; every variable is
			// built from the same value list in addVariables.
			int value = involvedVariables[0].getDomain().toValue(index);
			int team1 = value/parameters.nbTeams;
			// Each team of the match may be counted once in a week; a second occurrence returns
			// false.
			if(counters[team1]==1)
				return false;
			else
				counters[team1]++;
			int team2 = value%parameters.nbTeams;
			if(counters[team2]==1)
				return false;
			else
				counters[team2]++;
			return true;
		}
		
		@Override
		public Variable isSpecificIncoherent() {
			SystematicSolver solver = (SystematicSolver) problem.getSolver();
			if(solver.getCurrentDepth()==0) return null;
			assert(this.getNbFutureVariables()>0);
			// Only the most recently assigned variable is propagated; if it lies outside this
			// constraint nothing here changes.
			final Variable currentVariable = solver.getVariableManager().getLastPastVariable();
			if(!isBinding(currentVariable)) return null;
			
			int currentValue = currentVariable.getDomain().getUniqueValue();
			// The two teams are taken in the reverse order of the decoding below, which does not
			// matter because each is compared against both.
			int currentTeam1 = currentValue % parameters.nbTeams;
			int currentTeam2 = currentValue / parameters.nbTeams;
			
			for(Variable futureVariable = getNextFutureVariableAfter(currentVariable);
					futureVariable != null;
					futureVariable = getNextFutureVariableAfter(futureVariable)) {
				final Domain domain = futureVariable.getDomain();
				// Removes from each later future variable every match sharing a team with the
				// assigned match, and returns the first variable left with no values.
				for (int i = domain.getFirstValidIndex(); i != -1; i = domain.getNextValidIndexAfter(i)) {
					int value = domain.toValue(i);
					int team1 = value/parameters.nbTeams;
					int team2 = value%parameters.nbTeams;
					if(team1 == currentTeam1 || team1 == currentTeam2
							|| team2 == currentTeam1 || team2 == currentTeam2) {
						domain.removeElementAt(i, this);
					}
					
				}
				if(domain.isEmpty())
					return futureVariable;
			}
			return null;
		}
	}
	
	/**
	 * the constraint who says a team plays at most two matches in the same period
	 */
	public class TwoMatchMaxPerPeriod extends AllMaxOccurrences {
		
		public TwoMatchMaxPerPeriod(Problem p, Variable[] variables) {
			super(p, variables, 2, parameters.nbTeams);
		}
		
		@Override
		protected boolean updateCountersFor(int index) {
			// Same counting as in OneMatchPerWeek, but a team may appear twice in a period before
			// false is returned.
			int value = involvedVariables[0].getDomain().toValue(index);
			int team1 = value/parameters.nbTeams;
			if(counters[team1]==2)
				return false;
			else
				counters[team1]++;
			int team2 = value%parameters.nbTeams;
			if(counters[team2]==2)
				return false;
			else
				counters[team2]++;
			return true;
		}
		
		@Override
		public Variable isSpecificIncoherent() {
			int[] counters = new int[parameters.nbTeams];
			Arrays.fill(counters, 0);
			SystematicSolver solver = (SystematicSolver) problem.getSolver();
			if(solver.getCurrentDepth()==0) return null;
			assert(this.getNbFutureVariables()>0);
			final Variable currentVariable = solver.getVariableManager().getLastPastVariable();
			if(!isBinding(currentVariable)) return null;
			
			// Counts, per team, the matches fixed in this period, using every variable with a
			// single remaining value, whether past or future.
			for (int i = 0; i < involvedVariables.length; i++) {
				if(involvedVariables[i].getDomain().getCurrentSize()==1) {
					// if the domain value is unique => count it
					int value = involvedVariables[i].getDomain().getUniqueValue();
					counters[value/parameters.nbTeams]++;
					counters[value%parameters.nbTeams]++;
				}
			}
			
			for (int i = 0; i < parameters.nbTeams; i++) {
				// More than two fixed matches for a team gives a non-null result; exactly two
				// means no further open slot of this period may use that team.
				if(counters[i] > 2)
					return Variable.TAG;
				else if(counters[i]==2) {
					// filter domains
					for(Variable futureVariable = getNextFutureVariableAfter(currentVariable);
							futureVariable != null;
							futureVariable = getNextFutureVariableAfter(futureVariable)) {
						final Domain domain = futureVariable.getDomain();
						if(domain.getCurrentSize()==1)
							continue; // counted above: its value is one of the two
						for (int j = domain.getFirstValidIndex(); j != -1; j = domain.getNextValidIndexAfter(j)) {
							int value = domain.toValue(j);
							if(value/parameters.nbTeams==i || value%parameters.nbTeams==i)
								domain.removeElementAt(j, this);
							if(domain.isEmpty())
								return futureVariable;
						}
					}
				}
			}
			return null;
		}
	}
	
	@Override
	public String getName() {
		return "Round Robin Tournaments problem";
	}
	
	@Override
	protected void addVariables() {
		int nbWeeks = parameters.nbTeams-1;
		int nbPeriods = parameters.nbTeams/2;
		// Lists every team pair i < j as i*nbTeams + j; with 6 teams nbWeeks is 5, the array holds
		// 15 values, and the pair 2 and 4 gives 16.
		int[] values = new int[nbWeeks*(nbWeeks+1)/2];
		int index =0;
		for(int i=0;i<nbWeeks;i++)
			for(int j=i+1;j<=nbWeeks;j++)
				values[index++] = i*parameters.nbTeams+j;
		// Variable k stands for period k / nbWeeks and week k % nbWeeks; with 6 teams there are 15
		// slots.
		for(int i=0;i<nbWeeks*nbPeriods;i++)
			addVariable(new Variable(this, values));
	}
	
	@Override
	protected void addConstraints() {
		int nbWeeks = parameters.nbTeams-1;
		int nbPeriods = parameters.nbTeams/2;
		// With an even team count there are exactly as many slots as matches, so AllDifferent
		// makes each match appear once.
		addConstraint(new AllDifferent(this, getVariables()));
		
		// each team has at most 2 match in the same period
		for(int i=0;i<nbPeriods;i++) {
			// Period i owns the consecutive block i*nbWeeks to i*nbWeeks+nbWeeks-1; with 6 teams
			// period 1 covers variables 5 to 9.
			Variable[] var = new Variable[nbWeeks];
			// for one period -> nbWeek number of variables defining the matches
			for(int j=0;j<nbWeeks;j++)
				var[j] = getVariable(i*nbWeeks+j);
			addConstraint(new TwoMatchMaxPerPeriod(this, var));
		}
		
		// each team plays exactly one match per week
		for(int i=0;i<nbWeeks;i++) {
			// Week i takes one variable from each period block, stepping by nbWeeks; with 6 teams
			// week 2 uses variables 2, 7 and 12.
			Variable[] vars = new Variable[nbPeriods];
			for(int j=0;j<nbPeriods;j++)
				vars[j] = getVariable((j*nbWeeks+i));
			addConstraint(new OneMatchPerWeek(this, vars));
		}
	}
	
}
