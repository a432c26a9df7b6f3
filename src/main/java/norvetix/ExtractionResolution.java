package norvetix;

/**
 * A resolution in which instances are successively extracted: each extraction is made of passes, and
 * each pass (except the very first one) solves the instance saved in the current extraction file.
 */
public class ExtractionResolution extends Resolution {

	/** The number of the current extraction. */
	protected int currentExtractionNumber;

	/** The number of the current pass of the current extraction. */
	protected int currentPassNumber;

	/** The name of the file of the instance to be solved by the current pass. */
	protected String currentExtractionFileName;

	public int getCurrentExtractionNumber() {
		return currentExtractionNumber;
	}

	public int getCurrentPassNumber() {
		return currentPassNumber;
	}

	/**
	 * Null as long as nothing has assigned it, as for the very first pass of an extraction, which
	 * solves no saved instance.
	 */
	public String getCurrentExtractionFileName() {
		return currentExtractionFileName;
	}
}
