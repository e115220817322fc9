/*
 * Shows one static info page made of an image, a heading and an HTML-formatted detail text, each
 * given as a resource id. newInstance stores the three ids in the argument bundle and onCreate
 * reads them back. onCreateView then looks up the views and onActivityCreated fills them, so the
 * views exist before any content is set.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnovia.jaguar.R;

public class InfoFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_IMAGE_RESOURCE = "imageResource";
    private static final String ARG_STRING_HEADING_RESOURCE = "stringHeadingResource";
    private static final String ARG_STRING_DETAIL_RESOURCE = "stringDetailResource";

    private int mImageResource;
    private int mStringHeadingResource;
    private int mStringDetailResource;

    private ImageView mImageView;
    private TextView mHeadingTextView;
    private TextView mDetailTextView;



    /**
     * The ids travel in the argument bundle because the framework recreates fragments through the
     * empty constructor and restores only that bundle.
     */
    public static InfoFragment newInstance(int imageResource, int stringHeadingResource, int stringDetailResource) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE_RESOURCE, imageResource);
        args.putInt(ARG_STRING_HEADING_RESOURCE, stringHeadingResource);
        args.putInt(ARG_STRING_DETAIL_RESOURCE, stringDetailResource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, all three ids stay 0.
        if (getArguments() != null) {
            mImageResource = getArguments().getInt(ARG_IMAGE_RESOURCE);
            mStringHeadingResource = getArguments().getInt(ARG_STRING_HEADING_RESOURCE);
            mStringDetailResource = getArguments().getInt(ARG_STRING_DETAIL_RESOURCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_info, container, false);

        mImageView = (ImageView) root.findViewById(R.id.info_image_view);
        mHeadingTextView = (TextView) root.findViewById(R.id.info_heading_text_view);
        mDetailTextView = (TextView) root.findViewById(R.id.info_detail_text_view);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mImageView.setImageDrawable(getActivity().getResources().getDrawable(mImageResource));
        mHeadingTextView.setText(getResources().getString(mStringHeadingResource));
        // The detail string is parsed as HTML, so markup in the resource is rendered instead of
        // shown as text.
        mDetailTextView.setText(Html.fromHtml(getResources().getString(mStringDetailResource)));
    }


}
