/*
 * An autocomplete text field whose suggestions come from a JSON array of strings in
 * SharedPreferences, under the name and key given through setStorage. The static saveRecentEntry
 * keeps that array as a list of up to 20 distinct entries, newest first. When the view gains
 * focus, it reads the array back, builds a fresh adapter and filters at once. Because
 * enoughToFilter returns true, the whole list shows even with empty text. setStorage must be
 * called before the field gains focus, since the lookup uses both stored values.
 */
package syrazo.taximetter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class AutoCompleteOnPreferences extends AppCompatAutoCompleteTextView {

    private String preferencesName;
    private String preferencesKey;

    public AutoCompleteOnPreferences(Context context, AttributeSet attributeSet ) {
        super(context,attributeSet);
    }

    private void refreshSuggestions(){
        String[] preferences =this.getPreferences();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),android.R.layout.simple_dropdown_item_1line,preferences);
        this.setAdapter(adapter);
    }


    /**
     * Example: with [b, a] stored and entry a, the old copy of a is skipped and a is put first,
     * giving [a, b]. With 20 distinct entries stored and a new one added, the list reaches 21 and
     * the last, oldest entry is removed. Stored JSON that cannot be parsed is only logged, and
     * nothing is saved.
     */
    public static void saveRecentEntry(Context context, String entry, String preferencesName, String preferencesKey){

        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, 0);
        String jsonString = sharedPreferences.getString(preferencesKey, "[]");

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            LinkedList<String> recentEntries = new LinkedList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                String saved = jsonArray.getString(i);
                if (!saved.equals(entry)) {
                    recentEntries.addLast(jsonArray.getString(i));
                }
            }

            // Add the new entry to the beginning of the list
            recentEntries.addFirst(entry);

            //Remove oldest entry
            if (recentEntries.size() > 20){
                recentEntries.removeLast();
            }

            // Save the updated array back to SharedPreferences
            JSONArray updatedJsonArray = new JSONArray();
            for (String recentEntry : recentEntries) {
                updatedJsonArray.put(recentEntry);
            }

            String updatedJsonString = updatedJsonArray.toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(preferencesKey, updatedJsonString);
            // commit writes synchronously, so the new order can be read as soon as this method
            // returns.
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the entries in stored order, newest first as saveRecentEntry writes them. A missing
     * key falls back to "[]" and so yields an empty array.
     */
    private String[] getPreferences() {
        Context context = this.getContext();
        // Retrieve the saved preferences using the provided preferences name and key.
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, 0);
        String jsonString = sharedPreferences.getString(preferencesKey, "[]");

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            String[] parsedPreferences = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                parsedPreferences[i] = jsonArray.getString(i);
            }

            return parsedPreferences;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If parsing fails, return an empty array.
        return new String[0];
    }


    public void setStorage(String  preferencesName, String preferencesKey){
          this.preferencesName=preferencesName;
          this.preferencesKey=preferencesKey;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            refreshSuggestions();
            if(this.getAdapter()!=null) {
                // With empty text and enoughToFilter always true, this call lists every stored
                // suggestion as soon as the field is focused.
                performFiltering(getText(), 0);
            }
       }
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

}
