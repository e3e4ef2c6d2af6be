/*
 * Backs a list of check boxes for vehicle names. getView binds each row to
 * InsuranceCertActivity.checkSelected at the same position, and a tick or untick writes that
 * array, adds or removes the name in VehicleStore, moves the static selectedCount and rewrites the
 * summary text. selectedCount is static and shared by every adapter instance, so setSelectedCount
 * must be called to reset it when a new list is shown.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garnolia.beame.InsuranceCertActivity;
import com.garnolia.beame.R;

import java.util.ArrayList;

import CustomObjects.VehicleStore;

/**
 * Rows of the insurance certificate drop-down: one check box per vehicle. Ticking a row marks it in
 * InsuranceCertActivity.checkSelected and VehicleStore, and the summary text view shows the count.
 */
public class VehicleListAdapter extends BaseAdapter {

    /**
     * Shared by all instances and kept across screens until setSelectedCount changes it.
     */
    private static int selectedCount = 0;

    private final Context context;
    private final ArrayList<String> vehicles;
    private final TextView summary;

    public VehicleListAdapter(Context context, ArrayList<String> vehicles, TextView summary) {
        this.context = context;
        this.vehicles = vehicles;
        this.summary = summary;
    }

    public static void setSelectedCount(int count) {
        selectedCount = count;
    }

    public static String getSelectedText() {
        // Example: a count of 0 gives "Select vehicles" and a count of 3 gives "3 selected".
        return selectedCount == 0 ? "Select vehicles" : selectedCount + " selected";
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public Object getItem(int position) {
        return vehicles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only the check box is rebound below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_vehicle, parent, false);
        }
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.vehicle_check);
        // The old listener is removed first so that restoring the checked state of a recycled row
        // does not fire the previous row's handler and change the store or the count.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(vehicles.get(position));
        // checkSelected must have at least getCount entries, with the same order as vehicles.
        checkBox.setChecked(InsuranceCertActivity.checkSelected[position]);
        // The listener captures this row's position, so it writes the flag and the name of the row
        // now shown.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                InsuranceCertActivity.checkSelected[position] = isChecked;
                if (isChecked) {
                    VehicleStore.add(vehicles.get(position));
                    // Example: ticking two rows and then unticking one leaves the count at 1, and
                    // the summary reads "1 selected".
                    selectedCount++;
                } else {
                    VehicleStore.remove(vehicles.get(position));
                    selectedCount--;
                }
                summary.setText(getSelectedText());
            }
        });
        return convertView;
    }
}
