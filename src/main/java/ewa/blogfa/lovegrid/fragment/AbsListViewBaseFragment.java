/*
 * Base for fragments that hold one list or grid view for subclasses to fill.
 */
package ewa.blogfa.lovegrid.fragment;

import android.app.Fragment;
import android.widget.AbsListView;

public abstract class AbsListViewBaseFragment extends Fragment {
	protected AbsListView listView;
}
