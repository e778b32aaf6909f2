/*
 * Plays the episodes of one series full screen through VlcPlayer2, starting from the episode whose
 * id arrives as the OPENED_STREAM_ID extra and stepping through the list held by
 * EpisodeRepository. onCreate builds the series base path from the saved login preferences and
 * wires the on-screen controls to onClick; onResume starts playback through playEpisode each time
 * the screen comes back, because onStop releases the player. Buttons, D-pad keys and channel keys
 * all end in onClick, which shares the current track index with VlcPlayer2 and writes the playing
 * id and list position to shared preferences. Overlays hide themselves seven seconds after the
 * last interaction through hideHandler, while episode switches and seeks are debounced on their
 * own handlers. A popup lists audio and subtitle tracks with delay steppers and stores each choice
 * in preferences.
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
import android.view.WindowManager;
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
import com.cynorix.iptvsmarterstvbox.model.EpisodeRepository;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.model.entity.EpisodeItem;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer2;
import com.unloaded.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Apart from being the player screen, the activity registers itself as listener for navigation
 * items, surface callbacks, view clicks and file chooser results; of these, the click listener
 * carries the playback behaviour, while the navigation callback returns false and the surface
 * callbacks have empty bodies.
 */
public class NSTVLCPlayerSeriesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    public boolean autoPlay = true;
    public long hideDelayMs = 2500L;
    AppBarLayout appBar;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewButton;
    public View ffwdButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout statusLayout;
    public LinearLayout seekTimeLayout;
    public RelativeLayout settingsLayout;
    public RelativeLayout skyLayout;
    public boolean seekEnabled = true;
    public boolean pauseOnReady = true;
    public boolean userNavigated = false;
    public boolean fullscreen = true;
    boolean started = false;
    /**
     * Created once in onCreate and never reassigned; release is called on it in onStop and
     * onDestroy, and the code tests libVlc before touching mediaPlayer to decide whether playback
     * is still possible.
     */
    VlcPlayer2 vlcPlayer;
    Toolbar toolbar;
    RecyclerView recyclerView;
    ProgressBar loader;
    TextView noStreamText, noRecordText, timeDisplay;
    SurfaceHolder surfaceHolder;
    SeekBar seekBar;
    ProgressBar progressBar;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    TextView statusText;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsCopy;
    private SharedPreferences allowedFormatPrefs;
    private SimpleDateFormat timeFormat;
    /**
     * Id of the episode most recently handed to the player; playEpisode and the next and previous
     * branches of onClick set it from the episode's parsed id.
     */
    public int streamId;
    /**
     * Produced once in onCreate from the login preferences; every play call passes it together
     * with an episode id and a container extension.
     */
    public String mediaUrl;
    private ArrayList<CategoryItem> categoryList1, categoryList2, categoryList3;
    private ArrayList<StreamItem> streamList1, streamList2, streamList3, streamList4, streamList5;
    public Context context;
    private DatabaseHelper2 databaseHelper2;
    private DatabaseHelper databaseHelper;
    private SharedPreferences currentPlayingPrefs;
    /**
     * Editors are fetched once in onCreate and reused, so each later put followed by apply writes
     * to the same preference file without blocking the UI thread.
     */
    private SharedPreferences.Editor currentPlayingEditor;
    private SharedPreferences.Editor positionEditor;
    private SharedPreferences positionPrefs;
    private SharedPreferences.Editor subTitleEditor;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    /**
     * All four are created in onCreate on the main thread, so their runnables run on the UI
     * thread: switchHandler delays episode switches, hideHandler the overlay timeout, seekHandler
     * the pending seek and seekResetHandler hiding the seek label.
     */
    Handler switchHandler, hideHandler, seekResetHandler, seekHandler;
    /**
     * Relative seek in milliseconds collected from rewind and fast-forward presses until the
     * seekHandler runnable applies it and sets it back to zero.
     */
    private int seekOffset = 0;
    private int videoNum = 0;
    RelativeLayout middleLayout;
    private static SharedPreferences timeFormatPrefs;

    /**
     * Builds and shows the track popup only while the media player is playing; otherwise the call
     * does nothing. It fills one radio group per track list, restores the saved choice from
     * preferences, wires the delay steppers and the subtitle file browser, and closes itself half
     * a second after a track is picked. The delay steppers and labels it binds are the ones
     * updateDelayLabel writes to.
     */
    @SuppressLint("ResourceType")
    private void showSubTitleMenu(final Context context) {
        if (vlcPlayer != null && vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
            RadioGroup subtitleGroup = findViewById(R.id.subtitle_radio_group);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            assert layoutInflater != null;
            View subtitle_layout = layoutInflater.inflate(R.layout.subtitle_layout, subtitleGroup);

            // A new popup is created on every call and stored in subtitlePopup, which the delayed
            // dismiss runnables and the backdrop click read when they run.
            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(subtitle_layout);
            subtitlePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            // Focusable so that a remote's D-pad can move between the radio buttons inside the
            // popup.
            subtitlePopup.setFocusable(true);
            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Runs however the popup closes, so the system bars are hidden again after a
                    // track choice, a backdrop tap or an outside touch.
                    if (vlcPlayer != null) vlcPlayer.hideSystemUi();
                }
            });
            RelativeLayout subtitleLayout = subtitle_layout.findViewById(R.id.rl_subtitle_layout);
            RadioGroup subTitleRadioGroup = subtitle_layout.findViewById(R.id.subtitle_radio_group);
            RadioGroup audioRadioGroup = subtitle_layout.findViewById(R.id.audio_radio_group);
            noAudioTrackText = subtitle_layout.findViewById(R.id.tv_no_audio_track);
            noSubTitleTrackText = subtitle_layout.findViewById(R.id.tv_no_subtitle_track);
            audioDelayPlus = subtitle_layout.findViewById(R.id.audio_delay_plus);
            audioDelayText = subtitle_layout.findViewById(R.id.audio_delay_ms);
            audioDelayMinus = subtitle_layout.findViewById(R.id.audio_delay_minus);
            subTitleDelayPlus = subtitle_layout.findViewById(R.id.subtitle_delay_plus);
            subTitleDelayText = subtitle_layout.findViewById(R.id.subtitle_delay_ms);
            subTitleDelayMinus = subtitle_layout.findViewById(R.id.subtitle_delay_minus);
            browseSubTitleButton = subtitle_layout.findViewById(R.id.bt_browse_subtitle);
            // The saved ids are kept as text and compared with String.valueOf of each track id, so
            // a button starts checked only when a matching id was stored earlier.
            subTitlePrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
            String subTitleTrackId = subTitlePrefs.getString("currentSubtitleTrack", "");
            audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
            String audioTrackId = audioTrackPrefs.getString("currentAudioTrack", "");
            boolean hasAudioTrackListContents = false, hasSubTitleTrackListContents = false;
            if (vlcPlayer != null && vlcPlayer.subtitleTrackList != null && vlcPlayer.subtitleTrackList.length > 0) {
                hasSubTitleTrackListContents = true;
                for (int i = 0; i < vlcPlayer.subtitleTrackList.length; i++) {
                    RadioButton rdbtn = new RadioButton(context);
                    rdbtn.setText(vlcPlayer.subtitleTrackList[i].name);
                    // -1 is View.NO_ID and cannot serve as a radio button id, so the off entry
                    // gets the id 111111, which the group listener below maps back to -1 before
                    // calling setSubtitleTrack.
                    if (vlcPlayer.subtitleTrackList[i].id == -1) rdbtn.setId(111111);
                    else rdbtn.setId(vlcPlayer.subtitleTrackList[i].id);
                    rdbtn.setTextSize(18);
                    rdbtn.setTextColor(getResources().getColor(R.color.black));
                    rdbtn.setPadding(20, 10, 0, 0);
                    rdbtn.setOnFocusChangeListener(new FocusScaleListener(rdbtn));
                    // The saved choice is checked before the button joins the group and before the
                    // group's listener is set, so restoring it neither switches tracks nor starts
                    // the dismiss timer.
                    if (subTitleTrackId != null) {
                        if (subTitleTrackId.equals(String.valueOf(vlcPlayer.subtitleTrackList[i].id))) {
                            rdbtn.setChecked(true);
                        }
                    }

                    subTitleRadioGroup.addView(rdbtn);

                }
            }
            if (vlcPlayer != null && vlcPlayer.audioTrackList != null && vlcPlayer.audioTrackList.length > 0) {
                hasAudioTrackListContents = true;
                for (int i = 0; i < vlcPlayer.audioTrackList.length; i++) {
                    RadioButton rdbtn = new RadioButton(context);
                    rdbtn.setText(vlcPlayer.audioTrackList[i].name);
                    // Audio uses its own replacement id 1111111 for the -1 entry; the audio
                    // listener maps it back to -1 in the same way.
                    if (vlcPlayer.audioTrackList[i].id == -1) rdbtn.setId(1111111);
                    else rdbtn.setId(vlcPlayer.audioTrackList[i].id);
                    rdbtn.setTextColor(getResources().getColor(R.color.black));
                    rdbtn.setTextSize(18);
                    rdbtn.setOnFocusChangeListener(new FocusScaleListener(rdbtn));
                    if (audioTrackId != null) {
                        if (audioTrackId.equals(String.valueOf(vlcPlayer.audioTrackList[i].id))) {
                            rdbtn.setChecked(true);
                        }
                    }

                    audioRadioGroup.addView(rdbtn);

                }
            }

            // The placeholder text is shown only when the matching track list was null or empty,
            // and each text view is null-checked before use.
            if (!hasSubTitleTrackListContents) {
                if (noSubTitleTrackText != null) noSubTitleTrackText.setVisibility(View.VISIBLE);
            } else {
                if (noSubTitleTrackText != null) noSubTitleTrackText.setVisibility(View.GONE);
            }
            if (!hasAudioTrackListContents) {
                if (noAudioTrackText != null) noAudioTrackText.setVisibility(View.VISIBLE);
            } else {
                if (noAudioTrackText != null) noAudioTrackText.setVisibility(View.GONE);
            }
            // Both labels are filled from the player's current delays; each call also writes that
            // delay to its preference file.
            updateDelayLabel("audio");
            updateDelayLabel("subtitle");

            audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each step is 50000 in the player's delay units; updateDelayLabel divides by
                    // 1000, so one press moves the label by 50 ms, for example from 0 ms to 50 ms.
                    adjustAudioDelay(50000);
                }
            });
            audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustAudioDelay(-50000);
                }
            });
            subTitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustSubTitleDelay(50000);
                }
            });
            subTitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustSubTitleDelay(-50000);
                }
            });
            subTitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Picking a button saves its id, switches the player to that track and posts a
                    // dismiss 500 ms later on a fresh Handler; the runnable reads subtitlePopup
                    // only when it fires.
                    subTitleEditor = subTitlePrefs.edit();
                    // Example: choosing the off entry delivers 111111 here, so the string -1 is
                    // stored and -1 is sent to setSubtitleTrack.
                    if (checkedId == 111111) {
                        subTitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        vlcPlayer.setSubtitleTrack(-1);
                    } else {
                        subTitleEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                        vlcPlayer.setSubtitleTrack(checkedId);
                    }
                    subTitleEditor.apply();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);


                }
            });

            audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    audioEditor = audioTrackPrefs.edit();
                    // Mirrors the subtitle listener: 1111111 becomes -1, any other id is stored
                    // and applied unchanged, and the popup closes after 500 ms.
                    if (checkedId == 1111111) {
                        audioEditor.putString("currentAudioTrack", String.valueOf(-1));
                        vlcPlayer.setAudioTrack(-1);
                    } else {
                        audioEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                        vlcPlayer.setAudioTrack(checkedId);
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
            // Tapping the popup's backdrop layout closes it without changing any track.
            subtitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subtitlePopup.dismiss();
                }
            });
            browseSubTitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFileBrowser();
                }
            });
            // Giving the popup a background drawable is what lets a PopupWindow close on an
            // outside touch on older platform versions.
            subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
            subtitlePopup.showAtLocation(subtitle_layout, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Refreshes one delay label from the live player and saves the raw delay as text in a per-type
     * preference file. The label shows the delay divided by 1000 with whole-number division, so a
     * raw delay of -150000 reads -150 ms and 1999 reads 1 ms. Any type other than audio or
     * subtitle sets both labels to 0 ms without touching the player or preferences. The labels
     * must already be bound by showSubTitleMenu, and vlcPlayer must still hold a media player.
     */
    private void updateDelayLabel(String type) {
        String labelText;
        if (type.equals("audio")) {
            labelText = "" + vlcPlayer.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            labelText += " ms";
            audioDelayText.setText(labelText);
        } else if (type.equals("subtitle")) {
            labelText = "" + vlcPlayer.mediaPlayer.getSpuDelay() / 1000;
            subTitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subTitleDelayEditor = subTitleDelayPrefs.edit();
            subTitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subTitleDelayEditor.apply();
            labelText += " ms";
            subTitleDelayText.setText(labelText);
        } else {
            labelText = "";
            labelText += "0 ms";
            subTitleDelayText.setText(labelText);
            audioDelayText.setText(labelText);
        }

    }


    /**
     * Linear search for the position of the episode whose numeric id equals streamId; the first
     * match wins. When nothing matches, 0 is returned, so an unknown id starts the first episode.
     * Example: with ids 12, 15 and 20, streamId 15 gives 1 and streamId 99 gives 0. Ids are parsed
     * with Integer.parseInt up to the match, so a non-numeric id before it throws
     * NumberFormatException.
     */
    private int findIndexById(List<EpisodeItem> list, int streamId) {
        int foundIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            if (Integer.parseInt(list.get(i).getId()) == streamId) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Starts the episode matching streamId, or the first one when the id is absent, and does
     * nothing for a null or empty list. The position is stored in VlcPlayer2 before playing, so
     * later next and previous steps count from it, and the id and position are written to
     * preferences. The player's seekPending, durationSet, retryCount and resumeFromSaved fields
     * are set after play, with seekPending set to true here, and the overlays are hidden straight
     * away.
     */
    private void playEpisode(List<EpisodeItem> list, int streamId) {
        if (list != null && list.size() > 0) {
            int index = findIndexById(list, streamId);
            String streamName = list.get(index).getTitle();
            String streamNum = list.get(index).getId();
            int streamIdToPlay = Integer.parseInt(list.get(index).getId());
            String extension = list.get(index).getContainerExtension();

            // The track index is shared with selectNextEpisode and selectPreviousEpisode, which
            // read and move it.
            vlcPlayer.setTrackIndex(index);
            if (currentPlayingEditor != null) {
                currentPlayingEditor.putString("currentlyPlayingVideo", String.valueOf(list.get(index).getId()));
                currentPlayingEditor.apply();
            }
            if (positionEditor != null) {
                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                positionEditor.apply();
            }
            this.streamId = streamIdToPlay;
            // Example: for the episode with id 15 the status line reads 15, a dash, then the
            // episode title.
            vlcPlayer.showStatusMessage(streamNum + " - " + streamName);
            vlcPlayer.play(mediaUrl, streamIdToPlay, extension, pauseOnReady);
            vlcPlayer.seekPending = true;
            vlcPlayer.durationSet = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.resumeFromSaved = false;

            hideOverlays();

        }
    }

    /**
     * The top bar, control row and seek bar row are always shown and hidden together; elsewhere
     * the visibility of the top bar or of the control row is tested as the sign that overlays are
     * up.
     */
    public void showOverlays() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideOverlays() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Posts a single hide after 7000 ms. Callers cancel first, so the sequence cancel, show,
     * schedule restarts the countdown from the latest interaction instead of stacking several
     * hides.
     */
    private void scheduleOverlayHide() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlays();
            }
        }, 7000);
    }

    /**
     * Clears every pending message on hideHandler, which in this class only ever carries the
     * overlay hide.
     */
    private void cancelOverlayHide() {
        hideHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Play and pause occupy one slot: after either helper runs, exactly one of the two buttons is
     * visible.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }


    /**
     * Moves the shared track index back by one and wraps from the first episode to the last; with
     * five episodes, index 0 becomes 4. Only the index changes; the caller starts playback.
     */
    private void selectPreviousEpisode() {

        int i = vlcPlayer.getTrackIndex();
        if (i == 0) {
            vlcPlayer.setTrackIndex(episodes.size() - 1);
        } else {
            vlcPlayer.setTrackIndex(i - 1);
        }


    }

    /**
     * Forward counterpart: with five episodes, index 4 wraps to 0 and any other index increases by
     * one.
     */
    private void selectNextEpisode() {
        int i = vlcPlayer.getTrackIndex();
        if (i == episodes.size() - 1) {
            vlcPlayer.setTrackIndex(0);
        } else {
            vlcPlayer.setTrackIndex(i + 1);
        }
    }

    /**
     * Flips only between GONE and VISIBLE; a view that is INVISIBLE is left as it is.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) v.setVisibility(View.VISIBLE);
        else if (v.getVisibility() == View.VISIBLE) v.setVisibility(View.GONE);
    }

    /**
     * Used when the repository holds no episodes: the video surface is removed and the status
     * layout shows the no-channel message in its place.
     */
    public void showNoChannelFound() {
        hideOverlays();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Stretches the video surface to fill its FrameLayout parent, hides the settings panel, passes
     * pauseOnReady to the player and shows the overlays with a fresh seven-second timeout.
     * onResume calls it after playback was requested, so focus lands on pause while playing and on
     * play otherwise.
     */
    public void enterFullscreen() {
        vlcPlayer.hideSystemUi();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setPauseOnReady(pauseOnReady);
        cancelOverlayHide();
        showOverlays();
        scheduleOverlayHide();

        // With no episodes nothing was played, and after the last retry the player is released.
        if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }


    /**
     * Opens a file chooser rooted at the external storage directory only when read permission is
     * already held; otherwise checkStoragePermission starts the permission request and this call
     * ends, so the browse button must be pressed again after granting. The selection is delivered
     * to onFileSelection.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier").show(this);

        }
    }

    /**
     * Returns true at once below API 23 and whenever READ_EXTERNAL_STORAGE is granted. When it is
     * not granted, the system request starts with request code 1 and false is returned
     * immediately, before the user answers.
     */
    public boolean checkStoragePermission() {
        boolean isStoragePermissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                isStoragePermissionGranted = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isStoragePermissionGranted = false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            isStoragePermissionGranted = true;
        }

        return isStoragePermissionGranted;
    }



    /**
     * Filled from EpisodeRepository in onCreate; its order defines the track index used by next,
     * previous and playEpisode.
     */
    private List<EpisodeItem> episodes = new ArrayList<>();
    private String seriesUrl = "";
    /**
     * Episode id that onResume passes to playEpisode. It starts as the OPENED_STREAM_ID extra and
     * is overwritten by the next and previous branches, so coming back to the screen plays the
     * last episode switched to.
     */
    private int openedStreamId = -1;
    private ArrayList<String> selectedNames = new ArrayList<>();
    private SharedPreferences subTitlePrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subTitleDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences.Editor subTitleDelayEditor;
    LinearLayout seekOverlay;
    TextView seekOverlayText;

    /**
     * Adds delta to the live audio delay and refreshes the label, which also stores the new value.
     * Example: from 0, two plus presses give 100000 and the label reads 100 ms.
     */
    public void adjustAudioDelay(long delta) {
        long current = vlcPlayer.mediaPlayer.getAudioDelay();
        current += delta;
        vlcPlayer.mediaPlayer.setAudioDelay(current);
        updateDelayLabel("audio");
    }
    /**
     * Same stepping for the subtitle delay, stored under its own preference file.
     */
    public void adjustSubTitleDelay(long delta) {
        long current = vlcPlayer.mediaPlayer.getSpuDelay();
        current += delta;
        vlcPlayer.mediaPlayer.setSpuDelay(current);
        updateDelayLabel("subtitle");
    }

    View audioDelayPlus, audioDelayMinus, subTitleDelayPlus, subTitleDelayMinus;
    TextView subTitleDelayText, audioDelayText;
    TextView noAudioTrackText, noSubTitleTrackText;
    Button browseSubTitleButton;

    /**
     * Replaced on every showSubTitleMenu call; the delayed dismiss runnables and the backdrop
     * click read this field.
     */
    private PopupWindow subtitlePopup;

    private SharedPreferences audioTrackPrefs;

    /**
     * Shared handler for every control. For play, pause, subtitle, next, previous, rewind,
     * fast-forward and aspect ratio, a click while the control row is hidden only reveals the
     * overlays, and the action runs only when the row is already visible. Each of those paths
     * restarts the seven-second hide timeout. The list button toggles the app bar directly. Remote
     * keys reach these branches through performClick.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    // play is sent only while the player still holds libVlc; after onStop has
                    // released it, the click just refreshes the overlays.
                    if (vlcPlayer.libVlc != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    if (vlcPlayer.libVlc != null && pauseButton != null) {
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    showSubTitleMenu(context);
                } else {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        // Pending switches are cancelled first, so quick repeated presses move the
                        // index several steps but start only the last selected episode, 1500 ms
                        // after the final press. Example: three presses within a second from index
                        // 2 of ten episodes play index 5 once.
                        switchHandler.removeCallbacksAndMessages(null);
                        userNavigated = true;
                        selectNextEpisode();
                        final int index = vlcPlayer.getTrackIndex();
                        // Guards an index past the end of the list; break leaves the switch with
                        // the overlays already refreshed.
                        if (episodes == null || index > episodes.size() - 1) break;
                        String streamName = episodes.get(index).getTitle();
                        String streamNum = episodes.get(index).getId();
                        videoNum = Integer.parseInt(streamNum);
                        // Stored at once, before the delayed play, so onResume picks this episode
                        // even if the screen is left during the 1500 ms wait.
                        openedStreamId = Integer.parseInt(streamNum);
                        vlcPlayer.showStatusMessage(streamNum + " - " + streamName);
                        // The runnable captures the final index and reads the episode list and
                        // player when it fires; here seekPending is set to false, while
                        // playEpisode sets it to true.
                        switchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vlcPlayer.play(mediaUrl, Integer.parseInt(episodes.get(index).getId()), episodes.get(index).getContainerExtension(), pauseOnReady);
                                vlcPlayer.seekPending = false;
                                vlcPlayer.durationSet = false;
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.resumeFromSaved = false;
                            }
                        }, 1500);
                        // streamId and the saved preferences change immediately, while the media
                        // itself changes only when the delayed runnable runs.
                        streamId = Integer.parseInt(episodes.get(index).getId());
                        if (currentPlayingEditor != null) {
                            currentPlayingEditor.putString("currentlyPlayingVideo", String.valueOf(episodes.get(index).getId()));
                            currentPlayingEditor.apply();
                        }
                        if (positionEditor != null) {
                            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                            positionEditor.apply();
                        }
                    }
                } else {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        // Same debounced switch as next, with the index moving backwards and
                        // wrapping from the first episode to the last.
                        switchHandler.removeCallbacksAndMessages(null);
                        selectPreviousEpisode();
                        userNavigated = true;
                        final int index = vlcPlayer.getTrackIndex();
                        if (episodes == null || index > episodes.size() - 1) break;
                        String streamName = episodes.get(index).getTitle();
                        String streamNum = episodes.get(index).getId();
                        videoNum = Integer.parseInt(streamNum);
                        openedStreamId = Integer.parseInt(streamNum);
                        vlcPlayer.showStatusMessage(streamNum + " - " + streamName);
                        switchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vlcPlayer.play(mediaUrl, Integer.parseInt(episodes.get(index).getId()), episodes.get(index).getContainerExtension(), pauseOnReady);
                                vlcPlayer.seekPending = false;
                                vlcPlayer.durationSet = false;
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.resumeFromSaved = false;
                            }
                        }, 1500);
                        streamId = Integer.parseInt(episodes.get(index).getId());
                        if (currentPlayingEditor != null) {
                            currentPlayingEditor.putString("currentlyPlayingVideo", String.valueOf(episodes.get(index).getId()));
                            currentPlayingEditor.apply();
                        }
                        if (positionEditor != null) {
                            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                            positionEditor.apply();
                        }
                    }
                } else {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    // Seeking is offered only while playing; with paused media, rewind and
                    // fast-forward just refresh the overlays.
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        // Each press cancels the pending seek and adds another 10 s step, so the
                        // seek is applied once, 1000 ms after the last press. Example: three quick
                        // presses leave -30000 and the label reads -30s.
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffset -= 10000;
                        // Positive offsets get an explicit plus sign; negative ones carry their
                        // own minus from the division, and a net of zero, such as one forward and
                        // one back press, shows 0s.
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + seekOffset / 1000 + "s");
                        } else seekOverlayText.setText("" + seekOffset / 1000 + "s");
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The target time is clamped at 0, so rewinding 30 s from a
                                // position of 12 s lands at the start.
                                if ((vlcPlayer.mediaPlayer.getTime() + seekOffset) > 0) {
                                    vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffset);
                                } else {
                                    vlcPlayer.mediaPlayer.setTime(0);
                                }
                                // Reset here so the next burst of presses starts counting from
                                // zero.
                                seekOffset = 0;

                                // The label stays for 3000 ms after the seek is applied; a newer
                                // seek restarts that timer.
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
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        // Forward steps accumulate the same way, and the sum is added to the
                        // current time when the pending seek fires.
                        seekOffset += 10000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + seekOffset / 1000 + "s");
                        } else seekOverlayText.setText("" + seekOffset / 1000 + "s");
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffset);
                                seekOffset = 0;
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
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                }
                break;
            case R.id.btn_list:
                // The list button needs no prior reveal: it shows or hides the app bar and moves
                // focus into it.
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    // Controls already visible — just cycle the ratio
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    // The ratio is cycled only while media is playing.
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.toggleAspectRatio();
                    }
                } else {
                    // Controls hidden — first click only reveals controls
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The window feature is requested before setContentView, as the platform requires. The rest
     * reads login preferences and intent extras, loads the episode list, builds the base path,
     * binds views, creates VlcPlayer2 on the video and subtitle surfaces, time label and seek bar,
     * and registers this activity as click listener. Playback itself starts later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsCopy = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        currentPlayingPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        currentPlayingEditor = currentPlayingPrefs.edit();
        positionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = positionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String port = loginPrefs.getString("serverPort", "");
        // Without the extra, getIntExtra yields 0, and findIndexById falls back to the first
        // episode unless one of them has id 0.
        openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getStringExtra("STREAM_TYPE");
        getIntent().getStringExtra("VIDEO_TITLE");

        // The list comes from a shared singleton and is read once here, so the screen plays
        // whatever list the repository holds at this moment.
        episodes = EpisodeRepository.getInstance().getEpisodes();
        // The base path joins the saved server, port, username and password under a series
        // segment, separated by slashes; prepareStreamUrl turns it into mediaUrl.
        seriesUrl = "http://" + serverUrl + ":" + port + "/series/" + username + "/" + password + "/";
        mediaUrl = ToastHelper.prepareStreamUrl(seriesUrl);
        databaseHelper2 = new DatabaseHelper2(this);
        databaseHelper = new DatabaseHelper(context);
        switchHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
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
        timeDisplay = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();
        // The player is built before any control is wired, since the click branches use vlcPlayer
        // without a null check.
        vlcPlayer = new VlcPlayer2(this, videoSurface, surfaceHolder, timeDisplay, seekBar, subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);

        appBar.requestFocusFromTouch();
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatPrefsValue = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeFormatPrefsValue);


        // next and prev get the listener here and again below; setting the same listener twice has
        // no further effect.
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        playButton = findViewById(R.id.exo_play);
        // Controls may be missing from the layout, so each one is null-checked.
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ffwdButton = findViewById(R.id.exo_ffwd);
        if (ffwdButton != null) ffwdButton.setOnClickListener(this);
        rewButton = findViewById(R.id.exo_rew);
        if (rewButton != null) rewButton.setOnClickListener(this);
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) listButton.setOnClickListener(this);
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) aspectRatioButton.setOnClickListener(this);
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) subtitleButton.setOnClickListener(this);
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) audioButton.setOnClickListener(this);

        middleLayout = findViewById(R.id.middle);

        categoryList1 = new ArrayList<>();
        categoryList2 = new ArrayList<>();
        categoryList3 = new ArrayList<>();
        streamList1 = new ArrayList<>();
        streamList2 = new ArrayList<>();
        streamList3 = new ArrayList<>();
        streamList4 = new ArrayList<>();
        streamList5 = new ArrayList<>();


        // The saved seek time starts at 0 for every new screen; onStop later stores the live
        // position under the same key.
        seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();
    }

    /**
     * The first Back with overlays up only hides them; a Back with overlays hidden finishes the
     * screen with the fade transition. Every press writes 0 as the saved seek time.
     */
    @Override
    public void onBackPressed() {
        if(context != null) {
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }
        // If overlays are visible, hide them first
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideOverlays();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * Channel up and down act on key down, restarting the overlay timeout and clicking the next or
     * previous button. Because the overlays are shown first, the click finds the control row
     * visible and switches at once instead of only revealing it. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        event.getRepeatCount();
        event.getAction();
        switch (keyCode) {
            // Channel keys switch episodes
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelOverlayHide();
                showOverlays();
                scheduleOverlayHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelOverlayHide();
                showOverlays();
                scheduleOverlayHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Most remote keys act on key up. D-pad up and down switch episodes like the channel keys;
     * left and right only extend the timeout so focus can move along the control row; rewind and
     * fast-forward keys click the matching buttons after showing the overlays, so the seek starts
     * with the first press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        // A repeat count of 0 marks the first event of a press; the play and pause branches test
        // it.
        boolean isFirstPress = event.getRepeatCount() == 0;
        switch (keyCode) {
            // Select / enter toggles the overlays
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Toggles the overlays: visible ones are hidden; hidden ones appear with focus on
                // pause while playing or on play otherwise.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideOverlays();
                } else {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;

            // Left / right only restart the hide timeout
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelOverlayHide();
                scheduleOverlayHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelOverlayHide();
                scheduleOverlayHide();
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                cancelOverlayHide();
                showOverlays();
                scheduleOverlayHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelOverlayHide();
                showOverlays();
                scheduleOverlayHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Starts playback when the media is not playing; every other case with a live
                // player pauses it, so the key alternates between the two.
                if (isFirstPress && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (vlcPlayer.libVlc != null) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop is handled like pause: the media is paused, not stopped, and only when it
                // is playing.
                if (isFirstPress && vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelOverlayHide();
                    showOverlays();
                    scheduleOverlayHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelOverlayHide();
                showOverlays();
                scheduleOverlayHide();
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelOverlayHide();
                showOverlays();
                scheduleOverlayHide();
                findViewById(R.id.exo_ffwd).performClick();
                break;

            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs after onCreate and after every return from the background. Since onStop released the
     * player, playback starts again from the episode in openedStreamId, or the no-channel message
     * appears for an empty list; the screen then goes full screen either way.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
            if (episodes != null && episodes.size() != 0) {
                playEpisode(episodes, openedStreamId);
            } else {
                this.showNoChannelFound();
            }
            this.enterFullscreen();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle after super has filled it discards the saved view state, so a
        // recreated screen rebuilds from the intent extras and the repository alone.
        outState.clear();
    }

    /**
     * Stores the current position in milliseconds under currentSeekTime, then releases the player.
     * The libVlc check skips both when the player was already released.
     */
    @Override
    protected void onStop() {
        if(vlcPlayer != null && vlcPlayer.libVlc != null) {
            long currentPos = vlcPlayer.mediaPlayer.getTime();
            // Persist current position before releasing
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(currentPos));
            seekEditor.apply();
            vlcPlayer.release();
        }
        super.onStop();
    }

    /**
     * Pending episode switches and seeks are cancelled so their runnables cannot reach the player
     * after teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        switchHandler.removeCallbacksAndMessages(null);
        seekHandler.removeCallbacksAndMessages(null);
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    // Enlarges a view slightly while it has focus
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        /**
         * Each axis gets its own 150 ms animator from the current scale to the target, and the two
         * run together.
         */
        private void scaleX(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", scale);
            animator.setDuration(150);
            animator.start();
        }

        private void scaleY(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleY", scale);
            animator.setDuration(150);
            animator.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus grows the view to 107 percent of its size; losing focus returns it to normal
            // size.
            if (hasFocus) {
                Log.e("id is", "" + view.getTag());
                scaleX(1.07f);
                scaleY(1.07f);
            } else if (!hasFocus) {
                scaleX(1.0f);
                scaleY(1.0f);
            }
        }
    }
}
