/*
 * Shows the signed-in customer's profile (name, email, stored address, default card and avatar)
 * and lets the user edit the name and email or replace the avatar. onActivityCreated first fills
 * the views from PreferenceManager, then starts FetchCustomer and FetchCard, which GET customer
 * endpoints with a bearer token and write the results back to the views and preferences. Edit and
 * Save lock or unlock the text fields by moving their KeyListeners in and out of view tags, and
 * Save sends a PutCustomer request. A new avatar comes from the camera or gallery through a
 * chooser dialog, the runtime permission flow and onActivityResult, and PostAvatar uploads it.
 * Every task shares one progress bar, and a meta code of 401 sends the user to
 * HandleSignupLoginActivity and finishes the host.
 */
package fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.calnovia.jaguar.HandleSignupLoginActivity;
import com.calnovia.jaguar.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomEditTextRegular;
import utils.CustomTextViewRegular;
import utils.NetworkUtils;
import utils.PreferenceManager;
import utils.Utilities;

/**
 * The host activity must implement OnProfileFragmentInteractionListener, because onAttach enforces
 * this. Clicks on the avatar button, Edit, Save and the add-card link all go through the single
 * onClick below.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {

	private CircleImageView profileImageView;
	private CustomTextViewRegular errorMessageTextView;
	private ImageButton cameraBtn;
	private CustomEditTextRegular fnEditText, lnEditText, emailEditText;
	private CustomTextViewRegular addressTextView;
	private CustomTextViewRegular cardNumberTextView;
	private CustomTextViewRegular expirationTextView;
    private ImageView cardImageView;
	private CustomTextViewRegular addNewCardTextView;
    private Button saveProfileBtn;

    private ScrollView scrollView;
	private ProgressBar progress;
	private Context context;
	private PreferenceManager preferenceManager;
	/**
	 * Request code for the camera intent; onActivityResult matches it to choose the thumbnail
	 * branch.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	/**
	 * Created again on each avatar-button click; onRequestPermissionsResult dismisses whichever
	 * dialog was stored last, so it must be assigned before any permission request is made from
	 * it.
	 */
	private Dialog dialog;
	/**
	 * Request code for the gallery pick intent, checked in onActivityResult after the camera and
	 * cancel branches.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	private static File imageFile = null;
	/**
	 * Content type sent with the avatar file part in PostAvatar.
	 */
	private static final MediaType MEDIA_TYPE = MediaType.parse("image/jpg");

	/**
	 * Body content type for the JSON document that PutCustomer sends.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Request codes for runtime permission requests from the camera and gallery options;
	 * onRequestPermissionsResult switches on them to decide which action to resume.
	 */
	private final int PERMISSIONS_REQUEST_CODE_CAMERA = 1729;
	private final int PERMISSIONS_REQUEST_CODE_GALLERY  = 0x1008;
	/**
	 * Both dialog options request all three permissions, the same set checkPermissionsStatus
	 * tests.
	 */
	private String[] permissionList = {Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};


	/**
	 * Card fields filled by FetchCard from the card endpoint's result object.
	 */
	String brand;
	String last4;
	String expMonth;
	String expYear;

	String formattedAddress;
	/**
	 * Read from preferences in onActivityCreated before any request is built; every request URL or
	 * body in this class includes it.
	 */
	String customerId;

	/**
	 * Set from the server reply by FetchCustomer and PutCustomer, and mirrored into preferences.
	 */
	String customerFirstName;
	String customerLastName;

	private RelativeLayout relativeAddressContainer;
	private RelativeLayout relativeCardContainer;
	private Button editProfileBtn;


	/**
	 * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
	 * attached.
	 */
	private OnProfileFragmentInteractionListener mListener;

    // Uri Pointer to selected image
	private Uri selectedImage = null;

    // Bitmap of the selected image
    private  Bitmap bitmap=null;

	/**
	 * Only inflates the layout, looks up views and wires the Edit and Save buttons; data loading
	 * waits for onActivityCreated, when the activity context is available.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		profileImageView = (CircleImageView) view.findViewById(R.id.profileImageView);
		cameraBtn = (ImageButton) view.findViewById(R.id.camera_image_button);

		fnEditText = (CustomEditTextRegular) view.findViewById(R.id.fn_edit_text);
		lnEditText = (CustomEditTextRegular) view.findViewById(R.id.ln_edit_text);
		emailEditText = (CustomEditTextRegular) view.findViewById(R.id.email_edit_text);

        //Address and card information layout element initialisation
		addressTextView = (CustomTextViewRegular) view.findViewById(R.id.address_text_view);
		cardNumberTextView = (CustomTextViewRegular) view.findViewById(R.id.card_number_text_view);
		expirationTextView = (CustomTextViewRegular) view.findViewById(R.id.expiration_date_text_view);
        cardImageView = (ImageView)view.findViewById(R.id.card_type_image);

		addNewCardTextView = (CustomTextViewRegular) view.findViewById(R.id.add_new_card_text_view);
		errorMessageTextView = (CustomTextViewRegular) view.findViewById(R.id.errorMessageTextView);
		// The error text stays hidden until a task's error branch fills it and shows it.
		errorMessageTextView.setVisibility(View.GONE);
		editProfileBtn = (Button) view.findViewById(R.id.editProfileBtn);
		editProfileBtn.setOnClickListener(this);
        saveProfileBtn = (Button)view.findViewById(R.id.saveProfileBtn);
        saveProfileBtn.setOnClickListener(this);
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		relativeAddressContainer = (RelativeLayout) view.findViewById(R.id.relativeAddressContainer);
		relativeCardContainer = (RelativeLayout) view.findViewById(R.id.relativeCardContainer);
		return view;
	}

    /**
     * Needs the views from onCreateView. The cached preference values are shown at once, so the
     * screen has content before the network replies arrive.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is stored once and used by the tasks, toasts, preferences and
        // network checks.
        context = getActivity().getApplicationContext();
        preferenceManager = new PreferenceManager(context);
        String firstName = preferenceManager.getFirstName();
        String lastName = preferenceManager.getLastName();

        // A null preference value leaves the field as it is in the layout instead of showing the
        // text "null".
        if(firstName!=null){
            fnEditText.setText(firstName);
        }
        if(lastName!=null){
            lnEditText.setText(lastName);
        }
        String email = preferenceManager.getEmailAddress();
        if(email!=null){
            emailEditText.setText(email);
        }

        //Set Address as stored in preferenceManager
        String address = preferenceManager.getAddress();

        // With no stored address the fixed "Address not found" text is shown.
        if(address==null){
            // set address TextView as Address not found
            addressTextView.setText("Address not found");
        }else {
            addressTextView.setText(address);
        }

		// The KeyListener is saved in the tag before it is set to null, which makes the field
		// read-only; the Edit button restores it from the tag. Reversing these two steps would
		// save null and leave the field locked for good.
		fnEditText.setTag(fnEditText.getKeyListener());
		fnEditText.setKeyListener(null);

		lnEditText.setTag(lnEditText.getKeyListener());
		lnEditText.setKeyListener(null);

		emailEditText.setTag(emailEditText.getKeyListener());
		emailEditText.setKeyListener(null);

        // Notify the listener on clicking the Add another Credit Card link
        addNewCardTextView.setOnClickListener(this);

        // Get the customer identifier from preferenceManager
        customerId = preferenceManager.getCustomerId();

        //Load the customer profile image from the server
        loadCustomerImage();

        //Add a listener to when edit image option in clicked
        cameraBtn.setOnClickListener(this);

		//check network connectivity and fetch the customer and the card on file
		if (NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED) {
			// Both tasks run at the same time. Each shows the shared progress bar on start and
			// hides it on finish, so whichever finishes first reveals the content, even while the
			// other is still loading.
			new FetchCustomer().execute();
			new FetchCard().execute();
		} else {
			// Offline, neither task starts, so the views keep the cached preference values.
			Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
		}
    }

    /**
     * Loads the avatar through a Picasso instance backed by its own OkHttp client, built again on
     * each call. customerId must already be set because it forms part of the URL.
     */
    public void loadCustomerImage(){
        // Captured as final so the anonymous Authenticator can use it.
        final String authToken = preferenceManager.getToken();
        // OkHttp calls an Authenticator only after the server answers with an authentication
        // challenge, so the first image request goes out without the Authorization header and is
        // retried with it.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder().authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                Request request = response.request().newBuilder()
                        .header("Authorization", "bearer "+authToken)
                        .build();
                return request;
            }
        });

        OkHttpClient clientCustom = okHttpClientBuilder.build();
        Picasso picasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(clientCustom)).build();

        //Load Customer profile image
        String url = getString(R.string.customers_url)+customerId+"/avatar.png";
        // The image is scaled to a 128 dp square converted to pixels. If the download fails, for
        // example because no avatar has been uploaded yet, the default person drawable is shown
        // instead.
        picasso.load(url).resize(Utilities.convertDpToPixel(context,128), Utilities.convertDpToPixel(context,128)).error(ContextCompat.getDrawable(getActivity(), R.drawable.big_person)).into(profileImageView);
    }

	// Check if permissions are granted
	public boolean checkPermissionsStatus() {
		// True only when CAMERA, READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE are all granted;
		// one missing permission is enough to make the dialog request the whole list again.
		return (ContextCompat.checkSelfPermission(context,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}

	// Handle permission result
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only grantResults[0] decides, and it belongs to CAMERA, the first entry of
		// permissionList. The length check covers an interrupted request, which delivers an empty
		// array. The dialog is dismissed on both outcomes.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CODE_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					dispatchTakePictureIntent();
					dialog.dismiss();
				} else {
					Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				break;

			case PERMISSIONS_REQUEST_CODE_GALLERY:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, RESULT_LOAD_IMAGE);
					dialog.dismiss();
				} else {
					Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				break;
		}
	}

	// Opens the camera app to take a picture
	private void dispatchTakePictureIntent() {
		// No output Uri is passed, so the camera app returns only a small thumbnail Bitmap in the
		// "data" extra that onActivityResult reads.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(takePictureIntent, CAMERA_PIC_REQUEST);
	}


	// Handle result of image captured from gallery or camera
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles camera, cancel and gallery results in that order. A cancel from either source
		// reaches the second branch, because the camera branch requires RESULT_OK.
		if (requestCode == CAMERA_PIC_REQUEST && resultCode == Activity.RESULT_OK) {

			// Thumbnail bitmap placed in the result extras by the camera app.
			Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
			// save writes the thumbnail to a fixed JPEG path. The path on the next line must match
			// the one save builds, because the file is read back from that path.
			this.save(imageBitmap);
			String path = Environment.getExternalStorageDirectory() + "/Jaguar/profile.jpg";

			File imgFile = new  File(path);
			// save swallows its own exceptions, so a missing file here is how a failed write shows
			// up; in that case the default drawable is shown and nothing is uploaded.
			if(imgFile.exists()){
				bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				profileImageView.setImageBitmap(bitmap);
                // The flag is set as soon as the image is shown locally, before the upload result
                // is known.
                preferenceManager.setIsProfileImageSet(true);

				// The upload runs only when a connection is present; offline, the new image stays
				// on screen and on disk but is not sent.
				PostAvatar postAvatar = new PostAvatar(path);
				if (NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED) {
					postAvatar.execute();
				} else {
					Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
				}
			} else {
				profileImageView.setImageResource(R.drawable.big_person);
			}
		}

		else if (resultCode == getActivity().RESULT_CANCELED) {

			// removing image file if user pressed cancel
			if(imageFile != null){
				// Only an empty file is removed, so a file that already holds image data survives
				// a later cancel.
				if(imageFile.length()==0){
					imageFile.delete();
				}
			}
		}

		else if (requestCode == RESULT_LOAD_IMAGE) {
			// A null Intent means no image was chosen, and the branch then does nothing.
			if (resultCode == getActivity().RESULT_OK && null != data) {

				// getPath turns the content Uri into a file-system path, and
				// Utilities.compressImage returns the path that is then shown and uploaded.
				String sourceImagePath = getPath(data.getData());

				String path = new Utilities().compressImage(sourceImagePath);

				File imgFile = new  File(path);
				if(imgFile.exists()){
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					profileImageView.setImageBitmap(myBitmap);
                    preferenceManager.setIsProfileImageSet(true);

					PostAvatar postAvatar = new PostAvatar(path);
					if (NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED) {
						postAvatar.execute();
					} else {
						Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
					}
				} else{
					profileImageView.setImageResource(R.drawable.big_person);
				}
			}
		}
	}

	// gets the absolute path from the Uri
	public String getPath(Uri uri) {
		// Asks MediaStore for the DATA column of the picked Uri and returns that column from the
		// first row.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor =  getActivity().managedQuery(uri, projection, null, null, null);
		// The activity manages the cursor's lifecycle, so this method does not close it.
		getActivity().startManagingCursor(cursor);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}


	// saves image to directory
	public void save(Bitmap mBitmap) {

		// Writes the bitmap as JPEG at quality 85 to a fixed profile.jpg inside a folder under
		// external storage. It also adds a copy to the MediaStore image collection. Any exception
		// is printed and swallowed, so callers check whether the file exists.
		String filename = "profile";
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			File folder = new File(path,"/Jaguar");

			// mkdir creates only this one folder, so the external storage root itself must already
			// exist.
			if (!folder.exists()){
				folder.mkdir();
			}

			File file = new File(path,"/Jaguar/"+filename+".jpg");

			// The existing file is deleted first, so each capture replaces the previous profile
			// image.
			if (file.exists()) file.delete();

			OutputStream fOut = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();
			MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fails fast with a RuntimeException when the host does not implement the listener, so
	 * mListener is never null while the fragment is attached.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnProfileFragmentInteractionListener) {
			mListener = (OnProfileFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnProfileFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the detached fragment keeps no reference to the activity.
		mListener = null;
	}

	/**
	 * Dispatches on the clicked view's id. The dialog's camera and gallery entries have their own
	 * listeners and do not come through here.
	 */
	@Override
	public void onClick(View view) {

		int id = view.getId();

		switch (id) {

			// profile image source selection
			case R.id.camera_image_button:
				// A fresh chooser dialog on every click. The field is overwritten so the
				// permission callback can dismiss it after the system permission prompt.
				dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.add_photo_dialog);

				CustomTextViewRegular camera = (CustomTextViewRegular) dialog.findViewById(R.id.cameraTV);
				CustomTextViewRegular gallery = (CustomTextViewRegular) dialog.findViewById(R.id.galleryTV);

				camera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Below API 23 permissions are granted at install time, so the check and
						// the request are skipped and the action runs at once.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
							if (checkPermissionsStatus()) {
								dispatchTakePictureIntent();
								dialog.dismiss();
							} else {
								// The dialog stays open here; onRequestPermissionsResult dismisses
								// it once the user answers.
								requestPermissions(permissionList, PERMISSIONS_REQUEST_CODE_CAMERA);
							}
						} else {
							dispatchTakePictureIntent();
							dialog.dismiss();
						}
					}
				});

				gallery.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
							if (checkPermissionsStatus()) {
								Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(i, RESULT_LOAD_IMAGE);
								dialog.dismiss();
							} else {
								requestPermissions(permissionList, PERMISSIONS_REQUEST_CODE_GALLERY);
							}
						} else {
							Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(i, RESULT_LOAD_IMAGE);
							dialog.dismiss();
						}
					}
				});

				dialog.show();
				break;

			case R.id.editProfileBtn:
				Toast.makeText(context, "Please Edit your Name/Email Id and Click Save", Toast.LENGTH_SHORT).show();
				// Restores the KeyListeners saved in the tags, which makes the three fields
				// editable; Edit is then swapped for Save.
				fnEditText.setKeyListener((KeyListener) fnEditText.getTag());
				lnEditText.setKeyListener((KeyListener) lnEditText.getTag());
				emailEditText.setKeyListener((KeyListener) emailEditText.getTag());
                editProfileBtn.setVisibility(View.GONE);
                saveProfileBtn.setVisibility(View.VISIBLE);
				break;
            case R.id.saveProfileBtn:
                Utilities.hideKeyboard(getActivity());
                // The same save-then-null step as in onActivityCreated locks the fields again, and
                // the text is read after locking.
                fnEditText.setTag(fnEditText.getKeyListener());
                fnEditText.setKeyListener(null);

                lnEditText.setTag(lnEditText.getKeyListener());
                lnEditText.setKeyListener(null);

                emailEditText.setTag(emailEditText.getKeyListener());
                emailEditText.setKeyListener(null);
                String firstName = fnEditText.getText().toString();
                String lastName = lnEditText.getText().toString();
                String email = emailEditText.getText().toString();
                if (NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED) {
                    // The values are sent as typed, with no local validation; the server's reply
                    // decides what ends up in the fields and preferences.
                    new PutCustomer(firstName, lastName, email).execute();
                } else {
                    Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
                }
                // The buttons return to the Edit state whether or not the request was sent, so an
                // offline edit stays on screen but is not saved.
                editProfileBtn.setVisibility(View.VISIBLE);
                saveProfileBtn.setVisibility(View.GONE);
                break;
            case R.id.add_new_card_text_view:
                // The host activity handles adding a card; this fragment only forwards the click.
                mListener.onAddCard();
				break;

		}
	}

	//======================ASYNC Tasks===========================//

	/*
	AsyncTask to Fetch Customer Information
	 */

	public class FetchCustomer extends AsyncTask<Void, Void, String> {

		/**
		 * Hides the content behind the shared progress bar until onPostExecute runs.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
		}

		/*
		This is the main method which does the background operation
		 */
		@Override
		protected String doInBackground(Void... voids) {

			//Initialise a okHttpClient
			OkHttpClient client = new OkHttpClient();

			//Get the access token for this request from the preferences
			String authToken = preferenceManager.getToken();

			// Build the request
			Request request = new Request.Builder()
					.header("Authorization", "Bearer "+authToken)
					.url(context.getString(R.string.customers_url)+customerId)
					.build();

			// Stays null on any exception, which onPostExecute treats as "Something Went wrong".
			// The HTTP status is never examined; the outcome comes from meta.code in the body.
			String response = null;

			try {
				//Execute the request using the OkHttp3 Library
				Response responses = client.newCall(request).execute();

				//Store the response as a string in the 'response' object
				response = responses.body().string();

				//Print the response in the console
				System.out.println(response);
			} catch (IOException e) {
				//Print any IOException that occurs while communicating with the server
				e.printStackTrace();
			} catch (Exception e) {
				//Print any other Exception
				e.printStackTrace();
			}

			//returns the response
			return response;
		}

		/**
		 * Branches on meta.code: 401 sends the user to login, 200 copies name, last_name and email
		 * into the fields and preferences, and any other code shows meta.message. A missing key
		 * makes getString throw JSONException, which ends in the "Malformed JSON" toast.
		 */
		@Override
		protected void onPostExecute(String response) {

			//Check if the response is null
			if(response==null){

				//Inform the user that his request could not be processed
				Toast.makeText(context,"Something Went wrong",Toast.LENGTH_SHORT).show();
				hideProgressBar();
			}

			else{

				// After a handled reply the code checks connectivity again and hides the progress
				// bar. The 401 path and the JSON error path return early, so they skip that step.
				try {
					// Create a Json object representing the parameter string
					JSONObject responseObj = new JSONObject(response);

					//Get the meta object from the JSON Object
					JSONObject metaObj = responseObj.getJSONObject("meta");

					// Get the code from the above meta object
					int responseCode = metaObj.getInt("code");

					//Check if the code is 401
					if(responseCode==401){
						// Once the fragment is detached there is no screen left to send to login.
						if (getActivity() == null) return;

						// Start the HandleSignupLoginActivity
						Intent intent = new Intent(getActivity(),HandleSignupLoginActivity.class);
						// showScreen set to 1 is passed to HandleSignupLoginActivity as the screen
						// selector, and finishing the host afterwards leaves the profile screen.
						Bundle bundle = new Bundle();

						bundle.putInt("showScreen",1);
						intent.putExtras(bundle);

						//Start the HandleSignupLoginActivity
						getActivity().startActivity(intent);

						//Finish the current Activity
						getActivity().finish();
						return;
					}

					else if(responseCode==200){

						//Get the result object of the response
						JSONObject resultObj = responseObj.getJSONObject("result");

						//Get the first and last name from the result object

						customerFirstName = resultObj.getString("name");
						// Name, last name and email are written to preferences too, so the next
						// onActivityCreated shows them before this request returns.
						customerLastName = resultObj.getString("last_name");

						fnEditText.setText(customerFirstName);



						if(customerLastName!=null){
							lnEditText.setText(customerLastName);
						}

						preferenceManager.setFirstName(customerFirstName);
						preferenceManager.setLastName(customerLastName);

						String email = resultObj.getString("email");
						preferenceManager.setEmailAddress(email);
						emailEditText.setText(email);

					}
					else{

						//Get the meta object from the responseObj
						JSONObject meta = responseObj.getJSONObject("meta");

						// Details are joined with no separator, so ["a", "b"] becomes "ab"; an
						// empty array falls back to meta.message. The hideProgressBar call after
						// the try block still runs, so the scroll view becomes visible again next
						// to the message.
						Toast.makeText(context,meta.getString("message"),Toast.LENGTH_SHORT).show();

						if(meta.has("details") && !meta.isNull("details")){

							JSONArray detail = meta.getJSONArray("details");

							String finalError = "";
							for(int i=0;i<detail.length();i++){
								finalError+=detail.getString(i);
							}


							if(finalError.length()!=0){
								errorMessageTextView.setText(finalError);
							}
							else{
								errorMessageTextView.setText(meta.getString("message"));
							}

							//set the visibility of progress bar to gone and show the error message textview
							progress.setVisibility(View.GONE);
							errorMessageTextView.setVisibility(View.VISIBLE);
						}

					}
				} catch (JSONException e) {

					//Inform the user that Json Creation might have failed or no JSON object has been fetched
					Toast.makeText(context,"Malformed JSON",Toast.LENGTH_SHORT).show();

					e.printStackTrace();
					// Returns early so the connectivity check and the hideProgressBar call after
					// the try block do not run a second time.
					hideProgressBar();
					return;
				}

				//Check the network connectivity status
				if (NetworkUtils.getConnectivityStatus(context) == NetworkUtils.TYPE_NOT_CONNECTED) {

					//Inform user to check network settings
					Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
				}

				//Hide the progress bar
				hideProgressBar();
			}


		}
	}


	/*
	AsyncTask class to get the default card information
	 */

	public class FetchCard extends AsyncTask<Void, Void, String> {

		/**
		 * Shares the progress bar with FetchCustomer; whichever task finishes first shows the
		 * content again.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
		}

		@Override
		protected String doInBackground(Void... voids) {
			//Initialise a okHttpClient
			OkHttpClient client = new OkHttpClient();
			// GET to the customer URL followed by "/card", with the same bearer header as
			// FetchCustomer; any exception leaves the response null.
			String authToken = preferenceManager.getToken();
			Request request = new Request.Builder()
					.url(context.getString(R.string.customers_url)+customerId+"/card")
					.header("Authorization", "Bearer "+authToken)
					.build();

			String response = null;

			try {
				Response responses = client.newCall(request).execute();
				response = responses.body().string();
				System.out.println(response);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;

		}

		/**
		 * A null response hides the progress bar and shows a toast, and the card views keep their
		 * layout defaults.
		 */
		@Override
		protected void onPostExecute(String response) {
			if (response == null) {
				Toast.makeText(context, "No response received from server", Toast.LENGTH_SHORT).show();
				hideProgressBar();
			} else {
				try {
					JSONObject responseObject = new JSONObject(response);
					JSONObject metaObject = responseObject.getJSONObject("meta");
					int responseCode = metaObject.getInt("code");
					// The same 401 handling as FetchCustomer: it returns immediately, because the
					// host activity is being finished.
					if (responseCode == 401) {
						// Once the fragment is detached there is no screen left to send to login.
						if (getActivity() == null) return;
						Intent intent = new Intent(getActivity(),HandleSignupLoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("showScreen",1);
						intent.putExtras(bundle);
						getActivity().startActivity(intent);
						getActivity().finish();
						return;
					}
					else if (responseCode == 200) {
						// fetch response information
						if (responseObject.has("result") && !responseObject.isNull("result")) {
							// Expiry is shown as month and year joined by "/", exactly as the
							// server sends them, with no padding.
							JSONObject resultObject = responseObject.getJSONObject("result");
							expMonth = resultObject.getString("exp_month");
							expYear = resultObject.getString("exp_year");

							brand = resultObject.getString("brand");
							last4 = resultObject.getString("last4");

							cardNumberTextView.setText(last4);
							expirationTextView.setText(expMonth + "/" + expYear);

                            // Brand and last four digits are saved to preferences for use outside
                            // this screen.
                            preferenceManager.setCardType(brand);
                            preferenceManager.setCardLast4(last4);

							// Brands are compared case-insensitively, so "VISA" and "visa" both
							// select the Visa drawable; any unlisted brand gets the generic card
							// image.
							if(brand.compareToIgnoreCase("visa")==0){
								cardImageView.setImageResource(R.drawable.cc_visa);
							}
							else if(brand.compareToIgnoreCase("discover")==0){
                                cardImageView.setImageResource(R.drawable.cc_discover);
                            }
                            else if(brand.compareToIgnoreCase("mastercard")==0){
                                cardImageView.setImageResource(R.drawable.cc_mastercard);
                            }

                            else if(brand.compareToIgnoreCase("American Express")==0){
                                cardImageView.setImageResource(R.drawable.cc_amex);
                            }
                            else{
                                cardImageView.setImageResource(R.drawable.card);
                            }

						} else {
							// A 200 reply with no result, or a null one, is taken to mean there is
							// no card on file, so the card section is hidden.
							relativeCardContainer.setVisibility(View.GONE);
						}
					} else {
						// Here the details array is read from the top level of the response, not
						// from meta.
						JSONObject metaObj = responseObject.getJSONObject("meta");
						Toast.makeText(context, metaObj.getString("message"), Toast.LENGTH_SHORT).show();
						// Without details only the toast appears. With details, this branch hides
						// the scroll view, and the hideProgressBar call at the end of the method
						// then shows it again.
						if (responseObject.has("details") && !responseObject.isNull("details")) {

							JSONArray detail = responseObject.getJSONArray("details");
							String finalError = "";
							for (int i = 0; i < detail.length(); i++) {
								finalError += detail.getString(i);
							}
							errorMessageTextView.setText(finalError);
							//hide the progress bar and the content and show the error message textview
							progress.setVisibility(View.GONE);
							scrollView.setVisibility(View.GONE);
							errorMessageTextView.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					//Inform the user that Json Creation might have failed or no JSON object has been fetched
					Toast.makeText(context, "Malformed JSON", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					hideProgressBar();
					return;
				}
				hideProgressBar();
			}
		}
	}

	/*
	PostAvatar is an Async Task Class which uploads a avatar image to the server
	 */

	public class PostAvatar extends AsyncTask<Void, Void, String> {

		/**
		 * Path of the JPEG to upload, set by onActivityResult to either the saved camera thumbnail
		 * or the compressed gallery copy.
		 */
		String filePath;

		public PostAvatar(String filepath) {
			this.filePath = filepath;
			System.out.println(filePath);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
		}

		/**
		 * Builds a multipart form and sends it with PUT to the customer URL followed by
		 * "avatar/form"; as in the other tasks, any exception becomes a null response.
		 */
		@Override
		protected String doInBackground(Void... voids) {

			// Two parts: customer_id as a text field, and the file under the field "avatar" with
			// the file name "avatar.jpg". OkHttp reads the file while the request is being sent,
			// so it must still exist on the background thread.
			RequestBody requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("customer_id", customerId)
					.addFormDataPart("avatar", "avatar.jpg", RequestBody.create(MEDIA_TYPE, new File(filePath)))
					.build();

			OkHttpClient client = new OkHttpClient();
			String authToken = preferenceManager.getToken();
			String url = context.getString(R.string.customers_url)+"avatar/form";
			Log.e("URL",url);

			Request request = new Request.Builder()
					.url(url)
					.header("Authorization", "Bearer " + authToken)
					.put(requestBody)
					.build();

			String response = null;

			try {
				Response responses = client.newCall(request).execute();
				response = responses.body().string();
				// Only the HTTP status is logged; success or failure is decided from meta.code in
				// onPostExecute.
				Log.e("CODE", "" + responses.code());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		/**
		 * On 401 the user is sent to login. On 200 a success toast is shown, and on any other code
		 * meta.message is shown. The progress bar is hidden on every path except 401, where the
		 * host activity is finished.
		 */
		@Override
		protected void onPostExecute(String response) {
			System.out.println("RESPONSE  :  "+response);
			if(response==null){

				//Inform user that something went wrong
				Toast.makeText(context,"Something went wrong",Toast.LENGTH_SHORT).show();
				hideProgressBar();
			}
			else{

				try {

					JSONObject responseObject = new JSONObject(response);
					// A body with no meta object or no code throws JSONException and ends in the
					// "Malformed JSON" toast.
					int responseCode = responseObject.getJSONObject("meta").getInt("code");

					if(responseCode==401){
						// Once the fragment is detached there is no screen left to send to login.
						if (getActivity() == null) return;
						//Access Token has expired display login screen
						Intent intent = new Intent(getActivity(),HandleSignupLoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("showScreen",1);
						intent.putExtras(bundle);
						getActivity().startActivity(intent);
						getActivity().finish();
					}
					else if(responseCode==200){

						//Inform user that image had been uploaded successfully
						Toast.makeText(context,"Successfully posted image",Toast.LENGTH_SHORT).show();
						hideProgressBar();
					}
					else{

						//Inform user of the message in meta
						JSONObject meta = responseObject.getJSONObject("meta");
						Toast.makeText(context,meta.getString("message"),Toast.LENGTH_SHORT).show();
						hideProgressBar();

					}

				} catch (JSONException e) {

					//Inform the user that Json Creation might have failed or no JSON object has been fetched
					Toast.makeText(context,"Malformed JSON",Toast.LENGTH_SHORT).show();

					e.printStackTrace();
					hideProgressBar();
				}
			}

		}
	}

	/*
	AsyncTask class to Update Customer Information
	 */
	public class PutCustomer extends AsyncTask<Void, Void, String> {

		/**
		 * Values taken from the fields when Save was clicked; they are fixed for this task's
		 * lifetime.
		 */
		private String firstName;
		private String lastName;
		private String email;

		public PutCustomer(String firstName, String lastName, String email) {
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
		}

		/**
		 * Sends customer_id, name, last_name and email as JSON in a PUT to the base customers URL.
		 * The customer id travels in the body rather than in the path.
		 */
		@Override
		protected String doInBackground(Void... voids) {

			JSONObject postData = new JSONObject();
			// A failed put is only printed, and the request is still sent with whatever keys were
			// added before the failure.
			try {
				postData.put("customer_id", customerId);
				postData.put("name", firstName);
				postData.put("last_name", lastName);
				postData.put("email", email);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			OkHttpClient client = new OkHttpClient();
			String authToken = preferenceManager.getToken();
			String response = null;

			RequestBody body = RequestBody.create(JSON, postData.toString());
			Request request = new Request.Builder()
					.header("Authorization", "Bearer " + authToken)
					.url(context.getString(R.string.customers_url))
					.put(body)
					.build();

			try {
				Response responses = client.newCall(request).execute();
				response = responses.body().string();
				System.out.println(response);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		/**
		 * Handles the reply the same way as FetchCustomer.onPostExecute. On 200 the fields are
		 * overwritten with the values the server returns, so server-side changes to the name or
		 * email replace what the user typed.
		 */
		@Override
		protected void onPostExecute(String response) {
			if (response == null) {

				//Inform user that something went wrong
				Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_SHORT).show();
				hideProgressBar();
			} else {

				try {
					// Create a Json object representing the parameter string
					JSONObject responseObject = new JSONObject(response);

					//Get the meta object from the JSON Object
					JSONObject metaObject = responseObject.getJSONObject("meta");

					// Get the code from the above meta object
					int responseCode = metaObject.getInt("code");

					//Check if the code is 401
					if (responseCode == 401) {
						// Once the fragment is detached there is no screen left to send to login.
						if (getActivity() == null) return;

						// Start the HandleSignupLoginActivity
						Intent intent = new Intent(getActivity(),HandleSignupLoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("showScreen",1);
						intent.putExtras(bundle);
						getActivity().startActivity(intent);
						getActivity().finish();
						return;
					}
					else if (responseCode == 200) {

						//Get the result object of the response
						JSONObject resultObject = responseObject.getJSONObject("result");

						//Get the first and last name from the result object
						customerFirstName = resultObject.getString("name");
						customerLastName = resultObject.getString("last_name");

						fnEditText.setText(customerFirstName);

						if(customerLastName!=null){
							lnEditText.setText(customerLastName);
						}

						preferenceManager.setFirstName(customerFirstName);
						preferenceManager.setLastName(customerLastName);

						String email = resultObject.getString("email");
						preferenceManager.setEmailAddress(email);

						emailEditText.setText(email);
					}
					else {

						//Get the meta object from the responseObject
						JSONObject meta = responseObject.getJSONObject("meta");

						Toast.makeText(context, meta.getString("message"), Toast.LENGTH_SHORT).show();

						// The details array is read from meta here and joined with no separator;
						// an empty array falls back to meta.message.
						if (meta.has("details") && !meta.isNull("details")) {

							JSONArray detail = meta.getJSONArray("details");

							String finalError = "";

							for (int i = 0; i < detail.length(); i++) {
								finalError += detail.getString(i);
							}

							if (finalError.length() != 0) {
								errorMessageTextView.setText(finalError);
							} else {
								errorMessageTextView.setText(meta.getString("message"));
							}

							//set the visibility of progress bar to gone and show the error message textview
							progress.setVisibility(View.GONE);
							errorMessageTextView.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {

					//Inform the user that Json Creation might have failed or no JSON object has been fetched
					Toast.makeText(context, "Malformed JSON", Toast.LENGTH_SHORT).show();

					// Returns after hiding the progress bar, which skips the connectivity toast
					// and the second hide that follow the try block.
					e.printStackTrace();
					hideProgressBar();
					return;
				}

				//Check the network connectivity status
				if (NetworkUtils.getConnectivityStatus(context) == NetworkUtils.TYPE_NOT_CONNECTED) {

					//Inform user to check network settings
					Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
				}

				//Hide the progress bar
				hideProgressBar();
			}
		}
	}


	//---------------------Util Methods-----------------//

	// Shows Progress Bar
	public void showProgressBar() {
		// Shows the spinner and hides the whole scroll view. There is no count of running tasks,
		// so with several tasks running, the first hideProgressBar call reveals the content.
		progress.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
	}

	//Hides Progress Bar
	public void hideProgressBar() {
		// Called at the end of most task paths. It reverses showProgressBar exactly, so an error
		// message made visible in the same pass stays visible alongside the content.
		progress.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
	}

	// Interface to notify the host activity of any changes
	public interface OnProfileFragmentInteractionListener {
		/**
		 * Called from onClick when the add-card link is tapped; how a card is added is up to the
		 * host activity.
		 */
		void onAddCard();
	}
}
