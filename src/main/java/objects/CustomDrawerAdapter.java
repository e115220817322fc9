/*
 * Feeds a RecyclerView list in which position 0 is a header showing an avatar and a first name,
 * and each later position shows the DrawerItem at index position - 1. getItemViewType picks
 * header, footer or item for a position, onCreateViewHolder inflates the matching layout, and the
 * ViewHolder records that kind in Holderid, which onBindViewHolder then switches on. The header
 * avatar is fetched by a Picasso instance built lazily over an OkHttp client that answers auth
 * challenges with a bearer token read from PreferenceManager. Clicks on any row, header included,
 * go to the one registered listener with the row's adapter position.
 */
package objects;

import android.content.Context;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.calnovia.jaguar.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import utils.PreferenceManager;
import utils.Utilities;

public class CustomDrawerAdapter extends RecyclerView.Adapter<CustomDrawerAdapter.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType. TYPE_HEADER also serves as the header's
     * position, since isPositionHeader compares the position against it, and TYPE_FOOTER is also
     * the DrawerItem item type that marks a footer row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    /**
     * Each adapter keeps its own listener, read by its ViewHolders' click handlers.
     */
    OnItemClickListener mItemClickListener;
    private int profile;
    private String name;
    private String email;
    /**
     * The constructor replaces this initial list with the caller's own list reference, so the
     * caller's later edits show after dataSetChanged.
     */
    private ArrayList<DrawerItem> itemList = new ArrayList<>();
    private Context context;
    /**
     * Built on the first header bind by loadCustomerImage and reused for every later avatar load.
     */
    private Picasso picasso;

    public CustomDrawerAdapter(Context ctx, ArrayList<DrawerItem> objects) {
        itemList = objects;
        context = ctx;
    }

    @Override
    public CustomDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomDrawerAdapter.ViewHolder vhItem = null;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row, parent, false);
            vhItem = new ViewHolder(v, viewType); //inflate your layout and pass it to view holder

        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header, parent, false);
            vhItem = new ViewHolder(v, viewType);

        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer, parent, false);
            vhItem = new ViewHolder(v, viewType); //inflate your layout and pass it to view holder

        }
        return vhItem;

    }

    @Override
    public void onBindViewHolder(CustomDrawerAdapter.ViewHolder holder, int position) {

        // Holderid was set by the ViewHolder constructor from the view type: 1 for items, 0 for
        // the header, 2 for footers.
        if (holder.Holderid == 1) {
            // position 0 is the header, so items are offset by one
            DrawerItem d = itemList.get(position - 1);

            holder.textView.setText(d.getItemTitle());
            // Only items of type 1 set an icon; for other types a recycled row's icon is cleared.
            if (d.getItemType() == 1) {

                holder.imageView.setImageResource(d.getItemResource());
            } else {
                holder.imageView.setImageDrawable(null);
            }


        } else if (holder.Holderid == 0) {
            // The header is rebound each time it scrolls back into view, so the avatar load and
            // the first-name lookup run on every such bind.
            PreferenceManager preferenceManager = new PreferenceManager(context);
            loadCustomerImage(holder.profile);

            holder.Name.setText(preferenceManager.getFirstName());

        } else if (holder.Holderid == 3) {
            DrawerItem item = itemList.get(position - 1);
        }
    }

    /**
     * Builds the OkHttp client and Picasso instance on the first call and keeps them for later
     * binds. The token is read once, when the client is built.
     */
    public void loadCustomerImage(ImageView imageView) {
        PreferenceManager preferenceManager = new PreferenceManager(context);

        if (picasso == null) {
            final String authToken = preferenceManager.getToken();
            final OkHttpClient client = new OkHttpClient.Builder()
                    .authenticator(new Authenticator() {
                        // OkHttp calls this after a 401 response; the returned request repeats the
                        // original with an Authorization header carrying the token captured when
                        // the client was built.
                        public Request authenticate(Route route, Response response) throws IOException {
                            return response.request().newBuilder()
                                    .header("Authorization", "bearer " + authToken)
                                    .build();
                        }
                    })
                    .build();

            picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(client))
                    .build();
        }

        // The avatar address is the customers_url string resource followed by the stored customer
        // id and /avatar.png; a customer id of 42 gives customers_url + "42/avatar.png".
        String url = context.getResources().getString(R.string.customers_url) + preferenceManager.getCustomerId() + "/avatar.png";

        // Picasso scales the image to fit inside a 150 dp square, converted to pixels for the
        // device, and shows big_person if the load fails.
        picasso.load(url).resize(Utilities.convertDpToPixel(context, 150),
                Utilities.convertDpToPixel(context, 150)).centerInside().error(ContextCompat.getDrawable(context, R.drawable.big_person)).into(imageView);

    }


    @Override
    public int getItemCount() {
        // One extra row for the header: five DrawerItems give six rows, with positions 1 to 5
        // mapping to list indexes 0 to 4.
        return itemList.size() + 1;
    }

    /**
     * Maps an adapter position, such as the one passed to OnItemClickListener, back to its
     * DrawerItem; returns null for the header at position 0.
     */
    public DrawerItem getItem(int position) {
        return position == 0 ? null : itemList.get(position - 1);
    }

    @UiThread
    public void dataSetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        } else if (isPositionFooter(position)) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == TYPE_HEADER;
    }

    /**
     * A footer row is an item of type TYPE_FOOTER, drawn as the footer layout in its place in the
     * list.
     */
    private boolean isPositionFooter(int position) {
        // position > 0 keeps the header out and guards the position - 1 lookup; for position 3 the
        // check reads itemList.get(2).
        return position > 0 && itemList.get(position - 1).getItemType() == TYPE_FOOTER;
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Kind of row this holder was built for; only the views of that kind are looked up, and
         * the others stay null.
         */
        int Holderid;

        TextView textView;
        ImageView imageView;
        CircleImageView profile;
        TextView Name;
        Button callBtn;

        public ViewHolder(final View itemView, int type) {
            super(itemView);

            if (type == TYPE_ITEM) {
                textView = (TextView) itemView.findViewById(R.id.rowText);
                imageView = (ImageView) itemView.findViewById(R.id.rowIcon);
                Holderid = 1;
            } else if (type == TYPE_HEADER) {
                Name = (TextView) itemView.findViewById(R.id.name);
                profile = (CircleImageView) itemView.findViewById(R.id.circleView);
                Holderid = 0;
            } else if (type == TYPE_FOOTER) {
                Holderid = 2;
            }

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // The position counts the header row, so a listener should map it through getItem
                // rather than index the list directly.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
