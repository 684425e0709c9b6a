/*
 * Holds 39 named int identifiers as public static fields, distinct and ascending in declaration
 * order from attrA to attrAm. The fields are not final, so they are not compile-time constants:
 * callers read the current value at run time instead of inlining it, and any code may reassign
 * one, which every later reader then sees. The abstract class acts only as a namespace, and
 * nothing runs in it beyond the field initializers.
 */
package resources;

//@formatter:off
public abstract class Attr 
{
    
    
    /**
     * The values are not contiguous, so no field can be derived from another by an offset; attrC
     * is 2130968584, two past attrB.
     */
    public static int attrA= 2130968581;
    

    public static int attrB= 2130968582;
    

    public static int attrC= 2130968584;
    

    public static int attrD= 2130968588;
    

    public static int attrE= 2130968589;
    

    public static int attrF= 2130968603;
    

    public static int attrG= 2130968607;
    

    public static int attrH= 2130968610;
    

    public static int attrI= 2130968611;
    

    public static int attrJ= 2130968621;
    

    public static int attrK= 2130968622;
    

    public static int attrL= 2130968623;
    

    public static int attrM= 2130968643;
    

    public static int attrN= 2130968725;
    

    public static int attrO= 2130968759;
    

    public static int attrP= 2130968770;
    

    public static int attrQ= 2130968826;
    

    public static int attrR= 2130968828;
    

    public static int attrS= 2130968830;
    

    public static int attrT= 2130968831;
    

    public static int attrU= 2130968832;
    

    public static int attrV= 2130968851;
    

    public static int attrW= 2130968864;
    

    public static int attrX= 2130968942;
    

    public static int attrY= 2130968989;
    

    public static int attrZ= 2130968995;
    

    public static int attrAa= 2130969174;
    

    public static int attrAb= 2130969362;
    

    public static int attrAc= 2130969363;
    

    public static int attrAd= 2130969555;
    

    public static int attrAe= 2130969605;
    

    public static int attrAf= 2130969627;
    

    public static int attrAg= 2130969664;
    

    public static int attrAh= 2130969667;
    

    public static int attrAi= 2130969720;
    

    public static int attrAj= 2130969772;
    

    public static int attrAk= 2130969851;
    

    public static int attrAl= 2130969913;
    

    public static int attrAm= 2130969914;
    
}
//@formatter:on
