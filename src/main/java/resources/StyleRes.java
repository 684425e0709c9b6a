/*
 * Four public, non-final static int identifiers, distinct and ascending; any code may reassign
 * them at run time.
 */
package resources;

//@formatter:off
public abstract class StyleRes 
{
    
    
    public static int styleA= 2132082699;
    

    public static int styleB= 2132083257;
    

    public static int styleC= 2132083269;
    

    public static int styleD= 2132083270;
    
}
//@formatter:on
