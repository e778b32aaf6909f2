/*
 * Runs a TV-style live channel player: a side list of channels from the local database, a video
 * surface driven by VlcPlayer, a now/next strip and a four-slot programme guide, all steered by
 * touch, D-pad, channel and digit keys. onCreate builds the category ring (All at index 0,
 * Favourites at 1, optional Uncategorised last) and picks the starting category, and onResume
 * loads that category's streams and starts playStream. The list, next/prev buttons and typed
 * channel numbers all switch channels the same way: initPlayer on VlcPlayer, a 300 ms now/next
 * refresh through playbackHandler, and a 500 ms guide load through epgHandler. The shared fields
 * fullscreenMode, visibleStreams, categoryId and currentStreamId tie the list, the fullscreen
 * overlay and the saved "currently playing" preferences together.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.model.database.HiddenCategory;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEvent;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.FavouriteItem;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppState;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.cynorix.iptvsmarterstvbox.view.adapter.ChannelAdapter;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer;
import com.unloaded.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NSTVLCPlayerSkyActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, com.afollestad.materialdialogs.folderselector.FileChooserDialog.FileCallback {

    /**
     * Static, so these two preference handles outlive any single instance; timeFormatPrefs
     * supplies the SimpleDateFormat pattern built in onCreate, and downloadStatusPrefs is re-read
     * before each recording request.
     */
    private static SharedPreferences timeFormatPrefs, downloadStatusPrefs;
    public RelativeLayout middleLayout;
    public ArrayList<StreamItem> allStreams;
    public ArrayList<StreamItem> favouriteStreams;
    public String allowedFormat;
    public RelativeLayout categoriesView;
    public TextView categoryLabel;
    ProgressBar epgProgressBar, listLoadingBar, loaderBar;
    private ArrayList<CategoryItem> categoryItems;
    Toolbar toolbar;
    SearchView searchView;
    TextView noStreamText, noRecordText;
    public TextView currentTimeText, nextProgramText, nextProgramTimeText;
    AppBarLayout appBarLayout;
    public Context appContext;
    LinearLayout noGuideLayout, epgLoaderLayout;
    public String currentEpgChannelId;
    /**
     * Id of the stream last started here; a list click on a row with this same id enters
     * fullscreen instead of restarting playback.
     */
    public int currentStreamId;
    //for time
    TextView clockDateText, clockTimeText;
    TextView videoWidthText, videoHeightText, videoMarginText, noAudioTrackText, noSubtitleTrackText, audioDelayText, subtitleDelayText;

    View audioDelayPlus, audioDelayMinus, subtitleDelayPlus, subtitleDelayMinus;
    Button browseSubtitleButton;
    LinearLayout channelJumpLayout;
    TextView channelJumpText;
    /**
     * Digits typed in fullscreen, captured when the 3 s input pause ends; restoreLayout later uses
     * it to select the jumped-to row by channel number.
     */
    String jumpNumber;
    RelativeLayout settingsLayout, playerLayout;
    LinearLayout hideLayout1, hideLayout4;
    RelativeLayout hideLayout5, hideLayout6, footerLayout, videoBoxLayout;
    TextView epg1Date, epg2Date, epg3Date, epg4Date, epg1Program, epg2Program, epg3Program, epg4Program;
    LinearLayout epg1Box, epg2Box, epg3Box, epg4Box;
    public String streamBaseUrl;
    /**
     * Shared, reused list of category ids whose status is "1"; loadHiddenCategoryIds clears and
     * refills this same object, so every holder of the reference sees the latest contents.
     */
    private ArrayList<String> hiddenCategoryIds = new ArrayList<String>();
    private ArrayList<HiddenCategory> lockedCategories;
    private ArrayList<FavouriteItem> filteredLiveStreams;
    private DatabaseHelper favouritesDb;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    //for sub titles
    private PopupWindow trackPopup;
    private SharedPreferences.Editor subtitleTrackEditor, audioTrackEditor, subtitleDelayEditor, audioDelayEditor;
    private TextView playerOverlayInfo;
    private int selectedIndex = 0;
    public View playButton, pauseButton, nextButton, prevButton, listButton, aspectButton, subtitleButton, audioButton;
    VlcPlayer vlcPlayer;
    boolean isLoaded = false;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface, subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText, debugText;
    @BindView(R.id.rl_toolbar)
    RelativeLayout rlToolbar;
    SeekBar vlcSeekBar;
    public EditText searchEditText;
    public ImageView channelLogo;
    public TextView currentProgramText;
    public LinearLayout seekbarTimeLayout;
    ChannelAdapter channelAdapter;
    boolean navigationEnabled = true;
    /**
     * Set just before the search view is collapsed so the query-change callback that the collapse
     * fires returns early once instead of refiltering the list.
     */
    boolean skipQueryChange = false;
    boolean noResultsShown = false;
    public boolean autoPlayEnabled = true;
    public long channelSwitchDelay = 2500L;
    public boolean showEpgEnabled = true;
    RecyclerView recyclerView;
    public ListView channelList;
    DatabaseHelper2 streamDb;
    /**
     * Each handler owns one kind of delayed work, so removeCallbacksAndMessages(null) on one
     * cancels only that kind: delayed channel starts, overlay auto-hide, guide loads, now/next
     * refreshes and digit-entry timeouts.
     */
    Handler channelSwitchHandler, autoHideHandler, epgHandler, playbackHandler, numberInputHandler;
    public boolean noProgram = true;
    /**
     * True while the video fills the screen; key handling, onBackPressed and hideTimeBar branch on
     * it, and it is passed to VlcPlayer.initPlayer and setPaused.
     */
    public boolean fullscreenMode = false;
    /**
     * Set by next/prev and number jumps so that leaving fullscreen in restoreLayout reloads the
     * list and moves the selection to the channel now playing.
     */
    public boolean restoreSelection = false;
    public boolean jumpFromNumber = false;
    public boolean showFooter = true;
    /**
     * Current category id: "0" is All, "-1" Favourites, "-2" Uncategorised, anything else a
     * database category; onResume and restoreLayout pick the loader from it.
     */
    String categoryId = "", categoryName = "";
    private ArrayList<StreamItem> visibleStreams;
    MenuItem searchMenuItem;
    /**
     * Accumulates digits between key presses; cleared with setLength(0) once the delayed lookup
     * runs.
     */
    StringBuilder channelNumberInput = new StringBuilder();
    /**
     * Position in activeCategories; index 0 is always All and index 1 Favourites, because onCreate
     * inserts them there before any other category.
     */
    private int categoryIndex = 0;
    private String baseUrl = "";
    int uncategorizedCount = -1;
    /**
     * Set by playStream so the single onItemSelected fired by refocusing the list is swallowed
     * rather than queueing a second guide load for the same channel.
     */
    private Boolean suppressSelection = false;
    private ArrayList<StreamItem> categoryStreams, unusedStreamList, unusedStreamList2;
    private SharedPreferences loginPrefs, epgShiftPrefs, formatPrefs, playingVideoPrefs, playingPositionPrefs, subtitleTrackPrefs, audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    private AppCompatImageView categoryBackButton, categoryFwdButton;
    /**
     * categoryTabs is the buffer filterCategories appends to; when parental control is on,
     * visibleCategories and activeCategories end up referring to this same list object.
     */
    private ArrayList<CategoryItem> categoryTabs, visibleCategories, activeCategories, unusedCategories;
    /**
     * filteredStreams is the buffer filterStreams appends to and returns, so filteredAllStreams
     * and visibleStreams can all alias it; the loaders clear it first to keep entries from
     * repeating.
     */
    private ArrayList<StreamItem> filteredStreams, filteredAllStreams, unusedStreams;
    private SimpleDateFormat timeFormatter;
    Menu optionsMenu;
    Thread clockThread;

    /**
     * Appends every category whose id is not in filterCategories to the categoryTabs field and
     * returns that field, not a new list. A second call without clearing categoryTabs would add
     * the same categories again. Example: categories A, B, C with hidden id B gives [A, C].
     */
    private ArrayList<CategoryItem> filterCategories(ArrayList<CategoryItem> drawerCategories, ArrayList<String> filterCategories) {
        for (CategoryItem item : drawerCategories) {
            boolean isMatch = false;
            for (String catId : filterCategories) {
                if (item.getCategoryId().equals(catId)) {
                    isMatch = true;
                    break;
                }
            }
            if (!isMatch) {
                categoryTabs.add(item);
            }
        }
        return categoryTabs;
    }

    /**
     * Builds and shows a full-screen popup listing audio and subtitle tracks plus delay controls,
     * but only while the media player exists and is playing; otherwise it does nothing.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(final Context context) {
        if (vlcPlayer != null && vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {

            RadioGroup radioGroup = findViewById(R.id.subtitle_radio_group);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;

            // The root is the activity's own subtitle_radio_group if one exists; with a non-null
            // root, inflate(int, ViewGroup) attaches to it and returns the root, while with a null
            // root it returns the inflated view itself, which then becomes the popup content.
            View layout = inflater.inflate(R.layout.subtitle_layout, radioGroup);
            trackPopup = new PopupWindow(context);


            trackPopup.setContentView(layout);
            trackPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            trackPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            trackPopup.setFocusable(true);


            // Dismissing the popup re-hides the system bars, since showing a focusable popup can
            // bring them back.
            trackPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (vlcPlayer != null) {
                        vlcPlayer.hideSystemUi();
                    }
                }
            });


            final RelativeLayout rlPopUp = layout.findViewById(R.id.rl_subtitle_layout);
            final RadioGroup subtitleRadioGroup = layout.findViewById(R.id.subtitle_radio_group);
            final RadioGroup audioRadioGroup = layout.findViewById(R.id.audio_radio_group);
            noAudioTrackText = layout.findViewById(R.id.tv_no_audio_track);
            noSubtitleTrackText = layout.findViewById(R.id.tv_no_subtitle_track);
            audioDelayPlus = layout.findViewById(R.id.audio_delay_plus);
            audioDelayText = layout.findViewById(R.id.audio_delay_ms);
            audioDelayMinus = layout.findViewById(R.id.audio_delay_minus);
            subtitleDelayPlus = layout.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = layout.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinus = layout.findViewById(R.id.subtitle_delay_minus);
            browseSubtitleButton = layout.findViewById(R.id.bt_browse_subtitle);


            // The last chosen track ids are kept as strings in their own preference files so the
            // popup can pre-check the matching radio button next time it opens.
            subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
            final String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
            audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
            final String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

            // Becomes 1 as soon as at least one subtitle track is listed; it only drives whether
            // the "no subtitle track" label is shown.
            int subtitleNoChecker = 0;

            if (vlcPlayer != null && VlcPlayer.subtitleTrackDescriptions != null && VlcPlayer.subtitleTrackDescriptions.length > 0) {
                for (int i = 0; i < VlcPlayer.subtitleTrackDescriptions.length; i++) {
                    subtitleNoChecker = 1;

                    final RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(VlcPlayer.subtitleTrackDescriptions[i].name);
                    // A radio button id of -1 cannot be used with RadioGroup, so track id -1 gets
                    // the placeholder id 111111, which the change listener maps back to -1.
                    if (VlcPlayer.subtitleTrackDescriptions[i].id == -1) {
                        radioButton.setId(111111);
                    } else {
                        radioButton.setId(VlcPlayer.subtitleTrackDescriptions[i].id);
                    }
                    radioButton.setTextSize(18);
                    radioButton.setTextColor(getResources().getColor(R.color.black));
                    radioButton.setPadding(10, 10, 15, 10);

                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));

                    // Pre-checks the button whose track id, as a string, equals the stored choice;
                    // the check happens before the change listener is attached, so it does not
                    // trigger a track switch.
                    if (currentSubtitleTrack != null) {
                        if (currentSubtitleTrack.equals(String.valueOf(VlcPlayer.subtitleTrackDescriptions[i].id))) {
                            radioButton.setChecked(true);
                        }
                    }


                    subtitleRadioGroup.addView(radioButton);

                }

            }

            int audioNoChecker = 0;

            if (vlcPlayer != null && VlcPlayer.audioTrackDescriptions != null && VlcPlayer.audioTrackDescriptions.length > 0) {
                for (int i = 0; i < VlcPlayer.audioTrackDescriptions.length; i++) {
                    audioNoChecker = 1;

                    final RadioButton radioButton = new RadioButton(context);

                    radioButton.setText(VlcPlayer.audioTrackDescriptions[i].name);
                    // Audio uses a different placeholder id (1111111) from subtitles so the two
                    // groups never share an id; the audio listener maps it back to track -1.
                    if (VlcPlayer.audioTrackDescriptions[i].id == -1) {
                        radioButton.setId(1111111);
                    } else {
                        radioButton.setId(VlcPlayer.audioTrackDescriptions[i].id);
                    }
                    radioButton.setTextColor(getResources().getColor(R.color.black));
                    radioButton.setTextSize(18);
                    radioButton.setPadding(10, 10, 15, 10);

                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));


                    if (currentAudioTrack != null) {
                        if (currentAudioTrack.equals(String.valueOf(VlcPlayer.audioTrackDescriptions[i].id))) {
                            radioButton.setChecked(true);
                        }
                    }


                    audioRadioGroup.addView(radioButton);

                }

            }

            // The "no track" labels are looked up inside the popup layout and may be null, hence
            // the checks before toggling them.
            if (subtitleNoChecker == 0) {
                if (noSubtitleTrackText != null) {
                    noSubtitleTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (noSubtitleTrackText != null) {
                    noSubtitleTrackText.setVisibility(View.GONE);
                }
            }


            if (audioNoChecker == 0) {
                if (noAudioTrackText != null) {
                    noAudioTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (noAudioTrackText != null) {
                    noAudioTrackText.setVisibility(View.GONE);
                }
            }

            // Fills both delay labels from the player's current values before any button is
            // pressed; updateDelayText also writes those values to preferences.
            updateDelayText("audio");
            updateDelayText("subtitle");


            // Each press shifts the delay by 50000 player units; updateDelayText divides by 1000
            // and labels the result "ms", so one press shows as a 50 ms step.
            audioDelayPlus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //+
                    adjustAudioDelay(50000);
                }
            });
            audioDelayMinus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //-
                    adjustAudioDelay(-50000);

                }
            });

            subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //+
                    adjustSubtitleDelay(50000);

                }
            });
            subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //-
                    adjustSubtitleDelay(-50000);

                }
            });

            // Saves the checked subtitle track, applies it to the player straight away, then
            // closes the popup after 500 ms so the checked state is visible briefly.
            subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                    if (checkedId == 111111) {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        vlcPlayer.setSubtitleTrack(-1);
                    } else {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                        vlcPlayer.setSubtitleTrack(checkedId);
                    }
                    subtitleTrackEditor.apply();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackPopup.dismiss();
                        }
                    }, 500);


                }
            });

            // Same flow as subtitles: store the audio track id (or -1 for the placeholder id),
            // apply it, then dismiss after 500 ms.
            audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    audioTrackEditor = audioTrackPrefs.edit();
                    if (checkedId == 1111111) {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                        vlcPlayer.setAudioTrack(-1);
                    } else {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                        vlcPlayer.setAudioTrack(checkedId);
                    }
                    audioTrackEditor.apply();


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackPopup.dismiss();
                        }
                    }, 500);

                }
            });

            // Touching the popup's outer layout closes it without changing anything.
            rlPopUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackPopup.dismiss();
                }
            });

            // Opens the storage file chooser; openFileChooser shows it only when the read-storage
            // permission is already granted.
            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFileChooser();
                }
            });


            trackPopup.setBackgroundDrawable(new BitmapDrawable());

            // Shown against the inflated layout with horizontal centring; width and height were
            // set to MATCH_PARENT above, so it covers the screen.
            trackPopup.showAtLocation(layout, Gravity.CENTER_HORIZONTAL, 0, 0);


        }
    }

    /**
     * Fills up to four guide slots, starting at the first event that is airing now and continuing
     * with the three events after it in list order. All slots and both status layouts are hidden
     * first, so a channel with no current event ends with only the "no guide" layout visible.
     */
    private void loadEpg(String epgChannelID) {
        boolean epg4Exists = false;
        epg1Box.setVisibility(View.GONE);
        epg2Box.setVisibility(View.GONE);
        epg3Box.setVisibility(View.GONE);
        epg4Box.setVisibility(View.GONE);
        noGuideLayout.setVisibility(View.GONE);
        epgLoaderLayout.setVisibility(View.GONE);

        if (epgChannelID != null) {
            if (!(epgChannelID.equals("")) && streamDb != null) {
                ArrayList<EpgEvent> epgList = streamDb.getEpg(epgChannelID);
                if (epgList != null) {
                    // Scans until the first event for which ToastHelper.isCurrentProgram is true;
                    // the break below stops at that event, so later overlapping events are
                    // ignored. Example: 6 events with the current one at index 4 fills slot 1 from
                    // index 4, slot 2 from index 5, and leaves slots 3 and 4 hidden.
                    for (int i = 0; i < epgList.size(); i++) {

                        String epg1Title;
                        String epg2Title, epg3Title, epg4Title;
                        Long epg1StartTimeStamp, epg1StopTimeStamp;

                        String epg1Start = epgList.get(i).getStart();
                        String epg1End = epgList.get(i).getStop();
                        epg1Title = epgList.get(i).getTitle();
                        epg1StartTimeStamp = ToastHelper.parseTimestamp(epg1Start);
                        epg1StopTimeStamp = ToastHelper.parseTimestamp(epg1End);


                        if (ToastHelper.isCurrentProgram(epg1StartTimeStamp, epg1StopTimeStamp, appContext)) {

                            epg1Date.setText(timeFormatter.format(epg1StartTimeStamp) + " - " + timeFormatter.format(epg1StopTimeStamp));
                            epg1Program.setText(epg1Title);
                            epg1Program.setSelected(true);
                            epg1Box.setVisibility(View.VISIBLE);

                            // Each following slot is filled only if that many events remain after
                            // the current one, so a short list leaves trailing slots hidden.
                            if (i + 1 < epgList.size()) {
                                String epg2Start = epgList.get(i + 1).getStart();
                                String epg2End = epgList.get(i + 1).getStop();
                                epg2Title = epgList.get(i + 1).getTitle();
                                Long epg2StartTimeStamp = ToastHelper.parseTimestamp(epg2Start);
                                Long epg2StopTimeStamp = ToastHelper.parseTimestamp(epg2End);

                                epg2Date.setText(timeFormatter.format(epg2StartTimeStamp) + " - " + timeFormatter.format(epg2StopTimeStamp));
                                epg2Program.setText(epg2Title);
                                epg2Program.setSelected(true);
                                epg2Box.setVisibility(View.VISIBLE);

                            }

                            if (i + 2 < epgList.size()) {
                                String epg3Start = epgList.get(i + 2).getStart();
                                String epg3End = epgList.get(i + 2).getStop();
                                epg3Title = epgList.get(i + 2).getTitle();
                                Long epg3StartTimeStamp = ToastHelper.parseTimestamp(epg3Start);
                                Long epg3StopTimeStamp = ToastHelper.parseTimestamp(epg3End);
                                epg3Date.setText(timeFormatter.format(epg3StartTimeStamp) + " - " + timeFormatter.format(epg3StopTimeStamp));
                                epg3Program.setText(epg3Title);
                                epg3Program.setSelected(true);
                                epg3Box.setVisibility(View.VISIBLE);

                            }

                            if (i + 3 < epgList.size()) {
                                String epg4Start = epgList.get(i + 3).getStart();
                                String epg4End = epgList.get(i + 3).getStop();
                                epg4Title = epgList.get(i + 3).getTitle();
                                Long epg4StartTimeStamp = ToastHelper.parseTimestamp(epg4Start);
                                Long epg4StopTimeStamp = ToastHelper.parseTimestamp(epg4End);
                                epg4Date.setText(timeFormatter.format(epg4StartTimeStamp) + " - " + timeFormatter.format(epg4StopTimeStamp));
                                epg4Program.setText(epg4Title);
                                epg4Program.setSelected(true);
                                epg4Box.setVisibility(View.VISIBLE);
                                epg4Exists = true;


                            }

                            break;

                        }
                    }
                }
            }
        }
        // Slot 1 stays hidden when the id is null or empty, the database or list is missing, or no
        // event is current; all of these fall through to the "no guide" message.
        if (epg1Box.getVisibility() == View.GONE) {
            noGuideLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the stream as a live favourite under its category, redraws the list so the row can
     * show its new state, and shows a toast; nothing happens if the context, adapter or favourites
     * database is missing.
     */
    private void addToFavourites(String categoryID, int streamID, String streamName) {
        if (appContext != null && channelAdapter != null && favouritesDb != null) {
            FavouriteItem itemToAdd = new FavouriteItem();
            itemToAdd.setCategoryId(categoryID);
            itemToAdd.setStreamId(streamID);
            favouritesDb.addToFavourite(itemToAdd, "live");
            channelAdapter.notifyDataSetChanged();
            ToastHelper.showToast(appContext, streamName + getResources().getString(R.string.add_fav));
        }
    }

    /**
     * Appends streams whose category is not hidden to the shared filteredStreams buffer and
     * returns it, so callers must clear filteredStreams first or earlier results stay in the list.
     */
    private ArrayList<StreamItem> filterStreams(ArrayList<StreamItem> streamsList, ArrayList<String> filterCategories) {
        for (StreamItem item : streamsList) {
            boolean isMatch = false;
            for (String catId : filterCategories) {
                if (item.getCategoryId().equals(catId)) {
                    isMatch = true;
                    break;
                }
            }
            if (!isMatch) {
                filteredStreams.add(item);
            }
        }
        return filteredStreams;
    }

    /**
     * Reads the current delay from the player, stores the raw value as a string in its own
     * preference file, and shows value/1000 with an "ms" suffix. Example: a delay of 150000 shows
     * "150 ms". Any type other than "audio" or "subtitle" sets both labels to "0 ms".
     */
    private void updateDelayText(String stringType) {
        if (stringType.equals("audio")) {
            String finalAudioDelay = "" + vlcPlayer.mediaPlayer.getAudioDelay() / 1000;

            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);

            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            finalAudioDelay = finalAudioDelay + " ms";
            audioDelayText.setText(finalAudioDelay);
        } else if (stringType.equals("subtitle")) {
            String finalSubtitleDelay = "" + vlcPlayer.mediaPlayer.getSpuDelay() / 1000;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);

            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            finalSubtitleDelay = finalSubtitleDelay + " ms";
            subtitleDelayText.setText(finalSubtitleDelay);
        } else {
            String finalTheDelay = "" + "0 ms";

            subtitleDelayText.setText(finalTheDelay);
            audioDelayText.setText(finalTheDelay);
        }

    }

    /**
     * Mirror of addToFavourites: deletes the live favourite matching stream id and category,
     * redraws the list, and shows a toast.
     */
    private void removeFromFavourites(String categoryID, int streamID, String streamName) {
        if (appContext != null && channelAdapter != null && favouritesDb != null) {
            favouritesDb.deleteFavourite(streamID, categoryID, "live");
            channelAdapter.notifyDataSetChanged();
            ToastHelper.showToast(appContext, streamName + getResources().getString(R.string.rem_fav));

        }
    }

    /**
     * Starts the stream at selectedIndex in the given list, which must be in range; the number and
     * stream id must parse as integers or Integer.parseInt throws. It records the id and position
     * in preferences, starts the player, queues the now/next refresh at 300 ms and the guide at
     * 500 ms, then returns focus to the list.
     */
    private void playStream(ArrayList<StreamItem> streams) {
        if (streams != null) {
            if (streams.size() > 0) {
                final int streamNum = Integer.parseInt(streams.get(selectedIndex).getNum());
                final String videoTitle = streams.get(selectedIndex).getName();
                final int streamId = Integer.parseInt(streams.get(selectedIndex).getStreamId());
                final String epgChannelId = streams.get(selectedIndex).getEpgChannelId();
                final String epgChannelLogo = streams.get(selectedIndex).getStreamIcon();
                vlcPlayer.setListIndex(selectedIndex);
                if (playingVideoEditor != null) {
                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(streams.get(selectedIndex).getStreamId()));
                    playingVideoEditor.apply();
                }
                if (playingPositionEditor != null) {
                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(selectedIndex));
                    playingPositionEditor.apply();
                }
                currentStreamId = streamId;
                currentEpgChannelId = epgChannelId;
                vlcPlayer.showStatusText(streamNum + " - " + videoTitle);
                // fullscreenMode is set from VlcPlayer.isPaused(); the value this activity passes
                // to setPaused in enterFullscreen, restoreLayout and onStop is fullscreenMode, so
                // the resumed stream starts in the same mode it was left in.
                if (vlcPlayer.isPaused()) {
                    fullscreenMode = vlcPlayer.isPaused();
                } else {
                    fullscreenMode = false;
                }
                vlcPlayer.cancelHide();
                vlcPlayer.initPlayer(streamBaseUrl, streamId, allowedFormat, fullscreenMode);
                // Resets VlcPlayer's retry counter and flag so the new stream starts without retry
                // state carried over from the previous one.
                vlcPlayer.retryCount = 0;
                vlcPlayer.retrying = false;

                // Clearing pending refreshes first means a quick channel change cannot let the
                // previous channel's now/next text land after this one's.
                playbackHandler.removeCallbacksAndMessages(null);
                showLoadingInfo();
                playbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCurrentProgram(epgChannelId, epgChannelLogo);
                    }
                }, 300);


                epgLoaderLayout.setVisibility(View.VISIBLE);
                epgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadEpg(currentEpgChannelId);
                    }
                }, 500);
                if (channelList != null) {
                    channelList.requestFocus();
                }
                // Requesting list focus fires onItemSelected; this flag makes that one call return
                // early, since the guide load is already queued above.
                suppressSelection = true;
                hideOverlay();
            }
        }
    }

    /**
     * Returns true as soon as any stream's category id appears in hiddenIds; the outer break stops
     * the scan on the first match. An empty stream list or empty id list gives false.
     */
    private boolean containsAnyId(ArrayList<StreamItem> streams, ArrayList<String> hiddenIds) {
        boolean found = false;
        for (StreamItem item : streams) {
            for (String id : hiddenIds) {
                if (item.getCategoryId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        return found;
    }

    /**
     * Unlike filterStreams, builds a fresh list on every call, so repeated calls do not
     * accumulate. Favourites whose category id is in filterCategories are dropped.
     */
    private ArrayList<FavouriteItem> filterVisibleFavourites(ArrayList<FavouriteItem> favs, ArrayList<String> filterCategories) {
        filteredLiveStreams = new ArrayList<FavouriteItem>();
        for (FavouriteItem item : favs) {
            boolean isMatch = false;
            for (String catId : filterCategories) {
                if (item.getCategoryId().equals(catId)) {
                    isMatch = true;
                    break;
                }
            }
            if (!isMatch) {
                filteredLiveStreams.add(item);
            }
        }
        return filteredLiveStreams;
    }

    /**
     * Refills the shared hiddenCategoryIds list with the ids of categories whose status is "1" and
     * returns that same list; when the database returns null the list is left empty.
     */
    private ArrayList<String> loadHiddenCategoryIds() {
        hiddenCategoryIds.clear();
        lockedCategories = streamDb.getCategoryStatuses();
        if (lockedCategories != null) {
            for (HiddenCategory item : lockedCategories) {
                if (item.getStatus().equals("1")) {
                    hiddenCategoryIds.add(item.getCategoryId());
                }
            }
        }
        return hiddenCategoryIds;
    }

    /**
     * Resets the now/next strip to its "no programme" texts and zero progress; called by
     * showCurrentProgram whenever no usable current event is found.
     */
    private void showNoProgramInfo() {
        epgProgressBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_program_found));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_program_found));
        nextProgramTimeText.setText("");
    }

    /**
     * Placeholder shown between starting a channel and the delayed showCurrentProgram call, so the
     * previous channel's programme is not left on screen.
     */
    private void showLoadingInfo() {
        epgProgressBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_loading));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_loading));
        nextProgramTimeText.setText("");
    }

    /**
     * Hides the overlay 7 s after the last interaction. Callers run cancelAutoHide first, so only
     * the newest timer stays pending and the overlay hides 7 s after the last press.
     */
    private void scheduleAutoHide() {
        int autoHideDelay = 7000;
        autoHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        }, autoHideDelay);
    }

    private void cancelAutoHide() {
        autoHideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Play and pause share one spot: exactly one of the two buttons is visible, matching the
     * current player state.
     */
    private void showPlayingState() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPausedState() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Moves VlcPlayer's list index back one step, wrapping from 0 to the last row. Example: 10
     * visible streams at index 0 becomes index 9. The player is not restarted here; onClick does
     * that.
     */
    private void selectPreviousChannel() {
        int currentpos = vlcPlayer.getListIndex();
        if (currentpos == 0) {
            vlcPlayer.setListIndex(visibleStreams.size() - 1);
        } else {
            vlcPlayer.setListIndex(currentpos - 1);
        }
    }

    /**
     * Moves the index forward one step, wrapping from the last row to 0. Example: index 9 of 10
     * becomes 0.
     */
    private void selectNextChannel() {
        int currentpos = vlcPlayer.getListIndex();
        if (currentpos == visibleStreams.size() - 1) {
            vlcPlayer.setListIndex(0);
        } else {
            vlcPlayer.setListIndex(currentpos + 1);
        }

    }

    /**
     * Undoes enterFullscreen: shows the side panels again, shrinks the video box back, and clears
     * fullscreenMode. When a next/prev or number jump happened in fullscreen, it reloads All or
     * Favourites and moves the list selection to the channel now playing.
     */
    private void restoreLayout() {
        if (AppState.fullscreenAllowed) {
            // The click listener that enters fullscreen was removed in enterFullscreen; it is put
            // back only while fullscreen is allowed.
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }
        hideLayout1.setVisibility(View.VISIBLE);
        hideLayout4.setVisibility(View.VISIBLE);
        hideLayout5.setVisibility(View.VISIBLE);
        hideLayout6.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);
        settingsLayout.setVisibility(View.VISIBLE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // enterFullscreen sets both dimensions to MATCH_PARENT; this height of 0 returns the video
        // box to its size in the normal layout.
        layoutParams.height = 0;
        videoBoxLayout.setLayoutParams(layoutParams);

        final DisplayMetrics displayMetric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetric);
        FrameLayout.LayoutParams vlcParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(vlcParams);

        fullscreenMode = false;
        vlcPlayer.setPaused(fullscreenMode);
        if (restoreSelection) {
            // Only All ("0") and Favourites ("-1") are reloaded here; a number jump always sets
            // categoryId to "0", so it always lands in All.
            if (categoryId != null && !categoryId.equals("") && categoryId.equals("0")) {
                categoryIndex = 0;
                loadAllChannels(false);
            } else if (categoryId != null && !categoryId.equals("") && categoryId.equals("-1")) {
                categoryIndex = 1;
                loadFavouriteChannels(false);
            }

            // After a number jump, selects the row whose channel number matches; if jumpNumber
            // does not parse, the index stays 0 and the first row is selected.
            if (restoreSelection && jumpFromNumber && !jumpNumber.equals("")) {
                int selectedIndexChannelNumberWise = 0;
                try {
                    selectedIndexChannelNumberWise = indexOfStreamNum(visibleStreams, Integer.parseInt(jumpNumber));
                } catch (NumberFormatException numberException) {

                }
                channelList.setSelection(selectedIndexChannelNumberWise);
            } else {
                // Otherwise restores the position that playStream or a list click saved; the saved
                // string must parse as an integer.
                playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
                String indexPosition = playingPositionPrefs.getString("currentlyPlayingVideoPosition", "");
                if (indexPosition != null && !indexPosition.equals("")) {
                    channelList.setSelection(Integer.parseInt(indexPosition));
                }
            }

            if (channelList != null) {
                channelList.requestFocus();
            }
            jumpFromNumber = false;
            restoreSelection = false;

        } else {
            if (channelList != null) {
                channelList.requestFocus();
            }
        }

        hideTimeBar();
    }

    /**
     * Collapses the toolbar's search action view. skipQueryChange is raised first because
     * collapsing fires a query-change event that would otherwise refilter the list; the "no
     * record" text stays visible only if the list really is empty.
     */
    private void collapseSearchView() {
        skipQueryChange = true;
        toolbar.collapseActionView();
        if (noRecordText != null) {
            if (!noResultsShown) {
                noRecordText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the index of the first stream whose number parses to streamNumToFind, or 0 when none
     * matches, so a miss cannot be told apart from the first row. Example: numbers [5, 7, 9]
     * searched for 9 gives 2; searched for 4 gives 0.
     */
    public int indexOfStreamNum(ArrayList<StreamItem> streamsList, int streamNumToFind) {
        int selectedIndexChannelNumberWise = 0;
        for (int i = 0; i < streamsList.size(); i++) {
            if (Integer.parseInt(streamsList.get(i).getNum()) == streamNumToFind) {
                selectedIndexChannelNumberWise = i;
                break;
            }
        }
        return selectedIndexChannelNumberWise;
    }

    /**
     * Adds delta to the player's current audio delay and refreshes the label and stored value.
     * Example: a delay of 100000 plus 50000 becomes 150000, shown as "150 ms".
     */
    public void adjustAudioDelay(long delta) {
        long currentdelay = vlcPlayer.mediaPlayer.getAudioDelay();
        vlcPlayer.mediaPlayer.setAudioDelay(currentdelay + delta);
        updateDelayText("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();

    }

    /**
     * Loads every live stream (category "0") into visibleStreams, dropping hidden categories when
     * parental control has any entries, then builds the list now or after a 1 s loader.
     * visibleStreams is set before this returns, so callers can check its size at once even when
     * the list is built later.
     */
    public void loadAllChannels(Boolean showLoader) {

        // Clears the old list contents and the shared filter buffer before filterStreams appends
        // to it again; visibleStreams may alias filteredStreams, so both are emptied together.
        if (visibleStreams != null && filteredStreams != null) {
            visibleStreams.clear();
            filteredStreams.clear();
        }

        int parentalControlCount = streamDb.getParentalControlCount();
        allStreams = streamDb.getStreamsByCategory("0", "live");
        if (parentalControlCount > 0 && allStreams != null) {
            if (hiddenCategoryIds != null) {
                filteredAllStreams = filterStreams(allStreams, hiddenCategoryIds);
            }
            visibleStreams = filteredAllStreams;
        } else {
            visibleStreams = allStreams;
        }

        if (visibleStreams != null) {
            categoryLabel.setText(getResources().getString(R.string.all));
            if (showLoader) {
                if (listLoadingBar != null) {
                    listLoadingBar.setVisibility(View.VISIBLE);
                }
                // The delayed runnable reads the visibleStreams field when it runs, so if another
                // category is loaded within the second it builds that newer list.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupChannelList(visibleStreams);
                        if (listLoadingBar != null) {
                            listLoadingBar.setVisibility(View.GONE);
                        }
                    }
                }, 1000);
            } else {
                setupChannelList(visibleStreams);
            }

        }
    }

    /**
     * Fills the now/next strip for the channel from the first guide event that is airing now.
     * noProgram starts true and is cleared only when that event has a non-empty title and a
     * non-zero progress; in every other case showNoProgramInfo runs at the end.
     */
    public void showCurrentProgram(String channelId, String channelLogoUrl) {
        noProgram = true;


        if (streamDb != null && epgShiftPrefs != null) {
            epgShiftPrefs.getString("selectedEPGShift", "");

            if (channelId != null) {
                if (!(channelId.equals(""))) {


                    ArrayList<EpgEvent> epgList = streamDb.getEpg(channelId);
                    if (epgList != null) {
                        for (int i = 0; i < epgList.size(); i++) {

                            String epg1Title;
                            String epg2Title;
                            Long epg1StartTimeStamp, epg1StopTimeStamp;

                            String epg1Start = epgList.get(i).getStart();
                            String epg1End = epgList.get(i).getStop();
                            epg1Title = epgList.get(i).getTitle();
                            epg1StartTimeStamp = ToastHelper.parseTimestamp(epg1Start);
                            epg1StopTimeStamp = ToastHelper.parseTimestamp(epg1End);
                            if (ToastHelper.isCurrentProgram(epg1StartTimeStamp, epg1StopTimeStamp, this)) {

                                // The helper's result is turned into progress as 100 minus that
                                // value; a result of 0 skips the display. Example: a helper value
                                // of 30 sets the bar to 70.
                                int percentage = ToastHelper.getPercentageLeft(epg1StartTimeStamp, epg1StopTimeStamp, this);
                                if (percentage != 0) {
                                    percentage = 100 - percentage;
                                    if (percentage != 0 && (epg1Title != null) && !(epg1Title.equals(""))) {
                                        noProgram = false;
                                        epgProgressBar.setProgress(percentage);

                                        currentProgramText.setText(appContext.getResources().getString(R.string.now) + epg1Title);
                                        currentTimeText.setText(timeFormatter.format(epg1StartTimeStamp) + " - " + timeFormatter.format(epg1StopTimeStamp));
                                        // Loads the logo into an 80x55 view with a placeholder;
                                        // with no logo URL the placeholder is set directly, but
                                        // only on API 21 and later, since getDrawable(int, Theme)
                                        // needs that level.
                                        if (channelLogoUrl != null && !channelLogoUrl.equals("")) {
                                            Picasso.with(appContext).load(channelLogoUrl).resize(80, 55).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                channelLogo.setImageDrawable(appContext.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                            }
                                        }

                                        // The next event is the list entry after the current one;
                                        // when the current event is last, the "next" labels keep
                                        // the loading text set earlier.
                                        if (i + 1 < epgList.size()) {

                                            String epg2Start = epgList.get(i + 1).getStart();
                                            String epg2End = epgList.get(i + 1).getStop();
                                            epg2Title = epgList.get(i + 1).getTitle();
                                            Long epg2StartTimeStamp = ToastHelper.parseTimestamp(epg2Start);
                                            Long epg2StopTimeStamp = ToastHelper.parseTimestamp(epg2End);
                                            nextProgramTimeText.setText(timeFormatter.format(epg2StartTimeStamp) + " - " + timeFormatter.format(epg2StopTimeStamp));
                                            nextProgramText.setText(appContext.getResources().getString(R.string.next) + epg2Title);

                                        }
                                        break;
                                    }
                                    // Reached when the current event has zero progress or no
                                    // title; the scan stops anyway, so later events are never
                                    // tried.
                                    noProgram = true;
                                    break;
                                }
                            }
                        }

                    } else {
                        noProgram = true;
                    }


                } else {
                    noProgram = true;
                }

            }
        }

        if (noProgram) {
            showNoProgramInfo();
        }
    }

    /**
     * Replaces the list adapter with one built over streamArray and wires selection, click,
     * long-press and search-text handlers to it. An empty array shows and focuses the "no record"
     * text; a null array installs an adapter over a new empty favourites list and wires nothing.
     */
    @SuppressLint("NewApi")
    public void setupChannelList(ArrayList<StreamItem> streamArray) {
        if (streamArray != null) {
            noResultsShown = false;
            noRecordText.setVisibility(View.GONE);
            if (streamArray.size() == 0) {
                if (noRecordText != null) {
                    noResultsShown = true;
                    noRecordText.setFocusable(true);
                    noRecordText.requestFocus();
                    noRecordText.setVisibility(View.VISIBLE);
                }
            }
            channelAdapter = new ChannelAdapter(NSTVLCPlayerSkyActivity.this, streamArray);
            channelAdapter.setNoRecordView(noRecordText);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
                channelList.requestFocus();
                // Moving the selection loads that row's guide after 500 ms, cancelling any earlier
                // pending load so scrolling quickly only loads the row where it stops.
                channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter's filtered list is preferred because row positions refer to
                        // it while a search filter is active; visibleStreams is used only when the
                        // adapter reports none.
                        ArrayList<StreamItem> adapterStreams = channelAdapter.getFilteredStreams();
                        if (suppressSelection) {
                            suppressSelection = false;
                            return;
                        }
                        if (adapterStreams != null) {
                            final String epgChannelId = adapterStreams.get(position).getEpgChannelId();
                            epgLoaderLayout.setVisibility(View.VISIBLE);
                            epgHandler.removeCallbacksAndMessages(null);
                            epgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpg(epgChannelId);
                                }
                            }, 500);
                        } else {
                            final String epgChannelId = visibleStreams.get(position).getEpgChannelId();
                            epgLoaderLayout.setVisibility(View.VISIBLE);
                            epgHandler.removeCallbacksAndMessages(null);
                            epgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpg(epgChannelId);
                                }
                            }, 500);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // A click on another channel starts it and updates the saved state; a click on the
                // channel already playing (same stream id) enters fullscreen instead.
                channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                        AppState.fullscreenAllowed = true;


                        ArrayList<StreamItem> adapterStreams = channelAdapter.getFilteredStreams();
                        if (adapterStreams != null) {
                            final int streamNum = Integer.parseInt(adapterStreams.get(position).getNum());
                            final String epgChannelId = adapterStreams.get(position).getEpgChannelId();
                            final String epgChannelLogo = adapterStreams.get(position).getStreamIcon();
                            // The filtered row is mapped back to its index in visibleStreams by
                            // channel number, so the next/prev buttons and saved position use the
                            // unfiltered list.
                            final int index = indexOfStreamNum(visibleStreams, streamNum);
                            if (currentStreamId != Integer.parseInt(adapterStreams.get(position).getStreamId())) {
                                vlcPlayer.setListIndex(index);
                                vlcPlayer.showStatusText(adapterStreams.get(position).getNum() + " - " + adapterStreams.get(position).getName());
                                currentStreamId = Integer.parseInt(adapterStreams.get(position).getStreamId());
                                categoryId = adapterStreams.get(position).getCategoryId();
                                categoryName = adapterStreams.get(position).getCategoryName();
                                playbackHandler.removeCallbacksAndMessages(null);
                                showLoadingInfo();

                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCurrentProgram(epgChannelId, epgChannelLogo);
                                    }
                                }, 300);


                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpg(epgChannelId);
                                    }
                                }, 500);
                                // selectedIndex is the row's position within a fresh database
                                // query of its own category, and that is what playStream uses on
                                // the next resume.
                                selectedIndex = indexOfStreamNum(streamDb.getStreamsByCategory(categoryId, "live"), streamNum);
                                vlcPlayer.cancelHide();
                                vlcPlayer.initPlayer(streamBaseUrl, Integer.parseInt(adapterStreams.get(position).getStreamId()), allowedFormat, fullscreenMode);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                                hideTimeBar();
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(adapterStreams.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                    playingPositionEditor.apply();
                                }
                                channelAdapter.notifyDataSetChanged();

                            } else {
                                enterFullscreen();
                            }


                        } else {
                            Integer.parseInt(visibleStreams.get(position).getNum());
                            final String epgChannelId = visibleStreams.get(position).getEpgChannelId();
                            final String epgChannelLogo = visibleStreams.get(position).getStreamIcon();

                            if (currentStreamId != Integer.parseInt(visibleStreams.get(position).getStreamId())) {
                                vlcPlayer.setListIndex(position);
                                vlcPlayer.showStatusText(visibleStreams.get(position).getNum() + " - " + visibleStreams.get(position).getName());
                                currentStreamId = Integer.parseInt(visibleStreams.get(position).getStreamId());
                                categoryId = visibleStreams.get(position).getCategoryId();
                                categoryName = visibleStreams.get(position).getCategoryName();
                                selectedIndex = indexOfStreamNum(streamDb.getStreamsByCategory(categoryId, "live"), Integer.parseInt(visibleStreams.get(position).getNum()));
                                vlcPlayer.cancelHide();
                                vlcPlayer.initPlayer(streamBaseUrl, Integer.parseInt(visibleStreams.get(position).getStreamId()), allowedFormat, fullscreenMode);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;

                                playbackHandler.removeCallbacksAndMessages(null);
                                showLoadingInfo();

                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCurrentProgram(epgChannelId, epgChannelLogo);
                                    }
                                }, 300);


                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpg(epgChannelId);
                                    }
                                }, 500);
                                hideTimeBar();
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(visibleStreams.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                    playingPositionEditor.apply();
                                }

                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }

                        }

                    }
                });
                // Long-press opens a menu for favourites, recording and external players. Menu
                // positions 2 and 3 are add and remove favourite; exactly one is made visible,
                // depending on whether the stream is already stored as a favourite.
                channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                        ArrayList<StreamItem> adapterStreams = channelAdapter.getFilteredStreams();
                        int streamId;
                        String selectedStreamCatId, streamName;
                        if (adapterStreams != null) {
                            selectedStreamCatId = adapterStreams.get(position).getCategoryId();
                            streamId = Integer.parseInt(adapterStreams.get(position).getStreamId());
                            streamName = adapterStreams.get(position).getName();
                        } else {
                            selectedStreamCatId = visibleStreams.get(position).getCategoryId();
                            streamId = Integer.parseInt(visibleStreams.get(position).getStreamId());
                            streamName = visibleStreams.get(position).getName();
                        }


                        PopupMenu popupMenu = new PopupMenu(NSTVLCPlayerSkyActivity.this, view);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_players_selection_with_fav, popupMenu.getMenu());
                        ArrayList<FavouriteItem> favItem = favouritesDb.checkFavourite(streamId, selectedStreamCatId, "live");

                        if (favItem != null && favItem.size() > 0) {
                            popupMenu.getMenu().getItem(3).setVisible(true);
                        } else {
                            popupMenu.getMenu().getItem(2).setVisible(true);
                        }

                        // Builds the recording file name: spaces become underscores, then every
                        // character outside a-z, A-Z and 0-9 is removed, which also drops those
                        // underscores. Example: "Sky News HD" becomes "sky_news_hd", then
                        // "skynewshd".
                        final String fileName = streamName.replaceAll(" ", "_").toLowerCase().replaceAll("[^a-zA-Z0-9]", "").toLowerCase();

                        final int finalStreamId = streamId;
                        final String finalSelectedStreamCatId = selectedStreamCatId;
                        final String finalStreamName = streamName;
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {
                                    case R.id.nav_add_to_fav:
                                        addToFavourites(finalSelectedStreamCatId, finalStreamId, finalStreamName);
                                        break;

                                    case R.id.nav_recording:
                                        // Recording starts only with storage permission; if
                                        // another download is marked "processing" in preferences,
                                        // the in-progress handler is called instead of starting a
                                        // new one.
                                        if (checkStoragePermission()) {
                                            downloadStatusPrefs = getSharedPreferences("downloadStatus", Context.MODE_PRIVATE);
                                            String downloadStatus = downloadStatusPrefs.getString("downloadStatus", "");
                                            ToastHelper toastHelper = new ToastHelper();
                                            if (downloadStatus.equals("processing")) {
                                                toastHelper.handleRecordingInProgress(NSTVLCPlayerSkyActivity.this, fileName, allowedFormat, streamBaseUrl, finalStreamId);
                                            } else {
                                                toastHelper.startRecording(NSTVLCPlayerSkyActivity.this, fileName, allowedFormat, streamBaseUrl, finalStreamId);
                                            }
                                        }

                                        break;

                                    // Before handing the stream to an external player, the
                                    // built-in player is released and the list detached;
                                    // selectedIndex keeps the row so playStream resumes it when
                                    // this activity returns.
                                    case R.id.nav_play_with_vlc:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.releasePlayer();
                                        }
                                        channelList.setAdapter(null);
                                        selectedIndex = position;
                                        ToastHelper.playWithPlayer(appContext, appContext.getResources().getString(R.string.vlc_player), finalStreamId, "live", "", "", "", "", "", "", "");
                                        break;

                                    case R.id.nav_play_with_mx:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.releasePlayer();
                                        }
                                        channelList.setAdapter(null);
                                        selectedIndex = position;
                                        ToastHelper.playWithPlayer(appContext, appContext.getResources().getString(R.string.mx_player), finalStreamId, "live", "", "", "", "", "", "", "");
                                        break;

                                    case R.id.nav_remove_from_fav:
                                        removeFromFavourites(finalSelectedStreamCatId, finalStreamId, finalStreamName);
                                        break;
                                }

                                // Returning false leaves the click unconsumed for the popup menu's
                                // own handling.
                                return false;
                            }
                        });

                        // Closing the menu re-hides the system bars in the same way as the track
                        // popup.
                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if (vlcPlayer != null) {
                                    vlcPlayer.hideSystemUi();
                                }

                            }
                        });

                        popupMenu.show();


                        return true;
                    }
                });
                // Typing in the search field filters the current adapter by the text. Each call to
                // setupChannelList adds another watcher to the same field, and all of them filter
                // whichever adapter the field holds.
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        if (channelAdapter != null) {
                            channelAdapter.getFilter().filter(charSequence.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

            }
        } else {
            favouriteStreams = new ArrayList<>();
            channelAdapter = new ChannelAdapter(NSTVLCPlayerSkyActivity.this, favouriteStreams);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
            }
        }

    }

    /**
     * On API 23 and later, returns true only if read-storage is already granted; otherwise it asks
     * for it (request code 1) and returns false, so the caller does nothing this time. Below API
     * 23 it always returns true.
     */
    public boolean checkStoragePermission() {
        boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (NSTVLCPlayerSkyActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                isGranted = true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(NSTVLCPlayerSkyActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isGranted = false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * Hides the video and guide loader and shows the "no channel found" status in place of
     * playback; used by onResume when the chosen category is empty.
     */
    public void showNoChannels() {
        AppState.fullscreenAllowed = true;
        hideOverlay();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
        epgLoaderLayout.setVisibility(View.GONE);
    }
    /**
     * Same as adjustAudioDelay but for the subtitle (SPU) delay; one press of ±50000 shows as ±50
     * ms.
     */
    public void adjustSubtitleDelay(long delta) {

        long currentdelay = vlcPlayer.mediaPlayer.getSpuDelay();
        vlcPlayer.mediaPlayer.setSpuDelay(currentdelay + delta);
        updateDelayText("subtitle");
    }
    /**
     * Switches the list to favourites: clears the old lists, builds favouriteStreams through
     * loadFavouritesList, and points visibleStreams at it before the optional 1 s loader, so size
     * checks right after the call see the result.
     */
    public void loadFavouriteChannels(Boolean showLoader) {

        if (visibleStreams != null && filteredStreams != null) {
            visibleStreams.clear();
            filteredStreams.clear();
        }
        favouriteStreams = new ArrayList<>();
        loadFavouritesList();
        if (categoryLabel != null) {
            categoryLabel.setText(getResources().getString(R.string.favourites));
            categoryLabel.setSelected(true);
        }
        visibleStreams = favouriteStreams;
        if (showLoader) {
            if (listLoadingBar != null) {
                listLoadingBar.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupChannelList(visibleStreams);
                    if (listLoadingBar != null) {
                        listLoadingBar.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            setupChannelList(visibleStreams);
        }


    }

    /**
     * Called from the clock thread; the label update is posted to the UI thread, since views may
     * only be changed there. Any exception while formatting is ignored, so one bad tick leaves the
     * last shown time.
     */
    public void updateClock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String currentDate = Calendar.getInstance().getTime().toString();
                    String currentTime = ToastHelper.getCurrentTime(appContext);
                    String figuredDate = ToastHelper.getFormattedDate(currentDate);

                    if (clockTimeText != null) {
                        clockTimeText.setText(currentTime);
                    }
                    if (clockDateText != null) {
                        clockDateText.setText(figuredDate);
                    }

                } catch (Exception ex) {

                }
            }
        });

    }

    /**
     * Loads the streams of the categoryId field and labels the list with categoryName, so callers
     * must set both fields first. When streamDb is null, categoryStreams keeps its previous
     * contents.
     */
    public void loadCategoryChannels(Boolean showLoader) {
        if (visibleStreams != null && filteredStreams != null) {
            visibleStreams.clear();
            filteredStreams.clear();
        }
        if (streamDb != null) {
            categoryStreams = streamDb.getStreamsByCategory(categoryId, "live");
        }

        if (categoryLabel != null) {
            categoryLabel.setText(categoryName);
            categoryLabel.setSelected(true);
        }
        visibleStreams = categoryStreams;
        if (showLoader) {
            if (listLoadingBar != null) {
                listLoadingBar.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupChannelList(visibleStreams);
                    if (listLoadingBar != null) {
                        listLoadingBar.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            setupChannelList(visibleStreams);
        }

    }

    /**
     * Steps one category back, wrapping from 0 to the last entry, and loads it. Example: 5
     * categories at index 0 goes to 4. At index 0 it reloads All only if All is not already shown;
     * id "-1" loads favourites and any other id loads that category.
     */
    public void previousCategory() {
        collapseSearchView();
        if (categoryIndex != 0) {
            categoryIndex--;
        } else {
            categoryIndex = activeCategories.size() - 1;
        }

        if (categoryIndex == 0 && visibleStreams != null) {
            if (!categoryId.equals("0")) {
                categoryId = "0";
                categoryName = getResources().getString(R.string.all);
                loadAllChannels(false);
            }
        } else {
            if (activeCategories != null) {
                if (activeCategories.size() > 0) {
                    if (categoryIndex < activeCategories.size()) {
                        categoryId = activeCategories.get(categoryIndex).getCategoryId();
                        categoryName = activeCategories.get(categoryIndex).getCategoryName();
                        if (categoryId != null && !categoryId.equals("") && categoryId.equals("-1")) {
                            loadFavouriteChannels(false);
                        } else {
                            loadCategoryChannels(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * MENU key events are sent straight to onKeyDown and onKeyUp instead of the default dispatch,
     * so onKeyUp's MENU case can open the toolbar's submenu; all other keys take the normal path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        boolean isDown = (keyEvent.getAction() == KeyEvent.ACTION_DOWN);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (isDown) {
                    return onKeyDown(keyCode, keyEvent);
                } else {
                    return onKeyUp(keyCode, keyEvent);
                }
            default:
                return super.dispatchKeyEvent(keyEvent);
        }

    }

    /**
     * Steps one category forward, wrapping from the last entry to 0. Example: index 4 of 5 goes to
     * 0. Index 0 always reloads All, while other ids choose favourites or a category in the same
     * way as previousCategory.
     */
    public void nextCategory() {
        collapseSearchView();
        if (categoryIndex != activeCategories.size() - 1) {
            categoryIndex++;
        } else {
            categoryIndex = 0;
        }
        if (categoryIndex == 0 && visibleStreams != null) {
            categoryId = "0";
            categoryName = getResources().getString(R.string.all);
            loadAllChannels(false);
        } else {
            if (activeCategories != null) {
                if (activeCategories.size() > 0) {

                    if (categoryIndex < activeCategories.size()) {
                        categoryId = activeCategories.get(categoryIndex).getCategoryId();
                        categoryName = activeCategories.get(categoryIndex).getCategoryName();
                        if (categoryId != null && !categoryId.equals("") && categoryId.equals("-1")) {
                            loadFavouriteChannels(false);
                        } else {
                            loadCategoryChannels(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds favouriteStreams from the live favourites table, first dropping those in hidden
     * categories, then looking up each one's stream row; rows that no longer exist are skipped.
     * When none resolve, favouriteStreams is left as the empty list the caller created.
     */
    public void loadFavouritesList() {
        ArrayList<StreamItem> favourites = new ArrayList<>();
        if (favouritesDb != null) {
            ArrayList<FavouriteItem> favStreams = favouritesDb.getAllFavourites("live");
            ArrayList<StreamItem> nonFilteredFavourites = new ArrayList<>();
            // hiddenCategoryIds is created non-null at construction, so the hidden ids are
            // reloaded from the database on every call.
            if (hiddenCategoryIds != null) {
                hiddenCategoryIds = loadHiddenCategoryIds();
            }
            if (hiddenCategoryIds != null && hiddenCategoryIds.size() > 0 && favStreams != null && favStreams.size() > 0) {
                favStreams = filterVisibleFavourites(favStreams, hiddenCategoryIds);
            }
            for (FavouriteItem item : favStreams) {
                StreamItem currItem = new DatabaseHelper2(appContext).getStream(item.getCategoryId(), String.valueOf(item.getStreamId()));
                if (currItem != null) {
                    nonFilteredFavourites.add(currItem);
                }
            }
            if (nonFilteredFavourites != null) {
                if (nonFilteredFavourites.size() != 0) {
                    favouriteStreams = nonFilteredFavourites;
                }
            }

        }
    }

    /**
     * The overlay is the top info box, the transport controls and the seek/time row; onClick
     * treats visible controls as "overlay showing".
     */
    public void showOverlay() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the seek/time row; in fullscreen the top info box is kept visible.
     */
    public void hideTimeBar() {
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
        if (fullscreenMode) {
            findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        }
    }

    public void hideOverlay() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);

    }
    /**
     * Opens the storage file chooser at the external storage root; the tag lets onFileSelection
     * identify which chooser returned.
     */
    public void openFileChooser() {
        if (checkStoragePermission()) {
            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(appContext).initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier").show(this);
        }
    }

    /**
     * Transport buttons use a two-press pattern: when the controls are hidden a press only reveals
     * the overlay, and only a press while they are visible performs the action. Each press also
     * restarts the 7 s auto-hide timer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_video_box:
                enterFullscreen();
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        if (playButton != null) {
                            vlcPlayer.mediaPlayer.play();
                            showPlayingState();
                            pauseButton.requestFocus();
                        }
                    }

                } else {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                }

                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        if (pauseButton != null) {
                            vlcPlayer.mediaPlayer.pause();
                            showPausedState();
                            playButton.requestFocus();
                        }
                    }

                } else {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                }
                break;
            // Next channel: the status text changes at once, but initPlayer is delayed 1.5 s and
            // each press cancels the previous pending start, so pressing three times quickly
            // starts only the third channel. The guide refresh, saved preferences and
            // currentStreamId update right away.
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    if (vlcPlayer != null) {
                        nextButton.requestFocus();
                        channelSwitchHandler.removeCallbacksAndMessages(null);
                        restoreSelection = true;
                        selectNextChannel();
                        final int selectedPosition = vlcPlayer.getListIndex();
                        // The bounds check guards against a list index left over from a longer
                        // list, for example after switching to a smaller category.
                        if (visibleStreams != null && (selectedPosition <= visibleStreams.size() - 1)) {
                            String videoTitle = visibleStreams.get(selectedPosition).getName();
                            String videoNumber = visibleStreams.get(selectedPosition).getNum();
                            vlcPlayer.showStatusText(videoNumber + " - " + videoTitle);
                            vlcPlayer.cancelHide();
                            channelSwitchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.initPlayer(streamBaseUrl, Integer.parseInt(visibleStreams.get(selectedPosition).getStreamId()), allowedFormat, fullscreenMode);
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);
                            playbackHandler.removeCallbacksAndMessages(null);
                            showLoadingInfo();
                            playbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showCurrentProgram(visibleStreams.get(selectedPosition).getEpgChannelId(), visibleStreams.get(selectedPosition).getStreamIcon());
                                }
                            }, 300);

                            epgHandler.removeCallbacksAndMessages(null);
                            epgLoaderLayout.setVisibility(View.VISIBLE);
                            epgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpg(visibleStreams.get(selectedPosition).getEpgChannelId());
                                }
                            }, 500);

                            currentStreamId = Integer.parseInt(visibleStreams.get(selectedPosition).getStreamId());

                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(visibleStreams.get(selectedPosition).getStreamId()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(selectedPosition));
                                playingPositionEditor.apply();
                            }
                            channelAdapter.notifyDataSetChanged();

                        }
                    }

                } else {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                }
                break;
            // Same flow as next, but one row back. restoreSelection is set so that leaving
            // fullscreen re-selects the channel now playing.
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    if (vlcPlayer != null) {
                        prevButton.requestFocus();
                        channelSwitchHandler.removeCallbacksAndMessages(null);
                        selectPreviousChannel();
                        restoreSelection = true;

                        final int selectedPosition = vlcPlayer.getListIndex();
                        if (visibleStreams != null && (selectedPosition <= visibleStreams.size() - 1)) {
                            String videoTitle = visibleStreams.get(selectedPosition).getName();
                            String videoNumber = visibleStreams.get(selectedPosition).getNum();
                            vlcPlayer.showStatusText(videoNumber + " - " + videoTitle);
                            vlcPlayer.cancelHide();

                            channelSwitchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.initPlayer(streamBaseUrl, Integer.parseInt(visibleStreams.get(selectedPosition).getStreamId()), allowedFormat, fullscreenMode);
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);

                            playbackHandler.removeCallbacksAndMessages(null);
                            showLoadingInfo();
                            playbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showCurrentProgram(visibleStreams.get(selectedPosition).getEpgChannelId(), visibleStreams.get(selectedPosition).getStreamIcon());
                                }
                            }, 300);

                            epgHandler.removeCallbacksAndMessages(null);
                            epgLoaderLayout.setVisibility(View.VISIBLE);
                            epgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpg(visibleStreams.get(selectedPosition).getEpgChannelId());
                                }
                            }, 500);

                            currentStreamId = Integer.parseInt(visibleStreams.get(selectedPosition).getStreamId());

                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(visibleStreams.get(selectedPosition).getStreamId()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(selectedPosition));
                                playingPositionEditor.apply();
                            }


                            channelAdapter.notifyDataSetChanged();

                        }
                    }
                } else {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                }
                break;
            // Shows or hides the app bar, then gives it focus so a remote can reach the toolbar
            // actions.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            case R.id.btn_category_back:
                previousCategory();
                break;
            case R.id.btn_category_fwd:
                nextCategory();
                break;
            // Aspect ratio is changed only while media is actually playing; otherwise the press
            // just refreshes the overlay.
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        if (vlcPlayer.mediaPlayer.isPlaying()) {
                            vlcPlayer.toggleAspectRatio();
                        }
                    }

                } else {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    showTrackPopup(appContext);
                } else {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Expands the video to fill the window when AppState.fullscreenAllowed is set: hides the
     * panels, toolbar and system bars, removes the video box click listener so taps there stop
     * re-entering, and shows the overlay with the play or pause button focused.
     */
    public void enterFullscreen() {
        if (AppState.fullscreenAllowed) {
            if (rlToolbar != null) {
                rlToolbar.setVisibility(View.GONE);
            }


            vlcPlayer.hideSystemUi();
            findViewById(R.id.app_video_box).setOnClickListener(null);
            hideLayout1.setVisibility(View.GONE);
            hideLayout4.setVisibility(View.GONE);
            hideLayout5.setVisibility(View.GONE);
            hideLayout6.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoBoxLayout.setLayoutParams(layoutParams);
            final DisplayMetrics displayMetric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetric);
            FrameLayout.LayoutParams vlcParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoSurface.setLayoutParams(vlcParams);
            settingsLayout.setVisibility(View.GONE);
            fullscreenMode = true;
            vlcPlayer.setPaused(fullscreenMode);
            cancelAutoHide();
            showOverlay();
            scheduleAutoHide();
            if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                pauseButton.requestFocus();
            } else {
                playButton.requestFocus();
            }

        }
    }

    /**
     * In fullscreen, Back first hides the overlay if it is showing and a second Back leaves
     * fullscreen; outside fullscreen it finishes normally with the fade animation.
     */
    @Override
    public void onBackPressed() {
        if (fullscreenMode) {
            if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                hideOverlay();
            } else {
                if (rlToolbar != null) {
                    rlToolbar.setVisibility(View.VISIBLE);
                }
                restoreLayout();
                hideOverlay();
            }
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Sets up preferences, the stream base URL, database helpers, handlers, views and the player,
     * then builds the category ring and picks the starting category from the intent. No stream
     * starts here; playback begins in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title window feature must be requested before setContentView adds any content, or
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlcplayer_sky);
        ButterKnife.bind(this);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        appContext = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        epgShiftPrefs = appContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        formatPrefs = appContext.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = formatPrefs.getString("allowedFormat", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        final int openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        int openedCatId = getIntent().getIntExtra("OPENED_CAT_ID", 0);
        int vidNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        String streamType = getIntent().getStringExtra("STREAM_TYPE");
        String videoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        String epgChannelId = getIntent().getStringExtra("EPG_CHANNEL_ID");
        String epgChannelLogo = getIntent().getStringExtra("EPG_CHANNEL_LOGO");

        // The live base URL is assembled from the stored server, port and login fields and then
        // passed through ToastHelper.prepareStreamUrl; every initPlayer call reuses streamBaseUrl.
        baseUrl = "http://" + serverUrl + ":" + serverPort + "/live/" + username + "/" + password + "/";
        streamBaseUrl = ToastHelper.prepareStreamUrl(baseUrl);

        streamDb = new DatabaseHelper2(this);
        favouritesDb = new DatabaseHelper(appContext);

        channelSwitchHandler = new Handler();
        autoHideHandler = new Handler();
        epgHandler = new Handler();
        playbackHandler = new Handler();
        numberInputHandler = new Handler();


        epgProgressBar = findViewById(R.id.progressBar);

        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextProgramTimeText = findViewById(R.id.tv_next_program_time);
        categoryBackButton = findViewById(R.id.btn_category_back);
        categoryFwdButton = findViewById(R.id.btn_category_fwd);
        categoryLabel = findViewById(R.id.tv_categories_view);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        playerLayout = findViewById(R.id.rl_nst_player_sky_layout);
        hideLayout1 = findViewById(R.id.ll_layout_to_hide_1);

        hideLayout4 = findViewById(R.id.ll_layout_to_hide_4);
        hideLayout5 = findViewById(R.id.rl_layout_to_hide_5);
        hideLayout6 = findViewById(R.id.rl_layout_to_hide_6);
        footerLayout = findViewById(R.id.rl_footer_info);
        videoBoxLayout = findViewById(R.id.rl_video_box);

        epg1Box = findViewById(R.id.ll_epg1_box);
        epg2Box = findViewById(R.id.ll_epg2_box);
        epg3Box = findViewById(R.id.ll_epg3_box);
        epg4Box = findViewById(R.id.ll_epg4_box);


        noGuideLayout = findViewById(R.id.ll_no_guide);
        epgLoaderLayout = findViewById(R.id.ll_epg_loader);
        epg1Date = findViewById(R.id.tv_epg1_date);
        epg2Date = findViewById(R.id.tv_epg2_date);
        epg3Date = findViewById(R.id.tv_epg3_date);
        epg4Date = findViewById(R.id.tv_epg4_date);
        epg1Program = findViewById(R.id.tv_epg1_program);
        epg2Program = findViewById(R.id.tv_epg2_program);
        epg3Program = findViewById(R.id.tv_epg3_program);
        epg4Program = findViewById(R.id.tv_epg4_program);
        clockDateText = findViewById(R.id.date);
        clockTimeText = findViewById(android.support.v4.R.id.time);
        videoWidthText = findViewById(R.id.tv_video_width);
        videoHeightText = findViewById(R.id.tv_video_height);
        videoMarginText = findViewById(R.id.tv_video_margin_right);
        playerOverlayInfo = findViewById(R.id.player_overlay_info);

        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);
        vlcSeekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        debugText = findViewById(R.id.txtDisplay);

        listLoadingBar = findViewById(R.id.pb_listview_loader);
        surfaceHolder = videoSurface.getHolder();
        vlcPlayer = new VlcPlayer(this, videoSurface, surfaceHolder, debugText, vlcSeekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search);
        appBarLayout.requestFocusFromTouch();
        setSupportActionBar(toolbar);
        // Starts the background clock loop; onDestroy interrupts this thread to end it.
        clockThread = new Thread(new ClockRunnable());
        clockThread.start();

        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatStr = timeFormatPrefs.getString("timeFormat", "");
        // The time pattern comes from preferences and is used for every guide and now/next time
        // range.
        timeFormatter = new SimpleDateFormat(timeFormatStr);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        fullscreenMode = false;

        if (!fullscreenMode) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }
        channelList = findViewById(R.id.lv_ch);
        searchEditText = findViewById(R.id.et_search);
        categoriesView = findViewById(R.id.rl_categories_view);
        categoryBackButton.setOnClickListener(this);
        categoryFwdButton.setOnClickListener(this);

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

        /**
         * **************** initialize arraylists ************************
         */

        middleLayout = findViewById(R.id.middle);
        categoryTabs = new ArrayList<>();
        visibleCategories = new ArrayList<>();
        activeCategories = new ArrayList<>();
        unusedCategories = new ArrayList<>();
        filteredStreams = new ArrayList<StreamItem>();
        filteredAllStreams = new ArrayList<StreamItem>();
        visibleStreams = new ArrayList<StreamItem>();
        unusedStreams = new ArrayList<StreamItem>();
        categoryStreams = new ArrayList<StreamItem>();
        unusedStreamList = new ArrayList<StreamItem>();
        unusedStreamList2 = new ArrayList<StreamItem>();

        categoryItems = streamDb.getLiveCategories();
        CategoryItem allCategory = new CategoryItem();
        CategoryItem favCategory = new CategoryItem();
        CategoryItem noCategories = new CategoryItem();
        allCategory.setCategoryId("0");
        allCategory.setCategoryName(getResources().getString(R.string.all));
        favCategory.setCategoryId("" + "-1");
        favCategory.setCategoryName(getResources().getString(R.string.favourites));
        //check for uncategorized Live streams
        uncategorizedCount = streamDb.getStreamCount("-2", "live");
        if (uncategorizedCount != 0) {
            if (uncategorizedCount > 0) {
                noCategories.setCategoryId("-2");
                noCategories.setCategoryName(getResources().getString(R.string.uncategories));
                categoryItems.add(categoryItems.size(), noCategories);
            }
        }

        int parentalControlCount = streamDb.getParentalControlCount();
        hiddenCategoryIds = loadHiddenCategoryIds();

        // With parental control in use, the visible categories are copied into categoryTabs and
        // All and Favourites are inserted at its front. visibleCategories is that same list
        // object, so activeCategories gets them as well. Without it, All and Favourites go
        // straight into the database list.
        if (parentalControlCount > 0) {
            if (categoryItems != null) {
                if (hiddenCategoryIds != null) {
                    visibleCategories = filterCategories(categoryItems, hiddenCategoryIds);
                }
                categoryTabs.add(0, allCategory);
                categoryTabs.add(1, favCategory);
                activeCategories = visibleCategories;
            }
        } else if (categoryItems != null) {
            categoryItems.add(0, allCategory);
            categoryItems.add(1, favCategory);
            activeCategories = categoryItems;
        }
        // The intent's category id chooses the start: 0 is All at index 0, -1 Favourites at index
        // 1, -2 the last entry; any other value looks up the opened stream to find its category
        // and position in the ring.
        if (openedCatId == 0) {
            categoryId = "0";
            categoryName = getResources().getString(R.string.all);
            categoryIndex = 0;
        } else if (openedCatId == -1) {
            categoryId = "-1";
            categoryName = getResources().getString(R.string.favourites);
            categoryIndex = 1;
        } else if (openedCatId == -2) {
            categoryId = "-2";
            categoryName = getResources().getString(R.string.uncategories);
            categoryIndex = activeCategories.size() - 1;
        } else {
            // If the stream is not found, or its category is not in activeCategories, categoryId
            // stays "" and categoryIndex 0, and onResume then takes the plain category branch with
            // that empty id.
            ArrayList<StreamItem> selectedStream = streamDb.getStreamsById(openedStreamId);
            if (selectedStream != null) {
                if (selectedStream.size() > 0) {
                    categoryId = selectedStream.get(0).getCategoryId();
                    categoryName = selectedStream.get(0).getCategoryName();

                    if (activeCategories != null) {
                        for (int i = 0; i < activeCategories.size(); i++) {
                            if (activeCategories.get(i).getCategoryId().equals(categoryId)) {
                                categoryIndex = i;
                                break;
                            }
                        }
                    }
                }
            }
        }




        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterFullscreen();
            }
        });

    }

    /**
     * Adds the search menu to the toolbar and keeps a handle on the second menu item's submenu
     * entry; onKeyUp's MENU case opens that submenu through optionsMenu. Action icons are centred
     * vertically.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        toolbar.inflateMenu(R.menu.menu_search);
        optionsMenu = menu;
        searchMenuItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);

            //Vertically center the Icons in the ActionBar
            if (child instanceof ActionMenuView) {
                Toolbar.LayoutParams params = (Toolbar.LayoutParams) child.getLayoutParams();
                params.gravity = Gravity.CENTER_VERTICAL;
            }
        }

        return true;
    }

    /**
     * Stops the clock thread and releases the player when the activity is destroyed; detaching the
     * adapter drops the list's reference to its rows.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockThread.interrupt();
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
        }
    }

    /**
     * Channel up and down act only in fullscreen. showOverlay runs before performClick so the
     * next/prev handler finds the controls visible and switches channel instead of only revealing
     * the overlay.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = true;
        if (event.getRepeatCount() == 0) {

        }
        int action = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (fullscreenMode) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    findViewById(R.id.exo_next).performClick();
                }
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (fullscreenMode) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    findViewById(R.id.exo_prev).performClick();
                }
                break;
            default:
                isHandled = super.onKeyDown(keyCode, event);
                break;
        }
        return isHandled;
    }

    /**
     * Digits, D-pad, media and menu keys are handled on key-up; doAction is true only for the
     * first, non-repeated event of a press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isHandled = true;
        boolean doAction = false;
        if (event.getRepeatCount() == 0) {
            doAction = true;
        }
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
                // Digits work only in fullscreen. Each digit is appended and shown, and any
                // pending lookup is cancelled, so typing 1 then 2 within 3 s searches for channel
                // "12" once, 3 s after the last digit.
                if (fullscreenMode) {
                    numberInputHandler.removeCallbacksAndMessages(null);
                    if (keyCode == KeyEvent.KEYCODE_0) {
                        channelNumberInput.append(0);
                    } else if (keyCode == KeyEvent.KEYCODE_1) {
                        channelNumberInput.append(1);
                    } else if (keyCode == KeyEvent.KEYCODE_2) {
                        channelNumberInput.append(2);
                    } else if (keyCode == KeyEvent.KEYCODE_3) {
                        channelNumberInput.append(3);
                    } else if (keyCode == KeyEvent.KEYCODE_4) {
                        channelNumberInput.append(4);
                    } else if (keyCode == KeyEvent.KEYCODE_5) {
                        channelNumberInput.append(5);
                    } else if (keyCode == KeyEvent.KEYCODE_6) {
                        channelNumberInput.append(6);
                    } else if (keyCode == KeyEvent.KEYCODE_7) {
                        channelNumberInput.append(7);
                    } else if (keyCode == KeyEvent.KEYCODE_8) {
                        channelNumberInput.append(8);
                    } else if (keyCode == KeyEvent.KEYCODE_9) {
                        channelNumberInput.append(9);
                    }

                    channelJumpText.setText(channelNumberInput.toString());
                    channelJumpLayout.setVisibility(View.VISIBLE);

                    // Jump to the typed channel number once input has paused
                    numberInputHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jumpNumber = channelNumberInput.toString();
                            channelJumpText.setText("");
                            channelJumpLayout.setVisibility(View.GONE);
                            ArrayList<StreamItem> searchedChannel = streamDb.getStreamsByNumber(jumpNumber, "live");
                            channelNumberInput.setLength(0);
                            if (searchedChannel != null) {
                                if (searchedChannel.size() != 0) {
                                    int parentalControlCount = streamDb.getParentalControlCount();
                                    boolean showVideo = true;
                                    // A number whose streams include any hidden category shows "no
                                    // channel found" for 1 s instead of playing, the same message
                                    // as an unknown number.
                                    if (parentalControlCount > 0 && searchedChannel != null && hiddenCategoryIds != null) {
                                        if (containsAnyId(searchedChannel, hiddenCategoryIds)) {
                                            showVideo = false;
                                        }
                                    }
                                    if (showVideo) {
                                        // These flags make restoreLayout reload All and select the
                                        // jumped-to channel by number when fullscreen is left.
                                        restoreSelection = true;
                                        jumpFromNumber = true;
                                        categoryId = "0";
                                        cancelAutoHide();
                                        showOverlay();
                                        scheduleAutoHide();
                                        final String streamId = searchedChannel.get(0).getStreamId();
                                        final String streamName = searchedChannel.get(0).getName();
                                        final String epgChannelId = searchedChannel.get(0).getEpgChannelId();
                                        final String epgChannelLogo = searchedChannel.get(0).getStreamIcon();
                                        vlcPlayer.showStatusText(jumpNumber + " - " + streamName);
                                        vlcPlayer.cancelHide();
                                        vlcPlayer.initPlayer(streamBaseUrl, Integer.parseInt(streamId), allowedFormat, fullscreenMode);
                                        vlcPlayer.retryCount = 0;
                                        vlcPlayer.retrying = false;
                                        playbackHandler.removeCallbacksAndMessages(null);
                                        showLoadingInfo();
                                        showCurrentProgram(epgChannelId, epgChannelLogo);
                                        epgHandler.removeCallbacksAndMessages(null);
                                        epgLoaderLayout.setVisibility(View.VISIBLE);
                                        loadEpg(epgChannelId);
                                        currentStreamId = Integer.parseInt(streamId);
                                        if (playingVideoEditor != null) {
                                            playingVideoEditor.putString("currentlyPlayingVideo", streamId);
                                            playingVideoEditor.apply();
                                        }
                                        channelAdapter.notifyDataSetChanged();
                                        searchedChannel.clear();
                                    } else {
                                        channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                        channelJumpLayout.setVisibility(View.VISIBLE);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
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
                                        @Override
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
                                    @Override
                                    public void run() {
                                        channelJumpText.setText("");
                                        channelJumpLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }
                        }
                    }, 3000);
                }
                break;
            // While the toolbar has focus, left/right category switching is turned off; in
            // fullscreen, up acts like the next-channel button.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (toolbar.hasFocus()) {
                    navigationEnabled = false;
                }
                if (fullscreenMode) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    findViewById(R.id.exo_next).performClick();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (fullscreenMode) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    findViewById(R.id.exo_prev).performClick();
                } else {
                    if (!navigationEnabled) {
                        collapseSearchView();
                    }
                    navigationEnabled = true;
                    channelList.requestFocus();
                }
                break;
            // Left and right step through categories only outside fullscreen; in fullscreen they
            // just restart the auto-hide timer.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (navigationEnabled) {
                    if (fullscreenMode) {
                        cancelAutoHide();
                        scheduleAutoHide();
                    } else {
                        previousCategory();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (navigationEnabled) {
                    if (fullscreenMode) {
                        cancelAutoHide();
                        scheduleAutoHide();
                    } else {
                        nextCategory();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // In fullscreen, centre/enter toggles the overlay; when showing it, focus goes to
                // pause if media is playing, otherwise to play.
                if (fullscreenMode) {
                    if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                        hideOverlay();
                    } else {

                        cancelAutoHide();
                        showOverlay();
                        scheduleAutoHide();
                        if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                            pauseButton.requestFocus();
                        } else {
                            playButton.requestFocus();
                        }

                    }
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggle key: a first press while paused plays; any other case, including a
                // repeated event while paused, falls to the pause branch.
                if (doAction && vlcPlayer.mediaPlayer != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();
                } else if (vlcPlayer.mediaPlayer != null) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // Opens the submenu entry stored in onCreateOptionsMenu, which gives remotes
                // without a touch screen access to the toolbar menu.
                if (optionsMenu != null) {
                    optionsMenu.performIdentifierAction(R.id.empty, 0);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (doAction && vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (doAction && vlcPlayer.mediaPlayer != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showOverlay();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();
                }
                break;
            default:
                isHandled = super.onKeyUp(keyCode, event);
                break;
        }
        return isHandled;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * Every menu choice collapses the search view first. Home opens the dashboard and finishes
     * this activity; settings opens on top; logout and the two refresh actions each ask for
     * confirmation before calling ToastHelper.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        collapseSearchView();
        searchMenuItem = item;
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            startActivity(new Intent(this, NewDashboardActivity.class));
            finish();
        }
        if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        if (id == R.id.action_logout1) {
            if (appContext != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AlertDialogCustom);
                builder.setTitle(getResources().getString(R.string.logout_title)).setMessage(getResources().getString(R.string.logout_message)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int which) {
                        ToastHelper.logoutUser(appContext);
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
        }
        // Configures the search action view; query changes filter the adapter only while the "no
        // stream" text is not shown, and the first change after collapseSearchView is skipped
        // through skipQueryChange.
        if (id == R.id.action_search) {
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    if (skipQueryChange) {
                        skipQueryChange = false;
                        return false;
                    }

                    noRecordText.setVisibility(View.GONE);
                    if (channelAdapter != null) {
                        if (noStreamText != null) {
                            if (noStreamText.getVisibility() != View.VISIBLE) {
                                channelAdapter.getFilter().filter(query);

                            }
                        }
                    }
                    return false;
                }
            });

            return true;
        }
        if (id == R.id.menu_load_channels_vod1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(appContext.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(appContext.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(appContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ToastHelper.loadChannelsAndVod(appContext);
                }
            });
            builder.setNegativeButton(appContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        if (id == R.id.menu_load_tv_guide1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(appContext.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(appContext.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(appContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ToastHelper.loadTvGuide(appContext);
                }
            });
            builder.setNegativeButton(appContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reloads the list for the current category, then starts playback at selectedIndex or shows
     * "no channel found" when the list is empty. Fullscreen is disallowed for an empty list. This
     * restarts playback after onStop has released the player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ToastHelper.onResumeActivity(appContext);
        collapseSearchView();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
        }
        if (categoryId != null && !categoryId.equals("") && categoryId.equals("0")) {
            loadAllChannels(true);
            if (visibleStreams.size() == 0) {
                AppState.fullscreenAllowed = false;
            }
            if (visibleStreams != null && visibleStreams.size() != 0) {
                playStream(visibleStreams);
            } else {
                showNoChannels();
            }
        } else if (categoryId != null && !categoryId.equals("") && categoryId.equals("-1")) {
            loadFavouriteChannels(true);
            if (visibleStreams.size() == 0) {
                AppState.fullscreenAllowed = false;
            }
            if (visibleStreams != null && visibleStreams.size() != 0) {
                playStream(visibleStreams);
            } else {
                showNoChannels();
            }
        } else {
            loadCategoryChannels(true);
            if (visibleStreams.size() == 0) {
                AppState.fullscreenAllowed = false;
            }
            if (visibleStreams != null && visibleStreams.size() != 0) {
                playStream(visibleStreams);
            } else {
                showNoChannels();
            }
        }

    }

    /**
     * The fullscreen state is handed to VlcPlayer before the player is released, so playStream can
     * read it back after the activity returns.
     */
    @Override
    protected void onStop() {
        vlcPlayer.setPaused(fullscreenMode);
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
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
     * Flips a view between GONE and VISIBLE; a view that is INVISIBLE is left unchanged.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the clock twice a second until interrupted.
     */
    class ClockRunnable implements Runnable {

        @Override
        public void run() {
            // Refreshes the clock every 500 ms. Catching InterruptedException clears the interrupt
            // flag, so it is set again here, which lets the loop condition see it and exit after
            // onDestroy.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();

                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Restore interrupt status.
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Focus handler for the track radio buttons: gaining focus applies the checkbox selector
     * background and logs the view's tag; losing focus animates the scale back to 1.0 over 150 ms.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View targetView;

        public FocusScaleListener(View targetView) {
            this.targetView = targetView;
        }

        private void scaleX(float x) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(targetView, "scaleX", x);
            scaleX.setDuration(150L);
            scaleX.start();
        }

        private void scaleY(float y) {
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(targetView, "scaleY", y);
            scaleY.setDuration(150L);
            scaleY.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {

                Log.e("id is", targetView.getTag() + "");

                v.setBackground(getResources().getDrawable(R.drawable.selector_checkbox));

            } else if (!hasFocus) {
                scaleX(1.0f);
                scaleY(1.0f);
            }
        }
    }

}
