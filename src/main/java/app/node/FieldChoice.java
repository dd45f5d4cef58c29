/*
 * One choice as an id and value pair, serialized by SettingsField.
 */
package app.node;

public class FieldChoice {
    String id;
    String value;

    public FieldChoice(String id, String value) {
        this.id = id;
        this.value = value;
    }
}
