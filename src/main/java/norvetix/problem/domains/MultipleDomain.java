package norvetix.problem.domains;

import norvetix.problem.Variable;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.elements.BinaryElements;
import norvetix.tools.elements.BitsStackElements;
import norvetix.tools.elements.GeneralElements;
import norvetix.tools.elements.LazyElements;

import java.util.Arrays;

/**
 * Multiple domains are used to model domains composed of an arbitrary number of distinct integers. 
 * Contrary to simple domains, the integers do not need to be consecutive; they are kept sorted.
 * 
 */
public class MultipleDomain extends Domain {
    
    
    // ************************************************************************
    // ***** Fields
    // ************************************************************************
    
    /** The values of the domain (sorted in ascending order). */
    private int[] values;

    public int[] getValues() {
        return values;
    }

    
    // ************************************************************************
    // ***** Constructor
    // ************************************************************************
    
    /**
     * Constructs a multiple domain.
     */
    public MultipleDomain(Variable variable, int[] values) {
        super(variable, values.length);
        // Clone first so that sorting never reorders the caller's array.
        this.values = values.clone();
        Arrays.sort(this.values);
        // Runs only with assertions enabled. It depends on the sort above, which makes any
        // duplicates adjacent.
        assert controlDistinctValues();
    	// A two-value domain always uses BinaryElements, whatever the configuration says.
    	if (values.length == 2) {
    		elements = new BinaryElements(2);
    	}
    	else {
	        // The configured type selects the element store: 0 gives a bits stack, 1 gives general
	        // elements, and any other value gives lazy elements.
	        int elems = ConfigurationManager.getInt(variable.getProblem().getLevelInResolution(),"problem/elements","type");
	        if (elems == 0)
		        elements = new BitsStackElements(values.length);
	        
	        else if (elems == 1)
		        elements = new GeneralElements(values.length);
	        
	        else
	            elements = new LazyElements(values.length);
    	}
    }
    

    // ************************************************************************
    // ***** Methods
    // ************************************************************************

    /**
     * @return the index associated with the given value (negative if the value is absent)
     */
    @Override
    public int toIndex(int value) {
        // This depends on values being sorted. For values {2,5,9}, toIndex(5) is 1 and toIndex(6)
        // is -3, that is -(insertion point)-1.
        return Arrays.binarySearch(values, value);
    }
    
    /**
     * @return the value corresponding to the given index
     */
    @Override
    public int toValue(int index) {
        // The index must lie in [0, values.length), otherwise the array access throws.
        return values[index];
    }

    /**
     * Controls that all values are different.
     * @return <code>true</code> if all values are different
     */
    private boolean controlDistinctValues() {
        for (int i=0; i<values.length-1; i++)
            if (values[i] == values[i+1])
                return false;
        return true;
    }
}
