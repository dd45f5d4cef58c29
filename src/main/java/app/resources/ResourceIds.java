/*
 * Three fixed int constants that other code uses by name.
 */
package app.resources;

public abstract class ResourceIds {
    public final static int firstResId = 2131230836;
    public final static int secondResId = 2131230919;
    public final static int thirdResId = 2131230975;
}
