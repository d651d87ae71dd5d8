/*
 * Lazily built singleton holding contacts from three parallel resource arrays matched by index.
 * find returns the first entry whose name equals the argument exactly, or null, and getFlag
 * decodes a contact's flag drawable into a Bitmap.
 */
package contacts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evtevio.mercermettl.R;

import java.util.ArrayList;

// The support contacts of the help drawer, read from res/values/strings.xml.
public final class ContactManager {
    private static ContactManager instance;
    private final ArrayList<ContactInfo> contacts = new ArrayList<>();

    private ContactManager(Resources resources) {
        String[] names = resources.getStringArray(R.array.contact_names);
        String[] phones = resources.getStringArray(R.array.contact_phones);
        TypedArray flags = resources.obtainTypedArray(R.array.contact_flags);
        // The loop runs over names, so phones and flags must have at least as many entries.
        for (int i = 0; i < names.length; i++) {
            contacts.add(new ContactInfo(names[i], phones[i], flags.getResourceId(i, 0)));
        }
        // recycle hands the TypedArray back after the last read; it must not be used afterwards.
        flags.recycle();
    }

    /**
     * synchronized keeps two threads from building separate instances; after the first call the
     * context is ignored.
     */
    public static synchronized ContactManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactManager(context.getResources());
        }
        return instance;
    }

    public ContactInfo find(String name) {
        for (ContactInfo contact : contacts) {
            if (contact.name.equals(name)) {
                return contact;
            }
        }
        return null;
    }

    public static Bitmap getFlag(Context context, ContactInfo contact) {
        // A null contact gives null instead of decoding.
        return contact == null ? null : BitmapFactory.decodeResource(context.getResources(), contact.flag);
    }
}
