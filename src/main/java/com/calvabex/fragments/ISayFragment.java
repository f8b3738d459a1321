/*
 * Shows a dialog where a user writes a message, can attach one photo or video, and sends it
 * through an email app to a configured address. setupUI wires the views, fills in the contact
 * fields from UserPrefs, and starts the gallery picker or the camera from the media links after a
 * permission check. onActivityResult previews the chosen media; for camera captures, a worker
 * thread copies the file at newMediaPath into MediaStore and then points selectedMediaUri at that
 * entry. selectedMediaUri is the attachment, and newMediaPath is the pending camera file. Sending
 * goes from validateUpload to sendEmail, which shows an agreement dialog before firing
 * ACTION_SEND.
 */
package com.calvabex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"FieldCanBeLocal", "deprecation"})
public class ISayFragment extends DialogFragment implements View.OnClickListener
{
	// isShowing can find the fragment only if it was added under this tag.
	public static final String TAG = "ISAY_DIALOG_FRAGMENT";
	
	// Set in onAttach and cleared in onDetach, so it is only valid while attached; the toast
	// branches cast it to MFFragmentActivity, so the host must be that type.
	private Context mContext;
	private View mParentView = null;
	// Shown when a picker or camera starts and hidden once the result or background processing
	// ends; with the custom layout, validateUpload treats its visibility as a busy flag.
	private View progressBar = null;

	// Preview of the chosen media; when the layout has no camera link, tapping it opens the
	// gallery picker.
	private ImageButton ivThumb = null;
	
	private ImageButton btnRemovePhoto = null;

	private TextView tvDesc1 = null;
	private TextView tvLinkGallery = null;
	private TextView tvLinkPhotoCamera = null;
	private TextView tvLinkVideoCamera = null;
	
	// onActivityResult branches on these four distinct codes to tell which started activity is
	// returning.
	private final int REQUEST_CODE_SELECT_MEDIA = 201;
	private final int REQUEST_CODE_SEND_EMAIL = 202;
	private final int REQUEST_CODE_CAPTURE_IMAGE = 203;
	private final int REQUEST_CODE_CAPTURE_VIDEO = 204;
	
	// Read from the arguments in onCreate; shown as the dialog title and put in parentheses in the
	// email subject.
	private String iSayTitle = null;
	// The attachment sendEmail adds; null means nothing is attached. It is set from the picker
	// result and replaced by the MediaStore entry once camera processing finishes.
	private Uri selectedMediaUri = null;
	
	// Absolute path of the file the camera writes to, recorded by createMediaFile; cleared after
	// the file is copied into MediaStore or the media is removed, and both processors return at
	// once when it is null.
	private String newMediaPath = null;
	
	// Stores the title under "SECTION_TITLE", the same key onCreate reads back, so the value
	// survives fragment recreation through the arguments bundle.
	public static ISayFragment newInstance(String sectionTitle)
	{
	    Bundle args = new Bundle();
	    args.putString("SECTION_TITLE", sectionTitle);
	    
	    ISayFragment fragment = new ISayFragment();
	    fragment.setArguments(args);
	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    if (getArguments() != null)
	    {
	        iSayTitle = getArguments().getString("SECTION_TITLE");
	    }
	}
	
