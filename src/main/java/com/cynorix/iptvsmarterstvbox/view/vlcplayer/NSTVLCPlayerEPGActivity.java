/*
 * Plays a live channel full-screen through VlcVideoPlayer, with an overlay that shows the current
 * and next EPG program, and lets the user change channel with D-pad, channel keys or typed
 * numbers. onCreate reads login and format settings from SharedPreferences, builds the stream base
 * URL, wires the views and decides from the intent whether the channel list is all live streams,
 * recent ones or one category. Each onResume reloads that list into activeChannels, plays the
 * channel whose number is in channelNum and starts the overlay timer. Channel moves update the
 * player's list index at once and delay playback and EPG lookups through Handlers, cancelling
 * earlier pending posts so only the latest request runs. A popup lets the user pick subtitle and
 * audio tracks and shift their delays, and every choice is saved to preferences.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.squareup.picasso.Picasso;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.model.LocalChannel;
import com.cynorix.iptvsmarterstvbox.model.PlayerListItem;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.model.database.HiddenCategory;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEvent;
import com.cynorix.iptvsmarterstvbox.view.player.VlcVideoPlayer;
import com.unloaded.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The activity is its own click listener for every overlay button and the callback target for the
 * file chooser. The surface and navigation callbacks it implements do no work here.
 */
public class NSTVLCPlayerEPGActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    public boolean firstLoad = true;
    private PopupWindow subtitlePopup;
    public long overlayDelay = 2500;
    boolean wasPaused = false;

    SurfaceView videoSurface, subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    VlcVideoPlayer player;
    SurfaceHolder surfaceHolder;
    SeekBar seekBar;
    public boolean keepAspect = true;
    ProgressBar progressBar;
    DatabaseHelper2 epgDatabase;
    RecyclerView channelList;
    ProgressBar loader;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    private SimpleDateFormat timeFormat;
    private ArrayList<PlayerListItem> epgEntries, epgEntriesShown, epgEntriesAll;
    /**
     * filteredChannels is a reused buffer that filterExcluded clears and refills, so any list it
     * returned earlier, such as visibleChannels, changes on the next call. activeChannels is the
     * list that next/prev navigation, number lookup and playChannelAt all index into.
     */
    private ArrayList<StreamItem> filteredChannels, visibleChannels, activeChannels, categoryChannels, unusedChannelsA, unusedChannelsB, unusedChannelsC;
    private ArrayList<HiddenCategory> lockedCategories;

    public String baseUrl;
    /**
     * Holds "0" for all live streams, "-1" for recently watched or a category id. onCreate sets it
     * and onResume reads it to choose which loader fills activeChannels.
     */
    String categoryId = "";
    private SharedPreferences loginPrefs;
    private SharedPreferences openedVideoPrefs;
    private SharedPreferences epgShiftPrefs;
    private SharedPreferences audioDelayPrefs;

    private SharedPreferences subtitleDelayPrefs;

    private SharedPreferences allowedFormatPrefs;
    public String allowedFormat;


    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;

    public View rewindButton;
    public View fastForwardButton;

    public View listButton;
    public View aspectButton;

    public View subtitleButton;
    public View audioButton;

    public ImageView channelLogo;
    public LinearLayout seekTimeLayout;
    public RelativeLayout middleLayout;


    /**
     * Rebuilt by loadRecentChannels on every resume in recent mode and then shared by reference as
     * activeChannels.
     */
    public ArrayList<StreamItem> recentChannels;
    private SharedPreferences currentlyPlayingPrefs;
    /**
     * Both editors are created once in onCreate and reused for every channel change, so each write
     * is a put followed by apply.
     */
    private SharedPreferences.Editor lastChannelEditor;
    private SharedPreferences currentlyPlayingPositionPrefs;
    private SharedPreferences.Editor lastPositionEditor;


    public Context context;
    public boolean channelSwitching = false;
    public boolean overlayVisible = true;

    boolean isReady = false;

    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences currentSubtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;

    /**
     * Starts empty, and loadHiddenCategoryIds appends to this same list and returns it. The
     * assignment in onCreate therefore keeps the same object rather than replacing it.
     */
    private ArrayList<String> hiddenCategoryIds = new ArrayList<>();

    /**
     * Reset to true at the start of every updateEpgDisplay call and cleared only when a current
     * program with a title and non-zero progress is shown.
     */
    public boolean noCurrentProgram = true;

    /**
     * Static, so the reference outlives a single activity instance, but onCreate reassigns it each
     * time before reading the pattern.
     */
    private static SharedPreferences timeFormatPrefs;

    LinearLayout seekOverlay;
    TextView seekOverlayText;
    /**
     * switchHandler delays starting a stream after next/prev, hideHandler auto-hides the overlay,
     * loadHandler delays EPG refreshes and numberHandler commits typed channel digits. Clearing
     * one handler cancels only its own pending work.
     */
    Handler switchHandler;
    Handler hideHandler;
    Handler unusedHandler;
    Handler numberHandler;
    public TextView currentProgramText, currentTimeText, nextProgramText, nextProgramTimeText;
    LinearLayout channelJumpLayout;
    TextView channelJumpText;
    public ArrayList<StreamItem> channels;
    /**
     * Stream id of the channel most recently started by this activity, updated on every channel
     * change path.
     */
    public int currentStreamId;
    Handler loadHandler;
    private DatabaseHelper localDataSource;
    /**
     * Base URL holding the server, port and account credentials. baseUrl is derived from it once
     * in onCreate.
     */
    private String streamBaseUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call stays ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_full_epg);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = NSTVLCPlayerEPGActivity.this;
        //shared prefs
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // Reads the same "loginPrefs" file as loginPrefs; the EPG shift is looked up there under
        // "selectedEPGShift".
        epgShiftPrefs = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        currentlyPlayingPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        lastChannelEditor = currentlyPlayingPrefs.edit();
        currentlyPlayingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        lastPositionEditor = currentlyPlayingPositionPrefs.edit();
        openedVideoPrefs = context.getSharedPreferences("openedVideo", MODE_PRIVATE);

        //uris
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");

        //intents
        Intent intent = getIntent();
        // Missing extras fall back to 0, which for OPENED_CAT_ID selects the all-live list in the
        // mapping at the end of onCreate.
        final int streamID = intent.getIntExtra("OPENED_STREAM_ID", 0);
        // A channel number, not a list position. playChannelAt resolves it with findChannelIndex,
        // so an unknown number, including the default 0 when no channel has that number, plays the
        // first list entry.
        channelNum = intent.getIntExtra("VIDEO_NUM", 0);
        String channelType = intent.getStringExtra("STREAM_TYPE");
        String channelName = intent.getStringExtra("VIDEO_TITLE");
        int openedCatId = intent.getIntExtra("OPENED_CAT_ID", 0);
        String epgChannelId = intent.getStringExtra("EPG_CHANNEL_ID");
        String epgChannelLogo = intent.getStringExtra("EPG_CHANNEL_LOGO");
        // Records the opened stream id. Next/prev overwrite the same key so it tracks the channel
        // that is actually on screen.
        SharedPreferences.Editor editor = openedVideoPrefs.edit();
        editor.putInt("openedVideoID", streamID);
        editor.apply();

        //object and view references
        streamBaseUrl = "http://" + serverUrl + ":" + serverPort + "/live/" + username + "/" + password + "/";
        baseUrl = ToastHelper.prepareStreamUrl(streamBaseUrl);
        epgDatabase = new DatabaseHelper2(this);
        localDataSource = new DatabaseHelper(context);
        switchHandler = new Handler();
        hideHandler = new Handler();
        unusedHandler = new Handler();
        loadHandler = new Handler();
        numberHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextProgramTimeText = findViewById(R.id.tv_next_program_time);
        channelList = findViewById(R.id.my_recycler_view);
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
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);
        surfaceHolder = videoSurface.getHolder();
        // The player is handed the video and subtitle surfaces, the holder, the text display and
        // the seek bar directly, so the surface callbacks below are not needed to drive it.
        player = new VlcVideoPlayer(NSTVLCPlayerEPGActivity.this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);

        //toolbar
        toolbar.inflateMenu(R.menu.menu_search_only);

        //appbar
        appBar.requestFocusFromTouch();

        //time format
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        // The pattern comes from the "timeFormat" preference. Every start-end range on the EPG
        // overlay is formatted with it.
        timeFormat = new SimpleDateFormat(timeFormatPrefs.getString("timeFormat", ""));
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        // Each control gets the shared listener only if the layout contains it. onClick then
        // dispatches on the view id.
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
        fastForwardButton = findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(this);
        }
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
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

        //empty keysets
        epgEntries = new ArrayList<>();
        epgEntriesShown = new ArrayList<>();
        epgEntriesAll = new ArrayList<>();
        filteredChannels = new ArrayList<>();
        visibleChannels = new ArrayList<>();
        activeChannels = new ArrayList<>();
        unusedChannelsA = new ArrayList<>();
        unusedChannelsB = new ArrayList<>();
        unusedChannelsC = new ArrayList<>();
        // Reads category statuses from epgDatabase, so it must run after epgDatabase is built
        // above.
        hiddenCategoryIds = loadHiddenCategoryIds();

        // Maps the intent value to the string key onResume checks. For example openedCatId 12
        // gives "12", which loads that category's live streams.
        if (openedCatId == 0) {
            categoryId = "0"; //live
        } else if (openedCatId == -1) {
            categoryId = "-1"; //recent
        } else {
            categoryId = String.valueOf(openedCatId); //by category
        }
    }

    /**
     * Replaces activeChannels with the database result for this category. If epgDatabase is null,
     * activeChannels takes whatever categoryChannels held before, which is null on the first call,
     * and onResume then shows the no-channel message.
     */
    public void loadCategoryChannels(String catId) { //gets from db
        if (epgDatabase != null) {
            categoryChannels = epgDatabase.getStreamsByCategory(catId, "live");
        }
        activeChannels = categoryChannels;
    }

    /**
     * Scans the channel's EPG events in list order and shows the first one
     * ToastHelper.isCurrentProgram reports as running, plus the entry right after it as the next
     * program. The channel logo is only refreshed when a current program is found. Any path that
     * finds nothing ends in showNoProgram.
     */
    public void updateEpgDisplay(String id, String logo) { //show data from db
        noCurrentProgram = true;
        if (epgDatabase != null) {
            if (epgShiftPrefs != null) {
                String timeShift = epgShiftPrefs.getString("selectedEPGShift", "");
                if (id != null && !id.equals("")) {
                    ArrayList<EpgEvent> events = epgDatabase.getEpg(id);
                    if (events != null) {
                        for (int i = 0; i < events.size(); i++) {
                            String startTime = events.get(i).getStart();
                            String endTime = events.get(i).getStop();
                            String title = events.get(i).getTitle();
                            // Start and stop strings are converted to timestamps by ToastHelper,
                            // and the same values feed the progress and the formatted time range.
                            Long startL = ToastHelper.parseTimestamp(startTime);
                            Long endL = ToastHelper.parseTimestamp(endTime);
                            if (ToastHelper.isCurrentProgram(startL, endL, this)) {
                                int progress = ToastHelper.getPercentageLeft(startL, endL, this);
                                // A zero percentage left skips this event and the loop moves on to
                                // the next one instead of breaking.
                                if (progress != 0) {
                                    // Turns the remaining share into elapsed progress. For example
                                    // 30 percent left gives a bar at 70. When 100 percent is left
                                    // the result is 0, and the else branch ends the scan with no
                                    // program shown.
                                    progress = 100 - progress;
                                    if (progress != 0 && title != null && !title.equals("")) {
                                        noCurrentProgram = false;
                                        progressBar.setProgress(progress);
                                        currentProgramText.setText("Now: " + title);
                                        currentTimeText.setText(timeFormat.format(startL) + " - " + timeFormat.format(endL));
                                        if (logo != null && !logo.equals("")) {
                                            Picasso.with(context).load(logo).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            channelLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                        }
                                        // The next program is taken as the following list entry,
                                        // so this relies on events being in time order.
                                        if (i + 1 < events.size()) { //if there is a next program in the list
                                            String startTimeNext = events.get(i + 1).getStart();
                                            String endTimeNext = events.get(i + 1).getStop();
                                            String titleNext = events.get(i + 1).getTitle();
                                            Long startLNext = ToastHelper.parseTimestamp(startTimeNext);
                                            Long endLNext = ToastHelper.parseTimestamp(endTimeNext);
                                            nextProgramTimeText.setText(timeFormat.format(startLNext) + " - " + timeFormat.format(endLNext));
                                            nextProgramText.setText("Next: " + titleNext);
                                        } else {
                                            nextProgramText.setText("Next: No Program Found");
                                        }
                                        break;
                                    } else {
                                        noCurrentProgram = true;
                                        break;
                                    }
                                }
                            }

                        }
                    } else {
                        noCurrentProgram = true;
                    }
                } else {
                    noCurrentProgram = true;
                }
            }
        }
        // Covers a null database or prefs, an empty id, a null event list and a scan that found no
        // current program.
        if (noCurrentProgram) {
            showNoProgram();
        }
    }

    /**
     * Clears the bar and shows the not-found texts for both the current and next program.
     */
    private void showNoProgram() {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: No Program Found");
        currentTimeText.setText("");
        nextProgramText.setText("Next: No Program Found");
        nextProgramTimeText.setText("");
    }

    /**
     * Placeholder shown while a delayed updateEpgDisplay is pending after a channel change.
     */
    private void showLoadingProgram() {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: Loading...");
        currentTimeText.setText("");
        nextProgramText.setText("Next: Loading...");
        nextProgramTimeText.setText("");
    }

    /**
     * Hides the overlay 7000 ms after the call. Callers always cancel first, so each user action
     * restarts the countdown instead of stacking several hides.
     */
    private void scheduleOverlayHide() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        }, 7000);
    }

    /**
     * Passing null removes every pending runnable on hideHandler, so the overlay stays up until
     * the next schedule.
     */
    private void cancelOverlayHide() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Swaps the visible button to pause, used after playback starts.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the visible button to play, used after playback pauses.
     */
    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the player's index back one with wrap-around. For example, with 5 channels index 0
     * becomes 4. It only changes the index; the caller reads it back and starts the stream.
     */
    private void playPreviousChannel() {
        int index = player.getListIndex();
        if (index == 0) {
            player.setListIndex(activeChannels.size() - 1);
        } else {
            player.setListIndex(index - 1);
        }
    }

    /**
     * Moves forward with wrap-around. For example, with 5 channels index 4 becomes 0, and index 2
     * becomes 3.
     */
    private void playNextChannel() {
        int index = player.getListIndex();
        if (index == activeChannels.size() - 1) {
            player.setListIndex(0);
        } else {
            player.setListIndex(index + 1);
        }
    }

    /**
     * Returns true when reading external storage is allowed, including before Android M, where no
     * runtime check exists. On M and later, when the permission is missing, it starts a request
     * with code 1 and returns false, so openFilePicker opens nothing on that call.
     */
    public boolean checkStoragePermission() {
        boolean check = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                check = true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.v("TAG", "Permission is granted");
            check = true;
        }
        return check;
    }

    /**
     * Hides the overlay and video surface and shows the not-found text in the status area instead.
     */
    public void showNoChannel() {
        hideOverlay();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));

    }

    /**
     * Linear scan for the first channel whose number parses to num. It falls back to index 0 when
     * none matches. For example, with numbers "101","102","105", num 102 gives 1 and num 7 gives
     * 0. A non-numeric number string throws NumberFormatException.
     */
    public int findChannelIndex(ArrayList<StreamItem> channels, int num) {
        int index = 0;
        for (int i = 0; i < channels.size(); i++) {
            if (Integer.parseInt(channels.get(i).getNum()) == num) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Keeps channels whose category id is not in exclusions, preserving order. For example,
     * categories ["3","5","3"] with exclusions ["5"] keep the first and third. The returned list
     * is the shared filteredChannels field, not a new list.
     */
    private ArrayList<StreamItem> filterExcluded(ArrayList<StreamItem> unfiltered, ArrayList<String> exclusions) {
        boolean excluded;
        filteredChannels.clear();
        for (StreamItem channel : unfiltered) {
            excluded = false;
            for (String exclusion : exclusions) {
                if (channel.getCategoryId().equals(exclusion)) {
                    excluded = true;
                    break;
                }
            }
            if (!excluded) {
                filteredChannels.add(channel);
            }
        }
        return filteredChannels;
    }

    /**
     * True as soon as any channel belongs to an excluded category. The inner break plus the outer
     * check stop both loops at the first hit. Empty input gives false.
     */
    private boolean containsAnyId(ArrayList<StreamItem> unfiltered, ArrayList<String> exclusions) {
        boolean contains = false;
        for (StreamItem channel : unfiltered) {
            for (String exclusion : exclusions) {
                if (channel.getCategoryId().equals(exclusion)) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                break;
            }
        }
        return contains;
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("ResourceType")
    private void showSubtitleAudioPopup(Context mContext) {
        if (player == null || player.libVlc == null || !player.mediaPlayer.isPlaying()) {
            return;
        }
        int audioTrackCount = 0;
        int subtitleTrackCount = 0;

        //layout
        final RadioGroup rg = findViewById(R.id.subtitle_radio_group);
        @SuppressWarnings("ConstantConditions")
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);

        assert layoutInflater != null;
        @SuppressLint("InflateParams")
        View layout = layoutInflater.inflate(R.layout.subtitle_layout, rg);


        // Full-screen and focusable so the D-pad moves between the popup's radio buttons instead
        // of the player controls.
        subtitlePopup = new PopupWindow(mContext);
        subtitlePopup.setContentView(layout);
        subtitlePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        subtitlePopup.setFocusable(true);

        // Dismissing the popup can bring the system bars back, so they are hidden again here.
        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (player != null) {
                    player.hideSystemUi();
                }
            }
        });

        RelativeLayout rl = layout.findViewById(R.id.rl_subtitle_layout);
        RadioGroup subtitleView = layout.findViewById(R.id.subtitle_radio_group);
        RadioGroup audioView = layout.findViewById(R.id.audio_radio_group);
        noAudioTrackText = layout.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = layout.findViewById(R.id.tv_no_subtitle_track);
        audioDelayPlus = layout.findViewById(R.id.audio_delay_plus);
        audioDelayText = layout.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = layout.findViewById(R.id.audio_delay_minus);
        subtitleDelayPlus = layout.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = layout.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = layout.findViewById(R.id.subtitle_delay_minus);
        browseSubtitleButton = layout.findViewById(R.id.bt_browse_subtitle);


        //preference
        currentSubtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
        String currentSubtitleTrack = currentSubtitleTrackPrefs.getString("currentSubtitleTrack", "");
        audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
        String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");


        //subtitle
        if (player != null && VlcVideoPlayer.spuTracks != null && VlcVideoPlayer.spuTracks.length > 0) {
            for (int i = 0; i < VlcVideoPlayer.spuTracks.length; i++) {
                subtitleTrackCount = 1;

                RadioButton radioButton = new RadioButton(mContext);
                radioButton.setText(VlcVideoPlayer.spuTracks[i].name);
                if (VlcVideoPlayer.spuTracks[i].id == -1) {
                    radioButton.setId(111111);
                } else {
                    radioButton.setId(VlcVideoPlayer.spuTracks[i].id);
                }
                radioButton.setTextSize(18);
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setPadding(20, 10, 0, 0);

                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                //show with selected subtitle
                if (currentSubtitleTrack != null) {
                    // Pre-checks the saved track by comparing id strings. For example, a stored
                    // "3" checks the track with id 3. This happens before the group listener is
                    // attached, so the pre-check neither saves nor dismisses.
                    if (currentSubtitleTrack.equals(String.valueOf(VlcVideoPlayer.spuTracks[i].id))) {
                        radioButton.setChecked(true);
                    }
                }
                subtitleView.addView(radioButton);
            }
        }

        //audio
        if (player != null && VlcVideoPlayer.audioTracks != null && VlcVideoPlayer.audioTracks.length > 0) {
            for (int i = 0; i < VlcVideoPlayer.audioTracks.length; i++) {
                audioTrackCount = 1;
                RadioButton radioButton = new RadioButton(mContext);
                radioButton.setText(VlcVideoPlayer.audioTracks[i].name);
                if (VlcVideoPlayer.audioTracks[i].id == -1) {
                    radioButton.setId(1111111);
                } else {
                    radioButton.setId(VlcVideoPlayer.audioTracks[i].id);
                }
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setTextSize(18);
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                //show with selected audio
                if (currentAudioTrack != null) {
                    if (currentAudioTrack.equals(String.valueOf(VlcVideoPlayer.audioTracks[i].id))) {
                        radioButton.setChecked(true);
                    }
                }
                audioView.addView(radioButton);
            }
        }


        // The no-track labels are looked up in the inflated layout and may be absent, hence the
        // null checks.
        if (subtitleTrackCount == 0) {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }

        if (audioTrackCount == 0) {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }

        // Shows the current delays and also writes them back to their preference files.
        updateDelayText("audio");
        updateDelayText("subtitle");

        // Each press adds or subtracts 50000 in the player's delay unit. updateDelayText divides
        // by 1000, so the label moves in 50 ms steps.
        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustAudioDelay(50000);
            }
        });

        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustAudioDelay(-50000);
            }
        });

        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSubtitleDelay(50000);
            }
        });

        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSubtitleDelay(-50000);
            }
        });

        // Saves the choice, applies it to the player and closes the popup after 500 ms. For
        // example, tapping the button with id 111111 stores "-1" and calls setSubtitleTrack(-1).
        subtitleView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                subtitleTrackEditor = currentSubtitleTrackPrefs.edit();
                if (checkedId == 111111) {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    player.setSubtitleTrack(-1);
                } else {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                    player.setSubtitleTrack(checkedId);
                }
                subtitleTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });

        // Same flow for audio, with 1111111 standing for track -1.
        audioView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                audioTrackEditor = audioTrackPrefs.edit();
                if (checkedId == 1111111) {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                    player.setAudioTrack(-1);
                } else {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                    player.setAudioTrack(checkedId);
                }
                audioTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });

        // Tapping the outer layout closes the popup.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitlePopup.dismiss();
            }
        });

        // Opens the storage file chooser, which first needs the read permission.
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });


        // Gives the popup a background drawable before it is shown centred on screen.
        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        subtitlePopup.showAtLocation(layout, Gravity.CENTER_HORIZONTAL, 0, 0);


    }

    /**
     * Reads the current subtitle delay, adds delta and writes it back, with no upper or lower
     * limit. For example, -50000 plus 50000 gives 0, shown as "0 ms".
     */
    public void adjustSubtitleDelay(long delta) {
        long delay = player.mediaPlayer.getSpuDelay() + delta;
        player.mediaPlayer.setSpuDelay(delay);
        updateDelayText("subtitle");
    }


    /**
     * Same read-add-write for the audio delay, then refreshes the label and the saved value.
     */
    public void adjustAudioDelay(long delta) {
        long delay = player.mediaPlayer.getAudioDelay() + delta;
        player.mediaPlayer.setAudioDelay(delay);
        updateDelayText("audio");
    }

    /**
     * For "audio" or "subtitle" it formats the player's delay divided by 1000 with integer
     * division, so 150000 becomes "150 ms" and -1500 becomes "-1 ms", and it stores the raw value
     * as a string. The callers in this activity only pass those two types. Any other type resets
     * both labels to "0 ms" without touching prefs.
     */
    private void updateDelayText(String type) {
        String delay;
        if (type.equals("audio")) {
            delay = String.valueOf("") + String.valueOf(player.mediaPlayer.getAudioDelay() / 1000) + " ms";
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            audioDelayText.setText(delay);
        } else if (type.equals("subtitle")) {
            delay = String.valueOf("") + String.valueOf(player.mediaPlayer.getSpuDelay() / 1000) + " ms";
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();

            subtitleDelayText.setText(delay);
        } else {
            delay = String.valueOf("") + "0 ms";
            subtitleDelayText.setText(delay);
            audioDelayText.setText(delay);
        }
    }

    /**
     * The dialog starts at the external storage root. Its results arrive through the FileCallback
     * methods below.
     */
    public void openFilePicker() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    /**
     * Loads all live streams. Filtering by hidden categories applies only when the
     * parental-control count is positive. If hiddenCategoryIds is null, activeChannels takes
     * whatever visibleChannels already held, which is empty at first.
     */
    public void loadLiveChannels() {

        int hiddenCategoryCount = epgDatabase.getParentalControlCount();
        channels = epgDatabase.getStreamsByCategory("0", "live");
        if (hiddenCategoryCount > 0 && channels != null) {
            if (hiddenCategoryIds != null) {
                visibleChannels = filterExcluded(channels, hiddenCategoryIds);
            }
            activeChannels = visibleChannels;
        } else {
            activeChannels = channels;
        }
    }


    /**
     * Starts from a fresh empty list, so when no recent channel resolves, activeChannels is empty
     * and onResume shows the no-channel message.
     */
    public void loadRecentChannels() {
        recentChannels = new ArrayList<>();
        loadLocalChannels();
        activeChannels = recentChannels;
    }

    /**
     * Turns each recent local entry into a full stream record by category and stream id. Entries
     * no longer in the stream database are dropped, and the rest keep their recent order.
     * recentChannels is replaced only when at least one entry resolved.
     */
    public void loadLocalChannels() {
        if (localDataSource != null) {
            ArrayList<LocalChannel> localChannels = localDataSource.getRecentChannels("live");
            ArrayList<StreamItem> channels = new ArrayList<>();
            for (LocalChannel localChannel : localChannels) {
                DatabaseHelper2 db = new DatabaseHelper2(context);
                StreamItem entry = db.getStream(localChannel.getCategoryId(), String.valueOf(localChannel.getStreamId()));
                if (entry != null) {
                    channels.add(entry);
                }
            }
            if (channels != null && channels.size() != 0) {
                recentChannels = channels;
            }
        }
    }

    /**
     * The overlay is these three views. showOverlay and hideOverlay always switch them together,
     * and other checks read the top box or controls to decide whether it is up.
     */
    public void showOverlay() {

        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Stretches the video surface to fill its parent, hides the settings panel and shows the
     * overlay with a fresh hide timer. Focus goes to pause while playing and to play otherwise.
     * The libVlc null check covers resumes where no channel was found and no stream was started.
     */
    public void setupPlayerView() {
        player.hideSystemUi();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(lp);
        settingsLayout.setVisibility(View.GONE);
        player.setPaused(autoPlay);
        cancelOverlayHide();
        showOverlay();
        scheduleOverlayHide();
        if (player.libVlc != null && player.mediaPlayer.isPlaying()) { // no player when no channel was found
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * No work here: the player received the surface holder in its constructor.
     */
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
     * Focus effect for the popup's radio buttons. Gaining focus scales the view to 107 percent on
     * both axes and losing it scales back to 100 percent, each over 150 ms.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View target;

        public FocusScaleListener(View target) {
            this.target = target;
        }

        /**
         * X and Y use separate animators started together, so both axes move in step.
         */
        private void animateScaleX(float targetScale) {

            ObjectAnimator anim = ObjectAnimator.ofFloat(target, "scaleX", targetScale);
            anim.setDuration(150);
            anim.start();
        }

        private void animateScaleY(float targetScale) {

            ObjectAnimator anim = ObjectAnimator.ofFloat(target, "scaleY", targetScale);
            anim.setDuration(150);
            anim.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Logs the tag of the view that gained focus.
                Log.e("id is", "" + target.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }

    /**
     * Appends the id of every category whose status is "1" to hiddenCategoryIds and returns that
     * same list. It does not clear the list first, so a second call would append again; duplicates
     * do not change filtering results.
     */
    private ArrayList<String> loadHiddenCategoryIds() {
        lockedCategories = epgDatabase.getCategoryStatuses();
        if (lockedCategories != null) {
            for (HiddenCategory category : lockedCategories) {
                if (category.getStatus().equals("1")) {
                    hiddenCategoryIds.add(category.getCategoryId());
                }
            }
        }
        return hiddenCategoryIds;
    }

    /**
     * The first back press only hides a visible overlay. The next one leaves with the same fade
     * transition used on entry.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideOverlay();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Plays the channel with number channelNum from dataList, or the first entry when that number
     * is absent. It saves the stream id and list position, starts the stream at once and resets
     * the player's retry state. It shows loading text and fills the EPG 300 ms later. An empty or
     * null list returns without changes.
     */
    private void playChannelAt(final ArrayList<StreamItem> dataList, final int channelNum) {
        if (dataList == null || dataList.size() <= 0) {
            return;
        }

        final int index = findChannelIndex(dataList, channelNum);
        String name = dataList.get(index).getName();
        String number = dataList.get(index).getNum();
        // Stream ids are stored as strings and must parse as integers here and in every other
        // channel-change path.
        final int streamId = Integer.parseInt(dataList.get(index).getStreamId());
        final String id = dataList.get(index).getEpgChannelId();
        final String logo = dataList.get(index).getStreamIcon();
        player.setListIndex(index);
        if (lastChannelEditor != null) {
            lastChannelEditor.putString("currentlyPlayingVideo", String.valueOf(dataList.get(index).getStreamId()));
            lastChannelEditor.apply();
        }
        if (lastPositionEditor != null) {
            lastPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
            lastPositionEditor.apply();
        }


        currentStreamId = streamId;
        player.setTitle(number + " - " + name);
        player.startPlayer(baseUrl, streamId, allowedFormat, autoPlay);
        player.retryCount = 0;
        player.retrying = false;
        // Drops any EPG refresh still pending for an earlier channel, so a stale update cannot
        // overwrite this channel's overlay.
        loadHandler.removeCallbacksAndMessages(null);
        showLoadingProgram();
        loadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateEpgDisplay(id, logo);
            }
        }, 300);

        hideOverlay();

    }


    /**
     * Number of the channel to play on resume. Next/prev and number entry update it, so returning
     * to the activity resumes the last channel watched rather than the one from the intent.
     */
    private int channelNum = 0;

    /**
     * Reloads the channel list on every resume, so hidden-category changes made elsewhere take
     * effect, then replays channelNum. setupPlayerView runs afterwards even when no channel was
     * found.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.hideSystemUi();
        }
        // The three branches differ only in which loader fills activeChannels; the
        // play-or-show-empty step is the same.
        if (categoryId != null && !categoryId.equals("") && categoryId.equals("0")) { //live
            loadLiveChannels();

            if (activeChannels != null && activeChannels.size() != 0) {
                playChannelAt(activeChannels, channelNum);
            } else {
                showNoChannel();
            }
        } else if (categoryId != null && !categoryId.equals("") && categoryId.equals("-1")) { //recent
            loadRecentChannels();
            if (activeChannels != null && activeChannels.size() != 0) {
                playChannelAt(activeChannels, channelNum);
            } else {
                showNoChannel();
            }
        } else { //by category
            loadCategoryChannels(categoryId);
            if (activeChannels != null && activeChannels.size() != 0) {
                playChannelAt(activeChannels, channelNum);
            } else {
                showNoChannel();
            }
        }
        setupPlayerView();
    }

    /**
     * Leaving the foreground pauses playback and shows the play button. It also marks wasPaused
     * and restarts the overlay timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
        cancelOverlayHide();
        showOverlay();
        scheduleOverlayHide();
        // libVlc is null when no channel was ever started, so there is nothing to pause.
        if (player.libVlc != null && pauseButton != null) {
            player.mediaPlayer.pause();
            showPlayButton();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    /**
     * Passes autoPlay to the player before the activity stops.
     */
    @Override
    protected void onStop() {
        player.setPaused(autoPlay);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cancels pending channel starts and digit commits so they cannot run against a released
     * player, then releases it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        switchHandler.removeCallbacksAndMessages(null);
        numberHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.releasePlayer();
        }
    }

    /**
     * Field initializers run at construction, so autoPlay is already true when onCreate and
     * onResume use it, although it is declared down here.
     */
    public boolean autoPlay = true;

    /**
     * For the playback buttons, a press while the controls are hidden only reveals the overlay and
     * restarts its timer. The action runs only when the controls are already visible, so a
     * remote's first press never acts by surprise.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    if (player.libVlc != null && pauseButton != null) {
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    if (player.libVlc != null && playButton != null) {
                        player.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;

            // Moves the index forward at once and updates the title, but starts the stream 1500 ms
            // later. Any earlier pending start is cancelled, so pressing next three times quickly
            // plays only the third channel. The EPG refresh waits 300 ms, and the stream id and
            // position are saved for later resumes.
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    if (player.mediaPlayer != null) {
                        nextButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        channelSwitching = true;
                        playNextChannel();
                        final int index = player.getListIndex();
                        // The bound check keeps index within activeChannels when that list is
                        // non-null.
                        if (activeChannels != null && index <= activeChannels.size() - 1) {
                            String name = activeChannels.get(index).getName();
                            String number = activeChannels.get(index).getNum();
                            String streamId = activeChannels.get(index).getStreamId();
                            // Keeps channelNum in step so onResume returns to this channel.
                            channelNum = Integer.parseInt(number);
                            player.setTitle(number + " - " + name);

                            SharedPreferences.Editor editor = openedVideoPrefs.edit();
                            editor.putInt("openedVideoID", Integer.parseInt(streamId));
                            editor.apply();

                            switchHandler.postDelayed(new Runnable() {
                                public void run() {
                                    // Reads the stream id from activeChannels when it fires, using
                                    // the index captured at press time.
                                    player.startPlayer(baseUrl, Integer.parseInt(activeChannels.get(index).getStreamId()), allowedFormat, autoPlay);
                                    player.retryCount = 0;
                                    player.retrying = false;
                                }
                            }, 1500);
                            loadHandler.removeCallbacksAndMessages(null);
                            showLoadingProgram();
                            loadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateEpgDisplay(activeChannels.get(index).getEpgChannelId(), activeChannels.get(index).getStreamIcon());
                                }
                            }, 300);
                            currentStreamId = Integer.parseInt(activeChannels.get(index).getStreamId());
                            if (lastChannelEditor != null) {
                                lastChannelEditor.putString("currentlyPlayingVideo", String.valueOf(activeChannels.get(index).getStreamId()));
                                lastChannelEditor.apply();
                            }
                            if (lastPositionEditor != null) {
                                lastPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                lastPositionEditor.apply();
                            }
                        }


                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
            // Mirror of the next branch, moving backward with wrap-around from index 0 to the last
            // entry.
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    if (player.mediaPlayer != null) {
                        prevButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        playPreviousChannel();
                        channelSwitching = true;
                        final int index = player.getListIndex();
                        if (activeChannels != null && index <= activeChannels.size() - 1) {
                            String name = activeChannels.get(index).getName();
                            String number = activeChannels.get(index).getNum();
                            String streamId = activeChannels.get(index).getStreamId();
                            channelNum = Integer.parseInt(number);
                            player.setTitle(number + " - " + name);
                            SharedPreferences.Editor editor = openedVideoPrefs.edit();
                            editor.putInt("openedVideoID", Integer.parseInt(streamId));
                            editor.apply();
                            switchHandler.postDelayed(new Runnable() {
                                public void run() {
                                    player.startPlayer(baseUrl, Integer.parseInt(activeChannels.get(index).getStreamId()), allowedFormat, autoPlay);
                                    player.retryCount = 0;
                                    player.retrying = false;
                                }
                            }, 1500);
                            loadHandler.removeCallbacksAndMessages(null);
                            showLoadingProgram();
                            loadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateEpgDisplay(activeChannels.get(index).getEpgChannelId(), activeChannels.get(index).getStreamIcon());
                                }
                            }, 300);
                            currentStreamId = Integer.parseInt(activeChannels.get(index).getStreamId());
                            if (lastChannelEditor != null) {
                                lastChannelEditor.putString("currentlyPlayingVideo", String.valueOf(activeChannels.get(index).getStreamId()));
                                lastChannelEditor.apply();
                            }
                            if (lastPositionEditor != null) {
                                lastPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                lastPositionEditor.apply();
                            }
                        }

                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;


            // Shows or hides the app bar whether or not the overlay is visible, then gives it
            // focus.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;


            // The aspect ratio changes only while a stream is playing.
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                        player.toggleAspectRatio();
                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
            // The popup opens only on a press with the controls visible, and
            // showSubtitleAudioPopup itself refuses when nothing is playing.
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    showSubtitleAudioPopup(context);
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
        }
    }

    /**
     * Swaps only between GONE and VISIBLE; an INVISIBLE view is left as it is.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Collects digits across key presses until the commit timer fires, then is emptied for the
     * next entry.
     */
    StringBuilder channelNumberBuffer = new StringBuilder();

    /**
     * Most remote keys are handled on release and return true to consume them. Unlisted keys go to
     * the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A repeat count of 0 marks the first event of a press, which separates a tap from a held
        // key.
        boolean isFirstPress = event.getRepeatCount() == 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Each digit cancels the previous commit and arms a new 3000 ms one. For example,
                // typing 1, 0, 5 within 3 seconds of each other looks up "105" once, 3 s after the
                // 5.
                numberHandler.removeCallbacksAndMessages(null);
                if (keyCode == KeyEvent.KEYCODE_0) {
                    channelNumberBuffer.append(0);
                } else if (keyCode == KeyEvent.KEYCODE_1) {
                    channelNumberBuffer.append(1);
                } else if (keyCode == KeyEvent.KEYCODE_2) {
                    channelNumberBuffer.append(2);
                } else if (keyCode == KeyEvent.KEYCODE_3) {
                    channelNumberBuffer.append(3);
                } else if (keyCode == KeyEvent.KEYCODE_4) {
                    channelNumberBuffer.append(4);
                } else if (keyCode == KeyEvent.KEYCODE_5) {
                    channelNumberBuffer.append(5);
                } else if (keyCode == KeyEvent.KEYCODE_6) {
                    channelNumberBuffer.append(6);
                } else if (keyCode == KeyEvent.KEYCODE_7) {
                    channelNumberBuffer.append(7);
                } else if (keyCode == KeyEvent.KEYCODE_8) {
                    channelNumberBuffer.append(8);
                } else if (keyCode == KeyEvent.KEYCODE_9) {
                    channelNumberBuffer.append(9);
                }
                channelJumpText.setText(channelNumberBuffer.toString());
                channelJumpLayout.setVisibility(View.VISIBLE);
                numberHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String fullNumber = channelNumberBuffer.toString();
                        channelJumpText.setText("");
                        channelJumpLayout.setVisibility(View.GONE);
                        // Looks up live streams by the typed number, then clears the buffer so the
                        // next entry starts fresh whatever the result.
                        ArrayList<StreamItem> foundChannels = epgDatabase.getStreamsByNumber(fullNumber, "live");
                        channelNumberBuffer.setLength(0);
                        if (foundChannels != null && foundChannels.size() != 0) {
                            // a channel that belongs to one of the listed categories is not played
                            boolean playable = epgDatabase.getParentalControlCount() > 0 && foundChannels != null && hiddenCategoryIds != null
                                    ? !containsAnyId(foundChannels, hiddenCategoryIds) : true;
                            // When nothing is hidden or no found channel is in a hidden category,
                            // the first match plays. Otherwise the not-found message shows for
                            // 1000 ms, the same as when nothing matched.
                            if (playable) {
                                cancelOverlayHide(); // show user controls
                                showOverlay();
                                scheduleOverlayHide();
                                String id = foundChannels.get(0).getStreamId();
                                String name = foundChannels.get(0).getName();
                                String epgChannelId = foundChannels.get(0).getEpgChannelId();
                                String epgChannelLogo = foundChannels.get(0).getStreamIcon();

                                // Parsing drops leading zeros, so "007" gives 7. The list index
                                // comes from findChannelIndex on activeChannels, which falls back
                                // to 0 when the number is outside the current list. Next/prev then
                                // step from the first entry.
                                channelNum = Integer.parseInt(fullNumber);
                                player.setListIndex(findChannelIndex(activeChannels, channelNum));
                                player.setTitle(fullNumber + " - " + name);
                                player.startPlayer(baseUrl, Integer.parseInt(id), allowedFormat, autoPlay);
                                player.retryCount = 0;
                                player.retrying = false;
                                showLoadingProgram();
                                // The EPG is filled at once here, unlike the delayed refresh in
                                // the other channel-change paths.
                                updateEpgDisplay(epgChannelId, epgChannelLogo);
                                currentStreamId = Integer.parseInt(id);
                                if (lastChannelEditor != null) {
                                    lastChannelEditor.putString("currentlyPlayingVideo", id);
                                    lastChannelEditor.apply();
                                }
                                foundChannels.clear();
                            } else {
                                channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                channelJumpLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        channelJumpText.setText("");
                                        channelJumpLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }
                        } else {
                            channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                            channelJumpLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    channelJumpText.setText("");
                                    channelJumpLayout.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    }
                }, 3000);
                break;
            // Left and right only extend the timer of an overlay that is already up; they do not
            // reveal it.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelOverlayHide();
                scheduleOverlayHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelOverlayHide();
                scheduleOverlayHide();
                break;
            // The overlay is shown before performClick, so the prev branch sees visible controls
            // and switches channel instead of only revealing the overlay.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            // Same as down, but switching to the next channel.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_next).performClick();
                break;
            // Only acts when the overlay is hidden: it reveals it and focuses pause or play to
            // match the playback state.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() != View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            // Toggles playback. A first press while paused plays. Any other case with a player
            // pauses, including repeated events of a held key, which pause even when already
            // paused.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (player.libVlc != null && isFirstPress && !player.mediaPlayer.isPlaying()) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (player.libVlc != null) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            // Both stop and pause keys only pause, and only on a first press while playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstPress && player.libVlc != null && player.mediaPlayer.isPlaying()) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            // Delegates to the rewind button's click listener after revealing the overlay.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_rew).performClick();
                break;
            // Delegates to the fast-forward button's click listener after revealing the overlay.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            // Plays only on a first press while paused; other cases are consumed with no effect.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress && player.libVlc != null && !player.mediaPlayer.isPlaying()) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;

            // Keys not listed, such as back, keep their default behaviour.
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Channel keys are handled on press, so a held key repeats next or prev. Each repeat cancels
     * the pending start, so only the final channel starts 1500 ms after the last repeat.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isFirstPress = event.getRepeatCount() == 0;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

}
