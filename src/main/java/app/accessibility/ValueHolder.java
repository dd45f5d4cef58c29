/*
 * Holds a single object fixed at construction and returns it unchanged.
 */
package app.accessibility;

public class ValueHolder {

  private final Object value;


  public ValueHolder(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return this.value;
  }
}
