/*
 * Backs a grid of extra features laid out along a single range of positions. Position 0 is
 * find-location and position 1 is the Facebook share. Each coupon comes next, then each PDF, and
 * the privacy entry is always last. getCount, getItem and getView all work out what a position
 * holds from the two list sizes, using the same checks in the same order, so the three methods
 * must change together. Both lists are stored as passed, so their sizes are read on every call.
 */
package com.cyvevia.audiverobase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravator.audiverobase.R;

import java.util.ArrayList;

public class ExtrasAdapter extends BaseAdapter {

    private Context context;
    ArrayList<AVPDFFile> localPDFs;
    ArrayList<AVCoupon> localCoupons;
    AVFindLocation localFindLocation;
    AVFacebookShare localFacebookShare;
    AVPrivacy localPrivacy;

    /**
     * Both lists must be non-null, because every later method reads their sizes; the three fixed
     * entries are built here once for each adapter.
     */
    public ExtrasAdapter(Context c, ArrayList<AVPDFFile> myPDFs, ArrayList<AVCoupon> myCoupons) {
        context = c;
        localPDFs = myPDFs;
        localCoupons = myCoupons;
        localFindLocation = new AVFindLocation(c);
        localFacebookShare = new AVFacebookShare(c);
        localPrivacy = new AVPrivacy();
    }

    public int getCount() {
        // Two fixed entries at the start plus one privacy entry at the end; for example, 2 coupons
        // and 3 PDFs give 8 rows.
        return 3 + localPDFs.size() + localCoupons.size();
    }

    public Object getItem(int position) {
        if(position == 0) {
            return localFindLocation;
        }
        else if(position == 1) {
            return localFacebookShare;
        }
        else if(position == 3 + localPDFs.size() + localCoupons.size() - 1) {
            return localPrivacy;
        }
        else if(position >= localCoupons.size() + 2) {
            return localPDFs.get(position - 2 - localCoupons.size());
        }
        else {
            return localCoupons.get(position - 2);
        }
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View gridView;

        // A recycled view keeps the previous row's content, so every branch below sets both the
        // icon and the label.
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.extras_list, parent, false);
        } else {
            gridView = convertView;
        }

        TextView label = (TextView) gridView.findViewById(R.id.grid_item_label);
        ImageView imageView = (ImageView) gridView.findViewById(R.id.grid_item_image);
        if(position == 0) {
            imageView.setImageResource(R.drawable.extrasmapicon);
            label.setText(localFindLocation.title);

        }
        else if(position == 1) {
            imageView.setImageResource(R.drawable.facebookicon);
            label.setText(localFacebookShare.title);
        }
        else if(position == 3 + localPDFs.size() + localCoupons.size() - 1) {
            imageView.setImageResource(R.drawable.privacy_policy);
            label.setText(R.string.privacy_policy);
        }
        else if(position >= localCoupons.size() + 2) {
            int newPosition = position - 2 - localCoupons.size();
            // The type string only picks the icon; any value other than "3" or "2" gets the
            // documents icon.
            if(localPDFs.get(newPosition).type.equals("3")) {
                imageView.setImageResource(R.drawable.schedule);
            }
            else if(localPDFs.get(newPosition).type.equals("2")) {
                imageView.setImageResource(R.drawable.menu);
            }
            else {
                imageView.setImageResource(R.drawable.documents);
            }
            label.setText(localPDFs.get(newPosition).title);
        }
        else {
            int newPosition = position - 2;
            // A social coupon that is not yet activated hides its title and shows a like-and-share
            // prompt instead.
            if(localCoupons.get(newPosition).isSocialCoupon() && !localCoupons.get(newPosition).activated) {
                imageView.setImageResource(R.drawable.surprise);
                label.setText(R.string.like_share);
            }
            else {
                imageView.setImageResource(R.drawable.sale);
                label.setText(localCoupons.get(newPosition).title);
            }
        }

        return gridView;
    }
}
