/*
 * Shows a list of HistoryObject rows, each with a name, card text, date, charged amount,
 * technician avatar and five-star rating. The layout id passed to the constructor is inflated for
 * every row, and onBindViewHolder copies an item's text into the holder, builds the avatar URL
 * from the technician id and fills the stars by threshold. The context and the click listener are
 * static, so every HistoryAdapter and the static ViewHolder share them; the ViewHolder's
 * class-level OkHttp client and Picasso instance read that context when the ViewHolder class is
 * first used. Clicks report the adapter position to whichever listener was set last.
 */
package objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.calnovia.jaguar.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import utils.CustomTextViewRegular;
import utils.PreferenceManager;
import utils.Utilities;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    /**
     * Static, so a call to SetOnItemClickListener on any instance replaces the listener used by
     * every holder of every HistoryAdapter.
     */
    private static OnItemClickListener mItemClickListener;
    private int resource;
    private LayoutInflater inflater;
    /**
     * Static because the static ViewHolder, its Picasso instance and PicassoImageViewTarget all
     * reach it; each new adapter overwrites it.
     */
    private static Context context;
    private List<HistoryObject> filterList;
    /**
     * The rows shown; setFilter swaps in a new list reference rather than editing this one.
     */
    private List<HistoryObject> mItemList;

    public HistoryAdapter(Context ctx,
                          int resourceId, List<HistoryObject> objects) {
        resource = resourceId;
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        mItemList = objects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // resource is the layout id given to the constructor, and the same layout serves every
        // position.
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HistoryObject item = mItemList.get(position);

        holder.nameTextView.setText(item.getName());
        holder.cardTextView.setText(item.getCardNumber());
        holder.dateTextView.setText(item.getDateString());
        holder.amountTextView.setText(item.getChargedAmount());

        // The avatar address is the technician_url string resource followed by the item's
        // technician id and /avatar.png; a technician id of 7 gives technician_url +
        // "7/avatar.png".
        String url = context.getString(R.string.technician_url)
                + item.getTechnicianId() + "/avatar.png";
        System.out.println(url);
        // The 100 by 100 size is in dp; updateCardViewImage converts it to pixels.
        holder.updateCardViewImage(url, 100, 100);
        float rating = item.getRating();
        // Stars fill by threshold: star k needs a rating of at least k, and is emptied otherwise,
        // since the holder may have shown another item. For example, a rating of 3.5 fills stars
        // 1 to 3.
        if (rating >= 1) {
            holder.star1IV.setImageResource(R.drawable.gold_star_filled_red);
        } else {
            holder.star1IV.setImageResource(R.drawable.star_empty_gray_bg);
        }
        if (rating >= 2) {
            holder.star2IV.setImageResource(R.drawable.gold_star_filled_red);
        } else {
            holder.star2IV.setImageResource(R.drawable.star_empty_gray_bg);
        }
        if (rating >= 3) {
            holder.star3IV.setImageResource(R.drawable.gold_star_filled_red);
        } else {
            holder.star3IV.setImageResource(R.drawable.star_empty_gray_bg);
        }
        if (rating >= 4) {
            holder.star4IV.setImageResource(R.drawable.gold_star_filled_red);
        } else {
            holder.star4IV.setImageResource(R.drawable.star_empty_gray_bg);
        }
        if (rating >= 5) {
            holder.star5IV.setImageResource(R.drawable.gold_star_filled_red);
        } else {
            holder.star5IV.setImageResource(R.drawable.star_empty_gray_bg);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Replaces the shown list with the given one and redraws all rows; the given list is kept by
     * reference, not copied.
     */
    public void setFilter(List<HistoryObject> historyObjects) {
        mItemList = historyObjects;
        notifyDataSetChanged();
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CustomTextViewRegular nameTextView;
        private CustomTextViewRegular cardTextView;
        private CustomTextViewRegular dateTextView;
        private CustomTextViewRegular amountTextView;
        private CircleImageView personImageView;
        private PicassoImageViewTarget mImageCardViewTarget;
        private ImageView star2IV;
        private ImageView star1IV;
        private ImageView star3IV;
        private ImageView star4IV;
        private ImageView star5IV;
        private Drawable mDefaultCardImage;

        /**
         * One OkHttp client and one Picasso instance serve every holder. They are built with the
         * static context when the first holder is created, which means an adapter must have been
         * constructed first.
         */
        static final OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new Authenticator() {
                    // OkHttp calls this only after a 401 challenge; it resends the request with
                    // the stored token as a bearer Authorization header.
                    public Request authenticate(Route route, Response response) throws IOException {
                        // A new PreferenceManager is made on each challenge, so the token is read
                        // afresh every time and a token stored after startup is still used.
                        return response.request().newBuilder()
                                .header("Authorization", "bearer " + new PreferenceManager(context).getToken())
                                .build();
                    }
                })
                .build();

        static final Picasso picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(client))
                .build();

        public ViewHolder(View itemView) {
            super(itemView);
            nameTextView = (CustomTextViewRegular) itemView.findViewById(R.id.nameTextView);
            cardTextView = (CustomTextViewRegular) itemView.findViewById(R.id.cardTextView);
            dateTextView = (CustomTextViewRegular) itemView.findViewById(R.id.dateTextView);
            amountTextView = (CustomTextViewRegular) itemView.findViewById(R.id.amountTextView);
            personImageView = (CircleImageView) itemView.findViewById(R.id.personImageView);
            // Each holder keeps its own big_person drawable, which Picasso shows when the avatar
            // load fails.
            mDefaultCardImage = context.getResources().getDrawable(R.drawable.big_person);
            mImageCardViewTarget = new PicassoImageViewTarget(personImageView);
            star2IV = (ImageView) itemView.findViewById(R.id.star2);
            star1IV = (ImageView) itemView.findViewById(R.id.star1);
            star3IV = (ImageView) itemView.findViewById(R.id.star3);
            star4IV = (ImageView) itemView.findViewById(R.id.star4);
            star5IV = (ImageView) itemView.findViewById(R.id.star5);
            itemView.setOnClickListener(this);
        }

        public ImageView getImageView() {
            return personImageView;
        }

        public Drawable getDefaultCardImage() {
            return mDefaultCardImage;
        }

        protected void updateCardViewImage(String url, int width, int height) {
            Log.e("Picasso", "updating image");
            // Loading into personImageView makes Picasso cancel any earlier request for that view,
            // so a recycled holder ends up with this row's avatar rather than the previous row's.
            picasso.load(url).resize(
                    Utilities.convertDpToPixel(context, width),
                    Utilities.convertDpToPixel(context, height)).error(mDefaultCardImage).into(personImageView);
        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION, which is -1, while the
                // holder's position is pending, so a listener may receive -1.
                mItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * A Picasso Target that puts the loaded bitmap, or on failure the error drawable, into the
     * wrapped ImageView.
     */
    public static class PicassoImageViewTarget implements Target {
        private ImageView mImageView;

        public PicassoImageViewTarget(ImageView imageView) {
            this.mImageView = imageView;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Built with the static context's resources so the drawable is scaled for the screen
            // density.
            Drawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            mImageView.setImageDrawable(bitmapDrawable);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.e("PICASSO", "Failed");
            mImageView.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
