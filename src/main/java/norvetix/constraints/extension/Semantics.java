package norvetix.constraints.extension;

/**
 * The semantics of the tuples of a relation: the tuples listed are the allowed ones (supports), the disallowed ones
 * (conflicts), or they are given with costs (soft).
 */
public enum Semantics {
	SUPPORTS, CONFLICTS, SOFT;

	/**
	 * Returns the semantics whose name is the given string, as written in an XCSP instance ("supports", "conflicts" or
	 * "soft", whatever the case), or null if no semantics has this name.
	 */
	public static Semantics searchFrom(String s) {
		// Blanks around the name are ignored and case does not matter; s must not be null, since
		// trim is called on it.
		for (Semantics semantics : values())
			if (semantics.name().equalsIgnoreCase(s.trim()))
				return semantics;
		return null;
	}

}
