package norvetix.constraints.extension;

import norvetix.constraints.extension.structures.Bits;
import norvetix.constraints.extension.structures.ExtensionStructure;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.elements.Elements;

////////////////////////////////////////////////////////////////////////////
//                    Extension Constraint (A, binary)
////////////////////////////////////////////////////////////////////////////

/**
 * A binary extension constraint whose relation is a matrix of bits (see Bits): for each index a of a variable, a row of
 * bits gives the indexes of the other variable allowed with a. A support of a is found by intersecting this row with the
 * current domain of the other variable (with its binary representation when the domain has one). Both semantics are
 * handled.
 */
public class ExtensionConstraintABinary extends ExtensionConstraint {

	public ExtensionConstraintABinary(Problem problem, Variable[] variables) {
		super(problem, variables);
	}

	@Override
	protected ExtensionStructure buildExtensionStructure() {
		// The class name is part of the sharing key, so these Bits structures are never shared
		// with TuplesList constraints.
		return new Bits(this);
	}

	@Override
	public boolean seekSupport(int position, int index, int[] tuple) {
		// One check is counted per call, however many words are scanned.
		problem.incrementNbConstraintChecks();
		long[] row = ((Bits) extensionStructure).getRow(position, index);
		int otherPosition = 1 - position;
		tuple[position] = index;
		if (involvedVariables[0] == involvedVariables[1]) { // the same variable twice: only (index, index) can be a support
			tuple[otherPosition] = index;
			// Bit j lies in word j >> 6 at bit j & 63. For example, index 70 is bit 6 of word 1.
			return (row[index >> 6] & (1L << (index & 63))) != 0;
		}
		Elements elements = involvedVariables[otherPosition].getDomain().getElements();
		long[] words = elements.getBinaryRepresentation();
		if (words != null) {
			// Only the words both arrays have are scanned.
			for (int w = 0; w < Math.min(row.length, words.length); w++) {
				long word = row[w] & words[w];
				if (word != 0) {
					// This is the smallest matching index. For example, word 1 with 3 trailing
					// zeros gives index 67.
					tuple[otherPosition] = w * 64 + Long.numberOfTrailingZeros(word);
					return true;
				}
			}
			return false;
		}
		// This path is taken when the domain has no binary representation: present indexes are
		// tested one by one.
		for (int otherIndex = elements.getFirstPresent(); otherIndex != -1; otherIndex = elements.getNextPresent(otherIndex))
			if ((row[otherIndex >> 6] & (1L << (otherIndex & 63))) != 0) {
				tuple[otherPosition] = otherIndex;
				return true;
			}
		return false;
	}
}
