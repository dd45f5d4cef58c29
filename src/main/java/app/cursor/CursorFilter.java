/*
 * Wraps a CursorSource in Android's Filter: performFiltering runs the query on the filter's worker
 * thread and packs the cursor and its row count, then publishResults hands the new cursor back to
 * the source.
 */
package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter
{
	interface CursorSource 
	{
		Cursor getCursor();
		Cursor runQuery(CharSequence text);
		CharSequence convertToString(Cursor cursor);
		void changeCursor(Cursor cursor);	
	};
	CursorSource source;
	
	CursorFilter(CursorSource source)
	{
		this.source = source;
	}
	@Override
	public CharSequence convertResultToString(Object resultValue) 
	{
		return source.convertToString((Cursor) resultValue);
	}
   
	@Override
	protected FilterResults performFiltering(CharSequence constraint) 
	{
		Cursor cursor = source.runQuery(constraint);
		FilterResults results = new FilterResults();
		if (cursor != null) 
		{    
			results.count = cursor.getCount();
			results.values = cursor;
		} 
		else 
		{
			results.count = 0;
			results.values = null;
		}
		return results;
	}
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) 
	{
		Cursor oldCursor = source.getCursor();
		// A null result keeps the current cursor when a query yields nothing, and comparing with
		// oldCursor avoids swapping a cursor in for itself.
		if (results.values != null && results.values != oldCursor) 
			source.changeCursor((Cursor) results.values);
	}
};
