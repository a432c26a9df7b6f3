/*
 * Holds one or more extension relations placed on the same variables and combines them into a
 * single relation. The constructor records the first relation in its own variable order; add
 * appends others with a mapping from this order to theirs. finishConstruction must run after the
 * last add: until then getKey and getMergedRelation return null. It builds a key from domain
 * types, references and mappings, together with the merged relation: the union of conflicts when
 * no relation lists supports, otherwise the supports of the smallest supports relation that every
 * other relation accepts.
 */
package problems.XSax;

import norvetix.constraints.extension.RelationDefinition;
import norvetix.constraints.extension.Semantics;
import norvetix.instance.Toolkit;
import norvetix.problem.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

class HandlerExtensionConstraint {

	private String name;
	private Variable[] involvedVariables;
	private String key;

	public String getName() {
		return name;
	}
	public Variable[] getInvolvedVariables() {
		return involvedVariables;
	}
	public String getKey() {
		return key;
	}
	public RelationDefinition getMergedRelation() {
		return mergedRelation;
	}
	public void clear() {
		listOfRelationDefinitions.clear();
		mergedRelation = null;
	}


	private List<RelationDefinition> listOfRelationDefinitions;
	private RelationDefinition mergedRelation;
	/**
	 * Scratch tuple of the constraint's arity reused by mapTuple; any tuple kept from it must be
	 * cloned, since the next call overwrites it.
	 */
	private int[] dst;

	/**
	 * Starts the key with each variable's domain type name in scope order, so relations over
	 * different domain types never share a key.
	 */
	private StringBuffer getSignature() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i <  involvedVariables.length; i++) {
			sb.append(involvedVariables[i].getDomain().getDomainTypeName());
			sb.append(' ');
		}
		return sb;
	}

	private StringBuffer updateKey(StringBuffer sb, String reference, int[] mapping) {
		sb.append(reference);
		sb.append(' ');
		for (int i=0; i <  mapping.length; i++) {
			sb.append(mapping[i]);
			sb.append(' ');
		}
		return sb;
	}
	
	
	public HandlerExtensionConstraint(String name, Variable[] involvedVariables, String reference, int[][] tuples, Semantics semantics) {
		this.listOfRelationDefinitions = new ArrayList<RelationDefinition>();	
		this.name = name;
		this.involvedVariables = involvedVariables;
		// The first relation's mapping is the identity 0,1,...,arity-1, since it is already in
		// this constraint's order.
		this.listOfRelationDefinitions.add(new RelationDefinition(reference, tuples, semantics,Toolkit.buildIntArrayWithIncrementalValues(involvedVariables.length,0)));
		dst = new int[involvedVariables.length];
	}

