package norvetix.tools.randomLists;

/**
 * This generator draws each tuple of the unstructured part at random and rejects it when it has already been selected (and tuple
 * repetition is not allowed). It suits the selection of a small proportion of the possible tuples, e.g. the scopes of the
 * constraints of a random problem.
 */
public class CoarseProportionRandomListGenerator extends ProportionRandomListGenerator {

	public CoarseProportionRandomListGenerator(int nbValues, int tupleLength, long seed) {
		super(nbValues, tupleLength, seed);
	}

	@Override
	protected void selectUnstructuredTuples(int nbTuples) {
		// Each draw is independent, so rejections get frequent when nbTuples is close to the
		// number of possible tuples; selectTuples refuses a larger nbTuples, so the loop ends.
		while (selectedTuples.size() < nbTuples)
			addTuple(drawTuple());
	}
}
