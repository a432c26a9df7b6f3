package norvetix.solvers.systematic;

/**
 * The systematic solver used by an extraction resolution (norvetix.ExtractionResolution), which solves
 * successive instances (passes of extractions); it can only be run inside such a resolution.
 */
public class ExtractionSolver extends SystematicSolver {
}
