/*
 * Supplies ViewPager pages, one per sticker pack named in the sticker_packs string array. Each
 * page inflates a layout holding a RecyclerView, resolves that pack's name to an array resource of
 * sticker drawables, and shows them through a StickersAdapter in a four-column grid. getCount
 * leaves out the final pack until ClientUtilities reports the invite pack unlocked.
 */
package com.quaroren.buzz.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaroren.buzz.R;
import com.quaroren.buzz.utilities.ClientUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PacksTabAdapter extends PagerAdapter {
    public static final String TAG = "PacksTabAdapter";

    Context mContext;
    LayoutInflater mInflater;
    /**
     * These hold only the most recently built page's list and adapter; ViewPager also builds
     * neighbouring pages, so they need not match the visible page.
     */
    private RecyclerView stickerRecyclerView;
    private StickersAdapter stickerAdapter;

    public PacksTabAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        int count;

        //the last pack is hidden unless the invite sticker pack is unlocked
        if (!ClientUtilities.getInviteStickerPackState()) {
            // Example: with five names in sticker_packs and the pack locked, getCount is 4, so
            // positions 0 to 3 show and the fifth is never built; this hides the right pack only
            // because it is the last entry.
            count = mContext.getResources().getStringArray(R.array.sticker_packs).length - 1;
        } else {
            count = mContext.getResources().getStringArray(R.array.sticker_packs).length;
        }

        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page's root view is itself the key object returned from instantiateItem, so an
        // identity check is enough.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout itemView = (LinearLayout) mInflater.inflate(R.layout.sticker_layout, container, false);
        stickerRecyclerView = (RecyclerView) itemView.findViewById(R.id.sticker_view);

        LinearLayoutManager slm = new LinearLayoutManager(mContext);
        slm.setOrientation(LinearLayoutManager.VERTICAL);
        stickerRecyclerView.setLayoutManager(slm);

        // Each entry of sticker_packs is the name of another array resource, which getIdentifier
        // turns into its id at run time.
        String array_string = Arrays.asList(mContext.getResources().
                getStringArray(R.array.sticker_packs)).get(position);

        int array_id = mContext.getResources().
                getIdentifier(array_string, "array", mContext.getPackageName());

        List<Integer> stickerResourceIds = new ArrayList<>();
        TypedArray stickerIds = mContext.getResources().obtainTypedArray(array_id);

        for (int i = 0; i < stickerIds.length(); i++) {
            // An entry that is not a resource reference gives -1 here, and that value is still
            // added to the list.
            int resId = stickerIds.getResourceId(i, -1);
            stickerResourceIds.add(resId);
        }

        // The TypedArray must be recycled once read and not used afterwards.
        stickerIds.recycle();

        stickerAdapter = new StickersAdapter(mContext, stickerResourceIds);
        stickerRecyclerView.setAdapter(stickerAdapter);

        // This grid manager replaces the vertical LinearLayoutManager set above, so the stickers
        // show in rows of four.
        stickerRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 4));

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added; the cast matches the LinearLayout root
        // returned there.
        container.removeView((LinearLayout) object);
    }
}
