/*
 * Immutable record of one contact; flag is a drawable resource id, 0 when the flags array gave
 * none at that index.
 */
package contacts;

// A support contact: name, phone number and flag drawable.
public class ContactInfo {
    public final String name;
    public final String phone;
    public final int flag;

    public ContactInfo(String name, String phone, int flag) {
        this.name = name;
        this.phone = phone;
        this.flag = flag;
    }
}
