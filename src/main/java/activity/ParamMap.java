/*
 * A named HashMap from String keys to arbitrary values, adding no behaviour.
 */
package activity;

import java.util.HashMap;

public class ParamMap extends HashMap<String, Object> {
}
