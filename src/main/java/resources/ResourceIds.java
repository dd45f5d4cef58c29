/*
 * Holds one integer resource id constant in an abstract, non-instantiable holder class.
 */
package resources;

public abstract class ResourceIds {
    public static final int resourceId = 0x7f0800fb;
}
