/*
 * Shows a list of PaymentObject cards, one inflated row per item, with a card-type icon chosen
 * from the card type string, the last four digits and two street lines. The layout id given to the
 * constructor is used for every row, and a click on a row passes its adapter position to the
 * listener set with SetOnItemClickListener.
 */
package objects;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnovia.jaguar.R;

import java.util.List;

import utils.CustomTextViewThin;

public class PaymentListAdapter extends RecyclerView.Adapter<PaymentListAdapter.ViewHolder> {
    /**
     * Each adapter keeps its own listener, read by its ViewHolders' click handlers.
     */
    private OnItemClickListener mItemClickListener;
    /**
     * final fixes only the reference; the list itself is the caller's, so items added or removed
     * there appear after a notify call.
     */
    private final List<PaymentObject> mItemList;
    private int resource;
    private LayoutInflater inflater;
    private Context context;

    public PaymentListAdapter(Context ctx,
                              int resourceId, List<PaymentObject> objects) {
        resource = resourceId;
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        mItemList = objects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PaymentObject item = mItemList.get(position);

        // A switch on a String throws NullPointerException when the card type is null. MASTER and
        // MAESTRO share one icon, and any other value sets no image, leaving whatever a recycled
        // holder last showed.
        switch (item.getCardType()) {
            case "VISA":
                holder.cardTypeImageView.setImageResource(R.drawable.visa_card);
                break;
            case "MASTER":
                holder.cardTypeImageView.setImageResource(R.drawable.cc_mastercard);
                break;
            case "MAESTRO":
                holder.cardTypeImageView.setImageResource(R.drawable.cc_mastercard);
                break;
        }
        // Shows the lastFour field, not the full card number; it is null for objects made with the
        // four-argument PaymentObject constructor unless setLastFour is called.
        holder.cardNumberTextView.setText(item.getLastFour());
        holder.street1TextView.setText(item.getStreet1Address());
        holder.street2TextView.setText(item.getStreet2Address());
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CustomTextViewThin cardNumberTextView;
        private CustomTextViewThin street1TextView;
        private CustomTextViewThin street2TextView;
        private ImageView cardTypeImageView;
        private ImageView verificationImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            cardNumberTextView = (CustomTextViewThin) itemView.findViewById(R.id.card_number_text_view);
            street1TextView = (CustomTextViewThin) itemView.findViewById(R.id.street_1_text_view);
            street2TextView = (CustomTextViewThin) itemView.findViewById(R.id.street_2_text_view);
            cardTypeImageView = (ImageView) itemView.findViewById(R.id.card_type_image);
            verificationImageView = (ImageView) itemView.findViewById(R.id.verification_image_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // The position comes from getAdapterPosition at click time, so it indexes the list
                // as it stands at that moment.
                mItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }

    }
}
