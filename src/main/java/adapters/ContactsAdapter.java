/*
 * Array adapter over ContactItem rows, each inflated from item_contact. ArrayAdapter puts each
 * item's toString (name, newline, value) into the given text view, and setContacts swaps in a
 * whole new list.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.garnolia.beame.R;

import java.util.List;

import model.ContactItem;

/**
 * List adapter of the contact screen: one item_contact row per contact, its text shown in the
 * given text view.
 */
public class ContactsAdapter extends ArrayAdapter<ContactItem> {

    public ContactsAdapter(Context context, int textViewResourceId) {
        super(context, R.layout.item_contact, textViewResourceId);
    }

    public void setContacts(List<ContactItem> contacts) {
        // With automatic notification off, clear and addAll do not refresh the list view each
        // time; the list redraws only when notifyDataSetChanged is called.
        setNotifyOnChange(false);
        clear();
        addAll(contacts);
    }

    public ContactItem getContact(int position) {
        return getItem(position);
    }
}
