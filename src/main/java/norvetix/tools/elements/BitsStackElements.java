package norvetix.tools.elements;

import norvetix.tools.BitManager;

import java.util.Arrays;

/**
 * This class is designed to handle elements in domains while maintaining a bit (long array) representation of the present elements.
 */
public final class BitsStackElements extends StackElements {

	/**
	 * One bit per element, with 64 elements per long; element e sits at bit e%64 of word e/64.
	 */
	private long[] binaryRepresentation;
            
	@Override
	public long[] getBinaryRepresentation() {
		return binaryRepresentation;
	}
	
	/**
	 * Create an object which manages a domain of the specified size. All the
	 * elements are present.
	 * 
	 * @param size
	 *            the initial number of elements in the domain, i.e the size of
	 *            the maximal domain managed by the object.
	 */
	public BitsStackElements(int size) {
		super(size);
		
		// The array length is size divided by 64, rounded up; for example, 130 gives 3 longs.
		binaryRepresentation = new long[(size/64)+((size % 64)!=0?1:0)];
		Arrays.fill(binaryRepresentation, -1);
		// Bits past the maximal size in the last word stay cleared; for example, with 130 elements
		// only the 2 low bits of word 2 are set.
		binaryRepresentation[binaryRepresentation.length-1] = BitManager.buildAllLongBitsTo1Upto(size-((binaryRepresentation.length-1)*64));
		
	}
	
	@Override
	public void addElement(int element){
		super.addElement(element);
		// The bit is set after the parent restores the element, which keeps the bits aligned with
		// the element lists.
		binaryRepresentation[element/64] = binaryRepresentation[element/64] | BitManager.ONE_LONG_BIT_TO_1[element%64];
	}
    
	@Override
    protected void removeElement(int element){
		super.removeElement(element);
		// Only this element's bit is cleared; the other bits of the word are left unchanged.
		binaryRepresentation[element/64] = binaryRepresentation[element/64] & BitManager.ONE_LONG_BIT_TO_0[element%64];
	}

}
