/*
 * Models filling a crossword grid with dictionary words as a constraint problem, in one of two
 * formulations chosen by parameter. Formulation 1 gives each open square a letter variable (0..25)
 * and each word location a table constraint listing the dictionary words of that length.
 * Formulation 2 gives each location one variable whose values index the words of its length, and
 * links each crossing pair of locations by a constraint on their shared letter.
 * setParametersOfInstance must run before addVariables and addConstraints: it reads the
 * parameters, loads the dictionary, resolves the grid list once and builds the grid they rely on.
 * Two same-length words can optionally be forced to differ.
 */
package problems.crossword;

import norvetix.constraints.Constraint;
import norvetix.constraints.binary.DifferentFrom;
import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class Problem0 extends Problem {

    private Grid grid;

    private Dictionnary dictionnary;

    private static List<String> instanceFilenames;

    @Override
    public String getName() {
        return "Crossword";
    }

    @Override
    public String getDescription() {
        return "Crosswords problem";
    }

    @Override
    public String getInstanceName() {
        // Keeps only the part after the last '/', e.g. "dicts/words.txt" gives "words.txt"; with
        // no slash lastIndexOf returns -1, so the whole name is kept.
        String dict = ((Parameters) parameters).dictionaryFileName.substring(((Parameters) parameters).dictionaryFileName.lastIndexOf('/') + 1);
        String grid = ((Parameters) parameters).gridFileName.substring(((Parameters) parameters).gridFileName.lastIndexOf('/') + 1);
        String model = (((Parameters) parameters).formulation == 1) ? "m1" : "m2";

        // The name joins the model, an optional "c" suffix and both file names, e.g.
        // "crossword-m1c-words.txt-grid1" when equal words are allowed.
        return "crossword-" + model + (((Parameters) parameters).forbidEqualWords ? "" : "c") + "-" + dict + "-" + grid ;
    }

    @Override
    public String getStringAssignment(Variable variable, int value) {
        // Formulation 1 values are letter indices, so 0 prints as 'a' and 25 as 'z', since 97 is
        // the code of 'a'.
        if (((Parameters) parameters).formulation == 1) return variable + "<-" + ((char) (value + 97));
        // The variable id is used as a location index, which matches because formulation 2 creates
        // one variable per location in location order.
        int length = grid.getLocation(variable.getId()).getLength();
        return variable + "<-" + dictionnary.getWordsOfLength(length)[value];
    }

    /**
     * Resolves the grid parameter into at most ArgumentsManager.getNbInstances() instance names,
     * stores them in the static list and returns that same list.
     */
    private static List<String> loadInstanceFilenames(String gridParameter) {
        instanceFilenames = new ArrayList<String>();
        File file = new File(gridParameter);
        int nbInstances = ArgumentsManager.getNbInstances();

        // Names starting with "vg" are used as names, not files. "vg*" expands to "vg-i-(i+j)" for
        // i from 4 to 16 and j from 0 to 4, stopping once enough names exist, e.g. with 3
        // instances: vg-4-4, vg-4-5, vg-4-6.
        if (gridParameter.startsWith("vg")) {
            if (gridParameter.startsWith("vg*")) {
                for (int i = 4; instanceFilenames.size() < nbInstances && i <= 16; i++)
                    for (int j = 0; instanceFilenames.size() < nbInstances && j < 5; j++)
                        instanceFilenames.add("vg-" + i + "-" + (i + j));
            } else instanceFilenames.add(gridParameter);
        } else if (file.isFile()) {
            instanceFilenames.add(gridParameter);
        } else if (file.isDirectory()) {
            // For a directory, Toolkit picks the instance files, bounded by the requested number
            // of instances.
            Toolkit.selectInDirectory(instanceFilenames, file, ArgumentsManager.getNbInstances(), new FileFilter() {
                public boolean accept(File f) { // every file of the directory is taken as an instance
                    return true;
                }
            });
        } else throw new IllegalArgumentException(file + " does not exist");

        return instanceFilenames;
    }

    /**
     * Each field is read from ArgumentsManager when a Parameters object is created, in declaration
     * order; the formulation is limited to the range 1 to 2.
     */
    class Parameters implements IParameters {

        int formulation = ArgumentsManager.getIntParameter("formulation", "Formulation (1 = m1, 2 = m2): ", 1, 2);

        String dictionaryFileName = ArgumentsManager.getParameter("dictionaryFileName", "Dictionnary File Name : ");

        String gridFileName = ArgumentsManager.getParameter("gridFileName", "Grid File Name : ");

        boolean forbidEqualWords = ArgumentsManager.getBooleanParameter("forbid", "Fordid two equal words (yes/no) : ");

    }

    // ***********************************************************************************************************
    // a Problem with an instance can build the model automatically in an empty solver but he needs parameters
    // ***********************************************************************************************************

    @Override
    protected void setParametersOfInstance(int numInstance) {
        // A new Parameters object is built for each instance, so the arguments are queried again
        // every time.
        parameters = new Parameters();
        dictionnary = new Dictionnary(((Parameters) parameters).dictionaryFileName);

        // The list is static, so it is built only on the first call; the instance count is then
        // reset to its size, and numInstance must stay below that size.
        if (instanceFilenames == null) {
            instanceFilenames = loadInstanceFilenames(((Parameters) parameters).gridFileName);
            ArgumentsManager.setNbInstances(instanceFilenames.size());
        }
        String s = instanceFilenames.get(numInstance);
        ((Parameters) parameters).gridFileName = s;
        grid = new Grid(s);
    }

    // ************************************************************************************************************
    //  build variables of problem 
    // ************************************************************************************************************

    @Override
    protected void addVariables() {
        // getWordVariablesOf uses the non-SPOT entries of squares as indices into variables, so that
        // numbering must match the row-major order in which variables are created here.
        if (((Parameters) parameters).formulation == 1) { // put a letter in each square
            int[][] squares = grid.getSquares();
            for (int i = 0; i < squares.length; i++)
                for (int j = 0; j < squares[i].length; j++)
                    if (squares[i][j] != Grid.SPOT) addVariable(new Variable(this, 0, 25));

        } else { // put a word in each location
            Grid.Location[] locations = grid.getLocations();
            for (int i = 0; i < locations.length; i++) {
                // The domain is 0..n-1, where n is the number of words of the location's length,
                // and the words themselves are attached as the object values of the domain.
                Variable variable = new Variable(this, 0, dictionnary.getNbWordsOfLength(locations[i].getLength()) - 1);
                variable.getDomain().setObjectValues(dictionnary.getWordsOfLength(locations[i].getLength()));
                addVariable(variable);
            }
        }
    }

    /**
     * Returns one variable per letter of the location, reading the variable index stored in each
     * square along the row if horizontal or down the column otherwise; e.g. a horizontal 4-letter
     * location at row 2, column 3 uses squares[2][3] to squares[2][6].
     */
    private Variable[] getWordVariablesOf(Grid.Location location) {
        int[][] squares = grid.getSquares();
        Variable[] involvedVariables = new Variable[location.getLength()];
        int row = location.getIdRow(), column = location.getIdColumn();
        if (location.isHorizontal()) {
            for (int i = 0; i < involvedVariables.length; i++)
                involvedVariables[i] = variables[squares[row][column + i]];
            return involvedVariables;
        }
        for (int i = 0; i < involvedVariables.length; i++) involvedVariables[i] = variables[squares[row + i][column]];
        return involvedVariables;
    }

    /**
     * Joins the variables of both words, leaving out the second word's position offsets[1] when
     * the words cross, because that square is already in the first word. Two crossing 5-letter
     * words give 9 variables, two disjoint ones 10.
     */
    private Variable[] getDifferentWordVariablesFrom(Constraint c1, Constraint c2, int[] offsets) {
        Variable[] vars1 = c1.getInvolvedVariables(), vars2 = c2.getInvolvedVariables();
        assert (vars1.length == vars2.length);
        Variable[] involvedVariables = new Variable[vars1.length * 2 - ((offsets == null) ? 0 : 1)];
        int cpt = 0;
        for (int i = 0; i < vars1.length; i++)
            involvedVariables[cpt++] = vars1[i];
        for (int i = 0; i < vars2.length; i++)
            if (offsets == null || i != offsets[1]) involvedVariables[cpt++] = vars2[i];
        return involvedVariables;
    }

    /**
     * Chooses the constraint classes: true uses the library's extension and intension constraints,
     * false uses the package's WordConstraint, DifferentWordConstraint and CrossConstraint. It is
     * set only here.
     */
    private boolean testNewFormulation = true;

    /**
     * Get variables involved in the different word Constraint, based on offsets for intersected positions
     * @param   offsets    The two offsets for intersected variables 
     * @return   the list of different variables
     */
    private Variable[] getNewDifferentWordVariablesFrom(Constraint c1, Constraint c2, int[] offsets) {
        // Both crossing positions are dropped, so the length stays even, as
        // buildNotAllEqualPredicate requires. Example: two crossing 5-letter words give 8
        // variables, 4 from each. This holds only for equal offsets: otherwise the letters left
        // would be compared at different indexes, so every variable is kept (the shared one twice).
        if (offsets != null && offsets[0] != offsets[1]) offsets = null;
        Variable[] vars1 = c1.getInvolvedVariables(), vars2 = c2.getInvolvedVariables();
        assert (vars1.length == vars2.length);
        // when offsets are given, the intersected position of each word is left out
        Variable[] involvedVariables = new Variable[vars1.length * 2 - ((offsets == null) ? 0 : 2)]; 

        int cpt = 0;
        for (int i = 0; i < vars1.length; i++) 
            if (offsets == null || i != offsets[0] ) involvedVariables[cpt++] = vars1[i];
        for (int i = 0; i < vars2.length; i++)
            if (offsets == null || i != offsets[1] ) involvedVariables[cpt++] = vars2[i];
        return involvedVariables;
    }

    /**
     * Turns each word into a row of letter indices, e.g. "cab" gives {2, 0, 1}; each word must
     * have at least wordsSize characters.
     */
    private int[][] buildTuplesFrom(String[] words, int wordsSize) {
        int[][] t = new int[words.length][wordsSize];
        for (int i = 0; i < words.length; i++) {
            for (int j = 0; j < wordsSize; j++) {
                t[i][j] = words[i].charAt(j) - 97;
            }
        }
        return t;
    }

    /**
     * Lists every pair of word indices (i, j) whose letters agree at the crossing offsets. E.g.
     * with words1 {"cat", "dog"}, words2 {"tip", "ant"} and offsets 2 and 0, only "cat" and "tip"
     * share 't', giving {0, 0}. The work is the product of the two list sizes.
     */
    private int[][] buildTuplesFrom(String[] words1, String[] words2, int offset0, int offset1) {
        List<int[]> list = new ArrayList<int[]>();
        for (int i = 0; i < words1.length; i++) {
            for (int j = 0; j < words2.length; j++) {
                if (words1[i].charAt(offset0) == words2[j].charAt(offset1)) list.add(new int[]{i, j});
            }
        }
        return list.toArray(new int[list.size()][]);
    }

    /**
     * Builds the "not all equal" predicate: a disjunction of inequalities between each variable
     * of the first half and the variable at the same index in the second half.
     * 
     * @param involvedVariables: the list of all different variables in two words
     * @return   the text of the "not all equal" predicate
     */
    private String buildNotAllEqualPredicate(Variable[] involvedVariables) {
        // Pairs come from splitting the array into two halves, so the length must be even and at
        // least 2.
        if (involvedVariables.length < 2 || involvedVariables.length % 2 != 0)
            throw new IllegalArgumentException();
        String predicate;
        // Variable i is paired with variable i + shift. With 8 variables the pairs are (0,4),
        // (1,5), (2,6), (3,7), and the result nests as or(ne(0,4), or(ne(1,5), or(ne(2,6),
        // ne(3,7)))).
        int shift = involvedVariables.length / 2;

        // last pair
        int i = involvedVariables.length / 2 - 1;
        predicate = PredicateTokens.ne(involvedVariables[i], involvedVariables[i + shift]);

        // the remaining pairs are added in front, from the last to the first
        for (i=i-1; i>=0; i--) predicate=PredicateTokens.or(PredicateTokens.ne(involvedVariables[i],involvedVariables[i+shift]),predicate);

        return predicate;
    }


    // **************************************************************************************************************
    //  builds the constraints of problems
    // **************************************************************************************************************

    @Override
    protected void addConstraints() {
        if (((Parameters) parameters).formulation == 1) {
            Grid.Location[] locations = grid.getLocations();
            Constraint[] wordConstraints = new Constraint[locations.length];
            for (int i = 0; i < locations.length; i++) {
                Variable[] involvedVariables = getWordVariablesOf(locations[i]);
                String[] words = dictionnary.getWordsOfLength(locations[i].getLength());
                if (testNewFormulation) {
                    ExtensionConstraint constraint = new ExtensionConstraint(this, involvedVariables);
                    constraint.setSupports(buildTuplesFrom(words, involvedVariables.length), true);
                    wordConstraints[i] = constraint;


                } else wordConstraints[i] = new WordConstraint(this, involvedVariables, words);
                // Each word constraint is kept by location index so that the equal-word step below
                // can reuse its variables.
                addConstraint(wordConstraints[i]);
            }
            if (!((Parameters) parameters).forbidEqualWords) return;
            // Each unordered pair of locations is visited once, and only words of the same length
            // can be equal.
            for (int i = 0; i < locations.length - 1; i++)
                for (int j = i + 1; j < locations.length; j++)
                    if (locations[i].getLength() == locations[j].getLength()) {
                        // The offsets give each word's position at the shared square; a null
                        // result means the locations do not cross, as the null check in
                        // formulation 2 also relies on.
                        int[] offsets = grid.getIntersectionOffsets(locations[i], locations[j]);
                        if (testNewFormulation) {
                            Variable[] involvedVariables = getNewDifferentWordVariablesFrom(wordConstraints[i], wordConstraints[j], offsets);
                            if (involvedVariables.length < 2 || involvedVariables.length % 2 != 0)
                                throw new IllegalArgumentException();
                            Constraint constraint = new IntensionConstraint(this, involvedVariables, buildNotAllEqualPredicate(involvedVariables));
                            addConstraint(constraint);
                        } else {
                            Variable[] involvedVariables = getDifferentWordVariablesFrom(wordConstraints[i], wordConstraints[j], offsets);
                            addConstraint(new DifferentWordConstraint(this, involvedVariables, offsets));
                        }
                    }

        } else { // ((Parameters) parameters).formulation == 2
            // In this formulation variables[i] is the word variable of location i, because
            // addVariables creates them in location order.
            Grid.Location[] locations = grid.getLocations();
            for (int i = 0; i < locations.length - 1; i++)
                for (int j = i + 1; j < locations.length; j++) {
                    int[] offsets = grid.getIntersectionOffsets(locations[i], locations[j]);
                    // Only locations that share a square are linked by a constraint.
                    if (offsets != null) {
                        Variable[] involvedVariables = new Variable[]{variables[i], variables[j]};
                        String[] words1 = dictionnary.getWordsOfLength(locations[i].getLength());
                        String[] words2 = dictionnary.getWordsOfLength(locations[j].getLength());
                        if (testNewFormulation) {
                            ExtensionConstraint constraint = new ExtensionConstraint(this, involvedVariables);
                            // Progress is printed because the support list is built over every
                            // pair of words and can take a long time for large dictionaries.
                            System.out.println("start building supports i= "+i+" j = "+j);
                            constraint.setSupports(buildTuplesFrom(words1, words2, offsets[0], offsets[1]), true);
                            System.out.println("end building supports i="+i+" j = "+j);
                            addConstraint(constraint);
                        } else addConstraint(new CrossConstraint(this, involvedVariables, words1, words2, offsets[0], offsets[1]));
                    }
                }

            // forbid two equal words in the same puzzle, if asked
            if (!((Parameters) parameters).forbidEqualWords) return;
            // Two same-length locations with equal values hold the same word, since both index the
            // same word list, so a plain inequality is enough here.
            for (int i = 0; i < variables.length - 1; i++)
                for (int j = i + 1; j < variables.length; j++)
                    if (locations[i].getLength() == locations[j].getLength()) {
                        if (testNewFormulation)
                            addConstraint(new IntensionConstraint(this, new Variable[]{variables[i], variables[j]}, PredicateTokens.ne(variables[i], variables[j])));
                        else addConstraint(new DifferentFrom(this, new Variable[]{variables[i], variables[j]}));
                    }
        }
    }
}
