/*
 * Holds 14 named int identifiers as public, non-final static fields, distinct and ascending from
 * stringA to stringN, read at run time and reassignable by any code.
 */
package resources;

//@formatter:off
public abstract class StringRes 
{
    
    
    public static int stringA= 2132017157;
    

    /**
     * stringB through stringM are twelve consecutive values, 2132017162 to 2132017173.
     */
    public static int stringB= 2132017162;
    

    public static int stringC= 2132017163;
    

    public static int stringD= 2132017164;
    

    public static int stringE= 2132017165;
    

    public static int stringF= 2132017166;
    

    public static int stringG= 2132017167;
    

    public static int stringH= 2132017168;
    

    public static int stringI= 2132017169;
    

    public static int stringJ= 2132017170;
    

    public static int stringK= 2132017171;
    

    public static int stringL= 2132017172;
    

    public static int stringM= 2132017173;
    

    public static int stringN= 2132017177;
    
}
//@formatter:on
