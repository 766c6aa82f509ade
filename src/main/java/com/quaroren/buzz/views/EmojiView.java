/*
 * Builds, in code, a vertical panel with a backspace label on top and a grid of emoji below,
 * filled from the hex strings in R.array.emoji. Each hex string is turned into the character it
 * names and placed in an ArrayAdapter whose positions match the array. A tap can therefore look up
 * the original string by its position. Taps go to the EventListener if one is set; with none set
 * they are ignored.
 */
package com.quaroren.buzz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.buzz.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji panel: a grid of the emoji listed in R.array.emoji (hex code points) and a backspace key.
 */
public class EmojiView extends LinearLayout {

    public interface EventListener {
        void onEmojiSelected(String res);
        void onBackspace();
    }

    private EventListener eventListener;
    /**
     * Kept after construction because taps report the hex string from this array, not the rendered
     * character.
     */
    private final String[] codes;

    public EmojiView(Context context) {
        this(context, null);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        codes = getResources().getStringArray(R.array.emoji);

        List<String> emoji = new ArrayList<>();
        for (String code : codes) {
            // A hex string such as "1F600" parses to 128512, which is above 0xFFFF. So toChars
            // gives a surrogate pair and the String has length 2. A string that isn't valid hex
            // makes the constructor throw NumberFormatException.
            emoji.add(new String(Character.toChars(Integer.parseInt(code, 16))));
        }

        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(24);
        backspace.setGravity(Gravity.END);
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onBackspace();
                }
            }
        });
        addView(backspace, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        // Converts 48 dp to pixels: at density 2.0 each column is 96 px. AUTO_FIT then fits as
        // many columns as the width allows.
        grid.setColumnWidth((int) (48 * getResources().getDisplayMetrics().density));
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, emoji));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (eventListener != null) {
                    // Passes the hex string, for example "1F600", not the character, so the
                    // listener gets the code and not the glyph.
                    eventListener.onEmojiSelected(codes[position]);
                }
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }
}
