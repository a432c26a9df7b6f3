/*
 * Declares a public class with an empty body and no declared members.
 */
package norvetix.xml.data;

public class Nada {}
