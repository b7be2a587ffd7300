/*
 * Lets the user build a two-option post from camera photos. Tapping either image slot starts the
 * camera with a fixed temp-file output, and onActivityResult decodes, rotates and shrinks the
 * saved photo, shows it in the tapped slot and uploads it in the background. Each successful
 * upload stores a resource id for its slot, and the send button is enabled only while both slots
 * hold one. Sending wraps the two ids in a Query and posts it, then animates in a confirmation
 * section whose button resets the screen. current_image_view links a tap to the later camera
 * result, and a first-run overlay shows three instructions until each is acknowledged in the
 * activity's private preferences.
 */
package com.yh.dunno.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.dunno.R;
import com.yh.dunno.activities.QueryVotesActivity;
import com.yh.dunno.enums.InstructionId;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.AnimationHelper;
import com.yh.dunno.helpers.BitmapHelper;
import com.yh.dunno.helpers.ExifHelper;
import com.yh.dunno.helpers.ImageHelper;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;
import com.yh.dunno.services.IQueryService;
import com.yh.dunno.services.IResourceService;
import com.yh.dunno.tasks.GenericAsyncTask;
import com.yh.dunno.wrappers.ViewWeightWrapper;

import java.io.File;
import java.util.EnumSet;

public class CreateFragment extends Fragment {
    /**
     * Request code that onActivityResult matches to tell a camera result apart from any other
     * result delivered to this fragment.
     */
    private static final int CAMERA_REQUEST = 1888;
    private ImageView imageOption1;
    private ImageView imageOption2;
    /**
     * Slot that the pending camera capture belongs to. It is set on tap and cleared once the
     * result is handled or cancelled, and kept in the saved state by its view id.
     */
    private ImageView current_image_view;
    /**
     * Upload ids for each slot; null while the slot has no uploaded photo or an upload is in
     * progress, and both must be non-empty before the send button is enabled.
     */
    private String option1ResourceId;
    private String option2ResourceId;
    private View.OnClickListener imageOnClickListener;
    private IQueryService queryService;
    private IResourceService resourceService;
    private ProgressBar progressBar;
    private ProgressBar image1ProgressBar;
    private ProgressBar image2ProgressBar;
    private Button sendButton;
    private TextView titleTextView;
    private View confirmationSection;
    private Button nextButton;
    private ViewWeightWrapper titleWeightWrapper;
    private ViewWeightWrapper confirmationWeightWrapper;
    private View sendAreaView;
    private ViewWeightWrapper sendWeightWrapper;

    private View overlayView;
    private View overlayOption1InstructionView;
    private View overlayOption2InstructionView;
    private View overlayPostInstructionView;
    private Button overlaySkipButton;
    private Button overlayOption1InstructionGotItButton;
    private Button overlayOption2InstructionGotItButton;
    private Button overlayPostInstructionGotItButton;

    /**
     * Each instruction's acknowledged flag is stored under this prefix followed by its
     * InstructionId's toString().
     */
    private String instructionSettingKeyPrefix = "user_acknowledge_";


    /**
     * The camera app writes every capture to this one path, so each photo overwrites the previous
     * one; CreateBitmapFromCameraTempFile reads it back from here.
     */
    private String _cameraTempFilePath = "/sdcard/4f9f9c20dcb33397906609324769169";
    private Uri cameraTempFileUri;
    /**
     * Default log modules for this fragment; several methods shadow it with a local set that adds
     * CAMERA or RESOURCES.
     */
    EnumSet<LogModule> logModules = EnumSet.of(LogModule.POSTING);

