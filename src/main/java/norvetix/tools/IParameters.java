package norvetix.tools;

/**
 * This interface marks the classes which hold the parameters of a problem instance. The declared fields of such a class are
 * the parameters (see ReflectionManager.getDescriptionOfDeclaredFieldsOf).
 */
public interface IParameters {
}
