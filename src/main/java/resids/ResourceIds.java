/*
 * Exposes one integer resource id, assigned once in a static initializer.
 */
package resids;

public abstract class ResourceIds {

    public final static int RES_ID;

    static {
        RES_ID = 2131230973;
    }

}