    public CreateFragment() {
        LogHelper.debug("CreateFragment.ctor");
        // The services come from the shared injector in the no-argument constructor, which the
        // framework also calls when it recreates the fragment.
        queryService = StaticHelper.injector.getInstance(IQueryService.class);
        resourceService = StaticHelper.injector.getInstance(IResourceService.class);
        cameraTempFileUri = Uri.fromFile(new File(_cameraTempFilePath));
        // Installs a VM policy with no checks enabled, so the platform's file-URI exposure check
        // does not reject the file: Uri that takePicture hands to the camera app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.debug("CreateFragment.onActivityCreated");

        // One listener serves both slots; the tapped view becomes current_image_view, so the
        // camera result lands in that slot.
        imageOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current_image_view = (ImageView) view;
                takePicture();
            }
        };

        imageOption1 = (ImageView) getActivity().findViewById(R.id.fragment_create_image_option1);
        imageOption1.setOnClickListener(imageOnClickListener);

        imageOption2 = (ImageView) getActivity().findViewById(R.id.fragment_create_image_option2);
        imageOption2.setOnClickListener(imageOnClickListener);

        // A recreated fragment gets the camera's result for the slot tapped before.
        if (savedInstanceState != null) {
            // With no saved id the lookup gets View.NO_ID, which yields null, so no slot is
            // pending.
            current_image_view = getActivity().findViewById(savedInstanceState.getInt("current_image_view", View.NO_ID));
        }

        progressBar = (ProgressBar) getActivity().findViewById(R.id.fragment_create_progressBar);
        image1ProgressBar = (ProgressBar) getActivity().findViewById(R.id.fragment_create_image_option1_progressBar);
        image2ProgressBar = (ProgressBar) getActivity().findViewById(R.id.fragment_create_image_option2_progressBar);

        confirmationSection = getActivity().findViewById(R.id.confirmation_section);
        // The wrappers expose each section's layout weight to AnimationHelper, so
        // displaySuccessMessage and reset can animate them.
        confirmationWeightWrapper = new ViewWeightWrapper(confirmationSection);

        titleTextView = (TextView) getActivity().findViewById(R.id.fragment_create_title);
        titleWeightWrapper = new ViewWeightWrapper(titleTextView);

        sendAreaView = getActivity().findViewById(R.id.frame_layout_send_area);
        sendWeightWrapper = new ViewWeightWrapper(sendAreaView);

        nextButton = (Button) getActivity().findViewById(R.id.button_okay);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation section's button starts a new post from a blank screen.
                reset();
            }
        });

        sendButton = (Button) getActivity().findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQuery();
            }
        });

        // instructions
        overlayView = getActivity().findViewById(R.id.fragment_create_overlay_view);
        overlayOption1InstructionView = getActivity().findViewById(R.id.fragment_create_overlay_option1_instruction_view);
        overlayOption2InstructionView = getActivity().findViewById(R.id.fragment_create_overlay_option2_instruction_view);
        overlayPostInstructionView = getActivity().findViewById(R.id.fragment_create_overlay_post_instruction_view);

        overlaySkipButton = (Button) getActivity().findViewById(R.id.fragment_create_overlay_button_skip);
        overlaySkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip only hides the overlay and stores nothing, so every unacknowledged
                // instruction appears again the next time onActivityCreated runs.
                overlayView.setVisibility(View.GONE);
            }
        });

        overlayOption1InstructionGotItButton = (Button) getActivity().findViewById(R.id.fragment_create_overlay_option1_instruction_button_got_it);
        overlayOption1InstructionGotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateInstructionAsAcknowledged(InstructionId.CreateFragmentOption1Instruction);
            }
        });

        overlayOption2InstructionGotItButton = (Button) getActivity().findViewById(R.id.fragment_create_overlay_option2_instruction_button_got_it);
        overlayOption2InstructionGotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateInstructionAsAcknowledged(InstructionId.CreateFragmentOption2Instruction);
            }
        });

        overlayPostInstructionGotItButton = (Button) getActivity().findViewById(R.id.fragment_create_overlay_post_instruction_button_got_it);
        overlayPostInstructionGotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateInstructionAsAcknowledged(InstructionId.CreateFragmentPostInstruction);
            }
        });

        // Runs only after every overlay view is looked up, because it sets the visibility of each
        // of them.
        evaluateInstructionState();
    }

    private void resetUserAcknowledgments()
    {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(instructionSettingKeyPrefix + InstructionId.CreateFragmentOption1Instruction.toString(), false);
        editor.putBoolean(instructionSettingKeyPrefix + InstructionId.CreateFragmentOption2Instruction.toString(), false);
        editor.putBoolean(instructionSettingKeyPrefix + InstructionId.CreateFragmentPostInstruction.toString(), false);
        editor.commit();
    }

    private boolean isInstructionAcknowledgedByUser(InstructionId instructionId)
    {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // A missing key reads as false, so on first use every instruction is shown.
        return sharedPref.getBoolean(instructionSettingKeyPrefix + instructionId.toString(), false);
    }

    // marks the instruction as acknowledged so it is no longer shown
    private void updateInstructionAsAcknowledged(InstructionId instructionId)
    {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        String key = instructionSettingKeyPrefix + instructionId.toString();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, true);
        editor.commit();
        LogHelper.info("CreateFragment.updateInstructionAsAcknowledged: user acknowledged instruction " + instructionId.toString(), logModules);

        // Re-evaluating at once hides the acknowledged instruction and, when all three are
        // acknowledged, the whole overlay.
        evaluateInstructionState();
    }

    private void evaluateInstructionState()
    {
        // isVisible ORs the three instruction states, so the overlay stays up while any one is
        // unacknowledged; e.g. with only option 1 acknowledged, the option 2 and post instructions
        // stay visible and so does the overlay.
        boolean isVisible = false;
        boolean currentVisibility;

        // evaluate visibility state of option 1 instruction overlay
        currentVisibility = !isInstructionAcknowledgedByUser(InstructionId.CreateFragmentOption1Instruction);
        overlayOption1InstructionView.setVisibility(currentVisibility ? View.VISIBLE : View.GONE);
        isVisible |= currentVisibility;

        // evaluate visibility state of option 2 instruction overlay
        currentVisibility = !isInstructionAcknowledgedByUser(InstructionId.CreateFragmentOption2Instruction);
        overlayOption2InstructionView.setVisibility(currentVisibility ? View.VISIBLE : View.GONE);
        isVisible |= currentVisibility;

        // evaluate visibility state of post instruction overlay
        currentVisibility = !isInstructionAcknowledgedByUser(InstructionId.CreateFragmentPostInstruction);
        overlayPostInstructionView.setVisibility(currentVisibility ? View.VISIBLE : View.GONE);
        isVisible |= currentVisibility;

        // evaluate visibility state of overlay
        currentVisibility = isVisible;
        overlayView.setVisibility(currentVisibility ? View.VISIBLE : View.GONE);

        LogHelper.info("CreateFragment.evaluateInstructionState: overlay view should be displayed = " + currentVisibility, logModules);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.debug("CreateFragment.onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_create, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.debug("CreateFragment.onResume");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
            LogHelper.debug("CreateFragment.setUserVisibleHint: visible");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Shadows the field so these messages are also tagged with CAMERA.
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.POSTING, LogModule.CAMERA);
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                LogHelper.info("CreateFragment.onActivityResult: got RESULT_OK for CAMERA_REQUEST", logModules);
                // Only RESULT_OK reads the temp file; any other code, such as a cancelled capture,
                // just drops the pending slot.
                onPictureSnapped();

            } else {
                LogHelper.info("CreateFragment.onActivityResult: got " + resultCode + " result code for CAMERA_REQUEST", logModules);
                current_image_view = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (current_image_view != null) {
            // Only the slot's view id is saved, and onActivityCreated finds the view again by it;
            // nothing is stored while no capture is pending.
            outState.putInt("current_image_view", current_image_view.getId());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.debug("CreateFragment.onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.debug("CreateFragment.onDestroy");
    }

    private void takePicture() {
        try {
            LogHelper.info("CreateFragment.takePicture: about to start intent for camera", EnumSet.of(LogModule.POSTING, LogModule.CAMERA));
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera app writes the full photo to the temp file rather than
            // into the result intent, which is why onActivityResult ignores data.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraTempFileUri);
            takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Started from the fragment so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(takePictureIntent, CAMERA_REQUEST);

        } catch (Exception e) {
            // A failed start, such as no app handling the intent, is only logged, and
            // current_image_view stays set until the next tap or reset.
            LogHelper.error("CreateFragment.takePicture: got exception " + e.toString(), e);
        }
    }

    private void onPictureSnapped() {
        LogHelper.info("CreateFragment.onPictureSnapped: about to read it from temp file", EnumSet.of(LogModule.POSTING, LogModule.CAMERA));
        // The upload must start before current_image_view is cleared below, since uploadImage
        // picks the slot's progress bar from it; the slot itself is passed in so a later tap
        // cannot redirect this upload's result.
        Bitmap bitmap = CreateBitmapFromCameraTempFile();
        // Null means decoding failed and was already reported, so the slot keeps whatever it
        // showed before.
        if (bitmap != null) {
            displayPictureInCurrentImageView(bitmap);
            uploadImage(bitmap, current_image_view);
        }
        current_image_view = null;
    }

    private Bitmap CreateBitmapFromCameraTempFile() {
        Bitmap bitmap;
        try {
            EnumSet<LogModule> logModules = EnumSet.of(LogModule.POSTING, LogModule.CAMERA);
            File file = new File(_cameraTempFilePath);

            long filesize = file.length();
            LogHelper.info("CreateFragment.CreateBitmapFromCameraTempFile: camera temp file size = " + filesize, logModules);

            // image decoded and rotated
            bitmap = BitmapHelper.fromFile(file);
            ExifHelper exifHelper = new ExifHelper(file);
            // A missing EXIF rotation gives 0, and only a positive angle rotates; e.g. a photo
            // tagged 90 is turned by 90 first, so the width and height checked below belong to the
            // rotated image.
            int rotation = exifHelper.getRotationOrDefault(0);
            if (rotation > 0) {
                bitmap = BitmapHelper.rotate(bitmap, rotation);
            }

            // image downsized
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Scaling happens when either side exceeds its limit; a photo within both limits is
            // kept at its size.
            if (width > ImageHelper.DEFAULT_IMAGE_WIDTH || height > ImageHelper.DEFAULT_IMAGE_HEIGHT) {
                bitmap = BitmapHelper.scale(bitmap, ImageHelper.DEFAULT_IMAGE_WIDTH, ImageHelper.DEFAULT_IMAGE_HEIGHT);
            }

        } catch (Exception e) {
            // Any failure while reading, rotating or scaling gives null and a toast, which
            // onPictureSnapped treats as no picture.
            bitmap = null;
            LogHelper.error("CreateFragment.CreateBitmapFromCameraTempFile: failed to create bitmap", e);
            Toast.makeText(StaticHelper.context, "failed to load image", Toast.LENGTH_LONG).show();
        }
        return bitmap;
    }

    private void displayPictureInCurrentImageView(Bitmap bitmap) {
        // FIT_XY stretches the photo over the whole slot, replacing the centered scale type used
        // for the camera icon.
        current_image_view.setScaleType(ImageView.ScaleType.FIT_XY);
        current_image_view.setImageBitmap(bitmap);
        LogHelper.info("CreateFragment.displayPictureInCurrentImageView: image displayed", logModules);
    }

    /**
     * Uploads one slot's photo off the UI thread, dimming and disabling the slot meanwhile; on
     * completion the slot's resource id is set, or the slot is reset to the camera icon. The
     * imageView argument, not current_image_view, decides which slot's id is set.
     */
    private void uploadImage(final Bitmap bitmap, final ImageView imageView) {
        final EnumSet<LogModule> logModules = EnumSet.of(LogModule.POSTING, LogModule.RESOURCES);
        LogHelper.info("CreateFragment.uploadImage: about to upload the image", logModules);
        // Read now, while current_image_view still points at the tapped slot; it may be null,
        // which both callbacks check.
        final ProgressBar progressBarForCurrentImage = getProgressBarForCurrentImage();
        new GenericAsyncTask<Bitmap, Void, String>(new GenericAsyncTask.GenericAsyncTaskInterface<Bitmap, Void, String>() {
            @Override
            public void onPreExecute() {
                setResourceId(imageView, null); // reset resource id to avoid accidental posting when image is in middle of uploading
                imageView.setAlpha(0.5f);
                // Disabling the slot blocks another tap on it until this upload finishes.
                imageView.setEnabled(false);

                if (progressBarForCurrentImage != null) {
                    progressBarForCurrentImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public String doInBackground(Bitmap... params) {
                // Compresses the captured bitmap rather than params, which hold the same object
                // passed to execute.
                byte[] bytes = BitmapHelper.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, BitmapHelper.DEFAULT_JPEG_QUALITY);
                LogHelper.info("CreateFragment.uploadImage: about to upload image with size of " + bytes.length, logModules);

                // The returned id is handed to onPostExecute on the UI thread.
                return resourceService.upload(bytes);
            }

            @Override
            public void onPostExecute(String resourceId) {
                imageView.setEnabled(true);
                imageView.setAlpha(1.0f);

                if (progressBarForCurrentImage != null) {
                    progressBarForCurrentImage.setVisibility(View.GONE);
                }

                // Only an id of exactly 32 characters counts as success; e.g. null, an empty
                // string or a 31-character reply take the failure branch, where the slot's id
                // stays null and send stays disabled.
                if (resourceId != null && !resourceId.isEmpty() && resourceId.length() == 32) {
                    setResourceId(imageView, resourceId);
                    LogHelper.info("CreateFragment.uploadImage: image uploaded successfully. resource id = " + resourceId, logModules);

                } else {
                    Toast.makeText(StaticHelper.context, "failed to upload image", Toast.LENGTH_LONG).show();
                    // Failure brings back the camera icon so the slot reads as empty again.
                    imageView.setImageResource(R.drawable.ic_camera);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);

                    LogHelper.error("CreateFragment.uploadImage.onPostExecute: failed to upload resource", null);
                }
            }
        }).execute(bitmap);
    }

    private void setResourceId(final ImageView imageView, String resourceId) {
        // Slots are told apart by view id; any other view sets nothing but still re-checks send
        // readiness.
        if (imageView.getId() == R.id.fragment_create_image_option1) {
            option1ResourceId = resourceId;

        } else if (imageView.getId() == R.id.fragment_create_image_option2) {
            option2ResourceId = resourceId;
        }

        evaluateSendReadiness();
    }

    private void evaluateSendReadiness() {
        // Example: option 1 uploaded and option 2 still null gives false, so the button is dimmed
        // to 0.3 and disabled.
        boolean shouldSend = option1ResourceId != null && !option1ResourceId.isEmpty() && option2ResourceId != null && !option2ResourceId.isEmpty();

        if (shouldSend) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1.0f);
            LogHelper.info("CreateFragment.evaluateSendReadiness: ready to post", logModules);

        } else {
            sendButton.setAlpha(0.3f);
            sendButton.setEnabled(false);
        }
    }

    /**
     * Builds a Query from the two stored ids and adds it through queryService in the background,
     * hiding the send button behind the progress bar meanwhile; a non-empty returned id counts as
     * success.
     */
    private Query sendQuery() {
        final Query query;
        Option option1 = new Option(option1ResourceId);
        Option option2 = new Option(option2ResourceId);
        query = new Query(new Option[]{option1, option2});

        LogHelper.info("CreateFragment.sendQuery: about to send post. option 1 = " + option1ResourceId + ", option 2 = " + option2ResourceId, logModules);
        new GenericAsyncTask<Query, Void, String>(new GenericAsyncTask.GenericAsyncTaskInterface<Query, Void, String>() {
            @Override
            public String doInBackground(Query... queries) {
                // Adds the query captured above; the varargs hold the same object.
                return queryService.add(query);
            }

            @Override
            public void onPreExecute() {
                sendButton.setEnabled(false);
                sendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostExecute(String queryId) {
                progressBar.setVisibility(View.GONE);

                if (queryId != null && !queryId.isEmpty()) {
                    LogHelper.info("CreateFragment.sendQuery: success. query id = " + queryId, logModules);
                    // INVISIBLE keeps the button's space in the layout, and disabling both slots
                    // stops new photos until reset.
                    sendButton.setVisibility(View.INVISIBLE);
                    imageOption1.setEnabled(false);
                    imageOption2.setEnabled(false);
                    displaySuccessMessage();

                } else {
                    // On failure the button comes back enabled, so the same two ids can be sent
                    // again.
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.setEnabled(true);
                    LogHelper.error("CreateFragment.sendQuery: failed to send query", null);
                    Toast.makeText(StaticHelper.context, "post failed", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(query);

        return query;
    }

    private void displaySuccessMessage() {
        // Collapses the title and send area to weight 0 and grows the confirmation section to 6,
        // each with duration 300 passed to AnimationHelper.
        AnimationHelper.animateWeight(titleWeightWrapper, 0.0f, 300);
        AnimationHelper.animateWeight(sendWeightWrapper, 0.0f, 300);
        AnimationHelper.animateWeight(confirmationWeightWrapper, 6.0f, 300);
    }

    private void navigateToVotesActivity(Query query) {
        Intent queryVotesIntent = new Intent(getActivity(), QueryVotesActivity.class);
        queryVotesIntent.putExtra("queryId", query.queriId);
        startActivity(queryVotesIntent);
    }

    /**
     * Returns the screen to its starting state: clears the pending slot and both ids, shows the
     * camera icons, leaves send visible but disabled and dimmed as evaluateSendReadiness would for
     * missing ids, then animates each section back to the weight its wrapper reports as original.
     */
    private void reset() {

        current_image_view = null;

        if (imageOption1 != null) {
            imageOption1.setEnabled(true);
            imageOption1.setImageResource(R.drawable.ic_camera);
            imageOption1.setScaleType(ImageView.ScaleType.CENTER);
        }

        if (imageOption2 != null) {
            imageOption2.setEnabled(true);
            imageOption2.setImageResource(R.drawable.ic_camera);
            imageOption2.setScaleType(ImageView.ScaleType.CENTER);
        }

        if (sendButton != null) {
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.3f);
        }

        option1ResourceId = null;
        option2ResourceId = null;

        AnimationHelper.animateWeight(titleWeightWrapper, titleWeightWrapper.getOriginalWeight(), 300);
        AnimationHelper.animateWeight(sendWeightWrapper, sendWeightWrapper.getOriginalWeight(), 300);
        AnimationHelper.animateWeight(confirmationWeightWrapper, confirmationWeightWrapper.getOriginalWeight(), 300);
    }

    /**
     * Maps the pending slot to its progress bar; returns null when nothing is pending or the view
     * is neither slot, and uploadImage then shows no bar.
     */
    private ProgressBar getProgressBarForCurrentImage() {
        if (current_image_view == null) {
            return null;

        } else if (current_image_view.getId() == R.id.fragment_create_image_option1) {
            return image1ProgressBar;

        } else if (current_image_view.getId() == R.id.fragment_create_image_option2) {
            return image2ProgressBar;

        } else {
            return null;
        }
    }
}
