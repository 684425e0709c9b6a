/*
 * Holds 42 named int identifiers as public static fields, distinct and ascending in declaration
 * order from idA to idAp. They are not final, so they are not compile-time constants: readers
 * fetch the current value at run time rather than inlining it, and any code may reassign one,
 * which all later reads then see. The abstract class serves only as a namespace for these values.
 */
package resources;

//@formatter:off
public abstract class IdRes 
{
    
    
    public static int idA= 2131361858;
    

    public static int idB= 2131361859;
    

    public static int idC= 2131361860;
    

    public static int idD= 2131361863;
    

    public static int idE= 2131361864;
    

    public static int idF= 2131361868;
    

    public static int idG= 2131361875;
    

    public static int idH= 2131361877;
    

    public static int idI= 2131361878;
    

    public static int idJ= 2131361902;
    

    public static int idK= 2131361969;
    

    public static int idL= 2131362028;
    

    public static int idM= 2131362029;
    

    public static int idN= 2131362041;
    

    public static int idO= 2131362042;
    

    public static int idP= 2131362050;
    

    public static int idQ= 2131362098;
    

    public static int idR= 2131362239;
    

    public static int idS= 2131362360;
    

    public static int idT= 2131362476;
    

    public static int idU= 2131362583;
    

    public static int idV= 2131362584;
    

    public static int idW= 2131362585;
    

    /**
     * idX through idAe are eight consecutive values, 2131362590 to 2131362597; elsewhere the
     * sequence has gaps, so no identifier can be computed from a neighbour.
     */
    public static int idX= 2131362590;
    

    public static int idY= 2131362591;
    

    public static int idZ= 2131362592;
    

    public static int idAa= 2131362593;
    

    public static int idAb= 2131362594;
    

    public static int idAc= 2131362595;
    

    public static int idAd= 2131362596;
    

    public static int idAe= 2131362597;
    

    public static int idAf= 2131362617;
    

    public static int idAg= 2131362649;
    

    public static int idAh= 2131362654;
    

    public static int idAi= 2131362678;
    

    public static int idAj= 2131362679;
    

    public static int idAk= 2131362708;
    

    public static int idAl= 2131362709;
    

    public static int idAm= 2131362730;
    

    public static int idAn= 2131362731;
    

    public static int idAo= 2131362734;
    

    public static int idAp= 2131362739;
    
}
//@formatter:on
