/*
 * Shows the entries of a LinkedHashMap in a list or drop-down: a row's position follows the map's
 * insertion order, and its text is the entry's value. A snapshot of the map is taken at
 * construction, and MapFilter always filters from that snapshot. It keeps entries whose key or
 * value, lowercased, starts with the typed prefix or has a space-separated word that does.
 * publishResults then replaces the shown map and notifies the view, so after the first filter the
 * rows come from filtered copies rather than from the caller's map. filterMode bits choose whether
 * keys, values or both are matched and whether a picked result turns into its key or its value as
 * text.
 */
package app.prefs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An adapter that maintains an internal map of
 * data.
 */
public class FilterableMapAdapter<K, V> extends BaseAdapter implements Filterable {


    /**
     * Starts equal to textResourceId; setDropDownResource changes only the drop-down layout, so
     * list rows and drop-down rows can use different layouts.
     */
    private int dropDownResourceId;

    /**
     * Guards the copies of originalItems that performFiltering makes on the filter's worker
     * thread.
     */
    private final Object lock = new Object();
    /**
     * 0 means the inflated layout root is itself the TextView; any other value is the ID of a
     * TextView inside the layout.
     */
    private int fieldId = 0;
    private boolean dataChanged = true;
    private int textResourceId;
    // Flags: 1 matches keys, 2 matches values, 4 converts results by their value
    private int filterMode = 1;
    private Context context;
    /**
     * Initially the caller's own map instance, so changes made to it show up in rows until a
     * filter result replaces it with a new map.
     */
    private LinkedHashMap<K, V> items;
    /**
     * Snapshot taken in init; every filter starts from it, so entries added to the caller's map
     * later never appear in filter results.
     */
    private LinkedHashMap<K, V> originalItems;
    private LayoutInflater inflater;

    private MapFilter filter;

    /**
     * Uses text field 0 and mode 1: the layout root must be a TextView, filtering matches keys
     * only, and a picked result converts to its key.
     */
    public FilterableMapAdapter(Context context, int id, LinkedHashMap<K, V> items) {
        init(context, id, 0, items, 1);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                        int resource) {
        View view;

        if (convertView == null) {
            // Inflating with the parent but attachToRoot false applies the parent's layout
            // parameters without adding the view, which the list does itself.
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }
        TextView text;
        try {
            if (fieldId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(fieldId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        // A null entry, as getItem returns for an out-of-range position, or a null value throws in
        // the block below and ends up as "-".
        Map.Entry<K, V> item = getItem(position);
        // A CharSequence value is shown as is, any other value through toString. A null entry or
        // value throws inside the try and shows "-".
        try {
            if (item.getValue() instanceof CharSequence) {
                text.setText((CharSequence) item.getValue());
            } else {
                text.setText(item.getValue().toString());
            }
        } catch (Exception ex) {
            text.setText("-");
        }

        return view;
    }

    private void init(Context context, int textViewResourceId, int textFieldId,
                      LinkedHashMap<K, V> object, int filterMode) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textResourceId = dropDownResourceId = textViewResourceId;
        items = object;
        // A copy rather than the same instance, so filtering can later replace items without
        // touching this snapshot.
        originalItems = new LinkedHashMap<K, V>();
        originalItems.putAll(items);

        fieldId = textFieldId;
        this.filterMode = filterMode;
    }

    @Override
    public int getCount() {
        return items.entrySet().size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownResourceId);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new MapFilter();
        }

        return filter;
    }

    /**
     * A Map.Entry hash combines the key's and value's hashes with XOR, so IDs are not unique
     * across entries and change when a value changes; a missing entry gets 0.
     */
    @Override
    public long getItemId(int position) {
        Map.Entry<K, V> item = getItem(position);
        return item == null ? 0 : item.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, textResourceId);
    }

    /**
     * Walks the entries from the start for each call, so lookups take time linear in the position;
     * a negative or too large position returns null.
     */
    public Map.Entry<K, V> getItem(int position) {
        int i = 0;
        for (Map.Entry<K, V> item : items.entrySet()) {
            if (i++ == position) {
                return item;
            }
        }

        return null;
    }

    /**
     * <p>Sets the layout resource to create the drop down views.</p>
     *
     * @param resource the layout resource defining the drop down views
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    @SuppressWarnings("unused")
    public void setDropDownResource(int resource) {
        this.dropDownResourceId = resource;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // dataChanged is set after the observers have been notified.
        dataChanged = true;
    }

    /**
     * <p>A map filter constrains the content of the adapter with
     * a prefix. Each entry whose key or value (or one of their words)
     * does not start with the supplied prefix is removed from the list.</p>
     */
    private class MapFilter extends Filter {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // With bit 4 the value becomes the text, otherwise the key; either must be a
            // CharSequence, or the cast throws ClassCastException.
            if ((filterMode & 4) == 4) {
                return (CharSequence) ((Map.Entry) resultValue).getValue();
            }
            return (CharSequence) ((Map.Entry) resultValue).getKey();
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new LinkedHashMap<K, V>(items);
                }
            }

            // An empty or null prefix clears the filter by returning a copy of the whole snapshot.
            if (prefix == null || prefix.length() == 0) {
                LinkedHashMap<K, V> list;
                synchronized (lock) {
                    list = new LinkedHashMap<K, V>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Both sides are lowercased with the default locale, so matching ignores case:
                // "Ma" matches "main".
                String prefixString = prefix.toString().toLowerCase();

                LinkedHashMap<K, V> values;
                synchronized (lock) {
                    values = new LinkedHashMap<K, V>(originalItems);
                }

                final LinkedHashMap<K, V> newValues = new LinkedHashMap<K, V>();

                for (Map.Entry<K, V> entry : values.entrySet()) {
                    boolean addToValues = false;
                    final K keyValueRaw = entry.getKey();
                    // Calling toString on keys and values requires that neither is null; a null
                    // key or value makes filtering throw.
                    final String keyValueRawName = keyValueRaw.toString();
                    final String keyValue = keyValueRawName.toLowerCase();

                    final V value = entry.getValue();
                    final String valueName = value.toString();
                    final String valueString = valueName.toLowerCase();

                    // First match against the whole, non-splitted key
                    if ((filterMode & 1) == 1) {
                        // Example: key "Main Street" with prefix "st". The whole key "main street"
                        // does not start with "st", but the word "street" does, so the entry is
                        // kept.
                        addToValues |= keyValue.startsWith(prefixString);
                        // Fails
                        if (!addToValues) {
                            // Try by the words in the key
                            final String[] words = keyValue.split(" ");
                            for (String word : words) {
                                if (word.startsWith(prefixString)) {
                                    addToValues = true;
                                    break;
                                }
                            }
                        }
                    }

                    if ((filterMode & 2) == 2) {
                        // When the key already matched, the word check on the value is skipped;
                        // the |= keeps an earlier match from being cleared.
                        addToValues |= valueString.startsWith(prefixString);

                        // Fails
                        if (!addToValues) {
                            // Try by the words in the value
                            final String[] words = valueString.split(" ");
                            for (String word : words) {
                                if (word.startsWith(prefixString)) {
                                    addToValues = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (addToValues) {
                        // Entries are added in snapshot order, so filtered rows keep the map's
                        // original order.
                        newValues.put(keyValueRaw, value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (LinkedHashMap<K, V>) results.values;
            // An empty result invalidates the data set instead of just signalling a change, as
            // Filter-backed adapters do for no matches.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