    // RemoteConfig picks between two layouts; setupUI must run after inflation because it looks up
    // every view inside mParentView.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	if (RemoteConfig.useCustomISay())
    	{
    		this.mParentView = inflater.inflate(R.layout.i_say_custom, container, false);
    	}
    	else
    	{
    		this.mParentView = inflater.inflate(R.layout.i_say, container, false);
    	}
        setupUI();
        return this.mParentView;
    }
    
    // onAttach runs before onCreateView, so mContext is already set when setupUI builds UserPrefs
    // and checks permissions.
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.mContext = null;
    }
    
    // Many lookups below are null-checked so the same code works with either layout; views that
    // lack a check are expected in both.
    private void setupUI()
    {
    	int iColorScheme = AppConfig.getAppColorScheme();
    	iColorScheme = ColorUtils.setAlphaComponent(iColorScheme, 0xdd);
        
        // Phones get a plain white background; on tablets only the default layout gets a 70-pixel
        // left margin and 22sp text for the messages view.
        if (MFApp.isPhone())
        {
        	mParentView.setBackgroundColor(Color.WHITE);
        }
        else
        {
	        if (!RemoteConfig.useCustomISay())
	        {
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        params.setMargins(70, 5, 5, 5);
		        params.gravity = Gravity.CENTER;
		        ((TextView) mParentView.findViewById(R.id.messages)).setLayoutParams(params);
		        ((TextView) mParentView.findViewById(R.id.messages)).setTextSize(22f);
	        }
        }
        
        ImageButton ibtnCancel = mParentView.findViewById(R.id.cancelAction);
        ibtnCancel.setOnClickListener(this);
        UIUtils.setAppColor(ibtnCancel);
        
        ImageButton ibtnSend = mParentView.findViewById(R.id.sendAction);
        // Send button click listener
        ibtnSend.setOnClickListener(v -> validateUpload());
        UIUtils.setAppColor(ibtnSend);
        
        TextView tvTitle = mParentView.findViewById(android.R.id.title);
        tvTitle.setText(this.iSayTitle);
        
        progressBar = mParentView.findViewById(R.id.progress);
        ProgressBar progressBarCircular = mParentView.findViewById(R.id.progressBar);
        if (progressBarCircular != null)
        {
        	UIUtils.setAppColor(progressBarCircular);
        }
        
        ivThumb = mParentView.findViewById(R.id.photo);
        btnRemovePhoto = mParentView.findViewById(R.id.btnRemovePhoto);
        
        tvDesc1 = mParentView.findViewById(R.id.tvDesc1);
        tvLinkGallery = mParentView.findViewById(R.id.tvLinkGallery);
        if (tvLinkGallery != null)
        {
        	// Gallery access needs both storage permissions; if either is missing, both are
        	// requested with code 0 and nothing starts on this tap.
        	tvLinkGallery.setOnClickListener(v ->
			{
		        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
		        	ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		        {
		        	startMediaSelection();
		        }
		        else
		        {
		        	ActivityCompat.requestPermissions(getActivity(), new String[]
					{
		        		Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
						
					}, 0);
		        }
			});
        }
        
        tvLinkPhotoCamera = mParentView.findViewById(R.id.tvLinkCamera);
        if (tvLinkPhotoCamera != null)
        {
        	// Photo and video capture share the same permission check and differ only in the flag
        	// passed to startNewPhoto.
        	tvLinkPhotoCamera.setOnClickListener(v ->
			{
		        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
		        	ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		        {
		        	startNewPhoto(false);
		        }
		        else
		        {
		        	ActivityCompat.requestPermissions(getActivity(), new String[]
					{
						Manifest.permission.CAMERA,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
						
					}, 0);
		        }
			});
        }
        
        tvLinkVideoCamera = mParentView.findViewById(R.id.tvLinkVideoCamera);
        if (tvLinkVideoCamera != null)
        {
        	tvLinkVideoCamera.setOnClickListener(v ->
			{
		        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
		        	ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		        {
		        	startNewPhoto(true);
		        }
		        else
		        {
		        	ActivityCompat.requestPermissions(getActivity(), new String[]
					{
						Manifest.permission.CAMERA,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
						
					}, 0);
		        }
			});
        }
        
        // Pre-initialize some inputs
        final UserPrefs userPrefs = new UserPrefs(mContext);
        
        // Each contact field is pre-filled with the value validateUpload saved last time; a null
        // stored value leaves the field empty.
        EditText etName = mParentView.findViewById(R.id.name);
        if (etName != null)
        {
	        etName.setTag("name");
	        UIUtils.setEditTextClearButtonListener(etName);
	        
	        String userName = userPrefs.getUserName();
	        if (userName != null)
	        {
	        	etName.setText(userName);
	        }
        }
        
        EditText etPhone = mParentView.findViewById(R.id.phone);
        if (etPhone != null)
        {
	        etPhone.setTag("phone");
	        UIUtils.setEditTextClearButtonListener(etPhone);
	        
	        String userPhone = userPrefs.getUserPhone();
	        if (userPhone != null)
	        {
	        	etPhone.setText(userPhone);
	        }
        }
        
        EditText etEmail = mParentView.findViewById(R.id.email);
        if (etEmail != null)
        {
	        etEmail.setTag("email");
	        UIUtils.setEditTextClearButtonListener(etEmail);
	        
	        String userEmail = userPrefs.getUserEmail();
	        if (userEmail != null)
	        {
	        	etEmail.setText(userEmail);
	        }
        }
        
        if (btnRemovePhoto != null)
        {
        	// Clearing both fields means sendEmail attaches nothing; showing the media options
        	// again lets the user pick new media.
        	btnRemovePhoto.setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					ivThumb.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
					showMediaOptions(true);
					
					selectedMediaUri = null;
					newMediaPath = null;
				}
			});
        }
        
        // Without a camera link, the thumbnail itself becomes the gallery trigger, using the same
        // storage permission check.
        if (tvLinkPhotoCamera == null)
        {
        	ivThumb.setOnClickListener(v ->
			{
		        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		        {
		        	startMediaSelection();
		        }
		        else
		        {
		        	ActivityCompat.requestPermissions(getActivity(), new String[]
		        	{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
						
					}, 0);
		        }
			});
        }
    }
    
    // Builds a name from the current local time as an eight-digit date, an underscore and a
    // six-digit time, plus ".mp4" or ".jpg". Two captures in the same second get the same name.
    // The method also records the path in newMediaPath, which the result handlers depend on.
    private File createMediaFile(boolean isVideo)
    {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
	    String photoFileName = timeStamp + "." + (isVideo ? "mp4" : "jpg");
	    
	    File storageDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
	    if (!storageDir.exists())
	    {
	    	// A failed mkdirs is only logged; the File is still returned and any write failure
	    	// surfaces later in the camera app.
	    	if (!storageDir.mkdirs())
	    	{
	    		Log.d("MF", "failed to create directory");
	    	}
	    }
	    
	    File photoFile = new File(storageDir.getPath() + File.separator + photoFileName);
	    
	    newMediaPath = photoFile.getAbsolutePath();
	    return photoFile;
    }
    
    // The progress bar is shown before launching and is hidden by onActivityResult or the
    // processing thread, or here in the catch if setup throws.
    private void startNewPhoto(boolean isVideo)
    {
    	if (progressBar != null)
        {
        	progressBar.setVisibility(View.VISIBLE);
        }
    	
    	Intent intent = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
    	try
    	{
	    	if (intent.resolveActivity(getContext().getPackageManager()) != null)
			{
				File photoFile = createMediaFile(isVideo);
				
				// Create a new content URI using FileProvider
		    	Uri mediaUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", photoFile);
		        
		        // EXTRA_OUTPUT makes the camera write the full-size result to this URI, and the
		        // grant flags let the camera app write through the content URI.
		        intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        
		        if (isVideo)
		        {
		        	intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // low quality
		        }
		        
		        startActivityForResult(intent, (isVideo ? REQUEST_CODE_CAPTURE_VIDEO : REQUEST_CODE_CAPTURE_IMAGE));
			}
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
			if (progressBar != null)
	        {
	        	progressBar.setVisibility(View.GONE);
	        }
		}
    }

    // The overridden back press dismisses the dialog even though it is non-cancelable.
    // requestFeature is called before any content is set, and the transparent window lets the
    // layout's own background show. ADJUST_RESIZE shrinks the dialog so the keyboard does not
    // cover the fields.
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	Dialog dialog = new Dialog(mContext, getTheme())
    	{
    		@Override
    		public void onBackPressed()
    		{
    			dismiss();
    		}
    	};
    	dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	dialog.setCancelable(false);
    	return dialog;
    }
    
    // Re-applies the size on every resume and keeps the dialog non-cancelable, so outside touches
    // do not close it; only the cancel button, back press or a send result do.
    @Override
    public void onResume()
    {
    	setPageSize();
    	setCancelable(false);
    	super.onResume();
    }
    
	// Recomputes the window size after rotation or other configuration changes.
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		setPageSize();
		super.onConfigurationChanged(newConfig);
	}
	
	// Only delegates to the superclass, so a grant does not start the picker or camera by itself;
	// the user's next tap on the link does.
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
    
    // Phones fill the screen, while tablets use fixed dimensions from resources. This needs the
    // dialog to exist, which holds from onResume on.
    private void setPageSize()
    {
    	int width = ViewGroup.LayoutParams.MATCH_PARENT;
    	int height = ViewGroup.LayoutParams.MATCH_PARENT;
    	
    	// Use the fixed dialog dimensions on tablets
    	if (!MFApp.isPhone())
        {
    		width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
    		height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        }
        
        getDialog().getWindow().setLayout(width, height);
    }
    
    private void startMediaSelection()
    {
    	if (progressBar != null)
        {
        	progressBar.setVisibility(View.VISIBLE);
        }
    	
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
	    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
	    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    startActivityForResult(intent, REQUEST_CODE_SELECT_MEDIA);
    }
    
    /**
	 * Creates a thumbnail for the Video specified
	 *
	 * @param videoURI Video URI
	 * @return Bitmap Thumbnail Bitmap
	 */
	private Bitmap getVideoThumbnailBitmap(Uri videoURI)
	{
		try
		{
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			mediaMetadataRetriever.setDataSource(getContext(), videoURI);
			return mediaMetadataRetriever.getFrameAtTime();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
    
    // Dispatches on the request code; for every media request, a non-OK result only hides the
    // progress bar, so earlier selections stay in place.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == REQUEST_CODE_SELECT_MEDIA)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					ivThumb.setVisibility(View.VISIBLE);
					
					selectedMediaUri = data.getData();
					// The MIME type comes from the content resolver, and contains() sends
					// "image/jpeg" to the image branch and "video/mp4" to the video branch. A null
					// or other type leaves the thumbnail unchanged but still hides the media
					// options.
					String mediaFileType = getContext().getContentResolver().getType(selectedMediaUri);
					
					if (mediaFileType != null)
			        {
						if (mediaFileType.contains("image"))
						{
							Glide.with(ivThumb).load(selectedMediaUri).centerInside().into(ivThumb);
						}
						else if (mediaFileType.contains("video"))
						{
							// ContentResolver.loadThumbnail exists only from API 29 (Q), so older
							// devices grab a frame with MediaMetadataRetriever instead.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
							{
								Bitmap bitmap = getVideoThumbnailBitmap(selectedMediaUri);
								ivThumb.setImageBitmap(bitmap);
							}
							else
							{
								Bitmap bitmap = mContext.getContentResolver().loadThumbnail(selectedMediaUri, new Size(250, 250), null);
								ivThumb.setImageBitmap(bitmap);
							}
						}
					}
					
					// Hides the source links and shows the remove button, so only one media item
					// can be attached at a time.
					showMediaOptions(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (progressBar != null)
			        {
			        	progressBar.setVisibility(View.GONE);
			        }
				}
			}
			else
			{
				if (progressBar != null)
		        {
		        	progressBar.setVisibility(View.GONE);
		        }
			}
		}
    	else if (requestCode == REQUEST_CODE_SEND_EMAIL)
    	{
    		// OK and CANCELED both close the dialog, since a cancel may still mean the mail went
    		// out; any other code keeps the dialog open for a retry.
    		if (resultCode == Activity.RESULT_OK)
    		{
    			dismiss();
    		}
    		else if (resultCode == Activity.RESULT_CANCELED)
    		{
    			// The email was either cancelled or sent. We can't determine it
				((MFFragmentActivity) mContext).showToast("Sending email!");
				dismiss();
    		}
    		else
    		{
    			// Error occurred and the email could not be sent
    			((MFFragmentActivity) mContext).showToast("Error sending email! Please try again...!!");
    		}
    	}
    	else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE)
		{
			// Decoding, rotating and re-encoding a full-size photo is slow, so it runs on a worker
			// thread and the progress bar stays visible until that thread finishes.
			if (resultCode == Activity.RESULT_OK)
			{
				// With EXTRA_OUTPUT set, the camera normally returns no "data" extra, and the
				// full-size photo sits at newMediaPath. A "data" extra is only a small preview
				// bitmap, shown until the photo at newMediaPath is processed.
				if (data == null || !data.hasExtra("data"))
		        {
					// The full-size photo was written to newMediaPath
					new Thread(() -> processCameraImage()).start();
		        }
		        else
		        {
		        	Bitmap bitmap = (Bitmap) data.getExtras().get("data");
		        	if (bitmap != null)
		        	{
		        		ivThumb.setImageBitmap(bitmap); // the bitmap is in a low resolution
		        	}
		        	new Thread(() -> processCameraImage()).start();
		        }
			}
			else
			{
				if (progressBar != null)
		        {
		        	progressBar.setVisibility(View.GONE);
		        }
			}
		}
    	else if (requestCode == REQUEST_CODE_CAPTURE_VIDEO)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Without a returned URI, the file at newMediaPath is used. In both branches
				// selectedMediaUri first holds the camera's URI, and processCameraVideo then
				// copies from newMediaPath and replaces it with the MediaStore entry.
				if (data == null || data.getData() == null)
		        {
		        	Uri videoURI = Uri.fromFile(new File(newMediaPath));
		        	if (videoURI != null)
		        	{
		        		Bitmap bitmap = getVideoThumbnailBitmap(videoURI);
			        	if (bitmap != null)
			        	{
			        		ivThumb.setImageBitmap(bitmap);
			        		showMediaOptions(false);
			        	}
			        	
			        	selectedMediaUri = videoURI;
			        	new Thread(() -> processCameraVideo()).start();
		        	}
		        }
		        else
		        {
		        	Uri videoURI = data.getData();
		        	if (videoURI != null)
		        	{
		        		Bitmap bitmap = getVideoThumbnailBitmap(videoURI);
			        	if (bitmap != null)
			        	{
			        		ivThumb.setImageBitmap(bitmap);
			        		showMediaOptions(false);
			        	}
			        	
			        	selectedMediaUri = videoURI;
			        	new Thread(() -> processCameraVideo()).start();
		        	}
		        }
			}
			else
			{
				if (progressBar != null)
		        {
		        	progressBar.setVisibility(View.GONE);
		        }
			}
		}
    }
    
    // Assumes all five views exist in the layout; true shows the source links and hides the remove
    // button, and false does the reverse.
    private void showMediaOptions(boolean show)
    {
    	if (show)
    	{
    		tvDesc1.setVisibility(View.VISIBLE);
			tvLinkGallery.setVisibility(View.VISIBLE);
			tvLinkPhotoCamera.setVisibility(View.VISIBLE);
			tvLinkVideoCamera.setVisibility(View.VISIBLE);
			btnRemovePhoto.setVisibility(View.GONE);
    	}
    	else
    	{
    		tvDesc1.setVisibility(View.GONE);
			tvLinkGallery.setVisibility(View.GONE);
			tvLinkPhotoCamera.setVisibility(View.GONE);
			tvLinkVideoCamera.setVisibility(View.GONE);
			btnRemovePhoto.setVisibility(View.VISIBLE);
    	}
    }
    
	// Runs on a worker thread. The full decode acts as a check that the file is readable, then a
	// smaller decode and EXIF rotation produce the bitmap that is shown and saved. On success,
	// selectedMediaUri points at the saved entry and the temporary file is deleted.
	private void processCameraImage()
	{
		if (newMediaPath == null)
		{
			return;
		}
		
		try
		{
			File sourceImageFile = new File(newMediaPath);
			
			Bitmap bitmap = null;
			try
			{
				Uri photoURI = Uri.fromFile(sourceImageFile);
				bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), photoURI);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			if (bitmap != null)
			{
				// If the downsampled decode fails, the full-size bitmap is rotated instead.
				Bitmap scaledBitmap = scaleBitmap(newMediaPath);
				bitmap = rotateBitmapOrientation(newMediaPath, scaledBitmap != null ? scaledBitmap : bitmap);
				
				final Bitmap image = bitmap;
				// Views may only be touched on the main thread, so the preview update is posted to
				// it.
				ivThumb.post(() ->
				{
					ivThumb.setImageBitmap(image);
					showMediaOptions(false);
				});
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// Add it to MediaStore database to be accessible by other apps
					ContentValues contentValues = new ContentValues();
					// "image/png" matches the PNG encoding used by saveImageToStream.
					contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
					// DATE_ADDED is stored in seconds, so the milliseconds are divided by 1000L,
					// while DATE_TAKEN stays in milliseconds.
					contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000L);
					contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
					contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + Utils.getAppName(getContext()));
					// IS_PENDING hides the entry from other apps while it is being written; it is
					// set to false with the update after the bitmap is saved.
					contentValues.put(MediaStore.Images.Media.IS_PENDING, true);
					
					Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					if (uri != null)
					{
						try
						{
							OutputStream imageOutputStream = getContext().getContentResolver().openOutputStream(uri);
							
							saveImageToStream(bitmap, imageOutputStream);
							
							contentValues.put(MediaStore.Images.Media.IS_PENDING, false);
							getContext().getContentResolver().update(uri, contentValues, null, null);
							
							selectedMediaUri = uri;
							newMediaPath = null;
							sourceImageFile.delete();
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Before Q, insertImage compresses the bitmap into MediaStore itself and
					// returns the new entry's URI as a string.
					selectedMediaUri = Uri.parse(MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, sourceImageFile.getName(), ""));
					newMediaPath = null;
					
					sourceImageFile.delete();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (progressBar != null)
	        {
	        	// A finally block on the worker thread, so hiding the progress bar is posted to
	        	// the main thread whether or not saving succeeded.
	        	progressBar.post(() -> progressBar.setVisibility(View.GONE));
	        }
		}
	}
	
	// Copies the captured video into a new MediaStore row in 4096-byte chunks; for example, a
	// 10,000-byte file is read as 4096, 4096 and 1808 bytes, then read returns -1 and the loop
	// ends.
	private void processCameraVideo()
	{
		if (newMediaPath == null)
		{
			return;
		}
		
		try
		{
			File sourceVideoFile = new File(newMediaPath);
			
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000L);
			
			// RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices insert with
			// just the type and the added date.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
				contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + Utils.getAppName(getContext()));
				contentValues.put(MediaStore.Video.Media.IS_PENDING, true);
			}
			
			Uri uri = getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
			if (uri != null)
			{
				try
				{
					InputStream videoInputStream = new FileInputStream(sourceVideoFile);
					OutputStream videoOutputStream = getContext().getContentResolver().openOutputStream(uri);
					
					byte[] buffer = new byte[4096];
			        int dataSize;
			        
			        while ((dataSize = videoInputStream.read(buffer)) != -1)
			        {
			            videoOutputStream.write(buffer, 0, dataSize);
			        }
			        
			        videoOutputStream.flush();
			        
			        videoInputStream.close();
			        videoOutputStream.close();
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					{
						contentValues.put(MediaStore.Video.Media.IS_PENDING, false);
					}
					// On Q and later, this update clears IS_PENDING so the finished video becomes
					// visible; before Q it rewrites the same values.
					getContext().getContentResolver().update(uri, contentValues, null, null);
					
					selectedMediaUri = uri;
					newMediaPath = null;
					sourceVideoFile.delete();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (progressBar != null)
	        {
	        	progressBar.post(() -> progressBar.setVisibility(View.GONE));
	        }
		}
	}
    
    // The first pass with inJustDecodeBounds reads only the dimensions. The integer-divided factor
    // then targets about 800 pixels on the shorter side: for 4000x3000, min(5, 3) is 3, and the
    // decoder rounds inSampleSize down to a power of two, giving 2000x1500. Any image under 800 on
    // a side yields 0, which is clamped to 1 so it decodes at full size.
    private Bitmap scaleBitmap(String photoFilePath)
    {
    	Bitmap bitmap = null;
    	
    	try
    	{
    		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    		bmOptions.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(photoFilePath, bmOptions);
    		
    		int srcWidth = bmOptions.outWidth;
        	int srcHeight = bmOptions.outHeight;
        	
        	int scaleWidth = 800;
        	int scaleHeight = 800;
        	
        	// How much to scale down
            int scaleFactor = Math.min(srcWidth / scaleWidth, srcHeight / scaleHeight);
            scaleFactor = Math.max(1, scaleFactor);
        	
	        bmOptions.inJustDecodeBounds = false;
	        bmOptions.inSampleSize = scaleFactor;
	        
        	// Decode the image file into a Bitmap sized to fill the view
	        bitmap = BitmapFactory.decodeFile(photoFilePath, bmOptions);
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
        
		return bitmap;
    }
    
	// Reads the EXIF orientation from the file, not from the bitmap, so the path must be the
	// original JPEG. Only the 90, 180 and 270 tags rotate; every other value, including a missing
	// tag, maps to 0, and the bitmap is copied unrotated.
	public Bitmap rotateBitmapOrientation(String photoFilePath, Bitmap bitmap)
	{
		// Create and configure BitmapFactory
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFilePath, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        ExifInterface ei = null;
        try
		{
			ei = new ExifInterface(photoFilePath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
        // Reading the exif orientation information of the image
        String orientationAttr = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
        int orientation = orientationAttr != null ? Integer.parseInt(orientationAttr) : ExifInterface.ORIENTATION_NORMAL;
        
         // Rotate image according to the rotation
        int rotationAngle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
        	rotationAngle = 90;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
        	rotationAngle = 180;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
        	rotationAngle = 270;
        }
        
        Matrix matrix = new Matrix();
        // Rotating about the centre lets createBitmap recompute the bounds, so a 90 or 270 turn
        // swaps width and height; filtering smooths the resampled pixels.
        matrix.setRotate(rotationAngle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	private void saveImageToStream(Bitmap bitmap, OutputStream outputStream)
	{
		if (outputStream != null)
        {
            try
            {
            	// PNG is lossless, so Bitmap.compress ignores the quality value of 100; the stream
            	// is closed here, so callers must not reuse it.
            	bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
	}
    
    /**
	 * Send email with attachment
	 *
	 * @param strMsgText String Message text
	 */
	public void sendEmail(final String strMsgText)
	{
		String paperName = AppConfig.getPaperName();
		// Build an alert dialog to ask for confirmation and then send the email
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
		alertDialogBuilder.setMessage("By uploading photos or videos, you certify that you have all rights to them and grant the " + paperName + " permission to use them in any form.").setCancelable(true).setTitle("AGREEMENT").setPositiveButton("I Agree", (dialog, which) ->
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			String[] recipients = { AppConfig.getISayEmail() };
			try
			{
			    intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			    intent.putExtra(Intent.EXTRA_SUBJECT, paperName + " (" + iSayTitle + ")");
				intent.putExtra(Intent.EXTRA_TEXT, strMsgText);
				
		        // The read grant lets the receiving app open the MediaStore or picker URI; without
		        // media, the mail is text only.
		        if (selectedMediaUri != null)
				{
		        	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // allow receiver to read
		        	intent.putExtra(Intent.EXTRA_STREAM, selectedMediaUri);
				}
		        
		        intent.setType("image/*");
		        startActivityForResult(intent, REQUEST_CODE_SEND_EMAIL);
			}
			catch (ActivityNotFoundException ex) // handle exception
			{
				// If no activity handles the intent directly, it is retried through a chooser with
				// the same request code.
				startActivityForResult(Intent.createChooser(intent, "Send mail..."), REQUEST_CODE_SEND_EMAIL);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		})
		.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
    
    // Reads the contact fields, saves them to UserPrefs before any check so they are pre-filled
    // next time, then builds the message body. For example, name "A" and comments "Hi" with the
    // others empty give "Sender Name: A\nComments: Hi\n".
    public void validateUpload()
    {
    	// With the custom layout, a visible progress bar means camera processing has not yet
    	// swapped in the final URI, so sending is blocked until it finishes.
    	if (RemoteConfig.useCustomISay() && progressBar.getVisibility() == View.VISIBLE)
    	{
    		Snackbar.make(mParentView, "Please wait while the media is processed...", Snackbar.LENGTH_LONG).setBackgroundTint(0xff9e0303).setTextColor(Color.WHITE).show();
    		return;
    	}
    	
    	// Validations
		final String MSG_ENTER = "Please enter ";
		
		EditText etName = mParentView.findViewById(R.id.name);
		String strName = null;
		final UserPrefs userPrefs = new UserPrefs(mContext);
		
		if (etName != null)
		{
			strName = etName.getText().toString().trim();
			
			// Save the entered values as pre-inits for the next time
	        userPrefs.setUserName(strName);
		}
		
		EditText etPhone = mParentView.findViewById(R.id.phone);
		String strPhone = null;
		
		if (etPhone != null)
		{
			strPhone = etPhone.getText().toString().trim();
			
			// Save the entered values as pre-inits for the next time
	        userPrefs.setUserPhone(strPhone);
		}
		
		EditText etEmail = mParentView.findViewById(R.id.email);
		String strEmail = null;
		
		if (etEmail != null)
		{
			strEmail = etEmail.getText().toString().trim();
			
			// Save the entered values as pre-inits for the next time
	        userPrefs.setUserEmail(strEmail);
		}
		
		EditText etcomments = mParentView.findViewById(R.id.comments);
		// The comments field has no null check, so every layout must include it; only the default
		// layout requires it to be non-empty.
		String strComments = etcomments.getText().toString().trim();
		
		if (!RemoteConfig.useCustomISay())
		{
			if (strComments.length() == 0)
			{
				etcomments.requestFocus(); // focus the field
				((MFFragmentActivity) mContext).showToast(MSG_ENTER + "comments");
				return;
			}
		}
		
		// Lines are added in a fixed order of name, email, phone and comments, and empty values
		// are skipped entirely.
		StringBuilder sbMsgText = new StringBuilder();
		if (strName != null && strName.length() > 0)
		{
			sbMsgText.append("Sender Name: ");
			sbMsgText.append(strName);
			sbMsgText.append("\n");
		}
		
		if (strEmail != null && strEmail.length() > 0)
		{
			sbMsgText.append("Email Id: ");
			sbMsgText.append(strEmail);
			sbMsgText.append("\n");
		}
		
		if (strPhone != null && strPhone.length() > 0)
		{
			sbMsgText.append("Phone: ");
			sbMsgText.append(strPhone);
			sbMsgText.append("\n");
		}
		
		if (strComments != null && strComments.length() > 0)
		{
			sbMsgText.append("Comments: ");
			sbMsgText.append(strComments);
			sbMsgText.append("\n");
		}
		
		sendEmail(sbMsgText.toString());
    }
    
    @Override
	public void onClick(View v)
	{
    	// Only the cancel button uses this listener; the send button has its own lambda.
    	if (v.getId() == R.id.cancelAction)
		{
			dismiss();
		}
	}
    
    // Returns false when the context is not a FragmentActivity (the cast throws and is caught),
    // when no fragment has the tag, or when it is not visible.
    public static boolean isShowing(Context context)
    {
    	try
    	{
			Fragment frag = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(ISayFragment.TAG);
			return (frag != null && frag.isVisible());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	
    	return false;
    }
}
