/*
 * Builds a two-level list from an XML resource, all at once in the constructor, which reads every
 * element into groups and children and then closes the parser. The BaseExpandableListAdapter
 * getters only index these lists, and bind fills each recycled or newly inflated row from its map
 * through the from and to arrays.
 */
package zenrebex.musical.pro.adapters;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expandable list read from an XML resource: each element under the root is a group, each element
 * inside a group is a child. A row is a HashMap of its element's attributes, where a resource
 * reference such as icon="@drawable/x" is stored as its id. Rows are bound like SimpleAdapter
 * binds them: text into a TextView, a drawable id into an ImageView.
 */
public class XMLMenuExpandableListAdapter extends BaseExpandableListAdapter {
	LayoutInflater inflater;
	List<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
	List<List<HashMap<String, Object>>> children = new ArrayList<List<HashMap<String, Object>>>();
	int groupLayout;
	String[] groupFrom;
	int[] groupTo;
	int childLayout;
	String[] childFrom;
	int[] childTo;

	public XMLMenuExpandableListAdapter(Context context, XmlResourceParser parser, int aGroupLayout, String[] aGroupFrom, int[] aGroupTo,
			int aChildLayout, String[] aChildFrom, int[] aChildTo) {
		inflater = LayoutInflater.from(context);
		groupLayout = aGroupLayout;
		groupFrom = aGroupFrom;
		groupTo = aGroupTo;
		childLayout = aChildLayout;
		childFrom = aChildFrom;
		childTo = aChildTo;
		try {
			// Walks every event to the end of the document; only start tags at depth two or more
			// make rows, so the root at depth one, text and end tags are skipped.
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG || parser.getDepth() < 2) continue;
				HashMap<String, Object> item = new HashMap<String, Object>();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					// getAttributeResourceValue gives 0 when the attribute is not a resource
					// reference, and then the plain text value is stored instead.
					int id = parser.getAttributeResourceValue(i, 0);
					item.put(parser.getAttributeName(i), id != 0 ? (Object) id : parser.getAttributeValue(i));
				}
				// A depth-two element opens a new group with an empty child list; any deeper
				// element joins the children of the most recent group, so groups and children grow
				// together and keep the same size.
				if (parser.getDepth() == 2) {
					groups.add(item);
					children.add(new ArrayList<HashMap<String, Object>>());
				} else children.get(children.size() - 1).add(item);
			}
		} catch (XmlPullParserException e) {
			// On a parse or read error the rows read before it are kept and shown.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		parser.close();
	}

	public int getGroupCount() {
		return groups.size();
	}

	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are positions: a group's is its index, a child's its index within its group.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return bind(groups.get(groupPosition), convertView != null ? convertView : inflater.inflate(groupLayout, parent, false), groupFrom, groupTo);
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return bind(children.get(groupPosition).get(childPosition), convertView != null ? convertView : inflater.inflate(childLayout, parent, false), childFrom, childTo);
	}

	private View bind(HashMap<String, Object> item, View view, String[] from, int[] to) {
		for (int i = 0; i < from.length; i++) {
			View v = view.findViewById(to[i]);
			// A missing key binds as empty text; an ImageView is set only from an Integer, that is
			// a resource id, so a plain string value leaves it unchanged.
			Object value = item.get(from[i]);
			if (v instanceof TextView) ((TextView) v).setText(value == null ? "" : value.toString());
			else if (v instanceof ImageView && value instanceof Integer) ((ImageView) v).setImageResource((Integer) value);
		}
		return view;
	}
}
