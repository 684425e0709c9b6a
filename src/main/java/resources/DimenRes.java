/*
 * Holds 13 named int identifiers as public, non-final static fields, distinct and ascending from
 * dimenA to dimenM; callers read them at run time, and a reassignment is seen by every later
 * reader.
 */
package resources;

//@formatter:off
public abstract class DimenRes 
{
    
    
    public static int dimenA= 2131165306;
    

    public static int dimenB= 2131165307;
    

    public static int dimenC= 2131165325;
    

    public static int dimenD= 2131165326;
    

    public static int dimenE= 2131165338;
    

    public static int dimenF= 2131165339;
    

    public static int dimenG= 2131165343;
    

    public static int dimenH= 2131165344;
    

    public static int dimenI= 2131165345;
    

    /**
     * dimenJ is 609 above dimenI (2131165954 against 2131165345), so the sequence is not
     * contiguous.
     */
    public static int dimenJ= 2131165954;
    

    public static int dimenK= 2131165955;
    

    public static int dimenL= 2131165957;
    

    public static int dimenM= 2131165958;
    
}
//@formatter:on
