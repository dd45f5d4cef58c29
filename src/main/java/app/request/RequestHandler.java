/*
 * Abstract base for the request handlers: each subclass builds its settings-tree nodes in
 * initialise and hands them out through getNodes. The protected factory methods are thin wrappers
 * over the SettingsField, SettingsTreeNode and FieldChoice constructors. close does nothing unless
 * a subclass overrides it.
 */
package app.request;

import app.node.FieldChoice;
import app.node.SettingsField;
import app.node.SettingsField.FieldType;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.node.SettingsTreeNode.AccessMode;
import activity.IntPair;

public abstract class RequestHandler
{
    protected abstract void initialise();
    /**
     * In the Camera and Common handlers shown, this returns null until initialise has run.
     */
    protected abstract SettingsTreeNode[] getNodes();
    /**
     * Package-private no-op default; CommonRequestHandler overrides it.
     */
    void close() {};

    protected SettingsField createField( String fieldId, String title )
    {
        return new SettingsField( fieldId, title );
    }

    protected SettingsField createRangeField( String fieldId, String title, int minValue, int maxValue )
    {
        // The bounds are passed through as an (min, max) pair, with no check here that min does
        // not exceed max.
        IntPair limits = new IntPair( minValue, maxValue );
        return new SettingsField( fieldId, title, limits );
    }

    protected SettingsField createFieldWithType( String fieldId, String title, FieldType type )
    {
        return new SettingsField( fieldId, title, type );
    }

    protected SettingsField createFieldWithChoices( String fieldId, String title, FieldType type, FieldChoice[] choiceMap )
    {
        return new SettingsField( fieldId, title, type, choiceMap );
    }

    protected SettingsTreeNode createNode(
            String nodeId, String title, SettingsField[] fields,
            AccessMode access, SettingsListener observer )
    {
        return new SettingsTreeNode( nodeId, title, fields, access, observer );
    }

    /**
     * A group carries child nodes only, with no fields or listener, unlike createNode.
     */
    protected SettingsTreeNode createGroup( String nodeId, String title, SettingsTreeNode[] subNodes )
    {
        return new SettingsTreeNode( nodeId, title, subNodes );
    }

    protected FieldChoice createIndexedChoice( int index, String title )
    {
        // The index becomes a decimal string id, so 3 gives the id "3".
        return new FieldChoice( Integer.toString( index ), title );
    }

    protected FieldChoice createChoice( String id, String title )
    {
        return new FieldChoice( id, title );
    }
}
