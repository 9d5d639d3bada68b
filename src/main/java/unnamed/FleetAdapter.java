/*
 * Lists fleets in a picker by their shown name, reusing the base adapter's row.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the fleet picker: one TextView each, showing the fleet's name.
 */
public class FleetAdapter extends ArrayAdapter<FleetInfo> {

    public FleetAdapter(Context context, int resource, List<FleetInfo> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row resource must be a bare TextView or this cast throws; the base adapter's text is
        // then replaced with the shown name.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getShowName());
        return view;
    }
}
