/*
 * Holds 20 named int identifiers as public, non-final static fields, distinct and ascending from
 * layoutA to layoutT; each is read at run time, and a reassignment is seen by every later reader.
 */
package resources;

//@formatter:off
public abstract class LayoutRes 
{
    
    
    /**
     * layoutA holds the smallest value, 2131558400, and every later field is larger.
     */
    public static int layoutA= 2131558400;
    

    public static int layoutB= 2131558402;
    

    public static int layoutC= 2131558403;
    

    public static int layoutD= 2131558405;
    

    public static int layoutE= 2131558411;
    

    public static int layoutF= 2131558412;
    

    public static int layoutG= 2131558413;
    

    public static int layoutH= 2131558414;
    

    public static int layoutI= 2131558415;
    

    public static int layoutJ= 2131558416;
    

    public static int layoutK= 2131558417;
    

    public static int layoutL= 2131558418;
    

    public static int layoutM= 2131558419;
    

    public static int layoutN= 2131558421;
    

    public static int layoutO= 2131558422;
    

    public static int layoutP= 2131558423;
    

    public static int layoutQ= 2131558424;
    

    public static int layoutR= 2131558425;
    

    public static int layoutS= 2131558427;
    

    /**
     * layoutT is 170 above layoutS (2131558597 against 2131558427), the one large gap in this
     * class.
     */
    public static int layoutT= 2131558597;
    
}
//@formatter:on
