/*
 * Plays VOD movies from a local playlist through VlcPlayer2 on a SurfaceView, driven by on-screen
 * buttons and by remote or keyboard keys. onCreate builds the stream base URL from login
 * preferences, binds the views and listeners, and loads the playlist from DatabaseHelper2,
 * removing hidden categories when the parental-control count is positive. onResume then plays the
 * entry whose number equals videoNum and shows the controls, and onStop saves the playback time
 * and releases the player. Four Handlers drive the timing: controls hide after 7 s, next/prev play
 * after 1.5 s, and seek presses add up for 1 s before one seek runs. The current stream id,
 * playlist position, chosen tracks and delays go to separate SharedPreferences files.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer2;
import com.unloaded.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NSTVLCPlayerVODActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    /**
     * Static, so every instance of this activity shares it; onCreate reads the "timeFormat"
     * pattern from it to build timeFormat.
     */
    private static SharedPreferences timeFormatPrefs;
    SurfaceView subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    SeekBar seekBar;
    ProgressBar progressBar;
    /**
     * Source of the movie list and of the parental-control count that loadMovies uses to decide
     * whether to filter.
     */
    DatabaseHelper2 vodRepository;

    RecyclerView recyclerView;
    ProgressBar pbLoader;
    Toolbar toolbar;

    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;

    RelativeLayout skyLayout;

    TextView noAudioText;
    TextView noSubtitleText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlay;
    TextView seekOverlayText;

    public Context context;
    private DatabaseHelper databaseHelper;

    private SharedPreferences.Editor videoEditor;
    private SharedPreferences.Editor positionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;


    /**
     * Holds the delayed play posted by next/prev; clearing it before each post means only the last
     * of several quick presses starts a stream.
     */
    Handler navHandler;
    /**
     * Runs the 7-second auto-hide of the controls; every caller clears it before posting, so at
     * most one hide is pending.
     */
    Handler hideHandler;
    /**
     * Hides the seek overlay 3 seconds after an accumulated seek has been applied.
     */
    Handler seekResetHandler;
    /**
     * Holds the pending seek that applies seekOffsetMs one second after the last fast-forward or
     * rewind press.
     */
    Handler seekHandler;

    public View playButton, pauseButton, nextButton, prevButton, rewButton, ffwdButton, listButton, aspectButton, subtitleButton, audioButton;

    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;

    /**
     * Full, unfiltered movie list from the repository; playlist is either this list or the
     * filtered copy.
     */
    public ArrayList<StreamItem> movies;
    public boolean autoPlayNext = true;
    public long seekStepMs = 2500;
    public boolean playInBackground = true;
    /**
     * Passed to player.play on every start and to player.setPauseOnReady in setupPlayback.
     */
    public boolean pauseOnReady = true;
    /**
     * Set to true by every next or prev click.
     */
    public boolean userNavigated = false;
    public boolean wrapAround = true;

    /**
     * Pending seek in milliseconds: each fast-forward adds 10000 and each rewind subtracts 10000,
     * and it is reset to 0 once the seek runs.
     */
    private int seekOffsetMs = 0;

    /**
     * Prepared once in onCreate from baseUrl and passed unchanged to every play call together with
     * the stream id and format.
     */
    public String streamUrl;

    /**
     * A playlist entry number (the item's num), not a list index; it starts from the VIDEO_NUM
     * extra and next/prev update it, so the next onResume plays the same movie again.
     */
    private int videoNum = 0;
    /**
     * Category ids whose movies filterStreams drops; it starts as an empty list.
     */
    private ArrayList<String> hiddenCategoryIds = new ArrayList<>();
    private String baseUrl = "";

    VlcPlayer2 player;

    boolean fullscreen = false;

    /**
     * Updated at once on playVideoAt and on next/prev, before the delayed play for that stream has
     * run.
     */
    public int currentStreamId;

    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsCopy;
    private SharedPreferences formatPrefs;
    private SharedPreferences videoPrefs;
    private SharedPreferences positionPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SimpleDateFormat timeFormat;
    private ArrayList<CategoryItem> categories, favorites, recentCategories;
    private ArrayList<StreamItem> filteredMovies;
    /**
     * playlist is the list that next/prev and the player's track index refer to; loadMovies points
     * it at either filteredPlaylist or movies.
     */
    private ArrayList<StreamItem> filteredPlaylist, playlist, recentMovies, favoriteMovies, downloadedMovies;


    /**
     * Keeps each stream whose category id equals none of categoryIds, adding it to the
     * filteredMovies field and returning that same list object. For example, streams in categories
     * 3, 5 and 7 with categoryIds ["5"] keep the 3 and 7 items; an empty categoryIds keeps all of
     * them.
     */
    private ArrayList<StreamItem> filterStreams(ArrayList<StreamItem> streams, ArrayList<String> categoryIds) {

        for (StreamItem item : streams) {
            boolean toRemove = false;

            for (String categoryId : categoryIds) {
                if (item.getCategoryId().equals(categoryId)) {
                    toRemove = true;
                    break;
                }
            }

            if (!toRemove) {
                filteredMovies.add(item);
            }
        }

        return filteredMovies;
    }


    /**
     * Builds the track and delay popup, but only while libVlc exists and the media is playing;
     * otherwise the call does nothing. One radio button is created per subtitle and audio track,
     * the stored choice is pre-checked, and the delay buttons and selection listeners are wired
     * before the popup is shown full size.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleAudioPopup(Context context) {

        if (player != null && player.libVlc != null) {
            if (player.mediaPlayer.isPlaying()) {
                RadioButton subtitleButton;
                RadioGroup subtitleGroup = findViewById(R.id.subtitle_radio_group);
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                assert layoutInflater != null;
                View inflatedView = layoutInflater.inflate(R.layout.subtitle_layout, subtitleGroup);
                subtitlePopup = new PopupWindow(context);
                subtitlePopup.setContentView(inflatedView);
                subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                // A focusable popup takes key events itself, so D-pad navigation moves between the
                // radio buttons instead of the player behind it.
                subtitlePopup.setFocusable(true);
                // Every way of closing the popup, whether a track choice, an outside tap or back,
                // ends by calling the player's hideSystemUi again.
                subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (player != null) {
                            player.hideSystemUi();
                        }
                    }
                });
                RelativeLayout popupLayout = inflatedView.findViewById(R.id.rl_subtitle_layout);
                RadioGroup subtitleRadioGroup = inflatedView.findViewById(R.id.subtitle_radio_group);
                RadioGroup audioRadioGroup = inflatedView.findViewById(R.id.audio_radio_group);
                noAudioText = inflatedView.findViewById(R.id.tv_no_audio_track);
                noSubtitleText = inflatedView.findViewById(R.id.tv_no_subtitle_track);
                audioDelayPlus = inflatedView.findViewById(R.id.audio_delay_plus);
                audioDelayText = inflatedView.findViewById(R.id.audio_delay_ms);
                audioDelayMinus = inflatedView.findViewById(R.id.audio_delay_minus);
                subtitleDelayPlus = inflatedView.findViewById(R.id.subtitle_delay_plus);
                subtitleDelayText = inflatedView.findViewById(R.id.subtitle_delay_ms);
                subtitleDelayMinus = inflatedView.findViewById(R.id.subtitle_delay_minus);

                browseSubtitleButton = inflatedView.findViewById(R.id.bt_browse_subtitle);

                // The stored track id is kept as a string; the "" default equals no track id's
                // string form, so nothing is pre-checked on first use.
                subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
                audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

                boolean hasAudioTracks = false;
                boolean hasSubtitleTracks = false;
                if (player != null) {
                    if (player.subtitleTrackList != null) {
                        if (player.subtitleTrackList.length > 0) {
                            hasSubtitleTracks = true;
                            for (int i = 0; i < player.subtitleTrackList.length; i++) {
                                subtitleButton = new RadioButton(context);
                                subtitleButton.setText(player.subtitleTrackList[i].name);
                                // Track id -1 (disabled) gets a fixed view id
                                if (player.subtitleTrackList[i].id == -1) {
                                    // -1 is View.NO_ID, which RadioGroup takes to mean no
                                    // selection, so the disabled entry needs a real id; the
                                    // subtitle listener maps 111111 back to -1 before storing and
                                    // applying it.
                                    subtitleButton.setId(111111);
                                } else {
                                    subtitleButton.setId(player.subtitleTrackList[i].id);
                                }

                                subtitleButton.setTextSize(18f);
                                subtitleButton.setTextColor(getResources().getColor(R.color.black));
                                subtitleButton.setPadding(20, 10, 0, 0);

                                subtitleButton.setOnFocusChangeListener(new FocusScaleListener(subtitleButton));

                                // Matching is on the string form of the id, so a stored "-1"
                                // checks the disabled entry and a stored "3" checks the track with
                                // id 3.
                                if (currentSubtitleTrack != null) {
                                    if (currentSubtitleTrack.equals(String.valueOf(player.subtitleTrackList[i].id))) {
                                        subtitleButton.setChecked(true);
                                    }
                                }
                                // The checked-change listener is set only after all buttons are
                                // added, so pre-checking the stored track here does not store it
                                // again or start the dismiss timer.
                                subtitleRadioGroup.addView(subtitleButton);

                            }
                        }
                    }
                }
                if (player != null) {
                    if (player.audioTrackList != null) {
                        if (player.audioTrackList.length > 0) {
                            hasAudioTracks = true;
                            for (int i = 0; i < player.audioTrackList.length; i++) {
                                RadioButton audioButton = new RadioButton(context);
                                audioButton.setText(player.audioTrackList[i].name);
                                // Track id -1 (disabled) gets a fixed view id
                                if (player.audioTrackList[i].id == -1) {
                                    // Audio uses 1111111, a different constant from the subtitle's
                                    // 111111, and the audio listener tests for exactly this value.
                                    audioButton.setId(1111111);
                                } else {
                                    audioButton.setId(player.audioTrackList[i].id);
                                }

                                audioButton.setTextColor(getResources().getColor(R.color.black));
                                audioButton.setTextSize(18f);

                                audioButton.setOnFocusChangeListener(new FocusScaleListener(audioButton));

                                if (currentAudioTrack != null) {
                                    if (currentAudioTrack.equals(String.valueOf(player.audioTrackList[i].id))) {
                                        audioButton.setChecked(true);
                                    }
                                }
                                audioRadioGroup.addView(audioButton);

                            }

                        }
                    }
                }

                // Shows the "no subtitle track" label when the list is null or empty, and hides it
                // otherwise.
                if (!hasSubtitleTracks) {
                    if (noSubtitleText != null) {
                        noSubtitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noSubtitleText != null) {
                        noSubtitleText.setVisibility(View.GONE);

                    }
                }
                if (!hasAudioTracks) {
                    if (noAudioText != null) {
                        noAudioText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noAudioText != null) {
                        noAudioText.setVisibility(View.GONE);
                    }
                }

                // Fills both delay labels from the player's current values; updateDelayText also
                // rewrites the stored delay for each.
                updateDelayText("audio");
                updateDelayText("subtitle");


                // Each step is 50000 in the player's delay unit, which updateDelayText shows as 50
                // ms after dividing by 1000.
                audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adjustAudioDelay(50000L);
                    }
                });

                audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustAudioDelay(-50000L);
                    }
                });

                subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(50000L);
                    }
                });

                subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(-50000L);
                    }
                });


                // A subtitle choice is stored in currentSubtitleTrack and applied at once; 111111
                // is turned back into -1 for both.
                subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        subtitleEditor = subtitleTrackPrefs.edit();
                        if (checkedId == 111111) {
                            subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                            player.setSubtitleTrack(-1);
                        } else {
                            subtitleEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                            player.setSubtitleTrack(checkedId);
                        }
                        subtitleEditor.apply();

                        // The popup closes 500 ms after a choice, so the new check stays on screen
                        // for that time; subtitle and audio choices behave the same.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500);

                    }
                });

                // Same flow as the subtitle listener, using the audio preferences file and the
                // 1111111 constant for the disabled track.
                audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        audioEditor = audioTrackPrefs.edit();
                        if (checkedId == 1111111) {
                            audioEditor.putString("currentAudioTrack", String.valueOf(-1));
                            player.setAudioTrack(-1);
                        } else {
                            audioEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                            player.setAudioTrack(checkedId);
                        }

                        audioEditor.apply();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500);
                    }
                });
                // Taps on the popup's root layout, outside the inner controls, close the popup
                // without changing any track.
                popupLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subtitlePopup.dismiss();
                    }
                });

                browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFileBrowser();
                    }
                });

                subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                // Shown at the top of the window, centred horizontally; with MATCH_PARENT width
                // and height it covers the whole player.
                subtitlePopup.showAtLocation(inflatedView, Gravity.CENTER_HORIZONTAL, 0, 0);


            }
        }
    }

    /**
     * For "audio" or "subtitle", reads the player's current delay, shows it divided by 1000 with a
     * "ms" suffix, and stores the raw value as a string in its own preferences file. Any other
     * type only resets both labels to "0 ms" and leaves the player and preferences unchanged.
     */
    private void updateDelayText(String type) {

        if (type.equals("audio")) {
            // Integer division truncates: a delay of 150000 shows "150 ms", 49999 shows "49 ms",
            // and -50000 shows "-50 ms".
            String delayTime = "" + (player.mediaPlayer.getAudioDelay() / 1000);
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(delayTime + " ms");
        } else if (type.equals("subtitle")) {
            String delayTime = "" + (player.mediaPlayer.getSpuDelay() / 1000);
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(delayTime + " ms");
        } else {

            String delayTime = "" + "0";
            subtitleDelayText.setText(delayTime + " ms");
            audioDelayText.setText(delayTime + " ms");
        }
    }



    /**
     * Resolves videoNum to an index with indexOfStream, records the stream id and position in
     * preferences, shows "num - title", starts playback and resets the player's per-stream flags.
     * A null or empty list does nothing. For example, videoNum 12 with entry numbers 10, 12 and 15
     * plays index 1.
     */
    private void playVideoAt(ArrayList<StreamItem> streams, int videoNum) {
        if (streams != null) {
            if (streams.size() > 0) {
                // indexOfStream returns 0 when no entry has this number, so an unknown videoNum
                // plays the first entry.
                int position = indexOfStream(streams, videoNum);
                String title = streams.get(position).getName();
                String num = streams.get(position).getNum();
                int streamId = Integer.parseInt(streams.get(position).getStreamId());
                String streamFormat = streams.get(position).getStreamFormat();

                // Sets the player's track index so that later next/prev steps start from this
                // entry.
                player.setTrackIndex(position);


                // The editors are created in onCreate, which runs before onResume calls this
                // method.
                if (videoEditor != null) {
                    videoEditor.putString("currentlyPlayingVideo", String.valueOf(streams.get(position).getStreamId()));
                    videoEditor.apply();
                }
                if (positionEditor != null) {
                    positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                    positionEditor.apply();
                }



                currentStreamId = streamId;

                player.showStatusMessage(num + " - " + title);
                // Playback is started first and the flags are reset after it. This path sets
                // seekPending to true, while the next/prev paths set it to false.
                player.play(streamUrl, streamId, streamFormat, pauseOnReady);

                // Reset state for new video URL
                player.seekPending = true;
                player.durationSet = false;
                player.retryCount = 0;
                player.resumeFromSaved = false;

                // The controls are hidden here, but onResume calls setupPlayback straight
                // afterwards, which shows them again with a fresh hide timer.
                hideControls();

            }
        }
    }

    /**
     * Hides the controls 7000 ms after this call; callers first run cancelHideControls, so any
     * earlier pending hide is dropped and the delay starts over.
     */
    private void scheduleHideControls() {
        hideHandler.postDelayed(new Runnable() {
            public void run() {
                hideControls();
            }
        }, 7000);
    }


    /**
     * A null token removes every callback and message queued on hideHandler, not just the last one
     * posted.
     */
    private void cancelHideControls() {
        hideHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Shows the pause button and hides the play button; used right after playback starts so the
     * visible button matches the state.
     */
    private void showPauseControl() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayControl() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

    }

    /**
     * Steps the player's track index back by one and wraps from 0 to the last entry; with 5
     * entries, 0 becomes 4 and 3 becomes 2.
     */
    private void selectPreviousMovie() {
        int position = player.getTrackIndex();
        if (position == 0) {
            player.setTrackIndex(playlist.size() - 1);
        } else {
            player.setTrackIndex(position - 1);
        }
    }

    /**
     * Steps forward by one and wraps from the last entry to 0; with 5 entries, 4 becomes 0 and 2
     * becomes 3.
     */
    private void selectNextMovie() {
        int position = player.getTrackIndex();
        if (position == playlist.size() - 1) {
            player.setTrackIndex(0);
        } else {
            player.setTrackIndex(position + 1);
        }
    }



    /**
     * Linear search that compares each entry's num, parsed as an int, with num. It returns the
     * first matching index, or 0 when nothing matches.
     */
    public int indexOfStream(ArrayList<StreamItem> streams, int num) {
        for (int index = 0; index < streams.size(); index++) {
            if (Integer.parseInt(streams.get(index).getNum()) == num) {
                return index;
            }
        }

        return 0;

    }

    /**
     * Adds delta_us to the current audio delay and writes the sum back with no bounds, then
     * updateDelayText refreshes the label and the stored value. Two presses of +50000 from 0 give
     * 100000, shown as "100 ms".
     */
    public void adjustAudioDelay(long delta_us) {
        long delay_us = player.mediaPlayer.getAudioDelay() + delta_us;
        player.mediaPlayer.setAudioDelay(delay_us);
        updateDelayText("audio");
    }

    /**
     * Same as adjustAudioDelay, applied to the subtitle (SPU) delay and its own label and
     * preferences file.
     */
    public void adjustSubtitleDelay(long delta_us) {
        long delay_us = player.mediaPlayer.getSpuDelay() + delta_us;
        player.mediaPlayer.setSpuDelay(delay_us);
        updateDelayText("subtitle");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    /**
     * Below API 23 it always returns true. From API 23 it returns false when READ_EXTERNAL_STORAGE
     * is not granted and asks for it with request code 1, so the caller does nothing on this call.
     */
    public boolean checkStoragePermission() {
        boolean isReadStorageAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //If permission is granted returning true
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {
                //If permission is not granted returning false
                Log.v("TAG", "Permission is revoked");
                isReadStorageAllowed = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            isReadStorageAllowed = true;
        }

        return isReadStorageAllowed;
    }


    /**
     * Used when the playlist is null or empty: the video surface is hidden and the status layout
     * shows the "no channel found" text instead.
     */
    public void showNoChannel() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Loads every stream of type "movie" for category "0". When the parental-control count is
     * above 0, the hidden categories are filtered out; otherwise the full list is used.
     */
    public void loadMovies() {

        int count = vodRepository.getParentalControlCount();
        movies = vodRepository.getStreamsByCategory("0", "movie");

        // If movies is null, the else branch makes playlist null as well, and onResume checks for
        // that before playing.
        if (count > 0 && movies != null) {
            if (hiddenCategoryIds != null) {
                filteredPlaylist = filterStreams(movies, hiddenCategoryIds);
            }
            // When hiddenCategoryIds is null, filteredPlaylist is still the empty list made in
            // onCreate, so playlist ends up empty.
            playlist = filteredPlaylist;
        } else {
            playlist = movies;
        }
    }

    /**
     * The same three views are shown here and hidden in hideControls; back and the centre key
     * decide what to do from app_video_top_box alone.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * The file chooser opens at the root of external storage, and only when checkStoragePermission
     * returns true on this call.
     */
    public void openFileBrowser() {
        boolean isReadStorageAllowed = checkStoragePermission();
        if (isReadStorageAllowed) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }

    }


    public void setupPlayback() {
        player.hideSystemUi();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The surface is stretched to fill its FrameLayout in both directions.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        videoSurface.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);
        // Passes pauseOnReady to the player here as well as in each play call.
        player.setPauseOnReady(pauseOnReady);

        // Restarts the 7-second hide timer whenever playback is set up, so the controls show
        // briefly after every resume.
        cancelHideControls();
        showControls();
        scheduleHideControls();

        // With no movies nothing was played, and after the last retry the player is released.
        if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * Stores "0" as the seek time on every back press. While the controls are visible, back only
     * hides them; the next press leaves the activity.
     */
    @Override
    public void onBackPressed() {

        if (context != null) {
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }

        // Only the top box is checked here; the controls and the seekbar row are shown and hidden
        // together with it.
        if ((findViewById(R.id.app_video_top_box)).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }


    // Scales a view up while it has focus

    private class FocusScaleListener implements View.OnFocusChangeListener {
        /**
         * The view that is animated; it is the same view the listener is attached to.
         */
        private final View targetView;

        public FocusScaleListener(View targetView) {
            this.targetView = targetView;
        }

        /**
         * Animates scaleX from its current value to newScaleX over 150 ms; scaleY does the same on
         * the other axis.
         */
        private void scaleX(float newScaleX) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "scaleX", newScaleX);
            animator.setDuration(150);
            animator.start();
        }

        private void scaleY(float newScaleY) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "scaleY", newScaleY);
            animator.setDuration(150);
            animator.start();
        }

        /**
         * A focused view grows to 1.07 times its size and goes back to 1.00 when it loses focus;
         * the view's tag is written to the error log on focus.
         */
        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + targetView.getTag());
                scaleX(1.07f);
                scaleY(1.07f);
            } else if (!hasFocus) {
                scaleX(1.00f);
                scaleY(1.00f);
            }
        }
    }


    /**
     * For most buttons, a click while the controls are hidden only shows them and restarts the
     * hide timer, and the action runs only when the controls are already visible. btn_list is the
     * exception and toggles the app bar in either state.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.exo_play:
                // Key handlers call showControls before performClick, so this check passes and one
                // key press both shows the controls and runs the action.
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Playback resumes only when libVlc exists; the buttons then swap and focus
                    // moves to pause so the next centre press can pause.
                    if (player.libVlc != null) {
                        if (playButton != null) {
                            player.mediaPlayer.play();
                            showPauseControl();
                            pauseButton.requestFocus();
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.libVlc != null) {
                        if (pauseButton != null) {
                            player.mediaPlayer.pause();
                            showPlayControl();
                            playButton.requestFocus();
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Moves to the next entry at once but starts it only after 1.5 s. Clearing
                    // navHandler first means that three quick presses from index 2 in a 10-entry
                    // list play only index 5.
                    if (player.mediaPlayer != null) {
                        nextButton.requestFocus();
                        navHandler.removeCallbacksAndMessages(null);
                        userNavigated = true;
                        selectNextMovie();
                        // Read back after selectNextMovie so the wrap from the last entry to 0 is
                        // included.
                        final int index = player.getTrackIndex();
                        if (playlist != null) {
                            if (index <= playlist.size() - 1) {
                                String title = playlist.get(index).getName();
                                String num = playlist.get(index).getNum();
                                // Keeps videoNum in step so that onResume after a stop plays this
                                // entry rather than the one the activity opened with.
                                videoNum = Integer.parseInt(num);
                                player.showStatusMessage(num + " - " + title);
                                // The runnable captures index, so it plays the entry chosen by
                                // this press even if the playlist position changes later.
                                navHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        int streamId = Integer.parseInt(playlist.get(index).getStreamId());
                                        String streamFormat = playlist.get(index).getStreamFormat();
                                        player.play(streamUrl, streamId, streamFormat, pauseOnReady);
                                        // Reset state for new video URL
                                        player.seekPending = false;
                                        player.durationSet = false;
                                        player.retryCount = 0;
                                        player.resumeFromSaved = false;
                                    }
                                }, 1500);

                                // The stream id and preferences change at once, up to 1.5 s before
                                // the player actually switches streams.
                                currentStreamId = Integer.parseInt(playlist.get(index).getStreamId());

                                if (videoEditor != null) {
                                    videoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(index).getStreamId()));
                                    videoEditor.apply();
                                }
                                if (positionEditor != null) {
                                    positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                    positionEditor.apply();
                                }
                            }
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_prev:
                // Mirror of the next branch using selectPreviousMovie, so moving back from index 0
                // wraps to the last entry.
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {
                        prevButton.requestFocus();
                        navHandler.removeCallbacksAndMessages(null);
                        selectPreviousMovie();
                        userNavigated = true;
                        final int index = player.getTrackIndex();
                        if (playlist != null) {
                            if (index <= playlist.size() - 1) {
                                String title = playlist.get(index).getName();
                                String num = playlist.get(index).getNum();
                                videoNum = Integer.parseInt(num);
                                player.showStatusMessage(num + " - " + title);
                                navHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        int streamId = Integer.parseInt(playlist.get(index).getStreamId());
                                        String streamFormat = playlist.get(index).getStreamFormat();
                                        player.play(streamUrl, streamId, streamFormat, pauseOnReady);
                                        // Reset state for new video URL
                                        player.seekPending = false;
                                        player.durationSet = false;
                                        player.retryCount = 0;
                                        player.resumeFromSaved = false;
                                    }
                                }, 1500);

                                currentStreamId = Integer.parseInt(playlist.get(index).getStreamId());
                                if (videoEditor != null) {
                                    videoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(index).getStreamId()));
                                    videoEditor.apply();
                                }
                                if (positionEditor != null) {
                                    positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                    positionEditor.apply();
                                }
                            }
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Seeking needs a live player that is playing; a paused or released player
                    // ignores the press, and no overlay is shown.
                    if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        // Two fast-forward presses and one rewind within a second give +10000,
                        // shown as "+10s".
                        seekOffsetMs += 10000;
                        // A single rewind gives -10000, shown as "-10s" because the minus sign
                        // comes from the division; a net 0 shows "0s".
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText((seekOffsetMs / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        // Each press replaces the pending seek, so the seek runs once, one second
                        // after the last press, with the whole offset.
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Forward seeks are not clamped here; the player receives the
                                // current time plus the offset as is.
                                player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffsetMs -= 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText((seekOffsetMs / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Rewind clamps at the start: at 5000 ms with an offset of -10000
                                // the sum is -5000, so the time is set to 0.
                                if (player.mediaPlayer.getTime() + seekOffsetMs > 0)
                                    player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);
                                else player.mediaPlayer.setTime(0);
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The popup itself does nothing unless the media is playing.
                    showSubtitleAudioPopup(context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            // Shows or hides the app bar and moves focus to it.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    // The aspect ratio changes only during playback; a paused player ignores the
                    // button.
                    if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                        player.toggleAspectRatio();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nst_vlc_player_vod);

        // The same fade pair is used when leaving in onBackPressed.
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = this;
        // Both fields open the same "loginPrefs" file.
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsCopy = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        formatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        videoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        videoEditor = videoPrefs.edit();
        positionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = positionPrefs.edit();


        // Missing values default to empty strings, which go into the URL below unchanged.
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        int streamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);

        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        String videoType = getIntent().getStringExtra("STREAM_TYPE");
        String streamName = getIntent().getStringExtra("VIDEO_TITLE");

        baseUrl = "http://" + serverUrl + ":" + serverPort + "/movie/" + username + "/" + password + "/";
        streamUrl = ToastHelper.prepareStreamUrl(baseUrl);

        vodRepository = new DatabaseHelper2(this);
        databaseHelper = new DatabaseHelper(context);

        // Handlers made without a Looper bind to the current thread, here the main thread, so all
        // delayed runnables may touch the views.
        navHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        pbLoader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);

        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);

        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);

        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);

        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);

        // Seek overlay
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        // The player gets the surface, its holder, the text view, the seekbar and the subtitle
        // surface, and draws through them.
        surfaceHolder = videoSurface.getHolder();
        // The player must exist before onResume, which calls hideSystemUi and playVideoAt on it.
        player = new VlcPlayer2(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBar.requestFocusFromTouch();

        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatString = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeFormatString);


        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ffwdButton = findViewById(R.id.exo_ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(this);
        }
        rewButton = findViewById(R.id.exo_rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(this);
        }
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }
        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) {
            aspectButton.setOnClickListener(this);
        }
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }
        middleLayout = findViewById(R.id.middle);

        // These lists must be created before loadMovies, because filterStreams adds into
        // filteredMovies and loadMovies may assign filteredPlaylist.
        categories = new ArrayList<>();
        favorites = new ArrayList<>();
        recentCategories = new ArrayList<>();
        filteredMovies = new ArrayList<>();
        filteredPlaylist = new ArrayList<>();
        playlist = new ArrayList<>();
        recentMovies = new ArrayList<>();
        favoriteMovies = new ArrayList<>();
        downloadedMovies = new ArrayList<>();


        // The playlist is ready before the first onResume; the stored seek time is then reset to
        // "0" for this session.
        loadMovies();
        seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();
    }

    /**
     * Pending next/prev plays and pending seeks are dropped before the player is released, so none
     * of them runs against a released player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        navHandler.removeCallbacksAndMessages(null);
        seekHandler.removeCallbacksAndMessages(null);

        if (player != null) {
            player.release();
        }
    }

    /**
     * Channel up and down act on key down and are mapped to next and previous; every other key is
     * passed to the superclass here and may be handled in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            // Single short press - implemented on release
        }

        boolean isKeyDown = (event.getAction() == KeyEvent.ACTION_DOWN);

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP: // next video
                cancelHideControls();
                showControls();
                scheduleHideControls();
                // performClick runs after the controls are shown, so onClick sees them visible and
                // switches at once instead of only revealing them.
                findViewById(R.id.exo_next).performClick();
                return true;

            case KeyEvent.KEYCODE_CHANNEL_DOWN: // previous video
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Most keys act on release. D-pad up and down also move through the movies, left and right
     * only keep the controls on screen, and the media keys map to play, pause and seek.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Tested by the play/pause keys, where the first release while not playing starts
        // playback.
        boolean isFirstPress = (event.getRepeatCount() == 0);

        switch (keyCode) {
            // Up and down map to next and previous in the same way as channel up and down do in
            // onKeyDown.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;

            // Left/right only restart the hide timer
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                return true;

            // Centre or enter hides the visible controls; otherwise it shows them and focuses
            // pause when playing or play when not.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if ((findViewById(R.id.app_video_top_box)).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                return true;

            // Play/pause toggle
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // A first release while not playing starts playback. Every other case with a live
                // player pauses, including a press while already paused.
                if (isFirstPress && player.libVlc != null && !player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.play();
                    showPauseControl();
                    pauseButton.requestFocus();
                } else if (player.libVlc != null) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayControl();
                    playButton.requestFocus();
                }
                return true;

            // Stop is handled like pause: the player is paused, not stopped, and only when it is
            // playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstPress && player.libVlc != null && player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayControl();
                    playButton.requestFocus();
                }
                return true;

            // Fast Forward/Rewind
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                // Goes through the rewind button's click, so seeks from keys add up in
                // seekOffsetMs just like button presses.
                findViewById(R.id.exo_rew).performClick();
                return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                return true;

            // Play only starts a paused player; while playing, the key is consumed and does
            // nothing.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress && player.libVlc != null && !player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.play();
                    showPauseControl();
                    pauseButton.requestFocus();
                }
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * onStop releases the player, so every resume restarts the current entry through playVideoAt
     * and then shows the controls through setupPlayback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.hideSystemUi();
            // An empty or null playlist shows the status message; setupPlayback still runs
            // afterwards, and with nothing playing focus goes to the play button.
            if (playlist != null && playlist.size() != 0) {
                playVideoAt(playlist, videoNum);
            } else {
                showNoChannel();
            }
            setupPlayback();
        }
    }

    @Override
    protected void onStop() {

        if (player != null && player.libVlc != null) {
            // The time is read before release, because after release the media player cannot be
            // queried.
            long time = player.mediaPlayer.getTime();
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(time));
            seekEditor.apply();
            // The time is saved as a string of milliseconds in currentSeekTime, which onCreate and
            // onBackPressed reset to "0".
            player.release();
        }
        super.onStop();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Switches a view between GONE and VISIBLE; a view that is INVISIBLE stays as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }
}
