package norvetix.problem.domains;

import norvetix.problem.Variable;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.elements.BinaryElements;
import norvetix.tools.elements.BitsStackElements;
import norvetix.tools.elements.GeneralElements;
import norvetix.tools.elements.LazyElements;

/**
 * Simple domains are used to model domains composed of an arbitrary number of integers that form an interval. 
 * Here, the interval must be composed of <i>consecutive</i> integers (ex. from 3 to 9). 
 * 
 */
public class SimpleDomain extends IntervalDomain {
    
    
    // ************************************************************************
    // ***** Constructor
    // ************************************************************************

    
    /**
     * Constructs a simple domain.
     */
    public SimpleDomain(Variable variable, int min, int max) {
        super(variable, min, max);
        // max - min == 1 means exactly two values (for example 3..4), so BinaryElements is used
        // whatever the configuration says.
        if (max - min == 1)
        	elements = new BinaryElements(2);
        else {
            // The domain holds max - min + 1 values; 3..9 gives 7. Type 0 gives a bits stack, 1
            // gives general elements, and anything else gives lazy elements.
            int elems = ConfigurationManager.getInt(variable.getProblem().getLevelInResolution(),"problem/elements","type");
            if (elems == 0)
                elements = new BitsStackElements(max - min + 1);
            
            else if (elems == 1)
                elements = new GeneralElements(max - min + 1);
            
            else
                elements = new LazyElements(max - min + 1);
        }
    }

}
