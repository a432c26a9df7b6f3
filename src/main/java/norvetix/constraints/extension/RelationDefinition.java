package norvetix.constraints.extension;

/**
 * The definition of a relation used by a constraint: the reference (name) of the relation, its tuples, its semantics and
 * the mapping between the positions of the scope it is merged into and the positions of its own scope.
 */
public class RelationDefinition implements Comparable<RelationDefinition> {

	/**
	 * The name of the relation (null for a relation built by a merge).
	 */
	public String reference;

	/**
	 * The tuples of the relation, in the order of the variables of its own scope.
	 */
	public int[][] tuples;

	public Semantics semantics;

	/**
	 * For each position of the scope the relation is merged into, the position of the same variable in the scope of the
	 * relation (-1 if absent). The identity mapping is 0 1 2 ...
	 */
	public int[] mapping;

	/**
	 * The inverse of mapping: for each position of the scope of the relation, the position of the same variable in the
	 * scope the relation is merged into (-1 if absent). For example, mapping 1 2 0 gives 2 0 1.
	 */
	public int[] reverseMapping;

	public RelationDefinition(String reference, int[][] tuples, Semantics semantics, int[] mapping) {
		this.reference = reference;
		this.tuples = tuples;
		this.semantics = semantics;
		this.mapping = mapping;
		// Without a mapping, no reverse mapping is built and reverseMapping stays null.
		if (mapping != null) {
			reverseMapping = new int[mapping.length];
			java.util.Arrays.fill(reverseMapping, -1);
			// Entries outside 0..length-1, such as -1, are skipped, so a slot nothing maps to
			// keeps -1. Example: mapping 1 2 0 sets reverseMapping[1]=0, [2]=1, [0]=2.
			for (int i = 0; i < mapping.length; i++)
				if (mapping[i] >= 0 && mapping[i] < reverseMapping.length)
					reverseMapping[mapping[i]] = i;
		}
	}

	/**
	 * Relations are ordered by mapping first (lexicographically, so that the identity mapping comes before any other
	 * permutation), then by reference (null first).
	 */
	public int compareTo(RelationDefinition other) {
		int c = compare(mapping, other.mapping);
		if (c != 0)
			return c;
		// A null reference sorts before any name, and two null references compare equal here.
		if (reference == null || other.reference == null)
			return reference == null ? (other.reference == null ? 0 : -1) : 1;
		return reference.compareTo(other.reference);
	}

	private static int compare(int[] t1, int[] t2) {
		if (t1 == null || t2 == null)
			return t1 == null ? (t2 == null ? 0 : -1) : 1;
		for (int i = 0; i < Math.min(t1.length, t2.length); i++)
			if (t1[i] != t2[i])
				return t1[i] < t2[i] ? -1 : 1;
		// When one mapping is a prefix of the other, the shorter one comes first.
		return t1.length - t2.length;
	}
}