//	first the position of the smallest is computed; this position is used to identify whether tuples from the smallest relation are valid tuples or not
//	valid tuples are added in the set of tuples

	private int getPosition(Variable[] variables, Variable variable) {
		for (int i=0; i <  variables.length; i++)
			if (variables[i] == variable) return i;
		return -1;
	}

	/**
	 * For each source variable, gives its position in dstVariables, or -1 if it is absent.
	 * Example: src (X,Y,Z) and dst (Z,X,Y) give 1 2 0. A position is taken once, so a repeated
	 * variable gets its successive positions: src (X,X,Y) and dst (X,Y,X) give 0 2 1.
	 */
	private int[] getMapping(Variable[] srcVariables, Variable[] dstVariables) {
		int[] mapping = new int[srcVariables.length];
		// Positions are marked taken by nulling them, so a clone keeps the caller's array intact.
		Variable[] remaining = dstVariables.clone();
		for (int i=0; i <  srcVariables.length; i++)
			if ((mapping[i] = getPosition(remaining,srcVariables[i])) != -1) remaining[mapping[i]] = null;
		return mapping;
	}
	
	/**
	 * 
	 * @param mapping for giving for a position of a destination(!) variable a position in the source(!) variable (ex: 3 5 1 0 ...)   
	 * @return the mapped tuple
	 */
	private int[] mapTuple(int[] src, int[] dst, int[] mapping) {
		for (int i=0; i <  dst.length; i++) 
			dst[i] = src[mapping[i]];
		return dst;
	}

	public void add(String otherName, Variable[] otherVariables, String otherReference, int[][] tuples, Semantics semantics) {
		// Merged names join with '+': a then b give a+b.
		this.name = this.name + "+" +otherName;
		this.listOfRelationDefinitions.add(new RelationDefinition(otherReference, tuples, semantics,getMapping(involvedVariables,otherVariables)));
	}
	
	/**
	 * Returns the index of the supports relation with the fewest tuples, or -1 if none; on ties
	 * the earlier one is kept because the test is strict.
	 */
	private int getSmallestSupportsIn(RelationDefinition[] rels) {
		int index = -1;
		int smallest = Integer.MAX_VALUE;
		for (int i=0; i < rels.length; i++)
			if (rels[i].semantics == Semantics.SUPPORTS && rels[i].tuples.length < smallest) {
				index = i;
				smallest =  rels[i].tuples.length;
			}
		return index;
	}
	
	
	public void finishConstruction() {
		StringBuffer sb = getSignature();
		if (this.listOfRelationDefinitions.size()==1) {
			// With one relation the key is the signature plus its reference, and that relation is
			// used as it stands.
			key = sb.append(this.listOfRelationDefinitions.get(0).reference).toString();
			mergedRelation = this.listOfRelationDefinitions.get(0);
			return;
		}
		RelationDefinition[] rels = this.listOfRelationDefinitions.toArray(new RelationDefinition[this.listOfRelationDefinitions.size()]); 
		// Sorting by natural order fixes the order of references and mappings in the key.
		Arrays.sort(rels);	
		for (int i=0; i <  rels.length; i++)
			updateKey(sb,rels[i].reference,rels[i].mapping);
		this.key = sb.toString();
		// The lexicographic TreeSet drops duplicate tuples and yields them sorted, which the
		// binary searches on relation tuples expect.
		Set<int[]> set = new TreeSet<int[]>(Toolkit.lexicographicComparator);
		int index = getSmallestSupportsIn(rels);
		// Without supports every relation is a conflicts list, so a tuple forbidden by any of them
		// is forbidden: the result is their union in this constraint's order.
		if (index == -1) {
			int[][] tuples = rels[0].tuples;
			for (int i=0; i  < tuples.length; i++) {
					set.add(tuples[i]);
			}
			for (int k=1; k <  rels.length; k++) {
				tuples = rels[k].tuples;
				int[] mapping = rels[k].mapping;
				for (int i=0; i <  tuples.length; i++) {
					// Cloned because mapTuple writes into the shared dst buffer.
					set.add(mapTuple(tuples[i],dst,mapping).clone());
				}
			}
			this.mergedRelation = new RelationDefinition(null,set.toArray(new int[set.size()][]),Semantics.CONFLICTS,null);
			return;
		}
		
		int[][] tuples = rels[index].tuples;
		int[] mapping = rels[index].mapping;
		int[] tuple = new int[involvedVariables.length];
		// Each candidate from the smallest supports list is kept only if every other relation
		// agrees: found in a supports list or absent from a conflicts list. Example: supports
		// {(1,2),(2,3)} and conflicts {(2,3)} leave {(1,2)}.
		for (int i=0; i <  tuples.length; i++) {
			mapTuple(tuples[i],tuple,mapping);
			boolean allowed = true;
			for (int k=0; allowed && k < rels.length; k++)
				if (k!= index) 
					if (k == 0) {
						// rels[0] is searched with the tuple in this constraint's order; each
						// other relation is searched after mapping the tuple with its
						// reverseMapping.
						if ((Arrays.binarySearch(rels[0].tuples,tuple,Toolkit.lexicographicComparator) >= 0) != (rels[0].semantics == Semantics.SUPPORTS)) allowed=false;
					} else {
						if ((Arrays.binarySearch(rels[k].tuples,mapTuple(tuple,dst,rels[k].reverseMapping),Toolkit.lexicographicComparator) >= 0) != (rels[k].semantics == Semantics.SUPPORTS)) allowed=false;
					}
			if (allowed) set.add(tuple.clone());
		}
		this.mergedRelation = new RelationDefinition(null,set.toArray(new int[set.size()][]),Semantics.SUPPORTS,null);
	}
}
