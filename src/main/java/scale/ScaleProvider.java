/*
 * Contract for reporting a current scale and a default scale as floats.
 */
package scale;

public interface ScaleProvider {

    float getScale();

    float getDefaultScale();

}
