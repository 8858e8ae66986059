package mention;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import app.model.Room;
import app.model.User;
import app.util.UserNameUtil;

/** The people offered after "@" in a comment or note: the conversation's members, narrowed by what follows the "@". */
public class MentionAdapter<T> extends ArrayAdapter<T> {
    private final ArrayList<T> members = new ArrayList<>();
    private Room binder;

    public MentionAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_list_item_1, new ArrayList<>(items));
        members.addAll(items);
    }

    public void setBinder(Room binder) {
        this.binder = binder;
    }

    public Room getBinder() {
        return binder;
    }

    @Override
    public void add(T member) {
        members.add(member);
        super.add(member);
    }

    @Override
    public void addAll(Collection<? extends T> list) {
        members.addAll(list);
        super.addAll(list);
    }

    @Override
    public void clear() {
        members.clear();
        super.clear();
    }

    /** The rows shown now. */
    /** Lists exactly these members. */
    public void setMembers(List<? extends T> list) {
        clear();
        if (list != null) {
            addAll(list);
        }
    }

    public List<T> getItems() {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) out.add(getItem(i));
        return out;
    }

    /** Everyone who can be mentioned; the text decides who was. */
    public ArrayList<T> getMentionedMembers() {
        return members;
    }

    /** Shows the members whose name starts with the text typed after the last "@" (all of them after a bare "@"). */
    public void filter(String text) {
        int at = text == null ? -1 : text.lastIndexOf('@');
        String typed = at < 0 ? "" : text.substring(at + 1).toLowerCase(Locale.ROOT);
        setNotifyOnChange(false);
        super.clear();
        for (T member : members) {
            if (nameOf(member).toLowerCase(Locale.ROOT).startsWith(typed)) super.add(member);
        }
        notifyDataSetChanged();
    }

    public void filterMembers(String text) {
        filter(text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(nameOf(getItem(position)));
        return view;
    }

    private static String nameOf(Object member) {
        return member instanceof User ? UserNameUtil.getShortName((User) member) : String.valueOf(member);
    }
}
