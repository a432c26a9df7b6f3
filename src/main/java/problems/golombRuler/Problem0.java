/*
 * Models the Golomb ruler as a constraint problem: nbTicks marks, each valued in 0..rulerLength,
 * kept strictly increasing and with all pairwise distances distinct. setParametersOfInstance
 * builds the Parameters object that addVariables, addConstraints and the naming methods all cast
 * and read, so it must run first. addVariables and addConstraints both branch on version. Version
 * 3 adds one distance variable per pair of ticks, ties it to its ticks by ternary equalities and
 * keeps these variables pairwise different. Version 4 adds only tick variables and posts
 * quaternary constraints on tick differences.
 */
package problems.golombRuler;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

public class Problem0 extends Problem {
    private Variable[] ticksVariables;
    private Variable[] auxiliaryVariables; 

    @Override
    public String getName()
        {return "Golomb Ruler ";}
    
    /**
     * Builds the name from the parameters, e.g. rulerLength 20, nbTicks 6 and version 3 give
     * "ruler-20-6-a3".
     */
    @Override
    public String getInstanceName() {
        String s = "ruler-" + ((Parameters) this.parameters).rulerLength;
        s += "-" + ((Parameters) this.parameters).nbTicks; 
        if (((Parameters) this.parameters).version == 3)
            s += "-a3";
        if (((Parameters) this.parameters).version == 4)
            s += "-a4";
        return s;
    }

    @Override
    public String getDescription() {
        int rulerLength = ((Parameters) this.parameters).rulerLength;
        int nbTicks = ((Parameters) this.parameters).nbTicks;
        String s = "This is the Golomb Ruler problem instance where a ruler of length " + rulerLength;
        s += " must contain " + nbTicks + " marks. ";
        s += "See http://4c.ucc.ie/~tw/csplib/prob/prob006/index.html";
        return s;
    }

    class Parameters implements IParameters {
        int rulerLength;
        int nbTicks;
        int version;

        /**
         * Each bound feeds the next: nbTicks is capped by the rulerLength just read, so the ticks
         * can fit on the ruler.
         */
        Parameters() {
            this.rulerLength = ArgumentsManager.getIntParameter ("rulerLength", "Length of the ruler : ", 2, 1000);
            this.nbTicks = ArgumentsManager.getIntParameter("nbTicks", "Number of ticks : ", 2, this.rulerLength);
            this.version = ArgumentsManager.getIntParameter("version", "Version (3 = binary/ternary, 4 = quaternary) : ", 3, 4);
        }
    }

    @Override   
    protected void setParametersOfInstance(int numInstance) {
        this.parameters = new Parameters();
        ((Parameters) this.parameters).nbTicks += numInstance;
        int version = ((Parameters) this.parameters).version;
        if (version != 3 && version != 4)
            throw new IllegalArgumentException();   
    }

    @Override
    protected void addVariables() {
        int rulerLength = ((Parameters) this.parameters).rulerLength;
        int nbTicks = ((Parameters) this.parameters).nbTicks;

        this.ticksVariables = new Variable[nbTicks];
        for (int i = 0; i < nbTicks; i++) {
            this.ticksVariables[i] = new Variable(this, 0, rulerLength);
            addVariable(this.ticksVariables[i]);
        }
        // Version 4 leaves auxiliaryVariables null, which is only safe because its constraints
        // never touch them.
        if (((Parameters) this.parameters).version == 4)
            return;

        // one auxiliary variable per pair of ticks, holding their distance
        int nbPairs = nbTicks * (nbTicks-1) / 2;
        // Pairs are enumerated in the same (i, j) order as in addConstraints, so index cpt names
        // the same pair in both methods; 4 ticks give 6 pairs.
        this.auxiliaryVariables = new Variable[nbPairs];
        int cpt = 0;
        for (int i = 0; i < nbTicks - 1; i++) {
            for (int j = i+1; j < nbTicks; j++) {
                this.auxiliaryVariables[cpt] = new Variable(this, 1, rulerLength);
                addVariable(this.auxiliaryVariables[cpt++]);
            }
        }
    }

