package norvetix.propagation.forward;

/**
 * Max Restricted Path Consistency: a value must have, in each constraint involving its variable, a support that can
 * be extended to every third variable forming a path with the constraint. Support units test
 * <code>instanceof MaxRPC</code> to know that their last supports are not necessarily arc supports.
 */
public abstract class MaxRPC extends ForwardPropagationTechnique {
}
