/*
 * Keeps every relation's tuples and semantics by reference, collects extension constraints through
 * dealWith and creates them in addConstraints. dealWith either drops a constraint whose relation
 * forbids nothing, or, when merging is on, adds it to the group already holding the same variable
 * set, else starts a new group. addConstraints finishes each group and gathers groups by key; all
 * groups sharing a key are built from the first one's tuples and semantics. The relation maps must
 * be filled before dealWith, and addConstraints must follow the last dealWith.
 */
package problems.XSax;

import norvetix.constraints.Constraint;
import norvetix.constraints.ConstraintBuilder;
import norvetix.constraints.extension.Semantics;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class HandlerExtensionManager {

	private Problem0 problem;
	private Map<String,int[][]> mapOfTuples;
	private Map<String,Semantics> mapOfSemantics;
	private List<HandlerExtensionConstraint> listOfHandlerExtensionConstraints;
	private Map<String,HandlerExtensionConstraint> mapOfScopes;
	private Map<String,List<HandlerExtensionConstraint>> mapOfKeys;
	private boolean preserveConstraints;
    /**
     * When true and constraints are not preserved, non-soft constraints on the same variable set
     * are merged into one group.
     */
    private boolean mergeConstraintsOfSimilarScope;
		
	public Map<String,int[][]> getMapOfRelations() {
    	return mapOfTuples;
    }

	public Map<String,Semantics> getMapOfSemantics() {
    	return mapOfSemantics;
    }

	public int[][] getTuples(String reference) {
		return mapOfTuples.get(reference);
	}

	public Semantics getSemantics(String reference) {
		return mapOfSemantics.get(reference);
	}
	
	public boolean containsKey(String reference) {
		return mapOfTuples.containsKey(reference);
	}		

	HandlerExtensionManager(Problem0 problem, int nbRelations, boolean mergeConstraintsOfSimilarScope, boolean preserveConstraints) {
		this.problem = problem;
		// Requested capacity ceil(nbRelations/0.7) keeps nbRelations entries below the 0.75 load
		// factor: 7 relations request 10.
		mapOfTuples = new HashMap<String,int[][]>((int)Math.ceil(nbRelations/0.7));
		mapOfSemantics = new HashMap<String,Semantics>((int)Math.ceil(nbRelations/0.7));
		listOfHandlerExtensionConstraints = new ArrayList<HandlerExtensionConstraint>();
		mapOfScopes = new HashMap<String,HandlerExtensionConstraint>();
		mapOfKeys = new HashMap<String,List<HandlerExtensionConstraint>>();
		this.mergeConstraintsOfSimilarScope = mergeConstraintsOfSimilarScope;
		this.preserveConstraints = preserveConstraints;
	}

	public void clear() {
		mapOfTuples.clear();
		mapOfSemantics.clear();
		listOfHandlerExtensionConstraints.clear();
		mapOfScopes.clear();
		mapOfKeys.clear();
	}

	
	public void dealWith(String name, Variable[] involvedVariables, String  reference) {
		// An empty conflicts list forbids nothing, so the constraint is only counted as universal
		// and never built. The reference must already be in both maps.
		if (!preserveConstraints && mapOfTuples.get(reference).length == 0  && mapOfSemantics.get(reference) ==  Semantics.CONFLICTS) {
			problem.incrementNbUniversalConstraints();
		} else {
			HandlerExtensionConstraint handlerExtensionConstraint = null;
			String scope = null;
			// Merging is keyed by the scope with its variables sorted, so X,Y and Y,X fall
			// together; names are separated by spaces, so a,bc and ab,c do not. Soft relations are never merged.
			if (mergeConstraintsOfSimilarScope && ! preserveConstraints && mapOfSemantics.get(reference) !=  Semantics.SOFT) {
				Variable[] copy = involvedVariables.clone();
				Arrays.sort(copy);
				scope = String.join(" ", Problem.buildArrayWithVariableNamesOf(copy));
				handlerExtensionConstraint = mapOfScopes.get(scope);
			}
			if (handlerExtensionConstraint == null) {
				handlerExtensionConstraint = new HandlerExtensionConstraint(name, involvedVariables, reference, mapOfTuples.get(reference), mapOfSemantics.get(reference));
				listOfHandlerExtensionConstraints.add(handlerExtensionConstraint);
				// A group is findable by scope only when merging computed one; otherwise each
				// constraint stays alone.
				if (scope != null) mapOfScopes.put(scope, handlerExtensionConstraint);
			} else {
				problem.incrementNbMergedConstraint();
				handlerExtensionConstraint.add(name, involvedVariables, reference, mapOfTuples.get(reference), mapOfSemantics.get(reference));
			}
		}
	}

    /**
     * When true, constraints are collected and added in their natural order; otherwise each is
     * added as soon as it is built.
     */
    private boolean sortConstraints = true;

	public void addConstraints() {
		if (listOfHandlerExtensionConstraints == null) return;
		for (HandlerExtensionConstraint handlerExtensionConstraint: listOfHandlerExtensionConstraints) {
			// Must precede getKey, which is null until the key is computed here.
			handlerExtensionConstraint.finishConstruction();
			List<HandlerExtensionConstraint> list = mapOfKeys.get(handlerExtensionConstraint.getKey());
			if (list == null) list = new LinkedList<HandlerExtensionConstraint>();
			list.add(handlerExtensionConstraint);
			mapOfKeys.put(handlerExtensionConstraint.getKey(), list);
		}
		List<Constraint> localConstraints = (sortConstraints ? new ArrayList<Constraint>() : null);
		for (String key: mapOfKeys.keySet()) {
			Iterator<HandlerExtensionConstraint> iterator = mapOfKeys.get(key).iterator();
			HandlerExtensionConstraint first = iterator.next();
			assert(first.getKey().equals(key));
			// Equal keys mean equal domain types, references and mappings, hence the same merged
			// relation, so the first group's tuples and semantics serve all groups with that key.
			int[][] tuples = first.getMergedRelation().tuples;
			Semantics semantics = first.getMergedRelation().semantics;
			Constraint constraint = ConstraintBuilder.buildExtensionConstraint(problem, first.getInvolvedVariables(), tuples, semantics, key);
			constraint.setName(first.getName());
			if (sortConstraints)  localConstraints.add(constraint);
			else  problem.addConstraint(constraint);
			while (iterator.hasNext()) {
				HandlerExtensionConstraint other = iterator.next();
				constraint = ConstraintBuilder.buildExtensionConstraint(problem, other.getInvolvedVariables(), tuples, semantics, key);
				constraint.setName(other.getName());
				if (sortConstraints)  localConstraints.add(constraint);
				else  problem.addConstraint(constraint);
			}
			// Only the first group of each key drops its definitions and merged relation, once its
			// tuples have been taken.
			first.clear();
		}
		if (sortConstraints) {
			Constraint[] tmp = localConstraints.toArray(new Constraint[localConstraints.size()]);
			// Sorting uses Constraint's natural order, so the problem receives constraints
			// independently of the hash map's key order.
			Arrays.sort(tmp);
			for (int i = 0 ; i < tmp.length ; i++)   problem.addConstraint(tmp[i]);
		}
	}

}