    @Override
    protected void addConstraints() {
        int nbTicks = ((Parameters) this.parameters).nbTicks;
        int version = ((Parameters) this.parameters).version;

        // For 4 ticks this posts 6 ternary equalities, 6 ordering constraints and 15 inequalities
        // among the 6 distances.
        if (version == 3) { // contraintes ternaires
            int cpt = 0;
            for (int i = 0; i < nbTicks - 1; i++) {
                for (int j = i+1; j < nbTicks; j++) {
                    Variable[] involvedVariables = {getVariable(j), getVariable(i), this.auxiliaryVariables[cpt]};
                    // Posts tick j equal to tick i plus the distance variable; because that
                    // variable's domain starts at 1, the constraint also forces tick j above tick
                    // i.
                    addConstraint(new IntensionConstraint(this, involvedVariables, PredicateTokens.eq(getVariable(j), PredicateTokens.add(getVariable(i), this.auxiliaryVariables[cpt]))));
                    cpt++;
                }
            }
            for (int i = 0; i < this.ticksVariables.length-1; i++) {
                for (int j = i+1; j < this.ticksVariables.length; j++) {
                    Variable[] involvedVariables = {this.ticksVariables[i], this.ticksVariables[j]};
                    // Strict ordering on every pair makes the tick values strictly increasing in
                    // index order, which the evaluation relies on.
                    addConstraint(new IntensionConstraint(this, involvedVariables, PredicateTokens.lt(this.ticksVariables[i], this.ticksVariables[j])));
                }
            }
            for (int i = 0; i < this.auxiliaryVariables.length-1; i++) {
                for (int j = i+1; j < this.auxiliaryVariables.length; j++) {
                    Variable[] involvedVariables = {this.auxiliaryVariables[i], this.auxiliaryVariables[j]};
                    // Distinct distance variables give the Golomb property: no two pairs of marks
                    // are the same distance apart.
                    addConstraint(new IntensionConstraint(this, involvedVariables, PredicateTokens.ne(this.auxiliaryVariables[i], this.auxiliaryVariables[j])));
                }
            }
            return;
        } 

        if (version == 4) {
            // Ordering
            for (int i = 0; i < this.ticksVariables.length-1; i++) {
                for (int j = i+1; j < this.ticksVariables.length; j++) {
                    Variable[] involvedVariables = {this.ticksVariables[i], this.ticksVariables[j]};
                    addConstraint(new IntensionConstraint(this, involvedVariables, PredicateTokens.lt(this.ticksVariables[i], this.ticksVariables[j])));
                }
            }

            // distances between pairs of ticks must all differ
            for (int i = 0; i < this.ticksVariables.length-1; i++) {
                for (int j = i+1; j < this.ticksVariables.length; j++) {
                    // k starts at i+1 whatever j is, so the pair (k, l) always begins after i and
                    // never equals (i, j).
                    for (int k = i+1; k < this.ticksVariables.length-1; k++) {
                        for (int l = k+1; l < this.ticksVariables.length; l++) {
                            Variable[] involvedVariables = {this.ticksVariables[j], this.ticksVariables[i], this.ticksVariables[l], this.ticksVariables[k]};
                            String sub1 = PredicateTokens.sub(this.ticksVariables[j], this.ticksVariables[i]);
                            String sub2 = PredicateTokens.sub(this.ticksVariables[l], this.ticksVariables[k]);
                            // Posts that the difference of ticks j and i differs from that of
                            // ticks l and k, avoiding distance variables at the cost of arity-4
                            // constraints.
                            addConstraint(new IntensionConstraint(this, involvedVariables, PredicateTokens.ne(sub1, sub2)));
                        }
                    }
                }
            }

        }
       
        
    }

    /**
     * Reads the first valid index of the last tick's domain; with the ordering constraints the
     * last tick holds the largest mark, so this tracks the ruler's used length.
     */
    @Override
    public double computeCurrentEvaluation() {
        // donne le max des ticks
        return this.ticksVariables[this.ticksVariables.length-1].getDomain().getFirstValidIndex();
    }
}
