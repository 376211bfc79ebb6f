/*
 * Shows the end-of-copy summary: a list of per-category counts reported by CopyService, plus a
 * link that opens the system settings screen for the storage root of the last used device.
 * getInstance shares one instance, and instance retention keeps the files list alive when the view
 * is rebuilt. The listener's onInterrupted rebuilds that list and notifies the adapter, which
 * onCreateView binds to the same list. A tap-target guide runs on view creation until its
 * completion stores a preference flag. onDestroy empties the list and drops the shared instance,
 * so the next getInstance builds a fresh fragment.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import static android.content.Context.MODE_PRIVATE;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rentavan.clevx.otg.android.CopyService;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.adapter.SummaryListAdapter;
import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.content.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetSequence;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.ImmersiveModeCompatPromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.CirclePromptFocal;

public class SummaryFragment extends Fragment {
    ListView listView;
    /**
     * The adapter is built over this exact list object, so the listener changes it in place and
     * then calls notifyDataSetChanged instead of replacing it.
     */
    List<String> files = new ArrayList<>();
    SummaryListAdapter arrayAdapter = null;
    View rootView;
    /**
     * Shared instance handed out by getInstance; onDestroy resets it to null.
     */
    private static SummaryFragment summaryFragment;
    /**
     * Holds the last value passed to the listener's onFinish.
     */
    public boolean isFinishCopy=false;
    TextView textView;
    TextView textViewGuide;
    /**
     * Creates the instance lazily and returns the same one on every call until onDestroy clears
     * the static field.
     */
    public static SummaryFragment getInstance() {
        if (summaryFragment == null) {
            summaryFragment = new SummaryFragment();
        }
        return summaryFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps files across configuration changes; the view and the
        // adapter are built again for the new activity.
        setRetainInstance(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Emptying the list and notifying the adapter leaves any view still bound to it showing no
        // entries.
        files.clear();
        if(arrayAdapter!=null)
        arrayAdapter.notifyDataSetChanged();
        summaryFragment=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and wired once per view lifetime. Later calls while it lives return
        // the same rootView, so listeners and the adapter are not duplicated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_summary, container, false);
            listView = rootView.findViewById(R.id.list_item);
            textView = rootView.findViewById(R.id.textView_no_copied);
            textViewGuide= rootView.findViewById(R.id.tv_guid);
            textViewGuide.setPaintFlags(textViewGuide.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textViewGuide.setText("Eject The Drive");
            textViewGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds the root from the stored device uri: the last path segment minus
                    // "%3A". For example, a segment "1234-5678%3A" gives ".../root/1234-5678".
                    // With no stored value, "" splits to one empty segment and the uri ends in
                    // "/root/".
                    SharedPreferences prefs = getContext().getSharedPreferences("uri", MODE_PRIVATE);
                    String deviceId=prefs.getString(MainActivity.DEVICE_ID,"");
                    String[] segments=deviceId.split("/");
                    String rootId=segments[segments.length-1].replace("%3A","");
                    Intent rootSettingsIntent = new Intent("android.provider.action.DOCUMENT_ROOT_SETTINGS");
                    rootSettingsIntent.setDataAndType(Uri.parse("content://com.android.externalstorage.documents/root/"+rootId), DocumentsContract.Root.MIME_TYPE_ITEM);
                    startActivity(rootSettingsIntent);

                }
            });
            // Entries can already exist when the view is rebuilt, because the retained list
            // survives. The "no copied" text is hidden only in that case; otherwise it keeps the
            // layout's visibility.
            if (files != null && files.size() > 0) {
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // The 0 resource id is passed as given; the adapter receives the shared files list.
            arrayAdapter = new SummaryListAdapter(getActivity(), 0, files);
            listView.setAdapter(arrayAdapter);


        }
        return rootView;


    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The guide runs on every view creation while "SUMMARY_GUIDE" is false; only the
        // completion listener below sets it to true.
        if (!Preferences.getInstance(getContext()).getBooleanValue("SUMMARY_GUIDE")) {

            new MaterialTapTargetSequence()
                    .addPrompt(new MaterialTapTargetPrompt.Builder(getActivity())
                            .setTarget(R.id.img_finish)
                            .setPrimaryText("Eject The Drive")
                            .setPromptFocal(new CirclePromptFocal())
                            .setFocalRadius(getResources().getDimension(R.dimen.sportlight_circle_radius))

                            .setBackgroundColour(getResources().getColor(R.color.transperent_grey))
                            .setFocalColour(getResources().getColor(R.color.white_dull))
                            .setPromptBackground(new ImmersiveModeCompatPromptBackground(getActivity().getWindowManager())))

                    .setSequenceCompleteListener(new MaterialTapTargetSequence.SequenceCompleteListener() {
                        @Override
                        public void onSequenceComplete() {
                            Preferences.getInstance(getContext()).setBooleanValue("SUMMARY_GUIDE", true);
                        }
                    })
                    .show();

        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view belongs to the activity it was built for; the next onCreateView builds anew.
        rootView = null;
    }

    /**
     * Only onFinish and onInterrupted act; state and thumbnail reports are ignored here.
     */
    CopyService.OnStateUpdatedListener onStateUpdatedListenerService = new CopyService.OnStateUpdatedListener() {
        @Override
        public void reportState(int state, int processed, String fileName) {

        }

        @Override
        public void reportThumbnail(Uri uri) {

        }

        @Override
        public void onFinish(boolean isFinish) {
            isFinishCopy = isFinish;

        }

        @Override
        public void onInterrupted(HashMap<String, Integer> data) {

            // The list is rebuilt from scratch on each report, so repeated reports replace the
            // entries rather than add to them.
            files.clear();
            if (data != null) {
                // Without braces this size check guards only the visibility change. The loop
                // always runs, and an empty map simply adds nothing.
                if (data.size() > 0)

                    if (textView != null)
                        textView.setVisibility(View.GONE);

                // Each entry is "<count>/123<label>"; singular labels are used for a count of one
                for (String key : data.keySet()) {
                    // HashMap iteration order decides the row order. A count above 1 keeps the
                    // label, so 3 with "images from phone" gives "3/123images from phone". A count
                    // of 1 singularises it: "images from" keys lose "images", and all other keys
                    // lose "videos", so "videos from usb" gives "1/123video from usb".
                    if (data.get(key) > 1) {
                        files.add(data.get(key) + "/123" + key);
                    } else {
                        if (key.contains("images from")) {
                            files.add(data.get(key) + "/123" + key.replace("images", "image"));
                        } else {
                            files.add(data.get(key) + "/123" + key.replace("videos", "video"));
                        }
                    }
                }
                if (arrayAdapter != null)
                arrayAdapter.notifyDataSetChanged();


            }

        }
    };

    /**
     * Returns the same listener object every time; it writes into this instance's list and views.
     */
    public CopyService.OnStateUpdatedListener getOnStateUpdatedListenerService() {
        return onStateUpdatedListenerService;

    }

}
